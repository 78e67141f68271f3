/*
 * Binds share records to the shared file-list row layout, showing title, creation time and either
 * an action button or a selection checkbox. The checkbox state comes from the caller-owned
 * selected list. For shares that are not the user's own, the size field is reused to show who
 * shared the record, resolved through the user list set by setmUserList. setSelectMode redraws all
 * rows at once; the other setters only store values, which take effect the next time rows are
 * bound.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.ShareRecord;
import com.lenovo.smartpan.model.serverapi.bean.OneServerUserDevice;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class LocalShareListAdapter extends BaseQuickAdapter<ShareRecord, BaseViewHolder> {
    private Context mContext;
    private List<ShareRecord> mSelectedList;
    private LoginSession mLoginSession;
    private boolean isMyShare = true;
    /**
     * Only picks which image the action button shows; it does not block the button's clicks.
     */
    private boolean checkAble = true;
    private boolean isSelectMode = false;
    private ArrayList<OneServerUserDevice> mUserList = new ArrayList<>();

    public LocalShareListAdapter(Context context, LoginSession session, @Nullable List<ShareRecord> data, List<ShareRecord> selectedList) {
        super(R.layout.item_listview_filelist, data);
        mContext = context;
        mLoginSession = session;
        mSelectedList = selectedList;
    }

    public void setmUserList(ArrayList list) {
        mUserList = list;
    }

    public void setCheckAble(boolean checkAble) {
        this.checkAble = checkAble;
    }

    public void setMyShare(boolean myShare) {
        isMyShare = myShare;
    }

    public void setSelectMode(boolean isSelectMode) {
        this.isSelectMode = isSelectMode;
        notifyDataSetChanged();
    }

    public void setLoginSession(LoginSession loginSession) {
        mLoginSession = loginSession;
    }

    @Override
    protected void convert(BaseViewHolder helper, ShareRecord item) {
        // Each bind first resets visibility and icon to defaults because holders are recycled and
        // may still show the previous row's state.
        helper.setText(R.id.txt_name, item.getTitle());
        // The long literal keeps the multiplication in long arithmetic, so scaling ctime by 1000
        // cannot wrap around as an int product could.
        helper.setText(R.id.txt_time, FileUtils.formatTime(item.getCtime() * 1000L));
        helper.setVisible(R.id.cb_select, false);
        helper.setVisible(R.id.ibtn_select, true);
        helper.setVisible(R.id.txt_size, true);
        helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_share);
        // Clicks on the action button are reported through the adapter's item-child click listener
        // together with the row position.
        helper.addOnClickListener(R.id.ibtn_select);

        if (checkAble) {
            helper.setImageResource(R.id.ibtn_select, R.drawable.icon_selct_enabled);
        } else {
            helper.setImageResource(R.id.ibtn_select, R.drawable.icon_right);
        }
        if (isSelectMode) {
            helper.setGone(R.id.cb_select, true);
            helper.setGone(R.id.ibtn_select, false);
            // Compares only counts: with 5 records and 5 selected entries every row shows checked
            // without testing membership.
            if (isSelectedAll()) {
                helper.setChecked(R.id.cb_select, true);
            } else {
                if (mSelectedList.contains(item)) {
                    helper.setChecked(R.id.cb_select, true);
                } else {
                    helper.setChecked(R.id.cb_select, false);
                }
            }
        } else {

            helper.setGone(R.id.cb_select, false);
            helper.setGone(R.id.ibtn_select, true);
        }

        // The size field gets the fixed label followed by a name; with no user list loaded the raw
        // uid is shown instead.
        if (!isMyShare) {
            String userId = item.getUid();
            String fromInfo = "来自：";
            if (!EmptyUtils.isEmpty(mUserList)) {
                helper.setText(R.id.txt_size, fromInfo + getUserName(item.getUid()));
            } else {
                helper.setText(R.id.txt_size, fromInfo + userId);
            }
        }
    }

    private String getUserName(String id) {
        // Matches uids case-insensitively and returns the first match with a non-empty nickname;
        // when none qualifies the id itself is returned.
        for (OneServerUserDevice user : mUserList) {
            if (user.getUid().equalsIgnoreCase(id)) {
                String nickName = user.getUserInfo().getNickname();
                if (!EmptyUtils.isEmpty(nickName)) {
                    return nickName;
                }
            }
        }
        return id;
    }

    private boolean isSelectedAll() {
        if (mSelectedList.size() == mData.size()) {
            return true;
        } else {
            return false;
        }
    }
}
