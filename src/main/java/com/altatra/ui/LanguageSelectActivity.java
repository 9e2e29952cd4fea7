/*
 * Lets the user pick an app language from a list and saves the choice. onCreate reads the stored
 * code into selected and hands it to LangAdapter. Tapping a row calls the adapter's callback,
 * LanguageChangeHandler, which updates selected and asks the adapter to move the highlight. Save
 * writes selected to the lang_prefs preferences, then opens HomeActivity for a logged-in user or
 * LoginActivity otherwise, and finishes this screen.
 */
package com.altatra.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.List;

import app.update.LanguageRepository;
import app.update.PrefManager;
import com.altatra.R;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class LanguageSelectActivity extends BaseLocaleActivity {

    /**
     * Code of the highlighted language, replaced in onCreate by the stored choice and on each row
     * tap by LanguageChangeHandler.
     */
    private String selected = "en";

    /**
     * Null until onCreate assigns it; both methods that read is_logged_in throw an
     * uninitialized-property exception if it is still null.
     */
    private PrefManager preferenceManager;

    /**
     * Also read by LanguageChangeHandler to move the check mark after a tap.
     */
    private LangAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_select);
        // Must be assigned before applyWelcomeOrReturningCopy, which dereferences it.
        preferenceManager = new PrefManager(this);
        applyWelcomeOrReturningCopy();

        // Read before the adapter is built, so the first bind already marks the stored language's
        // row as checked.
        selected = LanguageRepository.getSelectedLanguage(this);

        RecyclerView rv = findViewById(R.id.langRecycler);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // LanguageChangeHandler is an inner class, so when the adapter invokes it, it writes back
        // into this activity's selected and adapter fields.
        adapter = new LangAdapter(LanguageRepository.LANGUAGES, selected, new LanguageChangeHandler());
        rv.setAdapter(adapter);

        // Save routes to onSaveClick.
        findViewById(R.id.btnSaveLanguage).setOnClickListener(v -> onSaveClick(this, v));
    }

    /**
     * Static entry point for the Save button.
     */
    public static void onSaveClick(LanguageSelectActivity activity, View view) {
        // A null activity throws here with "this$0" as the reported parameter name.
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.onSave();
    }

    /**
     * For a user not yet logged in, where is_logged_in is false or absent, swaps the header title,
     * subtitle and button text to the welcome strings. A logged-in user keeps the layout's own
     * text.
     */
    private final void applyWelcomeOrReturningCopy() {
        PrefManager prefManager = preferenceManager;
        if (prefManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferenceManager");
            throw null;
        }
        if (prefManager.prefs.getBoolean("is_logged_in", false)) return;
        ((TextView) findViewById(R.id.tvLangHeaderTitle)).setText(R.string.lang_welcome_title);
        ((TextView) findViewById(R.id.tvLangHeaderSubtitle)).setText(R.string.lang_welcome_subtitle);
        ((TextView) findViewById(R.id.btnSaveLanguage)).setText(R.string.lang_continue);
    }

    private final void onSave() {
        // Save language choice
        // Saves whatever is in selected even if no row was tapped. language_explicitly_chosen is
        // set to true in every case.
        String code = selected;
        Intrinsics.checkNotNullParameter(code, "code");
        // Falls back to the activity itself as the Context if getApplicationContext returns null;
        // SharedPreferences are per app, so either context writes the same lang_prefs file, and
        // apply persists asynchronously.
        Context applicationContext = getApplicationContext();
        (applicationContext == null ? this : applicationContext).getSharedPreferences("lang_prefs", Context.MODE_PRIVATE).edit()
                .putString("selected_lang", code).putBoolean("language_explicitly_chosen", true).apply();

        Intent intent;
        PrefManager prefManager = preferenceManager;
        if (prefManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferenceManager");
            throw null;
        }
        // A logged-in user goes to HomeActivity with NEW_TASK and CLEAR_TASK, which drops the
        // existing back stack and makes Home the task root. Everyone else gets LoginActivity
        // pushed onto the current stack.
        if (prefManager.prefs.getBoolean("is_logged_in", false)) {
            intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        // Removes this screen so Back from the next activity does not return here.
        finish();
    }

    /**
     * Implements Kotlin's Function1 so LangAdapter can call it with a language code. The generic
     * invoke casts its Object argument to String and returns Unit.
     */
    private final class LanguageChangeHandler extends Lambda implements Function1 {
        LanguageChangeHandler() {
            super(1); // arity = 1
        }

        @Override
        public Object invoke(Object p1) {
            invoke((String) p1);
            return kotlin.Unit.INSTANCE;
        }

        public final void invoke(String code) {
            Intrinsics.checkNotNullParameter(code, "code");
            // Updated before the highlight moves, so a Save straight after a tap saves the tapped
            // code.
            selected = code;
            LangAdapter adapter = LanguageSelectActivity.this.adapter;
            if (adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                throw null;
            }
            adapter.setSelected(code);
        }
    }

    /**
     * Shows LanguageRepository entries. Each item's first is compared as the code, while second and
     * third fill the two labels.
     */
    public static final class LangAdapter extends RecyclerView.Adapter<LangAdapter.VH> {
        /**
         * Each Triple holds a code plus the native name and subtitle shown in the row.
         */
        private final List<kotlin.Triple<String, String, String>> items;
        private final Function1<String, kotlin.Unit> onClick;
        /**
         * Code currently marked. It is compared with each item's first in onBindViewHolder and
         * replaced only by setSelected.
         */
        private String selectedCode;

        public LangAdapter(List<kotlin.Triple<String, String, String>> items,
                           String initialSelected,
                           Function1<? super String, kotlin.Unit> onClick) {
            Intrinsics.checkNotNullParameter(items, "items");
            Intrinsics.checkNotNullParameter(initialSelected, "initialSelected");
            Intrinsics.checkNotNullParameter(onClick, "onClick");
            this.items = items;
            // Narrows the wildcard type for storage; the adapter only ever invokes it with String
            // codes.
            this.onClick = (Function1<String, kotlin.Unit>) onClick;
            this.selectedCode = initialSelected;
        }

        /**
         * Static bridge used by each row's click listener and by DispatchClickListener kind 0. It
         * only forwards the code; the callback decides what a selection changes.
         */
        public static void onItemClick(LangAdapter this$0, String code, View it) {
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            Intrinsics.checkNotNullParameter(code, "$code");
            this$0.onClick.invoke(code);
        }

        /**
         * Looks up the three row views once per holder, so binds do not repeat findViewById. A
         * missing id makes the not-null check throw when the holder is created.
         */
        public static final class VH extends RecyclerView.ViewHolder {
            private final TextView tvNative;
            private final TextView tvSubtitle;
            private final ImageView ivCheck;

            public VH(View root) {
                super(root);
                Intrinsics.checkNotNullParameter(root, "root");
                View nativeView = root.findViewById(R.id.tvLangNative);
                Intrinsics.checkNotNullExpressionValue(nativeView, "root.findViewById(R.id.tvLangNative)");
                this.tvNative = (TextView) nativeView;
                View subtitleView = root.findViewById(R.id.tvLangSubtitle);
                Intrinsics.checkNotNullExpressionValue(subtitleView, "root.findViewById(R.id.tvLangSubtitle)");
                this.tvSubtitle = (TextView) subtitleView;
                View checkView = root.findViewById(R.id.ivLangCheck);
                Intrinsics.checkNotNullExpressionValue(checkView, "root.findViewById(R.id.ivLangCheck)");
                this.ivCheck = (ImageView) checkView;
            }

            public final TextView getTvNative() { return this.tvNative; }

            public final TextView getTvSubtitle() { return this.tvSubtitle; }

            public final ImageView getIvCheck() { return this.ivCheck; }
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            // The parent supplies layout params, but attachToRoot is false because RecyclerView
            // attaches the row view itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_language_row, parent, false);
            Intrinsics.checkNotNullExpressionValue(v, "v");
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            kotlin.Triple<String, String, String> item = items.get(position);
            String code = item.getFirst();
            String nativeName = item.getSecond();
            String subtitle = item.getThird();

            holder.getTvNative().setText(nativeName);
            holder.getTvSubtitle().setText(subtitle);

            // areEqual tolerates null on either side, so an unknown or null code simply marks no
            // row.
            boolean isSelected = Intrinsics.areEqual(code, selectedCode);
            holder.itemView.setSelected(isSelected);
            // INVISIBLE rather than GONE keeps the check icon's space reserved in the row whether
            // or not it is selected.
            holder.getIvCheck().setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

            // Re-set on every bind because recycled holders show different items; the lambda
            // captures this position's code.
            holder.itemView.setOnClickListener(v -> onItemClick(this, code, v));
        }

        @Override
        public int getItemCount() { return items.size(); }

        /**
         * Finds the rows of the old and the new code with two linear scans, stores the new code,
         * then refreshes only those rows. For example, with items en, hi, mr and selectedCode en,
         * setSelected("mr") finds 0 and 2 and refreshes both. A code missing from items keeps
         * index -1 and skips its refresh. Re-selecting the current code refreshes the same row
         * twice.
         */
        public final void setSelected(String code) {
            Intrinsics.checkNotNullParameter(code, "code");

            int oldIndex = -1, newIndex = -1, i = 0;
            Iterator<kotlin.Triple<String, String, String>> it = items.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (Intrinsics.areEqual(it.next().getFirst(), selectedCode)) { oldIndex = i; break; }
                    i++;
                } else break;
            }
            i = 0;
            for (kotlin.Triple<String, String, String> t : items) {
                if (Intrinsics.areEqual(t.getFirst(), code)) { newIndex = i; break; }
                i++;
            }
            // Stored before notifying, so the rebinds of both rows compare against the new code.
            selectedCode = code;
            if (oldIndex >= 0) notifyItemChanged(oldIndex);
            if (newIndex >= 0) notifyItemChanged(newIndex);
        }
    }
}
