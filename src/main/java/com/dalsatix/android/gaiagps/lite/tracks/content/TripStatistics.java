package com.dalsatix.android.gaiagps.lite.tracks.content;

import android.location.Location;

/**
 * Statistics of a track: times in epoch milliseconds, distance in meters, speeds in meters per
 * second, elevations in meters. Kept current point by point with {@link #addLocation}.
 */
public class TripStatistics {

    /** Below this speed (m/s) time between two points does not count as moving. */
    private static final double MIN_MOVING_SPEED = 0.224;

    private long startTime = -1L;
    private long stopTime = -1L;
    private double totalDistance;
    private long totalTime;
    private long movingTime;
    private double maxSpeed;
    private double minElevation = Double.POSITIVE_INFINITY;
    private double maxElevation = Double.NEGATIVE_INFINITY;
    private double elevationGain;

    /**
     * Adds one point. previous is the point stored before it in the same segment, or null when
     * this point starts a segment (nothing is then added to distance or moving time).
     */
    public void addLocation(Location location, Location previous) {
        long time = location.getTime();
        if (startTime < 0) {
            startTime = time;
        }
        if (time > stopTime) {
            stopTime = time;
        }
        totalTime = stopTime - startTime;
        if (location.hasAltitude()) {
            double altitude = location.getAltitude();
            minElevation = Math.min(minElevation, altitude);
            maxElevation = Math.max(maxElevation, altitude);
            if (previous != null && previous.hasAltitude() && altitude > previous.getAltitude()) {
                elevationGain += altitude - previous.getAltitude();
            }
        }
        if (previous != null) {
            double distance = previous.distanceTo(location);
            totalDistance += distance;
            long interval = time - previous.getTime();
            if (interval > 0) {
                double speed = location.hasSpeed() ? location.getSpeed() : distance * 1000.0 / interval;
                if (distance * 1000.0 / interval >= MIN_MOVING_SPEED) {
                    movingTime += interval;
                }
                maxSpeed = Math.max(maxSpeed, speed);
            }
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getMovingTime() {
        return movingTime;
    }

    public void setMovingTime(long movingTime) {
        this.movingTime = movingTime;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public double getAverageSpeed() {
        return totalTime > 0 ? totalDistance * 1000.0 / totalTime : 0;
    }

    public double getAverageMovingSpeed() {
        return movingTime > 0 ? totalDistance * 1000.0 / movingTime : 0;
    }

    public double getMinElevation() {
        return minElevation;
    }

    public void setMinElevation(double minElevation) {
        this.minElevation = minElevation;
    }

    public double getMaxElevation() {
        return maxElevation;
    }

    public void setMaxElevation(double maxElevation) {
        this.maxElevation = maxElevation;
    }

    public double getElevationGain() {
        return elevationGain;
    }

    public void setElevationGain(double elevationGain) {
        this.elevationGain = elevationGain;
    }

    /** True once at least one point with an altitude was added. */
    public boolean hasElevation() {
        return minElevation <= maxElevation;
    }
}
