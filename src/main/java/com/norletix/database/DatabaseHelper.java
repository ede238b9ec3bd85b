/*
 * Holds one SQLiteOpenHelper for the process on the application context and, at version 1, creates
 * a single regions table. select passes its arguments straight to SQLiteDatabase.query on a
 * readable database. updateRegions runs on an AsyncTask and fetches the regions through GeoApi.
 * Only on a success status does it replace all rows in one transaction and then send the update
 * broadcast; on a failure status or an exception the table stays as it was and no broadcast is
 * sent.
 */
package com.norletix.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.norletix.api.GeoApi;

import org.cyvemex.androidlibrary.json.JSONParser;
import org.cyvemex.androidlibrary.web.WebServiceResponseConstant;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's local database, one instance for the process.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = DatabaseHelper.class.toString();

	/**
	 * Created lazily by getInstance; because that method is synchronized, concurrent first calls
	 * share one instance.
	 */
	private static DatabaseHelper mInstance = null;
	private Context context;

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (mInstance == null) {
			// Keeping the application context means the process-wide instance does not hold an
			// activity alive.
			mInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	private DatabaseHelper(Context context) {
		super(context, "mercati.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// These column names match those that Regions.getColumns lists and updateRegions inserts.
		db.execSQL("CREATE TABLE regions (regions_id INTEGER PRIMARY KEY, regions_description TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor select(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		// Arguments follow SQLiteDatabase.query order; the caller owns the returned Cursor and
		// must close it.
		return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	/**
	 * Fetches the regions from the web service, replaces the stored ones and announces them with
	 * the broadcast com.norletix.app.UPDATE_REGIONS.
	 */
	public void updateRegions() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				SQLiteDatabase db = getWritableDatabase();
				try {
					JSONParser parser = new JSONParser(GeoApi.getRegions(context, null));
					// A non-success status returns before beginTransaction, so the stored regions
					// stay untouched and no broadcast is sent.
					if (!parser.getStatusCode().equals(WebServiceResponseConstant.INT_SUCCESS))
						return null;
					JSONArray regions = parser.getSetAsArray();
					// The delete and all inserts share one transaction. If a region lacks an id or
					// description, getInt or getString throws, the transaction ends without
					// setTransactionSuccessful, and the old rows come back.
					db.beginTransaction();
					db.delete(Regions.getTableName(), null, null);
					for (int i = 0; i < regions.length(); i++) {
						JSONObject region = regions.getJSONObject(i);
						ContentValues values = new ContentValues();
						values.put("regions_id", region.getInt("id"));
						values.put("regions_description", region.getString("description"));
						db.insert(Regions.getTableName(), null, values);
					}
					db.setTransactionSuccessful();
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					return null;
				} finally {
					// The guard is needed because the early return, or an exception thrown before
					// beginTransaction, reaches here with no transaction open.
					if (db.inTransaction())
						db.endTransaction();
				}
				// Reached only after the new rows have been committed.
				context.sendBroadcast(new Intent("com.norletix.app.UPDATE_REGIONS"));
				return null;
			}
		}.execute();
	}
}
