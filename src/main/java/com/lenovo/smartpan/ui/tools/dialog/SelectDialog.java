/*
 * Builds the pick dialog's view in code: an optional title, a ListView in single or multiple
 * choice mode, and a row of buttons. The ListView's checked state is the only record of the pick.
 * getSelected reads it back position by position, and confirm checks the count against minSelect
 * and maxSelect before it dismisses the dialog and calls the listener. The cancel button and the
 * dialog's own cancel path (back key, touch outside) both end in listener.onCancel.
 * createContentView must run before getSelected or confirm, because it is what sets listView.
 */
package com.lenovo.smartpan.ui.tools.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.ui.tools.base.BaseDialog;
import com.lenovo.smartpan.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog that lets the user pick entries of a list. Single select (setSingleSelect) picks one
 * entry with one tap and closes; otherwise entries are ticked (at most setMaxSelect, at least
 * setMinSelect before confirm is taken) and the confirm button hands them on. The listener gets
 * the picked entries by list position.
 */
public final class SelectDialog {

    /**
     * No instances; the type only groups OnListener and Builder.
     */
    private SelectDialog() {
    }

    public interface OnListener<T> {
        /**
         * The map is a HashMap, so its keys come in no set order; a caller that needs list order
         * has to sort the positions.
         */
        void onSelected(BaseDialog dialog, HashMap<Integer, T> data);

        void onCancel(BaseDialog dialog);
    }

    public static final class Builder extends BaseDialog.Builder<Builder> {
        private String title;
        private List<String> list = new ArrayList<>();
        private boolean singleSelect = false;
        /**
         * The defaults put no upper limit and no lower limit on the pick, and nothing is ticked at
         * first.
         */
        private int maxSelect = Integer.MAX_VALUE;
        private int minSelect = 0;
        private int[] select = new int[0];
        private OnListener<String> listener;
        /**
         * This is set only in createContentView, and getSelected and confirm read it.
         */
        private ListView listView;

        public Builder(Activity activity) {
            super(activity);
        }

        public Builder setTitle(int resId) {
            this.title = activity.getString(resId);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setList(String[] items) {
            this.list = new ArrayList<>(Arrays.asList(items));
            return this;
        }

        /**
         * Both limits are fixed at 1 here, so a later setMaxSelect or setMinSelect call replaces
         * them; the order of the setter calls matters.
         */
        public Builder setSingleSelect() {
            this.singleSelect = true;
            this.maxSelect = 1;
            this.minSelect = 1;
            return this;
        }

        public Builder setSelect(int... positions) {
            // A null varargs array becomes an empty one, so the loop in createContentView never
            // has to check for null.
            this.select = positions == null ? new int[0] : positions;
            return this;
        }

        public Builder setMaxSelect(int maxSelect) {
            this.maxSelect = maxSelect;
            return this;
        }

        public Builder setMinSelect(int minSelect) {
            this.minSelect = minSelect;
            return this;
        }

        public Builder setListener(OnListener<String> listener) {
            this.listener = listener;
            return this;
        }

        @Override
        protected View createContentView(final BaseDialog dialog) {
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

            listView = new ListView(activity);
            // The choice mode matches the row layout chosen below, so the tick or radio mark
            // follows the checked state.
            listView.setChoiceMode(singleSelect ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
            listView.setAdapter(new ArrayAdapter<>(activity, singleSelect
                    ? android.R.layout.simple_list_item_single_choice
                    : android.R.layout.simple_list_item_multiple_choice, list));
            // Positions outside the list are skipped; with three entries, setSelect(0, 5) ticks
            // only entry 0.
            for (int position : select) {
                if (position >= 0 && position < list.size()) {
                    listView.setItemChecked(position, true);
                }
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ListView changes the checked state before it calls onItemClick, so
                    // isItemChecked already shows the new state. With maxSelect 2 and two entries
                    // ticked, a third tap makes the count 3, and that entry is unticked again.
                    // Unticking never raises the count, so it is always kept.
                    if (singleSelect) {
                        // Here both limits are 1, so the one checked entry passes confirm at once.
                        confirm(dialog);
                    } else if (listView.isItemChecked(position) && getSelected().size() > maxSelect) {
                        // over the limit: the tap is taken back
                        listView.setItemChecked(position, false);
                    }
                }
            });
            root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout buttons = new LinearLayout(activity);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            Button cancel = new Button(activity);
            cancel.setText(R.string.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss does not fire the OnCancelListener set in BaseDialog, so this tap
                    // reaches listener.onCancel once and the Builder's onCancel is not called as
                    // well.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onCancel(dialog);
                    }
                }
            });
            buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // In single select the tap itself confirms, so there is no confirm button.
            if (!singleSelect) {
                Button ok = new Button(activity);
                ok.setText(R.string.confirm);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirm(dialog);
                    }
                });
                buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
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
         * Walks every position of the list, so an entry counts only while its row is checked.
         */
        private HashMap<Integer, String> getSelected() {
            HashMap<Integer, String> selected = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                if (listView.isItemChecked(i)) {
                    selected.put(i, list.get(i));
                }
            }
            return selected;
        }

        private void confirm(BaseDialog dialog) {
            HashMap<Integer, String> selected = getSelected();
            // When the count is out of range, the dialog stays open and nothing is reported; with
            // minSelect 2 and one entry ticked, the confirm tap does nothing.
            if (selected.size() < minSelect || selected.size() > maxSelect) {
                return;
            }
            // The listener always gets a dialog that is already dismissed.
            dialog.dismiss();
            if (listener != null) {
                listener.onSelected(dialog, selected);
            }
        }
    }
}
