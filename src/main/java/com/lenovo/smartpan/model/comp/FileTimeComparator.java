/*
 * Orders local files with directories before files, then by File.lastModified in descending order,
 * so the most recently modified entry comes first.
 */
package com.lenovo.smartpan.model.comp;

import com.lenovo.smartpan.model.phone.LocalFile;

import java.io.File;
import java.util.Comparator;

public class FileTimeComparator implements Comparator<LocalFile> {

    public FileTimeComparator() {
    }

    @Override
    public int compare(LocalFile lhs, LocalFile rhs) {
        File lFile = lhs.getFile();
        File rFile = rhs.getFile();

        // If either LocalFile has no File, the pair compares as equal. lastModified returns 0 for
        // a path that does not exist, so such entries sort to the end.
        if (lFile != null && rFile != null) {
            if (lFile.isFile() && rFile.isDirectory()) {
                return 1;
            } else if (lFile.isDirectory() && rFile.isFile()) {
                return -1;
            } else {
                if (lFile.lastModified() < rFile.lastModified()) {
                    return 1;
                } else if (lFile.lastModified() > rFile.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }

        return 0;
    }
}
