/*
 * Local image helpers that decode a file with a sample rate, shrink it so its long side fits
 * MAX_SIDE, optionally rotate it by its EXIF orientation, and write it back as JPEG to the same
 * path. compress chains these steps: getimage picks the sample rate, the bitmap is rotated if
 * needed, saveBitmapToPic writes it, and the bitmap is then recycled. Other helpers show a network
 * image through the shared ImageLoader, delete a picture under the student picture folder, and
 * pull img src values out of HTML.
 */
package com.torlaria.afterclass.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;

/**
 * 图片读取、压缩与保存
 */
public class BitmapUtil {

	// 压缩后图片长边的最大像素
	private static final int MAX_SIDE = 1280;
	/**
	 * Captures the quoted src value of an <img> tag, case-insensitively; single or double quotes
	 * both match, the value ends at the first quote of either kind, and an unquoted src is not
	 * matched.
	 */
	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*['\"]([^'\"]*)['\"]",
			Pattern.CASE_INSENSITIVE);

	// 按采样率读取本地图片
	public static Bitmap getSDCardBitmap(String path, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		// BitmapFactory returns null when the file is missing or cannot be decoded, and that null
		// is passed straight back.
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap getSDCardBitmap2(String path, int inSampleSize) {
		return getSDCardBitmap(path, inSampleSize);
	}

	// 按 RESOURCE_BASE_URL + 相对路径异步加载网络图片
	public static void readAnswerBitmapFromNetwork(Context context, String path, ImageView imageView) {
		ImageLoader.getInstance().displayImage(ConfigInfo.RESOURCE_BASE_URL + path, imageView);
	}

	/**
	 * 读取图片，inSampleSize 为 0 时按长边不超过 MAX_SIDE 计算采样率
	 */
	public static Bitmap getimage(String path, int inSampleSize) {
		// Any value of zero or below triggers automatic sampling, not just 0.
		if (inSampleSize <= 0) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// A bounds-only decode reads the size without allocating pixels. If it fails, the
			// sizes are -1, so the loop is skipped and the later decode returns null.
			BitmapFactory.decodeFile(path, bounds);
			int side = Math.max(bounds.outWidth, bounds.outHeight);
			inSampleSize = 1;
			// Doubles the rate until the sampled long side fits, e.g. a 4000 px side gives 4000,
			// 2000, 1000, so the rate is 4. Because of integer division, a 2561 px side stops at
			// rate 2 (2561/2 = 1280).
			while (side / inSampleSize > MAX_SIDE) {
				inSampleSize *= 2;
			}
		}
		return getSDCardBitmap(path, inSampleSize);
	}

	// 压缩图片文件（覆盖原文件）
	public static void getimage2(String path) {
		compress(path, 0);
	}

	// 压缩拍照得到的图片并按拍摄方向摆正（覆盖原文件）
	public static void saveBefore(String path) {
		int degree = 0;
		try {
			// Only the three plain rotation values are recognised. Other orientations, and a
			// failure to read the EXIF data, leave degree at 0, so the image is only shrunk.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degree = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degree = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degree = 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		compress(path, degree);
	}

	private static void compress(String path, int degree) {
		Bitmap bitmap = getimage(path, 0);
		// An unreadable file is left untouched.
		if (bitmap == null) {
			return;
		}
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// createBitmap can return the same instance when no change is needed, so the source is
			// recycled only when a new bitmap was made.
			if (rotated != bitmap) {
				bitmap.recycle();
				bitmap = rotated;
			}
		}
		saveBitmapToPic(bitmap, path);
		bitmap.recycle();
	}

	// 以 JPEG 保存，父目录不存在时创建
	public static void saveBitmapToPic(Bitmap bitmap, String path) {
		if (bitmap == null) {
			return;
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 85 of 100. A write error is only logged, so callers cannot tell
			// whether the file was saved.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 删除学生拍照目录下的图片
	public static void deleteBitmap(String name) {
		// The folder string and name are joined directly, so the folder value must end with a
		// separator. The delete result is ignored.
		new File(GlobalPar.getStudentPic() + name).delete();
	}

	// html 中所有 <img> 的 src
	public static List<String> getImgStr(String html) {
		List<String> list = new ArrayList<String>();
		Matcher matcher = IMG_SRC.matcher(html);
		while (matcher.find()) {
			// Group 1 is the src value without its quotes. Values come back in document order, and
			// HTML with no match gives an empty list.
			list.add(matcher.group(1));
		}
		return list;
	}
}
