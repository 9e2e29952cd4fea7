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
import p5.l_2;
import q5.i_2;
import q5.j_2;

/**
 * Language picker. The choice is kept in memory until Save, then written to "lang_prefs", and the
 * user is sent on to Home or Login.
 */
public final class LanguageSelectActivity extends BaseLocaleActivity {

    /**
     * The current choice as a language code. onCreate replaces "en" with the stored selection
     * before any row is shown.
     */
    private String selected = "en";

    private PrefManager preferenceManager;

    private LangAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_select);
        // This must be set before applyWelcomeOrReturningCopy, which reads it and throws if it is
        // still null.
        preferenceManager = new PrefManager(this);
        applyWelcomeOrReturningCopy();

        // Read before the adapter is built so the checked row and the value Save writes start out
        // equal.
        selected = LanguageRepository.getSelectedLanguage(this);

        RecyclerView rv = findViewById(R.id.langRecycler);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LangAdapter(LanguageRepository.LANGUAGES, selected, new LanguageChangeHandler());
        rv.setAdapter(adapter);

        // Kind 5 of ActivityNavClickListener routes back to onSaveClick.
        findViewById(R.id.btnSaveLanguage).setOnClickListener(new com.altatra.ui.ActivityNavClickListener(this, 5));
    }

    /**
     * Static entry point for ActivityNavClickListener kind 5.
     */
    public static void onSaveClick(LanguageSelectActivity activity, View view) {
        i_2.f(activity, "this$0");
        activity.onSave();
    }

    private final void applyWelcomeOrReturningCopy() {
        PrefManager prefManager = preferenceManager;
        if (prefManager == null) {
            i_2.l("preferenceManager");
            throw null;
        }
        // Logged-in users keep the header and button texts from the layout. Everyone else gets the
        // welcome copy and a "continue" label.
        if (prefManager.prefs.getBoolean("is_logged_in", false)) return;
        ((TextView) findViewById(R.id.tvLangHeaderTitle)).setText(R.string.lang_welcome_title);
        ((TextView) findViewById(R.id.tvLangHeaderSubtitle)).setText(R.string.lang_welcome_subtitle);
        ((TextView) findViewById(R.id.btnSaveLanguage)).setText(R.string.lang_continue);
    }

    private final void onSave() {
        // Save language choice
        List<g5.g_2<String, String, String>> languages = LanguageRepository.LANGUAGES;
        // Saves whatever is in selected even if no row was tapped. language_explicitly_chosen is
        // set to true in every case.
        String code = selected;
        i_2.f(code, "code");
        // Uses the application context when there is one, otherwise this activity. Both reach the
        // same "lang_prefs" file.
        Context applicationContext = getApplicationContext();
        (applicationContext == null ? this : applicationContext).getSharedPreferences("lang_prefs", 0).edit()
                .putString("selected_lang", code).putBoolean("language_explicitly_chosen", true).apply();

        Intent intent;
        PrefManager prefManager = preferenceManager;
        if (prefManager == null) {
            i_2.l("preferenceManager");
            throw null;
        }
        // Logged-in users go to Home with the task cleared, so Back cannot return here. Others go
        // to Login, and finish() drops this screen either way.
        if (prefManager.prefs.getBoolean("is_logged_in", false)) {
            intent = new Intent(this, HomeActivity.class);
            intent.setFlags(268468224); // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Row-tap callback. It updates selected and moves the check mark but saves nothing; only
     * onSave writes preferences.
     */
    private final class LanguageChangeHandler extends j_2 implements l_2 {
        LanguageChangeHandler() {
            super(1); // arity = 1
        }

        @Override
        public Object invoke(Object p1) {
            invoke((String) p1);
            return g5.i_2.a;
        }

        public final void invoke(String code) {
            i_2.f(code, "code");
            selected = code;
            LangAdapter adapter = LanguageSelectActivity.this.adapter;
            if (adapter == null) {
                i_2.l("adapter");
                throw null;
            }
            adapter.setSelected(code);
        }
    }

    /**
     * Shows LanguageRepository entries. Each item's c is compared as the code, while d and e fill
     * the two labels.
     */
    public static final class LangAdapter extends RecyclerView.Adapter<LangAdapter.VH> {
        private final List<g5.g_2<String, String, String>> items;
        private final l_2<String, g5.i_2> onClick;
        /**
         * At most one row shows as checked. Rows compare their code against this on every bind.
         */
        private String selectedCode;

        public LangAdapter(List<g5.g_2<String, String, String>> items,
                           String initialSelected,
                           l_2<? super String, g5.i_2> onClick) {
            i_2.f(items, "items");
            i_2.f(initialSelected, "initialSelected");
            i_2.f(onClick, "onClick");
            this.items = items;
            this.onClick = (l_2<String, g5.i_2>) onClick;
            this.selectedCode = initialSelected;
        }

        public static void onItemClick(LangAdapter this$0, String code, View it) {
            i_2.f(this$0, "this$0");
            i_2.f(code, "$code");
            this$0.onClick.invoke(code);
        }

        public static final class VH extends RecyclerView.ViewHolder {
            private final TextView tvNative;
            private final TextView tvSubtitle;
            private final ImageView ivCheck;

            public VH(View root) {
                super(root);
                i_2.f(root, "root");
                View findViewById = root.findViewById(R.id.tvLangNative);
                i_2.e(findViewById, "root.findViewById(R.id.tvLangNative)");
                this.tvNative = (TextView) findViewById;
                View findViewById2 = root.findViewById(R.id.tvLangSubtitle);
                i_2.e(findViewById2, "root.findViewById(R.id.tvLangSubtitle)");
                this.tvSubtitle = (TextView) findViewById2;
                View findViewById3 = root.findViewById(R.id.ivLangCheck);
                i_2.e(findViewById3, "root.findViewById(R.id.ivLangCheck)");
                this.ivCheck = (ImageView) findViewById3;
            }

            public final TextView getTvNative() { return this.tvNative; }

            public final TextView getTvSubtitle() { return this.tvSubtitle; }

            public final ImageView getIvCheck() { return this.ivCheck; }
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            i_2.f(parent, "parent");
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_language_row, parent, false);
            i_2.e(v, "v");
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            i_2.f(holder, "holder");
            g5.g_2<String, String, String> item = items.get(position);
            String code = item.c;
            String nativeName = item.d;
            String subtitle = item.e;

            holder.getTvNative().setText(nativeName);
            holder.getTvSubtitle().setText(subtitle);

            boolean isSelected = i_2.a(code, selectedCode);
            holder.itemView.setSelected(isSelected);
            // INVISIBLE rather than GONE keeps the check mark's space, so text does not shift when
            // the selection moves.
            holder.getIvCheck().setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

            // Rebound on every bind because a recycled holder may now show a different code.
            holder.itemView.setOnClickListener(new DispatchClickListener(this, 0, code));
        }

        @Override
        public int getItemCount() { return items.size(); }

        /**
         * Refreshes only the old and new rows. Moving from the first entry to the third notifies
         * positions 0 and 2. A code missing from items gives index -1 and that row is skipped, but
         * selectedCode still changes. Selecting the current code again notifies the same row
         * twice.
         */
        public final void setSelected(String code) {
            i_2.f(code, "code");

            int oldIndex = -1, newIndex = -1, i = 0;
            // This lookup uses the old code, so it must run before selectedCode is overwritten
            // below.
            Iterator<g5.g_2<String, String, String>> it = items.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (i_2.a(it.next().c, selectedCode)) { oldIndex = i; break; }
                    i++;
                } else break;
            }
            i = 0;
            for (g5.g_2<String, String, String> t : items) {
                if (i_2.a(t.c, code)) { newIndex = i; break; }
                i++;
            }
            selectedCode = code;
            if (oldIndex >= 0) notifyItemChanged(oldIndex);
            if (newIndex >= 0) notifyItemChanged(newIndex);
        }
    }
}
