/*
 * Loads GameRatesActivity and reads each rate card as name and range, once with the server
 * answering and once with it stopped.
 */
package com.altatra.ui

import android.view.ViewGroup
import android.widget.TextView
import com.altatra.R
import com.altatra.StandIn
import com.altatra.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameRatesActivityTest {

    @get:Rule val standIn = StandIn()

    /**
     * Each call builds a fresh page and waits until the container has cards, so the second call
     * sees the outcome of a failed request.
     */
    private fun cards(): List<String> {
        val page = Robolectric.buildActivity(GameRatesActivity::class.java).setup().get()
        val rates = page.findViewById<ViewGroup>(R.id.ratesContainer)
        waitUntil { rates.childCount > 0 }
        return (0 until rates.childCount).map { rates.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.tvGameName).text.toString() + ": " +
                it.findViewById<TextView>(R.id.tvRateRange).text.toString()
        }
    }

    @Test
    fun showsTheServersRatesOrTheDefaultsWhenTheCallFails() {
        standIn.signIn()
        val expected = listOf("Single: 10 - 95", "Jodi: 10 - 950", "Single Pana: 10 - 1500", "Double Pana: 10 - 3000",
            "Triple Pana: 10 - 9000", "Half Sangam: 10 - 12000", "Full Sangam: 10 - 100000")
        assertEquals(expected, cards())

        standIn.server.stop()
        // The fallback rates match the server's list exactly. Only the toast tells the two runs
        // apart.
        assertEquals(expected, cards())
        assertEquals("Network error", ShadowToast.getTextOfLatestToast())
    }
}
