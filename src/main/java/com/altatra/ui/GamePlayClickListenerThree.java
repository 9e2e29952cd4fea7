/*
 * Routes game-play screen clicks to five of GamePlayActivity's static handlers, chosen by the code
 * given to the constructor. The stored activity and the clicked view are passed as arguments, and
 * nothing else is kept between clicks.
 */
package com.altatra.ui;

import android.view.View;

public final class GamePlayClickListenerThree implements View.OnClickListener {
    public final int action;
    public final GamePlayActivity activity;

    public GamePlayClickListenerThree(GamePlayActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                GamePlayActivity.onDPMotorClick(this.activity, view);
                return;
            case 1:
                GamePlayActivity.onGroupJodiClick(this.activity, view);
                return;
            case 2:
                GamePlayActivity.onJodiClick(this.activity, view);
                return;
            case 3:
                GamePlayActivity.onSinglePanaBulkClick(this.activity, view);
                return;
            // Code 4, and any value other than 0 to 3, runs onTriplePannaClick.
            default:
                GamePlayActivity.onTriplePannaClick(this.activity, view);
                return;
        }
    }
}
