// Stand-in for the Google Maps Android API CameraUpdate: either a target with zoom, or bounds (the padding is not kept).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /** Host member: the target of a newLatLngZoom update, else null. */
    public LatLng getTarget() {
        return target;
    }

    /** Host member: the zoom of a newLatLngZoom update. */
    public float getZoom() {
        return zoom;
    }

    /** Host member: the bounds of a newLatLngBounds update, else null. */
    public LatLngBounds getBounds() {
        return bounds;
    }
}
