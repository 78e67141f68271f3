/*
 * Shows users as grid cells with a name and a round avatar. The caller supplies the cell layout,
 * which must contain tv_item_name and iv_icon. The name falls back from nickname to username to
 * uid.
 */
package com.lenovo.smartpan.model.adapter;

import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.model.serverapi.bean.OneServerUserDevice;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;

import java.util.List;

public class UserGridListAdapter extends BaseQuickAdapter<OneServerUserDevice, BaseViewHolder> {

    public UserGridListAdapter(int layoutResId, @Nullable List<OneServerUserDevice> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, OneServerUserDevice item) {
        OneServerUserInfo userInfo = item.getUserInfo();
        String id = item.getUid();
        String nickname = userInfo.getNickname();
        String username = userInfo.getUsername();
        // Starts from the uid and is replaced by the nickname, or by the username when the
        // nickname is empty.
        String name = id;
        if(!EmptyUtils.isEmpty(nickname)){
            name = nickname;
        }else {
            if(!EmptyUtils.isEmpty(username)){
                name = username;
            }
        }
        helper.setText(R.id.tv_item_name, name);

        String avatar = item.getUserInfo().getAvatar();
        ImageView avatarView = helper.getView(R.id.iv_icon);
        // A remote avatar is loaded with a circle crop; without one, the default drawable is set
        // directly and is not cropped.
        if(!EmptyUtils.isEmpty(avatar)){
            String avatarUrl = Utils.getPhotoUrl(avatar);
            Glide.with(mContext).load(avatarUrl).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(avatarView);
        }else {
            helper.setImageResource(R.id.iv_icon, R.drawable.mine_head_default);
        }


    }
}
