/*
 * Pairs a school with its list of classes, as a plain holder whose fields stay null until they are
 * set.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 管理员的学校及班级
 */
public class AdminSchool {
	private School school;
	private List<UserClass> classList;

	public School getSchool() {
		return school;
	}
	public void setSchool(School school) {
		this.school = school;
	}
	public List<UserClass> getClassList() {
		return classList;
	}
	public void setClassList(List<UserClass> classList) {
		this.classList = classList;
	}
}
