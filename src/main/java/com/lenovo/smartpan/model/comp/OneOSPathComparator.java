/*
 * Puts directories before files, then orders each group by the length of getPath, longest first,
 * so "/a/b/c" (6 characters) comes before "/a" (2); paths of equal length compare as 0.
 */
package com.lenovo.smartpan.model.comp;

import com.lenovo.smartpan.model.oneos.bean.OneOSFile;

import java.util.Comparator;

/**
 * 按照路径长度排序  降序  文件夹在前
 */
public class OneOSPathComparator implements Comparator<OneOSFile> {

    public OneOSPathComparator() {
    }

    @Override
    public int compare(OneOSFile lhs, OneOSFile rhs) {

        if (lhs.isDirectory() && !rhs.isDirectory()) {
            return -1;
        } else if (!lhs.isDirectory() && rhs.isDirectory()) {
            return 1;
        } else {
            if (lhs.getPath().length() < rhs.getPath().length()) {
                return 1;
            } else if (lhs.getPath().length() > rhs.getPath().length()) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
