/*
 * A per-question statistics row: id and index as strings, a style string, difficulty, average cost
 * time, completion and right rates as strings, a like count and a status string.
 */
package com.torlaria.afterclass.model;

public class QuestionStatics {

	private String id;
	/**
	 * A String, unlike ParentQuestion's int index. Sorting on it compares text, so "10" sorts
	 * before "9".
	 */
	private String index;
	private String style;
	private int difLevel;
	private int avgCostTime;
	/**
	 * The rates are kept as strings, so they must be parsed before comparing or averaging.
	 */
	private String complateRate;
	private String rightRate;
	/**
	 * An int here, though QuestionList keeps its like count as a string.
	 */
	private int dingNum;
	private String status;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
	}
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public int getDifLevel() {
		return difLevel;
	}
	public void setDifLevel(int difLevel) {
		this.difLevel = difLevel;
	}
	public int getAvgCostTime() {
		return avgCostTime;
	}
	public void setAvgCostTime(int avgCostTime) {
		this.avgCostTime = avgCostTime;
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
	public int getDingNum() {
		return dingNum;
	}
	public void setDingNum(int dingNum) {
		this.dingNum = dingNum;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	
	
	
}
