/*
 * Shows and edits the user's bank account and three wallet numbers on a page hosted by
 * BasePageActivity, and restyles the toolbar and wallet pill for this page. onCreate inflates the
 * form into the base content container, wires the listeners and then loads the saved details from
 * the API using the stored mobile number. Wallet numbers live in three in-memory strings that the
 * edit dialogs change and the labels mirror. saveBankDetails checks the form, sends the form
 * fields and those strings together, and reloads from the server on success. All view updates
 * happen on the main thread after IO-dispatched network calls.
 */
package com.altatra.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.update.PrefManager
import com.altatra.R
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The lateinit views are assigned in setupUI; if contentContainer is null they stay unset, and
 * later calls that touch them would throw.
 */
class BankDetailsActivity : BasePageActivity() {

    private lateinit var etHolder: EditText
    private lateinit var etAccount: EditText
    private lateinit var etIfsc: EditText
    private lateinit var etBank: EditText

    private lateinit var tvPaytmValue: TextView
    private lateinit var tvPhonePeValue: TextView
    private lateinit var tvGpayValue: TextView

    private lateinit var btnSave: Button
    private var loadingOverlay: FrameLayout? = null

    private lateinit var prefManager: PrefManager

    /**
     * The only source of the wallet numbers sent on save; they hold trimmed text, with empty
     * meaning not added.
     */
    private var paytmNumber: String = ""
    private var phonepeNumber: String = ""
    private var gpayNumber: String = ""

    enum class PaymentField { PAYTM, PHONEPE, GPAY }

    override val drawerMenuId: Int = R.id.nav_bank
    override val bottomMenuId: Int = R.id.bottom_wallet
    override fun pageTitleRes(): Int = R.string.funds_menu_bank_details

