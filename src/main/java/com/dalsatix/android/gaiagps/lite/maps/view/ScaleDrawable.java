/*
 * Draws a map scale bar near the lower-left of the map, just above the fragment's info panel. Each
 * draw reads the meters per pixel at the bar's start point and picks a base unit from the global
 * distance and unit preferences. It then scales the unit count by powers of ten and by 5, 2 or 1/2
 * so the bar gets a readable pixel length. The map component and paints are fetched lazily on the
 * first draw that finds a component. The last zoom, bar length and count are kept between draws so
 * the bar stays steady while the zoom is unchanged.
 */
package com.dalsatix.android.gaiagps.lite.maps.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.renvinor.BasicMapComponent;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.pref.util.PreferenceConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

public class ScaleDrawable extends Drawable {
    public static final int TICK_HEIGHT = 12;
    /**
     * Gap in pixels between the top of the info panel and the bar's top line; the ticks and the
     * label hang below that line.
     */
    public static final int START_Y_FACTOR = 32;
    public static final int START_X = 12;

    public static final int MID_TICK_HEIGHT = 6;
    public static final int START_Y_TEXT_FACTOR = 18;
    public static final int START_X_TEXT_FACTOR = 6;

    private Paint mBorderPaint = null;
    private Paint mInnerPaint  = null;
    private Paint mTextPaint   = null;

    private float mDensityFactor;
    /**
     * Values from the previous draw; -1 marks that nothing has been drawn yet.
     */
    private int   mLastZoom = -1;
    private int   mLastUnitLength = -1;
    private int   mLastNumberOfUnits = -1;

    private MapFragment     mMapFragment;
    private BasicMapComponent mMapComponent;

    public ScaleDrawable(MapFragment mapFragment) {
        mMapFragment = mapFragment;
    }

