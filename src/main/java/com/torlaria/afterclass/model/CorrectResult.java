/*
 * Carries one grading outcome, keyed by eid, did and uid. It holds a result string, a list of
 * correction photo strings and a correction trail string.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 批改结果
 */
public class CorrectResult {
	private String eid;
	private String did;
	private String uid;
	/**
	 * The result is stored as a String, not as an int code like the one in AnswerCard, and nothing
	 * in this class limits its values.
	 */
	private String result;
	private List<String> correctPhotos;
	private String correctTrail;

	public String getEid() {
		return eid;
	}
	public void setEid(String eid) {
		this.eid = eid;
	}
	public String getDid() {
		return did;
	}
	public void setDid(String did) {
		this.did = did;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public List<String> getCorrectPhotos() {
		return correctPhotos;
	}
	public void setCorrectPhotos(List<String> correctPhotos) {
		this.correctPhotos = correctPhotos;
	}
	public String getCorrectTrail() {
		return correctTrail;
	}
	public void setCorrectTrail(String correctTrail) {
		this.correctTrail = correctTrail;
	}
}
