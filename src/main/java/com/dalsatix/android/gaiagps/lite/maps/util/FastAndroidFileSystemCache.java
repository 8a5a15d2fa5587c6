/*
 * Stores map data as files under one directory, one file per key, and turns each key into a
 * relative path with normalizeKey so that cache, contains, get and getImage all find the same
 * file. Writes are skipped entirely when the cache is read-only. The instance named
 * "network_cache" counts its writes and, on every 50th one, starts a background thread that scans
 * the whole directory tree and deletes the oldest files until at most the configured number
 * remain. All public methods except getImage are synchronized on the instance.
 */
package com.dalsatix.android.gaiagps.lite.maps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.renvinor.cache.Cache;
import com.renvinor.utils.IOUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;

import javax.microedition.lcdui.Image;

public class FastAndroidFileSystemCache implements Cache {

  private final String mCaheName;
  private final Context mContext;
  private final File mCacheDir;
  private final int mCacheSize;
  private final boolean mReadOnly;
  private final boolean mIsNetworkCache;
  /**
   * Number of writes made to the network cache. It starts at 0, so the very first write already
   * triggers a trim, then the 51st, the 101st and so on.
   */
  private int mWriteCount;

  public FastAndroidFileSystemCache(Context ctx, String name, File cacheDir, int numOfFiles, boolean readOnly) {
    this.mContext = ctx;
    this.mCaheName = name;
    this.mCacheDir = cacheDir;
    this.mCacheSize = numOfFiles;
    this.mReadOnly = readOnly;
    this.mIsNetworkCache = "network_cache".equals(mCaheName);
  }

  @Override
  public synchronized void cache(String key, byte[] data, int level) {
    if (!mReadOnly) {
      String normKey = normalizeKey(key);
      File file = new File(mCacheDir, normKey);
      // Normalized keys can still contain slashes, so the file may sit in subdirectories that must
      // exist before the stream opens.
      file.getParentFile().mkdirs();
      // Every 50th write to the network cache also trims the cache
      if (mIsNetworkCache && mWriteCount % 50 == 0) {
        FileOutputStream out = null;
        try {
          out = new FileOutputStream(file);
          out.write(data);
          // The trim starts after the new data is written, so the new file is part of the count.
          deleteFilesFromFileSystem();
        } catch (IOException e) {
          Log.e("GaiaGPS", "Error writing " + normKey, e);
          // A partly written file is removed so a later contains or get does not find truncated
          // data; the failure then reaches the caller as an unchecked exception.
          file.delete();
          throw new RuntimeException(e);
        } finally {
          IOUtils.closeStream(out);
        }
      } else {
        FileOutputStream out = null;
        try {
          out = new FileOutputStream(file);
          out.write(data);
          if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS", "FastAndroidFileSystemCache: file written to fs " + key);
          }
        } catch (IOException e) {
          Log.e("GaiaGPS", "Error writing " + normKey, e);
          file.delete();
          throw new RuntimeException(e);
        } finally {
          IOUtils.closeStream(out);
          if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS", "FastAndroidFileSystemCache: file closed " + key);
          }
        }
      }
      if (mIsNetworkCache) {
        mWriteCount++;
      }
    }
  }

  /**
   * Runs on its own thread so the caller's write returns without waiting for a full directory
   * scan. Example: 120 files with mCacheSize 100 gives removeNumber 20 and deletes the 20
   * earliest-modified files; at or below the limit nothing is deleted. Failures are only logged.
   */
  private void deleteFilesFromFileSystem() {
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          TreeMap<Long, String> tree = new TreeMap<Long, String>();
          getFolderFiles(mCacheDir, tree);
          int totalSize = tree.size();
          int removeNumber = totalSize - mCacheSize;
          if (removeNumber > 0) {
            // Oldest files come first since the tree is keyed by modification time
            Object[] keys = tree.keySet().toArray();
            for (int i = 0; i < removeNumber; i++) {
              File f = new File(tree.get(keys[i]));
              Log.d("GaiaGPS", "Deleting "+f.getAbsolutePath());
              boolean deleted = f.delete();
              if (!deleted) Log.d("GaiaGPS", "No success");
            }
          }
        } catch (Exception e) {
          Log.e("GaiaGPS", "Error deleting files", e);
        }
      }

    }).start();
  }

  /**
   * Walks folder recursively and adds every regular file to fileTree, keyed by its modification
   * time in milliseconds, so the map's ascending order is oldest first. A null or missing folder
   * adds nothing.
   */
  private void getFolderFiles(File folder, TreeMap<Long, String> fileTree) {
    if (folder != null && folder.exists() && folder.isDirectory()) {
      for (File f : folder.listFiles()) {
        if (f != null && f.exists()) {
          if (f.isFile()) {
            // Files that share a modification time get the next free key, so each one is counted
            // and can be deleted.
            long modified = f.lastModified();
            while (fileTree.containsKey(modified)) {
              modified++;
            }
            fileTree.put(modified, f.getAbsolutePath());
          } else if (f.isDirectory()) {
            getFolderFiles(f, fileTree);
          }
        }
      }
    }
  }

  private String normalizeKey(String key) {
    String normKey = key;

    int index = key.indexOf("://");
    if (index != -1) {
      normKey = key.substring(0, index) + "_" + key.substring(index + 3);
    }

    char[] keyc = normKey.toCharArray();
    int len = keyc.length;
    for (int i = 0; i < len; i++) {
      char c = keyc[i];
      if (c == '.' || c == '?' || c == '&' || c == ':' || c == ';') {
        keyc[i] = '_';
      }
    }
    normKey = new String(keyc);
    return normKey;
  }

  @Override
  public synchronized boolean contains(String key) {
    String normKey = normalizeKey(key);
    File file = new File(mCacheDir, normKey);
    return file.exists() && file.isFile();

  }

  @Override
  public synchronized boolean contains(String key, int level) {
    // Level 1 is never reported as present, whatever is on disk; other levels fall through to the
    // file check.
    if (level == 1) {
      return false;
    }
    return contains(key);
  }

  @Override
  public synchronized void deinitialize() {
  }

  @Override
  public synchronized byte[] get(String key) {
    String normKey = normalizeKey(key);

    File file = new File(mCacheDir, normKey);
    // A missing file gives null, and a file that disappears before it can be opened is logged and
    // also gives null.
    if (file.exists()) {
      try {
        FileInputStream in = new FileInputStream(file);
        return IOUtils.readFullyAndClose(in);
      } catch (FileNotFoundException e) {
        Log.e("GaiaGPS", "Could not load " + key, e);
      }
    }

    return null;
  }

  @Override
  public synchronized void initialize() {
  }

  /**
   * Decodes the file straight into a Bitmap instead of reading its bytes; any failure while
   * decoding or wrapping is logged and null is returned.
   */
  @Override
  public Image getImage(String key) {
    String normKey = normalizeKey(key);
    File file = new File(mCacheDir, normKey);
    if (file.exists()) {
      try {
        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
        Image result = new Image(b);
        return result;
      } catch (Exception e) {
        Log.e("GaiaGPS", "Could not load " + key, e);
      }
    }

    return null;
  }

}
