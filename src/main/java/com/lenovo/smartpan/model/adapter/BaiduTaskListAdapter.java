/*
 * Binds transfer tasks into a sectioned list. Header rows show a title and an optional clickable
 * control text; item rows show name, status label, speed and a circular progress bar. Each task's
 * status code drives three lookups: getStateId for the label, getctrlId for the control drawable
 * and getCircleState for the bar state. mTaskType, fixed at construction, picks upload wording for
 * type 2 and download wording for types 1 and 3. Taps on the progress bar and on enabled header
 * controls go to the base adapter's child-click listener.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.baidu.BaiduTaskInfo;
import com.lenovo.smartpan.model.baidu.BaiduTaskSection;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.CircleStateProgressBar;

import java.util.List;

public class BaiduTaskListAdapter extends BaseSectionQuickAdapter<BaiduTaskSection, BaseViewHolder> {

    private static final String TAG = "BaiduTaskListAdapter";

    /**
     * The constructor overwrites this value; 2 selects the upload labels in getStateId.
     */
    private int mTaskType = 2;

    private Context context;

    public BaiduTaskListAdapter(Context context, List<BaiduTaskSection> data, int type) {
        super(R.layout.item_recyclerview_baidu_transfer, R.layout.layout_transfer_header, data);
        this.context = context;
        this.mTaskType = type;
    }

    @Override
    protected void convert(BaseViewHolder helper, BaiduTaskSection item) {
        CircleStateProgressBar mProgressBar = helper.getView(R.id.progress);
        CircleStateProgressBar.ProgressState state = CircleStateProgressBar.ProgressState.START;
        ImageView ctrlBtn = helper.getView(R.id.iv_control);

        BaiduTaskInfo info = item.t;
        String fileName = info.getName();
        long length = 0, totalSize = 0, speed = 0;
        int percent = 0;
        // Sizes and speed are converted with Long.valueOf, and any exception is printed and leaves
        // them at 0, so the row shows no progress. Percent uses integer division: 512 of 2048
        // bytes gives 51200 / 2048 = 25. A zero total gives 0 instead of dividing by zero.
        try {
            length = Long.valueOf(info.getCurSize());
            totalSize = Long.valueOf(info.getSize());
            speed = Long.valueOf(info.getSpeed());
            percent = totalSize > 0 ? (int) ((length * 100) / totalSize) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String fileSize = Utils.formatSize(length) + "/" + Utils.formatSize(totalSize);

        int status = info.getStatus();

        Log.d(TAG, "baidu task name is " + fileName + ", status is " + status);

        int ctrlResId = getctrlId(status);
        int stateResId = getStateId(status);
        CircleStateProgressBar.ProgressState circleState = getCircleState(status);
        String downloadSpeed = "";
        // Speed text is built only for status 3, the code getStateId labels as uploading or
        // downloading.
        if (status == 3) {
            downloadSpeed = Utils.formatSize(speed) + "/s";
        }

        int fileIcon = FileUtils.fmtFileIcon(info.getName());
        // Status 2, labelled offline downloading, swaps in the BT icon, and its progress bar is
        // hidden further down.
        if (status == 2) {
            fileIcon = R.drawable.file_icon_bt;
        }
        // setVisible with false makes views INVISIBLE, so the control icon and the text progress
        // keep their layout space while hidden.
        helper.setText(R.id.tv_filename, fileName)
                .setText(R.id.tv_type, stateResId)
                .setText(R.id.tv_speed, downloadSpeed)
                .setVisible(R.id.iv_control, false)
                .setVisible(R.id.tv_progress, false)
                .setImageResource(R.id.iv_icon, fileIcon)
                .addOnClickListener(R.id.progress);

        if (status == 3) {
            helper.setVisible(R.id.tv_speed, true);
        } else {
            helper.setVisible(R.id.tv_speed, false);
        }
        // Status 5, labelled success, hides the bar. Every other status first sets the control
        // image, the percent and the circle state.
        if (status != 5) {
            ctrlBtn.setImageResource(ctrlResId);
            mProgressBar.setProgress(percent);
            mProgressBar.setState(circleState);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        // This runs after the block above, so status 2 ends with the bar invisible even though it
        // was just made visible.
        if (status == 2) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void convertHead(BaseViewHolder helper, BaiduTaskSection item) {
        // When the header control is disabled, the right text is cleared because a recycled header
        // view may still hold an earlier title.
        helper.setText(R.id.tv_header_left, item.header);
        if (item.isEnableHeaderControl) {
            helper.setText(R.id.tv_header_right, item.ctrlTitle);
            helper.addOnClickListener(R.id.tv_header_right);
        } else {
            helper.setText(R.id.tv_header_right, "");
        }
    }

    /**
     * Maps a status code to a label string resource. Task type 2 uses upload wording, types 1 and
     * 3 use download wording, and only the download types label status 2. Unlisted codes or task
     * types return 0.
     */
    private int getStateId(int mTaskStatus) {
        int ctrlId = 0;
        if (2 == mTaskType) {
            if (mTaskStatus == 3) {
                ctrlId = R.string.uploading;
            } else if (mTaskStatus == 1) {
                ctrlId = R.string.waiting;
            } else if (mTaskStatus == 4) {
                ctrlId = R.string.pause;
            } else if (mTaskStatus == 6) {
                ctrlId = R.string.upload_failed;
            } else if (mTaskStatus == 5) {
                ctrlId = R.string.upload_success;
            }
        } else if (1 == mTaskType || 3 == mTaskType) {
            if (mTaskStatus == 3) {
                ctrlId = R.string.downloading;
            } else if (mTaskStatus == 1) {
                ctrlId = R.string.waiting;
            } else if (mTaskStatus == 4) {
                ctrlId = R.string.pause;
            } else if (mTaskStatus == 6) {
                ctrlId = R.string.download_failed;
            } else if (mTaskStatus == 5) {
                ctrlId = R.string.download_success;
            } else if (mTaskStatus == 2) {
                ctrlId = R.string.offline_downloading;
            }
        }

        return ctrlId;
    }

    /**
     * Maps status to the bar state: 2 and 3 give START, 1 gives WAIT, 4 gives PAUSE and 6 gives
     * FAILED. Any other code, including 5, returns null.
     */
    private CircleStateProgressBar.ProgressState getCircleState(int mTaskStatus) {
        CircleStateProgressBar.ProgressState state = null;
        if (mTaskStatus == 3 || mTaskStatus == 2) {
            state = CircleStateProgressBar.ProgressState.START;
        } else if (mTaskStatus == 1) {
            state = CircleStateProgressBar.ProgressState.WAIT;
        } else if (mTaskStatus == 4) {
            state = CircleStateProgressBar.ProgressState.PAUSE;
        } else if (mTaskStatus == 6) {
            state = CircleStateProgressBar.ProgressState.FAILED;
        }

        return state;
    }

    /**
     * Picks the control drawable: pause for codes 1 to 3, continue for 4, again for 6 and 0 for
     * anything else.
     */
    private int getctrlId(int mTaskStatus) {
        int ctrlId = 0;
        if (mTaskStatus == 3 || mTaskStatus == 2 || mTaskStatus == 1) {
            ctrlId = R.drawable.selector_button_transfer_pause;
        } else if (mTaskStatus == 4) {
            ctrlId = R.drawable.selector_button_transfer_continue;
        } else if (mTaskStatus == 6) {
            ctrlId = R.drawable.selector_button_transfer_again;
        }

        return ctrlId;
    }
}
