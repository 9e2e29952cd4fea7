/*
 * Two-way click dispatch for HalfSangamActivity: code 0 runs onOpenSessionClick and every other
 * code runs onAddCloseBidClick. Each handler is given the stored activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class HalfSangamClickListenerOne implements View.OnClickListener {
    public final int action;
    public final HalfSangamActivity activity;

    public HalfSangamClickListenerOne(HalfSangamActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                HalfSangamActivity.onOpenSessionClick(this.activity, view);
                return;
            default:
                HalfSangamActivity.onAddCloseBidClick(this.activity, view);
                return;
        }
    }
}
