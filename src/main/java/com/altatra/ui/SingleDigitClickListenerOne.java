/*
 * Two-way click dispatch for SingleDigitActivity, fixed at construction: code 0 runs onBackClick
 * and every other code runs onAddBidClick. Each handler gets the stored activity and the clicked
 * view.
 */
package com.altatra.ui;

import android.view.View;

public final class SingleDigitClickListenerOne implements View.OnClickListener {
    public final int action;
    public final SingleDigitActivity activity;

    public SingleDigitClickListenerOne(SingleDigitActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SingleDigitActivity.onBackClick(this.activity, view);
                return;
            default:
                SingleDigitActivity.onAddBidClick(this.activity, view);
                return;
        }
    }
}
