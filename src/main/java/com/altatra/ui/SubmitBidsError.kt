/*
 * Restores the submit button after a failed submission and toasts the exception message.
 */
package com.altatra.ui

import com.altatra.R

internal fun showSubmitError(activity: SPDPTPActivity, e: Exception) {
    activity.btnSubmit.isEnabled = true
    activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
    activity.showToast("Error: ${e.message}")
}
