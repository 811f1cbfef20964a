/*
 * Holds a school's subject entries and a list of raw JSON strings. The caller must know which type
 * each string holds before parsing it.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 学校详情数据
 */
public class SchoolData {
	private List<String> subjects;//学科id_学科名称
	private List<String> dataList;//每项为 User/MobileTeachTeam/UserClass 的json

	public List<String> getSubjects() {
		return subjects;
	}
	public void setSubjects(List<String> subjects) {
		this.subjects = subjects;
	}
	public List<String> getDataList() {
		return dataList;
	}
	public void setDataList(List<String> dataList) {
		this.dataList = dataList;
	}
}
