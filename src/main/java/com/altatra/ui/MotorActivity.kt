/*
 * Builds pana bids from typed digits: four to six digits are expanded into every sorted
 * three-digit combination, and those found in the chosen pana set become checkable chips. The
 * checked chips are added as bids for the current session, all at one points value. The session
 * choice, its countdown and every session check parse the open and close times from the intent
 * with parseTimeString, and a reached time turns that session's availability flag off. When both
 * flags are off, the screen finishes. The bid list is shared with the adapter, so each change is
 * followed by an adapter notification and updateDisplay. Submitting re-checks sessions and the
 * server balance, then posts the bids one request at a time on an IO coroutine, and every UI
 * change goes back to the main thread.
 */
package com.altatra.ui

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
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.altatra.R
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.update.PrefManager
import retrofit2.Response
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Reads its settings once from intent extras in onCreate. After that, the session buttons, the
 * countdown and the session checks change selectedSession and the availability flags. Nothing in
 * this class sets an availability flag back to true.
 */
class MotorActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    private lateinit var tvGeneratedLabel: TextView
    lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDigitsInfo: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var etDigits: EditText
    private lateinit var chipGroupPanas: ChipGroup
    private lateinit var tvNoPanas: TextView
    private lateinit var etPoints: EditText
    private lateinit var btnAddAll: Button
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    lateinit var btnSubmit: Button

    private lateinit var prefManager: PrefManager

    private lateinit var bidsAdapter: MotorBidsAdapter

    private var gameId: Int = 0
    private var isStarline: Boolean = false
    private var countDownTimer: CountDownTimer? = null

    // Active session
    var selectedSession: String = "Open"

    /**
     * This same list instance is handed to MotorBidsAdapter, so adding or removing here changes
     * what the adapter shows. Each change must be followed by a notify call and updateDisplay.
     */
    val bids = mutableListOf<MotorBid>()
    /**
     * Holds the panas whose chips are checked. Both sets are cleared together and only chip panas
     * are added, so it is always a subset of generatedPanas. As a linked set it keeps insertion
     * order, so bids are added in the order the chips were checked.
     */
    private val selectedPanas = mutableSetOf<String>()
    /**
     * Holds all valid panas for the current digits, sorted, and is rebuilt on every text change.
     */
    private val generatedPanas = mutableListOf<String>()

    /**
     * Stays 0.0 until fetchBalance succeeds. Since updateDisplay compares the bid total against
     * it, any bid total shows in the alternate color before then.
     */
    var currentBalance: Double = 0.0
    var gameName: String = ""
    private var gameType: String = ""
    var gtype: Int = 3  // 3 = Single Pana, otherwise Double Pana
    /**
     * This field and closeTime hold raw time text, parsed again on each use. An empty or
     * unparseable value means that session is never marked closed by time, though its timer shows
     * 00:00:00.
     */
    private var openTime: String = ""
    private var closeTime: String = ""

    // Session availability
    var isOpenSessionAvailable: Boolean = true
    var isCloseSessionAvailable: Boolean = true

    // Valid panas based on game type
    private lateinit var validPanas: Set<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_motor)

        prefManager = PrefManager(this)
        // Defaults apply when an extra is missing: game id 0, name KALYAN, type SP Motor, gtype 3
        // (Single), empty times and not starline.
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "SP Motor"
        gtype = intent.getIntExtra("gtype", 3)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)

        // Load valid panas based on game type
        validPanas = if (gtype == 3) PannaActivity.ALL_SINGLE_PANAS else PannaActivity.ALL_DOUBLE_PANAS

        // Handle close_session_only flag
        val closeSessionOnly = intent.getBooleanExtra("close_session_only", false)

        // These three blocks run in order and each may overwrite selectedSession. When both extras
        // are true, the last block runs last and leaves "Close" selected. is_starline alone clears
        // Close only.
        if (closeSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }

        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        if (closeSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }

        // Runs before initViews, so when both sessions are already past, the activity finishes
        // without binding any view or starting a timer. Otherwise it may move selectedSession to
        // the only session still open. The calls after it need the views bound first.
        if (!checkSessionAvailability()) { showToast(getString(R.string.market_fully_closed)); finish(); return }
        initViews()
        setupClickListeners()
        setupRecyclerView()
        setupDigitsWatcher()
        startCountdown()
        updateDisplay()
    }

    /**
     * A session counts as closed from its exact time onward. Example: open 10:00, close 12:00 and
     * now 11:00 turns Open off and leaves Close on, so selectedSession becomes Close. It returns
     * false only when both flags end up off, counting flags already cleared by the intent extras.
     */
    private fun checkSessionAvailability(): Boolean {
        val now = LocalTime.now()
        val openTimeObj = parseTimeString(openTime)
        val closeTimeObj = parseTimeString(closeTime)

        if (openTimeObj != null && !now.isBefore(openTimeObj)) isOpenSessionAvailable = false
        if (closeTimeObj != null && !now.isBefore(closeTimeObj)) isCloseSessionAvailable = false

        if (!isOpenSessionAvailable && !isCloseSessionAvailable) return false
        if (!isOpenSessionAvailable && isCloseSessionAvailable) selectedSession = "Close"
        else if (isOpenSessionAvailable && !isCloseSessionAvailable) selectedSession = "Open"
        return true
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)
        etDigits = findViewById(R.id.etDigits)
        tvDigitsInfo = findViewById(R.id.tvDigitsInfo)
        tvGeneratedLabel = findViewById(R.id.tvGeneratedLabel)
        chipGroupPanas = findViewById(R.id.chipGroupPanas)
        tvNoPanas = findViewById(R.id.tvNoPanas)
        etPoints = findViewById(R.id.etPoints)
        btnAddAll = findViewById(R.id.btnAddAll)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        tvGameName.text = "$gameName - $gameType"

        // Update UI based on game type
        val panaKind = if (gtype == 3) "Single" else "Double"
        tvGameType.text = "Enter 4-6 digits to generate $panaKind Panas"
        tvDigitsInfo.text = "Enter 4-6 digits (e.g., 1234 or 123456)"

        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())

        // updateSessionButtons needs the buttons bound above. fetchBalance starts the async load
        // that later fills tvBalance.
        updateSessionButtons()
        fetchBalance()
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        // A session whose flag is off is refused with a toast naming its time. Otherwise selecting
        // it restarts the countdown toward that session's time; both buttons follow this rule.
        btnOpenSession.setOnClickListener {
            if (!isOpenSessionAvailable) {
                showToast(getString(R.string.session_open_closed_fmt, openTime))
                return@setOnClickListener
            }
            selectedSession = "Open"
            updateSessionButtons()
            updateTimer()
        }

        btnCloseSession.setOnClickListener {
            if (!isCloseSessionAvailable) {
                showToast(getString(R.string.session_close_closed_fmt, closeTime))
                return@setOnClickListener
            }
            selectedSession = "Close"
            updateSessionButtons()
            updateTimer()
        }

        btnAddAll.setOnClickListener { addSelectedBids() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun setupDigitsWatcher() {
        etDigits.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on every edit, including programmatic clears, so the chips always match the
            // current text.
            override fun afterTextChanged(s: Editable?) {
                generatePanaCombinations(s?.toString() ?: "")
            }
        })
    }

    /**
     * Generate all valid Pana combinations from the input digits
     */
    private fun generatePanaCombinations(digits: String) {
        // Clearing first means every exit below, valid or not, leaves no chips or selection from
        // earlier input.
        generatedPanas.clear()
        selectedPanas.clear()
        chipGroupPanas.removeAllViews()

        // Validate digits
        if (digits.length < 4) {
            tvGeneratedLabel.visibility = View.GONE
            chipGroupPanas.visibility = View.GONE
            tvNoPanas.visibility = View.VISIBLE
            tvNoPanas.text = "Enter at least 4 digits"
            btnAddAll.isEnabled = false
            return
        }

        if (digits.length > 6) {
            tvGeneratedLabel.visibility = View.GONE
            chipGroupPanas.visibility = View.GONE
            tvNoPanas.visibility = View.VISIBLE
            tvNoPanas.text = "Maximum 6 digits allowed"
            btnAddAll.isEnabled = false
            return
        }

        // Runs after the length tests, so "12a4" reports only digits allowed, while "12a" reports
        // the minimum-length message first.
        if (!digits.all { it.isDigit() }) {
            tvGeneratedLabel.visibility = View.GONE
            chipGroupPanas.visibility = View.GONE
            tvNoPanas.visibility = View.VISIBLE
            tvNoPanas.text = "Only digits allowed"
            btnAddAll.isEnabled = false
            return
        }

        // Generate all combinations of 3-digit numbers from the entered digits
        val digitList = digits.toList()
        val combinations = mutableSetOf<String>()

        // Generate all possible 3-digit combinations (with repetition allowed)
        for (d1 in digitList) {
            // The three loops visit length³ ordered triples: 64 for four digits, 216 for six.
            // Repeated input digits only produce more of the same triples.
            for (d2 in digitList) {
                for (d3 in digitList) {
                    // Sorting makes digit order irrelevant, so "4213" yields "124" from (4,2,1)
                    // and from (1,2,4) alike. The set keeps one copy. Four distinct digits give 20
                    // distinct combos; six give 56. 0 sorts after 9, as the pana tables write
                    // it ("120").
                    val combo = listOf(d1, d2, d3).sortedBy { if (it == '0') 10 else it.digitToInt() }.joinToString("")
                    combinations.add(combo)
                }
            }
        }

        // Filter only valid Panas based on game type
        val validGeneratedPanas = combinations.filter { it in validPanas }.sorted()

        // The filtered list is sorted as strings, so the chips run in plain string order, e.g.
        // "120", "123", "130", even though each pana puts 0 last.
        generatedPanas.addAll(validGeneratedPanas)

        val panaKind = if (gtype == 3) "Single" else "Double"

        if (generatedPanas.isEmpty()) {
            tvGeneratedLabel.visibility = View.GONE
            chipGroupPanas.visibility = View.GONE
            tvNoPanas.visibility = View.VISIBLE
            tvNoPanas.text = "No valid $panaKind Panas found from these digits"
            btnAddAll.isEnabled = false
            return
        }

        // Show generated Panas
        tvGeneratedLabel.visibility = View.VISIBLE
        tvGeneratedLabel.text = "${generatedPanas.size} Valid $panaKind Panas Found (tap to select):"
        chipGroupPanas.visibility = View.VISIBLE
        tvNoPanas.visibility = View.GONE
        btnAddAll.isEnabled = true

        // Add chips
        for (pana in generatedPanas) {
            val chip = Chip(this).apply {
                text = pana
                isCheckable = true
                // isChecked is set inside apply before the listener is attached, so that listener
                // doesn't fire for the initial check. The add after addView puts each pana into
                // selectedPanas directly instead.
                isChecked = true  // Default selected

                // Color based on game type
                if (gtype == 3) {
                    setChipBackgroundColorResource(R.color.chip_sp_motor_bg)
                    setTextColor(ResourcesCompat.getColor(resources, R.color.blackPrimary, null))
                } else {
                    setChipBackgroundColorResource(R.color.chip_dp_motor_bg)
                    setTextColor(ResourcesCompat.getColor(resources, R.color.blackPrimary, null))
                }

                // Unchecking removes the pana; rechecking appends it again, moving it to the end
                // of the set's order. The button label and enabled state follow the new count.
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        selectedPanas.add(pana)
                    } else {
                        selectedPanas.remove(pana)
                    }
                    updateAddButtonText()
                }
            }
            chipGroupPanas.addView(chip)
            selectedPanas.add(pana)  // Auto-select all
        }

        updateAddButtonText()
    }

    /**
     * For example, three checked chips give "ADD 3 PANAS". With none checked, the button is
     * disabled.
     */
    private fun updateAddButtonText() {
        if (selectedPanas.isEmpty()) {
            btnAddAll.text = "Select Panas"
            btnAddAll.isEnabled = false
        } else {
            btnAddAll.text = "ADD ${selectedPanas.size} PANAS"
            btnAddAll.isEnabled = true
        }
    }

    private fun addSelectedBids() {
        // isSessionStillOpen may switch selectedSession to Close while returning false. In that
        // case nothing is added on this press, and the user presses again to add to the new
        // session.
        if (!isSessionStillOpen(selectedSession)) return

        if (selectedPanas.isEmpty()) {
            showToast("Please select at least one Pana")
            return
        }

        val points = etPoints.text.toString()
        // toIntOrNull rejects text that isn't a whole number or that exceeds the Int range before
        // toInt runs, e.g. "abc" or "99999999999". "0" and negatives fail the last test.
        if (points.isEmpty() || points.toIntOrNull() == null || points.toInt() <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        val pointsInt = points.toInt()
        val bidsBefore = bids.size

        for (pana in selectedPanas) {
            // A pana already bid in the same session is skipped and keeps its earlier points,
            // while the same pana may still be bid once in each session. Example: 124 at 10 in
            // Open, then 124 at 50 in Open, adds nothing.
            val isDuplicate = bids.any { it.pana == pana && it.session == selectedSession }
            if (!isDuplicate) {
                // The id joins the current time in milliseconds with the pana, so panas added in
                // one loop still get distinct ids. deleteBid finds bids by this id.
                bids.add(
                    MotorBid(
                        id = System.currentTimeMillis().toString() + pana,
                        pana = pana,
                        points = pointsInt,
                        session = selectedSession
                    )
                )
            }
        }

        // The adapter holds this same list, so one full refresh covers however many bids were
        // appended.
        bidsAdapter.notifyDataSetChanged()

        // Only the bids appended above; duplicates skipped there don't count
        val addedCount = bids.size - bidsBefore

        // Clear inputs
        etDigits.text.clear()
        // Clearing etDigits above runs the digits watcher, which empties selectedPanas and the
        // chips.
        etPoints.text.clear()
        // Auto-cleared via digits watcher

        updateDisplay()
        // For example, 4 selected panas with 1 already bid in this session reports 3 bids added.
        // It reports 0 when all were present.
        showToast("${addedCount} bids added!")
    }

    /**
     * Called after every change to bids or to currentBalance. Example: bids of 10 and 25 show a
     * count of 2 and ₹35. With a balance of 30 the total switches to the alternate color, while a
     * total equal to the balance keeps the normal color.
     */
    private fun updateDisplay() {
        tvEmptyBids.visibility = if (bids.isEmpty()) View.VISIBLE else View.GONE
        rvBids.visibility = if (bids.isEmpty()) View.GONE else View.VISIBLE

        tvTotalBids.text = bids.size.toString()

        val totalPoints = bids.sumOf { it.points }
        tvTotalPoints.text = "₹$totalPoints"

        val totalAmount = totalPoints.toDouble()
        if (totalAmount > currentBalance) {
            tvTotalPoints.setTextColor(0xFFF44336.toInt())
        } else {
            tvTotalPoints.setTextColor(ResourcesCompat.getColor(resources, R.color.blackPrimary, null))
        }
    }

    /**
     * The colors follow selectedSession only. Alpha is lowered for an unavailable session, and
     * this method never sets it back to 1.
     */
    fun updateSessionButtons() {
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

        if (!isOpenSessionAvailable) btnOpenSession.alpha = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f
    }

    /**
     * Cancelling first keeps at most one timer running across session switches. Duration.seconds
     * drops the fractional second: with open 11:30 and now 10:00:00.4, the timer starts at
     * 5,400,000 ms and first shows about 01:30:00. A missing, unparseable or already reached time
     * shows 00:00:00 in the error color and starts no timer, so the switch in onFinish never runs
     * for it.
     */
    fun updateTimer() {
        countDownTimer?.cancel()
        val now = LocalTime.now()
        val sessionTimeStr = if (selectedSession == "Open") openTime else closeTime
        val sessionTime = parseTimeString(sessionTimeStr)

        val timeMillis = if (sessionTime != null && now.isBefore(sessionTime)) {
            Duration.between(now, sessionTime).seconds * 1000
        } else 0L

        if (timeMillis <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : CountDownTimer(timeMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                val hours = seconds / 3600
                val minutes = (seconds % 3600) / 60
                val secs = seconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, secs)
                // The last 300 seconds, under five minutes, are shown in the error color.
                tvTimer.setTextColor(ContextCompat.getColor(this@MotorActivity, if (seconds < 300) R.color.error else R.color.primary))
            }

            // When Open runs out, it marks Open unavailable. If Close is still available, it
            // switches to Close and starts Close's countdown through updateTimer; otherwise, or
            // when Close runs out, the screen finishes. The flags change here at expiry without
            // reparsing the times.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@MotorActivity, R.color.error))
                if (selectedSession == "Open") {
                    isOpenSessionAvailable = false
                    if (isCloseSessionAvailable) {
                        selectedSession = "Close"
                        updateSessionButtons()
                        updateTimer()
                        showToast(getString(R.string.session_open_switched))
                    } else {
                        showToast(getString(R.string.market_fully_closed))
                        finish()
                    }
                } else {
                    isCloseSessionAvailable = false
                    showToast("Close session closed! Market is now fully closed.")
                    finish()
                }
            }
        }.start()
    }

    /**
     * The adapter gets the activity's own bids list, and deleteBid serves as the row delete
     * callback.
     */
    private fun setupRecyclerView() {
        bidsAdapter = MotorBidsAdapter(bids) { bidId -> deleteBid(bidId) }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    // Session validation

    private fun isSessionStillOpen(session: String): Boolean {
        // Re-checks the clock at call time, since flags set earlier can be out of date. Matching
        // uses contains, so any session text holding "Open" or "Close" is checked. A passed Open
        // time clears Open and moves the selection to Close if Close is available; a passed Close
        // time clears Close. Either case shows a toast and returns false. When both flags are off,
        // it finishes the activity even if the given session's time is not yet reached.
        val now = LocalTime.now()
        val openTimeObj = parseTimeString(openTime)
        val closeTimeObj = parseTimeString(closeTime)

        if (session.contains("Open")) {
            if (openTimeObj != null && !now.isBefore(openTimeObj)) {
                showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
                isOpenSessionAvailable = false
                updateSessionButtons()
                if (isCloseSessionAvailable) {
                    selectedSession = "Close"
                    updateSessionButtons()
                }
                return false
            }
        }

        if (session.contains("Close")) {
            if (closeTimeObj != null && !now.isBefore(closeTimeObj)) {
                showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
                isCloseSessionAvailable = false
                updateSessionButtons()
                return false
            }
        }

        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }
        return true
    }

    /**
     * Input is trimmed and uppercased, so "9:05 pm" matches "h:mm a" and parses as 21:05, while
     * "21:05" fails both 12-hour patterns and parses with "H:mm". Patterns are tried in order and
     * the first success wins. Empty or unmatched text returns null, which callers treat as no
     * closing time.
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            val cleanTime = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
            )
            for (formatter in formatters) {
                try {
                    return LocalTime.parse(cleanTime, formatter)
                } catch (e: Exception) { }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Looks up the bid by id rather than by adapter position, so a row bound before earlier
     * deletions still removes the right bid. An id that isn't found, e.g. after a submit already
     * removed that bid, does nothing.
     */
    private fun deleteBid(bidId: String) {
        val index = bids.indexOfFirst { it.id == bidId }
        if (index != -1) {
            bids.removeAt(index)
            bidsAdapter.notifyItemRemoved(index)
            updateDisplay()
            showToast(getString(R.string.bid_removed))
        }
    }

    /**
     * Back closes the screen directly.
     */
    override fun onBackPressed() {
        finish()
    }

    // =========================
    // FETCH BALANCE
    // =========================
    private fun fetchBalance() {

        // Without a stored mobile, it returns silently and the balance stays 0.0. Commas are
        // stripped before parsing, so "1,250" becomes 1250.0 and shows as ₹1250, and an
        // unparseable balance becomes 0.0. An unsuccessful response changes nothing; only a thrown
        // exception shows the network-error toast.
        val mobile = prefManager.getMobile()?.trim() ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success) {
                        currentBalance = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        // Views are touched only on the main thread, so the label and totals are
                        // updated after switching from IO.
                        withContext(Dispatchers.Main) {
                            tvBalance.text = "₹${String.format("%.0f", currentBalance)}"
                            updateDisplay()
                        }
                    }
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) { showToast(getString(R.string.toast_network_error)) }
            }
        }
    }

    // =========================
    // PLACE BID
    // =========================
    fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        // A non-2xx response gives false with its code, e.g. (false, "Failed: 500"). Otherwise the
        // body is read as a map: if it is not a map or has no boolean success, success defaults to
        // true, and message stays null unless the map holds a string.
        if (!response.isSuccessful) return Pair(false, "Failed: ${response.code()}")
        val body = response.body() as? Map<String, Any?>
        val success = body?.get("success") as? Boolean ?: true
        val message = body?.get("message") as? String
        return Pair(success, message)
    }

    /**
     * Runs the local checks on the main thread, then the balance check and the per-bid requests on
     * an IO coroutine. The submit button stays disabled from the start of the network work until a
     * result or an error re-enables it.
     */
    private fun submitBids() {

        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }

        // Any bid whose session has passed stops the whole submit. isSessionStillOpen may already
        // have shown its own toast and switched sessions, and such bids stay until the user
        // deletes them.
        for (bid in bids) {
            if (!isSessionStillOpen(bid.session)) {
                showToast("Some bids are for closed sessions. Please remove them.")
                return
            }
        }

        val mobile = prefManager.getMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // Summed as Long so many large bids cannot overflow Int before the conversion; e.g. 3 bids
        // of 100 give 300.0.
        val totalPoints = bids.sumOf { it.points.toLong() }.toDouble()

        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        // The loop sends this copy, so deleting or adding a bid during the submit doesn't change
        // the list it walks.
        val toSend = bids.toList()
        CoroutineScope(Dispatchers.IO).launch {

            try {

                // The balance is fetched again here instead of using currentBalance. An
                // unsuccessful response leaves available at 0.0, so the submit stops with the
                // insufficient-balance message.
                val balanceRes = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))

                var available = 0.0
                if (balanceRes.isSuccessful) {
                    val body = balanceRes.body()
                    if (body != null && body.success) {
                        available = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                    }
                }

                if (available < totalPoints) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", available)}")
                    }
                    return@launch
                }

                var allSuccess = true
                var errorMsg = ""

                // One request per bid, sent in list order. The loop stops at the first failure;
                // bids sent before it are not withdrawn, but each placed bid leaves the list, so a
                // retry sends only the rest.
                for (bid in toSend) {

                    // Each request carries the session in lower case and the pana under open_panna
                    // or close_panna by session. Example: an Open bid of 124 for 10 points sends
                    // session "open", amount 10.0 and open_panna "124".
                    val params = mutableMapOf<String, Any>(
                        "mobile" to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount" to bid.points.toDouble(),
                        "session" to bid.session.lowercase()
                    )

                    val field = if (bid.session.contains("Open")) "open_panna" else "close_panna"
                    params[field] = bid.pana

                    val response = RetrofitClient.apiService.placeBid(params)
                    val (success, message) = parseResult(response)

                    if (!success) {
                        allSuccess = false
                        errorMsg = message ?: "Failed to place bid"
                        break
                    }
                    // Removal runs on the main thread because bids backs the adapter. It removes
                    // by bid object, so rows deleted in the meantime don't change which bid is
                    // removed.
                    withContext(Dispatchers.Main) { bids.remove(bid); bidsAdapter.notifyDataSetChanged(); updateDisplay() }
                }

                // On full success the screen closes. Otherwise the server's message, or a generic
                // one, is shown and the button is enabled again.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    if (allSuccess) {
                        showToast(getString(R.string.bet_placed_success))
                        finish()
                    } else {
                        showToast(errorMsg)
                    }
                }

            } catch (e: Exception) {
                // A thrown exception, such as a network failure, re-enables the button. Bids
                // placed before it have already left the list.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    /**
     * The first countdown is simply updateTimer for the session chosen in onCreate.
     */
    private fun startCountdown() { updateTimer() }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Cancelling stops further ticks and onFinish, which would otherwise update views and call
     * finish after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    /**
     * Reads the activity's bids list directly rather than a copy, so it relies on the activity's
     * notify calls after each change.
     */
    inner class MotorBidsAdapter(private val bids: List<MotorBid>, private val onDelete: (String) -> Unit) : RecyclerView.Adapter<MotorBidsAdapter.MotorBidViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MotorBidViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pana_bid, parent, false)
            return MotorBidViewHolder(view)
        }
        override fun onBindViewHolder(holder: MotorBidViewHolder, position: Int) = holder.bind(bids[position])
        override fun getItemCount(): Int = bids.size

        inner class MotorBidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvSession: TextView = itemView.findViewById(R.id.tvSession)
            private val tvPana: TextView = itemView.findViewById(R.id.tvPana)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)
            /**
             * The delete listener captures this bid's id rather than its position, and is replaced
             * on each bind when the holder is reused.
             */
            fun bind(bid: MotorBid) {
                tvSession.text = bid.session
                tvPana.text = bid.pana
                tvPoints.text = "₹${bid.points}"
                btnDelete.setOnClickListener { onDelete(bid.id) }
            }
        }
    }
}
