/*
 * Routes DoublePanaBulkActivity session buttons by kind. Kind 0 calls the open-session handler,
 * and every other value calls the close-session handler, each with the stored activity and clicked
 * view.
 */
package com.altatra.ui;

import android.view.View;

public final class DoublePanaBulkClickListenerTwo implements View.OnClickListener {
    public final DoublePanaBulkActivity activity;
    public final int kind;

    public DoublePanaBulkClickListenerTwo(DoublePanaBulkActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: DoublePanaBulkActivity.onOpenSessionClick(activity, v); break;
            default: DoublePanaBulkActivity.onCloseSessionClick(activity, v); break;
        }
    }
}
