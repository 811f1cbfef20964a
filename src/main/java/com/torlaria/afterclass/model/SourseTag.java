/*
 * Models a textbook chapter tree: each node has an id, a name, a question count and a child list,
 * and the whole tree is serialized through Serializable.
 */
package com.torlaria.afterclass.model;

import java.io.Serializable;
import java.util.List;

/**
 * 教材章节
 */
public class SourseTag implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;//<=0 为占位
	private String name;
	private int num;//题目数
	/**
	 * Nodes nest through childList, and this class sets no limit on the depth; the list is null
	 * until it is set.
	 */
	private List<SourseTag> childList;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public List<SourseTag> getChildList() {
		return childList;
	}
	public void setChildList(List<SourseTag> childList) {
		this.childList = childList;
	}
}
