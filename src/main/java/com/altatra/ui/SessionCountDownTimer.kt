/*
 * Counts a session down in one-second ticks, showing HH:MM:SS in the activity's timer view; on
 * expiry it updates the activity's session flags and either switches Open to Close or closes the
 * activity.
 */
package com.altatra.ui

import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import com.altatra.R

// --- Countdown Timer ---
class SessionCountDownTimer(
    millisInFuture: Long,
    private val activity: SPDPTPActivity
) : CountDownTimer(millisInFuture, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        // Integer division drops partial seconds: 3,725,400 ms gives 3725 s, shown as 01:02:05.
        val totalSeconds = millisUntilFinished / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        activity.tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

        // Change color if < 5 minutes remaining
        val colorRes = if (totalSeconds < 300) R.color.error else R.color.primary
        activity.tvTimer.setTextColor(ContextCompat.getColor(activity, colorRes))
    }

    override fun onFinish() {
        activity.tvTimer.text = "00:00:00"
        activity.tvTimer.setTextColor(ContextCompat.getColor(activity, R.color.error))

        // Only an expiring Open session can hand over to Close; any other value is treated as
        // Close.
        val messageRes = if (activity.selectedSession == "Open") {
            activity.isOpenSessionAvailable = false
            if (activity.isCloseSessionAvailable) {
                activity.selectedSession = "Close"
                activity.updateSessionButtons()
                activity.updateTimer()
                activity.showToast(activity.getString(R.string.session_open_switched))
                // Returning keeps the activity open, skipping the toast and finish below.
                return
            } else activity.getString(R.string.market_fully_closed)
        } else {
            activity.isCloseSessionAvailable = false
            "Close session closed! Market is now fully closed."
        }
        activity.showToast(messageRes)
        activity.finish()
    }
}
