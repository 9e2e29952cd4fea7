/*
 * Shows the Gali Disawar market: rate labels, a list of games sorted by opening time, and each
 * game's jodi for today and yesterday. onCreate binds the views, installs a shimmer placeholder
 * adapter and starts loadAll. loadAll runs on the IO dispatcher and fetches rates, then games,
 * then results, and then hands everything to the UI on the main thread. The adapter keeps
 * references to the two result maps rather than copies, so the maps must be filled before
 * setRealData rebinds the rows. Each row works out its jodi and market state and enables or
 * disables its play button.
 */
package com.altatra.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.altatra.R
import com.altatra.network.Game
import com.altatra.network.GameRateItem
import com.altatra.network.ResultItem
import com.altatra.network.RetrofitClient
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every lateinit view below is assigned in onCreate before showGaliSkeleton or loadAll reads it.
 */
class MainGaliDisawarActivity : BaseLocaleActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var scrollRoot: NestedScrollView
    private lateinit var rv: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var tvRateSingleDigit: TextView
    private lateinit var tvRateJodi: TextView
    private lateinit var tvRateJodiBulk: TextView

    /** Today's API `results` (game name → item) */
    private val resultsTodayByName = linkedMapOf<String, ResultItem>()
    /**
     * Keyed the same way as the today map; the adapter holds this same instance, so it sees later
     * changes without being given a new map.
     */
    private val resultsYesterdayByName = linkedMapOf<String, ResultItem>()

    /**
     * Set by showGaliSkeleton; loadAll reaches the adapter through rv.adapter instead.
     */
    private var adapter: GaliSlotsAdapter? = null
    private val indiaZone: ZoneId = ZoneId.of("Asia/Kolkata")
    private val isoDate = DateTimeFormatter.ISO_LOCAL_DATE

    /**
     * Tries the market_type query up to three times, then the segment endpoint up to three times,
     * and returns the first non-null games list. A response that is unsuccessful, has success not
     * true, or has null games counts as a failed attempt just like an exception.
     */
    private suspend fun fetchGaliDisawarGames(): List<Game> {
        repeat(3) { attempt ->
            try {
                val response = RetrofitClient.apiService.getGames(mapOf("market_type" to "galidesawar"))
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true) {
                        body.data?.games?.let { return it }
                    }
                }
            } catch (_: Exception) {
            }
            // There is no wait after the third attempt, so the next loop or the final return
            // starts at once; the worst case adds four 800 ms waits.
            if (attempt < 2) delay(800)
        }
        repeat(3) { attempt ->
            try {
                val response = RetrofitClient.apiService.getGamesBySegment(3)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true) {
                        body.data?.games?.let { return it }
                    }
                }
            } catch (_: Exception) {
            }
            if (attempt < 2) delay(800)
        }
        // loadAll treats an empty list as "no games" and shows tvEmpty.
        return emptyList()
    }

    /** Today and the day before, by the `date` param; the first result per game wins. */
    private suspend fun fetchGaliDisawarResults(attempt: Int = 0) {
        // Any exception clears both maps again on the next run and retries after 1200 ms, up to
        // attempt 3, so there are at most four runs. An unsuccessful response only leaves that map
        // empty and is not retried.
        try {
            // Dates come from the Asia/Kolkata zone rather than the device zone, formatted as ISO
            // yyyy-MM-dd.
            val today = LocalDate.now(indiaZone)
            val yesterday = today.minusDays(1)
            val baseQuery = mapOf("limit" to "200")
            // Map plus a pair builds a new map, so both queries carry limit 200 and baseQuery
            // itself is unchanged.
            val todayQuery = baseQuery + ("date" to today.format(isoDate))
            val yesterdayQuery = baseQuery + ("date" to yesterday.format(isoDate))
            // The adapter reads both maps on the main thread, so they change only there.
            withContext(Dispatchers.Main) {
                // Clearing first means rows bound while the fetch runs show the pending text
                // instead of stale results.
                resultsTodayByName.clear()
                resultsYesterdayByName.clear()
            }
            val todayResponse = RetrofitClient.apiService.getResults(todayQuery)
            if (todayResponse.isSuccessful) {
                todayResponse.body()?.takeIf { it.success }?.let { body ->
                    withContext(Dispatchers.Main) { mergeGaliResultsWithFirstWins(body.data?.results, resultsTodayByName) }
                }
            }
            // Yesterday's request is still made when today's response was unsuccessful.
            val yesterdayResponse = RetrofitClient.apiService.getResults(yesterdayQuery)
            if (yesterdayResponse.isSuccessful) {
                yesterdayResponse.body()?.takeIf { it.success }?.let { body ->
                    withContext(Dispatchers.Main) { mergeGaliResultsWithFirstWins(body.data?.results, resultsYesterdayByName) }
                }
            }
        } catch (_: Exception) {
            // The failing call with attempt 3 returns quietly, so loadAll cannot tell whether the
            // results loaded.
            if (attempt >= 3) return
            delay(1200)
            fetchGaliDisawarResults(attempt + 1)
        }
    }

    /** Keeps the first result seen for each normalized game name. */
    private fun mergeGaliResultsWithFirstWins(list: List<ResultItem>?, map: MutableMap<String, ResultItem>) {
        // A null list is treated as empty.
        for (item in list ?: emptyList()) {
            val key = normalizeGameName(item.gameName)
            // Items whose normalized name is empty are dropped. Of two items with the same key,
            // the one earlier in the API list is kept.
            if (key.isNotEmpty() && !map.containsKey(key)) {
                map[key] = item
            }
        }
    }

    /**
     * Returns "bet-win" labels keyed single_digit, jodi and jodi_bulk. Any failed, unsuccessful or
     * throwing request returns the defaults.
     */
    private suspend fun fetchGaliRateLabels(): Map<String, String> {
        val default = mapOf(
            "single_digit" to "10-100",
            "jodi" to "10-900",
            "jodi_bulk" to "10-900"
        )
        try {
            val response = RetrofitClient.apiService.getGameRates(emptyMap())
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.success == true) {
                    // Null rates also fall back to all three defaults.
                    val rates = body.data?.rates ?: return default
                    val singleDigitRate = findRate(rates, "single digit", "singledigit")
                    // formatRate returns empty when no rate matched, so ifEmpty substitutes the
                    // default.
                    val singleDigit = formatRate(singleDigitRate).ifEmpty { default["single_digit"]!! }

                    // If no name contains "jodi digit" or "jodidigit", the first name with "jodi"
                    // but without "bulk" is used.
                    val jodiRate = findRate(rates, "jodi digit", "jodidigit")
                        ?: rates.firstOrNull { r ->
                            val n = r.name.lowercase(Locale.getDefault())
                            n.contains("jodi") && !n.contains("bulk")
                        }
                    val jodi = formatRate(jodiRate).ifEmpty { default["jodi"]!! }

                    val jodiBulkRate = findRate(rates, "jodi bulk", "jodibulk")
                    // When no bulk rate exists, this falls back to the computed jodi label, not
                    // the jodi_bulk default.
                    val jodiBulk = formatRate(jodiBulkRate).ifEmpty { jodi }

                    return mapOf(
                        "single_digit" to singleDigit,
                        "jodi" to jodi,
                        "jodi_bulk" to jodiBulk
                    )
                }
            }
        } catch (_: Exception) {
        }
        return default
    }

    /**
     * Order matters: results are fetched before setRealData, so the first real bind already sees
     * filled maps.
     */
    private fun loadAll() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val rates = fetchGaliRateLabels()
                val raw = fetchGaliDisawarGames()
                val games = sortGamesByOpenTime(raw)
                fetchGaliDisawarResults()
                withContext(Dispatchers.Main) {
                    tvRateSingleDigit.text = rates["single_digit"]
                    tvRateJodi.text = rates["jodi"]
                    tvRateJodiBulk.text = rates["jodi_bulk"]
                    (rv.adapter as? GaliSlotsAdapter)?.setRealData(games)
                    tvEmpty.visibility = if (games.isEmpty()) View.VISIBLE else View.GONE
                    rv.visibility = if (games.isEmpty()) View.GONE else View.VISIBLE
                }
            } finally {
                // The finally block turns off the refresh indicator whether or not the body above
                // completed.
                withContext(Dispatchers.Main) {
                    swipeRefresh.isRefreshing = false
                }
            }
        }
    }

    /**
     * Parses openTime as "hh:mm a" in Locale.US, so only the clock time is compared. For example,
     * "10:00 AM" sorts before "09:30 PM". Unparseable times get Long.MAX_VALUE and go last, and
     * sortedBy is stable, so ties keep the API order.
     */
    private fun sortGamesByOpenTime(games: List<Game>): List<Game> {
        val format = SimpleDateFormat("hh:mm a", Locale.US)
        return games.sortedBy { g ->
            try {
                format.parse(g.openTime.trim())?.time ?: Long.MAX_VALUE
            } catch (_: Exception) {
                Long.MAX_VALUE
            }
        }
    }

    /**
     * The adapter always passes false for closeSessionOnly.
     */
    private fun openGamePlay(game: Game, closeSessionOnly: Boolean) {
        val intent = Intent(this, GamePlayActivity::class.java).apply {
            putExtra("game_id", game.id)
            putExtra("game_name", game.gameName)
            putExtra("open_time", game.openTime)
            putExtra("close_time", game.closeTime)
            putExtra("close_session_only", closeSessionOnly)
            putExtra("is_gali_disawar", true)
        }
        startActivity(intent)
    }

    /**
     * Commas are stripped from win only; for example, bet "10" with win "9,000" gives "10-9000".
     */
    private fun formatRate(item: GameRateItem?): String {
        if (item == null) return ""
        val win = item.win.replace(",", "")
        return "${item.bet}-$win"
    }

    /**
     * Name parts are tried in argument order, and each one is checked against every rate. An
     * earlier part therefore has priority over the rate order, and the first match for that part
     * wins.
     */
    private fun findRate(rates: List<GameRateItem>, vararg nameParts: String): GameRateItem? {
        return nameParts.firstNotNullOfOrNull { part ->
            rates.firstOrNull { it.name.lowercase(Locale.getDefault()).contains(part) }
        }
    }

    /**
     * Installs an adapter that shows six placeholder rows and shares the live result maps. The
     * same instance is later filled by setRealData.
     */
    private fun showGaliSkeleton() {
        tvEmpty.visibility = View.GONE
        rv.visibility = View.VISIBLE
        val sk = GaliSlotsAdapter(
            emptyList(),
            resultsTodayByName,
            resultsYesterdayByName,
            ::openGamePlay,
            showShimmer = true,
        )
        adapter = sk
        rv.adapter = sk
    }

    /**
     * Works in two modes: shimmer mode shows shimmerCount placeholder rows, and game mode shows
     * one row per game. setRealData is the only switch from the first mode to the second.
     */
    class GaliSlotsAdapter(
        private var games: List<Game>,
        private val resultsToday: Map<String, ResultItem>,
        private val resultsYesterday: Map<String, ResultItem>,
        private val onPlay: (Game, Boolean) -> Unit,
        private var showShimmer: Boolean
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val typeShimmer = 0
        private val shimmerCount = 6
        /**
         * Collects every started animator so setRealData can cancel all of them at once.
         */
        private val shimmerAnimators = mutableListOf<ObjectAnimator>()
        private val typeGame = 1

        fun setRealData(newGames: List<Game>) {
            stopShimmerAnimations()
            showShimmer = false
            games = newGames
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = if (showShimmer) shimmerCount else games.size

        override fun getItemViewType(position: Int): Int =
            if (showShimmer) typeShimmer else typeGame

        /**
         * Cancelling on recycle stops a reused placeholder view from animating on at reduced
         * alpha.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is ShimmerVH) holder.cancelShimmer()
            super.onViewRecycled(holder)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == typeShimmer) {
                ShimmerVH(inflater.inflate(R.layout.item_hub_slot_shimmer, parent, false))
            } else {
                GameVH(inflater.inflate(R.layout.item_gali_disawar_slot, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ShimmerVH -> holder.startShimmer(position)
                is GameVH -> holder.bind(games[position])
            }
        }

        inner class ShimmerVH(val view: View) : RecyclerView.ViewHolder(view) {
            private val root: View = view.findViewById(R.id.hubSlotShimmerRoot)
            private var running: ObjectAnimator? = null

            /**
             * Each row fades between alpha 1 and 0.38 every 1200 ms, forever, starting 100 ms
             * later per index; for example, row 5 starts after 500 ms. Any earlier animator on
             * this holder is cancelled first.
             */
            fun startShimmer(index: Int) {
                cancelShimmer()
                running = ObjectAnimator.ofFloat(root, View.ALPHA, 1f, 0.38f, 1f).apply {
                    duration = 1200L
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = AccelerateDecelerateInterpolator()
                    startDelay = index * 100L
                    start()
                }
                // Animators stay in the shared list until stopShimmerAnimations clears it,
                // including ones already cancelled here.
                shimmerAnimators.add(running!!)
            }

            fun cancelShimmer() {
                running?.cancel()
                running = null
                // Restoring alpha keeps a recycled view from staying partly faded.
                root.alpha = 1f
            }
        }

        inner class GameVH(view: View) : RecyclerView.ViewHolder(view) {
            val ctx: Context = view.context
            val tvGameName = view.findViewById<TextView>(R.id.tvGameName)
            val tvGaliOpenTime = view.findViewById<TextView>(R.id.tvGaliOpenTime)
            val tvStatus = view.findViewById<TextView>(R.id.tvSlotStatus)
            val tvResultToday = view.findViewById<TextView>(R.id.tvSlotResultToday)
            val tvResultYesterday = view.findViewById<TextView>(R.id.tvSlotResultYesterday)
            val btnPlay = view.findViewById<View>(R.id.btnPlayGame)

            val pending: String
                get() = ctx.getString(R.string.gali_result_pending)

            /**
             * Looks up results by normalized name, so the row matches map keys built by
             * mergeGaliResultsWithFirstWins.
             */
            fun bind(game: Game) {
                val gameKey = normalizeGameName(game.gameName)
                tvGameName.text = game.gameName
                tvGaliOpenTime.text = ctx.getString(R.string.gali_opens_at, game.openTime.trim())

                val inline = game.result
                val today = resultsToday[gameKey]
                val yesterday = resultsYesterday[gameKey]

                // The game's own inline result takes priority over today's map. Blank values and
                // "-" both count as missing. Yesterday's values come only from its map.
                val openT = inline?.openDigit?.takeIf { it.isNotBlank() && it != "-" }
                    ?: today?.openDigit?.takeIf { it.isNotBlank() && it != "-" }
                val closeT = inline?.closeDigit?.takeIf { it.isNotBlank() && it != "-" }
                    ?: today?.closeDigit?.takeIf { it.isNotBlank() && it != "-" }
                val openY = yesterday?.openDigit?.takeIf { it.isNotBlank() && it != "-" }
                val closeY = yesterday?.closeDigit?.takeIf { it.isNotBlank() && it != "-" }

                // Both digits give the jodi; otherwise a single two-character value is shown as is.
                fun jodiFor(open: String?, close: String?): String? = when {
                    // Example: open "4" and close "7" give "47". Close "47" alone gives "47". Open
                    // "4" alone gives null, so the row shows the pending text.
                    !open.isNullOrBlank() && !close.isNullOrBlank() -> open + close
                    !close.isNullOrBlank() && close.length == 2 -> close
                    !open.isNullOrBlank() && open.length == 2 -> open
                    else -> null
                }

                val jodiToday = jodiFor(openT, closeT)
                val jodiYesterday = jodiFor(openY, closeY)

                // Having today's jodi is passed as the session being closed, and only the close
                // time is checked.
                val state = game.determineMarketState(
                    isSessionClosed = !jodiToday.isNullOrBlank(),
                    isMarketClosed = false,
                    checkCloseTimeOnly = true,
                )

                // Only MarketState.Closed shows the closed label; every other state shows as open.
                val (statusText, statusColor) = when (state) {
                    MarketState.Closed ->
                        ctx.getString(R.string.gali_status_closed) to Color.parseColor("#B91C1C")
                    else ->
                        ctx.getString(R.string.gali_status_open) to Color.parseColor("#16A34A")
                }
                tvStatus.text = statusText
                tvStatus.setTextColor(statusColor)

                tvResultToday.text = jodiToday ?: pending
                tvResultYesterday.text = jodiYesterday ?: pending

                // A closed market dims and disables the button, and the click listener checks the
                // same flag as well.
                val disabled = state == MarketState.Closed
                btnPlay.alpha = if (disabled) 0.45f else 1f
                btnPlay.isEnabled = !disabled
                btnPlay.setOnClickListener {
                    if (!disabled) onPlay(game, false)
                }
            }
        }

        /**
         * Cancels the animators and empties the list so they are not cancelled again later.
         */
        private fun stopShimmerAnimations() {
            for (animator in shimmerAnimators) {
                animator.cancel()
            }
            shimmerAnimators.clear()
        }
    }

    /**
     * The views are bound before showGaliSkeleton and loadAll, which both use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_gali_disawar)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        tvRateSingleDigit = findViewById(R.id.tvRateSingleDigit)
        tvRateJodi = findViewById(R.id.tvRateJodi)
        tvRateJodiBulk = findViewById(R.id.tvRateJodiBulk)

        swipeRefresh = findViewById(R.id.swipeRefreshGali)
        scrollRoot = findViewById(R.id.galiScroll)
        findViewById<View>(R.id.btnGaliResultHistory).setOnClickListener {
            startActivity(Intent(this, WinningActivity::class.java).apply {
                putExtra("extra_market_type", "galidesawar")
            })
        }
        findViewById<View>(R.id.btnGaliBidHistory).setOnClickListener {
            startActivity(Intent(this, WinningActivity::class.java).apply {
                putExtra("extra_market_type", "galidesawar")
            })
        }
        rv = findViewById(R.id.rvGaliGames)
        tvEmpty = findViewById(R.id.tvGaliEmpty)

        rv.layoutManager = LinearLayoutManager(this)

        // A refresh reruns the whole loadAll sequence on the existing adapter.
        swipeRefresh.setOnRefreshListener { loadAll() }
        // The pull-to-refresh gesture is allowed only when scrollRoot is at the top;
        // canScrollVertically(-1) is true while the content can still scroll up.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            scrollRoot.canScrollVertically(-1)
        }

        // The skeleton comes first so rv.adapter already exists when loadAll calls setRealData.
        showGaliSkeleton()
        loadAll()
    }
}
