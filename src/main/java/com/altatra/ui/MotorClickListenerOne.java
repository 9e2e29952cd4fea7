/*
 * Forwards a click to one of two static MotorActivity handlers, chosen by the kind fixed when the
 * listener is built, and passes along the activity it holds and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

/**
 * kind 0 calls onBackClick. Any other value calls onAddSelectedClick.
 */
public final class MotorClickListenerOne implements View.OnClickListener {
    public final MotorActivity activity;
    public final int kind;

    public MotorClickListenerOne(MotorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Negative kinds also take the default branch.
        switch (kind) {
            case 0: MotorActivity.onBackClick(activity, v); break;
            default: MotorActivity.onAddSelectedClick(activity, v); break;
        }
    }
}
