/*
 * Holds a homework while it is being edited: its title, the cids it targets, a deadline and the
 * question list.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 编辑中的作业
 */
public class EditPractice {
	private String title;
	private List<String> cids;
	/**
	 * The deadline is a long that stays 0 until it is set; this class does not fix its time unit.
	 */
	private long deadline;
	private List<ParentQuestion> examItemList;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public List<String> getCids() {
		return cids;
	}
	public void setCids(List<String> cids) {
		this.cids = cids;
	}
	public long getDeadline() {
		return deadline;
	}
	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}
	public List<ParentQuestion> getExamItemList() {
		return examItemList;
	}
	public void setExamItemList(List<ParentQuestion> examItemList) {
		this.examItemList = examItemList;
	}
}
