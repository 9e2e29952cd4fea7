/*
 * Drives the home screen: it builds the toolbar, navigation drawer and bottom tabs, shows the
 * user's name and wallet, and lists the backend's games in a RecyclerView with their latest
 * results. onCreate finds the views first and then starts the network loads. Each load runs on its
 * own IO coroutine and switches to the main thread to touch views, so games, results,
 * notifications, contact info, settings and wallet can finish in any order. Games and results meet
 * in GamesAdapter, which merges each game's own result with the shared resultsByName map keyed by
 * normalizeName. Drawer and tab choices open other screens, and back shows a custom exit dialog.
 */
package com.altatra.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.altatra.R
import com.altatra.network.Game
import com.altatra.network.ResultItem
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.update.PrefManager
import java.util.Locale

class HomeActivity : BaseLocaleActivity() {

    /**
     * Created in onCreate before anything reads the stored name, mobile or ids, so loadUserData
     * and every fetch depend on it being set first.
     */
    private lateinit var prefManager: PrefManager

    // Views
    private lateinit var drawerLayout: DrawerLayout
    /**
     * A NestedScrollView used as the drawer panel; NavDrawerSetup binds and highlights its items,
     * and updateDrawerBalance writes into its headerBalance view.
     */
    private lateinit var navigationView: NestedScrollView
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var toolbar: Toolbar
    private lateinit var tvWelcome: TextView
    private lateinit var tvMobile: TextView
    /**
     * Not private, so code outside this class can write the wallet figure into it.
     */
    lateinit var tvWalletBalance: TextView
    private lateinit var tvAnnouncement: TextView
    /**
     * Not private, like tvWalletBalance, so the pull-to-refresh view can be reached from outside
     * this class.
     */
    lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var btnMainStarline: View
    private lateinit var btnMainJackpot: View
    private lateinit var btnAddFunds: View
    private lateinit var walletUpiIcon: View
    private lateinit var btnHomeWhatsapp: View
    private lateinit var btnWithdraw: View
    private lateinit var rvGames: RecyclerView
    private lateinit var notificationContainer: View
    /**
     * Made visible by updateNotificationBadge only for a positive count.
     */
    private lateinit var tvNotificationBadge: TextView

    /**
     * Created in setupGamesRecyclerView, which must run before loadGames, because loadGames calls
     * updateGames on it at once.
     */
    lateinit var gamesAdapter: GamesAdapter
    /**
     * Sent as the market_type value in every games request; nothing in this class changes it.
     */
    private var currentMarketType: String = "Market"

    // Store results for quick lookup
    val resultsByName: MutableMap<String, ResultItem> = mutableMapOf()

    // Contact info
    var whatsappNumber: String = ""
    /**
     * openPhoneSupport tries phoneNumber, then whatsappNumber, then the default contact string;
     * openWhatsAppSupport uses whatsappNumber alone before the default.
     */
    var phoneNumber: String = ""
    var telegramLink: String = ""
    /**
     * Holds HTML; updateMarquee strips it to plain text before showing it.
     */
    var noticeBoardText: String = ""
    /**
     * shareApp refuses to share while this is blank.
     */
    var shareLink: String = ""

    // Block duplicate bottom-nav handling while re-selecting home (e.g. after chat intent).
    private var suppressBottomNavSelectionHandling = false

    /**
     * Order matters here. Views must be found before the toolbar, drawer and tabs are set up. The
     * bottom-nav listener is attached before bottom_home is selected. The adapter is created just
     * before loadGames fills it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResourceId())

        prefManager = PrefManager(this)

        initViews()
        setupToolbar()
        setupNavigationDrawer()
        setupBottomNavigation()
        NavDrawerSetup.applyHighlight(navigationView, R.id.nav_home)
        // Coming after setupBottomNavigation, this selection meets the listener, whose bottom_home
        // branch opens nothing.
        bottomNavigation.selectedItemId = R.id.bottom_home
        loadUserData()
        fetchWallet()
        fetchContactInfo()
        fetchSettings()
        setupClickListeners()
        setupRefresh()
        subscribeToFcmTopic()

        setupGamesRecyclerView()
        setupQuickMarketButtons()
        loadGames()

        fetchNotificationCount()
    }

    /**
     * Resolves the layout by name at runtime; getIdentifier returns 0 when no resource has that
     * name.
     */
    private fun getLayoutResourceId(): Int =
        resources.getIdentifier("activity_home", "layout", packageName)

