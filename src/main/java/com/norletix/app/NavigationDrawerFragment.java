/*
 * Keeps one list of drawer entries built from string resources and shows it through an
 * ArrayAdapter over that same list, so refilling the list in place and notifying the adapter
 * refreshes the view. Selecting a position checks the row, closes the drawer and passes the entry
 * to the host activity, which must implement NavigationDrawerCallbacks. onCreate fills the
 * logged-out entries and selects position 0. The activity must call setUp to link the
 * DrawerLayout; until then, closing the drawer and isDrawerOpen do nothing.
 */
package com.norletix.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norletix.listview.NavigationDrawerListViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer: the logged-out or the logged-in entries. It selects its first entry on
 * start, so a screen fills the container.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(NavigationDrawerListViewItem item);
    }

    /**
     * Set in onAttach and cleared in onDetach, so a selection after detach reaches no activity.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer view found by setUp; closeDrawer and isDrawerOpen both act on it.
     */
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    private ArrayAdapter<NavigationDrawerListViewItem> mAdapter;
    /**
     * The adapter is built over this same list object, so setItems must change it in place and
     * never assign a new list.
     */
    private List<NavigationDrawerListViewItem> mListItems = new ArrayList<NavigationDrawerListViewItem>();

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so mAdapter is still null here; the list is only
        // filled, and the adapter reads it when it is created.
        setItems(R.string.title_section_login, R.string.btn_forgot_password, R.string.btn_check_otp,
                R.string.title_section_map, R.string.title_section_info, R.string.title_section_settings);
        // The list view and drawer layout are still null at this point, so only the callback fires
        // and the activity receives the first logged-out entry.
        selectItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes mListItems directly, which holds because the
                // adapter shows that same list.
                selectItem(position);
            }
        });
        mAdapter = new ArrayAdapter<NavigationDrawerListViewItem>(getActivity(),
                android.R.layout.simple_list_item_activated_1, mListItems);
        mDrawerListView.setAdapter(mAdapter);
        return mDrawerListView;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied the DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setLoginStatus() {
        // Swaps in the logged-in entries; unlike onCreate it calls no selectItem, so no callback
        // fires.
        setItems(R.string.title_section_map, R.string.title_section_favourite, R.string.title_section_profile,
                R.string.title_section_settings, R.string.title_section_info, R.string.title_section_logout);
    }

    public void setLogoutStatus() {
        // The same six entries in the same order as onCreate, so after logout the drawer looks as
        // it did at start.
        setItems(R.string.title_section_login, R.string.btn_forgot_password, R.string.btn_check_otp,
                R.string.title_section_map, R.string.title_section_info, R.string.title_section_settings);
    }

    /**
     * Returns the live list, not a copy, so a caller's changes appear in the drawer once the
     * adapter is next notified.
     */
    public List<NavigationDrawerListViewItem> getmListItems() {
        return mListItems;
    }

    private void setItems(int... names) {
        mListItems.clear();
        for (int name : names) {
            // getString needs the fragment to be attached, which holds from onAttach onward.
            mListItems.add(new NavigationDrawerListViewItem(getString(name)));
        }
        // Null before onCreateView; the adapter created there will read the already-filled list.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void selectItem(int position) {
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            // Without a prior setUp call the drawer is never closed here.
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            // A position past the list size makes get throw IndexOutOfBoundsException.
            mCallbacks.onNavigationDrawerItemSelected(mListItems.get(position));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // The new exception carries a plain message; the original is not attached as its
            // cause.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
