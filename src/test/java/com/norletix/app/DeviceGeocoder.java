/*
 * A Robolectric shadow of the platform Geocoder that answers from the static places list instead
 * of a real service. Tests clear the list, fill it with add and then launch the screen under test.
 * getFromLocationName filters that list by name and getFromLocation scans it for the nearest
 * entry, so both results depend on what the running test has added.
 */
package com.norletix.app;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder in the tests: answers from the places a test lists. A name finds the
 * places it begins, or the place whose list label it is; a position finds the nearest place.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * Static and shared by every test in the JVM, so entries carry over between tests unless a
     * test clears the list first, as MapTest and StartTest do.
     */
    static final List<Address> places = new ArrayList<>();

    static void add(String name, String postalCode, String locality, String adminArea, double latitude, double longitude) {
        Address place = new Address(Locale.ITALY);
        place.setFeatureName(name);
        place.setPostalCode(postalCode);
        place.setLocality(locality);
        place.setAdminArea(adminArea);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        places.add(place);
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            // maxResults is ignored. For example, "Via Dante" matches both "Via Dante" and "Via
            // Dante Alighieri" by prefix, while a list label such as "Via Dante, 20121 Milano "
            // matches "Via Dante" by the comma rule.
            if (place.getFeatureName().startsWith(name) || name.startsWith(place.getFeatureName() + ","))
                found.add(place);
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address nearest = null;
        for (Address place : places) {
            // Distance is Euclidean in degrees, not metres. A tie keeps the earlier place, and an
            // empty list gives an empty result.
            if (nearest == null || distance(place, latitude, longitude) < distance(nearest, latitude, longitude))
                nearest = place;
        }
        List<Address> found = new ArrayList<>();
        if (nearest != null)
            found.add(nearest);
        return found;
    }

    private static double distance(Address place, double latitude, double longitude) {
        return Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude);
    }
}
