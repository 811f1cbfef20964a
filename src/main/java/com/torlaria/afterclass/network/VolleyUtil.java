/*
 * Volley request that decodes the response body with its header charset, parses it as a JSON
 * object and hands it to the listener. The map constructor sends a POST with the map as form
 * parameters via getParams; the three-argument constructor sends a GET with a null map. Decoding
 * or JSON errors become a ParseError for the error listener, and caching follows the response's
 * cache headers.
 */
package com.torlaria.afterclass.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyUtil extends com.android.volley.Request<JSONObject> {
	private Response.Listener<JSONObject> mListener;

	private Map<String, String> mMap;

	public VolleyUtil(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Map map) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mMap = map;
	}

	public VolleyUtil(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mMap;
	}

	@Override
	protected com.android.volley.Response<JSONObject> parseNetworkResponse(
			com.android.volley.NetworkResponse response) {
		com.android.volley.Response<JSONObject> result;
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// The body must be a JSON object: a top-level array such as "[1]" or an empty body
			// throws JSONException and ends as a ParseError.
			result = com.android.volley.Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = com.android.volley.Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);

	}
}
