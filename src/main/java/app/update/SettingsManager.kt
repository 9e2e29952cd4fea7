package app.update

import android.content.Context
import android.content.SharedPreferences
import com.altatra.network.SettingsData

/**
 * The server's limits in "app_settings_prefs", under the keys FetchSettingsTask writes, with the
 * same defaults.
 */
class SettingsManager(context: Context) {

    val prefs: SharedPreferences = context.getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)

    val minBid: Int get() = prefs.getInt("min_bid", 10)
    val maxBid: Int get() = prefs.getInt("max_bid", 10000)

    class BidValidation(val isValid: Boolean, val message: String)

    fun save(data: SettingsData) {
        prefs.edit().apply {
            putInt("min_deposit", data.minDeposit?.toIntOrNull() ?: 100)
            putInt("max_deposit", data.maxDeposit?.toIntOrNull() ?: 50000)
            putInt("min_withdraw", data.minWithdraw?.toIntOrNull() ?: 500)
            putInt("max_withdraw", data.maxWithdraw?.toIntOrNull() ?: 50000)
            putInt("min_transfer", data.minTransfer?.toIntOrNull() ?: 100)
            putInt("max_transfer", data.maxTransfer?.toIntOrNull() ?: 10000)
            putInt("min_bid", data.minBid?.toIntOrNull() ?: 10)
            putInt("max_bid", data.maxBid?.toIntOrNull() ?: 10000)
            putInt("welcome_bonus", data.welcomeBonus?.toIntOrNull() ?: 0)
            putString("withdraw_open_time", data.withdrawOpenTime ?: "09:00")
            putString("withdraw_close_time", data.withdrawCloseTime ?: "18:00")
            putString("share_link", data.shareLink ?: "")
            putString("website", data.website ?: "")
            putLong("last_fetch_time", System.currentTimeMillis())
            apply()
        }
    }

    /** Refreshes the limits from the server; false leaves the stored ones in place. */
    suspend fun loadSettings(): Boolean = SettingsFetcher(this).fetch()

    fun validateBid(points: Int): BidValidation = when {
        points < minBid -> BidValidation(false, "Minimum bid is $minBid points")
        points > maxBid -> BidValidation(false, "Maximum bid is $maxBid points")
        else -> BidValidation(true, "")
    }
}
