/*
 * Copies the settings' share link into shareLink, storing an empty string when it is null.
 */
package com.altatra.ui

import com.altatra.network.SettingsData

internal fun HomeActivity.updateShareLink(settings: SettingsData) {
    shareLink = settings.shareLink ?: ""
}
