package com.lenovo.smartpan.model.oneos.bean;

/**
 * One choice of the disk mode list (DiskModeAdapter): the mode sent on ("LVM", "RAID1",
 * "RAIDADD", "LVMADD", or the screen's own "CONTINUE" / "POWER"), its title and its description.
 */
public class DiskModeInfo {
    private String mode;
    private String modeInfo;
    private String modeDesc;

    public DiskModeInfo(String mode, String modeInfo, String modeDesc) {
        this.mode = mode;
        this.modeInfo = modeInfo;
        this.modeDesc = modeDesc;
    }

    public String getMode() {
        return mode;
    }

    public String getModeInfo() {
        return modeInfo;
    }

    public String getModeDesc() {
        return modeDesc;
    }
}
