/*
 * Reads the wallet balance for a mobile number from the API, stores it on the calling screen as a
 * number and shows it rounded to whole rupees. A class serves PannaActivity and a top-level
 * function serves SPDPTPActivity. Both make the network call on the caller's dispatcher and switch
 * to Dispatchers.Main only for view updates. A network exception shows an error toast, while an
 * unsuccessful reply leaves the balance and view untouched.
 */
package com.altatra.ui

import com.altatra.R
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FetchBalance(
    private val mobile: String,
    private val activity: PannaActivity,
) {
    suspend fun run() {
        try {
            val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
            if (response.isSuccessful && response.body()?.success == true) {
                val balance = response.body()?.data?.balance
                // Commas are stripped before parsing, so "1,250.40" becomes 1250.4; a null or
                // unparsable value falls back to 0.0.
                activity.currentBalance = balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                // The rounding applies only to the text: 1250.4 shows as ₹1250, while
                // currentBalance keeps the full value.
                withContext(Dispatchers.Main) { activity.tvBalance.text = "₹${String.format("%.0f", activity.currentBalance)}"; activity.updateDisplay() }
            }
        } catch (_: Exception) {
            withContext(Dispatchers.Main) { activity.showToast(activity.getString(R.string.toast_network_error)) }
        }
    }
}

internal suspend fun fetchBalance(activity: SPDPTPActivity, mobile: String) {
    try {
        val resp = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
        if (resp.isSuccessful && resp.body()?.success == true) {
            // A missing balance becomes "0" before parsing here, which gives the same 0.0 as the
            // class version.
            val balStr = resp.body()?.data?.balance ?: "0"
            activity.currentBalance = balStr.replace(",", "").toDoubleOrNull() ?: 0.0
            withContext(Dispatchers.Main) {
                activity.tvBalance.text = "₹${String.format("%.0f", activity.currentBalance)}"
                activity.updateDisplay()
            }
        }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) { activity.showToast(activity.getString(R.string.toast_network_error)) }
    }
}
