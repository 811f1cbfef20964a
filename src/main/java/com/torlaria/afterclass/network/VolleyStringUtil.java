/*
 * Volley POST request that decodes the response body with its header charset and passes the text
 * unchanged to the listener. Only the map constructor supplies form parameters; the three-argument
 * one posts with a null map.
 */
package com.torlaria.afterclass.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class VolleyStringUtil extends com.android.volley.Request<String> {
	private Response.Listener<String> mListener;

	private Map<String, String> mMap;

	public VolleyStringUtil(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map map) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mMap = map;
	}

	public VolleyStringUtil(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mMap;
	}

	@Override
	protected com.android.volley.Response<String> parseNetworkResponse(
			com.android.volley.NetworkResponse response) {
		com.android.volley.Response<String> result;
		try {
			// When Content-Type names no charset, parseCharset falls back to Volley's default.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// No trimming or parsing happens, so a JSON body arrives as its raw text and
			// surrounding whitespace or newlines are kept.
			result = com.android.volley.Response.success(jsonString,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = com.android.volley.Response.error(new ParseError(e));
		} catch (Exception e) {
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);

	}
}
