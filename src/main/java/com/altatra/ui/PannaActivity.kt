/*
 * A bid-entry screen. The user picks a session, types a pana (checked against the set chosen by
 * gtype and completed from suggestions) and points, queues the bids in a list, then submits them
 * all at once. onCreate reads the game from the intent and settles which sessions remain before it
 * builds views, listeners, adapters and the timer, in that order, because each later step uses
 * what the earlier ones set. selectedSession and the two availability flags are shared by the
 * buttons, the timer, addBid and submitBids, and are checked against the clock again at every add
 * and submit. FetchBalance, SubmitBids and SessionTimer are handed the activity itself, so its
 * internal members stay reachable from outside this class.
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
import app.update.PrefManager
import com.altatra.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/** Single (gtype 3), Double (4) and Triple Panna (5): one pana and points per bid. */
class PannaActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    internal lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var etPana: EditText
    private lateinit var rvSuggestions: RecyclerView
    private lateinit var etPoints: EditText
    private lateinit var btnAddBid: Button
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    internal lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    internal lateinit var btnSubmit: Button

    private lateinit var prefManager: PrefManager
    private lateinit var suggestionAdapter: PanaSuggestionAdapter
    internal lateinit var bidsAdapter: PanaBidsAdapter
    private var countDownTimer: CountDownTimer? = null

    /**
     * addBid and deleteBid change this list. bidsAdapter holds the same list object, so every
     * change here must be followed by the matching notify call.
     */
    internal val bids = mutableListOf<PanaBid>()
    /**
     * The suggestion adapter holds this same list object, and the pana watcher refills it in
     * place.
     */
    private val suggestions = mutableListOf<String>()
    /**
     * Assigned in onCreate from gtype before any view or watcher reads it.
     */
    private lateinit var validPanas: Set<String>

    /**
     * Here it is only compared with the points total. It stays 0.0 until something sets it, so
     * until then any positive total shows red.
     */
    internal var currentBalance = 0.0
    /**
     * Either "Open" or "Close". A new bid stores this string as its session, and the session
     * checks compare against it.
     */
    internal var selectedSession = "Open"
    internal var gameName = ""
    private var gameType = ""
    internal var gtype = 3
    private var openTime = ""
    private var closeTime = ""
    /**
     * Both start true. The intent extras and the clock checks only ever set them to false.
     */
    internal var isOpenSessionAvailable = true
    internal var isCloseSessionAvailable = true

    companion object {
        // The panas of the sibling screens' tables, written as they write them, 0 last ("120").
        val ALL_SINGLE_PANAS: Set<String> = SinglePanaBulkActivity.SINGLE_PANA_MAP.values.flatten().toSet()
        val ALL_DOUBLE_PANAS: Set<String> = DoublePanaBulkActivity.DOUBLE_PANA_MAP.values.flatten().toSet()
        val ALL_TRIPLE_PANAS: Set<String> = SPDPTPActivity.TRIPLE_PANA_MAP.values.flatten().toSet()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_panna)
        prefManager = PrefManager(this)

        // Missing extras fall back to defaults. An empty open or close time cannot be parsed, so
        // that session never counts as passed.
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Single Panna"
        gtype = intent.getIntExtra("gtype", 3)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        // Example: gtype 4 takes the double-pana set, 5 the triple set, and 7 or a missing gtype
        // (default 3) the single set.
        validPanas = when (gtype) {
            4 -> ALL_DOUBLE_PANAS
            5 -> ALL_TRIPLE_PANAS
            else -> ALL_SINGLE_PANAS
        }

        // Close-only turns Open off before the clock check. If is_starline is also set, both flags
        // end up false and the check below finishes the screen.
        if (intent.getBooleanExtra("close_session_only", false)) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }
        // Starline has only the Open session.
        if (intent.getBooleanExtra("is_starline", false)) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // Settles selectedSession before initViews paints the session buttons; with both sessions
        // past their time the market is closed and the screen finishes.
        if (!checkSessionAvailability()) { showToast(getString(R.string.market_fully_closed)); finish(); return }
        // initViews must come first, because the listeners, adapters and timer below use the views
        // it looks up.
        initViews()
        setupClickListeners()
        setupRecyclerViews()
        setupPanaWatcher()
        // These two paint tvTimer and the totals, which exist only after initViews.
        updateTimer()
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
        etPana = findViewById(R.id.etPana)
        rvSuggestions = findViewById(R.id.rvSuggestions)
        etPoints = findViewById(R.id.etPoints)
        btnAddBid = findViewById(R.id.btnAddBid)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = gameType
        tvDate.text = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(Date())

        updateSessionButtons()
        fetchBalance()
    }

    private fun fetchBalance() {
        // With no stored mobile, no request is made and the balance stays 0.0.
        val mobile = prefManager.getMobile()?.trim() ?: return
        // Runs off the main thread in a scope of its own, with the trimmed mobile.
        CoroutineScope(Dispatchers.IO).launch { FetchBalance(mobile, this@PannaActivity).run() }
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }
        // A tap on an unavailable session only shows a toast; the selection, the button colours
        // and the timer stay as they are.
        btnOpenSession.setOnClickListener {
            if (!isOpenSessionAvailable) { showToast(getString(R.string.session_open_closed_fmt, openTime)); return@setOnClickListener }
            // The timer restarts against the newly selected session's time.
            selectedSession = "Open"; updateSessionButtons(); updateTimer()
        }
        btnCloseSession.setOnClickListener {
            if (!isCloseSessionAvailable) { showToast(getString(R.string.session_close_closed_fmt, closeTime)); return@setOnClickListener }
            selectedSession = "Close"; updateSessionButtons(); updateTimer()
        }
        btnAddBid.setOnClickListener { addBid() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun setupRecyclerViews() {
        // setText also fires the pana watcher, and the watcher's filter leaves the picked pana
        // itself out of the suggestions.
        suggestionAdapter = PanaSuggestionAdapter(suggestions) { pana -> etPana.setText(pana); etPana.setSelection(pana.length) }
        rvSuggestions.layoutManager = NonScrollingLinearLayoutManager(this)
        rvSuggestions.adapter = suggestionAdapter
        // Deletes go by id, not by position, so a row that was bound before earlier removals still
        // removes the right bid.
        bidsAdapter = PanaBidsAdapter(bids) { bidId -> deleteBid(bidId) }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun setupPanaWatcher() {
        etPana.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The valid panas that start with what is typed; none once a whole pana is there.
                val typed = s?.toString()?.trim() ?: ""
                suggestions.clear()
                // Example: typing "12" in single mode lists every single pana that begins with 12,
                // sorted as strings; an empty field empties the list.
                if (typed.isNotEmpty()) suggestions.addAll(validPanas.filter { it.startsWith(typed) && it != typed }.sorted())
                // A whole-list refresh, since the list is rebuilt from scratch on every keystroke.
                suggestionAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun addBid() {
        // The session check can switch selectedSession, so it runs before the bid is built from it.
        if (!isSessionStillOpen(selectedSession)) return

        // Only the outer spaces are trimmed, so the text must equal a set entry exactly, including
        // its digit order.
        val pana = etPana.text.toString().trim()
        if (pana !in validPanas) {
            showToast("Please enter a valid $gameType")
            return
        }
        // "50" gives 50; "5.5", "abc" or a number past the Int range gives null. Zero and negative
        // values are refused next.
        val points = etPoints.text.toString().trim().toIntOrNull()
        if (points == null || points <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        // The id is the clock millis followed by the pana: millis 1000 and pana "120" give
        // "1000120". The session is selectedSession as it stands after the check above.
        bids.add(PanaBid(id = System.currentTimeMillis().toString() + pana, pana = pana, points = points, session = selectedSession))
        // The bid is appended at the end, so its row position is size - 1.
        bidsAdapter.notifyItemInserted(bids.size - 1)
        etPana.text.clear()
        etPoints.text.clear()
        updateDisplay()
        showToast(getString(R.string.bid_added))
    }

    private fun deleteBid(bidId: String) {
        // indexOfFirst gives -1 when no bid has this id, and then nothing changes.
        val index = bids.indexOfFirst { it.id == bidId }
        if (index != -1) {
            bids.removeAt(index)
            // Later rows shift without a rebind. Their delete buttons hold ids rather than
            // positions, so they still remove the right bids.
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
        // Every queued bid is rechecked; one bid for a passed session blocks the whole submit.
        for (bid in bids) {
            if (!isSessionStillOpen(bid.session)) {
                showToast("Some bids are for closed sessions. Please remove them.")
                return
            }
        }
        // Unlike fetchBalance, this also refuses a mobile that is blank after trimming.
        val mobile = prefManager.getMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }
        // SubmitBids restores the button on every path. It sends this copy, so deleting a bid
        // during the submit doesn't change the list it walks.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)
        val toSend = bids.toList()
        // The sum is taken as Long before the conversion, so many large bids do not overflow Int.
        // Bids of 100 and 250 send 350.0.
        CoroutineScope(Dispatchers.IO).launch { SubmitBids(mobile, toSend.sumOf { it.points.toLong() }.toDouble(), this@PannaActivity, toSend).run() }
    }

    // A body without a boolean "success" counts as success.
    internal fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        // A non-2xx reply fails with its status code, for example "Failed: 500", before the body
        // is read.
        if (!response.isSuccessful) return Pair(false, "Failed: ${response.code()}")
        // A body that is not a map leaves body null. That counts as success with no message.
        val body = response.body() as? Map<*, *>
        val success = body?.get("success") as? Boolean ?: true
        val message = body?.get("message") as? String
        return Pair(success, message)
    }

    internal fun updateDisplay() {
        tvEmptyBids.visibility = if (bids.isEmpty()) View.VISIBLE else View.GONE
        rvBids.visibility = if (bids.isEmpty()) View.GONE else View.VISIBLE
        tvTotalBids.text = bids.size.toString()
        // An Int sum here, while the submit sends a Long sum.
        val totalPoints = bids.sumOf { it.points }
        tvTotalPoints.text = "₹$totalPoints"
        // Red while the total is above the last known balance.
        tvTotalPoints.setTextColor(if (totalPoints > currentBalance) 0xFFF44336.toInt() else ResourcesCompat.getColor(resources, R.color.blackPrimary, null))
    }

    internal fun updateSessionButtons() {
        // Any value other than "Open" paints Close as the selected session.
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
        // A session is dimmed once unavailable; availability only goes from true to false.
        if (!isOpenSessionAvailable) btnOpenSession.alpha = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f
    }

    internal fun updateTimer() {
        // Cancelling first keeps one timer running when the session switches.
        countDownTimer?.cancel()
        val now = LocalTime.now()
        // The timer counts down to the selected session's own time: the open time for Open, the
        // close time for Close.
        val target = parseTimeString(if (selectedSession == "Open") openTime else closeTime)
        // Whole seconds to the selected session's time; a passed or unparseable time gives 0.
        val millis = if (target != null && now.isBefore(target)) Duration.between(now, target).seconds * 1000 else 0L
        // Example: at 10:00:30 with a 10:05 target, millis is 270000. At 10:05 or later it is 0,
        // and the timer shows zeros in the error colour.
        if (millis <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }
        // The new timer is kept so that the next call and onDestroy can cancel it.
        countDownTimer = SessionTimer(millis, this).apply { start() }
    }

    /** A session is closed from its time onwards; an unparseable time never closes it. */
    private fun checkSessionAvailability(): Boolean {
        val now = LocalTime.now()
        val open = parseTimeString(openTime)
        val close = parseTimeString(closeTime)
        // Example: with open 11:00 and close 13:00, at 12:00 only Close is left, so it becomes
        // selected. Flags already turned off by the extras stay off.
        if (open != null && !now.isBefore(open)) isOpenSessionAvailable = false
        if (close != null && !now.isBefore(close)) isCloseSessionAvailable = false
        // With both sessions gone, whether by the clock or by the intent flags, the market counts
        // as closed.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) return false
        // When exactly one session is left, it is selected.
        if (!isOpenSessionAvailable) selectedSession = "Close"
        else if (!isCloseSessionAvailable) selectedSession = "Open"
        return true
    }

    private fun isSessionStillOpen(session: String): Boolean {
        // The clock is read again at every call, so a session that passes while the screen is open
        // is caught on the next add or submit.
        val now = LocalTime.now()
        val open = parseTimeString(openTime)
        val close = parseTimeString(closeTime)
        // Open has passed: the selection moves to Close if that is still open, and this still
        // refuses, so the user adds again.
        if (session == "Open" && open != null && !now.isBefore(open)) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
            isOpenSessionAvailable = false
            if (isCloseSessionAvailable) selectedSession = "Close"
            updateSessionButtons()
            return false
        }
        // When Close has passed, only Close is dimmed. Unlike the Open branch, the selection does
        // not move.
        if (session == "Close" && close != null && !now.isBefore(close)) {
            showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
            isCloseSessionAvailable = false
            updateSessionButtons()
            return false
        }
        // This catches the flags on their own, since a session can still be before its time yet
        // have been turned off by an intent extra.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }
        return true
    }

    private fun parseTimeString(timeStr: String): LocalTime? {
        // Upper-cased so "am"/"pm" match the English "a" pattern; the first pattern that parses
        // wins, and none gives null.
        val cleanTime = timeStr.trim().uppercase(Locale.ENGLISH)
        // Example: " 9:30 pm " becomes "9:30 PM" and parses with the first pattern as 21:30.
        // "21:30" fails both AM/PM patterns and then parses with "H:mm".
        for (pattern in listOf("h:mm a", "hh:mm a", "H:mm", "HH:mm")) {
            // Each failing pattern throws and the exception is ignored, so an empty or malformed
            // string tries all four patterns and then returns null.
            try { return LocalTime.parse(cleanTime, DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)) } catch (_: Exception) { }
        }
        return null
    }

    internal fun showToast(message: String) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }

    /**
     * Back only finishes, the same as the header's back button.
     */
    override fun onBackPressed() { finish() }

    // Cancelling stops the timer from touching views or finishing after destroy.
    override fun onDestroy() { super.onDestroy(); countDownTimer?.cancel() }

    /** The valid panas that match the input; tapping one fills the input with it. */
    inner class PanaSuggestionAdapter(
        private val panas: List<String>,
        private val onPick: (String) -> Unit
    ) : RecyclerView.Adapter<PanaSuggestionAdapter.SuggestionViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pana_suggestion, parent, false)
            return SuggestionViewHolder(view)
        }
        /**
         * Reads the shared list directly, so once notified it shows the watcher's latest refill.
         */
        override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) { holder.bind(panas[position]) }
        override fun getItemCount(): Int = panas.size

        inner class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvSuggestion: TextView = itemView.findViewById(R.id.tvSuggestion)
            fun bind(pana: String) {
                tvSuggestion.text = pana
                // The listener is set again on every bind, so a recycled row picks the pana it now
                // shows.
                itemView.setOnClickListener { onPick(pana) }
            }
        }
    }

    /** The bid list; a row's delete removes its bid by id. */
    inner class PanaBidsAdapter(
        private val bids: List<PanaBid>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<PanaBidsAdapter.PanaBidViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PanaBidViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pana_bid, parent, false)
            return PanaBidViewHolder(view)
        }
        override fun onBindViewHolder(holder: PanaBidViewHolder, position: Int) { holder.bind(bids[position]) }
        override fun getItemCount(): Int = bids.size

        inner class PanaBidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvSession: TextView = itemView.findViewById(R.id.tvSession)
            private val tvPana: TextView = itemView.findViewById(R.id.tvPana)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)
            fun bind(bid: PanaBid) {
                tvSession.text = bid.session
                tvPana.text = bid.pana
                tvPoints.text = "₹${bid.points}"
                // The id is captured when the row is bound. Removal then searches for that id, not
                // for the row's position.
                btnDelete.setOnClickListener { onDelete(bid.id) }
            }
        }
    }
}
