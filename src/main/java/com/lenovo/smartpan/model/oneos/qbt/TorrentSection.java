package com.lenovo.smartpan.model.oneos.qbt;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * One entry of the torrent file list: a header row ("local" / "device" torrents) or a wrapped
 * TorrentFile.
 */
public class TorrentSection extends SectionEntity<TorrentFile> {

    public int headerType = 1;
    // Whether the header's control text is clickable
    public boolean isEnableHeaderControl = false;
    // Control text shown on the right of the header
    public String ctrlTitle;

    public TorrentSection(TorrentFile t) {
        super(t);
    }

    public TorrentSection(int headerType, boolean isEnableHeaderControl, String header) {
        super(true, header);
        this.headerType = headerType;
        this.isEnableHeaderControl = isEnableHeaderControl;
    }
}
