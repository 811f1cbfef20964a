/*
 * Pairs an aid with the answers chosen for it; UserAnser holds a list of these entries.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 提交的答题卡答案
 */
public class MobileAnswers {
	private String aid;
	private List<String> answerList;

	public String getAid() {
		return aid;
	}
	public void setAid(String aid) {
		this.aid = aid;
	}
	public List<String> getAnswerList() {
		return answerList;
	}
	public void setAnswerList(List<String> answerList) {
		this.answerList = answerList;
	}
}
