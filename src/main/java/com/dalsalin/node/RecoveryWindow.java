/*
 * Presents two secure dialogs on the main thread. One shows a recovery code obtained from a
 * RecoveryVault and offers a copy button. The other accepts a code and hands it to a
 * RecoveryTakeoverDraft for import. A generation counter serves as a ticket: callers read ticket()
 * and pass it to show or input, and after a close() any queued or pending work sees the mismatch
 * and stops. Every teardown path goes through clear(). It wipes the code from the view, removes
 * only the clip this window placed, dismisses the dialog and fires the pending callback at most
 * once.
 */
package com.dalsalin.node;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class RecoveryWindow {
    /**
     * All view and field access happens in tasks posted to this main-looper handler; generation is
     * the only field read across threads.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Bumped only by close(). A show or input call, or any of its click handlers, compares this
     * value to its ticket and stops on mismatch.
     */
    private final AtomicLong generation = new AtomicLong();
    private Dialog dialog;
    private EditText input;
    private TextView text;
    private InputCompletion inputCompletion;
    private Completion completion;
    /**
     * Holds the displayed secret until clear() nulls it; the copy handler reads it and refuses
     * once it is null.
     */
    private String code;
    /**
     * Kept so clear() can cancel the auto-close callback before it fires.
     */
    private Runnable expiry;
    private ClipboardManager clipboard;
    /**
     * Random for each display, so clear() removes a clip only when its label still matches this
     * one.
     */
    private String clipLabel;

    /**
     * A caller captures this before posting show or input, so a close() in between makes that
     * request report unavailable.
     */
    long ticket() {
        return generation.get();
    }

    /**
     * The increment happens right away so already queued tasks and handlers fail their ticket
     * check; the teardown itself must run on the main thread.
     */
    void close() {
        generation.incrementAndGet();
        main.post(this::clear);
    }

    void show(Activity currentActivity, long ticket, RecoveryVault vault, UUID requestId, String displayJson,
            String localizedJson, Completion callback) {
        main.post(() -> {
            // A stale ticket, or an activity that cannot host a dialog, reports unavailable
            // without closing anything.
            if (generation.get() != ticket || currentActivity == null || currentActivity.isFinishing()
                    || currentActivity.isDestroyed() || !currentActivity.hasWindowFocus()) {
                callback.unavailable();
                return;
            }
            // Tearing down an earlier dialog first fires its closed or cancelled callback before
            // this request's callback is stored.
            clear();
            final JSONObject localized;
            try {
                localized = new JSONObject(localizedJson);
                // The texts must hold exactly the four keys read below, each at most 500
                // characters. An extra or missing key aborts presentation.
                if (localized.length() != 4) { throw new IllegalArgumentException(); }
                for (String key : new String[]{"title", "warning", "copy", "close"}) {
                    if (localized.getString(key).length() > 500) { throw new IllegalArgumentException(); }
                }
                final RecoveryVault.Display output = vault.displayManagement(requestId, displayJson);
                // Checked again after the vault call, because close() may have run meanwhile; in
                // that case no UI is built.
                if (generation.get() != ticket) { callback.unavailable(); return; }
                // The callback is stored only here, so failures before this point report
                // unavailable and never closed.
                completion = callback; code = output.code;
                clipboard = (ClipboardManager) currentActivity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                clipLabel = "dalsalin-recovery-" + UUID.randomUUID();
                dialog = new Dialog(currentActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                final LinearLayout root = new LinearLayout(currentActivity);
                root.setOrientation(LinearLayout.VERTICAL);
                // 24 dp converted to pixels; at density 2.75, for example, round(66.0) gives 66 px
                // of padding.
                final int pad = Math.round(24f * currentActivity.getResources().getDisplayMetrics().density);
                root.setPadding(pad, pad, pad, pad); root.setBackgroundColor(Color.rgb(23, 26, 32));
                final TextView title = new TextView(currentActivity); title.setText(localized.getString("title"));
                title.setTextSize(20); title.setTextColor(Color.rgb(213, 173, 101)); root.addView(title);
                final TextView warning = new TextView(currentActivity); warning.setText(localized.getString("warning"));
                warning.setTextColor(Color.LTGRAY); warning.setPadding(0, pad / 2, 0, pad / 2);
                root.addView(warning);
                text = new TextView(currentActivity); text.setText(code); text.setTextColor(Color.WHITE);
                // Not selectable and excluded from autofill, so the code is not picked up by
                // selection handles or autofill.
                text.setTextSize(16); text.setTypeface(Typeface.MONOSPACE); text.setTextIsSelectable(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    text.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                }
                root.addView(text);
                final Button copy = new Button(currentActivity); copy.setText(localized.getString("copy"));
                root.addView(copy);
                final Button dismiss = new Button(currentActivity); dismiss.setText(localized.getString("close"));
                root.addView(dismiss);
                // Measured on elapsedRealtime, so changes to the wall clock do not move it. With a
                // duration of 60000 started at 1,000,000, copy is refused from 1,060,000 on.
                final long decisionExpiry = SystemClock.elapsedRealtime() + output.duration;
                copy.setOnClickListener(value -> {
                    // A stale ticket, a passed deadline or an already cleared code tears the
                    // dialog down instead of copying.
                    if (generation.get() != ticket || SystemClock.elapsedRealtime() >= decisionExpiry
                            || code == null) { clear(); return; }
                    try {
                        final ClipData sensitive = ClipData.newPlainText(clipLabel, code);
                        final PersistableBundle marker = new PersistableBundle();
                        // EXTRA_IS_SENSITIVE asks the system to hide the clip's content in
                        // clipboard previews.
                        marker.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                        sensitive.getDescription().setExtras(marker);
                        clipboard.setPrimaryClip(sensitive);
                    } catch (Exception clipboardError) {
                        // Never leave a visible secret after a failed copy request.
                        clear();
                    }
                });
                dismiss.setOnClickListener(value -> clear());
                dialog.setContentView(root);
                final Window windowing = dialog.getWindow();
                // A missing window throws into the catch below, which reports unavailable.
                if (windowing == null) { throw new IllegalStateException(); }
                // FLAG_SECURE keeps the code out of screenshots and off non-secure displays.
                windowing.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                // Back or outside-touch dismissals also go through clear(); clear() removes this
                // listener before dismissing, so it does not recurse.
                dialog.setOnDismissListener(value -> clear());
                // Applied after show(): -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                dialog.show(); windowing.setLayout(-1, -2);
                expiry = this::clear;
                // Auto-closes after the vault's duration, which is the same span as the copy
                // deadline.
                main.postDelayed(expiry, output.duration);
            } catch (Exception | LinkageError unavailable) {
                // Empty the transient buffer whenever presentation fails.
                completion = null;
                // completion is nulled just before this, so clear() does not report closed and the
                // caller hears only unavailable.
                clear();
                callback.unavailable();
            }
        });
    }

    void input(Activity currentActivity, long ticket, RecoveryTakeoverDraft draft, String email,
            String localizedJson, InputCompletion callback) {
        main.post(() -> {
            if (generation.get() != ticket || currentActivity == null || currentActivity.isFinishing()
                    || currentActivity.isDestroyed() || !currentActivity.hasWindowFocus()) {
                callback.unavailable();
                return;
            }
            clear();
            try {
                final JSONObject localized = new JSONObject(localizedJson);
                // Exactly six keys, each non-empty and at most 500 characters; getString throws
                // for a missing key.
                if (localized.length() != 6) { throw new IllegalArgumentException(); }
                for (String key : new String[]{"title", "warning", "confirm", "cancel", "invalid", "paste"}) {
                    if (localized.getString(key).isEmpty()
                            || localized.getString(key).length() > 500) {
                        throw new IllegalArgumentException();
                    }
                }
                // Stored before the dialog is built; if setup fails, the catch nulls it so
                // cancelled is not reported alongside unavailable.
                inputCompletion = callback;
                dialog = new Dialog(currentActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                final LinearLayout root = new LinearLayout(currentActivity);
                root.setOrientation(LinearLayout.VERTICAL);
                final int pad = Math.round(24f * currentActivity.getResources().getDisplayMetrics().density);
                root.setPadding(pad, pad, pad, pad); root.setBackgroundColor(Color.rgb(23, 26, 32));
                final TextView title = new TextView(currentActivity); title.setText(localized.getString("title"));
                title.setTextSize(20); title.setTextColor(Color.rgb(213, 173, 101)); root.addView(title);
                final TextView warning = new TextView(currentActivity); warning.setText(localized.getString("warning"));
                warning.setTextColor(Color.LTGRAY); warning.setPadding(0, pad / 2, 0, pad / 2);
                root.addView(warning);
                input = new EditText(currentActivity); input.setTextColor(Color.WHITE); input.setTextSize(16);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Typing is capped at 121 characters, while paste accepts only exactly 120;
                // draft.importCode decides final validity.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(121)});
                // Asks the keyboard not to learn from this entry and not to open a full-screen
                // editor.
                input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
                // No saved state, no frozen text and no long-press menu; the paste button below is
                // the only clipboard route in.
                input.setSaveEnabled(false); input.setFreezesText(false); input.setLongClickable(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                }
                root.addView(input);
                final TextView status = new TextView(currentActivity);
                status.setTextColor(Color.rgb(239, 111, 111));
                root.addView(status);
                final Button paste = new Button(currentActivity); paste.setText(localized.getString("paste"));
                root.addView(paste);
                paste.setOnClickListener(value -> {
                    if (generation.get() != ticket || input == null) { clear(); return; }
                    try {
                        final ClipboardManager memory = (ClipboardManager) currentActivity.getSystemService(
                                android.content.Context.CLIPBOARD_SERVICE);
                        final ClipData pasted = memory == null ? null : memory.getPrimaryClip();
                        // Only single-item clips are used; getText is null for non-text items.
                        CharSequence raw = pasted != null && pasted.getItemCount() == 1
                                ? pasted.getItemAt(0).getText() : null;
                        // A 119-character clip, for example, shows the invalid message and leaves
                        // the field untouched.
                        if (raw == null || raw.length() != 120) {
                            status.setText(localized.optString("invalid")); return;
                        }
                        input.setText(raw);
                    } catch (Exception pasteError) {
                        status.setText(localized.optString("invalid"));
                    }
                });
                final Button commit = new Button(currentActivity); commit.setText(localized.getString("confirm"));
                root.addView(commit);
                final Button dismiss = new Button(currentActivity); dismiss.setText(localized.getString("cancel"));
                root.addView(dismiss);
                commit.setOnClickListener(value -> {
                    if (generation.get() != ticket || input == null) { clear(); return; }
                    try {
                        // Kept locally because clear() sets the input field to null.
                        final EditText source = input;
                        // Rejection is signalled by an exception, which the catch turns into a
                        // wiped field and a retry.
                        final String imported = draft.importCode(source.getText().toString(), email);
                        // The import may take time, so the ticket is checked again before the
                        // success is reported.
                        if (generation.get() != ticket) { clear(); return; }
                        final InputCompletion success = inputCompletion;
                        // Nulled before clear() so clear() does not also report cancelled;
                        // imported is delivered after the dialog is gone.
                        inputCompletion = null; clear();
                        if (success != null) { success.imported(imported); }
                    } catch (Exception | LinkageError invalid) {
                        // Clear the rejected code and let the user retry.
                        if (input != null) { input.getText().clear(); status.setText(localized.optString("invalid")); }
                    }
                });
                dismiss.setOnClickListener(value -> clear());
                dialog.setContentView(root);
                final Window windowing = dialog.getWindow();
                if (windowing == null) { throw new IllegalStateException(); }
                windowing.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                dialog.setOnDismissListener(value -> clear());
                // Focus is requested after show() so that the always-visible soft input mode opens
                // the keyboard on this field.
                dialog.show(); windowing.setLayout(-1, -2); input.requestFocus();
                windowing.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                expiry = this::clear;
                // Fixed 120-second limit; on expiry clear() reports cancelled.
                main.postDelayed(expiry, 120_000L);
            } catch (Exception | LinkageError unavailable) {
                inputCompletion = null; clear(); callback.unavailable();
            }
        });
    }

    /**
     * Runs only on the main thread and may be called repeatedly; each step checks for null, so a
     * second call does nothing.
     */
    private void clear() {
        // Cancels the pending auto-close so it cannot later tear down a newer dialog.
        if (expiry != null) { main.removeCallbacks(expiry); }
        expiry = null;
        if (input != null) {
            // Wipes the text before the reference is dropped, then hides the keyboard on a
            // best-effort basis.
            input.getText().clear(); input.clearFocus();
            try {
                final InputMethodManager imm = (InputMethodManager) input.getContext()
                        .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null) { imm.hideSoftInputFromWindow(input.getWindowToken(), 0); }
            } catch (Exception ignored) {}
        }
        input = null;
        if (text != null) { text.setText(""); }
        text = null;
        try {
            final ClipDescription description = clipboard == null ? null : clipboard.getPrimaryClipDescription();
            // If something else has been copied since, the label differs and the clipboard is left
            // alone.
            if (clipLabel != null && description != null && clipLabel.contentEquals(description.getLabel())) {
                // clearPrimaryClip exists from API 28; older versions overwrite the clip with an
                // empty plain one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    clipboard.clearPrimaryClip();
                } else {
                    clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                }
            }
        } catch (Exception ignored) {}
        code = null; clipLabel = null; clipboard = null;
        // The field is nulled before dismissing, so a re-entrant call sees no dialog.
        final Dialog closing = dialog; dialog = null;
        if (closing != null) {
            // Removing the listener stops dismiss() from calling clear() again.
            closing.setOnDismissListener(null);
            closing.dismiss();
        }
        // Each callback is taken and nulled before it is invoked, so a re-entrant clear() or a new
        // show() cannot fire it twice.
        final Completion done = completion; completion = null;
        if (done != null) { done.closed(); }
        final InputCompletion finished = inputCompletion; inputCompletion = null;
        if (finished != null) { finished.cancelled(); }
    }

    /**
     * closed follows a shown code's teardown; unavailable means the code was never shown.
     */
    interface Completion { void closed(); void unavailable(); }
    /**
     * Exactly one of imported, cancelled or unavailable is reported for each input request that
     * reaches the main thread.
     */
    interface InputCompletion { void imported(String code); void cancelled(); void unavailable(); }
}
