/*
 * Class-level statistics for one published item: a name, people totals with submitted and
 * unsubmitted name lists, answer counts, average cost time, like counts, a first flag, and publish
 * and create times as longs. The fields are spread between the accessors, and the bean keeps no
 * invariants among them.
 */
package com.torlaria.afterclass.model;

import java.util.List;

public class StaticsData {

	private String name;
	/**
	 * Nothing ties peopleSumbitNum to peopleTotalNum or to the list sizes; each is set
	 * independently.
	 */
	private int peopleTotalNum;
	private int peopleSumbitNum;
	private List<String> peopleSumbitList;
	/**
	 * Null is the default anyway, so callers must null-check either list before iterating.
	 */
	private List<String> peopleUnSumbitList = null;
	
	
	
	
	
	public List<String> getPeopleUnSumbitList() {
		return peopleUnSumbitList;
	}
	public void setPeopleUnSumbitList(List<String> peopleUnSumbitList) {
		this.peopleUnSumbitList = peopleUnSumbitList;
	}
	public long getPulishData() {
		return pulishData;
	}
	public void setPulishData(long pulishData) {
		this.pulishData = pulishData;
	}
	/**
	 * Declared after its accessors, which Java allows. It holds a raw long with no conversion.
	 */
	private long pulishData;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getPeopleTotalNum() {
		return peopleTotalNum;
	}
	public void setPeopleTotalNum(int peopleTotalNum) {
		this.peopleTotalNum = peopleTotalNum;
	}
	public int getPeopleSumbitNum() {
		return peopleSumbitNum;
	}
	public void setPeopleSumbitNum(int peopleSumbitNum) {
		this.peopleSumbitNum = peopleSumbitNum;
	}
	public List<String> getPeopleSumbitList() {
		return peopleSumbitList;
	}
	public void setPeopleSumbitList(List<String> peopleSumbitList) {
		this.peopleSumbitList = peopleSumbitList;
	}
	private int avgCostTime;
	private int answerTotalNum;
	private int answerSumbitNum;
	/**
	 * No rate is stored. A caller computing one from, say, 15 right out of 20 submitted must
	 * divide in floating point to get 0.75, because int division gives 0.
	 */
	private int answerRightNum;
	private int dingTime;
	public int getAvgCostTime() {
		return avgCostTime;
	}
	public void setAvgCostTime(int avgCostTime) {
		this.avgCostTime = avgCostTime;
	}
	public int getAnswerTotalNum() {
		return answerTotalNum;
	}
	public void setAnswerTotalNum(int answerTotalNum) {
		this.answerTotalNum = answerTotalNum;
	}
	public int getAnswerSumbitNum() {
		return answerSumbitNum;
	}
	public void setAnswerSumbitNum(int answerSumbitNum) {
		this.answerSumbitNum = answerSumbitNum;
	}
	public int getAnswerRightNum() {
		return answerRightNum;
	}
	public void setAnswerRightNum(int answerRightNum) {
		this.answerRightNum = answerRightNum;
	}
	public int getDingTime() {
		return dingTime;
	}
	public void setDingTime(int dingTime) {
		this.dingTime = dingTime;
	}
	public int getNeedDingNum() {
		return needDingNum;
	}
	public void setNeedDingNum(int needDingNum) {
		this.needDingNum = needDingNum;
	}
	/**
	 * Stored separately from dingTime; nothing compares the two values.
	 */
	private int needDingNum;
	
	/**
	 * Defaults to false. The accessors are named isFirst and setFirst.
	 */
	private boolean isFirst;

	public boolean isFirst() {
		return isFirst;
	}
	public void setFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}

	public long getCreateDate() {
		return createDate;
	}
	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	/**
	 * Like pulishData, this is a raw long with no conversion here.
	 */
	private long createDate;

	
	
}
