/*
 * Fills in and wires up a navigation drawer whose rows live under a NestedScrollView. The header
 * shows text read from shared preferences, each row gets an icon and a title, the row for the
 * current destination is highlighted, and row taps are passed on as navigation ids. The object
 * keeps no state of its own. Each function looks up views by id under the given root and quietly
 * skips any view it cannot find. bindStaticUi sets the content, applyHighlight can be called again
 * whenever the selected destination changes, and wireClicks hands each tap to the caller's onItem
 * callback and then closes the drawer.
 */
package com.altatra.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import com.altatra.R

object NavDrawerSetup {

    /**
     * SRC_IN tints the icon so that it takes the primary color in its own shape. A null subtitle
     * hides the subtitle view with GONE, so it takes up no space. A non-null subtitle sets the
     * text and makes the view visible, which also undoes a GONE left by an earlier bind of the
     * same row.
     */
    private fun bindRow(root: NestedScrollView, rowId: Int, iconRes: Int, titleText: String, subtitleText: String? = null) {
        val row = root.findViewById<View>(rowId) ?: return
        row.findViewById<ImageView>(R.id.drawerRowIcon)?.apply {
            setImageResource(iconRes)
            setColorFilter(ContextCompat.getColor(root.context, R.color.primary), PorterDuff.Mode.SRC_IN)
        }
        row.findViewById<TextView>(R.id.drawerRowTitle)?.text = titleText
        row.findViewById<TextView>(R.id.drawerRowSubtitle)?.apply {
            if (subtitleText != null) {
                text = subtitleText
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * Unlike bindRow, this applies no tint to the icon and leaves the subtitle alone. It colors
     * the title in a fixed red and gives the icon tile a red background drawable.
     */
    private fun bindLogoutRow(root: NestedScrollView, rowId: Int) {
        val row = root.findViewById<View>(rowId) ?: return
        row.findViewById<ImageView>(R.id.drawerRowIcon)?.setImageResource(R.drawable.ic_nav_logout)
        row.findViewById<TextView>(R.id.drawerRowTitle)?.apply {
            text = root.context.getString(R.string.nav_logout)
            setTextColor(Color.parseColor("#EF4444"))
        }
        row.findViewById<FrameLayout>(R.id.drawerIconTile)?.setBackgroundResource(R.drawable.drawer_icon_tile_bg_red)
    }

    fun applyHighlight(root: NestedScrollView, @IdRes selectedId: Int) {
        val ctx = root.context
        val tv = TypedValue()
        // With resolveRefs set to true, resourceId holds the theme's selectableItemBackground
        // drawable. Inactive rows use it so that they keep the theme's touch feedback instead of a
        // flat background.
        ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        val bg = tv.resourceId

        // Drawer row -> navigation destinations that mark it as active
        val mappings: List<Pair<Int, Set<Int>>> = listOf(
            R.id.drawerRowHome to setOf(R.id.nav_home),
            R.id.drawerRowBids to setOf(R.id.nav_winning),
            R.id.drawerRowCharts to setOf(R.id.nav_charts),
            R.id.drawerRowFunds to setOf(R.id.nav_wallet),
            R.id.drawerRowBank to setOf(R.id.nav_bank),
            R.id.drawerRowGameRate to setOf(R.id.nav_game_rate),
            R.id.drawerRowNotice to setOf(R.id.nav_notice),
            R.id.drawerRowYoutube to setOf(R.id.nav_youtube),
            R.id.drawerRowShare to setOf(R.id.nav_share),
            R.id.drawerRowSettings to setOf(R.id.nav_settings, R.id.nav_profile),
            R.id.drawerRowLanguage to setOf(R.id.nav_language),
            R.id.drawerRowPassword to setOf(R.id.nav_change_password),
        )
        // Every mapped row is reset, not only the active one, so a later call with a new id clears
        // the previous highlight. For example, nav_profile activates the Settings row, because
        // that row's set holds both nav_settings and nav_profile, while all other rows get the
        // themed background and the drawer_title color. An id that is in no set leaves every row
        // plain.
        for ((rowId, itemIds) in mappings) {
            val row = root.findViewById<View>(rowId) ?: continue
            val active = selectedId in itemIds
            row.setBackgroundResource(if (active) R.drawable.drawer_row_highlight else bg)
            row.findViewById<TextView>(R.id.drawerRowTitle)?.apply {
                setTextColor(ContextCompat.getColor(ctx, if (active) R.color.primary else R.color.drawer_title))
                // This bolds the title through the paint without changing the typeface. It is set
                // explicitly to false on inactive rows, which removes the bold from a row that was
                // active before.
                paint.isFakeBoldText = active
            }
        }
    }

    fun bindStaticUi(root: NestedScrollView) {
        val ctx = root.context
        // If user_name is missing, the name falls back to "User". If user_mobile is missing, the
        // mobile line falls back to an empty string.
        val prefs = ctx.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE)
        val userName = prefs.getString("user_name", null) ?: "User"
        root.findViewById<TextView>(R.id.headerName)?.text = userName
        root.findViewById<TextView>(R.id.headerMobile)?.text =
            prefs.getString("user_mobile", null) ?: ""
        // The initial is the first character of the name, uppercased, so "ravi" gives "R". A
        // stored empty name has no first character, so the initial falls back to "U".
        root.findViewById<TextView>(R.id.headerInitials)?.text =
            userName.firstOrNull()?.toString()?.uppercase() ?: "U"
        // The version text is built from a fixed "1.0" passed into the format string.
        root.findViewById<TextView>(R.id.tvDrawerAppVersion)?.text =
            ctx.getString(R.string.drawer_app_version_fmt, "1.0")

        bindRow(root, R.id.drawerRowHome, R.drawable.ic_home, ctx.getString(R.string.nav_home))
        bindRow(root, R.id.drawerRowBids, R.drawable.ic_nav_my_bids, ctx.getString(R.string.nav_my_bids))
        bindRow(root, R.id.drawerRowCharts, R.drawable.ic_nav_chart, ctx.getString(R.string.nav_charts))
        bindRow(root, R.id.drawerRowFunds, R.drawable.ic_nav_wallet, ctx.getString(R.string.nav_funds))
        bindRow(root, R.id.drawerRowBank, R.drawable.ic_nav_bank, ctx.getString(R.string.drawer_bank_details))
        bindRow(root, R.id.drawerRowGameRate, R.drawable.ic_nav_rupee, ctx.getString(R.string.nav_game_rate))
        bindRow(root, R.id.drawerRowYoutube, R.drawable.ic_nav_youtube, ctx.getString(R.string.nav_how_to_play), ctx.getString(R.string.drawer_youtube_sub))
        bindRow(root, R.id.drawerRowShare, R.drawable.ic_nav_share, ctx.getString(R.string.nav_share), ctx.getString(R.string.drawer_share_sub))
        bindRow(root, R.id.drawerRowSettings, R.drawable.ic_nav_settings, ctx.getString(R.string.nav_settings_label))
        bindRow(root, R.id.drawerRowLanguage, R.drawable.ic_lang_globe, ctx.getString(R.string.lang_drawer_entry))
        bindRow(root, R.id.drawerRowPassword, R.drawable.ic_nav_lock, ctx.getString(R.string.change_password))
        bindLogoutRow(root, R.id.drawerRowLogout)
    }

    /**
     * Each row's listener calls onItem with its navigation id first and closes the drawer
     * afterwards. The Settings row reports only nav_settings, although applyHighlight also treats
     * nav_profile as Settings. The Logout row reports nav_logout, which has no entry in the
     * highlight mappings.
     */
    fun wireClicks(
        root: NestedScrollView,
        drawerLayout: DrawerLayout,
        onItem: (Int) -> Unit,
    ) {
        // Row taps close every drawer through closeDrawers. The header close button calls
        // drawerLayout.close() directly and reports nothing to onItem.
        fun close() = drawerLayout.closeDrawers()
        root.findViewById<View>(R.id.btnDrawerClose)?.setOnClickListener {
            drawerLayout.close()
        }
        root.findViewById<View>(R.id.drawerRowHome)?.setOnClickListener { onItem(R.id.nav_home); close() }
        root.findViewById<View>(R.id.drawerRowBids)?.setOnClickListener { onItem(R.id.nav_winning); close() }
        root.findViewById<View>(R.id.drawerRowCharts)?.setOnClickListener { onItem(R.id.nav_charts); close() }
        root.findViewById<View>(R.id.drawerRowFunds)?.setOnClickListener { onItem(R.id.nav_wallet); close() }
        root.findViewById<View>(R.id.drawerRowBank)?.setOnClickListener { onItem(R.id.nav_bank); close() }
        root.findViewById<View>(R.id.drawerRowGameRate)?.setOnClickListener { onItem(R.id.nav_game_rate); close() }
        root.findViewById<View>(R.id.drawerRowNotice)?.setOnClickListener { onItem(R.id.nav_notice); close() }
        root.findViewById<View>(R.id.drawerRowYoutube)?.setOnClickListener { onItem(R.id.nav_youtube); close() }
        root.findViewById<View>(R.id.drawerRowShare)?.setOnClickListener { onItem(R.id.nav_share); close() }
        root.findViewById<View>(R.id.drawerRowSettings)?.setOnClickListener { onItem(R.id.nav_settings); close() }
        root.findViewById<View>(R.id.drawerRowLanguage)?.setOnClickListener { onItem(R.id.nav_language); close() }
        root.findViewById<View>(R.id.drawerRowPassword)?.setOnClickListener { onItem(R.id.nav_change_password); close() }
        root.findViewById<View>(R.id.drawerRowLogout)?.setOnClickListener { onItem(R.id.nav_logout); close() }
    }
}
