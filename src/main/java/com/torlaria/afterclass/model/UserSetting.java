/*
 * Holds one user's application settings, identified by uid: an integer app score and three boolean
 * switches, each behind a plain getter and setter with no validation.
 */
package com.torlaria.afterclass.model;

/**
 * 关于应用的设置信息 如应用制式 应用分数
 *
 */
public class UserSetting {
	/**
	 * Accepts any int, including negatives, and reads 0 until set.
	 */
	private int appScore;//应用分数
	private boolean hide;//是否隐私
	private boolean autoFetch;//是否自动收缩信息
	private boolean clickView;//自动监听屏幕操作
	private String uid;
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public int getAppScore() {
		return appScore;
	}
	public void setAppScore(int appScore) {
		this.appScore = appScore;
	}
	public boolean isHide() {
		return hide;
	}
	public void setHide(boolean hide) {
		this.hide = hide;
	}
	public boolean isAutoFetch() {
		return autoFetch;
	}
	public void setAutoFetch(boolean autoFetch) {
		this.autoFetch = autoFetch;
	}
	public boolean isClickView() {
		return clickView;
	}
	public void setClickView(boolean clickView) {
		this.clickView = clickView;
	}

}
