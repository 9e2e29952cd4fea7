/*
 * Checks the wallet screen. After sign-in with a balance of 2500 it shows "2500", and each of five
 * cards starts its own page. For each card the test clicks, lets 200 ms of main-looper time pass
 * and reads the next started activity. It then pauses and resumes the wallet before trying the
 * next card.
 */
package com.altatra.ui

import android.view.View
import android.widget.TextView
import com.altatra.R
import com.altatra.StandIn
import com.altatra.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WalletActivityTest {

    @get:Rule val standIn = StandIn()

    @Test
    fun showsTheBalanceAndEachCardOpensItsPage() {
        standIn.signIn(balance = 2500.0)
        val controller = Robolectric.buildActivity(WalletActivity::class.java).setup()
        val wallet = controller.get()
        // Here the balance shows as a whole number with no rupee sign: 2500.0 appears as "2500".
        waitUntil { wallet.findViewById<TextView>(R.id.tvWalletBalance).text.toString() == "2500" }

        val cards = mapOf(
            R.id.cardAddFunds to AddFundsActivity::class.java,
            R.id.cardWithdrawFunds to WithdrawFundsActivity::class.java,
            R.id.cardAddHistory to AddFundsHistoryActivity::class.java,
            R.id.cardWithdrawHistory to WithdrawHistoryActivity::class.java,
            R.id.cardBankDetails to BankDetailsActivity::class.java,
        )
        for ((card, target) in cards) {
            wallet.findViewById<View>(card).performClick()
            // Advancing the looper 200 ms lets any start posted after the click run before the
            // check.
            shadowOf(wallet.mainLooper).idleFor(Duration.ofMillis(200))
            assertEquals(target.name, shadowOf(wallet).nextStartedActivity?.component?.className)
            // Back on the wallet, as when the opened page returns.
            controller.pause().resume()
        }
    }
}
