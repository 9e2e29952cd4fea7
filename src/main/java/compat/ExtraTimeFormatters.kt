package compat

import java.time.format.DateTimeFormatter
import java.util.Locale

/** Third of the bet screens' time patterns: 24-hour, "21:30" or "9:30". */
object ExtraTimeFormatters {
    fun formatter(locale: Locale): DateTimeFormatter = DateTimeFormatter.ofPattern("H:mm", locale)
}
