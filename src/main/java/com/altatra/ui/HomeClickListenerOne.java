/*
 * Dispatches HomeActivity clicks by a fixed code: 0 goes to onWalletClick and any other value goes
 * to onWithdrawClick. Both handlers take the stored activity and the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class HomeClickListenerOne implements View.OnClickListener {
    public final int action;
    public final HomeActivity activity;

    public HomeClickListenerOne(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                HomeActivity.onWalletClick(this.activity, view);
                return;
            default:
                HomeActivity.onWithdrawClick(this.activity, view);
                return;
        }
    }
}
