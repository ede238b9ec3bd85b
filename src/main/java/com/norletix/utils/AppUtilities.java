/*
 * Wraps the default SharedPreferences as the app's single store: the web-service address, the auth
 * token, the logged-in profile under PROFILE_ keys, and the favourite markets as one Gson JSON
 * string. refreshToken ties these together: it reads the stored email and password, logs in
 * through UserApi and saves the returned token. deleteUserPreferences clears the profile, the
 * login flag and the token, but keeps the address and the favourites. The remaining helpers are
 * independent UI and device actions: the keyboard, a shake animation, an exit dialog, a
 * connectivity toast, the device name, and deciphering pushed values.
 */
package com.norletix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norletix.api.UserApi;
import com.norletix.app.MainActivity;
import com.norletix.app.R;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.LoginException;

import org.cyvemex.androidlibrary.json.JSONParser;
import org.cyvemex.androidlibrary.ui.UImessage;
import org.cyvemex.androidlibrary.web.WebServiceResponseConstant;
import org.json.JSONException;

/**
 * Helpers shared by the screens: the stored settings, session and favourites, and small UI
 * actions.
 */
public class AppUtilities {

    /**
     * Setting that holds the web-service address; the settings screen changes it.
     */
    public static final String WS_BASE_URL = "WS_BASE_URL";
    /**
     * Used only while the preferences hold no address under WS_BASE_URL.
     */
    private static final String DEFAULT_WS_BASE_URL = "http://localhost:8080";

    /**
     * AES key shared with the web service, which ciphers the pushed password with it.
     */
    private static final String CRYPT_KEY = "N0rl3t1xPushK3y!";

    public static SharedPreferences getApplicationPreferences(Context context) {
        // Every helper here uses this one preference file, so keys must not collide between them.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getWsBaseUrl(Context context) {
        return getApplicationPreferences(context).getString(WS_BASE_URL, DEFAULT_WS_BASE_URL);
    }

    public static void saveToken(Context context, String token) {
        // commit is synchronous, so a request made right after this call already finds the token.
        getApplicationPreferences(context).edit().putString("AUTH_TOKEN", token).commit();
    }

    public static String getToken(Context context) {
        // Null when no login has stored a token or after deleteUserPreferences; UserApi.deleteUser
        // then sends no auth-token header.
        return getApplicationPreferences(context).getString("AUTH_TOKEN", null);
    }

    /**
     * Stores the logged user; UserObject.factory reads it back and IS_LOGGED restores the session.
     */
    public static void saveUserPreferences(Context context, UserObject user) {
        // putInt and putBoolean take primitives, so a null userId, region or rememberUser unboxes
        // and throws NullPointerException before anything is written. All keys go to disk in one
        // commit.
        getApplicationPreferences(context).edit()
                .putBoolean("IS_LOGGED", true)
                .putInt("PROFILE_USER_ID", user.getUserId())
                .putString("PROFILE_EMAIL", user.getEmail())
                .putString("PROFILE_PASSWORD", user.getPassword())
                .putString("PROFILE_USERNAME", user.getUsername())
                .putString("PROFILE_TELEPHONE_NUMBER", user.getTelephoneNumber())
                .putString("PROFILE_ADDRESS", user.getAddress())
                .putString("PROFILE_CITY", user.getCity())
                .putString("PROFILE_PROVINCE", user.getProvince())
                .putString("PROFILE_COUNTRY", user.getCountry())
                .putString("PROFILE_ZIP_CODE", user.getZipCode())
                .putInt("PROFILE_REGION", user.getRegion())
                .putBoolean("PROFILE_REMEMBER_USER", user.getRememberUser())
                .commit();
    }

