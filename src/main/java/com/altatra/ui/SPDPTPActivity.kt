/*
 * Lets the user build a list of three-digit panas for one digit from fixed SP, DP and TP lookup
 * tables, set points per pana and submit the bids for the Open or Close session. onCreate reads
 * the game and session times from the intent, settles which sessions are still open, then binds
 * views, wires listeners and starts the session countdown. selectedPanas is shared by the fetch,
 * remove and clear paths and by the chip adapter, which holds the same list, so each change is
 * followed by notifyDataSetChanged and updateDisplay. Submitting rechecks the session deadline,
 * then hands a copy of the list to an IO coroutine.
 */
package com.altatra.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.update.PrefManager
import com.altatra.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import retrofit2.Response

/**
 * The lateinit views are filled by initViews, so any method touching them must run after it. The
 * internal members can be reached from elsewhere in the module.
 */
class SPDPTPActivity : BaseLocaleActivity() {

    private lateinit var prefManager: PrefManager
    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    internal lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView

    // Game type checkboxes
    private lateinit var cbSinglePana: CheckBox
    private lateinit var cbDoublePana: CheckBox
    private lateinit var cbTriplePana: CheckBox

    // Digit input and fetch panas button
    private lateinit var etDigit: EditText
    private lateinit var btnFetchPanas: Button

    private lateinit var btnClearAll: TextView
    private lateinit var rvPanas: RecyclerView
    private lateinit var tvEmptyPanas: TextView
    private lateinit var tvPanaCount: TextView
    private lateinit var tvPanaBreakdown: TextView
    private lateinit var etPoints: EditText
    private lateinit var tvTotalPreview: TextView
    internal lateinit var tvBalance: TextView
    private lateinit var tvTotalPanas: TextView
    private lateinit var tvTotalPoints: TextView
    internal lateinit var btnSubmit: Button

    /**
     * The single source of selected panas: the chip adapter receives this same list object, so
     * adding, removing or clearing here is what the grid shows once notifyDataSetChanged is
     * called.
     */
    internal val selectedPanas = mutableListOf<PanaWithType>()
    private lateinit var panaAdapter: PanaChipAdapter

    private var gameId: Int = 0
    internal var gameName: String = ""
    private var gameType: String = ""
    private var openTime: String = ""
    private var closeTime: String = ""
    private var isStarline: Boolean = false

    /**
     * Holds "Open" or "Close"; timer, used-digit lookup, button styling and the submit check all
     * branch on this exact string.
     */
    internal var selectedSession: String = "Open"
    internal var isOpenSessionAvailable: Boolean = true
    internal var isCloseSessionAvailable: Boolean = true
    internal var currentBalance: Double = 0.0
    private var countDownTimer: CountDownTimer? = null
    /**
     * Digits already used on the server for each session, merged with the local SP digits when
     * counting SP digits; empty until set from outside this class.
     */
    internal var serverUsedOpenDigits: Set<String> = mutableSetOf()
    internal var serverUsedCloseDigits: Set<String> = mutableSetOf()

    // ==========================================
    // PANA DATABASE
    // ==========================================

