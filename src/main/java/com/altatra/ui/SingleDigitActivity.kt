/*
 * Lets a user build a list of single-digit bids for the open or close session of a game and then
 * submit them, one request per bid. onCreate reads the game details and session flags from the
 * intent, settles which session is selected, binds the views, starts the countdown and fetches the
 * digits already in use. The bids list is the same list the adapter shows, so each change to it is
 * followed by a notify call and updateDisplay. Which sessions can still be chosen is kept in
 * isOpenSessionAvailable and isCloseSessionAvailable, which clock checks in
 * checkSessionAvailability, isSessionStillOpen and the timer's onFinish switch off. Network calls
 * run on IO coroutines and switch to Main before touching views or the list.
 */
package com.altatra.ui

import android.os.Bundle
import android.os.CountDownTimer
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
import androidx.recyclerview.widget.RecyclerView
import app.update.PrefManager
import app.update.SettingsManager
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

class SingleDigitActivity : BaseLocaleActivity() {
    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var etDigit: EditText
    private lateinit var etPoints: EditText
    private lateinit var btnAdd: Button
    private lateinit var tvDigitHint: TextView
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    lateinit var btnSubmit: Button

    private lateinit var bidsAdapter: BidsAdapter
    /**
     * Pending bids not yet sent; this exact list object is handed to BidsAdapter, so any add or
     * remove must be paired with a notify call or the shown rows go stale.
     */
    private val bids = mutableListOf<Bid>()
    private lateinit var prefManager: PrefManager
    private lateinit var settingsManager: SettingsManager
    private var countDownTimer: CountDownTimer? = null

    /**
     * Last wallet balance read from the server; updateDisplay compares the bid total against it to
     * colour the total, while submitBids fetches a fresh balance instead of trusting this value.
     */
    var currentBalance = 0.0
    /**
     * Either "Open" or "Close"; compared by exact string in most places, so other casings would
     * fall through to the Close branches.
     */
    var selectedSession = "Open"
    var gameName = ""
    private var gameId = 0
    private var gameType = ""
    var gtype = 1
    private var openTime = ""
    private var closeTime = ""
    private var isStarline = false

    var isOpenSessionAvailable = true
    var isCloseSessionAvailable = true
    private var forceOpenSessionOnly = false
    private var forceCloseSessionOnly = false

    /**
     * Digits the server reports as already used per session, merged with local bids by
     * getUsedDigitsForSession for the hint text only.
     */
    var serverUsedOpenDigits: Set<String> = mutableSetOf()
    var serverUsedCloseDigits: Set<String> = mutableSetOf()

