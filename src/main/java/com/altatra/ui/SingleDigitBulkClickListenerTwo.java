/*
 * Dispatches SingleDigitBulkActivity clicks by a code set once in the constructor: 0 runs
 * handleOpenSessionClick and any other value runs handleAddClick. Both handlers receive the stored
 * activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class SingleDigitBulkClickListenerTwo implements View.OnClickListener {
    public final int action;
    public final SingleDigitBulkActivity activity;

    public SingleDigitBulkClickListenerTwo(SingleDigitBulkActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SingleDigitBulkActivity.handleOpenSessionClick(this.activity, view);
                return;
            default:
                SingleDigitBulkActivity.handleAddClick(this.activity, view);
                return;
        }
    }
}
