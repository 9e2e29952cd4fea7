package com.altatra.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.altatra.R
import com.altatra.StandIn
import com.altatra.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.UpiPaymentApp
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AddFundsActivityTest {

    @get:Rule val standIn = StandIn()

    /**
     * Answers the pending payment request of whichever activity it is given.
     */
    private val paymentApp = UpiPaymentApp()

    /** Opened as Home and the wallet open it. */
    private fun open(): AddFundsActivity =
        Robolectric.buildActivity(AddFundsActivity::class.java, Intent(standIn.context, AddFundsActivity::class.java))
            .setup().get()

    /**
     * The balance is shown in whole rupees with a ₹ prefix, as in "₹1000".
     */
    private fun balanceText(activity: AddFundsActivity) = activity.findViewById<TextView>(R.id.tvBalance).text.toString()

    private fun submit(activity: AddFundsActivity, amount: String) {
        activity.findViewById<EditText>(R.id.etAmount).setText(amount)
        activity.findViewById<View>(R.id.btnAddFunds).performClick()
    }

    @Test
    fun aPaidPaymentIsRecordedWithTheServerAndTheBalanceGrows() {
        val mobile = standIn.signIn(balance = 1000.0)
        val activity = open()
        // Waits for the balance loaded from the server first, so the later ₹2000 check can't be
        // confused with the starting value.
        waitUntil { balanceText(activity) == "₹1000" }

        activity.findViewById<View>(R.id.btnQuick2).performClick()
        // The second quick-amount button fills in 1000.
        assertEquals("1000", activity.findViewById<EditText>(R.id.etAmount).text.toString())
        activity.findViewById<View>(R.id.btnAddFunds).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals("upi", shadowOf(activity).peekNextStartedActivityForResult().intent.data?.scheme)
        // The UPI am parameter carries two decimals, so 1000 becomes 1000.00.
        assertEquals("1000.00", shadowOf(activity).peekNextStartedActivityForResult().intent.data?.getQueryParameter("am"))

        // answer returns true once it has delivered a result. A paid result must add 1000 both on
        // screen and on the server.
        assertTrue(paymentApp.paid().answer(activity))
        waitUntil { balanceText(activity) == "₹2000" }
        assertEquals(2000.0, standIn.server.balance(mobile), 0.0)
        // The page closes once the toast has been seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUnpaidPaymentCreditsNothing() {
        val mobile = standIn.signIn(balance = 1000.0)
        val activity = open()
        submit(activity, "500")
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }

        // The stub's default answer is not paid, which shows the failure toast straight away.
        assertTrue(paymentApp.answer(activity))
        assertEquals(activity.getString(R.string.lbl_funds_payment_failed), ShadowToast.getTextOfLatestToast())
        // A short real wait lets any background call finish before the test checks that both
        // balances are still 1000.
        Thread.sleep(300)
        waitUntil { balanceText(activity) == "₹1000" }
        assertEquals(1000.0, standIn.server.balance(mobile), 0.0)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun amountsOutsideTheServersDepositLimitsStartNoPayment() {
        standIn.signIn()
        standIn.server.setSetting("min_deposit", "200")
        val activity = open()

        submit(activity, "150")
        // The minimum comes from the server's 200 rather than the local default. The 50000 maximum
        // still rejects 50001.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.lbl_funds_err_min_deposit, 200) }
        submit(activity, "50001")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.lbl_funds_err_max_deposit, 50000) }
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())

        submit(activity, "200")
        // 200 equals the minimum and starts the payment, so the lower bound is inclusive.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
    }
}
