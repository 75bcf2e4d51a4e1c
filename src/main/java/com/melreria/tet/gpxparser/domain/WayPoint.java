/*
 * A wpt: Point's values plus the name, desc and sym texts, each null when the file has no such
 * element.
 */
package com.melreria.tet.gpxparser.domain;

import org.joda.time.DateTime;

public class WayPoint extends Point {
    private final String name;
    private final String desc;
    private final String sym;

    public WayPoint(Double latitude, Double longitude, Double elevation, DateTime time, String name, String desc, String sym) {
        super(latitude, longitude, elevation, time);
        this.name = name;
        this.desc = desc;
        this.sym = sym;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getSym() {
        return sym;
    }
}
