package com.dalsatix.android.gaiagps.lite.tracks.util;

import android.location.Location;

import com.dalsatix.android.gaiagps.lite.tracks.content.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for track points: validity check and line simplification (Douglas-Peucker).
 */
public class MyTracksUtils {

    /** Meters per degree of latitude (and of longitude at the equator). */
    private static final double METERS_PER_DEGREE = 111319.49;

    private MyTracksUtils() { }

    /**
     * False for null or for coordinates out of range.
     */
    public static boolean isValidLocation(Location location) {
        return location != null && Math.abs(location.getLatitude()) <= 90
                && Math.abs(location.getLongitude()) <= 180;
    }

    /**
     * Simplifies the track's loaded points in place; start and stop ids are left as they are.
     */
    public static void decimate(Track track, double tolerance) {
        ArrayList<Location> decimated = new ArrayList<Location>();
        decimate(tolerance, track.getLocations(), decimated);
        track.getLocations().clear();
        track.getLocations().addAll(decimated);
    }

    /**
     * Adds to decimated the points of locations that keep the line within tolerance meters of
     * the original; the first and last points are always kept.
     */
    public static void decimate(double tolerance, List<Location> locations, List<Location> decimated) {
        int n = locations.size();
        if (n < 3) {
            decimated.addAll(locations);
            return;
        }
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        // Pairs of (first, last) index ranges still to simplify.
        int[] stack = new int[2 * n];
        int top = 0;
        stack[top++] = 0;
        stack[top++] = n - 1;
        while (top > 0) {
            int last = stack[--top];
            int first = stack[--top];
            double maxDistance = 0;
            int maxIndex = -1;
            for (int i = first + 1; i < last; i++) {
                double distance = distanceToSegment(locations.get(i), locations.get(first), locations.get(last));
                if (distance > maxDistance) {
                    maxDistance = distance;
                    maxIndex = i;
                }
            }
            if (maxIndex >= 0 && maxDistance > tolerance) {
                keep[maxIndex] = true;
                stack[top++] = first;
                stack[top++] = maxIndex;
                stack[top++] = maxIndex;
                stack[top++] = last;
            }
        }
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                decimated.add(locations.get(i));
            }
        }
    }

    /**
     * Distance in meters from point to the segment a-b, on a flat projection around a.
     */
    private static double distanceToSegment(Location point, Location a, Location b) {
        double scale = Math.cos(Math.toRadians(a.getLatitude())) * METERS_PER_DEGREE;
        double bx = (b.getLongitude() - a.getLongitude()) * scale;
        double by = (b.getLatitude() - a.getLatitude()) * METERS_PER_DEGREE;
        double px = (point.getLongitude() - a.getLongitude()) * scale;
        double py = (point.getLatitude() - a.getLatitude()) * METERS_PER_DEGREE;
        double lengthSquared = bx * bx + by * by;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / lengthSquared));
        double dx = px - t * bx;
        double dy = py - t * by;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
