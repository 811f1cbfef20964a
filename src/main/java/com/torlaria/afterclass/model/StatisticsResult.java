/*
 * Carries one statistics or search result as plain fields: whole-set figures such as total count,
 * average time, completion and correctness rates, a second set of the same three figures in the
 * my-prefixed fields, and lists of knowledge-point names, message IDs, questions and wrong
 * question IDs. Every figure except sub and finish is held as a String, so nothing here parses,
 * range-checks or computes anything. No field is initialised, so each getter returns null, or
 * false for sub and 0 for finish, until its setter runs.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 搜索或统计后的结果
 * 
 */
public class StatisticsResult {
	

	private String totalNum;//总的习题数
	private String pid;//家长ID
	private String cid;//班级
	
	private String subNum;//用户做题数
	
	
	private String avgTime;//平均用时 单位 秒
	private String compRate;//完成率 0~100/100
	private String rightRate;//正确率

	private String needCorrect;//是否需要批改
	private String uid;//用户ID
	private String correctNum;//批改多少次错误集合

	private boolean sub;//老师是非提交成功 
	/**
	 * Filled independently of avgTime; no code here keeps the two sets of figures consistent with
	 * each other.
	 */
	private String myAvgTime;//平均用时 单位 秒
	private String myCompRate;//完成率 0~100/100
	private String myRightRate;//正确率	
	private List<String> knames;//知识点名字
	private List<String> eids;//管理者消息ID
	
	private String content;//emoji表情集合
	
	private List<QuestionList> itemList;//真正的习题集合
	
	private int finish;//是否需要继续做习题 
	private List<String> errorIds;//错误的题目Id
	
	public String getTotalNum() {
		return totalNum;
	}
	public void setTotalNum(String totalNum) {
		this.totalNum = totalNum;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	
	
	
	public String getSubNum() {
		return subNum;
	}
	public void setSubNum(String subNum) {
		this.subNum = subNum;
	}
	public String getAvgTime() {
		return avgTime;
	}
	public void setAvgTime(String avgTime) {
		this.avgTime = avgTime;
	}
	public String getCompRate() {
		return compRate;
	}
	public void setCompRate(String compRate) {
		this.compRate = compRate;
	}
	public String getRightRate() {
		return rightRate;
	}
	public void setRightRate(String rightRate) {
		this.rightRate = rightRate;
	}
	public String getNeedCorrect() {
		return needCorrect;
	}
	public void setNeedCorrect(String needCorrect) {
		this.needCorrect = needCorrect;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public boolean getSub() {
		return sub;
	}
	public void setSub(boolean sub) {
		this.sub = sub;
	}
	
	
	public String getMyAvgTime() {
		return myAvgTime;
	}
	public void setMyAvgTime(String myAvgTime) {
		this.myAvgTime = myAvgTime;
	}
	public String getMyCompRate() {
		return myCompRate;
	}
	public void setMyCompRate(String myCompRate) {
		this.myCompRate = myCompRate;
	}
	public String getMyRightRate() {
		return myRightRate;
	}
	public void setMyRightRate(String myRightRate) {
		this.myRightRate = myRightRate;
	}
	
	
	
	public String getCorrectNum() {
		return correctNum;
	}
	public void setCorrectNum(String correctNum) {
		this.correctNum = correctNum;
	}
	public List<String> getKnames() {
		return knames;
	}
	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list also show through
	 * getKnames; the same holds for every list setter here.
	 */
	public void setKnames(List<String> knames) {
		this.knames = knames;
	}
	
	public List<String> getEids() {
		return eids;
	}
	public void setEids(List<String> eids) {
		this.eids = eids;
	}
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public List<QuestionList> getItemList() {
		return itemList;
	}
	public void setItemList(List<QuestionList> itemList) {
		this.itemList = itemList;
	}
	/**
	 * The field is a primitive int, so the boxed result is never null; passing null to setFinish
	 * throws a NullPointerException when it is unboxed.
	 */
	public Integer getFinish() {
		return finish;
	}
	public void setFinish(Integer finish) {
		this.finish = finish;
	}
	public List<String> getErrorIds() {
		return errorIds;
	}
	public void setErrorIds(List<String> errorIds) {
		this.errorIds = errorIds;
	}
	
}
