/*
 * Checks for and installs a newer app package. The constructor starts checkUpdate at once: it may
 * replace CONFIG_URL with a saved server_config value, fetches the profile list through the shared
 * Volley queue, and on success or error runs compareVersion on a worker thread against
 * ConfigInfo.apk_version. downloadPackage streams the package into the root folder on its own
 * thread and watches cancelDownload. update then hands that file to the system installer, so it
 * needs a download to have set apkFile first. Every callback is posted through a main-looper
 * Handler.
 */
package com.torlaria.afterclass.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.model.ServerProfile;
import com.torlaria.afterclass.network.VolleyStringUtil;

/**
 * 应用升级：创建即重新读取配置列表，再在后台比较本机版本与服务器版本（ConfigInfo.apk_version），
 * 可下载新安装包并交给系统安装。回调都在主线程执行。
 */
public class UpdateManager {

	private Context ctx;
	private UpdateCallback callback;
	/**
	 * Bound to the main looper, so callbacks posted from worker threads run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because the UI thread sets it while the download thread checks it on every loop.
	 */
	private volatile boolean canceled;
	/**
	 * Set by downloadPackage and read by update; it is null until a download has started.
	 */
	private File apkFile;

	public UpdateManager(Context context, UpdateCallback updateCallback) {
		ctx = context;
		callback = updateCallback;
		// The check starts inside the constructor, so the callback must be ready for
		// checkUpdateCompleted as soon as the object exists.
		checkUpdate();
	}

	// 与登录页相同：配置列表地址取自 server_config；取得后应用（读取失败时用已有的版本）再比较
	private void checkUpdate() {
		String serverStr = APPUtil.getUserDataStr(ctx, "server_config");
		// A saved value that is blank or equal to SERVER_URL is ignored, leaving CONFIG_URL as it
		// was.
		if (serverStr != null && !serverStr.trim().equals("") && !serverStr.trim().equals(ConfigInfo.SERVER_URL)) {
			ConfigInfo.CONFIG_URL = serverStr;
		}
		MyApplication.getInstance().getRequestQueue().add(new VolleyStringUtil(ConfigInfo.CONFIG_URL, new Response.Listener<String>() {
			public void onResponse(String response) {
				// The fetched profiles are applied first, so compareVersion reads the refreshed
				// apk_version.
				ServerUtil.handleConfigInfo(ctx, JsonUtils.createJsonToListBean(response, ServerProfile.class));
				compareVersion();
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// On a network error the comparison still runs, against whatever apk_version is
				// already set.
				compareVersion();
			}
		}));
	}

	// 与设置页相同的比较：本机版本按各段数字排在服务器版本之前即有新版本
	private void compareVersion() {
		new Thread(new Runnable() {
			public void run() {
				String curVersion = "";
				try {
					// If the lookup fails, the current version stays "", which compareVersion
					// treats as all-zero segments, so any nonzero server version counts as newer.
					curVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				final String newVersion = ConfigInfo.apk_version;
				// A null or blank server version never reports an update; the server version
				// string is what the callback gets as updateInfo.
				final boolean hasUpdate = newVersion != null && !newVersion.trim().equals("")
						&& curVersion != null && compareVersion(curVersion, newVersion) < 0;
				handler.post(new Runnable() {
					public void run() {
						callback.checkUpdateCompleted(hasUpdate, newVersion);
					}
				});
			}
		}).start();
	}

	// 按点分段比较版本名，每段取其中的数字按数值比较，缺少的段为 0
	public static int compareVersion(String a, String b) {
		// Example: "1.2.10" vs "1.2.9b" strips to 10 and 9 in the third segment, so the result is
		// 1; "1.2" equals "1.2.0" because a missing segment is 0. A digit run too long for a long
		// throws NumberFormatException.
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = i < pa.length ? pa[i].replaceAll("\\D", "") : "";
			String sb = i < pb.length ? pb[i].replaceAll("\\D", "") : "";
			long x = sa.isEmpty() ? 0 : Long.parseLong(sa);
			long y = sb.isEmpty() ? 0 : Long.parseLong(sb);
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * 下载 RESOURCE_BASE_URL + APK_NAME + "-" + apk_version + ".apk" 到 GlobalPar.getRoot()
	 */
	public void downloadPackage() {
		canceled = false;
		// The name joins APK_NAME, "-", apk_version and ".apk", e.g. "app" and "2.1" give
		// app-2.1.apk. The root path is joined directly, so it must end with a separator.
		final String name = ConfigInfo.APK_NAME + "-" + ConfigInfo.apk_version + ".apk";
		apkFile = new File(GlobalPar.getRoot() + name);
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				InputStream in = null;
				FileOutputStream out = null;
				try {
					conn = (HttpURLConnection) new URL(ConfigInfo.RESOURCE_BASE_URL + name)
							.openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(60000);
					// Only 200 is accepted; any other code becomes an IOException, so the catch
					// block reports failure.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					// getContentLength is -1 when the size is unknown, in which case no progress
					// is posted.
					int length = conn.getContentLength();
					in = conn.getInputStream();
					out = new FileOutputStream(apkFile);
					byte[] buf = new byte[8192];
					int count = 0;
					int progress = -1;
					int len;
					// canceled is checked before each read, so a cancel takes effect within one 8
					// KB chunk.
					while (!canceled && (len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
						count += len;
						// Progress is posted only when the whole percentage changes, so there are
						// at most about 101 posts. count*100L is computed as a long so it does not
						// overflow int, e.g. 3,000,000 of 12,000,000 bytes gives 25.
						if (length > 0 && count * 100L / length != progress) {
							progress = (int) (count * 100L / length);
							final int p = progress;
							handler.post(new Runnable() {
								public void run() {
									callback.downloadProgressChanged(p);
								}
							});
						}
					}
					// The streams are closed before the outcome is posted, so the file is complete
					// on disk when downloadCompleted runs; closing them again in finally has no
					// effect under the Closeable contract.
					out.close();
					in.close();
					conn.disconnect();
					if (canceled) {
						apkFile.delete();
						handler.post(new Runnable() {
							public void run() {
								callback.downloadCanceled();
							}
						});
					} else {
						handler.post(new Runnable() {
							public void run() {
								callback.downloadCompleted(true, null);
							}
						});
					}
				} catch (final IOException e) {
					e.printStackTrace();
					// A failed or partial file is deleted, and the callback gets false with the
					// exception text appended to its message.
					apkFile.delete();
					handler.post(new Runnable() {
						public void run() {
							callback.downloadCompleted(false, "安装包下载失败：" + e.getMessage());
						}
					});
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	public void cancelDownload() {
		// Only sets the flag; the download thread sees it at its next loop check, then deletes the
		// file and posts downloadCanceled.
		canceled = true;
	}

	// 打开系统安装界面安装下载好的安装包
	public void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * All four methods run on the main thread; downloadCompleted covers both success (true, null
	 * message) and failure (false, message).
	 */
	public interface UpdateCallback {
		void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo);

		void downloadCanceled();

		void downloadCompleted(Boolean success, CharSequence errorMsg);

		void downloadProgressChanged(int progress);
	}
}
