/*
 * Checks the gali disawar market list: the rate card, each row's open time, status and results for
 * today and yesterday, the play and history buttons, pull-to-refresh, and the fallbacks when the
 * server returns nothing. Markets are seeded on the server held by the standIn rule, with open and
 * close times given in minutes from now. Rows are found by name once the list shows them. One test
 * builds the activity stage by stage to see the loading rows before the first answers arrive.
 */
package com.altatra.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.altatra.R
import com.altatra.StandIn
import com.altatra.network.RetrofitClient
import com.altatra.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainGaliDisawarActivityTest {

    @get:Rule val standIn = StandIn()

    private fun open(): MainGaliDisawarActivity = Robolectric.buildActivity(MainGaliDisawarActivity::class.java).setup().get()

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Keeps only children that carry a market name, leaving out any row without tvGameName.
     */
    private fun rows(gali: MainGaliDisawarActivity): List<View> {
        val list = gali.findViewById<RecyclerView>(R.id.rvGaliGames)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.tvGameName) != null }
    }

    /** The row of a market, once the list shows it. */
    private fun row(gali: MainGaliDisawarActivity, name: String): View {
        lateinit var found: View
        // Polls until a row with exactly this name is bound, then hands it out through the
        // lateinit.
        waitUntil { rows(gali).firstOrNull { text(it, R.id.tvGameName) == name }?.also { found = it } != null }
        return found
    }

    /** Pull-to-refresh as the user's swipe triggers it. */
    private fun pull(gali: MainGaliDisawarActivity) {
        val swipe = gali.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshGali)
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener. Reading
        // that field by reflection lets the test call the same callback a swipe would, after first
        // turning the spinner on as a swipe does.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun galiShowsRatesAndMarketsPlaysARunningOneAndRefreshesOnPull() {
        standIn.signIn()
        // The market opens in ten minutes and closes in twenty, so it is running but has no result
        // yet.
        val openAt = ApiServer.timeFromNow(10)
        standIn.server.addMarket("GALI SOON", "galidesawar", openAt, ApiServer.timeFromNow(20))
        // The loading rows show until the first answers are in.
        val controller = Robolectric.buildActivity(MainGaliDisawarActivity::class.java).create()
        val gali = controller.get()
        val list = gali.findViewById<RecyclerView>(R.id.rvGaliGames)
        // Only create has run, so the adapter still holds six loading rows.
        assertEquals(6, list.adapter!!.itemCount)
        controller.start().resume().visible()
        // Rates arrive asynchronously after start and resume: single digit pays 10-95, and both
        // jodi cards pay 10-950.
        waitUntil { text(gali.window.decorView, R.id.tvRateSingleDigit) == "10-95" }
        assertEquals("10-950", text(gali.window.decorView, R.id.tvRateJodi))
        assertEquals("10-950", text(gali.window.decorView, R.id.tvRateJodiBulk))

        val soon = row(gali, "GALI SOON")
        // Four rows: GALI SOON plus the three markets the server already lists, GALI NORTH among
        // them.
        assertEquals(4, list.adapter!!.itemCount)
        assertEquals(gali.getString(R.string.gali_opens_at, openAt), text(soon, R.id.tvGaliOpenTime))
        assertEquals("Running", text(soon, R.id.tvSlotStatus))
        assertEquals("Pending", text(soon, R.id.tvSlotResultToday))
        assertEquals("Pending", text(soon, R.id.tvSlotResultYesterday))
        assertEquals("47", text(row(gali, "GALI NORTH"), R.id.tvSlotResultYesterday))

        soon.findViewById<View>(R.id.btnPlayGame).performClick()
        val intent = shadowOf(gali).nextStartedActivity
        assertEquals(GamePlayActivity::class.java.name, intent.component?.className)
        assertEquals("GALI SOON", intent.getStringExtra("game_name"))
        // The play intent allows both sessions; the picker built from it hides single panna, and
        // its jodi button tells the next screen it serves gali disawar.
        assertFalse(intent.getBooleanExtra("close_session_only", true))
        val picker = Robolectric.buildActivity(GamePlayActivity::class.java, intent).setup().get()
        assertFalse(picker.findViewById<View>(R.id.btnSinglePanna).isShown)
        picker.findViewById<View>(R.id.btnJodi).performClick()
        assertTrue(shadowOf(picker).nextStartedActivity.getBooleanExtra("is_gali_disawar", false))

        // Both history buttons open WinningActivity filtered to the galidesawar market type.
        for (button in listOf(R.id.btnGaliResultHistory, R.id.btnGaliBidHistory)) {
            gali.findViewById<View>(button).performClick()
            val history = shadowOf(gali).nextStartedActivity
            assertEquals(WinningActivity::class.java.name, history.component?.className)
            assertEquals("galidesawar", history.getStringExtra("extra_market_type"))
        }

        // A result declared after the list has loaded shows only after a pull; the row then reads
        // jodi 25 and its play button is disabled.
        standIn.server.declareResult("GALI SOON", null, "2", null, "5")
        pull(gali)
        waitUntil { text(row(gali, "GALI SOON"), R.id.tvSlotResultToday) == "25" }
        assertFalse(row(gali, "GALI SOON").findViewById<View>(R.id.btnPlayGame).isEnabled)
        // The spinner must stop once the reload ends.
        waitUntil { !gali.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshGali).isRefreshing }
    }

    @Test
    fun aMarketClosesAtItsCloseTimeOrOnceTodaysJodiIsOutAndTheListIsSortedByOpenTime() {
        val server = standIn.server
        // The four markets cover each status rule: open time passed with close ahead stays
        // Running, close time passed is Closed, both jodi digits out closes early, and only one
        // digit out stays Running.
        server.addMarket("OPEN PASSED", "galidesawar", ApiServer.timeFromNow(-10), ApiServer.timeFromNow(10))
        server.addMarket("PAST CLOSE", "galidesawar", ApiServer.timeFromNow(-20), ApiServer.timeFromNow(-10))
        server.addMarket("JODI OUT", "galidesawar", ApiServer.timeFromNow(10), ApiServer.timeFromNow(20))
        server.addMarket("OPEN DIGIT OUT", "galidesawar", ApiServer.timeFromNow(10), ApiServer.timeFromNow(20))
        server.declareResult("JODI OUT", null, "2", null, "5")
        server.declareResult("OPEN DIGIT OUT", null, "3", null, null)
        val gali = open()

        fun check(name: String, status: String, today: String) {
            val row = row(gali, name)
            assertEquals(name, status, text(row, R.id.tvSlotStatus))
            assertEquals(name, today, text(row, R.id.tvSlotResultToday))
            // The play button is enabled exactly when the row says Running.
            assertEquals(name, status == "Running", row.findViewById<View>(R.id.btnPlayGame).isEnabled)
        }
        check("OPEN PASSED", "Running", "Pending")
        check("PAST CLOSE", "Closed", "Pending")
        check("JODI OUT", "Closed", "25")
        check("OPEN DIGIT OUT", "Running", "Pending")

        val format = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
        // Strips the "Opens at " prefix and parses the 12-hour time, so the order is checked on
        // real times; as plain text, "01:00 PM" would sort before "11:00 AM".
        val opens = rows(gali).map { LocalTime.parse(text(it, R.id.tvGaliOpenTime).removePrefix("Opens at "), format) }
        // Seven rows: these four markets plus the three the server already lists.
        assertEquals(7, opens.size)
        assertEquals(opens.sorted(), opens)
    }

    @Test
    fun withoutRatesOrMarketsTheDefaultRatesAndTheEmptyTextShow() {
        // Swaps in a fresh ApiServer on a free port and points RetrofitClient at it, so the screen
        // gets neither rates nor markets.
        standIn.server.stop()
        standIn.server = ApiServer()
        RetrofitClient.baseUrl = "http://127.0.0.1:${standIn.server.start(0)}/"
        val gali = open()
        waitUntil { gali.findViewById<View>(R.id.tvGaliEmpty).visibility == View.VISIBLE }
        // Without rates from the server the screen falls back to 10-100 and 10-900, and the empty
        // text replaces the list.
        assertEquals("10-100", text(gali.window.decorView, R.id.tvRateSingleDigit))
        assertEquals("10-900", text(gali.window.decorView, R.id.tvRateJodi))
        assertEquals("10-900", text(gali.window.decorView, R.id.tvRateJodiBulk))
        assertEquals(View.GONE, gali.findViewById<View>(R.id.rvGaliGames).visibility)
    }
}
