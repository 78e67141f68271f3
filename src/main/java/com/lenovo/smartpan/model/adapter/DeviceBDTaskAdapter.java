/*
 * Binds device-side cloud transfer tasks into a sectioned list. Compared with the plain task
 * adapter, it adds folder tasks, saved-location text for finished tasks and defaults for unlisted
 * codes. The status selects the label, control drawable and bar state through the three lookup
 * methods. mTaskType chooses upload wording for 2 and push wording for 1 and 3, and cloudType
 * picks which cloud name prefixes a finished task's destination path. Taps on the progress bar and
 * on enabled header controls are reported through the base adapter's child-click listener.
 */
package com.lenovo.smartpan.model.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.baidu.DeviceBDTaskInfo;
import com.lenovo.smartpan.model.baidu.DeviceBDTaskSection;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.CircleStateProgressBar;

import java.util.List;

public class DeviceBDTaskAdapter extends BaseSectionQuickAdapter<DeviceBDTaskSection, BaseViewHolder> {

    private static final String TAG = "DeviceBDTaskAdapter";

    private int mTaskType;

    private BaseActivity context;
    /**
     * Read only for finished tasks when mTaskType is not 2. Values 0 and 1 choose different cloud
     * name strings, and any other value leaves the location text empty.
     */
    private int cloudType = 0; //default is baidu cloud.

    public DeviceBDTaskAdapter(BaseActivity context, List<DeviceBDTaskSection> data, int taskType, int cloudType) {
        super(R.layout.item_recyclerview_baidu_transfer, R.layout.layout_transfer_header, data);
        this.context = context;
        this.mTaskType = taskType;
        this.cloudType = cloudType;
    }

