/*
 * Groups one class with its groups and its member users, as a plain holder; each field is null
 * until the parser or a caller sets it.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 班级详情：班级、分组、成员
 */
public class ClassInfoData {
	private UserClass clazz;
	private List<MobileGroup> groups;
	private List<User> users;

	public UserClass getClazz() {
		return clazz;
	}
	public void setClazz(UserClass clazz) {
		this.clazz = clazz;
	}
	public List<MobileGroup> getGroups() {
		return groups;
	}
	public void setGroups(List<MobileGroup> groups) {
		this.groups = groups;
	}
	public List<User> getUsers() {
		return users;
	}
	public void setUsers(List<User> users) {
		this.users = users;
	}
}
