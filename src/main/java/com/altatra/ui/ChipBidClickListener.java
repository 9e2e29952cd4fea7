/*
 * Dispatches a click to one of six static handlers, chosen by the action code, and passes two
 * stored objects and the clicked view. The same two fields carry different types in different
 * branches, and each branch casts them. A listener built with a code that does not match its
 * objects therefore throws a ClassCastException on its first click.
 */
package com.altatra.ui;

import android.view.View;

public final class ChipBidClickListener implements View.OnClickListener {
    public final int action;
    public final Object argument;
    public final Object target;

    public ChipBidClickListener(Object target, int action, Object argument) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Fixes the code at 2 and stores the adapter in argument and the string in target, which is
     * the reverse of the general constructor's order. Case 2 reads them back in that same order.
     */
    public ChipBidClickListener(JodiBulkActivity.JodiChipAdapter jodiChipAdapter, String str) {
        this.action = 2;
        this.argument = jodiChipAdapter;
        this.target = str;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                GetSupportBottomSheet$show$1$2.onWhatsappClick((String) this.target, (e.h_2) this.argument, view);
                return;
            case 1:
                JodiActivity.JodiBidsAdapter.JodiBidViewHolder.onDeleteClicked((JodiActivity.JodiBidsAdapter) this.target, (JodiBid) this.argument, view);
                return;
            case 2:
                JodiBulkActivity.JodiChipAdapter.ChipViewHolder.onRemoveClick((JodiBulkActivity.JodiChipAdapter) this.argument, (String) this.target, view);
                return;
            case 3:
                SPDPTPActivity.PanaChipAdapter.ChipViewHolder.onRemoveClick((SPDPTPActivity.PanaChipAdapter) this.target, (PanaWithType) this.argument, view);
                return;
            case 4:
                SingleDigitActivity.BidsAdapter.BidViewHolder.onDeleteClick((SingleDigitActivity.BidsAdapter) this.target, (Bid) this.argument, view);
                return;
            default:
                SingleDigitBulkActivity.BidsAdapter.BidViewHolder.handleDeleteClick((SingleDigitBulkActivity.BidsAdapter) this.target, (Bid) this.argument, view);
                return;
        }
    }
}
