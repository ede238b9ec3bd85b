/*
 * Base class for the Robolectric app tests, giving each test a fresh app state and a web-service
 * address. Before each test it clears the GcmManager and DatabaseHelper singletons, then starts a
 * MarketService on a free loopback port unless -Dws.url names another service, and stores that
 * address in the app's preferences. The remaining helpers launch MainActivity, type and click in
 * views, and poll the main looper with waitFor while background tasks run on their own threads.
 * They also read toasts, mails and the drawer, and run queued service intents, so subclasses can
 * write each step as a user action followed by a wait.
 */
package com.norletix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norletix.api.UserApi;
import com.norletix.database.DatabaseHelper;
import com.norletix.listview.NavigationDrawerListViewItem;
import com.norletix.utils.AppUtilities;
import com.norletix.utils.GcmManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import marketservice.MarketService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the web-service stand-in on a free port of this machine (or uses -Dws.url) and points the
 * app's setting at it; the app's singletons start afresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Null when ws.url is set, since no local server is then started; stopService checks for this.
     */
    protected MarketService server;
    protected Context context;

    @Before
    public void startService() throws Exception {
        // Setting each static mInstance field to null by reflection forces those singletons to be
        // rebuilt with this test's context and database. Without it, state would carry over
        // between tests.
        for (Class<?> c : new Class<?>[] {GcmManager.class, DatabaseHelper.class}) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        // A ws.url system property sends every call to that service instead of starting a local
        // one.
        String url = System.getProperty("ws.url");
        if (url == null) {
            // Port 0 asks for any free port, and getPort then reports the one actually chosen.
            server = new MarketService(0);
            server.start();
            url = "http://127.0.0.1:" + server.getPort();
        }
        AppUtilities.getApplicationPreferences(context).edit().putString(AppUtilities.WS_BASE_URL, url).commit();
    }

    @After
    public void stopService() {
        if (server != null)
            server.stop();
    }

    protected MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper so posted results run, then sleeps 10 ms to let
        // background threads progress. That gives about ten seconds before the final assertion
        // fails with "condition not reached".
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Runs the main looper until the background tasks started so far have ended and handed on their results. */
    protected static void finishTasks() throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the countdown runs only
        // after every AsyncTask queued before it has ended. The final idle then delivers their
        // results to the main thread.
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        waitFor(() -> ended.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The OTP of the last mail the stand-in "sent". */
    protected int lastOtp() {
        // Takes the newest mail and parses its last six characters, so the outbox must not be
        // empty. A code with a leading zero, such as "012345", becomes 12345.
        String mail = server.outbox.get(server.outbox.size() - 1);
        return Integer.parseInt(mail.substring(mail.length() - 6));
    }

    /** A confirmed user on the stand-in: mario@example.com / segreta, region 9 (Lombardia). */
    protected void registerOnServer() throws Exception {
        // Registering and then confirming with the mailed code leaves a user who can log in at
        // once.
        UserApi.registerUser(context, "mario", "mario@example.com", "segreta", "", "", "", "", "", "", 9, "1.0", "");
        UserApi.checkOtp(context, lastOtp());
    }

    /** Launches the app and logs in through the Login screen once its regions are there. */
    protected MainActivity loggedIn() throws Exception {
        registerOnServer();
        final MainActivity activity = launch();
        View login = screen(activity).getView();
        final Spinner regions = (Spinner) login.findViewById(R.id.spinnerRegions);
        waitFor(() -> regions.getCount() == 21);
        type(login, R.id.loginEditEmail, "mario@example.com");
        type(login, R.id.loginEditPassword, "segreta");
        click(login, R.id.btn_login);
        waitFor(() -> screen(activity) instanceof MapsFragment);
        return activity;
    }

    /** Hands the intents the app started to its GCMIntentService, as the host would. */
    protected void runStartedServices() throws Exception {
        // Drains the queue of service intents the app has started, handling each one synchronously
        // on the test thread before asking for the next.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
            Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        }
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idling after the click runs any work the click handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer's entries, joined by ", ". */
    protected static String drawerEntries(MainActivity activity) {
        StringBuilder names = new StringBuilder();
        for (NavigationDrawerListViewItem item : drawer(activity).getmListItems()) {
            // A separator is added only before the second and later names, so entries A and B give
            // "A, B".
            names.append(names.length() > 0 ? ", " : "").append(item.getName());
        }
        return names.toString();
    }

    private static NavigationDrawerFragment drawer(MainActivity activity) {
        return (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    protected static void openDrawerEntry(MainActivity activity, int name) {
        ListView list = (ListView) drawer(activity).getView();
        // Finds the entry by its localized name through the activity, asserts that it is present,
        // and then clicks that list position as a user would.
        int position = drawer(activity).getmListItems().indexOf(activity.getNavigationDrawerItem(activity.getString(name)));
        assertTrue(activity.getString(name) + " not in the drawer", position >= 0);
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
