/*
 * Sends a click to the static handler of one of sixteen activities, selected by kind. The stored
 * activity is cast per case, so each listener instance must be built with the activity type its
 * kind names.
 */
package com.altatra.ui;

import android.view.View;

public final class ActivityNavClickListener implements View.OnClickListener {
    public final BaseLocaleActivity activity;
    /**
     * Index into the switch in onClick, from 0 to 15 plus a catch-all.
     */
    public final int kind;

    public ActivityNavClickListener(BaseLocaleActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Values 0 to 15 have their own case, and any other value, negative or above 15, is
        // treated as a WithdrawFundsActivity click.
        switch (kind) {
            // This case only needs a BasePageActivity, so any activity of that type may be paired
            // with kind 0.
            case 0: BasePageActivity.openNotifications((BasePageActivity) activity, v); break;
            case 1: DoublePanaBulkActivity.onSubmitClick((DoublePanaBulkActivity) activity, v); break;
            case 2: FullSangamActivity.onAddClick((FullSangamActivity) activity, v); break;
            case 3: JodiActivity.onAddClicked((JodiActivity) activity, v); break;
            case 4: JodiBulkActivity.onClearAllClick((JodiBulkActivity) activity, v); break;
            case 5: LanguageSelectActivity.onSaveClick((LanguageSelectActivity) activity, v); break;
            case 6: MainGaliDisawarActivity.onActionClick((MainGaliDisawarActivity) activity, v); break;
            case 7: MotorActivity.onCloseSessionClick((MotorActivity) activity, v); break;
            case 8: PannaActivity.onActionClick((PannaActivity) activity, v); break;
            case 9: PassbookActivity.onDatePickerClick((PassbookActivity) activity, v); break;
            case 10: ProfileActivity.onSaveClick((ProfileActivity) activity, v); break;
            case 11: SignupActivity.onActionClick((SignupActivity) activity, v); break;
            case 12: SinglePanaBulkActivity.onCloseSessionClick((SinglePanaBulkActivity) activity, v); break;
            case 13: StarlineActivity.onActionClick((StarlineActivity) activity, v); break;
            case 14: WalletActivity.onCardWithdrawFundsClick((WalletActivity) activity, v); break;
            case 15: WinningActivity.onActionClick((WinningActivity) activity, v); break;
            default: WithdrawFundsActivity.openHistory((WithdrawFundsActivity) activity, v); break;
        }
    }
}
