/*
 * Checks that the winnings history lists bids and wins, filtered by market type when the intent
 * names one. The user deposits, bids on a MORNING STAR market and on GALI NORTH, and a GALI NORTH
 * result is declared. Opened with the galidesawar type, the page lists that market's win and then
 * its bid. Opened without a type, it lists three rows and leaves out the deposit.
 */
package com.altatra.ui

import android.content.Intent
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
class WinningActivityTest {

    @get:Rule val standIn = StandIn()

    private fun titles(intent: Intent): List<String> {
        val activity = Robolectric.buildActivity(WinningActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvTransactions)
        // Waits for a non-empty adapter with every row laid out as a child, so the titles read
        // cover the whole list.
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 && list.childCount == list.adapter?.itemCount }
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTxnTitle).text.toString() }
    }

    @Test
    fun showsTheBidsAndWinsOfTheMarketTypeItIsOpenedFor() {
        val mobile = standIn.signIn(balance = 1000.0)
        runBlocking {
            val api = RetrofitClient.apiService
            api.deposit(mapOf("mobile" to mobile, "amount" to "100", "reference" to "T1"))
            api.placeBid(mapOf("mobile" to mobile, "game_name" to "MORNING STAR", "game_type" to "1", "open_digit" to "6", "amount" to "10", "session" to "open"))
            api.placeBid(mapOf("mobile" to mobile, "game_name" to "GALI NORTH", "game_type" to "2", "open_digit" to "47", "amount" to "10"))
        }
        // The declared 4 and 7 match the bid's "47", and the test expects a winning row for GALI
        // NORTH from them.
        standIn.server.declareResult("GALI NORTH", null, "4", null, "7")

        // Gali Disawar's history buttons: its bid and its win, newest first.
        val gali = Intent(standIn.context, WinningActivity::class.java).putExtra("extra_market_type", "galidesawar")
        val ctx = standIn.context
        assertEquals(listOf(ctx.getString(R.string.txn_winning), ctx.getString(R.string.txn_paid)), titles(gali))

        // The Winning tab: every bid and win, not the deposit.
        assertEquals(3, titles(Intent(ctx, WinningActivity::class.java)).size)
    }
}
