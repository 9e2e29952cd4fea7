/*
 * Runs the wallet fetch again after an HTTP error. The count rises by one, and nothing here checks
 * a limit.
 */
package com.altatra.ui

/**
 * Repeats the wallet fetch with retryCount plus one, passing onDone along.
 */
internal class WalletRetryOnHttpError(private val activity: HomeActivity, private val onDone: (() -> Unit)?, private val retryCount: Int) {
    suspend fun run() { activity.fetchWallet(onDone, retryCount + 1) }
}
