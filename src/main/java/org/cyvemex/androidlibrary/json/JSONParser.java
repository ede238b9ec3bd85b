/*
 * Wraps a JSON response whose top-level object holds a "result" object, and reads fixed keys from
 * that inner object. The constructor must succeed before any getter is used. Each getter logs a
 * JSONException under TAG and rethrows it, so the caller still sees the failure.
 */
package org.cyvemex.androidlibrary.json;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser
{
	private static String TAG = JSONParser.class.toString();
	
	private JSONObject json;

	public JSONParser(String jsonString) throws JSONException
	{
		try {
			json = new JSONObject(jsonString);
			// Only the inner "result" object is kept, so no other top-level key can be read after
			// construction.
			json = (JSONObject) json.get("result");
			
		} catch(JSONException je){
			Log.e(TAG, je.getMessage(), je);
			throw je;
		}
	}

	
	public Integer getStatusCode() throws JSONException {
		try {
			return json.getInt("statusCode");
		} catch(JSONException je){
			Log.e(TAG, je.getMessage(), je);
			throw je;
		}
	}
	
	public String getErrorMsg() throws JSONException {
		try {
			return json.getString("errorMsg");
		} catch(JSONException je){
			Log.e(TAG, je.getMessage(), je);
			throw je;
		}
	}
	
	public String getStatus() throws JSONException {
		try {
			return json.getString("status");
		} catch(JSONException je){
			Log.e(TAG, je.getMessage(), je);
			throw je;
		}
	}
	
	/**
	 * "set" can be read as an array or as an object; whichever getter does not match the stored
	 * type throws.
	 */
	public JSONArray getSetAsArray() throws JSONException {
		try {
			return json.getJSONArray("set");
		} catch(JSONException je){
			Log.e(TAG, je.getMessage(), je);
			throw je;
		}
	}
	
	public JSONObject getSetAsObject() throws JSONException {
		try {
			return json.getJSONObject("set");
		} catch(JSONException je){
			Log.e(TAG, je.getMessage(), je);
			throw je;
		}
	}
}
