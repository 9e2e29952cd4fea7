/*
 * Drives the change-PIN screen through its three fields and button. The first test shows that
 * checks made on the device run in a fixed order and only the first failure is toasted. The second
 * shows that the server's refusal message is toasted as is, and that a success closes the page
 * after a delay and makes the new PIN valid for login.
 */
package com.altatra.ui

import android.view.View
import android.widget.EditText
import com.altatra.R
import com.altatra.StandIn
import com.altatra.network.LoginRequest
import com.altatra.network.RetrofitClient
import com.altatra.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest {

    @get:Rule val standIn = StandIn()

    /**
     * Sets all three fields on every call, so each case replaces the last one's input completely.
     */
    private fun submit(page: ChangePasswordActivity, current: String, new: String, confirm: String) {
        page.findViewById<EditText>(R.id.etCurrentPassword).setText(current)
        page.findViewById<EditText>(R.id.etNewPassword).setText(new)
        page.findViewById<EditText>(R.id.etConfirmPassword).setText(confirm)
        page.findViewById<View>(R.id.btnChangePassword).performClick()
    }

    @Test
    fun checksRunInOrderFirstFailureWins() {
        // The account's PIN is evidently "1234", since it passes as the current PIN below.
        standIn.signIn()
        val page = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        // Each input breaks its rule and every later one.
        val cases = listOf(
            Triple("", "12", "") to R.string.pin_err_current,
            Triple("1234", "", "") to R.string.pin_err_new,
            Triple("1234", " 12 ", "") to R.string.pin_err_min_length,
            Triple("1234", "1234", "") to R.string.pin_err_confirm,
            Triple("1234", "1234", "12345") to R.string.pin_err_mismatch,
            Triple("1234", "1234", "1234") to R.string.pin_err_same,
        )
        for ((input, error) in cases) {
            submit(page, input.first, input.second, input.third)
            assertEquals(page.getString(error), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun showsTheServersAnswerAndClosesAfterAChange() {
        val mobile = standIn.signIn()
        val page = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        submit(page, "9999", "5678", "5678")
        // The toast is the server's own message, and the page stays open after a refusal.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Current PIN is incorrect" }
        assertFalse(page.isFinishing)

        submit(page, "1234", "5678", "5678")
        waitUntil { ShadowToast.getTextOfLatestToast() == page.getString(R.string.pin_changed_success) }
        assertFalse(page.isFinishing)
        // The page finishes only once 1.5 s of main looper time has passed after the success
        // toast.
        shadowOf(page.mainLooper).idleFor(Duration.ofMillis(1500))
        assertTrue(page.isFinishing)
        // Logging in with "5678" proves that the server stored the new PIN.
        val login = runBlocking { RetrofitClient.apiService.login(LoginRequest(mobile, "5678", null)) }
        assertTrue(login.body()!!.success)
    }
}
