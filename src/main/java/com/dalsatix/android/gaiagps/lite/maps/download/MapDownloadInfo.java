/*
 * Holds one map download record: its area, zoom range, timestamps and status. It also holds one
 * MapDownloadParamInfo per zoom level, which carries that level's tile total and the counts
 * finished by four download threads. Progress is read by summing those per-zoom counts across the
 * array. The record implements Parcelable, so writeToParcel and readFromParcel must handle the
 * same fields in the same order, ending with the typed array.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A object stores all existing map info.
 */
public class MapDownloadInfo implements Parcelable {

	public int mId;
	public String mTitle;
	public String mDescription;
	public String mDestinationPath;
	public int mResourceType;
	public int mSourceType;
	public double mLatitude;
	public double mLongitude;
	public int mMapZoom;
	public int mStartZoom;
	public int mEndZoom;
	public long mCreatedTime;
	public long mModifiedTime;
	public int mStatus;
	public int mNotificationUpdated;
	// one entry per zoom level, from start zoom to end zoom
	private MapDownloadParamInfo[] mMapParamInfoArr; 
	
	public MapDownloadInfo(int id, String title, String description, String destinationPath, int resourceType,
    		int sourceType, double latitude, double longitude, int mapZoom, int startZoom, int endZoom,
    		long createdTime, long modifiedTime, int status, int notificationUpdated) {
    	mId = id;
    	mTitle = title;
    	mDescription = description;
    	mDestinationPath = destinationPath;
    	mResourceType = resourceType;
    	mSourceType = sourceType;
    	mLatitude = latitude;
    	mLongitude = longitude;
    	mMapZoom = mapZoom;
    	mStartZoom = startZoom;
    	mEndZoom = endZoom;
    	mCreatedTime = createdTime;
    	mModifiedTime = modifiedTime;
    	mStatus = status;
    	mNotificationUpdated = notificationUpdated;

    	// The array covers the zoom range inclusively, so startZoom 10 and endZoom 14 give 5
    	// slots. The slots start out null until addToMapParamInfoArr or setMapParamInfoArr fills
    	// them.
    	mMapParamInfoArr = new MapDownloadParamInfo[endZoom - startZoom + 1];
	}

	/**
	 * This constructor is for a record that has no stored row yet. mId, both timestamps, mStatus
	 * and mNotificationUpdated keep Java's default of zero.
	 */
	public MapDownloadInfo(String title, String description,
			String destinationPath, int resourceType, int sourceType,
			double latitude, double longitude, int mapZoom, int startZoom,
			int endZoom) {
    	mTitle = title;
    	mDescription = description;
    	mDestinationPath = destinationPath;
    	mResourceType = resourceType;
    	mSourceType = sourceType;
    	mLatitude = latitude;
    	mLongitude = longitude;
    	mMapZoom = mapZoom;
    	mStartZoom = startZoom;
    	mEndZoom = endZoom;
    	
    	mMapParamInfoArr = new MapDownloadParamInfo[endZoom - startZoom + 1];
	}
	
