/*
 * Builds a time-of-day dialog in code on top of BaseDialog.Builder. The setters store title,
 * button texts, start time text and listener; initTimeData turns them into wheel labels and start
 * indices, and createContentView lays out the title, two NumberPicker wheels and two buttons. The
 * wheels run over indices 0-23 and 0-59 with zero-padded labels, so the values handed to
 * OnListener.onSelected are the picked hour and minute themselves. Each button dismisses the
 * dialog and then calls the listener, and the onCancel override forwards to the listener too.
 */
package com.lenovo.smartpan.widget.timepicker;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lenovo.smartpan.ui.tools.base.BaseDialog;
import com.lenovo.smartpan.utils.Utils;

/**
 * Dialog to pick a time of day: an hour wheel (00-23) and a minute wheel (00-59), starting at
 * setHour/setMinute ("HH", "mm"), with cancel and confirm buttons.
 */
public final class PickerDialog {

    private PickerDialog() {
    }

    /**
     * Receives the result: onSelected with hour 0-23 and minute 0-59 after confirm, onCancel after
     * the cancel button or the builder's onCancel.
     */
    public interface OnListener {
        void onSelected(BaseDialog dialog, int hour, int minute);

        void onCancel(BaseDialog dialog);
    }

    public static final class Builder extends BaseDialog.Builder<Builder> {
        private String title;
        private String confirm;
        private String cancel;
        /**
         * Start time as text, read only by initTimeData; with no setter call the wheels start at
         * 00:00.
         */
        private String hourText = "00";
        private String minuteText = "00";
        private String[] hours;
        private String[] minutes;
        /**
         * Start wheel indices, valid only after initTimeData has run.
         */
        private int hour;
        private int minute;
        private OnListener listener;

        public Builder(Activity activity) {
            super(activity);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setConfirm(String confirm) {
            this.confirm = confirm;
            return this;
        }

        public Builder setCancel(String cancel) {
            this.cancel = cancel;
            return this;
        }

        /**
         * Takes effect only when initTimeData runs; createContentView calls it only if it has not
         * run yet, so a setHour or setMinute after an explicit initTimeData leaves the start time
         * unchanged.
         */
        public Builder setHour(String hour) {
            this.hourText = hour;
            return this;
        }

        public Builder setMinute(String minute) {
            this.minuteText = minute;
            return this;
        }

        /**
         * Makes the wheel texts and takes the start time from setHour/setMinute (out of range or
         * not a number gives 0).
         */
        public Builder initTimeData() {
            // Label i is i written with two digits, index 7 showing "07", so label order matches
            // wheel index.
            hours = new String[24];
            for (int i = 0; i < hours.length; i++) {
                hours[i] = String.format("%02d", i);
            }
            minutes = new String[60];
            for (int i = 0; i < minutes.length; i++) {
                minutes[i] = String.format("%02d", i);
            }
            // parse("7", 23) gives 7, parse(" 30 ", 59) gives 30 after trimming, and parse("24",
            // 23) or parse("ab", 23) gives 0.
            hour = parse(hourText, 23);
            minute = parse(minuteText, 59);
            return this;
        }

        public Builder setListener(OnListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Catches every Exception, so a null text, which fails in trim, also gives 0 rather than
         * throwing.
         */
        private static int parse(String text, int max) {
            try {
                int value = Integer.parseInt(text.trim());
                return value < 0 || value > max ? 0 : value;
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        protected View createContentView(final BaseDialog dialog) {
            // Fills the wheel data on first use when the caller never called initTimeData.
            if (hours == null) {
                initTimeData();
            }
            int padding = Utils.dipToPx(16);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(Utils.dipToPx(8));
            root.setBackground(background);

            if (title != null) {
                TextView titleView = new TextView(activity);
                titleView.setText(title);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                titleView.setTextColor(Color.BLACK);
                titleView.setGravity(Gravity.CENTER);
                titleView.setPadding(padding, padding, padding, padding);
                root.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            LinearLayout wheels = new LinearLayout(activity);
            wheels.setOrientation(LinearLayout.HORIZONTAL);
            wheels.setGravity(Gravity.CENTER);
            // Each wheel starts at the parsed index, which equals the parsed time because label i
            // is i.
            final NumberPicker hourPicker = makePicker(hours, hour);
            final NumberPicker minutePicker = makePicker(minutes, minute);
            TextView colon = new TextView(activity);
            colon.setText(":");
            colon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            colon.setPadding(padding, 0, padding, 0);
            wheels.addView(hourPicker);
            wheels.addView(colon);
            wheels.addView(minutePicker);
            root.addView(wheels, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout buttons = new LinearLayout(activity);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            Button cancelButton = new Button(activity);
            // Without setCancel the platform's cancel text is shown; the confirm button likewise
            // falls back to android.R.string.ok.
            cancelButton.setText(cancel != null ? cancel : activity.getString(android.R.string.cancel));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs, so the listener always
                    // receives an already dismissed dialog.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onCancel(dialog);
                    }
                }
            });
            Button confirmButton = new Button(activity);
            confirmButton.setText(confirm != null ? confirm : activity.getString(android.R.string.ok));
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        // getValue returns the wheel index, which is the hour or minute itself
                        // since the labels run from 00 in order.
                        listener.onSelected(dialog, hourPicker.getValue(), minutePicker.getValue());
                    }
                }
            });
            // Width 0 with weight 1 on both buttons splits the row evenly between them.
            buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            return root;
        }

        @Override
        protected void onCancel(BaseDialog dialog) {
            if (listener != null) {
                listener.onCancel(dialog);
            }
        }

        /**
         * Wrapping lets scrolling past the last value continue at 00; blocking descendant focus
         * stops the wheel's inner text field from taking focus and accepting typed input.
         */
        private NumberPicker makePicker(String[] values, int value) {
            NumberPicker picker = new NumberPicker(activity);
            picker.setMinValue(0);
            picker.setMaxValue(values.length - 1);
            picker.setDisplayedValues(values);
            picker.setValue(value);
            picker.setWrapSelectorWheel(true);
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            return picker;
        }
    }
}
