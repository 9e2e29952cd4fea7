/*
 * Follows the notification badge from the profile screen into the notifications list and back. The
 * badge count, the list rows and the saved last-seen id all come from the three notifications the
 * server returns after signIn. The profile controller is kept so that pausing and resuming it can
 * show the badge reacting to the list having been opened.
 */
package com.altatra.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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

@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {

    @get:Rule val standIn = StandIn()

    @Test
    fun listsTheNoticesAndOpeningThemClearsTheBadge() {
        standIn.signIn()
        val controller = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val profile = controller.get()
        val badge = profile.findViewById<TextView>(R.id.tvNotificationBadge)
        // The count is fetched in the background, so the test waits for both the visible badge and
        // its text "3".
        waitUntil { badge.visibility == View.VISIBLE && badge.text.toString() == "3" }

        profile.findViewById<View>(R.id.notificationContainer).performClick()
        val page = Robolectric.buildActivity(NotificationsActivity::class.java, shadowOf(profile).nextStartedActivity)
            .setup().get()
        val list = page.findViewById<RecyclerView>(R.id.rvNotifications)
        waitUntil { list.childCount == 3 }
        // The first child is the newest notification, and it is still marked unread.
        val newest = list.getChildAt(0)
        assertEquals("Result Announced", newest.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("MORNING STAR: 123-68-459", newest.findViewById<TextView>(R.id.tvMessage).text.toString())
        assertEquals("2025-01-03 11:05:00", newest.findViewById<TextView>(R.id.tvTime).text.toString())
        assertEquals(View.VISIBLE, newest.findViewById<View>(R.id.unreadIndicator).visibility)
        // Opening the list records 3, the highest id shown, as the last seen id.
        assertEquals(3, standIn.context.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE)
            .getInt("last_seen_notification_id", 0))

        // Back on the page the badge is gone.
        controller.pause().resume()
        waitUntil { badge.visibility == View.GONE }
    }
}
