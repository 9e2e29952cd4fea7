/*
 * One listener class serves four drawer entries. Each instance holds a callback, the drawer and a
 * fixed kind, and a click hands all three, plus the clicked view, to the matching static
 * NavDrawerSetup handler.
 */
package com.altatra.ui;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import kotlin.jvm.functions.Function1;

/**
 * onSelect and drawer are forwarded as given. Kinds 0–2 pick change password, bids and bank. Any
 * other value, including negatives, calls onShareClick.
 */
public final class NavDrawerClickListenerTwo implements View.OnClickListener {
    public final DrawerLayout drawer;
    /**
     * A raw Function1, so NavDrawerSetup decides the argument and result types.
     */
    public final Function1 onSelect;
    public final int kind;

    public NavDrawerClickListenerTwo(Function1 onSelect, DrawerLayout drawer, int kind) {
        this.kind = kind;
        this.onSelect = onSelect;
        this.drawer = drawer;
    }

    @Override
    public void onClick(View v) {
        // Kind is read at every click but never changes after construction.
        switch (kind) {
            case 0: NavDrawerSetup.onChangePasswordClick(onSelect, drawer, v); break;
            case 1: NavDrawerSetup.onBidsClick(onSelect, drawer, v); break;
            case 2: NavDrawerSetup.onBankClick(onSelect, drawer, v); break;
            default: NavDrawerSetup.onShareClick(onSelect, drawer, v); break;
        }
    }
}
