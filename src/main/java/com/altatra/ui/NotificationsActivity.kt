/*
 * Shows the user's notifications as a scrolling list inside the page container supplied by
 * BasePageActivity. On creation and on every pull-to-refresh, fetchNotifications sends the stored
 * user id and last seen id to the API on the IO dispatcher. It then switches to the main thread to
 * show either the list or the empty view. When the response carries a higher max id, that id is
 * saved as the new last seen id. setupUI must run before any fetch because the fetch touches the
 * lateinit views it assigns.
 */
package com.altatra.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.update.PrefManager
import com.altatra.R
import com.altatra.network.NotificationItem
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationsActivity : BasePageActivity() {
    private lateinit var rvNotifications: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: View

    private lateinit var adapter: NotificationsAdapter

    override val drawerMenuId = R.id.nav_home
    override val bottomMenuId = R.id.bottom_home

    override fun pageTitleRes() = R.string.nav_notification

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: fetchNotifications reads the lateinit views and adapter that setupUI
        // assigns.
        setupUI()
        fetchNotifications()
    }

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        fetchNotifications()
    }

    private fun setupUI() {
        // removeAllViews clears whatever the base page placed in the container, so only this
        // layout remains.
        val container = contentContainer ?: return
        container.removeAllViews()
        val view = LayoutInflater.from(this)
            .inflate(R.layout.activity_notifications, container, false)
        container.addView(view)

        rvNotifications = view.findViewById(R.id.rvNotifications)
        progressBar = view.findViewById(R.id.progressBar)
        emptyView = view.findViewById(R.id.emptyView)
        adapter = NotificationsAdapter()

        rvNotifications.layoutManager = LinearLayoutManager(this)
        rvNotifications.adapter = adapter
    }

    private fun fetchNotifications() {
        // Only the spinner is visible while a request is in flight; each outcome below hides it
        // again.
        progressBar.visibility = View.VISIBLE
        rvNotifications.visibility = View.GONE
        emptyView.visibility = View.GONE

        // Preference reads and the network call run off the main thread, and lifecycleScope
        // cancels the job when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val pref = PrefManager(this@NotificationsActivity)
                // Defaults to 0 when nothing is stored yet, so the first request sends "0".
                val lastSeenId = 
                    pref.prefs.getInt("last_seen_notification_id", 0)

                // Both values go into the map as strings, and a missing user id is sent as "0".
                val response = RetrofitClient.apiService.getNotifications(
                    mapOf(
                        "user_id" to pref.prefs.getInt("user_id", 0).toString(),
                        "last_seen_id" to lastSeenId.toString()
                    )
                )

                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE

                    // Success needs both an HTTP success code and a body whose success flag is
                    // true, so a null body counts as failure.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val notifications = response.body()?.data?.notifications
                            ?: emptyList()
                        // A missing maxId becomes 0. For example, stored 12 and maxId 15 saves 15,
                        // while maxId 0 or 10 leaves 12 unchanged.
                        val maxId = response.body()?.data?.maxId ?: 0

                        // Store last seen ID after loading
                        if (maxId > lastSeenId) {
                            pref.prefs.edit()
                                .putInt("last_seen_notification_id", maxId)
                                .apply()
                        }

                        // With an empty result the adapter keeps its previous rows, but they stay
                        // hidden behind the empty view.
                        if (notifications.isNotEmpty()) {
                            adapter.updateNotifications(notifications)
                            rvNotifications.visibility = View.VISIBLE
                            emptyView.visibility = View.GONE
                        } else {
                            rvNotifications.visibility = View.GONE
                            emptyView.visibility = View.VISIBLE
                        }
                    } else {
                        // The list was already hidden when loading started, so only the empty view
                        // is shown here.
                        emptyView.visibility = View.VISIBLE
                    }
                }

            } catch (e: Exception) {
                // Any exception, including a network failure, shows the empty view and a toast on
                // the main thread.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                    showToast(getString(R.string.toast_failed_load_notifications))
                }
            }
        }
    }

    /**
     * Holds the full list and replaces it wholesale on every update.
     */
    inner class NotificationsAdapter :
    RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    private var notifications: List<NotificationItem> = emptyList()

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notification, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(notifications[position])
    }

    override fun getItemCount(): Int = notifications.size

    /**
     * Swaps the list reference and redraws every row, with no diffing.
     */
    fun updateNotifications(newList: List<NotificationItem>) {
        notifications = newList
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: android.widget.TextView = itemView.findViewById(R.id.tvTitle)
        private val tvMessage: android.widget.TextView = itemView.findViewById(R.id.tvMessage)
        private val tvTime: android.widget.TextView = itemView.findViewById(R.id.tvTime)
        private val unreadIndicator: View = itemView.findViewById(R.id.unreadIndicator)

        fun bind(item: NotificationItem) {
            // A null title shows the fixed text "Notification", while a null message or time shows
            // blank.
            tvTitle.text = item.title ?: "Notification"
            tvMessage.text = item.message ?: ""
            tvTime.text = item.createdAt ?: ""

            // The dot shows when isRead is false or null, and is hidden only when it is true.
            unreadIndicator.visibility = if (item.isRead != true) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }
}
}
