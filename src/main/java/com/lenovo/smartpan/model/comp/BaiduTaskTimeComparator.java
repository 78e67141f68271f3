/*
 * Orders Baidu tasks first by a fixed rank of their status, then by newest creation time, then by
 * higher task id. Among ranked statuses, active tasks come first and failed tasks last.
 */
package com.lenovo.smartpan.model.comp;

import com.lenovo.smartpan.model.baidu.BaiduContants;
import com.lenovo.smartpan.model.baidu.BaiduTaskInfo;

import java.util.Comparator;
import java.util.HashMap;

public class BaiduTaskTimeComparator implements Comparator<BaiduTaskInfo> {

    // Sort rank per task status; unknown statuses sort last
    private static final HashMap ORDERS = new HashMap() {
        {
            put(BaiduContants.TASK_STATUS_ACTIVE, 1);
            put(BaiduContants.TASK_STATUS_OFFLINE, 2);
            put(BaiduContants.TASK_STATUS_WATTING, 3);
            put(BaiduContants.TASK_STATUS_PAUSE, 4);
            put(BaiduContants.TASK_STATUS_COMPLETE, 5);
            put(BaiduContants.TASK_STATUS_FAILED, 6);
        }
    };

    private int getOrder(int status) {
        int value;
        try {
            // A status missing from the map makes get return null, and unboxing null throws; the
            // catch turns that into 1000, so a scanning task (status 0) ranks 1000.
            value = (int) ORDERS.get(status);
        } catch (Exception e) {
            value = 1000;
        }
        return value;
    }


    @Override
    public int compare(BaiduTaskInfo lhs, BaiduTaskInfo rhs) {
        int lOrder = getOrder(lhs.getStatus());
        int rOrder = getOrder(rhs.getStatus());

        if (lOrder < rOrder) {
            return -1;
        } else if (lOrder > rOrder) {
            return 1;
        } else {
            return sortTime(lhs, rhs);
        }
    }

    /**
     * Reverses the natural order, so a task with ctime 200 sorts before one with ctime 100. Equal
     * times fall back to task id, so two tasks tie only when both their times and their ids match.
     */
    private int sortTime(BaiduTaskInfo lhs, BaiduTaskInfo rhs) {
        if (lhs.getCtime() < rhs.getCtime()) {
            return 1;
        } else if (lhs.getCtime() > rhs.getCtime()) {
            return -1;
        } else {
            if (lhs.getTaskId() > rhs.getTaskId()) {
                return -1;
            } else if (lhs.getTaskId() < rhs.getTaskId()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
