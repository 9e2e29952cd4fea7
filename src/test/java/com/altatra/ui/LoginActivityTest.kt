/*
 * Walks the login screen's two-step flow. A mobile number comes first, then either the signup
 * section for an unknown number or the PIN section for a number the server knows. Views are looked
 * up by resource name, and the activity is built lazily on first use, so each test can first seed
 * accounts on the server held by the standIn rule. Outcomes are read from toasts, the started
 * intent, the finishing state and the saved login preferences.
 */
package com.altatra.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.altatra.R
import com.altatra.StandIn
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule val standIn = StandIn()

    private val login by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }
    /**
     * Resolves the id from its resource name through getIdentifier, so the helpers below can take
     * plain strings.
     */
    private fun view(name: String): View =
        login.findViewById(login.resources.getIdentifier(name, "id", login.packageName))
    private fun type(name: String, text: String) = (view(name) as EditText).setText(text)
    private fun tapAction() = (view("btnAction") as Button).performClick()
    private fun prefs() = login.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE)
    /**
     * True only when the next started activity is HomeActivity; a missing intent makes the chain
     * null and the comparison false.
     */
    private fun startedHome() = shadowOf(login).nextStartedActivity?.component?.className == HomeActivity::class.java.name

    @Test
    fun newNumberSignsUpAndOpensHomeLoggedIn() {
        type("etMobile", "9123456780")
        tapAction()
        // The number check is asynchronous, and an unknown number reveals only the signup section.
        waitUntil { view("signupSection").visibility == View.VISIBLE }
        assertEquals(View.GONE, view("passwordSection").visibility)

        type("etName", "Ravi Kumar")
        type("etPin", "4321")
        // A confirm PIN that differs stops the signup before any request.
        type("etPinConfirm", "4312")
        tapAction()
        assertEquals("PINs do not match", ShadowToast.getTextOfLatestToast())
        // The button stays enabled and the screen stays open, so the user can correct the confirm
        // PIN.
        assertTrue((view("btnAction") as Button).isEnabled && !login.isFinishing)

        type("etPinConfirm", "4321")
        tapAction()
        waitUntil { login.isFinishing }
        assertTrue(startedHome())
        assertTrue(prefs().getBoolean("is_logged_in", false))
        assertEquals("9123456780", prefs().getString("user_mobile", null))
        // Any non-negative balance passes, because the check only needs the server to know the new
        // number.
        assertTrue(standIn.server.balance("9123456780") >= 0.0)
    }

    @Test
    fun knownNumberLogsInWithTheRightPinOnly() {
        standIn.server.addAccount("9123456780", "Ravi Kumar", "4321", 0.0)
        type("etMobile", "9123456780")
        tapAction()
        waitUntil { view("passwordSection").visibility == View.VISIBLE }

        type("etPassword", "9999")
        tapAction()
        // Waiting for both the toast and the re-enabled button makes sure the refused request has
        // fully finished before anything is asserted.
        waitUntil { ShadowToast.getLatestToast() != null && (view("btnAction") as Button).isEnabled }
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        // A wrong PIN leaves the screen open for another try.
        assertFalse(login.isFinishing)

        type("etPassword", "4321")
        tapAction()
        waitUntil { login.isFinishing }
        assertTrue(startedHome())
        assertTrue(prefs().getBoolean("is_logged_in", false))
        // The stored name comes from the server's account, not from anything typed on this screen.
        assertEquals("Ravi Kumar", prefs().getString("user_name", null))
    }

    @Test
    fun numberThatIsNotTenDigitsIsRefusedBeforeAnyRequest() {
        type("etMobile", "98765")
        tapAction()
        // Five digits are refused locally, so neither section is ever revealed.
        assertEquals("Mobile number must be 10 digits", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, view("signupSection").visibility)
        assertEquals(View.GONE, view("passwordSection").visibility)
    }

    @Test
    fun backReturnsToTheMobileStepThenAsksBeforeExiting() {
        standIn.server.addAccount("9123456780", "Ravi Kumar", "4321", 0.0)
        type("etMobile", "9123456780")
        tapAction()
        waitUntil { view("passwordSection").visibility == View.VISIBLE }
        type("etPassword", "12")

        // The first back press undoes the PIN step: it hides the section and clears the typed "12"
        // but keeps the mobile number.
        login.onBackPressed()
        assertEquals(View.GONE, view("passwordSection").visibility)
        assertEquals("", (view("etPassword") as EditText).text.toString())
        assertEquals("9123456780", (view("etMobile") as EditText).text.toString())
        assertFalse(login.isFinishing)

        // Back from the mobile step asks before exiting.
        login.onBackPressed()
        val ask = ShadowDialog.getLatestDialog()
        // The dialog's title is compared with the string resource the login screen uses for its
        // exit prompt.
        assertEquals(login.getString(R.string.exit_dialog_title_login), ask.findViewById<TextView>(R.id.tvExitTitle).text)
        ask.findViewById<View>(R.id.btnExitLeave).performClick()
        assertTrue(login.isFinishing)
    }

    @Test
    fun forgotPasswordOpensWhatsappWithNumberAndName() {
        standIn.server.addAccount("9123456780", "Ravi Kumar", "4321", 0.0)
        type("etMobile", "9123456780")
        var sent: Intent? = null
        // The support number arrives from getContact in the background; until then a tap only
        // says support isn't available.
        waitUntil {
            // Taps only while the action button is enabled, and repeats on each poll until the
            // support number has arrived and a tap opens a link.
            if (view("btnAction").isEnabled) view("btnForgotPassword").performClick()
            // Keeps a VIEW intent captured earlier when a later poll finds none, so the loop ends
            // on the first link.
            sent = shadowOf(login).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: sent
            sent != null
        }
        val url = sent!!.data.toString()
        // The name is form-encoded, with the space becoming "+", hence "Ravi+Kumar".
        assertTrue(url, url.startsWith("https://wa.me/") && "9123456780" in url && "Ravi+Kumar" in url)
    }
}
