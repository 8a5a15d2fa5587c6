/*
 * Orders FileInfo entries by raw file name, case-sensitively by character code.
 */
package com.dalsatix.android.gaiagps.lite.util;

import java.util.Comparator;

class SortByFileName implements Comparator<FileInfo> {
    public int compare(FileInfo first, FileInfo second) {
        int val = first.mFilename.compareTo(second.mFilename);
        return val;
    }
}
