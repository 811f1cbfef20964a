/*
 * Rejects a click that comes within 500 ms of the last accepted one, using a single static
 * timestamp shared by all callers and guarded by the class lock.
 */
package com.torlaria.afterclass.util;

/**
 * 防止重复点击
 */
public class Utils {

	private static final long MIN_CLICK_DELAY_TIME = 500;
	private static long lastClickTime;

	// 距上次有效点击不足 MIN_CLICK_DELAY_TIME 毫秒时返回 true
	public static synchronized boolean isFastClick() {
		long time = System.currentTimeMillis();
		// A rejected click does not move lastClickTime, so the window is measured from the last
		// accepted click; with lastClickTime starting at 0, the first call passes.
		if (time - lastClickTime < MIN_CLICK_DELAY_TIME) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