    // Single Pana (SP) — maps digit (0-9) to its 12 single panas
    companion object {

        // Keyed by the last digit of a pana's digit sum, as with "128": 1+2+8 = 11, giving key 1,
        // the same rule getUsedSPDigitsForSession applies.
        val SINGLE_PANA_MAP = mapOf(
            1 to listOf("128","137","146","236","245","290","380","470","489","560","579","678"),
            2 to listOf("129","138","147","156","237","246","345","390","480","570","589","679"),
            3 to listOf("120","139","148","157","238","247","256","346","490","580","670","689"),
            4 to listOf("130","149","158","167","239","248","257","347","356","590","680","789"),
            5 to listOf("140","159","168","230","249","258","267","348","357","456","690","780"),
            6 to listOf("123","150","169","178","240","259","268","349","358","367","457","790"),
            7 to listOf("124","160","179","250","269","278","340","359","368","458","467","890"),
            8 to listOf("125","134","170","189","260","279","350","369","378","459","468","567"),
            9 to listOf("126","135","180","234","270","289","360","379","450","469","478","568"),
            0 to listOf("127","136","145","190","235","280","370","389","460","479","569","578")
        )

        // Double Pana (DP)
        val DOUBLE_PANA_MAP = mapOf(
            1 to listOf("100","119","155","227","335","344","399","588","669"),
            2 to listOf("110","200","228","255","336","499","660","688","778"),
            3 to listOf("166","229","300","337","355","445","599","779","788"),
            4 to listOf("112","220","266","338","400","446","455","699","770"),
            5 to listOf("113","122","177","339","366","447","500","799","889"),
            6 to listOf("114","600","277","330","448","466","556","880","899"),
            7 to listOf("115","133","188","223","377","449","557","566","700"),
            8 to listOf("116","224","233","288","440","477","558","800","990"),
            9 to listOf("117","144","199","225","388","559","577","667","900"),
            0 to listOf("118","226","244","299","334","488","550","668","677")
        )

        // Triple Pana (TP)
        val TRIPLE_PANA_MAP = mapOf(
            0 to listOf("000"),
            1 to listOf("777"),
            2 to listOf("444"),
            3 to listOf("111"),
            4 to listOf("888"),
            5 to listOf("555"),
            6 to listOf("222"),
            7 to listOf("999"),
            8 to listOf("666"),
            9 to listOf("333")
        )
    }

    // ==========================================
    // LIFECYCLE
    // ==========================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sp_dp_tp)

        prefManager = PrefManager(this)

