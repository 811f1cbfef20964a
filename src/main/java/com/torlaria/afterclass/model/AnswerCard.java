/*
 * Holds one answer-card item: the offered options, the correct answers, the student's answers and
 * an int grading result. It is Serializable so a card can be written and read back as a whole.
 */
package com.torlaria.afterclass.model;

import java.io.Serializable;
import java.util.List;

/**
 * 答题卡
 */
public class AnswerCard implements Serializable {
	/**
	 * This is a fixed version id. Changing it makes previously serialized cards fail to read back.
	 */
	private static final long serialVersionUID = 1L;
	private String aid;
	private List<String> options;//选项
	private List<String> answers;//正确答案
	private List<String> answerList;//学生答案
	private int resultInt;//0未批 1对 2错

	public String getAid() {
		return aid;
	}
	public void setAid(String aid) {
		this.aid = aid;
	}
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
	public List<String> getAnswerList() {
		return answerList;
	}
	public void setAnswerList(List<String> answerList) {
		this.answerList = answerList;
	}
	public int getResultInt() {
		return resultInt;
	}
	public void setResultInt(int resultInt) {
		this.resultInt = resultInt;
	}
}
