/*
 * Calls fetchSettings again with the attempt number one higher.
 */
package com.altatra.ui

internal fun HomeActivity.retryFetchSettingsAfterException(retryCount: Int) {
    // Same as retryFetchSettings: bumps the attempt number without any limit check.
    fetchSettings(retryCount + 1)
}
