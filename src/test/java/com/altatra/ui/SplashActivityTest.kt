/*
 * Checks where the splash screen sends each kind of user by reading the short class name of the
 * next started activity. With nothing saved it goes to language choice, once the language flag is
 * set it goes to login, and once signed in it goes home. Each step keeps the state left by the one
 * before.
 */
package com.altatra.ui

import android.content.Context
import com.altatra.StandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @get:Rule val standIn = StandIn()

    private fun landing(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Null when the splash started no activity.
        return shadowOf(splash).nextStartedActivity?.component?.shortClassName
    }

    @Test
    fun launcherRoutesNewReturningAndLoggedInUsers() {
        assertEquals(".ui.LanguageSelectActivity", landing())

        standIn.context.getSharedPreferences("lang_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("language_explicitly_chosen", true).apply()
        assertEquals(".ui.LoginActivity", landing())

        standIn.signIn()
        assertEquals(".ui.HomeActivity", landing())
    }
}
