/*
 * Runs the wallet fetch again after an exception. The attempt count rises by one each time, and
 * nothing here checks a limit.
 */
package com.altatra.ui

/**
 * Repeats the wallet fetch with retryCount incremented and onDone unchanged.
 */
internal class WalletRetryOnException(private val activity: HomeActivity, private val onDone: (() -> Unit)?, private val retryCount: Int) {
    suspend fun run() { activity.fetchWallet(onDone, retryCount + 1) }
}
