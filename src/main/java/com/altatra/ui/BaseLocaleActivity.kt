package com.altatra.ui

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import app.update.LanguageRepository
import java.util.Locale

/**
 * Every screen extends this: it shows the screen in the language saved on LanguageSelectActivity
 * (lang_prefs selected_lang).
 */
open class BaseLocaleActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale(LanguageRepository.getSelectedLanguage(newBase)))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}
