/*
 * A Serializable record of one answer: ids, a long deadline, a type code, the answer trail as a
 * string, photo strings, answer cards, the time spent and a nested MobileKehouCorrect.
 * ParentQuestion keeps a list of these as its history.
 */
package com.torlaria.afterclass.model;

import java.io.Serializable;
import java.util.List;

public class MobileKehouAnswer implements Serializable {
	/**
	 * Changing this value breaks deserialization of answers stored with the current one.
	 */
	private static final long serialVersionUID = -6518206825772019186L;
	private String eid;
	/**
	 * Stored as a raw long; this class does no unit conversion.
	 */
	private long deadline;
	private int txType;
	private String answerTrail;
	private List<String> photos; 

	/**
	 * Java serialization also writes this list and the correct field, so it fails with
	 * NotSerializableException if an AnswerCard or the MobileKehouCorrect instance is not
	 * Serializable.
	 */
	private List<AnswerCard> answerCardList;
	private int costTime; 
	private MobileKehouCorrect correct;
	private String did;
	
	
	public String getEid() {
		return eid;
	}
	public void setEid(String eid) {
		this.eid = eid;
	}
	public long getDeadline() {
		return deadline;
	}
	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}
	public int getTxType() {
		return txType;
	}
	public void setTxType(int txType) {
		this.txType = txType;
	}
	public String getAnswerTrail() {
		return answerTrail;
	}
	public void setAnswerTrail(String answerTrail) {
		this.answerTrail = answerTrail;
	}	
	public List<String> getPhotos() {
			return photos;
	}
	public void setPhotos(List<String> photos) {
			this.photos = photos;
	}
	public List<AnswerCard> getAnswerCardList() {
			return answerCardList;
	}
	public void setAnswerCardList(List<AnswerCard> answerCardList) {
			this.answerCardList = answerCardList;
	}
	public int getCostTime() {
		return costTime;
	}
	public void setCostTime(int costTime) {
		this.costTime = costTime;
	}
	public MobileKehouCorrect getCorrect() {
		return correct;
	}
	public void setCorrect(MobileKehouCorrect correct) {
		this.correct = correct;
	}
	public String getDid() {
		return did;
	}
	public void setDid(String did) {
		this.did = did;
	}
	
		
}
