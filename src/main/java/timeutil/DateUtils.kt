package timeutil

import java.time.LocalDateTime

/** Moves a close time that falls before its open time to the next day. */
object DateUtils {
    fun addDay(dateTime: LocalDateTime): LocalDateTime = dateTime.plusDays(1)
}