    /**
     * Does nothing without a stored mobile number; a failed or unsuccessful response leaves both
     * sets as they were, and only a body with success true replaces them.
     */
    private fun fetchUsedDigitsFromServer() {
        val mobile = prefManager.mobile?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val res = RetrofitClient.apiService.getUsedDigits(
                    mapOf("mobile" to mobile, "game_name" to gameName)
                )
                if (res.isSuccessful) {
                    // A null digit list in the body becomes an empty set, so a successful reply
                    // with no data clears earlier server digits.
                    res.body()?.takeIf { it.success }?.let { body ->
                        val data = body.data
                        withContext(Dispatchers.Main) {
                            serverUsedOpenDigits = data?.openDigits?.toSet() ?: emptySet()
                            serverUsedCloseDigits = data?.closeDigits?.toSet() ?: emptySet()
                            updateDigitHint()
                            updateDisplay()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("SingleDigitActivity", "Failed to fetch used digits", e)
            }
        }
    }

    /**
     * Union of digits from local bids of that session and the server set; e.g. local Open bids on
     * "3" and "7" plus server {"7","9"} give {"3","7","9"}.
     */
    private fun getUsedDigitsForSession(session: String): Set<String> {
        val localDigits = bids
            .filter { it.type == session }
            .map { it.digit }
            .toMutableSet()
        val serverDigits =
            if (session == "Open") serverUsedOpenDigits else serverUsedCloseDigits
        localDigits.addAll(serverDigits)
        return localDigits
    }

    /**
     * Validation runs in order (session time, digit, points, settings limits) and stops at the
     * first failure with a toast, leaving the inputs untouched so the user can correct them.
     */
    private fun addBid() {
        // May also switch the selected session or close the screen as a side effect of finding the
        // session past its time.
        if (!isSessionStillOpen(selectedSession)) return

        val digit = etDigit.text.toString()
        val pointsStr = etPoints.text.toString()

        if (digit.isEmpty()) {
            showToast(getString(R.string.bet_enter_digit))
            return
        }
        // Exactly one character that is a digit; "12" and "a" are both rejected here.
        if (digit.length != 1 || !digit.all { it.isDigit() }) {
            showToast(getString(R.string.bet_enter_single_digit))
            return
        }

        // "25" gives 25; "0", "-5" or "abc" are rejected, the last because toIntOrNull returns
        // null.
        val points = pointsStr.toIntOrNull()
        if (points == null || pointsStr.isEmpty() || points <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        // Runs on Main because loadSettings may suspend and the result must update views; min and
        // max limits come from validateBid, whose message is shown as is.
        CoroutineScope(Dispatchers.Main).launch {
            settingsManager.loadSettings()
            val validation = settingsManager.validateBid(points)
            if (!validation.isValid) {
                showToast(validation.message)
                return@launch
            }

            // The id is the current time in milliseconds and is what the delete button passes back
            // to deleteBid. Both type and session derive from the selected session, type keeping
            // the "Open"/"Close" casing and session in lower case for the request.
            val bid = Bid(
                id = System.currentTimeMillis().toString(),
                digit = digit,
                points = points,
                type = selectedSession,
                session = selectedSession.lowercase()
            )
            bids.add(bid)
            bidsAdapter.notifyItemInserted(bids.size - 1)
            etDigit.text.clear()
            etPoints.text.clear()
            updateDisplay()
            showToast(getString(R.string.bid_added))
        }
    }

    /**
     * Fills the balance label at startup; any failure is swallowed and the label keeps its layout
     * text.
     */
    private fun fetchBalance() {
        val mobile = prefManager.mobile?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful) {
                    val walletRes = response.body()
                    if (walletRes?.success == true) {
                        // Server balances may carry thousands separators, so "1,250.50" becomes
                        // 1250.5; unparsable text becomes 0.0.
                        currentBalance = walletRes.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        withContext(Dispatchers.Main) { tvBalance.text = "₹${String.format("%.0f", currentBalance)}" }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Checks run before the button is disabled, so an early return leaves the screen ready for
     * another try.
     */
    private fun submitBids() {
        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }
        // isSessionStillOpen shows its own toast and may change the selected session before this
        // loop returns, so the user can see two messages.
        for (bid in bids) {
            if (!isSessionStillOpen(bid.type)) {
                showToast("Some bids are for closed sessions. Please remove them.")
                return
            }
        }
        val mobile = prefManager.mobile?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }
        val total = bids.sumOf { it.points }.toDouble()
        // The bids go out from this copy, so a bid added or deleted meanwhile changes neither the
        // loop nor what is sent.
        val toSend = bids.toList()
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = RetrofitClient.apiService
                val walletRes = api.getWalletBalance(mapOf("mobile" to mobile))
                // A failed balance request counts as a balance of 0.0, which then fails the next
                // check for any non-empty list.
                val currentWallet = if (walletRes.isSuccessful) {
                    val body = walletRes.body()
                    body?.takeIf { it.success }?.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                } else { 0.0 }

                // Example: bids of 50 and 30 make total 80.0; a wallet of "1,000" passes, a wallet
                // of "75" stops here and shows Available: ₹75.00.
                if (currentWallet < total) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", currentWallet)}")
                    }
                    return@launch
                }

