/*
 * Binds backup record entries into rows that show the creation time, the client version with a
 * contact count, and two buttons. Both buttons report back through OnSelectTimeListener with a
 * fixed action string, "delete" or "record", together with the row's item, so the owner decides
 * what each action does.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.backup.comcontacts.BackupRecordsItem;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;

public class ContactRecordsAdapter extends BaseQuickAdapter<BackupRecordsItem, BaseViewHolder> {

    private static final String TAG = "ContactRecordsAdapter";
    private Context mContext;
    private ArrayList<BackupRecordsItem> mRecordList;
    private OnSelectTimeListener mListener;

    /**
     * Receives the action string and the record it applies to.
     */
    public interface OnSelectTimeListener{
        void onClick(String ctrl, BackupRecordsItem backuprecord);
    }

    public ContactRecordsAdapter(Context context, ArrayList<BackupRecordsItem> list, OnSelectTimeListener listener) {
        super(R.layout.item_listview_contacts_history, list);
        this.mContext = context;
        this.mRecordList = list;
        this.mListener = listener;

    }

    @Override
    protected void convert(BaseViewHolder helper, BackupRecordsItem item) {

        // The holder is rebuilt on every bind and only groups the looked-up views; nothing is
        // cached across binds.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mBackupTime = (TextView)helper.getView(R.id.backup_time);
        viewHolder.mBackupCount = (TextView)helper.getView(R.id.backup_count);
        viewHolder.mDeleteBtn = (Button)helper.getView(R.id.delete_btn);
        viewHolder.mRecordBtn = (Button)helper.getView(R.id.record_btn);

        // The create time is formatted through FileUtils.fmtTimeByZone with a date-and-seconds
        // pattern.
        String time = FileUtils.fmtTimeByZone(item.getCreateTime(), "yyyy-MM-dd HH:mm:ss");

        int count = item.getCount();
        viewHolder.mBackupTime.setText(time);

        // The count is passed as a string into the txt_contacts format resource and prefixed by
        // the client version and two spaces.
        String counStr = item.getClientVersion() + "  " + String.format(
                mContext.getResources().getString(R.string.txt_contacts),
                String.valueOf(count));

        viewHolder.mBackupCount.setText(counStr);
        // Listeners are replaced on every bind, so a recycled row's buttons always report the item
        // it currently shows. If no listener was given, the clicks do nothing.
        viewHolder.mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick("delete", item);
                }
            }
        });

        viewHolder.mRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick("record", item);
                }
            }
        });

    }

    /**
     * Ids follow positions, so inserting a row shifts the ids of all rows after it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        TextView mBackupTime;
        TextView mBackupCount;
        Button mDeleteBtn;
        Button mRecordBtn;
    }
}
