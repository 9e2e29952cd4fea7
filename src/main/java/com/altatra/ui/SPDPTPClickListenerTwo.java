/*
 * Dispatches SPDPTPActivity clicks by a fixed code: 0 runs onCloseSessionClick and any other value
 * runs onAddClick. Both handlers receive the stored activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class SPDPTPClickListenerTwo implements View.OnClickListener {
    public final int action;
    public final SPDPTPActivity activity;

    public SPDPTPClickListenerTwo(SPDPTPActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SPDPTPActivity.onCloseSessionClick(this.activity, view);
                return;
            default:
                SPDPTPActivity.onAddClick(this.activity, view);
                return;
        }
    }
}
