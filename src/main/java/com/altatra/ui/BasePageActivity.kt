/*
 * Base activity for the app's pages that share one layout: a drawer, a toolbar with wallet balance
 * and notification badge, a bottom bar, pull-to-refresh and a transaction list. onCreate runs the
 * setup steps in a fixed order, and subclasses supply the title, the menu ids and optional hooks
 * for the toolbar, balance and refresh. Network calls run on the IO dispatcher inside
 * lifecycleScope and apply their results on Main, and any exception is silently dropped. User data
 * such as id, name and mobile comes from one shared-preferences file, which logout clears. The
 * isSettingUpBottomNav flag stops code-driven bottom-bar selections from navigating.
 */
package com.altatra.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.altatra.R
import com.altatra.network.RetrofitClient
import com.altatra.network.Transaction

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses must implement pageTitleRes, bottomMenuId and drawerMenuId; bottomMenuId is also the
 * item the bar returns to after the support sheet opens.
 */
abstract class BasePageActivity : BaseLocaleActivity() {

    lateinit var drawerLayout: DrawerLayout
    lateinit var navigationView: NestedScrollView
    lateinit var bottomNavigation: BottomNavigationView
    lateinit var toolbar: Toolbar
    lateinit var tvTitle: TextView
    lateinit var tvSubtitle: TextView
    lateinit var tvWalletBalance: TextView
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var rvTransactions: RecyclerView
    lateinit var emptyTransactionsContainer: View
    /**
     * Any layout returned here must contain views with every ID that initViews looks up, because
     * most of those fields are non-null lateinit properties.
     */
    open fun getPageLayoutId(): Int = R.layout.activity_page_template
    lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Nullable because it is looked up without the non-null typing the other views use.
     */
    var contentContainer: ViewGroup? = null

    private var headerName: TextView? = null
    private var headerMobile: TextView? = null
    private var headerInitials: TextView? = null
    /**
     * Public so renderBalance and subclasses can write the drawer's balance line; stays null if
     * the drawer header lacks the view.
     */
    var headerBalance: TextView? = null

    /**
     * Kept in a field so refreshDrawerIcon can reapply the colour each time the toggle or toolbar
     * redraws the icon.
     */
    private var drawerIconColor: Int = Color.WHITE

    /**
     * While true, the bottom-bar listener returns without animating or navigating, so code can
     * change the selection without triggering navigation.
     */
    private var isSettingUpBottomNav = false

    private lateinit var notificationContainer: View
    private lateinit var tvNotificationBadge: TextView

    /**
     * Both stay empty until fetchSettings succeeds, so shareApp and openChartsFromDrawer check for
     * blank values before using them.
     */
    var shareLink: String = ""
    var websiteUrl: String = ""

    abstract fun pageTitleRes(): Int
    abstract val bottomMenuId: Int
    abstract val drawerMenuId: Int

    open fun pageSubtitleRes(): Int? = null

    /**
     * Returning null leaves the bar's default selection unchanged.
     */
    open fun initialBottomSelection(): Int? = bottomMenuId

    /**
     * Called from setupToolbar after the drawer toggle exists and before syncState, so an override
     * can call applyDrawerIconColor and have it applied at once.
     */
    open fun configureToolbarForPage() {
        applyDrawerIconColor(ContextCompat.getColor(this, R.color.white))
    }

    /**
     * For example, "150.00" becomes "₹150.00" with no space, while renderBalance writes the drawer
     * header as "₹ 150.00".
     */
    open fun formatToolbarBalance(value: String): String = "₹" + value

    /**
     * Before setupToolbar has created the toggle, refreshDrawerIcon returns early, but the stored
     * colour is still used on the next refresh.
     */
    fun applyDrawerIconColor(color: Int) {
        drawerIconColor = color
        refreshDrawerIcon()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before initViews, because every findViewById depends on this layout.
        setContentView(getPageLayoutId())

        // Launched first but runs asynchronously, so shareLink and websiteUrl can still be empty
        // when the user first opens the drawer.
        fetchSettings()
        initViews()
        setupToolbar()
        setupNavigationDrawer()
        setupBottomNavigation()
        setupRefresh()

        NavDrawerSetup.applyHighlight(navigationView, drawerMenuId)

        // Setting selectedItemId fires the item-selected listener synchronously, so the flag is
        // raised around it to keep the initial selection from navigating.
        isSettingUpBottomNav = true
        initialBottomSelection()?.let { bottomNavigation.selectedItemId = it }
        isSettingUpBottomNav = false

        tvTitle.text = getString(pageTitleRes())
        // The let block evaluates to Unit, which is non-null, so the run branch that clears the
        // subtitle runs only when pageSubtitleRes returns null.
        pageSubtitleRes()?.let { tvSubtitle.text = getString(it) }
            ?: run { tvSubtitle.text = "" }

        animateBottomNavigation()
    }

