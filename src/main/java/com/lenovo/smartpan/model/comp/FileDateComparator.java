/*
 * Sorts local files by getDate in descending order, so newer dates come first, with no grouping of
 * folders; the same object or two equal dates compare as 0.
 */
package com.lenovo.smartpan.model.comp;

import com.lenovo.smartpan.model.phone.LocalFile;

import java.util.Comparator;

public class FileDateComparator implements Comparator<LocalFile> {

    public FileDateComparator() {
    }

    @Override
    public int compare(LocalFile lhs, LocalFile rhs) {
        if (lhs == rhs) {
            return 0;
        } else {
            if (lhs.getDate() < rhs.getDate()) {
                return 1;
            } else if (lhs.getDate() > rhs.getDate()) {
                return -1;
            } else {
                return 0;
            }
        }
    }


}
