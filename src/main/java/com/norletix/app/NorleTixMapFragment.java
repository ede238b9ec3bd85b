/*
 * A support map fragment that passes its GoogleMap to a registered callback once the host activity
 * has been created. The callback must be set before that point to receive the map.
 */
package com.norletix.app;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

public class NorleTixMapFragment extends SupportMapFragment {

    public NorleTixMapFragment() {
        super();
    }

    public interface MapCallback {
         void onMapReady(GoogleMap googleMap);
    }

    private MapCallback callback;

    public static NorleTixMapFragment newInstance() {
        NorleTixMapFragment fragment = new NorleTixMapFragment();
        return  fragment;
    }

    public void setMapCallback(MapCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A callback set after this point is not called until the activity is created again.
        if (callback != null)
            callback.onMapReady(getMap());
    }
}
