/*
 * One trk of a GPX file: its name, which is null when the file gives none, and its segments in
 * file order.
 */
package com.melreria.tet.gpxparser.domain;

import java.util.List;

public class Track {
    private final String trackName;
    private final List<TrackSegment> trackSegments;

    public Track(String trackName, List<TrackSegment> trackSegments) {
        this.trackName = trackName;
        this.trackSegments = trackSegments;
    }

    public String getTrackName() {
        return trackName;
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