    /**
     * Some views are looked up by name through getIdentifier and others through generated R.id
     * constants; all of them must exist in the home layout for the lateinit fields to be usable.
     */
    private fun initViews() {
        drawerLayout = findViewById(resources.getIdentifier("drawerLayout", "id", packageName))
        navigationView = findViewById(resources.getIdentifier("navigationView", "id", packageName))
        bottomNavigation = findViewById(resources.getIdentifier("bottomNavigation", "id", packageName))
        toolbar = findViewById(resources.getIdentifier("toolbar", "id", packageName))

        tvWelcome = findViewById(resources.getIdentifier("tvWelcome", "id", packageName))
        tvMobile = findViewById(resources.getIdentifier("tvMobile", "id", packageName))
        tvWalletBalance = findViewById(resources.getIdentifier("tvWalletBalance", "id", packageName))
        tvAnnouncement = findViewById(R.id.tvAnnouncement)
        swipeRefresh = findViewById(resources.getIdentifier("swipeRefreshHome", "id", packageName))

        btnMainStarline = findViewById(R.id.btnMainStarline)
        btnMainJackpot = findViewById(R.id.btnMainJackpot)
        btnAddFunds = findViewById(R.id.btnAddFunds)
        btnHomeWhatsapp = findViewById(R.id.btnHomeWhatsapp)
        btnWithdraw = findViewById(R.id.btnWithdraw)
        walletUpiIcon = findViewById(R.id.walletUpiIcon)
        rvGames = findViewById(resources.getIdentifier("rvGames", "id", packageName))

        notificationContainer = findViewById(R.id.notificationContainer)
        tvNotificationBadge = findViewById(R.id.tvNotificationBadge)

        // A marquee TextView only scrolls while it is selected, so it is selected here up front
        // and again in updateMarquee.
        tvAnnouncement.isSelected = true
        notificationContainer.visibility = View.VISIBLE
        notificationContainer.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        NavDrawerSetup.bindStaticUi(navigationView)
    }

    /**
     * Rebinds the drawer and reloads the badge and wallet each time the screen comes back to the
     * front. On first start these run right after the same calls in onCreate, so two requests of
     * each go out.
     */
    override fun onResume() {
        super.onResume()
        NavDrawerSetup.bindStaticUi(navigationView)
        fetchNotificationCount()
        fetchWallet()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The toggle opens the drawer from the toolbar icon, and syncState draws the hamburger to
        // match the drawer's current state. The app_name string is reused as both the open and the
        // close accessibility description.
        val toggle = androidx.appcompat.app.ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            resources.getIdentifier("app_name", "string", packageName),
            resources.getIdentifier("app_name", "string", packageName)
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        val hamburgerDrawable = toggle.drawerArrowDrawable
        // Forces the hamburger paint to opaque white, redrawing only when it is not already that
        // colour.
        if (hamburgerDrawable.paint.color != 0xFFFFFFFF.toInt()) {
            hamburgerDrawable.paint.color = 0xFFFFFFFF.toInt()
            hamburgerDrawable.invalidateSelf()
        }
    }

    private fun setupNavigationDrawer() {
        // NavDrawerSetup hands back the tapped item id. nav_home does nothing because this screen
        // is already home, and the listed screens open through navigateTo, which also finishes
        // this one.
        NavDrawerSetup.wireClicks(navigationView, drawerLayout) { itemId ->
            when (itemId) {
                R.id.nav_home -> {}
                R.id.nav_wallet -> navigateTo(WalletActivity::class.java)
                R.id.nav_game_rate -> navigateTo(GameRatesActivity::class.java)
                R.id.nav_notice -> navigateTo(NoticeBoardActivity::class.java)
                R.id.nav_charts -> openChartsFromDrawer()
                R.id.nav_bank -> navigateTo(BankDetailsActivity::class.java)
                R.id.nav_winning -> navigateTo(WinningActivity::class.java)
                R.id.nav_youtube -> openYoutubeTutorial()
                R.id.nav_settings -> navigateTo(ProfileActivity::class.java)
                R.id.nav_language -> navigateTo(LanguageSelectActivity::class.java)
                R.id.nav_change_password -> navigateTo(ChangePasswordActivity::class.java)
                R.id.nav_share -> shareApp()
                R.id.nav_logout -> performLogout()
            }
        }
    }

