package compat

import java.time.format.DateTimeFormatter
import java.util.Locale

/** The 12-hour time of the Sangam screens, "09:30 PM". */
object TimeFormatterFactory {
    fun create(locale: Locale): DateTimeFormatter = DateTimeFormatter.ofPattern("hh:mm a", locale)
}
