package com.altatra.ui

import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class FetchBalance(
    private val mobile: String,
    private val activity: PannaActivity,
) {
    suspend fun run() {
        try {
            val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
            if (response.isSuccessful && response.body()?.success == true) {
                val balance = response.body()?.data?.balance
                // Commas are stripped so "1,250.50" parses as 1250.5; a missing or unparseable
                // value becomes 0.0.
                activity.currentBalance = balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                // The balance is shown with no decimals, and the view change runs on the main
                // thread.
                withContext(Dispatchers.Main) { activity.tvBalance.text = "₹${String.format("%.0f", activity.currentBalance)}" }
            }
        } catch (_: Exception) { }
    }
}