    /**
     * The charts address is the trimmed website value from the app_settings_prefs file; a missing
     * key or an all-space value shows a hint instead of opening anything.
     */
    private fun openChartsFromDrawer() {
        val prefs = getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)
        val charts = prefs.getString("website", "")?.trim().orEmpty()
        if (charts.isBlank()) {
            showToast(getString(R.string.toast_open_charts_hint))
            return
        }
        // startActivity throws when no installed app handles the address, and that becomes a toast
        // rather than a crash.
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(charts))
            )
        } catch (_: Exception) {
            showToast(getString(R.string.toast_could_not_open_charts))
        }
    }

    private fun setupBottomNavigation() {
        animateBottomNavigation()

        // While the flag is set, the listener reports success without animating or navigating, so
        // the programmatic reselect of home after the chat tab opens nothing.
        bottomNavigation.setOnItemSelectedListener { item ->
            if (suppressBottomNavSelectionHandling) return@setOnItemSelectedListener true
            animateNavItem(item.itemId)
            when (item.itemId) {
                // Returning true lets the tapped tab become selected; wallet, passbook and winning
                // also return true, even though navigateTo finishes this screen right after.
                R.id.bottom_home -> true
                R.id.bottom_chat -> {
                    openWhatsAppSupport()
                    suppressBottomNavSelectionHandling = true
                    bottomNavigation.selectedItemId = R.id.bottom_home
                    // The flag is cleared in a posted runnable, after the reselect event has been
                    // absorbed, so the next real tap is handled normally. Returning false keeps the
                    // tap from selecting chat, so chat never stays the selected tab.
                    bottomNavigation.post { suppressBottomNavSelectionHandling = false }
                    false
                }
                R.id.bottom_wallet -> {
                    navigateTo(WalletActivity::class.java)
                    true
                }
                R.id.bottom_passbook -> {
                    navigateTo(PassbookActivity::class.java)
                    true
                }
                R.id.bottom_winning -> {
                    navigateTo(WinningActivity::class.java)
                    true
                }
                else -> true
            }
        }
    }

    /**
     * Alpha is reset to fully visible, and the per-item animation is posted so it runs after
     * layout, when the menu view and its children exist.
     */
    private fun animateBottomNavigation() {
        bottomNavigation.alpha = 1f
        bottomNavigation.post { animateBottomNavigationItems() }
    }

    private fun animateBottomNavigationItems() {
        // The first child is taken as the menu view holding one child per tab; if it is not a
        // ViewGroup, nothing animates. Each child starts 60 px low and transparent, then rises
        // into place over 400 ms.
        val menuView = bottomNavigation.getChildAt(0) as? ViewGroup ?: return
        val childCount = menuView.childCount
        for (i in 0 until childCount) {
            val child = menuView.getChildAt(i)
            child.alpha = 0f
            child.translationY = 60f
            child.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(400)
                .setInterpolator(DecelerateInterpolator(1.5f))
                .start()
        }
    }

    /**
     * Only the child whose view id equals the menu item id is pressed: it shrinks to 92% in 80 ms,
     * then resetNavItemScale grows it back to full size in 120 ms. The loop stops at the first
     * match, and no match means no animation.
     */
    private fun animateNavItem(itemId: Int) {
        val menuView = bottomNavigation.getChildAt(0) as? ViewGroup ?: return
        val childCount = menuView.childCount
        for (i in 0 until childCount) {
            val child = menuView.getChildAt(i)
            if (child.id == itemId) {
                child.animate()
                    .scaleX(0.92f)
                    .scaleY(0.92f)
                    .setDuration(80)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction { resetNavItemScale(child) }
                    .start()
                break
            }
        }
    }

    private fun resetNavItemScale(view: View) {
        view.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(120)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * Falls back to the default contact string when no number is stored, then keeps digits only,
     * so "+1 (555) 010-2000" becomes "15550102000" for the wa.me link. A value with no digits at
     * all gives the unavailable toast.
     */
    private fun openWhatsAppSupport() {
        val contactNumber = whatsappNumber.ifBlank { getString(R.string.default_contact_phone) }

        try {
            val digitsOnly = contactNumber.replace(Regex("[^0-9]"), "")
            if (digitsOnly.isBlank()) {
                showToast(getString(R.string.support_whatsapp_unavailable))
                return
            }

            val message = "Hello, I need help with the app"
            val uri = "https://wa.me/$digitsOnly?text=$message"

            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            )
        } catch (e: Exception) {
            showToast("Could not open WhatsApp")
        }
    }

    private fun openWalletScreen() {
        startActivity(Intent(this, WalletActivity::class.java))
    }

    /**
     * Unlike the WhatsApp path, the plus sign survives the filter, so "+1 (555) 010-2000" fills
     * the dialer with "tel:+15550102000". ACTION_DIAL only fills the dialer; the user still places
     * the call.
     */
    private fun openPhoneSupport() {
        val support = phoneNumber.ifBlank { whatsappNumber.ifBlank { getString(R.string.default_contact_phone) } }
        try {
            val digitsOnly = support.replace(Regex("[^0-9+]"), "")
            if (digitsOnly.isBlank()) {
                showToast(getString(R.string.support_phone_unavailable))
                return
            }
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digitsOnly")))
        } catch (e: Exception) {
            showToast(getString(R.string.toast_could_not_open_dialer))
        }
    }

    private fun openTelegramSupport() {
        if (telegramLink.isBlank()) {
            showToast("Telegram support not available")
            return
        }

        try {
            val url = if (telegramLink.startsWith("http")) {
                telegramLink
            } else {
                "https://t.me/$telegramLink"
            }

            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            )
        } catch (e: Exception) {
            showToast("Could not open Telegram")
        }
    }

    /**
     * The address comes from a string resource rather than a server setting, so it changes only
     * with the app's resources.
     */
    private fun openYoutubeTutorial() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.drawer_youtube_default_url))
                )
            )
        } catch (_: Exception) {
            showToast(getString(R.string.toast_could_not_open_youtube))
        }
    }

    /**
     * Builds a plain-text share intent with the link appended to a fixed message, and always sends
     * it through a chooser so the user picks the target app each time.
     */
    private fun shareApp() {
        if (shareLink.isBlank()) {
            showToast(getString(R.string.toast_share_unavailable))
            return
        }
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Lucky Star - Play & Win!")
                putExtra(Intent.EXTRA_TEXT, "Hey! Join Lucky Star and start winning today! Download now: $shareLink")
            }
            startActivity(Intent.createChooser(intent, "Share via"))
        } catch (e: Exception) {
            showToast(getString(R.string.toast_could_not_share))
        }
    }

    /**
     * Starline and jackpot open their screens directly, while deposit and withdraw go through
     * wrappers that catch and log a failure to start the screen.
     */
    private fun setupClickListeners() {
        walletUpiIcon.setOnClickListener { openWalletScreen() }

        btnAddFunds.setOnClickListener { onAddFundsClick() }

        btnHomeWhatsapp.setOnClickListener { openWhatsAppSupport() }
        btnWithdraw.setOnClickListener { onWithdrawClick() }

        btnMainStarline.setOnClickListener {
            startActivity(Intent(this, StarlineActivity::class.java))
        }

        btnMainJackpot.setOnClickListener {
            startActivity(Intent(this, MainGaliDisawarActivity::class.java))
        }
    }

    /**
     * On failure the user sees a toast, and the exception is logged under the HomeActivity tag.
     */
    private fun onAddFundsClick() {
        try {
            startActivity(Intent(this, AddFundsActivity::class.java))
        } catch (e: Exception) {
            showToast("Could not open deposit screen. Please try again.")
            Log.e("HomeActivity", "Failed to open AddFundsActivity", e)
        }
    }

    /**
     * Same pattern as onAddFundsClick, for the withdraw screen.
     */
    private fun onWithdrawClick() {
        try {
            startActivity(Intent(this, WithdrawFundsActivity::class.java))
        } catch (e: Exception) {
            showToast("Could not open withdraw screen. Please try again.")
            Log.e("HomeActivity", "Failed to open WithdrawFundsActivity", e)
        }
    }

    private fun setupQuickMarketButtons() {}

    private fun setupRefresh() {
        swipeRefresh.setOnRefreshListener { onRefreshTriggered() }
    }

    /**
     * Wallet, games and results reload in parallel on separate coroutines, each starting at retry
     * count 0. Only the wallet call carries the completion action, so the indicator does not wait
     * for games or results.
     */
    private fun onRefreshTriggered() {
        // Stop the refresh indicator once the wallet has been reloaded
        fetchWallet(StopRefreshAction(this), 0)
        fetchGamesFromApi()
        fetchResults()
    }

    /**
     * Uses a vertical LinearLayoutManager; the adapter stays empty until updateGames is called.
     */
    private fun setupGamesRecyclerView() {
        gamesAdapter = GamesAdapter()
        rvGames.layoutManager = LinearLayoutManager(this)
        rvGames.adapter = gamesAdapter
    }

    /**
     * Does nothing when asked for this same class. Otherwise it starts the target and finishes
     * this activity, so Home leaves the back stack and pressing back on the target does not return
     * here.
     */
    private fun navigateTo(cls: Class<*>) {
        if (this::class.java == cls) return
        startActivity(Intent(this, cls))
        finish()
    }

    /**
     * A missing first name shows as User and a missing mobile as an empty line; the name goes
     * through the home_welcome_fmt format string.
     */
    private fun loadUserData() {
        val name = prefManager.getFirstName() ?: "User"
        val mobile = prefManager.getMobile() ?: ""
        tvWelcome.text = getString(R.string.home_welcome_fmt, name)
        tvMobile.text = mobile
    }

    /**
     * Without a stored mobile no request is made, but onDone is still invoked at once so a caller
     * waiting on it is not left hanging. Otherwise fetchWalletTask runs on an IO coroutine with
     * the given retry count, a limit of 3, this activity and the callback.
     */
    fun fetchWallet(onDone: (() -> Unit)? = null, retryCount: Int = 0) {
        val mobile = prefManager.getMobile() ?: return run { onDone?.invoke() }
        CoroutineScope(Dispatchers.IO).launch {
            fetchWalletTask(mobile, retryCount, 3, this@HomeActivity, onDone)
        }
    }

    /**
     * Parses the value as a number and formats it with US grouping and two decimals, so "1234.5"
     * gives "₹1,234.50". Text that does not parse, such as "abc", becomes "₹abc", and a value
     * already starting with the rupee sign comes back unchanged.
     */
    fun formatRupee(value: String): String {
        return try {
            String.format(Locale.US, "₹%,.2f", value.toDouble())
        } catch (e: Exception) {
            if (!value.startsWith("₹")) "₹$value" else value
        }
    }

    // Strips HTML markup and collapses whitespace for the marquee text
    private fun htmlToPlainText(html: String): String {
        // Blank input short-circuits to an empty string, which updateMarquee treats as nothing to
        // show.
        val trimmed = html.trim()
        if (trimmed.isEmpty()) return ""
        // The overload with flags exists from API 24; older releases only have the one-argument
        // form, hence the deprecation suppression.
        @Suppress("DEPRECATION")
        val spanned = if (Build.VERSION.SDK_INT >= 24) {
            Html.fromHtml(trimmed, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(trimmed)
        }
        // Html.fromHtml turns &nbsp; into U+00A0, which Java's \s does not match. Replacing it
        // first lets the collapse below catch it: "<p>Hello&nbsp;&nbsp; world</p>" becomes "Hello
        // world".
        val text = spanned.toString().replace('\u00a0', ' ')
        return text.replace(Regex("\\s+"), " ").trim()
    }

    // Lower-cased, whitespace-free key used to match results to games
    fun normalizeName(name: String?): String {
        // Lower-cases with the root locale so the key does not depend on the device language, then
        // removes all whitespace: " Game One " and "GAME ONE" both become "gameone", and null
        // gives an empty key. bind looks up resultsByName with this key, so entries match only
        // when they were stored under keys built the same way.
        return name?.lowercase(Locale.ROOT)?.trim()?.replace(Regex("\\s+"), "") ?: ""
    }

    // ==== Updates for the background fetch tasks ====
    fun updateDrawerBalance(balance: String) {
        // The header balance view lives in the drawer. A missing view is skipped by the safe call,
        // and any other failure while setting the text is swallowed.
        try {
            navigationView.findViewById<TextView>(R.id.headerBalance)?.text = "₹ $balance"
        } catch (_: Exception) { }
    }

    /**
     * When the notice has no visible text, the previous announcement stays on screen instead of
     * being blanked.
     */
    fun updateMarquee() {
        val text = htmlToPlainText(noticeBoardText)
        if (text.isNotEmpty()) {
            tvAnnouncement.text = text
            tvAnnouncement.isSelected = true
        }
    }

    /**
     * Zero or a negative count hides the badge. Above 99 the text is capped, so 150 shows "99+"
     * and 7 shows "7".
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
     * Subscribes to one fixed topic name each time this screen is created; the returned task is
     * not observed here, so its outcome is not checked.
     */
    private fun subscribeToFcmTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic("jordan")
    }

    /**
     * An open drawer is closed first; only with the drawer closed does back show the exit dialog,
     * so the default back handling never runs from this screen.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers()
        } else {
            showExitDialog()
        }
    }

    // ── Exit Dialog ───────────────────────────────────────────
    private fun showExitDialog() {
        // The dialog is built in code rather than from a layout: a rounded white card holding an
        // emoji, a title, a message and a two-button row, sized through the local dp helpers.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // dp converts to whole pixels for padding, margins and stroke widths, while dpF keeps
        // fractions for radii and elevation; at density 2.0, dp(28) is 56 px.
        val density = resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()
        fun dpF(v: Int) = v * density

        // Card
        val card = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(28), dp(28), dp(24))
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt()); cornerRadius = dpF(20); }
            elevation = dpF(12)
        }

        // Emoji
        val emoji = android.widget.TextView(this).apply {
            text = "👋"; textSize = 42f; gravity = android.view.Gravity.CENTER
            layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        card.addView(emoji)

        // Title
        val title = android.widget.TextView(this).apply {
            text = "Leaving so soon?"
            setTextColor(0xFF0F172A.toInt())
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) }
        }
        card.addView(title)

        // Message
        val msg = android.widget.TextView(this).apply {
            text = getString(R.string.exit_dialog_message_home)
            setTextColor(0xFF64748B.toInt())
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        }
        card.addView(msg)

        // Buttons row
        val row = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(24) }
        }

        // Stay button
        val stayBtn = android.widget.TextView(this).apply {
            text = "No, Stay"; setTextColor(0xFF1A4D44.toInt()); textSize = 15f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            setPadding(dp(0), dp(12), dp(0), dp(12))
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xFFE0F2EF.toInt()); cornerRadius = dpF(12);
                setStroke(dp(2), 0xFF1A4D44.toInt()) }
            // Width 0 with weight 1 on both buttons splits the row evenly between them.
            layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) }
            setOnClickListener {
                // Small bounce before closing the dialog
                dialog.window?.decorView?.animate()?.scaleX(1.03f)?.scaleY(1.03f)
                    ?.setDuration(100)
                    ?.withEndAction { dialog.window?.decorView?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(100)?.start() }
                    ?.start()
                dialog.dismiss()
            }
        }
        row.addView(stayBtn)

        // Exit button
        val exitBtn = android.widget.TextView(this).apply {
            text = "Yes, Exit"; setTextColor(0xFFFFFFFF.toInt()); textSize = 15f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            setPadding(dp(0), dp(12), dp(0), dp(12))
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xFFEF4444.toInt()); cornerRadius = dpF(12) }
            elevation = dpF(4)
            layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) }
            // finishAffinity closes this activity and the ones below it in the task that share its
            // affinity.
            setOnClickListener {
                dialog.dismiss()
                finishAffinity()
            }
        }
        row.addView(exitBtn)
        card.addView(row)

        dialog.setContentView(card)
        // Width is 85% of the screen, for example 918 px on a screen 1080 px wide; height follows
        // the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()

        // Animate in
        dialog.window?.decorView?.apply {
            // Starts shrunk and invisible, then grows to full size with a slight overshoot over
            // 280 ms. It runs after show, when the window and its decor view are in place.
            scaleX = 0.8f; scaleY = 0.8f; alpha = 0f
            animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(280)
                .setInterpolator(android.view.animation.OvershootInterpolator(1.1f)).start()
        }
    }

    /**
     * Clears every key in that one preferences file, then opens the login screen in a fresh task.
     * CLEAR_TASK with NEW_TASK removes the task's existing activities, so back cannot return to a
     * logged-in screen.
     */
    private fun performLogout() {
        val prefs = getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Emptying the list first means no stale games show while the first request is in flight.
     * Results load in parallel and are joined to games only at bind time.
     */
    private fun loadGames() {
        // Clear games before loading
        gamesAdapter.updateGames(emptyList())
        fetchGamesFromApi()
        fetchResults()
    }

    // Loads games for the current market type, retrying up to 3 times 1.5 s apart
    fun fetchGamesFromApi(retryCount: Int = 0) {
        // A successful response with success set and data present replaces the list on the main
        // thread. Any other outcome, exceptions included, waits 1.5 s and calls this again with a
        // higher count. With the limit of 3 that is at most four attempts, counts 0 to 3, after
        // which the list is left as it was.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getGames(mapOf("market_type" to currentMarketType))
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success && apiResponse.data != null) {
                        withContext(Dispatchers.Main) {
                            gamesAdapter.updateGames(apiResponse.data.games)
                            gamesAdapter.notifyDataSetChanged()
                        }
                    } else if (retryCount < 3) {
                        delay(1500)
                        withContext(Dispatchers.Main) { fetchGamesFromApi(retryCount + 1) }
                    }
                } else if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { fetchGamesFromApi(retryCount + 1) }
                }
            } catch (e: Exception) {
                if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { fetchGamesFromApi(retryCount + 1) }
                }
            }
        }
    }

    // Loads the unread notification count, retrying up to 3 times 1.5 s apart
    fun fetchNotificationCount(retryCount: Int = 0) {
        // user_id and last_seen_notification_id default to 0 when absent and are sent as strings.
        // A successful reply without unreadCount counts as 0 and hides the badge. Failures retry
        // like fetchGamesFromApi, at most four attempts in all.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val userId = prefManager.prefs.getInt("user_id", 0)
                val lastSeenId = prefManager.prefs.getInt("last_seen_notification_id", 0)
                val response = RetrofitClient.apiService.getNotifications(
                    mapOf(
                        "user_id" to userId.toString(),
                        "last_seen_id" to lastSeenId.toString()
                    )
                )
                val apiResponse = response.body()
                if (response.isSuccessful && apiResponse != null && apiResponse.success) {
                    val unreadCount = apiResponse.data?.unreadCount ?: 0
                    withContext(Dispatchers.Main) { updateNotificationBadge(unreadCount) }
                } else if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { fetchNotificationCount(retryCount + 1) }
                }
            } catch (e: Exception) {
                if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { fetchNotificationCount(retryCount + 1) }
                }
            }
        }
    }

    /**
     * Each of these three delegates to a task on an IO coroutine with a retry limit of 3;
     * fetchContactInfo and fetchSettings also pass this activity to their task.
     */
    fun fetchResults(retryCount: Int = 0) {
        CoroutineScope(Dispatchers.IO).launch {
            fetchResultsWithRetry(retryCount, 3)
        }
    }

    fun fetchContactInfo(retryCount: Int = 0) {
        CoroutineScope(Dispatchers.IO).launch {
            fetchContactInfoTask(retryCount, 3, this@HomeActivity)
        }
    }

    fun fetchSettings(retryCount: Int = 0) {
        CoroutineScope(Dispatchers.IO).launch {
            FetchSettingsTask(this@HomeActivity, retryCount, 3).run()
        }
    }

    /**
     * Passes the game's id, name and times as extras; closeSessionOnly is true only when bind
     * found the market in the CloseSessionOnly state.
     */
    private fun openGamePlay(game: Game, closeSessionOnly: Boolean = false) {
        val intent = Intent(this, GamePlayActivity::class.java).apply {
            putExtra("game_id", game.id)
            putExtra("game_name", game.gameName)
            putExtra("open_time", game.openTime)
            putExtra("close_time", game.closeTime)
            putExtra("close_session_only", closeSessionOnly)
        }
        startActivity(intent)
    }

    /**
     * A null chart URL counts as empty and shows a toast instead of opening ChartActivity.
     */
    private fun openChart(game: Game) {
        val chartUrl = game.chartUrl ?: ""
        if (chartUrl.isEmpty()) {
            Toast.makeText(this, "Chart not available for this game", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, ChartActivity::class.java).apply {
            putExtra("game_name", game.gameName)
            putExtra("chart_url", chartUrl)
        }
        startActivity(intent)
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // ========================================
    // GAMES ADAPTER
    // ========================================
    inner class GamesAdapter : RecyclerView.Adapter<GamesAdapter.GameViewHolder>() {

        /**
         * The adapter's own copy of the games: updateGames clears and refills it, so later changes
         * to the caller's list do not show up here.
         */
        private val games = mutableListOf<Game>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder {
            val layoutId = resources.getIdentifier("item_game_card", "layout", packageName)
            val view = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false)
            return GameViewHolder(view)
        }

        override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
            holder.bind(games[position])
        }

        /**
         * Stops the endless pulse animators before a holder is reused, so a recycled card neither
         * keeps animating nor carries the rings into a different game.
         */
        override fun onViewRecycled(holder: GameViewHolder) {
            holder.stopPlayPulse()
            super.onViewRecycled(holder)
        }

        override fun getItemCount(): Int = games.size

        fun updateGames(newGames: List<Game>) {
            games.clear()
            games.addAll(newGames)
            notifyDataSetChanged()
        }

        // Update results map and re-bind
        fun updateResults(results: Map<String, ResultItem>) {
            // resultsByName belongs to the activity; this replaces its contents in place, then
            // re-binds every visible card against it.
            resultsByName.clear()
            resultsByName.putAll(results)
            notifyDataSetChanged()
        }

        inner class GameViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            private val tvGameName: TextView = itemView.findViewById(R.id.tvGameName)
            private val tvOpenTime: TextView = itemView.findViewById(R.id.tvOpenTime)
            private val tvCloseTime: TextView = itemView.findViewById(R.id.tvCloseTime)
            private val tvOpenBidsLine: TextView = itemView.findViewById(R.id.tvOpenBidsLine)
            private val tvCloseBidsLine: TextView = itemView.findViewById(R.id.tvCloseBidsLine)
            private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)

            private val tvOpenResult: TextView = itemView.findViewById(R.id.tvOpenResult)
            private val tvCloseResult: TextView = itemView.findViewById(R.id.tvCloseResult)
            private val tvJodiResult: TextView = itemView.findViewById(R.id.tvJodiResult)

            // Combined result row
            private val tvResultSummary: TextView = itemView.findViewById(R.id.tvResultSummary)
            private val tvResultCombined: TextView = itemView.findViewById(R.id.tvResultCombined)

            private val resultContainer: View = itemView.findViewById(R.id.resultContainer)

            // Play button inside the circle
            private val gameActionBtn: View = itemView.findViewById(R.id.gameActionBtn)
            private val btnPlay: ImageView = itemView.findViewById(R.id.btnPlay)

            private val btnChart: View = itemView.findViewById(R.id.btnChart)

            private val playPulseRing1: View = itemView.findViewById(R.id.playPulseRing1)
            private val playPulseRing2: View = itemView.findViewById(R.id.playPulseRing2)
            private val playPulseAnimators = mutableListOf<ObjectAnimator>()

            fun bind(game: Game) {
                // The name is upper-cased with the root locale for display only; the lookup below
                // normalizes the original name.
                tvGameName.text = game.gameName.uppercase(Locale.ROOT)
                tvOpenTime.text = game.openTime
                tvCloseTime.text = game.closeTime

                // Two sources feed each card: the game's own result object and the activity-wide
                // map keyed by the normalized name.
                val directResult = game.result
                val apiResult = resultsByName[normalizeName(game.gameName)]

                // The game's own result wins; the results feed fills in missing values
                val openPannaFull = directResult?.openPanna ?: apiResult?.openPanna
                val closePannaFull = directResult?.closePanna ?: apiResult?.closePanna
                val openDigit = directResult?.openDigit ?: apiResult?.openDigit
                val closeDigit = directResult?.closeDigit ?: apiResult?.closeDigit

                // A digit of "-" counts as absent, just like a null or blank one. An open digit
                // marks the open session as over and a close digit marks the whole market, and
                // these two flags choose the state.
                val hasOpenDigit = !openDigit.isNullOrBlank() && openDigit != "-"
                val hasCloseDigit = !closeDigit.isNullOrBlank() && closeDigit != "-"

                val state = game.determineMarketState(
                    isSessionClosed = hasOpenDigit,
                    isMarketClosed = hasCloseDigit
                )

                // Every state other than Closed, CloseSessionOnly included, shows the running text
                // in the green colour resource.
                if (state == MarketState.Closed) {
                    tvStatus.text = getString(R.string.market_status_closed)
                    tvStatus.setTextColor(0xFFEF4444.toInt())
                } else {
                    tvStatus.text = getString(R.string.market_is_running)
                    tvStatus.setTextColor(
                        androidx.core.content.ContextCompat.getColor(
                            this@HomeActivity,
                            R.color.play_now_green
                        )
                    )
                }

                // Closed game → closed circle without play icon, otherwise pulsing play button
                when (state) {
                    MarketState.Closed -> {
                        stopPlayPulse()
                        gameActionBtn.setBackgroundResource(R.drawable.game_play_circle_closed)
                        btnPlay.visibility = View.GONE
                    }
                    else -> {
                        // Running games reset the background, icon and tint on every bind because
                        // holders are reused, and startPlayPulse restarts the animation from
                        // scratch.
                        gameActionBtn.setBackgroundResource(R.drawable.home_game_play_circle_primary)
                        btnPlay.visibility = View.VISIBLE
                        btnPlay.setImageResource(R.drawable.ic_play_triangle_white)
                        btnPlay.imageTintList =
                            androidx.core.content.ContextCompat.getColorStateList(this@HomeActivity, R.color.white)
                        startPlayPulse()
                    }
                }

                // Blank or "---" panna is shown as "***"
                val openPanna = openPannaFull?.takeIf { it.isNotBlank() && it != "---" } ?: "***"
                val closePanna = closePannaFull?.takeIf { it.isNotBlank() && it != "---" } ?: "***"

                // Jodi is both digits when both exist, the open digit alone when only it exists, else "**"
                val jodi = when {
                    hasOpenDigit && hasCloseDigit -> "$openDigit$closeDigit"
                    !hasOpenDigit -> "**"
                    else -> openDigit.orEmpty()
                }

                // Full result: "OPEN-JODI-CLOSE" (for result summary display)
                val fullResult = "$openPanna-$jodi-$closePanna"

                // Fill combined summary
                tvResultSummary.text = fullResult
                // Both summary views get the same text. With open panna "123", open digit "6" and
                // no close values it reads "123-6-***", and with no result at all it reads
                // "***-**-***".
                tvResultCombined.text = fullResult

                // Result container stays hidden; individual fields are still filled
                resultContainer.visibility = View.GONE
                tvOpenResult.text = openPanna
                tvCloseResult.text = closePanna
                tvJodiResult.text = jodi

                // Captures this bind's game and state. The listeners are replaced on every bind,
                // so a reused card never opens the game it showed before. A closed market only
                // shows a toast.
                val openGameAction = {
                    if (state == MarketState.Closed) {
                        showToast(getString(R.string.market_closed_toast))
                    } else {
                        val closeSessionOnly = state == MarketState.CloseSessionOnly
                        openGamePlay(game, closeSessionOnly)
                    }
                }

                gameActionBtn.setOnClickListener { openGameAction() }
                itemView.setOnClickListener { openGameAction() }

                // Hide the chart button when the game has no chart URL
                val hasChart = !(game.chartUrl.isNullOrBlank())
                // INVISIBLE rather than GONE keeps the button's space, so cards line up whether or
                // not a chart exists.
                btnChart.visibility = if (hasChart) View.VISIBLE else View.INVISIBLE
                btnChart.isClickable = hasChart
                btnChart.setOnClickListener {
                    if (hasChart) openChart(game)
                    else showToast(getString(R.string.chart_not_available))
                }
            }

            /**
             * Stopping first keeps repeated binds from stacking animators on the same views. Both
             * rings run a 1200 ms cycle, and the second starts 600 ms later, half a cycle, so the
             * two spread out in turn. The button itself swells to 110% and back every 900 ms.
             */
            private fun startPlayPulse() {
                stopPlayPulse()
                playPulseRing1.visibility = View.VISIBLE
                playPulseRing2.visibility = View.VISIBLE
                startPlayPulseRing(playPulseRing1, delay = 0L)
                startPlayPulseRing(playPulseRing2, delay = 600L)
                val btnScaleX = ObjectAnimator.ofFloat(gameActionBtn, View.SCALE_X, 1f, 1.1f, 1f).apply {
                    duration = 900L
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = AccelerateDecelerateInterpolator()
                }
                val btnScaleY = ObjectAnimator.ofFloat(gameActionBtn, View.SCALE_Y, 1f, 1.1f, 1f).apply {
                    duration = 900L
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = AccelerateDecelerateInterpolator()
                }
                playPulseAnimators.addAll(listOf(btnScaleX, btnScaleY))
                btnScaleX.start()
                btnScaleY.start()
            }

            /**
             * Each ring grows to 1.7 times its size while fading from 0.75 to clear, then
             * restarts. startDelay only postpones the first cycle, so the offset between the rings
             * holds afterwards. All three animators are recorded so stopPlayPulse can cancel them.
             */
            private fun startPlayPulseRing(ring: View, delay: Long) {
                ring.alpha = 0.75f
                ring.scaleX = 1f
                ring.scaleY = 1f
                val sx = ObjectAnimator.ofFloat(ring, View.SCALE_X, 1f, 1.7f).apply {
                    duration = 1200L
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    startDelay = delay
                }
                val sy = ObjectAnimator.ofFloat(ring, View.SCALE_Y, 1f, 1.7f).apply {
                    duration = 1200L
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    startDelay = delay
                }
                val fade = ObjectAnimator.ofFloat(ring, View.ALPHA, 0.75f, 0f).apply {
                    duration = 1200L
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    startDelay = delay
                }
                playPulseAnimators.addAll(listOf(sx, sy, fade))
                sx.start()
                sy.start()
                fade.start()
            }

            /**
             * Cancelling the recorded ObjectAnimators leaves the views at whatever values they had
             * reached, so scale and alpha are then reset by hand. animate().cancel() also stops
             * any ViewPropertyAnimator on the same views. The rings stay hidden until the next
             * startPlayPulse.
             */
            fun stopPlayPulse() {
                playPulseAnimators.forEach { it.cancel() }
                playPulseAnimators.clear()

                gameActionBtn.animate().cancel()
                gameActionBtn.scaleX = 1f
                gameActionBtn.scaleY = 1f

                listOf(playPulseRing1, playPulseRing2).forEach { ring ->
                    ring.animate().cancel()
                    ring.visibility = View.GONE
                    ring.alpha = 0f
                    ring.scaleX = 1f
                    ring.scaleY = 1f
                }
            }
        }
    }
}
