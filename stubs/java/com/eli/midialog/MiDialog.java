/*
 * Stand-in for the com.eli.midialog dialog library: MiDialog, a message or list dialog built with
 * MiDialog.Builder. Shows a title, content text, a list of rows (ListItemGenerator: text, colour,
 * enabled) reported to the ListCallback with the row's view, position and text, and a neutral button
 * (hideButton() drops it). A button with a callback calls it and leaves dismissing to the caller; one
 * without a callback dismisses the dialog; choosing a row does not dismiss. Views are made in code on an
 * android.app.Dialog (getDialog()).
 */
package com.eli.midialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class MiDialog {

    public interface SingleButtonCallback {
        void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which);
    }

    public interface ListCallback {
        void onSelection(@NonNull MiDialog dialog, View itemView, int position, CharSequence text);
    }

    private final Builder builder;
    private final DialogFrame frame;
    private final List<TextView> itemViews = new ArrayList<>();
    private TextView neutralButton;

    private MiDialog(Builder builder) {
        this.builder = builder;
        this.frame = new DialogFrame(builder.context);
        build();
    }

    public Dialog getDialog() {
        return frame.dialog;
    }

    public void dismiss() {
        if (frame.dialog.isShowing()) {
            frame.dialog.dismiss();
        }
    }

    /** The neutral button, or null when the dialog has none (lets tests press it). */
    public TextView getActionButton(DialogAction which) {
        return which == DialogAction.NEUTRAL ? neutralButton : null;
    }

    /** The list rows in order (lets tests choose one). */
    public List<TextView> getItemViews() {
        return itemViews;
    }

    private void build() {
        if (builder.title != null) {
            frame.addText(builder.title, 18, DialogFrame.COLOR_TITLE, true, builder.titleGravity);
        }
        if (builder.content != null) {
            frame.addText(builder.content, 15, DialogFrame.COLOR_TEXT, false, DialogGravity.CENTER);
        }
        if (builder.items != null) {
            for (int i = 0; i < builder.items.size(); i++) {
                addItem(i, builder.items.get(i));
            }
        }
        if (builder.neutralText != null && !builder.hideButton) {
            neutralButton = frame.addButton(builder.neutralText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.onNeutral != null) {
                        builder.onNeutral.onClick(MiDialog.this, DialogAction.NEUTRAL);
                    } else {
                        dismiss();
                    }
                }
            });
            frame.applyTextColorRes(neutralButton, builder.neutralColorRes);
        }
    }

    private void addItem(final int position, final ListItemGenerator item) {
        final TextView row = new TextView(builder.context);
        row.setText(item.getText());
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(DialogFrame.COLOR_TITLE);
        frame.applyTextColorRes(row, item.getColorRes());
        row.setGravity(builder.itemsGravity.toGravity());
        row.setPadding(frame.dp(4), 0, frame.dp(4), 0);
        row.setEnabled(item.isEnabled());
        row.setClickable(item.isEnabled());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.isEnabled() && builder.itemsCallback != null) {
                    builder.itemsCallback.onSelection(MiDialog.this, v, position, row.getText());
                }
            }
        });
        frame.body.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, frame.dp(48)));
        itemViews.add(row);
    }

    private void show() {
        frame.show(true, true);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private DialogGravity titleGravity = DialogGravity.CENTER;
        private CharSequence content;
        private CharSequence neutralText;
        private SingleButtonCallback onNeutral;
        private int neutralColorRes;
        private List<ListItemGenerator> items;
        private DialogGravity itemsGravity = DialogGravity.CENTER;
        private ListCallback itemsCallback;
        private boolean hideButton;

        public Builder(Context context) {
            this.context = context;
        }

        private CharSequence text(int resId) {
            return resId == 0 ? "" : context.getText(resId);
        }

        public Builder title(int titleRes) {
            this.title = text(titleRes);
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleGravity(DialogGravity gravity) {
            this.titleGravity = gravity;
            return this;
        }

        public Builder content(int contentRes) {
            this.content = text(contentRes);
            return this;
        }

        public Builder neutral(int textRes) {
            this.neutralText = text(textRes);
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            this.onNeutral = callback;
            return this;
        }

        /** Text colour of the neutral button, a colour (or colour selector) resource. */
        public Builder neutralColorRes(int colorRes) {
            this.neutralColorRes = colorRes;
            return this;
        }

        /** The list rows. */
        public Builder itemsCuston(List<ListItemGenerator> items) {
            this.items = items;
            return this;
        }

        public Builder itemsGravity(DialogGravity gravity) {
            this.itemsGravity = gravity;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.itemsCallback = callback;
            return this;
        }

        /** No button row. */
        public Builder hideButton() {
            this.hideButton = true;
            return this;
        }

        public MiDialog show() {
            MiDialog dialog = new MiDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