    @Override
    public void draw(Canvas canvas) {
        if(mMapFragment != null){
            // The component is requested on every draw until one is returned; initPaints runs on
            // each such attempt but builds each paint only once.
            if(mMapComponent == null){
                mMapComponent = mMapFragment.getMapComponent();
                initPaints();
            }
            if(mMapComponent != null){
                drawDistanceScale(canvas);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    private void drawDistanceScale(Canvas canvas){
        //get y offset
        int startY = mMapComponent.getHeight() - mMapFragment.getInfoPanelHeight();
        startY -= START_Y_FACTOR;

        // Resolution is sampled at the bar's own start point, where the scale is drawn.
        double meterByPixel = MapUtils.getMetersPerPixel(mMapComponent, START_X, startY);

        // Base unit in meters and its label, statute miles unless a branch below picks another.
        // Each branch switches to meters or feet once a pixel covers only a few meters. For
        // example, metric at 3 m/px uses meters and at 20 m/px uses kilometers, while imperial
        // non-nautical at 10 m/px keeps miles.
        double defaultScaleLenght = 1609.344d; //mile as default
        int defaultStringId = R.string.unit_mile;
        if (ApplicationGlobals.sPreferredDistanceType == PreferenceConstants.PREF_DISTANCE_TYPE_NAUTICAL){
            if (ApplicationGlobals.sPreferredUnitsType == PreferenceConstants.PREF_UNIT_TYPE_METRIC) {
                if(meterByPixel < 7){
                    defaultScaleLenght = 1d;
                    defaultStringId = R.string.unit_meter;
                } else {
                    defaultScaleLenght = 1852.0d;
                    defaultStringId = R.string.unit_nautical_mile;
                }
            } else {
                if(meterByPixel < 6){
                    defaultScaleLenght = 0.3048d;
                    defaultStringId = R.string.unit_feet;
                } else {
                    defaultScaleLenght = 1852.0d;
                    defaultStringId = R.string.unit_nautical_mile;
                }
            }
        } else {
            if (ApplicationGlobals.sPreferredUnitsType == PreferenceConstants.PREF_UNIT_TYPE_METRIC) {
                if(meterByPixel < 5){
                    defaultScaleLenght = 1;
                    defaultStringId = R.string.unit_meter;
                } else {
                    defaultScaleLenght = 1000d;
                    defaultStringId = R.string.unit_km;
                }
            } else {
                if(meterByPixel < 6){
                    defaultScaleLenght = 0.3048;
                    defaultStringId = R.string.unit_feet;
                }
            }
        }

        // Pixel length of one unit. If it is under 100 px, it is scaled by the nearest power of
        // ten so it lands near 100. For example, 1000 m at 50 m/px gives 20 px, 100/20 = 5, log10
        // rounds to 1, so numberOfUnits is 10 and the bar is 200 px.
        double barLength = defaultScaleLenght / meterByPixel;
        double numberOfUnits = 1.0d;
        if( barLength < 100){
            numberOfUnits = Math.pow(10,Math.round(Math.log10(100 / barLength)));
            barLength *= numberOfUnits;
        }

        // Nudges the count to a 5x, 2x or half multiple so the bar stays roughly between 40 and
        // 220 px. The halving applies only when numberOfUnits is above 1, so the count never drops
        // below 1.
        if( barLength < 40){
            numberOfUnits *= 5;
        } else if (barLength < 100){
            numberOfUnits *= 2;
        } else if (barLength > 220){
            if(numberOfUnits > 1.0d){
                numberOfUnits /= 2;
            }
        }

        // Recomputed from the final count so the bar length matches the labeled value. For
        // example, metric at 8 m/px picks kilometers, and 1000/8 = 125 px is already between 100
        // and 220, so the bar shows 1 km at 125 px.
        barLength = defaultScaleLenght * numberOfUnits / meterByPixel;

        // Damping at an unchanged zoom. Above zoom 10, a result shorter in pixels or smaller in
        // count than last time is replaced by the previous one. At zoom 10 or below, a result
        // within 10 px of the last length with the same count is replaced. After a zoom change the
        // new value is always used.
        boolean correctScale = false;
        int zoom = mMapComponent.getZoom();
        if (zoom == mLastZoom){
            if (zoom > 10){
                if((int)barLength < mLastUnitLength || (int) numberOfUnits < mLastNumberOfUnits ){
                    correctScale = true;
                }
            } else {
                if(Math.abs((int)barLength - mLastUnitLength ) < 10 && (int) numberOfUnits == mLastNumberOfUnits){
                    correctScale = true;
                }
            }
        }

        if(correctScale){
            barLength = mLastUnitLength;
            numberOfUnits = mLastNumberOfUnits;
        }
        // numberOfUnits is a whole number of at least 1 here (1, a power of ten, or that times 5,
        // 2 or 1/2 with halving only above 1), so the int cast loses nothing.
        drawScale(canvas, START_X, startY, (int)barLength, (int)numberOfUnits, ApplicationGlobals.sContext.getString(defaultStringId));

        // Stored after drawing so the next frame compares against what was actually shown.
        mLastZoom = zoom;
        mLastUnitLength = (int) barLength;
        mLastNumberOfUnits = (int) numberOfUnits;
    }

    /**
     * Draws a bracket: full-height ticks at both ends, a half-height tick in the middle, and a top
     * line joining them. Each segment is drawn first with the wider white border paint and then
     * with the narrower colored paint on top, which gives an outlined line. The label sits below
     * the bar's start.
     */
    private void drawScale(Canvas canvas, int x, int y, int length, int number, String string) {
        int lineStartX = x;
        int lineEndX = lineStartX + length;

        int lineStartY = y;
        int lineEndY = lineStartY + TICK_HEIGHT;

        canvas.drawLine(lineStartX, lineStartY, lineStartX, lineEndY, mBorderPaint);
        canvas.drawLine(lineStartX, lineStartY, lineStartX, lineEndY, mInnerPaint);

        // Midpoint of the bar; for example, start 12 and length 200 give 112.
        int lineMidX = lineStartX + (lineEndX - lineStartX)/2;
        int lineMidY = lineStartY + MID_TICK_HEIGHT;

        canvas.drawLine(lineMidX, lineStartY, lineMidX, lineMidY, mBorderPaint);
        canvas.drawLine(lineMidX, lineStartY, lineMidX, lineMidY, mInnerPaint);

        canvas.drawLine(lineEndX, lineStartY, lineEndX, lineEndY, mBorderPaint);
        canvas.drawLine(lineEndX, lineStartY, lineEndX, lineEndY, mInnerPaint);

        canvas.drawLine(lineStartX, lineStartY, lineEndX, lineStartY, mBorderPaint);
        canvas.drawLine(lineStartX, lineStartY, lineEndX, lineStartY, mInnerPaint);

        canvas.drawText(Integer.toString(number) + " " + string, lineStartX + START_X_TEXT_FACTOR, lineStartY + START_Y_TEXT_FACTOR, mTextPaint);
    }


    /**
     * Each paint is built only while still null, so repeated calls are harmless. Text size follows
     * screen density: 14 below 1, 18 above 1, and 16 at exactly 1, all in raw pixels.
     */
    private void initPaints() {
        if(mTextPaint == null){
            mDensityFactor = ApplicationGlobals.sContext.getResources().getDisplayMetrics().density;
            mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // text paint
            mTextPaint.setAntiAlias(true);
            mTextPaint.setStrokeCap(Paint.Cap.ROUND);
            if (mDensityFactor < 1) {
                mTextPaint.setTextSize(14);
            } else if (mDensityFactor > 1) {
                mTextPaint.setTextSize(18);
            } else {
                mTextPaint.setTextSize(16);
            }
            mTextPaint.setStrokeWidth(2);
            mTextPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            mTextPaint.setColor(ApplicationGlobals.sContext.getResources().getColor(R.color.map_text_color));
        }
        if(mInnerPaint == null){
            mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // lines paint
            mInnerPaint.setColor(ApplicationGlobals.sContext.getResources().getColor(R.color.map_text_color));
            mInnerPaint.setAntiAlias(true);
            mInnerPaint.setStrokeWidth(2);
            mInnerPaint.setStrokeCap(Paint.Cap.ROUND);
            mInnerPaint.setStyle(Paint.Style.FILL);
        }
        if(mBorderPaint == null){
            mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // edge paint
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setAntiAlias(true);
            // A border stroke of 4 under an inner stroke of 2 leaves about one pixel of white on
            // each side of the colored line.
            mBorderPaint.setStrokeWidth(4);
            mBorderPaint.setStrokeCap(Paint.Cap.ROUND);
            mBorderPaint.setStyle(Paint.Style.STROKE);
        }

    }

}
