/*
 * Shows the media list held by MyApplication in a ListView-style adapter, reading the shared list
 * on every call rather than keeping a copy. The row at the stored position is drawn as the one
 * playing, with its name in a separate layout. Other rows show the plain name, and every row shows
 * the formatted size.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;

public class AudioPlayerListAdapter extends BaseAdapter {
    private int position;
    private Context mContext;

    /**
     * Only changes which row is highlighted; the list is redrawn only when the caller notifies the
     * adapter.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public AudioPlayerListAdapter(Context context, int position) {
        this.mContext = context;
        this.position = position;
    }

    @Override
    public int getCount() {
        return MyApplication.getMediaList().size();
    }

    @Override
    public Object getItem(int position) {
        return MyApplication.getMediaList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        // New rows are inflated once and their views cached in a ViewHolder on the tag; recycled
        // rows reuse it.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_audio_player_list, null);
            viewHolder = new ViewHolder();
            viewHolder.audioPlayingLayout = (LinearLayout) convertView.findViewById(R.id.audio_playing);
            viewHolder.audioPlayingName = (TextView) convertView.findViewById(R.id.audio_playing_name);
            viewHolder.audioName = (TextView) convertView.findViewById(R.id.audio_list_name);
            viewHolder.audioSize = (TextView) convertView.findViewById(R.id.audio_size);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both branches set both visibilities, so a recycled row never shows two names. Selecting
        // the text views lets them scroll if their layouts use marquee ellipsizing.
        if (this.position == position) {
            viewHolder.audioName.setVisibility(View.GONE);
            viewHolder.audioPlayingLayout.setVisibility(View.VISIBLE);
            viewHolder.audioPlayingName.setText(MyApplication.getMediaList().get(position).getName());
            viewHolder.audioPlayingName.setSelected(true);

        } else {
            viewHolder.audioPlayingLayout.setVisibility(View.GONE);
            viewHolder.audioName.setVisibility(View.VISIBLE);
            viewHolder.audioName.setText(MyApplication.getMediaList().get(position).getName());
            viewHolder.audioName.setSelected(true);
        }
        viewHolder.audioSize.setText(String.valueOf(MyApplication.getMediaList().get(position).getFmtSize()));

        return convertView;
    }

    private static class ViewHolder {

        LinearLayout audioPlayingLayout;
        TextView audioPlayingName;
        TextView audioName;
        TextView audioSize;
    }
}
