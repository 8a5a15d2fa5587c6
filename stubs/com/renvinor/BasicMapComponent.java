// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import com.renvinor.cache.Cache;
import com.renvinor.components.Line;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.components.Place;
import com.renvinor.components.PlaceLabel;
import com.renvinor.components.Placemark;
import com.renvinor.components.WgsBoundingBox;
import com.renvinor.components.WgsPoint;
import com.renvinor.components.ZoomRange;
import com.renvinor.controls.AndroidKeysHandler;
import com.renvinor.core.MappingCore;
import com.renvinor.fs.AndroidFileSystem;
import com.renvinor.listeners.MapListener;
import com.renvinor.location.LocationMarker;
import com.renvinor.location.LocationSource;
import com.renvinor.maps.GeoMap;
import com.renvinor.maps.MapTileOverlay;
import com.renvinor.maps.UnstreamedMap;
import com.renvinor.maps.projections.BaseProjection;
import com.renvinor.ui.DefaultZoomIndicator;
import com.renvinor.ui.EventDrivenPanning;
import com.renvinor.ui.ImageProcessor;
import com.renvinor.utils.IOUtils;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map: centre, zoom and size, the places and lines on it, its tiles (looked up in the network
 * cache by path and fetched over HTTP when missing) and the pointer handling that pans and clicks.
 */
