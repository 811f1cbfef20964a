/*
 * Holds a user's profile: uid, login name, display name, identity, gender, icon, school, subject,
 * student number and a group flag. Every field stays unset until a caller or parser fills it.
 */
package com.torlaria.afterclass.model;

/**
 * 用户信息；gender 不可为空
 */
public class User {
	private String uid;
	private String username;//登录名
	private String name;
	/**
	 * PwdFragment counts a user as a teacher when identity contains "teacher", so any value that
	 * includes that text counts.
	 */
	private String identity;//teacher/student
	/**
	 * setGender stores whatever it is given, so callers must keep the non-null rule.
	 */
	private String gender;//M 男 F 女
	private String icon;
	private String sid;//学校id
	/**
	 * The accessors getsName and setsName follow the field name sName exactly; keep all three in
	 * step if any of them is renamed.
	 */
	private String sName;//学校名称
	private String subject;//学科id
	private String subjectName;
	private String idNumber;//学号
	/**
	 * This is a primitive boolean, false by default, and its getter is isIn.
	 */
	private boolean in;//是否在分组中

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIdentity() {
		return identity;
	}
	public void setIdentity(String identity) {
		this.identity = identity;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getsName() {
		return sName;
	}
	public void setsName(String sName) {
		this.sName = sName;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getSubjectName() {
		return subjectName;
	}
	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}
	public String getIdNumber() {
		return idNumber;
	}
	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}
	public boolean isIn() {
		return in;
	}
	public void setIn(boolean in) {
		this.in = in;
	}
}
