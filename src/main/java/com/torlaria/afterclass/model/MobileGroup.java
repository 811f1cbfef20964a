/*
 * Holds one group: its id, its gname and a list of member uid strings, which stays null until it
 * is set.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 班级分组
 */
public class MobileGroup {
	private String id;
	private String gname;
	private List<String> uids;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getGname() {
		return gname;
	}
	public void setGname(String gname) {
		this.gname = gname;
	}
	public List<String> getUids() {
		return uids;
	}
	public void setUids(List<String> uids) {
		this.uids = uids;
	}
}
