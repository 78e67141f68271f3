package com.lenovo.smartpan.model.oneos.qbt;

/**
 * Task commands of the device's qBittorrent (QbtManageTaskAPI.manage): PAUSE/RESUME one or more
 * tasks ("a|b" hashes), PAUSEALL/RESUMEALL every task (hashes "all"), DELETE removes tasks and keeps
 * their data, DELETESHIFT removes tasks with their downloaded files.
 */
public enum QbtAction {
    PAUSE,
    PAUSEALL,
    RESUME,
    RESUMEALL,
    DELETE,
    DELETESHIFT
}
