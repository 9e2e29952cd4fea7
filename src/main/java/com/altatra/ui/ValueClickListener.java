/*
 * Passes a stored int index and an untyped value to one of four handlers, chosen by kind. Each
 * case casts value to what its handler needs: an EditText for kind 0, a bids adapter for kind 2,
 * and an activity for the others.
 */
package com.altatra.ui;

import android.view.View;
import android.widget.EditText;

public final class ValueClickListener implements View.OnClickListener {
    public final int index;
    public final Object value;
    public final int kind;

    /**
     * Parameter order is index, kind, value, unlike the field order.
     */
    public ValueClickListener(int index, int kind, Object value) {
        this.kind = kind;
        this.value = value;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        // Any kind other than 0, 1 or 2 is handled as a SinglePanaBulkActivity digit click.
        switch (kind) {
            case 0: AddFundsActivity.onQuickAmountClick((EditText) value, index, v); break;
            case 1: DoublePanaBulkActivity.onDigitButtonClick((DoublePanaBulkActivity) value, index, v); break;
            case 2: HalfSangamActivity.HalfSangamBidsAdapter.onBidDeleteClick((HalfSangamActivity.HalfSangamBidsAdapter) value, index, v); break;
            default: SinglePanaBulkActivity.onDigitClick((SinglePanaBulkActivity) value, index, v); break;
        }
    }
}
