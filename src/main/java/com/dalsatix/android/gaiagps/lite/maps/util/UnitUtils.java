/*
 * Formats positions, altitudes, distances and data sizes as display text in the user's chosen
 * units. Every formatter reads the global preferences in ApplicationGlobals (unit system, distance
 * type, coordinate format) at call time and looks up unit labels through
 * ApplicationGlobals.sContext, which must be set before any label is requested. getDistanceString
 * returns only the number and getUnitString(int) the matching label. Both apply the same
 * thresholds to the same input, so a caller passes one distance to both to get consistent text.
 */
package com.dalsatix.android.gaiagps.lite.maps.util;

import android.location.Location;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.pref.util.PreferenceConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.text.DecimalFormat;

public class UnitUtils {

  private static final int METERS_IN_A_KM = 1000;
  private static final int METERS_IN_A_NM = 1852; // 1nm = 1.852km
  private static final double METERS_IN_A_MILE = 1609.344;
  private static final double FEETS_IN_A_METER = 3.28083990;
  private static final int FEETS_IN_A_MILE = 5280;
  
  /**
   * Threshold in feet, half of FEETS_IN_A_MILE, at which imperial distances switch from feet to
   * miles or nautical miles.
   */
  private static final int MAX_CONVERT_DISTANCE_IMPERIAL = 2640;
  /**
   * Threshold in meters at which metric distances switch from meters to kilometers or nautical
   * miles.
   */
  private static final int MAX_CONVERT_DISTANCE_METRIC = 500;
  
  /**
   * Accuracy is truncated to whole meters before any conversion. For example, 12.7 m becomes 12 m,
   * or convertToFeet(12) = 39 ft for non-metric units. The label comes from getUnitString(), which
   * gives only meters or feet.
   */
  public static String getLocationMessage(Location location) {
    StringBuilder buff = new StringBuilder();
    
    buff.append(getLocationString(location, ApplicationGlobals.sPreferredCoordinateType));
    if (location.hasAccuracy()) {
      buff.append(" (+/- ");
      if (ApplicationGlobals.sPreferredUnitsType == PreferenceConstants.PREF_UNIT_TYPE_METRIC) {
        buff.append((int)location.getAccuracy());
        
      } else {
        buff.append(convertToFeet((int)location.getAccuracy()));
      }
      buff.append(" ");
      buff.append(getUnitString());
      buff.append(")");
    }
  
    return buff.toString();
  }
  
  public static String getAltitudeMessage(Location location) {
    // The metric branch formats the raw double, so 1234.56 m reads "1,234.6". The other branch
    // truncates to whole meters before converting, so 100.9 m becomes 100 m and then 328 ft, with
    // no fraction.
    DecimalFormat formatter = new DecimalFormat("#,###.#");
    StringBuilder buff = new StringBuilder();
    
    buff.append("Alt: ");
    if (ApplicationGlobals.sPreferredUnitsType == PreferenceConstants.PREF_UNIT_TYPE_METRIC) {
      buff.append(formatter.format(location.getAltitude()));
      
    } else {
      buff.append(formatter.format(convertToFeet((int)location.getAltitude())));
    }
    buff.append(" ");
    buff.append(getUnitString());
    
    return buff.toString();
  }
  
  /**
   * Returns the distance formatted according to the user's settings. No units are
   * returned in the string, only the value converted to the proper units.
   * 
   * @param distanceInMeters Distance (in meters) to convert to the user's units.
   * 
   * @return The distance in the user's units and according to their preferences.
   */
  public static String getDistanceString(int distanceInMeters) {
    // Converted distances always print exactly one fraction digit, while short distances come out
    // as plain integers.
    DecimalFormat formatter = new DecimalFormat("#.#");
    formatter.setMinimumFractionDigits(1);
    formatter.setMaximumFractionDigits(1);
    String result;
    
    if (ApplicationGlobals.sPreferredUnitsType == PreferenceConstants.PREF_UNIT_TYPE_METRIC) {
      if (distanceInMeters >= MAX_CONVERT_DISTANCE_METRIC) {
        // The nautical preference applies in both unit systems; only the switching threshold
        // differs.
        if (ApplicationGlobals.sPreferredDistanceType == PreferenceConstants.PREF_DISTANCE_TYPE_NAUTICAL) {
          double distanceInNm = convertToNm(distanceInMeters);
          result = formatter.format(distanceInNm);
        
        } else {
          // Example: 1234 m with metric units is at least 500, so it becomes 1.234 km and formats
          // as "1.2".
          double distanceInKm = convertToKm(distanceInMeters);
          result = formatter.format(distanceInKm);
        }
        
      } else {
        result = Integer.toString(distanceInMeters);
      }
      
    } else  {
      // Example: 1234 m converts to 4048 ft, which is at least 2640, so it becomes 0.7668 miles
      // and prints "0.8". By contrast, 300 m gives 984 ft and prints "984".
      int distanceInFeet = convertToFeet(distanceInMeters);
      if (distanceInFeet >= MAX_CONVERT_DISTANCE_IMPERIAL) {
        if (ApplicationGlobals.sPreferredDistanceType == PreferenceConstants.PREF_DISTANCE_TYPE_NAUTICAL) {
          double distanceInNm = convertToNm(distanceInMeters);
          result = formatter.format(distanceInNm);
        
        } else {
          double distanceInMiles = convertToMiles(distanceInMeters);
          result = formatter.format(distanceInMiles);
        }
        
      } else {
        result = Integer.toString(distanceInFeet);
      }
    }
    
    return result;
  }
  
