/*
 * Builds a bottom-anchored dialog in code that lists six duplicate-selection rules as radio
 * buttons under a title, with a cancel line at the end. The constructor builds the content and the
 * window settings. A tap on a rule first dismisses the dialog and then passes that rule's index to
 * the listener. Cancel only dismisses. The listener is read when a tap happens, so it can be set
 * after construction.
 */
package com.lenovo.smartpan.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lenovo.smartpan.R;

/**
 * "Smart select" of the duplicate list: which copies of each duplicate group get selected for
 * deletion (one copy always stays). Types: 0 the longer names (the shortest stays), 1 the shorter
 * names (the longest stays), 2 the longer paths, 3 the shorter paths, 4 the earlier files (the
 * latest stays), 5 the later files (the earliest stays). The current type is shown ticked; a tap
 * reports the chosen type and closes the dialog.
 */
public class DuplicateStyleDialog extends Dialog {
    /**
     * Each array index is the type number sent to the listener and compared with mSelectedType, so
     * reordering these entries changes what each type number means to callers.
     */
    private static final int[] STYLE_TEXT = {
            R.string.redundant_select_name_longer, R.string.redundant_select_name_shorter,
            R.string.redundant_select_path_longer, R.string.redundant_select_path_shorter,
            R.string.redundant_select_time_earlier, R.string.redundant_select_time_later};

    /**
     * Compared with each row index to pick the checked button; a value outside 0..5 leaves every
     * button unchecked.
     */
    private final int mSelectedType;
    /**
     * Null means a tapped rule only closes the dialog.
     */
    private onItemOnClickListener mListener;

    public DuplicateStyleDialog(Context context, int selectedType) {
        super(context);
        this.mSelectedType = selectedType;
        // Must come before setContentView, because Android refuses window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createContentView(context));
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the content's own rounded white drawable show
            // in place of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full width, content height and bottom gravity make the dialog sit as a sheet along
            // the bottom edge.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * Replaces any listener set earlier.
     */
    public void onItemOnClickListener(onItemOnClickListener listener) {
        this.mListener = listener;
    }

    private View createContentView(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 16 dp to px, rounding to nearest: density 2.0 gives 32.5, so 32 px; density 1.5
        // gives 24.5, so 24 px.
        int padding = (int) (16 * density + 0.5f);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(12 * density);
        root.setBackground(background);

        TextView title = new TextView(context);
        title.setText(R.string.redundant_smart_select);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(Color.parseColor("#333333"));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, padding);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < STYLE_TEXT.length; i++) {
            // The anonymous listener below captures this final copy, because the loop counter i is
            // not effectively final.
            final int type = i;
            RadioButton item = new RadioButton(context);
            item.setText(STYLE_TEXT[i]);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            item.setTextColor(Color.parseColor("#333333"));
            // The buttons share no RadioGroup, so this initial check is the only thing marking the
            // current type; the dialog closes at the first tap anyway.
            item.setChecked(i == mSelectedType);
            // Keeps the button's own left and right padding, which leaves room for the radio mark,
            // and only sets vertical padding to half of padding, for example 16 px at density 2.
            item.setPadding(item.getPaddingLeft(), padding / 2, item.getPaddingRight(), padding / 2);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before reporting, so the dialog is already closing when the
                    // listener runs.
                    dismiss();
                    if (mListener != null) {
                        mListener.onSelected(type);
                    }
                }
            });
            root.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Cancel only closes the dialog, so the caller gets no onSelected call and keeps its
        // current type.
        TextView cancel = new TextView(context);
        cancel.setText(R.string.cancel);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        cancel.setTextColor(Color.parseColor("#666666"));
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, padding, 0, 0);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    public interface onItemOnClickListener {
        void onSelected(int type);
    }
}
