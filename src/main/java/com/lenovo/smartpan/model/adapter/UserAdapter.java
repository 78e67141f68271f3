/*
 * Shows the user accounts of a device, each with a display name, an avatar cropped to a circle, a
 * creation timestamp and two badges. One badge marks administrators; the other marks the row whose
 * uid equals the current user's id. The display name falls back from nickname to username to uid.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.serverapi.bean.OneServerUserDevice;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;

import java.util.ArrayList;

public class UserAdapter extends BaseQuickAdapter<OneServerUserDevice, BaseViewHolder> {
    private static final String TAG = UserAdapter.class.getSimpleName();
    private Context context;
    private String curUserId;
    private ArrayList<OneServerUserDevice> mOneOSUserList;
    /**
     * Public flag that convert never reads.
     */
    public boolean isSelectMode = false;


    /**
     * curUserId decides which row gets the "mine" badge.
     */
    public UserAdapter(Context context, ArrayList<OneServerUserDevice> userList, String curUserId) {
        super( R.layout.item_listview_user,userList);
        this.context = context;
        this.mOneOSUserList = userList;
        this.curUserId = curUserId;
    }

    @Override
    protected void convert(BaseViewHolder helper, OneServerUserDevice item) {
        // Holder is rebuilt on every bind and only collects this row's views.
        ViewHolder viewHolder=new ViewHolder();
        viewHolder.mLayoutItem= (RelativeLayout) helper.getView(R.id.layout_item_user_list);
        viewHolder.mUserAvatar= (ImageView) helper.getView(R.id.iv_user_avatar);
        viewHolder.mUserDetailBtn= (ImageView) helper.getView(R.id.btn_user_info);
        viewHolder.mUserName= (TextView) helper.getView(R.id.tv_user_name);
        viewHolder.mUserCreateTime= (TextView) helper.getView(R.id.tv_user_create_time);

        String avatar = item.getUserInfo().getAvatar();
        String nickname = item.getUserInfo().getNickname();
        String username = item.getUserInfo().getUsername();
        String uid = item.getUid();
        // First non-empty of nickname, then username; otherwise the raw uid is shown.
        if (!EmptyUtils.isEmpty(nickname)) {
            viewHolder.mUserName.setText(nickname);
        } else {
            if (!EmptyUtils.isEmpty(username)) {
                viewHolder.mUserName.setText(username);
            } else {
                viewHolder.mUserName.setText(uid);
            }
        }

        if (item.isAdmin()) {
            helper.setGone(R.id.tv_admin, true);
        } else {
            helper.setGone(R.id.tv_admin, false);
        }

        // Uid match ignores case, so "AbC" and "abc" count as the current user.
        if (item.getUid().equalsIgnoreCase(curUserId)) {
            helper.setGone(R.id.tv_mine, true);
        } else {
            helper.setGone(R.id.tv_mine, false);
        }
        // Both branches go through Glide with CircleCrop, so a missing avatar shows the default
        // head in the same round shape.
        if (!EmptyUtils.isEmpty(avatar)) {
            String requestUrl = Utils.getPhotoUrl(avatar);
            Glide.with(context).load(requestUrl).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(viewHolder.mUserAvatar);
        } else {
            Glide.with(context).load(R.drawable.mine_head_default).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(viewHolder.mUserAvatar);
        }

        // createAt holds seconds; multiplying by 1000L gives milliseconds as a long, for example
        // 90 becomes 90000.
        String time = FileUtils.formatTime(item.getCreateAt() * 1000L, "yyyy-MM-dd HH:mm:ss");
        viewHolder.mUserCreateTime.setText(time);
    }


    /**
     * Id is simply the row position, so ids shift when items are added or removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }


    static class ViewHolder {
        RelativeLayout mLayoutItem;
        ImageView mUserAvatar;
        ImageView mUserDetailBtn;
        TextView mUserName;
        TextView mUserCreateTime;
    }

}
