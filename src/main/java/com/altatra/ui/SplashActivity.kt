/*
 * Decides the first screen from two stored flags, starts it and finishes at once, so this screen
 * is not left in the back stack.
 */
package com.altatra.ui

import android.content.Intent
import android.os.Bundle
import app.update.PrefManager

/**
 * The launcher. A first-time user picks a language first, a logged-in user goes Home and anyone
 * else signs in.
 */
class SplashActivity : BaseLocaleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Language is checked first, so without that flag even a logged-in user goes to language
        // selection.
        val target = when {
            !getSharedPreferences("lang_prefs", MODE_PRIVATE).getBoolean("language_explicitly_chosen", false) ->
                LanguageSelectActivity::class.java
            PrefManager(this).prefs.getBoolean("is_logged_in", false) -> HomeActivity::class.java
            else -> LoginActivity::class.java
        }
        startActivity(Intent(this, target))
        finish()
    }
}
