/*
 * Stores the full option list and the correct answers of one answer card. It is Serializable with
 * a fixed version id, so stored copies keep reading back.
 */
package com.torlaria.afterclass.model;

import java.io.Serializable;
import java.util.List;

/**
 * 拍照出题的答题卡
 */
public class Manswercard implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<String> options;//全部选项
	private List<String> answers;//正确答案

	public List<String> getOptions() {
		return options;
	}
	public void setOptions(List<String> options) {
		this.options = options;
	}
	public List<String> getAnswers() {
		return answers;
	}
	public void setAnswers(List<String> answers) {
		this.answers = answers;
	}
}
