/*
 * Static helpers for the "userselect" shared-preferences file, opened with MODE_MULTI_PROCESS,
 * plus a helper that relaunches the app at its login screen. Getters return fixed defaults when a
 * key is missing: "" for strings, 1 for ints, 1.0f for floats and false for booleans. Setters
 * write one key and save it with the synchronous commit().
 */
package com.torlaria.afterclass.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torlaria.afterclass.activity.LoginActivity;

public class APPUtil {
	
	
	
	/**
	 * Schedules LoginActivity to open half a second later through AlarmManager, then finishes the
	 * caller. The context must be an Activity, or the cast throws ClassCastException.
	 */
	public static void restartIntent(Context context){
	    Intent i = new Intent(context.getApplicationContext(),LoginActivity.class);
	    PendingIntent restartIntent = PendingIntent.getActivity(
	            context.getApplicationContext(), 0, i,
	            Intent.FLAG_ACTIVITY_NEW_TASK);
	    AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    // RTC uses wall-clock time and does not wake a sleeping device.
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent); // 0.5秒后重启应用	
	    ((Activity)context).finish();
	}
	

	
	   /**
     * 获取用户信息
     */
	public static String getUserDataStr(Context ct,String key) {
		SharedPreferences sp = ct.getSharedPreferences("userselect",
				Context.MODE_MULTI_PROCESS);		
		// A missing key and a stored empty string both return "", so callers cannot tell them
		// apart.
		return sp.getString(key, "");
	}

	/**
	 * 保存用户信息
	 */	
	public static void setUserPreferences(Context ct, String key, String value) {
		SharedPreferences sp = ct.getSharedPreferences("userselect",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor mEditor = sp.edit();
		mEditor.putString(key, value);
		// commit() writes to disk before returning; its boolean result is ignored.
		mEditor.commit();
	}


    /**
     * 获取用户信息
     */
	public static int getUserDataInt(Context ct,String key) {
		SharedPreferences sp = ct.getSharedPreferences("userselect",
				Context.MODE_MULTI_PROCESS);		
		// The default is 1, not 0, so an unset int reads as 1.
		return sp.getInt(key, 1);
	}

	/**
	 * 保存用户信息
	 */	
	public static void setUserIntPreferences(Context ct, String key, int value) {
		SharedPreferences sp = ct.getSharedPreferences("userselect",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor mEditor = sp.edit();
		mEditor.putInt(key, value);
		mEditor.commit();
	}

	public static void setUserFloatPreferences(Context ct, String key, float value) {
		SharedPreferences sp = ct.getSharedPreferences("userselect",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor mEditor = sp.edit();
		mEditor.putFloat(key, value);
		mEditor.commit();
	}
	
	public static float getUserFloatPreferences(Context ct,String key) {
		SharedPreferences sp = ct.getSharedPreferences("userselect",
				Context.MODE_MULTI_PROCESS);		
		// The float default is likewise 1.0f.
		return sp.getFloat(key, 1.0f);
	}
	
	public static boolean getUserDataBoolean(Context ct,String key) {
		SharedPreferences sp = ct.getSharedPreferences("userselect",
				Context.MODE_MULTI_PROCESS);		
		// A missing key reads as false. CommitService relies on this for "teacherType", so an
		// unset flag means student.
		return sp.getBoolean(key, false);
	}

	/**
	 * 保存用户信息
	 */	
	public static void saveUserDataBoolean(Context ct, String key, boolean isRember) {
		SharedPreferences sp = ct.getSharedPreferences("userselect",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor mEditor = sp.edit();
		mEditor.putBoolean(key, isRember);
		mEditor.commit();
	}		
	
}
