/*
 * Routes a click to one of several activities' static click handlers, chosen by the kind number
 * fixed at construction. Each case casts the stored activity to the class its handler expects, so
 * the activity passed in must be the one that matches the kind.
 */
package com.altatra.ui;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final BaseLocaleActivity activity;
    /**
     * Selects the case in onClick; the listener has no other use for it.
     */
    public final int kind;

    public ActivityClickListener(BaseLocaleActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Kind 0 to 10 picks an explicit case, and any other value, including negatives, falls to
        // the WithdrawFundsActivity branch. A mismatched activity and kind is not caught at
        // construction; it throws ClassCastException only when the view is clicked.
        switch (kind) {
            case 0: AddFundsActivity.onBackClick((AddFundsActivity) activity, v); break;
            case 1: BankDetailsActivity.openGpayDialog((BankDetailsActivity) activity, v); break;
            case 2: FullSangamActivity.onBackClick((FullSangamActivity) activity, v); break;
            case 3: JodiActivity.onBackClicked((JodiActivity) activity, v); break;
            case 4: JodiBulkActivity.onAddJodiClick((JodiBulkActivity) activity, v); break;
            case 5: LoginActivity.onForgotPasswordClicked((LoginActivity) activity, v); break;
            case 6: MainGaliDisawarActivity.onBackClick((MainGaliDisawarActivity) activity, v); break;
            case 7: PassbookActivity.onPreviousDayClick((PassbookActivity) activity, v); break;
            case 8: SingleDigitActivity.onBackClick((SingleDigitActivity) activity, v); break;
            case 9: StarlineActivity.onBackClick((StarlineActivity) activity, v); break;
            case 10: WinningActivity.onBackClick((WinningActivity) activity, v); break;
            default: WithdrawFundsActivity.openSupport((WithdrawFundsActivity) activity, v); break;
        }
    }
}
