/*
 * Decides whether a game's market is open, in close-session-only mode, or closed at a reference
 * moment, using its open and close time strings. Each string is cleaned, tried against several 12-
 * and 24-hour patterns, and placed on the reference date. A close far before the open moves to the
 * next day, and after midnight both times move back a day to keep an overnight session. The closed
 * flags take priority over the times. The java.time helpers require API 26.
 */
package com.altatra.ui

import android.os.Build
import androidx.annotation.RequiresApi
import com.altatra.network.Game
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.regex.Pattern

/**
 * Patterns are tried in list order and the first one that parses wins; the last four accept
 * seconds.
 */
private val timeFormatters = listOf(
    DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("h:mm:ss a", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("H:mm:ss", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ENGLISH)
)

fun normalizeGameName(name: String?): String {
    if (name == null) return ""
    // For example, " Day  Game " becomes "daygame".
    return name.lowercase(Locale.ROOT).trim().replace("\\s+".toRegex(), "")
}

@RequiresApi(Build.VERSION_CODES.O)
private fun normalizeTimeForParse(raw: String): String {
    val trimmed = raw.trim()
    // Runs of whitespace collapse to one space, and a space is inserted before a glued AM/PM. The
    // result is uppercased, so "9:30pm" becomes "9:30 PM" and matches the English "a" patterns.
    return trimmed.replace("\\s+".toRegex(), " ")
        .replace(Regex("(?i)(\\d{1,2}:\\d{2})([AP]M)\\b")) { m ->
            "${m.groupValues[1]} ${m.groupValues[2]}"
        }
        .uppercase(Locale.ENGLISH)
}

// A close time far enough before the open time is taken to fall on the next day.
@RequiresApi(Build.VERSION_CODES.O)
private fun adjustOvernightClose(openAt: LocalDateTime?, closeAt: LocalDateTime?): LocalDateTime? {
    if (closeAt == null) return null
    if (openAt == null) return closeAt
    if (closeAt.isAfter(openAt)) return closeAt

    // Open 22:00 with close 02:00 gives 1200 minutes, which exceeds 720, so the close moves to
    // tomorrow. Open 14:00 with close 10:00 gives 240 minutes and stays the same day. Equal times
    // give 0 and also stay.
    val diffMinutes = Duration.between(closeAt, openAt).toMinutes()
    val nextDayThresholdMinutes = 12L * 60L
    return if (diffMinutes <= 0L || diffMinutes <= nextDayThresholdMinutes) {
        closeAt
    } else {
        closeAt.plusDays(1)
    }
}

@RequiresApi(Build.VERSION_CODES.O)
fun Game.determineMarketState(
    reference: LocalDateTime = LocalDateTime.now(),
    isSessionClosed: Boolean = false,
    isMarketClosed: Boolean = false,
    checkCloseTimeOnly: Boolean = false
): MarketState {
    // A closed market wins over every time and session check.
    if (isMarketClosed) return MarketState.Closed

    val today = reference.toLocalDate()
    var openAt = parseTimeOn(openTime, today)
    var closeAt = adjustOvernightClose(openAt, parseTimeOn(closeTime, today))
    // After midnight, an overnight session that opened yesterday runs until today's close, so
    // both times move back a day. Open 22:00 with close 02:00 checked at 01:00 is in that session.
    if (closeAt != null && closeAt.toLocalDate().isAfter(today) && reference.isBefore(closeAt.minusDays(1))) {
        openAt = openAt?.minusDays(1)
        closeAt = closeAt.minusDays(1)
    }

    // In this mode only the cutoff matters, so CloseSessionOnly is never returned. The open time
    // serves as the cutoff when there is no close time, and with neither time the result is Open.
    if (checkCloseTimeOnly) {
        if (isSessionClosed) return MarketState.Closed

        val cutoff = closeAt ?: openAt
        return when {
            cutoff == null -> MarketState.Open
            reference.isBefore(cutoff) -> MarketState.Open
            else -> MarketState.Closed
        }
    }

    // At or after the close, the result is Closed. Otherwise the session flag gives
    // CloseSessionOnly. Before the open, or with no open time, the result is Open. Between open
    // and close it is CloseSessionOnly; for example, open 10:00 and close 12:00 checked at 11:00.
    return when {
        closeAt != null && !reference.isBefore(closeAt) -> MarketState.Closed
        isSessionClosed -> MarketState.CloseSessionOnly
        openAt == null -> MarketState.Open
        reference.isBefore(openAt) -> MarketState.Open
        else -> MarketState.CloseSessionOnly
    }
}

@RequiresApi(Build.VERSION_CODES.O)
private fun parseTimeOn(raw: String?, today: LocalDate): LocalDateTime? {
    val time = parseLocalTime(raw) ?: return null
    return LocalDateTime.of(today, time)
}

@RequiresApi(Build.VERSION_CODES.O)
private fun parseLocalTime(raw: String?): LocalTime? {
    val cleaned = raw?.trim() ?: return null
    if (cleaned.isEmpty()) return null
    val normalized = normalizeTimeForParse(cleaned)
    timeFormatters.forEach { formatter ->
        try {
            // This return is non-local, so it leaves parseLocalTime at the first formatter that
            // succeeds. Parse failures are ignored and the next pattern is tried.
            return LocalTime.parse(normalized, formatter)
        } catch (_: Exception) {
        }
    }
    // Null is returned when no pattern matches, and the callers then treat that time as absent.
    return null
}
