package com.lenovo.smartpan.model.oneos.bean;

/**
 * What happened to the disk group, as DiskChangeActivity reads it from the group's mode
 * (LVM / RAID1) and status (degree = a member disk is missing, add = a new disk can join,
 * change = a member disk was replaced).
 */
public enum HDManageAction {
    LVM_DEGREE,
    RAID_ADD,
    RAID_CHANGE,
    LVM_CHANGE,
    LVM_ADD,
    RAID_DEGREE
}
