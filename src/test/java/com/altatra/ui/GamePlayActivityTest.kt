/*
 * Drives GamePlayActivity, the picker between a market and its bet screens, under Robolectric.
 * Each test builds the picker from an intent shaped like Home's, taps cards through tap from
 * BetScreens, and reads the intent each tap started. Flags on the launch intent switch on the
 * close-session, Starline and Gali Disawar rules, which dim, refuse, hide or re-route cards.
 */
package com.altatra.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.altatra.R
import com.altatra.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer
import java.time.Duration

/** The game picker: what each card opens, with which extras, and its close-session, Starline and Gali rules. */
@RunWith(RobolectricTestRunner::class)
class GamePlayActivityTest : BetScreens() {

    /**
     * The picker only forwards these two strings, so every screen's intent must carry them
     * unchanged.
     */
    private val openAt = ApiServer.timeFromNow(20)
    private val closeAt = ApiServer.timeFromNow(40)

    /** The picker on the market, opened as Home (or Starline, or Gali Disawar) opens it. */
    private fun picker(closeSessionOnly: Boolean = false, starline: Boolean = false, gali: Boolean = false): GamePlayActivity {
        // The game id 7 must reappear as game_id on every intent a card starts.
        val intent = Intent(standIn.context, GamePlayActivity::class.java).putExtra("game_id", 7)
            .putExtra("game_name", market).putExtra("open_time", openAt).putExtra("close_time", closeAt)
            .putExtra("close_session_only", closeSessionOnly)
        // The Starline and Gali extras are added only when asked for, so a plain picker has
        // neither key and the screens can be checked for their absence.
        if (starline) intent.putExtra("is_starline", true)
        if (gali) intent.putExtra("is_gali_disawar", true)
        return Robolectric.buildActivity(GamePlayActivity::class.java, intent).setup().get()
    }

    /**
     * Robolectric hands out each started intent once, so each call consumes it and a later check
     * never sees an earlier tap.
     */
    private fun GamePlayActivity.started(): Intent? = shadowOf(this).nextStartedActivity

    /** The screen a card opens, or null when it opens none. */
    private fun GamePlayActivity.open(card: Int): Intent? { tap(card); return started() }

    /**
     * Each entry pairs a card with the game_type text and gtype number its screen must receive,
     * and with the activity it opens. PannaActivity serves three cards that differ only by gtype
     * 3, 4 and 5. The two Motor cards likewise differ only by 3 and 4.
     */
    private val routes = listOf(
        Triple(R.id.btnSingleDigit, "Single Digit", 1) to SingleDigitActivity::class.java,
        Triple(R.id.btnSingleDigitBulk, "Single Digit Bulk", 1) to SingleDigitBulkActivity::class.java,
        Triple(R.id.btnJodi, "Jodi", 2) to JodiActivity::class.java,
        Triple(R.id.btnJodiBulk, "Jodi Bulk", 2) to JodiBulkActivity::class.java,
        Triple(R.id.btnSinglePanna, "Single Panna", 3) to PannaActivity::class.java,
        Triple(R.id.btnSinglePannaBulk, "Single Pana Bulk", 3) to SinglePanaBulkActivity::class.java,
        Triple(R.id.btnDoublePanna, "Double Panna", 4) to PannaActivity::class.java,
        Triple(R.id.btnDoublePannaBulk, "Double Pana Bulk", 4) to DoublePanaBulkActivity::class.java,
        Triple(R.id.btnTriplePanna, "Triple Panna", 5) to PannaActivity::class.java,
        Triple(R.id.btnSPDPTP, "SP DP TP", 3) to SPDPTPActivity::class.java,
        Triple(R.id.btnSPMotor, "SP Motor", 3) to MotorActivity::class.java,
        Triple(R.id.btnDPMotor, "DP Motor", 4) to MotorActivity::class.java,
        Triple(R.id.btnHalfSangam, "Half Sangam", 6) to HalfSangamActivity::class.java,
        Triple(R.id.btnFullSangam, "Full Sangam", 7) to FullSangamActivity::class.java,
    )

    /**
     * These are the cards refused in the close session, each with the name its toast uses. Group
     * Jodi is included, so in that session it reports closed instead of coming soon.
     */
    private val locked = mapOf(R.id.btnJodi to "Jodi", R.id.btnJodiBulk to "Jodi Bulk",
        R.id.btnFullSangam to "Full Sangam", R.id.btnGroupJodi to "Group Jodi")

