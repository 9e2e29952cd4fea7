/*
 * Tests HomeActivity against the server that the StandIn rule runs, under Robolectric. Each test
 * seeds accounts, markets, results or settings on that server and launches Home. It then waits for
 * the asynchronous loads with waitUntil before reading views, shared preferences or the next
 * started intent. The helpers find a market's card, read text by view id, take the last started
 * intent and fire pull-to-refresh as a swipe would. launch returns the controller so a test can
 * pause and resume Home to trigger its reloads.
 */
package com.altatra.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.altatra.R
import com.altatra.StandIn
import com.altatra.network.RetrofitClient
import com.altatra.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @get:Rule val standIn = StandIn()

    private fun launch() = Robolectric.buildActivity(HomeActivity::class.java).setup()

    private fun open(): HomeActivity = launch().get()

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Searches the window's decor view, so any view in the activity can be found by id.
     */
    private fun text(activity: Activity, id: Int) = text(activity.window.decorView, id)

    /** The card of a market, once the games list shows it. */
    private fun card(home: HomeActivity, name: String): View {
        // Polls until a laid-out card carries the name. Only attached child views are searched, so
        // the market must be on screen.
        val list = home.findViewById<RecyclerView>(R.id.rvGames)
        lateinit var found: View
        waitUntil {
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { text(it, R.id.tvGameName) == name }?.also { found = it } != null
        }
        return found
    }

    /** What the screen started last; null when it started nothing. */
    private fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Pull-to-refresh as the user's swipe triggers it. */
    private fun pull(home: HomeActivity) {
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshHome)
        // The listener sits in a private field, so reflection reaches it. Setting isRefreshing
        // alone does not call the listener, so the spinner is turned on first, as a swipe would
        // do, and then onRefresh is invoked by hand.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun headerAndBalanceLoadOnOpenReturnAndPull() {
        // signIn returns the account's mobile number, which the header shows as is.
        val mobile = standIn.signIn(name = "Asha Rao", balance = 1234.5)
        val controller = launch()
        val home = controller.get()
        // The welcome line uses only the first word of the account name.
        assertEquals(home.getString(R.string.home_welcome_fmt, "Asha"), text(home, R.id.tvWelcome))
        assertEquals(mobile, text(home, R.id.tvMobile))
        // The card balance groups thousands with no space after ₹. The header shows the same value
        // ungrouped, with a space, so both formats are checked.
        waitUntil { text(home, R.id.tvWalletBalance) == "₹1,234.50" }
        assertEquals("₹ 1234.50", text(home, R.id.headerBalance))

        // The deposit goes straight through the API, so only Home's own reload can show the new
        // balance: 1234.50 + 100 = 1334.50.
        runBlocking { RetrofitClient.apiService.deposit(mapOf("mobile" to mobile, "amount" to "100")) }
        // Pausing and resuming is enough to fetch the balance again.
        controller.pause().resume()
        waitUntil { text(home, R.id.tvWalletBalance) == "₹1,334.50" }

        runBlocking { RetrofitClient.apiService.deposit(mapOf("mobile" to mobile, "amount" to "1")) }
        pull(home)
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshHome)
        // Waiting for the spinner to stop and then reading once shows the refresh updated the
        // balance before it ended: 1334.50 + 1 = 1335.50.
        waitUntil { !swipe.isRefreshing }
        assertEquals("₹1,335.50", text(home, R.id.tvWalletBalance))
    }

    @Test
    fun aFailedBalanceFetchIsRetriedAndThePullSpinnerStopsAfterTheLastRetry() {
        // Stored as signed in, but the server doesn't know the account yet: success=false.
        standIn.context.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE).edit()
            .putString("user_mobile", "9000000001").apply()
        val home = open()
        // The half-second sleep lets the first fetch fail before the account exists, so the later
        // balance can only come from a retry.
        Thread.sleep(500)
        standIn.server.addAccount("9000000001", "Late", "1234", 50.0)
        // The longer 8000 ms wait leaves room for the retry delay.
        waitUntil(8000) { text(home, R.id.tvWalletBalance) == "₹50.00" }

        // Server gone: every attempt throws; three retries 1.5 s apart, then the spinner stops.
        standIn.server.stop()
        val started = System.currentTimeMillis()
        pull(home)
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshHome)
        waitUntil(10000) { !swipe.isRefreshing }
        // Three retries 1.5 s apart take at least 3 × 1500 = 4500 ms. An earlier stop would mean a
        // retry was skipped.
        assertTrue(System.currentTimeMillis() - started >= 4500)
    }

    @Test
    fun cardsShowResultPlaceholdersStatusAndPlayCircleByMarketState() {
        standIn.signIn()
        val server = standIn.server
        // The markets sit at different points: before open, between open and close, and after
        // close, with results declared on two of them.
        server.addMarket("LATER", "Market", ApiServer.timeFromNow(3), ApiServer.timeFromNow(6))
        server.addMarket("OPEN PASSED", "Market", ApiServer.timeFromNow(-3), ApiServer.timeFromNow(3))
        server.addMarket("OPEN DECLARED", "Market", ApiServer.timeFromNow(3), ApiServer.timeFromNow(6))
        server.addMarket("CLOSE DECLARED", "Market", ApiServer.timeFromNow(-3), ApiServer.timeFromNow(3))
        server.addMarket("PAST CLOSE", "Market", ApiServer.timeFromNow(-6), ApiServer.timeFromNow(-3))
        server.declareResult("OPEN DECLARED", "123", "6", null, null)
        server.declareResult("CLOSE DECLARED", "---", "6", "459", "8")
        val home = open()
        val running = home.getString(R.string.market_is_running)
        val closed = home.getString(R.string.market_status_closed)

        // The play button and the pulse ring must show exactly when the status reads running, and
        // be hidden otherwise.
        fun check(name: String, result: String, status: String) {
            val card = card(home, name)
            assertEquals(name, result, text(card, R.id.tvResultSummary))
            assertEquals(name, status, text(card, R.id.tvStatus))
            val pulsing = status == running
            assertEquals(name, pulsing, card.findViewById<View>(R.id.btnPlay).visibility == View.VISIBLE)
            assertEquals(name, pulsing, card.findViewById<View>(R.id.playPulseRing1).visibility == View.VISIBLE)
        }
        check("LATER", "***-**-***", running)
        check("OPEN PASSED", "***-**-***", running)
        // OPEN DECLARED's 123 and 6 fill the first two slots. CLOSE DECLARED's --- shows as ***,
        // its 6 and 8 join into 68, and its 459 fills the last slot.
        check("OPEN DECLARED", "123-6-***", running)
        // A declared close result marks the card closed even though its close time is still ahead.
        check("CLOSE DECLARED", "***-68-459", closed)
        check("PAST CLOSE", "***-**-***", closed)
        // The seed's four main markets and these five; no starline or Gali market.
        assertEquals(9, home.findViewById<RecyclerView>(R.id.rvGames).adapter!!.itemCount)
    }

    @Test
    fun aCardOpensItsGameWithTheCloseSessionFlagAndAClosedOneToasts() {
        standIn.signIn()
        // The exact time strings given to the server must come back unchanged in the game intent.
        val (openAt, closeAt) = ApiServer.timeFromNow(3) to ApiServer.timeFromNow(6)
        val laterId = standIn.server.addMarket("LATER", "Market", openAt, closeAt)
        standIn.server.addMarket("OPEN PASSED", "Market", ApiServer.timeFromNow(-3), ApiServer.timeFromNow(3))
        standIn.server.addMarket("PAST CLOSE", "Market", ApiServer.timeFromNow(-6), ApiServer.timeFromNow(-3))
        val home = open()

        card(home, "LATER").performClick()
        val game = started(home)!!
        assertEquals(GamePlayActivity::class.java.name, game.component?.className)
        assertEquals(laterId, game.getIntExtra("game_id", 0))
        assertEquals("LATER", game.getStringExtra("game_name"))
        assertEquals(openAt, game.getStringExtra("open_time"))
        assertEquals(closeAt, game.getStringExtra("close_time"))
        // A default of true means this passes only when the flag is present and false.
        assertFalse(game.getBooleanExtra("close_session_only", true))

        // The card's action button starts the game too. Here close_session_only is set because
        // this market's open time has passed.
        card(home, "OPEN PASSED").findViewById<View>(R.id.gameActionBtn).performClick()
        assertTrue(started(home)!!.getBooleanExtra("close_session_only", false))

        card(home, "PAST CLOSE").performClick()
        // A market past its close starts nothing and only shows a toast.
        assertNull(started(home))
        assertEquals(home.getString(R.string.market_closed_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theResultsFeedFillsTheResultAGameCameWithout() {
        standIn.signIn()
        standIn.server.addMarket("LATER", "Market", ApiServer.timeFromNow(3), ApiServer.timeFromNow(6))
        val home = open()
        waitUntil { text(card(home, "LATER"), R.id.tvResultSummary) == "***-**-***" }

        // Declared after the games loaded: only the results feed carries it.
        standIn.server.declareResult("LATER", "123", "6", null, null)
        // Calling fetchResults directly makes the results feed the only source of the new result.
        home.fetchResults()
        waitUntil { text(card(home, "LATER"), R.id.tvResultSummary) == "123-6-***" }
    }

    @Test
    fun theChartButtonShowsOnlyWithAChartUrlAndOpensTheChartPage() {
        standIn.signIn()
        val home = open()
        // Without a chart URL the button is INVISIBLE, so it keeps its space in the card instead
        // of collapsing.
        assertEquals(View.INVISIBLE, card(home, "RIVER EVENING").findViewById<View>(R.id.btnChart).visibility)

        card(home, "MORNING STAR").findViewById<View>(R.id.btnChart).performClick()
        val intent = started(home)!!
        assertEquals(ChartActivity::class.java.name, intent.component?.className)
        val chart = Robolectric.buildActivity(ChartActivity::class.java, intent).setup().get()
        assertEquals("MORNING STAR", text(chart, R.id.tvChartTitle))
        // The chart page shows the market name as its title and loads that market's chart URL into
        // its WebView.
        assertEquals("https://example.com/charts/morning-star", shadowOf(chart.findViewById<WebView>(R.id.webChart)).lastLoadedUrl)
        chart.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(chart.isFinishing)
    }

    @Test
    fun theBadgeCountsUnreadNoticesAndTheBellOpensNotifications() {
        standIn.signIn()
        val controller = launch()
        val home = controller.get()
        val badge = home.findViewById<TextView>(R.id.tvNotificationBadge)
        waitUntil { badge.visibility == View.VISIBLE }
        // The seeded server has three notices and none is marked seen, so the badge counts all
        // three.
        assertEquals("3", badge.text.toString())
        home.updateNotificationBadge(100)
        // Counts above 99 are capped at 99+.
        assertEquals("99+", badge.text.toString())

        home.findViewById<View>(R.id.notificationContainer).performClick()
        assertEquals(NotificationsActivity::class.java.name, started(home)!!.component?.className)

        // All three seen: a return hides the badge.
        standIn.context.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE).edit()
            .putInt("last_seen_notification_id", 3).apply()
        // The resume re-reads last_seen_notification_id. With it at 3, none of the three notices
        // counts any more.
        controller.pause().resume()
        waitUntil { badge.visibility == View.GONE }
    }

    @Test
    fun settingsAreStoredAndShareSendsTheStoredLink() {
        standIn.signIn()
        standIn.server.setSetting("min_bid", "20")
        val home = open()
        val prefs = home.getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)
        // shareLink fills when the settings fetch finishes, which marks the moment the preferences
        // hold the server's values.
        waitUntil { home.shareLink.isNotEmpty() }
        // The server's min_bid string is stored as an int. min_withdraw keeps the server's own
        // value.
        assertEquals(20, prefs.getInt("min_bid", 0))
        assertEquals(500, prefs.getInt("min_withdraw", 0))
        assertEquals("https://example.com/app", prefs.getString("share_link", null))

        home.findViewById<View>(R.id.drawerRowShare).performClick()
        val chooser = started(home)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent, whose text ends with the stored link.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://example.com/app"))
    }

    @Test
    fun withoutAShareLinkShareShowsTheUnavailableToast() {
        standIn.signIn()
        standIn.server.setSetting("share_link", "")
        val home = open()
        val prefs = home.getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)
        // last_fetch_time is written once the settings fetch completes. Waiting for it means the
        // tap sees the stored empty link instead of racing the fetch.
        waitUntil { prefs.contains("last_fetch_time") }
        home.findViewById<View>(R.id.drawerRowShare).performClick()
        assertNull(started(home))
        assertEquals(home.getString(R.string.toast_share_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theNoticeScrollsAndWhatsAppButtonAndChatTabUseTheServersNumber() {
        standIn.signIn()
        val home = open()
        // Waits for whatsappNumber so that both buttons use the server's number.
        waitUntil { home.whatsappNumber.isNotEmpty() }
        assertEquals(
            "Welcome! Results are declared on time every day. Minimum deposit ₹100, minimum withdrawal ₹500.",
            text(home, R.id.tvAnnouncement)
        )
        val whatsapp = "https://wa.me/919800000001?text=Hello, I need help with the app"
        home.findViewById<View>(R.id.btnHomeWhatsapp).performClick()
        assertEquals(whatsapp, started(home)!!.dataString)

        val bottom = home.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // On Home the chat tab opens WhatsApp straight away, with the same link as the button.
        bottom.findViewById<View>(R.id.bottom_chat).performClick()
        assertEquals(whatsapp, started(home)!!.dataString)
        // Once the main looper idles, the selection returns to the home tab and Home stays open.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.bottom_home, bottom.selectedItemId)
        assertFalse(home.isFinishing)
    }

    @Test
    fun drawerRowsBottomTabsAndShortcutsOpenTheirScreens() {
        standIn.signIn()
        val home = open()
        // The Charts row uses the stored website setting, so the test waits for it before tapping.
        waitUntil { home.getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE).contains("website") }

        // The shortcuts and the outside links keep Home below them.
        val keeping = mapOf(
            R.id.btnMainStarline to StarlineActivity::class.java,
            R.id.btnMainJackpot to MainGaliDisawarActivity::class.java,
            R.id.btnAddFunds to AddFundsActivity::class.java,
            R.id.btnWithdraw to WithdrawFundsActivity::class.java,
            R.id.walletUpiIcon to WalletActivity::class.java,
        )
        for ((view, screen) in keeping) {
            home.findViewById<View>(view).performClick()
            assertEquals(screen.name, started(home)?.component?.className)
        }
        // The Home row on Home starts nothing.
        home.findViewById<View>(R.id.drawerRowHome).performClick()
        assertNull(started(home))
        home.findViewById<View>(R.id.drawerRowCharts).performClick()
        assertEquals("https://example.com", started(home)?.dataString)
        home.findViewById<View>(R.id.drawerRowYoutube).performClick()
        // The YouTube row opens the URL from the drawer_youtube_default_url string.
        assertEquals(home.getString(R.string.drawer_youtube_default_url), started(home)?.dataString)
        assertFalse(home.isFinishing)

        // Drawer rows and bottom tabs replace Home.
        val replacing = mapOf(
            R.id.drawerRowBids to WinningActivity::class.java,
            R.id.drawerRowFunds to WalletActivity::class.java,
            R.id.drawerRowBank to BankDetailsActivity::class.java,
            R.id.drawerRowGameRate to GameRatesActivity::class.java,
            R.id.drawerRowNotice to NoticeBoardActivity::class.java,
            R.id.drawerRowSettings to ProfileActivity::class.java,
            R.id.drawerRowLanguage to LanguageSelectActivity::class.java,
            R.id.drawerRowPassword to ChangePasswordActivity::class.java,
            R.id.bottom_wallet to WalletActivity::class.java,
            R.id.bottom_passbook to PassbookActivity::class.java,
            R.id.bottom_winning to WinningActivity::class.java,
        )
        for ((view, screen) in replacing) {
            home.findViewById<View>(view).performClick()
            assertEquals(screen.name, started(home)?.component?.className)
        }
        // Finishing is checked only once, after all the replacing taps. Each tap's target was
        // still checked, because every started intent is consumed before the next tap.
        assertTrue(home.isFinishing)
    }

    @Test
    fun logoutClearsTheSignInAndReturnsToLoginWithTheStackCleared() {
        standIn.signIn()
        val home = open()
        home.findViewById<View>(R.id.drawerRowLogout).performClick()
        val login = started(home)!!
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // The flags are compared exactly: the login screen must start in a new task with the old
        // one cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, login.flags)
        // Logout empties the whole MayaBazaar_prefs file, not just the sign-in keys.
        assertTrue(home.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE).all.isEmpty())
        assertTrue(home.isFinishing)
    }

    @Test
    fun backClosesAnOpenDrawerElseAsksBeforeExiting() {
        standIn.signIn()
        val home = open()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer opens without animation, so it is fully open before Back.
        drawer.openDrawer(GravityCompat.START, false)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        home.onBackPressed()
        // The drawer slides shut as frames are drawn; each draw settles it a step.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); drawer.computeScroll() }
        // Fifty 20 ms steps give the slide a full second, after which the drawer reports closed.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // Closing the drawer uses up that Back press, so no exit dialog appears yet.
        assertNull(ShadowDialog.getLatestDialog())

        home.onBackPressed()
        // With the drawer shut, Back shows a confirmation dialog and Home stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(home.isFinishing)
    }

    @Test
    fun homeSubscribesToThePushTopic() {
        standIn.signIn()
        open()
        val queue = standIn.context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // Home's topic subscription is seen as an entry in the topic operation queue that this
        // preferences file holds.
        waitUntil { queue.getString("topic_operation_queue", "").orEmpty().contains("S!jordan") }
    }
}
