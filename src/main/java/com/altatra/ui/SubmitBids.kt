/*
 * Places bids from two screens: SubmitBids for PannaActivity and the submitBids extension for
 * SPDPTPActivity. Each one reads the wallet balance again and refuses the whole batch if it is
 * below the total. It then sends the bids one by one through placeBid and judges each reply with
 * the screen's parseResult. Network work runs on the caller's dispatcher, and every view change
 * switches to Dispatchers.Main. An exception from any call ends the batch and is reported on
 * screen.
 */
package com.altatra.ui

import com.altatra.R
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SubmitBids(
    private val mobile: String,
    private val totalPoints: Double,
    private val activity: PannaActivity,
    private val bids: List<PanaBid>,
) {
    suspend fun run() {
        try {
            // Re-check the wallet balance before placing any bid
            val walletResponse = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
            // A failed or unsuccessful balance reply leaves 0.0, so any positive total is then
            // refused as insufficient.
            var balance = 0.0
            if (walletResponse.isSuccessful && walletResponse.body()?.success == true) {
                val balanceStr = walletResponse.body()?.data?.balance
                balance = balanceStr?.replace(",", "")?.toDoubleOrNull() ?: 0.0
            }
            // An equal balance passes: with 100.0 available, a totalPoints of 100.0 goes ahead.
            if (balance < totalPoints) {
                withContext(Dispatchers.Main) {
                    // Every exit path of run, including this one, re-enables the submit button and
                    // restores its label.
                    activity.btnSubmit.isEnabled = true
                    activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
                    activity.showToast("Insufficient balance. Available: ₹${String.format("%.2f", balance)}")
                }
                return
            }
            var successForAll = true
            var errorMsg: String? = null
            // Bids go out one at a time. The loop stops at the first rejected bid, and bids
            // already sent are not undone here; each placed bid leaves the screen's list, so a
            // retry sends only the rest.
            for (bid in bids) {
                val betData = mutableMapOf<String, Any>(
                    "mobile" to mobile,
                    "game_name" to activity.gameName,
                    "game_type" to activity.gtype.toString(),
                    "amount" to bid.points,
                    "session" to bid.session.lowercase(),
                )
                // Each bid sends a single panna key: open_panna for an Open bid and close_panna
                // for any other session.
                if (bid.session == "Open") betData["open_panna"] = bid.pana
                else betData["close_panna"] = bid.pana
                val response = RetrofitClient.apiService.placeBid(betData)
                val (ok, msg) = activity.parseResult(response)
                // A rejection that carries no message falls back to a default text.
                if (!ok) { successForAll = false; errorMsg = msg ?: "Failed to place bid"; break }
                withContext(Dispatchers.Main) { activity.bids.remove(bid); activity.bidsAdapter.notifyDataSetChanged(); activity.updateDisplay() }
            }
            withContext(Dispatchers.Main) {
                activity.btnSubmit.isEnabled = true
                activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
                // The screen finishes only when every bid was accepted; otherwise it stays open
                // and shows the error.
                if (successForAll) {
                    activity.showToast(activity.getString(R.string.bet_placed_success))
                    activity.finish()
                } else activity.showToast(errorMsg ?: "")
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                activity.btnSubmit.isEnabled = true
                activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
                activity.showToast("Error: ${e.message}")
            }
        }
    }
}

/**
 * The balance check compares against totalPoints, while each bid is sent with pointsInt as its
 * amount. All panas share selectedSession, and game_type comes from each pana's own type.
 */
internal suspend fun SPDPTPActivity.submitBids(mobile: String, totalPoints: Long, pointsInt: Int, panas: List<PanaWithType>) {
    try {
        val apiService = RetrofitClient.apiService

        val walletResponse = apiService.getWalletBalance(mapOf("mobile" to mobile))
        var currentBalance = 0.0
        if (walletResponse.isSuccessful && walletResponse.body()?.success == true) {
            currentBalance = walletResponse.body()?.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
        }

        if (currentBalance >= totalPoints) {
            var successCount = 0
            var lastError: String? = null
            var failed = false

            for (pana in panas) {
                val params = mutableMapOf(
                    "mobile" to mobile,
                    "game_name" to gameName,
                    "game_type" to pana.type.toString(),
                    "amount" to pointsInt.toDouble(),
                    "session" to selectedSession.lowercase()
                )

                // The panna key depends on the selected session
                if (selectedSession.contains("Open")) {
                    // Because contains matches any session text that includes "Open", only other
                    // texts go to close_panna.
                    params["open_panna"] = pana.pana
                } else {
                    params["close_panna"] = pana.pana
                }

                val response = apiService.placeBid(params)
                val (ok, msg) = parseResult(response)
                if (!ok) {
                    failed = true
                    lastError = msg
                    // Stops at the first rejected bid. Bids already placed stay placed and are
                    // counted in successCount; they have left the list, so a retry sends only the
                    // rest.
                    break
                }
                successCount++
                withContext(Dispatchers.Main) { removePana(pana) }
            }

            // summaryMsg is null on full success; finishSubmitBids receives it together with
            // successCount to report the result.
            val summaryMsg = if (!failed) {
                null
            } else {
                lastError ?: "Failed to place bid"
            }

            withContext(Dispatchers.Main) {
                finishSubmitBids(this@submitBids, summaryMsg, successCount)
            }
        } else {
            withContext(Dispatchers.Main) {
                // showInsufficientBalance receives the balance read above, which is 0.0 if the
                // wallet call failed.
                showInsufficientBalance(this@submitBids, currentBalance)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // showSubmitError receives the exception itself rather than a prepared message.
            showSubmitError(this@submitBids, e)
        }
    }
}
