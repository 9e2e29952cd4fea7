/*
 * Lists bid and winning entries from the wallet history inside the base page. It asks for up to
 * 100 entries and adds market_type when the intent carries a non-blank one. On success it keeps
 * only the entries whose mode is bid or winning and renders them; all other modes are dropped on
 * the client. A pull refresh repeats the same request with the same body, since the body is built
 * from the same intent each time.
 */
package com.altatra.ui

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.update.PrefManager
import com.altatra.R
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The user's bids and wins from getWalletHistory, newest first. Opened with extra_market_type
 * (Gali Disawar sends "galidesawar"), the server keeps only those of that market type.
 */
class WinningActivity : BasePageActivity() {

    private lateinit var prefManager: PrefManager

    override val drawerMenuId: Int = R.id.nav_winning
    override val bottomMenuId: Int = R.id.bottom_winning
    override fun pageTitleRes(): Int = R.string.tab_winning

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        fetchHistory()
    }

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        fetchHistory()
    }

    private fun fetchHistory() {
        val mobile = prefManager.getMobile() ?: return
        // The limit applies before the mode filter, so fewer than 100 rows may show even when more
        // bids exist.
        val body = mutableMapOf<String, Any>("mobile" to mobile, "limit" to 100)
        intent.getStringExtra("extra_market_type")?.takeIf { it.isNotBlank() }?.let { body["market_type"] = it }

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletHistory(body)
                withContext(Dispatchers.Main) {
                    val result = response.body()
                    // A reply whose success is false or missing counts as a failure and shows the
                    // server's message, if there is one.
                    if (response.isSuccessful && result?.success == true) {
                        renderTransactions(
                            list = result.data?.items.orEmpty().filter {
                                // Lower-casing in the device locale lets "BID" and "Winning"
                                // match. A null mode is dropped.
                                val mode = it.mode?.lowercase(Locale.getDefault())
                                mode == "bid" || mode == "winning"
                            },
                            emptyTitle = getString(R.string.lbl_funds_empty_bids_title),
                            emptySubtitle = getString(R.string.lbl_funds_empty_bids_subtitle),
                            emptyIconRes = R.drawable.ic_nav_my_bids
                        )
                    } else {
                        showToast(result?.message ?: getString(R.string.lbl_funds_history_failed))
                    }
                }
            } catch (e: Exception) {
                // Any exception only shows a toast, and the list keeps what it last showed.
                withContext(Dispatchers.Main) { showToast(getString(R.string.toast_network_error)) }
            }
        }
    }
}
