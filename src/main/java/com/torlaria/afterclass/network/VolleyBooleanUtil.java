/*
 * Volley POST request that decodes the response body with its header charset, turns the text into
 * a Boolean and passes it to the listener. Only the map constructor supplies form parameters; the
 * three-argument one also posts, with a null map, so no parameters go out.
 */
package com.torlaria.afterclass.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class VolleyBooleanUtil extends com.android.volley.Request<Boolean> {
	private Response.Listener<Boolean> mListener;

	private Map<String, String> mMap;

	public VolleyBooleanUtil(String url, Response.Listener<Boolean> listener, Response.ErrorListener errorListener, Map map) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mMap = map;
	}

	public VolleyBooleanUtil(String url, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mMap;
	}

	@Override
	protected com.android.volley.Response<Boolean> parseNetworkResponse(
			com.android.volley.NetworkResponse response) {
		com.android.volley.Response<Boolean> result;
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// new Boolean(String) gives true only for "true" in any letter case, so "TRUE" is true
			// but "1" or "true\n" is false, never a ParseError.
			result = com.android.volley.Response.success(new Boolean(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = com.android.volley.Response.error(new ParseError(e));
		} catch (Exception e) {
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	@Override
	protected void deliverResponse(Boolean response) {
		mListener.onResponse(response);

	}
}
