package support

import java.time.format.DateTimeFormatter
import java.util.Locale

/** Second of the bet screens' time patterns: two-digit 12-hour, "09:30 PM". */
object ExtraTimeFormats {
    fun formatter(locale: Locale): DateTimeFormatter = DateTimeFormatter.ofPattern("hh:mm a", locale)
}
