/*
 * Vertical LinearLayoutManager whose canScrollVertically returns false, so the RecyclerView using
 * it does not scroll its rows vertically.
 */
package com.altatra.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import kotlin.jvm.internal.Intrinsics;

public final class NonScrollingLinearLayoutManager extends LinearLayoutManager {
    public NonScrollingLinearLayoutManager(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
