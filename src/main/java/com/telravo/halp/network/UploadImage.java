/*
 * Posts one file as a multipart/form-data body and returns the server's reply text, or a JSON
 * failure object built by failure. The body holds a single part: its headers, the file bytes
 * copied from disk in 8 KB chunks, then the closing boundary. The reply is read through
 * NetworkManager.readAll, from the normal stream for 2xx and from the error stream otherwise.
 */
package com.telravo.halp.network;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import android.util.Log;

/**
 * Uploads one image file as the multipart form part "file" to
 * BASE_URL + "upload/" + type + "/" + idPart and answers the server's JSON text.
 */
public class UploadImage {

	private static final String TAG = "UploadImage";
	private static final String LINE_END = "\r\n";
	private static final String TWO_HYPHENS = "--";

	public UploadImage() {
	}

	public String uploadFile(String filePath, String idPart, String token, String type) {
		HttpURLConnection connection = null;
		// The same boundary text goes into the Content-Type header below and into both delimiter
		// lines of the body, so all three must stay in step.
		String boundary = "*****" + System.currentTimeMillis() + "*****";
		try {
			File file = new File(filePath);
			String url = AppConstants.BASE_URL + "upload/" + type + "/" + idPart;
			Log.i(TAG, "POST " + url);

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			// A null token is sent as an empty header value rather than omitted.
			connection.setRequestProperty("token", token == null ? "" : token);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes(TWO_HYPHENS + boundary + LINE_END);
			out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END);
			// The part is always labelled image/jpeg, whatever the file's actual format.
			out.writeBytes("Content-Type: image/jpeg" + LINE_END);
			out.writeBytes(LINE_END);

			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();

			out.writeBytes(LINE_END);
			// The CRLF ends the file bytes. The closing delimiter is the boundary with two hyphens
			// on each side, which ends the multipart body.
			out.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
			out.flush();
			out.close();

			int status = connection.getResponseCode();
			boolean ok = status >= 200 && status < 300;
			String body = NetworkManager.readAll(ok ? connection.getInputStream() : connection.getErrorStream());
			// An empty reply, whether success or error, becomes a failure object naming the
			// status, such as "Upload failed with HTTP status 500".
			if (body.length() == 0)
				return failure("Upload failed with HTTP status " + status);
			return body;
		} catch (Exception e) {
			Log.e(TAG, "Upload failed: " + e);
			return failure("Error occured while uploading image.");
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private String failure(String message) {
		try {
			JSONObject json = new JSONObject();
			json.put("status", "failure");
			json.put("message", message);
			return json.toString();
		} catch (Exception e) {
			// Fixed text used only if building the JSON object throws.
			return "{\"status\":\"failure\"}";
		}
	}
}
