/*
 * Shows a wallet page of five action cards inside a shared page template, animates them in with a
 * stagger, and opens a separate screen when a card is tapped. The balance is fetched from the
 * network on create and again on every resume. setupWalletUI inflates and hides the cards, then a
 * short coroutine calls animateCards, which schedules one animation per card through
 * postDelayedSafe. The isNavigating flag blocks repeat taps until a launch fails or the page
 * resumes. The card coroutine and every delayed runnable are tracked so onDestroy can cancel them.
 */
package com.altatra.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.update.PrefManager
import com.altatra.R
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WalletActivity : BasePageActivity() {

    private lateinit var cardAddFunds: CardView
    private lateinit var cardWithdrawFunds: CardView
    private lateinit var cardAddHistory: CardView
    private lateinit var cardWithdrawHistory: CardView
    private lateinit var cardBankDetails: CardView
    private lateinit var prefManager: PrefManager

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds each runnable posted through postDelayedSafe until it runs, so onDestroy can remove
     * the ones still queued.
     */
    private val pendingRunnables = mutableListOf<Runnable>()
    private var cardAnimJob: Job? = null

    /**
     * Set by the first card tap and cleared only in onResume or when startActivity throws, so a
     * second tap during the click delay cannot open a second screen.
     */
    private var isNavigating = false

    override fun getPageLayoutId(): Int = R.layout.activity_page_template_wallet
    override val drawerMenuId: Int = R.id.nav_wallet
    override val bottomMenuId: Int = R.id.bottom_wallet
    override fun pageTitleRes(): Int = R.string.toolbar_manage_funds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefManager = PrefManager(this)

        setupWalletUI()
        fetchBalance()
        hideHistory()
    }

    override fun onResume() {
        super.onResume()
        isNavigating = false
        fetchBalance()
    }

    private fun setupWalletUI() {
        // Without a content container setup stops here, the lateinit card fields stay unset and no
        // animation job is started.
        val container = contentContainer ?: return

        // Clears whatever the template placed in the container so only the wallet actions view is
        // shown.
        container.removeAllViews()

        val walletView = LayoutInflater.from(this)
            .inflate(R.layout.view_wallet_actions, container, false)

        container.addView(walletView)

        cardAddFunds = walletView.findViewById(R.id.cardAddFunds)
        cardWithdrawFunds = walletView.findViewById(R.id.cardWithdrawFunds)
        cardAddHistory = walletView.findViewById(R.id.cardAddHistory)
        cardWithdrawHistory = walletView.findViewById(R.id.cardWithdrawHistory)
        cardBankDetails = walletView.findViewById(R.id.cardBankDetails)

        // These start values equal the from-values in animateCardIn, so cards stay invisible until
        // their own animation begins and do not jump when it does.
        listOf(
            cardAddFunds,
            cardWithdrawFunds,
            cardBankDetails,
            cardAddHistory,
            cardWithdrawHistory
        ).forEach { card ->
            card.alpha = 0f
            card.scaleX = 0.8f
            card.scaleY = 0.8f
            card.translationY = 40f
        }

        // Waits 150 ms before the staggered entry; the job is kept so onDestroy can cancel it if
        // the page closes first.
        cardAnimJob = lifecycleScope.launch {
            delay(150)
            if (isFinishing || isDestroyed) return@launch

            animateCards()
        }

        cardAddFunds.setOnClickListener {
            openPageWithAnimation(it, AddFundsActivity::class.java)
        }

        cardAddHistory.setOnClickListener {
            openPageWithAnimation(it, AddFundsHistoryActivity::class.java)
        }

        cardWithdrawFunds.setOnClickListener {
            openPageWithAnimation(it, WithdrawFundsActivity::class.java)
        }

        cardWithdrawHistory.setOnClickListener {
            openPageWithAnimation(it, WithdrawHistoryActivity::class.java)
        }

        cardBankDetails.setOnClickListener {
            openPageWithAnimation(it, BankDetailsActivity::class.java)
        }
    }

    private fun animateCards() {
        val cards = listOf(
            cardAddFunds,
            cardWithdrawFunds,
            cardBankDetails,
            cardAddHistory,
            cardWithdrawHistory
        )

        cards.forEachIndexed { index, card ->
            postDelayedSafe(index * 80L) {
                animateCardIn(card)
            }
        }
    }

    private fun animateCardIn(view: View) {
        val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1f)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1f)
        val translateY = ObjectAnimator.ofFloat(view, "translationY", 40f, 0f)

        AnimatorSet().apply {
            playTogether(fadeIn, scaleX, scaleY, translateY)
            duration = 350L
            // A tension of 1.2 lets scale and position pass their end values slightly before
            // settling.
            interpolator = OvershootInterpolator(1.2f)
            start()
        }
    }

    private fun openPageWithAnimation(clickedView: View, targetClass: Class<*>) {
        if (isNavigating || isFinishing || isDestroyed) return
        isNavigating = true

        animateClick(clickedView)

        // The 100 ms press-down has finished and the release is half played when the next screen
        // is launched at 150 ms.
        postDelayedSafe(150L) {
            if (isFinishing || isDestroyed) return@postDelayedSafe

            try {
                startActivity(Intent(this, targetClass))
            } catch (e: Exception) {
                // Clearing the flag lets the user tap again after a failed launch; a successful
                // launch leaves it set until onResume.
                isNavigating = false
                showToast("Could not open screen. Please try again.")
                Log.e("WalletActivity", "Navigation failed: ${targetClass.simpleName}", e)
            }
        }
    }

    private fun animateClick(view: View) {
        val scaleDown1 = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.95f)
        val scaleDown2 = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.95f)
        val scaleUp1 = ObjectAnimator.ofFloat(view, "scaleX", 0.95f, 1f)
        val scaleUp2 = ObjectAnimator.ofFloat(view, "scaleY", 0.95f, 1f)

        scaleDown1.duration = 100L
        scaleDown2.duration = 100L
        scaleUp1.duration = 100L
        scaleUp2.duration = 100L

        scaleUp1.interpolator = OvershootInterpolator(2f)
        scaleUp2.interpolator = OvershootInterpolator(2f)

        val downSet = AnimatorSet().apply {
            playTogether(scaleDown1, scaleDown2)
        }

        val upSet = AnimatorSet().apply {
            playTogether(scaleUp1, scaleUp2)
        }

        AnimatorSet().apply {
            // Press-down then release, 200 ms in all, with the release overshooting past full
            // size.
            playSequentially(downSet, upSet)
            start()
        }
    }

    private fun fetchBalance() {
        // With no stored mobile number no request is made and the shown balance is left unchanged.
        val mobile = prefManager.mobile ?: return

        // The request runs on the IO dispatcher and every result is switched back to Main before
        // any UI update or toast.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(
                    mapOf("mobile" to mobile)
                )

                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A reply with a false or missing success flag shows the server message,
                        // or a fallback text when none is given.
                        if (body?.success == true) {
                            renderBalance(body.data?.balance)
                        } else {
                            showToast(body?.message ?: "Could not fetch wallet")
                        }
                    } else {
                        showToast("Wallet fetch failed: ${response.code()}")
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showToast("Network error while fetching wallet balance")
                }
            }
        }
    }

    private fun hideHistory() {
        hideEmptyState()
        // Keeps the transaction list hidden so this page shows only the action cards.
        rvTransactions.visibility = View.GONE
    }

    // Runs block on the main thread after a delay; tracked so onDestroy can cancel it.
    private fun postDelayedSafe(delayMillis: Long, block: () -> Unit) {
        // The lateinit local lets the runnable refer to itself, so it can drop itself from
        // pendingRunnables when it runs.
        lateinit var runnableRef: Runnable

        runnableRef = Runnable {
            pendingRunnables.remove(runnableRef)

            if (!isFinishing && !isDestroyed) {
                block()
            }
        }

        pendingRunnables.add(runnableRef)
        mainHandler.postDelayed(runnableRef, delayMillis)
    }

    override fun onDestroy() {
        cardAnimJob?.cancel()
        cardAnimJob = null

        // Removes queued runnables before the base teardown so no staggered animation or delayed
        // navigation fires on a destroyed page.
        pendingRunnables.forEach { mainHandler.removeCallbacks(it) }
        pendingRunnables.clear()

        super.onDestroy()
    }

    override fun formatToolbarBalance(value: String): String {
        // Returns the balance text with surrounding whitespace trimmed and nothing added.
        return value.trim()
    }

    /**
     * Gives this page a white toolbar background with the primary color on the title and drawer
     * icon.
     */
    override fun configureToolbarForPage() {
        (toolbar.parent as? View)
            ?.setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.primary))

        applyDrawerIconColor(
            ContextCompat.getColor(this, R.color.primary)
        )
    }
}
