package org.cyvemex.androidlibrary.web;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Minimal HTTP client for the JSON web services.
 */
public class RestClient {

	private static final String TAG = RestClient.class.toString();

	/**
	 * Posts body with the given headers and returns the reply body as text, or null when the
	 * service can't be reached.
	 */
	public String post(String url, String body, Map<String, String> headers) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if (header.getValue() != null)
					connection.setRequestProperty(header.getKey(), header.getValue());
			}
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
