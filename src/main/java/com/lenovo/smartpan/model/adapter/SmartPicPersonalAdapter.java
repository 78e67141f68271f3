/*
 * Binds person entries to rows showing a name, a circular avatar, an overlay for hidden entries
 * and an optional checkbox. The avatar is loaded by Glide from a file URL built with the login
 * session, and the row layout is supplied by the caller. Only the second constructor sets a
 * selection list; without one, the checkbox state is never touched. setLoginSession changes the
 * session used for later avatar loads, and with no session the avatar falls back to a static
 * picture icon.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.bean.SmartPersonalBean;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.util.ArrayList;

public class SmartPicPersonalAdapter extends BaseQuickAdapter<SmartPersonalBean, BaseViewHolder> {
    private Context mContext;
    private LoginSession mLoginSession;
    /**
     * Null when the first constructor is used. It is read by reference on each bind, so changes
     * the caller makes appear on the next rebind.
     */
    private ArrayList<SmartPersonalBean> mSelectedList;


    public SmartPicPersonalAdapter(LoginSession loginSession, Context context, int layoutResId,
                                   @Nullable ArrayList<SmartPersonalBean> data) {
        super(layoutResId, data);
        this.mContext = context;
        this.mLoginSession = loginSession;
    }

    public SmartPicPersonalAdapter(LoginSession loginSession, Context context, int layoutResId,
                                   @Nullable ArrayList<SmartPersonalBean> data,
                                   ArrayList<SmartPersonalBean> selectedList) {
        super(layoutResId, data);
        this.mContext = context;
        this.mLoginSession = loginSession;
        this.mSelectedList = selectedList;
    }

    public void setLoginSession(LoginSession mLoginSession) {
        this.mLoginSession = mLoginSession;
    }

    @Override
    protected void convert(BaseViewHolder helper, SmartPersonalBean item) {
        CheckBox cbSelect = (CheckBox) helper.getView(R.id.cb_select);
        ImageView imgChange = (ImageView) helper.getView(R.id.smart_pic_avatar);
        ImageView imgIsHide = (ImageView) helper.getView(R.id.smart_pic_close);
        // Names that EmptyUtils reports as empty are replaced by a placeholder string resource.
        if (EmptyUtils.isEmpty(item.getItemName())) {
            helper.setText(R.id.tv_item_name, R.string.txt_no_name);
        } else {
            helper.setText(R.id.tv_item_name, item.getItemName());
        }
        // The avatar size is passed along with the path to the cache URL wrapper.
        showPicturePreview(imgChange, item.getItemAvatar(), item.getAvatarSize());
        // A flag of zero means the entry is not hidden. Any other value shows the overlay, drawn
        // with the same circle crop as the avatar so the two shapes match.
        if (item.getItemIsHide() == 0) {
            imgIsHide.setVisibility(View.GONE);
        } else {
            imgIsHide.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(R.drawable.bg_smart_hide)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop())).into(imgIsHide);
        }
        // With a null selection list the checkbox is left as the reused view had it.
        if (mSelectedList != null) {
            if (mSelectedList.contains(item)) {
                cbSelect.setChecked(true);
            } else {
                cbSelect.setChecked(false);
            }
        }
    }

    /**
     * Loads a circle-cropped avatar. The gray color is shown both while loading and on failure,
     * and DiskCacheStrategy.ALL keeps both the source and the transformed image on disk.
     */
    public void showPicturePreview(ImageView iv_icon, String path, int fileSize) {
        // getFileUrl needs the session, so without one the static icon is shown and Glide is not
        // called.
        if (mLoginSession == null) {
            iv_icon.setImageResource(R.drawable.file_icon_pic);
            return;
        }
        String url = OneOSAPIs.getFileUrl(mLoginSession, path);
        // Exceptions thrown while starting the request are printed and swallowed, which leaves the
        // view as it was. Load failures after the request starts show the error color instead.
        try {
            Glide.with(mContext)
                    .load(new EliCacheGlideUrl(url, fileSize))
                    .apply(RequestOptions.bitmapTransform(new CircleCrop())
                            .placeholder(R.color.bg_title_gray)
                            .error(R.color.bg_title_gray)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                    ).into(iv_icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
