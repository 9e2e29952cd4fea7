/*
 * Drives the language picker through Robolectric, once as a signed-in user arriving from the
 * profile drawer and once signed out. Each test builds its activities itself, reads the picked
 * language back from the list rows through rows and checked, and follows the intents each screen
 * starts through its shadow. The first test also reopens the picker and builds an unrelated screen
 * to show that the saved choice outlives the picker.
 */
package com.altatra.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.altatra.R
import com.altatra.StandIn
import com.altatra.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageSelectActivityTest {

    @get:Rule val standIn = StandIn()

    private fun open(intent: Intent? = null) = Robolectric.buildActivity(LanguageSelectActivity::class.java, intent).setup().get()

    /**
     * Blocks until both language rows are laid out, so callers never read a half-filled list.
     */
    private fun rows(page: LanguageSelectActivity): RecyclerView =
        page.findViewById<RecyclerView>(R.id.langRecycler).also { rv -> waitUntil { rv.childCount == 2 } }

    /**
     * Collects the subtitle of every row whose check mark is visible, so a single selection yields
     * a one-item list such as ["English"].
     */
    private fun checked(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }
        .filter { it.findViewById<View>(R.id.ivLangCheck).visibility == View.VISIBLE }
        .map { it.findViewById<TextView>(R.id.tvLangSubtitle).text.toString() }

    @Test
    fun savedChoiceGoesHomeAndEveryScreenShowsInIt() {
        standIn.signIn()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        profile.findViewById<View>(R.id.drawerRowLanguage).performClick()
        // Replays the intent the drawer row fired, so the picker starts exactly as the profile
        // screen asked.
        val page = open(shadowOf(profile).nextStartedActivity)
        val rv = rows(page)
        assertEquals(listOf("English"), checked(rv))

        rv.getChildAt(1).performClick()
        // The check mark moves asynchronously, so the test waits for it instead of asserting right
        // after the click.
        waitUntil { checked(rv) == listOf("Hindi") }
        page.findViewById<View>(R.id.btnSaveLanguage).performClick()
        assertEquals("hi", standIn.context.getSharedPreferences("lang_prefs", Context.MODE_PRIVATE).getString("selected_lang", null))
        val home = shadowOf(page).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // Home must clear the task, so that back cannot return to the picker.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(page.isFinishing)

        // A fresh picker with no intent must read the saved "hi" and check Hindi, and the notice
        // board title shows that other screens load their strings in that language too.
        assertEquals(listOf("Hindi"), checked(rows(open())))
        val notice = Robolectric.buildActivity(NoticeBoardActivity::class.java).setup().get()
        assertEquals("सूचना बोर्ड", notice.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun signedOutItWelcomesAndContinuesToLogin() {
        // There is no signIn here, so the picker shows its welcome header and its save button
        // leads to login instead of home.
        val page = open()
        assertEquals(page.getString(R.string.lang_welcome_title), page.findViewById<TextView>(R.id.tvLangHeaderTitle).text.toString())
        page.findViewById<View>(R.id.btnSaveLanguage).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
    }
}
