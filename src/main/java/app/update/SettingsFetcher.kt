/*
 * Requests settings with an empty parameter map and saves the returned data through the manager.
 * Only a successful response with a true success flag and non-null data yields true; any other
 * outcome, including a thrown exception, is logged and yields false.
 */
package app.update

import android.util.Log
import com.altatra.network.RetrofitClient

/**
 * Fetches settings from the API and saves them to SettingsManager.
 */
class SettingsFetcher(private val manager: SettingsManager) {

    suspend fun fetch(): Boolean {
        return try {
            Log.d("SettingsManager", "Fetching fresh settings from API...")

            val response = RetrofitClient.apiService.getSettings(
                emptyMap()
            )

            if (response.isSuccessful &&
                response.body()?.success == true) {

                val settings = response.body()?.data
                // Null data skips the save and falls through to false.
                settings?.let {
                    manager.save(it)
                    Log.d(
                        "SettingsManager",
                        "Settings saved: minBid=${manager.minBid}, maxBid=${manager.maxBid}, minWithdraw=${manager.prefs.getInt("min_withdraw", 500)}"
                    )
                    return true
                }
            } else {
                Log.e(
                    "SettingsManager",
                    "API failed: ${response.code()}"
                )
            }

            false

        } catch (e: Exception) {
            Log.e("SettingsManager", "Error fetching settings: ${e.message}")
            false
        }
    }
}
