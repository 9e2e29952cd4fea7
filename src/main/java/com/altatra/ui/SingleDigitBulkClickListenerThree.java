/*
 * Dispatches SingleDigitBulkActivity clicks by a code set once in the constructor: 0 runs
 * handleCloseSessionClick and any other value runs handleSubmitClick. Both handlers receive the
 * stored activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class SingleDigitBulkClickListenerThree implements View.OnClickListener {
    public final int action;
    public final SingleDigitBulkActivity activity;

    public SingleDigitBulkClickListenerThree(SingleDigitBulkActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SingleDigitBulkActivity.handleCloseSessionClick(this.activity, view);
                return;
            default:
                SingleDigitBulkActivity.handleSubmitClick(this.activity, view);
                return;
        }
    }
}
