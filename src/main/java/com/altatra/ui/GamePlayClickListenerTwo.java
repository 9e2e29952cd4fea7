/*
 * Routes a click on the game-play screen to one of five static activity handlers according to its
 * fixed code. Each handler receives the stored activity and the clicked view, and no other state
 * is kept.
 */
package com.altatra.ui;

import android.view.View;

public final class GamePlayClickListenerTwo implements View.OnClickListener {
    public final int action;
    public final GamePlayActivity activity;

    public GamePlayClickListenerTwo(GamePlayActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                GamePlayActivity.onSPMotorClick(this.activity, view);
                return;
            case 1:
                GamePlayActivity.onFullSangamClick(this.activity, view);
                return;
            case 2:
                GamePlayActivity.onSingleDigitBulkClick(this.activity, view);
                return;
            case 3:
                GamePlayActivity.onSinglePannaClick(this.activity, view);
                return;
            // Code 4, and any value other than 0 to 3, runs onDoublePanaBulkClick.
            default:
                GamePlayActivity.onDoublePanaBulkClick(this.activity, view);
                return;
        }
    }
}
