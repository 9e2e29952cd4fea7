/*
 * Builds the withdrawal page inside the base page's content container and turns a typed amount
 * into a withdrawal request. A click first checks that the text is a positive whole number, then
 * refreshes settings from the server and tests the amount against the stored limits, the last
 * balance passed through renderBalance and the current local time, in that order. Only when all of
 * these pass does requestWithdrawal post the mobile and amount. A successful reply re-renders the
 * balance, which also updates the field the next check compares with.
 */
package com.altatra.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.update.PrefManager
import app.update.SettingsManager
import com.altatra.R
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Requests a withdrawal: the amount is checked against min_withdraw, max_withdraw, the balance and
 * the withdraw_open_time–withdraw_close_time window, then the server holds it as pending.
 */
class WithdrawFundsActivity : BasePageActivity() {

    private lateinit var etWithdrawAmount: EditText
    private lateinit var tvWithdrawLimits: TextView
    private lateinit var tvWithdrawHours: TextView
    private lateinit var btnWithdraw: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var prefManager: PrefManager
    private lateinit var settingsManager: SettingsManager

    // The balance last shown in the toolbar.
    private var balance = 0.0

    /**
     * parseTime tries this pattern first and falls back to H:mm for 24-hour values. Locale.ENGLISH
     * keeps AM/PM matching whatever the device language is.
     */
    private val tf12 = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
    private val tf24 = DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH)

    override val drawerMenuId: Int = R.id.nav_wallet
    override val bottomMenuId: Int = R.id.bottom_wallet
    override fun pageTitleRes(): Int = R.string.lbl_funds_withdraw_title
    override fun initialBottomSelection(): Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        settingsManager = SettingsManager(this)
        setupUI()
    }

    /**
     * Replaces whatever the base page put in its container with this layout, and hides the base
     * list and empty state. With no container the method returns early and the lateinit views are
     * never assigned.
     */
    private fun setupUI() {
        val container = contentContainer ?: return
        container.removeAllViews()
        val view = LayoutInflater.from(this).inflate(R.layout.activity_withdraw_funds, container, false)
        container.addView(view)
        hideEmptyState()
        rvTransactions.visibility = View.GONE

        etWithdrawAmount = view.findViewById(R.id.etWithdrawAmount)
        tvWithdrawLimits = view.findViewById(R.id.tvWithdrawLimits)
        tvWithdrawHours = view.findViewById(R.id.tvWithdrawHours)
        btnWithdraw = view.findViewById(R.id.btnWithdraw)
        progressBar = view.findViewById(R.id.progressBar)

        btnWithdraw.setOnClickListener { onWithdrawClick() }
        view.findViewById<View>(R.id.btnWithdrawSupport).setOnClickListener { openSupport() }
        view.findViewById<View>(R.id.btnWithdrawHistory).setOnClickListener { openHistory() }
        showLimits()
    }

    override fun renderBalance(balance: String?) {
        super.renderBalance(balance)
        // A null, blank or non-numeric string counts as 0.0; "1000" gives 1000.0.
        this.balance = balance?.trim()?.toDoubleOrNull() ?: 0.0
    }

    /**
     * These are read on every call, so values saved by loadSettings are seen as soon as it
     * returns. The defaults 500, 50000, 09:00 and 18:00 apply when nothing is stored.
     */
    private fun minWithdraw() = settingsManager.prefs.getInt("min_withdraw", 500)
    private fun maxWithdraw() = settingsManager.prefs.getInt("max_withdraw", 50000)
    private fun openTime() = settingsManager.prefs.getString("withdraw_open_time", "09:00") ?: "09:00"
    private fun closeTime() = settingsManager.prefs.getString("withdraw_close_time", "18:00") ?: "18:00"

    private fun showLimits() {
        tvWithdrawLimits.text = getString(R.string.lbl_funds_limits, minWithdraw(), maxWithdraw())
        tvWithdrawHours.text = getString(R.string.lbl_funds_withdraw_hours, openTime(), closeTime())
    }

    private fun onWithdrawClick() {
        // Only whole numbers pass: "250.5" or "abc" give null and the error toast, as do 0 and
        // negative numbers.
        val amount = etWithdrawAmount.text.toString().trim().toIntOrNull()
        if (amount == null || amount <= 0) {
            showToast(getString(R.string.lbl_funds_err_amount))
            return
        }
        // The button is off while settings load, so a second tap can't start another check. It
        // comes back on before the outcome, whichever branch runs.
        btnWithdraw.isEnabled = false
        lifecycleScope.launch {
            // The limits and hours are refreshed from the server before the check; a failed
            // refresh keeps the stored ones.
            settingsManager.loadSettings()
            btnWithdraw.isEnabled = true
            // The labels are shown again so they match the values the checks below use.
            showLimits()
            // Only the first failing check is reported. With the defaults, 300 fails the minimum,
            // 60000 fails the maximum, and 800 against a balance of 700 fails the balance check.
            when {
                amount < minWithdraw() -> showToast(getString(R.string.lbl_funds_err_min_withdraw, minWithdraw()))
                amount > maxWithdraw() -> showToast(getString(R.string.lbl_funds_err_max_withdraw, maxWithdraw()))
                amount > balance -> showToast(getString(R.string.lbl_funds_err_balance))
                !isWithinWindow(LocalTime.now()) ->
                    showToast(getString(R.string.lbl_funds_err_window, openTime(), closeTime()))
                else -> requestWithdrawal(amount)
            }
        }
    }

    /**
     * Open from withdraw_open_time up to withdraw_close_time; a close before the open runs past
     * midnight. Times that don't parse leave the check to the server.
     */
    private fun isWithinWindow(now: LocalTime): Boolean {
        val open = parseTime(openTime()) ?: return true
        val close = parseTime(closeTime()) ?: return true
        // With 09:00–18:00, 09:00 is admitted but 18:00 is not. With 22:00–02:00, 23:30 and 01:00
        // are admitted but 12:00 is not.
        return if (open <= close) now >= open && now < close else now >= open || now < close
    }

    private fun parseTime(time: String?): LocalTime? {
        // "18:00" or "6:00 PM"; lowercase am/pm are uppercased first.
        val t = time?.trim()?.uppercase(Locale.ENGLISH) ?: return null
        if (t.isEmpty()) return null
        // Any exception from the 12-hour pattern moves on to the 24-hour one, and a second failure
        // gives null. So "18:00" parses on the second try and "6:00 PM" on the first.
        return try { LocalTime.parse(t, tf12) }
        catch (_: Exception) {
            try { LocalTime.parse(t, tf24) } catch (_: Exception) { null }
        }
    }

    private fun requestWithdrawal(amount: Int) {
        // Without a stored mobile the request is not sent.
        val mobile = prefManager.getMobile() ?: return
        progressBar.visibility = View.VISIBLE
        btnWithdraw.isEnabled = false
        // The call runs on the IO dispatcher, and every view change goes back to Main through
        // withContext. This happens in both the reply path and the exception path, so the spinner
        // and button are restored either way.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.withdraw(
                    mapOf("mobile" to mobile, "amount" to amount.toString())
                )
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnWithdraw.isEnabled = true
                    val body = response.body()
                    // Success needs both an HTTP 2xx and success true in the body. The returned
                    // balance then goes through renderBalance, updating the toolbar and the
                    // balance field. Otherwise the server's message is shown when it sends one.
                    if (response.isSuccessful && body?.success == true) {
                        renderBalance(body.data?.balance)
                        etWithdrawAmount.text.clear()
                        // When the server sends no message, the button label is used as the toast
                        // text.
                        showToast(body.message ?: getString(R.string.lbl_funds_withdraw_button))
                    } else {
                        showToast(body?.message ?: getString(R.string.lbl_funds_withdraw_failed))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnWithdraw.isEnabled = true
                    showToast(getString(R.string.toast_network_error))
                }
            }
        }
    }

    /** WhatsApp support with the number from getContact, or the bundled default. */
    private fun openSupport() {
        lifecycleScope.launch {
            // A thrown call, an empty body or a blank number all fall back to the bundled contact
            // string.
            val whatsapp = try {
                withContext(Dispatchers.IO) { RetrofitClient.apiService.getContact(emptyMap()).body()?.data?.whatsapp }
            } catch (_: Exception) {
                null
            }.orEmpty().ifBlank { getString(R.string.default_contact_phone) }
            // wa.me takes digits only, so "+91 98765-43210" becomes "919876543210".
            val digits = whatsapp.replace(Regex("[^0-9]"), "")
            try {
                // An exception from startActivity, such as when no app can open the link, becomes
                // the unavailable toast.
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/$digits?text=" + Uri.encode(getString(R.string.lbl_funds_support_message)))))
            } catch (_: Exception) {
                showToast(getString(R.string.support_whatsapp_unavailable))
            }
        }
    }

    private fun openHistory() {
        startActivity(Intent(this, WithdrawHistoryActivity::class.java))
    }
}
