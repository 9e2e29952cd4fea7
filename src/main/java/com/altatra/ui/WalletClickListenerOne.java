/*
 * Forwards a click, with the WalletActivity it holds and the clicked view, to one of two static
 * WalletActivity handlers, chosen by the kind fixed when the listener is built.
 */
package com.altatra.ui;

import android.view.View;

/**
 * kind 0 calls onCardAddHistoryClick. Any other value, including negatives, calls
 * onCardBankDetailsClick.
 */
public final class WalletClickListenerOne implements View.OnClickListener {
    public final WalletActivity activity;
    public final int kind;

    public WalletClickListenerOne(WalletActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The kind never changes after construction.
        switch (kind) {
            case 0: WalletActivity.onCardAddHistoryClick(activity, v); break;
            default: WalletActivity.onCardBankDetailsClick(activity, v); break;
        }
    }
}
