/*
 * One trkseg: its track points in file order, possibly an empty list.
 */
package com.melreria.tet.gpxparser.domain;

import java.util.List;

public class TrackSegment {
    private final List<TrackPoint> trackPoints;

    public TrackSegment(List<TrackPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
