/*
 * Lets the user pick digits 0–9 for one market session, expands each picked digit into its list of
 * three-digit panas from SINGLE_PANA_MAP, shows those panas as removable chips and submits them
 * all at one point value. onCreate reads the game from the intent and settles which session may be
 * chosen from the open and close times, then wires views and listeners. selectedDigits and
 * selectedPanas are the shared state that every tap changes before updateDisplay recomputes counts
 * and totals. Balance, used digits and bids are sent from IO coroutines through loadBalance,
 * loadUsedDigits and a four-argument submitBids. serverUsedOpenDigits and serverUsedCloseDigits
 * then decide which digit buttons are disabled, while SinglePanaBulkTimer counts down to the
 * chosen session's time.
 */
package com.altatra.ui

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.update.PrefManager
import com.altatra.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SinglePanaBulkActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    internal lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var tvSelectedDigits: TextView
    private lateinit var btnClearSelection: TextView
    private lateinit var rvPanas: RecyclerView
    private lateinit var tvEmptyPanas: TextView
    private lateinit var tvPanaCount: TextView
    private lateinit var etPoints: EditText
    private lateinit var tvTotalPreview: TextView
    internal lateinit var tvBalance: TextView
    private lateinit var tvTotalPanas: TextView
    private lateinit var tvTotalPoints: TextView
    internal lateinit var btnSubmit: Button

    /**
     * Filled in setupDigitGrid and keyed by the digit each button stands for;
     * updateDigitButtonStyles walks it, so it must not run before setupDigitGrid.
     */
    private lateinit var digitButtons: Map<Int, TextView>

    /**
     * Holds a digit only while at least one of its panas is still in selectedPanas; removePana
     * drops digits whose panas are all gone.
     */
    private val selectedDigits = mutableSetOf<Int>()
    /**
     * PanaChipAdapter holds this same list object, so it is only changed in place and each change
     * is followed by notifyDataSetChanged; it is never reassigned.
     */
    internal val selectedPanas = mutableListOf<String>()
    private lateinit var panaAdapter: PanaChipAdapter

    /**
     * Compared with == against the exact strings "Open" and "Close" in most places; only
     * isSessionStillOpen compares ignoring case.
     */
    internal var selectedSession = "Open"
    private var gameId = 0
    internal var gameName = ""
    private var gameType = ""
    internal var gtype = 3
    /**
     * Raw time strings read by parseTimeString; an empty or unparseable value gives null, and
     * every check treats null as no cutoff.
     */
    private var openTime = ""
    private var closeTime = ""
    /**
     * Both flags start true and are only ever set to false, in onCreate, checkSessionAvailability
     * and isSessionStillOpen; nothing here sets them back to true.
     */
    internal var isOpenSessionAvailable = true
    internal var isCloseSessionAvailable = true
    /**
     * Kept so updateTimer can cancel the running countdown before starting a new one, so at most
     * one timer updates tvTimer.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * updateDisplay compares the bid total with this value to colour the total red.
     */
    internal var currentBalance = 0.0
    private var isStarline = false

    private lateinit var prefManager: PrefManager

    // Server-used digits (fetched from API)
    internal var serverUsedOpenDigits = mutableSetOf<String>()
    /**
     * Each set holds single-digit strings; updateDigitButtonStyles consults only the set for
     * selectedSession.
     */
    internal var serverUsedCloseDigits = mutableSetOf<String>()

    companion object {
        // Keys 0 to 9, each with twelve three-digit strings in ascending order. Tapping a digit
        // adds or removes its whole list, so tapping 1 adds the twelve chips from "128" to "678".
        val SINGLE_PANA_MAP = mapOf(
            1 to listOf("128", "137", "146", "236", "245", "290", "380", "470", "489", "560", "579", "678"),
            2 to listOf("129", "138", "147", "156", "237", "246", "345", "390", "480", "570", "589", "679"),
            3 to listOf("120", "139", "148", "157", "238", "247", "256", "346", "490", "580", "670", "689"),
            4 to listOf("130", "149", "158", "167", "239", "248", "257", "347", "356", "590", "680", "789"),
            5 to listOf("140", "159", "168", "230", "249", "258", "267", "348", "357", "456", "690", "780"),
            6 to listOf("123", "150", "169", "178", "240", "259", "268", "349", "358", "367", "457", "790"),
            7 to listOf("124", "160", "179", "250", "269", "278", "340", "359", "368", "458", "467", "890"),
            8 to listOf("125", "134", "170", "189", "260", "279", "350", "369", "378", "459", "468", "567"),
            9 to listOf("126", "135", "180", "234", "270", "289", "360", "379", "450", "469", "478", "568"),
            0 to listOf("127", "136", "145", "190", "235", "280", "370", "389", "460", "479", "569", "578")
        )
    }

    /**
     * Back only finishes this screen and returns nothing to the caller.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_pana_bulk)

        prefManager = PrefManager(this)

        // Every extra has a fallback, so a missing game_id becomes 0 and a missing gtype becomes
        // 3.
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Single Pana Bulk"
        gtype = intent.getIntExtra("gtype", 3)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)

        val closeSessionOnly = intent.getBooleanExtra("close_session_only", false)

        // Applied before the Starline check, so with both flags set the Starline branch forces
        // "Open" while Open is already unavailable; checkSessionAvailability then returns false
        // and the screen finishes.
        if (closeSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }
        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // Must run before initViews, because updateSessionButtons reads the availability flags and
        // selectedSession that this may change. With both sessions past their time the market is
        // closed and the screen finishes.
        if (!checkSessionAvailability()) { showToast(getString(R.string.market_fully_closed)); finish(); return }
        // initViews must come before setupDigitGrid and setupRecyclerView, because the listeners
        // and the adapter use the views it assigns.
        initViews()
        setupDigitGrid()
        setupRecyclerView()
        setupClickListeners()
        setupPointsWatcher()
        startCountdown()

        // Fetch the digits already used on the server
        fetchUsedDigitsFromServer()

        // Renders the empty state (no chips, zero total) before any network result arrives.
        updateDisplay()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)
        tvSelectedDigits = findViewById(R.id.tvSelectedDigits)
        btnClearSelection = findViewById(R.id.btnClearSelection)
        rvPanas = findViewById(R.id.rvPanas)
        tvEmptyPanas = findViewById(R.id.tvEmptyPanas)
        tvPanaCount = findViewById(R.id.tvPanaCount)
        etPoints = findViewById(R.id.etPoints)
        tvTotalPreview = findViewById(R.id.tvTotalPreview)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalPanas = findViewById(R.id.tvTotalPanas)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Only starts the request; the balance label and currentBalance change later, when the
        // result comes back.
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_pana_bulk)

        // The month name follows the device language, because the formatter uses the default
        // locale.
        val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = sdf.format(Date())

        updateSessionButtons()
    }

    private fun setupDigitGrid() {
        digitButtons = mapOf(
            0 to findViewById(R.id.btnDigit0),
            1 to findViewById(R.id.btnDigit1),
            2 to findViewById(R.id.btnDigit2),
            3 to findViewById(R.id.btnDigit3),
            4 to findViewById(R.id.btnDigit4),
            5 to findViewById(R.id.btnDigit5),
            6 to findViewById(R.id.btnDigit6),
            7 to findViewById(R.id.btnDigit7),
            8 to findViewById(R.id.btnDigit8),
            9 to findViewById(R.id.btnDigit9)
        )

        // Each listener captures its own digit, so a tap toggles exactly that button's digit.
        digitButtons.forEach { (digit, button) ->
            button.setOnClickListener { toggleDigitSelection(digit) }
        }
    }

    private fun setupRecyclerView() {
        panaAdapter = PanaChipAdapter(selectedPanas) { pana -> removePana(pana) }
        // Six columns, so the twelve panas of one digit fill two rows.
        rvPanas.layoutManager = GridLayoutManager(this, 6)
        rvPanas.adapter = panaAdapter
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }
        btnOpenSession.setOnClickListener {
            if (!isOpenSessionAvailable) {
                showToast(getString(R.string.session_open_closed_fmt, openTime))
                return@setOnClickListener
            }
            // Used digits differ per session, so the selection is cleared first. The session
            // buttons, digit styles and totals are then redrawn, and the countdown restarts toward
            // the new session's time.
            selectedSession = "Open"; clearSelection(); updateSessionButtons(); updateDigitButtonStyles(); updateDisplay(); updateTimer()
        }
        btnCloseSession.setOnClickListener {
            if (!isCloseSessionAvailable) {
                showToast(getString(R.string.session_close_closed_fmt, closeTime))
                return@setOnClickListener
            }
            selectedSession = "Close"; clearSelection(); updateSessionButtons(); updateDigitButtonStyles(); updateDisplay(); updateTimer()
        }
        btnClearSelection.setOnClickListener { clearSelection() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on every edit; text that is not an integer counts as 0 points in updateDisplay.
            override fun afterTextChanged(s: Editable?) { updateDisplay() }
        })
    }

    private fun toggleDigitSelection(digit: Int) {
        // Deselecting removes every pana of that digit. Selecting skips panas already in the list,
        // so no chip appears twice.
        if (digit in selectedDigits) {
            selectedDigits.remove(digit)
            val panasForDigit = SINGLE_PANA_MAP[digit] ?: emptyList()
            selectedPanas.removeAll(panasForDigit)
        } else {
            selectedDigits.add(digit)
            val panasForDigit = SINGLE_PANA_MAP[digit] ?: emptyList()
            for (pana in panasForDigit) {
                if (pana !in selectedPanas) selectedPanas.add(pana)
            }
        }
        // Sorts by numeric value, so selecting 2 and then 1 gives "128", "129", "137", "138" and
        // so on, interleaving both digits' panas.
        if (selectedPanas.size > 1) selectedPanas.sortBy { it.toInt() }
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Removes one chip, then drops any selected digit with none of its panas left. Removing the
     * last remaining chip of digit 1 therefore also unselects 1 and restores its button style.
     */
    internal fun removePana(pana: String) {
        selectedPanas.remove(pana)
        val digitsToRemove = mutableListOf<Int>()
        for (digit in selectedDigits) {
            val panasForDigit = SINGLE_PANA_MAP[digit] ?: emptyList()
            if (panasForDigit.none { it in selectedPanas }) digitsToRemove.add(digit)
        }
        selectedDigits.removeAll(digitsToRemove)
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    private fun fetchBalance() {
        // With no stored mobile number it returns without a request, leaving the balance at 0.0.
        val mobile = prefManager.getMobile()?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch { loadBalance(mobile) }
    }

    // The same call over ApiClient.singleApi; loadBalance (SinglePanaBulkBalance.kt) replaces it.
    private fun fetchBalanceFromSingleApi(mobile: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resultmap = ApiClient.singleApi.getBalance(mapOf("mobile" to mobile))
                // Goes through toString so that a numeric or a string balance both parse; a
                // missing or non-numeric value becomes 0.0.
                val balance = resultmap["balance"]?.toString()?.toDoubleOrNull() ?: 0.0
                withContext(Dispatchers.Main) {
                    currentBalance = balance
                    tvBalance.text = "₹$balance"
                    updateDisplay()
                }
            } catch (_: Exception) {
                // Any failure, including a parse error, shows the same network-error toast and
                // leaves currentBalance unchanged.
                withContext(Dispatchers.Main) { showToast(getString(R.string.toast_network_error)) }
            }
        }
    }

    /**
     * Checks run in order (panas, points, session time, mobile number), and the button is only
     * disabled once all of them pass.
     */
    private fun submitBids() {
        if (selectedPanas.isEmpty()) {
            showToast("Please select at least one digit to add Panas")
            return
        }
        val pointsStr = etPoints.text.toString().trim()
        // toIntOrNull rejects decimals and values beyond Int range; zero and negative values are
        // rejected after that.
        if (pointsStr.isEmpty() || pointsStr.toIntOrNull() == null || pointsStr.toInt() <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }
        // isSessionStillOpen shows its own toast and may switch the session, so this only returns.
        if (!isSessionStillOpen(selectedSession)) return

        val mobile = prefManager.getMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        val points = pointsStr.toInt()
        // Multiplied as Long, so a large point value cannot overflow Int; for example, 24 panas ×
        // 10 points = 240.
        val totalAmount = selectedPanas.size.toLong() * points
        // Disabled while the request is in flight, so a second tap cannot send the same bids
        // again.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)
        // The loop sends this copy, so digit taps, chip removals or a clear during the submit
        // don't change the list it walks.
        val panas = selectedPanas.toList()
        // Calls the four-argument submitBids overload, not this method again.
        CoroutineScope(Dispatchers.IO).launch { submitBids(mobile, totalAmount, points, panas) }
    }

    // One bulk call over ApiClient.singleApi; the helper submitBids (SinglePanaBulk*) replaces it.
    private fun submitBulkToSingleApi(mobile: String, points: Int, totalAmount: Int) {
        // Copied here on the main thread, where the list is changed, not on the IO thread.
        val panas = selectedPanas.toList()
        // Reads gtype, gameName and selectedSession when the request is built, so a session switch
        // made before then changes what is sent.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = ApiClient.singleApi.placeBulkBid(
                    mapOf(
                        "mobile" to mobile,
                        "GType" to gtype,
                        "gameName" to gameName,
                        "session" to selectedSession,
                        "panas" to panas,
                        "points" to points,
                        "totalAmount" to totalAmount
                    )
                )
                // parseResult turns the HTTP response into a success flag and an optional message
                // for the toast.
                val (success, message) = parseResult(response)
                withContext(Dispatchers.Main) {
                    // The button is restored on both the success path and the failure path.
                    btnSubmit.isEnabled = true
                    btnSubmit.text = "Submit"
                    message?.let { showToast(it) }
                    if (success) {
                        // Deducts locally instead of fetching the balance again. Refetching the
                        // used digits afterwards disables the digits just bid on.
                        currentBalance -= totalAmount
                        tvBalance.text = "₹$currentBalance"
                        clearSelection()
                        fetchUsedDigitsFromServer()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = "Submit"
                    showToast("Failed: ${e.message}")
                }
            }
        }
    }

    // ========================================================================
    // FETCH SERVER-USED DIGITS
    //
    // Selected = user is currently picking (client-side only)
    // Disabled = already bid on the server
    // ========================================================================
    internal fun fetchUsedDigitsFromServer() {
        // Returns silently without a stored mobile number, keeping both used-digit sets unchanged.
        val mobile = prefManager.getMobile()?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch { loadUsedDigits(mobile) }
    }

    // The same call over ApiClient.singleApi; loadUsedDigits (SinglePanaBulkUsedDigits) replaces it.
    private fun fetchUsedDigitsFromSingleApi(mobile: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // Any failure is swallowed, so the previous used-digit sets and button styles stay as
            // they were.
            try {
                // singleDigitBid response parsed as Map
                val resultmap = ApiClient.singleApi.singleDigitBid(
                    mapOf(
                        "GType" to gtype,
                        "ngameId" to gameId,
                        "mobile" to mobile,
                        "gameType" to gameType
                    )
                )

                // If "resTR" is missing or not a list, the result is empty and both sets end up
                // cleared.
                @Suppress("UNCHECKED_CAST")
                val resTR = resultmap["resTR"] as? List<Map<String, Any>> ?: emptyList()

                // Only rows whose "digit" is a one-character string count. For an OPEN row, size
                // is the length of the whole game_type_l text before non-digits are filtered out.
                // With game_type_l "37", size is 2 and take(1) gives "3".
                val openRaw = resTR.filter  {
                        val digit = (it["digit"] as? String) ?: ""
                     digit.length == 1
                }
                    .mapNotNull {
                        if( it["given_id"].toString()=="OPEN"){
                         val size= it["game_type_l"].toString().length
                          it["game_type_l"].toString().filter { it.isDigit()}.take(size-1)
                      }else null
                     }.toSet()


                // Same row filter, but for CLOSE rows the last size-1 digits are kept, so
                // game_type_l "37" gives "7".
                val closeRaw =resTR.filter {
                    val digit = (it["digit"] as? String) ?: ""
                    digit.length == 1

                }
                    .mapNotNull {
                    if(it["given_id"]== "CLOSE"){
                        val size= it["game_type_l"].toString().length
                        it["game_type_l"].toString().filter { it.isDigit()}.takeLast(size-1)
                    }else null
                }.toSet()

                // Clearing first replaces the old results rather than adding to them.
                withContext(Dispatchers.Main) {
                    serverUsedOpenDigits.clear()
                    serverUsedCloseDigits.clear()

                    if (selectedSession == "Open") {
                        serverUsedOpenDigits.addAll(openRaw)
                        serverUsedCloseDigits.addAll(closeRaw)
                    } else {
                        serverUsedCloseDigits.addAll(closeRaw)
                        serverUsedOpenDigits.addAll(openRaw)
                    }

                    // Restyling here disables any newly used digit for the current session.
                    updateDigitButtonStyles()
                    updateDisplay()
                }
            } catch (_: Exception) {
            }
        }
    }

    // ========================================================================
    // DISABLE / ENABLE DIGIT BUTTONS based on session + restrictions
    // ========================================================================
    internal fun updateDigitButtonStyles() {
        // Use the used-digits set for the CURRENT selected session
        val usedForSession = if (selectedSession == "Open") serverUsedOpenDigits else serverUsedCloseDigits

        // A user selection outranks the server set, so a selected digit stays tappable. A used,
        // unselected digit is dimmed and disabled so it cannot be picked.
        digitButtons.forEach { (digit, button) ->
            val digitStr = digit.toString()
            when {
                // Currently selected by user
                digit in selectedDigits -> {
                    button.setBackgroundResource(R.drawable.digit_button_selected)
                    button.setTextColor(Color.WHITE)
                    button.alpha = 1.0f
                    button.isEnabled = true
                }
                // Already bid for this session
                digitStr in usedForSession -> {
                    button.setBackgroundResource(R.drawable.digit_button_selected)
                    button.setTextColor(Color.WHITE)
                    button.alpha = 0.5f // dimmed to show it's used
                    button.isEnabled = false
                }
                // Available — default
                else -> {
                    button.setBackgroundResource(R.drawable.digit_button_bg)
                    button.setTextColor(getColor(R.color.primary))
                    button.alpha = 1.0f
                    button.isEnabled = true
                }
            }
        }
    }

    /**
     * Combines the picked digits with the server set for the session. For example, selected {1, 2}
     * with server Open {"5"} gives three digits in the totals line.
     */
    private fun getUsedDigitsForSession(session: String): Set<String> {
        val current = selectedDigits.map { it.toString() }.toSet()
        return if (session == "Open") current.union(serverUsedOpenDigits) else current.union(serverUsedCloseDigits)
    }

    /**
     * Also refreshes the chips and totals, so it is safe to call after a session switch or a
     * successful bid.
     */
    private fun clearSelection() {
        selectedDigits.clear()
        selectedPanas.clear()
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    private fun updateSelectedDigitsDisplay() {
        // Digits are listed in ascending order, for example "1, 2, 7", regardless of the order
        // they were tapped.
        tvSelectedDigits.text = if (selectedDigits.isEmpty()) getString(R.string.bid_none)
        else selectedDigits.sorted().joinToString(", ")
    }

    /**
     * Recomputes everything from selectedPanas and the points field. For example, 24 panas at "5"
     * points shows "24 Panas x ₹5 = ₹120".
     */
    fun updateDisplay() {
        val panaCount = selectedPanas.size
        val usedDigits = getUsedDigitsForSession(selectedSession)

        if (panaCount == 0) {
            tvEmptyPanas.visibility = View.VISIBLE; rvPanas.visibility = View.GONE
        } else {
            tvEmptyPanas.visibility = View.GONE; rvPanas.visibility = View.VISIBLE
        }

        tvPanaCount.text = "$panaCount Panas"
        tvTotalPanas.text = "$panaCount (${usedDigits.size} digits · $selectedSession)"

        val points = etPoints.text.toString().toIntOrNull() ?: 0
        val total = panaCount * points
        tvTotalPreview.text = "$panaCount Panas x ₹$points = ₹$total"
        tvTotalPoints.text = "₹$total"

        // Turns red only when the total exceeds the balance; a total equal to the balance keeps
        // the normal colour.
        if (total > currentBalance) tvTotalPoints.setTextColor(0xFFF44336.toInt())
        else tvTotalPoints.setTextColor(getColor(R.color.blackPrimary))
    }

    /**
     * Only lowers alpha for unavailable sessions; since the flags never become true again, alpha
     * never needs to be restored.
     */
    fun updateSessionButtons() {
        if (selectedSession == "Open") {
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnOpenSession.setTextColor(Color.WHITE)
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnCloseSession.setTextColor(0xFF666666.toInt())
        } else {
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnCloseSession.setTextColor(Color.WHITE)
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnOpenSession.setTextColor(0xFF666666.toInt())
        }
        if (!isOpenSessionAvailable) btnOpenSession.alpha = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f
    }

    /**
     * A session is unavailable at or after its time; an unparseable time leaves it available. With
     * open at "10:00 AM" and close at "12:00 PM", at 11:00 Open is disabled and selectedSession
     * becomes "Close".
     */
    private fun checkSessionAvailability(): Boolean {
        val now = java.time.LocalTime.now()
        val openTimeParsed = parseTimeString(openTime)
        val closeTimeParsed = parseTimeString(closeTime)
        if (openTimeParsed != null && (now.isAfter(openTimeParsed) || now == openTimeParsed)) isOpenSessionAvailable = false
        if (closeTimeParsed != null && (now.isAfter(closeTimeParsed) || now == closeTimeParsed)) isCloseSessionAvailable = false
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) return false
        if (!isOpenSessionAvailable && isCloseSessionAvailable) selectedSession = "Close"
        else if (isOpenSessionAvailable && !isCloseSessionAvailable) selectedSession = "Open"
        return true
    }

    /**
     * Checked again at submit time, because the screen can stay open past a cutoff. A passed Open
     * time switches the session to Close if that is still available, and returns false so the user
     * submits again.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val now = java.time.LocalTime.now()
        val openTimeParsed = parseTimeString(openTime)
        val closeTimeParsed = parseTimeString(closeTime)
        if (session.equals("Open", true) && openTimeParsed != null && (now.isAfter(openTimeParsed) || now == openTimeParsed)) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime)); isOpenSessionAvailable = false; updateSessionButtons()
            if (isCloseSessionAvailable) { selectedSession = "Close"; updateSessionButtons() }
            return false
        }
        // A passed Close time only disables Close; the session is not switched back to Open.
        if (session.equals("Close", true) && closeTimeParsed != null && (now.isAfter(closeTimeParsed) || now == closeTimeParsed)) {
            showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime)); isCloseSessionAvailable = false; updateSessionButtons(); return false
        }
        // Finishes the screen once both sessions are gone.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed)); finish(); return false
        }
        return true
    }

    /**
     * Uppercases with the English locale, so "am" and "pm" match the "a" field. Formats are tried
     * in order and the first successful parse wins: "09:30 am" matches "hh:mm a", and "21:15"
     * matches "HH:mm". Blank or unmatched text returns null.
     */
    private fun parseTimeString(timeStr: String): java.time.LocalTime? {
        return try {
            val trimmed = timeStr.trim()
            val english = java.util.Locale.ENGLISH
            val cleanTime = trimmed.uppercase(english)
            val formats = listOf(
                java.time.format.DateTimeFormatter.ofPattern("hh:mm a", english),
                java.time.format.DateTimeFormatter.ofPattern("HH:mm", english),
                java.time.format.DateTimeFormatter.ofPattern("H:mm", english),
                java.time.format.DateTimeFormatter.ofPattern("hh:mm:ss a", english)
            )
            for (formatter in formats) {
                try { return java.time.LocalTime.parse(cleanTime, formatter) } catch (_: Exception) {}
            }
            null
        } catch (_: Exception) { null }
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The countdown is just updateTimer, called once at start-up and again on each session switch.
     */
    private fun startCountdown() { updateTimer() }

    /**
     * Cancels the previous timer first. Duration.seconds drops the fraction, so at 10:15:30 with
     * an 11:00 target it starts at 2670 seconds, or 2,670,000 ms. A null or already-passed target
     * shows "00:00:00" in the error colour, and no timer starts.
     */
    fun updateTimer() {
        countDownTimer?.cancel()
        val now = java.time.LocalTime.now(); val target = parseTimeString(if (selectedSession == "Open") openTime else closeTime)
        var millisUntilFinished = if (target != null && now.isBefore(target)) java.time.Duration.between(now, target).seconds * 1000 else 0L
        if (millisUntilFinished <= 0L) { tvTimer.text = "00:00:00"; tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error)); return }
        countDownTimer = SinglePanaBulkTimer(millisUntilFinished, this).start()
    }

    /**
     * Reads the activity's selectedPanas list directly, so the activity must call
     * notifyDataSetChanged after each change.
     */
    inner class PanaChipAdapter(private val panas: List<String>, private val onRemove: (String) -> Unit) : RecyclerView.Adapter<PanaChipAdapter.ChipViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
            return ChipViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_pana_chip, parent, false))
        }
        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) { holder.bind(panas[position]) }
        override fun getItemCount() = panas.size
        inner class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvPanaNumber: TextView = itemView.findViewById(R.id.tvPanaNumber)
            private val btnRemove: ImageView = itemView.findViewById(R.id.btnRemove)
            /**
             * The callback carries the pana string rather than the position, so it removes the
             * right chip even after the list has been sorted.
             */
            fun bind(pana: String) { tvPanaNumber.text = pana; btnRemove.setOnClickListener { onRemove(pana) } }
        }
    }

    /**
     * A successful HTTP response counts as success unless its map body has "success" set to false.
     * For example, {"success": false, "message": "X"} gives (false, "X"). A body with no map, or
     * no "message", gives a null message.
     */
    internal fun parseResult(response: Response<Any>) = if (response.isSuccessful) {
        val body = response.body()
        val success = (body as? Map<*, *>)?.get("success") as? Boolean ?: true
        val message = (body as? Map<*, *>)?.get("message") as? String
        success to message
    } else {
        // A non-2xx response always fails, with the HTTP reason phrase as the message.
        false to "Failed: ${response.raw().message()}"
    }

}
