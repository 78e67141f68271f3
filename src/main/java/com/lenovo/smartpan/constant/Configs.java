package com.lenovo.smartpan.constant;

/**
 * Feature switches of the app.
 */
public class Configs {

    /**
     * When true, the transfer badges also count the device's own tasks (OneOSTaskListAPI), polled
     * with the badge refresh.
     */
    public static final boolean TASK_COUNT_ENABLE = true;
}
