/*
 * File helpers for UTF-8 text, Java-serialized objects, and moving or copying files and folder
 * trees, where errors are logged and turned into null, false or no action. Writers open their file
 * through parent, which first creates any missing parent folders. Folder moves try a rename first,
 * and otherwise fall back to MoveFiles. MoveFiles walks the tree, moves each file with moveTo
 * (rename, or copy then delete) and removes each emptied source folder.
 */
package com.torlaria.afterclass.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;

import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.model.SourseTag;

/**
 * 本地文件缓存：文本文件（UTF-8）、Java 序列化对象（轨迹、题目、教材），以及离线包的目录移动。
 * 出错时只打印异常，不向调用方抛出。
 */
public class FileCache {

	// 读取整个文本文件，文件不存在或读取失败返回 null
	public static String getFile(String path) {
		File file = new File(path);
		// Folders and missing paths both return null, the same value as a read failure.
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			// The whole file is buffered before decoding, so a multi-byte character split across
			// two reads still decodes correctly.
			return bos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// 覆盖写入文本文件，父目录不存在时创建
	public static void putStr(String path, String content) {
		try {
			// FileOutputStream truncates an existing file; null content writes an empty file.
			OutputStream out = new FileOutputStream(parent(path));
			out.write((content == null ? "" : content).getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isFileExist(String path) {
		return new File(path).isFile();
	}

	public static Object readObject(String path) {
		try {
			// Any failure is logged and returns null, including a missing file, a class that
			// cannot be found, or data that is not a serialized stream.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void writeObject(String path, Object obj) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(parent(path)));
			out.writeObject(obj);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public static List<ParentQuestion> readObjectPq(String path) {
		// The isFile check returns null for a missing cache without a logged exception. The cast
		// checks only that the object is a List; element types are checked only when the caller
		// uses the elements.
		return new File(path).isFile() ? (List<ParentQuestion>) readObject(path) : null;
	}

	public static void writeObjectPq(String path, List<ParentQuestion> list) {
		writeObject(path, list);
	}

	@SuppressWarnings("unchecked")
	public static List<SourseTag> readObjectTag(String path) {
		return new File(path).isFile() ? (List<SourseTag>) readObject(path) : null;
	}

	public static void writeObjectTag(String path, List<SourseTag> list) {
		writeObject(path, list);
	}

	/**
	 * 把 srcDir 中的文件与子目录合并到已存在的 dstDir（同名文件被覆盖），移完后删除 srcDir
	 */
	public static void MoveFiles(File srcDir, File dstDir) {
		// listFiles returns null when srcDir is missing or is not a folder, and then nothing is
		// moved or created.
		File[] files = srcDir.listFiles();
		if (files == null) {
			return;
		}
		// The destination is created even for an empty source, so an empty source folder still
		// yields the target folder.
		dstDir.mkdirs();
		for (File file : files) {
			File dst = new File(dstDir, file.getName());
			if (file.isDirectory()) {
				// Subfolders recurse into a same-named destination folder, so the tree shape is
				// kept and existing destination entries with other names remain.
				MoveFiles(file, dst);
			} else {
				moveTo(file, dst);
			}
		}
		// File.delete removes only an empty folder, so srcDir stays when any entry inside it
		// failed to move.
		srcDir.delete();
	}

	public static void MoveDirs(String src, String dst) {
		MoveFiles(new File(src), new File(dst));
	}

	// 整个目录移动到 dst（dst 不存在时）
	public static void moveDirectory(String src, String dst) {
		File srcDir = new File(src);
		File dstDir = new File(dst);
		if (dstDir.getParentFile() != null) {
			dstDir.getParentFile().mkdirs();
		}
		// renameTo can fail, for example when dst already exists or is on another file system; the
		// fallback then merges the contents file by file.
		if (!srcDir.renameTo(dstDir)) {
			MoveFiles(srcDir, dstDir);
		}
	}

	// 复制目录（含子目录）到 dst
	public static void copyFolder(String src, String dst) {
		File[] files = new File(src).listFiles();
		if (files == null) {
			return;
		}
		// Same-named files in dst are overwritten and the source tree is left as it was.
		new File(dst).mkdirs();
		for (File file : files) {
			File target = new File(dst, file.getName());
			if (file.isDirectory()) {
				copyFolder(file.getAbsolutePath(), target.getAbsolutePath());
			} else {
				copy(file, target);
			}
		}
	}

	// 把文件移到目录 dstDir 下，同名文件被覆盖
	public static void moveFile(String srcFile, String dstDir) {
		File src = new File(srcFile);
		File dir = new File(dstDir);
		dir.mkdirs();
		moveTo(src, new File(dir, src.getName()));
	}

	private static void moveTo(File src, File dst) {
		// The existing target is removed first because renameTo does not replace an existing file
		// on every platform.
		if (dst.exists()) {
			dst.delete();
		}
		// When rename fails, the file is copied and the source is deleted only if the copy
		// succeeded. If both fail, the source stays and the old target is already gone.
		if (!src.renameTo(dst) && copy(src, dst)) {
			src.delete();
		}
	}

	/**
	 * Copies in 8 KB chunks over dst and reports success as a boolean, so moveTo can decide
	 * whether to delete the source.
	 */
	private static boolean copy(File src, File dst) {
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static File parent(String path) {
		File file = new File(path);
		// Returns the same File after making sure its parent folder exists, so the caller can open
		// it for writing right away.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}
}
