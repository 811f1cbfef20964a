/*
 * Builds the app's storage tree under one root, with a student subtree and a teacher subtree that
 * each hold fixed child folders. Each path is built by appending to its parent getter's result.
 * Every call walks up through its parents and passes each level through dir, so parent folders
 * exist before a file is written. getUserGrade turns a 1-based grade into its display name.
 */
package com.torlaria.afterclass.configs;

import java.io.File;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;

/**
 * 本地存储目录。每个方法返回以分隔符结尾的目录路径（调用处直接拼接文件名），目录不存在时先创建。
 */
public class GlobalPar {

	// 根目录：应用的外部文件目录，不可用时用内部文件目录
	public static String getRoot() {
		MyApplication app = MyApplication.getInstance();
		File base = app.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable, so the root can
		// point to internal storage, depending on the storage state at each call.
		if (base == null) {
			base = app.getFilesDir();
		}
		return dir(base.getAbsolutePath() + File.separator);
	}

	private static String dir(String path) {
		File file = new File(path);
		// mkdirs also creates any missing parents; the path is returned whether or not creation
		// succeeded.
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	// 学生
	public static String getStudentRoot() {
		return dir(getRoot() + "student" + File.separator);
	}

	public static String getStudentPic() {
		return dir(getStudentRoot() + "pic" + File.separator);
	}

	public static String getStudentQue() {
		return dir(getStudentRoot() + "questions" + File.separator);
	}

	public static String getStudentTrail() {
		return dir(getStudentRoot() + "trail" + File.separator);
	}

	public static String getStudentStatisticks() {
		return dir(getStudentRoot() + "statistics" + File.separator);
	}

	// 离线包下载目录与解压目录
	public static String getStudentZip() {
		return dir(getStudentRoot() + "zip" + File.separator);
	}

	public static String getUnStudentZip() {
		return dir(getStudentRoot() + "unzip" + File.separator);
	}

	// 教师
	public static String getTeacherRoot() {
		return dir(getRoot() + "teacher" + File.separator);
	}

	public static String getTeacherPic() {
		return dir(getTeacherRoot() + "pic" + File.separator);
	}

	public static String getTeacherQue() {
		return dir(getTeacherRoot() + "questions" + File.separator);
	}

	public static String getTeacherTrail() {
		return dir(getTeacherRoot() + "trail" + File.separator);
	}

	public static String getTeacherStatisticks() {
		return dir(getTeacherRoot() + "statistics" + File.separator);
	}

	public static String getTeacherStudents() {
		return dir(getTeacherRoot() + "students" + File.separator);
	}

	public static String getTeacherZip() {
		return dir(getTeacherRoot() + "zip" + File.separator);
	}

	public static String getUnTeacherZip() {
		return dir(getTeacherRoot() + "unzip" + File.separator);
	}

	// 拍照、裁剪、头像等图片
	public static String getTeacherPhoto() {
		return dir(getTeacherRoot() + "photo" + File.separator);
	}

	/**
	 * 年级名称，与 R.array.grade 一致（grade 从 1 开始），超出范围返回空串
	 */
	public static String getUserGrade(int grade) {
		String[] grades = MyApplication.getInstance().getResources().getStringArray(R.array.grade);
		// For example, grade 1 returns grades[0]; 0, negative values and anything above the array
		// length return an empty string.
		if (grade >= 1 && grade <= grades.length) {
			return grades[grade - 1];
		}
		return "";
	}
}
