/*
 * Orders FileInfo entries by shown title, case-sensitively; FileInfo.buildFileList sorts with it.
 */
package com.dalsatix.android.gaiagps.lite.util;

import java.util.Comparator;

class SortByTitle implements Comparator<FileInfo> {
    public int compare(FileInfo first, FileInfo second) {
        int val = first.mTitle.compareTo(second.mTitle);
        return val;
    }
}
