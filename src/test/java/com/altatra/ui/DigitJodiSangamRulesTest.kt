/*
 * Covers the rules the bet screens apply before and during sending: which session may be picked at
 * which time and under which market flags, the checks on each entry, and the wallet checks. It
 * also tests how a submit behaves when the server refuses a bid partway. For those cases, the
 * static RetrofitClient.apiService field is replaced by reflection with a java.lang.reflect.Proxy
 * that calls through to the saved real service, so a test can act at the moment a bid is sent.
 */
package com.altatra.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import com.altatra.R
import com.altatra.network.ApiService
import com.altatra.network.RetrofitClient
import com.altatra.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The session and cutoff rules, the entry checks and the balance and refusal paths of the bet screens. */
@RunWith(RobolectricTestRunner::class)
class DigitJodiSangamRulesTest : BetScreens() {

    /**
     * A dimmed session button has alpha 0.5, and an enabled one has 1.
     */
    private fun Activity.alphaOf(id: Int) = findViewById<View>(id).alpha

    @Test
    fun singleDigitSessionsCloseAtTheirTimesAndFollowTheMarketFlags() {
        standIn.signIn()
        // The open time is 5 minutes past, so the screen starts in Close and refuses Open with the
        // open time in its message.
        val openGone = pick<SingleDigitActivity>(R.id.btnSingleDigit, open = -5)
        assertEquals("Close", openGone.selectedSession)
        openGone.tap(R.id.btnOpenSession)
        assertEquals(openGone.getString(R.string.session_open_closed_fmt, openGone.intent.getStringExtra("open_time")), toast())
        // Both times are past, so Close is refused with the close time in its message.
        val bothGone = pick<SingleDigitActivity>(R.id.btnSingleDigit, open = -10, close = -5)
        bothGone.tap(R.id.btnCloseSession)
        assertEquals(bothGone.getString(R.string.session_close_closed_fmt, bothGone.intent.getStringExtra("close_time")), toast())

        // With close_session_only set, the screen starts in Close and dims Open, although the open
        // time is still 20 minutes away.
        val closeOnly = pick<SingleDigitActivity>(R.id.btnSingleDigit, closeSessionOnly = true)
        assertEquals("Close", closeOnly.selectedSession)
        assertEquals(0.5f, closeOnly.alphaOf(R.id.btnOpenSession))

        // Starline has only the Open session, on both single digit screens.
        val starline = pick<SingleDigitActivity>(R.id.btnSingleDigit, open = 20, close = 20, starline = true)
        assertEquals("Open", starline.selectedSession)
        assertEquals(0.5f, starline.alphaOf(R.id.btnCloseSession))
        // The bulk screen keeps Open enabled under Starline and still adds bids.
        val starlineBulk = pick<SingleDigitBulkActivity>(R.id.btnSingleDigitBulk, open = 20, close = 20, starline = true)
        assertEquals(1f, starlineBulk.alphaOf(R.id.btnOpenSession))
        starlineBulk.tap(R.id.btnDigit4); starlineBulk.type(R.id.etPoints, "10"); starlineBulk.tap(R.id.btnAdd)
        assertEquals("1 bids added!", toast())

        // The countdown moves an open market on to Close when the open time comes.
        val soon = pick<SingleDigitActivity>(R.id.btnSingleDigit, open = 2)
        // Three minutes of looper time run the countdown past the open time, which is 2 minutes
        // away. The screen then switches to Close and stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals(soon.getString(R.string.session_open_switched), toast())
        assertEquals("Close", soon.selectedSession)
        assertFalse(soon.isFinishing)
    }

    @Test
    fun galiLeftAndRightDigitAreEachLockedToTheirSession() {
        standIn.signIn()
        // Under Gali Disawar, the single digit card gives a screen fixed to Open, and the bulk
        // card gives a SingleDigitActivity fixed to Close. A tap on the other session does not
        // change the selection.
        val left = pick<SingleDigitActivity>(R.id.btnSingleDigit, gali = true)
        left.tap(R.id.btnCloseSession)
        assertEquals("Open", left.selectedSession)
        assertEquals(0.5f, left.alphaOf(R.id.btnCloseSession))
        val right = pick<SingleDigitActivity>(R.id.btnSingleDigitBulk, gali = true)
        right.tap(R.id.btnOpenSession)
        assertEquals("Close", right.selectedSession)
        assertEquals(0.5f, right.alphaOf(R.id.btnOpenSession))
    }

