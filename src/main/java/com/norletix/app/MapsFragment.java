/*
 * Shows markets on a map and lets the user search them around the device position, around a
 * geocoded address, around a long-pressed point or by weekday, then open a market's detail and get
 * directions to it. The fragment switches among three panels (the map, the search panel and the
 * detail scroll view), and mMapState records which one is current. showLoading hides the current
 * panel behind a loading layout, and hideLoading reveals the panel for a destination state and
 * refreshes the options menu. Each search runs as an AsyncTask that fetches JSON from MarketsApi
 * in the background, retries once after a token refresh on an unauthorized status, and passes the
 * reply to processMarketsResponse, which redraws the markers and refills markerList. The map sits
 * in a separately added map fragment tagged "map", and its onMapReady callback runs setUpMap, so
 * the map listeners exist only after that callback.
 */
package com.norletix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bricolsoftconsulting.geocoderplus.Address;
import com.bricolsoftconsulting.geocoderplus.Geocoder;
import com.cesarferreira.androidbootstrap.BootstrapButton;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norletix.api.MarketsApi;
import com.norletix.database.DatabaseHelper;
import com.norletix.database.Regions;
import com.norletix.enumeration.MapState;
import com.norletix.enumeration.SearchType;
import com.norletix.exception.WebServiceResponseException;
import com.norletix.iface.FragmentDetailIFace;
import com.norletix.utils.AppUtilities;
import com.norletix.utils.GetDetail;
import com.norletix.utils.MarketShortDetail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.security.auth.login.LoginException;

