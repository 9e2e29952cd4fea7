/*
 * Lets a player pick several digits from 0 to 9, give one points value per digit and queue one bid
 * per digit for the Open or Close session, then send each queued bid as its own request after
 * checking a fresh wallet balance. Whether a session can take bids is found by comparing the
 * intent's open and close time strings with the device's local time. A countdown runs to the
 * selected session's deadline, then moves play to Close or ends the screen. The queued list `bids`
 * is one instance shared with BidsAdapter, and updateDisplay refreshes the totals after every
 * change.
 */
package com.altatra.ui

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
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

class SingleDigitBulkActivity : BaseLocaleActivity() {

    /**
     * Gives the player's mobile number; it is assigned first in onCreate because initViews calls
     * fetchBalance, which reads it.
     */
    private lateinit var prefManager: PrefManager

    // UI Components
    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    /**
     * Shows the remaining time as HH:MM:SS and turns the error colour in the last five minutes or
     * once the deadline has passed.
     */
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView

    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView

    private lateinit var tvSelectedDigits: TextView
    private lateinit var btnClearSelection: TextView

    private lateinit var etPoints: EditText
    private lateinit var tvTotalPreview: TextView
    private lateinit var btnAdd: Button

    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView

    internal lateinit var tvBalance: TextView
    private  lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    internal lateinit var btnSubmit: Button

    // Data
    internal val bids = mutableListOf<Bid>()
    /**
     * Digits picked in the grid but not yet turned into bids. A set, so a second tap on the same
     * digit removes it; it is emptied after each Add.
     */
    private val selectedDigits = mutableSetOf<Int>()
    /**
     * Holds exactly "Open" or "Close". updateTimer, updateSessionButtons and
     * getUsedDigitsForSession compare it as an exact string, and each new Bid copies it into its
     * type.
     */
    internal var selectedSession = "Open"
    internal var gameName = ""
    private var gameType = ""
    /**
     * Sent as the string "game_type" in every placeBid request; it defaults to 1 when the intent
     * has no value.
     */
    internal var gtype = 1
    private var gameId = 0

    /**
     * In the shown code these flags only change from true to false, so a session marked
     * unavailable cannot be selected again while the screen lives.
     */
    internal var isOpenSessionAvailable = true
    internal var isCloseSessionAvailable = true
    /**
     * Last balance read by fetchBalance. It stays 0.0 until that call returns, so until then
     * updateDisplay shows any positive total in red.
     */
    internal var currentBalance = 0.0

    private var openTime = ""
    private var closeTime = ""
    /**
     * At most one timer is live: updateTimer cancels the old one before starting another, and
     * onDestroy cancels the last.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Null until setupDigitGrid runs, so the updateDigitButtonStyles call reached through
     * initViews → updateSessionButtons does nothing yet.
     */
    private var digitButtons: Map<Int, TextView>? = null
    private lateinit var bidsAdapter: BidsAdapter

    private var isStarline = false

