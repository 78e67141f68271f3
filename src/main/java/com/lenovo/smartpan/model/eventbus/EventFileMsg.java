package com.lenovo.smartpan.model.eventbus;

import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;

import java.util.ArrayList;

/**
 * EventBus message (posted sticky) that hands a list of device files to the next screen: the
 * selection to copy, move or share, or the pictures of a viewer with the one to open first.
 */
public class EventFileMsg<T> {
    private final int startIndex;
    private final ArrayList<OneOSFile> fileList;
    private final OneOSFileType fileType;

    public EventFileMsg(int startIndex, ArrayList<OneOSFile> fileList) {
        this(startIndex, fileList, null);
    }

    public EventFileMsg(int startIndex, ArrayList<OneOSFile> fileList, OneOSFileType fileType) {
        this.startIndex = startIndex;
        this.fileList = fileList;
        this.fileType = fileType;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public ArrayList<OneOSFile> getOneOSFileList() {
        return fileList;
    }

    public OneOSFileType getFileType() {
        return fileType;
    }
}
