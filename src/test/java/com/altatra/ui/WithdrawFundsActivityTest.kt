/*
 * Drives the withdraw screen against the local server's wallet. open() builds the activity and
 * waits until the balance line shows the expected rupee amount, and submit() types an amount and
 * presses Withdraw. One test sets the withdraw window around now, withdraws 600 of 1000 and
 * follows the history button to a list holding only that pending withdrawal. Another puts the
 * window in the future and checks the error toast and an unchanged balance. The last checks the
 * minimum, maximum and balance limits.
 */
package com.altatra.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.altatra.R
import com.altatra.StandIn
import com.altatra.network.RetrofitClient
import com.altatra.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class WithdrawFundsActivityTest {

    @get:Rule val standIn = StandIn()

    /** Opened as Home and the wallet open it; returns once the balance has loaded. */
    private fun open(balance: String): WithdrawFundsActivity {
        val activity = Robolectric.buildActivity(
            WithdrawFundsActivity::class.java, Intent(standIn.context, WithdrawFundsActivity::class.java)
        ).setup().get()
        waitUntil { activity.findViewById<TextView>(R.id.tvWalletBalance).text.toString() == "₹$balance" }
        return activity
    }

    private fun submit(activity: WithdrawFundsActivity, amount: String) {
        activity.findViewById<EditText>(R.id.etWithdrawAmount).setText(amount)
        activity.findViewById<View>(R.id.btnWithdraw).performClick()
    }

    @Test
    fun aWithdrawalIsHeldPendingAndListedInWithdrawHistory() {
        val mobile = standIn.signIn(balance = 900.0)
        // A deposit, which the withdraw history leaves out.
        runBlocking { RetrofitClient.apiService.deposit(mapOf("mobile" to mobile, "amount" to "100", "reference" to "T1")) }
        // An opening time before now and a closing time after it put the current time inside the
        // withdraw window.
        standIn.server.setSetting("withdraw_open_time", ApiServer.timeFromNow(-60))
        standIn.server.setSetting("withdraw_close_time", ApiServer.timeFromNow(60))
        // 900 from sign-in plus the 100 deposit, so the screen shows ₹1000.
        val activity = open("1000")

        submit(activity, "600")
        // The server balance drops at request time, 1000 - 600 = 400, while the withdrawal is
        // still pending; the screen then follows.
        waitUntil { standIn.server.balance(mobile) == 400.0 }
        waitUntil { activity.findViewById<TextView>(R.id.tvWalletBalance).text.toString() == "₹400" }

        activity.findViewById<View>(R.id.btnWithdrawHistory).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WithdrawHistoryActivity::class.java.name, next.component?.className)
        val history = Robolectric.buildActivity(WithdrawHistoryActivity::class.java, next).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.rvTransactions)
        // Exactly one row, since the deposit is left out of the withdraw history.
        waitUntil { list.adapter?.itemCount == 1 && list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("-₹600", row.findViewById<TextView>(R.id.tvTxnAmount).text.toString())
        assertEquals(history.getString(R.string.txn_pending), row.findViewById<TextView>(R.id.tvTxnStatus).text.toString())
    }

    @Test
    fun outsideTheWithdrawHoursNothingIsRequested() {
        val mobile = standIn.signIn(balance = 1000.0)
        // Both bounds lie ahead of now, so a request falls outside the window; the same values
        // fill the error toast's placeholders.
        val open = ApiServer.timeFromNow(60)
        val close = ApiServer.timeFromNow(120)
        standIn.server.setSetting("withdraw_open_time", open)
        standIn.server.setSetting("withdraw_close_time", close)
        val activity = open("1000")

        submit(activity, "600")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.lbl_funds_err_window, open, close) }
        // Gives any request that was sent time to reach the server before the balance is checked.
        Thread.sleep(300)
        assertEquals(1000.0, standIn.server.balance(mobile), 0.0)
    }

    @Test
    fun amountsOutsideTheWithdrawLimitsOrAboveTheBalanceAreRefused() {
        val mobile = standIn.signIn(balance = 1000.0)
        val activity = open("1000")

        // 499 is one below the 500 minimum, 50001 one above the 50000 maximum, and 1001 one above
        // the balance. Each is refused with its own toast, and the server balance stays at 1000.
        submit(activity, "499")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.lbl_funds_err_min_withdraw, 500) }
        submit(activity, "50001")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.lbl_funds_err_max_withdraw, 50000) }
        submit(activity, "1001")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.lbl_funds_err_balance) }
        assertEquals(1000.0, standIn.server.balance(mobile), 0.0)
    }
}
