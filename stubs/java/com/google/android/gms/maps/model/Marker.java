// Stand-in for Google Play services' maps Marker: kept in memory in its map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private boolean visible = true;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Does nothing here, while Play services opens the marker's info window.
     */
    public void showInfoWindow() {
    }

    public void remove() {
        map.remove(this);
    }
}
