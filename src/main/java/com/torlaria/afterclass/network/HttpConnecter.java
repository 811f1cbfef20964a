/*
 * Blocking HTTP helpers that send a GET, a URL-encoded form POST or a multipart upload, and return
 * the response body as a UTF-8 string. Each public method gets its connection from open, which
 * sets the timeouts and turns off caching. It then writes any body and passes the connection to
 * read, which turns a non-2xx status into an IOException and disconnects in every case. Both
 * multipart overloads go through upload and differ only in the field-name prefix of their file
 * list. Parts are written in a fixed order: text params, then the optional trail file, then the
 * numbered files, then the closing boundary.
 */
package com.torlaria.afterclass.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 阻塞式 HTTP 请求（UTF-8），只能在子线程中调用，返回响应体文本。
 */
public class HttpConnecter {

	private static final String CHARSET = "UTF-8";
	private static final String BOUNDARY = "----AfterclassBoundary7d4a6d158c9";

	public static String get(String url) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("GET");
		return read(conn);
	}

	/**
	 * 表单提交
	 */
	public static String post(String url, List<NameValuePair> params) throws IOException {
		// Joins name=value pairs with '&' and URL-encodes each side as UTF-8, with a space
		// becoming '+'; a null value is sent as empty, so [a=1, b=null] becomes a=1&b=.
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), CHARSET));
		}
		byte[] body = sb.toString().getBytes(CHARSET);
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		// The body is built in full before the connection opens, so its exact byte count can be
		// declared and the connection streams it without buffering it again.
		conn.setFixedLengthStreamingMode(body.length);
		try {
			conn.getOutputStream().write(body);
			conn.getOutputStream().close();
		} catch (IOException e) {
			// On a write failure the connection is released here, because read, which normally
			// disconnects, is never reached.
			conn.disconnect();
			throw e;
		}
		return read(conn);
	}

	/**
	 * 上传答案：轨迹文件为 trail，图片依次为 pic0、pic1…，服务器返回各自的存储路径
	 * {"trail":..,"pic0":..}。isSave 仅表示调用方是否保存轨迹图片，上传内容不变。
	 */
	public static String post(String url, List<NameValuePair> params, File trailFile, List<File> pics,
			boolean isSave) throws IOException {
		return upload(url, params, trailFile, pics, "pic");
	}

	/**
	 * 上传文件（头像、班级图标等）：文件依次为 content0、content1…，返回 {"content0":..}。
	 * trailFile 不为空时同样以 trail 上传。
	 */
	public static String post2(String url, List<NameValuePair> params, List<File> files, File trailFile,
			boolean isSave) throws IOException {
		// upload takes the trail file before the file list, which is the reverse of this method's
		// parameter order.
		return upload(url, params, trailFile, files, "content");
	}

	private static String upload(String url, List<NameValuePair> params, File trailFile, List<File> files,
			String prefix) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Each part below is opened with "--" plus this same constant, so the header and the part
		// writes must share one boundary value.
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = conn.getOutputStream();
		try {
			if (params != null) {
				for (NameValuePair pair : params) {
					// Each text param becomes its own part with a plain-text UTF-8 header; a null
					// value is written as an empty body.
					out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pair.getName()
							+ "\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n").getBytes(CHARSET));
					out.write((pair.getValue() == null ? "" : pair.getValue()).getBytes(CHARSET));
					out.write("\r\n".getBytes(CHARSET));
				}
			}
			if (trailFile != null) {
				writeFile(out, "trail", trailFile);
			}
			if (files != null) {
				// Field names are the prefix plus the list index, e.g. prefix "pic" with three
				// files gives pic0, pic1, pic2; an empty list adds no parts.
				for (int i = 0; i < files.size(); i++) {
					writeFile(out, prefix + i, files.get(i));
				}
			}
			// The closing delimiter is the boundary followed by "--", which marks the end of the
			// multipart body.
			out.write(("--" + BOUNDARY + "--\r\n").getBytes(CHARSET));
			out.close();
		} catch (IOException e) {
			// The stream is closed quietly so that the original exception, not a close failure,
			// reaches the caller.
			try {
				out.close();
			} catch (IOException ignored) {
			}
			conn.disconnect();
			throw e;
		}
		return read(conn);
	}

	/**
	 * Writes one file part: a header with the field name and the file's own name, the raw bytes
	 * copied in 8 KB chunks, then the CRLF that ends the part. The file is closed even if copying
	 * fails, and the output stream stays open for the caller.
	 */
	private static void writeFile(OutputStream out, String name, File file) throws IOException {
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(CHARSET));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
		}
		out.write("\r\n".getBytes(CHARSET));
	}

	private static HttpURLConnection open(String url) throws IOException {
		// Every request uses a 30 s connect timeout and a 60 s read timeout, and caching is off so
		// each call reaches the server.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		conn.setUseCaches(false);
		return conn;
	}

	// 非 2xx 响应作为 IOException 抛出
	private static String read(HttpURLConnection conn) throws IOException {
		try {
			int code = conn.getResponseCode();
			// Any status outside 200 to 299 becomes an IOException that carries only the code; the
			// error body is not read.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			// The whole body is buffered in memory and decoded as UTF-8, whatever charset the
			// server declares.
			return bos.toString(CHARSET);
		} finally {
			// Disconnecting in finally releases the connection on success and on every failure,
			// which is why callers never disconnect after read.
			conn.disconnect();
		}
	}
}
