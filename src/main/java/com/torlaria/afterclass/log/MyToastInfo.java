/*
 * Shows short Android toasts, either from literal text or from a string resource id; both
 * overloads are static and keep no state.
 */
package com.torlaria.afterclass.log;

import android.content.Context;
import android.widget.Toast;

public class MyToastInfo {
	
	
	

	// 显示
	public static void ShowToast(Context context, String ToastStr) {

		Toast.makeText(context, ToastStr, Toast.LENGTH_SHORT).show();
	}

	
	// 显示
	public static void ShowToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