	public MapDownloadInfo(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Adds each zoom level's mTotalFileCount, so two levels of 30 and 120 tiles return 150. A null
	 * array yields 0.
	 */
	public int getTotalFileCount() {
		int totalFileCount = 0;
		if (mMapParamInfoArr != null) {
			int length = mMapParamInfoArr.length;
			for (int i = 0; i < length; i++) {
				MapDownloadParamInfo info = mMapParamInfoArr[i];
				totalFileCount += info.mTotalFileCount;
			}
		}

		return totalFileCount;
	}

	/**
	 * Sums the per-zoom counts credited to the first download thread. The next three methods do
	 * the same for threads two to four.
	 */
	public int getThread1FileCount() {
		int thread1 = 0;
		if (mMapParamInfoArr != null) {
			int length = mMapParamInfoArr.length;
			for (int i = 0; i < length; i++) {
				MapDownloadParamInfo info = mMapParamInfoArr[i];
				thread1 += info.mThread1DownloadCount;
			}
		}
		return thread1;
	}

	public int getThread2FileCount() {
		int thread2 = 0;
		if (mMapParamInfoArr != null) {
			int length = mMapParamInfoArr.length;
			for (int i = 0; i < length; i++) {
				MapDownloadParamInfo info = mMapParamInfoArr[i];
				thread2 += info.mThread2DownloadCount;
		}
		
	}
		return thread2;
	}

	public int getThread3FileCount() {
		int thread3 = 0;
		if (mMapParamInfoArr != null) {
			int length = mMapParamInfoArr.length;
			for (int i = 0; i < length; i++) {
				MapDownloadParamInfo info = mMapParamInfoArr[i];
				thread3 += info.mThread3DownloadCount;
		}
		
	}
		return thread3;
	}

	public int getThread4FileCount() {
		int thread4 = 0;
		if (mMapParamInfoArr != null) {
			int length = mMapParamInfoArr.length;
			for (int i = 0; i < length; i++) {
				MapDownloadParamInfo info = mMapParamInfoArr[i];
				thread4 += info.mThread4DownloadCount;
		}
		
	}
		return thread4;
	}
	
	/**
	 * The downloaded total is the four per-thread sums added together, so each call walks the
	 * array four times. Thread counts of 40, 35, 30 and 15 give 120.
	 */
	public int getDownloadedFileCount() {
		return (getThread1FileCount() + getThread2FileCount() + getThread3FileCount() + getThread4FileCount());
	}
	
	/**
	 * index is a 0-based slot in the array, not a zoom level. An index outside 0 to endZoom -
	 * startZoom throws ArrayIndexOutOfBoundsException.
	 */
	public void addToMapParamInfoArr(int index, MapDownloadParamInfo info) {
		mMapParamInfoArr[index] = info;
	}
	
	/**
	 * Finds the entry by its own mZoom field with a linear scan, so the result does not depend on
	 * which slot holds the entry. Returns null when no entry has that zoom or the array is null.
	 */
	public MapDownloadParamInfo getParamInfo(int zoom) {
		if (mMapParamInfoArr != null) {
			int length = mMapParamInfoArr.length;
			for (int i = 0; i < length; i++) {
				MapDownloadParamInfo info = mMapParamInfoArr[i];
				if (info.mZoom == zoom) {
					return info;
				}
			}
		}
		return null;
	}


	private void readFromParcel(Parcel in) {
		mId = in.readInt();
		mTitle = in.readString();
		mDescription = in.readString();
		mDestinationPath = in.readString(); 
		mResourceType = in.readInt();
		mSourceType = in.readInt();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		mMapZoom = in.readInt();
		mStartZoom = in.readInt();
		mEndZoom = in.readInt();
		mCreatedTime = in.readLong();
		mModifiedTime = in.readLong();
		mStatus = in.readInt();
		mNotificationUpdated = in.readInt();
		// readTypedArray fills this preallocated array and fails when the stored length differs.
		// The array that was written must therefore have exactly mEndZoom - mStartZoom + 1
		// entries.
		mMapParamInfoArr = new MapDownloadParamInfo[mEndZoom - mStartZoom + 1];
		
		// Reads all the array elements from the Parcel and make sure they are of right type
		in.readTypedArray(mMapParamInfoArr, MapDownloadParamInfo.CREATOR); 
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeString(mTitle);
		dest.writeString(mDescription);
		dest.writeString(mDestinationPath); 
		dest.writeInt(mResourceType);
		dest.writeInt(mSourceType);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		dest.writeInt(mMapZoom);
		dest.writeInt(mStartZoom);
		dest.writeInt(mEndZoom);
		dest.writeLong(mCreatedTime);
		dest.writeLong(mModifiedTime);
		dest.writeInt(mStatus);
		dest.writeInt(mNotificationUpdated);
		// The array is written last so that readFromParcel can size it from the zoom fields it has
		// already read.
		dest.writeTypedArray(mMapParamInfoArr, 0);
	}
	
	/**
	 * Android uses this to rebuild instances from a Parcel through the Parcel constructor and to
	 * allocate typed arrays.
	 */
	public static final Creator<MapDownloadInfo> CREATOR = new Creator<MapDownloadInfo>() {
		public MapDownloadInfo createFromParcel(Parcel in) {
			return new MapDownloadInfo(in);
		}

		public MapDownloadInfo[] newArray(int size) {
			return new MapDownloadInfo[size];
		}

	};

	/**
	 * @return the mMapParamInfoArr
	 */
	public MapDownloadParamInfo[] getMapParamInfoArr() {
		// Returns the live array, so changes made through it alter this record's progress totals.
		return mMapParamInfoArr;
	}

	/**
	 * @param mapParamInfoArr the mMapParamInfoArr to set
	 */
	public void setMapParamInfoArr(MapDownloadParamInfo[] mapParamInfoArr) {
		// Stores the given array reference as is; its length is what writeToParcel sends.
		this.mMapParamInfoArr = mapParamInfoArr;
	}
}
