package com.altatra.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import q5.i_2;

/**
 * Linear layout manager whose vertical scrolling is always turned off.
 */
public final class NonScrollingLinearLayoutManager extends LinearLayoutManager {
    public NonScrollingLinearLayoutManager(Context context) {
        super(context);
        i_2.f(context, "context");
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
