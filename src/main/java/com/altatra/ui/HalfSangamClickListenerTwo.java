/*
 * Two-way click dispatch for HalfSangamActivity: code 0 runs onCloseSessionClick and every other
 * code runs onSubmitClick. Each handler receives the stored activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class HalfSangamClickListenerTwo implements View.OnClickListener {
    public final int action;
    public final HalfSangamActivity activity;

    public HalfSangamClickListenerTwo(HalfSangamActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                HalfSangamActivity.onCloseSessionClick(this.activity, view);
                return;
            default:
                HalfSangamActivity.onSubmitClick(this.activity, view);
                return;
        }
    }
}
