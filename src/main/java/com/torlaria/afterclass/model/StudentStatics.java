/*
 * Collects one student's homework statistics: submit time, time spent, completion and correctness
 * rates, a dingTime count, an unmarked count and the per-question results.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 学生作业统计
 */
public class StudentStatics {
	private String sid;//学生uid
	private String name;
	private long submitTime;
	private int costTime;//秒
	/**
	 * Both rates are strings, so they are shown as given rather than computed here.
	 */
	private String complateRate;
	private String rightRate;
	private int dingTime;
	/**
	 * This count is typed as a String, so callers must parse it before comparing it as a number.
	 */
	private String status;//未批数
	/**
	 * Each inner list holds an eid followed by "true", "false" or an empty string. Readers should
	 * check the inner size before indexing the second entry.
	 */
	private List<List<String>> indexList;//[eid, true/false/空]

	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getSubmitTime() {
		return submitTime;
	}
	public void setSubmitTime(long submitTime) {
		this.submitTime = submitTime;
	}
	public int getCostTime() {
		return costTime;
	}
	public void setCostTime(int costTime) {
		this.costTime = costTime;
	}
	public String getComplateRate() {
		return complateRate;
	}
	public void setComplateRate(String complateRate) {
		this.complateRate = complateRate;
	}
	public String getRightRate() {
		return rightRate;
	}
	public void setRightRate(String rightRate) {
		this.rightRate = rightRate;
	}
	public int getDingTime() {
		return dingTime;
	}
	public void setDingTime(int dingTime) {
		this.dingTime = dingTime;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public List<List<String>> getIndexList() {
		return indexList;
	}
	public void setIndexList(List<List<String>> indexList) {
		this.indexList = indexList;
	}
}
