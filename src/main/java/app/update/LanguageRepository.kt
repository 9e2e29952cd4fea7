package app.update

import android.content.Context

/** The languages the app offers, and the one chosen on the language screen. */
object LanguageRepository {

    /** code, native name, subtitle */
    @JvmField
    val LANGUAGES: List<Triple<String, String, String>> = listOf(
        Triple("en", "English", "English"),
        Triple("hi", "हिन्दी", "Hindi")
    )

    @JvmStatic
    fun getSelectedLanguage(context: Context): String =
        context.getSharedPreferences("lang_prefs", Context.MODE_PRIVATE).getString("selected_lang", "en") ?: "en"
}
