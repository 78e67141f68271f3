package com.lenovo.smartpan.model.oneos.bean;

import java.util.ArrayList;

/**
 * One group of the "redundant" info reply: the md5 shared by the duplicate files and the files.
 */
public class DupInfo {
    private String md5;
    private ArrayList<OneOSFile> files;

    public String getMd5() {
        return md5;
    }

    public ArrayList<OneOSFile> getFiles() {
        return files;
    }
}
