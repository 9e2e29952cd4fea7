/*
 * Dispatches PannaActivity clicks by a fixed code: 0 runs onBackClick and any other value runs
 * onAddBidClick. Both handlers receive the stored activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class PannaClickListenerOne implements View.OnClickListener {
    public final int action;
    public final PannaActivity activity;

    public PannaClickListenerOne(PannaActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                PannaActivity.onBackClick(this.activity, view);
                return;
            default:
                PannaActivity.onAddBidClick(this.activity, view);
                return;
        }
    }
}