import org.cyvemex.androidlibrary.json.JSONParser;
import org.cyvemex.androidlibrary.location.MyLocation;
import org.cyvemex.androidlibrary.ui.UImessage;
import org.cyvemex.androidlibrary.web.WebServiceResponseConstant;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link com.norletix.app.MapsFragment.OnMapsFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link com.norletix.app.MapsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class MapsFragment extends Fragment implements NorleTixMapFragment.MapCallback, FragmentDetailIFace {
	private static final String TAG = MapsFragment.class.toString();
	/**
	 * Upper bound on the matches asked of the platform geocoder for each address search; more than
	 * one match shows a pick list instead of starting a search.
	 */
	private static int _GEOCODE_MAX_RESULT = 10;

	/**
	 * Tag used to find a map fragment already in the activity's fragment manager, so
	 * addMapsFragment reuses it instead of adding a second one.
	 */
	private static final String MAP_FRAGMENT_TAG = "map";
	private static final int ANIMATION_DEFAULT_DURATION = 200;

	/**
	 * Host activity, cast in onAttach and cleared in onDetach.
	 */
	private OnMapsFragmentInteractionListener mListener;

	private NorleTixMapFragment mMapFragment;

	private GoogleMap mMap;

	/**
	 * onBackPressed cancels this request while a detail load is pending, and OnEndOperation sets
	 * it back to null once the load ends.
	 */
	private GetDetail detailRequest;
	private GetByPosition positionRequest;
	private GetByDay dayRequest;

	private RelativeLayout loadingLayout;
	private RelativeLayout searchLayout;
	private ScrollView detailLayout;

	/**
	 * Current panel, MAP, SEARCH or DETAIL. showLoading, hideLoading, the options menu and back
	 * handling all branch on it.
	 */
	private MapState mMapState;
	/**
	 * Maps the id of each drawn market marker to its market id and marker. Each successful search
	 * rebuilds it from scratch, and the info window click reads it.
	 */
	private HashMap<String, MarkerObject> markerList;
	/**
	 * Market whose detail was opened last; navigateTo uses its marker position as the route
	 * destination.
	 */
	private MarkerObject currentMarkerDetail;
	/**
	 * Favourite markets keyed by integer id; onCreate replaces this empty map with the stored set.
	 */
	private HashMap<Integer, MarketShortDetail> favouriteMarkets = new HashMap<>();
	private TextView distanceText;
	/**
	 * Search radius as shown on the seek bar, never below 1; searches send it multiplied by 1000,
	 * so 3 becomes 3000.
	 */
	private Integer currentDistance;
	/**
	 * Last known device position, set by the first map location change or by a location lookup.
	 * While it is null, updateMapToAddress may still move the camera and navigateTo first fetches
	 * a fix.
	 */
	private Location currentLocation;
	private ProgressBar progressSearchAddress;
	private ListView listViewSearchAddress;
	private Spinner filterSpinnerDay;
	private RadioGroup radioGroupDay;
	private RelativeLayout layoutAddress;
	private RelativeLayout layoutFilterChooser;
	private RelativeLayout layoutDay;
	private RelativeLayout layoutFilterContainer;

	/**
	 * One-shot listener: it centres the camera at zoom 15 on the first position the map reports,
	 * then unregisters itself, so later fixes leave the camera where searches put it.
	 */
	private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
		@Override
		public void onMyLocationChange(Location location) {
			currentLocation = location;
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
					new LatLng(location.getLatitude(), location.getLongitude()), 15f);
			mMap.animateCamera(update);
			mMap.setOnMyLocationChangeListener(null);
		}
	};

	/**
	 * Route button on the detail panel. With a known position it opens directions at once.
	 * Otherwise it requests a fix, showing the loading layout meanwhile, and on success returns to
	 * the detail panel before navigating.
	 */
	private View.OnClickListener navigateToListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (currentLocation == null) {

				MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
					@Override
					public void gotLocation(final Location location) {
						// Posted to the UI thread because it changes views and may start an
						// activity.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (location != null) {
									currentLocation = location;
									hideLoading(MapState.DETAIL);
									navigateTo();
								} else {
									UImessage.showToast(R.string.maps_get_location_error, getActivity());
									// Without a fix the user sees a toast and lands on the search
									// panel instead of the detail.
									hideLoading(MapState.SEARCH);
								}
							}
						});
					}
				};
				MyLocation myLocation = new MyLocation();
				// A false return from getLocation means no lookup was started, so the user is
				// offered the location settings screen instead of a loading layout that would
				// never end.
				if (myLocation.getLocation(getActivity(), locationResult)) {
					showLoading();
				} else {
					DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					};
					DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					};
					AlertDialog alertDialog = UImessage.getAlertDialog(getActivity(),
							R.string.empty,
							R.string.gps_off_alert,
							R.string.settings,
							positiveListener,
							R.string.btn_cancel,
							negativeListener);
					alertDialog.show();
				}
			} else {
				navigateTo();
			}
		}
	};

	/**
	 * Around-me search: gets a fix, then runs GetByPosition centred on it with the current radius
	 * and no address marker.
	 */
	private View.OnClickListener aroundMeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d(TAG, "aroundMeListener");
			MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
				@Override
				public void gotLocation(Location location) {
					if (location != null) {
						currentLocation = location;
						Log.d(TAG, "latitude -> " + location.getLatitude());
						Log.d(TAG, "longitude -> " + location.getLongitude());

						// A radius of 0 is raised to 1, matching the seek bar clamp, so a request
						// never asks for a zero distance.
						if (currentDistance.equals(0)) {
							currentDistance = 1;
						}

						// Arguments are positional (latitude, longitude, then radius times 1000)
						// and GetByPosition.doInBackground casts them back in that order, so the
						// radius must stay an Integer.
						new GetByPosition().execute(location.getLatitude(),
								location.getLongitude(),
								currentDistance*1000);
					} else {
						// The failure path goes through the UI thread because it shows a toast and
						// switches panels.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UImessage.showToast(R.string.maps_get_location_error, getActivity());
								hideLoading(MapState.SEARCH);
							}
						});
					}
				}
			};
			MyLocation myLocation = new MyLocation();
			if (myLocation.getLocation(getActivity(), locationResult)) {
				showLoading();
			} else {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				};
				DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				};
				AlertDialog alertDialog = UImessage.getAlertDialog(getActivity(),
						R.string.empty,
						R.string.gps_off_alert,
						R.string.settings,
						positiveListener,
						R.string.btn_cancel,
						negativeListener);
				alertDialog.show();
			}
		}
	};

	/**
	 * Day search: gets a fix, picks a weekday id from the spinner or from today's date, and runs
	 * GetByDay around the fix with the current radius.
	 */
	private View.OnClickListener searchByDayListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d(TAG, "aroundMeListener");
			MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
				@Override
				public void gotLocation(Location location) {
					if (location != null) {
						currentLocation = location;
						Log.d(TAG, "latitude -> " + location.getLatitude());
						Log.d(TAG, "longitude -> " + location.getLongitude());

						if (currentDistance.equals(0)) {
							currentDistance = 1;
						}

						Integer dayId;
						// When the choose-day radio is checked, the selected spinner entry
						// supplies the id (1 to 8, with 8 being the not-specified entry);
						// otherwise today's weekday is computed below.
						if (radioGroupDay.getCheckedRadioButtonId() == R.id.filter_radio_choose_day) {
							SpinnerDayData tag = (SpinnerDayData) filterSpinnerDay.getAdapter()
									.getItem(filterSpinnerDay.getSelectedItemPosition());

							dayId = tag.getDayId();
						} else {
							// Calendar.DAY_OF_WEEK counts from Sunday as 1, while the spinner ids run
							// from Monday as 1 to Sunday as 7. For example, Monday gives
							// (2 + 5) % 7 + 1 = 1 and Sunday gives (1 + 5) % 7 + 1 = 7.
							dayId = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
						}

						// Positional arguments: day id, latitude, longitude, radius times 1000.
						// GetByDay.doInBackground reads them back in this order with casts to
						// Integer and Double.
						new GetByDay().execute(dayId,
								location.getLatitude(),
								location.getLongitude(),
								currentDistance*1000);
					} else {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UImessage.showToast(R.string.maps_get_location_error, getActivity());
								hideLoading(MapState.SEARCH);
							}
						});
					}
				}
			};
			MyLocation myLocation = new MyLocation();
			if (myLocation.getLocation(getActivity(), locationResult)) {
				showLoading();
			} else {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				};
				DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				};
				AlertDialog alertDialog = UImessage.getAlertDialog(getActivity(),
						R.string.empty,
						R.string.gps_off_alert,
						R.string.settings,
						positiveListener,
						R.string.btn_cancel,
						negativeListener);
				alertDialog.show();
			}
		}
	};

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment MapsFragment.
	 */
	public static MapsFragment newInstance() {
		MapsFragment fragment = new MapsFragment();
		return fragment;
	}

	/**
	 * markerList is created here so it exists before any view or map callback reads it.
	 */
	public MapsFragment() {
		// Required empty public constructor
		markerList = new HashMap<>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded once per fragment creation, through the activity attached before onCreate runs.
		favouriteMarkets = AppUtilities.getFavouriteMarkets(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view =  inflater.inflate(R.layout.fragment_maps, container, false);
		// The search and detail panels start hidden; the hideLoading call in onMapReady later
		// reveals the map panel.
		loadingLayout = (RelativeLayout) view.findViewById(R.id.maps_loading);
		searchLayout = (RelativeLayout) view.findViewById(R.id.maps_search);
		detailLayout = (ScrollView) view.findViewById(R.id.maps_detail);

		searchLayout.setVisibility(View.GONE);
		detailLayout.setVisibility(View.GONE);

		// The radius starts at 1, the lowest value the code allows, and the label is formatted
		// with the same value.
		currentDistance = 1;
		distanceText = (TextView) view.findViewById(R.id.maps_around_me_distance_text);
		distanceText.setText(String.format(getString(R.string.maps_distance_text_format), currentDistance));
		SeekBar distanceSeek = (SeekBar) view.findViewById(R.id.maps_around_me_distance_seek);
		distanceSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 maps to 1, so the radius runs from 1 to the seek bar maximum.
				// Progress 0 and progress 1 both show 1 on the label.
				currentDistance = progress;
				if (currentDistance.equals(0)) {
					currentDistance = 1;
				}
				distanceText.setText(String.format(getString(R.string.maps_distance_text_format), currentDistance));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		BootstrapButton btn = (BootstrapButton) view.findViewById(R.id.search_address_btn);
		// Searches the typed address through searchAddressListener.
		btn.setOnClickListener(searchAddressListener);

		btn = (BootstrapButton) view.findViewById(R.id.btn_detail_navigate_to);
		btn.setOnClickListener(navigateToListener);

		progressSearchAddress = (ProgressBar) view.findViewById(R.id.progress_search_address);
		listViewSearchAddress = (ListView) view.findViewById(R.id.listView_search_address);
		listViewSearchAddress.setVisibility(View.GONE);
		progressSearchAddress.setVisibility(View.GONE);
		// Tapping a suggestion searches its display text, which GeocodeAddress geocodes again from
		// scratch.
		listViewSearchAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String)parent.getItemAtPosition(position);
				runSearchAddress(item);
			}
		});

		// Calcolare adeguatamente le dimensioni di questi elementi
		// Measured across the screen now: the detail is hidden and not laid out yet.
		detailLayout.measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.UNSPECIFIED);
		// The address value gets the detail width minus the wider of the two title labels minus 10
		// px, so with a measured width of 1080 and a widest title of 300 it becomes 770 and fills
		// the rest of the row.
		TextView tempTxt = (TextView) view.findViewById(R.id.detail_title_banchi);
		int width = tempTxt.getMeasuredWidth();
		tempTxt = (TextView) view.findViewById(R.id.detail_title_indirizzo);
		if (tempTxt.getMeasuredWidth() > width) {
			width = tempTxt.getMeasuredWidth();
		}
		tempTxt = (TextView) view.findViewById(R.id.detail_indirizzo);
		tempTxt.setWidth(detailLayout.getMeasuredWidth()-width-10);

		// Impostazione filtri
		List<SpinnerDayData> list = new ArrayList<>();
		// Ids 1 to 7 run Monday to Sunday, matching the formula in searchByDayListener; id 8 is
		// the not-specified entry.
		list.add(new SpinnerDayData(1, getString(R.string.day_monday)));
		list.add(new SpinnerDayData(2, getString(R.string.day_tuesday)));
		list.add(new SpinnerDayData(3, getString(R.string.day_wednesday)));
		list.add(new SpinnerDayData(4, getString(R.string.day_thursday)));
		list.add(new SpinnerDayData(5, getString(R.string.day_friday)));
		list.add(new SpinnerDayData(6, getString(R.string.day_saturday)));
		list.add(new SpinnerDayData(7, getString(R.string.day_sunday)));
		list.add(new SpinnerDayData(8, getString(R.string.day_not_specified)));

		// ArrayAdapter shows each item through toString, which SpinnerDayData returns as the day
		// label.
		ArrayAdapter<SpinnerDayData> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterSpinnerDay = (Spinner) view.findViewById(R.id.filter_spinner_day);
		filterSpinnerDay.setAdapter(dataAdapter);
		// Disabled at start; the radio listener below enables it only while the choose-day option
		// is checked.
		filterSpinnerDay.setEnabled(false);

		radioGroupDay = (RadioGroup) view.findViewById(R.id.filter_radio_group_day);
		radioGroupDay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.filter_radio_today:
						filterSpinnerDay.setEnabled(false);
						break;
					case R.id.filter_radio_choose_day:
						filterSpinnerDay.setEnabled(true);
						break;
				}
			}
		});

		// The chooser holds the three search buttons, and the container holds whichever address or
		// day form openFilterPopup shows.
		layoutFilterChooser = (RelativeLayout) view.findViewById(R.id.layout_filter_chooser);
		layoutFilterContainer = (RelativeLayout) view.findViewById(R.id.layout_filter_container);
		layoutAddress = (RelativeLayout) view.findViewById(R.id.layout_search_address);
		layoutDay = (RelativeLayout) view.findViewById(R.id.layout_search_day);

		btn = (BootstrapButton) view.findViewById(R.id.btn_open_around_me);
		// Around-me starts a search at once, with no form to fill in.
		btn.setOnClickListener(aroundMeListener);
		btn = (BootstrapButton) view.findViewById(R.id.btn_open_address);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFilterPopup(SearchType.ADDRESS);
			}
		});
		btn = (BootstrapButton) view.findViewById(R.id.btn_open_day);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFilterPopup(SearchType.DAY);
			}
		});

		BootstrapButton closeBtn = (BootstrapButton) view.findViewById(R.id.btn_filter_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtilities.hideSoftKeyboard(getActivity());
				closeFilterPopup();
			}
		});
		btn = (BootstrapButton) view.findViewById(R.id.btn_filter_day);
		btn.setOnClickListener(searchByDayListener);

		// Starts in MAP, because showLoading and the options menu branch on a set state.
		mMapState = MapState.MAP;
		return view;
	}

	/**
	 * Hides both forms, then shows the requested one inside the filter container and hides the
	 * chooser. A SearchType other than ADDRESS or DAY leaves both forms hidden and the container
	 * and chooser unchanged.
	 */
	private void openFilterPopup(final SearchType searchType) {
		layoutAddress.setVisibility(View.GONE);
		layoutDay.setVisibility(View.GONE);
		View view = null;
		switch (searchType) {
			case ADDRESS:
				view = layoutAddress;
				break;
			case DAY:
				view = layoutDay;
				break;
		}

		if (view != null) {
			view.setVisibility(View.VISIBLE);
			layoutFilterContainer.setVisibility(View.VISIBLE);
			layoutFilterChooser.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the container and brings back the chooser; the day form is hidden along with its
	 * container even though only the address form is reset here.
	 */
	private void closeFilterPopup() {
		layoutFilterContainer.setVisibility(View.GONE);
		layoutAddress.setVisibility(View.GONE);
		layoutFilterChooser.setVisibility(View.VISIBLE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Adds or reuses the map fragment now that the view holding R.id.fragment_map exists.
		addMapsFragment();

		// Verifico se il GPS del dispositivo è attivo
		LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
		// Only the GPS provider is checked; when it is off, a dialog offers the location settings.
		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			buildAlertMessageNoGps();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The map fragment belongs to the activity's fragment manager, not to this fragment, so it
		// is removed by hand when this view is destroyed. commitAllowingStateLoss lets the removal
		// run after state is saved, and an IllegalStateException is only logged.
		try {
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.remove(mMapFragment);
			fragmentTransaction.commitAllowingStateLoss();
		} catch(IllegalStateException ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host activity that does not implement the listener fails with a ClassCastException
			// carrying its name.
			mListener = (OnMapsFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnMainFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears items added by others so only this fragment's maps menu is shown.
		menu.clear();
		inflater.inflate(R.menu.maps, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem search = menu.findItem(R.id.maps_search_menu);
		MenuItem maps = menu.findItem(R.id.maps_maps_menu);

		// Exactly one of the two items is visible: search while on the map, map while on the
		// search or detail panel. Every supportInvalidateOptionsMenu call reruns this.
		switch (mMapState) {
			case MAP:
				maps.setVisible(false);
				search.setVisible(true);
				break;
			case DETAIL:
			case SEARCH:
				search.setVisible(false);
				maps.setVisible(true);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId())
		{

			// Menu items switch panels directly, with no loading layout.
			case R.id.maps_search_menu:
				showSearchPanel();
				break;
			case R.id.maps_maps_menu:
				showMapPanel();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnMapsFragmentInteractionListener {
		void OnRefreshTokenFailed();
	}

	/**
	 * Looks up the tagged map fragment first. Only a newly created one gets this fragment as its
	 * map callback and is committed into R.id.fragment_map.
	 */
	private void addMapsFragment() {
		mMapFragment = (NorleTixMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mMapFragment == null) {
			mMapFragment = NorleTixMapFragment.newInstance();
			mMapFragment.setMapCallback(this);
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.fragment_map, mMapFragment, MAP_FRAGMENT_TAG);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Centers the map on the user's region (or Italy) and sets up location tracking,
	 * markers and map listeners.
	 * <p>
	 * This should only be called once and when we are sure that {@link #mMap} is not null.
	 */
	private void setUpMap() {
		mMapState = MapState.MAP;
		MainActivity mainActivity = (MainActivity) getActivity();
		String temp;
		// For a logged-in user, the region's name comes from the local regions table using the
		// user's region id, and column 1 of the first row becomes the place to geocode.
		if (mainActivity.isLogged()) {
			DatabaseHelper db = DatabaseHelper.getInstance(getActivity().getApplicationContext());
			String selection = "regions_id = ?";
			String[] selectionArgs = {mainActivity.getUserObject().getRegion().toString()};
			Cursor c = db.select(
					Regions.getTableName(),
					Regions.getColumns(),
					selection,
					selectionArgs,
					null,
					null,
					null);
			// moveToNext is called once, so the user's region id must have a row in the table.
			c.moveToNext();
			temp = c.getString(1);
			c.close();
		} else {
			// Users who are not logged in get the whole country as the starting view.
			temp = "Italy";
		}
		final String address = temp;
		// Geocoding runs in the background with the geocoder library, and the camera move is
		// posted back to the UI thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Geocoder geocoder = new Geocoder(java.util.Locale.getDefault());
					final List<Address> addresses = geocoder.getFromLocationName(address);
					// The geocoded place moves the camera only if no location fix has arrived yet,
					// so a real fix always wins, and only if the name was found.
					if (currentLocation == null && !addresses.isEmpty()) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateMapToAddress(addresses.get(0));
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return null;
			}
		}.execute();

		// Enables the map's own location layer, which reports fixes to myLocationChangeListener,
		// registered next.
		mMap.setMyLocationEnabled(true);

		mMap.setOnMyLocationChangeListener(myLocationChangeListener);
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Info windows of markers missing from markerList, such as the searched-address or
				// long-press marker, open nothing.
				currentMarkerDetail = markerList.get(marker.getId());
				if (currentMarkerDetail != null) {
					showLoading();
					// GetDetail is handed this fragment. When OnEndOperation is called, it clears
					// this request and hides the loading layout.
					detailRequest = new GetDetail((MainActivity) getActivity(), getView(), MapsFragment.this);
					detailRequest.execute(currentMarkerDetail.getMercatoId());
				}
			}
		});
		mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng latLng) {
				// A long press searches within 5000 around the pressed point, whatever the seek
				// bar says, and marks that point with an azure marker titled with its coordinates.
				MarkerOptions options = new MarkerOptions().position(latLng).title(latLng.toString())
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));

				new GetByPosition(options).execute(latLng.latitude,
						latLng.longitude,
						5000);
			}
		});
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null here keeps the default info window frame and uses getInfoContents
				// for the inner view.
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				// The inner view shows only the marker title, in the info text of R.layout.marker.
				View v = getActivity().getLayoutInflater().inflate(R.layout.marker, null);
				TextView info = (TextView) v.findViewById(R.id.info);
				info.setText(marker.getTitle());
				return  v;
			}
		});
	}

	/**
	 * Fits the camera to the geocoded viewport, with no padding, only while no device position is
	 * known; setUpMap's geocoding task calls it.
	 */
	public void updateMapToAddress(Address foundAddress) {

		if (currentLocation == null) {
			Log.v(TAG, "southWest -> " + foundAddress.getViewPort().getSouthWest().getLatitude()
					+ " - " + foundAddress.getViewPort().getSouthWest().getLongitude());
			Log.v(TAG, "northEast -> " + foundAddress.getViewPort().getNorthEast().getLatitude()
					+ " - " + foundAddress.getViewPort().getNorthEast().getLongitude());

			LatLng addressSouthWest = new LatLng(foundAddress.getViewPort().getSouthWest().getLatitude(),
					foundAddress.getViewPort().getSouthWest().getLongitude());
			LatLng addressNorthEast = new LatLng(foundAddress.getViewPort().getNorthEast().getLatitude(),
					foundAddress.getViewPort().getNorthEast().getLongitude());

			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(addressSouthWest, addressNorthEast), 0);
			if (currentLocation == null) {
				mMap.animateCamera(cameraUpdate);
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Called back by the map fragment. setUpMap runs only with a non-null map, but the map
		// panel is revealed in either case.
		mMap = map;
		if (mMap != null) {
			setUpMap();
		}

		hideLoading(MapState.MAP);
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Hides the panel for the current mMapState and shows the loading layout. mMapState is not
	 * changed here; a later hideLoading picks the panel to reveal.
	 */
	private void showLoading() {
		View v = null;
		switch (mMapState) {
			case MAP:
				v = mMapFragment.getView();
				break;
			case DETAIL:
				v = detailLayout;
				break;
			case SEARCH:
				v = searchLayout;
				break;
		}
		v.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void OnEndOperation(MapState destination) {
		detailRequest = null;
		hideLoading(destination);
	}

	/**
	 * Stores the destination as mMapState, shows that panel, hides the loading layout, then
	 * refreshes the menu so its items match the new state. Only the destination panel is made
	 * visible; other panels keep their current visibility.
	 */
	private void hideLoading(MapState destination) {
		mMapState = destination;
		View view = null;
		switch (mMapState) {
			case MAP:
				view =  mMapFragment.getView();
				break;
			case DETAIL:
				view = detailLayout;
				break;
			case SEARCH:
				view = searchLayout;
				break;
		}
		loadingLayout.setVisibility(View.GONE);

		view.setVisibility(View.VISIBLE);

		getActivity().supportInvalidateOptionsMenu();
	}


	/**
	 * Hides the map if it is visible, otherwise the detail panel, then shows the search panel.
	 */
	private void showSearchPanel() {
		mMapState = MapState.SEARCH;
		View v;
		if (mMapFragment.getView().getVisibility() == View.VISIBLE)
		{
			v = mMapFragment.getView();
		} else {
			v = detailLayout;
		}
		v.setVisibility(View.GONE);
		searchLayout.setVisibility(View.VISIBLE);

		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Counterpart of showSearchPanel: hides the search panel if it is visible, otherwise the
	 * detail panel, then shows the map.
	 */
	private void showMapPanel() {
		mMapState = MapState.MAP;
		View v;
		if (searchLayout.getVisibility() == View.VISIBLE) {
			v = searchLayout;
		} else {
			v = detailLayout;
		}
		v.setVisibility(View.GONE);
		mMapFragment.getView().setVisibility(View.VISIBLE);

		getActivity().supportInvalidateOptionsMenu();
	}

	private View.OnClickListener searchAddressListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The text box is looked up from the current view on each click.
			TextView txt = (TextView) getView().findViewById(R.id.edit_search_address);
			String address = txt.getText().toString();

			runSearchAddress(address);
		}
	};

	/**
	 * Hides the suggestions list and shows the progress bar until GeocodeAddress.onPostExecute
	 * updates them.
	 */
	private void runSearchAddress(String address) {
		AppUtilities.hideSoftKeyboard(getActivity());

		listViewSearchAddress.setVisibility(View.GONE);
		progressSearchAddress.setVisibility(View.VISIBLE);

		new GeocodeAddress().execute(address);
	}

	/**
	 * Parses a market search reply and redraws the map. On success it clears all markers and
	 * markerList, adds one marker per market and fits the camera to the search centre plus every
	 * market with 100 px padding. An empty result keeps the map cleared, shows a toast and ends on
	 * the search panel. Any other status is thrown as WebServiceResponseException and, like a JSON
	 * error, ends in a toast. The finally block then reveals the panel for state, which is still
	 * MAP on any error.
	 */
	private void processMarketsResponse(String jsonString, MarkerOptions addressSearched, Double latitude, Double longitude) {

		MapState state = MapState.MAP;
		try {
			JSONParser parser = new JSONParser(jsonString);

			if (parser.getStatusCode().equals(WebServiceResponseConstant.INT_SUCCESS)) {
				mMap.clear();
				markerList.clear();

				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				JSONArray result = parser.getSetAsArray();
				if (result.length() == 0) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UImessage.showToast(R.string.no_markets_found, getActivity());
						}
					});
					state = MapState.SEARCH;
				} else {
					// The search centre is in the bounds, so a single market is framed together
					// with the centre instead of at a zero-size box.
					LatLng point = new LatLng(latitude, longitude);
					builder.include(point);
					for (int i = 0; i < result.length(); i++) {
						JSONObject object = result.getJSONObject(i);

						Double aLatitude = object.getDouble("latitude");
						Double aLongitude = object.getDouble("longitude");
						String localita = object.getString("localita");
						// An empty, null or literal "null" localita falls back to the comune field
						// for the marker title.
						if (localita == null || localita.equals("") || localita.equals("null")) {
							localita = object.getString("comune");
						}

						point = new LatLng(aLatitude, aLongitude);
						builder.include(point);

                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_mercato);
                        // tipologiaId 2 gets the other icon; every other type keeps the default
                        // market icon.
                        if (object.getInt("tipologiaId")==2) {
                            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_natale);
                        }


						Marker marker = mMap.addMarker(new MarkerOptions().position(point).title(localita)
                                .icon(bitmapDescriptor));
						// Keyed by marker id, which the info window click uses to find the market
						// id for GetDetail.
						markerList.put(marker.getId(), new MarkerObject(object.getInt("mercatoId"), marker));

					}
					// The searched-address marker is added after the clearing, but it is left out
					// of markerList.
					if (addressSearched != null) {
						mMap.addMarker(addressSearched);
					}

					int padding = 100; // offset from edges of the map in pixels
					LatLngBounds bounds = builder.build();
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
					state = MapState.MAP;
				}

			} else {
				throw new WebServiceResponseException(parser);
			}
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage(), ex);
			UImessage.showToast(R.string.markets_generic_error, getActivity());
			return;
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			UImessage.showToast(R.string.markets_generic_error, getActivity());
			return;
		} finally {
			hideLoading(state);
		}
	}

	/**
	 * Propagates the back press to the inner views according to the current state.
	 *
	 * @return true if the back press has been handled by this fragment
	 */
	public boolean onBackPressed() {
		// In MAP state back is not handled, so the activity gets it. In DETAIL a pending detail
		// load is cancelled and the map shown, otherwise the shown detail gives way to the map. In
		// SEARCH the map is shown.
		boolean avoidBackPress = true;

		switch (mMapState)
		{
			default:
				avoidBackPress = false;
				break;
			case DETAIL:
				if (detailRequest!=null) {
					detailRequest.cancel(true);
					hideLoading(MapState.MAP);
				} else {
					showMapPanel();
				}
				break;
			case SEARCH:
				showMapPanel();
				break;
		}

		return avoidBackPress;
	}

	/**
	 * Pairs a market id from the server with the marker drawn for it.
	 */
	private class MarkerObject {
		Integer mercatoId;
		Marker marker;

		public MarkerObject(Integer mercatoId, Marker marker) {
			setMercatoId(mercatoId);
			setMarker(marker);
		}

		public Integer getMercatoId() {
			return mercatoId;
		}

		public void setMercatoId(Integer mercatoId) {
			this.mercatoId = mercatoId;
		}

		public Marker getMarker() {
			return marker;
		}

		public void setMarker(Marker marker) {
			this.marker = marker;
		}
	}

	/**
	 * Geocodes typed text with the platform geocoder, asking for up to _GEOCODE_MAX_RESULT
	 * matches. Several matches fill the suggestions list, while exactly one starts GetByPosition
	 * at that point with a user marker titled with the typed text. Any failure posts an error
	 * toast.
	 */
	private class GeocodeAddress extends AsyncTask<String, Void, String> {
		private boolean showList = false;

		@Override
		protected String doInBackground(String... params) {
			try {
				android.location.Geocoder geocoder = new android.location.Geocoder(getActivity(), Locale.getDefault());
				List<android.location.Address> addresses = geocoder.getFromLocationName(params[0], _GEOCODE_MAX_RESULT);
				// With zero matches, get(0) in the else branch throws, and the catch shows the
				// search-address error toast.
				if (addresses.size()>1) {
					showList = true;

					// Recupero l'indirizzo da mostrare
					ArrayList<String> arrayList = new ArrayList<>();
					for (android.location.Address address : addresses) {
						String temp = address.getFeatureName();
						// A feature "Via Roma 1" with postal code "00100" and no locality reads
						// "Via Roma 1, 00100 " with a trailing space; with neither field, the
						// entry is only the feature name.
						if (address.getPostalCode() != null || address.getLocality() != null) {
							temp = temp + ", ";
							if (address.getPostalCode() != null) {
								temp = temp + address.getPostalCode() + " ";
							}
							if (address.getLocality() != null) {
								temp = temp + address.getLocality() + " ";
							}
						}
						arrayList.add(temp);
					}

					// The adapter is built here but set on the list on the UI thread, since it
					// changes a view.
					final ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
							arrayList);

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listViewSearchAddress.setAdapter(adapter);
						}
					});
				} else {
					String address = params[0];
					LatLng position = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
					MarkerOptions options = new MarkerOptions().position(position).title(address)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_user));

					// Uses the current radius times 1000, like the around-me search.
					new GetByPosition(options).execute(addresses.get(0).getLatitude(),
							addresses.get(0).getLongitude(),
							currentDistance*1000);

				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UImessage.showToast(R.string.error_search_address, getActivity());
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			// The progress bar is hidden on every outcome; the list is shown only when several
			// matches filled it.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressSearchAddress.setVisibility(View.GONE);
					if (showList) {
						listViewSearchAddress.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Fetches markets within a distance of a point. The arguments are latitude and longitude as
	 * Double and distance as Integer, in that order; the optional MarkerOptions is drawn with the
	 * results.
	 */
	private class GetByPosition extends AsyncTask<Object, Void, String> {
		private Double latitude;
		private Double longitude;
		private Integer distance;
		private MarkerOptions addressSearched = null;
		// Set on the query repeated after a token refresh, which is not repeated again.
		private boolean retried;

		public GetByPosition() {
		}
		public GetByPosition(MarkerOptions options) {
			addressSearched = options;
		}

		@Override
		protected void onPreExecute() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoading();
				}
			});
		}

		@Override
		protected String doInBackground(Object... objects) {
			latitude = (Double) objects[0];
			longitude = (Double) objects[1];
			// Kept in fields so onPostExecute can pass the centre to processMarketsResponse and a
			// retry can reuse all three.
			distance = (Integer) objects[2];

			String jsonString = null;
			try {
				jsonString = MarketsApi.getByPosition(getActivity(),
						latitude,
						longitude,
						distance);
			} catch (JSONException e) {
				// A JSONException is logged, and null is passed on to onPostExecute.
				Log.e(TAG, e.getMessage(), e);
			}

			return jsonString;
		}

		@Override
		protected void onPostExecute(String jsonString) {
			try {
                JSONParser parser = new JSONParser(jsonString);
                // On an unauthorized status the token is refreshed and the same query is run again
                // with the same latitude, longitude and distance. The retry uses the no-argument
                // constructor, so the searched-address marker is not redrawn. A LoginException
                // from the refresh goes to refreshTokenError; any other failure is only logged.
                // The repeated query is not repeated again.
                if (parser.getStatusCode().equals(WebServiceResponseConstant.INT_UNAUTHORIZED) && !retried) {
                    // onPostExecute runs on the UI thread, so the token refresh is done in a
                    // separate background task.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                AppUtilities.refreshToken(getActivity());

                                GetByPosition retry = new GetByPosition();
                                retry.retried = true;
                                retry.execute(latitude,
                                        longitude,
                                        distance);
                            } catch (LoginException e) {
                                Log.e(TAG, e.getMessage(), e);
                                AppUtilities.refreshTokenError((MainActivity) getActivity());
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }

                            return null;
                        }
                    }.execute();
                } else {
                    // Every other reply, including an unauthorized reply to the retry, goes to
                    // processMarketsResponse, which treats any non-success status as an error.
                    processMarketsResponse(jsonString, addressSearched, latitude, longitude);
                }
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				// Any failure while reading the reply ends on the search panel with a generic
				// error toast.
				hideLoading(MapState.SEARCH);
				UImessage.showToast(R.string.markets_generic_error, getActivity());
			}
		}
	}

	/**
	 * Same flow as GetByPosition with a leading day id argument; results are drawn with no address
	 * marker.
	 */
	private class GetByDay extends AsyncTask<Object, Void, String> {
		private Integer day;
		private Double latitude;
		private Double longitude;
		private Integer distance;
		// Set on the query repeated after a token refresh, which is not repeated again.
		private boolean retried;

		@Override
		protected void onPreExecute() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoading();
				}
			});
		}

		@Override
		protected String doInBackground(Object... objects) {
			// Read in the order day, latitude, longitude, distance, matching the call in
			// searchByDayListener.
			day = (Integer) objects[0];
			latitude = (Double) objects[1];
			longitude = (Double) objects[2];
			distance = (Integer) objects[3];

			String jsonString = null;
			try {
				jsonString = MarketsApi.getByDay(getActivity(),
						day,
						latitude,
						longitude,
						distance);

			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			return jsonString;
		}

		@Override
		protected void onPostExecute(String jsonString) {
			try {
                JSONParser parser = new JSONParser(jsonString);
                // As in GetByPosition, an unauthorized reply refreshes the token and repeats the
                // same query once, with a LoginException sent to refreshTokenError.
                if (parser.getStatusCode().equals(WebServiceResponseConstant.INT_UNAUTHORIZED) && !retried) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                AppUtilities.refreshToken(getActivity());

                                GetByDay retry = new GetByDay();
                                retry.retried = true;
                                retry.execute(day,
                                        latitude,
                                        longitude,
                                        distance);
                            } catch (LoginException e) {
                                Log.e(TAG, e.getMessage(), e);
                                AppUtilities.refreshTokenError((MainActivity) getActivity());
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }

                            return null;
                        }
                    }.execute();
                } else {
                    // No address marker for day searches; the fix is only used as the search
                    // centre.
                    processMarketsResponse(jsonString, null, latitude, longitude);
                }
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				hideLoading(MapState.SEARCH);
				UImessage.showToast(R.string.markets_generic_error, getActivity());
			}
		}
	}

	/**
	 * Builds a directions URL from the device position to the detail market's marker, for example
	 * saddr=45.1,9.2&daddr=45.3,9.4, and opens it with ACTION_VIEW. Both currentLocation and
	 * currentMarkerDetail must be set before this runs.
	 */
	private void navigateTo() {
		Log.d(TAG, "latitude -> " + currentLocation.getLatitude());
		Log.d(TAG, "longitude -> " + currentLocation.getLongitude());

		String sourcePosition = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
		String destPosition = currentMarkerDetail.getMarker().getPosition().latitude + "," + currentMarkerDetail.getMarker().getPosition().longitude;

		String url = "http://maps.google.com/maps?saddr="+sourcePosition+"&daddr="+destPosition;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * A dialog that back presses and outside taps cannot dismiss, asking whether to open location
	 * settings: Yes opens them, No closes the dialog.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.gps_off_alert)
				.setCancelable(false)
				.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						startActivity(new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
					}
				})
				.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Spinner entry pairing the weekday id sent to the server with the label shown; toString
	 * supplies that label to the ArrayAdapter.
	 */
	private class SpinnerDayData {
		private Integer dayId;
		private String dayText;

		private SpinnerDayData(Integer dayId, String dayText) {
			this.dayId = dayId;
			this.dayText = dayText;
		}

		public Integer getDayId() {
			return dayId;
		}

		public void setDayId(Integer dayId) {
			this.dayId = dayId;
		}

		public String getDayText() {
			return dayText;
		}

		public void setDayText(String dayText) {
			this.dayText = dayText;
		}

		@Override
		public String toString() {
			return dayText;
		}
	}
}
