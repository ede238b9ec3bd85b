/*
 * Exercises the account flows against a local MarketService on a loopback port: registration,
 * login, OTP confirmation, forgotten password, session restore, logout, token refresh, account
 * deletion and exit. Each test drives the real MainActivity through the AppTestCase helpers. Those
 * helpers type into views, click, and then poll the main looper with waitFor until a background
 * web call has delivered its toast, dialog or screen change. Server-side state is prepared either
 * through UserApi calls made directly from the test or through registerOnServer. Results are then
 * checked in the shared preferences, in the drawer's entries and in the mails the server keeps in
 * its outbox.
 */
package com.norletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import com.norletix.api.DeviceApi;
import com.norletix.api.MarketsApi;
import com.norletix.api.UserApi;
import com.norletix.utils.AppUtilities;
import com.norletix.utils.UserObject;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyvemex.androidlibrary.json.JSONParser;
import org.cyvemex.androidlibrary.web.WebServiceResponseConstant;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account against the web-service stand-in: restore, login, register, OTP, forgot password,
 * logout, token refresh, profile and exit.
 */
public class AccountTest extends AppTestCase {

    /**
     * Returns the login screen's root view only after the region spinner holds 21 entries, so the
     * regions loaded in the background have reached the main thread before any form is filled. The
     * login, registration and forgot-password panels all live in this one view.
     */
    private View loginScreen(final MainActivity activity) throws Exception {
        View view = screen(activity).getView();
        final Spinner regions = (Spinner) view.findViewById(R.id.spinnerRegions);
        waitFor(() -> regions.getCount() == 21);
        return view;
    }

    /**
     * Fills every registration field on the given view and presses register. The region is a
     * spinner position, and position 0 is the one the form refuses, as
     * registerRefusesEachIncompleteForm shows.
     */
    private void register(View view, String username, String email, String password, String confirm,
                          int region, boolean terms) {
        type(view, R.id.registerEditUsername, username);
        type(view, R.id.registerEditEmail, email);
        type(view, R.id.registerEditPassword, password);
        type(view, R.id.registerEditConfirmPassword, confirm);
        ((Spinner) view.findViewById(R.id.spinnerRegions)).setSelection(region);
        ((CheckBox) view.findViewById(R.id.registerAcceptTerms)).setChecked(terms);
        click(view, R.id.btn_register_register);
    }

    /**
     * Reads the title of the newest alert dialog, so it throws if no dialog has been shown yet in
     * this test.
     */
    private static String lastDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static SharedPreferences prefs(MainActivity activity) {
        return AppUtilities.getApplicationPreferences(activity);
    }

    @Test
    public void registerLogsTheNewUserIn() throws Exception {
        final MainActivity activity = launch();
        View view = loginScreen(activity);
        click(view, R.id.text_show_register);
        register(view, "anna", "anna@example.com", "segreta", "segreta", 9, true);
        // A successful registration leads straight to the map with the logged-in drawer, with no
        // separate login step.
        waitFor(() -> screen(activity) instanceof MapsFragment);
        assertEquals("Mappa, Preferiti, Profilo, Impostazioni, Info, Logout", drawerEntries(activity));
        assertEquals("anna", UserObject.factory(activity).getUsername());
        assertEquals(9, (int) UserObject.factory(activity).getRegion());
        // The first mail in the server's outbox starts with the new address followed by ": ", and
        // lastOtp reads its code from the last six characters.
        assertTrue(server.outbox.get(0).startsWith("anna@example.com: "));
    }

