/*
 * Static helpers that drive a map component and the saved-map store: they move and zoom the map to
 * fit points, convert between screen pixels, map positions and coordinates, read and write
 * download and waypoint rows through the content resolver, and render thumbnails from cached tiles
 * into files under external storage. The database readers fill a MapDownloadInfo from a fixed
 * column order, and the single-row and array readers then run a second query per id to attach its
 * MapDownloadParamInfo rows. The two thumbnail methods share a lazily created static Paint, and
 * the view-based one also reuses a static Rect. Several methods also read globals held in
 * ApplicationGlobals, namely the content resolver, the application context and the POI image
 * cache.
 */
package com.dalsatix.android.gaiagps.lite.maps.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.renvinor.BasicMapComponent;
import com.renvinor.android.MapView;
import com.renvinor.cache.Cache;
import com.renvinor.cache.CachingChain;
import com.renvinor.components.MapPos;
import com.renvinor.components.Place;
import com.renvinor.components.WgsBoundingBox;
import com.renvinor.components.WgsPoint;
import com.renvinor.maps.GeoMap;
import com.dalsatix.android.gaiagps.lite.GaiaGPSApplication;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadParamInfo;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadProvider;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.source.IMapSource;
import com.dalsatix.android.gaiagps.lite.maps.source.MapSourceFactory;
import com.dalsatix.android.gaiagps.lite.maps.tracks.TrackingHelper;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.content.Waypoint;
import com.dalsatix.android.gaiagps.lite.tracks.util.MyTracksUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.microedition.lcdui.Image;

public class MapUtils {
    
    /**
     * Stroke paint shared by both thumbnail methods; created on first use by getPaint and never
     * replaced afterwards.
     */
    private static Paint mPaint;
    /**
     * Scratch rectangle reused by the view-based saveMapThumbnail; each call overwrites it, first
     * with the destination area and then with the inset border.
     */
    private static Rect mRect;
    
    /**
     * Returns a fixed string literal; nothing is read from preferences or resources.
     */
    public static String getCloudMadeLicenseKey() {
        String licenseKey = "YOUR_CLOUDMADE_LICENSE_KEY";
        return licenseKey;
    }
    
    /**
     * Finds the deepest zoom at which both points fit, stepping out one level at a time from the
     * map's maximum zoom. The map is recentred on the box centre at each step, because
     * map.getBoundingBox only reports the visible area after the move. On success the final zoom
     * is one level further out than the first level that fits. For example, with a maximum zoom of
     * 18 and both points first visible at 12, the map ends at zoom 11.
     */
    public static void zoomToIncludePoints(BasicMapComponent map, WgsPoint sp, WgsPoint ep) {
        WgsBoundingBox wgsEnclosingBox = new WgsBoundingBox(sp, ep);
        
        // starting from maxzoom + 1, set min zoom until both points fall within bounding box
        boolean bothPlacesVisible = false;
        
        // Starting one above the maximum lets the first loop pass test the maximum zoom itself,
        // since the decrement runs before each test.
        int minZoom = map.getMap().getMaxZoom() + 1;
        
        while (bothPlacesVisible == false && minZoom >= 0) {
            minZoom--;
            map.setMiddlePoint(wgsEnclosingBox.getBoundingBoxCenter(), minZoom);

            WgsBoundingBox boundingBox = map.getBoundingBox();
            
            boolean containsStartPoint = isPointInBounds(boundingBox, sp);
            boolean containsEndPoint = isPointInBounds(boundingBox, ep);
            
            if (containsStartPoint && containsEndPoint) {
                bothPlacesVisible = true;
            } else {
                bothPlacesVisible = false;
            }
        }
        
        WgsPoint enclosingCenter = wgsEnclosingBox.getBoundingBoxCenter();
        
        // Backing out one more level leaves a margin around the two points rather than placing
        // them on the screen edge.
        map.setMiddlePoint(enclosingCenter, minZoom - 1);
    }
    
    
    /**
     * Centres on the plain arithmetic mean of the latitudes and longitudes and keeps the current
     * zoom. For points at lon 10 and 20, lat 40 and 50, the centre is (15, 45). An empty array
     * gives 0.0 / 0, so both means are NaN.
     */
    public static void centerMap(BasicMapComponent map, WgsPoint[] points) {
        int numPoints = points.length;
        
        // TODO optimize getting average points
        double lonTotal = 0;
        double latTotal = 0;
        
        for (int i = 0; i < numPoints; i++) {
            WgsPoint point = points[i];
            
            latTotal += point.getLat();
            lonTotal += point.getLon();
        }
        
        latTotal = latTotal / numPoints;
        lonTotal = lonTotal / numPoints;
        
        // WgsPoint takes longitude first, then latitude.
        map.setMiddlePoint(new WgsPoint(lonTotal, latTotal), map.getZoom());
    }
    
    /**
     * Fits the map to the bounding box of all valid locations, then optionally steps out one zoom
     * level. Invalid locations, as judged by MyTracksUtils.isValidLocation, are skipped entirely.
     */
    public static void zoomToIncludePoints(BasicMapComponent map, ArrayList<Location> locations, boolean zoomOut) {
        // Zero acts as the "not yet set" marker for each edge, so the first valid location always
        // initialises all four edges. A later coordinate of exactly zero does not count as set,
        // and the next value replaces it.
        double left = 0;
        double top = 0;
        double right = 0;
        double bottom = 0;
        
        int len = locations.size();
        for (int i = 0; i < len; i++) {
            Location location = locations.get(i);
        
            if (MyTracksUtils.isValidLocation(location)) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                
                if (left == 0 || lon < left) {
                    left = lon;
                }
                
                if (right == 0 || lon > right) {
                    right = lon;
                }
                
                if (bottom == 0 || lat < bottom) {
                    bottom = lat;
                }
                
                if (top == 0 || lat > top) {
                    top = lat;
                }
            }
        }
        
        // The corners are built as (min lon, min lat) and (max lon, max lat), so the box is
        // south-west to north-east. For lons 5 and 8 and lats 45 and 47, the box runs from (5, 45)
        // to (8, 47).
        WgsPoint wPoint = new WgsPoint(left, bottom);
        WgsPoint nPoint = new WgsPoint(right, top);
        
        Log.d("GaiaGPS", "drawSavedTrack: before setBoundingBox zoom.." + map.getZoom());
        
        map.setBoundingBox(new WgsBoundingBox(wPoint, nPoint));
        Log.d("GaiaGPS", "drawSavedTrack: after setBoundingBox zoom.." + map.getZoom());
        
