/*
 * Carries one zoom level's download parameters as a Parcelable so they can pass through the
 * download service's binder calls. It can be built three ways: the short constructor for a new
 * download, the full constructor that sets every field, or the Parcel constructor through CREATOR.
 * writeToParcel and the Parcel constructor must use the same field order, with the two times
 * written as longs between the thread 2 and thread 3 counts.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Download parameters of one zoom level: the inclusive tile range, the tile total and the
 * progress of each of the four download threads. Fields follow
 * MapDownloadProvider.sParamReadableColumnsArray.
 */
public class MapDownloadParamInfo implements Parcelable {

    public int mId;
    public int mDownloadId;
    public int mStartX;
    public int mStartY;
    public int mEndX;
    public int mEndY;
    public int mZoom;
    public int mTotalFileCount;
    /**
     * Per-thread progress counts; threads 3 and 4 come after the two times, matching the column
     * order named in the class comment.
     */
    public int mThread1DownloadCount;
    public int mThread2DownloadCount;
    public long mCreatedTime;
    public long mModifiedTime;
    public int mThread3DownloadCount;
    public int mThread4DownloadCount;

    /**
     * Used for a new download, before it has rows in the provider.
     */
    public MapDownloadParamInfo(int startX, int startY, int endX, int endY, int zoom, int totalFileCount) {
        // mId, mDownloadId, the four thread counts and both times stay 0 from this constructor.
        mStartX = startX;
        mStartY = startY;
        mEndX = endX;
        mEndY = endY;
        mZoom = zoom;
        mTotalFileCount = totalFileCount;
    }

    public MapDownloadParamInfo(int id, int downloadId, int startX, int startY, int endX, int endY, int zoom,
            int totalFileCount, int thread1DownloadCount, int thread2DownloadCount, long createdTime,
            long modifiedTime, int thread3DownloadCount, int thread4DownloadCount) {
        // Reuses the short constructor for the range, zoom and total, then fills the id, download
        // id, counts and times.
        this(startX, startY, endX, endY, zoom, totalFileCount);
        mId = id;
        mDownloadId = downloadId;
        mThread1DownloadCount = thread1DownloadCount;
        mThread2DownloadCount = thread2DownloadCount;
        mCreatedTime = createdTime;
        mModifiedTime = modifiedTime;
        mThread3DownloadCount = thread3DownloadCount;
        mThread4DownloadCount = thread4DownloadCount;
    }

    /**
     * Reads in exactly the order writeToParcel writes; any mismatch shifts every later field, for
     * example reading a long where an int was written.
     */
    public MapDownloadParamInfo(Parcel in) {
        mId = in.readInt();
        mDownloadId = in.readInt();
        mStartX = in.readInt();
        mStartY = in.readInt();
        mEndX = in.readInt();
        mEndY = in.readInt();
        mZoom = in.readInt();
        mTotalFileCount = in.readInt();
        mThread1DownloadCount = in.readInt();
        mThread2DownloadCount = in.readInt();
        mCreatedTime = in.readLong();
        mModifiedTime = in.readLong();
        mThread3DownloadCount = in.readInt();
        mThread4DownloadCount = in.readInt();
    }

    /**
     * 0 because the object holds no file descriptors; writeToParcel ignores its flags.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mDownloadId);
        dest.writeInt(mStartX);
        dest.writeInt(mStartY);
        dest.writeInt(mEndX);
        dest.writeInt(mEndY);
        dest.writeInt(mZoom);
        dest.writeInt(mTotalFileCount);
        dest.writeInt(mThread1DownloadCount);
        dest.writeInt(mThread2DownloadCount);
        dest.writeLong(mCreatedTime);
        dest.writeLong(mModifiedTime);
        dest.writeInt(mThread3DownloadCount);
        dest.writeInt(mThread4DownloadCount);
    }

    /**
     * The Parcel framework looks up this static CREATOR field to rebuild instances and arrays of
     * this class.
     */
    public static final Parcelable.Creator<MapDownloadParamInfo> CREATOR = new Parcelable.Creator<MapDownloadParamInfo>() {
        public MapDownloadParamInfo createFromParcel(Parcel in) {
            return new MapDownloadParamInfo(in);
        }

        public MapDownloadParamInfo[] newArray(int size) {
            return new MapDownloadParamInfo[size];
        }
    };
}
