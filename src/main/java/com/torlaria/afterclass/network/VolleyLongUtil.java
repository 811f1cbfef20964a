/*
 * Volley POST request that decodes the response body with its header charset, parses it as a
 * decimal Long and passes it to the listener. Only the map constructor supplies form parameters;
 * the three-argument one posts with a null map.
 */
package com.torlaria.afterclass.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class VolleyLongUtil extends com.android.volley.Request<Long> {
	private Response.Listener<Long> mListener;

	private Map<String, String> mMap;

	public VolleyLongUtil(String url, Response.Listener<Long> listener, Response.ErrorListener errorListener, Map map) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mMap = map;
	}

	public VolleyLongUtil(String url, Response.Listener<Long> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mMap;
	}

	@Override
	protected com.android.volley.Response<Long> parseNetworkResponse(
			com.android.volley.NetworkResponse response) {
		com.android.volley.Response<Long> result;
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// The body must be a bare decimal number: "42" gives 42, but "42\n", "4.2" or a value
			// above Long.MAX_VALUE throws NumberFormatException, which the generic catch turns
			// into a ParseError.
			result = com.android.volley.Response.success(new Long(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = com.android.volley.Response.error(new ParseError(e));
		} catch (Exception e) {
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	@Override
	protected void deliverResponse(Long response) {
		mListener.onResponse(response);

	}
}
