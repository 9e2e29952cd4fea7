/*
 * Runs the shared page shell under Robolectric against the StandIn rule's server. Each test signs
 * in through the rule, opens a page with setup(), and then drives it by tapping views, sending
 * Back or calling the server. Started activities are read from the shadow's queue instead of being
 * launched. Asynchronous loads are awaited with waitUntil. Money moves through
 * RetrofitClient.apiService directly, so the page can only show a new balance after it reloads.
 */
package com.altatra.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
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
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The shell every page sits in: balance, badge, drawer, bottom bar, Back, share, charts, logout. */
@RunWith(RobolectricTestRunner::class)
class BasePageActivityTest {

    /**
     * A new rule instance is made for each test; signIn returns the mobile number that later
     * requests send under "mobile".
     */
    @get:Rule val standIn = StandIn()

    /**
     * setup() takes the page through create, start, postCreate, resume and visible, so listeners
     * and the first loads are already running.
     */
    private fun <T : BasePageActivity> open(page: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(page).setup()

    private fun text(page: BasePageActivity, id: Int) = page.findViewById<TextView>(id).text.toString()

    /**
     * nextStartedActivity removes the intent it returns from the queue, so each call reads the
     * next one; it gives null when nothing was started.
     */
    private fun startedClass(page: BasePageActivity) = shadowOf(page).nextStartedActivity?.component?.className

    @Test
    fun balanceAndBadgeLoadAndRefreshOnReturnAndPull() {
        val mobile = standIn.signIn(balance = 1000.0)
        val controller = open(ChangePasswordActivity::class.java)
        val page = controller.get()
        waitUntil { text(page, R.id.tvWalletBalance) == "₹1000" && text(page, R.id.tvNotificationBadge) == "3" }
        assertEquals("₹ 1000", text(page, R.id.headerBalance))
        assertEquals("Asha Rao", text(page, R.id.headerName))

        // The deposit brings the server balance to 1500, but the label only follows after the page
        // reloads on resume.
        runBlocking { RetrofitClient.apiService.deposit(mapOf("mobile" to mobile, "amount" to "500")) }
        // Pausing and resuming runs onResume again, and that call fetches the balance again.
        controller.pause().resume()
        waitUntil { text(page, R.id.tvWalletBalance) == "₹1500" }

        runBlocking { RetrofitClient.apiService.deposit(mapOf("mobile" to mobile, "amount" to "250")) }
        val swipe = page.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling onRefresh
        // on it acts like a pull without a touch gesture. 1500 + 250 gives the 1750 checked next.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { text(page, R.id.tvWalletBalance) == "₹1750" }
        assertEquals("₹ 1750", text(page, R.id.headerBalance))
    }

    @Test
    fun drawerRowsAndTabsOpenTheirPageInPlaceOfThisOne() {
        standIn.signIn()
        val rows = mapOf(
            R.id.drawerRowHome to HomeActivity::class.java,
            R.id.drawerRowBids to WinningActivity::class.java,
            R.id.drawerRowFunds to WalletActivity::class.java,
            R.id.drawerRowBank to BankDetailsActivity::class.java,
            R.id.drawerRowGameRate to GameRatesActivity::class.java,
            R.id.drawerRowNotice to NoticeBoardActivity::class.java,
            R.id.drawerRowSettings to ProfileActivity::class.java,
            R.id.drawerRowLanguage to LanguageSelectActivity::class.java,
            R.id.drawerRowPassword to ChangePasswordActivity::class.java,
        )
        // A fresh NotificationsActivity is opened for every row, because each click finishes the
        // page it was made on.
        for ((row, target) in rows) {
            val page = open(NotificationsActivity::class.java).get()
            page.findViewById<View>(row).performClick()
            assertEquals(target.name, startedClass(page))
            assertTrue(page.isFinishing)
        }
        val tabs = mapOf(
            R.id.bottom_home to HomeActivity::class.java,
            R.id.bottom_wallet to WalletActivity::class.java,
            R.id.bottom_passbook to PassbookActivity::class.java,
            R.id.bottom_winning to WinningActivity::class.java,
        )
        for ((tab, target) in tabs) {
            val page = open(BankDetailsActivity::class.java).get()
            // Setting selectedItemId fires the item-selected listener, as a tap on the tab would.
            page.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = tab
            assertEquals(target.name, startedClass(page))
            assertTrue(page.isFinishing)
        }
    }

    @Test
    fun backClosesTheDrawerThenGoesToWalletOrHome() {
        standIn.signIn()
        val profile = open(ProfileActivity::class.java).get()
        val drawer = profile.findViewById<DrawerLayout>(R.id.drawerLayout)
        drawer.openDrawer(GravityCompat.START, false)
        // With the drawer open, the first Back only starts closing it: no activity starts and the
        // page stays.
        profile.onBackPressed()
        assertNull(startedClass(profile))
        assertFalse(profile.isFinishing)
        // The drawer slides shut as frames pass.
        waitUntil { shadowOf(profile.mainLooper).idleFor(Duration.ofMillis(50)); drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        // Back on Profile, with the drawer shut, leads to Home.
        profile.onBackPressed()
        assertEquals(HomeActivity::class.java.name, startedClass(profile))

        // Bank details and funds history lead back to Wallet, and Wallet leads to Home.
        val bank = open(BankDetailsActivity::class.java).get()
        bank.onBackPressed()
        assertEquals(WalletActivity::class.java.name, startedClass(bank))
        val history = open(AddFundsHistoryActivity::class.java).get()
        history.onBackPressed()
        assertEquals(WalletActivity::class.java.name, startedClass(history))
        val wallet = open(WalletActivity::class.java).get()
        wallet.onBackPressed()
        assertEquals(HomeActivity::class.java.name, startedClass(wallet))
    }

    @Test
    fun drawerSharesTheLinkOpensChartsAndLogsOut() {
        standIn.signIn()
        val page = open(ProfileActivity::class.java).get()
        // The share link arrives asynchronously, so the share row is tapped only after it has
        // loaded.
        waitUntil { page.shareLink.isNotEmpty() }

        page.findViewById<View>(R.id.drawerRowShare).performClick()
        // The share row starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        val chooser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated from API 33, but it still reads the extra
        // here.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://example.com/app"))

        page.findViewById<View>(R.id.drawerRowCharts).performClick()
        val charts = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, charts.action)
        assertEquals("https://example.com", charts.dataString)
        // Opening charts leaves this page running, unlike the drawer rows that switch pages.
        assertFalse(page.isFinishing)

        page.findViewById<View>(R.id.drawerRowLogout).performClick()
        val login = shadowOf(page).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // CLEAR_TASK makes the login screen the only activity left in the task.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Logout leaves the prefs file named here with no entries at all.
        assertTrue(standIn.context.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE).all.isEmpty())
    }
}
