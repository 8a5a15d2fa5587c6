package com.dalsatix.android.gaiagps.lite.maps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Compass rose over the map: a needle pointing to magnetic north, turned by the device heading
 * from the accelerometer and magnetic field sensors while registered.
 */
public class CompassView extends View implements SensorEventListener {

    // Size of the compass, read by CustomMapView to tell a redraw of the compass alone.
    public static int sWidth;
    public static int sHeight;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mNeedle = new Path();
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private boolean mHasGravity;
    private boolean mHasGeomagnetic;
    private boolean mRegistered;
    private float mAzimuth;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerReceiver() {
        if (mRegistered) {
            return;
        }
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) {
            return;
        }
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null && magnetic != null) {
            sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sm.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
            mRegistered = true;
        }
    }

    public void unregisterReceiver() {
        if (mRegistered) {
            SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            sm.unregisterListener(this);
            mRegistered = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, mGravity, 0, 3);
            mHasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
            mHasGeomagnetic = true;
        }
        float[] r = new float[9];
        if (mHasGravity && mHasGeomagnetic
                && SensorManager.getRotationMatrix(r, null, mGravity, mGeomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(r, orientation);
            float azimuth = (float) Math.toDegrees(orientation[0]);
            if (Math.abs(azimuth - mAzimuth) >= 1) {
                mAzimuth = azimuth;
                invalidate();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sWidth = w;
        sHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - 2;
        if (radius <= 0) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.argb(160, 255, 255, 255));
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius, mPaint);

        canvas.save();
        canvas.rotate(-mAzimuth, cx, cy);
        float w = radius / 4;
        mPaint.setStyle(Paint.Style.FILL);
        drawNeedle(canvas, cx, cy, cy - radius + 2, w, Color.RED);
        drawNeedle(canvas, cx, cy, cy + radius - 2, w, Color.DKGRAY);
        canvas.restore();
    }

    /** One half of the needle, from the centre's width out to its tip. */
    private void drawNeedle(Canvas canvas, float cx, float cy, float tipY, float w, int color) {
        mNeedle.reset();
        mNeedle.moveTo(cx, tipY);
        mNeedle.lineTo(cx + w, cy);
        mNeedle.lineTo(cx - w, cy);
        mNeedle.close();
        mPaint.setColor(color);
        canvas.drawPath(mNeedle, mPaint);
    }
}
