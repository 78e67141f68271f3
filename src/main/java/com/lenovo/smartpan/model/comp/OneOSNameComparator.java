/*
 * Puts directories before files, then orders each group by the character count of getName, longest
 * first, so "report.txt" (10) comes before "a.txt" (5). Names of equal length compare as 0
 * whatever their letters.
 */
package com.lenovo.smartpan.model.comp;

import com.lenovo.smartpan.model.oneos.bean.OneOSFile;

import java.util.Comparator;

/**
 * 按照名称长度排序  降序  文件夹在前
 */
public class OneOSNameComparator implements Comparator<OneOSFile> {

    public OneOSNameComparator() {
    }

    @Override
    public int compare(OneOSFile lhs, OneOSFile rhs) {

        if (lhs.isDirectory() && !rhs.isDirectory()) {
            return -1;
        } else if (!lhs.isDirectory() && rhs.isDirectory()) {
            return 1;
        } else {
            if (lhs.getName().length() < rhs.getName().length()) {
                return 1;
            } else if (lhs.getName().length() > rhs.getName().length()) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
