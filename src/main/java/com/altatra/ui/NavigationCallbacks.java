package com.altatra.ui;

import android.view.MenuItem;

import x2.i_2;

/**
 * One object serves three callback interfaces. Which method runs decides the target, so activity
 * must match that method's cast.
 */
public final class NavigationCallbacks implements b.b_2, u3.g_2.b_2, x2.d {
    public final BaseLocaleActivity activity;
    public final int kind;

    public NavigationCallbacks(BaseLocaleActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public boolean a(MenuItem item) {
        switch (kind) {
            // Only kind 1 routes to BasePageActivity. Every other kind assumes a HomeActivity.
            case 1: return BasePageActivity.onBottomNavItemSelected((BasePageActivity) activity, item);
            default: return HomeActivity.onBottomNavItemSelected((HomeActivity) activity, item);
        }
    }

    @Override
    public void b(Object result) {
        // Ignores kind. activity must be an AddFundsActivity.
        AddFundsActivity.onPaymentResult((AddFundsActivity) activity, (b.a_2) result);
    }

    @Override
    public void c(i_2 task) {
        // Ignores kind. activity must be a LoginActivity.
        LoginActivity.onFcmTokenFetched((LoginActivity) activity, task);
    }
}
