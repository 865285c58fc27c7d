/*
 * Sends an HTTP request built from a method, a URL and the shared header map, then reports the
 * outcome through RequestListener. setHeaders replaces the map used by later calls, and each call
 * takes its own copy before its worker thread starts. The worker reads the status and the whole
 * body first, and only then posts one listener callback to the activity's UI thread, so listener
 * code may touch views.
 */
package com.fenvotia.securepass;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request at a time per call: it runs on its own thread, and the listener is answered on
 * the activity's UI thread with the tag and the whole response body as text (line ends kept), or
 * with the error's message.
 */
public class RequestNetwork {
	
	private final Activity activity;
	private HashMap<String, Object> headers = new HashMap<>();
	
	public RequestNetwork(Activity _activity) {
		activity = _activity;
	}
	
	public void setHeaders(HashMap<String, Object> _headers) {
		headers = _headers;
	}
	
	public void startRequestNetwork(final String _method, final String _url, final String _tag, final RequestListener _listener) {
		// Copied before the thread starts, so a setHeaders call made while this request runs does
		// not change its headers.
		final HashMap<String, Object> requestHeaders = new HashMap<>(headers);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
					connection.setRequestMethod(_method);
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					for (Map.Entry<String, Object> header : requestHeaders.entrySet()) {
						connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
					}
					// A POST opens and closes the output stream with nothing written, so it is
					// sent with an empty body.
					if (_method.equals("POST")) {
						connection.setDoOutput(true);
						connection.getOutputStream().close();
					}
					final int code = connection.getResponseCode();
					// A status of 400 or above reads the error stream, which can be null; the body
					// then stays "".
					InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (stream != null) {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = stream.read(buffer)) != -1) {
							body.write(buffer, 0, read);
						}
						stream.close();
					}
					connection.disconnect();
					final String text = body.toString("UTF-8");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (code < 400) {
								_listener.onResponse(_tag, text);
							}
							else {
								// For example, status 404 with body "Not found" gives "HTTP 404:
								// Not found".
								_listener.onErrorResponse(_tag, "HTTP " + code + ": " + text);
							}
						}
					});
				} catch (final Exception e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// String.valueOf turns a null exception message into the text "null".
							_listener.onErrorResponse(_tag, String.valueOf(e.getMessage()));
						}
					});
				}
			}
		}).start();
	}
	
	public interface RequestListener {
		void onResponse(String tag, String response);
		void onErrorResponse(String tag, String message);
	}
}
