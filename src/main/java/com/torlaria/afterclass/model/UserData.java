/*
 * Plain bean for the data a login returns: a session id, an account status string, the user, a
 * server timestamp and the user's class list, each with a getter and setter that store or return
 * the value with no checks.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 登录返回的用户数据，保存于 userdata.txt
 */
public class UserData {
	private String sessionId;
	private String status;//not_active in_audit audit_fail actived
	private User user;
	private long serverTime;
	/**
	 * Kept as the list reference passed to the setter, so changes made through the getter's result
	 * also change this object's list.
	 */
	private List<UserClass> userClassList;

	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public long getServerTime() {
		return serverTime;
	}
	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}
	public List<UserClass> getUserClassList() {
		return userClassList;
	}
	public void setUserClassList(List<UserClass> userClassList) {
		this.userClassList = userClassList;
	}
}
