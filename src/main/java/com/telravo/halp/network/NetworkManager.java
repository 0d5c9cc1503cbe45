/*
 * Sends one blocking HTTP request and wraps its outcome in a HalpResponse. requestPost and
 * requestGet both go through request, which sets timeouts and JSON headers, writes a body only
 * when one is given, then reads either the normal or the error stream depending on the status.
 * readAll is package-visible so UploadImage can read its replies the same way.
 */
package com.telravo.halp.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.util.Log;

/**
 * Synchronous JSON requests to the backend; call from a background thread.
 */
public class NetworkManager {

	private static final String TAG = "NetworkManager";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	// The context is not needed for plain HTTP; the constructor keeps the callers' form.
	public NetworkManager(Context context) {
	}

	public HalpResponse requestPost(String jsonBody, String url) {
		return request("POST", url, jsonBody);
	}

	public HalpResponse requestGet(String url) {
		return request("GET", url, null);
	}

	private HalpResponse request(String method, String url, String body) {
		HttpURLConnection connection = null;
		try {
			Log.i(TAG, method + " " + url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// A null body, as from requestGet, skips output entirely. Fixed-length streaming
			// declares the UTF-8 byte count, not the character count, so "é" declares 2 bytes.
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int status = connection.getResponseCode();
			// Only 2xx counts as SUCCESS. Any other status, such as 404, gives FAILURE with the
			// server's error text as the body.
			boolean ok = status >= 200 && status < 300;
			String text = readAll(ok ? connection.getInputStream() : connection.getErrorStream());
			return new HalpResponse(ok ? AppConstants.NetworkResponse.SUCCESS
					: AppConstants.NetworkResponse.FAILURE, text);
		} catch (Exception e) {
			// Every exception, whether a malformed URL, an unreachable host or a read timeout, is
			// reported as TIMEOUT with an empty body.
			Log.e(TAG, method + " " + url + " failed: " + e);
			return new HalpResponse(AppConstants.NetworkResponse.TIMEOUT, "");
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Reads to end of stream and decodes as UTF-8. A null stream, which getErrorStream can return,
	 * yields an empty string. A non-null stream is closed even if reading fails.
	 */
	static String readAll(InputStream in) throws IOException {
		if (in == null)
			return "";
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
