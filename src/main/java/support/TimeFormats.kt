package support

import java.time.format.DateTimeFormatter
import java.util.Locale

/** First and last of the bet screens' time patterns: "9:30 PM" first, "21:30" last. */
object TimeFormats {
    fun primaryFormatter(locale: Locale): DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a", locale)
    fun lastFormatter(locale: Locale): DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", locale)
}
