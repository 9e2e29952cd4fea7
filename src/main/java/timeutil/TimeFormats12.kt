package timeutil

import java.time.format.DateTimeFormatter
import java.util.Locale

/** 12-hour market time, "9:30 PM" or "09:30 PM". */
object TimeFormats12 {
    fun create(locale: Locale): DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a", locale)
}
