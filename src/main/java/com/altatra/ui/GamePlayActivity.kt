/*
 * Shows a menu of bet-type cards for one game and opens the matching entry screen when a card is
 * tapped. onCreate reads the game id, name, session times and three mode flags from the launching
 * intent, and every later step reads these fields. The call order matters: initViews binds the
 * cards and gives them a hidden start state, updateButtonsForSession dims locked cards, the
 * starline and Gali Disawar filters hide rows or cards, and a delayed task animates in whatever
 * visibleCards returns. Click handlers check isGameTypeClosed, then pass the stored values plus a
 * game-type label and gtype code to the target activity.
 */
package com.altatra.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.altatra.R

class GamePlayActivity : BaseLocaleActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var tvGameName: TextView
    private lateinit var tvGameTime: TextView
    private lateinit var gameTypesContainer: LinearLayout
    
    private lateinit var btnSingleDigit: CardView
    private lateinit var btnSingleDigitBulk: CardView
    
    private lateinit var btnJodi: CardView
    private lateinit var btnJodiBulk: CardView
    
    private lateinit var btnSinglePanna: CardView
    private lateinit var btnSinglePannaBulk: CardView
    
    private lateinit var btnDoublePanna: CardView
    private lateinit var btnDoublePannaBulk: CardView
    
    private lateinit var btnTriplePanna: CardView
    private lateinit var btnSPDPTP: CardView
    
    private lateinit var btnSPMotor: CardView
    private lateinit var btnDPMotor: CardView
    
    private lateinit var btnHalfSangam: CardView
    private lateinit var btnFullSangam: CardView
    
    private lateinit var btnGroupJodi: CardView
    private lateinit var btnGroupPana: CardView

    /**
     * Defaults to 0 when the launching intent carries no game_id extra.
     */
    private var gameId: Int = 0
    private var gameName: String = ""
    private var openTime: String = ""
    private var closeTime: String = ""
    /**
     * When true, some types count as locked: updateButtonsForSession dims them, isGameTypeClosed
     * turns their taps into a toast, and the flag is passed on to every launched screen.
     */
    private var closeSessionOnly: Boolean = false
    private var isStarline: Boolean = false
    private var isGaliDisawar: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResourceId())

        gameId = intent.getIntExtra("game_id", 0)
        // Missing extras fall back to "Game" and empty times, so with no extras the toolbar title
        // becomes "Game |  - ".
        gameName = intent.getStringExtra("game_name") ?: "Game"
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        closeSessionOnly = intent.getBooleanExtra("close_session_only", false)
        isStarline = intent.getBooleanExtra("is_starline", false)
        isGaliDisawar = intent.getBooleanExtra("is_gali_disawar", false)

        // Must run before the later setup calls, because they use the lateinit card fields. It
        // must also run after the flag reads above, because visibleCards depends on isGaliDisawar
        // and isStarline.
        initViews()
        setupToolbar()
        setupClickListeners()
        // Runs after initViews has set the visible cards' alpha to 0. It overwrites that with 0.4
        // or 1 on some cards, and animateCardIn later reads this value as each card's fade target.
        updateButtonsForSession()
        if (isStarline) {
            hideNonStarlineTypes()
        }
        if (isGaliDisawar) {
            applyGaliDisawarGameTypeFilter()
            applyGaliDisawarDigitCardLabels()
        }

        // The 100 ms post defers the entrance animation until after onCreate returns, so the cards
        // start from the hidden state initViews gave them.
        Handler(Looper.getMainLooper()).postDelayed({ animateCards() }, 100)
    }

    private fun getLayoutResourceId(): Int {
        // The layout is looked up by name at runtime rather than through a compiled R.layout
        // constant; if no layout has that name, getIdentifier returns 0.
        return resources.getIdentifier("activity_game_play", "layout", packageName)
    }

    private fun initViews() {
        // Every view id below is resolved by name in the same way as the layout.
        toolbar = findViewById(resources.getIdentifier("toolbar", "id", packageName))
        tvGameName = findViewById(resources.getIdentifier("tvGameName", "id", packageName))
        tvGameTime = findViewById(resources.getIdentifier("tvGameTime", "id", packageName))
        gameTypesContainer = findViewById(resources.getIdentifier("gameTypesContainer", "id", packageName))

        // Single Digit
        btnSingleDigit = findViewById(resources.getIdentifier("btnSingleDigit", "id", packageName))
        btnSingleDigitBulk = findViewById(resources.getIdentifier("btnSingleDigitBulk", "id", packageName))
        
        // Jodi
        btnJodi = findViewById(resources.getIdentifier("btnJodi", "id", packageName))
        btnJodiBulk = findViewById(resources.getIdentifier("btnJodiBulk", "id", packageName))
        
        // Pana
        btnSinglePanna = findViewById(resources.getIdentifier("btnSinglePanna", "id", packageName))
        btnSinglePannaBulk = findViewById(resources.getIdentifier("btnSinglePannaBulk", "id", packageName))
        btnDoublePanna = findViewById(resources.getIdentifier("btnDoublePanna", "id", packageName))
        btnDoublePannaBulk = findViewById(resources.getIdentifier("btnDoublePannaBulk", "id", packageName))
        btnTriplePanna = findViewById(resources.getIdentifier("btnTriplePanna", "id", packageName))
        
        // SP/DP/TP & Motor
        btnSPDPTP = findViewById(resources.getIdentifier("btnSPDPTP", "id", packageName))
        btnSPMotor = findViewById(resources.getIdentifier("btnSPMotor", "id", packageName))
        btnDPMotor = findViewById(resources.getIdentifier("btnDPMotor", "id", packageName))
        
        // Sangam
        btnHalfSangam = findViewById(resources.getIdentifier("btnHalfSangam", "id", packageName))
        btnFullSangam = findViewById(resources.getIdentifier("btnFullSangam", "id", packageName))
        
        // Group
        btnGroupJodi = findViewById(resources.getIdentifier("btnGroupJodi", "id", packageName))
        btnGroupPana = findViewById(resources.getIdentifier("btnGroupPana", "id", packageName))
        
        // Set initial state for animation
        visibleCards().forEach { card ->
            card.alpha = 0f
            card.scaleX = 0.8f
            card.scaleY = 0.8f
            card.translationY = 50f
        }
    }

    /**
     * The list order is also the stagger order in animateCards. Gali Disawar gives 4 cards,
     * starline gives 2 + 8 = 10, and the normal mode gives 2 + 2 + 8 + 4 = 16.
     */
    private fun visibleCards(): List<CardView> {
        if (isGaliDisawar) {
            return listOf(btnSingleDigit, btnSingleDigitBulk, btnJodi, btnJodiBulk)
        }
        val cards = mutableListOf(btnSingleDigit, btnSingleDigitBulk)
        if (!isStarline) {
            cards.addAll(listOf(btnJodi, btnJodiBulk))
        }
        cards.addAll(
            listOf(
                btnSinglePanna, btnSinglePannaBulk, btnDoublePanna, btnDoublePannaBulk,
                btnTriplePanna, btnSPDPTP, btnSPMotor, btnDPMotor
            )
        )
        if (!isStarline) {
            cards.addAll(listOf(btnHalfSangam, btnFullSangam, btnGroupJodi, btnGroupPana))
        }
        return cards
    }

    private fun hideNonStarlineTypes() {
        // Hides whole sections by view name. A name that resolves to 0 is skipped, so a layout
        // without one of these sections still works. Cards in these rows are left out of
        // visibleCards by the same isStarline checks.
        for (name in listOf("sectionJodiLabel", "rowJodi", "sectionSangamLabel", "rowSangam", "sectionGroupLabel", "rowGroup")) {
            val id = resources.getIdentifier(name, "id", packageName)
            if (id != 0) {
                findViewById<View>(id)?.visibility = View.GONE
            }
        }
    }

    /**
     * Gali Disawar keeps only the four digit and jodi cards, which matches the early return in
     * visibleCards.
     */
    private fun applyGaliDisawarGameTypeFilter() {
        listOf(
            btnSinglePanna, btnSinglePannaBulk, btnDoublePanna, btnDoublePannaBulk,
            btnTriplePanna, btnSPDPTP, btnSPMotor, btnDPMotor,
            btnHalfSangam, btnFullSangam, btnGroupJodi, btnGroupPana
        ).forEach { it.visibility = View.GONE }
        // The Jodi section is not in this list, so unlike starline mode it stays visible here.
        for (name in listOf("sectionSangamLabel", "rowSangam", "sectionGroupLabel", "rowGroup")) {
            val id = resources.getIdentifier(name, "id", packageName)
            if (id != 0) {
                findViewById<View>(id)?.visibility = View.GONE
            }
        }
    }

    /**
     * Relabels the single-digit pair as left and right digit cards. In Gali Disawar mode their
     * click handlers route to openGaliLeftRightDigit instead of the normal single-digit screens.
     */
    private fun applyGaliDisawarDigitCardLabels() {
        setDigitCardTexts(btnSingleDigit, getString(R.string.fp_gt_left_digit), getString(R.string.gali_card_left_sub))
        setDigitCardTexts(btnSingleDigitBulk, getString(R.string.fp_gt_right_digit), getString(R.string.gali_card_right_sub))
    }

    // The card's first child holds the title at index 1 and the subtitle at index 2
    private fun setDigitCardTexts(card: CardView, title: String, subtitle: String) {
        // If the first child is not a ViewGroup, the card is left unchanged. A missing or non-text
        // child at index 1 or 2 is skipped without error.
        val content = card.getChildAt(0) as? ViewGroup ?: return
        (content.getChildAt(1) as? TextView)?.text = title
        (content.getChildAt(2) as? TextView)?.text = subtitle
    }
    
    private fun animateCards() {
        val cards = visibleCards()
        // Card i starts i × 50 ms after this runs. For example, index 15 (the last of 16 cards)
        // starts at 750 ms, about 850 ms after onCreate posted the task.
        cards.forEachIndexed { index, card ->
            Handler(Looper.getMainLooper()).postDelayed({
                animateCardIn(card)
            }, (index * 50).toLong())
        }
    }

    private fun animateCardIn(card: View) {
        // A card updateButtonsForSession dimmed fades in to that alpha; the others, left at 0, to 1.
        val fadeIn = ObjectAnimator.ofFloat(card, "alpha", 0f, card.alpha.takeIf { it > 0f } ?: 1f)
        // These scale and translation start values match the start state set in initViews, so a
        // card does not jump when its animation begins.
        val scaleX = ObjectAnimator.ofFloat(card, "scaleX", 0.8f, 1f)
        val scaleY = ObjectAnimator.ofFloat(card, "scaleY", 0.8f, 1f)
        val translateY = ObjectAnimator.ofFloat(card, "translationY", 50f, 0f)

        val animSet = AnimatorSet().apply {
            playTogether(fadeIn, scaleX, scaleY, translateY)
            duration = 350
            // A tension of 1.2 lets the scale and slide pass slightly beyond their end values
            // before settling.
            interpolator = OvershootInterpolator(1.2f)
        }
        animSet.start()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title comes out as "name | open - close", built from the intent values read in
        // onCreate.
        supportActionBar?.title = "$gameName | $openTime - $closeTime"
    }

    private fun setupClickListeners() {
        // Single Digit
        btnSingleDigit.setOnClickListener {
            // In Gali Disawar mode the left-digit card is blocked during the close session, which
            // matches the 0.4 alpha updateButtonsForSession gives it. The right-digit card below
            // has no such check.
            if (isGaliDisawar) {
                if (closeSessionOnly) {
                    showClosedToast(getString(R.string.fp_gt_left_digit))
                } else {
                    animateClick(it)
                    // The left digit is sent as open-session only; the right-digit card sends
                    // close-session only. Both use gtype 1.
                    openGaliLeftRightDigit(getString(R.string.fp_gt_left_digit), 1, forceOpenSessionOnly = true)
                }
            } else {
                animateClick(it)
                openBettingScreen("Single Digit", 1, SingleDigitActivity::class.java)
            }
        }
        btnSingleDigitBulk.setOnClickListener {
            if (isGaliDisawar) {
                animateClick(it)
                openGaliLeftRightDigit(getString(R.string.fp_gt_right_digit), 1, forceCloseSessionOnly = true)
            } else {
                animateClick(it)
                openBettingScreen("Single Digit Bulk", 1, SingleDigitBulkActivity::class.java)
            }
        }
        
        // Jodi
        btnJodi.setOnClickListener {
            // In Gali Disawar mode isGameTypeClosed returns false for Jodi and Jodi Bulk, so they
            // stay tappable even during the close session.
            if (isGameTypeClosed("Jodi")) {
                showClosedToast("Jodi")
            } else {
                animateClick(it)
                openBettingScreen("Jodi", 2, JodiActivity::class.java)
            }
        }
        btnJodiBulk.setOnClickListener {
            if (isGameTypeClosed("Jodi Bulk")) {
                showClosedToast("Jodi Bulk")
            } else {
                animateClick(it)
                openBettingScreen("Jodi Bulk", 2, JodiBulkActivity::class.java)
            }
        }
        
        // Pana
        btnSinglePanna.setOnClickListener {
            // The Pana cards have no closed check, so they open in either session. Single, double
            // and triple share PannaActivity and are told apart by gtype 3, 4 and 5 and by the
            // label.
            animateClick(it)
            openBettingScreen("Single Panna", 3, PannaActivity::class.java)
        }
        btnSinglePannaBulk.setOnClickListener {
            animateClick(it)
            openBettingScreen("Single Pana Bulk", 3, SinglePanaBulkActivity::class.java)
        }
        btnDoublePanna.setOnClickListener {
            animateClick(it)
            openBettingScreen("Double Panna", 4, PannaActivity::class.java)
        }
        btnDoublePannaBulk.setOnClickListener {
            animateClick(it)
            openBettingScreen("Double Pana Bulk", 4, DoublePanaBulkActivity::class.java)
        }
        btnTriplePanna.setOnClickListener {
            animateClick(it)
            openBettingScreen("Triple Panna", 5, PannaActivity::class.java)
        }
        
        // SP/DP/TP & Motor
        btnSPDPTP.setOnClickListener {
            animateClick(it)
            // Shares gtype 3 with Single Panna; only the label and the activity class differ.
            openBettingScreen("SP DP TP", 3, SPDPTPActivity::class.java)
        }
        btnSPMotor.setOnClickListener {
            animateClick(it)
            openBettingScreen("SP Motor", 3, MotorActivity::class.java)
        }
        btnDPMotor.setOnClickListener {
            animateClick(it)
            // SP Motor and DP Motor share MotorActivity and differ by gtype, 3 versus 4.
            openBettingScreen("DP Motor", 4, MotorActivity::class.java)
        }
        
        // Sangam
        btnHalfSangam.setOnClickListener {
            // Half Sangam is not in the locked list, so it opens in either session with gtype 6.
            // Full Sangam uses gtype 7 and can be locked.
            animateClick(it)
            openBettingScreen("Half Sangam", 6, HalfSangamActivity::class.java)
        }
        btnFullSangam.setOnClickListener {
            if (isGameTypeClosed("Full Sangam")) {
                showClosedToast("Full Sangam")
            } else {
                animateClick(it)
                openBettingScreen("Full Sangam", 7, FullSangamActivity::class.java)
            }
        }
        
        // Group
        btnGroupJodi.setOnClickListener {
            if (isGameTypeClosed("Group Jodi")) {
                showClosedToast("Group Jodi")
            } else {
                animateClick(it)
                // Passing the closed check only shows a coming-soon toast; no screen is opened.
                showComingSoon("Group Jodi")
            }
        }
        btnGroupPana.setOnClickListener {
            animateClick(it)
            showComingSoon("Group Pana")
        }
    }

    private fun animateClick(view: View) {
        // Press feedback: the card shrinks to 95% over 100 ms, then returns over 100 ms with
        // overshoot, about 200 ms in total. It runs alongside the activity launch and does not
        // delay it.
        val scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.95f)
        val scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.95f)
        val scaleUpX = ObjectAnimator.ofFloat(view, "scaleX", 0.95f, 1f)
        val scaleUpY = ObjectAnimator.ofFloat(view, "scaleY", 0.95f, 1f)

        scaleDownX.duration = 100
        scaleDownY.duration = 100
        scaleUpX.duration = 100
        scaleUpY.duration = 100

        scaleUpX.interpolator = OvershootInterpolator(2f)
        scaleUpY.interpolator = OvershootInterpolator(2f)

        val scaleDown = AnimatorSet().apply {
            playTogether(scaleDownX, scaleDownY)
        }

        val scaleUp = AnimatorSet().apply {
            playTogether(scaleUpX, scaleUpY)
        }

        AnimatorSet().apply {
            playSequentially(scaleDown, scaleUp)
            start()
        }
    }

    /**
     * Forwards the stored game context plus the label and gtype code. is_gali_disawar is added
     * only when true, so for other games the receiver sees whatever default it reads.
     */
    private fun openBettingScreen(gameType: String, gtype: Int, activityClass: Class<*>) {
        val intent = Intent(this, activityClass)
        intent.putExtra("game_id", gameId)
        intent.putExtra("game_name", gameName)
        intent.putExtra("game_type", gameType)
        intent.putExtra("gtype", gtype)
        intent.putExtra("open_time", openTime)
        intent.putExtra("close_time", closeTime)
        intent.putExtra("close_session_only", closeSessionOnly)
        intent.putExtra("is_starline", isStarline)
        if (isGaliDisawar) {
            intent.putExtra("is_gali_disawar", true)
        }
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Always targets SingleDigitActivity and sends neither is_starline nor is_gali_disawar. The
     * two force flags tell the screen which session to use.
     */
    private fun openGaliLeftRightDigit(
        gameType: String,
        gtype: Int,
        forceOpenSessionOnly: Boolean = false,
        forceCloseSessionOnly: Boolean = false
    ) {
        val intent = Intent(this, SingleDigitActivity::class.java)
        intent.putExtra("game_id", gameId)
        intent.putExtra("game_name", gameName)
        intent.putExtra("game_type", gameType)
        intent.putExtra("gtype", gtype)
        intent.putExtra("open_time", openTime)
        intent.putExtra("close_time", closeTime)
        intent.putExtra("close_session_only", closeSessionOnly)
        intent.putExtra("force_open_session_only", forceOpenSessionOnly)
        intent.putExtra("force_close_session_only", forceCloseSessionOnly)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun isGameTypeClosed(gameType: String): Boolean {
        // Gali Disawar exception: its Jodi types are never locked, even when closeSessionOnly is
        // true.
        if (isGaliDisawar && (gameType == "Jodi" || gameType == "Jodi Bulk")) {
            return false
        }
        val lockedDuringCloseSession = listOf("Jodi", "Jodi Bulk", "Full Sangam", "Group Jodi")
        // For example, with closeSessionOnly true, "Full Sangam" returns true, but "Half Sangam"
        // returns false because it is not in the list. With closeSessionOnly false, every type
        // returns false.
        return closeSessionOnly && lockedDuringCloseSession.contains(gameType)
    }

    private fun showClosedToast(gameType: String) {
        // Produces, for example, "Jodi is closed for " followed by the game name.
        Toast.makeText(this, "$gameType is closed for $gameName", Toast.LENGTH_SHORT).show()
    }

    private fun showComingSoon(gameType: String) {
        Toast.makeText(this, "$gameType - Coming Soon!", Toast.LENGTH_SHORT).show()
    }

    private fun updateButtonsForSession() {
        // Cards not touched here keep the alpha 0 from initViews, and animateCardIn then fades
        // them to 1.
        if (closeSessionOnly) {
            if (isGaliDisawar) {
                // Only the left digit is dimmed in Gali Disawar mode. The other three are set to 1
                // explicitly, which also makes their fade target 1.
                btnSingleDigit.alpha = 0.4f
                btnSingleDigitBulk.alpha = 1f
                btnJodi.alpha = 1f
                btnJodiBulk.alpha = 1f
            } else {
                btnJodi.alpha = 0.4f
                btnJodiBulk.alpha = 0.4f
                btnFullSangam.alpha = 0.4f
                btnGroupJodi.alpha = 0.4f
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow simply finishes this screen, whereas back navigation below goes to
        // HomeActivity instead.
        finish()
        return true
    }

    override fun onBackPressed() {
        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in the task and removes the
        // activities above it, rather than stacking a new instance.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }
}
