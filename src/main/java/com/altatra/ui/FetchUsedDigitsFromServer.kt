/*
 * Fetches the digits this mobile number already used in the activity's game and, on success,
 * replaces the activity's open and close sets on the main thread, then redraws.
 */
package com.altatra.ui

import android.util.Log
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchUsedDigitsFromServer(activity: SPDPTPActivity, mobile: String) {
    try {
        val resp = RetrofitClient.apiService.getUsedDigits(
            mapOf("mobile" to mobile, "game_name" to activity.gameName, "game_type" to "3")
        )
        if (resp.isSuccessful && resp.body()?.success == true) {
            val data = resp.body()?.data
            withContext(Dispatchers.Main) {
                // A null list yields an empty set, clearing earlier entries.
                activity.serverUsedOpenDigits = data?.openDigits?.toMutableSet() ?: mutableSetOf()
                activity.serverUsedCloseDigits = data?.closeDigits?.toMutableSet() ?: mutableSetOf()
                activity.updateDisplay()
            }
        }
    } catch (e: Exception) {
        // Failures are only logged; existing sets stay unchanged.
        Log.e("SPDPTPActivity", "Failed to fetch used digits", e)
    }
}
