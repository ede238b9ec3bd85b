package com.norletix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.cesarferreira.androidbootstrap.BootstrapButton;
import com.norletix.enumeration.MapState;
import com.norletix.iface.FragmentDetailIFace;
import com.norletix.listview.FavouriteAdapter;
import com.norletix.listview.FavouriteListViewItem;
import com.norletix.utils.AppUtilities;
import com.norletix.utils.GetDetail;
import com.norletix.utils.MarketShortDetail;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link FavouriteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FavouriteFragment extends Fragment implements FragmentDetailIFace {

    private OnFragmentInteractionListener mListener;

    private ListView listView;

    private FavouriteAdapter favouriteAdapter;

    /**
     * Favourite markets keyed by market id. Replaced from stored favourites on each view creation
     * and when the detail closes;
     * HashMap order is unspecified, so list order is too.
     */
    private HashMap<Integer,MarketShortDetail> favouriteMarkets = new HashMap<Integer,MarketShortDetail>();

    private ScrollView detailLayout;

    private LinearLayout listEmtpy;

    private ProgressDialog progressDialog;

    /**
     * Must stay in step with detailLayout visibility; onBackPressed decides by this state alone.
     */
    private MapState mMapState = MapState.MAP;

    /**
     * Non-null only while a detail request is running. OnEndOperation clears it, and a back press
     * in DETAIL cancels it.
     */
    private GetDetail detailRequest = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FavouriteFragment.
     */
    public static FavouriteFragment newInstance() {
        FavouriteFragment fragment = new FavouriteFragment();
        return fragment;
    }
    public FavouriteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View returnView = inflater.inflate(R.layout.fragment_favourite, container, false);
        listView = (ListView) returnView.findViewById(R.id.favourite_list);
        detailLayout = (ScrollView) returnView.findViewById(R.id.maps_detail);
        detailLayout.setVisibility(View.GONE);
        // Set the list item onClick
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // get the item information
                FavouriteListViewItem item = favouriteAdapter.getItem(i);
                // A new GetDetail per click, since an AsyncTask executes only once. The previous
                // reference is overwritten, not cancelled.
                detailRequest = new GetDetail((MainActivity) getActivity(), getView(), FavouriteFragment.this);
                // Indeterminate and not cancelable by the user; only OnEndOperation dismisses it.
                progressDialog = ProgressDialog.show(getActivity(), "Attendi", "Caricamento in corso", true, false);
                detailRequest.execute(item.getId());
            }
        });
        // Initialize the list
        List<FavouriteListViewItem> rowItems = new LinkedList<FavouriteListViewItem>();
        favouriteAdapter = new FavouriteAdapter(getActivity(), R.id.favourite_list, rowItems);
        favouriteAdapter.setNotifyOnChange(true);
        // set the adapter
        listView.setAdapter(favouriteAdapter);
        // empty list label
        favouriteMarkets = AppUtilities.getFavouriteMarkets(getActivity());
        listEmtpy = (LinearLayout) returnView.findViewById(R.id.favourite_list_empty);
        // Hidden until loadList finds no favourites; loadList changes list and label visibility
        // only on the empty branch.
        listEmtpy.setVisibility(View.GONE);

        loadList();

        return returnView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener; the cast fails fast with a clearer
        // message.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Panel visibility and mMapState change together.
     */
    private void showDetail() {
        detailLayout.setVisibility(View.VISIBLE);
        mMapState = MapState.DETAIL;
    }

    private void hideDetail () {
        detailLayout.setVisibility(View.GONE);
        mMapState = MapState.MAP;
    }

    /**
     * Rebuilds the adapter from favouriteMarkets. Each entry becomes an item with its id, locality
     * and marker icon; an empty map shows the empty label instead.
     */
    private void loadList() {
        favouriteAdapter.clear();
        if (favouriteMarkets.size() > 0) {
            // iterate the favourite markets
            Iterator it = favouriteMarkets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                Integer mercatoId = (Integer) pairs.getKey();
                MarketShortDetail shortDetail = (MarketShortDetail) pairs.getValue();
                // create the object item
                FavouriteListViewItem item = new FavouriteListViewItem();
                item.setId(mercatoId);
                item.setName(shortDetail.getLocalita());
                // set the icon
                if (shortDetail.getTipologiaId() == 2) {
                    // christmas
                    item.setIcon(R.drawable.ic_marker_natale);
                } else {
                    // standard
                    item.setIcon(R.drawable.ic_marker_mercato);
                }
                // add to adapter
                favouriteAdapter.add(item);
                favouriteAdapter.notifyDataSetChanged();
            }

        } else {
            // show empty label
            BootstrapButton btn = (BootstrapButton) listEmtpy.findViewById(R.id.favourite_map_button);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // map button button action
                    MainActivity act = (MainActivity) getActivity();
                    // Navigation looks the drawer item up by the map section title, so it depends
                    // on that string resource.
                    act.onNavigationDrawerItemSelected(act.getNavigationDrawerItem(getString(R.string.title_section_map)));
                }
            });
            listEmtpy.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Returns true when it consumed the back press by closing the detail panel. It returns false
     * in MAP so the caller handles it.
     */
    public boolean onBackPressed() {
        boolean ret = true;
        switch (mMapState) {
            case DETAIL:
                if (detailRequest != null) {
                    detailRequest.cancel(true);
                }
                hideDetail();
                // The detail may have added or removed a favourite, so the stored ones are read
                // again.
                favouriteMarkets = AppUtilities.getFavouriteMarkets(getActivity());
                loadList();
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public void OnEndOperation(MapState destination) {
        detailRequest = null;
        // Hide the progress dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Change interface according to map state
        if (destination == MapState.DETAIL)
            showDetail();
    }

}
