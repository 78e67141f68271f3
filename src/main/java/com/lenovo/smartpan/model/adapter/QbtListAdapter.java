/*
 * Shows torrent download tasks grouped under section headers. Each task row turns the raw task
 * state into a status code through QbtContants. Three private lookups then pick the status text,
 * control icon and progress-circle state from that code. Finished tasks (code 4) hide the progress
 * circle, and every other code shows it with the current percentage. Header rows show a title and,
 * when enabled, a tappable control text; taps on the progress circle and on the header control go
 * to the caller's child-click listener.
 */
package com.lenovo.smartpan.model.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.qbt.QbtContants;
import com.lenovo.smartpan.model.oneos.qbt.QbtSection;
import com.lenovo.smartpan.model.oneos.qbt.QbtTaskInfo;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.CircleStateProgressBar;

import java.util.List;

public class QbtListAdapter extends BaseSectionQuickAdapter<QbtSection, BaseViewHolder> {
    private static final String TAG = "QbtListAdapter";
    private BaseActivity context;

    public QbtListAdapter(BaseActivity context, List<QbtSection> data) {
        super(R.layout.item_recyclerview_baidu_transfer, R.layout.layout_transfer_header, data);
        this.context = context;
    }

    // task status: 1 downloading, 2 waiting, 3 paused, 4 finished, 5 failed
    @Override
    protected void convert(BaseViewHolder helper, QbtSection item) {
        CircleStateProgressBar circleProgressBar = helper.getView(R.id.progress);
        String byteSpeed = "";
        ImageView iv_control = helper.getView(R.id.iv_control);
        QbtTaskInfo info = item.t;
        String taskName = info.getName();
        // Progress is a fraction, so 0.456 becomes 45; the cast truncates.
        int progress = (int) (info.getProgress() * 100);
        int status = QbtContants.getQbtTaskStatus(info.getState());
        int controlResId = getCtrlId(status);
        int statusResId = getStateId(status);
        CircleStateProgressBar.ProgressState statusProgress = getCircleState(status);
        int iconResId = FileUtils.fmtFileIcon(info.getName());
        // Speed text is built only while downloading, as a formatted size followed by "/s".
        if (status == 1) {
            byteSpeed = Utils.formatSize(info.getDlspeed()) + "/s";
        }
        // The control icon and the percentage text are hidden in every row; the progress circle
        // carries the tap instead.
        helper.setText(R.id.tv_filename, taskName).setText(R.id.tv_type, statusResId).setText(R.id.tv_speed, byteSpeed)
                .setVisible(R.id.iv_control, false)
                .setVisible(R.id.tv_progress, false).addOnClickListener(R.id.progress);
        if (status == 1) {
            helper.setVisible(R.id.tv_speed, true);
        } else {
            helper.setVisible(R.id.tv_speed, false);
        }
        if (status != 4) {
            // The control image is set even though that view was hidden above.
            iv_control.setImageResource(controlResId);
            circleProgressBar.setProgress(progress);
            circleProgressBar.setState(statusProgress);
            circleProgressBar.setVisibility(View.VISIBLE);
            // Unfinished tasks whose file type is unrecognised show the torrent icon; finished
            // ones keep the generic icon.
            if (iconResId == R.drawable.file_icon_unknown)
                iconResId = R.drawable.file_icon_bt;
        } else {
            circleProgressBar.setVisibility(View.INVISIBLE);
        }
        helper.setImageResource(R.id.iv_icon, iconResId);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, QbtSection item) {
        helper.setText(R.id.tv_header_left, item.header);
        // Without header control the right text is cleared, so a recycled header does not keep an
        // old title.
        if (item.isEnableHeaderControl) {
            helper.setText(R.id.tv_header_right, item.ctrlTitle);
            helper.addOnClickListener(R.id.tv_header_right);
        } else {
            helper.setText(R.id.tv_header_right, "");
        }
    }

    /**
     * Codes 1, 2, 3 and 5 map to START, WAIT, PAUSE and FAILED; 4 and any other code give null,
     * and convert does not call setState for 4.
     */
    private CircleStateProgressBar.ProgressState getCircleState(int state) {
        if (state == 1) {
            return CircleStateProgressBar.ProgressState.START;
        } else if (state == 2) {
            return CircleStateProgressBar.ProgressState.WAIT;
        } else if (state == 3) {
            return CircleStateProgressBar.ProgressState.PAUSE;
        } else if (state == 5) {
            return CircleStateProgressBar.ProgressState.FAILED;
        } else {
            return null;
        }
    }


    /**
     * Downloading and waiting both offer pause, paused offers continue and failed offers retry;
     * any other code returns 0.
     */
    private int getCtrlId(int state) {
        if (state == 1 || state == 2) {
            return R.drawable.selector_button_transfer_pause;
        } else if (state == 3) {
            return R.drawable.selector_button_transfer_continue;
        } else if (state == 5) {
            return R.drawable.selector_button_transfer_again;
        } else {
            return 0;
        }
    }

    /**
     * Maps each of the five codes to its status string resource; any other code returns 0.
     */
    private int getStateId(int state) {
        if (state == 1) {
            return R.string.downloading;
        } else if (state == 2) {
            return R.string.waiting;
        } else if (state == 3) {
            return R.string.pause;
        } else if (state == 5) {
            return R.string.download_failed;
        } else if (state == 4) {
            return R.string.download_finish;
        } else {
            return 0;
        }
    }

}
