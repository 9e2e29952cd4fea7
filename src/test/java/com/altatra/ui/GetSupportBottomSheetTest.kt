/*
 * Exercises the support sheet that the chat tab opens on a BasePageActivity page, here
 * ProfileActivity. Each round selects the tab, waits for the sheet, taps a button and inspects the
 * intent the page started. The first rounds use the server's contact numbers, and the last runs
 * with the server stopped.
 */
package com.altatra.ui

import android.content.Intent
import android.view.View
import com.altatra.R
import com.altatra.StandIn
import com.altatra.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The chat tab's support sheet: WhatsApp and Call with the numbers from getContact. */
@RunWith(RobolectricTestRunner::class)
class GetSupportBottomSheetTest {

    @get:Rule val standIn = StandIn()

    /** Taps the chat tab and returns the sheet once it shows. */
    private fun chat(page: BasePageActivity): BottomSheetDialog {
        // Clearing Robolectric's dialog record first keeps getLatestDialog from returning the
        // sheet of an earlier round.
        ShadowDialog.reset()
        page.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.bottom_chat
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    @Test
    fun chatTabOpensWhatsappAndCallWithTheServersNumbers() {
        standIn.signIn()
        val page = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()

        chat(page).findViewById<View>(R.id.btnSupportWhatsapp)!!.performClick()
        val whatsapp = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, whatsapp.action)
        assertEquals("wa.me", whatsapp.data?.host)
        assertEquals("/919800000001", whatsapp.data?.path)
        // The WhatsApp button leaves the page open and puts the bottom bar back on Home, so the
        // chat tab can be selected again in the next round.
        assertFalse(page.isFinishing)
        assertEquals(R.id.bottom_home, page.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)

        chat(page).findViewById<View>(R.id.btnSupportCall)!!.performClick()
        val call = shadowOf(page).nextStartedActivity
        // ACTION_DIAL only fills the dialer with the number and does not place the call.
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:+919800000002", call.dataString)

        // Without an answer from the server the sheet uses the bundled number.
        standIn.server.stop()
        chat(page).findViewById<View>(R.id.btnSupportCall)!!.performClick()
        assertEquals("tel:+910000000000", shadowOf(page).nextStartedActivity.dataString)
    }
}
