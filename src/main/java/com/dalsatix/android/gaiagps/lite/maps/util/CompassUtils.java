/*
 * Keeps one process-wide user heading in static fields. A sensor listener turns accelerometer and
 * magnetometer readings into a compass azimuth, and updateUserBearing records whether a GPS course
 * should be shown instead. registerReceiver starts the sensor updates, and unregisterReceiver
 * stops them and clears the sensor flags. While registered, the listener asks the map view to
 * redraw when the compass heading moves 2 degrees or more. CompassPlaceIcon reads the heading each
 * time it is painted and draws its icon turned to match, caching the last turned image.
 */
package com.dalsatix.android.gaiagps.lite.maps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.renvinor.components.Placemark;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Heading of the user for the location marker: the compass heading from the accelerometer and
 * magnetic field sensors, or the GPS course over ground when the fix carries one.
 */
public class CompassUtils {

    private static SensorManager sSensorManager;
    private static View sMapView;
    /**
     * Latest raw sensor vectors; both must have arrived, as the sHas flags record, before a
     * rotation matrix is computed.
     */
    private static final float[] sGravity = new float[3];
    private static final float[] sGeomagnetic = new float[3];
    private static boolean sHasGravity;
    private static boolean sHasGeomagnetic;
    /**
     * False until the first orientation is computed; until then getUserHeading returns sBearing.
     */
    private static boolean sHasHeading;
    private static float sHeading;
    private static boolean sUseGpsBearing;
    private static float sBearing;

    private static final SensorEventListener sListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Only the first three values, the x, y and z axes, are kept from each reading.
                System.arraycopy(event.values, 0, sGravity, 0, 3);
                sHasGravity = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, sGeomagnetic, 0, 3);
                sHasGeomagnetic = true;
            }
            // getRotationMatrix returns false when the readings cannot yield a matrix, for example
            // in free fall; that event then leaves the heading unchanged.
            float[] r = new float[9];
            if (sHasGravity && sHasGeomagnetic
                    && SensorManager.getRotationMatrix(r, null, sGravity, sGeomagnetic)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(r, orientation);
                // orientation[0] is the azimuth in radians, so heading lies between -180 and 180
                // degrees; paint later wraps it into 0 to 359.
                float heading = (float) Math.toDegrees(orientation[0]);
                // Moves under 2 degrees keep the old value to cut redraws from sensor noise: 45.0
                // followed by 46.5 leaves sHeading at 45.0.
                boolean changed = !sHasHeading || Math.abs(heading - sHeading) >= 2;
                if (changed) {
                    sHeading = heading;
                }
                sHasHeading = true;
                // Read once so the null check and the redraw call use the same reference.
                View mapView = sMapView;
                // No redraw while the GPS course is in use, because the compass heading is not
                // shown then; postInvalidate can be called from any thread.
                if (changed && !sUseGpsBearing && mapView != null) {
                    mapView.postInvalidate();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private CompassUtils() {
    }

    /**
     * Unregistering first means a repeat call leaves one listener and fresh flags. Without either
     * sensor nothing is registered, and the heading stays on sBearing.
     */
    public static synchronized void registerReceiver(Context context, View mapView) {
        unregisterReceiver();
        sMapView = mapView;
        sSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sSensorManager != null) {
            Sensor accelerometer = sSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magnetic = sSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (accelerometer != null && magnetic != null) {
                sSensorManager.registerListener(sListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
                sSensorManager.registerListener(sListener, magnetic, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * One call removes the listener from both sensors. sHeading keeps its last value, but clearing
     * sHasHeading stops it from being used.
     */
    public static synchronized void unregisterReceiver() {
        if (sSensorManager != null) {
            sSensorManager.unregisterListener(sListener);
            sSensorManager = null;
        }
        sMapView = null;
        sHasGravity = false;
        sHasGeomagnetic = false;
        sHasHeading = false;
    }

    /**
     * @param useGpsBearing true when the fix has a bearing: it is shown instead of the compass
     * @param bearing course over ground in degrees
     */
    public static void updateUserBearing(boolean useGpsBearing, float bearing) {
        sUseGpsBearing = useGpsBearing;
        sBearing = bearing;
    }

    /** Degrees clockwise from north of the user's heading. */
    static float getUserHeading() {
        // Example: with no GPS course and a compass heading of -30, this returns -30; paint turns
        // it into 330.
        return (sUseGpsBearing || !sHasHeading) ? sBearing : sHeading;
    }

    /**
     * Location marker: the icon (an arrow pointing up) turned to the user's heading, centred on
     * the location.
     */
    public static class CompassPlaceIcon implements Placemark {

        private final Image mIcon;
        private final WindowManager mWindowManager;
        private Image mRotated;
        /**
         * Integer.MIN_VALUE matches no painted angle, so the first paint with a non-zero angle
         * builds the turned image.
         */
        private int mRotatedAngle = Integer.MIN_VALUE;

        public CompassPlaceIcon(Image icon, Context ctx) {
            mIcon = icon;
            mWindowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        }

        public int getWidth(int zoom) {
            return mIcon.getWidth();
        }

        public int getHeight(int zoom) {
            return mIcon.getHeight();
        }

        public int getAnchorX(int zoom) {
            return mIcon.getWidth() / 2;
        }

        public int getAnchorY(int zoom) {
            return mIcon.getHeight() / 2;
        }

        public void paint(Graphics g, int screenX, int screenY, int zoom) {
            float heading = getUserHeading();
            // The compass heading is relative to the device; the screen may be turned against it.
            if (!sUseGpsBearing && sHasHeading && mWindowManager != null) {
                // Each quarter turn of the display adds 90 degrees to the compass heading: 10
                // degrees with ROTATION_90 becomes 100; a GPS course is not adjusted.
                heading += 90 * screenRotation(mWindowManager.getDefaultDisplay().getRotation());
            }
            // Rounded, then wrapped into 0 to 359: -30 % 360 is -30, plus 360 gives 330; 370 gives
            // 10.
            int angle = Math.round(heading) % 360;
            if (angle < 0) {
                angle += 360;
            }
            Bitmap bitmap = mIcon.getBitmap();
            // An angle of 0, or an image without a bitmap, is drawn unturned at the given corner.
            if (angle == 0 || bitmap == null) {
                g.drawImage(mIcon, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // The turned bitmap is rebuilt only when the whole-degree angle changes, so a steady
            // heading reuses mRotated.
            if (angle != mRotatedAngle) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                mRotated = new Image(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true));
                mRotatedAngle = angle;
            }
            // The turned icon is larger; keep its centre on the icon's centre.
            int x = screenX + (mIcon.getWidth() - mRotated.getWidth()) / 2;
            int y = screenY + (mIcon.getHeight() - mRotated.getHeight()) / 2;
            g.drawImage(mRotated, x, y, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Converts the Surface rotation constant to quarter turns; ROTATION_0 and any other value
         * count as 0.
         */
        private static int screenRotation(int rotation) {
            switch (rotation) {
                case Surface.ROTATION_90:
                    return 1;
                case Surface.ROTATION_180:
                    return 2;
                case Surface.ROTATION_270:
                    return 3;
                default:
                    return 0;
            }
        }
    }
}
