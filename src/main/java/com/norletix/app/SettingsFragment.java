/*
 * Shows the stored web-service base address in a text field. On save it hides the keyboard, writes
 * the field's text under the same preference key that AppUtilities.getWsBaseUrl reads, and
 * confirms with a toast, so later requests go to the new address. The host activity must implement
 * the empty OnSettingsFragmentInteractionListener, or attaching throws.
 */
package com.norletix.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cesarferreira.androidbootstrap.BootstrapButton;
import com.norletix.utils.AppUtilities;

import org.cyvemex.androidlibrary.ui.UImessage;

/**
 * The settings screen: the web-service address the app calls.
 */
public class SettingsFragment extends Fragment {

    private OnSettingsFragmentInteractionListener mListener;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        final EditText txtUrl = (EditText) view.findViewById(R.id.settings_ws_url);
        // On a fresh install nothing is stored yet, so the field shows the built-in default
        // address.
        txtUrl.setText(AppUtilities.getWsBaseUrl(getActivity()));
        BootstrapButton btn = (BootstrapButton) view.findViewById(R.id.settings_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtilities.hideSoftKeyboard(getActivity());
                AppUtilities.getApplicationPreferences(getActivity()).edit()
                        .putString(AppUtilities.WS_BASE_URL, txtUrl.getText().toString()).commit();
                UImessage.showToast(R.string.settings_saved, getActivity());
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The interface declares no methods, so this cast is the only thing it enforces.
            mListener = (OnSettingsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSettingsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the activity that hosts this fragment.
     */
    public interface OnSettingsFragmentInteractionListener {
    }
}
