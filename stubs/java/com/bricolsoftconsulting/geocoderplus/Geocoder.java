// Stand-in for GeocoderPlus Geocoder: looks place names up in the bundled places.txt (name;swLat;swLng;neLat;neLng) instead of a web service.
package com.bricolsoftconsulting.geocoderplus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Geocoder {
    private static final String PLACES_FILE = "places.txt";

    /** The locale only picks the language of a real service's answers; the local table has one. */
    public Geocoder(Locale locale) {
    }

    /** Places whose name equals the given one, ignoring case; empty when none does. */
    public List<Address> getFromLocationName(String name) throws IOException {
        List<Address> result = new ArrayList<>();
        InputStream in = Geocoder.class.getResourceAsStream(PLACES_FILE);
        if (in == null) {
            throw new IOException(PLACES_FILE + " not found");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] parts = line.split(";");
                if (parts.length != 5) {
                    throw new IOException("Bad line in " + PLACES_FILE + ": " + line);
                }
                if (!parts[0].trim().equalsIgnoreCase(name == null ? null : name.trim())) {
                    continue;
                }
                try {
                    Position southWest = new Position(Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[2].trim()));
                    Position northEast = new Position(Double.parseDouble(parts[3].trim()), Double.parseDouble(parts[4].trim()));
                    result.add(new Address(new Area(southWest, northEast)));
                } catch (NumberFormatException e) {
                    throw new IOException("Bad coordinates in " + PLACES_FILE + ": " + line, e);
                }
            }
        }
        return result;
    }
}
