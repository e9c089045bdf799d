/* Remplaçant (stand-in) du SDK Google Maps : voir SupportMapFragment. */
package com.google.android.gms.maps.model;

/**
 * Holds only a position and a title, unlike the SDK class, which has many more marker options.
 */
public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng pPosition) {
        position = pPosition;
        return this;
    }

    public MarkerOptions title(String pTitle) {
        title = pTitle;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
