/*
 * Names a question type and its style code; the style is an int that defaults to 0 when not set.
 */
package com.torlaria.afterclass.model;

/**
 * 题型
 */
public class SubjectiveType {
	private String name;
	private int style;//0主观 1单选 2多选 3判断

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getStyle() {
		return style;
	}
	public void setStyle(int style) {
		this.style = style;
	}
}
