// Stand-in for GeocoderPlus Address: a geocoded place, reduced to its viewport.
package com.bricolsoftconsulting.geocoderplus;

public class Address {
    private final Area viewPort;

    Address(Area viewPort) {
        this.viewPort = viewPort;
    }

    public Area getViewPort() {
        return viewPort;
    }
}
