/*
 * Wraps an optional callback so that suspend code can run it.
 */
package com.altatra.ui

/**
 * Only invokes the callback. A null onDone does nothing.
 */
internal class WalletDone(private val onDone: (() -> Unit)?) {
    suspend fun run() {
        onDone?.invoke()
    }
}
