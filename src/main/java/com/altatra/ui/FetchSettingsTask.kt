/*
 * Fetches app settings from the server, stores them in private SharedPreferences with a fallback
 * default for each missing or unparseable value, then passes the settings to the activity on the
 * main thread. A failed response and a thrown exception each lead to a 1.5 second pause and a
 * different activity callback, which receives the current retry count and decides on the next
 * attempt. Once retryCount reaches maxRetries, the task stops without further calls.
 */
package com.altatra.ui

import android.content.Context
import android.util.Log
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class FetchSettingsTask(private val activity: HomeActivity, private val retryCount: Int, private val maxRetries: Int) {
    suspend fun run() {
        try {
            val result = RetrofitClient.apiService.getSettings(emptyMap())
            val body = result.body()
            // A successful response with a null data field writes nothing and schedules no retry,
            // because neither branch below applies.
            if (result.isSuccessful && body?.success == true) {
                body.data?.let {
                    val prefs = activity.getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)
                    prefs.edit().apply {
                        // A value that is not a plain integer falls back to the default, so "250"
                        // stores 250 but "250.5" or "abc" stores 100.
                        putInt("min_deposit", it.minDeposit?.toIntOrNull() ?: 100)
                        putInt("max_deposit", it.maxDeposit?.toIntOrNull() ?: 50000)
                        putInt("min_withdraw", it.minWithdraw?.toIntOrNull() ?: 500)
                        putInt("max_withdraw", it.maxWithdraw?.toIntOrNull() ?: 50000)
                        putInt("min_transfer", it.minTransfer?.toIntOrNull() ?: 100)
                        putInt("max_transfer", it.maxTransfer?.toIntOrNull() ?: 10000)
                        putInt("min_bid", it.minBid?.toIntOrNull() ?: 10)
                        putInt("max_bid", it.maxBid?.toIntOrNull() ?: 10000)
                        putInt("welcome_bonus", it.welcomeBonus?.toIntOrNull() ?: 0)
                        putString("withdraw_open_time", it.withdrawOpenTime ?: "09:00")
                        putString("withdraw_close_time", it.withdrawCloseTime ?: "18:00")
                        putString("share_link", it.shareLink ?: "")
                        putString("website", it.website ?: "")
                        putLong("last_fetch_time", System.currentTimeMillis())
                        apply()
                    }
                    Log.d("HomeActivity", "Settings saved: minBid=${it.minBid}, maxBid=${it.maxBid}, minWithdraw=${it.minWithdraw}")
                    // run suspends and may be on a background dispatcher, so the view update
                    // switches to Main.
                    withContext(Dispatchers.Main) { activity.updateShareLink(it) }
                }
            } else {
                // Retry on the main thread after a short pause
                if (retryCount < maxRetries) {
                    // With maxRetries 3, counts 0 to 2 retry and count 3 stops.
                    delay(1500)
                    withContext(Dispatchers.Main) { activity.retryFetchSettings(retryCount) }
                }
            }
        } catch (e: Exception) {
            Log.e("HomeActivity", "Error fetching settings: ${e.message}")
            if (retryCount < maxRetries) {
                delay(1500)
                // Exceptions use a separate callback from unsuccessful responses.
                withContext(Dispatchers.Main) { activity.retryFetchSettingsAfterException(retryCount) }
            }
        }
    }
}
