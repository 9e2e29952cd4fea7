/*
 * Two-way click dispatch for SinglePanaBulkActivity, fixed at construction: code 0 runs
 * onOpenSessionClick and every other code runs onSubmitClick. Each handler gets the stored
 * activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class SinglePanaBulkClickListenerTwo implements View.OnClickListener {
    public final int action;
    public final SinglePanaBulkActivity activity;

    public SinglePanaBulkClickListenerTwo(SinglePanaBulkActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SinglePanaBulkActivity.onOpenSessionClick(this.activity, view);
                return;
            default:
                SinglePanaBulkActivity.onSubmitClick(this.activity, view);
                return;
        }
    }
}
