/*
 * Fetches the wallet balance for a mobile number and stores it in currentBalance. It then
 * refreshes the balance label and the display on the main thread.
 */
package com.altatra.ui

import com.altatra.R
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SinglePanaBulkActivity.loadBalance(mobile: String) {
    try {
        val apiService = RetrofitClient.apiService
        val request = mapOf("mobile" to mobile)
        val response = apiService.getWalletBalance(request)
        // A non-success response, or a success flag that is not true, leaves currentBalance
        // untouched and shows no message.
        if (response.isSuccessful && response.body()?.success == true) {
            val balanceStr = response.body()?.data?.balance ?: "0"
            // Thousands separators are stripped before parsing, so "1,250" becomes 1250.0. An
            // unparsable value becomes 0.0.
            currentBalance = balanceStr.replace(",", "").toDoubleOrNull() ?: 0.0
            withContext(Dispatchers.Main) {
                // "%.0f" rounds to whole rupees, so 1250.6 shows as ₹1251.
                tvBalance.text = "₹${String.format("%.0f", currentBalance)}"
                updateDisplay()
            }
        }
    } catch (e: Exception) {
        // A failed balance request leaves the shown balance unchanged
        withContext(Dispatchers.Main) { showToast(getString(R.string.toast_network_error)) }
    }
}
