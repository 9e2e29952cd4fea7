/*
 * Serves as the base for the bet screen tests. It adds a market to the StandIn rule's server
 * before each test. It then opens a screen the way the game picker does: the picker is built with
 * the market's extras, a game card is clicked, and the intent it started is built as an activity.
 * The short extension helpers type, tap and read views by id. placedBids reads the account's
 * history back from the server, so tests can compare bids by their remarks.
 */
package com.altatra.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.altatra.StandIn
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer

/** What the bet screen tests share: the stand-in with a market, and the screens as the game picker opens them. */
abstract class BetScreens {

    @get:Rule val standIn = StandIn()

    /**
     * This name is sent as game_name and starts every bid remark, e.g. "BET TEST 45 (open) ₹25".
     */
    protected val market = "BET TEST"

    @Before
    fun addMarket() {
        // The market opens 20 and closes 40 minutes from now, the same as pick's defaults.
        standIn.server.addMarket(market, "Market", ApiServer.timeFromNow(20), ApiServer.timeFromNow(40))
    }

    /**
     * Opens the game picker on the market as Home, Starline or Gali Disawar does, taps the card and
     * opens the screen it starts, with the extras it sends. Times are minutes from now, kept short:
     * the screens compare times of day, so a time past midnight reads as passed.
     */
    protected fun <T : Activity> pick(
        card: Int, open: Int = 20, close: Int = 40, closeSessionOnly: Boolean = false,
        starline: Boolean = false, gali: Boolean = false,
    ): T {
        // The picker gets the same extras that the real callers send, with times made from pick's
        // minute offsets.
        val picker = Robolectric.buildActivity(GamePlayActivity::class.java, Intent(standIn.context, GamePlayActivity::class.java)
            .putExtra("game_id", 1).putExtra("game_name", market).putExtra("open_time", ApiServer.timeFromNow(open))
            .putExtra("close_time", ApiServer.timeFromNow(close)).putExtra("close_session_only", closeSessionOnly)
            .putExtra("is_starline", starline).putExtra("is_gali_disawar", gali)).setup().get()
        picker.findViewById<View>(card).performClick()
        // Robolectric records the started intent instead of launching it, so the test builds that
        // activity itself from the intent's class name and passes the same intent, extras
        // included.
        val intent = shadowOf(picker).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    protected fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    protected fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * getChildAt indexes the laid-out child views, so the row must be on screen.
     */
    protected fun Activity.tapInRow(list: Int, row: Int, id: Int) =
        findViewById<RecyclerView>(list).getChildAt(row).findViewById<View>(id).performClick()

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The account's bids as the stand-in recorded them, oldest first: "BET TEST 3 (open) ₹50". */
    protected fun placedBids(mobile: String): List<String> = runBlocking {
        // The history comes newest first, hence the reversed; only entries with mode "bid" are
        // kept, each shown as remark and amount. Each !! throws if the body, data or items is
        // absent.
        RetrofitClient.apiService.getWalletHistory(mapOf("mobile" to mobile))
    }.body()!!.data!!.items!!.filter { it.mode == "bid" }.map { "${it.remark} ₹${it.amount}" }.reversed()
}
