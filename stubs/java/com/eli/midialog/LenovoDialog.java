/*
 * Stand-in for the com.eli.midialog dialog library: LenovoDialog, a message/confirm/input dialog built
 * with LenovoDialog.Builder. Shows a title, content text, an optional prompt, an optional input field
 * (or two password fields), an optional check box and up to three buttons (negative left, neutral,
 * positive right). A button with a callback calls it and leaves dismissing to the caller; a button
 * without one dismisses the dialog. The positive button of an input dialog calls onPositive (if set) and
 * then the InputCallback(s) with the typed text; with allowEmpty false it is disabled while the field is
 * empty. Views are made in code on an android.app.Dialog (getDialog()).
 */
package com.eli.midialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Builder.show() is the only way to create the dialog: the constructor runs build(), which reads
 * the Builder and adds rows to a DialogFrame in a fixed order (title, content, prompt, inputs,
 * check box, then the negative, neutral and positive buttons), and only then is the window shown.
 * Click handlers read the callbacks from the Builder when pressed, not when built. If both input
 * forms are set, only the single-field form is used. A field holding only spaces counts as empty,
 * so it keeps the positive button disabled. A text resource id of 0 becomes an empty string, so
 * title(0) still adds an empty title row.
 */
public class LenovoDialog {

    public interface SingleButtonCallback {
        void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which);
    }

    public interface InputCallback {
        void onInput(@NonNull LenovoDialog dialog, CharSequence input);
    }

    /** For the two-field form input(label, InputCallbacks): the texts of both fields. */
    public interface InputCallbacks {
        void onInput(@NonNull LenovoDialog dialog, CharSequence editText1, CharSequence editText2);
    }

    public interface CheckBoxCallback {
        void onCheckBoxChange(@NonNull LenovoDialog dialog, boolean isCheck);
    }

    /** Label of the check box shown by Builder.checkBox(true) ("do not remind again"). */
    static final String CHECK_BOX_LABEL = "不再提示";

    private final Builder builder;
    private final DialogFrame frame;
    private EditText input1;
    private EditText input2;
    private TextView positiveButton;
    private TextView negativeButton;
    private TextView neutralButton;

    private LenovoDialog(Builder builder) {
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

    /** The button for this action, or null when the dialog has none (lets tests press it). */
    public TextView getActionButton(DialogAction which) {
        switch (which) {
            case POSITIVE:
                return positiveButton;
            case NEGATIVE:
                return negativeButton;
            default:
                return neutralButton;
        }
    }

    /** The (first) input field, or null when the dialog has none. */
    public EditText getInputEditText() {
        return input1;
    }

    private void build() {
        Context context = builder.context;
        if (builder.title != null) {
            frame.addText(builder.title, 18, DialogFrame.COLOR_TITLE, true, DialogGravity.CENTER);
        }
        if (builder.content != null) {
            TextView content = frame.addText(builder.content, 15, DialogFrame.COLOR_TEXT, false,
                    builder.contentGravity);
            frame.applyTextColorRes(content, builder.contentColorRes);
            if (builder.contentTextSizeRes != 0) {
                content.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(builder.contentTextSizeRes));
            }
        }
        if (builder.prompt != null) {
            frame.addText(builder.prompt, 13, DialogFrame.COLOR_HINT, false, builder.promptGravity);
        }
        if (builder.inputCallback != null) {
            input1 = addInput(builder.inputHint, builder.inputPrefill);
        } else if (builder.inputCallbacks != null) {
            if (builder.inputLabel != null && builder.inputLabel.length() > 0) {
                frame.addText(builder.inputLabel, 14, DialogFrame.COLOR_TEXT, false, DialogGravity.LEFT);
            }
            input1 = addInput(null, null);
            input2 = addInput(null, null);
        }
        if (builder.checkBox) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(CHECK_BOX_LABEL);
            checkBox.setTextColor(DialogFrame.COLOR_TEXT);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (builder.checkCallback != null) {
                        builder.checkCallback.onCheckBoxChange(LenovoDialog.this, isChecked);
                    }
                }
            });
            frame.body.addView(checkBox, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (builder.negativeText != null) {
            negativeButton = frame.addButton(builder.negativeText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(DialogAction.NEGATIVE, builder.onNegative);
                }
            });
            negativeButton.setTextColor(DialogFrame.COLOR_TEXT);
            frame.applyTextColorRes(negativeButton, builder.negativeColorRes);
            if (builder.negativeBgRes != 0) {
                negativeButton.setBackgroundResource(builder.negativeBgRes);
            }
        }
        if (builder.neutralText != null) {
            neutralButton = frame.addButton(builder.neutralText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(DialogAction.NEUTRAL, builder.onNeutral);
                }
            });
        }
        if (builder.positiveText != null) {
            positiveButton = frame.addButton(builder.positiveText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressPositive();
                }
            });
        }
        if (input1 != null && builder.inputCallback != null && !builder.inputAllowEmpty) {
            updatePositiveEnabled();
            input1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updatePositiveEnabled();
                }
            });
        }
        if (builder.dismissListener != null) {
            frame.dialog.setOnDismissListener(builder.dismissListener);
        }
    }

    private EditText addInput(String hint, String prefill) {
        EditText editText = new EditText(builder.context);
        editText.setSingleLine(true);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setInputType(builder.inputType.toInputType());
        if (hint != null) {
            editText.setHint(hint);
        }
        if (builder.inputMaxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.inputMaxLength)});
        }
        if (prefill != null) {
            editText.setText(prefill);
            editText.setSelection(editText.getText().length());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = frame.dp(8);
        frame.body.addView(editText, params);
        return editText;
    }

    private void updatePositiveEnabled() {
        if (positiveButton != null) {
            boolean enabled = input1.getText().toString().trim().length() > 0;
            positiveButton.setEnabled(enabled);
            positiveButton.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    private void press(DialogAction action, SingleButtonCallback callback) {
        if (callback != null) {
            callback.onClick(this, action);
        } else {
            dismiss();
        }
    }

    private void pressPositive() {
        boolean handled = false;
        if (builder.onPositive != null) {
            builder.onPositive.onClick(this, DialogAction.POSITIVE);
            handled = true;
        }
        if (builder.inputCallback != null && input1 != null) {
            builder.inputCallback.onInput(this, input1.getText());
            handled = true;
        } else if (builder.inputCallbacks != null && input1 != null) {
            builder.inputCallbacks.onInput(this, input1.getText(), input2.getText());
            handled = true;
        }
        if (!handled) {
            dismiss();
        }
    }

    private void show() {
        frame.show(builder.cancelable, builder.touchCancelable);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private DialogGravity contentGravity = DialogGravity.CENTER;
        private int contentColorRes;
        private int contentTextSizeRes;
        private CharSequence prompt;
        private DialogGravity promptGravity = DialogGravity.CENTER;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;
        private SingleButtonCallback onNeutral;
        private int negativeBgRes;
        private int negativeColorRes;
        private String inputHint;
        private String inputPrefill;
        private boolean inputAllowEmpty = true;
        private InputCallback inputCallback;
        private String inputLabel;
        private InputCallbacks inputCallbacks;
        private DialogInputType inputType = DialogInputType.NORMAL;
        private int inputMaxLength;
        private boolean checkBox;
        private CheckBoxCallback checkCallback;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean cancelable = true;
        private boolean touchCancelable = true;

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

        public Builder content(int contentRes) {
            this.content = text(contentRes);
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentGravity(DialogGravity gravity) {
            this.contentGravity = gravity;
            return this;
        }

        /** Content text colour, a colour resource. */
        public Builder contentColor(int colorRes) {
            this.contentColorRes = colorRes;
            return this;
        }

        /** Content text size, a dimension resource. */
        public Builder contentTextSize(int dimenRes) {
            this.contentTextSizeRes = dimenRes;
            return this;
        }

        /** A smaller grey note under the content, above the input field. */
        public Builder prompt(int promptRes) {
            this.prompt = text(promptRes);
            return this;
        }

        public Builder promptGravity(DialogGravity gravity) {
            this.promptGravity = gravity;
            return this;
        }

        public Builder positive(int textRes) {
            this.positiveText = text(textRes);
            return this;
        }

        public Builder negative(int textRes) {
            this.negativeText = text(textRes);
            return this;
        }

        public Builder neutral(int textRes) {
            this.neutralText = text(textRes);
            return this;
        }

        public Builder neutral(CharSequence text) {
            this.neutralText = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            this.onNeutral = callback;
            return this;
        }

        /** Background of the negative button, a drawable resource. */
        public Builder negativeBgRes(int drawableRes) {
            this.negativeBgRes = drawableRes;
            return this;
        }

        /** Text colour of the negative button, a colour resource. */
        public Builder negativeColorRes(int colorRes) {
            this.negativeColorRes = colorRes;
            return this;
        }

        /** One input field with this hint and prefilled text; the positive button hands its text over. */
        public Builder input(String hint, String prefill, boolean allowEmpty, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputAllowEmpty = allowEmpty;
            this.inputCallback = callback;
            return this;
        }

        /**
         * Two input fields (a value and its confirmation, e.g. a password) under the label text; the
         * positive button hands both texts over.
         */
        public Builder input(String label, InputCallbacks callbacks) {
            this.inputLabel = label;
            this.inputCallbacks = callbacks;
            return this;
        }

        public Builder inputType(DialogInputType type) {
            this.inputType = type;
            return this;
        }

        public Builder inputMaxLength(int maxLength) {
            this.inputMaxLength = maxLength;
            return this;
        }

        /** Shows the "do not remind again" check box. */
        public Builder checkBox(boolean show) {
            this.checkBox = show;
            return this;
        }

        public Builder checkCallback(CheckBoxCallback callback) {
            this.checkCallback = callback;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /** Whether the back key closes the dialog. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Whether a touch outside the dialog closes it. */
        public Builder setTouchCancelable(boolean touchCancelable) {
            this.touchCancelable = touchCancelable;
            return this;
        }

        public LenovoDialog show() {
            LenovoDialog dialog = new LenovoDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
