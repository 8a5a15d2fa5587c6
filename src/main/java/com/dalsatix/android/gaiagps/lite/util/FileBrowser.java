/*
 * Shows a directory browser dialog. show resolves the start directory, fills mList through
 * FileInfo.buildFileList, and binds the list to a SimpleAdapter that fills the name, timestamp and
 * size views. Tapping a directory or "../" calls reload, which rebuilds the same list in place,
 * updates the header and refreshes the adapter. Tapping a file or "./" dismisses the dialog and
 * reports the path to the caller's OnClickListener. mPath holds the directory currently shown and
 * is read when child paths are built.
 */
package com.dalsatix.android.gaiagps.lite.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileBrowser {

    FileFilter mFileFilter;
    File mPath;
    /**
     * Filled in place by buildFileList; the adapter holds this same list, so a change only needs
     * notifyDataSetChanged.
     */
    List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
    SimpleAdapter mSimpleAdapter;
    ListView mListView;
    TextView mHeaderView;
    /**
     * Passed to FileInfo, which then shows names URL-decoded and, for files, without the
     * extension.
     */
    boolean mURLDecode;
    /**
     * When set, the "./" row is removed, so the current directory itself cannot be chosen.
     */
    boolean mReturnFilesOnly;
    public FileBrowser(Context context, FileFilter fileFilter, boolean URLDecode, boolean returnFilesOnly) {
        mContext = context;
        mFileFilter = fileFilter;
        mReturnFilesOnly = returnFilesOnly;
        mURLDecode = URLDecode;
        mSimpleAdapter = new SimpleAdapter(
                context,
                mList,
                R.layout.file_browser,
                new String[] { FileInfo.MAP_KEY_TITLE, FileInfo.MAP_KEY_LAST_MODIFIED_DATE_TIME, 
                        FileInfo.MAP_KEY_FILE_LENGTH },
                new int[] { R.id.name, R.id.timestamp, R.id.size });
        // Created once and used as the list header that shows the current path.
        mHeaderView = new TextView(context);
        mHeaderView.setPadding(4, 2, 0, 2);
        mHeaderView.setTextColor(Color.BLUE);

    }
    
     Context mContext;

    public static interface OnClickListener {
        /**
         * path is an absolute file path when isFile is true, or the current directory with a
         * trailing separator when it is false.
         */
        void onClick(String path, boolean isFile);
    }

    public void show(int titleResId, String pathStr, final OnClickListener listener) {
        mPath = new File(pathStr);
        // A file path starts the browser in that file's parent directory.
        if ( mPath.isFile() ) { // use the file's directory
            mPath = new File(mPath.getParent());
            pathStr = mPath.getAbsolutePath();
        }
        
        // A missing path or a non-directory shows nothing and never calls the listener.
        if (mPath.exists() && mPath.isDirectory()) {
            final FileBrowserDialog dlg = new FileBrowserDialog(mContext);
            dlg.setTitle(titleResId);
            dlg.setInverseBackgroundForced(true);

            dlg.setIcon(R.drawable.ic_dialog_menu_generic);

            mListView = new ListView(mContext);

            mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            mListView.setBackgroundColor(Color.WHITE);
            mListView.setCacheColorHint(Color.WHITE);

            Drawable d = Resources.getSystem().getDrawable(android.R.drawable.divider_horizontal_bright);
            mListView.setDivider(d);

            mListView.addHeaderView(mHeaderView);
            updateHeader(pathStr);
            
            // (re) build the file list
            buildFileList();

            mListView.setAdapter(mSimpleAdapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int position, long row) {

                    // The header row has no file entry, so clicks on it are ignored.
                    if ( v == mHeaderView ) {
                        return;
                    }
                    TextView tv = (TextView) v.findViewById(R.id.name);

                    // Rows are recognised by their shown title; FileInfo titles the dot entries
                    // "./" and "../" by adding a trailing slash to directories.
                    String filename = tv.getText().toString();
                    if ( filename.equals("./") ) {
                        dlg.dismiss();
                        // For example, /sdcard/maps is reported as "/sdcard/maps/".
                        String path = mPath.getAbsolutePath() + File.separator;
                        listener.onClick(path, false);
                    } else if ( filename.equals("../") ) {
                        String parent = mPath.getParent();
                        // At the root getParent is null, so the click does nothing.
                        if (parent != null) {
                            reload(parent);
                        }
                    } else {
                        @SuppressWarnings({ "unchecked", "deprecation" })
                        Map<String, String> m = (Map<String, String>) mListView.getItemAtPosition(position);
    
                        // Uses the raw file name rather than the decoded title, so the path
                        // matches the file on disk.
                        String fn = m.get(FileInfo.MAP_KEY_FILE_NAME);
                        String pathStr = File.separator + fn;
                        String path = mPath.getAbsolutePath();
                        // Avoids a double slash at the root: in "/" the name "a.gpx" gives
                        // "/a.gpx", while in "/sdcard" it gives "/sdcard/a.gpx".
                        if ( path.length() > 1 ) { // not '/'
                            pathStr = path + pathStr;
                        }
                        File f = new File(pathStr);
                        if ( f.isDirectory() ) {
                            reload(pathStr);
                        } else {
                            dlg.dismiss();
                            listener.onClick(pathStr, true);
                        }
                    }
                }
            });

            // Cancel closes the dialog without calling the listener.
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dlg.setView(mListView);

            dlg.show();
        }
    }
    
    class FileBrowserDialog extends AlertDialog {

        public FileBrowserDialog(Context context) {
            super(context);
        }
    }

    /**
     * mPath must already point at the directory to list, since FileInfo reads it here.
     */
    private void buildFileList() {
        FileInfo.buildFileList(mList, mPath, mURLDecode, mFileFilter);
        if ( mReturnFilesOnly ) {
            // Removes the first row, which is the "./" entry added by FileInfo.buildFileList.
            mList.remove(0);
        }
        if ( mURLDecode ) {
        }
    }

    /**
     * mPath is set before the rebuild, and notifyDataSetChanged then redraws the rows because
     * mList was changed in place.
     */
    private void reload(String pathStr) {
        mPath = new File(pathStr);
        buildFileList();
        updateHeader(pathStr);
        mSimpleAdapter.notifyDataSetChanged();
    }

    private void updateHeader(String pathStr) {
        // label_location is a format string that receives the path.
        String msg = String.format(mContext.getString(R.string.label_location), pathStr);
        mHeaderView.setText(msg);

    }

}
