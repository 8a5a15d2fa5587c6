/*
 * Lets the user drag a rectangle over the map to choose an area for offline download, and shows
 * how many tiles it covers across a zoom range picked on a seek bar. Touch events grow mRect from
 * the press point to the finger. Each move past the tolerance hands the normalized rectangle to
 * the listener that init installs, which refreshes the labels and enables saving.
 * setVisibility(VISIBLE), updateOverlayInfo and initDownload read mMapFragment and mZoomSeekBar,
 * which only init sets. initDownload turns the rectangle's corners into WGS points and records the
 * tile index range for every zoom from the source minimum to the seek bar maximum.
 */
package com.dalsatix.android.gaiagps.lite.maps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvinor.BasicMapComponent;
import com.renvinor.android.MapView;
import com.renvinor.components.MapPos;
import com.renvinor.components.WgsPoint;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadParamInfo;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.source.IMapSource;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;

public class DownloadOverlay extends FrameLayout
{
    /**
     * Minimum movement in pixels along either axis before a drag changes the rectangle, so small
     * jitter is ignored.
     */
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Raw selection in view coordinates: left/top is the press point and right/bottom the latest
     * accepted finger position, so right can be less than left until getTranslatedRect normalizes
     * it.
     */
    private Rect mRect;
    private Paint mPaint;
    /**
     * Last position accepted by onTouchMove; onTouchSart does not reset it, so the first move of a
     * new drag is measured from where the previous drag last moved.
     */
    private float oldX;
    private float oldY;

    private OverlayTouchListener mOverlayTouchListener;

    private MapFragment mMapFragment;

    // content
    private TextView mZoomLabel;
    private TextView mTilesLabel;
    private SeekBar mZoomSeekBar;

    // interface
    public interface OverlayTouchListener
    {
        void onRectSelected(Rect selectedRect);
    }

//============================================================================================

    // constructor
    public DownloadOverlay(Context context) {
        super(context);
        initView();
    }

    public DownloadOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public DownloadOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Looks up child views by id, so the layout must already be inflated; save starts disabled and
     * is enabled only once a non-empty rectangle has been dragged.
     */
    public void init(final MapFragment mapFragment)
    {
        mMapFragment = mapFragment;
        final IMapSource mapSource = mapFragment.getMapSource();
        final MapView mapView = mapFragment.getMapView();

        mZoomLabel = (TextView) findViewById(R.id.label_max_zoom);
        mTilesLabel = (TextView) findViewById(R.id.label_tile_count);
        mZoomSeekBar = (SeekBar) findViewById(R.id.zoom_seek);
        mZoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                mapView.invalidate();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                mapView.invalidate();
            }

