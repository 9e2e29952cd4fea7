/*
 * Click listener that holds two untyped values whose real types depend on kind, and each case
 * casts first and second to the pair its handler needs. Most kinds pair an adapter with a String
 * item, while kind 1 pairs an EditText with an AddFundsActivity, so the objects must be passed in
 * the order their case expects.
 */
package com.altatra.ui;

import android.view.View;
import android.widget.EditText;

public final class DispatchClickListener implements View.OnClickListener {
    public final Object first;
    public final Object second;
    public final int kind;

    /**
     * The constructor takes kind between the two objects, which differs from the field order, so
     * callers pass first, kind, second.
     */
    public DispatchClickListener(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: LanguageSelectActivity.LangAdapter.onItemClick((LanguageSelectActivity.LangAdapter) first, (String) second, v); break;
            case 1: AddFundsActivity.onAddFundsClick((EditText) first, (AddFundsActivity) second, v); break;
            case 2: DoublePanaBulkActivity.PanaChipAdapter.ChipViewHolder.onRemoveClick((DoublePanaBulkActivity.PanaChipAdapter) first, (String) second, v); break;
            case 3: PannaActivity.PanaSuggestionAdapter.SuggestionViewHolder.onSuggestionClick((PannaActivity.PanaSuggestionAdapter) first, (String) second, v); break;
            default: SinglePanaBulkActivity.PanaChipAdapter.ChipViewHolder.onPanaRemoveClick((SinglePanaBulkActivity.PanaChipAdapter) first, (String) second, v); break;
        }
    }
}
