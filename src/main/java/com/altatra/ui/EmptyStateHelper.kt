/*
 * Fills and toggles an empty-state view: configure sets the title, subtitle and icon on children
 * looked up by id, skipping any the container lacks. show and hide switch the container between
 * visible and gone.
 */
package com.altatra.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.altatra.R

object EmptyStateHelper {

    fun configure(
        container: View,
        title: CharSequence,
        subtitle: CharSequence,
        iconRes: Int = R.drawable.ic_empty_transactions
    ) {
        container.findViewById<TextView>(R.id.tvEmptyTitle)?.text = title
        container.findViewById<TextView>(R.id.tvEmptySubtitle)?.text = subtitle
        container.findViewById<ImageView>(R.id.ivEmptyIcon)?.setImageResource(iconRes)
    }

    fun show(container: View) {
        container.visibility = View.VISIBLE
    }

    fun hide(container: View) {
        container.visibility = View.GONE
    }
}
