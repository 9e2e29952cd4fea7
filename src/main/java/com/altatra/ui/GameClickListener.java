/*
 * Carries a game and a boolean into one of two adapter click handlers. Kind 0 casts the activity
 * to HomeActivity and calls the chart-button handler, and any other kind casts it to
 * StarlineActivity. The flag is passed through unchanged to whichever handler runs.
 */
package com.altatra.ui;

import android.view.View;

import com.altatra.network.Game;

public final class GameClickListener implements View.OnClickListener {
    public final boolean flag;
    public final BaseLocaleActivity activity;
    public final Game game;
    public final int kind;

    public GameClickListener(boolean flag, BaseLocaleActivity activity, Game game, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.activity = activity;
        this.game = game;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: HomeActivity.GamesAdapter.GameViewHolder.onChartButtonClick(flag, (HomeActivity) activity, game, v); break;
            default: StarlineActivity.StarlineGamesAdapter.VH.onGameClick(flag, (StarlineActivity) activity, game, v); break;
        }
    }
}
