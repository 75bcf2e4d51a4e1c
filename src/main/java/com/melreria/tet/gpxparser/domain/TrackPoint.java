/*
 * A trkpt carries only position, elevation and time, as Point holds them.
 */
package com.melreria.tet.gpxparser.domain;

import org.joda.time.DateTime;

public class TrackPoint extends Point {

    public TrackPoint(Double latitude, Double longitude, Double elevation, DateTime time) {
        super(latitude, longitude, elevation, time);
    }
}
