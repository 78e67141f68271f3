/*
 * Puts directories before files, then orders by File.getName using String.compareTo, which is
 * case-sensitive, so "B.txt" sorts before "a.txt". If either LocalFile has no File, the pair
 * compares as equal.
 */
package com.lenovo.smartpan.model.comp;

import com.lenovo.smartpan.model.phone.LocalFile;

import java.io.File;
import java.util.Comparator;

/**
 * 文件排序 按照文件名 升序
 */
public class FileNameComparator implements Comparator<LocalFile> {

    public FileNameComparator() {
    }

    @Override
    public int compare(LocalFile lhs, LocalFile rhs) {
        File lFile = lhs.getFile();
        File rFile = rhs.getFile();
        if (lFile != null && rFile != null) {
            if (lFile.isDirectory() && rFile.isFile()) {
                return -1;
            } else if (lFile.isFile() && rFile.isDirectory()) {
                return 1;
            } else {
                return lFile.getName().compareTo(rFile.getName());
            }
        } else {
            return 0;
        }
    }
}
