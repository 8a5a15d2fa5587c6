package com.dalsatix.android.gaiagps.lite.maps.util;

import com.renvinor.ui.NightModeImageProcessor;

/**
 * Map image filter stretching the colour levels: each channel value from low to high is spread
 * over 0..255, values below low become 0 and values above high become 255. It filters the tiles
 * as the night mode does, with its own colour matrix.
 */
public class ContrastImageProcessor extends NightModeImageProcessor {

    public ContrastImageProcessor(int low, int high) {
        super(getColorMatrix(255f / (high - low), -low * 255f / (high - low)));
    }

    private static float[] getColorMatrix(float scale, float offset) {
        return new float[] {
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0};
    }
}
