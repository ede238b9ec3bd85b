/*
 * Keeps the device's push registration in step between GCM, the backend and the app's shared
 * preferences. One instance, built by getInstance, loads a saved registration id when the
 * GCM_REGISTERED flag is set. checkGcmRegistration works in the background only while that flag is
 * unset. If GCM has no id yet, it asks GCM to register. If GCM already has an id, it sends that id
 * to the backend and stores it only when the backend accepts. unregister keeps the token that
 * unregisterOnBackend later sends, and unregisterOnBackend clears the saved keys whether or not
 * the backend call succeeds.
 */
package com.norletix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.norletix.api.DeviceApi;
import com.norletix.exception.WebServiceResponseException;

import org.cyvemex.androidlibrary.json.JSONParser;
import org.cyvemex.androidlibrary.web.WebServiceResponseConstant;

public class GcmManager {

    private static String TAG = GcmManager.class.toString();
    private Context context;
    private String regId;
    private String authToken;

    private static GcmManager mInstance = null;

    /**
     * Synchronized so two threads cannot build two instances; the context from the first call is
     * kept, and contexts passed later are ignored.
     */
    public static final synchronized GcmManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GcmManager(context);
        }

        return mInstance;
    }

    private GcmManager(Context context) {
        this.context = context;

        SharedPreferences prefs = AppUtilities.getApplicationPreferences(this.context);
        // The id is only read back when the flag is set, so otherwise regId stays null until
        // checkGcmRegistration or setRegId fills it.
        if (prefs.getBoolean("GCM_REGISTERED", false)) {
            // Registration is valid
            setRegId(prefs.getString("GCM_REG_ID", null));
        }
    }

    public void checkGcmRegistration() {
        try {
            SharedPreferences prefs = AppUtilities.getApplicationPreferences(this.context);
            // The flag is only written by storeRegistrationId, so once a registration is stored,
            // every later check does nothing.
            if (!prefs.getBoolean("GCM_REGISTERED", false)) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            GCMRegistrar.checkDevice(context);
                            regId = GCMRegistrar.getRegistrationId(context);

                            // An empty string means GCM holds no id for this app; register returns
                            // before any id exists, so this branch stores nothing itself.
                            if (regId.equals("")) {
                                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
                            } else {
                                // Device is already registered on GCM
                                if (registerOnBackend()) {
                                    // Storing only after the backend accepted leaves the flag
                                    // unset on failure, so the next check tries again.
                                    storeRegistrationId();
                                }
                            }

                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                        }

                        return null;
                    }

                }.execute();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public boolean registerOnBackend() {
        // Any exception, including a non-success status turned into WebServiceResponseException,
        // lands in the catch and makes the result false.
        boolean res = true;

        try {
            String response = DeviceApi.register(context, regId);
            JSONParser resObj = new JSONParser(response);
            if (!resObj.getStatusCode().equals(WebServiceResponseConstant.INT_SUCCESS)) {
                throw new WebServiceResponseException(resObj);
            }

        } catch(Exception ex) {
            res = false;
            Log.e(TAG, ex.getMessage(), ex);
        }

        return res;
    }

    public void storeRegistrationId() {
        SharedPreferences prefs = AppUtilities.getApplicationPreferences(this.context);
        int appVersion = this.getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("GCM_REGISTERED", true);
        editor.putString("GCM_REG_ID", regId);
        // The app version is saved with the id; nothing in this class reads it back.
        editor.putInt("GCM_APP_VERSION", appVersion);
        editor.commit();
    }

    public void unregister(String authToken) {
        // Kept on the instance because unregisterOnBackend, called separately, sends this token
        // with the id.
        this.authToken = authToken;

        GCMRegistrar.unregister(this.context);

    }

    public void unregisterOnBackend() {
        try {
            String response = DeviceApi.unregister(context, authToken, regId);
            JSONParser resObj = new JSONParser(response);
            if (!resObj.getStatusCode().equals(WebServiceResponseConstant.INT_SUCCESS)) {
                throw new WebServiceResponseException(resObj);
            }

        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            // Remove data from shared preferences even if unregister on backend fails
            SharedPreferences prefs = AppUtilities.getApplicationPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("GCM_REGISTERED");
            editor.remove("GCM_REG_ID");
            editor.remove("GCM_APP_VERSION");
            editor.commit();
        }
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package name is looked up, so the checked exception is rethrown
            // unchecked rather than declared.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