            // Progress is an offset from the source's minimum download zoom, e.g. minimum 10 and
            // progress 4 show a maximum zoom of 14; the tile count is recomputed for the current
            // selection.
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                mZoomLabel.setText(String.format(
                        mapFragment.getString(R.string.download_display_max_zoom),
                        mapSource.getMinDownloadZoom() + progress));
                updateOverlayInfo(getSelectedRect());
                mapView.invalidate();
            }
        });

        // cancel button
        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                clearView();
                mapFragment.setDownloadOverlayVisible(false);
                mapFragment.setFullScreen(false);
            }
        });

        // save button
        final Button saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                Rect selectedRect = getSelectedRect();
                // An empty selection disables save again; otherwise the tile total over the zoom
                // range decides the dialog: the max-allowed dialog when it exceeds getMaxDownload,
                // else the title prompt.
                if (!selectedRect.isEmpty()) {
                    int tiles = updateOverlayInfo(selectedRect);
                    if (tiles > mapSource.getMaxDownload()) {
                        mapFragment.getActivity().showDialog(MapFragment.DIALOG_MAX_ALLOWED_DOWNLOAD);
                    }
                    else {
                        mapFragment.getActivity().showDialog(MapFragment.DIALOG_DOWNLOAD_ENTER_TITLE);
                    }
                }
                else {
                    saveButton.setEnabled(false);
                }
            }
        });

        // listener to overlay changes
        setMapOverlayListener(new OverlayTouchListener() {

            public void onRectSelected(Rect selectedRect) {
                updateOverlayInfo(selectedRect);
                saveButton.setEnabled(!selectedRect.isEmpty());
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.TRANSPARENT);
        // After clearView all edges are 0, so nothing is drawn; a press exactly at the view origin
        // is also not drawn.
        if (mRect.left != 0 || mRect.top != 0) {
            canvas.drawRect(getTranslatedRect(), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        // Returning true for every event keeps this view receiving the move and up events of each
        // gesture it starts.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            onTouchSart(x, y);
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            onTouchMove(x, y);
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            onTouchUp();
            invalidate();
            break;
        }
        return true;
    }

    /**
     * Builds the download descriptor from the bundle's "title" and "notes" and the current
     * selection; returns null when the destination directory is null (logged) or the selection is
     * empty.
     */
    public MapDownloadInfo initDownload(Bundle bundle)
            throws Exception, RemoteException
    {
        // get info
        BasicMapComponent mapComponent = mMapFragment.getMapComponent();
        IMapSource mapSource = mMapFragment.getMapSource();
        mMapFragment.getMapView();
        String name = bundle.getString("title");
        String note = bundle.getString("notes");
        int min = mapSource.getMinDownloadZoom();
        int max = mZoomSeekBar.getProgress() + min;
        // Starting zoom is one above the map's current zoom, capped at the selected maximum: map
        // zoom 15 with maximum 14 gives 14, map zoom 11 gives 12.
        int current = mapComponent.getZoom() + 1;
        if (current > max) {
            current = max;
        }
        // create destination dir
        String dir = MapUtils.getSavedMapsDestinationDir(name);
        if (dir != null) {
            // check selected area
            Rect selectedRect = getSelectedRect();
            if (!selectedRect.isEmpty()) {
                // The directory is created only once a non-empty selection is confirmed.
                MapUtils.initDir(dir);
                // init download params info
                WgsPoint mapWgs = mMapFragment.convertScreenPointToWgs(
                        selectedRect.centerX(), selectedRect.centerY());
                MapDownloadInfo dInfo = new MapDownloadInfo(name, note, dir, 1,
                        mapSource.getSourceId(), mapWgs.getLat(), mapWgs.getLon(), current, min, max);

                // pos left top & bottom right on current map type & zoom level
                WgsPoint startWgs = mMapFragment.convertScreenPointToWgs(selectedRect.left, selectedRect.top);
                WgsPoint stopWgs = mMapFragment.convertScreenPointToWgs(selectedRect.right, selectedRect.bottom);

                // get tiles
                for (int i = min; i <= max; i++) {
                    Rect tilesOverlayRect = getTilesOverlayRect(startWgs, stopWgs, i);
                    int tiles = MapUtils.getTotalTileCount(tilesOverlayRect);
                    MapDownloadParamInfo paramInfo = new MapDownloadParamInfo(tilesOverlayRect.left,
                                                                              tilesOverlayRect.top,
                                                                              tilesOverlayRect.right,
                                                                              tilesOverlayRect.bottom,
                                                                              i, tiles);
                    dInfo.addToMapParamInfoArr(i - min, paramInfo);
                }
                return dInfo;
            }
        }
        else {
            Log.e("GaiaGPS", "external storage not found");
        }
        return null;
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        // clear text fields
        if (visibility == View.VISIBLE) {
            IMapSource mapSource = mMapFragment.getMapSource();
            int min = mapSource.getMinDownloadZoom();
            // The seek bar range covers only zoom levels from min to max download zoom. The max
            // is set first, since SeekBar clamps progress to its current max.
            mZoomSeekBar.setMax(mapSource.getMaxDownloadZoom() - min);
            // The source's default download zoom becomes the starting maximum, stored as an offset
            // from the minimum.
            mZoomSeekBar.setProgress(mapSource.getDefaultDownloadZoom() - min);
            Context ctx = getContext();
            mZoomLabel.setText(String.format(
                    ctx.getString(R.string.download_display_max_zoom),
                    mZoomSeekBar.getProgress() + min));
            mTilesLabel.setText(String.format(
                    ctx.getString(R.string.download_display_tiles_no_size), 0));
        } 
    }

    //============================================================================================

    public void setMapOverlayListener(OverlayTouchListener mapOverlayListener)
    {
        mOverlayTouchListener = mapOverlayListener;
    }

    //============================================================================================

    public void clearView()
    {
        // Zeroes all four edges, which onDraw treats as nothing to draw and getSelectedRect
        // reports as empty.
        mRect.setEmpty();
    }

    public Rect getSelectedRect()
    {
        // Returns a new normalized copy, so callers cannot alter mRect through it.
        return getTranslatedRect();
    }

    //============================================================================================

    private int updateOverlayInfo(Rect selectedRect)
    {
        // Sums tiles for every zoom from the minimum to the seek bar maximum and writes the count
        // and size to the tiles label; with an empty selection both labels are reset and 0 is
        // returned.
        int tilesCount = 0;
        IMapSource mapSource = mMapFragment.getMapSource();
        int min = mapSource.getMinDownloadZoom();
        int max = mZoomSeekBar.getProgress() + min;
        Context ctx = getContext();

        if (!selectedRect.isEmpty())
        {
            // pos left top & bottom right on current map type & zoom level
            WgsPoint startWgs = mMapFragment.convertScreenPointToWgs(selectedRect.left, selectedRect.top);
            WgsPoint stopWgs = mMapFragment.convertScreenPointToWgs(selectedRect.right, selectedRect.bottom);

            // calculate tiles count for all zoom levels
            for (int i = min; i <= max; i++) {
                Rect tilesOverlayRect = getTilesOverlayRect(startWgs, stopWgs, i);
                tilesCount += MapUtils.getTotalTileCount(tilesOverlayRect);
            }
            // calculate size
            if (mapSource instanceof IMapSource)
            {
                int tileFileSize = mapSource.getTileFileSize();
                // The product is taken as long so large counts do not overflow int; e.g. 5000
                // tiles and a tile file size of 20000 give 100000000, divided by 1000 to 100000
                // before getSizeInMb.
                long totalSize = (long) tilesCount * tileFileSize;
                mTilesLabel.setText(String
                        .format(ctx.getString(R.string.download_display_tiles),
                                tilesCount, UnitUtils.getSizeInMb((int) (totalSize / 1000))));
            }
            else {
                mTilesLabel
                        .setText(String
                                .format(ctx.getString(R.string.download_display_tiles_no_size),
                                        tilesCount));
            }
        }
        else {
            mZoomLabel.setText(String.format(
                    ctx.getString(R.string.download_display_max_zoom),
                    mZoomSeekBar.getProgress() + min));
            mTilesLabel.setText(String.format(
                    ctx.getString(R.string.download_display_tiles_no_size), 0));
        }
        return tilesCount;
    }

    //============================================================================================

    private Rect getTilesOverlayRect(WgsPoint wgsStartPoint, WgsPoint wgsEndPoint, int overlayZoom)
    {
        // Converts both corners to map positions at overlayZoom and divides by the tile size to
        // get tile column and row indices; with tileSize 256, x 1000 truncates to column 3.
        IMapSource mapSource = mMapFragment.getMapSource();
        int tileSize = mapSource.getTileSize();
        MapPos startPos = mapSource.wgsToMapPos(wgsStartPoint.toInternalWgs(), overlayZoom);
        MapPos endPos = mapSource.wgsToMapPos(wgsEndPoint.toInternalWgs(), overlayZoom);
        Rect overlayRect = new Rect();
        overlayRect.left = startPos.getX() / tileSize;
        overlayRect.top = startPos.getY() / tileSize;
        overlayRect.right = endPos.getX() / tileSize;
        overlayRect.bottom = endPos.getY() / tileSize;
        return overlayRect;
    }

    private void initView() {
        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Translucent grey fill, alpha 120 of 255, so the map stays visible under the selection.
        mPaint.setARGB(120, 60, 60, 60);
    }

    private void onTouchSart(float x, float y) {
        // Collapses the rectangle to the press point; the listener is not told until a move passes
        // the tolerance.
        mRect.setEmpty();
        mRect.left = mRect.right = (int) x;
        mRect.top = mRect.bottom = (int) y;
    }

    private void onTouchMove(float x, float y)
    {
        float dx = Math.abs(x - oldX);
        float dy = Math.abs(y - oldY);

        // check minimal move tolerance
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
        {
            mRect.right = (int) x;
            mRect.bottom = (int) y;

            oldX = x;
            oldY = y;

            if (mOverlayTouchListener != null) {
                mOverlayTouchListener.onRectSelected(getTranslatedRect());
            }
        }
    }

    private void onTouchUp() {
    }

    private Rect getTranslatedRect() {
        // Swaps edges so left <= right and top <= bottom, e.g. a drag from (300,200) to (100,50)
        // yields left 100, top 50, right 300, bottom 200.
        Rect tr = new Rect(mRect);
        if (tr.right < tr.left) {
            tr.left = mRect.right;
            tr.right = mRect.left;
        }
        if (tr.bottom < tr.top) {
            tr.top = mRect.bottom;
            tr.bottom = mRect.top;
        }
        return tr;
    }
}
