/*
 * Requests the wallet balance for a mobile number and sends each outcome to a runnable on the Main
 * dispatcher. A successful body goes to the balance update. An HTTP error, a refused body or an
 * exception waits 1.5 seconds and then retries, until retryCount reaches maxRetries, at which
 * point WalletDone runs instead.
 */
package com.altatra.ui

import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun fetchWalletTask(
    mobile: String,
    retryCount: Int,
    maxRetries: Int,
    activity: HomeActivity,
    onDone: (() -> Unit)?,
) {
    try {
        val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))

        if (!response.isSuccessful) {
            // At 3 attempts out of 3, no retry is scheduled and only WalletDone runs with onDone.
            if (retryCount >= maxRetries) {
                withContext(Dispatchers.Main) { WalletDone(onDone).run() }
                return
            }
            delay(1500)
            withContext(Dispatchers.Main) {
                WalletRetryOnHttpError(activity, onDone, retryCount).run()
            }
            return
        }

        val walletResponse = response.body()
        // A null body and a success flag that is not true both take the refusal path.
        if (walletResponse?.success == true) {
            withContext(Dispatchers.Main) {
                WalletBalanceUpdate(walletResponse, activity, onDone).run()
            }
        } else {
            if (retryCount >= maxRetries) {
                withContext(Dispatchers.Main) { WalletDone(onDone).run() }
                return
            }
            delay(1500)
            withContext(Dispatchers.Main) {
                WalletRetryOnRefusal(activity, onDone, retryCount).run()
            }
        }
    } catch (e: Exception) {
        if (retryCount >= maxRetries) {
            withContext(Dispatchers.Main) { WalletDone(onDone).run() }
            return
        }
        delay(1500)
        withContext(Dispatchers.Main) {
            WalletRetryOnException(activity, onDone, retryCount).run()
        }
    }
}
