/*
 * Checks the deposit history page. It shows the deposit empty state when the account has no
 * deposits. Once deposits, a withdrawal and a bid exist, it lists only the deposits, newest first.
 * The entries are created directly through the API with runBlocking, and a second page instance is
 * opened so that it fetches the new list.
 */
package com.altatra.ui

import android.view.View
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

@RunWith(RobolectricTestRunner::class)
class AddFundsHistoryActivityTest {

    @get:Rule val standIn = StandIn()

    private fun open() = Robolectric.buildActivity(AddFundsHistoryActivity::class.java).setup().get()

    @Test
    fun listsSuccessfulDepositsNewestFirstOrTheDepositEmptyState() {
        val mobile = standIn.signIn()
        val empty = open()
        val emptyView = empty.findViewById<View>(R.id.emptyTransactionsContainer)
        // The empty view only appears after the fetch returns, so the test waits for it.
        waitUntil { emptyView.visibility == View.VISIBLE }
        assertEquals(empty.getString(R.string.empty_state_deposit_title),
            emptyView.findViewById<TextView>(R.id.tvEmptyTitle).text.toString())

        // Deposits of 300 and 700 surround a withdrawal and a bid; only the two deposits should be
        // listed.
        runBlocking {
            RetrofitClient.apiService.deposit(mapOf("mobile" to mobile, "amount" to "300"))
            RetrofitClient.apiService.withdraw(mapOf("mobile" to mobile, "amount" to "100"))
            RetrofitClient.apiService.placeBid(mapOf("mobile" to mobile, "game_name" to "MORNING STAR", "amount" to "10", "open_digit" to "5"))
            RetrofitClient.apiService.deposit(mapOf("mobile" to mobile, "amount" to "700"))
        }
        val page = open()
        val list = page.findViewById<RecyclerView>(R.id.rvTransactions)
        // Both the adapter count and the laid-out child count are awaited, because the rows must
        // exist before their text is read.
        waitUntil { list.adapter?.itemCount == 2 && list.childCount == 2 }
        assertEquals(View.GONE, page.findViewById<View>(R.id.emptyTransactionsContainer).visibility)
        // The later 700 deposit comes first, and deposits carry a plus sign.
        assertEquals(listOf("+₹700", "+₹300"),
            (0 until 2).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTxnAmount).text.toString() })
    }
}