    /**
     * Settings apply only when the HTTP call succeeds and the body reports success; websiteUrl is
     * trimmed, but shareLink is stored as received. On an exception both keep their previous
     * values.
     */
    private fun fetchSettings() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getSettings(emptyMap())
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        response.body()?.data?.let { data ->
                            shareLink = data.shareLink ?: ""
                            websiteUrl = data.website?.trim().orEmpty()
                        }
                    }
                }
            } catch (_: Exception) { }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the page, so the drawer, icon colour, balance and badge are
        // refreshed after visits to other screens.
        NavDrawerSetup.bindStaticUi(navigationView)
        refreshDrawerIcon()
        refreshBalance()
        fetchNotificationCount()
    }

    /**
     * A missing user id is sent as "0" and a missing last-seen id as 0; the badge changes only on
     * a successful response.
     */
    private fun fetchNotificationCount() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val prefs = getSharedPreferences("MayaBazaar_prefs", MODE_PRIVATE)
                val lastSeenId = prefs.getInt("last_seen_notification_id", 0)

                val response = RetrofitClient.apiService.getNotifications(
                    mapOf(
                        "user_id" to prefs.getInt("user_id", 0).toString(),
                        "last_seen_id" to lastSeenId.toString()
                    )
                )
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        val count = response.body()?.data?.unreadCount ?: 0
                        updateNotificationBadge(count)
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * For example, 150 shows "99+" and 7 shows "7"; zero or a negative count hides the badge.
     */
    fun updateNotificationBadge(count: Int) {
        if (count > 0) {
            tvNotificationBadge.visibility = View.VISIBLE
            tvNotificationBadge.text = if (count > 99) "99+" else count.toString()
        } else {
            tvNotificationBadge.visibility = View.GONE
        }
    }

    /**
     * Rules are checked in order: an open drawer only closes; the from_home extra goes home; the
     * wallet and bank pages go back to the wallet, except the wallet page itself, which goes home;
     * every other page goes home. super is never called, and navigateTo finishes this activity.
     */
    override fun onBackPressed() {
        when {
            drawerLayout.isDrawerOpen(GravityCompat.START) ->
                drawerLayout.closeDrawers()
            intent.getBooleanExtra("from_home", false) -> navigateTo(HomeActivity::class.java)
            drawerMenuId == R.id.nav_wallet || drawerMenuId == R.id.nav_bank -> {
                if (javaClass == WalletActivity::class.java) navigateTo(HomeActivity::class.java)
                else navigateTo(WalletActivity::class.java)
            }
            else -> navigateTo(HomeActivity::class.java)
        }
    }

    /**
     * The spinner stops right away without waiting for the balance request; subclasses can
     * override this to reload their own data.
     */
    open fun onPullToRefresh() {
        refreshBalance()
        swipeRefresh.isRefreshing = false
    }

    private fun initViews() {
        drawerLayout = findViewById(R.id.drawerLayout)
        navigationView = findViewById(R.id.navigationView)
        bottomNavigation = findViewById(R.id.bottomNavigation)
        toolbar = findViewById(R.id.toolbar)
        tvTitle = findViewById(R.id.tvTitle)
        tvSubtitle = findViewById(R.id.tvSubtitle)
        tvWalletBalance = findViewById(R.id.tvWalletBalance)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        rvTransactions = findViewById(R.id.rvTransactions)
        emptyTransactionsContainer = findViewById(R.id.emptyTransactionsContainer)
        contentContainer = findViewById(R.id.contentContainer)
        // The layout manager is set once here; renderTransactions only swaps adapters.
        rvTransactions.layoutManager = LinearLayoutManager(this)

        // Notifications shortcut with unread badge
        notificationContainer = findViewById(R.id.notificationContainer)
        tvNotificationBadge = findViewById(R.id.tvNotificationBadge)
        notificationContainer.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        // Static drawer content is bound before the header views are looked up and filled in from
        // preferences.
        NavDrawerSetup.bindStaticUi(navigationView)
        headerName = navigationView.findViewById(R.id.headerName)
        headerMobile = navigationView.findViewById(R.id.headerMobile)
        headerInitials = navigationView.findViewById(R.id.headerInitials)
        headerBalance = navigationView.findViewById(R.id.headerBalance)

        val prefs = getSharedPreferences("MayaBazaar_prefs", MODE_PRIVATE)
        // A name stored as an empty string is kept as empty, and then the initials fall back to
        // "U"; a name such as "alex" gives "A".
        val name = prefs.getString("user_name", null) ?: "User"
        headerName?.text = name
        headerMobile?.text = prefs.getString("user_mobile", null) ?: ""
        headerInitials?.text = name.firstOrNull()?.uppercase() ?: "U"
        // Placeholder until refreshBalance gets a response.
        headerBalance?.text = "₹ 0.00"
    }

    private fun setupToolbar() {
        toolbar.title = getString(pageTitleRes())

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The app name string serves as both the open and the close description for accessibility.
        drawerToggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.app_name, R.string.app_name
        )
        drawerLayout.addDrawerListener(drawerToggle)
        // Reapplies the custom colour each time the drawer closes.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) { refreshDrawerIcon() }
        })

        configureToolbarForPage()
        drawerToggle.syncState()
        refreshDrawerIcon()
        // Posted so the icon is painted once more after the first layout pass, after syncState has
        // run.
        toolbar.post { refreshDrawerIcon() }
    }

    /**
     * The guard allows calls from applyDrawerIconColor or onResume before setupToolbar has built
     * the toggle; alpha is forced to fully opaque each time.
     */
    private fun refreshDrawerIcon() {
        if (!::drawerToggle.isInitialized) return
        val drawable = drawerToggle.drawerArrowDrawable
        drawable.color = drawerIconColor
        drawable.alpha = 255
        toolbar.navigationIcon = drawable
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(drawable)
        }
    }

    private fun setupNavigationDrawer() {
        // Logout is handled here before handleNavigation, which also has a logout branch.
        NavDrawerSetup.wireClicks(navigationView, drawerLayout) { itemId ->
            if (itemId == R.id.nav_logout) performLogout() else handleNavigation(itemId)
        }
    }

    private fun setupBottomNavigation() {
        // The listener always returns true, so the tapped item is shown as selected even while the
        // flag suppresses navigation.
        bottomNavigation.setOnItemSelectedListener { item ->
            // Ignore selections made programmatically while syncing the bar
            if (!isSettingUpBottomNav) {
                animateNavItem(item.itemId)
                handleNavigation(item.itemId)
            }
            true
        }
    }

    private fun setupRefresh() {
        swipeRefresh.setOnRefreshListener { onPullToRefresh() }
    }

    private fun showGetSupportBottomSheet() {
        GetSupportBottomSheet.show(this)
        // After the sheet opens, the bar goes back to this page's item so the chat tab never stays
        // selected. It is posted, since the bar checks the tapped item only after this listener
        // returns; the flag makes the listener skip the reselection.
        isSettingUpBottomNav = true
        bottomNavigation.post { bottomNavigation.selectedItemId = bottomMenuId; isSettingUpBottomNav = false }
    }

    /**
     * Posted so the bar's menu children exist; each item starts invisible and 60 px lower, then
     * fades in and slides up over 400 ms. The check for finishing or destroyed skips the work if
     * the page closed before the post ran.
     */
    private fun animateBottomNavigation() {
        bottomNavigation.alpha = 1f
        bottomNavigation.post {
            if (isFinishing || isDestroyed) return@post
            // The bar's first child is expected to be its menu view; if it is not a ViewGroup, no
            // animation runs.
            val menuView = bottomNavigation.getChildAt(0) as? ViewGroup ?: return@post
            for (i in 0 until menuView.childCount) {
                val item = menuView.getChildAt(i)
                item.alpha = 0f
                item.translationY = 60f
                item.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(400L)
                    .setInterpolator(DecelerateInterpolator(1.5f))
                    .start()
            }
        }
    }

    /**
     * Finds the menu child whose id matches the selected item, shrinks it to 92% over 80 ms and
     * then restores it over 120 ms, and stops after the first match.
     */
    private fun animateNavItem(itemId: Int) {
        val menuView = bottomNavigation.getChildAt(0) as? ViewGroup ?: return
        for (i in 0 until menuView.childCount) {
            val item = menuView.getChildAt(i)
            if (item.id == itemId) {
                item.animate()
                    .scaleX(0.92f).scaleY(0.92f)
                    .setDuration(80L)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction {
                        item.animate()
                            .scaleX(1f).scaleY(1f)
                            .setDuration(120L)
                            .setInterpolator(DecelerateInterpolator())
                            .start()
                    }
                    .start()
                break
            }
        }
    }

    /**
     * Drawer and bottom-bar ids that lead to the same screen share one branch; chat, share,
     * YouTube, charts and logout perform an action and return without navigating, and unknown ids
     * do nothing.
     */
    private fun handleNavigation(itemId: Int) {
        val targetActivity = when (itemId) {
            R.id.nav_home, R.id.bottom_home -> HomeActivity::class.java
            R.id.bottom_chat -> { showGetSupportBottomSheet(); return }
            R.id.nav_wallet, R.id.bottom_wallet -> WalletActivity::class.java
            R.id.nav_passbook, R.id.bottom_passbook -> PassbookActivity::class.java
            R.id.bottom_winning, R.id.nav_winning -> WinningActivity::class.java
            R.id.nav_bank -> BankDetailsActivity::class.java
            R.id.nav_notice -> NoticeBoardActivity::class.java
            R.id.nav_change_password -> ChangePasswordActivity::class.java
            R.id.nav_profile, R.id.nav_settings -> ProfileActivity::class.java
            R.id.nav_game_rate -> GameRatesActivity::class.java
            R.id.nav_share -> { shareApp(); return }
            R.id.nav_youtube -> { openYoutubeTutorial(); return }
            R.id.nav_language -> LanguageSelectActivity::class.java
            R.id.nav_charts -> {
                openChartsFromDrawer()
                return
            }
            R.id.nav_logout -> { performLogout(); return }
            else -> return
        }
        navigateTo(targetActivity)
    }

    /**
     * Choosing the current page does nothing; otherwise the new page starts and this one finishes,
     * so pages replace each other rather than stacking.
     */
    private fun navigateTo(target: Class<*>) {
        if (javaClass == target) return
        startActivity(Intent(this, target))
        finish()
    }

    /**
     * A blank link, which is the state before fetchSettings succeeds, shows a toast instead of
     * opening the chooser; any exception while starting the chooser shows a second toast.
     */
    private fun shareApp() {
        if (shareLink.isBlank()) {
            showToast(getString(R.string.toast_share_unavailable))
            return
        }
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "Lucky Arena - Play & Win!")
            intent.putExtra(Intent.EXTRA_TEXT,
                "Hey! Join Lucky Arena and start winning today! " +
                        "Download now: $shareLink")
            startActivity(Intent.createChooser(intent, "Share via"))
        } catch (e: Exception) {
            showToast(getString(R.string.toast_could_not_share))
        }
    }

    /** Opens [websiteUrl], or the cached website setting when it is blank. */
    private fun openChartsFromDrawer() {
        // The cached setting from a separate preferences file is used only when websiteUrl is
        // blank, and the result is trimmed in both cases.
        val raw = websiteUrl.ifBlank {
            getSharedPreferences("app_settings_prefs", MODE_PRIVATE)
                .getString("website", "")
                .orEmpty()
        }.trim()
        if (raw.isBlank()) {
            showToast(getString(R.string.toast_open_charts_hint))
            return
        }
        try {
            // Uri.parse does not check the text, so an unusable value surfaces as an exception
            // when the activity starts, which shows the toast.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(raw)))
        } catch (_: Exception) {
            showToast(getString(R.string.toast_could_not_open_charts))
        }
    }

    private fun openYoutubeTutorial() {
        // The URL comes from a string resource, so it can change per locale.
        val url = getString(R.string.drawer_youtube_default_url)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            showToast(getString(R.string.toast_could_not_open_youtube))
        }
    }

    private fun performLogout() {
        // Clears every key in the user preferences, including the user id, mobile and last-seen
        // notification id.
        getSharedPreferences("MayaBazaar_prefs", MODE_PRIVATE).edit().clear().apply()
        val intent = Intent(this, LoginActivity::class.java).apply {
            // NEW_TASK together with CLEAR_TASK removes all existing activities, so Back from the
            // login screen cannot reach a logged-in page.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun refreshBalance() {
        val prefs = getSharedPreferences("MayaBazaar_prefs", MODE_PRIVATE)
        // No stored mobile means no request is made and the balance keeps its current text.
        val mobile = prefs.getString("user_mobile", null) ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        renderBalance(response.body()?.data?.balance)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * A null balance shows as "0"; for example " 250.5 " becomes "₹250.5" in the toolbar via
     * formatToolbarBalance and "₹ 250.5" in the drawer header.
     */
    open fun renderBalance(balance: String?) {
        val value = (balance ?: "0").trim()
        tvWalletBalance.text = formatToolbarBalance(value)
        headerBalance?.text = "₹ $value"
    }

    fun renderTransactions(
        list: List<Transaction>?,
        emptyTitle: CharSequence = getString(R.string.empty_state_title_default),
        emptySubtitle: CharSequence = getString(R.string.empty_state_subtitle_default),
        emptyIconRes: Int = R.drawable.ic_empty_transactions
    ) {
        // A null or empty list shows the empty state and hides the list; otherwise a new adapter
        // is created on every call.
        if (list.isNullOrEmpty()) {
            showEmptyState(emptyTitle, emptySubtitle, emptyIconRes)
            rvTransactions.visibility = View.GONE
        } else {
            hideEmptyState()
            rvTransactions.visibility = View.VISIBLE
            rvTransactions.adapter = TransactionsAdapter(list)
        }
    }

    /**
     * The container is configured first, so it never appears with stale text or icon.
     */
    fun showEmptyState(
        title: CharSequence = getString(R.string.empty_state_title_default),
        subtitle: CharSequence = getString(R.string.empty_state_subtitle_default),
        iconRes: Int = R.drawable.ic_empty_transactions
    ) {
        EmptyStateHelper.configure(emptyTransactionsContainer, title, subtitle, iconRes)
        EmptyStateHelper.show(emptyTransactionsContainer)
    }

    fun hideEmptyState() { EmptyStateHelper.hide(emptyTransactionsContainer) }
    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * An inner class, so each adapter holds a reference to this activity; it shows one row per
     * item in the given list.
     */
    inner class TransactionsAdapter(
        private val items: List<Transaction>
    ) : RecyclerView.Adapter<TransactionsAdapter.TransactionViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_transaction, parent, false)
            return TransactionViewHolder(view)
        }

        override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) =
            holder.bind(items[position])

        override fun getItemCount(): Int = items.size

        inner class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView = itemView.findViewById(R.id.tvTxnTitle)
            private val subtitle: TextView = itemView.findViewById(R.id.tvTxnSubtitle)
            private val date: TextView = itemView.findViewById(R.id.tvTxnDate)
            private val amount: TextView = itemView.findViewById(R.id.tvTxnAmount)
            private val status: TextView = itemView.findViewById(R.id.tvTxnStatus)
            private val icon: ImageView = itemView.findViewById(R.id.ivTxnIcon)
            /**
             * The icon's parent view carries the coloured background and is assumed to be a View.
             */
            private val iconBg: View = icon.parent as View

            fun bind(tx: Transaction) {
                // Type, mode and status are lowercased so the later substring checks ignore case,
                // and null becomes an empty string.
                val type = tx.type?.lowercase() ?: ""
                val mode = tx.mode?.lowercase() ?: ""
                val status = tx.status?.trim()?.lowercase() ?: ""
                val amount = tx.amount ?: "0"

                // A row counts as incoming when the type mentions received or deposit, or the mode
                // mentions deposit or winning; for example type "Received" with no mode is
                // incoming.
                val isAdd = type.contains("received") || type.contains("deposit") ||
                        mode.contains("deposit") || mode.contains("winning")
                val isWithdraw = mode.contains("withdraw")

                // Mode checks come before type checks, so mode "deposit" with type "paid" is
                // titled as a deposit. A type containing neither "received" nor "paid" is shown
                // capitalised, for example "bonus" becomes "Bonus", and a null type falls to the
                // generic title.
                val txnTitle = when {
                    mode.contains("deposit") -> itemView.context.getString(R.string.txn_deposit)
                    mode.contains("withdraw") -> itemView.context.getString(R.string.txn_withdrawal)
                    mode.contains("winning") -> itemView.context.getString(R.string.txn_winning)
                    type.contains("received") -> itemView.context.getString(R.string.txn_received)
                    !type.contains("paid") -> tx.type?.replaceFirstChar { it.uppercase() } ?: itemView.context.getString(R.string.txn_generic)
                    else -> itemView.context.getString(R.string.txn_paid)
                }
                title.text = txnTitle

                var remarkText = tx.remark ?: ""
                // Remarks longer than 40 characters are cut to 40 characters plus "...", and an
                // empty remark shows the fund label.
                if (remarkText.length > 40) remarkText = remarkText.take(40) + "..."
                else if (remarkText.isEmpty()) remarkText = itemView.context.getString(R.string.txn_fund)
                subtitle.text = remarkText


                val date = tx.date ?: ""
                val time = tx.time ?: ""
                this.date.text = formatDateTime(date, time)

                // The sign, colour and icon follow isAdd, and the icon background set here can be
                // replaced by the status block below.
                if (isAdd) {
                    this.amount.text = "+₹$amount"
                    this.amount.setTextColor(Color.parseColor("#10B981"))
                    iconBg.setBackgroundResource(R.drawable.txn_icon_bg_green)
                    icon.setImageResource(R.drawable.ic_depo)
                } else {
                    this.amount.text = "-₹$amount"
                    this.amount.setTextColor(Color.parseColor("#EF4444"))
                    iconBg.setBackgroundResource(R.drawable.txn_icon_bg_red)
                    icon.setImageResource(R.drawable.ic_withdrawicon)
                }

                // Only "success" and "pending" are matched exactly; any other status, including an
                // empty one, is shown as rejected with red.
                when (status) {
                    "success" -> {
                        this.status.text = itemView.context.getString(R.string.txn_success)
                        this.status.setBackgroundResource(R.drawable.status_badge_success)
                        iconBg.setBackgroundResource(R.drawable.txn_icon_bg_green)
                    }
                    "pending" -> {
                        this.status.text = itemView.context.getString(R.string.txn_pending)
                        this.status.setBackgroundResource(R.drawable.status_badge_pending)
                        iconBg.setBackgroundResource(R.drawable.txn_icon_bg_orange)
                    }
                    else -> {
                        this.status.text = itemView.context.getString(R.string.txn_rejected)
                        this.status.setBackgroundResource(R.drawable.status_badge_failed)
                        iconBg.setBackgroundResource(R.drawable.txn_icon_bg_red)
                    }
                }
            }

            /**
             * Expects dates as year-month-day and times as hour:minute[:second]; for example a
             * month part "03" and day part "05" become "Mar 5" with the year kept as written, and
             * "14:07" becomes "2:07 PM". Any other shape, or a non-numeric part, falls back to
             * "date • time".
             */
            private fun formatDateTime(date: String, time: String): String {
                return try {
                    val dateParts = date.split("-")
                    if (dateParts.size == 3) {
                        val months = arrayOf("Jan","Feb","Mar","Apr","May","Jun",
                            "Jul","Aug","Sep","Oct","Nov","Dec")
                        // A month number outside 1 to 12, such as "13", is shown as written
                        // instead of a name.
                        val monthName = months.getOrElse(dateParts[1].toInt() - 1) { dateParts[1] }
                        var formattedTime = time
                        val timeParts = time.split(":")
                        if (timeParts.size >= 2) {
                            var hour = timeParts[0].toInt()
                            val minute = timeParts[1]
                            val ampm = if (hour >= 12) "PM" else "AM"
                            // Converts 24-hour to 12-hour time: 13 to 23 lose 12, and 0 becomes 12
                            // AM, so "00:30" becomes "12:30 AM".
                            if (hour > 12) hour -= 12 else if (hour == 0) hour = 12
                            formattedTime = "$hour:$minute $ampm"
                        }
                        "$monthName ${dateParts[2].toInt()}, ${dateParts[0]} • $formattedTime"
                    } else "$date • $time"
                } catch (e: Exception) { "$date • $time" }
            }
        }
    }
}
