/*
 * Describes one file or directory for the browser list and builds the rows it shows. buildFileList
 * clears the target list and adds the "." and ".." entries. It then adds the children the filter
 * accepts, directories before files, each group sorted by title. Every row is a string map from
 * getMap, keyed by the MAP_KEY constants.
 */
package com.dalsatix.android.gaiagps.lite.util;

import android.text.format.DateFormat;

import java.io.File;
import java.io.FileFilter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileInfo {
    /**
     * Keys shared with FileBrowser's adapter and click handler; the file-name key holds the raw
     * name and the title key the shown one.
     */
    public final static String MAP_KEY_TITLE = "e";
    public final static String MAP_KEY_FILE_NAME = "f";
    public final static String MAP_KEY_LAST_MODIFIED_DATE_TIME = "t";
    public final static String MAP_KEY_LAST_MODIFIED_DATE = "d";
    public final static String MAP_KEY_FILE_LENGTH = "l";

    File mFile;
    String mTitle;
    String mFilename;
    long mLength;
    long mLastModified;

    FileInfo(File file, boolean URLDecode) {
        mFile = file;
        mFilename = file.getName();
        mTitle = mFilename;
        // For example, "My%20Track.gpx" decodes to "My Track.gpx" and, being a file, is shown as
        // "My Track". A decoded file name with no dot makes substring throw, and the catch keeps
        // the raw name as the title.
        if ( URLDecode ) {
            try {
                String fn = URLDecoder.decode(mFilename, "UTF-8");
                if ( mFile.isFile() ) { // don't include ext for files
                    int end = fn.lastIndexOf(".");
                    fn = fn.substring(0, end);
                }
                mTitle = fn;
            } catch(Exception e) {
                ;
            } 
        }
        // Directories get a trailing slash, so "." is shown as "./".
        if ( mFile.isDirectory() ) {
            mTitle += "/";
        }
        mLastModified = file.lastModified();
        mLength = file.length();
    }

    Map<String, String> getMap() {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put(MAP_KEY_FILE_NAME, mFilename);
        temp.put(MAP_KEY_TITLE, mTitle);

        // Directory rows carry only the name and title.
        if ( mFile.isFile() ) {
            // "hh:mmaa" is a 12-hour clock with an AM/PM marker; the length is shown in bytes,
            // e.g. "2048 B".
            temp.put(MAP_KEY_LAST_MODIFIED_DATE_TIME, DateFormat.format("yyyy-MM-dd hh:mmaa", mLastModified).toString());
            temp.put(MAP_KEY_LAST_MODIFIED_DATE, DateFormat.format("yyyy-MM-dd", mLastModified).toString());
            String length;
            length = mLength + " B";

            temp.put(MAP_KEY_FILE_LENGTH, length);
        }
        return temp;

    }

    public static void buildFileList(List<Map<String, String>> list, File path, boolean URLDecode, FileFilter filter) {
        List<FileInfo> dirList = new ArrayList<FileInfo>();
        List<FileInfo> fileList = new ArrayList<FileInfo>();
        final Comparator<FileInfo> sort = new SortByTitle();
        list.clear();

        File[] files = { new File("."), new File("..") };
        // At the root there is no parent, so ".." is left out.
        if (path.getParent() == null) {
            files[1] = null;
        }
        
        add(files, dirList, fileList, false); // the "." and ".." entries

        int i;
        for (i=0; i< dirList.size(); i++)
            list.add(dirList.get(i).getMap());

        // Cleared so the dot entries are not sorted again together with the real directories.
        dirList.clear();

        // listFiles returns null when the path cannot be listed; add then adds nothing, leaving
        // only the dot entries.
        files = path.listFiles(filter);

        add(files, dirList, fileList, URLDecode);  // add files and dirs

        // sort the dir and file lists
        if (sort != null) {
            Collections.sort(dirList, sort);
            Collections.sort(fileList, sort);
        }

        for (i = 0; i < dirList.size(); i++)
            list.add(dirList.get(i).getMap());
        for (i = 0; i < fileList.size(); i++)
            list.add(fileList.get(i).getMap());

    }

    /**
     * Splits the files into directories and the rest, skipping a null array and null elements such
     * as the dropped ".." entry.
     */
    private static void add(File[] files, List<FileInfo> dirList, List<FileInfo> fileList, boolean URLDecode) {
        if ( files != null ) {
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    FileInfo f = new FileInfo(files[i], URLDecode);
                    if (files[i].isDirectory()) {
                        dirList.add(f);
                    } else {
                        fileList.add(f);
                    }
                }
            }
        }
    }
}
