/*
 * Writes the wallet balance, or "0" when missing, to the activity's label and drawer, then fires
 * the optional callback. It touches views directly, so it must run on the main thread.
 */
package com.altatra.ui

import com.altatra.network.WalletResponse

internal class WalletBalanceUpdate(private val body: WalletResponse, private val activity: HomeActivity, private val onDone: (() -> Unit)?) {
    suspend fun run() {
        val balance = body.data?.balance ?: "0"
        activity.tvWalletBalance.text = activity.formatRupee(balance)
        activity.updateDrawerBalance(balance)
        onDone?.invoke()
    }
}
