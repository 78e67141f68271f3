/*
 * Puts directories before files, then orders each group by getTime in descending order, so a file
 * with time 900 comes before one with 400; equal times compare as 0.
 */
package com.lenovo.smartpan.model.comp;

import com.lenovo.smartpan.model.oneos.bean.OneOSFile;

import java.util.Comparator;

/**
 * 按照文件时间排序  降序  文件夹在前
 */
public class OneOSFileTimeComparator implements Comparator<OneOSFile> {


    public OneOSFileTimeComparator() {
    }

    @Override
    public int compare(OneOSFile lhs, OneOSFile rhs) {
        if (lhs.isDirectory() && !rhs.isDirectory()) {
            return -1;
        } else if (!lhs.isDirectory() && rhs.isDirectory()) {
            return 1;
        } else {
            if (lhs.getTime() < rhs.getTime())
                return 1;
            else if (lhs.getTime() > rhs.getTime())
                return -1;
            else {
                return 0;
            }
        }
    }
}
