/*
 * Robolectric tests of the map screen, run with DeviceGeocoder standing in for the platform
 * geocoder. Each test logs in, takes the GoogleMap of the fragment tagged "map" and drives one
 * kind of search: around me, by address, by day or by long press. It then waits for the expected
 * camera, marker titles or toast. The static helpers fix and aroundMe are also used by StartTest.
 * aroundMe sets the distance slider, opens the search panel and presses the around-me button, and
 * only then delivers the location fix.
 */
package com.norletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norletix.database.DatabaseHelper;
import com.norletix.database.Regions;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The map, and the searches that fill it with the stand-in's markets.
 */
@Config(shadows = DeviceGeocoder.class)
public class MapTest extends AppTestCase {

    /**
     * The Milan centre serves as the device fix in most tests; the expected market lists are the
     * markets within the chosen kilometres of it.
     */
    static final double MILAN_LAT = 45.4642, MILAN_LNG = 9.19;

    @Before
    public void places() {
        // DeviceGeocoder.places is static, so it is emptied before each test; tests that need
        // places add them after this point.
        DeviceGeocoder.places.clear();
    }

    static GoogleMap map(MainActivity activity) {
        // The cast fails if some other fragment type holds the tag "map".
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag("map")).getMap();
    }

    /** The titles of the map's markers, in order. */
    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Titles keep the order of getMarkers, and tests compare the joined string, so the order
        // in which markers are added matters.
        for (Marker marker : map.getMarkers())
            titles.add(marker.getTitle());
        return titles;
    }

    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to the location listeners registered on the application's
        // LocationManager.
        shadowOf(manager).simulateLocation(location);
    }

    /** Sets the distance slider, opens the search panel and asks for the markets around a fix. */
    static void aroundMe(MainActivity activity, int km, double latitude, double longitude) {
        // km is the raw slider progress; aroundMeShowsTheMarketsWithinTheDistance shows that
        // progress 0 is labelled 1 km.
        View view = screen(activity).getView();
        ((SeekBar) view.findViewById(R.id.maps_around_me_distance_seek)).setProgress(km);
        shadowOf(activity).clickMenuItem(R.id.maps_search_menu);
        click(view, R.id.btn_open_around_me);
        // The fix is given only after the around-me button is clicked, so it reaches the search
        // that the button started.
        fix(latitude, longitude);
    }

    @Test
    public void mapCentresOnTheRegionThenOnTheFirstFix() throws Exception {
        MainActivity activity = loggedIn();
        final GoogleMap map = map(activity);
        // The first camera frames the logged-in user's region. The test expects its bounds to have
        // a south-west latitude of 44.68 and a north-east longitude of 11.43.
        waitFor(() -> map.getCamera() != null);
        assertEquals(44.68, map.getCamera().getBounds().southwest.latitude, 1e-9);
        assertEquals(11.43, map.getCamera().getBounds().northeast.longitude, 1e-9);
        assertTrue(map.isMyLocationEnabled());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(MILAN_LAT);
        here.setLongitude(MILAN_LNG);
        // The first location moves the camera onto it at zoom 15. The second, empty Location (0,
        // 0) leaves the camera unchanged, so only the first fix recentres the map.
        map.changeMyLocation(here);
        CameraUpdate first = map.getCamera();
        assertEquals(MILAN_LAT, first.getTarget().latitude, 1e-9);
        assertEquals(15f, first.getZoom(), 0);
        map.changeMyLocation(new Location(LocationManager.GPS_PROVIDER));
        assertEquals(first, map.getCamera());

        // a region the geocoder does not know leaves the camera as it is
        ContentValues unknown = new ContentValues();
        unknown.put("regions_description", "Atlantide");
        // This renames region 9 in the app database to a name with no geocoder entry. A fresh
        // launch reads that name, and the null camera shows that this row is the region the map
        // looks up.
        DatabaseHelper.getInstance(context).getWritableDatabase().update(Regions.getTableName(), unknown, "regions_id = ?", new String[] {"9"});
        GoogleMap restored = map(launch());
        // The null check comes after finishTasks so that it reflects a finished lookup rather than
        // a pending one.
        finishTasks();
        assertNull(restored.getCamera());
    }

    @Test
    public void aroundMeShowsTheMarketsWithinTheDistance() throws Exception {
        final MainActivity activity = loggedIn();
        View view = screen(activity).getView();
        ((SeekBar) view.findViewById(R.id.maps_around_me_distance_seek)).setProgress(0);
        // Progress 0 is labelled 1 km, so the label never shows zero.
        assertEquals(activity.getString(R.string.maps_distance_text_format, 1),
                ((TextView) view.findViewById(R.id.maps_around_me_distance_text)).getText().toString());

        final GoogleMap map = map(activity);
        aroundMe(activity, 3, MILAN_LAT, MILAN_LNG);
        // Progress 3 around Milan gives four markers, in the order in which they were added.
        waitFor(() -> map.getMarkers().size() == 4);
        assertEquals("[Piazza dei Tigli, Viale dei Glicini, Corte Aurelia, Milano]", titles(map).toString());
        // Every marker lies inside the camera bounds, so the camera was fitted to the results.
        for (Marker marker : map.getMarkers())
            assertTrue(map.getCamera().getBounds().contains(marker.getPosition()));
        assertEquals(View.VISIBLE, activity.getSupportFragmentManager().findFragmentByTag("map").getView().getVisibility());

        // No market lies within 3 km of 44.0, 8.0. The result is the no-markets toast, and the
        // search panel stays visible.
        aroundMe(activity, 3, 44.0, 8.0);
        waitFor(() -> activity.getString(R.string.no_markets_found).equals(lastToast()));
        assertEquals(View.VISIBLE, view.findViewById(R.id.maps_search).getVisibility());
    }

    @Test
    public void addressSearchShowsItsMarketsOrAListToPickFrom() throws Exception {
        // Both names begin with "Via Dante", so searching that text lists both places instead of
        // picking one.
        DeviceGeocoder.add("Via Dante", "20121", "Milano", "Lombardia", MILAN_LAT, MILAN_LNG);
        DeviceGeocoder.add("Via Dante Alighieri", "00184", "Roma", "Lazio", 41.9028, 12.4964);
        final MainActivity activity = loggedIn();
        final View view = screen(activity).getView();
        ((SeekBar) view.findViewById(R.id.maps_around_me_distance_seek)).setProgress(3);
        shadowOf(activity).clickMenuItem(R.id.maps_search_menu);
        click(view, R.id.btn_open_address);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_search_address).getVisibility());

        // No place name starts with "Nessun posto", so the geocoder returns an empty list and the
        // app shows the address error toast.
        type(view, R.id.edit_search_address, "Nessun posto");
        click(view, R.id.search_address_btn);
        waitFor(() -> activity.getString(R.string.error_search_address).equals(lastToast()));

        type(view, R.id.edit_search_address, "Via Dante");
        click(view, R.id.search_address_btn);
        final ListView list = (ListView) view.findViewById(R.id.listView_search_address);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // A list label is name, postal code and locality followed by a trailing space.
        // DeviceGeocoder's comma rule lets such a label be looked up again.
        assertEquals("Via Dante, 20121 Milano ", list.getItemAtPosition(0));
        assertEquals(2, list.getCount());

        final GoogleMap map = map(activity);
        // Picking the Milan entry with progress 3 shows the same four markets as around-me, plus a
        // fifth marker, added last, for the chosen address with the ic_marker_user icon.
        shadowOf(list).performItemClick(0);
        waitFor(() -> map.getMarkers().size() == 5);
        Marker user = map.getMarkers().get(4);
        assertEquals("Via Dante, 20121 Milano ", user.getTitle());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_user).toString(), user.getIcon().toString());
    }

    @Test
    public void daySearchShowsOnlyThatDaysMarkets() throws Exception {
        final MainActivity activity = loggedIn();
        View view = screen(activity).getView();
        ((SeekBar) view.findViewById(R.id.maps_around_me_distance_seek)).setProgress(5);
        shadowOf(activity).clickMenuItem(R.id.maps_search_menu);
        click(view, R.id.btn_open_day);
        click(view, R.id.btn_filter_day);
        fix(MILAN_LAT, MILAN_LNG);
        // today's markets within 5 km, by ISO day (Monday 1 .. Sunday 7)
        final String today = new String[] {null, null, "[Piazza dei Tigli, Viale dei Glicini]", "[Largo Ferrante]",
                null, null, "[Milano, Via delle Rondini]", null}[LocalDate.now().getDayOfWeek().getValue()];
        final GoogleMap map = map(activity);
        // Index 0 of the table is never used. A null entry means no market on that day, so the
        // toast is expected instead. For example, on a Tuesday getValue is 2, which gives [Piazza
        // dei Tigli, Viale dei Glicini]. Which branch runs depends on the real date of the run.
        if (today == null)
            waitFor(() -> activity.getString(R.string.no_markets_found).equals(lastToast()));
        else
            waitFor(() -> titles(map).toString().equals(today));

        shadowOf(activity).clickMenuItem(R.id.maps_search_menu);
        ((RadioButton) view.findViewById(R.id.filter_radio_choose_day)).setChecked(true);
        // Choosing the day radio button enables the spinner.
        Spinner days = (Spinner) view.findViewById(R.id.filter_spinner_day);
        assertTrue(days.isEnabled());
        // Position 5 expects the same titles as index 6 (Saturday) of the table, which fits a
        // spinner list that starts at Monday in position 0.
        days.setSelection(5);
        click(view, R.id.btn_filter_day);
        // A new fix is given because the filter search, like the first one, completes on a
        // location.
        fix(MILAN_LAT, MILAN_LNG);
        waitFor(() -> titles(map).toString().equals("[Milano, Via delle Rondini]"));
    }

    @Test
    public void longPressSearchesFiveKilometres() throws Exception {
        MainActivity activity = loggedIn();
        final GoogleMap map = map(activity);
        // A long press searches 5 km around the pressed point. The result is six markets plus a
        // seventh marker, added last and titled with the LatLng text.
        map.longClick(new LatLng(MILAN_LAT, MILAN_LNG));
        waitFor(() -> map.getMarkers().size() == 7);
        assertEquals("lat/lng: (45.4642,9.19)", map.getMarkers().get(6).getTitle());
    }

    @Test
    public void withoutLocationTheMapAlertsAndSearchOffersTheSettings() throws Exception {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, launching shows the GPS alert. The fix that aroundMe simulates
        // then adds no markers.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = loggedIn();
        assertEquals(activity.getString(R.string.gps_off_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        aroundMe(activity, 3, MILAN_LAT, MILAN_LNG);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.settings), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the Settings click finish before the started activity is
        // checked; that activity is the system location settings.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(map(activity).getMarkers().isEmpty());
    }
}
