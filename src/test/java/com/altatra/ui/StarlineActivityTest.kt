/*
 * Drives the Starline screen against the local API server. The first test declares two results,
 * then checks the balance, the two-column grid of four markets, a running market's masked result
 * and its Play intent, and the picker that intent opens in Starline mode. It also checks a closed
 * market's refusal toast and both bottom tabs. The second test swaps in a fresh server and points
 * the client at it, so no markets load and the empty text shows. card() searches only the grid's
 * laid-out children.
 */
package com.altatra.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.altatra.R
import com.altatra.StandIn
import com.altatra.network.RetrofitClient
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
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class StarlineActivityTest {

    @get:Rule val standIn = StandIn()

    private fun open(): StarlineActivity = Robolectric.buildActivity(StarlineActivity::class.java).setup().get()

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** The card of the market opening at time, once the grid shows it. */
    private fun card(starline: StarlineActivity, time: String): View {
        val grid = starline.findViewById<RecyclerView>(R.id.rvStarlineGames)
        // Assigned inside the polling lambda, so it is read only after waitUntil has succeeded.
        lateinit var found: View
        // Rows bind after the server replies, so this polls the currently attached children until
        // one shows the wanted time.
        waitUntil {
            (0 until grid.childCount).map { grid.getChildAt(it) }
                .firstOrNull { text(it, R.id.tvStarlineTime) == time }?.also { found = it } != null
        }
        return found
    }

    @Test
    fun starlineShowsTheBalanceAndMarketsAndARunningOneOpensThePickerInStarlineMode() {
        standIn.signIn(balance = 1234.5)
        // The 01 PM card later shows this as "578-0"; 5+7+8 = 20 gives the 0.
        standIn.server.declareResult("STAR 01 PM", "578", "0", null, null)
        // The 05 PM card is the one checked as closed below.
        standIn.server.declareResult("STAR 05 PM", "136", "0", null, "5")
        val starline = open()
        // The balance shows with the rupee sign and two decimals, so 1234.5 appears as "₹1234.50".
        waitUntil { text(starline.window.decorView, R.id.tvWalletBalance) == "₹1234.50" }
        val grid = starline.findViewById<RecyclerView>(R.id.rvStarlineGames)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        waitUntil { text(card(starline, "01:00 PM"), R.id.tvStarlineResult) == "578-0" }
        // Four markets are listed, so the empty text stays hidden.
        assertEquals(4, grid.adapter!!.itemCount)
        assertEquals(View.GONE, starline.findViewById<View>(R.id.tvEmpty).visibility)

        val running = card(starline, "10:00 AM")
        // Without a declared result, the running 10 AM card masks its result as "***-*".
        assertEquals("***-*", text(running, R.id.tvStarlineResult))
        assertEquals(starline.getString(R.string.game_status_running), text(running, R.id.tvStarlineStatus))
        running.findViewById<View>(R.id.btnStarlinePlay).performClick()
        val intent = shadowOf(starline).nextStartedActivity
        assertEquals(GamePlayActivity::class.java.name, intent.component?.className)
        assertEquals("STAR 10 AM", intent.getStringExtra("game_name"))
        assertEquals("10:00 AM", intent.getStringExtra("open_time"))
        // The lookup defaults to true, so getting false proves the extra was put as false: the
        // running market opens both sessions.
        assertFalse(intent.getBooleanExtra("close_session_only", true))
        val picker = Robolectric.buildActivity(GamePlayActivity::class.java, intent).setup().get()
        // In Starline mode the picker hides the Jodi row.
        assertEquals(View.GONE, picker.findViewById<View>(R.id.rowJodi).visibility)
        picker.findViewById<View>(R.id.btnSinglePanna).performClick()
        val screen = shadowOf(picker).nextStartedActivity
        // is_starline defaults to false, so true proves the flag reached the bet screen; game_id
        // must be a positive id.
        assertTrue(screen.getBooleanExtra("is_starline", false))
        assertTrue(screen.getIntExtra("game_id", 0) > 0)

        val closed = card(starline, "05:00 PM")
        assertEquals(starline.getString(R.string.market_status_closed), text(closed, R.id.tvStarlineStatus))
        closed.findViewById<View>(R.id.btnStarlinePlay).performClick()
        // A closed card starts nothing and only shows the toast.
        assertNull(shadowOf(starline).nextStartedActivity)
        assertEquals("Market is currently closed", ShadowToast.getTextOfLatestToast())

        // The history tab opens WinningActivity and the notifications tab opens
        // NotificationsActivity.
        starline.findViewById<View>(R.id.tabHistory).performClick()
        assertEquals(WinningActivity::class.java.name, shadowOf(starline).nextStartedActivity.component?.className)
        starline.findViewById<View>(R.id.tabNotifications).performClick()
        assertEquals(NotificationsActivity::class.java.name, shadowOf(starline).nextStartedActivity.component?.className)
    }

    @Test
    fun withoutStarlineMarketsTheEmptyTextShows() {
        // The rule's server is stopped and a fresh one started on any free port (0), with the
        // client pointed at it. The new server returns no starline markets.
        standIn.server.stop()
        standIn.server = ApiServer()
        RetrofitClient.baseUrl = "http://127.0.0.1:${standIn.server.start(0)}/"
        val starline = open()
        waitUntil { starline.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, starline.findViewById<View>(R.id.rvStarlineGames).visibility)
    }
}
