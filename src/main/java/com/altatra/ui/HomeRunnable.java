/*
 * Runnable that calls one of two HomeActivity routines on the stored activity: code 0 resets
 * bottom navigation suppression, and any other code animates the bottom navigation items.
 */
package com.altatra.ui;

public final class HomeRunnable implements Runnable {
    public final int action;
    public final HomeActivity activity;

    public HomeRunnable(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                HomeActivity.resetBottomNavSuppression(this.activity);
                return;
            default:
                HomeActivity.animateBottomNavigationItems(this.activity);
                return;
        }
    }
}
