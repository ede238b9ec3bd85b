/*
 * Runs the sign-in screen: a ViewFlipper switches between a login form and a registration form,
 * and two overlay panels handle one-time-code checks and password resets. Each submit button reads
 * and checks its fields, shows a progress overlay and starts an AsyncTask that calls UserApi in
 * the background. The task's onPostExecute then reads the JSON status code to choose a toast, a
 * dialog or a listener callback, and always hides the overlay at the end. mLoginState records
 * which overlay panel is open and drives the options menu and back handling, while mAction records
 * which form was opened last. The region spinner is filled from the local database, rebuilt on a
 * broadcast while the fragment is resumed, and preselected from the device location.
 */
package com.norletix.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cesarferreira.androidbootstrap.BootstrapButton;
import com.cesarferreira.androidbootstrap.BootstrapEditText;
import com.norletix.api.UserApi;
import com.norletix.database.DatabaseHelper;
import com.norletix.database.Regions;
import com.norletix.exception.EmailAlreadyRegisteredException;
import com.norletix.exception.UsernameAlreadyRegisteredException;
import com.norletix.exception.WebServiceResponseException;
import com.norletix.utils.AppUtilities;
import com.norletix.utils.NavDrawerCustomOperation;
import com.norletix.utils.UserObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.cyvemex.androidlibrary.json.JSONParser;
import org.cyvemex.androidlibrary.location.MyLocation;
import org.cyvemex.androidlibrary.ui.UImessage;
import org.cyvemex.androidlibrary.web.WebServiceResponseConstant;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

	/**
	 * Class.toString prefixes the name with "class ", so log lines are tagged with "class "
	 * followed by the fully qualified class name.
	 */
	private final static String TAG = LoginFragment.class.toString();

	private static final String ARG_SECTION_NUMBER = "ARG_SECTION_NUMBER";
	private Integer mSectionNumber;

	/**
	 * Assigned in onAttach and cleared in onDetach; the login and registration tasks hand the
	 * signed-in user to it through OnLoginPerformed.
	 */
	private OnLoginFragmentInteractionListener mListener;
	/**
	 * DEFAULT means no overlay panel is open; only the show and hide panel methods change it, and
	 * menu building and back handling read it.
	 */
	private LoginState mLoginState = LoginState.DEFAULT;
	
	/**
	 * Registered in onResume and unregistered in onPause, so the region list is rebuilt only while
	 * the fragment is in the foreground.
	 */
	private UpdateRegionsBroadcastReceiver receiver = new UpdateRegionsBroadcastReceiver();
	private IntentFilter filter = new IntentFilter(
			"com.norletix.app.UPDATE_REGIONS");
	
	private Spinner spinnerRegions;

	/**
	 * Holds the login and registration forms; openRegisterFrame moves forward with showNext and
	 * openLoginFrame moves back with showPrevious.
	 */
	private ViewFlipper viewFlipper;
	/**
	 * The form opened last; onPrepareOptionsMenu uses it to show the menu link to the other form.
	 */
	private LoginAction mAction;
	/**
	 * X position saved on ACTION_DOWN in onTouchEvent and compared with the position on ACTION_UP
	 * to find the swipe direction.
	 */
	private float lastX;

	/**
	 * Progress overlay, made visible just before each background request and hidden in every
	 * task's finally block.
	 */
	private RelativeLayout overlayLayout;
	private RelativeLayout checkOtpLayout;
	private RelativeLayout forgotPasswordLayout;

	private ScrollView loginLayout;
	private ScrollView registerLayout;
	
	/**
	 * Panel to open on the next resume, read from the fragment arguments; onResume sets it back to
	 * null so it opens only once.
	 */
	private NavDrawerCustomOperation mOperation = null;

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment LoginFragment.
	 */
	public static LoginFragment newInstance() {
		LoginFragment fragment = new LoginFragment();
		return fragment;
	}
	
	/**
	 * Stores the operation in the arguments under "OPERATION" so it survives fragment re-creation;
	 * onCreate reads it back with the same key.
	 */
	public static LoginFragment newInstance(NavDrawerCustomOperation operation) {
		LoginFragment fragment = new LoginFragment();
		Bundle args = new Bundle();
		args.putSerializable("OPERATION", operation);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Without setHasOptionsMenu the menu callbacks below would never be called for this
		// fragment.
		super.onActivityCreated(savedInstanceState);
		// state of the menu
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are absent when the no-argument factory was used, and mOperation then stays
		// null.
		if (getArguments() != null) {
			mOperation = (NavDrawerCustomOperation) getArguments().getSerializable("OPERATION");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Wires every button and link, then sets the first visibility state: login form shown,
		// registration form, both overlay panels and the progress overlay hidden.
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		this.viewFlipper = (ViewFlipper) view
				.findViewById(R.id.login_view_flipper);

		BootstrapButton btnLogin = (BootstrapButton) view
				.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(performLogin);

		BootstrapButton btnRegister = (BootstrapButton) view
				.findViewById(R.id.btn_register_register);
		btnRegister.setOnClickListener(performRegister);

		TextView txt = (TextView) view.findViewById(R.id.text_show_register);
		txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openRegisterFrame();
			}
		});

		txt = (TextView) view.findViewById(R.id.text_show_login);
		txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openLoginFrame();
			}
		});

		txt = (TextView) view.findViewById(R.id.text_forgot_password);
		txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showForgotPassword();
			}
		});

		txt = (TextView) view.findViewById(R.id.text_confirm_otp);
		txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCheckOtp();
			}
		});

		// Each form has its own forgot-password and confirm-code links, and both pairs open the
		// same shared panels.
		txt = (TextView) view.findViewById(R.id.text_forgot_password_login);
		txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showForgotPassword();
			}
		});

		txt = (TextView) view.findViewById(R.id.text_confirm_otp_login);
		txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCheckOtp();
			}
		});

		overlayLayout = (RelativeLayout) view
				.findViewById(R.id.loginOverLayout);
		overlayLayout.setVisibility(View.GONE);

		loginLayout = (ScrollView) view.findViewById(R.id.login_layout);
		registerLayout = (ScrollView) view.findViewById(R.id.register_layout);
		loginLayout.setVisibility(View.VISIBLE);
		registerLayout.setVisibility(View.GONE);

		checkOtpLayout = (RelativeLayout) view
				.findViewById(R.id.layout_check_otp);
		checkOtpLayout.setVisibility(View.GONE);

		forgotPasswordLayout = (RelativeLayout) view
				.findViewById(R.id.layout_forgot_password);
		forgotPasswordLayout.setVisibility(View.GONE);

		// Cancelling also clears the code field, so the panel starts empty the next time it opens.
		BootstrapButton btn = (BootstrapButton) view
				.findViewById(R.id.check_otp_cancel_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCheckOtp();
				// reset layout
				((TextView) getView().findViewById(R.id.check_otp_value))
						.setText("");
			}
		});

		btn = (BootstrapButton) view.findViewById(R.id.check_otp_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					AppUtilities.hideSoftKeyboard(getActivity());
					TextView txt = (TextView) getView().findViewById(
							R.id.check_otp_value);
					// parseInt throws on empty, non-numeric or out-of-range input (for example "",
					// "12a" or "99999999999"); the catch then shows the failure toast, and neither
					// the task nor the progress overlay starts.
					Integer otp = Integer.parseInt(txt.getText().toString());
					new CheckOtpOperation().execute(otp);
					// The overlay is shown after execute, but onPostExecute runs later on the UI
					// thread, so it is hidden only after this line has shown it.
					showProgressBar();
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					UImessage.showToast(getString(R.string.check_otp_failed), getActivity());
				}
			}
		});

		btn = (BootstrapButton) view
				.findViewById(R.id.forgot_password_cancel_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideForgotPassword();
				((BootstrapEditText) getView().findViewById(
						R.id.forgot_password_mail_value)).setText("");
				((BootstrapEditText) getView().findViewById(
						R.id.forgot_password_new_password_value)).setText("");
			}
		});

		// Email and new password are sent as typed, with no local checks; the server status
		// decides the outcome, and an exception here is only logged.
		btn = (BootstrapButton) view.findViewById(R.id.forgot_password_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					AppUtilities.hideSoftKeyboard(getActivity());
					BootstrapEditText txt = (BootstrapEditText) getView()
							.findViewById(R.id.forgot_password_mail_value);
					String email = txt.getText().toString();
					txt = (BootstrapEditText) getView().findViewById(
							R.id.forgot_password_new_password_value);
					String newPassword = txt.getText().toString();
					new ForgotPasswordOperation().execute(email, newPassword);
					showProgressBar();
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		});

		// The list holds only the terms checkbox; the loop below adds 10dp to its left padding.
		List<CheckBox> checks = new LinkedList<CheckBox>();
		CheckBox checkTerms = (CheckBox) view
				.findViewById(R.id.registerAcceptTerms);
		checks.add(checkTerms);
		TextView text_accept_terms = ((TextView) view
				.findViewById(R.id.text_accept_terms));
		text_accept_terms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = "http://www.app-vendor.example/sites/default/files/privacy.pdf";
				// Opens the terms document with an ACTION_VIEW intent, which the system hands to a
				// browser or viewer.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(url));
				startActivity(browserIntent);
			}
		});

		// set padding to single CheckBox element inside the list
		for (CheckBox checkBox : checks) {
			// 10dp + left_padding
			final float scale = getResources().getDisplayMetrics().density;
			// Converts 10dp to pixels and rounds to the nearest pixel: at density 2.0 it gives
			// (int) 20.5 = 20 px, and at density 1.5 it gives (int) 15.5 = 15 px.
			int dpAsPixels = (int) (10 * scale + 0.5f);
			checkBox.setPadding(checkTerms.getPaddingLeft() + dpAsPixels,
					checkBox.getPaddingTop(), checkBox.getPaddingRight(),
					checkBox.getPaddingBottom());
		}

		// populate spinner regions
		this.spinnerRegions = (Spinner) view.findViewById(R.id.spinnerRegions);
		// Position 0 is always the placeholder with id 0; the database rows follow, and
		// RegionsData.toString supplies the text each row shows.
		List<RegionsData> list = getRegionsAdapter();

		// Creating adapter for spinner
		ArrayAdapter<RegionsData> dataAdapter = new ArrayAdapter<RegionsData>(
				getActivity(), android.R.layout.simple_spinner_item, list);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spinnerRegions.setAdapter(dataAdapter);

		// Matches the login form being the visible one after inflation.
		mAction = LoginAction.LOGIN;

		// The callback may arrive after the fragment has lost its activity, so it returns early in
		// that case; the geocoding and spinner change run on the UI thread.
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
			@Override
			public void gotLocation(final Location location) {
				try {
					if(getActivity() == null){
						return;
					}
					Activity activity = getActivity();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (location != null) {
								Geocoder geocoder = new Geocoder(
										LoginFragment.this.getActivity(), Locale
												.getDefault());
								// Asks for at most one address and uses its administrative area as
								// the region name to look for.
								try {
									List<Address> addresses = geocoder
											.getFromLocation(location
													.getLatitude(), location
													.getLongitude(), 1);
									Log.v(TAG, addresses.get(0).getAdminArea());
									// Only replaces the placeholder selection, so a region the
									// user has already picked is never overridden by the location
									// lookup.
									if (spinnerRegions
											.getSelectedItemPosition() == 0) {
										for (int i = 0; i < spinnerRegions
												.getCount(); i++) {
											RegionsData item = (RegionsData) spinnerRegions
													.getItemAtPosition(i);
											// Exact, case-sensitive string match between the
											// stored description and the geocoder's area name; if
											// no row matches, the placeholder stays selected.
											if (item.getRegionsDescription()
													.equals(
															addresses.get(0)
																	.getAdminArea())) {
												spinnerRegions.setSelection(i);
												break;
											}
										}
									}
								} catch (IOException e) {
									Log.e(TAG, e.getMessage(), e);
								}
							} else {
								Log.e(TAG, "location is null");
							}
						}
					});
				} catch (Exception e) {
					// This catch covers only getting the activity and posting the runnable, not
					// the work done later inside it.
					Log.e(TAG, e.getMessage());
				}
			}
		};

		MyLocation myLocation = new MyLocation();
		myLocation.getLocation(getActivity(), locationResult);

		return view;
	}

	/**
	 * Fragment has no touch callback of its own, so this runs only when the host forwards motion
	 * events to it.
	 */
	public void onTouchEvent(MotionEvent event) {
		Log.d(TAG, "onTouchEvent LoginFragment");
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			float currentX = event.getX();

			// Handling sliding from left to right
			if (lastX < currentX) {
				// A rightward swipe (for example down at x=100, up at x=300) is ignored while
				// child 0 is shown; otherwise it plays the left-entry animations and calls
				// showNext.
				if (this.viewFlipper.getDisplayedChild() == 0)
					break;
				// Set the animation
				this.viewFlipper.setInAnimation(getActivity(),
						R.anim.in_from_left);
				this.viewFlipper.setOutAnimation(getActivity(),
						R.anim.out_to_right);
				this.viewFlipper.showNext();
			}

			// Handling sliding from right to left
			if (lastX > currentX) {
				// A leftward swipe calls showPrevious unless child 1 is shown; when the down and
				// up x values are equal, neither branch runs.
				if (this.viewFlipper.getDisplayedChild() != 1) {
					// Set the animation
					this.viewFlipper.setInAnimation(getActivity(),
							R.anim.in_from_right);
					this.viewFlipper.setOutAnimation(getActivity(),
							R.anim.out_to_left);
					this.viewFlipper.showPrevious();
				}
			}
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnLoginFragmentInteractionListener; if it does not,
			// the cast fails and the ClassCastException is rethrown with the activity's name in
			// the message.
			mListener = (OnLoginFragmentInteractionListener) activity;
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
	public void onPause() {
		super.onPause();
		// Must pair with the registerReceiver call in onResume, since unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(this.receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(this.receiver, this.filter);
		// Opens the panel asked for through newInstance(operation) once the views exist; clearing
		// the field stops it from opening again on later resumes.
		if(mOperation != null){
			switch (mOperation) {
			case FORGOT_PASSWORD:
				showForgotPassword();
				break;
			case CHECK_OTP:
				showCheckOtp();
				break;
			default:
				break;
			}
			mOperation = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only this fragment's items; the two form links are removed while
		// an overlay panel is open.
		menu.clear();
		inflater.inflate(R.menu.login, menu);
		// check if we are in a custom state
		if (this.mLoginState != LoginState.DEFAULT) {
			menu.removeItem(R.id.show_login);
			menu.removeItem(R.id.show_register);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuItem login;
		MenuItem register;
		// Runs only in DEFAULT state, where onCreateOptionsMenu kept both items, so findItem
		// returns them; each panel change invalidates the menu so these two methods run again.
		if (this.mLoginState == LoginState.DEFAULT) {
			// get menu item
			login = menu.findItem(R.id.show_login);
			register = menu.findItem(R.id.show_register);
			switch (this.mAction) {
			case LOGIN:
				// last action is login we show the register link
				login.setVisible(false);
				register.setVisible(true);
				break;
			case REGISTER:
				// last action is register we show the login link
				register.setVisible(false);
				login.setVisible(true);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		AppUtilities.hideSoftKeyboard(getActivity());
		// Switches to the chosen form, focuses its first field and returns true to consume the
		// selection; other items go to the superclass.
		switch (item.getItemId()) {
		case R.id.show_login:
			this.openLoginFrame();
			BootstrapEditText txtMail = (BootstrapEditText) this.getView()
					.findViewById(R.id.loginEditEmail);
			txtMail.requestFocus();
			break;
		case R.id.show_register:
			this.openRegisterFrame();
			BootstrapEditText txtName = (BootstrapEditText) this.getView()
					.findViewById(R.id.registerEditUsername);
			txtName.requestFocus();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public interface OnLoginFragmentInteractionListener {
		/**
		 * Only OnLoginPerformed is called from this fragment, after a successful login or
		 * registration.
		 */
		public void OnLoginPerformed(UserObject user);
		public void OnLogoutPerformed();
	}

	private enum LoginState {
		DEFAULT, CHECK_OTP, FORGOT_PASSWORD
	}

	private enum LoginAction {
		LOGIN, REGISTER
	}

	// -------------------------------------------------------------------
	// -- custom methods --
	// -------------------------------------------------------------------

	public void showCheckOtp() {
		// The two panels are never open at once: an open forgot-password panel is closed first,
		// then the menu is rebuilt for the new state.
		if (this.mLoginState == LoginState.FORGOT_PASSWORD) {
			this.hideForgotPassword();
		}
		this.mLoginState = LoginState.CHECK_OTP;
		this.checkOtpLayout.setVisibility(View.VISIBLE);
		getActivity().supportInvalidateOptionsMenu();
	}

	public void hideCheckOtp() {
		// Sets the state to DEFAULT without checking which panel was open.
		this.mLoginState = LoginState.DEFAULT;
		this.checkOtpLayout.setVisibility(View.GONE);
		getActivity().supportInvalidateOptionsMenu();
	}

	public void showForgotPassword() {
		// Mirror of showCheckOtp: closes the code panel first, then opens this one.
		if (this.mLoginState == LoginState.CHECK_OTP) {
			this.hideCheckOtp();
		}
		this.mLoginState = LoginState.FORGOT_PASSWORD;
		this.forgotPasswordLayout.setVisibility(View.VISIBLE);
		getActivity().supportInvalidateOptionsMenu();
	}

	public void hideForgotPassword() {
		this.mLoginState = LoginState.DEFAULT;
		this.forgotPasswordLayout.setVisibility(View.GONE);
		getActivity().supportInvalidateOptionsMenu();
	}

	public void verifyCloseOverlay() {
		// Closes whichever panel is open and does nothing in DEFAULT state.
		if (this.mLoginState != LoginState.DEFAULT) {
			switch (this.mLoginState) {
			case FORGOT_PASSWORD:
				this.hideForgotPassword();
				break;
			case CHECK_OTP:
				this.hideCheckOtp();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Not an Activity callback; the host is expected to call it and handles back itself when it
	 * returns false. It returns true when it closed an open panel.
	 */
	public boolean onBackPressed() {
		switch (this.mLoginState) {
		case FORGOT_PASSWORD:
			this.hideForgotPassword();
			return true;
		case CHECK_OTP:
			this.hideCheckOtp();
			return true;
		default:
			return false;
		}
	}

	private void showProgressBar() {
		this.overlayLayout.setVisibility(View.VISIBLE);
	}

	private void hideProgressBar() {
		this.overlayLayout.setVisibility(View.GONE);
	}

	/**
	 * Scrolls the registration form to its top before flipping, so it always opens on the first
	 * field; recording REGISTER and invalidating the menu swaps the menu link to login.
	 */
	private void openRegisterFrame() {
		Log.v(TAG, "openRegisterFrame");
		this.registerLayout.fullScroll(ScrollView.FOCUS_UP);

		// Set the animation
		this.viewFlipper.setInAnimation(getActivity(), R.anim.in_from_right);
		this.viewFlipper.setOutAnimation(getActivity(), R.anim.out_to_left);
		this.viewFlipper.showNext();

		// save the last action
		this.mAction = LoginAction.REGISTER;
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Flips back to the login form and records LOGIN so the menu offers the register link.
	 */
	private void openLoginFrame() {
		Log.v(TAG, "openLoginFrame");
		// Set the animation
		this.viewFlipper.setInAnimation(getActivity(), R.anim.in_from_left);
		this.viewFlipper.setOutAnimation(getActivity(), R.anim.out_to_right);
		this.viewFlipper.showPrevious();

		// save the last action
		this.mAction = LoginAction.LOGIN;
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Checks email before password and reports only the first empty field, marking it red and
	 * shaking it; remember-me is passed as the string "true" because the task takes only Strings.
	 */
	View.OnClickListener performLogin = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppUtilities.hideSoftKeyboard(getActivity());
			Log.v(TAG, "performLogin");
			BootstrapEditText txtMail = (BootstrapEditText) LoginFragment.this
					.getView().findViewById(R.id.loginEditEmail);
			String email = txtMail.getText().toString();
			BootstrapEditText txtPassword = (BootstrapEditText) LoginFragment.this
					.getView().findViewById(R.id.loginEditPassword);
			String password = txtPassword.getText().toString();
			if (email.isEmpty()) {
				txtMail.setDanger();
				AppUtilities.shake(getActivity(), txtMail);
				UImessage.showToast(R.string.alert_email_empty, getActivity());
			} else if (password.isEmpty()) {
				txtPassword.setDanger();
				AppUtilities.shake(getActivity(), txtPassword);
				UImessage.showToast(R.string.alert_password_empty, getActivity());
			} else {
				showProgressBar();
				// remember me is always enabled
				Boolean rememberMe = true;
				new LoginOperation().execute(email, password, rememberMe
						.toString());
			}
		}
	};

	/**
	 * Checks in this order: username, email, password, confirmation, matching passwords, region,
	 * terms; only the first failing check is reported. Telephone, address, city, province, country
	 * and zip code are sent without checks.
	 */
	View.OnClickListener performRegister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppUtilities.hideSoftKeyboard(getActivity());
			Log.v(TAG, "performRegister");

			BootstrapEditText txtUsername = (BootstrapEditText) LoginFragment.this
					.getView().findViewById(R.id.registerEditUsername);
			String username = txtUsername.getText().toString();

			BootstrapEditText txtMail = (BootstrapEditText) LoginFragment.this
					.getView().findViewById(R.id.registerEditEmail);
			String email = txtMail.getText().toString();

			BootstrapEditText txtPassword = (BootstrapEditText) LoginFragment.this
					.getView().findViewById(R.id.registerEditPassword);
			String password = txtPassword.getText().toString();

			BootstrapEditText txtConfirmPassword = (BootstrapEditText) LoginFragment.this
					.getView().findViewById(R.id.registerEditConfirmPassword);
			String confirmPassword = txtConfirmPassword.getText().toString();

			if (username.isEmpty()) {
				txtUsername.setDanger();
				AppUtilities.shake(getActivity(), txtUsername);
				UImessage.showToast(R.string.alert_username_empty,
						getActivity());
			} else if (email.isEmpty()) {
				txtMail.setDanger();
				AppUtilities.shake(getActivity(), txtMail);
				UImessage.showToast(R.string.alert_email_empty, getActivity());
			} else if (password.isEmpty()) {
				txtPassword.setDanger();
				AppUtilities.shake(getActivity(), txtPassword);
				UImessage.showToast(R.string.alert_password_empty,
						getActivity());
			} else if (confirmPassword.isEmpty()) {
				txtConfirmPassword.setDanger();
				AppUtilities.shake(getActivity(), txtConfirmPassword);
				UImessage.showToast(R.string.alert_confirm_password_empty,
						getActivity());
			} else if (!password.equals(confirmPassword)) {
				AppUtilities.shake(getActivity(), txtPassword);
				AppUtilities.shake(getActivity(), txtConfirmPassword);
				UImessage.showToast(getString(R.string.registration_error_password),
						getActivity());
			} else {
				// These optional fields are read only after the required checks pass.
				EditText txt;
				txt = (EditText) LoginFragment.this.getView().findViewById(
						R.id.registerEditTelephoneNumber);
				String telephoneNumber = txt.getText().toString();
				txt = (EditText) LoginFragment.this.getView().findViewById(
						R.id.registerEditAddress);
				String address = txt.getText().toString();
				txt = (EditText) LoginFragment.this.getView().findViewById(
						R.id.registerEditCity);
				String city = txt.getText().toString();
				txt = (EditText) LoginFragment.this.getView().findViewById(
						R.id.registerEditProvince);
				String province = txt.getText().toString();
				txt = (EditText) LoginFragment.this.getView().findViewById(
						R.id.registerEditCountry);
				String country = txt.getText().toString();
				txt = (EditText) LoginFragment.this.getView().findViewById(
						R.id.registerEditZipCode);
				String zipCode = txt.getText().toString();
				// get selected region
				Integer region = ((RegionsData) spinnerRegions
						.getSelectedItem()).getRegionsId();
				// Id 0 belongs to the "select a region" placeholder, so a registration cannot go
				// ahead while it is still selected.
				if (region == 0) {
					DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					};
					UImessage.showAlertDialog(getActivity(),
							getString(R.string.registration_error_region_title), getString(R.string.registration_error_region),
							getString(R.string.btn_ok), positiveListener, null, null);
				} else {
					CheckBox checkTermsAndCondition = (CheckBox) getView()
							.findViewById(R.id.registerAcceptTerms);
					if (!checkTermsAndCondition.isChecked()) {
						DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						};
						UImessage.showAlertDialog(getActivity(),
								getString(R.string.registration_error_tec_title), getString(R.string.registration_error_tec),
								getString(R.string.btn_ok), positiveListener, null, null);
					} else {
						// The eleven arguments must keep this order, because RegisterOperation
						// reads them back by index and casts each one; the mixed types are why
						// that task takes Object parameters.
						Boolean rememberMe = true;
						showProgressBar();
						new RegisterOperation().execute(username, email,
								password, telephoneNumber, address, city,
								province, country, zipCode, rememberMe, region);
					}
				}
			}
		}
	};

	/**
	 * The email, password and remember-me flag are kept in fields so onPostExecute can build the
	 * UserObject, since they are not read from the login response.
	 */
	private class LoginOperation extends AsyncTask<String, Void, String> {
		private String email;
		private String password;
		private Boolean rememberMe;

		/**
		 * Any exception, including a missing parameter, is logged and leaves the response null.
		 */
		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				email = params[0];
				password = params[1];
				rememberMe = Boolean.valueOf(params[2]);
				response = UserApi.loginUser(getActivity(), email, password);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
			return response;
		}

		/**
		 * Each status ends in exactly one outcome, and the finally block hides the progress
		 * overlay on every path, thrown exceptions included.
		 */
		@Override
		protected void onPostExecute(String s) {
			try {
				JSONParser parser = new JSONParser(s);
				Integer statusCode = parser.getStatusCode();
				// On success the token is saved first, then a user is built from the response
				// fields; a missing key makes JSONObject.getString or getInt throw, and the inner
				// catch shows the login error.
				if (statusCode.equals(WebServiceResponseConstant.INT_SUCCESS)) {
					try {
						JSONObject object = parser.getSetAsObject();
						AppUtilities.saveToken(getActivity(),
								object.getString("token"));
						UserObject user = new UserObject(object.getInt("userId"),
								email, password, object.getString("username"),
								object.getString("telephonNumber"),
								object.getString("address"),
								object.getString("city"),
								object.getString("province"),
								object.getString("country"),
								object.getString("zipCode"),
								object.getInt("region"),
								rememberMe);
						// The listener is told before the preferences are saved, so if it throws,
						// the preferences are not written and the inner catch shows the login
						// error.
						mListener.OnLoginPerformed(user);
						AppUtilities.saveUserPreferences(getActivity(), user);
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
						UImessage.showToast(getString(R.string.login_error), getActivity());
					}
				} else if (statusCode
						.equals(WebServiceResponseConstant.INT_LOGIN_FAILED)) {
					UImessage.showToast(getString(R.string.login_failed), getActivity());
				} else if (statusCode
						.equals(WebServiceResponseConstant.INT_LOGIN_OTP)) {
					// The server reports that a code is still needed; OK opens the code panel and
					// Cancel only closes the dialog.
					DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showCheckOtp();
						}
					};
					DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					};
					UImessage.showAlertDialog(getActivity(),
							R.string.login_otp_title, R.string.login_otp,
							R.string.btn_ok, positiveListener, R.string.btn_cancel,
							cancelListener);
				} else {
					// Any other status becomes an exception that the outer catch turns into the
					// generic login error toast.
					throw new WebServiceResponseException(parser);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				UImessage.showToast(getString(R.string.login_error), getActivity());
			} finally {
				// Runs after success, failure and exceptions alike, so the overlay never stays
				// visible.
				hideProgressBar();
			}
		}
	}

	/**
	 * Keeps every field the user entered, because on success the user object is built from these
	 * local values plus the userId the server returns.
	 */
	private class RegisterOperation extends AsyncTask<Object, Void, String> {
		private String username;
		private String email;
		private String password;
		private String telephoneNumber;
		private String address;
		private String city;
		private String province;
		private String country;
		private String zipCode;
		private Boolean rememberMe;
		private Integer region;

		@Override
		protected String doInBackground(Object... params) {
			String response = null;
			try {
				username = (String) params[0];
				email = (String) params[1];
				password = (String) params[2];
				telephoneNumber = (String) params[3];
				address = (String) params[4];
				city = (String) params[5];
				province = (String) params[6];
				country = (String) params[7];
				zipCode = (String) params[8];
				rememberMe = (Boolean) params[9];
				region = (Integer) params[10];
				// Sends the app's versionName as the free-version value and an empty pro-version
				// value; a wrong cast in the lines above throws, is logged, and leaves the
				// response null.
				PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				String appVersionFree = pInfo.versionName;
				String appVersionPro = "";
				response = UserApi.registerUser(getActivity(), username, email,
						password, telephoneNumber, address, city, province,
						country, zipCode, region, appVersionFree, appVersionPro);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
			return response;
		}

		/**
		 * On success the token is saved and the listener is told, as in login; the two
		 * duplicate-account statuses become their own exception types so each gets its own
		 * message.
		 */
		@Override
		protected void onPostExecute(String s) {
			try {
				JSONParser parser = new JSONParser(s);
				Integer statusCode = parser.getStatusCode();
				if (statusCode.equals(WebServiceResponseConstant.INT_SUCCESS)) {
					try {
						JSONObject object = parser.getSetAsObject();
						AppUtilities.saveToken(getActivity(),
								object.getString("token"));
						UserObject user = new UserObject(object.getInt("userId"),
								email, password, username, telephoneNumber,
								address, city, province, country, zipCode,
								region, rememberMe);
						mListener.OnLoginPerformed(user);
						AppUtilities.saveUserPreferences(getActivity(), user);
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
						UImessage.showToast(getString(R.string.registration_error_generic), getActivity());
					}
				} else if (statusCode
						.equals(WebServiceResponseConstant.INT_EMAIL_EXISTS)) {
					// These specific exceptions are caught below before the general Exception
					// catch, which Java requires when they are Exception subclasses.
					throw new EmailAlreadyRegisteredException(parser.getErrorMsg());
				} else if (statusCode
						.equals(WebServiceResponseConstant.INT_USERNAME_EXISTS)) {
					throw new UsernameAlreadyRegisteredException(parser.getErrorMsg());
				} else {
					throw new WebServiceResponseException(parser);
				}
			} catch (EmailAlreadyRegisteredException ex) {
				// Duplicate email and duplicate username are logged without a stack trace and
				// given their own toasts; every other failure shows the generic registration
				// error.
				Log.e(TAG, ex.getMessage());
				UImessage.showToast(R.string.registration_error_email_exists, getActivity());
			} catch (UsernameAlreadyRegisteredException ex) {
				Log.e(TAG, ex.getMessage());
				UImessage.showToast(R.string.registration_error_username_exists, getActivity());
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				UImessage.showToast(R.string.registration_error_generic, getActivity());
			} finally {
				hideProgressBar();
			}
		}
	}

	/**
	 * On success it shows a toast and closes the code panel; on a failed check the panel stays
	 * open so the user can enter the code again.
	 */
	private class CheckOtpOperation extends AsyncTask<Integer, Void, String> {
		@Override
		protected String doInBackground(Integer... params) {
			String response = null;
			try {
				Integer otp = params[0];
				response = UserApi.checkOtp(getActivity(), otp);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String s) {
			try {
				JSONParser parser = new JSONParser(s);
				Integer statusCode = parser.getStatusCode();
				if (statusCode.equals(WebServiceResponseConstant.INT_SUCCESS)) {
					UImessage.showToast(getString(R.string.check_otp_success),
							getActivity());
					hideCheckOtp();
				} else if (statusCode
						.equals(WebServiceResponseConstant.INT_CHECK_OTP_FAIL)) {
					// A wrong code leaves the panel and the entered value in place.
					UImessage.showToast(getString(R.string.check_otp_failed),
							getActivity());
				} else {
					throw new WebServiceResponseException(parser);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				UImessage.showToast(getString(R.string.login_operation_error),
						getActivity());
			} finally {
				hideProgressBar();
			}
		}
	}

	/**
	 * On success it shows a toast and closes the panel; when the server reports no such user, only
	 * a toast is shown and the panel stays open for correction.
	 */
	private class ForgotPasswordOperation extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				String email = params[0];
				String newPassword = params[1];
				response = UserApi.forgotPassword(getActivity(), email,
						newPassword);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String s) {
			try {
				JSONParser parser = new JSONParser(s);
				Integer statusCode = parser.getStatusCode();
				if (statusCode.equals(WebServiceResponseConstant.INT_SUCCESS)) {
					UImessage.showToast(getString(R.string.forgot_password_success),
							getActivity());
					hideForgotPassword();
				} else if (statusCode
						.equals(WebServiceResponseConstant.INT_USERNAME_NOT_EXISTS)) {
					UImessage.showToast(getString(R.string.forgot_password_error),
							getActivity());
				} else {
					throw new WebServiceResponseException(parser);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				UImessage.showToast(getString(R.string.login_operation_error),
						getActivity());
			} finally {
				hideProgressBar();
			}
		}
	}
	
	/**
	 * Triggered by the action in the filter; it rebuilds the spinner contents from the database
	 * after the region table has been updated.
	 */
	private class UpdateRegionsBroadcastReceiver extends
	BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive broadcast from update regions");
			getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// Builds a new adapter from a fresh query each time, with the placeholder
                	// again at position 0, instead of changing the old list.
                	List<RegionsData> list = getRegionsAdapter();
                	ArrayAdapter<RegionsData> dataAdapter = new ArrayAdapter<RegionsData>(getActivity(), android.R.layout.simple_spinner_item, list);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerRegions.setAdapter(dataAdapter);
                	dataAdapter.notifyDataSetChanged();
                }
			});
			
		}
	}
	
	/**
	 * Spinner row for a region; toString returns the description because ArrayAdapter shows each
	 * item's toString, and id 0 is kept for the placeholder row.
	 */
	private class RegionsData {

		private Integer regionsId;
		private String regionsDescription;

		public RegionsData(Integer id, String description){
			this.regionsId = id;
			this.regionsDescription = description;
		}

		public Integer getRegionsId() {
			return regionsId;
		}

		public void setRegionsId(Integer regionsId) {
			this.regionsId = regionsId;
		}

		public String getRegionsDescription() {
			return regionsDescription;
		}

		public void setRegionsDescription(String regionsDescription) {
			this.regionsDescription = regionsDescription;
		}

		@Override
		public String toString() {
			return regionsDescription;
		}

	}
	
	/**
	 * Returns the placeholder followed by every region sorted by description; an empty table
	 * yields a list holding only the placeholder, so position 0 is always safe to read.
	 */
	private List<RegionsData> getRegionsAdapter(){
		List<RegionsData> list = new ArrayList<RegionsData>();
		
		// open local database to populate the drop down list
		DatabaseHelper db = DatabaseHelper.getInstance(getActivity().getApplicationContext());
		// Column index 0 is read as the id and index 1 as the description, so this relies on that
		// order in Regions.getColumns().
		Cursor c = db.select(Regions.getTableName(), Regions.getColumns(),
				null, null, null, null, "regions_description");
		// add first item with message 'Select a region..'
		list.add(new RegionsData(0, getString(R.string.select_region)));
		// add to the list region data
		while (c.moveToNext()) {
			list.add(new RegionsData(c.getInt(0), c.getString(1)));
		}
		// Closed once every row has been copied into RegionsData objects, so the returned list
		// does not depend on the cursor.
		c.close();
		
		return list;
	}

}
