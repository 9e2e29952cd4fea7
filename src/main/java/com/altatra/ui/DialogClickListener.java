/*
 * Dismisses dialogs on click: code 0 sends the stored dialog and the view to HomeActivity's
 * handler, and any other code sends them to LoginActivity's handler.
 */
package com.altatra.ui;

import android.app.Dialog;
import android.view.View;

public final class DialogClickListener implements View.OnClickListener {
    public final int action;
    public final Dialog dialog;

    public DialogClickListener(Dialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                HomeActivity.onDialogDismissClick(this.dialog, view);
                return;
            // Covers 1 and every other nonzero code.
            default:
                LoginActivity.dismissDialog(this.dialog, view);
                return;
        }
    }
}
