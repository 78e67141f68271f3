/*
 * Puts directories ahead of files, then sorts each group by getCttime with the larger value first.
 * Two entries of the same kind and cttime compare as 0, so a stable sort keeps them in their input
 * order.
 */
package com.lenovo.smartpan.model.comp;

import com.lenovo.smartpan.model.oneos.bean.OneOSFile;

import java.util.Comparator;

/**
 * 按照文件创建时间排序  降序  文件夹在前
 */
public class OneOSFileCTTimeComparator implements Comparator<OneOSFile> {


    public OneOSFileCTTimeComparator() {
    }


    @Override
    public int compare(OneOSFile lhs, OneOSFile rhs) {
        if (lhs.isDirectory() && !rhs.isDirectory()) {
            return -1;
        } else if (!lhs.isDirectory() && rhs.isDirectory()) {
            return 1;
        } else {

            if (lhs.getCttime() < rhs.getCttime())
                return 1;
            else if (lhs.getCttime() > rhs.getCttime())
                return -1;
            else
                return 0;
        }
    }
}