    @Test
    fun jodiIsTakenUntilTheOpenTimeAndGaliJodiUntilTheCloseTime() {
        standIn.signIn()
        // Jodi needs the open session: a screen opened after the open time finishes at once, and a
        // running one finishes when the open time passes.
        val late = pick<JodiActivity>(R.id.btnJodi, open = -5)
        assertTrue(late.isFinishing)
        val soon = pick<JodiActivity>(R.id.btnJodi, open = 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals("Open session closed! Jodi betting is no longer available.", toast())
        assertTrue(soon.isFinishing)

        // A Gali jodi is still taken after the open time while the close time is 20 minutes away,
        // and the bulk screen survives the open time passing.
        val gali = pick<JodiActivity>(R.id.btnJodi, open = -5, close = 20, closeSessionOnly = true, gali = true)
        gali.type(R.id.etJodi, "45"); gali.type(R.id.etPoints, "10"); gali.tap(R.id.btnAdd)
        waitUntil { gali.text(R.id.tvTotalBids) == "1" }
        assertFalse(gali.isFinishing)
        val galiBulk = pick<JodiBulkActivity>(R.id.btnJodiBulk, open = 2, gali = true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertFalse(galiBulk.isFinishing)
    }

    @Test
    fun digitJodiAndPointsEntriesAreChecked() {
        standIn.signIn()
        val single = pick<SingleDigitActivity>(R.id.btnSingleDigit)
        // "12" is not a single digit and 0 points are refused; each case gets its own string
        // resource.
        single.type(R.id.etDigit, "12"); single.type(R.id.etPoints, "10"); single.tap(R.id.btnAdd)
        assertEquals(single.getString(R.string.bet_enter_single_digit), toast())
        single.type(R.id.etDigit, "4"); single.type(R.id.etPoints, "0"); single.tap(R.id.btnAdd)
        assertEquals(single.getString(R.string.bet_please_enter_valid_points), toast())

        val bulk = pick<JodiBulkActivity>(R.id.btnJodiBulk)
        // A jodi entry is checked while it is typed, so "ab" is refused with no button tap.
        bulk.type(R.id.etJodi, "ab")
        assertEquals("Invalid Jodi. Enter 00-99", toast())

        val half = pick<HalfSangamActivity>(R.id.btnHalfSangam)
        half.type(R.id.etOpenDigit, "12"); half.type(R.id.etClosePanna, "370"); half.type(R.id.etOpenPoints, "10")
        half.tap(R.id.btnAddOpenBid)
        assertEquals("Digit must be 0-9", toast())
    }

    @Test
    fun aTotalAboveTheWalletIsRefusedBeforeAnyBid() {
        val mobile = standIn.signIn(balance = 50.0)
        val jodi = pick<JodiActivity>(R.id.btnJodi)
        // Two jodis at 30 make 60, above the 50 in the wallet. The submit is refused before any
        // request, and the button is enabled again.
        for (j in listOf("12", "34")) {
            jodi.type(R.id.etJodi, j); jodi.type(R.id.etPoints, "30"); jodi.tap(R.id.btnAdd)
        }
        waitUntil { jodi.text(R.id.tvTotalBids) == "2" }
        jodi.tap(R.id.btnSubmit)
        waitUntil { toast() == "Insufficient balance. Available: ₹50.00" }
        assertTrue(jodi.findViewById<View>(R.id.btnSubmit).isEnabled)

        // The sangam screens check the balance they loaded on opening.
        val full = pick<FullSangamActivity>(R.id.btnFullSangam)
        waitUntil { full.text(R.id.tvBalance) == "₹50" }
        full.type(R.id.etOpenPanna, "123"); full.type(R.id.etClosePanna, "456"); full.type(R.id.etPoints, "60")
        full.tap(R.id.btnAdd); full.tap(R.id.btnSubmit)
        assertEquals("Insufficient balance! Need ₹60 but have ₹50", toast())
        assertEquals(50.0, standIn.server.balance(mobile), 0.0)
    }

    /** A bid placed from another device. */
    private fun spendElsewhere(mobile: String, amount: Double, api: ApiService = RetrofitClient.apiService) = runBlocking {
        // A single-digit open bid on "0" sent straight through the given service. Passing the
        // saved real service keeps this call out of a proxy's count.
        api.placeBid(mapOf("mobile" to mobile, "game_name" to market, "game_type" to "1",
            "amount" to amount, "session" to "open", "open_digit" to "0"))
    }

    @Test
    fun biddingStopsAtTheFirstBidTheServerRefuses() {
        // The balance check passes (3 × 10 = 30 ≤ 1000). The proxy then spends 985 just before the
        // first bid is sent, leaving 15.
        val mobile = standIn.signIn(balance = 1000.0)
        val screen = pick<JodiBulkActivity>(R.id.btnJodiBulk)
        listOf("12", "34", "56").forEach { screen.type(R.id.etJodi, it) }
        screen.type(R.id.etPoints, "10")
        // The wallet is spent down to 15 from another device after the screen's balance check,
        // just before its first bid reaches the server.
        val api = RetrofitClient.apiService
        val sent = AtomicInteger()
        val spentAfterCheck = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, method, args ->
            if (method.name == "placeBid" && sent.getAndIncrement() == 0) spendElsewhere(mobile, 985.0, api)
            method.invoke(api, *args)
        }
        // The field is static, hence the null receiver; every later call from the app goes through
        // the proxy.
        RetrofitClient::class.java.getDeclaredField("apiService").apply { isAccessible = true }.set(null, spentAfterCheck)

        screen.tap(R.id.btnSubmit)
        // The first bid takes the wallet from 15 to 5, and the second is refused for wanting 10.
        // Sending stops there, so exactly two placeBid calls are made and the third jodi is never
        // sent.
        waitUntil { toast() == "1 bids placed. Error: Insufficient balance. Available: ₹5" }
        assertEquals(2, sent.get())
        assertFalse(screen.isFinishing)
        assertEquals(5.0, standIn.server.balance(mobile), 0.0)
    }

    @Test
    fun sangamSendsEveryBidAndCountsThoseRefused() {
        val mobile = standIn.signIn(balance = 1000.0)
        val screen = pick<HalfSangamActivity>(R.id.btnHalfSangam)
        waitUntil { screen.text(R.id.tvBalance) == "₹1000" }
        // The server is left with 15 while the screen still holds the 1000 it loaded, so its own
        // check (25 ≤ 1000) lets all three bids go.
        spendElsewhere(mobile, 985.0)
        for ((panna, points) in listOf("370" to "10", "480" to "10", "590" to "5")) {
            screen.type(R.id.etOpenDigit, "5"); screen.type(R.id.etClosePanna, panna); screen.type(R.id.etOpenPoints, points)
            screen.tap(R.id.btnAddOpenBid)
        }
        screen.tap(R.id.btnSubmit)
        waitUntil { screen.findViewById<View>(R.id.btnSubmit).isEnabled }
        // 10 is placed (15→5), the next 10 is refused, and the 5 is placed (5→0). The screen keeps
        // sending after a refusal and leaves only the refused bid in its list.
        assertEquals("2 bids placed, 1 failed", toast())
        assertEquals("1", screen.text(R.id.tvTotalBids))
        assertEquals(0.0, standIn.server.balance(mobile), 0.0)
    }

    /** The screens that send one request a bid, each with two ₹10 bids, and the list and delete icon of its rows. */
    private fun screensWithTwoBids(): List<Triple<Activity, Int, Int>> {
        val single = pick<SingleDigitActivity>(R.id.btnSingleDigit)
        val jodi = pick<JodiActivity>(R.id.btnJodi)
        for ((n, d) in listOf("1" to "1", "2" to "2")) {
            single.type(R.id.etDigit, d); single.type(R.id.etPoints, "10"); single.tap(R.id.btnAdd)
            jodi.type(R.id.etJodi, d + d); jodi.type(R.id.etPoints, "10"); jodi.tap(R.id.btnAdd)
            waitUntil { single.text(R.id.tvTotalBids) == n && jodi.text(R.id.tvTotalBids) == n }
        }
        val bulk = pick<SingleDigitBulkActivity>(R.id.btnSingleDigitBulk)
        bulk.tap(R.id.btnDigit1); bulk.tap(R.id.btnDigit2); bulk.type(R.id.etPoints, "10"); bulk.tap(R.id.btnAdd)
        val jodiBulk = pick<JodiBulkActivity>(R.id.btnJodiBulk)
        jodiBulk.type(R.id.etJodi, "12"); jodiBulk.type(R.id.etJodi, "34"); jodiBulk.type(R.id.etPoints, "10")
        val half = pick<HalfSangamActivity>(R.id.btnHalfSangam)
        val full = pick<FullSangamActivity>(R.id.btnFullSangam)
        waitUntil { half.text(R.id.tvBalance) == "₹1000" && full.text(R.id.tvBalance) == "₹1000" }
        for (panna in listOf("370", "480")) {
            half.type(R.id.etOpenDigit, "5"); half.type(R.id.etClosePanna, panna); half.type(R.id.etOpenPoints, "10")
            half.tap(R.id.btnAddOpenBid)
            full.type(R.id.etOpenPanna, "123"); full.type(R.id.etClosePanna, panna); full.type(R.id.etPoints, "10")
            full.tap(R.id.btnAdd)
        }
        // Runs the pending main looper tasks so that every list is laid out before its rows are
        // tapped.
        shadowOf(Looper.getMainLooper()).idle()
        return listOf(Triple(single, R.id.rvBids, R.id.btnDelete), Triple(bulk, R.id.rvBids, R.id.btnDelete),
            Triple(jodi, R.id.rvBids, R.id.btnDelete), Triple(jodiBulk, R.id.rvJodis, R.id.btnRemove),
            Triple(half, R.id.rvBids, R.id.ivDelete), Triple(full, R.id.rvBids, R.id.ivDelete))
    }

    /** Puts [placeBid] in front of the app's placeBid; it returns null to pass the call on. */
    private fun interceptBids(placeBid: () -> Response<Any>?) {
        val api = RetrofitClient.apiService
        RetrofitClient::class.java.getDeclaredField("apiService").apply { isAccessible = true }.set(null,
            Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, method, args ->
                (if (method.name == "placeBid") placeBid() else null) ?: method.invoke(api, *args)
            })
    }

