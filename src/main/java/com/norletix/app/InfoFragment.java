/*
 * Shows an info screen whose button reveals a contact form, sends the filled form to the server in
 * the background and reports the outcome with a toast. onCreateView binds the three buttons and
 * the contact type spinner and, for a logged-in user, fills name and email from the activity's
 * user object. Sending checks that the four text fields are non-empty, swaps the buttons for a
 * progress bar and runs ContactSendOperation, whose result handler parses the JSON reply, hides
 * and clears the form on success and restores the buttons. The host activity must be a
 * MainActivity and implement the listener interface.
 */
package com.norletix.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.cesarferreira.androidbootstrap.BootstrapButton;
import com.norletix.api.UtilsApi;
import com.norletix.exception.WebServiceResponseException;
import com.norletix.utils.AppUtilities;
import com.norletix.utils.ContactType;
import com.norletix.utils.UserObject;

import java.util.LinkedList;
import java.util.List;

import org.cyvemex.androidlibrary.json.JSONParser;
import org.cyvemex.androidlibrary.ui.UImessage;
import org.cyvemex.androidlibrary.web.WebServiceResponseConstant;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link com.norletix.app.InfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InfoFragment extends Fragment {

    /**
     * Class.toString includes the "class " prefix and the full package name, so log lines carry
     * that whole string as their tag.
     */
    private static final String TAG = InfoFragment.class.toString();

    /**
     * Set in onAttach and cleared in onDetach; the interface declares no methods.
     */
    private OnInfoFragmentInteractionListener mListener;

    private BootstrapButton infoButton;

    /**
     * Its visibility decides whether onBackPressed handles the press here.
     */
    private ScrollView infoContactLayout;

    private BootstrapButton contactSend;

    private BootstrapButton contactCancel;

    /**
     * Shown in place of the send and cancel buttons while a request runs.
     */
    private ProgressBar progressBar;

    /**
     * Holds ContactTypeData items, so the selected item can be cast back to read its ContactType.
     */
    private Spinner spinnerContactType;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment InfoFragment.
     */
    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();
        return fragment;
    }

    public InfoFragment() {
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
        View returnView = inflater.inflate(R.layout.fragment_info, container, false);
        // Load view objects
        infoContactLayout = (ScrollView) returnView.findViewById(R.id.info_contact_layout);
        // info button
        infoButton = (BootstrapButton) returnView.findViewById(R.id.info_button);
        infoButton.setOnClickListener(btnContactListener);
        // contact send button
        contactSend = (BootstrapButton) returnView.findViewById(R.id.info_contact_send);
        contactSend.setOnClickListener(btnContactSendListener);
        // contact cancel button
        contactCancel = (BootstrapButton) returnView.findViewById(R.id.info_contact_cancel);
        contactCancel.setOnClickListener(btnContactCancelListener);
        // progress bar
        progressBar = (ProgressBar) returnView.findViewById(R.id.info_contact_send_progress);
        // spinner contact type
        spinnerContactType = (Spinner) returnView.findViewById(R.id.spinner_contact_type);
        // Three entries in fixed order, private, merchant, other; the spinner starts on the first.
        List<ContactTypeData> contactTypeAdapter = getContactTypeAdapter();
        // ArrayAdapter draws each item with its toString, which returns the localized label.
        ArrayAdapter<ContactTypeData> dataAdapter = new ArrayAdapter<ContactTypeData>(getActivity(), android.R.layout.simple_spinner_item, contactTypeAdapter);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerContactType.setAdapter(dataAdapter);
        // if logged user is logged load user data
        MainActivity mainActivity = (MainActivity) getActivity();
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here.
        if (mainActivity.isLogged()) {
            UserObject userObject = mainActivity.getUserObject();
            // load user data
            EditText txtName = (EditText) returnView.findViewById(R.id.info_contact_name);
            txtName.setText(userObject.getUsername());
            EditText txtMail = (EditText) returnView.findViewById(R.id.info_contact_mail);
            txtMail.setText(userObject.getEmail());
        }

        return returnView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface is rejected at attach time with a message naming the
            // activity.
            mListener = (OnInfoFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInfoFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity once detached.
        mListener = null;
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
    public interface OnInfoFragmentInteractionListener {
    }

    /**
     * Only reveals the form; fields keep any text left from before.
     */
    private View.OnClickListener btnContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // show contact view
            showContact();
        }
    };

    private View.OnClickListener btnContactSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // hide keyboard
            AppUtilities.hideSoftKeyboard(getActivity());
            // get the string data
            View returnView = getView();
            // Fields are looked up from the current root view at click time rather than kept as
            // members.
            EditText txtName = (EditText) returnView.findViewById(R.id.info_contact_name);
            EditText txtMail = (EditText) returnView.findViewById(R.id.info_contact_mail);
            EditText txtSubject = (EditText) returnView.findViewById(R.id.info_contact_subject);
            EditText txtText = (EditText) returnView.findViewById(R.id.info_contact_text);
            String name = txtName.getText().toString();
            String mail = txtMail.getText().toString();
            String subject = txtSubject.getText().toString();
            String text = txtText.getText().toString();
            // The spinner always has a selection here, since its adapter holds three items.
            String contactType = ((ContactTypeData)spinnerContactType.getSelectedItem()).getType().toString();

            // Fields are checked in the order name, mail, subject, text and only the first empty
            // one is shaken and reported, so a form with all four empty highlights just the name.
            if (name.isEmpty()) {
                AppUtilities.shake(getActivity(), txtName);
                UImessage.showToast(R.string.alert_email_empty, getActivity());
            } else if (mail.isEmpty()) {
                AppUtilities.shake(getActivity(), txtMail);
                UImessage.showToast(R.string.alert_email_empty, getActivity());
            } else if (subject.isEmpty()) {
                AppUtilities.shake(getActivity(), txtSubject);
                UImessage.showToast(R.string.alert_email_empty, getActivity());
            } else if (text.isEmpty()) {
                AppUtilities.shake(getActivity(), txtText);
                UImessage.showToast(R.string.alert_email_empty, getActivity());
            } else {
                // show progress bar
                showProgress();
                // start the async operation
                new ContactSendOperation().execute(name, mail, subject, text, contactType);
            }

        }
    };

    private View.OnClickListener btnContactCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideContact();
        }
    };

    /**
     * Hides both buttons so the user cannot tap send again while the request runs.
     */
    private void showProgress() {
        contactSend.setVisibility(View.GONE);
        contactCancel.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from the finally block in onPostExecute, so the buttons come back after both success
     * and failure, as long as the fragment still has an activity.
     */
    private void hideProgress() {
        contactSend.setVisibility(View.VISIBLE);
        contactCancel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Parameters must be passed in the order name, mail, subject, text, contact type, matching the
     * indices read below.
     */
    private class ContactSendOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String name = params[0];
            String mail = params[1];
            String subject = params[2];
            String text = params[3];
            String contactType = params[4];

            // Stays empty if the API call throws; the exception is only logged here and the result
            // handler decides what the user sees.
            String jsonString = "";

            try {
                jsonString = UtilsApi.contact(getActivity(), name, mail, subject, text, contactType);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }

            return jsonString;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            // Nothing to show once the user has left the screen
            if (getActivity() == null)
                return;
            try {
                JSONParser jsonParser = new JSONParser(jsonString);
                // Any status code other than the success constant becomes a
                // WebServiceResponseException, so server errors and parse errors both end in the
                // same failure toast below.
                if (!jsonParser.getStatusCode().equals(WebServiceResponseConstant.INT_SUCCESS)) throw new WebServiceResponseException(jsonParser);
                // toast message
                UImessage.showToast(R.string.contact_send_success, getActivity());
                // hide contact fragment
                hideContact();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                UImessage.showToast(R.string.contact_send_failed, getActivity());
            } finally {
                // hide progress bar
                hideProgress();
            }
        }
    }

    /**
     * Returns true only when the contact form is visible; back then acts like the cancel button,
     * hiding and clearing the form.
     */
    public boolean onBackPressed() {
        boolean isHandled = false;
        // if info contact layout is visible
        if (infoContactLayout.getVisibility() == View.VISIBLE) {
            // now is handled
            isHandled = true;
            // pretends to select back button
            contactCancel.performClick();
        }
        return isHandled;
    }

    /**
     * Spinner item pairing a display label with its ContactType.
     */
    private class ContactTypeData {
        private String text;
        private ContactType type;

        public ContactTypeData(String text, ContactType type) {
            this.text = text;
            this.type = type;
        }

        public ContactType getType() {
            return type;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Builds a new list on each call from string resources, so the labels follow the current
     * locale.
     */
    private List<ContactTypeData> getContactTypeAdapter() {
        List<ContactTypeData> list = new LinkedList<ContactTypeData>();
        list.add(new ContactTypeData(getString(R.string.spinner_contact_type_private), ContactType.PRIVATE));
        list.add(new ContactTypeData(getString(R.string.spinner_contact_type_merchant), ContactType.MERCHANT));
        list.add(new ContactTypeData(getString(R.string.spinner_contact_type_other), ContactType.OTHER));
        return list;
    }

    private void showContact() {
        infoContactLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Subject and text are always cleared; name and email only for a logged-in user, whose values
     * onCreateView had filled in.
     */
    private void hideContact() {
        infoContactLayout.setVisibility(View.GONE);
        // clear text
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity.isLogged()) {
            // clear name and email
            ((EditText) getView().findViewById(R.id.info_contact_name)).setText("");
            ((EditText) getView().findViewById(R.id.info_contact_mail)).setText("");
        }

        ((EditText) getView().findViewById(R.id.info_contact_subject)).setText("");
        ((EditText) getView().findViewById(R.id.info_contact_text)).setText("");
    }
}