        // Missing extras fall back to defaults; empty open or close times parse to null later, so
        // checkSessionAvailability leaves that session's flag untouched.
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "SP DP TP"
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)

        val closeSessionOnly = intent.getBooleanExtra("close_session_only", false)
        // Starline bids on Open only: the next block disables Close.
        if (closeSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }

        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // This runs before initViews so that selectedSession is settled before
        // updateSessionButtons first paints the buttons. It only ever clears the availability
        // flags, so a flag already cleared by an intent extra stays cleared. With both sessions
        // past their time the market is closed and the screen finishes.
        if (!checkSessionAvailability()) { showToast(getString(R.string.market_fully_closed)); finish(); return }

        // Setup order matters: views must be bound before the adapter, listeners and watcher use
        // them, and the adapter must exist before updateDisplay or clearSelection call
        // notifyDataSetChanged.
        initViews()
        setupRecyclerView()
        setupClickListeners()
        setupPointsWatcher()
        startCountdown()
        fetchUsedDigitsFromServer()
        updateDisplay()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the running countdown so it does not keep ticking against this finished activity.
        countDownTimer?.cancel()
    }

    // ==========================================
    // SETUP
    // ==========================================

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)

        // Game type checkboxes
        cbSinglePana = findViewById(R.id.cbSinglePana)
        cbDoublePana = findViewById(R.id.cbDoublePana)
        cbTriplePana = findViewById(R.id.cbTriplePana)

        // Digit input and fetch button
        etDigit = findViewById(R.id.etDigit)
        btnFetchPanas = findViewById(R.id.btnFetchPanas)

        btnClearAll = findViewById(R.id.btnClearAll)
        rvPanas = findViewById(R.id.rvPanas)
        tvEmptyPanas = findViewById(R.id.tvEmptyPanas)
        tvPanaCount = findViewById(R.id.tvPanaCount)
        tvPanaBreakdown = findViewById(R.id.tvPanaBreakdown)
        etPoints = findViewById(R.id.etPoints)
        tvTotalPreview = findViewById(R.id.tvTotalPreview)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalPanas = findViewById(R.id.tvTotalPanas)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Launches the balance load before the header text is set; it runs on a background
        // coroutine, so the labels below do not wait on it.
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_spdp)

        // Uses the device locale, so the month abbreviation follows the user's language.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())

        // First paint of the session buttons, relying on selectedSession and the availability
        // flags already settled in onCreate.
        updateSessionButtons()
    }

    private fun fetchBalance() {
        // Without a stored mobile number, nothing is launched and the balance label keeps whatever
        // it already shows.
        val mobile = prefManager.getMobile()?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // Calls a two-argument fetchBalance with this activity and the trimmed number, not
            // this no-argument member.
            fetchBalance(this@SPDPTPActivity, mobile)
        }
    }

    private fun setupRecyclerView() {
        // Passes selectedPanas itself rather than a copy, and routes each chip's remove tap to
        // removePana.
        panaAdapter = PanaChipAdapter(selectedPanas) { pana ->
            removePana(pana)
        }
        // Six chips per row in the grid.
        rvPanas.layoutManager = GridLayoutManager(this, 6)
        rvPanas.adapter = panaAdapter
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        btnOpenSession.setOnClickListener {
            if (isOpenSessionAvailable) {
                selectedSession = "Open"
                // Switching session empties the selection so picks made under one session are not
                // carried to the other; the display and countdown then follow the new session.
                clearSelection()
                updateSessionButtons()
                updateDisplay()
                updateTimer()
            } else {
                // A session that is past its time stays unselectable and only reports its closing
                // time.
                showToast(getString(R.string.session_open_closed_fmt, openTime))
            }
        }

        btnCloseSession.setOnClickListener {
            if (isCloseSessionAvailable) {
                selectedSession = "Close"
                clearSelection()
                updateSessionButtons()
                updateDisplay()
                updateTimer()
            } else {
                showToast(getString(R.string.session_close_closed_fmt, closeTime))
            }
        }

        // Fetch Panas button — fetches panas based on selected game types and digit
        btnFetchPanas.setOnClickListener { fetchPanas() }

        btnClearAll.setOnClickListener { clearSelection() }

        btnSubmit.setOnClickListener { submitBids() }
    }

    // ==========================================
    // FETCH PANAS
    // ==========================================

    private fun fetchPanas() {
        // Validation order: empty input, then non-numeric or out-of-range input, then no checked
        // type; each failure shows a toast and changes nothing.
        val digitStr = etDigit.text.toString().trim()
        if (digitStr.isEmpty()) {
            showToast("Please enter a digit (0-9)")
            return
        }

        val digit = digitStr.toIntOrNull()
        if (digit == null || digit < 0 || digit > 9) {
            showToast("Please enter a valid digit (0-9)")
            return
        }

        if (!cbSinglePana.isChecked && !cbDoublePana.isChecked && !cbTriplePana.isChecked) {
            showToast("Please select at least one pana type (SP, DP, or TP)")
            return
        }

        // Counts only newly added panas, so the closing toast can tell a fresh fetch from a
        // repeat.
        var panasAddedCount = 0

        if (cbSinglePana.isChecked) {
            val singlePanas = SINGLE_PANA_MAP[digit] ?: emptyList()
            for (pana in singlePanas) {
                // Skips any pana string already in the list, whatever its type, so fetching the
                // same digit twice adds nothing. With all three types checked for digit 1 on an
                // empty list, 12 + 9 + 1 = 22 panas are added.
                if (!selectedPanas.any { it.pana == pana }) {
                    // The type code 3 is what updateDisplay counts as SP and what the chip shows
                    // as "SP"; 4 and 5 below map to DP and TP the same way.
                    selectedPanas.add(PanaWithType(pana, 3))
                    panasAddedCount++
                }
            }
        }

        if (cbDoublePana.isChecked) {
            val doublePanas = DOUBLE_PANA_MAP[digit] ?: emptyList()
            for (pana in doublePanas) {
                if (!selectedPanas.any { it.pana == pana }) {
                    selectedPanas.add(PanaWithType(pana, 4))
                    panasAddedCount++
                }
            }
        }

        if (cbTriplePana.isChecked) {
            // Triple Pana — exact 1 per digit
            val triplePanas = TRIPLE_PANA_MAP[digit] ?: emptyList()
            for (pana in triplePanas) {
                if (!selectedPanas.any { it.pana == pana }) {
                    selectedPanas.add(PanaWithType(pana, 5))
                    panasAddedCount++
                }
            }
        }

        // Sorting the three-character strings puts them in numeric order as well, for example
        // "000" before "100".
        selectedPanas.sortBy { it.pana }
        panaAdapter.notifyDataSetChanged()
        // Clears the digit field so the next digit can be typed straight away; the type checkboxes
        // keep their state.
        etDigit.text.clear()
        updateDisplay()

        if (panasAddedCount > 0) {
            showToast("$panasAddedCount panas added for digit $digit")
        } else {
            showToast("All panas for digit $digit are already added")
        }
    }

    // ==========================================
    // FETCH USED SP DIGITS FROM SERVER
    // ==========================================

    internal fun fetchUsedDigitsFromServer() {
        // Skipped when no mobile number is stored, leaving the server digit sets unchanged.
        val mobile = prefManager.getMobile()?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            fetchUsedDigitsFromServer(this@SPDPTPActivity, mobile)
        }
    }

    // ==========================================
    // SP DIGITS USED IN SESSION
    // Digit sum (mod 10) of each selected SP pana, plus the digits already used on the server
    // ==========================================

    private fun getUsedSPDigitsForSession(session: String): Set<String> {
        // Each SP pana contributes the last digit of its digit sum, for example "245" gives 11 and
        // so "1". The set merges duplicates, so two SP panas from the same digit count once.
        val localUsed = selectedPanas.filter { it.type == 3 }.map { pana ->
            pana.pana.sumOf { it.digitToInt() }.mod(10).toString()
        }.toMutableSet()
        // Server-known digits for the chosen session are added in, so the count reflects both this
        // selection and earlier bids.
        if (session == "Open") localUsed += serverUsedOpenDigits
        else localUsed += serverUsedCloseDigits
        return localUsed
    }

    // ==========================================
    // SUBMIT BIDS
    // ==========================================

    internal fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        // An HTTP failure gives false with the response message; nothing below runs.
        if (!response.isSuccessful) return Pair(false, "Failed: ${response.message()}")
        @Suppress("UNCHECKED_CAST")
        val data = response.body() as? Map<String, Any?>
        // A missing body, a body that is not a map, or a missing or non-boolean "success" all
        // count as success. A body with success false and message "x" gives (false, "x").
        val success = data?.get("success") as? Boolean ?: true
        val message = data?.get("message") as? String
        return Pair(success, message)
    }

    private fun submitBids() {
        if (selectedPanas.isEmpty()) {
            showToast("Please fetch panas first")
            return
        }

        // Blank, non-numeric, zero and negative points are all rejected with the same message.
        val points = etPoints.text.toString().trim().toIntOrNull()
        if (points == null || points <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        // isSessionStillOpen shows its own toast and may switch sessions, so this only stops the
        // submit.
        if (!isSessionStillOpen(selectedSession)) return

        val mobile = prefManager.getMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // Computed as Long so a large pana count times points cannot overflow Int; 22 panas at 10
        // points gives 220.
        val totalAmount = selectedPanas.size.toLong() * points

        // The button is disabled and relabelled before launching to block a second tap while the
        // request is in flight; this method does not re-enable it.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        // The loop sends this copy, so chip removals or a clear during the submit don't change the
        // list it walks.
        val panas = selectedPanas.toList()
        CoroutineScope(Dispatchers.IO).launch {
            // Calls the four-argument submitBids, not this no-argument member, on an IO coroutine.
            submitBids(mobile, totalAmount, points, panas)
        }
    }

    // ==========================================
    // DISPLAY UPDATES
    // ==========================================

    internal fun updateDisplay() {
        // Recomputed in full from selectedPanas and the points field each time, so it can be
        // called after any change without extra state.
        val panaCount = selectedPanas.size

        if (panaCount == 0) {
            tvEmptyPanas.visibility = View.VISIBLE
            rvPanas.visibility = View.GONE
        } else {
            tvEmptyPanas.visibility = View.GONE
            rvPanas.visibility = View.VISIBLE
        }

        // Count pana types
        val spCount = selectedPanas.count { it.type == 3 }
        val dpCount = selectedPanas.count { it.type == 4 }
        val tpCount = selectedPanas.count { it.type == 5 }
        // Includes the server digits for the current session, so this can be non-zero with no SP
        // pana selected.
        val uniqueSPCount = getUsedSPDigitsForSession(selectedSession).size

        tvPanaCount.text = "$panaCount Panas"
        tvPanaBreakdown.text = "SP: $spCount | DP: $dpCount | TP: $tpCount | SP Digits: $uniqueSPCount"
        tvTotalPanas.text = panaCount.toString()

        val pointsStr = etPoints.text.toString()
        // Non-numeric or empty points are treated as 0, so the preview shows a total of 0 instead
        // of failing. 22 panas at 10 points show "22 Panas x ₹10 = ₹220".
        val points = pointsStr.toIntOrNull() ?: 0
        val total = panaCount * points
        tvTotalPreview.text = "$panaCount Panas x ₹$points = ₹$total"
        tvTotalPoints.text = "₹$total"

        // The total text takes a fixed warning color when it exceeds the last known balance, and
        // the theme color otherwise.
        if (total.toDouble() > currentBalance) {
            tvTotalPoints.setTextColor(0xFFF44336.toInt())
        } else {
            tvTotalPoints.setTextColor(ResourcesCompat.getColor(resources, R.color.blackPrimary, null))
        }
    }

    /**
     * Used by Clear All and by session switching; the adapter shares the list, so clearing here
     * also empties the grid after the notify.
     */
    private fun clearSelection() {
        selectedPanas.clear()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    // ==========================================
    // TIMER & SESSION
    // ==========================================

    internal fun updateSessionButtons() {
        // The selected session gets the selected drawable and white text, and the other gets the
        // unselected drawable.
        if (selectedSession == "Open") {
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnOpenSession.setTextColor(0xFFFFFFFF.toInt())
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnCloseSession.setTextColor(0xFF666666.toInt())
        } else {
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnCloseSession.setTextColor(0xFFFFFFFF.toInt())
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnOpenSession.setTextColor(0xFF666666.toInt())
        }

        // Only dims an unavailable session; no branch here sets alpha back up.
        if (!isOpenSessionAvailable) btnOpenSession.alpha = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f
    }

    private fun startCountdown() { updateTimer() }

    internal fun updateTimer() {
        // Cancels any earlier timer first so that only one countdown runs after a session switch.
        countDownTimer?.cancel()

        val now = LocalTime.now()
        val targetTimeStr = if (selectedSession == "Open") openTime else closeTime
        val targetTime = parseTimeString(targetTimeStr)

        // An unparsable time or one already reached gives 0. Whole seconds are kept: from
        // 10:00:00.5 to 10:00:05 the duration is 4 seconds, so 4000 ms.
        val millisUntilFinish = if (targetTime != null && now.isBefore(targetTime)) {
            Duration.between(now, targetTime).seconds.let {
                if (it > 0) it * 1000 else 0L
            }
        } else {
            0L
        }

        // With no time left, shows zeros in the error color and starts no timer.
        if (millisUntilFinish <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = SessionCountDownTimer(millisUntilFinish, this).apply { start() }
    }

    private fun checkSessionAvailability(): Boolean {
        val now = LocalTime.now()
        val openTimeLocal = parseTimeString(openTime)
        val closeTimeLocal = parseTimeString(closeTime)

        // A session counts as closed from its exact time onward (after or equal). An unparsable
        // time never clears its flag.
        if (openTimeLocal != null && (now.isAfter(openTimeLocal) || now == openTimeLocal)) isOpenSessionAvailable = false
        if (closeTimeLocal != null && (now.isAfter(closeTimeLocal) || now == closeTimeLocal)) isCloseSessionAvailable = false

        // False makes onCreate show the market-closed toast and finish.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) return false

        // When only one session remains open, it is selected even if an intent extra chose the
        // other.
        if (!isOpenSessionAvailable && isCloseSessionAvailable) selectedSession = "Close"
        else if (isOpenSessionAvailable && !isCloseSessionAvailable) selectedSession = "Open"

        return true
    }

    private fun isSessionStillOpen(session: String): Boolean {
        val now = LocalTime.now()
        val openTimeLocal = parseTimeString(openTime)
        val closeTimeLocal = parseTimeString(closeTime)

        // Uses contains rather than equality, and reads the clock again at submit time, since the
        // screen may have stayed open past the deadline.
        if (session.contains("Open") && openTimeLocal != null && (now.isAfter(openTimeLocal) || now == openTimeLocal)) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
            isOpenSessionAvailable = false
            updateSessionButtons()
            // If Close is still open, the screen moves to it but still returns false, so the user
            // must submit again on purpose.
            if (isCloseSessionAvailable) { selectedSession = "Close"; updateSessionButtons() }
            return false
        }

        // A passed Close deadline only marks Close closed; the selection is not moved back to
        // Open.
        if (session.contains("Close") && closeTimeLocal != null && (now.isAfter(closeTimeLocal) || now == closeTimeLocal)) {
            showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
            isCloseSessionAvailable = false
            updateSessionButtons()
            return false
        }

        // Reached only when the chosen session is still open, but both flags are already false;
        // the screen then shows the market-closed toast and finishes.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }

        return true
    }

    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            // Upper-casing lets lowercase "am"/"pm" match the AM/PM field in the English-locale
            // patterns.
            val cleanTime = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
            )
            // Patterns are tried in order and the first that parses wins; blank or unmatched input
            // falls through to null.
            for (formatter in formatters) {
                try { return LocalTime.parse(cleanTime, formatter) } catch (e: Exception) { continue }
            }
            null
        } catch (e: Exception) { null }
    }

    private fun setupPointsWatcher() {
        // Only afterTextChanged acts, refreshing totals and the balance warning on every edit of
        // the points field.
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateDisplay() }
        })
    }

    internal fun showToast(message: String) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    /**
     * Removes the tapped item from the shared list, then refreshes the grid and totals; the notify
     * has to follow the removal because the adapter reads the same list.
     */
    internal fun removePana(panaWithType: PanaWithType) { selectedPanas.remove(panaWithType); panaAdapter.notifyDataSetChanged(); updateDisplay() }

    // ==========================================
    // INNER CLASS - Pana Chip Adapter
    // ==========================================

    inner class PanaChipAdapter(
        private val panas: List<PanaWithType>,
        private val onRemove: (PanaWithType) -> Unit
    ) : RecyclerView.Adapter<PanaChipAdapter.ChipViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
            val view = android.view.LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sp_dp_tp_chip, parent, false)
            return ChipViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
            holder.bind(panas[position])
        }

        override fun getItemCount(): Int = panas.size

        inner class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvPanaNumber: TextView = itemView.findViewById(R.id.tvPanaNumber)
            private val tvPanaType: TextView = itemView.findViewById(R.id.tvPanaType)
            private val btnRemove: android.widget.ImageView = itemView.findViewById(R.id.btnRemove)

            fun bind(panaWithType: PanaWithType) {
                tvPanaNumber.text = panaWithType.pana

                // Type codes outside 3, 4 and 5 get an empty label and, below, a neutral grey
                // tint.
                val typeName = when (panaWithType.type) {
                    3 -> "SP"
                    4 -> "DP"
                    5 -> "TP"
                    else -> ""
                }
                tvPanaType.text = typeName

                val bgColor = when (panaWithType.type) {
                    3 -> 0xFFFF9800.toInt()
                    4 -> 0xFF2196F3.toInt()
                    5 -> 0xFF4CAF50.toInt()
                    else -> 0xFF666666.toInt()
                }
                // Tints the chip's background drawable by type so SP, DP and TP chips look
                // different.
                itemView.background.setTint(bgColor)

                // The listener is replaced on every bind, so a recycled chip removes the pana it
                // is currently showing.
                btnRemove.setOnClickListener { onRemove(panaWithType) }
            }
        }
    }
}
