/*
 * Restores the submit button after bidding, and closes the activity only when no error is
 * reported.
 */
package com.altatra.ui

import com.altatra.R

internal fun finishSubmitBids(activity: SPDPTPActivity, failed: String?, successCount: Int) {
    activity.btnSubmit.isEnabled = true
    activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
    if (failed == null) {
        activity.showToast("$successCount bids placed successfully!")
        activity.finish()
    } else {
        if (successCount > 0) activity.showToast("$successCount bids placed. Error: $failed")
        else activity.showToast(failed)
        // On failure the activity stays open and reloads used digits from the server.
        activity.fetchUsedDigitsFromServer()
    }
}
