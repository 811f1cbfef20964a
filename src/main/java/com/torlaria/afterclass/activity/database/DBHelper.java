/*
 * Keeps a local SQLite table of class students used while choosing group members, with one row per
 * uid and an isin flag marking selection. Every reader goes through query, which turns cursor rows
 * into User objects in rowid order. Writers turn a User into ContentValues through toValues.
 * addAllUser replaces rows that share a uid inside one transaction, and dropTable empties the
 * table but keeps its schema.
 */
package com.torlaria.afterclass.activity.database;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torlaria.afterclass.model.User;

/**
 * 选择组员时暂存班级学生的本地表（uid 为主键，isin 记录是否选中）
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "afterclass.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "classuser";
	/**
	 * query reads the cursor by position 0 to 5, so this order must match the column order used
	 * there.
	 */
	private static final String[] COLUMNS = { "uid", "name", "icon", "gender", "idnumber", "isin" };

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
				+ " (uid TEXT PRIMARY KEY, name TEXT, icon TEXT, gender TEXT, idnumber TEXT, isin INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every stored student and recreates an empty table; no rows
		// are migrated.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	// 全部学生，没有时返回空列表
	public List<User> getALllUser() {
		return query(null, null);
	}

	// 已选中的学生
	public List<User> getSelectedUsers() {
		// toValues stores isin as 1 or 0, so "1" matches only selected students.
		return query("isin = ?", new String[] { "1" });
	}

	// 按姓名模糊查找
	public List<User> searchUsers(String name) {
		return query("name LIKE ?", new String[] { "%" + name + "%" });
	}

	// 保存学生（uid 相同则覆盖）
	public void addAllUser(List<User> users) {
		SQLiteDatabase db = getWritableDatabase();
		// Only setTransactionSuccessful makes the batch stick; if an exception leaves the loop
		// first, endTransaction rolls back every replace made in this call.
		db.beginTransaction();
		try {
			for (User user : users) {
				// REPLACE deletes the row with the same uid and inserts a new one, so a re-saved
				// student gets a new rowid and moves to the end of the query order.
				db.replace(TABLE, null, toValues(user));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void updateUser(User user) {
		// Every column is rewritten; if no stored row has this uid, nothing changes.
		getWritableDatabase().update(TABLE, toValues(user), "uid = ?", new String[] { user.getUid() });
	}

	// 清空暂存的学生
	public void dropTable() {
		// A null where clause deletes all rows, but the table stays, so later inserts need no
		// onCreate.
		getWritableDatabase().delete(TABLE, null, null);
	}

	private ContentValues toValues(User user) {
		ContentValues values = new ContentValues();
		values.put("uid", user.getUid());
		values.put("name", user.getName());
		values.put("icon", user.getIcon());
		values.put("gender", user.getGender());
		values.put("idnumber", user.getIdNumber());
		values.put("isin", user.isIn() ? 1 : 0);
		return values;
	}

	private List<User> query(String selection, String[] args) {
		List<User> users = new ArrayList<User>();
		// Ordering by rowid returns students in insertion order.
		Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "rowid");
		while (cursor.moveToNext()) {
			User user = new User();
			user.setUid(cursor.getString(0));
			user.setName(cursor.getString(1));
			user.setIcon(cursor.getString(2));
			user.setGender(cursor.getString(3));
			user.setIdNumber(cursor.getString(4));
			// Any stored value other than 1 reads as not selected.
			user.setIn(cursor.getInt(5) == 1);
			users.add(user);
		}
		cursor.close();
		return users;
	}
}
