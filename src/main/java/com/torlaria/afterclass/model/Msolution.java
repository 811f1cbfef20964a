/*
 * Wraps a solution as one HTML content string; it is Serializable so it can be serialized with the
 * objects that hold it.
 */
package com.torlaria.afterclass.model;

import java.io.Serializable;

/**
 * 题目解析
 */
public class Msolution implements Serializable {
	private static final long serialVersionUID = 1L;
	private String contentHtml;

	public String getContentHtml() {
		return contentHtml;
	}
	public void setContentHtml(String contentHtml) {
		this.contentHtml = contentHtml;
	}
}
