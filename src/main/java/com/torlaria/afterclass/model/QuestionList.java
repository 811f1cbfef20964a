/*
 * One row of a question list: ids, a tx path, difficulty, an answered flag, class and answer
 * timings, a right rate and a like count as strings, and the curStatus and show flags.
 */
package com.torlaria.afterclass.model;

public class QuestionList {
	private String eid; // "id": "1378609228l",
	private String tx;//     "tx": "/object/tx36.gif",
	private String pid; // "id": "1378609228l",
	/**
	 * An int here, while PhotoCommitData keeps the difficulty as a float.
	 */
	private int difLevel; // 质量难度值
	
	/**
	 * A plain int; no setter limits it to 0 or 1.
	 */
	private int answer;// 0  没有作答，1有作答
	
	/**
	 * Both timings are ints with no unit conversion in this class.
	 */
	private int classCostTime;//              /* 课堂用时时间计算（ Start_time与 End_time之差）*/
	private int costTime;//                   /* 计算所用时间*/    
	/**
	 * rightRate and dingNum are strings, not numbers, so callers must parse them before doing any
	 * arithmetic or numeric sort.
	 */
	private String rightRate;//               /*计算题目的正确率*/	
	private String dingNum;//                 /*点赞数量*/								
	/**
	 * Both flags default to 0; neither setter checks the value.
	 */
	private int curStatus = 0;//              curstatus:题目是否在活动课堂中推动
	private int show = 0;//                 scope数值的意思主要配合curstatus来使用，在对方作答或未作答的时候，如果将权限设置为可看到对方答案，此时若点击会有显示
	public int getAnswer() {
		return answer;
	}
	public void setAnswer(int answer) {
		this.answer = answer;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getEid() {
		return eid;
	}
	public void setEid(String eid) {
		this.eid = eid;
	}
	public String getTx() {
		return tx;
	}
	public void setTx(String tx) {
		this.tx = tx;
	}
	public int getDifLevel() {
		return difLevel;
	}
	public void setDifLevel(int difLevel) {
		this.difLevel = difLevel;
	}
	public int getClassCostTime() {
		return classCostTime;
	}
	public void setClassCostTime(int classCostTime) {
		this.classCostTime = classCostTime;
	}
	public int getCostTime() {
		return costTime;
	}
	public void setCostTime(int costTime) {
		this.costTime = costTime;
	}
	public String getRightRate() {
		return rightRate;
	}
	public void setRightRate(String rightRate) {
		this.rightRate = rightRate;
	}
	public String getDingNum() {
		return dingNum;
	}
	public void setDingNum(String dingNum) {
		this.dingNum = dingNum;
	}
	public int getCurStatus() {
		return curStatus;
	}
	public int getShow() {
		return show;
	}
	public void setShow(int show) {
		this.show = show;
	}

	public void setCurStatus(int curStatus) {
		this.curStatus = curStatus;
	}
	
}