        if (zoomOut) {
            map.zoomOut();        
        }
    }
    
    /**
     * Averages only the valid locations by subtracting the excluded count from the divisor. With 4
     * locations of which 1 is invalid, the sums are divided by 3. If none are valid, the divisor
     * is 0 and the centre becomes NaN.
     */
    public static void centerMap(BasicMapComponent map, ArrayList<Location> locations) {
        
        int len = locations.size();
                
        double latTotal = 0;
        double lonTotal = 0;
        
        int excludedLocationCount = 0; 
                
        for (int i = 0; i < len; i++) {
            
            Location location = locations.get(i);
                
            if (MyTracksUtils.isValidLocation(location)) {
                latTotal += location.getLatitude();
                lonTotal += location.getLongitude();                          
            } else {
                excludedLocationCount++;
            }
        }
        
        latTotal = latTotal / (len - excludedLocationCount);
        lonTotal = lonTotal / (len - excludedLocationCount);
        
        map.setMiddlePoint(new WgsPoint(lonTotal, latTotal), map.getZoom());
    }
    
    /**
     * Returns the first visible place whose name matches the title, ignoring case, or null when
     * none of the currently visible places match.
     */
    public static Place getVisiblePlace(BasicMapComponent map, String title) {
        Place place = null;
        
        Place[] visiblePlaces  = map.getVisiblePlaces();
        int visiblePlacesLen = visiblePlaces.length;
        
        for (int i = 0; i < visiblePlacesLen; i++) {
            place = visiblePlaces[i];
            
            if (place.getName().equalsIgnoreCase(title)) {
                return place;
            }
        }
        
        return null;
    }
    
    /**
     * Inclusive test on all four edges. It relies on getWgsMin being the corner with the lower
     * latitude and longitude, so a point lying exactly on a border counts as inside.
     */
    public static boolean isPointInBounds(WgsBoundingBox boundingBox, WgsPoint point) {
        WgsPoint sp = boundingBox.getWgsMin();
        WgsPoint ep = boundingBox.getWgsMax();
        
        double outlat = point.getLat();
        double outlon = point.getLon();
        
        if (outlat >= sp.getLat() && outlat <= ep.getLat() && outlon >= sp.getLon() && outlon <= ep.getLon()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Builds an unsaved descriptor for a track. The id is narrowed from long to int, the path is
     * empty, the resource type is 3 and the source is the user's preferred map source. Latitude
     * and longitude are 0, the three zoom fields are -1, and the times are taken from the track
     * statistics. Status and notification flag are both -1. A null track yields null.
     */
    public static MapDownloadInfo getMapDownloadInfo(Activity activity, Track track) {
        if (track != null) {

            MapDownloadInfo info = new MapDownloadInfo((int) track.getId(), track.getName(), track.getDescription(),
                "", 3, ApplicationGlobals.sPreferredMapSource,
                0, 0, -1, -1, -1, track.getStatistics().getStartTime(), track.getStatistics().getStopTime(),
                -1, -1);

            return info;
        }
        
        return null;
    }
    
    /**
     * Looks the track up through the application's tracking helper and provider utils, so it needs
     * the GaiaGPSApplication instance behind the activity.
     */
    public static Track getTrack(Activity activity, long trackId) {
        GaiaGPSApplication application = ApplicationUtils.getGaiaApplication(activity);
        TrackingHelper helper = application.getTrackingHelper();
        Track track = helper.getProviderUtils().getTrack(trackId);
        
        return track;
    }
    
    /**
     * mkdirs creates any missing parent directories. Its false result, returned both when the
     * directory already exists and when creation fails, is only logged under verbose logging and
     * never checked.
     */
    public static void initDir(String destDir) throws Exception {
        File dir = new File(destDir);
        boolean result = dir.mkdirs();
        
        if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS", "created dir " + destDir + " | " + result);
        }
    }
    
    /**
     * The tile rectangle is inclusive on every side, hence the +1. Columns 3 to 5 and rows 10 to
     * 11 give 3 × 2 = 6 tiles.
     */
    public static int getTotalTileCount(Rect tileRect) {
        int tilesCountX = tileRect.right + 1 - tileRect.left;
        int tilesCountY = tileRect.bottom + 1 - tileRect.top;
        int tilesTotalCount = tilesCountX * tilesCountY;
        
        return tilesTotalCount;
    }
    
    /**
     * mapTitle is used as a format string, and the current local time is passed as its single
     * argument. The pattern uses a 12-hour clock followed by an AM/PM marker.
     */
    public static String getSavedMapTitleHint(String mapTitle) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yy hh:mm:ss a");
        String title = String.format(mapTitle, formatter.format(new Date()));
        
        return title;
    }
    
    /**
     * msgString is a format string that receives latitude first, then longitude, each rounded to
     * five decimals; 37.7749 becomes "37.77490".
     */
    public static String getSavedMapDescription(String msgString, double latitude, double longitude) {
        DecimalFormat decimalFormatter = new DecimalFormat("#0.00000");
            
        String desc = String.format(msgString, decimalFormatter.format(latitude), 
            decimalFormatter.format(longitude));
        
        return desc;
    }
    
    /**
     * Formats epoch milliseconds as a two-digit month, day and year in the device's default time
     * zone.
     */
    public static String getSavedMapCreatedTime(long createdTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");
        String timeString = formatter.format(new Date(createdTime));
        
        return timeString;
    }
    
    /**
     * Returns the app's root folder on external storage, or null when the platform reports no
     * external storage directory. The other path builders in this class depend on this result.
     */
    public static String getSDCardDestinationDir() {
        File externalStoragePath = Environment.getExternalStorageDirectory();
        
        if (externalStoragePath != null) {
            return externalStoragePath.getAbsolutePath() + ApplicationConstants.FILE_SEPARATOR + "GaiaGPS";
        } else {
            return null;
        }
    }
    
    /**
     * Each saved map has its own folder named after the map. A null base path is passed on as null
     * so that callers can check for it.
     */
    public static String getSavedMapsDestinationDir(String mapName) {
        String basePath = getSDCardDestinationDir();
        
        if (basePath != null) {
            return basePath + ApplicationConstants.FILE_SEPARATOR + "SavedMaps" + ApplicationConstants.FILE_SEPARATOR + mapName;
        } else {
            return null;
        }
    }
    
    public static String getSavedMapsDestinationDir() {
        String destination = getSDCardDestinationDir() + ApplicationConstants.FILE_SEPARATOR + "SavedMaps";
        
        return destination;
    }
    
    /**
     * Renders the entire view into a temporary bitmap, then copies only the part inside rect into
     * a bitmap of the rect's size. For rect (100, 50, 300, 200), the thumbnail is 200 × 150. A
     * gray outline is drawn one pixel in from each edge. The file is written as thumbnail.png in
     * destinationPath, and both bitmaps are recycled afterwards, so they must not be used by
     * anything else.
     */
    public static void saveMapThumbnail(String destinationPath, Rect rect, View view) {
        // The view's current size decides the capture size, so the view must already be laid out
        // with a non-zero width and height.
        final Bitmap tempBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
        
        Canvas canvas = new Canvas(tempBitmap);
        view.draw(canvas);
                  
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        
        if (mRect == null) {
            mRect = new Rect();
        }
        
        mRect.set(0 , 0, width, height);         
         
        final Paint paint = getPaint();
         
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bitmap);
                  
        // Scales the source region rect onto (0, 0, width, height); because both have the same
        // size, this is a straight crop.
        canvas.drawBitmap(tempBitmap, rect, mRect, null);
         
        // Draw the border
        mRect.set( 1, 1, width - 1, height - 1 );
        canvas.drawRect(mRect, paint);
                         
        File thumbPath = new File(destinationPath, "thumbnail.png");
        saveImage(bitmap, thumbPath);
        
        tempBitmap.recycle();
        bitmap.recycle();
    }
    
    /**
     * Stitches every tile of the download's display zoom level into a single bitmap, then saves it
     * as thumbnail.png in the saved-maps folder named after the map title. When no cache is
     * passed, it opens one named after the map id over the download's destination path. The
     * finally block deinitializes whichever cache was used, including one supplied by the caller,
     * so a caller's cache cannot be reused afterwards without initializing it again. Any exception
     * is logged and not rethrown.
     */
    public static void saveMapThumbnail(Context context, MapDownloadInfo mapInfo, FastAndroidFileSystemCache cache) {
        try {
            Log.d("GaiaGPS", "creatng final thumbnail image.");            
            int zoomLevel = mapInfo.mMapZoom;
            MapDownloadParamInfo paramInfo = mapInfo.getParamInfo(zoomLevel);
            
            if (paramInfo != null) {       
                if (cache == null) {
                    cache =
                        new FastAndroidFileSystemCache(context, Integer.toString(mapInfo.mId),
                            new File(mapInfo.mDestinationPath), mapInfo.getTotalFileCount(), true);
                    
                    cache.initialize();
                }
                
                // Tile ranges are inclusive, and the image size is tile count times tile size.
                // Three columns and two rows of 256-pixel tiles give a 768 × 512 bitmap.
                int tilesCountX = paramInfo.mEndX - paramInfo.mStartX + 1;
                int tilesCountY = paramInfo.mEndY - paramInfo.mStartY + 1;
                                
                IMapSource mapSource = MapSourceFactory.getMapSource(context, mapInfo.mSourceType);
                                
                int mapWidth = tilesCountX * mapSource.getTileSize();
                int mapHeight = tilesCountY * mapSource.getTileSize();
                
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                
                int orientation = context.getResources().getConfiguration().orientation;
                int screenWidth;
                
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    screenWidth = display.getWidth();
                } else {
                    screenWidth = display.getHeight();
                }
                
                int correctedHeight = screenWidth * mapWidth / mapHeight;
                
                // Scaled size for maps larger than the screen; not applied to the thumbnail.
                if (mapWidth > screenWidth) {
                    int scaledWidth = mapWidth * 90 / 100;         
                    int scaledHeight = mapHeight * 90 / 100;
                }
                
                int tileImageWidth;
                int tileImageHeight;
                                
                // Dividing the map size by the tile count yields the tile size again, so each tile
                // is drawn at its native size.
                tileImageWidth = mapWidth / tilesCountX;
                tileImageHeight = mapHeight / tilesCountY;
                
                final Bitmap bitmap = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.RGB_565);
                
                Canvas canvas = new Canvas(bitmap);
                
                Rect rect = new Rect();         
                 
                final Paint paint = getPaint();
                
                int tileSize = mapSource.getTileSize();
                                
                int x = 0;
                int y = 0;
                  
                // Tiles are laid out row by row: x advances by one tile width per column and
                // returns to 0 at the start of each row, while y advances one tile height per row.
                for(int tileY = paramInfo.mStartY; tileY <= paramInfo.mEndY; tileY++) {
                    for(int tileX = paramInfo.mStartX; tileX <= paramInfo.mEndX; tileX++) {
                        rect.set(x, y, x + tileImageWidth, y + tileImageHeight);
                        // buildPath takes pixel coordinates, not tile indices, so the tile indices
                        // are multiplied by the tile size. Tile (2, 5) with 256-pixel tiles
                        // becomes (512, 1280).
                        String path = mapSource.buildPath(tileX * tileSize, tileY * tileSize, zoomLevel);
                        
                        // A missing tile is only logged, and its cell keeps whatever the freshly
                        // created bitmap holds there, so a partly downloaded map still produces a
                        // thumbnail.
                        if (path != null && cache.contains(path)) {
                            Image image = cache.getImage(path);
                            Bitmap tempBitmap = image.getBitmap();
                            
                            canvas.drawBitmap(tempBitmap, null, rect, paint);
                            // Each decoded tile bitmap is recycled as soon as it has been drawn,
                            // which keeps only one tile in memory at a time alongside the large
                            // output bitmap.
                            tempBitmap.recycle();
                            
                        } else {
                            Log.e("GaiaGPS", "failed to create thumbnail image. cache does not contain key. " + path);
                        }
                        
                        x += tileImageWidth;
                    }
                    
                    x = 0;
                    y += tileImageHeight;
                }
                 
                // Draw the border
                rect.set(1, 1, mapWidth - 1, mapHeight - 1);
                canvas.drawRect(rect, paint);
                                 
                // The output folder is built from the map title rather than from
                // mapInfo.mDestinationPath, so the title has to match the saved map's folder name.
                String path = getSavedMapsDestinationDir(mapInfo.mTitle);
                
                if (path != null) {
                    File thumbPath = new File(path, "thumbnail.png");
                    saveImage(bitmap, thumbPath);
                    
                } else {
                    Log.e("GaiaGPS", "failed to save thumbnail image. dest dir is null.");
                }
                
                bitmap.recycle();
                
                Log.d("GaiaGPS", "created final thumbnail image."); 
                
            } else {
                Log.e("GaiaGPS", "failed to create thumbnail image. Param info obj is null."); 
            }
            
        } catch (Exception e) {
            ExceptionHandler.logException(e);
            
        } finally {
            if (cache != null) {
                cache.deinitialize();
            }
        }
    }
    
    /**
     * Compresses the bitmap as JPEG at quality 100 into the given file, whatever its extension,
     * replacing any existing content. Errors while opening or writing are logged and swallowed,
     * and errors on close are ignored.
     */
    public static void saveImage(Bitmap bitmap, File file) {
        FileOutputStream out = null;
                
        try {
            out = new FileOutputStream(file); 
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

        } catch (Exception e) {
            Log.e("GaiaGPS", "failed to save thumbnail image", e);
            
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        } 
    }
    
    /**
     * Decodes the file into a new bitmap. The result is null if the file cannot be opened or if
     * BitmapFactory cannot decode it.
     */
    public static Bitmap loadImage(File file) {
        FileInputStream in = null;
        Bitmap bitmap = null;
                
        try {
            in = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(in);
                        
        } catch (Exception e) {
            Log.e("save image", "failed to save image", e);
            
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        } 
        
        return bitmap;
    }
    
    /**
     * Loads a single download row by its id; an id of 0 returns null without querying. Only the
     * first row of the cursor is read. Its param rows are attached afterwards with a second query,
     * which runs after the first cursor is closed.
     */
    public static MapDownloadInfo getMapDownloadInfo(int id, String selection, String[] selectionArgs) {
        if (id != 0) {
            Uri uri = ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id);
            Cursor cursor = null;
            MapDownloadInfo mapInfo = null;
            
            try {
                cursor =
                    ApplicationGlobals.sContentResolver.query(uri, MapDownloadProvider.sDownloadReadableColumnsArray,
                        selection, selectionArgs, "_id");
    
                if (cursor == null) {
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "cursor is null.");
                    }
    
                    // A null cursor returns null here, and the finally block still runs and finds
                    // nothing to close.
                    return null;
                }
                
                if (cursor.moveToNext()) {
                    int index = 0;
                    
                    // The column reads must follow the order of
                    // MapDownloadProvider.sDownloadReadableColumnsArray exactly, 15 columns from
                    // _id to notification_updated. Changing that array means changing all four
                    // readers that depend on this order.
                    int info_id = cursor.getInt(index++);
                    String title = cursor.getString(index++);
                    String desc = cursor.getString(index++);
                    String path = cursor.getString(index++);
                    
                    int resType = cursor.getInt(index++);
                    int mapSrc = cursor.getInt(index++);
                    
                    double latitude = cursor.getDouble(index++);
                    double longitude = cursor.getDouble(index++);
                    int mapZoom = cursor.getInt(index++);
                    int startZoom = cursor.getInt(index++);
                    int endZoom = cursor.getInt(index++);
                    long createdTime = cursor.getLong(index++);
                    long modifiedTime = cursor.getLong(index++);
                    int downloadStatus = cursor.getInt(index++);
                    int notificationUpdated = cursor.getInt(index++);
    
                    mapInfo =
                        new MapDownloadInfo(info_id, title, desc, path, resType, mapSrc, latitude, longitude, mapZoom,
                            startZoom, endZoom, createdTime, modifiedTime, downloadStatus, notificationUpdated);
                }
                
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            
            if (mapInfo != null) {
                mapInfo.setMapParamInfoArr(getMapDownloadParamInfo(id));
            }
            
            return mapInfo;
        }
        
        return null;
    }
    
    /**
     * Returns every download row matching the selection, sorted by _id ascending or descending. A
     * null selection gives an empty array, while a null cursor gives null, so callers have to
     * handle both. After the cursor is closed, each entry is given its param rows through one
     * extra query per row.
     */
    public static MapDownloadInfo[] getMapDownloadInfoArr(String selection, String[] selectionArgs, boolean isAscending) {
        if (selection != null) {
            Cursor cursor = null;
            MapDownloadInfo[] infoArray = new MapDownloadInfo[0];
            
            try {
                cursor =
                    ApplicationGlobals.sContentResolver.query(MapDownloadConstants.CONTENT_URI_DOWNLOAD,
                        MapDownloadProvider.sDownloadReadableColumnsArray, selection, selectionArgs, "_id" + (isAscending ? " ASC" : " DESC"));
    
                if (cursor == null) {
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "cursor is null.");
                    }
    
                    return null;
                }
    
                // The array is sized from the cursor count, so every slot is filled by the loop
                // that follows.
                infoArray = new MapDownloadInfo[cursor.getCount()];
                int i = 0;
    
                while (cursor.moveToNext()) {
                    int index = 0;
    
                    int id = cursor.getInt(index++);
                    String title = cursor.getString(index++);
                    String desc = cursor.getString(index++);
                    String path = cursor.getString(index++);
                    int resType = cursor.getInt(index++);
                    int mapSrc = cursor.getInt(index++);
    
                    double latitude = cursor.getDouble(index++);
                    double longitude = cursor.getDouble(index++);
                    int mapZoom = cursor.getInt(index++);
                    int startZoom = cursor.getInt(index++);
                    int endZoom = cursor.getInt(index++);
                    long createdTime = cursor.getLong(index++);
                    long modifiedTime = cursor.getLong(index++);
                    int downloadStatus = cursor.getInt(index++);
                    int notificationUpdated = cursor.getInt(index++);
    
                    MapDownloadInfo mapInfo =
                        new MapDownloadInfo(id, title, desc, path, resType, mapSrc, latitude, longitude, mapZoom,
                            startZoom, endZoom, createdTime, modifiedTime, downloadStatus, notificationUpdated);
                

                    infoArray[i++] = mapInfo;
                }
                
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            
            int len = infoArray.length;
            
            for (int k = 0; k < len; k++) {
                MapDownloadInfo mapInfo = infoArray[k];                
                mapInfo.setMapParamInfoArr(getMapDownloadParamInfo(mapInfo.mId));
            }
            
            return infoArray;
            
        } else {
            return new MapDownloadInfo[0];
        }
    }
    
    /**
     * Returns the waypoint rows, resource_type 2, whose stored lat and lon fall inside the box,
     * with all edges inclusive. The numeric bounds are written straight into the SQL text, and no
     * selection arguments are used. Unlike the other array reader, it does not attach param rows.
     * The method is synchronized on the class, so concurrent calls run one after another.
     */
    public static synchronized MapDownloadInfo[] getAllWaypoints(WgsBoundingBox boundingBox) {
        MapDownloadInfo[] infoArray = new MapDownloadInfo[0];
        
        WgsPoint sp = boundingBox.getWgsMin();
        WgsPoint ep = boundingBox.getWgsMax();
        
        StringBuilder selection = new StringBuilder();
        selection.append("lat");
        selection.append(" >= ");
        selection.append(sp.getLat());
        
        selection.append(" AND ");
        selection.append("lat");
        selection.append(" <= ");
        selection.append(ep.getLat());
        
        selection.append(" AND ");
        selection.append("lon");
        selection.append(" >= ");
        selection.append(sp.getLon());
        
        selection.append(" AND ");
        selection.append("lon");
        selection.append(" <= ");
        selection.append(ep.getLon());
        
        selection.append(" AND ");
        selection.append("resource_type");
        selection.append(" = ");
        selection.append(2);
        
        // The selection builder is always non-null at this point, so the query always runs.
        if (selection != null) {
            Cursor cursor = null;
            
            try {
                cursor =
                    ApplicationGlobals.sContentResolver.query(MapDownloadConstants.CONTENT_URI_DOWNLOAD,
                        MapDownloadProvider.sDownloadReadableColumnsArray, selection.toString(), null, "_id ASC");
    
                if (cursor == null) {
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "cursor is null.");
                    }
    
                    return null;
                }
    
                infoArray = new MapDownloadInfo[cursor.getCount()];
                
                int i = 0;
    
                while (cursor.moveToNext()) {
                    int index = 0;
    
                    int id = cursor.getInt(index++);
                    String title = cursor.getString(index++);
                    String desc = cursor.getString(index++);
                    String path = cursor.getString(index++);
                    int resType = cursor.getInt(index++);
                    int mapSrc = cursor.getInt(index++);
    
                    double latitude = cursor.getDouble(index++);
                    double longitude = cursor.getDouble(index++);
                    int mapZoom = cursor.getInt(index++);
                    int startZoom = cursor.getInt(index++);
                    int endZoom = cursor.getInt(index++);
                    long createdTime = cursor.getLong(index++);
                    long modifiedTime = cursor.getLong(index++);
                    int status = cursor.getInt(index++);
                    int notificationUpdated = cursor.getInt(index++);
    
                    MapDownloadInfo mapInfo =
                        new MapDownloadInfo(id, title, desc, path, resType, mapSrc, latitude, longitude, mapZoom,
                            startZoom, endZoom, createdTime, modifiedTime, status, notificationUpdated);
                    
                    infoArray[i++] = mapInfo;
                } 
                
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            
            return infoArray;
        } else {
            return infoArray;
        }
    }
    
    
    /**
     * Runs the full download query only to read its row count. The sort order has no effect on the
     * count. The result is 0 when the selection or the cursor is null.
     */
    public static int getMapDownloadInfoCount(String selection, String[] selectionArgs, boolean isAscending) {
        int count = 0;
        
        if (selection != null) {
            Cursor cursor = null;

            try {
                cursor =
                    ApplicationGlobals.sContentResolver.query(MapDownloadConstants.CONTENT_URI_DOWNLOAD,
                        MapDownloadProvider.sDownloadReadableColumnsArray, selection, selectionArgs, "_id" + (isAscending ? " ASC" : " DESC"));
    
                if (cursor != null) {
                    count = cursor.getCount();
                } else {
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "cursor is null.");
                    }
                }
                
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        
        return count;
    }
    
    /**
     * Reads the per-zoom tile ranges and progress counters for one download, ordered by
     * download_id. An id of 0, or a null cursor, returns null rather than an empty array.
     */
    public static MapDownloadParamInfo[] getMapDownloadParamInfo(int id) {
        if (id != 0) {
            Uri uri = ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, id);
            Cursor cursor = null;
            MapDownloadParamInfo[] infoArray = null;
            
            try {
                cursor =
                    ApplicationGlobals.sContentResolver.query(uri, MapDownloadProvider.sParamReadableColumnsArray, null,
                        null, "download_id");
    
                if (cursor == null) {
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "cursor is null.");
                    }
    
                    return null;
                }
                
                infoArray = new MapDownloadParamInfo[cursor.getCount()];
    
                int i = 0;
                
                while (cursor.moveToNext()) {
                    int index = 0;
                    
                    // These reads follow the order of sParamReadableColumnsArray: the counters for
                    // the third and fourth threads come after the two timestamps, not after the
                    // counters for the first two threads.
                    int paramId = cursor.getInt(index++);
                    int downloadId = cursor.getInt(index++);
                    int startX = cursor.getInt(index++);
                    int startY = cursor.getInt(index++);
                    int endX = cursor.getInt(index++);
                    int endY = cursor.getInt(index++);
                    int zoom = cursor.getInt(index++);
                    int totalFileCount = cursor.getInt(index++);
                    int thread1DownloadCount = cursor.getInt(index++);
                    int thread2DownloadCount = cursor.getInt(index++);
                    long createdTime = cursor.getLong(index++);
                    long modifiedTime = cursor.getLong(index++);
                    int thread3DownloadCount = cursor.getInt(index++);
                    int thread4DownloadCount = cursor.getInt(index++);
                    
                    MapDownloadParamInfo paramInfo =
                        new MapDownloadParamInfo(paramId, downloadId, startX, startY, endX, endY, zoom,
                            totalFileCount, thread1DownloadCount, thread2DownloadCount, createdTime, modifiedTime,
                            thread3DownloadCount, thread4DownloadCount);
                    
                    infoArray[i++] = paramInfo;
                }
                
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            
            return infoArray;
            
        } else {
            return null;
        }
    }
    
    /**
     * Checks whether another row of the same resource type already uses this title, comparing with
     * SQL UPPER on both sides so that case is ignored. The row with downloadId is excluded, so
     * renaming a map to its own title is not reported as a duplicate. For example, an existing
     * "TRAIL" with id 7 is a duplicate of "Trail" when downloadId is 0, but not when it is 7. An
     * empty or null title, or a null cursor, gives false.
     */
    public static boolean isDuplicateMapTitle(Context context, String title, int downloadId, int resType) {
        if (!TextUtils.isEmpty(title)) {
            Cursor cursor = null;
            boolean isDuplicateTitle = false;
            
            try {
                cursor = context.getContentResolver().query(MapDownloadConstants.CONTENT_URI_DOWNLOAD,
                    new String[] { "_id" }, "UPPER(title) = UPPER(?) AND _id != " + downloadId + " AND resource_type = ?",
                    new String[] { title, Integer.toString(resType) },
                    "_id");
    
                if (cursor == null) {
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "cursor is null.");
                    }
    
                    return isDuplicateTitle;
                }
    
                // Any other row of the same resource type with the same title makes it a duplicate.
                isDuplicateTitle = cursor.moveToNext(); 
                
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            
            return isDuplicateTitle;
        }
        
        return false;
    }
    
    /**
     * Deletes a saved map only when its status is not STATUS_RUNNING, so a download still in
     * progress is left untouched. The row is removed only if deleteFromDB is set. The app-private
     * database named after the id, the same name saveMapThumbnail gives its tile cache, is deleted
     * in either case.
     */
    public static void deleteSavedMap(Activity activity, int id, boolean deleteFromDB) {
        Uri uri = ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id);
        Cursor cursor = null;
    
        try {
            cursor =
                activity.getContentResolver().query(uri,
                    new String[] { "destination_path", "status" }, null,
                    null, "_id");
    
            if (cursor == null) {
                if (ApplicationGlobals.sLogV) {
                    Log.v("GaiaGPS", "cursor is null.");
                }
                
                return;
            }
    
            if (cursor.moveToNext()) {
                // Index 1 refers to "status" in this query's own two-column projection, not in the
                // provider's full column array.
                int status = cursor.getInt(1);
    
                if (status != MapDownloadConstants.STATUS_RUNNING) {
                    if (deleteFromDB) {
                        activity.getContentResolver().delete(uri, null, null);
                    }
                    
                    activity.deleteDatabase(Integer.toString(id));
                }
            }
            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns the ids of all rows of the given resource type, newest id first. If the cursor is
     * null, an empty array is returned.
     */
    public static Integer[] getListFromDatabase(Context context, int resType) {
        Cursor cursor = null;
        Integer[] savedMapIds; 
        
        try {
            cursor = context.getContentResolver().query(MapDownloadConstants.CONTENT_URI_DOWNLOAD,
                new String[] { "_id" }, "resource_type =? ",
                new String[] { Integer.toString(resType) }, "_id DESC");
    
            if (cursor == null) {
                if (ApplicationGlobals.sLogV) {
                    Log.v("GaiaGPS", "cursor is null.");
                }
                
                savedMapIds = new Integer[0];
                return savedMapIds;
            }
    
            int cursorLen = cursor.getCount();
            savedMapIds = new Integer[cursorLen];
            
            if (ApplicationGlobals.sLogV) {
                Log.v("GaiaGPS", "saved maps count " + cursorLen);
            }
    
            int i = 0;
                    
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop does not
            // run and the array stays empty.
            cursor.moveToFirst();
    
            while(!cursor.isAfterLast()) {
                int savedMapId = cursor.getInt(0);
                savedMapIds[i++] = savedMapId;
                cursor.moveToNext();
            }
                        
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return savedMapIds;
    }
    
    /**
     * Clears the subfolders of the Cache folder inside the app's external storage folder, then
     * deletes the database named "network_cache". The database is deleted even when the external
     * folders are missing.
     */
    public static void deleteNetworkCache(Context context) {
        File externalStoragePath = Environment.getExternalStorageDirectory();

        if (externalStoragePath != null) {
            File destDir =
                new File(externalStoragePath, "GaiaGPS");
            
            if (destDir.exists()) {
                File cacheDir = new File(destDir, "Cache");
                
                if (cacheDir.exists()) {
                    ApplicationUtils.deleteSubFolders(cacheDir);
                }
            }
        }
        
        context.deleteDatabase("network_cache");
    }
    
    /**
     * Treats the two positions as flat x/y points in millionths of a degree, with longitude as x
     * and latitude as y. atan2 measures the angle counter-clockwise from east; negating it and
     * adding 90 turns it into a compass bearing measured clockwise from north, in the range 0 to
     * 360. Due north gives -90 + 90 = 0, due east gives 0 + 90 = 90, and due west gives -180 + 90
     * = -90, which the wrap turns into 270.
     */
    public static float calculateBearing(Location pStart, Location pEnd) {
        
        Point proA = location2Point(pStart); 
        Point proB = location2Point(pEnd); 
        
        
        float result = (float) (-Math.atan2(proB.y - proA.y, proB.x - proA.x) * 180 / (float) Math.PI) + 90;
        
        if (result < 0) {
            result = 360f + result;
        }
        
        return result;
    }
    
    
    /**
     * Scales degrees to integer millionths, with the cast truncating toward zero; 12.3456789
     * becomes 12345678. The result stays within int range, since ±180 degrees is 180,000,000.
     */
    public static Point location2Point(Location aLocation) {
        return new Point(
                (int) (aLocation.getLongitude() * 1E6),
                (int) (aLocation.getLatitude() * 1E6));
    }
    
    /**
     * Combines two drawable resources on a 40 × 40 transparent canvas, the first at the top-left
     * corner and the second 14 pixels lower. The decoded sources are recycled straight away. If
     * memory runs out, the error is logged and null is returned.
     */
    public static Bitmap createOverlayBitmap(int resourceIdOne, int resourceIdTwo) {
        Bitmap bmp = null;
        
        try {
            bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_4444);
            
            Bitmap bmp1 = BitmapFactory.decodeResource(ApplicationGlobals.sContext.getResources(), resourceIdOne);
            Bitmap bmp2 = BitmapFactory.decodeResource(ApplicationGlobals.sContext.getResources(), resourceIdTwo);
    
            Canvas c = new Canvas(bmp);
    
            c.drawBitmap(bmp1, 0, 0, null);
            c.drawBitmap(bmp2, 0, 14, null);
            
            bmp1.recycle();
            bmp2.recycle();
            
            System.gc();
        } catch (OutOfMemoryError e) {
            ExceptionHandler.logException(e);
            bmp = null;
        }
        
        return bmp;
    }
    
    /**
     * Converts a screen pixel inside mapView into a coordinate. The map position of the top-left
     * corner is the centre's map position minus half the view size. With the centre at (1000,
     * 2000) and a 480 × 800 view, that corner is (760, 1600), so a tap at (10, 20) corresponds to
     * map position (770, 1620).
     */
    public static WgsPoint convertScreenPointToWgs(BasicMapComponent mapComponent, MapView mapView, int px, int py) {
        int zoom = mapComponent.getZoom();
        
        GeoMap map = mapComponent.getMap();
                
        MapPos mapCenterPos = map.wgsToMapPos(mapComponent.getMiddlePoint().toInternalWgs(), zoom);
            
        int normX = (mapCenterPos.getX()) - (mapView.getWidth() / 2);
        int normY = (mapCenterPos.getY()) - (mapView.getHeight() / 2);
                
        MapPos pos = new MapPos(normX + px, normY + py, zoom);
         
        WgsPoint wgsPoint = map.mapPosToWgs(pos).toWgsPoint();
        
        return wgsPoint;
    }
    
    /**
     * Compares the two centres as map pixels at the given zoom and returns true only when they are
     * more than 400 pixels apart. The same ground distance therefore counts as a larger move at
     * deeper zoom levels.
     */
    public static boolean hasMovedDistance(GeoMap map, WgsPoint middlePoint, WgsPoint lastMiddlePoint, int zoom) {        
        MapPos currentMapPos = map.wgsToMapPos(middlePoint.toInternalWgs(), zoom);
        MapPos lastMapPos = map.wgsToMapPos(lastMiddlePoint.toInternalWgs(), zoom);
        
        int moveDistance = currentMapPos.distanceInPixels(lastMapPos);
        
        Log.d("GaiaGPS", "Poi search: distance moved.. " + moveDistance);
        
        if (moveDistance > 400) {
            return true;
            
        } else {
            return false;
        }
    }
    
    /**
     * Decodes each POI drawable once and stores it in the global POI image cache keyed by image
     * name, so later calls return the same Image instance.
     */
    public static Image getPOIImage(String imageName) {
        Image image = ApplicationGlobals.sPOIImages.get(imageName);
        
        if (image == null) {
            int resourceId = getPOIResourceId(imageName);
            
            if (resourceId != -1) {                
                Bitmap bm = BitmapFactory.decodeResource(ApplicationGlobals.sContext.getResources(), resourceId);            
                image = new Image(bm);
                ApplicationGlobals.sPOIImages.put(imageName, image);   
            } 
        }
        
        return image;
    }
    
    /**
     * Adding 360 before the modulo maps inputs from -360 upward into the range 0 to 359; inputs
     * below -360 remain negative. Each letter covers a 90-degree sector centred on its direction.
     * For example, -30 becomes 330 and gives "330°N", 90 gives "90°E" and 200 gives "200°S".
     */
    public static String getBearingString(int bearing) {
        // convert bearing to positive value 
        bearing = (bearing + 360) % 360;
        
        String bearingString;
        
        if (bearing >= 315 || bearing < 45) { 
            bearingString = "N";
            
        } else if (bearing >= 45 && bearing < 135) {
            bearingString = "E"; 
            
        } else if (bearing >= 135 && bearing < 225) {
            bearingString = "S"; 
            
        } else {
            bearingString = "W";
        }
        
        bearingString = Integer.toString(bearing) + "\u00B0" + bearingString;
        
        return bearingString;
    }
    
    /**
     * Turns an image name or path into a drawable resource name: it lowercases the name and
     * replaces hyphens with underscores. When a dot follows the last slash, it keeps only the text
     * between them. "icons/Gas-Station.png" becomes "gas_station". A name without a dot is used
     * whole. Any unknown name resolves to the red_dot drawable.
     */
    public static int getPOIResourceId(String imageName) {
        String resourceName = imageName.toLowerCase().replace('-', '_');
        int index = resourceName.lastIndexOf('.');
        
        if (index != -1) {
            int slashIndex = resourceName.lastIndexOf('/');
            if (slashIndex != -1 && index > slashIndex) {
                resourceName = resourceName.substring(slashIndex + 1, index);
            } else {
                resourceName = resourceName.substring(0, index);
            }
        }
        
        int resourceId = ApplicationUtils.getResourceId(R.drawable.class, resourceName);
        
        if (resourceId == -1) {
            resourceId = R.drawable.red_dot;
        }
        
        return resourceId;        
    }
    
    /**
     * Inserts the descriptor as a completed row with notification_updated set to 1, then writes
     * the new row id back into mapInfo.mId. The id is read from the second path segment of the
     * returned URI, as in table/id, so this depends on the provider returning a URI of that shape.
     */
    public static void addWaypointToDB(MapDownloadInfo mapInfo) {
        ContentValues values = new ContentValues();

        values.put("title", mapInfo.mTitle);
        values.put("description", mapInfo.mDescription);
        values.put("destination_path", mapInfo.mDestinationPath);
        values.put("resource_type", mapInfo.mResourceType);
        values.put("source_type", mapInfo.mSourceType);
        values.put("lat", mapInfo.mLatitude);
        values.put("lon", mapInfo.mLongitude);
        values.put("map_zoom", mapInfo.mMapZoom);
        values.put("start_zoom", mapInfo.mStartZoom);
        values.put("end_zoom", mapInfo.mEndZoom);
        values.put("status", MapDownloadConstants.STATUS_COMPLETED);
        values.put("notification_updated", 1);

        
        // add new record
        Uri uri = ApplicationGlobals.sContentResolver.insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD,
            values);
        
        int id = Integer.parseInt(uri.getPathSegments().get(1));
        mapInfo.mId = id;
        
        if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS", "mark waypoint: added new waypoint to db " + mapInfo.mTitle);
        }
    }
    
    /**
     * Stores a track waypoint as resource_type 2, the type that getAllWaypoints selects, with no
     * source, an empty path and all three zoom fields at 13. The parsed row id is not kept.
     */
    public static void addWaypointToDB(Waypoint wayPoint) {
        ContentValues values = new ContentValues();

        values.put("title", wayPoint.getName());
        values.put("description", wayPoint.getDescription());
        values.put("destination_path", "");
        values.put("resource_type", 2);
        values.put("source_type", -1);
        values.put("lat", wayPoint.getLocation().getLatitude());
        values.put("lon", wayPoint.getLocation().getLongitude());
        values.put("map_zoom", 13);
        values.put("start_zoom", 13);
        values.put("end_zoom", 13);
        values.put("status", MapDownloadConstants.STATUS_COMPLETED);
        values.put("notification_updated", 1);

        // add new record
        Uri uri = ApplicationGlobals.sContentResolver.insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD,
            values);
        
        Integer.parseInt(uri.getPathSegments().get(1));
        
        if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS", "mark waypoint: added new waypoint to db " + wayPoint.getName());
        }
    }           
    
    /**
     * Broadcasts a map-move request carrying the longitude and latitude as extras; nothing is sent
     * if the global context has not been set.
     */
    public static void centerToPoint(double lon, double lat) {
        Context context = ApplicationGlobals.sContext;
        
        if (context != null) {
            Intent gpsMove = new Intent();
            gpsMove.setAction("dalsatix.intent.action.MAP_MOVE");
            gpsMove.putExtra("lon", lon);
            gpsMove.putExtra("lat", lat);
            
            context.sendBroadcast(gpsMove);
        }
    }
    
    /**
     * Builds a cache chain whose first entry covers the SavedMaps folder itself, followed by one
     * entry per subfolder whose name does not start with "http_". All entries share the name
     * "SavedMaps" and are created with a file count of 0. Any exception yields an empty chain,
     * including the one raised when File.list returns null for an unreadable folder.
     */
    public static CachingChain getSavedMapCache() {
        File savedMapsDir = new File(getSavedMapsDestinationDir());
        savedMapsDir.mkdirs();
        
        try {
            String[] savedMapDirs = savedMapsDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (new File(dir, filename).isDirectory() && filename.indexOf("http_") != 0) {
                        return true;
                    }
    
                    return false;
                }
            });
    
            int len = savedMapDirs.length;
            Cache[] caches = new Cache[len + 1];
    
            caches[0] =
                new FastAndroidFileSystemCache(ApplicationGlobals.sContext, "SavedMaps", savedMapsDir, 0, true);
            
            for (int i = 0; i < len; i++) {
                caches[i + 1] =
                    new FastAndroidFileSystemCache(ApplicationGlobals.sContext, "SavedMaps", new File(savedMapsDir,
                        savedMapDirs[i]), 0, true);
            }
            
            CachingChain cache = new CachingChain(caches);
            
            return cache;
    
        } catch (Exception e) {
            return new CachingChain(new Cache[0]);
        }
    }
    
    /**
     * Toggles between the mock "OldTracks" provider and the real "gps" provider, depending on
     * whether mock mode is currently enabled, and shows a toast naming the provider now in use.
     */
    public static void setupOldTracks(Activity activity) {
        GaiaGPSApplication application =
            ApplicationUtils.getGaiaApplication(activity);
        
        CustomGPSProvider gpsProvider = application.getCustomGPSProvider();
        
        if (!gpsProvider.isMockEnabled()) {
            application.setProvider("OldTracks");
            gpsProvider.setMockEnabled(true);
            
            UIUtils.showDefaultToast(activity.getBaseContext(), R.string.msg_mock_provider_enabled, false);
            
        } else {
            application.setProvider("gps");
            gpsProvider.setMockEnabled(false);
            
            UIUtils.showDefaultToast(activity.getBaseContext(), R.string.msg_gps_provider_enabled, false);
        }
    }
    
    /**
     * Returns the scale-bar distance for each zoom level from 2 to 20, following a 1-2-5 step
     * pattern from 20,000,000 down to 20. Any other zoom, including 0, 1 and values above 20,
     * returns 50,000,000.
     */
    public static double getScaleDistance(int zoom) {
        double scaleDistance;
        
        switch (zoom) {
        case 2:
            scaleDistance = 20000000;        
            break;
        case 3:
            scaleDistance = 10000000;            
            break;
        case 4:
            scaleDistance = 5000000;            
            break;
        case 5:
            scaleDistance = 2000000;            
            break;
        case 6:
            scaleDistance = 1000000;            
            break;
        case 7:
            scaleDistance = 500000;            
            break;
        case 8:
            scaleDistance = 200000;            
            break;
        case 9:
            scaleDistance = 100000;            
            break;
        case 10:
            scaleDistance = 50000;            
            break;
        case 11:
            scaleDistance = 20000;            
            break;
        case 12:
            scaleDistance = 10000;            
            break;
        case 13:
            scaleDistance = 5000;            
            break;
        case 14:
            scaleDistance = 2000;            
            break;
        case 15:
            scaleDistance = 1000;            
            break;
        case 16:
            scaleDistance = 500;            
            break;
        case 17:
            scaleDistance = 200;            
            break;
        case 18:
            scaleDistance = 100;            
            break;
        case 19:
            scaleDistance = 50;            
            break;
        case 20:
            scaleDistance = 20;          
            break;
        default:
            scaleDistance = 50000000;
            break;
        }
        
        return scaleDistance;
    }
    
    /**
     * Measures the PNG-encoded size in bytes, not the bitmap's in-memory size, and encodes the
     * whole bitmap on every call.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] image = stream.toByteArray();
        
        return image.length;
    }
    
    public static void recycleImage(Image image) {
        if (image != null) {
            Bitmap bitmap = image.getBitmap();
            recycleBitmap(bitmap);
        }
    }
    
    /**
     * Skips null bitmaps and bitmaps that are already recycled, so calling it twice on the same
     * bitmap is harmless.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    
    
    /**
     * Gives the ground distance between a screen pixel and its right-hand neighbour at the current
     * zoom. The pixel is located the same way as in convertScreenPointToWgs, using the map
     * component's own width and height.
     */
    public static double getMetersPerPixel(BasicMapComponent map, int px, int py) { 
        
        int zoom = map.getZoom();
        
        GeoMap geoMap = map.getMap();
        MapPos mapCenterPos = geoMap.wgsToMapPos(map.getMiddlePoint().toInternalWgs(), zoom);
            
        int normX = (mapCenterPos.getX()) - (map.getWidth() / 2);
        int normY = (mapCenterPos.getY()) - (map.getHeight() / 2);
                
        int objX = normX + px;
        int objY = normY + py;
        
        MapPos currentPx = new MapPos(objX, objY, zoom);
        MapPos nextPx = new MapPos(objX + 1, objY, zoom);
     
        WgsPoint startPxWgsPoint = map.getMap().mapPosToWgs(currentPx).toWgsPoint();
        WgsPoint nextPxWgsPoint = map.getMap().mapPosToWgs(nextPx).toWgsPoint();
        
        double metersPerPixel = WgsPoint.distanceInMeters(startPxWgsPoint, nextPxWgsPoint);
        
        return metersPerPixel; 
    }
    
    /**
     * Same conversion as the MapView overload, except the top-left offset uses the map component's
     * own width and height instead of a view's.
     */
    public static WgsPoint convertScreenPointToWgs(BasicMapComponent mapComponent, int px, int py) {
        int zoom = mapComponent.getZoom();
        
        GeoMap map = mapComponent.getMap();
                
        MapPos mapCenterPos = map.wgsToMapPos(mapComponent.getMiddlePoint().toInternalWgs(), zoom);
            
        int normX = (mapCenterPos.getX()) - (mapComponent.getWidth() / 2);
        int normY = (mapCenterPos.getY()) - (mapComponent.getHeight() / 2);
                
        MapPos pos = new MapPos(normX + px, normY + py, zoom);
         
        WgsPoint wgsPoint = map.mapPosToWgs(pos).toWgsPoint();
        
        return wgsPoint;
    }
    
    /**
     * Creates the shared gray stroke paint on first use; later calls return the same object.
     */
    private static Paint getPaint() {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAlpha(128);
            mPaint.setColor(Color.GRAY);
            mPaint.setStyle(Paint.Style.STROKE);
        }
        
        return mPaint;
    }
}
