/*
 * Robolectric tests of MainActivity's navigation through drawer entries, option menu items, touch
 * swipes and back presses. Each test checks which screen class is current, or which panel inside
 * it is visible. The back-button test relies on its order of steps. Confirming logout from the
 * drawer brings back the Login screen, whose forgot-password panel the test then opens and closes,
 * before the final back press asks to close the app.
 */
package com.norletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The drawer, the option menus, the swipe and the back button on each screen.
 */
public class NavigationTest extends AppTestCase {

    /**
     * Only the class of the current screen is checked, so an entry that keeps the same screen also
     * passes.
     */
    private static void assertOpens(MainActivity activity, int entry, Class<?> screen) {
        openDrawerEntry(activity, entry);
        assertEquals(screen, screen(activity).getClass());
    }

    /**
     * Both events share one timestamp and a y of 100, so only the x travel differs. 300 to 50 is a
     * leftward swipe and 50 to 300 a rightward one.
     */
    private static void swipe(MainActivity activity, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void drawerOpensEveryScreenLoggedOut() throws Exception {
        MainActivity activity = launch();
        Fragment login = screen(activity);
        // The forgot-password and check-OTP entries keep the same Login fragment instance and
        // switch its panels. Opening check OTP hides the forgot-password panel again.
        openDrawerEntry(activity, R.string.btn_forgot_password);
        assertSame(login, screen(activity));
        assertEquals(View.VISIBLE, login.getView().findViewById(R.id.layout_forgot_password).getVisibility());
        openDrawerEntry(activity, R.string.btn_check_otp);
        assertSame(login, screen(activity));
        assertEquals(View.GONE, login.getView().findViewById(R.id.layout_forgot_password).getVisibility());
        assertEquals(View.VISIBLE, login.getView().findViewById(R.id.layout_check_otp).getVisibility());

        assertOpens(activity, R.string.title_section_map, MapsFragment.class);
        assertOpens(activity, R.string.title_section_settings, SettingsFragment.class);
        assertOpens(activity, R.string.title_section_info, InfoFragment.class);
        // Reached from the Info screen, the check-OTP entry returns to Login with the OTP panel
        // already visible.
        assertOpens(activity, R.string.btn_check_otp, LoginFragment.class);
        assertEquals(View.VISIBLE, screen(activity).getView().findViewById(R.id.layout_check_otp).getVisibility());
        assertOpens(activity, R.string.title_section_login, LoginFragment.class);
    }

    @Test
    public void drawerOpensEveryScreenLoggedIn() throws Exception {
        MainActivity activity = loggedIn();
        assertOpens(activity, R.string.title_section_favourite, FavouriteFragment.class);
        assertOpens(activity, R.string.title_section_profile, ProfileFragment.class);
        assertOpens(activity, R.string.title_section_settings, SettingsFragment.class);
        assertOpens(activity, R.string.title_section_info, InfoFragment.class);
        assertOpens(activity, R.string.title_section_map, MapsFragment.class);
        View maps = screen(activity).getView();
        // The search and maps menu items toggle the same panel: search shows it and maps hides it.
        shadowOf(activity).clickMenuItem(R.id.maps_search_menu);
        assertEquals(View.VISIBLE, maps.findViewById(R.id.maps_search).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.maps_maps_menu);
        assertEquals(View.GONE, maps.findViewById(R.id.maps_search).getVisibility());
    }

    @Test
    public void loginMenuAndSwipeFlipTheForm() throws Exception {
        MainActivity activity = launch();
        ViewFlipper flipper = (ViewFlipper) screen(activity).getView().findViewById(R.id.login_view_flipper);
        shadowOf(activity).clickMenuItem(R.id.show_register);
        assertEquals(1, flipper.getDisplayedChild());
        shadowOf(activity).clickMenuItem(R.id.show_login);
        assertEquals(0, flipper.getDisplayedChild());
        // A leftward swipe shows the register form (child 1) and a rightward swipe goes back to
        // login (child 0), the same result as the two menu items.
        swipe(activity, 300, 50);
        assertEquals(1, flipper.getDisplayedChild());
        swipe(activity, 50, 300);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void backClosesEachPanelThenAsksToClose() throws Exception {
        MainActivity activity = loggedIn();
        View maps = screen(activity).getView();
        shadowOf(activity).clickMenuItem(R.id.maps_search_menu);
        // Each back press first closes the panel that is open; the close-app dialog appears only
        // after the last panel is closed.
        activity.onBackPressed();
        assertEquals(View.GONE, maps.findViewById(R.id.maps_search).getVisibility());

        openDrawerEntry(activity, R.string.title_section_info);
        View info = screen(activity).getView();
        click(info, R.id.info_button);
        activity.onBackPressed();
        assertEquals(View.GONE, info.findViewById(R.id.info_contact_layout).getVisibility());

        openDrawerEntry(activity, R.string.title_section_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the logout finish, so the current screen is Login when the
        // forgot-password entry is opened.
        shadowOf(Looper.getMainLooper()).idle();
        View login = screen(activity).getView();
        openDrawerEntry(activity, R.string.btn_forgot_password);
        activity.onBackPressed();
        assertEquals(View.GONE, login.findViewById(R.id.layout_forgot_password).getVisibility());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.close_app_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Showing the dialog does not finish the activity; the positive button does, once the
        // looper has run.
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
