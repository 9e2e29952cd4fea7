/*
 * Sends a click on the game-play screen to one of six static handlers on GamePlayActivity, picked
 * by a code fixed at construction. Each handler receives the stored activity and the clicked view,
 * and the listener keeps no other state.
 */
package com.altatra.ui;

import android.view.View;

public final class GamePlayClickListenerOne implements View.OnClickListener {
    public final int action;
    public final GamePlayActivity activity;

    public GamePlayClickListenerOne(GamePlayActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                GamePlayActivity.onSingleDigitClick(this.activity, view);
                return;
            case 1:
                GamePlayActivity.onHalfSangamClick(this.activity, view);
                return;
            case 2:
                GamePlayActivity.onGroupPanaClick(this.activity, view);
                return;
            case 3:
                GamePlayActivity.onJodiBulkClick(this.activity, view);
                return;
            case 4:
                GamePlayActivity.onDoublePannaClick(this.activity, view);
                return;
            // Code 5, and any value other than 0 to 4, reaches onSPDPTPClick.
            default:
                GamePlayActivity.onSPDPTPClick(this.activity, view);
                return;
        }
    }
}