public class BasicMapComponent {
    private static final long LONG_CLICK_MS = 1000;
    private static final int DECODED_TILES = 64;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private final List<Place> places = new CopyOnWriteArrayList<Place>();
    private final List<Line> lines = new CopyOnWriteArrayList<Line>();
    private final Map<String, Bitmap> tiles = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > DECODED_TILES;
        }
    });
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private WgsPoint middlePoint;
    private int zoom;
    private int width;
    private int height;
    private volatile GeoMap map;
    private volatile GeoMap[] tileSearchStrategy;
    private volatile MapListener mapListener;
    private volatile Cache networkCache;
    private volatile boolean offlineOnly;
    private volatile ImageProcessor imageProcessor;
    private volatile LocationSource locationSource;
    private volatile Place selectedPlace;
    private volatile Bitmap placeholder;
    private volatile boolean changed = true;
    private EventDrivenPanning panningStrategy;
    private AndroidKeysHandler keysHandler;
    private AndroidFileSystem fileSystem;
    private DefaultZoomIndicator zoomIndicator;
    private int touchClickTolerance = 10;

    private int pressX;
    private int pressY;
    private int lastX;
    private int lastY;
    private boolean dragged;
    private boolean longClicked;
    private Runnable longClick;

    public BasicMapComponent(String licenseKey, String vendor, String appName, int width, int height,
            WgsPoint middlePoint, int zoom) {
        this.width = width;
        this.height = height;
        this.middlePoint = middlePoint;
        this.zoom = zoom;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    // ---- map and settings ----

    public void setMap(GeoMap map) {
        this.map = map;
        tileSearchStrategy = null;
        tiles.clear();
        synchronized (lock) {
            zoom = clampZoom(zoom);
        }
        repaint();
    }

    public GeoMap getMap() {
        return map;
    }

    public void setTileSearchStrategy(GeoMap[] strategy) {
        tileSearchStrategy = strategy;
        tiles.clear();
        changed = true;
    }

    public void setNetworkCache(Cache cache) {
        networkCache = cache;
        if (cache != null) {
            cache.initialize();
        }
        tiles.clear();
        changed = true;
    }

    public void deInitializeNetworkCache() {
        Cache c = networkCache;
        if (c != null) {
            c.deinitialize();
        }
    }

    public void setShowOfflineMapsOnly(boolean offline) {
        offlineOnly = offline;
        repaint();
    }

    public void setPanningStrategy(EventDrivenPanning strategy) {
        panningStrategy = strategy;
    }

    public void setControlKeysHandler(AndroidKeysHandler handler) {
        keysHandler = handler;
    }

    public AndroidKeysHandler getControlKeysHandler() {
        return keysHandler;
    }

    public void setFileSystem(AndroidFileSystem fs) {
        fileSystem = fs;
    }

    public void setTouchClickTolerance(int tolerance) {
        touchClickTolerance = tolerance;
    }

    public void setZoomLevelIndicator(DefaultZoomIndicator indicator) {
        zoomIndicator = indicator;
        repaint();
    }

    public void setImageProcessor(ImageProcessor processor) {
        imageProcessor = processor;
        tiles.clear();
        repaint();
    }

    public void setMapListener(MapListener listener) {
        mapListener = listener;
    }

    public MapListener getMapListener() {
        return mapListener;
    }

    public void startMapping() {
        MappingCore.getInstance().getTasksRunner().startWorker();
    }

    public void stopMapping() {
        pending.clear();
    }

    // ---- position ----

    public void resize(int w, int h) {
        synchronized (lock) {
            width = w;
            height = h;
        }
        repaint();
    }

    public int getWidth() {
        synchronized (lock) {
            return width;
        }
    }

    public int getHeight() {
        synchronized (lock) {
            return height;
        }
    }

    public WgsPoint getMiddlePoint() {
        synchronized (lock) {
            return middlePoint;
        }
    }

    public void setMiddlePoint(WgsPoint p) {
        synchronized (lock) {
            middlePoint = p;
        }
        moved();
    }

    public void setMiddlePoint(WgsPoint p, int z) {
        synchronized (lock) {
            middlePoint = p;
            zoom = clampZoom(z);
        }
        moved();
    }

    public void moveMap(WgsPoint p) {
        setMiddlePoint(p);
    }

    public void moveMap(WgsPoint p, boolean immediately) {
        setMiddlePoint(p);
    }

    public int getZoom() {
        synchronized (lock) {
            return zoom;
        }
    }

    public void setZoom(int z) {
        synchronized (lock) {
            zoom = clampZoom(z);
        }
        moved();
    }

    public void setZoom(int z, boolean animate) {
        setZoom(z);
    }

    public void zoomIn() {
        setZoom(getZoom() + 1);
    }

    public void zoomOut() {
        setZoom(getZoom() - 1);
    }

    public ZoomRange getZoomRange() {
        GeoMap m = map;
        return m == null ? new ZoomRange(0, 22) : new ZoomRange(m.getMinZoom(), m.getMaxZoom());
    }

    /** The area shown, from the centre's map pixel plus and minus half the size. */
    public WgsBoundingBox getBoundingBox() {
        synchronized (lock) {
            return new WgsBoundingBox(screenToWgs(0, height), screenToWgs(width, 0));
        }
    }

    /** Shows the box at the largest zoom at which it fits. */
    public void setBoundingBox(WgsBoundingBox box) {
        GeoMap m = map;
        if (m == null) {
            setMiddlePoint(box.getBoundingBoxCenter());
            return;
        }
        synchronized (lock) {
            int z = m.getMaxZoom();
            MapPos a;
            MapPos b;
            while (true) {
                a = m.wgsToMapPos(box.getWgsMin().toInternalWgs(), z);
                b = m.wgsToMapPos(box.getWgsMax().toInternalWgs(), z);
                if (z <= m.getMinZoom()
                        || (Math.abs(b.getX() - a.getX()) <= width && Math.abs(b.getY() - a.getY()) <= height)) {
                    break;
                }
                z--;
            }
            zoom = z;
            middlePoint = m.mapPosToWgs(new MapPos((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2, z))
                    .toWgsPoint();
        }
        moved();
    }

    /** Moves the centre by a pixel offset. */
    public void panMap(int dx, int dy) {
        GeoMap m = map;
        if (m == null || (dx == 0 && dy == 0)) {
            return;
        }
        synchronized (lock) {
            MapPos c = m.wgsToMapPos(middlePoint.toInternalWgs(), zoom);
            middlePoint = m.mapPosToWgs(new MapPos(c.getX() + dx, c.getY() + dy, zoom)).toWgsPoint();
        }
        moved();
    }

    private int clampZoom(int z) {
        GeoMap m = map;
        if (m == null) {
            return z;
        }
        return Math.max(m.getMinZoom(), Math.min(m.getMaxZoom(), z));
    }

    /** Map pixel of the screen's top-left corner; call holding the lock. */
    private MapPos topLeft(GeoMap m) {
        MapPos c = m.wgsToMapPos(middlePoint.toInternalWgs(), zoom);
        return new MapPos(c.getX() - width / 2, c.getY() - height / 2, zoom);
    }

    private WgsPoint screenToWgs(int x, int y) {
        GeoMap m = map;
        if (m == null) {
            return middlePoint;
        }
        MapPos tl = topLeft(m);
        return m.mapPosToWgs(new MapPos(tl.getX() + x, tl.getY() + y, zoom)).toWgsPoint();
    }

    private void moved() {
        repaint();
        onUiThread(new Runnable() {
            public void run() {
                MapListener l = mapListener;
                if (l != null) {
                    l.mapMoved();
                }
            }
        });
    }

    /** Asks the listener for a repaint; may be called from any thread. */
    public void repaint() {
        changed = true;
        MapListener l = mapListener;
        if (l != null) {
            l.needRepaint(true);
        }
    }

    private void onUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            uiHandler.post(r);
        }
    }

    // ---- places and lines (safe to change from any thread) ----

    public void addPlace(Place place) {
        places.add(place);
        repaint();
    }

    public void addPlaces(Place[] add) {
        for (Place p : add) {
            places.add(p);
        }
        repaint();
    }

    public void removePlace(Place place) {
        for (Place p : places) {
            if (p == place) {
                places.remove(p);
                break;
            }
        }
        if (selectedPlace == place) {
            selectedPlace = null;
        }
        repaint();
    }

    public void removePlaces(Place[] remove) {
        for (Place p : remove) {
            removePlace(p);
        }
    }

    public void removeAllPlaces() {
        places.clear();
        selectedPlace = null;
        repaint();
    }

    public Place[] getAllPlaces() {
        return places.toArray(new Place[0]);
    }

    public Place[] getVisiblePlaces() {
        return filterPlaces(true);
    }

    public Place[] getNonVisiblePlaces() {
        return filterPlaces(false);
    }

    private Place[] filterPlaces(boolean visible) {
        WgsBoundingBox box = getBoundingBox();
        List<Place> result = new ArrayList<Place>();
        for (Place p : places) {
            if (box.contains(p.getWgs()) == visible) {
                result.add(p);
            }
        }
        return result.toArray(new Place[result.size()]);
    }

    public void addLine(Line line) {
        lines.add(line);
        repaint();
    }

    public void removeLine(Line line) {
        for (Line l : lines) {
            if (l == line) {
                lines.remove(l);
                break;
            }
        }
        repaint();
    }

    // ---- location ----

    public void setLocationSource(LocationSource source, boolean start) {
        locationSource = source;
        LocationMarker marker = source == null ? null : source.getLocationMarker();
        if (marker != null) {
            marker.setMapComponent(this);
        }
        if (start && source != null) {
            source.start();
        }
        repaint();
    }

    public void removeLocationSource() {
        locationSource = null;
        repaint();
    }

    // ---- pointer ----

    public void pointerPressed(int x, int y) {
        pressX = x;
        pressY = y;
        lastX = x;
        lastY = y;
        dragged = false;
        longClicked = false;
        cancelLongClick();
        final WgsPoint wgs;
        synchronized (lock) {
            wgs = screenToWgs(x, y);
        }
        longClick = new Runnable() {
            public void run() {
                longClicked = true;
                MapListener l = mapListener;
                if (l != null) {
                    l.mapLongClicked(wgs);
                }
            }
        };
        uiHandler.postDelayed(longClick, LONG_CLICK_MS);
    }

    public void pointerDragged(int x, int y) {
        if (!dragged && Math.abs(x - pressX) <= touchClickTolerance && Math.abs(y - pressY) <= touchClickTolerance) {
            return;
        }
        dragged = true;
        cancelLongClick();
        // The content follows the finger: the centre moves the opposite way.
        panMap(lastX - x, lastY - y);
        lastX = x;
        lastY = y;
    }

    public void pointerReleased(int x, int y) {
        cancelLongClick();
        if (dragged) {
            pointerDragged(x, y);
        } else if (!longClicked) {
            click(x, y);
        }
    }

    private void cancelLongClick() {
        if (longClick != null) {
            uiHandler.removeCallbacks(longClick);
            longClick = null;
        }
    }

    private void click(final int x, final int y) {
        final int w = getWidth();
        final int h = getHeight();
        final Place selected = selectedPlace;
        if (selected != null && selected.getLabel() != null) {
            final int[] s = toScreen(selected.getWgs());
            final int labelY = s == null ? 0 : s[1] - anchorY(selected);
            if (s != null && selected.getLabel().pointOnLabel(s[0], labelY, w, h, x, y)) {
                onUiThread(new Runnable() {
                    public void run() {
                        selected.getLabel().labelClicked(w, h, x, y, s[0], labelY);
                    }
                });
                return;
            }
        }
        for (int i = places.size() - 1; i >= 0; i--) {
            Place p = places.get(i);
            Placemark icon = p.getIcon();
            int[] s = toScreen(p.getWgs());
            if (icon == null || s == null) {
                continue;
            }
            int z = getZoom();
            int left = s[0] - icon.getAnchorX(z);
            int top = s[1] - icon.getAnchorY(z);
            if (x >= left && x < left + icon.getWidth(z) && y >= top && y < top + icon.getHeight(z)) {
                selectedPlace = p;
                repaint();
                return;
            }
        }
        selectedPlace = null;
        final WgsPoint wgs;
        synchronized (lock) {
            wgs = screenToWgs(x, y);
        }
        onUiThread(new Runnable() {
            public void run() {
                MapListener l = mapListener;
                if (l != null) {
                    l.mapClicked(wgs);
                }
            }
        });
        repaint();
    }

    private int anchorY(Place p) {
        return p.getIcon() == null ? 0 : p.getIcon().getAnchorY(getZoom());
    }

    /** Screen position of a point, or null without a map. */
    private int[] toScreen(WgsPoint p) {
        GeoMap m = map;
        if (m == null || p == null) {
            return null;
        }
        synchronized (lock) {
            MapPos tl = topLeft(m);
            MapPos pos = m.wgsToMapPos(p.toInternalWgs(), zoom);
            return new int[] {pos.getX() - tl.getX(), pos.getY() - tl.getY()};
        }
    }

    // ---- drawing ----

    /** Whether anything drawn changed since the last paint. */
    public boolean isChanged() {
        return changed;
    }

    /** A new bitmap holding the current frame; the screen still needs what it had not painted. */
    public Image getFrontImage() {
        boolean unpainted = changed;
        Bitmap b = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        paint(new Canvas(b));
        if (unpainted) {
            changed = true;
        }
        return new Image(b);
    }

    /** Shows a copy of the image under the tiles until they are drawn. */
    public void drawImageOnScreen(Image image) {
        Bitmap b = image == null ? null : image.getBitmap();
        placeholder = (b == null || b.isRecycled()) ? null : b.copy(Bitmap.Config.ARGB_8888, false);
        repaint();
    }

    /** Draws tiles, lines, places, the selected label, the location marker and the zoom indicator. */
    public void paint(Canvas canvas) {
        changed = false;
        Graphics g = new Graphics(canvas);
        GeoMap m = map;
        int w;
        int h;
        int z;
        MapPos tl;
        synchronized (lock) {
            w = width;
            h = height;
            z = zoom;
            tl = m == null ? null : topLeft(m);
        }
        Bitmap under = placeholder;
        if (under != null) {
            drawTile(canvas, under, 0, 0, w, h);
        }
        if (m != null && paintTiles(canvas, m, tl, w, h, z)) {
            placeholder = null;
        }
        for (Line line : lines) {
            paintLine(canvas, line);
        }
        for (Place p : places) {
            int[] s = toScreen(p.getWgs());
            Placemark icon = p.getIcon();
            if (s != null && icon != null) {
                icon.paint(g, s[0] - icon.getAnchorX(z), s[1] - icon.getAnchorY(z), z);
            }
        }
        Place selected = selectedPlace;
        if (selected != null && selected.getLabel() != null) {
            int[] s = toScreen(selected.getWgs());
            if (s != null) {
                selected.getLabel().paint(g, s[0], s[1] - anchorY(selected), w, h);
            }
            changed = true; // a label comes from a live view, empty on its first paint: drawn every frame
        }
        LocationSource src = locationSource;
        LocationMarker marker = src == null ? null : src.getLocationMarker();
        if (marker != null) {
            marker.setMapComponent(this);
            WgsPoint loc = marker.getLocation() != null ? marker.getLocation() : src.getLocation();
            int[] s = toScreen(loc);
            Placemark icon = marker.getPlacemark();
            if (s != null && icon != null) {
                icon.paint(g, s[0] - icon.getAnchorX(z), s[1] - icon.getAnchorY(z), z);
            }
        }
        if (zoomIndicator != null) {
            zoomIndicator.paint(g, z);
        }
    }

    private void paintLine(Canvas canvas, Line line) {
        WgsPoint[] pts = line.getPoints();
        if (pts == null || pts.length < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < pts.length; i++) {
            int[] s = toScreen(pts[i]);
            if (s == null) {
                return;
            }
            if (i == 0) {
                path.moveTo(s[0], s[1]);
            } else {
                path.lineTo(s[0], s[1]);
            }
        }
        linePaint.setColor(line.getStyle().getColor());
        linePaint.setStrokeWidth(line.getStyle().getWidth());
        canvas.drawPath(path, linePaint);
    }

    /** Draws the visible tiles; true when every one was available. */
    private boolean paintTiles(Canvas canvas, GeoMap m, MapPos tl, int w, int h, int z) {
        int ts = m.getTileSize();
        long xTiles = 1L << z;
        long yTiles = 1L << z;
        if (m instanceof BaseProjection) {
            xTiles = ((BaseProjection) m).getMapWidth(z) / ts;
            yTiles = ((BaseProjection) m).getMapHeight(z) / ts;
        }
        boolean complete = true;
        int tx0 = Math.max(0, floorDiv(tl.getX(), ts));
        int ty0 = Math.max(0, floorDiv(tl.getY(), ts));
        int tx1 = (int) Math.min(xTiles - 1, floorDiv(tl.getX() + w - 1, ts));
        int ty1 = (int) Math.min(yTiles - 1, floorDiv(tl.getY() + h - 1, ts));
        Image missing = m instanceof BaseProjection ? ((BaseProjection) m).getMissingTileImage() : null;
        for (int ty = ty0; ty <= ty1; ty++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                int sx = tx * ts - tl.getX();
                int sy = ty * ts - tl.getY();
                List<String> keys = new ArrayList<String>();
                GeoMap[] strategy = tileSearchStrategy;
                if (strategy == null || strategy.length == 0) {
                    strategy = new GeoMap[] {m};
                }
                for (GeoMap source : strategy) {
                    if (source instanceof UnstreamedMap) {
                        keys.add(((UnstreamedMap) source).buildPath(tx * ts, ty * ts, z));
                    }
                }
                Bitmap b = tile(keys);
                if (b != null) {
                    drawTile(canvas, b, sx, sy, w, h);
                } else {
                    complete = false;
                    if (missing != null && missing.getBitmap() != null && placeholder == null) {
                        drawTile(canvas, missing.getBitmap(), sx, sy, w, h);
                    }
                }
                if (m instanceof BaseProjection) {
                    for (MapTileOverlay overlay : ((BaseProjection) m).getTileOverlays()) {
                        String url = overlay.getOverlayTileUrl(new MapTile(tx * ts, ty * ts, z));
                        Bitmap o = url == null ? null : tile(Collections.singletonList(url));
                        if (o != null) {
                            drawTile(canvas, o, sx, sy, w, h);
                        }
                    }
                }
            }
        }
        return complete;
    }

    /** Draws the part of a tile at (x, y) that falls on the w x h screen. */
    private static void drawTile(Canvas canvas, Bitmap b, int x, int y, int w, int h) {
        Rect dst = new Rect(x, y, x + b.getWidth(), y + b.getHeight());
        if (dst.left >= 0 && dst.top >= 0 && dst.right <= w && dst.bottom <= h) {
            canvas.drawBitmap(b, x, y, null);
        } else if (dst.intersect(0, 0, w, h)) {
            canvas.drawBitmap(b, new Rect(dst.left - x, dst.top - y, dst.right - x, dst.bottom - y), dst, null);
        }
    }

    private static int floorDiv(int a, int b) {
        return (int) Math.floor((double) a / b);
    }

    /**
     * The tile stored under the first of the keys found in the network cache; when none is
     * there and the map is online, a fetch of the keys in order is queued.
     */
    private Bitmap tile(final List<String> keys) {
        for (String key : keys) {
            Bitmap b = tiles.get(key);
            if (b != null) {
                return b;
            }
        }
        Cache cache = networkCache;
        if (cache != null) {
            for (String key : keys) {
                byte[] data = cache.get(key);
                Bitmap b = data == null ? null : decode(data);
                if (b != null) {
                    tiles.put(key, b);
                    return b;
                }
            }
        }
        final String first = keys.isEmpty() ? null : keys.get(0);
        if (first == null || offlineOnly || !pending.add(first)) {
            return null;
        }
        MappingCore.getInstance().getTasksRunner().enqueue(new Runnable() {
            public void run() {
                try {
                    for (String key : keys) {
                        byte[] data = fetch(key);
                        Bitmap b = data == null ? null : decode(data);
                        if (b != null) {
                            Cache c = networkCache;
                            if (c != null) {
                                c.cache(key, data, Cache.CACHE_LEVEL_PERSISTENT);
                            }
                            tiles.put(key, b);
                            repaint();
                            return;
                        }
                    }
                } finally {
                    pending.remove(first);
                }
            }
        });
        return null;
    }

    private Bitmap decode(byte[] data) {
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        ImageProcessor p = imageProcessor;
        if (b != null && p != null) {
            b = p.processImage(new Image(b)).getBitmap();
        }
        return b;
    }

    /** Reads a tile over HTTP (through the JVM's proxy setting); null when it cannot be had. */
    private static byte[] fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return IOUtils.readFullyAndClose(conn.getInputStream());
        } catch (IOException | RuntimeException e) {
            com.renvinor.log.Log.error("tile fetch failed: " + url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
