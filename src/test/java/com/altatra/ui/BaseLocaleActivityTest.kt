/*
 * Checks that a BaseLocaleActivity applies the saved language: it writes "hi" under
 * "selected_lang" in "lang_prefs", builds the activity, and expects that language on the first
 * configuration locale.
 */
package com.altatra.ui

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaseLocaleActivityTest {

    @Test
    fun screensShowTheLanguageSavedOnTheLanguageScreen() {
        // commit() writes synchronously, so the value is on disk before the activity is created
        // and picks its locale.
        RuntimeEnvironment.getApplication().getSharedPreferences("lang_prefs", Context.MODE_PRIVATE)
            .edit().putString("selected_lang", "hi").commit()
        val activity = Robolectric.buildActivity(BaseLocaleActivity::class.java).create().get()
        assertEquals("hi", activity.resources.configuration.locales[0].language)
    }
}
