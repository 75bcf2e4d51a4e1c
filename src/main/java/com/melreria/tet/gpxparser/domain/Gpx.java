/*
 * Result of GPXParser.parse: the tracks and waypoints in file order, each list empty rather than
 * null when the file has none.
 */
package com.melreria.tet.gpxparser.domain;

import java.util.List;

public class Gpx {
    private final List<Track> tracks;
    private final List<WayPoint> wayPoints;

    public Gpx(List<Track> tracks, List<WayPoint> wayPoints) {
        this.tracks = tracks;
        this.wayPoints = wayPoints;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public List<WayPoint> getWayPoints() {
        return wayPoints;
    }
}
