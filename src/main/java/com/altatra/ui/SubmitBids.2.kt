package com.altatra.ui

import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SPDPTPActivity.submitBids(mobile: String, totalPoints: Int, pointsInt: Int) {
    try {
        val apiService = RetrofitClient.getApiService()

        val walletResponse = apiService.getWalletBalance(mapOf("mobile" to mobile))
        var currentBalance = 0.0
        if (walletResponse.isSuccessful && walletResponse.body()?.success == true) {
            // Commas are stripped before parsing, so "1,250.50" reads as 1250.5. A failed call or
            // an unparsable balance leaves 0.0.
            currentBalance = walletResponse.body()?.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
        }

        // Balance is checked once against the total of all bids, not before each bid.
        if (currentBalance >= totalPoints) {
            var successCount = 0
            var lastError: String? = null
            var failed = false

            for (pana in selectedPanas) {
                val params = mutableMapOf(
                    "mobile" to mobile,
                    "game_name" to gameName,
                    "game_type" to pana.type.toString(),
                    "amount" to pointsInt.toDouble(),
                    "session" to selectedSession.lowercase()
                )

                // The panna key depends on the selected session
                if (selectedSession.contains("Open")) {
                    params["open_panna"] = pana.pana
                } else {
                    params["close_panna"] = pana.pana
                }

                val response = apiService.placeBid(params)
                val (bSuccess, msg) = parseResult(response)
                if (!bSuccess) {
                    failed = true
                    lastError = msg
                    // Stops at the first rejected bid. Bids already placed stay placed and are
                    // counted in successCount.
                    break
                }
                successCount++
            }

            val summarySuccess = !failed
            val summaryMsg = if (summarySuccess) {
                // A null message tells the summary that every bid went through.
                null
            } else {
                lastError ?: "Failed to place bid"
            }

            withContext(Dispatchers.Main) {
                showBidSummary(summaryMsg, successCount)
            }
        } else {
            withContext(Dispatchers.Main) {
                showInsufficientBalance(currentBalance)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showBidError(e)
        }
    }
}