    @Override
    protected void convert(BaseViewHolder helper, DeviceBDTaskSection item) {
        CircleStateProgressBar mProgressBar = helper.getView(R.id.progress);
        ImageView ctrlBtn = helper.getView(R.id.iv_control);

        DeviceBDTaskInfo info = item.t;
        String fileName = info.getName();
        long length = 0, totalSize = 0, speed = 0;
        int percent = 0;
        // Length, size and speed are converted with Long.valueOf, and any failure is printed and
        // leaves them at 0. Percent uses integer division: 300 of 1200 gives 30000 / 1200 = 25. A
        // zero size gives 0.
        try {
            length = Long.valueOf(info.getLength());
            totalSize = Long.valueOf(info.getSize());
            speed = Long.valueOf(info.getSpeed());
            percent = totalSize > 0 ? (int) ((length * 100) / totalSize) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String fileSize = Utils.formatSize(length) + "/" + Utils.formatSize(totalSize);

        int status = info.getStatus();

        int ctrlResId = getctrlId(status);
        int stateResId = getStateId(status);
        CircleStateProgressBar.ProgressState circleState = getCircleState(status);

        String downloadSpeed = "";

        // Folder tasks show how many entries are done, with the count clamped to the total, so 12
        // of 10 becomes "  (10/10)". Finished tasks (status 5) get no count.
        if(info.getFtype() == 1) { //文件夹
            int curCount = info.getCount();
            int toCount = info.getTotal();
            if(curCount > toCount) curCount = toCount;

            if(status != 5) {
                downloadSpeed = "  (" + curCount + "/" + toCount + ")";
            }
        }

        // The speed text ends with a space and a tab to keep it apart from the folder count
        // appended after it.
        String curSpeed = Utils.formatSize(speed) + "/s \t";

        // Finished tasks replace the text with a location label plus getToDir(). Task type 2 uses
        // the private label; otherwise cloudType picks the cloud name.
        if(status == 5) {
            downloadSpeed = "";
            if(mTaskType == 2) { //传输列表--》已上传,显示保存到哪里
                downloadSpeed = context.getResources().getString(R.string.item_type_private) + info.getToDir();
            } else if(cloudType == 0) { //百度网盘，显示保存路径
                downloadSpeed = context.getResources().getString(R.string.item_tool_baidu) + info.getToDir();
            } else if(cloudType == 1) {
                downloadSpeed = context.getResources().getString(R.string.item_tool_tianyi) + info.getToDir();
            }

            if(info.getFtype() == 1) { //文件夹,不显示抓取数据部分，只显示文件夹父目录即可
                // For folders, everything after the last slash is dropped, so "label/a/b/folder"
                // becomes "label/a/b/". With no slash, lastIndex is 0 and the text becomes empty.
                int lastIndex = downloadSpeed.lastIndexOf("/") + 1;
                downloadSpeed = downloadSpeed.substring(0, lastIndex);
            }
        } else if(status == 3) {
            // Status 3 puts the speed before any folder count, e.g. formatted speed + "/s \t" + "
            // (3/10)".
            downloadSpeed = curSpeed + downloadSpeed;
        }

        int fileIcon = FileUtils.fmtFileIcon(info.getName());
        if(info.getFtype() == 1) {
            fileIcon = R.drawable.file_icon_folder;
        }

        //离线下载任务使用BT图标
        if(status == 2) {
            fileIcon = R.drawable.file_icon_bt;
        }
        // setGone with false removes the control icon and the text progress from the layout
        // entirely.
        helper.setText(R.id.tv_filename, fileName)
                .setText(R.id.tv_type, stateResId)
                .setText(R.id.tv_speed, downloadSpeed)
                .setGone(R.id.iv_control, false)
                .setGone(R.id.tv_progress, false)
                .setImageResource(R.id.iv_icon, fileIcon)
                .addOnClickListener(R.id.progress);

        // tv_speed is always shown, even when its text is empty.
        helper.setGone(R.id.tv_speed, true);

        if (status != 5) {
            ctrlBtn.setImageResource(ctrlResId);
            mProgressBar.setProgress(percent);
            mProgressBar.setState(circleState);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        // Runs last, so status 2 leaves the bar invisible even though it was just made visible
        // above.
        if (status == 2) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void convertHead(BaseViewHolder helper, DeviceBDTaskSection item) {

        helper.setText(R.id.tv_header_left, item.header);
        if (item.isEnableHeaderControl) {
            helper.setText(R.id.tv_header_right, item.ctrlTitle);
            helper.addOnClickListener(R.id.tv_header_right);
        } else {
            helper.setText(R.id.tv_header_right, "");
        }
    }

    /**
     * Unlike the plain task adapter, each lookup here starts from a default (waiting label, WAIT
     * state, pause drawable), so unlisted codes or task types still yield a real resource. Status
     * 0 gets its own waiting label. Status 5 maps to upload_to or push_to, shown beside the
     * destination text built in convert.
     */
    private int getStateId(int mTaskStatus) {
        int ctrlId = R.string.waiting;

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
                ctrlId = R.string.upload_to;
            } else if(mTaskStatus == 0) {
                ctrlId = R.string.task_watting;
            }
        } else if (1 == mTaskType || 3 == mTaskType) {
            if (mTaskStatus == 3) {
                ctrlId = R.string.uploading_to_baidu;
            } else if (mTaskStatus == 1) {
                ctrlId = R.string.waiting;
            } else if (mTaskStatus == 4) {
                ctrlId = R.string.pause;
            } else if (mTaskStatus == 6) {
                ctrlId = R.string.upload_to_baidu_failed;
            } else if (mTaskStatus == 5) {
                ctrlId = R.string.push_to;
            } else if (mTaskStatus == 2) {
                ctrlId = R.string.offline_downloading;
            } else if(mTaskStatus == 0) {
                ctrlId = R.string.task_watting;
            }
        }

        return ctrlId;
    }

    /**
     * Status 5 falls through to WAIT, but convert hides the bar for that status.
     */
    private CircleStateProgressBar.ProgressState getCircleState(int mTaskStatus) {
        CircleStateProgressBar.ProgressState state = CircleStateProgressBar.ProgressState.WAIT;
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

    private int getctrlId(int mTaskStatus) {
        // Codes 1 to 3 and any unlisted code use the pause drawable; 4 uses continue and 6 uses
        // again.
        int ctrlId = R.drawable.selector_button_transfer_pause;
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
