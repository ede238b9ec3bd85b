/*
 * Tests a market's detail panel reached from its map marker, together with favourites, rating,
 * comments and navigation. Markets come from the MarketService through the map helpers in MapTest,
 * and each detail opens through a marker's info window, waiting until the panel becomes visible.
 * The favourites test moves from the map to the favourites screen and back. The rating test posts
 * a rating, reads it back as a comment and then starts navigation from a fixed location. Results
 * are checked in the panels' views, in the stored favourites and in the intent the activity
 * starts.
 */
package com.norletix.app;

import static com.norletix.app.MapTest.MILAN_LAT;
import static com.norletix.app.MapTest.MILAN_LNG;
import static com.norletix.app.MapTest.aroundMe;
import static com.norletix.app.MapTest.fix;
import static com.norletix.app.MapTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norletix.utils.AppUtilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * A market's detail, favourites, rating, comments and navigation.
 */
public class DetailTest extends AppTestCase {

    /**
     * Returns the first marker with that title, or fails the test with the title as its message.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers())
            if (marker.getTitle().equals(title))
                return marker;
        throw new AssertionError(title);
    }

    /** Taps the market's marker and its info window, and waits for the detail panel. */
    private static View openDetail(MainActivity activity, String title) throws Exception {
        GoogleMap map = map(activity);
        Marker marker = marker(map, title);
        // The info window must show the market's title before its click opens the detail.
        assertEquals(title, ((TextView) map.showInfoWindow(marker).findViewById(R.id.info)).getText().toString());
        map.clickInfoWindow(marker);
        final View detail = screen(activity).getView().findViewById(R.id.maps_detail);
        waitFor(() -> detail.getVisibility() == View.VISIBLE);
        return detail;
    }

    /**
     * Logs in, runs aroundMe with MapTest's Milan coordinates, and waits until four markers are on
     * the map.
     */
    private MainActivity marketsAroundMilan() throws Exception {
        final MainActivity activity = loggedIn();
        aroundMe(activity, 3, MILAN_LAT, MILAN_LNG);
        waitFor(() -> map(activity).getMarkers().size() == 4);
        return activity;
    }

    @Test
    public void detailShowsTheMarketAndKeepsItAmongTheFavourites() throws Exception {
        final MainActivity activity = marketsAroundMilan();
        // The stale token must be refreshed while the detail loads, so no generic error toast
        // appears.
        AppUtilities.saveToken(activity, "scaduto");
        View detail = openDetail(activity, "Corte Aurelia");
        assertNotEquals(activity.getString(R.string.markets_generic_error), lastToast());
        assertEquals("Mercatino di Natale", text(detail, R.id.detail_tipologia));
        assertTrue(((TextView) detail.findViewById(R.id.detail_indirizzo)).getMaxWidth() > 0);
        assertEquals(View.GONE, detail.findViewById(R.id.maps_detail_banchi).getVisibility());
        // Back closes only the detail panel, leaving the fragment tagged "map" visible.
        activity.onBackPressed();
        assertEquals(View.GONE, detail.getVisibility());
        assertEquals(View.VISIBLE, activity.getSupportFragmentManager().findFragmentByTag("map").getView().getVisibility());

        detail = openDetail(activity, "Piazza dei Tigli");
        assertEquals("Piazza dei Tigli", text(detail, R.id.detail_indirizzo));
        // Unlike the first market, this one shows its banchi section.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.maps_detail_banchi).getVisibility());
        click(detail, R.id.layout_add_to_favourite);
        assertEquals(activity.getString(R.string.btn_remove_from_favourite), text(detail, R.id.favourite_text));
        // Favourites are stored by market id, and this market's id is 1.
        assertTrue(AppUtilities.getFavouriteMarkets(activity).containsKey(1));

        openDrawerEntry(activity, R.string.title_section_favourite);
        final View favourites = screen(activity).getView();
        ListView list = (ListView) favourites.findViewById(R.id.favourite_list);
        assertEquals(1, list.getCount());
        // populateItems makes the ListView create its rows, so the first row can be read.
        shadowOf(list).populateItems();
        assertEquals("Piazza dei Tigli", text(list.getChildAt(0), R.id.favourite_row_name));
        shadowOf(list).performItemClick(0);
        waitFor(() -> favourites.findViewById(R.id.maps_detail).getVisibility() == View.VISIBLE);
        // Removing the favourite from the detail opened on the favourites screen leaves the stored
        // map empty, and after Back the list shows its empty view.
        click(favourites, R.id.layout_add_to_favourite);
        assertTrue(AppUtilities.getFavouriteMarkets(activity).isEmpty());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.favourite_list_empty).getVisibility());
        click(favourites, R.id.favourite_map_button);
        assertTrue(screen(activity) instanceof MapsFragment);
    }

    @Test
    public void rateThenReadTheCommentsAndNavigate() throws Exception {
        final MainActivity activity = loggedIn();
        map(activity).longClick(new LatLng(MILAN_LAT, MILAN_LNG));
        // A long click loads the markets around that point, seven markers here.
        waitFor(() -> map(activity).getMarkers().size() == 7);
        final View detail = openDetail(activity, "Piazza dei Tigli");
        click(detail, R.id.btn_detail_open_rate);
        Dialog rate = ShadowDialog.getLatestDialog();
        EditText comment = (EditText) rate.findViewById(R.id.ratingCommento);
        // Builds a comment of 4001 'x' characters, one over the limit, which the dialog refuses
        // with a toast.
        comment.setText(new String(new char[4001]).replace('\0', 'x'));
        click(rate.findViewById(R.id.btn_rate).getRootView(), R.id.btn_rate);
        assertEquals("Il commento deve essere al massimo di 4000 caratteri", lastToast());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        comment.setText("Ottimo");
        click(rate.findViewById(R.id.btn_rate).getRootView(), R.id.btn_rate);
        // Once the rating is accepted, the button that opens the rating dialog is hidden.
        waitFor(() -> detail.findViewById(R.id.btn_detail_open_rate).getVisibility() == View.GONE);

        activity.onBackPressed();
        openDetail(activity, "Piazza dei Tigli");
        // After reopening, the detail counts one comment, and its dialog lists one row with the
        // rater's username and text.
        assertEquals(activity.getString(R.string.text_commenti, 1), text(detail, R.id.detail_text_commenti));
        click(detail, R.id.detail_text_commenti);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_comment_layout) != null);
        LinearLayout rows = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_comment_layout);
        assertEquals(1, rows.getChildCount());
        assertEquals("mario", text(rows.getChildAt(0), R.id.comment_text_username));
        assertEquals("Ottimo", text(rows.getChildAt(0), R.id.comment_text_commento));

        click(detail, R.id.btn_detail_navigate_to);
        // Navigation first needs a location fix. After the fix the detail is visible again and the
        // loading view hidden.
        fix(MILAN_LAT, MILAN_LNG);
        waitFor(() -> detail.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.maps_loading).getVisibility());
        Intent navigate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        Marker market = marker(map(activity), "Piazza dei Tigli");
        // The intent's saddr is the fixed location and daddr the marker's position, both as
        // latitude then longitude.
        assertEquals("http://maps.google.com/maps?saddr=" + MILAN_LAT + "," + MILAN_LNG + "&daddr="
                + market.getPosition().latitude + "," + market.getPosition().longitude, navigate.getDataString());
    }
}
