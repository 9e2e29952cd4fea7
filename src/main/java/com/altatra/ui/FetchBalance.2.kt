package com.altatra.ui

import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchBalance(activity: SPDPTPActivity, mobile: String) {
    try {
        val resp = RetrofitClient.getApiService().getWalletBalance(mapOf("mobile" to mobile))
        if (resp.isSuccessful && resp.body()?.success == true) {
            val balStr = resp.body()?.data?.balance ?: "0"
            // Commas are stripped so "1,250" parses as 1250.0; a missing or unparsable balance
            // counts as 0.0.
            activity.currentBalance = balStr.replace(",", "").toDoubleOrNull() ?: 0.0
            withContext(Dispatchers.Main) {
                // Shown without decimals.
                activity.tvBalance.text = "₹${String.format("%.0f", activity.currentBalance)}"
            }
        }
    } catch (_: Exception) {}
}