    override fun initialBottomSelection(): Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This lookup is non-null, so the inherited layout must contain swipeRefresh.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.home_screen_bg))

        prefManager = PrefManager(this)

        // setupUI must run first because fetchBankDetails writes into the views it binds.
        setupUI()
        fetchBankDetails()
    }

    override fun configureToolbarForPage() {
        val primary = ContextCompat.getColor(this, R.color.primary)
        val white = ContextCompat.getColor(this, R.color.white)

        (toolbar.parent as? android.view.View)?.setBackgroundColor(white)
        toolbar.setTitleTextColor(primary)

        findViewById<android.view.View?>(R.id.notificationContainer)?.visibility = android.view.View.GONE

        val walletBar = findViewById<LinearLayout?>(R.id.walletBar)
        val tvWalletBalance = findViewById<TextView?>(R.id.tvWalletBalance)
        // The icon is taken as the first child before removeAllViews, so it can be re-added after
        // the balance text; the rebuild runs only when the bar, balance text and icon all exist.
        val walletIcon = walletBar?.getChildAt(0) as? ImageView

        if (walletBar != null && tvWalletBalance != null && walletIcon != null) {
            walletBar.removeAllViews()
            walletBar.orientation = LinearLayout.HORIZONTAL
            walletBar.gravity = Gravity.CENTER_VERTICAL
            walletBar.setBackgroundResource(R.drawable.bg_toolbar_wallet_pill_filled)
            walletBar.setPadding(dp(10), dp(5), dp(10), dp(5))

            tvWalletBalance.setTextColor(white)
            // Re-adding puts the balance first and the icon second, with a 10dp gap between them.
            walletBar.addView(
                tvWalletBalance,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(10) }
            )

            walletIcon.setBackgroundResource(R.drawable.circle_white_filled)
            walletIcon.setImageResource(R.drawable.ic_wallet)
            walletIcon.setColorFilter(primary, android.graphics.PorterDuff.Mode.SRC_IN)
            walletIcon.setPadding(dp(7), dp(7), dp(7), dp(7))
            walletIcon.scaleType = ImageView.ScaleType.FIT_CENTER
            // The icon sits in a fixed 32dp square; its 7dp padding leaves an 18dp image area.
            walletBar.addView(walletIcon, LinearLayout.LayoutParams(dp(32), dp(32)))
        }

        applyDrawerIconColor(primary)
    }

    override fun formatToolbarBalance(value: String): String {
        // The value is trimmed and given a rupee sign, e.g. " 250.00 " becomes "₹250.00".
        return "₹${value.trim()}"
    }

    private fun setupUI() {
        // Without a content container nothing is inflated or wired.
        val container = contentContainer ?: return
        val view = LayoutInflater.from(this).inflate(R.layout.activity_bank_details, container, false)
        container.addView(view)

        etHolder = view.findViewById(R.id.etAccountHolder)
        etAccount = view.findViewById(R.id.etAccountNumber)
        etIfsc = view.findViewById(R.id.etIfsc)
        etBank = view.findViewById(R.id.etBankName)

        btnSave = view.findViewById(R.id.btnSaveBank)
        loadingOverlay = view.findViewById(R.id.loadingOverlay)

        tvPaytmValue = view.findViewById(R.id.tvPaytmValue)
        tvPhonePeValue = view.findViewById(R.id.tvPhonePeValue)
        tvGpayValue = view.findViewById(R.id.tvGpayValue)

        view.findViewById<android.view.View>(R.id.cardPaytm).setOnClickListener { showEditPaymentDialog(PaymentField.PAYTM) }
        view.findViewById<android.view.View>(R.id.cardPhonePe).setOnClickListener { showEditPaymentDialog(PaymentField.PHONEPE) }
        view.findViewById<android.view.View>(R.id.cardGpay).setOnClickListener { showEditPaymentDialog(PaymentField.GPAY) }

        btnSave.setOnClickListener { saveBankDetails() }
    }

    private fun fetchBankDetails() {
        // With no stored mobile number the load is skipped and the loading overlay never appears.
        val mobile = prefManager.mobile ?: return
        setLoading(true)

        // The call runs on the IO dispatcher within lifecycleScope; results are applied on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getBankDetails(
                    mapOf("mobile" to mobile, "action" to "get")
                )

                withContext(Dispatchers.Main) {
                    // The overlay is cleared before the checks, so a failed response or a null
                    // data body just leaves the current form as it is.
                    setLoading(false)

                    if (response.isSuccessful && response.body()?.success == true) {
                        val data = response.body()?.data ?: return@withContext
                        etHolder.setText(data.accountHolder.orEmpty())
                        etAccount.setText(data.accountNumber.orEmpty())
                        etIfsc.setText(data.ifsc.orEmpty())
                        etBank.setText(data.bankName.orEmpty())

                        // Wallet values are trimmed and null becomes empty, so an empty string
                        // means not added in both the label and the next save.
                        paytmNumber = data.paytm?.trim().orEmpty()
                        phonepeNumber = data.phonepe?.trim().orEmpty()
                        gpayNumber = data.gpay?.trim().orEmpty()

                        tvPaytmValue.text = paytmNumber.displayPaymentLine()
                        tvPhonePeValue.text = phonepeNumber.displayPaymentLine()
                        tvGpayValue.text = gpayNumber.displayPaymentLine()
                    }
                }
            } catch (e: Exception) {
                // Exceptions only hide the overlay; no message is shown for a failed load.
                withContext(Dispatchers.Main) {
                    setLoading(false)
                }
            }
        }
    }

    private fun saveBankDetails() {
        val mobile = prefManager.mobile ?: return

        // The fields are read and trimmed on the main thread before the coroutine starts, so edits
        // made during the request are not sent.
        val holder = etHolder.text?.toString()?.trim().orEmpty()
        val account = etAccount.text?.toString()?.trim().orEmpty()
        // Uppercasing comes before the length check, e.g. " sbin0001234 " becomes "SBIN0001234",
        // which has 11 characters and passes.
        val ifsc = etIfsc.text?.toString()?.trim().orEmpty().uppercase()
        val bank = etBank.text?.toString()?.trim().orEmpty()

        // Checks run in form order and stop at the first failure, so only one field shows an
        // error. The bank name is not checked and may be empty.
        if (holder.isEmpty()) {
            etHolder.error = "Account holder name is required"
            etHolder.requestFocus()
            return
        }

        if (account.isEmpty()) {
            etAccount.error = "Account number is required"
            etAccount.requestFocus()
            return
        }

        if (ifsc.isEmpty()) {
            etIfsc.error = "IFSC code is required"
            etIfsc.requestFocus()
            return
        }

        if (ifsc.length != 11) {
            etIfsc.error = "IFSC code must be 11 characters"
            etIfsc.requestFocus()
            return
        }

        setLoading(true)
        // Disabling the button stops a second save while this one is running; every path below
        // enables it again.
        btnSave.isEnabled = false

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val saveResponse = RetrofitClient.apiService.saveBankDetails(
                    mapOf(
                        "mobile" to mobile,
                        "action" to "update",
                        "account_holder" to holder,
                        "account_number" to account,
                        "ifsc" to ifsc,
                        "bank_name" to bank,
                        "branch" to "",
                        "phonepe" to phonepeNumber,
                        "phone_pe" to phonepeNumber,
                        "gpay" to gpayNumber,
                        "google_pay" to gpayNumber,
                        "googlepay" to gpayNumber,
                        "paytm" to paytmNumber,
                        "paytm_no" to paytmNumber
                    )
                )

                withContext(Dispatchers.Main) {
                    setLoading(false)
                    btnSave.isEnabled = true

                    if (saveResponse.isSuccessful && saveResponse.body()?.success == true) {
                        showToast("Bank details saved successfully")
                        // On success the form is reloaded from the server, replacing the fields
                        // and wallet numbers with what was stored.
                        fetchBankDetails()
                    } else {
                        // The server's message is shown when the body has one; otherwise the
                        // generic text is used.
                        showToast(saveResponse.body()?.message ?: "Failed to save bank details")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    setLoading(false)
                    btnSave.isEnabled = true
                    showToast("Network error: ${e.message}")
                }
            }
        }
    }

    private fun showEditPaymentDialog(field: PaymentField) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_edit_payment_number, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvDialogPaymentTitle)
        val etNumber = dialogView.findViewById<EditText>(R.id.etDialogPaymentNumber)
        val btnClose = dialogView.findViewById<ImageButton>(R.id.btnDialogPaymentClose)
        val btnUpdate = dialogView.findViewById<Button>(R.id.btnDialogPaymentUpdate)

        // Picks the display label and the current in-memory number for the chosen wallet.
        val (label, current) = when (field) {
            PaymentField.PAYTM -> "Paytm" to paytmNumber
            PaymentField.PHONEPE -> "PhonePe" to phonepeNumber
            PaymentField.GPAY -> "Google Pay" to gpayNumber
        }

        etNumber.setText(current)
        etNumber.hint = "$label Number"
        // The title says Add when the stored number is blank and Edit otherwise.
        tvTitle.text = if (current.isBlank()) "Add $label Number" else "Edit $label Number"

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // A transparent window background lets the dialog layout's own background show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        btnClose.setOnClickListener { dialog.dismiss() }

        btnUpdate.setOnClickListener {
            // Update accepts any text, including empty, which clears the number. The change stays
            // in memory and reaches the server only when Save is pressed.
            val number = etNumber.text?.toString()?.trim().orEmpty()

            when (field) {
                PaymentField.PAYTM -> {
                    paytmNumber = number
                    tvPaytmValue.text = number.displayPaymentLine()
                }
                PaymentField.PHONEPE -> {
                    phonepeNumber = number
                    tvPhonePeValue.text = number.displayPaymentLine()
                }
                PaymentField.GPAY -> {
                    gpayNumber = number
                    tvGpayValue.text = number.displayPaymentLine()
                }
            }

            dialog.dismiss()
        }

        dialog.show()

        // Sizing is set after show(), once the window exists. The width is 88% of the screen, e.g.
        // 1080px gives 950.
        val width = (resources.displayMetrics.widthPixels * 0.88f).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Blank numbers show as "Not Added"; other text is shown unchanged.
     */
    private fun String.displayPaymentLine(): String = if (isBlank()) "Not Added" else this

    private fun setLoading(loading: Boolean) {
        loadingOverlay?.visibility = if (loading) android.view.View.VISIBLE else android.view.View.GONE
    }

    /**
     * Truncates toward zero, e.g. 10dp at density 2.75 gives 27 pixels rather than 28.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
