/*
 * Two-way click dispatch for HalfSangamActivity: code 0 runs onAddOpenBidClick and every other
 * code runs onBackClick. Each handler receives the stored activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class HalfSangamClickListenerThree implements View.OnClickListener {
    public final int action;
    public final HalfSangamActivity activity;

    public HalfSangamClickListenerThree(HalfSangamActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                HalfSangamActivity.onAddOpenBidClick(this.activity, view);
                return;
            default:
                HalfSangamActivity.onBackClick(this.activity, view);
                return;
        }
    }
}
