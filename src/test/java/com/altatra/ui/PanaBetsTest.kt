/*
 * Exercises every pana betting screen opened with the extras the game picker sends, from choosing
 * panas through submitting bids to the wallet balance that results. Each test signs in, builds one
 * screen with open, fills it through the small view helpers and polls with waitUntil for
 * asynchronous results such as toasts, list rows and finishing. The last tests swap in a local
 * HttpServer that refuses the second place_bid. With it they check that submitting stops at a
 * refusal and that a retry resends only the bids not yet placed.
 */
package com.altatra.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.altatra.R
import com.altatra.StandIn
import com.altatra.network.RetrofitClient
import com.altatra.waitUntil
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** The pana screens opened as the game picker opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PanaBetsTest {

    @get:Rule val standIn = StandIn()

    private val market = "PANA TEST"

    @Before
    fun addMarket() {
        // Every test's bids go to this market, which opens in an hour and closes in two.
        standIn.server.addMarket(market, "Market", ApiServer.timeFromNow(60), ApiServer.timeFromNow(120))
    }

    /** The extras GamePlayActivity sends; by default Open runs an hour, Close two. */
    private fun <T : Activity> open(
        cls: Class<T>, gameType: String, gtype: Int,
        openTime: String = ApiServer.timeFromNow(60), closeTime: String = ApiServer.timeFromNow(120),
        starline: Boolean = false,
    ): T {
        // game_id is always 1 and game_name is the shared market; only the class, type, gtype,
        // times and starline vary between tests.
        val intent = Intent(standIn.context, cls)
            .putExtra("game_id", 1).putExtra("game_name", market).putExtra("game_type", gameType)
            .putExtra("gtype", gtype).putExtra("open_time", openTime).putExtra("close_time", closeTime)
            .putExtra("close_session_only", false).putExtra("is_starline", starline)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toastIs(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /** The rows a RecyclerView shows, each as the text of its view idRes. */
    private fun Activity.rows(listId: Int, idRes: Int): List<String> {
        val list = findViewById<RecyclerView>(listId)
        // Waits until every adapter item has a bound child, so the returned rows match the latest
        // data.
        waitUntil { list.childCount == list.adapter!!.itemCount }
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(idRes).text.toString() }
    }

    private fun Activity.addPanna(pana: String, points: String) {
        // Mirrors a user's order of steps: pana, then points, then the add button.
        type(R.id.etPana, pana); type(R.id.etPoints, points); tap(R.id.btnAddBid)
    }

    @Test
    fun singlePannaBidsAreChosenFromSuggestionsAndPlaced() {
        val mobile = standIn.signIn(balance = 1000.0)
        val activity = open(PannaActivity::class.java, "Single Panna", 3)
        // The balance label fills in from the server asynchronously, showing the 1000 that signIn
        // seeded.
        waitUntil { activity.text(R.id.tvBalance) == "₹1000" }

        activity.type(R.id.etPana, "12")
        // For "12" every single panna starting with 12 is offered: 121 and 122 repeat a digit and
        // are left out, while 120 keeps zero last.
        assertEquals(listOf("120", "123", "124", "125", "126", "127", "128", "129"), activity.rows(R.id.rvSuggestions, R.id.tvSuggestion))
        activity.findViewById<RecyclerView>(R.id.rvSuggestions).getChildAt(0).performClick()
        assertEquals("120", activity.text(R.id.etPana))
        activity.type(R.id.etPoints, "50"); activity.tap(R.id.btnAddBid)
        // 112 repeats a digit, so it is refused as a single panna and never added.
        activity.addPanna("112", "10")
        assertEquals("Please enter a valid Single Panna", ShadowToast.getTextOfLatestToast())
        activity.addPanna("290", "30")
        assertEquals(listOf("120", "290"), activity.rows(R.id.rvBids, R.id.tvPana))
        // 50 for 120 plus 30 for 290 gives ₹80, so submitting leaves 1000 − 80 = 920.
        assertEquals("₹80", activity.text(R.id.tvTotalPoints))

        activity.tap(R.id.btnSubmit)
        waitUntil { activity.isFinishing }
        assertEquals(activity.getString(R.string.bet_placed_success), ShadowToast.getTextOfLatestToast())
        assertEquals(920.0, standIn.server.balance(mobile), 0.0)
    }

    @Test
    fun eachPannaCardSuggestsOnlyItsOwnKind() {
        standIn.signIn()
        fun suggestionsFor(gtype: Int, typed: String): List<String> {
            val activity = open(PannaActivity::class.java, "Panna", gtype)
            activity.type(R.id.etPana, typed)
            return activity.rows(R.id.rvSuggestions, R.id.tvSuggestion)
        }
        // gtype selects the kind of panna: with 3 (single) "11" finds nothing, with 4 (double) it
        // lists 110 and 112 to 119 but not the triple 111, and with 5 (triple) "9" gives only 999.
        assertEquals(emptyList<String>(), suggestionsFor(3, "11"))
        assertEquals(listOf("110", "112", "113", "114", "115", "116", "117", "118", "119"), suggestionsFor(4, "11"))
        assertEquals(listOf("999"), suggestionsFor(5, "9"))
    }

    @Test
    fun spDpTpFetchesADigitsPanasAndPlacesEachWithItsOwnType() {
        val mobile = standIn.signIn(balance = 1000.0)
        val activity = open(SPDPTPActivity::class.java, "SP DP TP", 3)
        activity.findViewById<CheckBox>(R.id.cbSinglePana).isChecked = true
        activity.findViewById<CheckBox>(R.id.cbTriplePana).isChecked = true

        // "12" is not a single digit, so it is refused before anything is fetched.
        activity.type(R.id.etDigit, "12"); activity.tap(R.id.btnFetchPanas)
        assertEquals("Please enter a valid digit (0-9)", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.etDigit, "7"); activity.tap(R.id.btnFetchPanas)
        // Digit 7 with single and triple ticked gives 12 single panas plus the triple 999, whose
        // digit sum 27 ends in 7; fetching the same digit again adds nothing.
        assertEquals("13 panas added for digit 7", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.etDigit, "7"); activity.tap(R.id.btnFetchPanas)
        assertEquals("All panas for digit 7 are already added", ShadowToast.getTextOfLatestToast())
        // The triple carries type 5, and the breakdown counts each kind separately.
        assertEquals(PanaWithType("999", 5), activity.selectedPanas.last())
        assertEquals("SP: 12 | DP: 0 | TP: 1 | SP Digits: 1", activity.text(R.id.tvPanaBreakdown))

        activity.type(R.id.etPoints, "10"); activity.tap(R.id.btnSubmit)
        waitUntil { activity.isFinishing }
        assertEquals("13 bids placed successfully!", ShadowToast.getTextOfLatestToast())
        // 13 bids of 10 points cost 130, so 1000 drops to 870.
        assertEquals(870.0, standIn.server.balance(mobile), 0.0)
        // Asks the server which digits already hold bids under game_type "5", showing that the
        // triple was placed with its own type rather than the screen's gtype 3.
        val triples = runBlocking {
            RetrofitClient.apiService.getUsedDigits(mapOf("mobile" to mobile, "game_name" to market, "game_type" to "5"))
        }
        assertEquals(listOf("7"), triples.body()!!.data!!.openDigits)
    }

    @Test
    fun singlePanaBulkDimsUsedDigitsAndPlacesADigitsPanas() {
        val mobile = standIn.signIn(balance = 1000.0)
        runBlocking {
            // A bid on 128 is placed before the screen opens; 1+2+8 = 11 ends in 1, so digit 1
            // must appear used and be disabled.
            RetrofitClient.apiService.placeBid(mapOf("mobile" to mobile, "game_name" to market, "game_type" to "3",
                "amount" to 10.0, "session" to "open", "open_panna" to "128"))
        }
        val activity = open(SinglePanaBulkActivity::class.java, "Single Pana Bulk", 3)
        // Used digits arrive asynchronously, so the test waits for the disabled button.
        waitUntil { !activity.findViewById<View>(R.id.btnDigit1).isEnabled }

        activity.tap(R.id.btnDigit2)
        assertEquals(12, activity.selectedPanas.size)
        // Switching the session clears the chosen panas, here from 12 down to 0.
        activity.tap(R.id.btnCloseSession)
        assertEquals(0, activity.selectedPanas.size)
        activity.tap(R.id.btnOpenSession); activity.tap(R.id.btnDigit2)
        activity.tap(R.id.btnSubmit)
        assertEquals(activity.getString(R.string.bet_please_enter_valid_points), ShadowToast.getTextOfLatestToast())

        activity.type(R.id.etPoints, "10"); activity.tap(R.id.btnSubmit)
        waitUntil { activity.isFinishing }
        assertEquals("12 bids placed successfully!", ShadowToast.getTextOfLatestToast())
        // 1000, less the earlier 10-point bid, less 12 × 10, leaves 870.
        assertEquals(870.0, standIn.server.balance(mobile), 0.0)
    }

    @Test
    fun doublePanaBulkPlacesADigitsDoublePanas() {
        val mobile = standIn.signIn(balance = 1000.0)
        val activity = open(DoublePanaBulkActivity::class.java, "Double Pana Bulk", 4)
        activity.type(R.id.etPoints, "10"); activity.tap(R.id.btnSubmit)
        // Points alone are not enough; at least one digit must be chosen first.
        assertEquals("Please select at least one digit to add Double Panas", ShadowToast.getTextOfLatestToast())

        activity.tap(R.id.btnDigit3); activity.tap(R.id.btnSubmit)
        waitUntil { activity.isFinishing }
        assertEquals("9 bids placed successfully!", ShadowToast.getTextOfLatestToast())
        // Digit 3 yields 9 double panas at 10 points each, 90 in all.
        assertEquals(910.0, standIn.server.balance(mobile), 0.0)
    }

    private fun MotorActivity.chips() =
        findViewById<ChipGroup>(R.id.chipGroupPanas).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as Chip).text.toString() } }

    @Test
    fun spMotorAddsTheValidPanasOfTheDigitsOnceAndPlacesThem() {
        val mobile = standIn.signIn(balance = 1000.0)
        val activity = open(MotorActivity::class.java, "SP Motor", 3)
        activity.type(R.id.etDigits, "123")
        assertEquals("Enter at least 4 digits", activity.text(R.id.tvNoPanas))

        activity.type(R.id.etDigits, "1230")
        // Fewer than four digits only prompts; from 1, 2, 3 and 0, every three-digit set of
        // distinct digits is offered with zero written last.
        assertEquals(listOf("120", "123", "130", "230"), activity.chips())
        activity.type(R.id.etPoints, "10"); activity.tap(R.id.btnAddAll)
        assertEquals("4 bids added!", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.etDigits, "1234"); activity.type(R.id.etPoints, "10"); activity.tap(R.id.btnAddAll)
        // 1234 yields 123, 124, 134 and 234, but 123 is already a bid, so only three are added,
        // for 7 in all.
        assertEquals("3 bids added!", ShadowToast.getTextOfLatestToast())
        assertEquals(7, activity.bids.size)

        activity.tap(R.id.btnSubmit)
        waitUntil { activity.isFinishing }
        // Seven bids of 10 cost 70, leaving 930.
        assertEquals(930.0, standIn.server.balance(mobile), 0.0)
    }

    @Test
    fun dpMotorOffersTheDoublePanasOfTheDigitsWithZeroLast() {
        standIn.signIn()
        val activity = open(MotorActivity::class.java, "DP Motor", 4)
        activity.type(R.id.etDigits, "1200")
        // From 1, 2 and 0 the double panas repeat one digit, with zero last: 100, 110, 112, 122,
        // 200, 220.
        assertEquals(listOf("100", "110", "112", "122", "200", "220"), activity.chips())
    }

    @Test
    fun aSessionIsClosedFromItsTimeAndTheCountdownMovesOpenToClose() {
        standIn.signIn()
        val passed = ApiServer.timeFromNow(-5)
        val late = open(PannaActivity::class.java, "Single Panna", 3, openTime = passed)
        // The open time has passed, so the open button is dimmed to half alpha, a tap only toasts
        // the reason, and new bids fall into Close.
        assertEquals(0.5f, late.findViewById<View>(R.id.btnOpenSession).alpha)
        late.tap(R.id.btnOpenSession)
        assertEquals(late.getString(R.string.session_open_closed_fmt, passed), ShadowToast.getTextOfLatestToast())
        late.addPanna("128", "10")
        assertEquals(listOf("Close"), late.rows(R.id.rvBids, R.id.tvSession))

        val soon = open(PannaActivity::class.java, "Single Panna", 3, openTime = ApiServer.timeFromNow(2))
        // Advancing the main looper three minutes passes an open time two minutes away, so the
        // countdown switches to Close with a toast while the screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals(soon.getString(R.string.session_open_switched), ShadowToast.getTextOfLatestToast())
        assertFalse(soon.isFinishing)
        soon.addPanna("128", "10")
        assertEquals(listOf("Close"), soon.rows(R.id.rvBids, R.id.tvSession))
    }

    @Test
    fun starlineKeepsTheOpenSessionOnEveryPanaScreen() {
        standIn.signIn()
        for (cls in listOf(SPDPTPActivity::class.java, SinglePanaBulkActivity::class.java,
                DoublePanaBulkActivity::class.java, MotorActivity::class.java, PannaActivity::class.java)) {
            // A starline game has a single time, used for both open and close.
            val time = ApiServer.timeFromNow(60)
            val activity = open(cls, "Starline", 3, openTime = time, closeTime = time, starline = true)
            // On all five screens, starline keeps Open at full alpha and dims Close.
            assertEquals(cls.simpleName, 1f, activity.findViewById<View>(R.id.btnOpenSession).alpha)
            assertEquals(cls.simpleName, 0.5f, activity.findViewById<View>(R.id.btnCloseSession).alpha)
        }
    }

    @Test
    fun aTotalAboveTheWalletIsRefusedBeforeAnyBid() {
        val mobile = standIn.signIn(balance = 50.0)
        val activity = open(PannaActivity::class.java, "Single Panna", 3)
        // 60 points exceed the 50 balance, so submitting is refused locally and the toast names
        // the available amount.
        activity.addPanna("128", "60")
        activity.tap(R.id.btnSubmit)
        toastIs("Insufficient balance. Available: ₹50.00")
        assertTrue(activity.findViewById<View>(R.id.btnSubmit).isEnabled)
        assertFalse(activity.isFinishing)
        // The balance is untouched because no bid reached the server.
        assertEquals(50.0, standIn.server.balance(mobile), 0.0)
    }

    @Test
    fun biddingStopsAtTheFirstRefusal() {
        standIn.signIn()
        val activity = open(SPDPTPActivity::class.java, "SP DP TP", 3)
        // A server that refuses the second bid and counts every bid it is sent.
        val placed = AtomicInteger()
        // Bound to loopback on a free port, with one handler for every path: wallet_balance
        // answers 1000, the second place_bid fails and everything else succeeds.
        val refusing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val body = when {
                    ex.requestURI.path.endsWith("wallet_balance") -> """{"success":true,"data":{"balance":"1000"}}"""
                    // incrementAndGet counts every place_bid, so the count also reveals whether
                    // any bid was sent after the refusal.
                    ex.requestURI.path.endsWith("place_bid") && placed.incrementAndGet() == 2 -> """{"success":false,"message":"Limit reached"}"""
                    else -> """{"success":true}"""
                }.toByteArray()
                // The body length is sent before the body, so the client reads a complete
                // response.
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // Set after the screen is open, so requests made from here on reach this server.
            RetrofitClient.baseUrl = "http://127.0.0.1:${refusing.address.port}/"
            activity.findViewById<CheckBox>(R.id.cbSinglePana).isChecked = true
            activity.type(R.id.etDigit, "1"); activity.tap(R.id.btnFetchPanas)
            activity.type(R.id.etPoints, "10"); activity.tap(R.id.btnSubmit)
            // One bid went through before the refusal, and a count of 2 shows no third bid was
            // sent; the screen stays open with submit enabled again.
            toastIs("1 bids placed. Error: Limit reached")
            assertEquals(2, placed.get())
            assertFalse(activity.isFinishing)
            assertTrue(activity.findViewById<View>(R.id.btnSubmit).isEnabled)
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            refusing.stop(0)
        }
    }

    /** Each pana screen with two or more bids of 10 points made ready to submit. */
    private val readyScreens: List<Pair<Class<out Activity>, Activity.() -> Unit>> = listOf(
        PannaActivity::class.java to { addPanna("128", "10"); addPanna("137", "10") },
        MotorActivity::class.java to { type(R.id.etDigits, "1230"); type(R.id.etPoints, "10"); tap(R.id.btnAddAll) },
        SPDPTPActivity::class.java to {
            // Only single panas are ticked, so digit 1 gives the screen several bids to submit.
            findViewById<CheckBox>(R.id.cbSinglePana).isChecked = true
            type(R.id.etDigit, "1"); tap(R.id.btnFetchPanas); type(R.id.etPoints, "10")
        },
        SinglePanaBulkActivity::class.java to { tap(R.id.btnDigit2); type(R.id.etPoints, "10") },
        DoublePanaBulkActivity::class.java to { tap(R.id.btnDigit3); type(R.id.etPoints, "10") },
    )

    @Test
    fun aRetryAfterARefusalSendsOnlyTheBidsNotYetPlaced() {
        standIn.signIn()
        // A server that refuses the second bid and keeps the panna of every bid it accepts.
        val sent = AtomicInteger()
        val accepted = CopyOnWriteArrayList<String>()
        val refusing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val request = ex.requestBody.readBytes().decodeToString()
                val body = when {
                    ex.requestURI.path.endsWith("wallet_balance") -> """{"success":true,"data":{"balance":"1000"}}"""
                    !ex.requestURI.path.endsWith("place_bid") -> """{"success":true}"""
                    // The second place_bid since the reset is refused; every other place_bid is
                    // accepted and has the digits after its first "_panna" key recorded.
                    sent.incrementAndGet() == 2 -> """{"success":false,"message":"Limit reached"}"""
                    else -> { accepted += Regex("_panna\":\"(\\d+)").find(request)!!.groupValues[1]; """{"success":true}""" }
                }.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            RetrofitClient.baseUrl = "http://127.0.0.1:${refusing.address.port}/"
            for ((cls, fill) in readyScreens) {
                // Counters are reset for each screen, so the refusal always falls on that screen's
                // second bid.
                sent.set(0); accepted.clear()
                val activity = open(cls, "Retry", 3).apply(fill)
                activity.tap(R.id.btnSubmit)
                waitUntil { activity.findViewById<View>(R.id.btnSubmit).isEnabled }
                // The first submit stops after two requests: one accepted and one refused.
                assertEquals(cls.simpleName, 2, sent.get())
                activity.tap(R.id.btnSubmit)
                waitUntil { activity.isFinishing }
                // The retry must not resend the bid already accepted, so the recorded pannas
                // contain no duplicates.
                assertEquals(cls.simpleName, accepted.distinct(), accepted)
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            refusing.stop(0)
        }
    }
}
