/*
 * Lets the user collect two-digit Jodi numbers (00 to 99) for one game, set a points amount per
 * Jodi, and place one bid per Jodi with the server. Game details arrive as intent extras. The
 * chosen Jodis live in one mutable list that the chip adapter reads directly, so each add, remove
 * or clear is followed by an adapter notify and by updateDisplay, which recomputes the counts and
 * totals. A countdown runs to the game's cutoff and closes the screen when it reaches zero.
 * Submitting reads a fresh wallet balance, then sends the bids one at a time on an IO coroutine
 * and switches to the main thread to update views.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.update.PrefManager
import com.altatra.R
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class JodiBulkActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var etJodi: EditText
    private lateinit var btnAddJodi: Button
    private lateinit var rvJodis: RecyclerView
    private lateinit var tvEmptyJodis: TextView
    private lateinit var tvJodiCount: TextView
    private lateinit var btnClearAll: TextView
    private lateinit var etPoints: EditText
    private lateinit var tvTotalPreview: TextView
    private lateinit var tvBalance: TextView
    private lateinit var tvTotalJodis: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var btnSubmit: Button

    private lateinit var jodiAdapter: JodiChipAdapter
    /**
     * The adapter holds this same list object, so a change here shows only after a notify call on
     * jodiAdapter. Entries are zero-padded two-character strings with no repeats, because addJodi
     * normalizes and checks each one.
     */
    private val selectedJodis = mutableListOf<String>()
    private var countDownTimer: CountDownTimer? = null
    /**
     * Balance cached by fetchBalance and used only to color the total in updateDisplay; submitBids
     * fetches its own fresh value instead.
     */
    private var currentBalance: Double = 0.0

    private var gameId = 0
    private var gameName = ""
    private var gameType = ""
    /**
     * Sent as the game_type field of every bid; falls back to 2 when the intent has no gtype
     * extra.
     */
    private var gtype = 2
    private var openTime = ""
    private var closeTime = ""
    /**
     * Chooses whether startCountdown counts down to closeTime (true) or to openTime (false).
     */
    private var isGaliDisawar = false

    private lateinit var prefManager: PrefManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jodi_bulk)

        prefManager = PrefManager(this)

        // Get game data from intent
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Jodi Bulk"
        gtype = intent.getIntExtra("gtype", 2)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isGaliDisawar = intent.getBooleanExtra("is_gali_disawar", false)

        // Order matters: initViews binds the lateinit views that the later calls use, and
        // setupRecyclerView creates jodiAdapter before a watcher can reach addJodi.
        initViews()
        setupRecyclerView()
        setupClickListeners()
        setupJodiInputWatcher()
        setupPointsWatcher()
        startCountdown()
        // Runs once at start so the empty-state text and zero totals show before any input.
        updateDisplay()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        etJodi = findViewById(R.id.etJodi)
        btnAddJodi = findViewById(R.id.btnAddJodi)
        rvJodis = findViewById(R.id.rvJodis)
        tvEmptyJodis = findViewById(R.id.tvEmptyJodis)
        tvJodiCount = findViewById(R.id.tvJodiCount)
        btnClearAll = findViewById(R.id.btnClearAll)
        etPoints = findViewById(R.id.etPoints)
        tvTotalPreview = findViewById(R.id.tvTotalPreview)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalJodis = findViewById(R.id.tvTotalJodis)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // The request runs asynchronously and updateDisplay is not called when it returns, so the
        // total's color uses the fetched balance only from the next list or points change.
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = "Enter Jodi numbers to place bulk bid"

        val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = sdf.format(Date())
    }

    private fun fetchBalance() {
        // With no stored mobile number nothing is fetched, and the balance stays 0.0.
        val mobile = prefManager.getMobile()?.trim() ?: return
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                val response = com.altatra.network.RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful) {
                    val walletResponse = response.body()
                    if (walletResponse != null && walletResponse.success) {
                        // The balance comes as text. Thousands separators are stripped, so
                        // "1,250.75" becomes 1250.75, and a missing or unparsable value becomes
                        // 0.0.
                        currentBalance = walletResponse.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                            // Shown with no decimals, so 1250.75 displays as ₹1251.
                            tvBalance.text = "₹%.0f".format(currentBalance)
                        }
                    }
                }
            } catch (e: Exception) {}
        }
    }

    private fun setupRecyclerView() {
        // The remove callback passes the chip's string, not its position, and removeJodi looks the
        // index up again.
        jodiAdapter = JodiChipAdapter(selectedJodis) { jodi ->
            removeJodi(jodi)
        }
        rvJodis.layoutManager = GridLayoutManager(this, 5)
        rvJodis.adapter = jodiAdapter
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // Button path for one digit: "7" is padded to "07" before addJodi. Input of three or more
        // characters returns with no toast. Two digits are usually added by the text watcher
        // first, and it clears the field.
        btnAddJodi.setOnClickListener {
            val jodi = etJodi.text.toString()
            if (jodi.isNotEmpty()) {
                // Validate format and normalize to 2 digits
                val formattedJodi = when (jodi.length) {
                    1 -> "0$jodi"
                    2 -> jodi
                    else -> return@setOnClickListener
                }
                addJodi(formattedJodi)
            } else {
                showToast("Please enter a Jodi number")
            }
        }

        btnClearAll.setOnClickListener {
            clearAllJodis()
        }

        btnSubmit.setOnClickListener {
            submitBids()
        }
    }

    private fun setupJodiInputWatcher() {
        etJodi.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Fires on every edit, including the clear() inside addJodi. That clear leaves an
            // empty string, so it does not call addJodi again.
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                // Auto-add when user enters 2 digits
                if (text.length == 2) {
                    // A pair that is not a number, such as "a1", is rejected in addJodi with a
                    // toast, and the field is cleared.
                    addJodi(text)
                }
            }
        })
    }

    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Recomputes the totals on each keystroke; empty or non-numeric text counts as 0
                // points.
                updateDisplay()
            }
        })
    }

    /**
     * Both the button and the watcher add through this method. It validates, normalizes, rejects
     * duplicates, appends, clears the field and refreshes the totals. Invalid or duplicate input
     * also clears the field.
     */
    private fun addJodi(jodi: String) {
        // Validate input
        val jodiNum = jodi.toIntOrNull()
        if (jodiNum == null || jodiNum < 0 || jodiNum > 99) {
            showToast("Invalid Jodi. Enter 00-99")
            etJodi.text.clear()
            return
        }

        // Normalizes through the integer, so "7" and "07" both become "07" and match in the
        // duplicate check below.
        val formattedJodi = "%02d".format(jodiNum)

        // Check if already exists
        if (selectedJodis.contains(formattedJodi)) {
            showToast("Jodi $formattedJodi already added")
            etJodi.text.clear()
            return
        }

        selectedJodis.add(formattedJodi)
        // New Jodis are always appended, so the inserted position is the last index.
        jodiAdapter.notifyItemInserted(selectedJodis.size - 1)
        etJodi.text.clear()
        updateDisplay()
        showToast("Jodi $formattedJodi added")
    }

    /**
     * Removal is by value. A string not in the list, such as a chip already removed, changes
     * nothing.
     */
    private fun removeJodi(jodi: String) {
        val index = selectedJodis.indexOf(jodi)
        if (index != -1) {
            selectedJodis.removeAt(index)
            jodiAdapter.notifyItemRemoved(index)
            updateDisplay()
        }
    }

    private fun clearAllJodis() {
        selectedJodis.clear()
        // Every position changes at once, so the whole adapter is refreshed instead of per-item
        // notifications.
        jodiAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    private fun startCountdown() {
        // Cancels any earlier timer so that only one ever ticks.
        countDownTimer?.cancel()

        val now = java.time.LocalTime.now()
        // The countdown runs to openTime (Gali Disawar, which takes Jodi until its close time: to
        // closeTime). A time that is unparsable or already past today gives zero and does not roll
        // over to the next day.
        val cutoffTime = parseTimeString(if (isGaliDisawar) closeTime else openTime)

        val millisUntilFinished = if (cutoffTime != null && now.isBefore(cutoffTime)) {
            val duration = java.time.Duration.between(now, cutoffTime)
            val seconds = duration.seconds
            // Duration.seconds drops the fraction, so 59.8 s left counts as 59 s.
            if (seconds > 0) seconds * 1000 else 0L
        } else {
            0L
        }

        // With no time left the timer shows zero in red, and the screen stays open, unlike
        // onFinish, which closes it.
        if (millisUntilFinished <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.error))
            return
        }

        // Ticks once a second with the remaining milliseconds. For example, 3,725,000 ms is 3725
        // s: 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes, 5 seconds, shown as 01:02:05.
        countDownTimer = object : CountDownTimer(millisUntilFinished, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val totalSeconds = millisUntilFinished / 1000
                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                val seconds = totalSeconds % 60
                tvTimer.text = "%02d:%02d:%02d".format(hours, minutes, seconds)

                // Under 300 seconds (five minutes) left, the text turns to the error color.
                val color = if (totalSeconds < 300) {
                    R.color.error
                } else {
                    R.color.primary
                }
                tvTimer.setTextColor(androidx.core.content.ContextCompat.getColor(this@JodiBulkActivity, color))
            }

            // Closing the screen here drops any Jodis that were not submitted.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(androidx.core.content.ContextCompat.getColor(this@JodiBulkActivity, R.color.error))
                showToast("Jodi betting is now closed!")
                finish()
            }
        }.start()
    }

    /**
     * Tries each pattern in turn and returns the first successful parse, or null if none matches.
     * Upper-casing in English lets lowercase "pm" match the AM/PM patterns. For example, "10:30
     * PM" matches the first pattern, "22:30" the second, "9:05 pm" the third and "0930 AM" the
     * fourth.
     */
    private fun parseTimeString(timeStr: String): java.time.LocalTime? {
        return try {
            val cleaned = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                java.time.format.DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                java.time.format.DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH),
                java.time.format.DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                java.time.format.DateTimeFormatter.ofPattern("hhmm a", Locale.ENGLISH)
            )
            for (formatter in formatters) {
                try {
                    return java.time.LocalTime.parse(cleaned, formatter)
                } catch (e: Exception) {
                    continue
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Derives everything from selectedJodis and the points text. It runs after each list change,
     * each points edit and once at start.
     */
    private fun updateDisplay() {
        val jodiCount = selectedJodis.size
        val pointsPerJodi = etPoints.text.toString().toIntOrNull() ?: 0

        // Update Jodi count
        if (jodiCount == 0) {
            tvEmptyJodis.visibility = View.VISIBLE
            rvJodis.visibility = View.GONE
        } else {
            tvEmptyJodis.visibility = View.GONE
            rvJodis.visibility = View.VISIBLE
        }

        tvJodiCount.text = "$jodiCount Jodis"
        tvTotalJodis.text = jodiCount.toString()

        // Update total preview
        updateTotalPreview()

        // Calculate totals
        val totalPoints = jodiCount * pointsPerJodi
        // For example, 10 Jodis at 50 points gives ₹500. With a cached balance of 400 it turns red
        // below.
        tvTotalPoints.text = "₹$totalPoints"

        // Check balance
        val balanceColor = if (totalPoints <= currentBalance) {
            androidx.core.content.ContextCompat.getColor(this, R.color.primary)
        } else {
            // The red here is a fixed ARGB value, while the countdown uses the R.color.error
            // resource.
            0xFFF44336.toInt()
        }
        tvTotalPoints.setTextColor(balanceColor)
    }

    private fun updateTotalPreview() {
        val pointsPerJodi = etPoints.text.toString().toIntOrNull() ?: 0
        val jodiCount = selectedJodis.size
        val total = jodiCount * pointsPerJodi
        // Shows the sum as a formula, for example "3 Jodis x ₹20 = ₹60". It repeats the arithmetic
        // of updateDisplay, so a change to one should be matched in the other.
        tvTotalPreview.text = "$jodiCount Jodis x ₹$pointsPerJodi = ₹$total"
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Checks the input locally, copies the list, then on IO fetches a fresh balance. It stops if
     * the balance is below the total cost, and otherwise posts one bid per Jodi. The button stays
     * disabled during the run and is re-enabled at each end of the coroutine: insufficient
     * balance, finished loop, or exception.
     */
    private fun submitBids() {
        if (selectedJodis.isEmpty()) {
            showToast("Please add at least one Jodi")
            return
        }

        val pointsStr = etPoints.text.toString()
        // Rejects empty, non-numeric, zero and negative points, such as "0" or "-5".
        if (pointsStr.isEmpty() || pointsStr.toIntOrNull() == null || pointsStr.toInt() <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        val mobile = prefManager.getMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        val pointsInt = pointsStr.toInt()
        // Cost is fixed at submit time. For example, 4 Jodis at 25 points is 100, checked against
        // the fresh balance, not the cached field.
        val totalCost = pointsInt * selectedJodis.size
        // The Jodis go out from this copy, so a chip removed or added meanwhile changes neither the
        // loop nor what is sent.
        val toSend = selectedJodis.toList()

        // Disable submit button
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                // Check balance first
                val balanceResponse = com.altatra.network.RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                // This local hides the field. A failed or unsuccessful balance response leaves it
                // at 0.0, so the check below stops submission.
                var currentBalance = 0.0
                if (balanceResponse.isSuccessful) {
                    val body = balanceResponse.body()
                    if (body != null && body.success) {
                        currentBalance = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                    }
                }

                if (currentBalance < totalCost) {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹%.2f".format(currentBalance))
                    }
                    return@launch
                }

                // Place bids for each Jodi
                var successCount = 0
                var errorMessage: String? = null

                // One request per Jodi, in list order. The first failure stops the loop. Each Jodi
                // placed leaves the list, so another submit sends only those not yet placed.
                for (jodi in toSend) {
                    // Each Jodi is sent with session "open" and the pair itself in open_digit. The
                    // per-Jodi points go as a Double.
                    val payload = linkedMapOf(
                        "mobile" to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount" to pointsInt.toDouble(),
                        "session" to "open",
                        "open_digit" to jodi
                    )

                    val response = com.altatra.network.RetrofitClient.apiService.placeBid(payload)
                    val parsed = parseResult(response)
                    // removeJodi runs on Main because it changes the list and notifies the
                    // adapter.
                    if (parsed.first) {
                        successCount++
                        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { removeJodi(jodi) }
                    } else {
                        errorMessage = parsed.second ?: "Failed to place bid"
                        break
                    }
                }

                // When all bids succeed the screen closes. After a failure part way through, the
                // placed Jodis are already gone from the chips, and the toast reports how many
                // were placed.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)

                    if (errorMessage == null) {
                        showToast("$successCount bids placed successfully!")
                        finish()
                    } else {
                        if (successCount > 0) {
                            showToast("$successCount bids placed. Error: $errorMessage")
                        } else {
                            showToast(errorMessage)
                        }
                    }
                }

            } catch (e: Exception) {
                // On an exception the remaining chips stay. Those placed before the exception were
                // already removed.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    /**
     * Any non-2xx response fails with its code, such as "Failed: 500". For 2xx, a body that is not
     * a map or has no boolean success counts as success. Only an explicit false fails, with the
     * server's message when it is a string.
     */
    private fun parseResult(response: retrofit2.Response<Any>): Pair<Boolean, String?> {
        return if (response.isSuccessful) {
            val body = response.body() as? Map<String, Any?>
            val success = body?.get("success") as? Boolean ?: true
            val message = body?.get("message") as? String
            success to message
        } else {
            false to "Failed: ${response.code()}"
        }
    }

    /**
     * Back simply closes the screen, and any collected Jodis are lost.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the timer keeps onFinish from showing a toast and calling finish after the
        // activity is destroyed.
        countDownTimer?.cancel()
    }

    /**
     * RecyclerView Adapter for Jodi chips
     */
    inner class JodiChipAdapter(
        private val jodis: List<String>,
        private val onRemove: (String) -> Unit
    ) : RecyclerView.Adapter<JodiChipAdapter.ChipViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_jodi_chip, parent, false)
            return ChipViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
            // Reads by position from the shared list, so each list change needs a matching notify
            // call.
            holder.bind(jodis[position])
        }

        override fun getItemCount(): Int = jodis.size

        inner class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvJodiNumber: TextView = itemView.findViewById(R.id.tvJodiNumber)
            private val btnRemove: ImageView = itemView.findViewById(R.id.btnRemove)

            fun bind(jodi: String) {
                tvJodiNumber.text = jodi
                // The listener captures the Jodi value, not the position, so it still removes the
                // right chip after other chips shift.
                btnRemove.setOnClickListener {
                    onRemove(jodi)
                }
            }
        }
    }
}