                var failed: String? = null
                // Bids go one request each, in list order, and sending stops at the first failure.
                // Each bid the server takes leaves the list, so another submit sends only the rest.
                for (bid in toSend) {
                    // Amount is sent as a Double and game_type as the string form of gtype, so
                    // gtype 2 goes as "2".
                    val payload: MutableMap<String, Any> = mutableMapOf("mobile" to mobile, "game_name" to gameName, "game_type" to gtype.toString(), "amount" to bid.points.toDouble(), "session" to bid.session)
                    // The digit is sent under open_digit for Open bids and close_digit for every
                    // other type, so exactly one of the two keys is present.
                    val digitField = if (bid.type.equals("Open", ignoreCase = true)) "open_digit" else "close_digit"
                    payload[digitField] = bid.digit

                    val res = api.placeBid(payload)
                    val (ok, resultMsg) = parseResult(res)
                    if (!ok) {
                        failed = resultMsg ?: "Failed to place bid"
                        break
                    }
                    withContext(Dispatchers.Main) {
                        // Looked up again on Main because the user may have deleted or added rows
                        // while the request ran; a bid already gone is skipped.
                        val index = bids.indexOf(bid)
                        if (index != -1) { bids.removeAt(index); bidsAdapter.notifyItemRemoved(index); updateDisplay() }
                    }
                }

                val finalFailed = failed
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    // The screen closes only when every bid in the copy was accepted; on failure
                    // it stays open with the unsent bids still listed.
                    if (finalFailed == null) {
                        showToast(getString(R.string.bet_placed_success))
                        finish()
                    } else {
                        showToast(finalFailed)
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
    }

