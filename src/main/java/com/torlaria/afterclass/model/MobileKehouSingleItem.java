/*
 * Records one question's state within a homework by eid, as two int codes for answer status and
 * grading. Both codes default to 0 when unset.
 */
package com.torlaria.afterclass.model;

/**
 * 作业中单题状态
 */
public class MobileKehouSingleItem {
	private String eid;
	private int answer;//0未做 1未交 2对 3错 4已交
	private int correct;//0未批 1对 2错

	public String getEid() {
		return eid;
	}
	public void setEid(String eid) {
		this.eid = eid;
	}
	public int getAnswer() {
		return answer;
	}
	public void setAnswer(int answer) {
		this.answer = answer;
	}
	public int getCorrect() {
		return correct;
	}
	public void setCorrect(int correct) {
		this.correct = correct;
	}
}
