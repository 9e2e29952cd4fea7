/*
 * Checks the profile screen in two cases. For a signed-in user, it first shows the name and mobile
 * saved in preferences, then the account status and join date once the server answers. Saving an
 * edited name and email must update the header, the saved name and the server's profile. When
 * preferences name a mobile with no server account, the save shows the server's refusal as a
 * toast.
 */
package com.altatra.ui

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.altatra.R
import com.altatra.StandIn
import com.altatra.network.RetrofitClient
import com.altatra.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    @get:Rule val standIn = StandIn()

    @Test
    fun showsCachedThenServerDetailsAndSavesNameAndEmail() {
        val mobile = standIn.signIn(name = "Asha Rao")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        fun text(id: Int) = profile.findViewById<TextView>(id).text.toString()
        assertEquals("Asha Rao", text(R.id.tvProfileName))
        // The mobile is shown with a +91 prefix and a space, for example "+91 9000000000".
        assertEquals("+91 $mobile", text(R.id.tvProfileMobile))
        // Status comes only from the server, so waiting for it means the server's details have
        // loaded. The join date is today because the account was created in this test.
        waitUntil { text(R.id.tvAccountStatus) == "Active" }
        assertEquals(LocalDate.now().toString(), text(R.id.tvJoinedDate))

        profile.findViewById<EditText>(R.id.etProfileName).setText("Asha Devi")
        profile.findViewById<EditText>(R.id.etProfileEmail).setText("asha@example.com")
        profile.findViewById<View>(R.id.btnSaveProfile).performClick()
        // The toast marks the save's reply; only after it are the header and stored name checked.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Profile updated" }
        assertEquals("Asha Devi", text(R.id.tvProfileName))
        assertEquals("Asha Devi", standIn.context.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE)
            .getString("user_name", null))
        // Reading the profile back from the server shows the edit was sent, not just shown on
        // screen.
        val server = runBlocking { RetrofitClient.apiService.getProfile(mapOf("mobile" to mobile)) }.body()!!.data!!
        assertEquals("Asha Devi", server.name)
        assertEquals("asha@example.com", server.email)
    }

    @Test
    fun saveShowsTheServersRefusal() {
        // Only preferences are written, with no account created, so the server has no record of
        // this mobile and refuses the save.
        standIn.context.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE).edit()
            .putString("user_name", "Asha Rao").putString("user_mobile", "9000000000").apply()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        profile.findViewById<View>(R.id.btnSaveProfile).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Account not found" }
    }
}