    /**
     * Views are bound after the session is chosen, and updateDisplay and the timer need those
     * views, so these calls must keep their order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_digit)
        prefManager = PrefManager(this)
        settingsManager = SettingsManager(this)
        Log.d("SingleDigitActivity", "Using settings: minBid=${settingsManager.minBid}, maxBid=${settingsManager.maxBid}")

        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Single Digit"
        gtype = intent.getIntExtra("gtype", 1)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)
        forceOpenSessionOnly = intent.getBooleanExtra("force_open_session_only", false)
        forceCloseSessionOnly = intent.getBooleanExtra("force_close_session_only", false)

        // The plain close-only flag applies only when neither forced flag is set; the forced flags
        // below are applied last and win over it and over starline.
        if (intent.getBooleanExtra("close_session_only", false) && !forceOpenSessionOnly && !forceCloseSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }
        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }
        // When both forced flags are true, only the open one takes effect because of the else
        // branch.
        if (forceOpenSessionOnly) {
            selectedSession = "Open"
            isCloseSessionAvailable = false
        } else if (forceCloseSessionOnly) {
            selectedSession = "Close"
            isOpenSessionAvailable = false
        }

        // Works only on fields, not views, so it can run before initViews; it turns off sessions
        // whose time has passed and reselects the remaining one.
        checkSessionAvailability()
        initViews()
        setupClickListeners()
        setupRecyclerView()
        startCountdown()
        updateDisplay()
        fetchUsedDigitsFromServer()
    }

    /**
     * All lateinit views are assigned here; any method that touches them before this point would
     * throw.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)
        etDigit = findViewById(R.id.etDigit)
        etPoints = findViewById(R.id.etPoints)
        btnAdd = findViewById(R.id.btnAdd)
        tvDigitHint = findViewById(R.id.tvDigitHint)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Starts the balance request early so the label is filled while the rest of setup
        // finishes.
        fetchBalance()
        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_single)
        val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = sdf.format(Date())

        updateSessionButtons()
    }

    /**
     * The session buttons do nothing while a forced-session flag is set, and a toast explains when
     * the tapped session is no longer available.
     */
    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }
        btnOpenSession.setOnClickListener {
            if (forceOpenSessionOnly || forceCloseSessionOnly) return@setOnClickListener
            if (!isOpenSessionAvailable) { showToast(getString(R.string.session_open_closed_fmt, openTime)); return@setOnClickListener }
            selectedSession = "Open"; updateSessionButtons(); updateTimer()
        }
        btnCloseSession.setOnClickListener {
            if (forceOpenSessionOnly || forceCloseSessionOnly) return@setOnClickListener
            if (!isCloseSessionAvailable) { showToast(getString(R.string.session_close_closed_fmt, closeTime)); return@setOnClickListener }
            selectedSession = "Close"; updateSessionButtons(); updateTimer()
        }
        btnAdd.setOnClickListener { addBid() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun setupRecyclerView() {
        // The delete callback gets the bid id, not a position, so deleteBid finds the row itself.
        bidsAdapter = BidsAdapter(bids) { bidId -> deleteBid(bidId) }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun startCountdown() { updateTimer() }

    /**
     * Cancels any running timer first so switching sessions never leaves two timers updating the
     * same label.
     */
    internal fun updateTimer() {
        countDownTimer?.cancel()
        val now = LocalTime.now()
        val targetTime = parseTimeString(if (selectedSession == "Open") openTime else closeTime)
        var millis = 0L
        // Example: now 10:00:00 and openTime "10:30 AM" give 1800 seconds, so the timer runs
        // 1,800,000 ms; a past time or an unparsable string leaves millis at 0.
        if (targetTime != null && now.isBefore(targetTime)) {
            val seconds = Duration.between(now, targetTime).seconds
            if (seconds > 0) millis = seconds * 1000
        }
        if (millis <= 0) {
            tvTimer.text = "00:00:00"; tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error)); return
        }
        // Ticks once a second; each tick rounds down to whole seconds, so 1,799,400 ms shows
        // 00:29:59.
        countDownTimer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val secs = millisUntilFinished / 1000
                val h = secs / 3600; val m = (secs % 3600) / 60; val s = secs % 60
                tvTimer.text = "%02d:%02d:%02d".format(h, m, s)
                // The label turns to the error colour once fewer than 300 seconds (five minutes)
                // remain.
                tvTimer.setTextColor(ContextCompat.getColor(this@SingleDigitActivity, if (secs < 300) R.color.error else R.color.primary))
            }
            // When the open countdown ends and the close session is still available, the screen
            // moves to Close and restarts the timer for closeTime; otherwise the market is treated
            // as closed and the screen finishes.
            override fun onFinish() {
                tvTimer.text = "00:00:00"; tvTimer.setTextColor(ContextCompat.getColor(this@SingleDigitActivity, R.color.error))
                if (selectedSession == "Open") {
                    isOpenSessionAvailable = false
                    if (isCloseSessionAvailable) {
                        selectedSession = "Close"; updateSessionButtons(); updateTimer()
                        showToast(getString(R.string.session_open_switched))
                    } else { showToast(getString(R.string.market_fully_closed)); finish() }
                } else { isCloseSessionAvailable = false; showToast("Close session closed! Market is now fully closed."); finish() }
            }
        }.start()
    }

    /**
     * Called from updateSessionButtons and updateDisplay, so the hint follows both session
     * switches and list changes.
     */
    internal fun updateDigitHint() {
        // Guards calls that arrive before initViews has bound the hint view.
        if (!::tvDigitHint.isInitialized) return
        val used = getUsedDigitsForSession(selectedSession)
        tvDigitHint.text =
            if (used.isEmpty()) "Digits with bids in $selectedSession: none yet"
            else "${used.size} digit(s) in use for $selectedSession: ${used.sorted().joinToString(", ")}"
    }

    /**
     * Checks only the named session against the clock; reaching or passing its time marks it
     * unavailable and refreshes the buttons.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val current = LocalTime.now()
        val open = parseTimeString(openTime)
        val close = parseTimeString(closeTime)
        // Equality counts as closed, so with openTime "10:30 AM" a bid at exactly 10:30:00 is
        // refused; a null parse means no time limit.
        if (session.equals("Open", ignoreCase = true) && open != null && (current.isAfter(open) || current == open)) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
            isOpenSessionAvailable = false
            updateSessionButtons()
            if (isCloseSessionAvailable) {
                selectedSession = "Close"
                updateSessionButtons()
            }
            return false
        }
        if (session.equals("Close", ignoreCase = true) && close != null && (current.isAfter(close) || current == close)) {
            showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
            isCloseSessionAvailable = false
            updateSessionButtons()
            return false
        }
        // Reached only if the named session passed its own check, yet both flags may already be
        // off from earlier checks or the timer.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }
        return true
    }

    /**
     * Same rule as isSessionStillOpen but silent and view-free, used once in onCreate before views
     * exist.
     */
    private fun checkSessionAvailability(): Boolean {
        val current = LocalTime.now()
        val open = parseTimeString(openTime); val close = parseTimeString(closeTime)
        if (open != null && (current.isAfter(open) || current == open)) isOpenSessionAvailable = false
        if (close != null && (current.isAfter(close) || current == close)) isCloseSessionAvailable = false
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) return false
        // If neither session was turned off, the session chosen from the intent stays selected.
        if (!isOpenSessionAvailable && isCloseSessionAvailable) selectedSession = "Close"
        else if (isOpenSessionAvailable && !isCloseSessionAvailable) selectedSession = "Open"
        return true
    }

    /**
     * Returns null when no pattern fits; callers treat null as no limit in the session checks but
     * as zero time in updateTimer.
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            // Upper-casing lets "10:30 am" match the AM/PM pattern; "9:05 PM" fails the two-digit
            // hour pattern and parses with "h:mm a" as 21:05, and "21:05" parses with "HH:mm".
            val normalized = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
            )
            for (fmt in formatters) {
                try { return LocalTime.parse(normalized, fmt) } catch (_: Exception) { continue }
            }
            null
        } catch (_: Exception) { null }
    }

    internal fun showToast(message: String) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }

    // A body without a "success" flag counts as success.
    internal fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        // A non-2xx reply fails with the HTTP status message rather than anything from the body.
        if (!response.isSuccessful) return Pair(false, "Failed: ${response.raw().message()}")
        val map = response.body() as? Map<*, *>
        val success = (map?.get("success") as? Boolean) ?: true
        val message = map?.get("message") as? String
        return Pair(success, message)
    }

    /**
     * Refreshes the empty-state view, count, total and digit hint from the current list; call it
     * after every change to bids.
     */
    internal fun updateDisplay() {
        if (bids.isEmpty()) { tvEmptyBids.visibility = View.VISIBLE; rvBids.visibility = View.GONE }
        else { tvEmptyBids.visibility = View.GONE; rvBids.visibility = View.VISIBLE }
        tvTotalBids.text = "${bids.size}"
        val total = bids.sumOf { it.points }
        tvTotalPoints.text = "₹$total"
        // The total is shown in red when it exceeds currentBalance and green otherwise, e.g. 120
        // against a balance of 100 is red.
        tvTotalPoints.setTextColor(if (total > currentBalance) 0xFFF44336.toInt() else 0xFF4CAF50.toInt())
        updateDigitHint()
    }

    /**
     * Removes the first bid whose id matches; an unknown id does nothing and shows no toast.
     */
    private fun deleteBid(bidId: String) {
        val index = bids.indexOfFirst { it.id == bidId }
        if (index != -1) { bids.removeAt(index); bidsAdapter.notifyItemRemoved(index); updateDisplay(); showToast(getString(R.string.bid_removed)) }
    }

    /**
     * The selected session gets the highlighted background and white text, the other the plain
     * style and grey text.
     */
    internal fun updateSessionButtons() {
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
        // Dims the button of a session that is no longer available.
        if (!isOpenSessionAvailable) btnOpenSession.alpha = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f
        updateDigitHint()
    }

    override fun onBackPressed() { finish() }

    override fun onDestroy() { super.onDestroy(); countDownTimer?.cancel() }

    /**
     * Reads straight from the list it was given, so it shows whatever the activity's bids list
     * holds at bind time.
     */
    inner class BidsAdapter(
        private val bids: List<Bid>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<BidsAdapter.BidViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BidViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bid, parent, false)
            return BidViewHolder(view)
        }
        override fun onBindViewHolder(holder: BidViewHolder, position: Int) { holder.bind(bids[position]) }
        override fun getItemCount(): Int = bids.size

        inner class BidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvSession: TextView = itemView.findViewById(R.id.tvSession)
            private val tvDigit: TextView = itemView.findViewById(R.id.tvDigit)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)
            /**
             * Each bind resets the delete listener, so a recycled row deletes the bid it now
             * shows.
             */
            fun bind(bid: Bid) {
                tvSession.text = bid.type
                tvDigit.text = bid.digit
                tvPoints.text = "₹${bid.points}"
                btnDelete.setOnClickListener { onDelete(bid.id) }
            }
        }
    }
}
