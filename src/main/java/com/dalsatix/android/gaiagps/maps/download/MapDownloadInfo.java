/*
 * Holds one map download's request parameters and progress counters as a plain mutable record that
 * can be passed between Android components in a Parcel. Callers build it either from the request
 * fields alone or with every stored field. On the receiving side, CREATOR calls the Parcel
 * constructor, which fills the fields through readFromParcel. writeToParcel and readFromParcel
 * must handle the same twenty fields in the same order.
 */
package com.dalsatix.android.gaiagps.maps.download;

import android.os.Parcel;
import android.os.Parcelable;

public class MapDownloadInfo implements Parcelable {

    public int mId;

    public String mTitle;

    public String mDescription;

    public String mDestinationPath;

    public int mResourceType;

    public int mSourceType;

    public double mLatitude;

    public double mLongitude;

    public int mParamEndX;

    public int mParamEndY;

    public int mParamStartX;

    public int mParamStartY;

    public int mParamZoom;

    public int mTotalFileCount;

    /**
     * The notification code reads thread_1_downloaded_count and thread_2_downloaded_count columns
     * and adds them to get the files done so far against total_file_count.
     */
    public int mThread1DownloadCount;

    public int mThread2DownloadCount;

    public long mCreatedTime;

    public long mModifiedTime;

    public int mStatus;

    public int mNotificationUpdated;

    /**
     * Leaves mId, both thread counts, both times, mStatus and mNotificationUpdated at the Java
     * default of 0, so only the request's own parameters are set.
     */
    public MapDownloadInfo(String title, String description,
            String destinationPath, int resourceType, int sourceType,
            double latitude, double longitude, int paramStartX, int paramStartY, int paramEndX,
            int paramEndY, int paramZoom, int totalFileCount) {
        mTitle = title;
        mDescription = description;
        mDestinationPath = destinationPath;
        mResourceType = resourceType;
        mSourceType = sourceType;
        mLatitude = latitude;
        mLongitude = longitude;
        mParamStartX = paramStartX;
        mParamStartY = paramStartY;
        mParamEndX = paramEndX;
        mParamEndY = paramEndY;
        mParamZoom = paramZoom;
        mTotalFileCount = totalFileCount;
    }

    /**
     * Takes all twenty values in the same order that writeToParcel writes them, so every field is
     * set from the arguments.
     */
    public MapDownloadInfo(int id, String title, String description,
            String destinationPath, int resourceType, int sourceType,
            double latitude, double longitude, int paramStartX, int paramStartY, int paramEndX,
            int paramEndY, int paramZoom, int totalFileCount, int thread1DownloadCount, int thread2DownloadCount,
            long createdTime, long modifiedTime, int status, int notificationUpdated) {
        mId = id;
        mTitle = title;
        mDescription = description;
        mDestinationPath = destinationPath;
        mResourceType = resourceType;
        mSourceType = sourceType;
        mLatitude = latitude;
        mLongitude = longitude;
        mParamEndX = paramEndX;
        mParamEndY = paramEndY;
        mParamStartX = paramStartX;
        mParamStartY = paramStartY;
        mParamZoom = paramZoom;
        mTotalFileCount = totalFileCount;
        mThread1DownloadCount = thread1DownloadCount;
        mThread2DownloadCount = thread2DownloadCount;
        mCreatedTime = createdTime;
        mModifiedTime = modifiedTime;
        mStatus = status;
        mNotificationUpdated = notificationUpdated;
    }

    public MapDownloadInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Parcel values carry no
     * names, so adding, removing or reordering a field on one side only would shift every later
     * value into the wrong field.
     */
    private void readFromParcel(Parcel in) {
        mId = in.readInt();
        mTitle = in.readString();
        mDescription = in.readString();
        mDestinationPath = in.readString();
        mResourceType = in.readInt();
        mSourceType = in.readInt();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mParamStartX = in.readInt();
        mParamStartY = in.readInt();
        mParamEndX = in.readInt();
        mParamEndY = in.readInt();
        mParamZoom = in.readInt();
        mTotalFileCount = in.readInt();
        mThread1DownloadCount = in.readInt();
        mThread2DownloadCount = in.readInt();
        mCreatedTime = in.readLong();
        mModifiedTime = in.readLong();
        mStatus = in.readInt();
        mNotificationUpdated = in.readInt();
    }

    /**
     * Returns 0 because the flattened form holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings go through writeString, which also accepts null, so a null title, description or
        // path comes back as null from readString.
        dest.writeInt(mId);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mDestinationPath);
        dest.writeInt(mResourceType);
        dest.writeInt(mSourceType);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(mParamStartX);
        dest.writeInt(mParamStartY);
        dest.writeInt(mParamEndX);
        dest.writeInt(mParamEndY);
        dest.writeInt(mParamZoom);
        dest.writeInt(mTotalFileCount);
        dest.writeInt(mThread1DownloadCount);
        dest.writeInt(mThread2DownloadCount);
        dest.writeLong(mCreatedTime);
        dest.writeLong(mModifiedTime);
        dest.writeInt(mStatus);
        dest.writeInt(mNotificationUpdated);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances.
     * createFromParcel delegates to the Parcel constructor. newArray returns an array of the given
     * size filled with nulls.
     */
    public static final Parcelable.Creator<MapDownloadInfo> CREATOR = new Parcelable.Creator<MapDownloadInfo>() {
        public MapDownloadInfo createFromParcel(Parcel in) {
            return new MapDownloadInfo(in);
        }

        public MapDownloadInfo[] newArray(int size) {
            return new MapDownloadInfo[size];
        }
    };
}
