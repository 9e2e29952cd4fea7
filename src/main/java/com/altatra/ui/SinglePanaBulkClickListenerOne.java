/*
 * Two-way click dispatch for SinglePanaBulkActivity, fixed at construction: code 0 runs
 * onBackClick and every other code runs onClearSelectionClick. Each handler gets the stored
 * activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class SinglePanaBulkClickListenerOne implements View.OnClickListener {
    public final int action;
    public final SinglePanaBulkActivity activity;

    public SinglePanaBulkClickListenerOne(SinglePanaBulkActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SinglePanaBulkActivity.onBackClick(this.activity, view);
                return;
            default:
                SinglePanaBulkActivity.onClearSelectionClick(this.activity, view);
                return;
        }
    }
}
