// Stand-in for Google Play services' maps UiSettings: there are no controls to show, so the
// settings are accepted and ignored.
package com.google.android.gms.maps;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
