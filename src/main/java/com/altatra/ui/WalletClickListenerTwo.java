/*
 * Forwards a click, with the WalletActivity it holds and the clicked view, to one of two static
 * WalletActivity handlers, chosen by the action code fixed when the listener is built.
 */
package com.altatra.ui;

import android.view.View;

/**
 * Code 0 runs the card add-funds handler. Any other value runs the card withdraw-history handler.
 */
public final class WalletClickListenerTwo implements View.OnClickListener {
    public final int action;
    public final WalletActivity activity;

    public WalletClickListenerTwo(WalletActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Negative codes also take the default branch.
        switch (this.action) {
            case 0:
                WalletActivity.onCardAddFundsClick(this.activity, view);
                return;
            default:
                WalletActivity.onCardWithdrawHistoryClick(this.activity, view);
                return;
        }
    }
}
