/*
 * Places real bids from each bet screen and checks them on the server. Each test opens the screen
 * through the base class's pick. It first enters an input the screen must refuse, then adds,
 * removes and submits bids. It then compares placedBids and the server balance with the sum of
 * what was kept. Balances start at 1000, so each expected figure is 1000 minus the placed amounts.
 */
package com.altatra.ui

import androidx.recyclerview.widget.RecyclerView
import com.altatra.R
import com.altatra.network.RetrofitClient
import com.altatra.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each betting screen opened from the game picker, with several bids and a mistake it refuses. */
@RunWith(RobolectricTestRunner::class)
class DigitJodiSangamBetsTest : BetScreens() {

    /**
     * Waits until the bid count label changes, so the next add starts from the updated list.
     */
    private fun SingleDigitActivity.add(digit: String, points: String) {
        val before = text(R.id.tvTotalBids)
        type(R.id.etDigit, digit); type(R.id.etPoints, points); tap(R.id.btnAdd)
        waitUntil { text(R.id.tvTotalBids) != before }
    }

    @Test
    fun singleDigitHintsUsedDigitsChecksTheLimitsAndPlacesEachBid() {
        val mobile = standIn.signIn(balance = 1000.0)
        standIn.server.setSetting("min_bid", "20")
        // This earlier bid on 7, in the open session, is why the hint lists digit 7 as in use.
        runBlocking {
            RetrofitClient.apiService.placeBid(mapOf("mobile" to mobile, "game_name" to market, "game_type" to "1",
                "amount" to 10.0, "session" to "open", "open_digit" to "7"))
        }
        val screen = pick<SingleDigitActivity>(R.id.btnSingleDigit)
        waitUntil { screen.text(R.id.tvDigitHint) == "1 digit(s) in use for Open: 7" }

        // 15 is below the min_bid setting of 20, so no bid is added.
        screen.type(R.id.etDigit, "3"); screen.type(R.id.etPoints, "15"); screen.tap(R.id.btnAdd)
        waitUntil { toast() == "Minimum bid is 20 points" }
        screen.add("3", "50"); screen.add("8", "20"); screen.add("9", "40")
        // Row 2 is the digit 9 bid for 40, so two bids are left.
        screen.tapInRow(R.id.rvBids, 2, R.id.btnDelete)
        assertEquals("2", screen.text(R.id.tvTotalBids))
        // The close session is chosen before the last add, so only digit 4 is marked (close).
        screen.tap(R.id.btnCloseSession); screen.add("4", "30")

        screen.tap(R.id.btnSubmit)
        waitUntil { screen.isFinishing }
        assertEquals(screen.getString(R.string.bet_placed_success), toast())
        assertEquals(listOf("BET TEST 7 (open) ₹10", "BET TEST 3 (open) ₹50", "BET TEST 8 (open) ₹20", "BET TEST 4 (close) ₹30"),
            placedBids(mobile))
        // 1000 − 10 − 50 − 20 − 30 = 890.
        assertEquals(890.0, standIn.server.balance(mobile), 0.0)
    }

    @Test
    fun singleDigitBulkPutsOnePointsValueOnEachPickedDigit() {
        val mobile = standIn.signIn(balance = 1000.0)
        val screen = pick<SingleDigitBulkActivity>(R.id.btnSingleDigitBulk)
        screen.type(R.id.etPoints, "20"); screen.tap(R.id.btnAdd)
        assertEquals("Please select at least one digit", toast())
        // Digits 1, 5 and 9 at 20 points each give the 60 preview; clearing the selection drops
        // all three.
        screen.tap(R.id.btnDigit1); screen.tap(R.id.btnDigit5); screen.tap(R.id.btnDigit9)
        assertEquals("3 digits x ₹20 = ₹60", screen.text(R.id.tvTotalPreview))
        screen.tap(R.id.btnClearSelection)
        screen.tap(R.id.btnDigit2); screen.tap(R.id.btnDigit6); screen.tap(R.id.btnAdd)
        assertEquals("2 bids added!", toast())
        // The points only apply to the bids added after them: digit 3 goes into the close session
        // at 15.
        screen.tap(R.id.btnCloseSession); screen.tap(R.id.btnDigit3); screen.type(R.id.etPoints, "15"); screen.tap(R.id.btnAdd)

        screen.tap(R.id.btnSubmit)
        waitUntil { screen.isFinishing }
        assertEquals(listOf("BET TEST 2 (open) ₹20", "BET TEST 6 (open) ₹20", "BET TEST 3 (close) ₹15"), placedBids(mobile))
        // Two digits at 20 plus one at 15 make 55, and 1000 − 55 = 945.
        assertEquals(945.0, standIn.server.balance(mobile), 0.0)
    }

    @Test
    fun jodiBidsArePaddedCheckedAndPlacedInTheOpenSession() {
        val mobile = standIn.signIn(balance = 1000.0)
        val screen = pick<JodiActivity>(R.id.btnJodi)
        assertEquals("Jodi", screen.text(R.id.tvGameType))
        fun add(jodi: String, points: String) {
            val before = screen.text(R.id.tvTotalBids)
            screen.type(R.id.etJodi, jodi); screen.type(R.id.etPoints, points); screen.tap(R.id.btnAdd)
            waitUntil { screen.text(R.id.tvTotalBids) != before }
        }
        // "123" has three digits and is refused; "7" is accepted and placed as "07".
        screen.type(R.id.etJodi, "123"); screen.type(R.id.etPoints, "10"); screen.tap(R.id.btnAdd)
        assertEquals("Please enter valid Jodi (00-99)", toast())
        add("45", "50"); add("7", "20")

        screen.tap(R.id.btnSubmit)
        waitUntil { screen.isFinishing }
        assertEquals(listOf("BET TEST 45 (open) ₹50", "BET TEST 07 (open) ₹20"), placedBids(mobile))
        assertEquals(930.0, standIn.server.balance(mobile), 0.0)
    }

