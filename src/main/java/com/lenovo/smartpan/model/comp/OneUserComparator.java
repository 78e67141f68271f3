/*
 * Orders user-device records by getAdmin with the larger value first, so records with a higher
 * admin value come before the others. If either record is null, the pair compares as 0 rather than
 * throwing.
 */
package com.lenovo.smartpan.model.comp;

import com.lenovo.smartpan.model.serverapi.bean.OneServerUserDevice;

import java.util.Comparator;

/**
 * 按照管理员标识排序  降序
 */
public class OneUserComparator implements Comparator<OneServerUserDevice> {


    public OneUserComparator() {
    }


    @Override
    public int compare(OneServerUserDevice lhs, OneServerUserDevice rhs) {
        if (lhs == null || rhs == null) {
            return 0;
        } else {

            if (lhs.getAdmin() > rhs.getAdmin()) {
                return -1;
            } else if (lhs.getAdmin() < rhs.getAdmin()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
