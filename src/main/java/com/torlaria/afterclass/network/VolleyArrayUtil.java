/*
 * Volley request that decodes the response body with the charset named in its headers, parses it
 * as a JSON array and hands it to the listener. The map constructor sends a POST whose form
 * parameters come from the map through getParams; the three-argument constructor sends a GET with
 * a null map. Decoding or JSON errors become a ParseError for the error listener, and caching
 * follows the response's cache headers.
 */
package com.torlaria.afterclass.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class VolleyArrayUtil extends com.android.volley.Request<JSONArray> {
	private Response.Listener<JSONArray> mListener;

	private Map<String, String> mMap;

	public VolleyArrayUtil(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, Map map) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mMap = map;
	}

	public VolleyArrayUtil(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mMap;
	}

	@Override
	protected com.android.volley.Response<JSONArray> parseNetworkResponse(
			com.android.volley.NetworkResponse response) {
		com.android.volley.Response<JSONArray> result;
		try {
			// When Content-Type names no charset, parseCharset falls back to Volley's default.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			result = com.android.volley.Response.success(new JSONArray(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = com.android.volley.Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}

	@Override
	protected void deliverResponse(JSONArray response) {
		mListener.onResponse(response);

	}
}