    public static void deleteUserPreferences(Context context) {
        SharedPreferences.Editor editor = getApplicationPreferences(context).edit();
        // Removals go to the editor, not to the map being iterated, and they take effect together
        // at the single commit below.
        for (String key : getApplicationPreferences(context).getAll().keySet()) {
            if (key.startsWith("PROFILE_"))
                editor.remove(key);
        }
        // WS_BASE_URL and FAVOURITE_MARKETS are not touched, so the address and the favourites
        // outlast a logout.
        editor.remove("IS_LOGGED").remove("AUTH_TOKEN").commit();
    }

    public static void changeStoredPassword(Context context, String newPassword) {
        // Keeps the stored credential in step after a password change, so refreshToken logs in
        // with the new password.
        getApplicationPreferences(context).edit().putString("PROFILE_PASSWORD", newPassword).commit();
    }

    /**
     * Logs in again with the stored credentials and stores the new token.
     *
     * @throws LoginException when the web service refuses them
     */
    public static void refreshToken(Context context) throws LoginException, JSONException {
        SharedPreferences prefs = getApplicationPreferences(context);
        // Missing credentials fall back to empty strings, and the login is still posted with them.
        // The request runs on the calling thread.
        JSONParser parser = new JSONParser(UserApi.loginUser(context,
                prefs.getString("PROFILE_EMAIL", ""), prefs.getString("PROFILE_PASSWORD", "")));
        if (!parser.getStatusCode().equals(WebServiceResponseConstant.INT_SUCCESS)) {
            // The message holds the status code and text; the old token stays stored, because
            // saveToken is never reached.
            throw new LoginException(parser.getStatusCode() + " " + parser.getStatus());
        }
        // getString throws JSONException when a success reply has no token field.
        saveToken(context, parser.getSetAsObject().getString("token"));
    }

    public static void refreshTokenError(final MainActivity activity) {
        // The callback is posted to the UI thread, so this method can be called from a background
        // task.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.OnRefreshTokenFailed();
            }
        });
    }

    public static HashMap<Integer, MarketShortDetail> getFavouriteMarkets(Context context) {
        String json = getApplicationPreferences(context).getString("FAVOURITE_MARKETS", null);
        // With nothing stored, an empty mutable map is returned instead of null.
        if (json == null)
            return new HashMap<Integer, MarketShortDetail>();
        // The anonymous TypeToken keeps the generic type, so Gson rebuilds Integer keys and
        // MarketShortDetail values rather than plain maps.
        return new Gson().fromJson(json, new TypeToken<HashMap<Integer, MarketShortDetail>>() {}.getType());
    }

    public static void saveFavouriteMarkets(Context context, HashMap<Integer, MarketShortDetail> favouriteMarkets) {
        // This overwrites the stored JSON, so an entry survives only if it is in the map passed
        // in.
        getApplicationPreferences(context).edit()
                .putString("FAVOURITE_MARKETS", new Gson().toJson(favouriteMarkets)).commit();
    }

    /**
     * Deciphers a value pushed by the web service: Base64 of AES/ECB/PKCS5Padding.
     */
    public static String decryptData(String data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CRYPT_KEY.getBytes(), "AES"));
        // The value is Base64-decoded, then deciphered, and the plain bytes are read as UTF-8. A
        // wrong key or padding surfaces as a GeneralSecurityException, while malformed Base64
        // throws IllegalArgumentException.
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    public static void hideSoftKeyboard(Activity activity) {
        // With no focused view there is no window token to pass, so nothing happens.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void shake(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
    }

    public static AlertDialog getCloseApplicationDialog(final Activity activity) {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finish ends only this activity, and the dialog closes along with it.
                activity.finish();
            }
        };
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        return UImessage.getAlertDialog(activity, R.string.close_app_title, R.string.close_app_message,
                R.string.btn_ok, positiveListener, R.string.btn_cancel, negativeListener);
    }

    /**
     * Tells the user, with a toast, when the device is offline.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        boolean connected = info != null && info.isConnected();
        // The toast appears only when offline; a connected device gets true silently.
        if (!connected)
            UImessage.showToast(R.string.alert_no_connection, context);
        return connected;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
