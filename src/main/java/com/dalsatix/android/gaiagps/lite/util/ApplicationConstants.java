package com.dalsatix.android.gaiagps.lite.util;

import com.renvinor.components.LineStyle;
import com.renvinor.utils.Utils;

import javax.microedition.lcdui.Image;

/**
 * Constants shared by the map screens. The images are read from the class path when the class
 * loads, so they need no Context.
 */
public class ApplicationConstants {

    public static final String FILE_SEPARATOR = "/";
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** Drawn where a tile cannot be had. */
    public static final Image MISSING_TILE_IMAGE = Utils.createImage("/res/drawable/loading.png");
    /** Tiled behind the map where no tile is drawn yet. */
    public static final Image MAP_BACKGROUND_IMAGE = Utils.createImage("/res/drawable/background_noise_tile.png");

    /** Colour (ARGB) and width in pixels of the lines drawn on the map. */
    public static final LineStyle WAYPOINT_GUIDANCE_LINE_STYLE = new LineStyle(0xFF00A000, 2);
    public static final LineStyle TRACK_SAVED_LINE_STYLE = new LineStyle(0xFF0000FF, 4);
    public static final LineStyle TRACK_RECORDING_LINE_STYLE = new LineStyle(0xFFFF0000, 4);

    private ApplicationConstants() { }
}
