/*
 * Registers and unregisters the device's push token with the web service. Each method puts its
 * arguments and source ANDROID into a JSON body, appends its path to the base URL from
 * AppUtilities, and POSTs the body as JSON through a new RestClient with an auth-token header. It
 * returns the raw response string without checking it. register reads the auth token from
 * AppUtilities, while unregister takes it from the caller.
 */
package com.norletix.api;

import android.content.Context;
import android.util.Log;

import com.norletix.utils.AppUtilities;

import java.util.HashMap;

import org.cyvemex.androidlibrary.web.RestClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceApi {

	private static final String TAG = DeviceApi.class.toString();

	public static final String register(Context context, String token)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		params.put("token", token);
		params.put("model", AppUtilities.getDeviceName());
		params.put("source", "ANDROID");
		String body = params.toString();

		// Impostazione URL
		final String urlWS = AppUtilities.getWsBaseUrl(context);
		// The path is appended to the base URL as is, so a base of host/ws gives
		// host/ws/device/register.
		final String url = urlWS + "/device/register";
		Log.v(TAG, url);
		
		// Stampa body
		Log.v(TAG, "token -> " + token);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		// The token is read from AppUtilities on each call, so a token stored since the last call
		// is used.
		headers.put("auth-token", AppUtilities.getToken(context));
		
		RestClient rest = new RestClient();
		String response = rest.post(url, body, headers);

		// Stampa result
		Log.v(TAG, response);

		return response;
	}
	
	public static final String unregister(Context context, String authToken, String token)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		params.put("token", token);
		params.put("source", "ANDROID");
		String body = params.toString();

		// Impostazione URL
		final String urlWS = AppUtilities.getWsBaseUrl(context);
		final String url = urlWS + "/device/unregister";
		Log.v(TAG, url);
		
		// Stampa body
		Log.v(TAG, "token -> " + token);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		// Comes from the caller rather than AppUtilities, so the caller decides which token
		// authorizes this request.
		headers.put("auth-token", authToken);
		
		RestClient rest = new RestClient();
		String response = rest.post(url, body, headers);

		// Stampa result
		Log.v(TAG, response);

		return response;
	}

}