    @Test
    public void registerRefusesEachIncompleteForm() throws Exception {
        // The user registered here already owns the second address and username used below, so the
        // last two attempts are refused as duplicates by the server.
        registerOnServer();
        final MainActivity activity = launch();
        View view = loginScreen(activity);
        // Each call changes one field of an otherwise valid form. An empty username, an empty
        // confirmation, mismatched passwords, region 0 and unchecked terms are all refused locally
        // by a toast or dialog, so an immediate assertEquals suffices for them.
        register(view, "", "x@example.com", "a", "a", 9, true);
        assertEquals(activity.getString(R.string.alert_username_empty), lastToast());
        register(view, "anna", "x@example.com", "a", "", 9, true);
        assertEquals(activity.getString(R.string.alert_confirm_password_empty), lastToast());
        register(view, "anna", "x@example.com", "a", "b", 9, true);
        assertEquals(activity.getString(R.string.registration_error_password), lastToast());
        register(view, "anna", "x@example.com", "a", "a", 0, true);
        assertEquals(activity.getString(R.string.registration_error_region_title), lastDialogTitle());
        register(view, "anna", "x@example.com", "a", "a", 9, false);
        assertEquals(activity.getString(R.string.registration_error_tec_title), lastDialogTitle());
        register(view, "anna", "mario@example.com", "a", "a", 9, true);
        // Duplicates are detected only by the server's reply, which arrives from a background
        // task, hence waitFor instead of assertEquals.
        waitFor(() -> activity.getString(R.string.registration_error_email_exists).equals(lastToast()));
        register(view, "mario", "x@example.com", "a", "a", 9, true);
        waitFor(() -> activity.getString(R.string.registration_error_username_exists).equals(lastToast()));
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    @Test
    public void loginAnswersEachStatusAndConfirmsTheOtp() throws Exception {
        // The user is registered but not confirmed with checkOtp, so the correct password later
        // brings up the OTP dialog instead of the map.
        UserApi.registerUser(context, "mario", "mario@example.com", "segreta", "", "", "", "", "", "", 9, "1.0", "");
        final MainActivity activity = launch();
        View view = loginScreen(activity);
        // With both fields empty, the email check is the one reported.
        click(view, R.id.btn_login);
        assertEquals(activity.getString(R.string.alert_email_empty), lastToast());

        type(view, R.id.loginEditEmail, "mario@example.com");
        type(view, R.id.loginEditPassword, "sbagliata");
        click(view, R.id.btn_login);
        waitFor(() -> activity.getString(R.string.login_failed).equals(lastToast()));

        // A base URL on port 1 makes the request fail to connect, which the app reports as
        // login_error, distinct from the login_failed of a wrong password. The URL is pointed back
        // at the server before the next step.
        prefs(activity).edit().putString(AppUtilities.WS_BASE_URL, "http://127.0.0.1:1").commit();
        click(view, R.id.btn_login);
        waitFor(() -> activity.getString(R.string.login_error).equals(lastToast()));
        prefs(activity).edit().putString(AppUtilities.WS_BASE_URL, "http://127.0.0.1:" + server.getPort()).commit();

        type(view, R.id.loginEditPassword, "segreta");
        click(view, R.id.btn_login);
        // The correct password for an unconfirmed user opens the OTP dialog, and its positive
        // button reveals the OTP panel inside the login view.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.login_otp_title), lastDialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final View otpPanel = view.findViewById(R.id.layout_check_otp);
        assertEquals(View.VISIBLE, otpPanel.getVisibility());

        // Sends a code that surely differs from the mailed one: an OTP below 999999 becomes OTP
        // plus one (123456 gives 123457), and 999999 becomes 1.
        type(view, R.id.check_otp_value, "" + (lastOtp() % 999999 + 1));
        click(view, R.id.check_otp_btn);
        waitFor(() -> activity.getString(R.string.check_otp_failed).equals(lastToast()));
        type(view, R.id.check_otp_value, "" + lastOtp());
        click(view, R.id.check_otp_btn);
        waitFor(() -> otpPanel.getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.check_otp_success), lastToast());

        // Only after the OTP is confirmed does the same login reach the map and store IS_LOGGED.
        click(view, R.id.btn_login);
        waitFor(() -> screen(activity) instanceof MapsFragment);
        assertEquals("Mappa, Preferiti, Profilo, Impostazioni, Info, Logout", drawerEntries(activity));
        assertTrue(prefs(activity).getBoolean("IS_LOGGED", false));
    }

