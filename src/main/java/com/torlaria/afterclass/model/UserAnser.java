/*
 * Holds one question's submitted answer by eid: a trail string, photo strings, the time spent and
 * the answer-card choices as MobileAnswers entries.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 提交的单题答案
 */
public class UserAnser {
	private String eid;
	private String trail;
	private List<String> photos;
	/**
	 * costTime is an int that defaults to 0, and this class does not fix its unit; StudentStatics
	 * keeps its own costTime in seconds.
	 */
	private int costTime;
	private List<MobileAnswers> mobileAnswers;

	public String getEid() {
		return eid;
	}
	public void setEid(String eid) {
		this.eid = eid;
	}
	public String getTrail() {
		return trail;
	}
	public void setTrail(String trail) {
		this.trail = trail;
	}
	public List<String> getPhotos() {
		return photos;
	}
	public void setPhotos(List<String> photos) {
		this.photos = photos;
	}
	public int getCostTime() {
		return costTime;
	}
	public void setCostTime(int costTime) {
		this.costTime = costTime;
	}
	public List<MobileAnswers> getMobileAnswers() {
		return mobileAnswers;
	}
	public void setMobileAnswers(List<MobileAnswers> mobileAnswers) {
		this.mobileAnswers = mobileAnswers;
	}
}
