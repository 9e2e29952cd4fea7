/*
 * Two-way click dispatch for SingleDigitActivity, fixed at construction: code 0 runs
 * onOpenSessionClick and every other code runs onSubmitClick. Each handler gets the stored
 * activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class SingleDigitClickListenerTwo implements View.OnClickListener {
    public final int action;
    public final SingleDigitActivity activity;

    public SingleDigitClickListenerTwo(SingleDigitActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SingleDigitActivity.onOpenSessionClick(this.activity, view);
                return;
            default:
                SingleDigitActivity.onSubmitClick(this.activity, view);
                return;
        }
    }
}
