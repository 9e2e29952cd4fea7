/*
 * Runs a screen for entering Half Sangam bids and sending them to the server one request at a
 * time. Each bid pairs one digit with a three-character panna under an Open or Close label.
 * onCreate reads the market details from the intent, binds the views, and closes the screen at
 * once if the parsed open time has already passed. Switching sessions, adding either kind of bid,
 * and the countdown all test against that same open time. Bids collect in bidsList, which the
 * adapter reads directly, so each change to the list is followed by notifyDataSetChanged and
 * updateDisplay. The wallet balance is fetched in the background into currentBalance and checked
 * against the bid total before submitBids sends the bids, dropping each one the server accepts.
 */
package com.altatra.ui

import android.content.Context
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
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.altatra.R
import com.altatra.network.RetrofitClient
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

class HalfSangamActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvMarketName: TextView
    internal lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    
    private lateinit var cardOpenSession: CardView
    private lateinit var etOpenDigit: EditText
    private lateinit var etClosePanna: EditText
    private lateinit var etOpenPoints: EditText
    private lateinit var btnAddOpenBid: Button
    
    private lateinit var cardCloseSession: CardView
    private lateinit var etOpenPanna: EditText
    private lateinit var etCloseDigit: EditText
    private lateinit var etClosePoints: EditText
    private lateinit var btnAddCloseBid: Button
    
    private lateinit var rvBids: RecyclerView
    internal lateinit var btnSubmit: Button
    internal lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var tvEmptyBids: TextView

    internal lateinit var bidsAdapter: HalfSangamBidsAdapter
    
    private var gameName: String = ""
    private var marketName: String = ""
    private var gameId: Int = 0
    private var openTime: String = ""
    private var closeTime: String = ""
    private var selectedSession: String = "Open"
    private var closeSessionOnly: Boolean = false
    private var isStarline: Boolean = false
    private var countDownTimer: CountDownTimer? = null
    /**
     * Stays 0 until fetchBalance gets a successful reply, so until then any bid total counts as
     * over the balance.
     */
    internal var currentBalance: Int = 0
    
    /**
     * A data class, so two bids with the same session, digit, panna and points are equal;
     * submitBids relies on this when it removes sent bids by value.
     */
    data class HalfSangamBid(
        val session: String,  // "Open" or "Close"
        val digit: String,    // Single digit 0-9
        val panna: String,    // 3-digit panna
        val points: Int
    )
    
    /**
     * The adapter holds this same list, not a copy, so it shows whatever is here after a
     * notifyDataSetChanged. Every change made in this class happens on the main thread.
     */
    internal val bidsList = mutableListOf<HalfSangamBid>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_half_sangam)
        
        gameId = intent.getIntExtra("game_id", 0)
        // game_type carries the display name, game_name carries the market name
        gameName = intent.getStringExtra("game_type") ?: "Half Sangam"
        marketName = intent.getStringExtra("game_name") ?: "Market"
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        closeSessionOnly = intent.getBooleanExtra("close_session_only", false)
        isStarline = intent.getBooleanExtra("is_starline", false)
        if (isStarline) {
            selectedSession = "Open"
        }
        
        /**
         * initViews must run first, because every later step writes to the lateinit views.
         * checkSessionAvailability may call finish(), but the calls after it still run, since
         * finish only schedules the close.
         */
        initViews()
        setupToolbar()
        setupRecyclerView()
        setupClickListeners()
        checkSessionAvailability()
        startCountdown()
        fetchBalance()
    }
    
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvMarketName = findViewById(R.id.tvMarketName)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)
        
        cardOpenSession = findViewById(R.id.cardOpenSession)
        etOpenDigit = findViewById(R.id.etOpenDigit)
        etClosePanna = findViewById(R.id.etClosePanna)
        etOpenPoints = findViewById(R.id.etOpenPoints)
        btnAddOpenBid = findViewById(R.id.btnAddOpenBid)
        
        cardCloseSession = findViewById(R.id.cardCloseSession)
        etOpenPanna = findViewById(R.id.etOpenPanna)
        etCloseDigit = findViewById(R.id.etCloseDigit)
        etClosePoints = findViewById(R.id.etClosePoints)
        btnAddCloseBid = findViewById(R.id.btnAddCloseBid)
        
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        tvBalance = findViewById(R.id.tvBalance)
        btnSubmit = findViewById(R.id.btnSubmit)
        
        tvGameName.text = gameName
        tvMarketName.text = marketName
        
        // Today's date in the device's default locale, with the month as a short name.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())
    }

    private fun setupToolbar() {
        btnBack.setOnClickListener { finish() }
    }
    
    private fun setupRecyclerView() {
        // The delete callback gets the row's position at the time of the tap; notifyDataSetChanged
        // rebinds every row after each removal.
        bidsAdapter = HalfSangamBidsAdapter(bidsList) { position ->
            bidsList.removeAt(position)
            bidsAdapter.notifyDataSetChanged()
            updateDisplay()
        }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }
    
    private fun setupClickListeners() {
        // Session buttons
        btnOpenSession.setOnClickListener {
            // Both session buttons test the open time, not the close time, so once the open time
            // passes neither session can be selected.
            if (isSessionStillOpen("Open")) {
                selectSession("Open")
            } else {
                Toast.makeText(this, "Half Sangam betting is closed", Toast.LENGTH_SHORT).show()
            }
        }

        btnCloseSession.setOnClickListener {
            // Uses the same "Open" check as the other button, matching updateTimer, which also
            // counts down only to open_time.
            if (isSessionStillOpen("Open")) {
                selectSession("Close")
            } else {
                Toast.makeText(this, "Half Sangam betting is closed", Toast.LENGTH_SHORT).show()
            }
        }
        
        // Add bid buttons
        btnAddOpenBid.setOnClickListener { addOpenSessionBid() }
        btnAddCloseBid.setOnClickListener { addCloseSessionBid() }
        
        // Submit button
        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun isSessionStillOpen(session: String): Boolean {
        return try {
            // The stored times must look like "11:00 AM". uppercase lets "11:00 am" parse as well,
            // because parsing with this pattern expects upper-case AM/PM.
            val timeFormatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
            
            val now = LocalTime.now()
            val sessionTime = if (session == "Open") {
                LocalTime.parse(openTime.uppercase(), timeFormatter)
            } else {
                LocalTime.parse(closeTime.uppercase(), timeFormatter)
            }
            // Compares clock times only, with no date: for an open time of 01:00 AM, any moment
            // after 1 AM reads as closed. At exactly the open time isBefore is false, so the
            // session counts as closed.
            now.isBefore(sessionTime)
        } catch (e: Exception) {
            e.printStackTrace()
            false // If parsing fails, treat the session as closed
        }
    }

    /**
     * Called once from onCreate. On an open screen, the Open session is selected and its card
     * shown.
     */
    private fun checkSessionAvailability() {
        // Auto-select open session for half sangam
        if (!isSessionStillOpen("Open")) {
            Toast.makeText(this, "Half Sangam betting is closed. Open session has ended.", Toast.LENGTH_LONG).show()
            // The return skips selectSession, so a closing screen never selects a session or shows
            // a card.
            finish()
            return
        }
        selectSession("Open")
    }

    /**
     * selectedSession is stored, but a bid's label comes from which add button was pressed, not
     * from this field. Every switch also cancels and restarts the countdown through updateTimer.
     */
    private fun selectSession(session: String) {
        selectedSession = session
        
        // Update UI based on session
        if (session == "Open") {
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnOpenSession.setTextColor(resources.getColor(android.R.color.white, null))
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnCloseSession.setTextColor(resources.getColor(android.R.color.black, null))

            cardOpenSession.visibility = View.VISIBLE
            cardCloseSession.visibility = View.GONE
        } else {
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnCloseSession.setTextColor(resources.getColor(android.R.color.white, null))
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnOpenSession.setTextColor(resources.getColor(android.R.color.black, null))

            cardOpenSession.visibility = View.GONE
            cardCloseSession.visibility = View.VISIBLE
        }
        
        // Restart the countdown timer
        updateTimer()
    }
    
    /**
     * The open digit is read together with the close panna field. The rules are checked in order
     * and only the first failure is shown: "12" as the digit gives "Digit must be 0-9", and "0"
     * points gives "Please enter valid points". The panna is checked only for a length of three.
     * The time check comes last, so entry errors are reported before a closed session.
     */
    private fun addOpenSessionBid() {
        val digit = etOpenDigit.text.toString().trim()
        val panna = etClosePanna.text.toString().trim()
        val points = etOpenPoints.text.toString().trim()

        val errorMessage = when {
            digit.isEmpty() -> "Please enter open digit"
            digit.length != 1 -> "Digit must be 0-9"
            digit.toIntOrNull() == null || digit.toInt() !in 0..9 -> "Digit must be 0-9"
            panna.isEmpty() -> "Please enter close panna"
            panna.length != 3 -> "Panna must be 3 digits"
            points.isEmpty() -> "Please enter points"
            points.toIntOrNull() == null || points.toInt() < 1 -> "Please enter valid points"
            !isSessionStillOpen("Open") -> "Open session is closed"
            else -> null
        }

        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            return
        }

        bidsList.add(HalfSangamBid("Open", digit, panna, points.toInt()))
        bidsAdapter.notifyDataSetChanged()
        updateDisplay()
        // Fields are cleared only after a bid is added; on any error they keep their text so it
        // can be corrected.
        etOpenDigit.text.clear()
        etClosePanna.text.clear()
        etOpenPoints.text.clear()
        Toast.makeText(this, "Bid added!", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Mirrors addOpenSessionBid with the pairing reversed: open panna with close digit. The panna
     * is checked before the digit, and a closed session gives a different message.
     */
    private fun addCloseSessionBid() {
        val panna = etOpenPanna.text.toString().trim()
        val digit = etCloseDigit.text.toString().trim()
        val points = etClosePoints.text.toString().trim()

        val errorMessage = when {
            panna.isEmpty() -> "Please enter open panna"
            panna.length != 3 -> "Panna must be 3 digits"
            digit.isEmpty() -> "Please enter close digit"
            digit.length != 1 -> "Digit must be 0-9"
            digit.toIntOrNull() == null || digit.toInt() !in 0..9 -> "Digit must be 0-9"
            points.isEmpty() -> "Please enter points"
            points.toIntOrNull() == null || points.toInt() < 1 -> "Please enter valid points"
            !isSessionStillOpen("Open") -> "Half Sangam betting is closed"
            else -> null
        }

        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            return
        }

        // The bid is labelled "Close", but the time test above still uses the open time.
        bidsList.add(HalfSangamBid("Close", digit, panna, points.toInt()))
        bidsAdapter.notifyDataSetChanged()
        updateDisplay()
        etOpenPanna.text.clear()
        etCloseDigit.text.clear()
        etClosePoints.text.clear()
        Toast.makeText(this, "Bid added!", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Called after every change to bidsList. It recomputes the count and total from the whole list
     * rather than keeping running sums.
     */
    internal fun updateDisplay() {
        tvTotalBids.text = bidsList.size.toString()
        val totalPoints = bidsList.sumOf { it.points }
        tvTotalPoints.text = totalPoints.toString()
        // Red when the total exceeds the balance. For example, bids of 100 and 50 make 150, which
        // shows red against a balance of 120 and green against 150.
        tvTotalPoints.setTextColor(
            if (totalPoints > currentBalance) resources.getColor(android.R.color.holo_red_dark, null)
            else resources.getColor(android.R.color.holo_green_dark, null)
        )
        if (bidsList.isEmpty()) {
            tvEmptyBids.visibility = View.VISIBLE
            rvBids.visibility = View.GONE
        } else {
            tvEmptyBids.visibility = View.GONE
            rvBids.visibility = View.VISIBLE
        }
    }
    
    /**
     * Only delegates to updateTimer; the countdown is set up the same way on first start and on
     * every session switch.
     */
    private fun startCountdown() {
        updateTimer()
    }

    private fun updateTimer() {
        // Cancelling first keeps at most one timer running, since selectSession calls this again
        // on every switch.
        countDownTimer?.cancel()
        
        // Half Sangam should ALWAYS use open_time, not switch between open and close
        try {
            val timeFormatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
            val now = LocalTime.now()
            val sessionTime = LocalTime.parse(openTime.uppercase(), timeFormatter)
            // For example, at 10:15:30 with an open time of "11:00 AM", the duration is 44 minutes
            // 30 seconds.
            val duration = Duration.between(now, sessionTime)

            // An open time already past shows zeros and starts no timer. Once onCreate has passed
            // checkSessionAvailability this is reached only if the time runs out between the two
            // calls.
            if (duration.isNegative) {
                tvTimer.text = "00:00:00"
                return
            }

            val millisInFuture = duration.toMillis()

            countDownTimer = object : CountDownTimer(millisInFuture, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Splits the remaining millis into fields. For example, 2,670,000 ms gives 0
                    // hours, 44 minutes and 30 seconds, shown as "00:44:30".
                    val hours = millisUntilFinished / (1000 * 60 * 60)
                    val minutes = (millisUntilFinished % (1000 * 60 * 60)) / (1000 * 60)
                    val seconds = (millisUntilFinished % (1000 * 60)) / 1000

                    tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                }

                // Closes the screen when the open time is reached, even if bids are still in the
                // list.
                override fun onFinish() {
                    tvTimer.text = "00:00:00"
                    // Close the activity when time is up
                    Toast.makeText(this@HalfSangamActivity, "Half Sangam betting is closed. Open session has ended.", Toast.LENGTH_LONG).show()
                    finish()
                }
            }.start()
        } catch (e: Exception) {
            e.printStackTrace()
            tvTimer.text = "00:00:00"
        }
    }
    
    /**
     * Also called after a submit, so the shown balance follows the server after bids are placed.
     */
    internal fun fetchBalance() {
        val prefs = getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE)
        // With no stored mobile no request is made. currentBalance then stays 0, and submitBids
        // rejects any bid total as insufficient balance.
        val mobile = prefs.getString("user_mobile", null)?.trim() ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true) {
                        // Commas are removed before parsing and any fraction is dropped:
                        // "1,250.75" becomes 1250. A missing or unparseable balance becomes 0.
                        currentBalance = body.data?.balance?.replace(",", "")?.toDoubleOrNull()?.toInt() ?: 0
                        withContext(Dispatchers.Main) {
                            tvBalance.text = "₹$currentBalance"
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    /**
     * A non-2xx response is a failure carrying the HTTP message. A 2xx body that is not a map, or
     * has no boolean "success", counts as success. For example, {"success": false, "message": "x"}
     * gives (false, "x"). submitBids ignores the message.
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) return Pair(false, "Failed: ${response.message()}")
        val map = response.body() as? Map<*, *>
        val success = map?.get("success") as? Boolean ?: true
        val message = map?.get("message") as? String
        return Pair(success, message)
    }

    /**
     * The checks run in order: an empty list, then the balance, then the stored mobile. Sending
     * starts only when all three pass.
     */
    private fun submitBids() {
        if (bidsList.isEmpty()) {
            Toast.makeText(this, "Please add at least one bid", Toast.LENGTH_SHORT).show()
            return
        }
        
        val totalPoints = bidsList.sumOf { it.points }
        // Compares against the last fetched balance. The same total can be red in updateDisplay
        // and still be blocked here.
        if (totalPoints > currentBalance) {
            Toast.makeText(this, "Insufficient balance! Need ₹$totalPoints but have ₹$currentBalance", Toast.LENGTH_LONG).show()
            return
        }
        
        val prefs = getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE)
        val mobile = prefs.getString("user_mobile", null)?.trim()

        if (mobile.isNullOrEmpty()) {
            Toast.makeText(this, "Missing user mobile, please re-login", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Disable submit button while bids are being placed
        btnSubmit.isEnabled = false
        // The button stays disabled for the whole loop, so a second tap cannot start a parallel
        // submit of the same bids.
        btnSubmit.text = getString(R.string.bet_submitting)
        // The bids go out from this copy, so a bid added or deleted meanwhile changes neither the
        // loop nor what is sent.
        val toSend = bidsList.toList()
        
        lifecycleScope.launch(Dispatchers.IO) {
            var successCount = 0
            var failCount = 0
            
            // One request per bid, in list order; an exception on one bid counts as a failure and
            // the loop goes on to the next. Each bid placed leaves the list.
            for (bid in toSend) {
                try {
                    // Points are sent as a Double (50 becomes 50.0), and the session label is
                    // lowercased to "open" or "close".
                    val bidData = mutableMapOf<String, Any>(
                        "mobile" to mobile,
                        "game_name" to marketName,
                        "game_type" to "6",
                        "amount" to bid.points.toDouble(),
                        "session" to bid.session.lowercase()
                    )
                    
                    if (bid.session == "Open") {
                        bidData["open_digit"] = bid.digit      // Digit goes to open_digit
                        bidData["close_panna"] = bid.panna     // Panna goes to close_panna
                    } else {
                        bidData["open_panna"] = bid.panna      // Panna goes to open_panna
                        bidData["close_digit"] = bid.digit     // Digit goes to close_digit
                    }
                    val response = RetrofitClient.apiService.placeBid(bidData)
                    // A thrown exception skips this line, so the bid counts as failed in the catch
                    // below.
                    val (success, _) = parseResult(response)
                    
                    if (success) {
                        successCount++
                        withContext(Dispatchers.Main) {
                            // remove drops the first bid equal by value. With two identical bids,
                            // each success removes one of them, so the count still comes out
                            // right.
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
            
            // Runs once, after every request has finished or failed.
            withContext(Dispatchers.Main) {
                // Re-enable submit button
                btnSubmit.isEnabled = true
                btnSubmit.text = getString(R.string.bet_submit_bids)
                
                // The list is cleared only when every bid succeeded; on partial success it keeps
                // only the failed bids, for another submit, and the balance is refreshed.
                if (failCount == 0) {
                    Toast.makeText(this@HalfSangamActivity,
                        "All $successCount bids placed successfully!",
                        Toast.LENGTH_LONG).show()
                    bidsList.clear()
                    bidsAdapter.notifyDataSetChanged()
                    updateDisplay()
                    fetchBalance()
                } else if (successCount > 0) {
                    Toast.makeText(this@HalfSangamActivity,
                        "$successCount bids placed, $failCount failed",
                        Toast.LENGTH_LONG).show()
                    fetchBalance()
                } else {
                    Toast.makeText(this@HalfSangamActivity,
                        "Failed to place bids. Please try again.",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    
    /**
     * Cancelling the timer here stops onFinish from showing a toast or calling finish after the
     * screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }
    
    // Adapter for bids list
    inner class HalfSangamBidsAdapter(
        private val bids: List<HalfSangamBid>,
        private val onDeleteClick: (Int) -> Unit
    ) : RecyclerView.Adapter<HalfSangamBidsAdapter.ViewHolder>() {
        
        /**
         * The row's views are looked up once per holder and reused each time the row is bound.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvSession: TextView = view.findViewById(R.id.tvSession)
            val tvDigit: TextView = view.findViewById(R.id.tvDigit)
            val tvPanna: TextView = view.findViewById(R.id.tvPanna)
            val tvPoints: TextView = view.findViewById(R.id.tvPoints)
            val ivDelete: ImageView = view.findViewById(R.id.ivDelete)
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_half_sangam_bid, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // bids is the same list object as bidsList, so a bind always reads the list's contents
            // at that moment.
            val bid = bids[position]
            holder.tvSession.text = bid.session
            holder.tvDigit.text = bid.digit
            holder.tvPanna.text = bid.panna
            holder.tvPoints.text = bid.points.toString()
            // The holder's current position: a second tap before the rows are laid out again gets
            // NO_POSITION and does nothing.
            holder.ivDelete.setOnClickListener {
                val current = holder.bindingAdapterPosition
                if (current != RecyclerView.NO_POSITION) onDeleteClick(current)
            }
        }
        
        /**
         * Counts the shared list directly, so the row count follows every add and remove once
         * notified.
         */
        override fun getItemCount() = bids.size
    }
}
