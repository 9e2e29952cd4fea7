/*
 * Shows the table of bet and win rates for each game type. fetchGameRates calls the API on the IO
 * dispatcher, then switches to the main thread to hide the spinner and hand the list to
 * displayRates. On a failed response or any exception, displayDefaultRates shows a built-in list
 * instead. displayRates rebuilds the rows from scratch and staggers their fade-in. setupUI must
 * run before the first fetch, because fetching writes to progressBar and ratesContainer, and
 * pull-to-refresh repeats the fetch.
 */
package com.altatra.ui

import android.animation.ObjectAnimator
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.altatra.R
import com.altatra.network.GameRateItem
import com.altatra.network.RetrofitClient

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameRatesActivity : BasePageActivity() {

    override val drawerMenuId: Int = R.id.nav_game_rate
    override val bottomMenuId: Int = R.id.bottom_home

    override fun pageTitleRes(): Int = R.string.toolbar_game_rates

    lateinit var progressBar: ProgressBar
    private lateinit var ratesContainer: LinearLayout
    /**
     * Holds the rows of the current render, in order, so animateRateRows can delay each one by its
     * position; it is cleared whenever the container is cleared.
     */
    private val rateRows = ArrayList<View>()

    // Maps the server's rate names onto the standard display labels
    private fun displayNameForRate(name: String): String {
        // Matching is case-insensitive and order matters, since the first branch that matches
        // wins: "SINGLE PANNA " becomes "single panna", skips the digit and jodi checks, and maps
        // to "Single Pana". Unmatched names keep their original spacing and only have the first
        // character uppercased.
        val n = name.lowercase(Locale.ROOT).trim()
        return when {
            n.contains("single") && n.contains("digit") -> "Single"
            n.contains("jodi") -> "Jodi"
            n.contains("single") && (n.contains("pana") || n.contains("panna")) -> "Single Pana"
            n.contains("double") && (n.contains("pana") || n.contains("panna")) -> "Double Pana"
            n.contains("triple") && (n.contains("pana") || n.contains("panna")) -> "Triple Pana"
            n.contains("half") && n.contains("sangam") -> "Half Sangam"
            n.contains("full") && n.contains("sangam") -> "Full Sangam"
            else -> name.replaceFirstChar { it.uppercaseChar() }
        }
    }

    private fun fetchGameRates() {
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getGameRates(emptyMap())
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    // A body with success false counts as a failure. A successful body whose data
                    // or rates is null renders an empty list, which clears the screen rather than
                    // showing the defaults.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val list = response.body()?.data?.rates ?: emptyList()
                        displayRates(list)
                    } else {
                        showToast(getString(R.string.toast_failed_load_rates))
                        displayDefaultRates()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    showToast("Network error")
                    displayDefaultRates()
                }
            }
        }
    }

    fun displayDefaultRates() {
        // Each row keeps a bet of "10" and the win amount, so "Single" renders as "10 - 95".
        val defaultRates = listOf(
            GameRateItem("Single", "10", "95", ""),
            GameRateItem("Jodi", "10", "950", ""),
            GameRateItem("Single Pana", "10", "1500", ""),
            GameRateItem("Double Pana", "10", "3000", ""),
            GameRateItem("Triple Pana", "10", "9000", ""),
            GameRateItem("Half Sangam", "10", "12000", ""),
            GameRateItem("Full Sangam", "10", "100000", "")
        )
        displayRates(defaultRates)
    }

    fun displayRates(list: List<GameRateItem>) {
        // Clearing both the views and rateRows first keeps a refresh from duplicating rows or
        // animating stale ones.
        ratesContainer.removeAllViews()
        rateRows.clear()
        list.forEach { rate ->
            val rowView = LayoutInflater.from(this).inflate(
                R.layout.item_game_rate_card,
                ratesContainer,
                false
            )

            rowView.findViewById<TextView>(R.id.tvGameName).text = displayNameForRate(rate.name)
            rowView.findViewById<TextView>(R.id.tvRateRange).text = "${rate.bet} - ${rate.win}"

            // Rows are added invisible and offset 16 pixels down, which matches the start values
            // in animateRow so the entrance has no jump.
            rowView.alpha = 0f
            rowView.translationY = 16f
            ratesContainer.addView(rowView)
            rateRows.add(rowView)
        }
        animateRateRows()
    }

    // Staggers the row entrance animations by 50 ms each
    private fun animateRateRows() {
        rateRows.forEachIndexed { index, row ->
            Handler(Looper.getMainLooper()).postDelayed({
                animateRow(row)
            }, index * 50L)
        }
    }

    private fun animateRow(row: View) {
        // Fade and slide run together for 280 ms. The overshoot tension of 1.05 makes the row pass
        // slightly beyond 0 before it settles.
        ObjectAnimator.ofFloat(row, "alpha", 0f, 1f).apply {
            duration = 280
            start()
        }
        ObjectAnimator.ofFloat(row, "translationY", 16f, 0f).apply {
            duration = 280
            interpolator = OvershootInterpolator(1.05f)
            start()
        }
    }

    override fun onPullToRefresh() {
        // The base refresh runs first, then the rates are fetched again.
        super.onPullToRefresh()
        fetchGameRates()
    }

    private fun dp(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    private fun setupUI() {
        // Returns without inflating anything when the base page has no content container.
        val container = contentContainer ?: return
        container.removeAllViews()
        val root = LayoutInflater.from(this).inflate(R.layout.activity_game_rates, container, false)
        container.addView(root)

        ratesContainer = root.findViewById(R.id.ratesContainer)
        progressBar = root.findViewById(R.id.progressBar)
    }

    override fun configureToolbarForPage() {
        val primary = ContextCompat.getColor(this, R.color.primary)
        val white = ContextCompat.getColor(this, R.color.white)

        (toolbar.parent as? View)?.setBackgroundColor(white)
        toolbar.setTitleTextColor(primary)

        findViewById<View>(R.id.notificationContainer)?.visibility = View.GONE

        val walletBar = findViewById<LinearLayout>(R.id.walletBar)
        val walletText = findViewById<TextView>(R.id.tvWalletBalance)
        // The icon is captured as the bar's first child before removeAllViews, so it can be
        // re-added afterwards.
        val walletIcon = walletBar?.getChildAt(0) as? ImageView

        // The bar is rebuilt only when the bar, text and icon are all found. The text is added
        // back before the icon, so the icon ends up on the right.
        if (walletBar != null && walletText != null && walletIcon != null) {
            walletBar.removeAllViews()
            walletBar.orientation = LinearLayout.HORIZONTAL
            walletBar.gravity = Gravity.CENTER_VERTICAL
            walletBar.setBackgroundResource(R.drawable.bg_toolbar_wallet_pill_filled)
            walletBar.setPadding(dp(10), dp(5), dp(10), dp(5))

            walletText.setTextColor(white)
            walletBar.addView(
                walletText,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(10) }
            )

            walletIcon.setBackgroundResource(R.drawable.circle_white_filled)
            walletIcon.setImageResource(R.drawable.ic_wallet)
            walletIcon.setColorFilter(primary, PorterDuff.Mode.SRC_IN)
            walletIcon.setPadding(dp(7), dp(7), dp(7), dp(7))
            walletIcon.scaleType = ImageView.ScaleType.FIT_CENTER
            walletBar.addView(walletIcon, LinearLayout.LayoutParams(dp(32), dp(32)))
        }

        applyDrawerIconColor(primary)
    }

    /**
     * The trimmed balance gets a rupee prefix: " 250 " becomes "₹250".
     */
    override fun formatToolbarBalance(value: String): String = "₹${value.trim()}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.home_screen_bg))
        // setupUI runs before fetchGameRates because the fetch sets progressBar visibility
        // straight away.
        setupUI()
        fetchGameRates()
    }
}
