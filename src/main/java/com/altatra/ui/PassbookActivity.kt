/*
 * Shows one day of wallet history inside the base page's content container. onCreate builds the
 * view and shows the date at once, then fetches the history; when it arrives it is kept, and
 * showDay filters it to the selected day. Changing the day only filters the stored history again,
 * with no new request. A pull refresh fetches again and keeps the selected day. Each fetch runs on
 * IO and switches to the main thread before it touches views or state.
 */
package com.altatra.ui

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.update.PrefManager
import com.altatra.R
import com.altatra.network.RetrofitClient
import com.altatra.network.Transaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The wallet's transactions of one day, today first. The previous-day button and the date picker
 * change the day; the history is loaded once (and on pull) and filtered by its date (yyyy-MM-dd).
 */
class PassbookActivity : BasePageActivity() {

    private lateinit var tvPassbookDate: TextView
    private lateinit var prefManager: PrefManager

    private var selectedDate: LocalDate = LocalDate.now()
    private var history: List<Transaction>? = null

    override val drawerMenuId: Int = R.id.nav_passbook
    override val bottomMenuId: Int = R.id.bottom_passbook
    override fun pageTitleRes(): Int = R.string.tab_passbook

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        setupUI()
        fetchHistory()
    }

    private fun setupUI() {
        val container = contentContainer ?: return
        // Clears whatever the base page put in the container before this layout goes in.
        container.removeAllViews()
        val view = LayoutInflater.from(this).inflate(R.layout.activity_passbook, container, false)
        container.addView(view)

        tvPassbookDate = view.findViewById(R.id.tvPassbookDate)
        view.findViewById<TextView>(R.id.btnPreviousDay).setOnClickListener { onPreviousDayClick() }
        view.findViewById<TextView>(R.id.btnPickDate).setOnClickListener { onDatePickerClick() }
        showDay()
    }

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        fetchHistory()
    }

    private fun fetchHistory() {
        // With no stored mobile no request is made, and the date shows while the list stays as it
        // was.
        val mobile = prefManager.getMobile() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Enough for the days a user pages back through.
                val response = RetrofitClient.apiService.getWalletHistory(mapOf("mobile" to mobile, "limit" to 500))
                withContext(Dispatchers.Main) {
                    val body = response.body()
                    // A failed or unsuccessful reply keeps the previous history and leaves the
                    // selected day's list unchanged.
                    if (response.isSuccessful && body?.success == true) {
                        // A missing items list becomes empty, so the day then shows the empty
                        // state instead of keeping the old list.
                        history = body.data?.items.orEmpty()
                        showDay()
                    } else {
                        showToast(body?.message ?: getString(R.string.lbl_funds_history_failed))
                    }
                }
            } catch (e: Exception) {
                // Any exception, a parse failure included, only shows a toast.
                withContext(Dispatchers.Main) { showToast(getString(R.string.toast_network_error)) }
            }
        }
    }

    private fun showDay() {
        tvPassbookDate.text = selectedDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
        // Until the history arrives the list and the empty state stay as they are.
        val items = history ?: return
        // LocalDate.toString is ISO yyyy-MM-dd, so only a trimmed date field in exactly that form
        // matches; a value with a time part never matches.
        val day = selectedDate.toString()
        renderTransactions(
            list = items.filter { it.date?.trim() == day },
            emptyTitle = getString(R.string.lbl_funds_empty_day_title),
            emptySubtitle = getString(R.string.lbl_funds_empty_day_subtitle),
            emptyIconRes = R.drawable.ic_passbook
        )
    }

    private fun onPreviousDayClick() {
        // Steps back one day with no lower limit.
        selectedDate = selectedDate.minusDays(1)
        showDay()
    }

    private fun onDatePickerClick() {
        val dialog = DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                selectedDate = LocalDate.of(year, month + 1, dayOfMonth)
                showDay()
            },
            selectedDate.year, selectedDate.monthValue - 1, selectedDate.dayOfMonth
        )
        // Days after today cannot be picked.
        dialog.datePicker.maxDate = System.currentTimeMillis()
        dialog.show()
    }
}
