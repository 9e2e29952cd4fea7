/*
 * Shows a notice board page inside the content container supplied by BasePageActivity. setupUI
 * inflates the layout and binds the views, and fetchNoticeBoard then loads the notice text over
 * the network, switching between a spinner, the notice card and an empty view. The request runs on
 * the IO dispatcher, and every view change goes back to Main. setupUI must run before any fetch,
 * because the fetch touches the lateinit views. Both onCreate and pull-to-refresh start a fresh
 * fetch.
 */
package com.altatra.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.altatra.R
import com.altatra.network.RetrofitClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoticeBoardActivity : BasePageActivity() {

    override val drawerMenuId: Int = R.id.nav_notice
    override val bottomMenuId: Int = R.id.bottom_home

    private lateinit var tvNoticeContent: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: LinearLayout
    private lateinit var noticeCard: View

    override fun pageTitleRes(): Int = R.string.nav_notice

    /**
     * Resets to the loading state first, so a refresh hides the previous notice or empty view
     * while the request is in flight.
     */
    private fun fetchNoticeBoard() {
        progressBar.visibility = View.VISIBLE
        noticeCard.visibility = View.GONE
        emptyView.visibility = View.GONE
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getContact(emptyMap())
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    val body = response.body()
                    // A failed HTTP status, a null body or a success flag that is not true all
                    // show the empty view, and the notice card stays hidden from the reset above.
                    if (response.isSuccessful && body?.success == true) {
                        // A null data or noticeBoard becomes "", which counts as blank and leads
                        // to the empty view.
                        val noticeText = body.data?.noticeBoard ?: ""
                        if (noticeText.isNotBlank()) {
                            // FROM_HTML_MODE_COMPACT exists only from API 24, so older devices use
                            // the deprecated one-argument overload.
                            val spanned = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                                android.text.Html.fromHtml(noticeText, android.text.Html.FROM_HTML_MODE_COMPACT)
                            else @Suppress("DEPRECATION") android.text.Html.fromHtml(noticeText)
                            tvNoticeContent.text = spanned
                            tvNoticeContent.visibility = View.VISIBLE
                            noticeCard.visibility = View.VISIBLE
                            emptyView.visibility = View.GONE
                        } else {
                            noticeCard.visibility = View.GONE
                            emptyView.visibility = View.VISIBLE
                        }
                    } else {
                        emptyView.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                // Any exception, such as a network failure, hides the spinner, shows the empty
                // view and raises a toast.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                    showToast(getString(R.string.toast_failed_load_notice))
                }
            }
        }
    }

    private fun setupUI() {
        val container = contentContainer ?: return
        // Clears whatever the container held before this page is added, and attachToRoot is false
        // so addView performs the single attach.
        container.removeAllViews()
        val pageView = LayoutInflater.from(this).inflate(R.layout.activity_notice_board, container, false)
        container.addView(pageView)
        tvNoticeContent = pageView.findViewById(R.id.tvNoticeContent)
        progressBar = pageView.findViewById(R.id.progressBar)
        emptyView = pageView.findViewById(R.id.emptyView)
        noticeCard = pageView.findViewById(R.id.noticeCard)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUI()
        fetchNoticeBoard()
    }

    override fun onPullToRefresh() {
        // Runs the base refresh handling first and then reloads the notice.
        super.onPullToRefresh()
        fetchNoticeBoard()
    }
}
