/*
 * Horizontal bar built in code: a ClearEditText that takes the free width, followed by a cancel
 * label. showPanel and hidePanel switch its visibility and report the change through onVisible.
 * Each callback checks for a null listener, so the listener may be absent at any time. hidePanel
 * empties the box, so the panel always reopens without old text.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;

/**
 * A search bar for the file lists: an input box and a cancel button. The keyboard's search key
 * reports the typed text (onSearch); cancel hides the bar (onVisible(false)) and reports onCancel.
 */
public class SearchPanel extends LinearLayout {
    private final ClearEditText mSearchEdit;
    private OnSearchActionListener mListener;

    public SearchPanel(Context context) {
        this(context, null);
    }

    public SearchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 8 dp to px, rounded: at density 2.0 this gives 16 px. The value serves as the
        // bar's padding and as the gap before cancel.
        int padding = (int) (8 * density + 0.5f);
        setPadding(padding, padding, padding, padding);

        mSearchEdit = new ClearEditText(context);
        mSearchEdit.setSingleLine(true);
        mSearchEdit.setHint(R.string.hint_search_file);
        mSearchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key is accepted either as the search action id or as an Enter key
                // event, depending on how the keyboard reports it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Enter arrives as a key-down and then a key-up. Only the down starts a
                    // search; the up is consumed, so one press searches once.
                    if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    hideKeyboard();
                    if (mListener != null) {
                        // The text is trimmed before it is reported, so spaces around a name do
                        // not reach the filter. An empty box is still reported.
                        mListener.onSearch(mSearchEdit.getText().toString().trim());
                    }
                    return true;
                }
                return false;
            }
        });
        addView(mSearchEdit, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView cancel = new TextView(context);
        cancel.setText(R.string.cancel);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cancel.setTextColor(Color.parseColor("#333333"));
        cancel.setPadding(padding, 0, 0, 0);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // hidePanel runs first, so the listener receives onVisible(false) before onCancel.
                hidePanel();
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });
        addView(cancel, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnSearchListener(OnSearchActionListener listener) {
        this.mListener = listener;
    }

    public void showPanel() {
        setVisibility(VISIBLE);
        // Focus moves to the box; this code does not open the keyboard.
        mSearchEdit.requestFocus();
        if (mListener != null) {
            mListener.onVisible(true);
        }
    }

    public void hidePanel() {
        // Clearing here means the next showPanel starts with an empty box.
        mSearchEdit.setText("");
        hideKeyboard();
        setVisibility(GONE);
        if (mListener != null) {
            mListener.onVisible(false);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
        }
    }

    public interface OnSearchActionListener {
        void onVisible(boolean visible);

        void onSearch(String filter);

        void onCancel();
    }
}
