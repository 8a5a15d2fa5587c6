package com.dalsatix.android.gaiagps.lite.maps.util;

/**
 * Converts WGS84 latitude/longitude to and from UTM ("zone hemisphere easting northing", the
 * hemisphere being N or S) and MGRS (e.g. "33T WN 00000 49776"; spaces optional), with the
 * transverse Mercator series of the USGS (Snyder 1987), accurate to well under a metre in a zone.
 */
public class UTMMGRSCoordinateConverter {

    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double E2 = F * (2 - F);
    private static final double EP2 = E2 / (1 - E2);
    private static final double K0 = 0.9996;
    private static final double FALSE_EASTING = 500000.0;
    private static final double FALSE_NORTHING_SOUTH = 10000000.0;

    // Latitude bands C..X of 8 degrees from 80S (X spans 72N..84N).
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    // 100 km square letters: columns repeat every 3 zones (sets A-H, J-R, S-Z), rows every 2.
    private static final String COLUMN_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String ROW_LETTERS = "ABCDEFGHJKLMNPQRSTUV";

    public String latLon2UTM(double lat, double lon) {
        String[] utm = latLon2UTMArray(lat, lon);
        return utm[0] + " " + utm[1] + " " + utm[2] + " " + utm[3];
    }

    /**
     * @return {zone, "N" or "S", easting, northing}, easting and northing in whole metres.
     */
    public String[] latLon2UTMArray(double lat, double lon) {
        int zone = getZone(lat, lon);
        double[] en = toUTM(lat, lon, zone);
        return new String[] {Integer.toString(zone), lat < 0 ? "S" : "N",
                Long.toString(Math.round(en[0])), Long.toString(Math.round(en[1]))};
    }

