/*
 * Dispatches PannaActivity clicks by a fixed code: 0 runs onOpenSessionClick and any other value
 * runs onSubmitClick. Both handlers receive the stored activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class PannaClickListenerTwo implements View.OnClickListener {
    public final int action;
    public final PannaActivity activity;

    public PannaClickListenerTwo(PannaActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                PannaActivity.onOpenSessionClick(this.activity, view);
                return;
            default:
                PannaActivity.onSubmitClick(this.activity, view);
                return;
        }
    }
}