    @Test
    fun jodiBulkCollectsDistinctJodisAndPlacesOneBidEach() {
        val mobile = standIn.signIn(balance = 1000.0)
        val screen = pick<JodiBulkActivity>(R.id.btnJodiBulk)
        // Typing a two-digit jodi adds it at once, "7" needs the add button, and Clear All removes
        // "11" again.
        screen.type(R.id.etJodi, "11"); screen.tap(R.id.btnClearAll)
        screen.type(R.id.etJodi, "45"); screen.type(R.id.etJodi, "7"); screen.tap(R.id.btnAddJodi); screen.type(R.id.etJodi, "83")
        // A jodi already in the list is refused with a toast.
        screen.type(R.id.etJodi, "45")
        assertEquals("Jodi 45 already added", toast())
        waitUntil { screen.findViewById<RecyclerView>(R.id.rvJodis).childCount == 3 }
        // Row 2 is "83", so 45 and 07 remain, at 25 each: 2 × 25 = 50.
        screen.tapInRow(R.id.rvJodis, 2, R.id.btnRemove)
        screen.type(R.id.etPoints, "25")
        assertEquals("2 Jodis x ₹25 = ₹50", screen.text(R.id.tvTotalPreview))

        screen.tap(R.id.btnSubmit)
        waitUntil { screen.isFinishing }
        assertEquals("2 bids placed successfully!", toast())
        assertEquals(listOf("BET TEST 45 (open) ₹25", "BET TEST 07 (open) ₹25"), placedBids(mobile))
        assertEquals(950.0, standIn.server.balance(mobile), 0.0)
    }

    @Test
    fun halfSangamPlacesOpenAndCloseBidsAndStaysForMore() {
        val mobile = standIn.signIn(balance = 1000.0)
        val screen = pick<HalfSangamActivity>(R.id.btnHalfSangam)
        waitUntil { screen.text(R.id.tvBalance) == "₹1000" }
        // A panna of "37" is refused for having two digits; the next add, with "370", is accepted.
        screen.type(R.id.etOpenDigit, "5"); screen.type(R.id.etClosePanna, "37"); screen.type(R.id.etOpenPoints, "10")
        screen.tap(R.id.btnAddOpenBid)
        assertEquals("Panna must be 3 digits", toast())
        screen.type(R.id.etClosePanna, "370"); screen.tap(R.id.btnAddOpenBid)
        screen.type(R.id.etOpenDigit, "1"); screen.type(R.id.etClosePanna, "100"); screen.type(R.id.etOpenPoints, "30")
        screen.tap(R.id.btnAddOpenBid)
        screen.tap(R.id.btnCloseSession)
        screen.type(R.id.etOpenPanna, "123"); screen.type(R.id.etCloseDigit, "6"); screen.type(R.id.etClosePoints, "20")
        screen.tap(R.id.btnAddCloseBid)
        waitUntil { screen.findViewById<RecyclerView>(R.id.rvBids).childCount == 3 }
        // Row 1 is the 1-100 bid, so 5-370 (open) and 123-6 (close) remain, which costs 30 and
        // leaves 970.
        screen.tapInRow(R.id.rvBids, 1, R.id.ivDelete)

        screen.tap(R.id.btnSubmit)
        waitUntil { toast() == "All 2 bids placed successfully!" }
        // Unlike the single and jodi screens, this screen stays open and empties its list after a
        // submit, then shows the new balance.
        assertFalse(screen.isFinishing)
        assertEquals("0", screen.text(R.id.tvTotalBids))
        assertEquals(listOf("BET TEST 5-370 (open) ₹10", "BET TEST 123-6 (close) ₹20"), placedBids(mobile))
        assertEquals(970.0, standIn.server.balance(mobile), 0.0)
        waitUntil { screen.text(R.id.tvBalance) == "₹970" }
    }

    @Test
    fun fullSangamPlacesEachPannaPairInTheOpenSession() {
        val mobile = standIn.signIn(balance = 1000.0)
        val screen = pick<FullSangamActivity>(R.id.btnFullSangam)
        waitUntil { screen.text(R.id.tvBalance) == "₹1000" }
        fun add(open: String, close: String, points: String) {
            screen.type(R.id.etOpenPanna, open); screen.type(R.id.etClosePanna, close); screen.type(R.id.etPoints, points)
            screen.tap(R.id.btnAdd)
        }
        // A close panna of "45" is refused. Both pairs that are kept go to the open session: 10 +
        // 20 = 30, leaving 970.
        add("123", "45", "10")
        assertEquals("Close panna must be 3 digits", toast())
        add("123", "456", "10"); add("789", "120", "20")

        screen.tap(R.id.btnSubmit)
        waitUntil { toast() == "All 2 bids placed successfully!" }
        assertEquals(listOf("BET TEST 123-456 (open) ₹10", "BET TEST 789-120 (open) ₹20"), placedBids(mobile))
        assertEquals(970.0, standIn.server.balance(mobile), 0.0)
    }
}
