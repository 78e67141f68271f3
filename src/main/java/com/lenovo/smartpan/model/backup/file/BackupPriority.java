/*
 * Defines three integer backup priority levels, where the smaller value marks the higher priority.
 */
package com.lenovo.smartpan.model.backup.file;

public class BackupPriority {
    /**
     * 最大优先级
     */
    public static final int MAX = 1;
    /**
     * 中等优先级
     */
    public static final int MID = 2;
    /**
     * 最小优先级
     */
    public static final int MIN = 3;
}
