// Stand-in for GeocoderPlus Area: a viewport given by its south-west and north-east corners.
package com.bricolsoftconsulting.geocoderplus;

public class Area {
    private final Position southWest;
    private final Position northEast;

    Area(Position southWest, Position northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public Position getSouthWest() {
        return southWest;
    }

    public Position getNorthEast() {
        return northEast;
    }
}
