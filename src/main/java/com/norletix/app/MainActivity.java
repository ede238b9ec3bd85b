/*
 * Hosts the app's screens in one container under a navigation drawer and switches fragments by the
 * name of the chosen drawer item. Login state is read from shared preferences at creation, and a
 * stored login goes through the same path as a fresh one: the drawer switches to its logged-in
 * items, the map opens and GCM registration is checked. Logout, account deletion and a failed
 * token refresh all end in OnLogoutPerformed. That method clears the user, shows the login screen,
 * unregisters the GCM token and deletes stored user preferences. Back presses and touch events are
 * passed by reflection to whichever fragment fills the container.
 */
package com.norletix.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.norletix.database.DatabaseHelper;
import com.norletix.listview.NavigationDrawerListViewItem;
import com.norletix.utils.AppUtilities;
import com.norletix.utils.GcmManager;
import com.norletix.utils.NavDrawerCustomOperation;
import com.norletix.utils.UserObject;

import java.lang.reflect.Method;

public class MainActivity extends ActionBarActivity
                          implements NavigationDrawerFragment.NavigationDrawerCallbacks,
                                     LoginFragment.OnLoginFragmentInteractionListener,
                                     MapsFragment.OnMapsFragmentInteractionListener,
                                     InfoFragment.OnInfoFragmentInteractionListener,
                                     ProfileFragment.OnProfileFragmentInteractionListener,
                                     SettingsFragment.OnSettingsFragmentInteractionListener,
                                     FavouriteFragment.OnFragmentInteractionListener
{

    /**
     * Built from the Class's toString, so log entries carry the "class " prefix before the full
     * name.
     */
    private static final String TAG = MainActivity.class.toString();

    /**
     * Returns the boxed flag, which stays null until onCreate reads the preference; unboxing it
     * earlier throws NullPointerException.
     */
    public Boolean isLogged() {
        return logged;
    }

    /**
     * Starts from the "IS_LOGGED" preference, then login sets it to true and logout sets it to
     * false.
     */
    private Boolean logged;
    private UserObject user;
    /**
     * Not named getUser(): ContextWrapper has a getUser() of its own, with another return type.
     */
    public UserObject getUserObject() {
        return user;
    }
    /**
     * Copied from the user on each login and not reset on logout; finish reads it to decide
     * whether stored login data is removed on exit.
     */
    private boolean rememberUser = false;
    public boolean getRememberUser() {
        return rememberUser;
    }

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /**
     * Enum used to keep track of the actual fragment
     */
    private enum FragmentState
    {
        LOGIN,
        MAP,
        PROFILE,
        SETTINGS,
        INFO,
        FAVOURITE,
    }

    /**
     * Attuale stato del fragment aperto a schermo
     */
    private FragmentState mFragmentState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Preferences are read only for the stored login flag below.
        SharedPreferences preferences = AppUtilities.getApplicationPreferences(getApplicationContext());

        // The drawer fragment comes from the layout, so it can only be found after setContentView;
        // setUp then binds it to the DrawerLayout.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // With no stored value this is false, so a first launch takes the login branch.
        logged = preferences.getBoolean("IS_LOGGED", false);
        if (isLogged())
        {
            // The user is rebuilt from stored data, and OnLoginPerformed replaces the container
            // with the map and checks GCM registration, just as a fresh login does.
            user = UserObject.factory(getApplicationContext());
            OnLoginPerformed(user);
            // Default opened fragment is Map, see when logged successfully one.
            mFragmentState = FragmentState.MAP;
        }
        else
        {
            // Only the state is set here; no transaction is committed in this branch.
            mFragmentState = FragmentState.LOGIN;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The connection is checked again every time the activity comes back to the front.
        AppUtilities.checkInternetConnection(this);
        // Set to every fragment currently instantiated the new hasOptionsMenu value
        for( Fragment fragment : this.getSupportFragmentManager().getFragments())
        {
            // The support FragmentManager's list can hold null slots for removed fragments, hence
            // the check.
            if( fragment != null )
                fragment.setHasOptionsMenu(true);
        }
        // Calling onCreateOptionsMenu
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The regions of the register form are fetched each time the screens are back, so a
        // resumed login screen receives them.
        DatabaseHelper.getInstance(getApplicationContext()).updateRegions();
    }

    @Override
    public void onNavigationDrawerItemSelected(NavigationDrawerListViewItem item)
    {
        // Routing compares the item's displayed name with string resources, so changing one of
        // those strings changes which branch runs. Logout only opens a confirmation dialog and
        // leaves the container as it is.
        if( item.getName().equals(getString(R.string.title_section_logout)))
        {
            showLogoutDialog();
        }
        else
        {
            // Set when the login screen already on display handles the request itself, so that no
            // replacing transaction is committed.
            boolean internal = false;

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = null;
            // The forgot-password and OTP branches call getClass on this, so they need some
            // fragment to be in the container.
            Fragment actualFragment = fragmentManager.findFragmentById(R.id.container);

            // update the main content by replacing fragments
            if( item.getName().equals(getString(R.string.title_section_login)))
            {
                mFragmentState = FragmentState.LOGIN;
                fragment = LoginFragment.newInstance();
            }
            else if( item.getName().equals(getString(R.string.btn_forgot_password))) {
                mFragmentState = FragmentState.LOGIN;
                // Example: with the map shown, choosing forgot password commits a new
                // LoginFragment opened on that form. With the login screen shown, the existing
                // fragment switches to the form in place.
                if( !actualFragment.getClass().equals(LoginFragment.class) )
                {
                    fragment = LoginFragment.newInstance(NavDrawerCustomOperation.FORGOT_PASSWORD);
                }
                else
                {
                    internal = true;
                    LoginFragment customFragment = (LoginFragment) actualFragment;
                    customFragment.showForgotPassword();
                }
            }
            else if( item.getName().equals(getString(R.string.btn_check_otp))) {
                mFragmentState = FragmentState.LOGIN;
                if( !actualFragment.getClass().equals(LoginFragment.class) )
                {
                    fragment = LoginFragment.newInstance(NavDrawerCustomOperation.CHECK_OTP);
                }
                else
                {
                    internal = true;
                    LoginFragment customFragment = (LoginFragment) actualFragment;
                    customFragment.showCheckOtp();
                }
            }
            else if (item.getName().equals(getString(R.string.title_section_map))) {
                mFragmentState = FragmentState.MAP;
                fragment = MapsFragment.newInstance();
            }
            else if (item.getName().equals(getString(R.string.title_section_profile))) {
                mFragmentState = FragmentState.PROFILE;
                fragment = ProfileFragment.newInstance();
            }
            else if (item.getName().equals(getString(R.string.title_section_favourite))) {
                mFragmentState = FragmentState.FAVOURITE;
                fragment = FavouriteFragment.newInstance();
            }
            else if (item.getName().equals(getString(R.string.title_section_settings))) {
                mFragmentState = FragmentState.SETTINGS;
                fragment = SettingsFragment.newInstance();
            }
            else if( item.getName().equals(getString(R.string.title_section_info))) {
                mFragmentState = FragmentState.INFO;
                fragment = InfoFragment.newInstance();
            }

            if( !internal)
            {
                // A name that matches no branch falls back to a fresh login screen.
                if( fragment == null )
                    fragment = LoginFragment.newInstance();
                fragment.setHasOptionsMenu(true);
                // commit only schedules the transaction, so the new fragment is attached later on
                // the main thread, not before this method returns.
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
            }
        }
    }

    /**
     * Show dialog box for logout
     */
    private void showLogoutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.title_logout);
        alertDialogBuilder.setMessage(R.string.message_logout);
        // With cancel turned off, back presses and outside touches don't close the dialog; only
        // its two buttons do.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Confirming runs the same full logout used by account deletion and token failure.
                MainActivity.this.OnLogoutPerformed();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // DO NOTHING
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated and the title restored only while the drawer is closed; otherwise
        // the superclass result applies.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No items are handled here; every selection goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void OnLoginPerformed(UserObject user)
    {
        this.logged = true;
        this.user = user;
        // This choice is kept for finish, which clears stored login data when it is false.
        rememberUser = user.getRememberUser();

        // The drawer switches to its logged-in items before the map replaces the container.
        mNavigationDrawerFragment.setLoginStatus();

        Fragment fragment = MapsFragment.newInstance();
        fragment.setHasOptionsMenu(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        // The state is set once the transaction is queued.
        mFragmentState = FragmentState.MAP;

        // When logging is performed is necessary to check if GCM is registered
        GcmManager.getInstance(this).checkGcmRegistration();
    }

    @Override
    public void OnLogoutPerformed()
    {
        this.logged = false;
        // After this, getUserObject returns null until the next login.
        this.user = null;

        mNavigationDrawerFragment.setLogoutStatus();

        Fragment fragment = LoginFragment.newInstance();
        fragment.setHasOptionsMenu(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        mFragmentState = FragmentState.LOGIN;

        // The token is read for GCM unregistration before the stored user preferences are deleted
        // on the next line.
        GcmManager.getInstance(this).unregister(AppUtilities.getToken(this));
        AppUtilities.deleteUserPreferences(this);
    }

    @Override
    public void deleteAccount() {
        // Stored user data is cleared first, then the usual logout runs and ends on the login
        // screen.
        AppUtilities.deleteUserPreferences(this);
        OnLogoutPerformed();
    }

    @Override
    public void onBackPressed() {
        // getDeclaredMethod finds only an onBackPressed declared on the fragment's own class, not
        // an inherited one. A true result means the fragment handled the press. False, a missing
        // method, an empty container or an access error all show the close-application dialog
        // instead.
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            Method m = fragment.getClass().getDeclaredMethod("onBackPressed");
            boolean res = (Boolean) m.invoke(fragment);
            if (!res)
            {
                //Showing application close dialog
                AppUtilities.getCloseApplicationDialog(this).show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtilities.getCloseApplicationDialog(this).show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Logged on every touch the activity receives.
        Log.d(TAG, "onTouchEvent MainActivity");
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            // The event is passed to a fragment method that takes a MotionEvent, and its return
            // value is ignored. The activity's own handling always runs afterwards.
            Method m = fragment.getClass().getDeclaredMethod("onTouchEvent", MotionEvent.class);
            m.invoke(fragment, event);
        } catch (Exception e) {
            // A fragment without that method lands here on every touch, and only the message is
            // logged.
            Log.e(TAG, e.getMessage());
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        // A login without remember me is removed on exit: the GCM token is unregistered and stored
        // user preferences are deleted before the activity finishes.
        if( !getRememberUser() && isLogged()) {
            // User logged but hasn't selected remember me, so when app exit it will be necessary
            // to log out
            GcmManager.getInstance(this).unregister(AppUtilities.getToken(this));
            AppUtilities.deleteUserPreferences(this);
        }
        super.finish();
    }

    @Override
    public void OnRefreshTokenFailed() {
        // Delete user registration in device and proceed with action for logout
        AppUtilities.deleteUserPreferences(this);
        // Stored user data is dropped first, then the regular logout flow switches to the login
        // screen.
        OnLogoutPerformed();
    }

    /**
     * Linear search by displayed name over the drawer's items; it returns the first match, or null
     * when no item has that name.
     */
    public NavigationDrawerListViewItem getNavigationDrawerItem(String name)
    {
        NavigationDrawerListViewItem item = null;
        for( NavigationDrawerListViewItem i : mNavigationDrawerFragment.getmListItems() )
        {
            if( i.getName().equals(name))
            {
                item = i;
                break;
            }
        }
        return item;
    }
}
