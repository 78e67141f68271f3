package com.lenovo.smartpan.model.transfer;

import com.lenovo.smartpan.model.oneos.bean.OneOSFile;

/**
 * A download of one device file into a local folder. The file is saved as toPath + name; the
 * source path may also be a full http URL (a torrent link), whose last segment is then the name.
 */
public class DownloadElement extends TransferElement {

    private OneOSFile file;

    /** Whether an existing local file of the same name is checked before downloading. */
    private boolean check = true;

    public DownloadElement(OneOSFile file, String toPath) {
        this.file = file;
        this.srcPath = file.getPath();
        this.size = file.getSize();
        this.toPath = toPath;
        this.type = 1;
    }

    @Override
    public String getSrcPath() {
        return file.getPath();
    }

    @Override
    public String getSrcName() {
        if (file.getName() != null) {
            return file.getName();
        }
        return super.getSrcName();
    }

    @Override
    public long getSize() {
        return file.getSize();
    }

    @Override
    public boolean isDownload() {
        return true;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    @Override
    public String toString() {
        return "DownloadElement{" +
                "pid='" + pid + '\'' +
                ", srcPath='" + getSrcPath() + '\'' +
                ", toPath='" + toPath + '\'' +
                ", size=" + size +
                ", length=" + length +
                ", speed=" + speed +
                ", state=" + state +
                '}';
    }
}
