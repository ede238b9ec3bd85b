// Stand-in for GeocoderPlus Position: a latitude/longitude point of a viewport.
package com.bricolsoftconsulting.geocoderplus;

public class Position {
    private final double latitude;
    private final double longitude;

    Position(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
