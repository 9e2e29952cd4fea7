/*
 * Counts down the time left in the current session on PannaActivity, ticking every second and
 * showing it as HH:MM:SS. When it runs out, it marks that session unavailable. It then either
 * switches the screen from Open to Close, restarting the timer through updateTimer, or closes the
 * screen.
 */
package com.altatra.ui

import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import com.altatra.R

internal class SessionTimer(millisInFuture: Long, private val activity: PannaActivity) : CountDownTimer(millisInFuture, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        // Integer division drops the part below one second, so 3725999 ms gives 3725 s, shown as
        // 01:02:05.
        val total = millisUntilFinished / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        activity.tvTimer.text = String.format("%02d:%02d:%02d", h, m, s)
        // With under five minutes left (total below 300), the text turns to the error colour.
        val color = if (total < 300) R.color.error else R.color.primary
        activity.tvTimer.setTextColor(ContextCompat.getColor(activity, color))
    }
    override fun onFinish() {
        activity.tvTimer.text = "00:00:00"
        activity.tvTimer.setTextColor(ContextCompat.getColor(activity, R.color.error))
        // Any session other than "Open" is handled as Close.
        if (activity.selectedSession == "Open") {
            activity.isOpenSessionAvailable = false
            if (activity.isCloseSessionAvailable) {
                activity.selectedSession = "Close"
                activity.updateSessionButtons()
                activity.updateTimer()
                activity.showToast(activity.getString(R.string.session_open_switched))
                // Returning here keeps the screen open for the Close session.
                return
            }
            activity.showToast(activity.getString(R.string.market_fully_closed))
        } else {
            activity.isCloseSessionAvailable = false
            activity.showToast("Close session closed! Market is now fully closed.")
        }
        activity.finish()
    }
}
