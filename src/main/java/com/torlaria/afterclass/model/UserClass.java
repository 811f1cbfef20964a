/*
 * Holds a class's details: cid, name, grade, school name, icon, invite code, creator name, member
 * count and the current user's own User record in that class.
 */
package com.torlaria.afterclass.model;

/**
 * 班级信息
 */
public class UserClass {
	private String cid;
	private String cname;
	/**
	 * Since grades start at 1, a value of 0 means the field was never set.
	 */
	private int grade;//年级 从1开始
	private String sname;//学校名称
	private String icon;
	private String inviteCode;
	private String createUname;
	private int userNum;
	/**
	 * self nests a full User, so the current user's identity and in flag can be read for each
	 * class.
	 */
	private User self;//本人在该班级中的身份

	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public String getCname() {
		return cname;
	}
	public void setCname(String cname) {
		this.cname = cname;
	}
	public int getGrade() {
		return grade;
	}
	public void setGrade(int grade) {
		this.grade = grade;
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
	public String getInviteCode() {
		return inviteCode;
	}
	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}
	public String getCreateUname() {
		return createUname;
	}
	public void setCreateUname(String createUname) {
		this.createUname = createUname;
	}
	public int getUserNum() {
		return userNum;
	}
	public void setUserNum(int userNum) {
		this.userNum = userNum;
	}
	public User getSelf() {
		return self;
	}
	public void setSelf(User self) {
		this.self = self;
	}
}
