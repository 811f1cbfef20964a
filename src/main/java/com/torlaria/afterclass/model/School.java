/*
 * Holds a school's profile: its id, name, icon, address, phone, and teacher and student counts.
 * The counts are ints that default to 0, and the string fields stay null until set.
 */
package com.torlaria.afterclass.model;

/**
 * 学校信息
 */
public class School {
	/**
	 * This is the same school id that User.sid holds.
	 */
	private String sid;
	private String sname;
	private String icon;
	private String address;
	private String tel;
	private int teacherNumber;
	private int studentNumber;

	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getSname() {
		return sname;
	}
	public void setSname(String sname) {
		this.sname = sname;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public int getTeacherNumber() {
		return teacherNumber;
	}
	public void setTeacherNumber(int teacherNumber) {
		this.teacherNumber = teacherNumber;
	}
	public int getStudentNumber() {
		return studentNumber;
	}
	public void setStudentNumber(int studentNumber) {
		this.studentNumber = studentNumber;
	}
}
