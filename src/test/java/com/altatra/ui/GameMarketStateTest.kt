/*
 * Checks Game.determineMarketState against clock times on one fixed day: Open before the open
 * time, CloseSessionOnly from the open until the close, and Closed from the close time on. Each
 * test builds a game from two time strings. It then asks for the state at chosen moments, passing
 * the session, market and close-time-only flags as extra arguments.
 */
package com.altatra.ui

import com.altatra.network.Game
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDateTime

class GameMarketStateTest {

    /**
     * Only the two times vary. Id, name, chart and result stay fixed so they cannot sway the
     * state.
     */
    private fun game(open: String, close: String) =
        Game(id = 1, gameName = "Test", openTime = open, closeTime = close, chartUrl = null, result = null)

    /**
     * Every moment falls on the same day, so only the hour and minute decide the outcome.
     */
    private fun at(hour: Int, minute: Int = 0) = LocalDateTime.of(2025, 1, 15, hour, minute)

    @Test
    fun openBeforeOpenTimeCloseSessionBetweenClosedFromCloseTime() {
        val g = game("10:00 AM", "12:00 PM")
        assertEquals(MarketState.Open, g.determineMarketState(at(9, 59)))
        assertEquals(MarketState.CloseSessionOnly, g.determineMarketState(at(11)))
        assertEquals(MarketState.Closed, g.determineMarketState(at(12)))
    }

    @Test
    fun sessionFlagLeavesOnlyTheCloseSessionAndMarketFlagClosesAll() {
        val g = game("10:00 AM", "12:00 PM")
        assertEquals(MarketState.CloseSessionOnly, g.determineMarketState(at(9), isSessionClosed = true))
        assertEquals(MarketState.Closed, g.determineMarketState(at(12, 30), isSessionClosed = true))
        assertEquals(MarketState.Closed, g.determineMarketState(at(9), isMarketClosed = true))
    }

    @Test
    fun checkCloseTimeOnlyIgnoresTheOpenTime() {
        val g = game("10:00 AM", "12:00 PM")
        assertEquals(MarketState.Open, g.determineMarketState(at(11), checkCloseTimeOnly = true))
        assertEquals(MarketState.Closed, g.determineMarketState(at(12), checkCloseTimeOnly = true))
        // With the close-time-only check, the session flag no longer leaves a close session, so at
        // 9:00 the state is Closed.
        assertEquals(MarketState.Closed, g.determineMarketState(at(9), isSessionClosed = true, checkCloseTimeOnly = true))
    }

    @Test
    fun closeFarBeforeOpenFallsOnTheNextDayOnlyPastTwelveHours() {
        // 22:00 to 02:00 runs overnight; 14:00 to 10:00 is only four hours back, so it stays today.
        assertEquals(MarketState.CloseSessionOnly, game("10:00 PM", "2:00 AM").determineMarketState(at(23)))
        assertEquals(MarketState.Closed, game("2:00 PM", "10:00 AM").determineMarketState(at(11)))
    }

    @Test
    fun anOvernightSessionStillRunsAfterMidnightUntilItsClose() {
        val g = game("10:00 PM", "2:00 AM")
        assertEquals(MarketState.CloseSessionOnly, g.determineMarketState(at(1)))
        // At 3:00 the 2:00 close is behind and the 22:00 open is still ahead, so the state is Open
        // again.
        assertEquals(MarketState.Open, g.determineMarketState(at(3)))
    }

    @Test
    fun readsTwentyFourHourAndGluedTwelveHourTimes() {
        // A lower-case pm glued to the minutes and a 24-hour close are both parsed, giving 21:30
        // to 23:00.
        val g = game("9:30pm", "23:00")
        assertEquals(MarketState.Open, g.determineMarketState(at(21)))
        assertEquals(MarketState.CloseSessionOnly, g.determineMarketState(at(21, 45)))
        assertEquals(MarketState.Closed, g.determineMarketState(at(23)))
    }
}
