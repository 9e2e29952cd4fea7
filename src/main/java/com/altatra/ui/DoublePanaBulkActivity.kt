/*
 * Lets a user build a set of double pana bids by tapping digits 0 to 9, each of which adds or
 * removes that digit's panas from DOUBLE_PANA_MAP, then places one bid per pana for a chosen Open
 * or Close session. selectedDigits and selectedPanas hold the selection, and selectedPanas is also
 * the backing list of PanaChipAdapter, so every change to it is followed by notifyDataSetChanged
 * and updateDisplay. Session times come from the intent and are checked against the device clock
 * at start, by a countdown while the screen is open, and again at submit. onCreate must bind views
 * and create the adapter before any toggle, chip removal or balance reply can run. Submission
 * refetches the balance on an IO coroutine, sends the panas one after another, and hands each UI
 * update back to the main thread.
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
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.update.PrefManager
import com.altatra.R
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

class DoublePanaBulkActivity : BaseLocaleActivity() {

    // ── Views ──
    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    private lateinit var tvTimer: TextView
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
    private lateinit var tvBalance: TextView
    private lateinit var tvTotalPanas: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var btnSubmit: Button

    // ── State ──
    private var gameId: Int = 0
    private var gameName: String = ""
    private var gameType: String = ""
    /**
     * Sent as the string value of "game_type" in every bid payload; 4 is used when the intent
     * carries no "gtype" extra.
     */
    private var gtype: Int = 4
    private var openTime: String = ""
    private var closeTime: String = ""
    /**
     * Holds either "Open" or "Close"; the timer, the session buttons and the bid payload all read
     * it, and the payload sends it lowercased.
     */
    private var selectedSession: String = "Open"
    /**
     * Both availability flags start true and are only ever set to false, by the intent checks, the
     * clock checks, the countdown's onFinish and the submit-time check; nothing turns a session
     * back on.
     */
    private var isOpenSessionAvailable: Boolean = true
    private var isCloseSessionAvailable: Boolean = true
    private var isStarline: Boolean = false
    /**
     * Parsed from the wallet reply in fetchBalance and used only to color the total in
     * updateDisplay; placeBids fetches a fresh balance instead of trusting this one.
     */
    private var currentBalance: Double = 0.0
    /**
     * At most one countdown runs: updateTimer cancels the previous one before starting another,
     * and onDestroy cancels whatever is left.
     */
    private var countDownTimer: CountDownTimer? = null

    private lateinit var prefManager: PrefManager
    /**
     * Digits whose panas were added as a group; removePana drops a digit once none of its panas
     * remain in selectedPanas.
     */
    private val selectedDigits = mutableSetOf<Int>()
    /**
     * This same list instance is handed to PanaChipAdapter, so it must only be mutated on the main
     * thread and each mutation must be followed by notifyDataSetChanged. toggleDigitSelection
     * keeps it free of duplicates and sorted.
     */
    private val selectedPanas = mutableListOf<String>()

    /**
     * Filled in setupDigitGrid; updateDigitButtonStyles walks it to repaint all ten buttons after
     * every selection change.
     */
    private lateinit var digitButtons: Map<Int, TextView>
    private lateinit var panaAdapter: PanaChipAdapter

    companion object {
        /**
         * Each digit maps to its nine double panas: three digits, exactly two of them equal,
         * whose sum ends in that digit.
         */
        val DOUBLE_PANA_MAP = mapOf(
            1 to listOf("100", "119", "155", "227", "335", "344", "399", "588", "669"),
            2 to listOf("110", "200", "228", "255", "336", "499", "660", "688", "778"),
            3 to listOf("166", "229", "300", "337", "355", "445", "599", "779", "788"),
            4 to listOf("112", "220", "266", "338", "400", "446", "455", "699", "770"),
            5 to listOf("113", "122", "177", "339", "366", "447", "500", "799", "889"),
            6 to listOf("114", "600", "277", "330", "448", "466", "556", "880", "899"),
            7 to listOf("115", "133", "188", "223", "377", "449", "557", "566", "700"),
            8 to listOf("116", "224", "233", "288", "440", "477", "558", "800", "990"),
            9 to listOf("117", "144", "199", "225", "388", "559", "577", "667", "900"),
            0 to listOf("118", "226", "244", "299", "334", "488", "550", "668", "677")
        )
    }

    /**
     * Sets the layout, reads the launch extras, settles which session is bookable, and only then
     * binds views and wires listeners, so a market that is already closed finishes before any view
     * is touched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_double_pana_bulk)

        prefManager = PrefManager(this)

        // Get data from intent
        gameId = intent.getIntExtra("game_id", 0)
        // Each missing extra falls back to a default; empty open or close times parse to null
        // later, which leaves that session bookable and without a countdown.
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Double Pana Bulk"
        gtype = intent.getIntExtra("gtype", 4)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)

        // Starline bids on Open only: the second block disables Close.
        if (intent.getBooleanExtra("close_session_only", false)) {
            // If both close_session_only and is_starline are set, Open is disabled here and Close
            // below, so checkSessionAvailability sees both off and the screen closes at once.
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }
        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // Must run before initViews, because it can change selectedSession, and
        // updateSessionButtons and updateTimer read that value when they first paint.
        if (!checkSessionAvailability()) { showToast(getString(R.string.market_fully_closed)); finish(); return }
        initViews()
        setupDigitGrid()
        setupRecyclerView()
        setupClickListeners()
        setupPointsWatcher()
        startCountdown()
        updateDisplay()
    }

    /**
     * Turns off any session whose time has been reached by now, then forces selectedSession onto
     * the one left. Example: open "11:00 AM", close "1:00 PM", now 12:00 gives Open off, Close on,
     * selectedSession "Close". A time that does not parse never disables its session; when both
     * stay on, the selection from onCreate is kept.
     */
    private fun checkSessionAvailability(): Boolean {
        val now = LocalTime.now()
        val openTimeParsed = parseTimeString(openTime)
        val closeTimeParsed = parseTimeString(closeTime)

        // Reaching the exact minute counts as closed, not only passing it.
        if (openTimeParsed != null && (now.isAfter(openTimeParsed) || now == openTimeParsed)) {
            isOpenSessionAvailable = false
        }
        if (closeTimeParsed != null && (now.isAfter(closeTimeParsed) || now == closeTimeParsed)) {
            isCloseSessionAvailable = false
        }

        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            return false
        }

        if (!isOpenSessionAvailable && isCloseSessionAvailable) {
            selectedSession = "Close"
        } else if (isOpenSessionAvailable && !isCloseSessionAvailable) {
            selectedSession = "Open"
        }

        return true
    }

    /**
     * Binds every view, starts the balance request, and fills the header, date and session
     * buttons; the later setup steps rely on these lateinit views already being set.
     */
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

        // Started before the rest of setup, but its UI update goes to the main thread, so it runs
        // only after onCreate has finished and the adapter exists.
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = "Select digit to add all its Double Panas"

        // The month abbreviation follows the device's default locale.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())

        updateSessionButtons()
    }

    /**
     * Without a stored mobile number the method returns and no request is sent. A successful reply
     * with success=true updates currentBalance and repaints; an unsuccessful reply or
     * success=false changes nothing, and only a thrown exception shows the network toast.
     */
    private fun fetchBalance() {
        val mobile = prefManager.getMobile()?.trim() ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(
                    mapOf("mobile" to mobile)
                )
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success) {
                        // Thousands separators are stripped before parsing, so "1,250.50" becomes
                        // 1250.5; a missing or unparseable balance becomes 0.0.
                        currentBalance = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        withContext(Dispatchers.Main) {
                            // The label rounds to whole rupees, so 1250.5 is shown as "₹1251".
                            tvBalance.text = "₹${String.format("%.0f", currentBalance)}"
                            updateDisplay()
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showToast(getString(R.string.toast_network_error)) }
            }
        }
    }

    /**
     * Turns a bid response into a success flag and an optional server message. A non-2xx response
     * fails with the HTTP reason phrase. A 2xx body that is not a map, or has no boolean
     * "success", counts as success.
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) return Pair(false, "Failed: ${response.raw().message()}")
        val body = response.body() as? Map<String, Any>
        val success = (body?.get("success") as? Boolean) ?: true
        val msg = body?.get("message") as? String
        return Pair(success, msg)
    }

    /**
     * Maps each digit to its button so that clicks and restyling can be driven by the digit number
     * rather than by view id.
     */
    private fun setupDigitGrid() {
        digitButtons = mapOf(
            0 to findViewById<TextView>(R.id.btnDigit0),
            1 to findViewById<TextView>(R.id.btnDigit1),
            2 to findViewById<TextView>(R.id.btnDigit2),
            3 to findViewById<TextView>(R.id.btnDigit3),
            4 to findViewById<TextView>(R.id.btnDigit4),
            5 to findViewById<TextView>(R.id.btnDigit5),
            6 to findViewById<TextView>(R.id.btnDigit6),
            7 to findViewById<TextView>(R.id.btnDigit7),
            8 to findViewById<TextView>(R.id.btnDigit8),
            9 to findViewById<TextView>(R.id.btnDigit9)
        )

        digitButtons.forEach { (digit, button) ->
            button.setOnClickListener {
                toggleDigitSelection(digit)
            }
        }
    }

    /**
     * Deselecting a digit removes all of its panas from the list. Selecting one appends only the
     * panas not already present, so the list never holds duplicates.
     */
    private fun toggleDigitSelection(digit: Int) {
        if (selectedDigits.contains(digit)) {
            // Deselect digit
            selectedDigits.remove(digit)
            // Remove its Panas from selected list
            val panasToRemove = DOUBLE_PANA_MAP[digit] ?: emptyList()
            selectedPanas.removeAll(panasToRemove)
        } else {
            // Select digit
            selectedDigits.add(digit)
            // Add its Double Panas
            val panasToAdd = DOUBLE_PANA_MAP[digit] ?: emptyList()
            panasToAdd.forEach { pana ->
                if (!selectedPanas.contains(pana)) {
                    selectedPanas.add(pana)
                }
            }
        }

        // Sort panas
        if (selectedPanas.size > 1) {
            selectedPanas.sortBy { it }
        }

        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        // A full refresh is needed because additions, removals and the re-sort can shift any
        // position in the shared list.
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Repaints all ten buttons from selectedDigits instead of only the one tapped, because
     * removePana can deselect digits that were never tapped.
     */
    private fun updateDigitButtonStyles() {
        digitButtons.forEach { (digit, button) ->
            if (selectedDigits.contains(digit)) {
                button.setBackgroundResource(R.drawable.digit_button_selected)
                button.setTextColor(Color.WHITE)
            } else {
                button.setBackgroundResource(R.drawable.digit_button_bg)
                button.setTextColor(getColor(R.color.primary))
            }
        }
    }

    private fun updateSelectedDigitsDisplay() {
        if (selectedDigits.isEmpty()) {
            tvSelectedDigits.text = getString(R.string.bid_none)
        } else {
            // Shown in ascending order whatever the tap order was, so selecting 7 and then 2 shows
            // "2, 7".
            tvSelectedDigits.text = selectedDigits.sorted().joinToString(", ")
        }
    }

    /**
     * The adapter reads selectedPanas directly rather than a copy, and lays the chips out six to a
     * row; each chip's remove button calls back into removePana.
     */
    private fun setupRecyclerView() {
        panaAdapter = PanaChipAdapter(selectedPanas) { pana ->
            removePana(pana)
        }
        rvPanas.layoutManager = GridLayoutManager(this, 6)
        rvPanas.adapter = panaAdapter
    }

    /**
     * Removes one chip, then deselects every digit left with none of its panas in the list.
     * Example: after selecting 1 and removing eight of its chips, digit 1 stays highlighted;
     * removing the ninth clears it. placeBids also calls this on the main thread for each bid that
     * succeeds.
     */
    private fun removePana(pana: String) {
        selectedPanas.remove(pana)

        // Check if corresponding digit should be deselected
        val digitsToRemove = mutableListOf<Int>()
        selectedDigits.forEach { digit ->
            val panasForDigit = DOUBLE_PANA_MAP[digit] ?: emptyList()
            if (panasForDigit.none { selectedPanas.contains(it) }) {
                digitsToRemove.add(digit)
            }
        }
        selectedDigits.removeAll(digitsToRemove)

        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Empties both collections together, so no digit stays highlighted without its panas.
     */
    private fun clearSelection() {
        selectedDigits.clear()
        selectedPanas.clear()
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        // An unavailable session only shows a toast with its time. Switching to an available one
        // repaints the buttons and restarts the countdown against that session's time.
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

        btnClearSelection.setOnClickListener {
            clearSelection()
        }

        btnSubmit.setOnClickListener { submitBids() }
    }

    /**
     * Every edit to the points field recomputes the preview total and its balance color.
     */
    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateDisplay()
            }
        })
    }

    /**
     * Recomputes everything derived from the pana list and the points field. Example: 18 panas at
     * 10 points show "18 Panas x ₹10 = ₹180", and the total turns to the alert color when 180
     * exceeds currentBalance.
     */
    private fun updateDisplay() {
        val panaCount = selectedPanas.size

        // Update empty state
        if (panaCount == 0) {
            tvEmptyPanas.visibility = View.VISIBLE
            rvPanas.visibility = View.GONE
        } else {
            tvEmptyPanas.visibility = View.GONE
            rvPanas.visibility = View.VISIBLE
        }

        // Update pana count
        tvPanaCount.text = "$panaCount Panas"
        tvTotalPanas.text = panaCount.toString()

        // Get points per Pana
        val pointsPerPana = etPoints.text.toString().toIntOrNull() ?: 0

        // Calculate total
        val totalPoints = panaCount * pointsPerPana

        tvTotalPreview.text = "$panaCount Panas x ₹$pointsPerPana = ₹$totalPoints"
        tvTotalPoints.text = "₹$totalPoints"

        // Check balance
        val totalAmount = totalPoints.toDouble()
        if (totalAmount > currentBalance) {
            tvTotalPoints.setTextColor(0xFFF44336.toInt())
        } else {
            tvTotalPoints.setTextColor(ResourcesCompat.getColor(resources, R.color.blackPrimary, null))
        }
    }

    /**
     * Highlights whichever button matches selectedSession and dims an unavailable session to half
     * alpha; because availability is never restored, the alpha is never reset either.
     */
    private fun updateSessionButtons() {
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

    private fun startCountdown() {
        updateTimer()
    }

    /**
     * Counts down to the selected session's time, and on expiry moves to the other session or
     * closes the screen.
     */
    private fun updateTimer() {
        // Cancelling first stops an old timer's onFinish from acting on a session that is no
        // longer selected.
        countDownTimer?.cancel()

        val now = LocalTime.now()
        val sessionTimeStr = if (selectedSession == "Open") openTime else closeTime
        val sessionTime = parseTimeString(sessionTimeStr)

        var remainingMs = 0L
        if (sessionTime != null) {
            if (now.isBefore(sessionTime)) {
                val duration = Duration.between(now, sessionTime)
                // Only whole seconds are kept. Example: now 10:15:30 and open at 11:00 gives 2670
                // s, or 2,670,000 ms, so the first tick shows "00:44:30".
                remainingMs = duration.seconds * 1000
            }
        }

        // A session time that has already passed or cannot be parsed shows zeros and starts no
        // timer, so onFinish never runs for that session.
        if (remainingMs <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : CountDownTimer(remainingMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val secondsTotal = millisUntilFinished / 1000
                val hours = secondsTotal / 3600
                val minutes = (secondsTotal % 3600) / 60
                val seconds = secondsTotal % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

                // Under 300 seconds, or five minutes, left, the digits switch to the error color.
                val color = if (secondsTotal < 300) R.color.error else R.color.primary
                tvTimer.setTextColor(ContextCompat.getColor(this@DoublePanaBulkActivity, color))
            }

            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@DoublePanaBulkActivity, R.color.error))

                // When Open expires and Close is still available, the screen switches to Close and
                // calls updateTimer again, which starts a fresh countdown to the close time.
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
     * Checks, in order, that there are panas, that points is a positive integer, that the session
     * is still open and that a mobile number is stored; any failed check returns before the button
     * is disabled.
     */
    private fun submitBids() {
        if (selectedPanas.isEmpty()) {
            showToast("Please select at least one digit to add Double Panas")
            return
        }

        val pointsStr = etPoints.text.toString()
        val pointsInt = pointsStr.toIntOrNull()
        if (pointsStr.isEmpty() || pointsInt == null || pointsInt <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        // This check can switch or disable sessions and return false, so the user sees the new
        // state and must tap submit again.
        if (!isSessionStillOpen(selectedSession)) return

        val mobile = prefManager.getMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // Computed as a Long, because a large points value times up to 90 panas can overflow Int;
        // for example 90 × 30,000,000 = 2,700,000,000.
        val totalPoints = selectedPanas.size.toLong() * pointsInt

        // Disabled until placeBids finishes, so repeated taps cannot start a second submission;
        // every exit path in placeBids enables it again.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        // The loop sends this copy, so taps on digits, chips or clear during the submit don't
        // change the list it walks.
        val panas = selectedPanas.toList()
        CoroutineScope(Dispatchers.IO).launch {
            placeBids(mobile, totalPoints, pointsInt, panas)
        }
    }

    /**
     * Runs on the IO dispatcher. It checks a freshly fetched balance against the full total before
     * sending any bid, then places the bids one by one and reports the outcome on the main thread.
     */
    private suspend fun placeBids(
        mobile: String,
        totalPoints: Long,
        pointsInt: Int,
        panas: List<String>
    ) {
        try {
            val balResponse = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
            // If the balance request fails or returns success=false, balance stays at 0.0, so any
            // positive total is reported as insufficient.
            var balance = 0.0
            if (balResponse.isSuccessful) {
                val body = balResponse.body()
                if (body != null && body.success) {
                    balance = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                }
            }

            if (balance < totalPoints) {
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Insufficient balance. Available: ₹${String.format("%.2f", balance)}")
                }
                return
            }

            var successCount = 0
            var lastError: String? = null

            for (pana in panas) {
                val payload = mutableMapOf<String, Any>(
                    "mobile" to mobile,
                    "game_name" to gameName,
                    "game_type" to gtype.toString(),
                    "amount" to pointsInt.toDouble(),
                    "session" to selectedSession.lowercase()
                )
                // A selectedSession of "Open" sends the pana under "open_panna", and any other
                // value under "close_panna".
                val key = if (selectedSession.contains("Open")) "open_panna" else "close_panna"
                payload[key] = pana

                // Bids go out one request per pana, in order. The loop stops at the first failure,
                // and bids already placed stay placed, so a partial run reports its count and
                // keeps the screen open. Each placed pana leaves the list, so a retry sends only
                // the rest.
                val response = RetrofitClient.apiService.placeBid(payload)
                val (success, message) = parseResult(response)
                if (success) {
                    successCount++
                    withContext(Dispatchers.Main) { removePana(pana) }
                } else {
                    lastError = message ?: "Failed to place bid"
                    break
                }
            }

            // Finishes the screen only when every pana went through. A partial run reports its
            // count together with the error, and a run with no successes shows just the error.
            withContext(Dispatchers.Main) {
                btnSubmit.isEnabled = true
                btnSubmit.text = getString(R.string.bet_submit_bids)

                if (lastError == null) {
                    showToast("$successCount bids placed successfully!")
                    finish()
                } else if (successCount > 0) {
                    showToast("$successCount bids placed. Error: $lastError")
                } else {
                    showToast(lastError)
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                btnSubmit.isEnabled = true
                btnSubmit.text = getString(R.string.bet_submit_bids)
                showToast("Error: ${e.message}")
            }
        }
    }

    /**
     * Uppercases the input so a lowercase "am" or "pm" matches the "a" patterns, then returns the
     * first of the four formats that parses; "9:05 PM" gives 21:05, "21:05" is matched by "H:mm",
     * and an empty or other string gives null.
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            val trimmed = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
            )

            for (formatter in formatters) {
                try {
                    return LocalTime.parse(trimmed, formatter)
                } catch (_: Exception) {}
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Shows a short toast; this is called from the main thread only, including inside
     * withContext(Dispatchers.Main) blocks.
     */
    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Re-checks the chosen session against the clock at submit time. When its time has been
     * reached, the session is marked unavailable, Open falls back to Close if possible, and false
     * is returned. The final fully-closed check runs only when the chosen session's own time has
     * not yet been reached.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val now = LocalTime.now()
        val openT = parseTimeString(openTime)
        val closeT = parseTimeString(closeTime)

        if (session.contains("Open") && openT != null && (now.isAfter(openT) || now == openT)) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
            isOpenSessionAvailable = false
            updateSessionButtons()
            if (isCloseSessionAvailable) {
                selectedSession = "Close"
                updateSessionButtons()
            }
            return false
        }
        if (session.contains("Close") && closeT != null && (now.isAfter(closeT) || now == closeT)) {
            showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
            isCloseSessionAvailable = false
            updateSessionButtons()
            return false
        }
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }
        return true
    }

    /**
     * Finishes directly, with no confirmation and no check for a submission still in progress.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops onTick and onFinish from updating views or calling finish after
        // the activity is destroyed.
        countDownTimer?.cancel()
    }

    // ══════════════════════════════════════════════════
    // RecyclerView Adapter for Selected Panas
    // ══════════════════════════════════════════════════

    inner class PanaChipAdapter(
        private val panas: List<String>,
        private val onRemove: (String) -> Unit
    ) : RecyclerView.Adapter<PanaChipAdapter.ChipViewHolder>() {

        /**
         * Holders are recycled, so bind replaces the remove listener on every call; the listener
         * captures the pana string and removes by value, not by adapter position.
         */
        inner class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvPanaNumber: TextView = itemView.findViewById(R.id.tvPanaNumber)
            val btnRemove: ImageView = itemView.findViewById(R.id.btnRemove)

            fun bind(pana: String) {
                tvPanaNumber.text = pana
                btnRemove.setOnClickListener { onRemove(pana) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pana_chip, parent, false)
            return ChipViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
            holder.bind(panas[position])
        }

        /**
         * Reads the live size of the shared selectedPanas list, which is why a
         * notifyDataSetChanged after each mutation keeps the grid in step.
         */
        override fun getItemCount(): Int = panas.size
    }
}
