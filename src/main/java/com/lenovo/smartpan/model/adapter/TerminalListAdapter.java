/*
 * Binds terminal records to rows with a name, a creation date, a phone or PC icon and a checkbox
 * whose state comes from a caller-supplied selection list. The row whose id matches the local
 * device id from CMAPI gets a suffix on its name, is dimmed to half opacity and is made
 * non-clickable.
 */
package com.lenovo.smartpan.model.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.serverapi.bean.TerminalInfo;

import java.util.ArrayList;
import java.util.List;

import net.valnerel.cmapi.CMAPI;

public class TerminalListAdapter extends BaseQuickAdapter<TerminalInfo, BaseViewHolder> {

    /**
     * The constructor argument replaces this initial empty list.
     */
    private List<TerminalInfo> mSelectedList = new ArrayList<>();

    public TerminalListAdapter(int layoutResId, @Nullable List<TerminalInfo> data, List<TerminalInfo> list) {
        super(layoutResId, data);
        mSelectedList = list;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, TerminalInfo item) {
        String deviceId = CMAPI.getInstance().getBaseInfo().getDeviceId();
        // Both branches reset clickability and alpha because row views are recycled; without the
        // else branch, a reused dimmed row would stay dimmed.
        if (item.getId().equals(deviceId)) {
            holder.setText(R.id.txt_name, item.getName() + "（本机）");
            holder.itemView.setClickable(false);
            holder.itemView.setAlpha(0.5f);
        } else {
            holder.setText(R.id.txt_name, item.getName());
            holder.itemView.setClickable(true);
            holder.itemView.setAlpha(1);
        }
        holder.setText(R.id.txt_createDate, item.getCreateDate());
        if (mSelectedList.contains(item)) {
            holder.setChecked(R.id.cb_select, true);
        } else {
            holder.setChecked(R.id.cb_select, false);
        }

        String client = item.getClient();
        // Client names are compared case-insensitively. Only win or mac get the PC icon; any other
        // client, including an unknown one, gets the phone icon.
        if (client.equalsIgnoreCase("android") || client.equalsIgnoreCase("ios")) {
            holder.setImageResource(R.id.iv_icon, R.drawable.icon_terminal_phone);
        } else if (client.equalsIgnoreCase("win") || client.equalsIgnoreCase("mac")) {
            holder.setImageResource(R.id.iv_icon, R.drawable.icon_terminal_pc);
        } else {
            holder.setImageResource(R.id.iv_icon, R.drawable.icon_terminal_phone);
        }
    }
}