    // Track digits used on server: open digits and close digits separately
    internal var serverUsedOpenDigits: Set<String> = emptySet()
    /**
     * Replaced on the main thread after fetchUsedDigitsFromServer succeeds. Duplicate digits from
     * the server collapse into one entry.
     */
    internal var serverUsedCloseDigits: Set<String> = emptySet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_digit_bulk)

        prefManager = PrefManager(this)
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Single Digit Bulk"
        gtype = intent.getIntExtra("gtype", 1)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)

        // close_session_only turns Open off before the time check. When is_starline is also set,
        // the next block then turns Close off and selects Open, which leaves both sessions
        // unavailable.
        if (intent.getBooleanExtra("close_session_only", false)) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }
        // Starline is open-only — disable close session
        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // Runs before initViews so that updateSessionButtons, called from inside it, draws the
        // buttons with the final flags and selection.
        checkSessionAvailability()

        // The order matters: views must be bound before the grid, listeners, watcher, timer and
        // display touch them, and the used-digit fetch starts last.
        initViews()
        setupDigitGrid()
        setupClickListeners()
        setupRecyclerView()
        setupPointsWatcher()
        startCountdown()
        updateDisplay()
        fetchUsedDigitsFromServer()
    }

    /**
     * A session counts as closed at or after its time. A time that is empty or does not parse
     * leaves it open. Example: open "11:00 AM", close "01:00 PM", now 11:30 → Open off, Close on,
     * so "Close" is selected. When both are still open the current selection is kept. Returns
     * false only when both are closed.
     */
    private fun checkSessionAvailability(): Boolean {
        val now = LocalTime.now()
        val openTimeObj = parseTimeString(openTime)
        val closeTimeObj = parseTimeString(closeTime)

        if (openTimeObj != null && (now.isAfter(openTimeObj) || now == openTimeObj)) {
            isOpenSessionAvailable = false
        }
        if (closeTimeObj != null && (now.isAfter(closeTimeObj) || now == closeTimeObj)) {
            isCloseSessionAvailable = false
        }

        if (!isOpenSessionAvailable && !isCloseSessionAvailable) return false

        if (!isOpenSessionAvailable && isCloseSessionAvailable) {
            selectedSession = "Close"
        } else if (isOpenSessionAvailable && !isCloseSessionAvailable) {
            selectedSession = "Open"
        }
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
        tvSelectedDigits = findViewById(R.id.tvSelectedDigits)
        btnClearSelection = findViewById(R.id.btnClearSelection)
        etPoints = findViewById(R.id.etPoints)
        tvTotalPreview = findViewById(R.id.tvTotalPreview)
        btnAdd = findViewById(R.id.btnAdd)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Starts an asynchronous fetch; tvBalance and currentBalance are filled in later, off this
        // call.
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_bulk)
        // Day, abbreviated month name in the device's language, and four-digit year.
        val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = sdf.format(Date())

        updateSessionButtons()
    }

    /**
     * Binds each digit to its grid button; updateDigitButtonStyles later walks this map to restyle
     * every button.
     */
    private fun setupDigitGrid() {
        val digits = mapOf(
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

        digitButtons = digits

        digits.forEach { (digit, button) ->
            button.setOnClickListener {
                toggleDigitSelection(digit)
            }
        }
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // Tapping a session that is no longer available only shows its time in a toast and keeps
        // the current choice. Otherwise the buttons are restyled and the countdown restarts for
        // the new deadline.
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

        btnAdd.setOnClickListener {
            addBulkBids()
        }

        btnSubmit.setOnClickListener {
            submitBids()
        }
    }

    private fun setupRecyclerView() {
        // The adapter receives this same `bids` list, so changes show after the notify calls. The
        // delete callback passes the bid's id, not its row.
        bidsAdapter = BidsAdapter(bids) { bidId ->
            deleteBid(bidId)
        }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Recomputes the preview after every edit, including the clear done by addBulkBids.
            override fun afterTextChanged(s: Editable?) {
                updateTotalPreview()
            }
        })
    }

    private fun startCountdown() {
        updateTimer()
    }

    /**
     * Counts down to the deadline of the selected session. Duration.seconds drops the fraction:
     * now 10:15:30.4 with target 11:00 gives 2669 s, so 2,669,000 ms with a tick each second. A
     * missing target or one not after now shows 00:00:00 in the error colour and starts no timer.
     */
    private fun updateTimer() {
        // Cancelling first keeps a session switch from leaving two timers writing to tvTimer.
        countDownTimer?.cancel()

        val targetTimeStr = if (selectedSession == "Open") openTime else closeTime
        val now = LocalTime.now()
        val targetTime = parseTimeString(targetTimeStr)

        var diffMillis = 0L
        if (targetTime != null && now.isBefore(targetTime)) {
            val duration = Duration.between(now, targetTime)
            diffMillis = duration.seconds * 1000
            if (diffMillis <= 0) diffMillis = 0
        }

        if (diffMillis <= 0L) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : CountDownTimer(diffMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 3,725,000 ms left → 3725 s → 1 h, 2 min, 5 s → "01:02:05". Below 300 s
                // the text turns the error colour.
                val totalSeconds = millisUntilFinished / 1000
                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                val seconds = totalSeconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

                val colorRes = if (totalSeconds < 300) R.color.error else R.color.primary
                tvTimer.setTextColor(ContextCompat.getColor(this@SingleDigitBulkActivity, colorRes))
            }

            // When Open runs out and Close is still available, play switches to Close and a new
            // timer starts for it; otherwise the screen closes. The end of Close always closes the
            // screen.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@SingleDigitBulkActivity, R.color.error))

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
     * Tries four patterns in order and keeps the first match; parsing must use the whole text.
     * Upper-casing lets "am" and "pm" match the English marker. "10:30 pm" becomes "10:30 PM",
     * fails the first three patterns and parses as 22:30 with "hh:mm a". Empty or unmatched text
     * gives null, which callers treat as having no deadline.
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            val cleanTime = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
            )
            for (formatter in formatters) {
                try { return LocalTime.parse(cleanTime, formatter) } catch (e: Exception) { }
            }
            null
        } catch (e: Exception) { null }
    }

    /**
     * Flips the digit in or out of the selection, then refreshes the grid, the label and the total
     * preview so all three agree.
     */
    private fun toggleDigitSelection(digit: Int) {
        if (selectedDigits.contains(digit)) {
            selectedDigits.remove(digit)
        } else {
            selectedDigits.add(digit)
        }

        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        updateTotalPreview()
    }

    private fun updateDigitButtonStyles() {
        digitButtons?.forEach { (digit, button) ->
            if (selectedDigits.contains(digit)) {
                button.setBackgroundResource(R.drawable.digit_button_selected)
                button.setTextColor(Color.WHITE)
            } else {
                button.setBackgroundResource(R.drawable.digit_button_bg)
                button.setTextColor(getColor(R.color.primary))
            }
            // Opacity is reset to full on every restyle, selected or not.
            button.alpha = 1f
        }
    }

    private fun updateSelectedDigitsDisplay() {
        if (selectedDigits.isEmpty()) {
            tvSelectedDigits.text = getString(R.string.bid_none)
        } else {
            // Sorted so the label is ascending whatever the tap order: taps 7, 2, 5 → "2, 5, 7".
            val sorted = selectedDigits.sorted()
            tvSelectedDigits.text = sorted.joinToString(", ")
        }
    }

    private fun updateTotalPreview() {
        // Empty or non-numeric text counts as 0. Three digits with "50" show "3 digits x ₹50 =
        // ₹150".
        val pointsPerDigit = etPoints.text.toString().toIntOrNull() ?: 0
        val digitCount = selectedDigits.size
        val total = digitCount * pointsPerDigit
        tvTotalPreview.text = "$digitCount digits x ₹$pointsPerDigit = ₹$total"
    }

    private fun clearSelection() {
        selectedDigits.clear()
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        updateTotalPreview()
    }

    /**
     * Highlights the selected session and dims any unavailable one to half opacity. Nothing in the
     * shown code sets that opacity back to full.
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

        updateDigitButtonStyles()
    }

    /**
     * isSessionStillOpen may switch the selection to Close and still return false, so the player
     * must tap Add again. Points must parse to a positive Int: "0", "-5", "abc" and values too
     * large for an Int are rejected. Each selected digit gets one bid in ascending order with the
     * same points. A digit already queued for the session is added again as a separate bid.
     */
    private fun addBulkBids() {
        if (!isSessionStillOpen(selectedSession)) return

        if (selectedDigits.isEmpty()) {
            showToast("Please select at least one digit")
            return
        }

        val pointsStr = etPoints.text.toString()
        if (pointsStr.isEmpty() || (pointsStr.toIntOrNull() ?: 0) <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        val points = pointsStr.toInt()
        val sortedDigits = selectedDigits.sorted()

        var addedCount = 0

        for (digit in sortedDigits) {
            // The id joins the current milliseconds with the digit. Digits in one pass are
            // distinct, so ids from one Add differ even when the clock has not moved.
            val bid = Bid(
                id = "${System.currentTimeMillis()}_$digit",
                digit = "$digit",
                points = points,
                type = selectedSession,
                session = selectedSession.lowercase()
            )
            bids.add(bid)
            addedCount++
        }

        // Several rows are appended at once, so the whole list is refreshed rather than single
        // rows.
        bidsAdapter.notifyDataSetChanged()
        showToast("$addedCount bids added!")

        // Clearing the points field fires the watcher, which resets the preview to the now-empty
        // selection.
        clearSelection()
        etPoints.text.clear()
        updateDisplay()
    }

    /**
     * Finds the bid by id because the row a holder was bound to may have moved since. Only the
     * first match is removed, and an unknown id does nothing.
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

    private fun submitBids() {
        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }

        for (bid in bids) {
            // isSessionStillOpen has side effects: it shows a toast, may clear availability flags
            // and switch the selection, and may close the screen when both sessions are closed.
            if (!isSessionStillOpen(bid.type)) {
                showToast("Some bids are for closed sessions. Please remove them.")
                return
            }
        }

        val mobile = prefManager.getMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // The total of all queued points, compared against a fresh wallet read before anything is
        // sent.
        val totalAmount = bids.sumOf { it.points }.toDouble()
        // The bids go out from this copy, so a bid added or deleted meanwhile changes neither the
        // loop nor what is sent.
        val toSend = bids.toList()

        // Disabled so a second tap cannot start a parallel submit. Every outcome of the coroutine
        // below enables it again.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        // Network calls run on the IO dispatcher, and each view or list change switches to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Fresh wallet balance fetch
                val balResponse = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                // Stays 0.0 when the request fails, the body reports failure or the balance does
                // not parse, so any positive total is then refused. Commas are stripped first:
                // "1,250.50" → 1250.5.
                var wallet = 0.0
                if (balResponse.isSuccessful) {
                    val body = balResponse.body()
                    if (body != null && body.success) {
                        wallet = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                    }
                }

                // Example: wallet 100.0 and total 150.0 → toast "Available: ₹100.00" and no bid is
                // sent.
                if (wallet < totalAmount) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", wallet)}")
                    }
                    return@launch
                }

                val gameTypeStr = gtype.toString()
                var failedMessage: String? = null

                // One request per bid; stops at the first failure. Each bid the server takes leaves
                // the list, so another submit sends only the rest.
                for (bid in toSend) {
                    // The session goes out in lower case, and exactly one of open_digit or
                    // close_digit is added, chosen from the bid's type.
                    val params = mutableMapOf<String, Any>(
                        "mobile" to mobile,
                        "game_name" to gameName,
                        "game_type" to gameTypeStr,
                        "amount" to bid.points.toDouble(),
                        "session" to bid.session
                    )
                    if (bid.type.contains("Open")) {
                        params["open_digit"] = bid.digit
                    } else {
                        params["close_digit"] = bid.digit
                    }

                    val res = RetrofitClient.apiService.placeBid(params)
                    val (ok, msg) = parseResult(res)
                    if (!ok) {
                        failedMessage = msg ?: "Failed to place bid"
                        break
                    }
                    // Looked up again with indexOf, not by loop position, because rows deleted
                    // since the copy was taken shift positions in `bids`.
                    withContext(Dispatchers.Main) {
                        val index = bids.indexOf(bid)
                        if (index != -1) {
                            bids.removeAt(index)
                            bidsAdapter.notifyItemRemoved(index)
                            updateDisplay()
                        }
                    }
                }

                // If every bid went through, a success toast shows and the screen closes;
                // otherwise the failure message shows and the bids not yet accepted stay queued.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    val fm = failedMessage
                    if (fm == null) {
                        showToast(getString(R.string.bet_placed_success))
                        finish()
                    } else {
                        showToast(fm)
                    }
                }
            } catch (e: Exception) {
                // Bids accepted before the exception stay removed; only the button state is
                // restored and the error text shown.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    /**
     * A non-2xx response fails with the HTTP message. A 2xx body that is not a map, or that has no
     * boolean "success", counts as success. {"success": false, "message": "Closed"} gives (false,
     * "Closed").
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) {
            return false to "Failed: ${response.message()}"
        }
        val map = response.body() as? Map<*, *>
        val success = map?.get("success") as? Boolean ?: true
        val message = map?.get("message") as? String
        return success to message
    }

    /**
     * Does nothing without a stored mobile number. Failures are silent, so tvBalance keeps
     * whatever text it had.
     */
    private fun fetchBalance() {
        val mobile = prefManager.getMobile()?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success) {
                        // Written on the IO thread before the switch to Main. The label shows
                        // whole rupees: 1249.75 → "₹1250".
                        currentBalance = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        withContext(Dispatchers.Main) {
                            tvBalance.text = "₹${String.format("%.0f", currentBalance)}"
                        }
                    }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Loads the digits already played on the server for this game and
     * stores the open and close session digits separately.
     */
    private fun fetchUsedDigitsFromServer() {
        val mobile = prefManager.getMobile()?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getUsedDigits(
                    mapOf(
                        "mobile" to mobile,
                        "game_name" to gameName
                    )
                )
                // Any failure leaves both server digit sets as they were; exceptions are only
                // logged.
                if (response.isSuccessful && response.body()?.success == true) {
                    val data = response.body()?.data

                    withContext(Dispatchers.Main) {
                        // A missing list becomes an empty set, so old digits are dropped rather
                        // than kept.
                        serverUsedOpenDigits = LinkedHashSet(data?.openDigits ?: emptyList())
                        serverUsedCloseDigits = LinkedHashSet(data?.closeDigits ?: emptyList())
                        updateDigitButtonStyles()
                        updateDisplay()
                    }
                }
            } catch (e: Exception) {
                Log.e("SingleDigitBulk", "Failed to fetch used digits", e)
            }
        }
    }

    /**
     * Returns the digits used for the given session type: those in the
     * pending bid list plus those already placed on the server.
     */
    private fun getUsedDigitsForSession(sessionType: String): Set<String> {
        // Matches the bid's type exactly, and digits stay strings so they compare with the
        // server's strings. Local Open bids 3 and 5 with server Open {"5","8"} give {"3","5","8"}.
        val fromLocal = bids.filter { it.type == sessionType }.map { it.digit }.toSet()
        val fromServer = if (sessionType == "Open") serverUsedOpenDigits else serverUsedCloseDigits
        return fromLocal + fromServer
    }

    /**
     * Switches between the empty label and the list, then updates the totals. Three bids of 50
     * show "3" and "₹150", in red when 150 is above currentBalance.
     */
    private fun updateDisplay() {
        if (bids.isEmpty()) {
            tvEmptyBids.visibility = View.VISIBLE
            rvBids.visibility = View.GONE
        } else {
            tvEmptyBids.visibility = View.GONE
            rvBids.visibility = View.VISIBLE
        }

        tvTotalBids.text = bids.size.toString()
        val totalPoints = bids.sumOf { it.points }
        tvTotalPoints.text = "₹$totalPoints"

        val pointsColor = if (totalPoints > currentBalance) 0xFFF44336.toInt() else ResourcesCompat.getColor(resources, R.color.blackPrimary, null)
        tvTotalPoints.setTextColor(pointsColor)

        updateDigitButtonStyles()
    }

    /**
     * Checks in order: Open past its time, then Close past its time, then both flags already off.
     * Matching uses contains, so any type holding "Open" or "Close" counts. If Open has ended and
     * Close is still available, the selection moves to Close but the result is still false, so the
     * caller stops.
     */
    private fun isSessionStillOpen(sessionType: String): Boolean {
        val now = LocalTime.now()
        val openTimeObj = parseTimeString(openTime)
        val closeTimeObj = parseTimeString(closeTime)

        if (sessionType.contains("Open") && openTimeObj != null && (now.isAfter(openTimeObj) || now == openTimeObj)) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
            isOpenSessionAvailable = false
            updateSessionButtons()
            if (isCloseSessionAvailable) {
                selectedSession = "Close"
                updateSessionButtons()
            }
            return false
        }

        if (sessionType.contains("Close") && closeTimeObj != null && (now.isAfter(closeTimeObj) || now == closeTimeObj)) {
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
     * Visible to the module as well as the activity; every message in this screen goes through it
     * as a short toast.
     */
    internal fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so no later tick or onFinish touches views or calls finish after
        // destroy.
        countDownTimer?.cancel()
    }


    /**
     * Keeps a reference to the list it is given, not a copy, so it reflects the activity's `bids`
     * once notified.
     */
    inner class BidsAdapter(
        private val bids: List<Bid>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<BidsAdapter.BidViewHolder>() {

        inner class BidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvSession: TextView = itemView.findViewById(R.id.tvSession)
            private val tvDigit: TextView = itemView.findViewById(R.id.tvDigit)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)

            /**
             * The delete listener is set again on each bind, so a recycled row always deletes the
             * bid it currently shows.
             */
            fun bind(bid: Bid) {
                tvSession.text = bid.type
                tvDigit.text = bid.digit
                tvPoints.text = "₹${bid.points}"
                btnDelete.setOnClickListener {
                    onDelete(bid.id)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BidViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bid, parent, false)
            return BidViewHolder(view)
        }

        override fun onBindViewHolder(holder: BidViewHolder, position: Int) {
            holder.bind(bids[position])
        }

        override fun getItemCount(): Int = bids.size
    }
}
