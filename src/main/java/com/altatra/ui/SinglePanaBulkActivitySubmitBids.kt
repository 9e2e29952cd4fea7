package com.altatra.ui

import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SinglePanaBulkActivity.submitBids(mobile: String, totalPoints: Long, pointsInt: Int, panas: List<String>) {
    try {
        val apiService = RetrofitClient.apiService
        val walBalRes = apiService.getWalletBalance(mapOf("mobile" to mobile))
        var balanceVal = 0.0
        if (walBalRes.isSuccessful && walBalRes.body()?.success == true) {
            // Commas are stripped before parsing, so "1,250.50" becomes 1250.5. A failed or
            // unparseable response leaves the balance at 0.
            balanceVal = walBalRes.body()?.data?.balance?.replace(",","")?.toDoubleOrNull() ?: 0.0
        }
        
        if (balanceVal < totalPoints) {
            withContext(Dispatchers.Main) {
                showInsufficientBalance(balanceVal)
            }
            return
        }

        var successCount = 0
        // Stays null when every bid is placed; set only by the first failing bid
        var errorMsg: String? = null
        for (panna in panas) {
            val params = mutableMapOf<String, Any>(
                "mobile" to mobile,
                "game_name" to gameName,
                "game_type" to gtype.toString(),
                "amount" to pointsInt.toDouble(),
                "session" to selectedSession.lowercase()
            )
            // The panna goes under open_panna or close_panna, depending on the chosen session.
            if (selectedSession.equals("Open", ignoreCase = true)) params["open_panna"] = panna else params["close_panna"] = panna
            
            val (ok, msg) = parseResult(apiService.placeBid(params))
            if (ok) {
                successCount++
                withContext(Dispatchers.Main) { removePana(panna) }
            } else {
                errorMsg = msg ?: "Failed to place bid"
                // Bids already placed stay placed. successCount tells how many went through before
                // this failure; they have left the list, so a retry sends only the rest.
                break
            }
        }
        withContext(Dispatchers.Main) {
            showBidsResult(errorMsg, successCount)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showSubmitError(e)
        }
    }
}
