/*
 * Polls the platform download service for the download whose id is held by the manager, then
 * reports its progress and outcome through the manager's UI fields and callbacks. Each pass runs a
 * fresh query, reads status and byte counts from the first row, and switches to the main
 * dispatcher only for view work. The fields downloadManager and cursor carry state between passes;
 * the cursor is closed and cleared before each 500 ms pause. The loop ends on success, failure or
 * a missing row.
 */
package app.update

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Tracks APK download progress using DownloadManager.
 * Polls progress every 500ms, updates UI, and notifies the manager when done.
 */
class DownloadTracker(private val manager: AppUpdateManager) {

    /**
     * Looked up again on each call to trackDownloadProgress and then reused by every pass of that
     * call.
     */
    private var downloadManager: DownloadManager? = null
    /**
     * Holds at most one open cursor; it is closed and set back to null at the end of every pass.
     */
    private var cursor: Cursor? = null

    /**
     * Suspends until the download reaches STATUS_SUCCESSFUL or STATUS_FAILED, or its row is gone
     * (the download was cancelled or removed). Any other status keeps it polling.
     */
    suspend fun trackDownloadProgress() {
        downloadManager = manager.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var downloading = true

        while (downloading) {
            // A cursor is a snapshot, so a new query is needed on every pass to see fresh byte
            // counts and status.
            val query = DownloadManager.Query().setFilterById(manager.downloadId)
            cursor = downloadManager!!.query(query)

            if (cursor!!.moveToFirst()) {
                val statusIndex = cursor!!.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val bytesIndex = cursor!!.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalIndex = cursor!!.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

                // getColumnIndex gives -1 for a missing column; a row without a status is skipped,
                // but the loop keeps polling.
                if (statusIndex >= 0) {
                    val status = cursor!!.getInt(statusIndex)

                    if (bytesIndex >= 0 && totalIndex >= 0) {
                        val downloaded = cursor!!.getLong(bytesIndex)
                        val total = cursor!!.getLong(totalIndex)

                        // The check on total keeps an unknown or zero size from causing a division
                        // by zero. Multiplying before dividing keeps whole percentages, for
                        // example 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 =
                        // 25.
                        if (total > 0) {
                            val progress = ((downloaded * 100) / total).toInt()

                            withContext(Dispatchers.Main) {
                                manager.progressBar?.progress = progress
                                manager.statusText?.text = "$progress%"
                            }
                        }
                    }

                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            downloading = false
                            withContext(Dispatchers.Main) {
                                // The pause suspends without blocking the main thread; finish
                                // callbacks run only if the dialog is still showing.
                                delay(500)
                                if (manager.dialog != null && manager.dialog!!.isShowing) {
                                    manager.dialog?.dismiss()
                                    manager.dismissProgress()
                                    manager.onDownloadFinished()
                                }
                            }
                        }
                        DownloadManager.STATUS_FAILED -> {
                            downloading = false
                            withContext(Dispatchers.Main) {
                                manager.dialog?.dismiss()
                                manager.dismissProgress()
                                manager.showError("Download failed. Please try again.")
                            }
                        }
                    }
                }
            } else {
                // No row for the id: the download was cancelled or removed, so the dialog goes.
                downloading = false
                withContext(Dispatchers.Main) { manager.dismissProgress() }
            }
            cursor?.close()
            cursor = null
            // Also runs after the final pass, so the function returns about 500 ms after the loop
            // ends.
            delay(500)
        }
    }
}
