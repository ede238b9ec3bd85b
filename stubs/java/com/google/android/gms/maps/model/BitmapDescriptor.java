// Stand-in for the Google Maps Android API BitmapDescriptor: remembers a drawable resource id or a marker hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    @Override
    public String toString() {
        return resourceId != 0 ? "resource:" + resourceId : "hue:" + hue;
    }
}
