/*
 * One object that serves three callback interfaces: bottom-navigation selection, an activity
 * result, and completion of a Play services String Task. Only navigation looks at kind, sending 1
 * to BasePageActivity and any other value to HomeActivity. The result and completion callbacks
 * ignore kind and cast the activity to AddFundsActivity and LoginActivity, so an instance must be
 * registered only for the interface that matches its activity.
 */
package com.altatra.ui;

import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationBarView;

public final class NavigationCallbacks implements ActivityResultCallback<ActivityResult>,
        NavigationBarView.OnItemSelectedListener, OnCompleteListener<String> {
    public final BaseLocaleActivity activity;
    public final int kind;

    public NavigationCallbacks(BaseLocaleActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (kind) {
            // The returned boolean tells the navigation bar whether to show the tapped item as
            // selected.
            case 1: return BasePageActivity.onBottomNavItemSelected((BasePageActivity) activity, item);
            default: return HomeActivity.onBottomNavItemSelected((HomeActivity) activity, item);
        }
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        AddFundsActivity.onPaymentResult((AddFundsActivity) activity, result);
    }

    @Override
    public void onComplete(Task<String> task) {
        LoginActivity.onFcmTokenFetched((LoginActivity) activity, task);
    }
}
