/*
 * Sends GET requests through the shared Volley queue and reports each outcome to an IAsyncResponse
 * delegate as a string plus an error flag. On success, the body loses its line breaks and its
 * first three characters and is then checked as JSON. On failure, the Volley error type becomes a
 * code string that ReadApiMessageCode can turn into a message. The logging helpers print only when
 * the show_log resource equals "true", and split long text into 4000-character pieces.
 */
package com.Evdalio.Fantaisie.Screen.Lock.Insurance.volley;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.Evdalio.Fantaisie.Screen.Lock.Insurance.R;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyApiCaller {

	private String[] paramsArray;
	boolean isError;
	View view;
	private Context context;

	/**
	 * result is static, so every instance shares it; each callback assigns it just before handing
	 * it to the delegate.
	 */
	static String result = null;
	String TAG = "ApiResponce";
	String urlString = "";
	RequestQueue queue;

	/**
	 * This may be null, and both callbacks check it before calling.
	 */
	private IAsyncResponse delegate = null;

	public VolleyApiCaller(IAsyncResponse delegate, Context ctx) {
		this.delegate = delegate;
		context = ctx;
	}

	// GET request executed through Volley; result is passed to the delegate
	public void getRequest(String apiUrl) {

		jsonLog(TAG, "Web Api Url:\n" + apiUrl);

		StringRequest stringRequest = new StringRequest(Request.Method.GET, apiUrl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						result = response.replace("\r", "").replace("\n", "");
						result = result.substring(3);
						isError = false;

						// Text that is not valid JSON is replaced by the PARSE_ERROR code, so the
						// delegate sees the same code as for a Volley ParseError.
						if (!isJSONValid(result)) {
							isError = true;
							result = "PARSE_ERROR";
						}

						if (delegate != null) {
							delegate.onCallComplete(result, isError);
						}

						// Pretty-printing runs after the delegate has been called, so a
						// JSONException here only prints a stack trace and does not change what
						// the delegate received.
						try {
							if (response.startsWith("[")) {
								JSONArray responseJsonArray = new JSONArray(
										result);
								// toString(4) indents nested JSON by four spaces per level.
								displayJsonLog(TAG,
										responseJsonArray.toString(4));
							} else if (response.startsWith("{")) {
								JSONObject responseJsonObject = new JSONObject(
										result);
								displayJsonLog(TAG,
										responseJsonObject.toString(4));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The checks run from specific to general, and the order matters:
						// NoConnectionError is a subclass of NetworkError in Volley, so testing
						// NetworkError first would hide it.
						isError = true;
						if (error instanceof TimeoutError) {
							result = "TIME_OUT_ERROR";
							Log.e(TAG, "TIME_OUT_ERROR");
						} else if (error instanceof NoConnectionError) {
							result = "NO_CONNECTION_ERROR";
							Log.e(TAG, "NO_CONNECTION_ERROR");
						} else if (error instanceof AuthFailureError) {
							result = "AUTH_FAILURE_ERROR";
							Log.e(TAG, "AUTH_FAILURE_ERROR");
						} else if (error instanceof ServerError) {
							result = "SERVER_ERROR";
							Log.e(TAG, "SERVER_ERROR");
						} else if (error instanceof NetworkError) {
							result = "NETWORK_ERROR";
							Log.e(TAG, "NETWORK_ERROR");
						} else if (error instanceof ParseError) {
							result = "PARSE_ERROR";
							Log.e(TAG, "PARSE_ERROR");
						} else {
							// Any other error type gets SOMETHING_WRONG, which ReadApiMessageCode
							// shows as the network error text.
							result = "SOMETHING_WRONG";
						}
						if (delegate != null) {
							delegate.onCallComplete(result, isError);
						}
					}
				});
		// Each attempt waits up to 15000 ms, with Volley's default retry count and backoff
		// multiplier.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// the app-wide queue, so calls share its dispatcher threads
		queue = AppController.getInstance().getRequestQueue();
		queue.add(stringRequest);
	}

	public void jsonLog(String tag, String msg) {
		// The show_log resource string is the switch, and any value other than "true" keeps
		// logging silent.
		if (context.getString(R.string.show_log).equals("true")) {
			int maxLogSize = 4000;
			// Logcat cuts off long entries, so text is logged in 4000-character chunks by
			// recursion: a 9000-character message logs as 4000, 4000 and 1000.
			if (msg.length() > maxLogSize) {
				Log.e(tag, msg.substring(0, maxLogSize));
				jsonLog(tag, msg.substring(maxLogSize));
			} else {
				Log.e(tag, msg);
			}
		}
	}

	public void displayLog(String tag, String message) {
		if (context.getString(R.string.show_log).equals("true")) {
			// This single-line variant does no chunking, and " = " is appended to the tag.
			Log.e(tag + " = ", " " + message);

		}

	}

	public void displayJsonLog(String TAG, String jsonResponse) {

		if (context.getString(R.string.show_log).equals("true")) {
			int maxLogSize = 4000;
			// Uses the same chunking as jsonLog, here applied to the indented JSON output.
			if (jsonResponse.length() > maxLogSize) {
				Log.e(TAG, jsonResponse.substring(0, maxLogSize));
				displayJsonLog(TAG, jsonResponse.substring(maxLogSize));
			} else {
				Log.e(TAG, jsonResponse);
			}
		}

	}

	/**
	 * Returns true for text that parses as a JSON object or a JSON array, and false for anything
	 * else, such as a bare word.
	 */
	public boolean isJSONValid(String test)
	{
		try
		{
			new JSONObject(test);
		}
		catch (JSONException ex)
		{
			try {
				new JSONArray(test);
			} catch (JSONException e1)
			{
				return false;
			}
		}
		return true;
	}
}
