/*
 * Shows the wallet deposit history page. On creation it reads the stored mobile number and
 * requests up to 100 wallet history entries on the IO dispatcher. It then switches to the main
 * thread to handle the reply. A failed call or an unsuccessful reply shows a toast. Otherwise the
 * entries are narrowed to successful deposits and passed to the base page's renderer with
 * deposit-specific empty-state text and icon.
 */
package com.altatra.ui

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.altatra.R
import com.altatra.network.RetrofitClient
import com.altatra.network.Transaction
import com.altatra.network.WalletHistoryResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.update.PrefManager
import retrofit2.Response
import java.util.Locale

class AddFundsHistoryActivity : BasePageActivity() {

    private lateinit var prefManager: PrefManager

    override val drawerMenuId: Int = R.id.nav_wallet

    override val bottomMenuId: Int = R.id.bottom_wallet

    override fun pageTitleRes(): Int = R.string.funds_menu_deposit_history

    override fun initialBottomSelection(): Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        fetchHistory()
    }

    private fun fetchHistory() {
        // Without a stored mobile number no request is made and nothing is rendered.
        val mobile = prefManager.getMobile() ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletHistory(
                    mapOf(
                        "mobile" to mobile,
                        "limit" to 100
                    )
                )
                // Toasts and rendering touch views, so they run back on the main thread.
                withContext(Dispatchers.Main) {
                    handleHistory(response)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showToast("Network error while loading history")
                }
            }
        }
    }

    private fun handleHistory(response: Response<WalletHistoryResponse>) {
        val body = response.body()
        // Both an HTTP success and success == true in the body are required; a null body counts as
        // failure and falls back to the default message.
        if (!response.isSuccessful || body?.success != true) {
            showToast(body?.message ?: "Unable to load history")
            return
        }

        val deposits = filterDeposits(body.data?.items)
        renderTransactions(
            list = deposits,
            emptyTitle = getString(R.string.empty_state_deposit_title),
            emptySubtitle = getString(R.string.empty_state_deposit_subtitle),
            emptyIconRes = R.drawable.ic_nav_wallet
        )
    }

    private fun filterDeposits(source: List<Transaction>?): List<Transaction> {
        // Null or empty input yields an empty list, which the renderer receives along with the
        // empty-state text.
        if (source.isNullOrEmpty()) return emptyList()
        return source.filter { item ->
            val mode = item.mode?.lowercase(Locale.getDefault()) ?: ""
            val status = item.status?.lowercase(Locale.getDefault()) ?: ""
            mode == "deposit" && status == "success"
        }
    }
}
