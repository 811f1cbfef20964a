/*
 * Computes request signatures. The two list overloads copy the pairs into a sorted map and
 * delegate to the map version, so all three public methods give the same result for the same
 * pairs, and sign2 differs from sign only in name.
 */
package com.torlaria.afterclass.network;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

/**
 * 接口签名：参数按名称排序（忽略 ignoreParamNames 与 sign 本身），
 * 拼成 secret + 名1值1 + 名2值2 … + secret，取 SHA-1 的大写十六进制。
 */
public class SignUtils {

	public static String sign(Map<String, String> params, List<String> ignoreParamNames, String secret) {
		StringBuilder sb = new StringBuilder(secret);
		// TreeMap sorts names by String.compareTo, so "B" comes before "a". For example, {b=2,
		// a=1} with secret s hashes the string "sa1b2s".
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			String name = entry.getKey();
			if ("sign".equals(name) || entry.getValue() == null
					|| (ignoreParamNames != null && ignoreParamNames.contains(name))) {
				continue;
			}
			sb.append(name).append(entry.getValue());
		}
		sb.append(secret);
		return sha1(sb.toString());
	}

	public static String sign(List<NameValuePair> params, List<String> ignoreParamNames, String secret) {
		Map<String, String> map = new TreeMap<String, String>();
		for (NameValuePair pair : params) {
			// When a name repeats, only its last value is kept; a null name makes the TreeMap put
			// throw.
			map.put(pair.getName(), pair.getValue());
		}
		return sign(map, ignoreParamNames, secret);
	}

	// 日志上传使用（与 sign 相同的规则）
	public static String sign2(List<NameValuePair> params, List<String> ignoreParamNames, String secret) {
		return sign(params, ignoreParamNames, secret);
	}

	private static String sha1(String str) {
		try {
			byte[] bytes = MessageDigest.getInstance("SHA-1").digest(str.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				// Each of the 20 digest bytes becomes two uppercase hex digits, giving a
				// 40-character result.
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