    @Test
    fun homeOpensThePickerTitledWithTheGameAndACardOpensItsScreenAndBackReturnsHome() {
        standIn.signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.rvGames)
        lateinit var card: View
        // Polls until the games list has laid out a card with this market's name. Only attached
        // child views are searched.
        waitUntil {
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tvGameName).text == market }?.also { card = it } != null
        }
        card.performClick()
        // The picker is built from the very intent Home started, so its title shows that Home
        // forwarded the name and both times.
        val picker = Robolectric.buildActivity(GamePlayActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val times = picker.intent.getStringExtra("open_time") + " - " + picker.intent.getStringExtra("close_time")
        assertEquals("$market | $times", picker.supportActionBar!!.title)

        val screen = picker.open(R.id.btnSinglePanna)!!
        val panna = Robolectric.buildActivity(PannaActivity::class.java, screen).setup().get()
        assertFalse(panna.isFinishing)

        picker.onBackPressed()
        val back = picker.started()!!
        assertEquals(HomeActivity::class.java.name, back.component?.className)
        // The flags are compared as a whole, so Back must set exactly clear-top and single-top.
        // This returns to the existing Home instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, back.flags)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun eachCardOpensItsScreenWithTheGameAndItsTypeAndTheGroupCardsAreComingSoon() {
        val picker = picker()
        for ((card, screen) in routes) {
            val (id, type, gtype) = card
            val intent = picker.open(id)!!
            assertEquals(type, screen.name, intent.component?.className)
            assertEquals(type, intent.getStringExtra("game_type"))
            assertEquals(type, gtype, intent.getIntExtra("gtype", 0))
            assertEquals(7, intent.getIntExtra("game_id", 0))
            assertEquals(market, intent.getStringExtra("game_name"))
            assertEquals(openAt, intent.getStringExtra("open_time"))
            assertEquals(closeAt, intent.getStringExtra("close_time"))
            // A default of true makes these pass only when the extra is present and false. The
            // Gali key, by contrast, must be absent entirely.
            assertFalse(intent.getBooleanExtra("close_session_only", true))
            assertFalse(intent.getBooleanExtra("is_starline", true))
            assertFalse(intent.hasExtra("is_gali_disawar"))
        }
        assertNull(picker.open(R.id.btnGroupJodi))
        assertEquals("Group Jodi - Coming Soon!", toast())
        assertNull(picker.open(R.id.btnGroupPana))
        assertEquals("Group Pana - Coming Soon!", toast())
    }

    @Test
    fun inTheCloseSessionTheOpenSessionCardsStayDimmedAndRefuseButForGaliJodi() {
        val picker = picker(closeSessionOnly = true)
        // The entrance animation has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        for ((card, name) in locked) {
            // 0.4 is the dimmed resting alpha. Reading it before the animation ends could give an
            // in-between value.
            assertEquals(name, 0.4f, picker.findViewById<View>(card).alpha)
            assertNull(name, picker.open(card))
            assertEquals("$name is closed for $market", toast())
        }
        // Half Sangam is not locked: it keeps full alpha, and its screen is told only the close
        // session applies. The default of false makes this a real check.
        assertEquals(1f, picker.findViewById<View>(R.id.btnHalfSangam).alpha)
        assertTrue(picker.open(R.id.btnHalfSangam)!!.getBooleanExtra("close_session_only", false))

        // In Gali Disawar the same close session still lets Jodi and Jodi Bulk open.
        val gali = picker(closeSessionOnly = true, gali = true)
        assertEquals(JodiActivity::class.java.name, gali.open(R.id.btnJodi)?.component?.className)
        assertEquals(JodiBulkActivity::class.java.name, gali.open(R.id.btnJodiBulk)?.component?.className)
    }

    @Test
    fun starlineHidesTheJodiSangamAndGroupRowsAndSaysSoToEachScreen() {
        val picker = picker(starline = true)
        for (row in listOf(R.id.rowJodi, R.id.rowSangam, R.id.rowGroup, R.id.sectionJodiLabel, R.id.sectionSangamLabel, R.id.sectionGroupLabel)) {
            assertEquals(View.GONE, picker.findViewById<View>(row).visibility)
        }
        val intent = picker.open(R.id.btnSPMotor)!!
        assertEquals(MotorActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("is_starline", false))
    }

    @Test
    fun galiKeepsFourCardsAndItsDigitCardsOpenSingleDigitForcedToOneSession() {
        val picker = picker(gali = true)
        // isShown also checks every ancestor, so a card inside a hidden row counts as hidden. The
        // filter keeps the routes order, which the expected list relies on.
        val shown = routes.map { it.first.first }.plus(listOf(R.id.btnGroupJodi, R.id.btnGroupPana))
            .filter { picker.findViewById<View>(it).isShown }
        assertEquals(listOf(R.id.btnSingleDigit, R.id.btnSingleDigitBulk, R.id.btnJodi, R.id.btnJodiBulk), shown)

        // Reads the card's visible label from a fixed spot in its layout: the second child of the
        // card's first child.
        fun title(card: Int) = ((picker.findViewById<CardView>(card).getChildAt(0) as ViewGroup).getChildAt(1) as TextView).text
        for ((card, side) in listOf(R.id.btnSingleDigit to "open", R.id.btnSingleDigitBulk to "close")) {
            val intent = picker.open(card)!!
            assertEquals(SingleDigitActivity::class.java.name, intent.component?.className)
            // In Gali both digit cards reach SingleDigitActivity and send their shown label as
            // game_type, not the routes text.
            assertEquals(title(card), intent.getStringExtra("game_type"))
            assertEquals(1, intent.getIntExtra("gtype", 0))
            assertTrue(intent.getBooleanExtra("force_${side}_session_only", false))
            // The opposite force flag must be present and false, hence the default of true.
            assertFalse(intent.getBooleanExtra(if (side == "open") "force_close_session_only" else "force_open_session_only", true))
            assertFalse(intent.hasExtra("is_starline") || intent.hasExtra("is_gali_disawar"))
        }
        assertEquals("Left Digit", title(R.id.btnSingleDigit))
        assertEquals("Right Digit", title(R.id.btnSingleDigitBulk))
        assertTrue(picker.open(R.id.btnJodiBulk)!!.getBooleanExtra("is_gali_disawar", false))
    }
}
