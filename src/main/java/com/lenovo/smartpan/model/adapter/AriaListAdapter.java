/*
 * Binds download tasks to a sectioned RecyclerView list. Header rows show a title and an optional
 * right-hand control, and each task row shows a name, size progress, speed, status text and a
 * circular progress control. convert derives the name from the torrent info or file paths, parses
 * the length and speed strings, then maps the status string to a progress state, label and control
 * image before setting views. Clicks on the control and progress views are only registered here;
 * listeners on the adapter handle them.
 */
package com.lenovo.smartpan.model.adapter;

import android.util.Log;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.aria.AriaFile;
import com.lenovo.smartpan.model.oneos.aria.AriaInfo;
import com.lenovo.smartpan.model.oneos.aria.AriaSection;
import com.lenovo.smartpan.model.oneos.aria.BitTorrent;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.CircleStateProgressBar;

import java.util.List;

public class AriaListAdapter extends BaseSectionQuickAdapter<AriaSection, BaseViewHolder> {

    private static final String TAG = AriaListAdapter.class.getSimpleName();

    private BaseActivity context;

    public AriaListAdapter(BaseActivity context, List<AriaSection> data) {
        // Item rows use the transfer item layout and section headers use the transfer header
        // layout.
        super(R.layout.item_recyclerview_baidu_transfer, R.layout.layout_transfer_header, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, AriaSection item) {
        CircleStateProgressBar progress = (CircleStateProgressBar) helper.getView(R.id.progress);
        String speed = "";
        CircleStateProgressBar.ProgressState state = CircleStateProgressBar.ProgressState.START;
        int stateResource = R.drawable.selector_button_transfer_pause;
        String fileName = "";
        ImageView ivControl = helper.getView(R.id.iv_control);
        int stateStr = 0;
        AriaInfo ariaInfo = item.t;
        boolean isBT = false;
        BitTorrent bitTorrent = ariaInfo.getBittorrent();
        // A torrent task is named from its torrent info when present, otherwise after the first
        // file's path. A plain task joins the names of all its files, each followed by a space.
        if (bitTorrent != null) {
            isBT = true;
            if (bitTorrent.getInfo() != null) {
                fileName = bitTorrent.getInfo().getName();
            } else {
                List<AriaFile> files = ariaInfo.getFiles();
                if (!files.isEmpty()) {
                    fileName = FileUtils.getFileName(files.get(0).getPath());
                }
            }
        } else {
            List<AriaFile> files = ariaInfo.getFiles();
            if (files != null && files.size() > 0) {
                for (AriaFile ariaFile : files) {
                    fileName += FileUtils.getFileName(ariaFile.getPath()) + " ";
                }
            }
        }
        int percentage = 0;
        long completeSize = 0;
        long totalSize = 0;
        long speedValue = 0;
        // The lengths and speed arrive as strings. If one fails to parse, the values parsed before
        // it are kept and the rest stay 0. Multiplying before dividing keeps whole percents: 512
        // done of 2048 gives 25.
        try {
            completeSize = Long.valueOf(ariaInfo.getCompletedLength());
            totalSize = Long.valueOf(ariaInfo.getTotalLength());
            speedValue = Long.valueOf(ariaInfo.getDownloadSpeed());
            if (totalSize > 0) {
                percentage = (int) (completeSize * 100 / totalSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String size = Utils.formatSize(completeSize) + "/" + Utils.formatSize(totalSize);
        String status = ariaInfo.getStatus();
        // Status is matched ignoring case; any status not listed gets no label and no control
        // image.
        if (status.equalsIgnoreCase("active")) {
            stateStr = R.string.downloading;
            speed = Utils.formatSize(speedValue) + "/s";
        } else if (status.equalsIgnoreCase("waiting")) {
            state = CircleStateProgressBar.ProgressState.WAIT;
            stateStr = R.string.waiting;
        } else if (status.equalsIgnoreCase("paused")) {
            state = CircleStateProgressBar.ProgressState.PAUSE;
            stateStr = R.string.pause;
            stateResource = R.drawable.selector_button_transfer_continue;
        } else if (status.equalsIgnoreCase("error")) {
            state = CircleStateProgressBar.ProgressState.FAILED;
            stateStr = R.string.download_failed;
            stateResource = 0;
        } else if (status.equalsIgnoreCase("complete")) {
            stateStr = R.string.download_finish;
            stateResource = 0;
        } else if(status.equalsIgnoreCase("removed")){
            stateStr = R.string.tip_task_removed;
            stateResource = 0;
        } else {
            stateResource = 0;
        }
        Log.d(TAG, "aria task name is " + fileName + ", status is " + status + ", speed is " + speed);
        if (isBT) {
            helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_bt);
        } else {
            helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_bt);
        }
        helper.setText(R.id.tv_filename, fileName);
        // Finished, failed and removed tasks show only the status label; speed, percentage,
        // progress and control are hidden.
        if (status.equalsIgnoreCase("complete") || status.equalsIgnoreCase("error") || status.equalsIgnoreCase("removed")) {
            helper.setText(R.id.tv_type, stateStr)
                    .setGone(R.id.tv_speed, false)
                    .setGone(R.id.tv_progress, false)
                    .setGone(R.id.progress, false)
                    .setGone(R.id.iv_control, false);
        } else {
            // Only statuses with a label reach this block. The speed text is shown (empty unless
            // active), and the percentage view is hidden while still being filled in.
            if (stateStr != 0) {
                helper.setText(R.id.tv_type, stateStr)
                        .setGone(R.id.tv_speed, true)
                        .setText(R.id.tv_speed, speed)
                        .setGone(R.id.tv_progress, false)
                        .setText(R.id.tv_progress, percentage + "%")
                        .addOnClickListener(R.id.iv_control)
                        .addOnClickListener(R.id.progress)
                        .setVisible(R.id.progress, true)
                        .setGone(R.id.iv_control, true);

            }

            // The control image, progress and state are set even for an unlabelled status, where
            // the image resource is 0.
            ivControl.setImageResource(stateResource);

            progress.setProgress(percentage);
            progress.setState(state);
        }
    }

    @Override
    protected void convertHead(BaseViewHolder helper, AriaSection item) {
        helper.setText(R.id.tv_header_left, item.header);
        // The right-hand header text is cleared when control is disabled so a reused header view
        // does not keep an old title.
        if (item.isEnableHeaderControl) {
            helper.setText(R.id.tv_header_right, item.ctrlTitle);
            helper.addOnClickListener(R.id.tv_header_right);
        } else {
            helper.setText(R.id.tv_header_right, "");
        }
    }
}
