/*
 * Dispatches SPDPTPActivity clicks by a fixed code: 0 runs onClearClick and any other value runs
 * onSubmitClick. Both handlers receive the stored activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class SPDPTPClickListenerThree implements View.OnClickListener {
    public final int action;
    public final SPDPTPActivity activity;

    public SPDPTPClickListenerThree(SPDPTPActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SPDPTPActivity.onClearClick(this.activity, view);
                return;
            default:
                SPDPTPActivity.onSubmitClick(this.activity, view);
                return;
        }
    }
}
