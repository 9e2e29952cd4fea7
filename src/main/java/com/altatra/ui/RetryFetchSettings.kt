/*
 * Requests settings again through fetchSettings, passing the attempt count raised by one.
 */
package com.altatra.ui

internal fun HomeActivity.retryFetchSettings(retryCount: Int) {
    fetchSettings(retryCount + 1)
}
