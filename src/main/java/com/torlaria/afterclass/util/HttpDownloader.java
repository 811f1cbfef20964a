/*
 * Loads a list of DrawPath trail objects for a URL, returning a locally cached copy when one
 * exists and otherwise downloading it over HTTP and deserializing it with a class allowlist. A
 * download is cached for later calls. downfile drives this path and calls getInputStream to open
 * the connection, which overwrites the url field each time. createSDFile and write2SDFromInput
 * separately copy any stream into a file on disk.
 */
package com.torlaria.afterclass.util;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.model.DrawPath;
import com.torlaria.afterclass.model.MyPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpDownloader {

	private URL url = null;
	// 轨迹文件里只会有这些类（ArrayList<DrawPath>，DrawPath 含 Integer 与 MyPath，MyPath 含 float[]）
	private static final List<String> TRAIL_CLASSES = Arrays.asList(ArrayList.class.getName(),
			DrawPath.class.getName(), Integer.class.getName(), Number.class.getName(),
			MyPath.class.getName(), float[].class.getName());

	// 根据url获取轨迹数据，优先读取本地缓存，否则从网络下载并写入缓存
	public List<DrawPath> downfile(String urlStr) {
		List<DrawPath> content=null;
		String path = null;
		InputStream input = null;
		ObjectInputStream objectInput = null;
		if (urlStr == null) {
			return content;
		} else {
			// The cache file sits under the teacher or student trail directory chosen by
			// MyApplication.isTeacher, with the raw urlStr appended, so the same URL is cached
			// separately per role.
			String cachePath=MyApplication.isTeacher?GlobalPar.getTeacherTrail():GlobalPar.getStudentTrail();
			cachePath+=urlStr;
			if (FileCache.isFileExist(cachePath)) {
				content=(List<DrawPath>) FileCache.readObject(cachePath);
			} else {
				try {
					path=urlStr;
					// The base URL is prepended only when urlStr does not already contain it, so
					// relative paths and full resource URLs both work.
					if (!urlStr.contains(ConfigInfo.RESOURCE_BASE_URL)) {
						path = ConfigInfo.RESOURCE_BASE_URL + urlStr;
					}
					input = getInputStream(path);
					objectInput = new ObjectInputStream(input) {
						// 下载的内容只还原为轨迹，其他类一律拒绝
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							// Any class outside TRAIL_CLASSES aborts reading with
							// InvalidClassException, which the IOException catch prints, leaving
							// content null and nothing cached.
							if (!TRAIL_CLASSES.contains(desc.getName())) {
								throw new InvalidClassException(desc.getName(), "not a trail class");
							}
							return super.resolveClass(desc);
						}
					};
					
					content=(List<DrawPath>) objectInput.readObject();
					if (content!=null) {
						FileCache.writeObject(cachePath,content);
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} finally {
					try {
						// Closing the ObjectInputStream also closes the wrapped stream; the raw
						// stream is closed directly only when the ObjectInputStream was never
						// created, e.g. when reading its stream header failed.
						if (objectInput != null) {
							objectInput.close();
						} else if (input != null) {
							input.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return content;
	}

	// 根据URL到网络下载文件并返回输入字节流
	public InputStream getInputStream(String urlStr) throws IOException {
		HttpURLConnection urlConn = null;
		InputStream is = null;

		try {
			// A malformed URL is caught below and yields null; other I/O failures, such as an HTTP
			// error status raised by getInputStream, propagate to the caller.
			url = new URL(urlStr);
			// 此处的urlConn对象实际上是根据URL的请求协议(此处是http:)生成的URLConnection类的子类HTTPURLConnection,故此处最好将其转化为HttpURLConnection类型的对象,以便用到
			// 多的方法:如setRequestMethod()等.
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestProperty("Connection", "close");  
	        urlConn.connect();
			is = urlConn.getInputStream();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return is;
	}

	/***
	 * 在SD卡上创建文件
	 * 
	 * @throws IOException
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(fileName);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	/**
	 * 把下载下来的数据写入到本地
	 * 
	 * @param input
	 *            数据流
	 * @return 写到本地的文件
	 */
	public File write2SDFromInput(String outFile, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			file = createSDFile(outFile);
			output = new FileOutputStream(file);
			// Copies in 5120-byte chunks and writes only the count read, since the last read is
			// usually partial: 12000 bytes are written as 5120, 5120 and 1760. The input stream is
			// left for the caller to close.
			byte buffer[] = new byte[5 * 1024];
			int temp; // 将数据写入输出流
			while ((temp = input.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, temp);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
