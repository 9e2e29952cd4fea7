/*
 * Dispatches HomeActivity clicks by a code fixed at construction: 0 goes to onHomeWhatsappClick
 * and any other value goes to onMainGaliDisawarClick. Each handler gets the stored activity and
 * the clicked view.
 */
package com.altatra.ui;

import android.view.View;

public final class HomeClickListenerThree implements View.OnClickListener {
    public final int action;
    public final HomeActivity activity;

    public HomeClickListenerThree(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                HomeActivity.onHomeWhatsappClick(this.activity, view);
                return;
            default:
                HomeActivity.onMainGaliDisawarClick(this.activity, view);
                return;
        }
    }
}
