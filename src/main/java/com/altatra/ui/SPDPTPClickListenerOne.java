/*
 * Dispatches SPDPTPActivity clicks by a fixed code: 0 runs onBackClick and any other value runs
 * onOpenSessionClick. Both handlers receive the stored activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class SPDPTPClickListenerOne implements View.OnClickListener {
    public final int action;
    public final SPDPTPActivity activity;

    public SPDPTPClickListenerOne(SPDPTPActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SPDPTPActivity.onBackClick(this.activity, view);
                return;
            default:
                SPDPTPActivity.onOpenSessionClick(this.activity, view);
                return;
        }
    }
}
