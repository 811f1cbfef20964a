/*
 * Holds the display name of one main-screen function entry.
 */
package com.torlaria.afterclass.model;

/**
 * 主界面功能项
 */
public class FunctionData {
	private String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
