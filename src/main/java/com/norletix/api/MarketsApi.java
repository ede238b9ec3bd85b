/*
 * Queries and rates markets through the web service. Each method puts its arguments and source
 * ANDROID into a JSON body and POSTs it to a markets path under the base URL from AppUtilities,
 * with the stored auth-token header. Every method except getRating returns the raw response string
 * and leaves status handling to the caller. getRating parses the reply with Gson into a
 * RateMercatoResponse. On an unauthorized status it refreshes the token once and resends the same
 * request.
 */
package com.norletix.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.norletix.api.response.RateMercatoResponse;
import com.norletix.utils.AppUtilities;

import java.util.HashMap;

import org.cyvemex.androidlibrary.web.RestClient;
import org.cyvemex.androidlibrary.web.WebServiceResponseConstant;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketsApi {

	private static final String TAG = MarketsApi.class.toString();

	public static final String getByPosition(Context context, Double latitude, Double longitude, Integer distance)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		// JSONObject.put throws JSONException for a NaN or infinite Double, which is why the
		// method declares it. A null coordinate or distance makes put drop that key from the body.
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		params.put("distance", distance);
		params.put("source", "ANDROID");
		String body = params.toString();

		// Impostazione URL
		final String urlWS = AppUtilities.getWsBaseUrl(context);
		final String url = urlWS + "/markets/get-by-position";
		Log.v(TAG, url);
		
		// Stampa body
		Log.v(TAG, "latitude -> " + latitude);
		Log.v(TAG, "longitude -> " + longitude);
		Log.v(TAG, "distance -> " + distance);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("auth-token", AppUtilities.getToken(context));
		
		RestClient rest = new RestClient();
		String response = rest.post(url, body, headers);

		// Stampa result
		Log.v(TAG, response);

		return response;
	}
	
	public static final String getByDay(Context context, Integer day, Double latitude, Double longitude, Integer distance)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		// day goes out unchanged alongside the same position and distance fields that
		// getByPosition sends.
		params.put("day", day);
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		params.put("distance", distance);
		params.put("source", "ANDROID");
		String body = params.toString();

		// Impostazione URL
		final String urlWS = AppUtilities.getWsBaseUrl(context);
		final String url = urlWS + "/markets/get-by-day";
		Log.v(TAG, url);
		
		// Stampa body
		params.put("source", "ANDROID");
		Log.v(TAG, "day -> " + day);
		Log.v(TAG, "latitude -> " + latitude);
		Log.v(TAG, "longitude -> " + longitude);
		Log.v(TAG, "distance -> " + distance);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("auth-token", AppUtilities.getToken(context));
		
		RestClient rest = new RestClient();
		String response = rest.post(url, body, headers);

		// Stampa result
		Log.v(TAG, response);

		return response;
	}
	
	public static final String getDetail(Context context, Integer mercatoId)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		// mercatoId is the only caller-supplied field. The same id is what rate and getRating
		// send.
		params.put("mercatoId", mercatoId);
		params.put("source", "ANDROID");
		String body = params.toString();

		// Impostazione URL
		final String urlWS = AppUtilities.getWsBaseUrl(context);
		final String url = urlWS + "/markets/get-detail";
		Log.v(TAG, url);
		
		// Stampa body
		Log.v(TAG, "mercatoId -> " + mercatoId);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("auth-token", AppUtilities.getToken(context));
		
		RestClient rest = new RestClient();
		String response = rest.post(url, body, headers);

		// Stampa result
		Log.v(TAG, response);
		
		return response;
	}
	
	public static final String rate(Context context, Integer mercatoId, Integer rate, String comment)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		params.put("mercatoId", mercatoId);
		// The value arrives as rate but is sent under the key rating.
		params.put("rating", rate);
		// A null comment makes put drop the key, so the body then holds only mercatoId, rating and
		// source.
		params.put("comment", comment);
		params.put("source", "ANDROID");
		String body = params.toString();

		// Impostazione URL
		final String urlWS = AppUtilities.getWsBaseUrl(context);
		final String url = urlWS + "/markets/rate";
		Log.v(TAG, url);
		
		// Stampa body
		Log.v(TAG, "mercatoId -> " + mercatoId);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("auth-token", AppUtilities.getToken(context));
		
		RestClient rest = new RestClient();
		String response = rest.post(url, body, headers);

		// Stampa result
		Log.v(TAG, response);
		
		return response;
	}
	
	/**
	 * Declares Exception because both JSON building and Gson parsing can fail here.
	 */
	public static final RateMercatoResponse getRating(Context context, Integer mercatoId)throws Exception {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		params.put("mercatoId", mercatoId);
		params.put("source", "ANDROID");
		String body = params.toString();

		// Impostazione URL
		final String urlWS = AppUtilities.getWsBaseUrl(context);
		final String url = urlWS + "/markets/get-rating";
		Log.v(TAG, url);
		
		// Stampa body
		Log.v(TAG, "mercatoId -> " + mercatoId);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("auth-token", AppUtilities.getToken(context));
		
		RestClient rest = new RestClient();
		String response = rest.post(url, body, headers);

		// Stampa result
		Log.v(TAG, response);
		
		Gson gson = new Gson();
		// Gson maps the JSON text onto RateMercatoResponse. The check below reads result and then
		// its statusCode, so the reply must contain both.
		RateMercatoResponse rateMercatoResp = gson.fromJson(response, RateMercatoResponse.class);
		
		// Token scaduto: lo rinnova e ripete la richiesta una volta sola
		if(rateMercatoResp.getResult().getStatusCode().equals(WebServiceResponseConstant.INT_UNAUTHORIZED)){
			// refreshToken runs before getToken is read again, so the retry carries the renewed
			// token rather than the one that was rejected.
			AppUtilities.refreshToken(context);
			// Only the auth-token entry of the same map is replaced. Content-Type, url and body
			// are reused unchanged.
			headers.put("auth-token", AppUtilities.getToken(context));
			// The second reply is parsed but its status is not checked, so an unauthorized result
			// is returned to the caller as is, with no further retry.
			rateMercatoResp = gson.fromJson(rest.post(url, body, headers), RateMercatoResponse.class);
		}

		return rateMercatoResp;
	}

}
