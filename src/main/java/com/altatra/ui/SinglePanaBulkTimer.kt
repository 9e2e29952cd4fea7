/*
 * Counts down in one-second ticks, showing the remaining time as HH:MM:SS on the owner's timer
 * text, in red under five minutes. On finish it closes the running session. An ending Open session
 * hands over to Close when Close is still available; otherwise the activity finishes.
 */
package com.altatra.ui

import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import com.altatra.R

class SinglePanaBulkTimer(
    millis: Long,
    private val owner: SinglePanaBulkActivity
) : CountDownTimer(millis, 1000) {
    override fun onTick(ms: Long) {
        // Example: 3723000 ms is 3723 s, giving 01:02:03.
        val h = (ms / 1000) / 3600
        val m = (ms / 1000 % 3600) / 60
        val s = (ms / 1000) % 60
        owner.tvTimer.text = String.format("%02d:%02d:%02d", h, m, s)
        owner.tvTimer.setTextColor(ContextCompat.getColor(owner, if (ms / 1000 < 300) R.color.error else R.color.primary))
    }

    override fun onFinish() {
        owner.tvTimer.text = "00:00:00"
        owner.tvTimer.setTextColor(ContextCompat.getColor(owner, R.color.error))
        if (owner.selectedSession == "Open") {
            owner.isOpenSessionAvailable = false
            if (owner.isCloseSessionAvailable) {
                owner.selectedSession = "Close"
                owner.updateSessionButtons()
                owner.updateTimer()
                owner.showToast(owner.getString(R.string.session_open_switched))
                // Returning here keeps the activity open for the Close session.
                return
            } else {
                owner.showToast(owner.getString(R.string.market_fully_closed))
            }
        } else {
            owner.isCloseSessionAvailable = false
            owner.showToast("Close session closed! Market is now fully closed.")
        }
        owner.finish()
    }
}
