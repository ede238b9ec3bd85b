/*
 * Fetches the regions of a nation by POSTing the nation id and source ANDROID as JSON to the geo
 * path under the base URL, and returns the raw response string.
 */
package com.norletix.api;

import android.content.Context;
import android.util.Log;

import com.norletix.utils.AppUtilities;

import java.util.HashMap;

import org.cyvemex.androidlibrary.web.RestClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoApi {

	private static final String TAG = GeoApi.class.toString();

	public static final String getRegions(Context context, Integer nationId)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		// A null nationId makes put drop the key, so the body then carries only source.
		params.put("nationId", nationId);
		params.put("source", "ANDROID");
		String body = params.toString();

		// Impostazione URL
		final String urlWS = AppUtilities.getWsBaseUrl(context);
		final String url = urlWS + "/geo/get-regions";
		Log.v(TAG, url);
		
		// Stampa body
		Log.v(TAG, "nationId -> " + nationId);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		// No auth-token header is added, so this request is sent without one.
		headers.put("Content-Type", "application/json");
		
		RestClient rest = new RestClient();
		String response = rest.post(url, body, headers);

		// Stampa result
		Log.v(TAG, response);

		return response;
	}

}
