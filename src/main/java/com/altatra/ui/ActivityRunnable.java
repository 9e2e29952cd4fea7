/*
 * Runs one deferred action against the stored target, with the action picked by kind. The target
 * is typed as KeyEvent.Callback because both Activity and View implement that interface, so one
 * field can hold an activity for most kinds and a View for kind 4.
 */
package com.altatra.ui;

import android.view.KeyEvent;
import android.view.View;

public final class ActivityRunnable implements Runnable {
    public final KeyEvent.Callback target;
    public final int kind;

    public ActivityRunnable(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Kind 5 and any unlisted value take the default branch.
        switch (kind) {
            case 0: ChangePasswordActivity$changePassword$1$1.onPasswordChanged((ChangePasswordActivity) target); break;
            case 1: AddFundsActivity.onDelayedRun((AddFundsActivity) target); break;
            case 2: BasePageActivity.animateBottomNavItems((BasePageActivity) target); break;
            case 3: ChartActivity.onDelayedRun((ChartActivity) target); break;
            case 4: HomeActivity.resetNavItemScale((View) target); break;
            default: SplashActivity$startAnimations$1$1.onAnimationFinished((SplashActivity) target); break;
        }
    }
}
