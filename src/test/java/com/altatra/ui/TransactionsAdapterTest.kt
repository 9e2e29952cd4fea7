/*
 * Checks how TransactionsAdapter binds rows. rows() signs in, opens an AddFundsHistoryActivity,
 * builds an adapter over the given transactions and binds each one into a new holder under a plain
 * FrameLayout. It then copies out the amount, amount colour, title, status text, status background
 * resource and date text. The tests compare those lists with the expected formatting.
 */
package com.altatra.ui

import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import com.altatra.R
import com.altatra.StandIn
import com.altatra.network.Transaction
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** How BasePageActivity's TransactionsAdapter shows a row: direction, title, status colour, date. */
@RunWith(RobolectricTestRunner::class)
class TransactionsAdapterTest {

    @get:Rule val standIn = StandIn()

    private class Row(val amount: String, val colour: Int, val title: String, val status: String, val badge: Int, val date: String)

    private fun rows(vararg txns: Transaction): List<Row> {
        standIn.signIn()
        val page = Robolectric.buildActivity(AddFundsHistoryActivity::class.java).setup().get()
        // TransactionsAdapter is an inner class of the page, so it is created on an activity
        // instance.
        val adapter = page.TransactionsAdapter(txns.toList())
        return txns.indices.map { i ->
            val holder = adapter.createViewHolder(FrameLayout(page), 0)
            adapter.bindViewHolder(holder, i)
            val v = holder.itemView
            fun t(id: Int) = v.findViewById<TextView>(id)
            Row(t(R.id.tvTxnAmount).text.toString(), t(R.id.tvTxnAmount).currentTextColor, t(R.id.tvTxnTitle).text.toString(),
                t(R.id.tvTxnStatus).text.toString(), shadowOf(t(R.id.tvTxnStatus).background).createdFromResId,
                t(R.id.tvTxnDate).text.toString())
        }
    }

    @Test
    fun directionAndTitleFollowModeThenType() {
        val r = rows(
            Transaction("received", "deposit", "success", "500", null, "2025-03-05", "14:07:00"),
            Transaction("paid", "withdraw", "pending", "200", null, "2025-03-05", "00:05:00"),
            Transaction("credit", "winning", "success", "950", null, "2025-03-05", "12:30:00"),
            Transaction("received", "transfer", "success", "50", null, "2025-03-05", "12:30:00"),
            Transaction("paid", "bid", "success", "10", null, "2025-03-05", "12:30:00"),
            Transaction("refund", "", "success", "10", null, "2025-03-05", "12:30:00"),
        )
        // The sign follows the first field: received and credit give "+", while paid and refund
        // give "-". The amount is prefixed with ₹.
        assertEquals(listOf("+₹500", "-₹200", "+₹950", "+₹50", "-₹10", "-₹10"), r.map { it.amount })
        // Only the first two colours are checked: the credit colour for the deposit and the debit
        // colour for the withdrawal.
        assertEquals(listOf(Color.parseColor("#10B981"), Color.parseColor("#EF4444")), r.take(2).map { it.colour })
        // A deposit, withdraw or winning type gives its own title. Otherwise the first field names
        // the row, so a received transfer is "Received" and a refund with an empty type is
        // "Refund".
        assertEquals(listOf("Deposit", "Withdrawal", "Winning", "Received", "Paid", "Refund"), r.map { it.title })
    }

    @Test
    fun statusBadgeAndDateFormat() {
        val r = rows(
            Transaction("received", "deposit", " Success ", "1", null, "2025-03-05", "14:07:00"),
            Transaction("received", "deposit", "pending", "1", null, "2025-12-25", "00:05:00"),
            Transaction("received", "deposit", "failed", "1", null, "2025-01-09", "12:00"),
            Transaction("received", "deposit", "", "1", null, "05/03/2025", "10:00"),
        )
        // Status is trimmed and capitalised, so " Success " becomes "Success". Both failed and an
        // empty status show "Rejected" with the failed badge.
        assertEquals(listOf("Success", "Pending", "Rejected", "Rejected"), r.map { it.status })
        assertEquals(listOf(R.drawable.status_badge_success, R.drawable.status_badge_pending,
            R.drawable.status_badge_failed, R.drawable.status_badge_failed), r.map { it.badge })
        // Year-month-day dates become month-day-year with a 12-hour time, with or without seconds:
        // 00:05:00 becomes 12:05 AM and 12:00 becomes 12:00 PM. A date in another form is kept as
        // given, with the raw time, joined by a bullet.
        assertEquals(listOf("Mar 5, 2025 • 2:07 PM", "Dec 25, 2025 • 12:05 AM", "Jan 9, 2025 • 12:00 PM",
            "05/03/2025 • 10:00"), r.map { it.date })
    }
}
