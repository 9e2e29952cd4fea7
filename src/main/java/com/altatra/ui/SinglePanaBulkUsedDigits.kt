/*
 * Requests the digits already used for this mobile, gameName and gtype. On success it replaces
 * both server digit sets and restyles the digit buttons on the main thread.
 */
package com.altatra.ui

import android.util.Log
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SinglePanaBulkActivity.loadUsedDigits(mobile: String) {
    try {
        val apiService = RetrofitClient.apiService
        val request = mapOf(
            "mobile" to mobile,
            "game_name" to gameName,
            "game_type" to gtype.toString()
        )
        val response = apiService.getUsedDigits(request)
        if (response.isSuccessful && response.body()?.success == true) {
            withContext(Dispatchers.Main) {
                // LinkedHashSet drops duplicates but keeps server order. A missing list gives an
                // empty set, which clears the earlier values.
                serverUsedOpenDigits = LinkedHashSet(response.body()?.data?.openDigits ?: emptyList())
                serverUsedCloseDigits = LinkedHashSet(response.body()?.data?.closeDigits ?: emptyList())
                updateDigitButtonStyles()
                updateDisplay()
            }
        }
    } catch (e: Exception) {
        // Failures are only logged, and the earlier sets stay in use.
        Log.e("SinglePanaBulk", "Failed to fetch used digits", e)
    }
}
