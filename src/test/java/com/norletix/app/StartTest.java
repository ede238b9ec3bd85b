/*
 * Robolectric tests of the first launch. The first test checks that crash reporting is set up,
 * that the Login screen and the logged-out drawer are shown, and that the regions are fetched into
 * the register spinner. The second test feeds a geocoded Milan fix and expects the spinner to
 * preselect that place's region. Both tests wait for the region list to load before checking it.
 */
package com.norletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.Spinner;

import com.norletix.utils.AppUtilities;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The launcher starts on the Login screen with the logged-out drawer, crash reports set up, and
 * the regions fetched into the register form. Run with -Dws.url=... it prints the first screen
 * against a stand-in started by hand.
 */
public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsLoginAndFetchesRegions() throws Exception {
        // The crash reporter is already configured before any activity is launched.
        assertTrue(ACRA.getConfig() != null && ACRA.getErrorReporter() != null);
        MainActivity activity = launch();

        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(LoginFragment.class, screen.getClass());
        String drawer = drawerEntries(activity);
        // The drawer labels are compared as one joined string, so both their order and the Italian
        // texts matter.
        assertEquals("Login, Password dimenticata, Verifica OTP, Mappa, Info, Impostazioni", drawer);

        final Spinner regions = (Spinner) screen.getView().findViewById(R.id.spinnerRegions);
        // Position 0 is not a region: the output prints position 1 as the first region, and the
        // location test waits for a selection other than 0.
        waitFor(() -> regions.getCount() == 21);
        System.out.println("Web service: " + AppUtilities.getWsBaseUrl(activity)
                + "\nFirst screen: " + activity.getTitle() + " / " + screen.getClass().getSimpleName()
                + "\nDrawer: " + drawer + "\nRegions: " + regions.getCount() + " entries, first "
                + regions.getItemAtPosition(1));
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void locationPreselectsTheRegionOfTheRegisterForm() throws Exception {
        // The places list is static and shared with MapTest, so it is cleared before Milan is
        // added.
        DeviceGeocoder.places.clear();
        DeviceGeocoder.add("Piazza del Duomo", "20122", "Milano", "Lombardia", MapTest.MILAN_LAT, MapTest.MILAN_LNG);
        MainActivity activity = launch();
        final Spinner regions = (Spinner) screen(activity).getView().findViewById(R.id.spinnerRegions);
        waitFor(() -> regions.getCount() == 21);
        // The fix comes after the regions are loaded, so that the list exists to select from. The
        // place's admin area, "Lombardia", names the entry to preselect.
        MapTest.fix(MapTest.MILAN_LAT, MapTest.MILAN_LNG);
        waitFor(() -> regions.getSelectedItemPosition() != 0);
        assertEquals("Lombardia", regions.getSelectedItem().toString());
    }
}