    /**
     * The submit button is enabled again only when a submit has finished, so this waits out the
     * whole run of bids.
     */
    private fun Activity.submitAndWait() {
        tap(R.id.btnSubmit)
        waitUntil { findViewById<View>(R.id.btnSubmit).isEnabled }
    }

    @Test
    fun aSubmitAfterARefusedBidSendsOnlyTheBidsNotYetPlaced() {
        val mobile = standIn.signIn(balance = 1000.0)
        val screens = screensWithTwoBids()
        val sent = AtomicInteger()
        // Per screen, the first submit sends bid 1 (call 1, real) and bid 2 (call 2, refused). The
        // second submit sends only bid 2 again (call 3, real), so every screen makes 3 calls and
        // places both bids: 1000 − 120 = 880.
        interceptBids { if (sent.incrementAndGet() == 2) Response.success(mapOf("success" to false, "message" to "Refused")) else null }
        for ((screen) in screens) {
            // The count is reset for each screen, so "== 2" hits each screen's second call.
            sent.set(0)
            screen.submitAndWait(); screen.submitAndWait()
            // The class name is the assertion message and names the screen that failed.
            assertEquals(screen.javaClass.simpleName, 3, sent.get())
        }
        assertEquals(880.0, standIn.server.balance(mobile), 0.0)
    }

    @Test
    fun aBidDeletedWhileTheFirstIsOnItsWayLeavesTheOthersToBeSent() {
        val mobile = standIn.signIn(balance = 1000.0)
        val screens = screensWithTwoBids()
        // Both semaphores start with no permits. The first placeBid releases onItsWay and then
        // blocks on go until the test lets it continue.
        val first = AtomicInteger(); val onItsWay = Semaphore(0); val go = Semaphore(0)
        interceptBids { if (first.getAndIncrement() == 0) { onItsWay.release(); go.acquire() }; null }
        for ((screen, list, delete) in screens) {
            first.set(0)
            screen.tap(R.id.btnSubmit)
            // Returns once the first bid is in flight, or fails after 5 seconds.
            assertTrue(onItsWay.tryAcquire(5, TimeUnit.SECONDS))
            // Row 0 is the bid being sent. Deleting it neither cancels that request nor drops the
            // other bid, so all 12 bids are still placed and the balance ends at 880.
            screen.tapInRow(list, 0, delete)
            go.release()
            waitUntil { screen.findViewById<View>(R.id.btnSubmit).isEnabled }
        }
        assertEquals(12, placedBids(mobile).size)
        assertEquals(880.0, standIn.server.balance(mobile), 0.0)
    }
}
