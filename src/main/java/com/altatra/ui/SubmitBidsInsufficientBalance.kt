/*
 * Re-enables the submit button and toasts the available balance formatted to two decimals.
 */
package com.altatra.ui

import com.altatra.R

internal fun showInsufficientBalance(activity: SPDPTPActivity, available: Double) {
    activity.btnSubmit.isEnabled = true
    activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
    activity.showToast("Insufficient balance. Available: ₹${String.format("%.2f", available)}")
}
