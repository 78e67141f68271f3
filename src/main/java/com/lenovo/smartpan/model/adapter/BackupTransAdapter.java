/*
 * Binds backup tasks to a sectioned RecyclerView list. Each task gets one row with an icon by
 * backup type, a done/total count, and either a completed label or a pause/resume control with
 * progress. getCount is treated as the number still to back up, so a task is complete when it
 * reaches 0, and the progress ratio is the share already done.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.widget.ProgressBar;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.BackupTrans;
import com.lenovo.smartpan.model.oneos.bean.TransBackupSection;
import com.lenovo.smartpan.model.transfer.TransferState;

import java.util.List;

public class BackupTransAdapter extends BaseSectionQuickAdapter<TransBackupSection, BaseViewHolder> {
    private static final String TAG = BackupTransAdapter.class.getSimpleName();

    private Context context;

    public BackupTransAdapter(Context context, List<TransBackupSection> data) {
        super(R.layout.item_recyclerview_transfer, R.layout.layout_transfer_header, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, TransBackupSection item) {
        ProgressBar progressBar = (ProgressBar) helper.getView(R.id.progress_speed);

        BackupTrans backupTrans = item.t;

        String fileName = backupTrans.getBackupName(); //备份任务名称
        int type = backupTrans.getBackupType();  //图片、视频、音频、文件、微信

        int iconId = R.drawable.icon_trans_folder;
        // Types 1 to 5 pick their own icon; any other type keeps the folder icon.
        switch (type) {
            case 1: //图片
                iconId = R.drawable.icon_trans_pic;
                break;
            case 2: //视频
                iconId = R.drawable.icon_trans_video;
                break;
            case 3: //音频
                iconId = R.drawable.icon_trans_yinpin;
                break;
            case 4: //文件
                iconId = R.drawable.icon_trans_file;
                break;
            case 5: //微信
                iconId = R.drawable.icon_trans_wechat;
                break;
        }
        helper.setImageResource(R.id.iv_icon, iconId);//file icon
        helper.setText(R.id.tv_status_action, R.string.backup);

        int num = backupTrans.getTotal() - backupTrans.getCount(); //已备份的数量
        // Clamped so a remaining count above the total shows 0 rather than a negative number:
        // total 10 with 4 remaining gives 6/10.
        if (num < 0) {
            num = 0;
        }
        String count = num + "/" + backupTrans.getTotal();
        String speed = backupTrans.getSpeed();
        // A completed task hides speed, progress and the status control.
        if (backupTrans.getCount() == 0) { //已完成
            helper.setText(R.id.tv_status_action, R.string.completed);
            helper.setTextColor(R.id.tv_status_action, context.getResources().getColor(R.color.text_main_color_40));
            helper.setGone(R.id.tv_speed, false);
            helper.setGone(R.id.progress_speed, false);
            helper.setGone(R.id.icon_status, false);
            helper.setGone(R.id.layout_icon_status, false);
        } else {
            TransferState transferState = backupTrans.getState();
            int iconStateId = R.drawable.icon_task_pause;

            // For states other than PAUSE and START, the control stays visible with the pause icon
            // and the progress bar is not changed.
            helper.setGone(R.id.icon_status, true);
            helper.setGone(R.id.layout_icon_status, true);

            // Paused tasks switch to the paused progress drawable and show a start icon; the speed
            // is hidden.
            if (transferState == TransferState.PAUSE) { //暂停
                progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.bg_progressbar_speed_pause));
                iconStateId = R.drawable.icon_task_start;
                helper.setGone(R.id.tv_speed, false);
                helper.setText(R.id.tv_status_action, R.string.paused);
                helper.setTextColor(R.id.tv_status_action, context.getResources().getColor(R.color.main_color));
            } else if (transferState == TransferState.START) { //备份中
                progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.bg_progressbar_speed));
                iconStateId = R.drawable.icon_task_pause;
                helper.setGone(R.id.progress_speed, true);
                helper.setProgress(R.id.progress_speed, getLoadRatio(backupTrans));
                helper.setText(R.id.tv_speed, speed);
                helper.setGone(R.id.tv_speed, true);
                helper.setText(R.id.tv_status_action, R.string.backup);
                helper.setTextColor(R.id.tv_status_action, context.getResources().getColor(R.color.text_main_color_40));
            }
            helper.setImageResource(R.id.icon_status, iconStateId);
            // The click is only registered here; the item-child click listener on the adapter
            // decides what it does.
            helper.addOnClickListener(R.id.icon_status);
        }
        helper.setText(R.id.tv_filename, fileName);
        helper.setText(R.id.tv_item_space, count);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, TransBackupSection item) {
        helper.setText(R.id.tv_header_left, item.header);
        // Only the disabled case writes the right-hand header text, clearing it.
        if (!item.isEnableHeaderControl) {
            helper.setText(R.id.tv_header_right, "");
        }
    }

    /**
     * Returns the percent already backed up: 4 remaining of 10 gives (10 - 4) / 10 * 100 = 60. A
     * total of 0 counts as 100, and results above 100 are capped.
     */
    private int getLoadRatio(BackupTrans backupTrans) {
        float num = backupTrans.getCount();
        float total = backupTrans.getTotal();
        if (total == 0) {
            return 100;
        }
        int ratio = (int) (((total - num) / total) * 100);
        return ratio > 100 ? 100 : ratio;
    }
}
