/*
 * Dispatches HomeActivity clicks by a code fixed at construction: 0 runs onAddFundsClick, 1 runs
 * onStarlineClick, and any other value runs onNotificationContainerClick. Each handler is given
 * the stored activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class HomeClickListenerTwo implements View.OnClickListener {
    public final int action;
    public final HomeActivity activity;

    public HomeClickListenerTwo(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                HomeActivity.onAddFundsClick(this.activity, view);
                return;
            case 1:
                HomeActivity.onStarlineClick(this.activity, view);
                return;
            default:
                HomeActivity.onNotificationContainerClick(this.activity, view);
                return;
        }
    }
}
