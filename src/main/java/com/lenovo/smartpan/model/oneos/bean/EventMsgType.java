package com.lenovo.smartpan.model.oneos.bean;

/**
 * Device events that EventMsgManager passes on to the screens.
 */
public enum EventMsgType {
    /** The device was unbound from this account. */
    UNBIND,
    /** The current user was deleted on the device. */
    USER_DELETE,
    /** The disks went to standby. */
    STANDBY_SLEEP,
    /** The disks woke up. */
    STANDBY_WAKE,
    /** The device reboots after a system upgrade. */
    UPGRADE_REBOOT,
    /** The device started an automatic upgrade. */
    AUTO_UPGRADE
}
