package com.altatra.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.update.PrefManager
import app.update.SettingsManager
import com.altatra.R
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adds money to the wallet: the amount, checked against min_deposit and max_deposit, is paid
 * through a UPI app, and only a payment the app reports as successful is recorded with the server.
 */
class AddFundsActivity : BaseLocaleActivity() {

    private lateinit var etAmount: EditText
    private lateinit var tvBalance: TextView
    private lateinit var tvLimits: TextView
    private lateinit var btnAddFunds: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var prefManager: PrefManager
    private lateinit var settingsManager: SettingsManager

    private val quickAmounts = intArrayOf(500, 1000, 2000, 5000)

    // The payment the UPI app is handling.
    private var pendingAmount = 0
    private var pendingReference = ""

    private val paymentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onPaymentResult(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_funds)

        prefManager = PrefManager(this)
        settingsManager = SettingsManager(this)

        etAmount = findViewById(R.id.etAmount)
        tvBalance = findViewById(R.id.tvBalance)
        tvLimits = findViewById(R.id.tvLimits)
        btnAddFunds = findViewById(R.id.btnAddFunds)
        progressBar = findViewById(R.id.progressBar)

        findViewById<View>(R.id.btnBack).setOnClickListener { onBackClick() }
        listOf(R.id.btnQuick1, R.id.btnQuick2, R.id.btnQuick3, R.id.btnQuick4).forEachIndexed { index, id ->
            findViewById<Button>(id).apply {
                text = "₹${quickAmounts[index]}"
                setOnClickListener { onQuickAmountClick(etAmount, index) }
            }
        }
        btnAddFunds.setOnClickListener { onAddFundsClick(etAmount) }

        showLimits()
        fetchBalance()
    }

    private fun onBackClick() = finish()

    private fun onQuickAmountClick(amountField: EditText, index: Int) {
        amountField.setText(quickAmounts[index].toString())
        amountField.setSelection(amountField.text.length)
    }

    private fun minDeposit() = settingsManager.prefs.getInt("min_deposit", 100)
    private fun maxDeposit() = settingsManager.prefs.getInt("max_deposit", 50000)

    private fun showLimits() {
        tvLimits.text = getString(R.string.lbl_funds_limits, minDeposit(), maxDeposit())
    }

    private fun fetchBalance() {
        val mobile = prefManager.getMobile() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        showBalance(response.body()?.data?.balance)
                    }
                }
            } catch (_: Exception) { }
        }
    }

    private fun showBalance(balance: String?) {
        tvBalance.text = getString(R.string.lbl_funds_balance, (balance ?: "0").trim())
    }

    private fun onAddFundsClick(amountField: EditText) {
        val amount = amountField.text.toString().trim().toIntOrNull()
        if (amount == null || amount <= 0) {
            showToast(getString(R.string.lbl_funds_err_amount))
            return
        }
        btnAddFunds.isEnabled = false
        lifecycleScope.launch {
            // The limits are refreshed from the server before the check, as the bid screens do;
            // a failed refresh keeps the stored ones.
            settingsManager.loadSettings()
            btnAddFunds.isEnabled = true
            showLimits()
            when {
                amount < minDeposit() -> showToast(getString(R.string.lbl_funds_err_min_deposit, minDeposit()))
                amount > maxDeposit() -> showToast(getString(R.string.lbl_funds_err_max_deposit, maxDeposit()))
                else -> startPayment(amount)
            }
        }
    }

    /** Hands the payment to a UPI app with a upi://pay intent; its answer comes to onPaymentResult. */
    private fun startPayment(amount: Int) {
        pendingAmount = amount
        pendingReference = "ADD" + System.currentTimeMillis()
        val uri = Uri.parse("upi://pay").buildUpon()
            .appendQueryParameter("pa", getString(R.string.lbl_funds_upi_payee))
            .appendQueryParameter("pn", getString(R.string.app_name))
            .appendQueryParameter("tr", pendingReference)
            .appendQueryParameter("tn", getString(R.string.lbl_funds_add_funds))
            .appendQueryParameter("am", "$amount.00")
            .appendQueryParameter("cu", "INR")
            .build()
        try {
            paymentLauncher.launch(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            showToast(getString(R.string.lbl_funds_no_upi_app))
        }
    }

    /**
     * A UPI app answers with a "response" extra of key=value pairs joined by "&", e.g.
     * "txnId=…&responseCode=00&Status=SUCCESS&txnRef=…". Anything but RESULT_OK with Status
     * SUCCESS is unpaid: the user is told and nothing is credited.
     */
    private fun onPaymentResult(result: ActivityResult) {
        val fields = result.data?.getStringExtra("response").orEmpty()
            .split("&")
            .map { it.split("=", limit = 2) }
            .filter { it.size == 2 }
            .associate { it[0].trim().lowercase() to it[1].trim() }
        if (result.resultCode == RESULT_OK && fields["status"].equals("success", ignoreCase = true)) {
            recordDeposit(pendingAmount, fields["txnid"].orEmpty().ifBlank { pendingReference })
        } else {
            showToast(getString(R.string.lbl_funds_payment_failed))
        }
    }

    private fun recordDeposit(amount: Int, reference: String) {
        val mobile = prefManager.getMobile() ?: return
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.deposit(
                    mapOf("mobile" to mobile, "amount" to amount.toString(), "reference" to reference)
                )
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    val body = response.body()
                    if (response.isSuccessful && body?.success == true) {
                        showBalance(body.data?.balance)
                        etAmount.text.clear()
                        showToast(body.message ?: getString(R.string.lbl_funds_add_funds))
                        // Closes once the toast has been seen; the opener shows the new balance.
                        tvBalance.postDelayed({ onDelayedRun() }, 1500)
                    } else {
                        showToast(body?.message ?: getString(R.string.lbl_funds_deposit_failed))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    showToast(getString(R.string.toast_network_error))
                }
            }
        }
    }

    private fun onDelayedRun() {
        if (!isFinishing) finish()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