    @Test
    public void forgotPasswordOpensOverLoginAndChangesThePassword() throws Exception {
        registerOnServer();
        final MainActivity activity = launch();
        final View view = loginScreen(activity);
        openDrawerEntry(activity, R.string.btn_forgot_password);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_forgot_password).getVisibility());
        assertEquals(view, screen(activity).getView());

        type(view, R.id.forgot_password_mail_value, "nessuno@example.com");
        type(view, R.id.forgot_password_new_password_value, "nuova");
        click(view, R.id.forgot_password_btn);
        waitFor(() -> activity.getString(R.string.forgot_password_error).equals(lastToast()));
        type(view, R.id.forgot_password_mail_value, "mario@example.com");
        click(view, R.id.forgot_password_btn);
        waitFor(() -> view.findViewById(R.id.layout_forgot_password).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.forgot_password_success), lastToast());
        assertEquals(WebServiceResponseConstant.INT_SUCCESS, new JSONParser(UserApi.loginUser(context, "mario@example.com", "nuova")).getStatusCode());
    }

    @Test
    public void sessionIsRestoredAndLogoutEndsIt() throws Exception {
        // loggedIn leaves the login stored in preferences, so this fresh launch opens the map
        // directly without showing the login screen.
        loggedIn();
        final MainActivity activity = launch();
        assertTrue(screen(activity) instanceof MapsFragment);
        assertEquals("Mappa, Preferiti, Profilo, Impostazioni, Info, Logout", drawerEntries(activity));
        // The launch queues a service intent for device registration, and running it is what sets
        // GCM_REGISTERED.
        waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        runStartedServices();
        assertTrue(prefs(activity).getBoolean("GCM_REGISTERED", false));

        openDrawerEntry(activity, R.string.title_section_logout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_logout), shadowOf(dialog).getTitle());
        // Confirming the dialog returns to the login screen with the logged-out drawer and removes
        // the stored profile.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen(activity) instanceof LoginFragment);
        assertEquals("Login, Password dimenticata, Verifica OTP, Mappa, Info, Impostazioni", drawerEntries(activity));
        assertFalse(prefs(activity).contains("PROFILE_EMAIL"));
        // Logout queues another service intent, and handling it unregisters the device and removes
        // the flag.
        runStartedServices();
        assertFalse(prefs(activity).contains("GCM_REGISTERED"));
        // DeviceApi logs under its class name. The third-to-last entry ends with the unregister
        // URL, and the last one holds a reply whose JSON has status code 200.
        List<ShadowLog.LogItem> device = ShadowLog.getLogsForTag(DeviceApi.class.toString());
        assertTrue(device.get(device.size() - 3).msg.endsWith("/device/unregister"));
        assertTrue(device.get(device.size() - 1).msg.contains("\"statusCode\":200"));
    }

    @Test
    public void staleTokenIsRefreshedAndARefusedRefreshLogsOut() throws Exception {
        final MainActivity activity = loggedIn();
        final GoogleMap map = MapTest.map(activity);
        // The server refuses an unknown token. The app then logs in again with the stored
        // credentials, stores the new token and repeats the call, and six markers prove that the
        // repeated call succeeded.
        AppUtilities.saveToken(activity, "scaduto");
        map.longClick(new LatLng(MapTest.MILAN_LAT, MapTest.MILAN_LNG));
        waitFor(() -> map.getMarkers().size() == 6);
        assertNotEquals("scaduto", AppUtilities.getToken(activity));

        AppUtilities.saveToken(activity, "scaduto");
        // With a stored password the server no longer accepts, the refresh login fails as well, so
        // the app logs out and clears the profile.
        AppUtilities.changeStoredPassword(activity, "vecchia");
        map.longClick(new LatLng(MapTest.MILAN_LAT, MapTest.MILAN_LNG));
        waitFor(() -> screen(activity) instanceof LoginFragment);
        assertFalse(prefs(activity).contains("PROFILE_EMAIL"));
    }

    @Test
    public void aTokenStillRefusedAfterTheRefreshIsRetriedOnce() throws Exception {
        final MainActivity activity = loggedIn();
        final GoogleMap map = MapTest.map(activity);
        // Markers are first loaded from the normal server, so that there is a marker whose info
        // window can be clicked below.
        map.longClick(new LatLng(MapTest.MILAN_LAT, MapTest.MILAN_LNG));
        waitFor(() -> map.getMarkers().size() == 7);
        // a service that logs anyone in and then refuses every call as unauthorized
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system choose a free port. Every reply is HTTP 200, so the refusal is
        // carried only by the JSON status code: success for /user/login and unauthorized for every
        // other path, always with the token "nuovo".
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            calls.add(path);
            byte[] reply = ("{\"result\":{\"statusCode\":" + (path.equals("/user/login") ? WebServiceResponseConstant.INT_SUCCESS
                    : WebServiceResponseConstant.INT_UNAUTHORIZED)
                    + ",\"status\":\"\",\"errorMsg\":\"\",\"set\":{\"token\":\"nuovo\"}}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        try {
            prefs(activity).edit().putString(AppUtilities.WS_BASE_URL, "http://127.0.0.1:" + refusing.getAddress().getPort()).commit();
            // The expected path list shows the retry rule: one refused call, one refresh login,
            // one retry, and then the unauthorized result is returned rather than another refresh.
            assertEquals(WebServiceResponseConstant.INT_UNAUTHORIZED, MarketsApi.getRating(activity, 1).getResult().getStatusCode());
            assertEquals("[/markets/get-rating, /user/login, /markets/get-rating]", calls.toString());

            calls.clear();
            // The detail call follows the same single retry, and its final refusal surfaces as the
            // generic markets error toast.
            map.clickInfoWindow(map.getMarkers().get(0));
            waitFor(() -> activity.getString(R.string.markets_generic_error).equals(lastToast()));
            assertEquals("[/markets/get-detail, /user/login, /markets/get-detail]", calls.toString());

            calls.clear();
            // Clears the toasts so that the waitFor below cannot be satisfied by the error toast
            // of the previous step.
            ShadowToast.reset();
            map.longClick(new LatLng(MapTest.MILAN_LAT, MapTest.MILAN_LNG));
            waitFor(() -> activity.getString(R.string.markets_generic_error).equals(lastToast()));
            assertEquals("[/markets/get-by-position, /user/login, /markets/get-by-position]", calls.toString());
        } finally {
            // Runs in finally so the extra server stops, without delay, even when an assertion
            // above fails.
            refusing.stop(0);
        }
    }

    @Test
    public void deletingTheAccountFromProfileLogsOut() throws Exception {
        final MainActivity activity = loggedIn();
        openDrawerEntry(activity, R.string.title_section_profile);
        View view = screen(activity).getView();
        // The profile screen shows the stored username and email of the logged-in user.
        assertEquals("mario", ((TextView) view.findViewById(R.id.profile_text_username)).getText().toString());
        assertEquals("mario@example.com", ((TextView) view.findViewById(R.id.profile_text_email)).getText().toString());
        click(view, R.id.profile_delete_account);
        synchronized (server) { // the reply comes once the user has left the screen
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            openDrawerEntry(activity, R.string.title_section_info);
        }
        waitFor(() -> screen(activity) instanceof LoginFragment);
        assertEquals(activity.getString(R.string.profile_delete_account_success), lastToast());
        // Once the account is deleted, the server answers the old credentials with
        // INT_LOGIN_FAILED.
        assertEquals(WebServiceResponseConstant.INT_LOGIN_FAILED, new JSONParser(UserApi.loginUser(context, "mario@example.com", "segreta")).getStatusCode());
    }

    @Test
    public void exitForgetsOnlyAUserNotRemembered() throws Exception {
        MainActivity activity = loggedIn();
        // Finishing the activity after a normal login keeps IS_LOGGED.
        activity.finish();
        assertTrue(prefs(activity).getBoolean("IS_LOGGED", false));
        // The same user is saved again with the final constructor flag false. After the next
        // launch is finished, both IS_LOGGED and the profile email are gone.
        AppUtilities.saveUserPreferences(activity, new UserObject(1, "mario@example.com", "segreta", "mario",
                "", "", "", "", "", "", 9, false));
        activity = launch();
        activity.finish();
        assertFalse(prefs(activity).contains("IS_LOGGED"));
        assertFalse(prefs(activity).contains("PROFILE_EMAIL"));
    }
}
