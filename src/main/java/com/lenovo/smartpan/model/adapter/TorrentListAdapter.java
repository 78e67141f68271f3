/*
 * Shows torrent files grouped under section headers, with one layout for file rows and another for
 * headers. convert fills file rows from the TorrentFile held in each section's t field.
 * convertHead fills headers and enables the right-side control only when the section asks for it.
 */
package com.lenovo.smartpan.model.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.qbt.TorrentFile;
import com.lenovo.smartpan.model.oneos.qbt.TorrentSection;
import com.lenovo.smartpan.ui.BaseActivity;

import java.util.List;

public class TorrentListAdapter extends BaseSectionQuickAdapter<TorrentSection, BaseViewHolder> {
    private static final String TAG = "TorrentListAdapter";

    private BaseActivity context;

    public TorrentListAdapter(BaseActivity baseActivity, List<TorrentSection> sectionList) {
        super(R.layout.item_listview_bt_view, R.layout.layout_transfer_header, sectionList);
        this.context = baseActivity;
    }



    @Override
    protected void convert(@NonNull BaseViewHolder helper, TorrentSection item) {
        TorrentFile torrentFile = item.t;
        helper.setText(R.id.file_name, torrentFile.getFileName());
        helper.setText(R.id.txt_size, torrentFile.getSize());
        helper.setText(R.id.txt_time, torrentFile.getTime());
        helper.setImageResource(R.id.file_icon, R.drawable.file_icon_bt);
        // Taps on the row layout are reported through the child-click listener.
        helper.addOnClickListener(R.id.layout_list);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, TorrentSection item) {
        helper.setText(R.id.tv_header_left, item.header);
        // For disabled headers the code clears the text, the listener and clickability, because a
        // recycled header view may still carry the control of an enabled section.
        if (item.isEnableHeaderControl) {
            helper.setText(R.id.tv_header_right, item.ctrlTitle);
            helper.addOnClickListener(R.id.tv_header_right);
        } else {
            helper.setText(R.id.tv_header_right, "");
            helper.getView(R.id.tv_header_right).setOnClickListener(null);
            helper.getView(R.id.tv_header_right).setClickable(false);
        }
    }
}
