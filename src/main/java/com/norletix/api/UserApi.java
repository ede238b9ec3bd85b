/*
 * Builds a JSON body for each user endpoint and sends it through the shared post helper. post
 * joins the stored web-service base address with the endpoint path, sets a JSON content-type
 * header and returns the string the RestClient gives back. The public methods do no parsing:
 * callers such as AppUtilities.refreshToken wrap the reply in a JSONParser and check its status
 * code. Any JSONException comes from building the body, before a request is made, because post
 * itself declares none.
 */
package com.norletix.api;

import android.content.Context;
import android.util.Log;

import com.norletix.utils.AppUtilities;

import java.util.HashMap;

import org.cyvemex.androidlibrary.web.RestClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User endpoints. Each call posts a JSON body and returns the server reply as a raw string; only
 * deleteUser needs the stored auth token.
 */
public class UserApi {

	/**
	 * Class.toString yields "class " followed by the full class name, so the tag carries that
	 * prefix.
	 */
	private static final String TAG = UserApi.class.toString();

	public static final String loginUser(Context context, String email, String password)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		params.put("email", email);
		params.put("password", password);
		// Every body built in this class gets the same source field.
		params.put("source", "ANDROID");

		// Only the email is logged; the password never goes into the verbose log.
		Log.v(TAG, "email -> " + email);
		return post(context, "/user/login", params, null);
	}

	public static final String registerUser(Context context, String username, String email, String password,
			String telephoneNumber, String address, String city, String province, String country,
			String zipCode, Integer region, String appVersionFree, String appVersionPro)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		params.put("username", username);
		params.put("email", email);
		params.put("password", password);
		params.put("telephoneNumber", telephoneNumber);
		params.put("address", address);
		params.put("city", city);
		params.put("province", province);
		params.put("country", country);
		params.put("zipCode", zipCode);
		// JSONObject.put with a null value removes the key, so a null region is left out of the
		// body rather than sent as null.
		params.put("region", region);
		params.put("appVersionFree", appVersionFree);
		params.put("appVersionPro", appVersionPro);
		params.put("source", "ANDROID");

		Log.v(TAG, "username -> " + username);
		Log.v(TAG, "email -> " + email);
		return post(context, "/user/register", params, null);
	}

	public static final String checkOtp(Context context, Integer otp)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		// The code is sent as a JSON number; a null otp leaves the key out of the body entirely.
		params.put("otp", otp);
		params.put("source", "ANDROID");

		Log.v(TAG, "otp -> " + otp);
		return post(context, "/user/check-otp", params, null);
	}

	public static final String forgotPassword(Context context, String email, String newPassword)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		params.put("email", email);
		params.put("newPassword", newPassword);
		params.put("source", "ANDROID");

		Log.v(TAG, "email -> " + email);
		return post(context, "/user/forgot-password", params, null);
	}

	public static final String deleteUser(Context context)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		params.put("source", "ANDROID");

		// This is the only call in the class that passes a token. If none is stored, getToken
		// returns null and the request goes out without the auth-token header.
		return post(context, "/user/delete", params, AppUtilities.getToken(context));
	}

	/**
	 * Posts the body to the service path, with the auth-token header when a token is given.
	 */
	private static String post(Context context, String path, JSONObject params, String authToken) {

		// Impostazione URL
		final String url = AppUtilities.getWsBaseUrl(context) + path;
		Log.v(TAG, url);

		// The content type is always JSON, because every body is a JSONObject serialised with
		// toString.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		// A null token means no header at all, rather than an empty one.
		if (authToken != null)
			headers.put("auth-token", authToken);

		// A new RestClient is made for each call, so this class keeps nothing between requests.
		RestClient rest = new RestClient();
		String response = rest.post(url, params.toString(), headers);

		// Stampa result
		Log.v(TAG, "" + response);

		// The reply is returned unchanged; the log line above concatenates it with an empty
		// string, so even a null reply prints.
		return response;
	}

}
