/*
 * When invoked, turns off HomeActivity's swipe-refresh spinner, whatever state it is in.
 */
package com.altatra.ui

/**
 * Implements () -> Unit so it can be passed as a callback that stops the refresh spinner.
 */
internal class StopRefreshAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        activity.swipeRefresh.isRefreshing = false
    }
}
