package com.dalsatix.android.gaiagps.lite.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.Launch;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadParamInfo;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.source.IMapSource;
import com.dalsatix.android.gaiagps.lite.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.maps.view.DownloadOverlay;
import com.renvinor.BasicMapComponent;
import com.renvinor.components.MapPos;
import com.renvinor.components.WgsPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The map maths the jobs rest on, through the map screen as the app builds it. */
@RunWith(RobolectricTestRunner.class)
public class MapLibraryTest {

    private MapActivity mActivity;
    private MapFragment mFragment;
    private BasicMapComponent mMap;

    @Before
    public void openMap() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Launch.bindRecorder(RuntimeEnvironment.getApplication());
        mActivity = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        mFragment = (MapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        mMap = mFragment.getMapComponent();
        mFragment.setOfflineMode(true);
    }

    /** Download area: a 600 x 400 px box round (0, 0) at zoom 9 covers tiles x 254..257, y 255..256. */
    @Test
    public void downloadAreaGivesItsTileRangeAndCount() throws Exception {
        mMap.setMiddlePoint(new WgsPoint(0, 0), 9);
        mFragment.setDownloadOverlayVisible(true);
        DownloadOverlay overlay = (DownloadOverlay) mActivity.findViewById(R.id.download_overlay);
        ((SeekBar) mActivity.findViewById(R.id.zoom_seek)).setProgress(0);
        int cx = mFragment.getMapView().getWidth() / 2;
        int cy = mFragment.getMapView().getHeight() / 2;
        touch(overlay, MotionEvent.ACTION_DOWN, cx - 300, cy - 200);
        touch(overlay, MotionEvent.ACTION_MOVE, cx + 300, cy + 200);
        touch(overlay, MotionEvent.ACTION_UP, cx + 300, cy + 200);

        String tiles = ((TextView) mActivity.findViewById(R.id.label_tile_count)).getText().toString();
        assertEquals("Tiles: 8 (about 0.2 MB)", tiles); // 8 tiles of 25000 bytes
        Bundle bundle = new Bundle();
        bundle.putString("title", "Null Island");
        MapDownloadInfo info = overlay.initDownload(bundle);
        MapDownloadParamInfo zoom9 = info.getMapParamInfoArr()[0];
        assertEquals("254,255 257,256 z9", zoom9.mStartX + "," + zoom9.mStartY + " " + zoom9.mEndX + "," + zoom9.mEndY + " z" + zoom9.mZoom);
        assertEquals("http://tile.opentopomap.org/9/254/255.png",
                mFragment.getMapSource().buildPath(zoom9.mStartX * 256, zoom9.mStartY * 256, 9));
    }

    /** Measure distance: clicks on Paris and London sum to the great-circle 343.5 km. */
    @Test
    public void measureDistanceAddsTheGreatCircleDistanceOfClickedPoints() {
        mFragment.setMeasureDistanceOverlayVisible(true);
        clickMapCentreAt(new WgsPoint(2.3522, 48.8566));
        clickMapCentreAt(new WgsPoint(-0.1276, 51.5072));

        assertEquals(2, mMap.getAllPlaces().length);
        assertEquals("Total: 343.5 km", ((TextView) mActivity.findViewById(R.id.label_distance)).getText().toString());
    }

    /** Offline map: the tile the downloader stored under the source's path is the one drawn. */
    @Test
    public void offlineMapDrawsTheTileStoredUnderItsPath() {
        FastAndroidFileSystemCache saved = new FastAndroidFileSystemCache(mActivity, "1",
                new File(MapUtils.getSavedMapsDestinationDir("Saved")), 10, false);
        saved.initialize();
        Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        IMapSource source = mFragment.getMapSource();
        saved.cache(source.buildPath(135 * 256, 90 * 256, 8), png.toByteArray(), 2);

        mMap.setMiddlePoint(source.mapPosToWgs(new MapPos(135 * 256 + 128, 90 * 256 + 128, 8)).toWgsPoint(), 8);
        Bitmap frame = mMap.getFrontImage().getBitmap();
        assertEquals(Color.RED, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
    }

    private void clickMapCentreAt(WgsPoint point) {
        mMap.setMiddlePoint(point, 17);
        mMap.pointerPressed(mMap.getWidth() / 2, mMap.getHeight() / 2);
        mMap.pointerReleased(mMap.getWidth() / 2, mMap.getHeight() / 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(DownloadOverlay overlay, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        overlay.onTouchEvent(event);
        event.recycle();
    }
}
