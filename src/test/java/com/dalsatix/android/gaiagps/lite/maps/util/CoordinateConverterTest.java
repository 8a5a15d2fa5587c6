package com.dalsatix.android.gaiagps.lite.maps.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Location display in each coordinate format, and the entry branches MapScreenTest's waypoint entry
 * does not take (west of Greenwich at 0 degrees, the southern hemisphere, malformed input).
 */
public class CoordinateConverterTest {

    // Washington Monument, converted independently (Krueger series): UTM 18N 323478 4306483.
    private static final double LAT = 38.8895;
    private static final double LON = -77.0353;

    @Test
    public void dmsAndDdmBothWays() {
        DecimalCoordinateConverter lon = new DecimalCoordinateConverter(LON, 2);
        assertEquals("77\u00B0 2' 7.08\" W", lon.getDMSString());
        assertEquals("77\u00B0 2.1180' W", lon.getDDMString());
        assertEquals("38\u00B0 53' 22.20\" N", new DecimalCoordinateConverter(LAT, 1).getDMSString());
        // Just west of Greenwich the degree field is "-0" and still gives a western longitude (the
        // entry fields carry the sign on the degrees, as WaypointOverlay fills and reads them).
        DecimalCoordinateConverter west = new DecimalCoordinateConverter(-0.5, 2);
        assertEquals(-0.5, new DecimalCoordinateConverter(Double.parseDouble(west.getDegreeString()),
                Double.parseDouble(west.getMinuteInDecimalString()), 2).getDecimal(), 1e-9);
    }

    @Test
    public void utmNorthAndSouth() {
        UTMMGRSCoordinateConverter conv = new UTMMGRSCoordinateConverter();
        assertEquals("18 N 323478 4306483", conv.latLon2UTM(LAT, LON));
        assertArrayEquals(new String[] {"56", "S", "334901", "6252289"},
                conv.latLon2UTMArray(-33.8568, 151.2153));
    }

    @Test
    public void mgrsBothWays() {
        UTMMGRSCoordinateConverter conv = new UTMMGRSCoordinateConverter();
        assertEquals("31N AA 66021 00000", conv.latLon2MGRUTM(0, 0));
        assertEquals("18S UJ 23478 06483", conv.latLon2MGRUTM(LAT, LON));
        assertArrayEquals(new double[] {-33.8568, 151.2153}, conv.mgrutm2LatLon("56HLH3490052288"), 1e-4);
    }

    @Test(expected = IllegalArgumentException.class)
    public void badMgrsRejected() {
        // Odd digit count: WaypointOverlay catches the exception and keeps the marker's point.
        new UTMMGRSCoordinateConverter().mgrutm2LatLon("18SUJ234780648");
    }

    @Test(expected = IllegalArgumentException.class)
    public void badUtmRejected() {
        new UTMMGRSCoordinateConverter().utm2LatLon("61 N 323478 4306483");
    }
}
