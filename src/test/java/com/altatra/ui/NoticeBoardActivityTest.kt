/*
 * Opens the notice board from the wallet drawer the way a user would and checks that it loads the
 * notice text. After the server stops, a pull must hide the card, show the empty view and toast
 * the failure. The pull calls SwipeRefreshLayout's private listener by reflection, which is the
 * same callback a swipe triggers.
 */
package com.altatra.ui

import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.altatra.R
import com.altatra.StandIn
import com.altatra.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoticeBoardActivityTest {

    @get:Rule val standIn = StandIn()

    @Test
    fun drawerRowOpensTheNoticeAndPullReloadsIt() {
        standIn.signIn()
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        wallet.findViewById<View>(R.id.drawerRowNotice).performClick()
        val intent = shadowOf(wallet).nextStartedActivity
        val page = Robolectric.buildActivity(NoticeBoardActivity::class.java, intent).setup().get()
        val notice = page.findViewById<TextView>(R.id.tvNoticeContent)
        // The card becomes visible only once the notice has loaded, so the text is read after this
        // wait.
        waitUntil { page.findViewById<View>(R.id.noticeCard).visibility == View.VISIBLE }
        assertEquals("Welcome!\nResults are declared on time every day.\nMinimum deposit ₹100, minimum withdrawal ₹500.",
            notice.text.toString().trim())

        // A pull asks again; with no answer the empty view shows.
        standIn.server.stop()
        val swipe = page.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // With the server stopped the reload fails, and the screen must swap the card for the
        // empty view.
        waitUntil { page.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        assertEquals(View.GONE, page.findViewById<View>(R.id.noticeCard).visibility)
        assertEquals(page.getString(R.string.toast_failed_load_notice), ShadowToast.getTextOfLatestToast())
    }
}
