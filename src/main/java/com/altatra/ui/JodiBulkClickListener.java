/*
 * Routes JodiBulkActivity clicks by kind. Kind 0 calls the back handler, and any other value calls
 * the submit handler, each with the stored activity and clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class JodiBulkClickListener implements View.OnClickListener {
    public final JodiBulkActivity activity;
    public final int kind;

    public JodiBulkClickListener(JodiBulkActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: JodiBulkActivity.onBackClick(activity, v); break;
            default: JodiBulkActivity.onSubmitClick(activity, v); break;
        }
    }
}
