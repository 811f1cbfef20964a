/*
 * Holds one student who submitted homework: id, name and an int status whose codes this class does
 * not define.
 */
package com.torlaria.afterclass.model;

/**
 * 提交作业的学生
 */
public class Student {
	private String id;
	private String name;
	private int status;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
