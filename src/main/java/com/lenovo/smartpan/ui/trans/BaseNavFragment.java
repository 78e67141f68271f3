/*
 * Base for the transfer screen's fragments: it holds the owning TransActivity, three shared
 * task-control title resources, a typed findViewById helper and a back-press hook that by default
 * does not consume the event.
 */
package com.lenovo.smartpan.ui.trans;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lenovo.smartpan.R;

public class BaseNavFragment extends Fragment {

    protected TransActivity transActivity;
    protected static final int[] TRANS_CONTROL_TITLE = new int[]{
            R.string.clear_transfer_tasks,
            R.string.retry_failed_tasks,
            R.string.clear_failed_tasks
    };

    @SuppressWarnings("unchecked")
    public <T extends View> T $(View root, int viewId) {
        return (T) root.findViewById(viewId);
    }

    public boolean onBackPressed() {
        return false;
    }

}
