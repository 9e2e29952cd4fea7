/*
 * Routes DoublePanaBulkActivity clicks by kind. Kind 0 goes to the back handler, and any other
 * value goes to the clear-selection handler; each call receives the stored activity and the
 * clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class DoublePanaBulkClickListenerOne implements View.OnClickListener {
    public final DoublePanaBulkActivity activity;
    public final int kind;

    public DoublePanaBulkClickListenerOne(DoublePanaBulkActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: DoublePanaBulkActivity.onBackClick(activity, v); break;
            default: DoublePanaBulkActivity.onClearSelectionClick(activity, v); break;
        }
    }
}
