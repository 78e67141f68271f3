/*
 * Puts directories before files and orders names within each group by String.compareTo. That
 * compares UTF-16 code units, so uppercase letters come before lowercase ones.
 */
package com.lenovo.smartpan.model.comp;

import com.lenovo.smartpan.model.oneos.bean.OneOSFile;

import java.util.Comparator;

/**
 * 按名称排序  升序 文件夹在前
 */
public class OneOSFileNameComparator implements Comparator<OneOSFile> {


    public OneOSFileNameComparator() {
    }

    @Override
    public int compare(OneOSFile lhs, OneOSFile rhs) {
        if (lhs.isDirectory() && !rhs.isDirectory()) {
            return -1;
        } else if (!lhs.isDirectory() && rhs.isDirectory()) {
            return 1;
        } else {
            return lhs.getName().compareTo(rhs.getName());
        }
    }
}
