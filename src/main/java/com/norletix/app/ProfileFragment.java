/*
 * Shows the stored username and email from app preferences and offers account deletion. The delete
 * button asks for confirmation, and confirming shows a progress dialog and starts a background
 * UserApi request. Its JSON reply is checked back on the main thread. On a success status the
 * host's deleteAccount runs and a toast reports the result. The host must implement the listener,
 * which is checked at attach, and the progress dialog is dismissed whatever the outcome.
 */
package com.norletix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cesarferreira.androidbootstrap.BootstrapButton;
import com.norletix.api.UserApi;
import com.norletix.exception.WebServiceResponseException;
import com.norletix.utils.AppUtilities;

import org.cyvemex.androidlibrary.json.JSONParser;
import org.cyvemex.androidlibrary.ui.UImessage;
import org.cyvemex.androidlibrary.web.WebServiceResponseConstant;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfileFragment extends Fragment {

    private static final String TAG = ProfileFragment.class.toString();

    /**
     * Shared between the confirm handler, which creates and shows it, and DeleteUserOperation,
     * which dismisses whatever dialog the field holds when it finishes.
     */
    private ProgressDialog progressDialog;

    public ProfileFragment() {
    }

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        SharedPreferences prefs = AppUtilities.getApplicationPreferences(getActivity());
        TextView txtUsername = (TextView) view.findViewById(R.id.profile_text_username);
        // A missing key shows an empty field rather than failing.
        txtUsername.setText(prefs.getString("PROFILE_USERNAME", ""));
        TextView txtEmail = (TextView) view.findViewById(R.id.profile_text_email);
        txtEmail.setText(prefs.getString("PROFILE_EMAIL", ""));
        BootstrapButton btn = (BootstrapButton) view.findViewById(R.id.profile_delete_account);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Each confirmation builds a new dialog and stores it in the field before
                        // the task starts, so onPostExecute finds it there.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle(R.string.profile_delete_account_progress_title);
                        progressDialog.setMessage(getString(R.string.profile_delete_account_progress));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setIcon(R.drawable.ic_launcher);
                        progressDialog.show();
                        // The request runs off the main thread; onPostExecute returns to the main
                        // thread to handle the reply.
                        new DeleteUserOperation().execute();
                    }
                };
                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                };
                UImessage.showAlertDialog(getActivity(), getString(R.string.profile_delete_account_confirm_title),
                        getString(R.string.profile_delete_account_confirm), getString(R.string.btn_yes), positiveListener,
                        getString(R.string.btn_no), negativeListener);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that doesn't implement the listener fails here with a
            // ClassCastException.
            mListener = (OnProfileFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInfoFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; a running DeleteUserOperation keeps its own reference taken when it
        // was created.
        mListener = null;
    }

    private class DeleteUserOperation extends AsyncTask<Void,Void,String>
    {
        // Taken at the start, so the reply still reaches the host once the fragment is detached.
        private final Activity activity = getActivity();
        private final OnProfileFragmentInteractionListener listener = mListener;

        @Override
        protected String doInBackground(Void... params) {
            // Stays null when the request throws, and that null is passed on to onPostExecute.
            String response = null;
            try {
                response = UserApi.deleteUser(activity);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Any exception from parsing the reply or a non-success status code goes to the
                // catch, which shows the error toast.
                JSONParser parser = new JSONParser(s);
                Integer statusCode = parser.getStatusCode();
                if (!statusCode.equals(WebServiceResponseConstant.INT_SUCCESS))
                    throw new WebServiceResponseException(parser);
                // In MainActivity this clears stored user data and logs out, which replaces this
                // fragment with the login screen.
                listener.deleteAccount();
                UImessage.showToast(activity.getString(R.string.profile_delete_account_success), activity);
            } catch(Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                UImessage.showToast(activity.getString(R.string.profile_delete_account_error), activity);
            } finally {
                // The dialog is dismissed after both success and error.
                progressDialog.dismiss();
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnProfileFragmentInteractionListener {
        /**
         * Called once the server confirms the account deletion.
         */
        void deleteAccount();
    }

    /**
     * Assigned in onAttach and cleared in onDetach.
     */
    private OnProfileFragmentInteractionListener mListener;

}
