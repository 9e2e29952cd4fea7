package timeutil

import java.time.format.DateTimeFormatter
import java.util.Locale

/** 24-hour market time, "21:30" or "9:30". */
object TimeFormats24 {
    fun create(locale: Locale): DateTimeFormatter = DateTimeFormatter.ofPattern("H:mm", locale)
}
