/*
 * Hosts day, month and year views in one container and switches between them with three tab
 * buttons. initViews creates all three child fragments once and opens the day view. changeFragment
 * hides the current child and then either adds the chosen one on its first use or shows it again.
 * Since hide and show don't move a child through pause and resume, changeFragment calls onPause
 * and onResume on the children itself. The host activity must be a CloudDbActivity, because
 * initViews casts to it.
 */
package com.lenovo.smartpan.ui.main.cloud.db;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.ui.main.cloud.BaseCloudFragment;

public class TimeLineFragment extends Fragment implements View.OnClickListener {

    private CloudDbActivity mCurActivity;

    /**
     * The child now shown; it is null only until the first changeFragment call.
     */
    private BaseCloudFragment mCurFragment;
    private DayFragment mDayFragment;
    private MonthFragment mMonthFragment;
    private YearFragment mYearFragment;

    private Button mDayBtn;
    private Button mMonthBtn;
    private Button mYearBtn;


    private void changeFragment(int pos) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (mCurFragment != null) {
            // Hiding does not pause the child, so it is paused by hand before the switch.
            mCurFragment.onPause();
            transaction.hide(mCurFragment);
        }

        if (pos == 0) {
            initTabView(mDayBtn);
            mCurFragment = mDayFragment;
        } else if (pos == 1) {
            initTabView(mMonthBtn);
            mCurFragment = mMonthFragment;
        } else if (pos == 2) {
            initTabView(mYearBtn);
            mCurFragment = mYearFragment;
        }

        // A child is added to the container on its first selection and resumed by hand on later
        // ones.
        if (!mCurFragment.isAdded()) {
            transaction.add(R.id.fragment_content, mCurFragment);
        } else {
            mCurFragment.onResume();
        }
        transaction.show(mCurFragment);
        // Allows the switch to commit even after the host's state has been saved, at the cost of
        // that state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Clears all three buttons and then selects one, so exactly one tab is highlighted.
     */
    private void initTabView(Button button) {
        mDayBtn.setSelected(false);
        mMonthBtn.setSelected(false);
        mYearBtn.setSelected(false);
        button.setSelected(true);
    }

    private void initViews(View view) {
        // The cast fails unless the host is a CloudDbActivity; its $ helper finds each button and
        // sets this fragment as its click listener.
        mCurActivity = (CloudDbActivity) getActivity();
        mDayBtn = mCurActivity.$(view, R.id.tab_file_day, this);
        mMonthBtn = mCurActivity.$(view, R.id.tab_file_month, this);
        mYearBtn = mCurActivity.$(view, R.id.tab_file_year, this);
        mDayFragment = new DayFragment();
        mMonthFragment = new MonthFragment();
        mYearFragment = new YearFragment();

        // Only the month and year views receive the host's file type here.
        mMonthFragment.setFileType(mCurActivity.getFileType(), "");
        mYearFragment.setFileType(mCurActivity.getFileType(), "");

        // The day tab is the starting view.
        changeFragment(0);
    }

    @Override
    public void onClick(View view) {
        int pos = 0;
        switch (view.getId()) {
            case R.id.tab_file_day:
                pos = 0;
                break;
            case R.id.tab_file_month:
                pos = 1;
                break;
            case R.id.tab_file_year:
                pos = 2;
                break;
            // Clicks from any other view return early and don't switch tabs.
            default:
                return;
        }

        changeFragment(pos);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated with the container's layout params but not attached, since the
        // framework attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_nav_timeline, container, false);
        initViews(view);
        return view;
    }
}