  public static String getUnitString() {
    return (ApplicationGlobals.sPreferredUnitsType == PreferenceConstants.PREF_UNIT_TYPE_METRIC)
      ? ApplicationGlobals.sContext.getString(R.string.unit_meter)
      : ApplicationGlobals.sContext.getString(R.string.unit_feet);
  }
  
  /**
   * Must mirror the branches of getDistanceString exactly; changing a threshold in one method
   * without the other pairs a number with the wrong unit label.
   */
  public static String getUnitString(int distanceInMeters) {
    String result;
    
    if (ApplicationGlobals.sPreferredUnitsType == PreferenceConstants.PREF_UNIT_TYPE_METRIC) {
      if (distanceInMeters >= MAX_CONVERT_DISTANCE_METRIC) {
        result = (ApplicationGlobals.sPreferredDistanceType == PreferenceConstants.PREF_DISTANCE_TYPE_NAUTICAL)
            ? ApplicationGlobals.sContext.getString(R.string.unit_nautical_mile)
            : ApplicationGlobals.sContext.getString(R.string.unit_km);
      } else {
        result = ApplicationGlobals.sContext.getString(R.string.unit_meter);
      }
      
    } else {
      int distanceInFeet = convertToFeet(distanceInMeters);
      if (distanceInFeet >= MAX_CONVERT_DISTANCE_IMPERIAL) {  
        result = (ApplicationGlobals.sPreferredDistanceType == PreferenceConstants.PREF_DISTANCE_TYPE_NAUTICAL)
          ? ApplicationGlobals.sContext.getString(R.string.unit_nautical_mile)
          : ApplicationGlobals.sContext.getString(R.string.unit_mile);
      
      } else {
        result =  ApplicationGlobals.sContext.getString(R.string.unit_feet);
      }
    }
    
    return result;
  }
  
  /**
   * Given a size in kilobytes, this convenience function will return
   * a piece of text in megabytes.
   * 
   * @return Size of the given chunk of data in megabytes.
   */
  public static String getSizeInMb(int kbytes) {
    DecimalFormat formatter = new DecimalFormat("#.#");
    formatter.setMinimumFractionDigits(1);
    formatter.setMaximumFractionDigits(1);
    // Divides by 1000, not 1024, and clamps small results: any size under 0.1 MB, including 0 or a
    // negative value, shows as "0.1", while 2500 gives "2.5".
    float inMb = (float)kbytes/1000.0f;
    if (inMb < 0.1f) {
      inMb = 0.1f;
    }
    return formatter.format(inMb);
  }
  
  public static int convertToFeet(int meters) {
    // Truncates toward zero, so 1 m gives 3 ft, not 3.28.
    return (int)(meters * FEETS_IN_A_METER);
  }
  
  public static double convertToMiles(int distanceInMeters) {
    return (double)distanceInMeters / METERS_IN_A_MILE;
  }
  
  public static double convertToKm(int distanceInMeters) {
    return (double)distanceInMeters / (double)METERS_IN_A_KM;
  }
  
  public static double convertToNm(int distanceInMeters) {
    return (double)distanceInMeters / (double)METERS_IN_A_NM;
  }
  
  /**
   * Decimal degrees print five fraction digits and at least one integer digit, latitude first. An
   * unrecognized gpsFormat reaches the default branch and yields an empty string.
   */
  public static String getLocationString(Location location, int gpsFormat) {
    StringBuilder buff = new StringBuilder();
    
    switch (gpsFormat) {
      // Decimal degrees
      case PreferenceConstants.PREF_COORDINATE_TYPE_DECIMAL_DEGREES : {
        DecimalFormat formatter = new DecimalFormat("#0.00000");
        buff.append(formatter.format(location.getLatitude()));
        buff.append(", ");
        buff.append(formatter.format(location.getLongitude()));
        break;
      }
        
      // DMS Format
      case PreferenceConstants.PREF_COORDINATE_TYPE_DEGREES_MINUTES_SECONDS: {
        DecimalCoordinateConverter latConverter = new DecimalCoordinateConverter(
            location.getLatitude(), 1);
        buff.append(latConverter.getDMSString());
        buff.append(", ");
        
        DecimalCoordinateConverter lonConverter = new DecimalCoordinateConverter(
            location.getLongitude(), 2);
        buff.append(lonConverter.getDMSString());
        break;
      }
      
      // DMM Format
      case PreferenceConstants.PREF_COORDINATE_TYPE_DEGREES_DECIMAL_MINUTES: {
        DecimalCoordinateConverter latConverter = new DecimalCoordinateConverter(
            location.getLatitude(), 1);
        buff.append(latConverter.getDDMString());
        buff.append(", ");
        
        DecimalCoordinateConverter lonConverter = new DecimalCoordinateConverter(
            location.getLongitude(), 2);
        buff.append(lonConverter.getDDMString());
        break;
      }
      
      // UTM Format
      case PreferenceConstants.PREF_COORDINATE_TYPE_UTM: {
        UTMMGRSCoordinateConverter utmConverter = new UTMMGRSCoordinateConverter();
        String message = utmConverter.latLon2UTM(location.getLatitude(), location.getLongitude());
        buff.append(message);
        break;
      }
      
      // MGRUTM Format
      case PreferenceConstants.PREF_COORDINATE_TYPE_MGRS: {
        UTMMGRSCoordinateConverter utmConverter = new UTMMGRSCoordinateConverter();
        String message = utmConverter.latLon2MGRUTM(location.getLatitude(), location.getLongitude());
        buff.append(message);
        break;
      }

      default:
        break;
    }
    return buff.toString();
  }
  
  /**
   * Currently always returns an empty string.
   */
  public static String getBearingString(int bearing) {
    if (bearing > 360 || bearing < 360) {
      bearing = bearing%360;
    }
    return "";
  }
}
