/*
 * Dispatches BankDetailsActivity clicks by kind. Kind 0 opens the Paytm dialog, and every other
 * value, including negatives, saves; both handlers receive the stored activity and the clicked
 * view.
 */
package com.altatra.ui;

import android.view.View;

public final class BankDetailsClickListener implements View.OnClickListener {
    public final BankDetailsActivity activity;
    public final int kind;

    public BankDetailsClickListener(BankDetailsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: BankDetailsActivity.openPaytmDialog(activity, v); break;
            default: BankDetailsActivity.onSaveClicked(activity, v); break;
        }
    }
}
