/*
 * A mutable bean for one small knowledge-point category in a selection list: two int ids (kId,
 * pkId), a name, a count and a selected flag.
 */
package com.torlaria.afterclass.model;

/**
 * 知识点选择小分类
 *
 */
public class KnowledgeInfo {
	private int kId;
	private int pkId;
	/**
	 * Starts false until setSelected is called; this class does not persist it.
	 */
	private boolean selected;
	private String kName;
	private int kCount;
	
	public int getkId() {
		return kId;
	}
	public void setkId(int id) {
		this.kId = id;
	}
	public int getPkId() {
		return pkId;
	}
	public void setPkId(int id) {
		this.pkId = id;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public String getkName() {
		return kName;
	}
	public void setkName(String name) {
		this.kName = name;
	}
	public int getkCount() {
		return kCount;
	}
	public void setkCount(int count) {
		this.kCount = count;
	}
}
