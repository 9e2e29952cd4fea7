/*
 * Dispatches SingleDigitBulkActivity clicks by a code set once in the constructor: 0 runs
 * handleBackClick and any other value runs handleClearClick. Both handlers receive the stored
 * activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class SingleDigitBulkClickListenerOne implements View.OnClickListener {
    public final int action;
    public final SingleDigitBulkActivity activity;

    public SingleDigitBulkClickListenerOne(SingleDigitBulkActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SingleDigitBulkActivity.handleBackClick(this.activity, view);
                return;
            default:
                SingleDigitBulkActivity.handleClearClick(this.activity, view);
                return;
        }
    }
}
