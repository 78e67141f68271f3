/*
 * Binds timeline groups to rows showing a styled caption and a cover thumbnail. The caption comes
 * from splitting the item's time on "-": two parts are read as year and month, and one part as a
 * year. Each caption is followed by the item count in a smaller gray span built with Trestle. The
 * cover URL comes from OneOSAPIs, built from the login session and the item's path.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.etiennelawlor.trestle.library.Span;
import com.etiennelawlor.trestle.library.Trestle;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.TimeLineInfo;

import java.util.ArrayList;
import java.util.List;

public class TimeLineAdapter extends BaseQuickAdapter<TimeLineInfo, BaseViewHolder> {

    private LoginSession mLoginSession;

    private Context mContext;

    public TimeLineAdapter(Context context, @Nullable List<TimeLineInfo> data,
                           LoginSession loginSession) {
        super(R.layout.item_listview_timeline, data);
        this.mContext = context;
        this.mLoginSession = loginSession;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, TimeLineInfo item) {
        String time = item.getTime();
        // For example, "2020-05" splits into {"2020", "05"} and renders as "05月/" at size 16, then
        // "2020" at size 12, then "  (count)" at size 12 in gray.
        String[] timeStr = time.split("-");
        String picNum = "  (" + item.getCount() + ")";
        if (timeStr.length == 2) {
            String yue = timeStr[1] + "月/";
            String nian = timeStr[0];
            List<Span> spans = new ArrayList<>();
            spans.add(new Span.Builder(yue).foregroundColor(mContext, R.color.text_main_color).absoluteSize(16).build());
            spans.add(new Span.Builder(nian).foregroundColor(mContext, R.color.text_main_color).absoluteSize(12).build());
            spans.add(new Span.Builder(picNum).foregroundColor(mContext, R.color.text_black_50).absoluteSize(12).build());
            helper.setText(R.id.tv_timeline_info, Trestle.getFormattedText(spans));

        } else if (timeStr.length == 1) {
            String nian = timeStr[0];
            // A year containing the txt_1970 string is shown as Constants.PHOTO_DATE_UNKNOWN; any
            // other year gets the year suffix string appended.
            if (timeStr[0].contains(mContext.getResources().getString(R.string.txt_1970))) {
                nian = Constants.PHOTO_DATE_UNKNOWN;
            } else {
                nian = timeStr[0] + mContext.getResources().getString(R.string.year);
            }
            List<Span> spans = new ArrayList<>();
            spans.add(new Span.Builder(nian).foregroundColor(mContext, R.color.text_main_color).absoluteSize(16).build());
            spans.add(new Span.Builder(picNum).foregroundColor(mContext, R.color.text_black_50).absoluteSize(12).build());
            helper.setText(R.id.tv_timeline_info, Trestle.getFormattedText(spans));
        }
        // The picture icon is shown both while the thumbnail loads and when it fails.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.file_icon_pic)
                .placeholder(R.drawable.file_icon_pic);
        Glide.with(mContext).load(OneOSAPIs.genThumbnailUrl(mLoginSession, item.getPath()))
                .apply(options).into((ImageView) helper.getView(R.id.iv_cover));
    }
}
