/*
 * Ends a bid submission. Each function re-enables the submit button and restores its label before
 * reporting by toast, so another attempt is possible.
 */
package com.altatra.ui

import com.altatra.R

internal fun SinglePanaBulkActivity.showInsufficientBalance(available: Double) {
            btnSubmit.isEnabled = true
            btnSubmit.text = getString(R.string.bet_submit_bids)
            // "%.2f" keeps two decimals, so 99.5 shows as ₹99.50.
            showToast("Insufficient balance. Available: ₹${String.format("%.2f", available)}")
        }

internal fun SinglePanaBulkActivity.showBidsResult(failed: String?, successCount: Int) {
            btnSubmit.isEnabled = true
            btnSubmit.text = getString(R.string.bet_submit_bids)

            // A null failure message counts as every bid placed, so the screen closes.
            if (failed == null) {
                showToast("$successCount bids placed successfully!")
                finish()
            } else {
                if (successCount > 0) showToast("$successCount bids placed. Error: $failed")
                else showToast(failed)
                // On partial or total failure the screen stays open and fetchUsedDigitsFromServer
                // is called.
                fetchUsedDigitsFromServer()
            }
        }

internal fun SinglePanaBulkActivity.showSubmitError(e: Exception) {
        btnSubmit.isEnabled = true
        btnSubmit.text = getString(R.string.bet_submit_bids)
        showToast("Error: ${e.message}")
}
