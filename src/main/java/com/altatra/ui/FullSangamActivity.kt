/*
 * Provides the Full Sangam betting screen, where the user queues pairs of 3-character open and
 * close pannas with points and then submits them one request per bid. Intent extras supply the
 * market and its open time, and every bid needs the current time to be before that open time: the
 * screen closes on entry otherwise, and a countdown closes it when the time passes. The queued
 * bids live in bidsList, which the adapter reads directly, so each change is followed by a notify
 * call and updateDisplay. fetchBalance fills currentBalance, which updateDisplay uses for
 * highlighting and submitBids uses for its check.
 */
package com.altatra.ui

import android.os.Bundle
import android.os.CountDownTimer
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
import retrofit2.Response
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class FullSangamActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvMarketName: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    
    // Input fields for Full Sangam: 3 digit open panna, 3 digit close panna
    private lateinit var etOpenPanna: EditText
    private lateinit var etClosePanna: EditText
    private lateinit var etPoints: EditText
    private lateinit var btnAdd: Button
    
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    lateinit var tvBalance: TextView
    lateinit var btnSubmit: Button

    private var gameId: Int = 0
    private var gameName: String = ""
    private var marketName: String = ""
    /**
     * Expected in "hh:mm a" form, such as "10:30 am"; both readers upper-case it before parsing,
     * and an empty or malformed value makes every availability check false.
     */
    private var openTime: String = ""
    private var closeTime: String = ""

    /**
     * Cancelled again at the start of startCountdown and in onDestroy, so at most one timer ticks
     * against the views.
     */
    private var countDownTimer: CountDownTimer? = null

    // Local data class for Full Sangam bids
    data class FullSangamBid(
        val openPanna: String,   // 3 digit open panna
        val closePanna: String,  // 3 digit close panna
        val points: Int
    )
    
    /**
     * Holds a reference to bidsList rather than a copy, so every add or remove on the list must be
     * followed by a notify call before the rows match.
     */
    lateinit var bidsAdapter: FullSangamBidsAdapter
    /**
     * Whole rupees, truncated from the wallet value; it stays 0 until fetchBalance succeeds, so
     * until then submitBids refuses any bid list.
     */
    var currentBalance: Int = 0
    
    val bidsList = mutableListOf<FullSangamBid>()

    /**
     * The extras are read before initViews because initViews writes gameName and marketName into
     * the header views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_sangam)

        gameId = intent.getIntExtra("game_id", 0)
        // "game_type" only titles the screen, while the "game_name" value becomes marketName,
        // which is what placeBid receives as game_name.
        gameName = intent.getStringExtra("game_type") ?: "Full Sangam"
        marketName = intent.getStringExtra("game_name") ?: "Market"
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""

        initViews()
        setupToolbar()
        setupRecyclerView()
        setupClickListeners()
        // finish() does not end onCreate, so when the market is closed, startCountdown and
        // fetchBalance still run for the activity that is closing.
        checkMarketAvailability()
        startCountdown()
        fetchBalance()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvMarketName = findViewById(R.id.tvMarketName)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        
        etOpenPanna = findViewById(R.id.etOpenPanna)
        etClosePanna = findViewById(R.id.etClosePanna)
        etPoints = findViewById(R.id.etPoints)
        btnAdd = findViewById(R.id.btnAdd)
        
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        tvBalance = findViewById(R.id.tvBalance)
        btnSubmit = findViewById(R.id.btnSubmit)

        tvGameName.text = gameName
        tvMarketName.text = marketName
        // Shows today's device date in the default locale, independent of the market times.
        tvDate.text = java.text.SimpleDateFormat("dd-MMM-yyyy", java.util.Locale.getDefault()).format(java.util.Date())
    }

    private fun setupToolbar() {
        btnBack.setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        // The callback receives a live adapter position from the row's delete icon, so removeAt
        // hits the row that was tapped.
        bidsAdapter = FullSangamBidsAdapter(bidsList) { position ->
            bidsList.removeAt(position)
            // A full refresh rebinds every row after a removal.
            bidsAdapter.notifyDataSetChanged()
            updateDisplay()
        }

        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun setupClickListeners() {
        // Add button listener
        btnAdd.setOnClickListener { addBid() }

        // Submit button
        btnSubmit.setOnClickListener { submitBids() }
    }

    /**
     * The checks run in order and only the first failing one shows a toast, so an empty open panna
     * is reported even when every other field is also wrong.
     */
    private fun addBid() {
        val openPanna = etOpenPanna.text.toString()
        val closePanna = etClosePanna.text.toString()
        val pointsStr = etPoints.text.toString()

        when {
            openPanna.isEmpty() -> {
                Toast.makeText(this, "Please enter open panna", Toast.LENGTH_SHORT).show()
            }
            // Only the character count is checked here, so the 3-character rule is the whole
            // format check this method makes.
            openPanna.length != 3 -> {
                Toast.makeText(this, "Open panna must be 3 digits", Toast.LENGTH_SHORT).show()
            }
            closePanna.isEmpty() -> {
                Toast.makeText(this, "Please enter close panna", Toast.LENGTH_SHORT).show()
            }
            closePanna.length != 3 -> {
                Toast.makeText(this, "Close panna must be 3 digits", Toast.LENGTH_SHORT).show()
            }
            pointsStr.isEmpty() -> {
                Toast.makeText(this, "Please enter points", Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Non-numeric text, a value beyond Int range and anything below 1 all fall into
                // the "valid points" toast, so "0" is rejected.
                val points = pointsStr.toIntOrNull()
                if (points == null || points < 1) {
                    Toast.makeText(this, "Please enter valid points", Toast.LENGTH_SHORT).show()
                } else if (!isOpenSessionAvailable()) {
                    Toast.makeText(this, "Open session is closed. Cannot place Full Sangam bid.", Toast.LENGTH_SHORT).show()
                } else {
                    bidsList.add(FullSangamBid(openPanna, closePanna, points))
                    bidsAdapter.notifyDataSetChanged()
                    updateDisplay()
                    
                    // Clear inputs
                    etOpenPanna.text.clear()
                    etClosePanna.text.clear()
                    etPoints.text.clear()
                    
                    Toast.makeText(this, "Bid added!", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns true only when now is strictly before the open time: with openTime "10:30 am", 10:29
     * gives true and 10:30 gives false; a parse failure also gives false.
     */
    private fun isOpenSessionAvailable(): Boolean {
        return try {
            val formatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
            val currentTime = LocalTime.now()
            // Uppercasing turns "am"/"pm" into the "AM"/"PM" that the English-locale pattern
            // accepts.
            val openLocalTime = LocalTime.parse(openTime.uppercase(), formatter)
            currentTime.isBefore(openLocalTime)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Run once from onCreate; a false answer, including an unparseable openTime, shows a toast and
     * closes the screen.
     */
    private fun checkMarketAvailability() {
        if (!isOpenSessionAvailable()) {
            Toast.makeText(this, "Full Sangam requires Open session. Market is closed for Full Sangam.", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun startCountdown() {
        countDownTimer?.cancel()

        try {
            val formatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
            val now = LocalTime.now()
            val openLocalTime = LocalTime.parse(openTime.uppercase(), formatter)

            // Counts from now to today's open time, so a time already past gives a negative
            // duration.
            val duration = Duration.between(now, openLocalTime)

            if (duration.isNegative) {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
                return
            }

            val millis = duration.toMillis()

            // Ticks once a second down to the open time; onFinish closes the screen the same way
            // checkMarketAvailability would.
            countDownTimer = object : CountDownTimer(millis, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Example: 3,725,000 ms left gives 1 hour, 125,000 / 60000 = 2 minutes and
                    // 5,000 / 1000 = 5 seconds, shown as "01:02:05".
                    val hours = (millisUntilFinished / 3600000)
                    val minutes = (millisUntilFinished % 3600000) / 60000
                    val seconds = (millisUntilFinished % 60000) / 1000

                    tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

                    // Change color when less than 5 minutes
                    val color = if (millisUntilFinished < 300000) R.color.error else R.color.primary
                    tvTimer.setTextColor(ContextCompat.getColor(this@FullSangamActivity, color))
                }

                override fun onFinish() {
                    tvTimer.text = "00:00:00"
                    tvTimer.setTextColor(ContextCompat.getColor(this@FullSangamActivity, R.color.error))
                    Toast.makeText(this@FullSangamActivity, "Open session closed! Full Sangam is no longer available.", Toast.LENGTH_LONG).show()
                    finish()
                }
            }

            countDownTimer?.start()

        } catch (e: Exception) {
            e.printStackTrace()
            tvTimer.text = "00:00:00"
        }
    }

    /**
     * Recomputes from bidsList on every call; it holds no totals of its own, so any list change
     * must be followed by a call here.
     */
    fun updateDisplay() {
        tvTotalBids.text = bidsList.size.toString()
        val total = bidsList.sumOf { it.points }
        tvTotalPoints.text = "₹$total"
        
        // Highlight the total when it exceeds the balance
        val balanceColor = if (total > currentBalance) ResourcesCompat.getColor(resources, R.color.error, null) else ResourcesCompat.getColor(resources, R.color.blackPrimary, null)
        tvTotalPoints.setTextColor(balanceColor)
        
        // Show/hide empty view
        tvEmptyBids.visibility = if (bidsList.isEmpty()) View.VISIBLE else View.GONE
        rvBids.visibility = if (bidsList.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Without a stored mobile number it returns before any request, leaving currentBalance and
     * tvBalance as they were.
     */
    fun fetchBalance() {
        val prefs = getSharedPreferences("MayaBazaar_prefs", MODE_PRIVATE)
        val userMobile = prefs.getString("user_mobile", null)?.trim() ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(
                    mapOf("mobile" to userMobile)
                )
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true) {
                        // A balance of "1,250.75" loses its comma, parses to 1250.75 and is stored
                        // as 1250; a missing balance counts as 0.
                        val balanceStr = body.data?.balance?.replace(",", "") ?: "0"
                        currentBalance = (balanceStr.toDoubleOrNull() ?: 0.0).toInt()
                        // Only the TextView update switches to the main thread; a failed response
                        // or success=false leaves the old balance in place without a toast.
                        withContext(Dispatchers.Main) {
                            tvBalance.text = "₹$currentBalance"
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@FullSangamActivity, getString(R.string.toast_network_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Three early returns come before any request: an empty list, a total above currentBalance and
     * a missing mobile number.
     */
    private fun submitBids() {
        if (bidsList.isEmpty()) {
            Toast.makeText(this, "Please add at least one bid", Toast.LENGTH_SHORT).show()
            return
        }

        val total = bidsList.sumOf { it.points }

        // Compared against the last fetched balance, not a fresh one; example: total 150 with
        // currentBalance 120 shows "Need ₹150 but have ₹120".
        if (total > currentBalance) {
            Toast.makeText(this, "Insufficient balance! Need ₹$total but have ₹$currentBalance", Toast.LENGTH_LONG).show()
            return
        }

        val prefs = getSharedPreferences("MayaBazaar_prefs", MODE_PRIVATE)
        val userMobile = prefs.getString("user_mobile", null)?.trim()

        if (userMobile.isNullOrEmpty()) {
            Toast.makeText(this, "Missing user mobile, please re-login", Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays disabled until the loop's final main-thread block, so a second tap
        // cannot start another send loop meanwhile.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)
        // The bids go out from this copy, so a bid added or deleted meanwhile changes neither the
        // loop nor what is sent.
        val toSend = bidsList.toList()

        CoroutineScope(Dispatchers.IO).launch {
            var successCount = 0
            var failCount = 0

            // One request per bid, sent one after another on the IO thread. A failure or exception
            // only increments failCount and the loop goes on with the next bid. Each bid placed
            // leaves the list.
            for (bid in toSend) {
                try {
                    val requestBody = mapOf(
                        "mobile" to userMobile,
                        "game_name" to marketName,
                        "game_type" to "7", // Game type 7 for Full Sangam
                        "amount" to bid.points.toDouble(),
                        "session" to "open",
                        "open_panna" to bid.openPanna,
                        "close_panna" to bid.closePanna
                    )

                    val response = RetrofitClient.apiService.placeBid(requestBody)
                    // Only the success flag is used; the server's message is dropped here.
                    val (success, _) = parseResult(response)
                    
                    if (success) {
                        successCount++
                        withContext(Dispatchers.Main) {
                            // Removes the first element equal to this bid, and data class equality
                            // compares all three fields, so of two identical bids only one entry
                            // leaves per success.
                            bidsList.remove(bid)
                            bidsAdapter.notifyDataSetChanged()
                            updateDisplay()
                        }
                    } else {
                        failCount++
                    }
                } catch (e: Exception) {
                    failCount++
                    e.printStackTrace()
                }
            }

            // successCount + failCount equals toSend.size here, since every iteration increments
            // exactly one of them.
            withContext(Dispatchers.Main) {
                btnSubmit.isEnabled = true
                btnSubmit.text = getString(R.string.bet_submit_bids)

                // The list is cleared only when every bid went through. On a partial failure it
                // keeps only the bids that failed, for another submit.
                if (failCount == 0) {
                    Toast.makeText(this@FullSangamActivity, "All $successCount bids placed successfully!", Toast.LENGTH_LONG).show()
                    bidsList.clear()
                    bidsAdapter.notifyDataSetChanged()
                    updateDisplay()
                    fetchBalance()
                } else if (successCount > 0) {
                    Toast.makeText(this@FullSangamActivity, "$successCount bids placed, $failCount failed", Toast.LENGTH_LONG).show()
                    // Only a partial success reloads the balance; when every bid failed, the
                    // balance is left as it was.
                    fetchBalance()
                } else {
                    Toast.makeText(this@FullSangamActivity, "Failed to place bids. Please try again.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * An HTTP error gives false with the status message; otherwise success comes from the body's
     * "success" key.
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) return false to "Failed: ${response.message()}"
        val body = response.body() as? Map<*, *>
        // A body that is not a map, or has no Boolean "success", counts as success: HTTP 200 with
        // {"message":"ok"} gives true, with {"success":false} gives false.
        val success = body?.get("success") as? Boolean ?: true
        val message = body?.get("message") as? String
        return success to message
    }

    /**
     * Stops the countdown so neither onTick nor onFinish touches views or calls finish() after the
     * activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    // Adapter for Full Sangam bids
    inner class FullSangamBidsAdapter(
        private val bids: List<FullSangamBid>,
        private val onDeleteClick: (Int) -> Unit
    ) : RecyclerView.Adapter<FullSangamBidsAdapter.ViewHolder>() {

        /**
         * Looks up the four child views once per inflated row, and onBindViewHolder then reuses
         * them for each position.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvOpenPanna: TextView = view.findViewById(R.id.tvOpenPanna)
            val tvClosePanna: TextView = view.findViewById(R.id.tvClosePanna)
            val tvPoints: TextView = view.findViewById(R.id.tvPoints)
            val ivDelete: ImageView = view.findViewById(R.id.ivDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_full_sangam_bid, parent, false)
            return ViewHolder(view)
        }

        /**
         * A new delete listener is set on each bind, replacing the one from the row's previous
         * position.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val bid = bids[position]
            holder.tvOpenPanna.text = bid.openPanna
            holder.tvClosePanna.text = bid.closePanna
            holder.tvPoints.text = bid.points.toString()
            // The holder's current position: a second tap before the rows are laid out again gets
            // NO_POSITION and does nothing.
            holder.ivDelete.setOnClickListener {
                val current = holder.bindingAdapterPosition
                if (current != RecyclerView.NO_POSITION) onDeleteClick(current)
            }
        }

        /**
         * Reads the shared list's size directly, so the count changes at the moment bidsList is
         * edited, before any notify call.
         */
        override fun getItemCount(): Int = bids.size
    }
}
