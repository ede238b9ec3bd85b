/*
 * Sends a contact message. Name, mail, subject, text and contact type go into a JSON body with
 * source ANDROID. The body is POSTed without an auth-token header to the utils contact path under
 * the base URL, and the raw response string is returned.
 */
package com.norletix.api;

import android.content.Context;
import android.util.Log;

import com.norletix.utils.AppUtilities;

import java.util.HashMap;

import org.cyvemex.androidlibrary.web.RestClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilsApi {

	private static final String TAG = UtilsApi.class.toString();

	public static final String contact(Context context, String name, String mail, String subject, String text, String contactType)throws JSONException {

		// Impostazione parametri richiesta
		final JSONObject params = new JSONObject();
		params.put("name", name);
		params.put("mail", mail);
		params.put("subject", subject);
		params.put("text", text);
		// Any null argument makes put drop its key, so the service receives only the fields that
		// were given.
		params.put("contactType", contactType);
		params.put("source", "ANDROID");
		String body = params.toString();

		// Impostazione URL
		final String urlWS = AppUtilities.getWsBaseUrl(context);
		final String url = urlWS + "/utils/contact";
		Log.v(TAG, url);
		
		// Stampa body
		Log.v(TAG, "name -> " + name);
		Log.v(TAG, "mail -> " + mail);
		Log.v(TAG, "subject -> " + subject);
		Log.v(TAG, "text -> " + text);
		Log.v(TAG, "contactType -> " + contactType);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");

		RestClient rest = new RestClient();
		String response = rest.post(url, body, headers);

		// Stampa result
		Log.v(TAG, response);
		
		return response;
	}

}
