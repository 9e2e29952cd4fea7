/*
 * Lets the user build a list of two-digit Jodi bids for one game and send them to the server while
 * the market still takes Jodi. onCreate reads the game from the intent and closes the screen at
 * once if the cutoff has passed; the cutoff is the open time, or the close time for Gali Disawar.
 * Otherwise it wires the views, starts a countdown to that cutoff and shows the empty list. addBid
 * validates input and appends to the shared bids list, which the adapter reads directly, while
 * deleteBid and submitBids remove from it, each change followed by an adapter notify and
 * updateDisplay. Network calls run on the IO dispatcher and switch to Main before touching views
 * or the list.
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
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.update.PrefManager
import app.update.SettingsManager
import com.altatra.R
import com.altatra.network.RetrofitClient
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JodiActivity : BaseLocaleActivity() {

    /**
     * loadSettings is called on this before every validation in addBid, so min and max bid come
     * from it at the moment each bid is added.
     */
    private lateinit var settingsManager: SettingsManager

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var etJodi: EditText
    private lateinit var etPoints: EditText
    private lateinit var btnAdd: Button
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    private lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var btnSubmit: Button

    private lateinit var bidsAdapter: JodiBidsAdapter

    /**
     * The one list of pending bids; the adapter is given this same instance, so every change must
     * happen on the main thread and be followed by a notify call, or the RecyclerView and the list
     * disagree.
     */
    private val bids = mutableListOf<JodiBid>()
    private var gameId: Int = 0
    private var gameName: String = ""
    private var gameType: String = ""
    /**
     * Numeric game type from the intent, default 2; this is what goes to the server as game_type,
     * while gameType only appears in the title.
     */
    private var gtype: Int = 2
    /**
     * Time strings from the intent; one of them becomes the cutoff, and a value parseTimeString
     * cannot read leaves the market treated as open.
     */
    private var openTime: String = ""
    private var closeTime: String = ""
    private var countDownTimer: android.os.CountDownTimer? = null
    private lateinit var prefManager: PrefManager
    /**
     * Stays 0.0 until fetchBalance succeeds, so until then any bid total above zero is shown in
     * red by updateDisplay.
     */
    private var currentBalance: Double = 0.0
    /**
     * Makes onCreate, isMarketStillOpen and startCountdown use closeTime instead of openTime as
     * the cutoff.
     */
    private var isGaliDisawar: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jodi)

        prefManager = PrefManager(this)

        settingsManager = SettingsManager(this)
        Log.d("JodiActivity", "Using settings: minBid=${settingsManager.minBid}, maxBid=${settingsManager.maxBid}")

        // Missing extras fall back to defaults: id 0, name KALYAN, type Jodi, gtype 2 and empty
        // times, and an empty time parses to null, which lets the screen open.
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Jodi"
        gtype = intent.getIntExtra("gtype", 2)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isGaliDisawar = intent.getBooleanExtra("is_gali_disawar", false)

        // The gate runs before initViews, so on a closed market the activity finishes without
        // touching any lateinit view. Example: with open time 10:00 and the clock at exactly 10:00
        // the check is false and the screen closes.
        if (isGaliDisawar) {
            if (!isGaliJodiMarketOpen()) {
                showToast(getString(R.string.gali_jodi_closed))
                finish()
                return
            }
        } else {
            if (!isMarketOpenForJodi()) {
                showToast("Jodi betting requires Open session. Market is closed.")
                finish()
                return
            }
        }

        initViews()
        setupClickListeners()
        setupRecyclerView()
        startCountdown()
        updateDisplay()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        etJodi = findViewById(R.id.etJodi)
        etPoints = findViewById(R.id.etPoints)
        btnAdd = findViewById(R.id.btnAdd)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_jodi)

        // Format date as dd-MMM-yyyy
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())

        // Fetch wallet balance
        fetchBalance()
    }

    private fun fetchBalance() {
        // Without a stored mobile nothing is fetched and the balance label keeps its layout text.
        val mobile = prefManager.getMobile()?.trim() ?: return
        // currentBalance is written on the IO thread and the label is set on Main; an exception or
        // a non-success response is swallowed and leaves both unchanged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true) {
                        // Thousands separators are stripped first: "1,250.40" becomes 1250.4 and
                        // is shown as ₹1250; a missing or unreadable balance becomes 0.0 and is
                        // shown as ₹0.
                        currentBalance = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        withContext(Dispatchers.Main) {
                            tvBalance.text = "₹${"%.0f".format(currentBalance)}"
                        }
                    }
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Open while now is strictly before the close time, and an unreadable close time counts as
     * open. Example: close 23:30 gives true at 23:29 and false at 23:30.
     */
    private fun isGaliJodiMarketOpen(): Boolean {
        val closeTime = parseTimeString(closeTime) ?: return true
        return LocalTime.now().isBefore(closeTime)
    }

    private fun isMarketOpenForJodi(): Boolean {
        val now = LocalTime.now()
        val openTime = parseTimeString(openTime) ?: return true
        // Same as now strictly before the open time: with open 10:00, 09:59:59 gives true and
        // 10:00 exactly gives false.
        return !now.isAfter(openTime) && now != openTime
    }

    private fun isMarketStillOpen(): Boolean {
        val now = LocalTime.now()
        // An unreadable or empty cutoff returns true without finishing, so bids can then be added
        // and sent with no time limit.
        val cutoffTime = parseTimeString(if (isGaliDisawar) closeTime else openTime) ?: return true
        // Gali Disawar takes Jodi until the close time, as onCreate admits it. This has a side
        // effect: it calls finish(). Every caller must return as soon as it gets false.
        if (now.isAfter(cutoffTime) || now == cutoffTime) {
            showToast("Open session is closed! Jodi betting requires Open session.")
            finish()
            return false
        }
        return true
    }

    /**
     * Tries four patterns in order on the trimmed, upper-cased text and returns the first that
     * parses; upper-casing lets "10:15 pm" match "hh:mm a". "22:30" parses with the first pattern
     * and "10:30:15 PM" only with the last. Each pattern wants a two-digit hour, so "9:05 PM"
     * matches none and gives null.
     */
    private fun parseTimeString(timeString: String): LocalTime? {
        return try {
            val trimmed = timeString.trim()
            val uppercaseTime = trimmed.uppercase(java.util.Locale.ENGLISH)
            val formatters = listOf(
                DateTimeFormatter.ofPattern("HH:mm", java.util.Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm:ss", java.util.Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", java.util.Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm:ss a", java.util.Locale.ENGLISH)
            )

            for (formatter in formatters) {
                try {
                    return LocalTime.parse(uppercaseTime, formatter)
                } catch (e: Exception) {
                    continue
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        btnAdd.setOnClickListener { addBid() }

        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun setupRecyclerView() {
        // The adapter receives the bids list itself, not a copy, and reports a delete tap by bid
        // id.
        bidsAdapter = JodiBidsAdapter(bids) { bidId -> deleteBid(bidId) }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun addBid() {
        // Checked first, so a tap after the cutoff closes the screen instead of adding a bid.
        if (!isMarketStillOpen()) return

        val jodiStr = etJodi.getText().toString().trim()
        val pointsStr = etPoints.getText().toString().trim()

        // Validate Jodi
        if (jodiStr.isEmpty()) {
            showToast("Please enter Jodi")
            return
        }

        // toIntOrNull also accepts a sign, so "-5" parses but fails the range check; "7" passes
        // and is padded below to "07".
        val jodi = jodiStr.toIntOrNull()
        if (jodi == null || jodi !in 0..99) {
            showToast("Please enter valid Jodi (00-99)")
            return
        }

        // Validate Points
        if (pointsStr.isEmpty()) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        // Points must be a positive whole number; "0", "12.5" and values beyond Int range all get
        // the same toast.
        val points = pointsStr.toIntOrNull()
        if (points == null || points <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        // Format to 2 digits
        val formattedJodi = String.format("%02d", jodi)

        // Dynamic min/max bid validation from SettingsManager
        CoroutineScope(Dispatchers.Main).launch {
            settingsManager.loadSettings()
            val validation = settingsManager.validateBid(points)
            if (!validation.isValid) {
                showToast(validation.message)
                return@launch
            }

            // The id is the creation time in milliseconds; deleteBid and the row's delete button
            // find the bid by it.
            val newBid = JodiBid(
                id = System.currentTimeMillis().toString(),
                jodi = formattedJodi,
                points = points
            )

            bids.add(newBid)
            // The new bid is appended, so its position is size - 1.
            bidsAdapter.notifyItemInserted(bids.size - 1)

            // Clear inputs
            etJodi.text.clear()
            etPoints.text.clear()

            // Update display
            updateDisplay()
            showToast(getString(R.string.bid_added))
        }
    }

    private fun deleteBid(bidId: String) {
        // Removes the first bid with this id; an id no longer in the list changes nothing and
        // shows no toast.
        val position = bids.indexOfFirst { it.id == bidId }
        if (position != -1) {
            bids.removeAt(position)
            bidsAdapter.notifyItemRemoved(position)
            updateDisplay()
            showToast(getString(R.string.bid_removed))
        }
    }

    private fun startCountdown() {
        // Same cutoff choice as isMarketStillOpen. Duration.seconds drops the fraction: 1 h 30 min
        // 45.6 s left gives 5445 s, a timer of 5,445,000 ms.
        val cutoffTime = parseTimeString(if (isGaliDisawar) closeTime else openTime)
        val now = LocalTime.now()
        val millisUntilOpen = if (cutoffTime != null && now.isBefore(cutoffTime)) {
            val duration = java.time.Duration.between(now, cutoffTime)
            val seconds = duration.seconds
            if (seconds > 0) seconds * 1000 else 0L
        } else 0L

        // An unreadable cutoff or one already passed shows 00:00:00 in red and starts no timer, so
        // onFinish never closes the screen in that case.
        if (millisUntilOpen <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : android.os.CountDownTimer(millisUntilOpen, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Splits the remaining seconds into h:m:s, e.g. 5445 shows as 01:30:45; below 300
                // s, the last five minutes, the text turns red.
                val seconds = millisUntilFinished / 1000
                val hours = seconds / 3600
                val minutes = (seconds % 3600) / 60
                val secs = seconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, secs)
                if (seconds < 300) {
                    tvTimer.setTextColor(ContextCompat.getColor(this@JodiActivity, R.color.error))
                } else {
                    tvTimer.setTextColor(ContextCompat.getColor(this@JodiActivity, R.color.primary))
                }
            }

            // At the open time (Gali Disawar: the close time) the activity closes itself, so no
            // Jodi bid can be added or submitted after it.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@JodiActivity, R.color.error))
                showToast("Open session closed! Jodi betting is no longer available.")
                finish()
            }
        }
        countDownTimer?.start()
    }

    /**
     * Called on start and after every change to bids; the count and total are recomputed from the
     * whole list each time.
     */
    private fun updateDisplay() {
        // Show/hide empty state
        if (bids.isEmpty()) {
            tvEmptyBids.visibility = View.VISIBLE
            rvBids.visibility = View.GONE
        } else {
            tvEmptyBids.visibility = View.GONE
            rvBids.visibility = View.VISIBLE
        }

        // Update summary
        tvTotalBids.text = bids.size.toString()

        val totalPoints = bids.sumOf { it.points }
        tvTotalPoints.text = "₹$totalPoints"

        // Compares with currentBalance from the last fetchBalance, not a fresh one: a total of 500
        // against a balance of 400 shows red. The check that blocks sending is in submitBids.
        val pointsColor = if (totalPoints > currentBalance) {
            0xFFF44336.toInt()
        } else {
            ResourcesCompat.getColor(resources, R.color.primary, null)
        }
        tvTotalPoints.setTextColor(pointsColor)
    }

    /** Parse a Retrofit response into (success, message). */
    private fun parseResult(response: retrofit2.Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) {
            return Pair(false, "Failed: ${response.code()}")
        }
        val body = response.body()
        val success = (body as? Map<*, *>)?.get("success") as? Boolean ?: true
        val message = (body as? Map<*, *>)?.get("message") as? String
        return Pair(success, message)
    }

    private fun submitBids() {
        // Checks run in this order: empty list, then cutoff (which may finish the activity), then
        // stored mobile, all before the button is disabled.
        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }

        if (!isMarketStillOpen()) return

        val mobile = prefManager.getMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // The whole batch must fit the balance, not each bid alone.
        val totalPoints = bids.sumOf { it.points }.toDouble()
        // The bids go out from this copy, so a bid added or deleted meanwhile changes neither the
        // loop nor what is sent.
        val toSend = bids.toList()

        // The button stays disabled while sending, so a second tap cannot start a parallel submit;
        // every exit path of the coroutine re-enables it.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The balance is fetched again instead of using currentBalance. A failed or
                // non-success wallet response leaves balance at 0.0, so the submit stops with the
                // insufficient-balance toast. Example: bids of 100 and 250 against "300" stop with
                // Available: ₹300.00.
                val walletResponse = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                var balance = 0.0
                if (walletResponse.isSuccessful) {
                    val wallet = walletResponse.body()
                    if (wallet?.success == true) {
                        val balanceStr = wallet.data?.balance?.replace(",", "") ?: "0.0"
                        balance = balanceStr.toDoubleOrNull() ?: 0.0
                    }
                }

                if (balance < totalPoints) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${"%.2f".format(balance)}")
                    }
                    return@launch
                }

                var failed: String? = null
                // Bids are sent one at a time and sending stops at the first failure. Each bid
                // placed leaves the list, so the next submit sends only the bids not yet placed.
                for (bid in toSend) {
                    // The jodi goes in open_digit with session "open", and gtype, not the
                    // displayed game type, goes as game_type.
                    val params = mapOf(
                        "mobile" to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount" to bid.points.toDouble(),
                        "session" to "open",
                        "open_digit" to bid.jodi
                    )
                    val response = RetrofitClient.apiService.placeBid(params)
                    val (ok, message) = parseResult(response)
                    if (!ok) {
                        failed = message ?: "Failed to place bid"
                        break
                    }
                    withContext(Dispatchers.Main) {
                        // indexOf looks the bid up by equality in the live list, because a bid the
                        // user deleted meanwhile is gone (-1) and others may have shifted.
                        val position = bids.indexOf(bid)
                        if (position != -1) {
                            bids.removeAt(position)
                            bidsAdapter.notifyItemRemoved(position)
                            updateDisplay()
                        }
                    }
                }

                // On full success the activity closes; after a failure it stays open with the
                // failed bid and those after it still listed.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    when {
                        failed != null -> {
                            showToast(failed)
                        }
                        else -> {
                            showToast(getString(R.string.bet_placed_success))
                            finish()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, such as a network error partway through the loop, leaves the bids
                // already placed removed and shows the exception message.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    /**
     * Closes at once, like the back button, dropping any bids not yet submitted.
     */
    override fun onBackPressed() {
        finish()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling keeps onFinish from firing after the activity is destroyed.
        countDownTimer?.cancel()
    }

    // Adapter
    inner class JodiBidsAdapter(
        private val bids: List<JodiBid>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<JodiBidsAdapter.JodiBidViewHolder>() {

        /**
         * Holders are reused for other rows, so bind sets a fresh delete listener carrying the
         * current bid's id each time.
         */
        inner class JodiBidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvJodi: TextView = itemView.findViewById(R.id.tvJodi)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)

            fun bind(bid: JodiBid) {
                tvJodi.text = bid.jodi
                tvPoints.text = "₹${bid.points}"
                btnDelete.setOnClickListener { onDelete(bid.id) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JodiBidViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_jodi_bid, parent, false)
            return JodiBidViewHolder(view)
        }

        override fun onBindViewHolder(holder: JodiBidViewHolder, position: Int) {
            // bids is the activity's own list, so positions here match those passed to the notify
            // calls.
            holder.bind(bids[position])
        }

        /**
         * Reads the live list size, so it is correct only after the matching notify call has been
         * made.
         */
        override fun getItemCount() = bids.size
    }
}
