package com.dalsatix.android.gaiagps.lite.maps.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Converts one latitude (type 1) or longitude (type 2) between decimal degrees, degrees minutes
 * seconds (DMS) and degrees decimal minutes (DDM). The degree value carries the sign.
 */
public class DecimalCoordinateConverter {

    private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(Locale.US);

    private final double mDecimal;
    private final int mType;

    // The value is rounded once to 1/10000 of a minute (about 0.2 m); both forms share it.
    private final boolean mNegative;
    private final long mDegree;
    private final long mMinuteTenThousandths;

    public DecimalCoordinateConverter(double decimal, int type) {
        mDecimal = decimal;
        mType = type;
        mNegative = Double.compare(decimal, 0.0) < 0;
        double abs = Math.abs(decimal);

        long units = Math.round(abs * 600000.0);
        mDegree = units / 600000;
        mMinuteTenThousandths = units % 600000;
    }

    public DecimalCoordinateConverter(double deg, double min, double sec, int type) {
        this(toDecimal(deg, min, sec), type);
    }

    public DecimalCoordinateConverter(double deg, double min, int type) {
        this(toDecimal(deg, min, 0.0), type);
    }

    /**
     * A negative degree value (also -0) makes the whole coordinate negative.
     */
    private static double toDecimal(double deg, double min, double sec) {
        double abs = Math.abs(deg) + min / 60.0 + sec / 3600.0;
        return (Double.compare(deg, 0.0) < 0) ? -abs : abs;
    }

    public double getDecimal() {
        return mDecimal;
    }

    /** E.g. 37\u00B0 46' 29.64" N */
    public String getDMSString() {
        return mDegree + "\u00B0 " + getMinuteString() + "' " + getSecondString() + "\" " + getHemisphere();
    }

    /** E.g. 37\u00B0 46.4940' N */
    public String getDDMString() {
        return mDegree + "\u00B0 " + getMinuteInDecimalString() + "' " + getHemisphere();
    }

    /** Signed whole degrees, e.g. "-122" (or "-0" just west of Greenwich). */
    public String getDegreeString() {
        return (mNegative ? "-" : "") + mDegree;
    }

    public String getMinuteString() {
        return Long.toString(mMinuteTenThousandths / 10000);
    }

    public String getSecondString() {
        return format("0.00", (mMinuteTenThousandths % 10000) * 0.006);
    }

    public String getMinuteInDecimalString() {
        return format("0.0000", mMinuteTenThousandths / 10000.0);
    }

    private String getHemisphere() {
        if (mType == 1) {
            return mNegative ? "S" : "N";
        }
        return mNegative ? "W" : "E";
    }

    private static String format(String pattern, double value) {
        return new DecimalFormat(pattern, SYMBOLS).format(value);
    }
}
