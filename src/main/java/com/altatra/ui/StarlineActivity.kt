/*
 * Shows the starline games in a two-column grid, each card with its latest open result and a
 * running or closed status, above the wallet balance. onCreate wires the views and starts three
 * background requests: one for the wallet balance, one for the game list and one for the results.
 * Games go into the adapter's own list. Results go into resultsByName, keyed by normalized game
 * name, and each card looks up its name there when it is bound. Games and results retry after 1.5
 * s on failure; the wallet request does not. Tapping a card that is not closed opens
 * GamePlayActivity with that game's details.
 */
package com.altatra.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.update.PrefManager
import com.altatra.R
import com.altatra.network.Game
import com.altatra.network.ResultItem
import com.altatra.network.RetrofitClient
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StarlineActivity : BaseLocaleActivity() {

    private lateinit var prefManager: PrefManager

    lateinit var tvWalletBalance: TextView
    lateinit var rvGames: RecyclerView
    lateinit var tvEmpty: TextView


    /**
     * The adapter is an inner class, so its cards read this activity's resultsByName and
     * normalizeName directly.
     */
    val adapter = StarlineGamesAdapter()

    // normalizedGameName -> ResultItem
    val resultsByName = mutableMapOf<String, ResultItem>()

    /**
     * These are the values determineStarlineState returns: Open before the open time,
     * CloseSessionOnly from the open time until the close time, and Closed from the close time on
     * or when flagged.
     */
    enum class MarketState { Open, CloseSessionOnly, Closed }

    /**
     * tf12 is tried before tf24. Locale.ENGLISH makes the AM/PM marker match the uppercased input
     * whatever the device locale is.
     */
    private val tf12 = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
    private val tf24 = DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_starline)

        prefManager = PrefManager(this)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        tvWalletBalance = findViewById(R.id.tvWalletBalance)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvGames = findViewById(R.id.rvStarlineGames)
        rvGames.layoutManager = GridLayoutManager(this, 2)
        rvGames.adapter = adapter



        findViewById<View>(R.id.tabHistory).setOnClickListener {
            startActivity(Intent(this, WinningActivity::class.java))
        }
        findViewById<View>(R.id.tabNotifications).setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        // The three requests run in separate coroutines and can finish in any order. If results
        // arrive first, the later setGames binds the cards against the map that is already filled.
        fetchWallet()
        loadGames()
        loadResults()

    }



    private fun fetchWallet() {
        // With no stored mobile number nothing is requested, and the balance view keeps its layout
        // text.
        val mobile = prefManager.mobile ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val res = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (res.isSuccessful) {
                    // A missing body, data or balance shows "0". A failed HTTP response or an
                    // exception leaves the text unchanged.
                    val balance = res.body()?.data?.balance ?: "0"
                    withContext(Dispatchers.Main) {
                        tvWalletBalance.text = "₹${balance.trim()}"
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * A failure is an unsuccessful response, a success flag that isn't true, or an exception. Each
     * failure waits 1500 ms and calls again with retry + 1 while retry < 3, so there are at most
     * four attempts. After that the grid keeps whatever it showed.
     */
    private fun loadGames(retry: Int = 0) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getGames(
                    mapOf("market_type" to "starline")
                )
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    val games = body.data!!.games
                    withContext(Dispatchers.Main) {
                        adapter.setGames(games)
                        // The empty text and the grid are toggled as a pair, so exactly one of
                        // them is visible.
                        tvEmpty.visibility = if (games.isEmpty()) View.VISIBLE else View.GONE
                        rvGames.visibility = if (games.isEmpty()) View.GONE else View.VISIBLE
                    }
                    // This return keeps the success path from falling through into the retry code.
                    return@launch
                }

                if (retry < 3) {
                    delay(1500)
                    // The new call starts a fresh IO coroutine, and the current one then finishes.
                    withContext(Dispatchers.Main) { loadGames(retry + 1) }
                }
            } catch (_: Exception) {
                if (retry < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { loadGames(retry + 1) }
                }
            }
        }
    }




    /**
     * This uses the same retry scheme as loadGames and asks for up to 200 results.
     */
    private fun loadResults(retry: Int = 0) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getResults(
                    mapOf("limit" to "200")
                )
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    withContext(Dispatchers.Main) {
                        // The map is cleared and refilled on the main thread, where bind also
                        // reads it. A card therefore sees either the old contents or the new ones,
                        // never a half-filled map.
                        resultsByName.clear()
                        response.body()?.data?.results?.forEach { item ->
                            val key = normalizeName(item.gameName)
                            // Names that normalize to an empty string are dropped. When two items
                            // share a key, the later one in the list wins.
                            if (key.isNotEmpty()) resultsByName[key] = item
                        }
                        // Every visible card rebinds so it picks up the new results.
                        adapter.notifyDataSetChanged()
                    }
                    return@launch
                }

                if (retry < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { loadResults(retry + 1) }
                }
            } catch (_: Exception) {
                if (retry < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { loadResults(retry + 1) }
                }
            }
        }
    }

    /**
     * For example, " Time 10 AM" becomes "time10am" and null becomes "", so names that differ only
     * in case or spacing share a key.
     */
    private fun normalizeName(s: String?): String =
        s?.lowercase()?.trim()?.replace("\\s+".toRegex(), "") ?: ""

    /**
     * The isClosed flag overrides everything else. With isCloseSession set, only the close time is
     * checked. For example, with open 11:00 PM and close 1:00 AM, the close time is not after the
     * open time, so it moves to the next day, and 11:30 PM gives CloseSessionOnly.
     */
    private fun determineStarlineState(
        game: Game,
        isCloseSession: Boolean = false,
        isClosed: Boolean = false,
        now: LocalDateTime = LocalDateTime.now()
    ): MarketState {
        if (isClosed) return MarketState.Closed

        val today = now.toLocalDate()

        if (isCloseSession) {
            val closeTimeStr = game.closeTime
            val openTimeStr = game.openTime

            // A time that can't be parsed becomes null, and a null close time never makes the
            // state Closed.
            var closeDT = parseTime(closeTimeStr)?.let { today.atTime(it) }
            val openDT = parseTime(openTimeStr)?.let { today.atTime(it) }

            if (openDT != null && closeDT != null) {
                if (!closeDT.isAfter(openDT)) {
                    closeDT = closeDT.plusDays(1)
                }
            }

            return if (closeDT != null && !now.isBefore(closeDT)) MarketState.Closed
            else MarketState.CloseSessionOnly
        }

        val openTimeStr = game.openTime
        val closeTimeStr = game.closeTime

        val openDT = parseTime(openTimeStr)?.let { today.atTime(it) }
        var closeDT = parseTime(closeTimeStr)?.let { today.atTime(it) }

        if (openDT != null && closeDT != null && !closeDT.isAfter(openDT)) {
            closeDT = closeDT.plusDays(1)
        }

        // The close time is checked first, so once both times have passed the result is Closed
        // rather than CloseSessionOnly.
        if (closeDT != null && !now.isBefore(closeDT)) return MarketState.Closed
        if (openDT != null && !now.isBefore(openDT)) return MarketState.CloseSessionOnly
        return MarketState.Open
    }

    private fun openGamePlay(game: Game, closeSessionOnly: Boolean = false) {
        val intent = Intent(this, GamePlayActivity::class.java)

        intent.putExtra("game_id", game.id)
        intent.putExtra("game_name", game.gameName)
        intent.putExtra("open_time", game.openTime)
        intent.putExtra("close_time",game.closeTime)
        intent.putExtra("close_session_only", false)
        intent.putExtra("is_starline",true)

        startActivity(intent)
    }

    private fun parseTime(time: String?): LocalTime? {
        // Uppercasing lets "10:00 pm" match the "a" marker. A null or blank string gives null.
        val t = time?.trim()?.uppercase(Locale.ENGLISH) ?: return null
        if (t.isEmpty()) return null
        // "10:00 PM" parses here as 22:00. "22:00" fails this pattern and is then parsed with
        // tf24; anything that fails both gives null.
        return try { LocalTime.parse(t, tf12) }
        catch (_: Exception) {
            try { LocalTime.parse(t, tf24) } catch (_: Exception) { null }
        }
    }





        inner class StarlineGamesAdapter :
            RecyclerView.Adapter<StarlineGamesAdapter.VH>() {

            /**
             * The adapter keeps its own copy of the games, and only setGames replaces it.
             */
            private val games = mutableListOf<Game>()

            inner class VH(view: View) : RecyclerView.ViewHolder(view) {

                private val tvTime: TextView =
                    view.findViewById(R.id.tvStarlineTime)

                private val tvResult: TextView =
                    view.findViewById(R.id.tvStarlineResult)

                private val tvStatus: TextView =
                    view.findViewById(R.id.tvStarlineStatus)

                private val dotStatus: View =
                    view.findViewById(R.id.dotStatus)

                private val btnPlay: TextView =
                    view.findViewById(R.id.btnStarlinePlay)

                fun bind(game: Game) {

                    // The card shows the raw openTime string and does not parse it.
                    tvTime.text = game.openTime

                    val result = resultsByName[normalizeName(game.gameName)]

                    // A result attached to the game takes priority over the one looked up in
                    // resultsByName.
                    val openPanna =
                        game.result?.openPanna ?: result?.openPanna

                    val openDigit =
                        game.result?.openDigit ?: result?.openDigit

                    // A blank panna or "---" shows "***", and a blank digit or "-" shows "*". For
                    // example, a null panna with digit "5" displays "***-5".
                    val pannaText =
                        if (openPanna.isNullOrBlank() || openPanna == "---") "***" else openPanna

                    val digitText =
                        if (openDigit.isNullOrBlank() || openDigit == "-") "*" else openDigit

                    tvResult.text = "$pannaText-$digitText"

                    val closeDigit =
                        game.result?.closeDigit ?: result?.closeDigit

                    // The card counts as closed exactly when a close digit exists. The open and
                    // close times play no part in this status.
                    val isClosed = !closeDigit.isNullOrBlank()

                    // Status Logic
                    if (isClosed) {

                        tvStatus.text = this@StarlineActivity.getString(R.string.market_status_closed)
                        // The ARGB literal is a Long, so it is converted with toInt for
                        // setTextColor.
                        tvStatus.setTextColor(0xFFF44336.toInt())

                        dotStatus.setBackgroundResource(R.drawable.btn_play_closed_red)

                        btnPlay.text = this@StarlineActivity.getString(R.string.starline_status_closed)
                        btnPlay.setBackgroundResource(R.drawable.btn_play_closed_red)
                        btnPlay.setTextColor(0xFFFFFFFF.toInt())

                    } else {

                        tvStatus.text = this@StarlineActivity.getString(R.string.game_status_running)
                        tvStatus.setTextColor(0xFF22C55E.toInt())

                        dotStatus.setBackgroundResource(R.drawable.btn_play_now_green)

                        btnPlay.text = this@StarlineActivity.getString(R.string.starline_play_game)
                        btnPlay.setBackgroundResource(R.drawable.btn_play_now_green)
                        btnPlay.setTextColor(0xFFFFFFFF.toInt())
                    }

                    // The listener captures this bind's isClosed and game. Rebinding the holder
                    // replaces it.
                    btnPlay.setOnClickListener {
                        if (isClosed) {
                            Toast.makeText(
                                this@StarlineActivity,
                                "Market is currently closed",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            openGamePlay(game)
                        }
                    }
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {

                // attachToRoot is false because RecyclerView attaches the view itself.
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_starline_card, parent, false)

                return VH(v)
            }

            override fun onBindViewHolder(holder: VH, position: Int) {
                holder.bind(games[position])
            }

            override fun getItemCount(): Int = games.size

            /**
             * Replaces the whole list and redraws every card.
             */
            fun setGames(list: List<Game>) {
                games.clear()
                games.addAll(list)
                notifyDataSetChanged()
            }
        }

    }
