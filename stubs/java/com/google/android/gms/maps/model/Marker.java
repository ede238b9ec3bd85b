// Stand-in for the Google Maps Android API Marker: a placed marker with id, title, position and icon.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final String title;
    private final LatLng position;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.title = options.getTitle();
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Host member: the icon the marker was made with. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
