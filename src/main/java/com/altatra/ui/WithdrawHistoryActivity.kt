/*
 * Shows the signed-in user's withdrawals as a transaction list inside the base page. onCreate
 * fetches up to 100 wallet entries for the stored mobile on the IO dispatcher. handleHistory then
 * runs back on Main, checks the reply, keeps only entries whose mode is withdraw, and hands them
 * to renderTransactions with the withdrawal empty-state texts and icon.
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

/** The withdrawals from getWalletHistory, pending or settled, as AddFundsHistoryActivity shows deposits. */
class WithdrawHistoryActivity : BasePageActivity() {

    private lateinit var prefManager: PrefManager

    override val drawerMenuId: Int = R.id.nav_wallet

    override val bottomMenuId: Int = R.id.bottom_wallet

    override fun pageTitleRes(): Int = R.string.lbl_funds_withdraw_history

    override fun initialBottomSelection(): Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        fetchHistory()
    }

    private fun fetchHistory() {
        // With no stored mobile nothing is fetched.
        val mobile = prefManager.getMobile() ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Reply errors are handled in handleHistory; only thrown exceptions, such as a
                // network failure, reach the catch below.
                val response = RetrofitClient.apiService.getWalletHistory(
                    mapOf(
                        "mobile" to mobile,
                        "limit" to 100
                    )
                )
                withContext(Dispatchers.Main) {
                    handleHistory(response)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showToast(getString(R.string.toast_network_error))
                }
            }
        }
    }

    private fun handleHistory(response: Response<WalletHistoryResponse>) {
        val body = response.body()
        // An HTTP failure, or a body without success true, shows the server's message when present
        // and otherwise the failure string. No list is rendered in that case.
        if (!response.isSuccessful || body?.success != true) {
            showToast(body?.message ?: getString(R.string.lbl_funds_history_failed))
            return
        }

        renderTransactions(
            list = filterWithdrawals(body.data?.items),
            emptyTitle = getString(R.string.lbl_funds_empty_withdraw_title),
            emptySubtitle = getString(R.string.lbl_funds_empty_withdraw_subtitle),
            emptyIconRes = R.drawable.ic_withdrawicon
        )
    }

    /**
     * Lowercasing makes "Withdraw" and "WITHDRAW" match. Entries with a null mode or any other
     * mode are dropped, and a null list becomes an empty one.
     */
    private fun filterWithdrawals(source: List<Transaction>?): List<Transaction> =
        source.orEmpty().filter { it.mode?.lowercase(Locale.getDefault()) == "withdraw" }
}