    /**
     * @param utm "zone hemisphere easting northing", e.g. "33 N 500000 4649776"
     * @return {lat, lon}
     */
    public double[] utm2LatLon(String utm) {
        String[] parts = utm.trim().split("\\s+");
        if (parts.length != 4) {
            throw new IllegalArgumentException("UTM needs zone, hemisphere, easting and northing: " + utm);
        }
        int zone = Integer.parseInt(parts[0]);
        checkZone(zone);
        boolean south = "S".equalsIgnoreCase(parts[1]);
        if (!south && !"N".equalsIgnoreCase(parts[1])) {
            throw new IllegalArgumentException("Hemisphere must be N or S: " + parts[1]);
        }
        return fromUTM(Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), zone, south);
    }

    /**
     * MGRS at 1 m precision, e.g. "33T WN 00000 49776".
     */
    public String latLon2MGRUTM(double lat, double lon) {
        int zone = getZone(lat, lon);
        double[] en = toUTM(lat, lon, zone);
        long easting = (long) Math.floor(en[0]);
        long northing = (long) Math.floor(en[1]);

        int set = (zone - 1) % 3;
        char column = COLUMN_LETTERS.charAt(set * 8 + (int) (easting / 100000) - 1);
        int rowOffset = (zone % 2 == 0) ? 5 : 0;
        char row = ROW_LETTERS.charAt((int) ((northing / 100000 + rowOffset) % 20));

        return zone + "" + getBand(lat) + " " + column + row + " "
                + pad5(easting % 100000) + " " + pad5(northing % 100000);
    }

    /**
     * @param mgrs e.g. "33TWN0000049776" or "33T WN 00000 49776"; 0 to 5 digits each for easting
     *            and northing (the south-west corner of the square they name).
     * @return {lat, lon}
     */
    public double[] mgrutm2LatLon(String mgrs) {
        String s = mgrs.replaceAll("\\s", "").toUpperCase();
        int i = 0;
        while (i < s.length() && i < 2 && Character.isDigit(s.charAt(i))) {
            i++;
        }
        if (i == 0 || s.length() < i + 3) {
            throw new IllegalArgumentException("Not an MGRS reference: " + mgrs);
        }
        int zone = Integer.parseInt(s.substring(0, i));
        checkZone(zone);
        int band = BANDS.indexOf(s.charAt(i));
        int set = (zone - 1) % 3;
        int column = COLUMN_LETTERS.indexOf(s.charAt(i + 1)) - set * 8;
        int row = ROW_LETTERS.indexOf(s.charAt(i + 2));
        String digits = s.substring(i + 3);
        if (band < 0 || column < 0 || column > 7 || row < 0 || digits.length() % 2 != 0
                || digits.length() > 10 || !digits.matches("\\d*")) {
            throw new IllegalArgumentException("Not an MGRS reference: " + mgrs);
        }
        int precision = digits.length() / 2;
        double scale = Math.pow(10, 5 - precision);
        double e = (precision == 0) ? 0 : Long.parseLong(digits.substring(0, precision)) * scale;
        double n = (precision == 0) ? 0 : Long.parseLong(digits.substring(precision)) * scale;

        double easting = (column + 1) * 100000.0 + e;
        int rowOffset = (zone % 2 == 0) ? 5 : 0;
        double northing = ((row - rowOffset + 20) % 20) * 100000.0 + n;
        boolean south = band < BANDS.indexOf('N');

        // Row letters repeat every 2000 km: take the repeat whose latitude lies in the band.
        double bandSouth = -80 + band * 8;
        double bandNorth = (band == BANDS.length() - 1) ? 84 : bandSouth + 8;
        for (int k = 0; k < 5; k++) {
            double[] latLon = fromUTM(easting, northing + k * 2000000.0, zone, south);
            if (latLon[0] >= bandSouth - 0.5 && latLon[0] <= bandNorth + 0.5) {
                return latLon;
            }
        }
        throw new IllegalArgumentException("MGRS square does not lie in its band: " + mgrs);
    }

    private static void checkZone(int zone) {
        if (zone < 1 || zone > 60) {
            throw new IllegalArgumentException("UTM zone must be 1 to 60: " + zone);
        }
    }

    private static String pad5(long value) {
        String s = Long.toString(value);
        while (s.length() < 5) {
            s = "0" + s;
        }
        return s;
    }

    private static char getBand(double lat) {
        int index = (int) Math.floor((lat + 80) / 8);
        return BANDS.charAt(Math.max(0, Math.min(BANDS.length() - 1, index)));
    }

    /** Zone of the point, with the Norway (32V) and Svalbard (31X-37X) exceptions. */
    private static int getZone(double lat, double lon) {
        if (lat >= 56 && lat < 64 && lon >= 3 && lon < 12) {
            return 32;
        }
        if (lat >= 72 && lat <= 84 && lon >= 0 && lon < 42) {
            if (lon < 9) return 31;
            if (lon < 21) return 33;
            if (lon < 33) return 35;
            return 37;
        }
        int zone = (int) Math.floor((lon + 180) / 6) + 1;
        return Math.min(zone, 60);
    }

    private static double centralMeridian(int zone) {
        return Math.toRadians(zone * 6 - 183);
    }

    private static double meridianArc(double phi) {
        double e4 = E2 * E2;
        double e6 = e4 * E2;
        return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }

    /** @return {easting, northing} in the given zone */
    private static double[] toUTM(double lat, double lon, int zone) {
        double phi = Math.toRadians(lat);
        double sin = Math.sin(phi);
        double cos = Math.cos(phi);
        double tan = Math.tan(phi);
        double n = A / Math.sqrt(1 - E2 * sin * sin);
        double t = tan * tan;
        double c = EP2 * cos * cos;
        double a = cos * (Math.toRadians(lon) - centralMeridian(zone));

        double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + FALSE_EASTING;
        double northing = K0 * (meridianArc(phi) + n * tan * (a * a / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
        if (lat < 0) {
            northing += FALSE_NORTHING_SOUTH;
        }
        return new double[] {easting, northing};
    }

    /** @return {lat, lon} in degrees */
    private static double[] fromUTM(double easting, double northing, int zone, boolean south) {
        double e4 = E2 * E2;
        double e6 = e4 * E2;
        double m = (south ? northing - FALSE_NORTHING_SOUTH : northing) / K0;
        double mu = m / (A * (1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
        double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);

        double sin1 = Math.sin(phi1);
        double cos1 = Math.cos(phi1);
        double tan1 = Math.tan(phi1);
        double c1 = EP2 * cos1 * cos1;
        double t1 = tan1 * tan1;
        double n1 = A / Math.sqrt(1 - E2 * sin1 * sin1);
        double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin1 * sin1, 1.5);
        double d = (easting - FALSE_EASTING) / (n1 * K0);

        double phi = phi1 - (n1 * tan1 / r1) * (d * d / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        double lambda = centralMeridian(zone) + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos1;
        return new double[] {Math.toDegrees(phi), Math.toDegrees(lambda)};
    }
}
