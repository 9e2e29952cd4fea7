/*
 * Routes a click to one of five static handlers chosen by an integer code, and hands each handler
 * two stored objects and the clicked view. Each branch casts target and argument to the types its
 * handler takes, so the code and the objects must be paired correctly when the listener is built.
 */
package com.altatra.ui;

import android.app.Dialog;
import android.view.View;

public final class BidViewHolderClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final Object argument;

    public BidViewHolderClickListener(Object target, int action, Object argument) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                GetSupportBottomSheet$show$1$2.onCallClick((String) this.target, (e.h_2) this.argument, view);
                return;
            case 1:
                HomeActivity.onExitConfirmClick((Dialog) this.target, (HomeActivity) this.argument, view);
                return;
            case 2:
                LoginActivity.dismissAndExit((Dialog) this.target, (LoginActivity) this.argument, view);
                return;
            case 3:
                MotorActivity.MotorBidsAdapter.MotorBidViewHolder.onDeleteClick((MotorActivity.MotorBidsAdapter) this.target, (MotorBid) this.argument, view);
                return;
            // Every code other than 0 to 3 lands here, so both 4 and an unplanned 9 run the
            // PanaBidViewHolder delete handler.
            default:
                PannaActivity.PanaBidsAdapter.PanaBidViewHolder.onDeleteClick((PannaActivity.PanaBidsAdapter) this.target, (PanaBid) this.argument, view);
                return;
        }
    }
}
