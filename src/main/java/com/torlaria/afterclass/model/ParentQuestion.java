/*
 * A Serializable model of one question as the app holds it: ids, subject, HTML content, knowledge
 * ids and names, grade, several int type and style codes, int flags for upload, commit and finish
 * state, an Msolution, a difficulty scope, and a history of MobileKehouAnswer records. It only
 * stores values and derives nothing. Java serialization walks every non-null reference field, so
 * Msolution, MobilePropScope and each history entry must also be Serializable, or writing fails.
 */
package com.torlaria.afterclass.model;

import java.io.Serializable;
import java.util.List;

public class ParentQuestion implements Serializable{
	private static final long serialVersionUID = 7262674557922109064L;
	private String id;
	private String itemId;
	/**
	 * Defaults to 0, so an unset question reports the first position.
	 */
	private int index = 0;
	private String subject; // "Mathematics";

	/**
	 * These three flags, like needAllCommit and commited below, are plain ints defaulting to 0. No
	 * setter limits them to 0 or 1.
	 */
	private int needUploadPic = 0;
	private int needUploadTrail = 0;
	private int needCommit = 0;
		
	/**
	 * If this is non-null and its class is not Serializable, serializing the question throws
	 * NotSerializableException.
	 */
	private Msolution msolution;
	private String contentHtml;
	/**
	 * kids and knames are separate lists; nothing keeps their lengths or order in step.
	 */
	private List<Integer> kids;
	private List<String> knames;
	/**
	 * Defaults to 1, unlike the other int fields, so an unset question counts as a single
	 * question.
	 */
	private int questionNum = 1;
	private int grade;
	/**
	 * Null until set; serializing the question also serializes each MobileKehouAnswer in it.
	 */
	private List<MobileKehouAnswer> historyList;
	
	private MobilePropScope mobilePropScope;

	private String tx;
	/**
	 * txType, txStyle, type and qtype are four independent int codes; no method relates or checks
	 * them against each other.
	 */
	private int txType;
	private int type;
	private String uid;
	
	private int txStyle; //答题卡种类 类似 单选 多选
	
	private String tid;
	private String sourse;
	private int needAllCommit = 0;
	
	// 已经提交的
	private int commited = 0;
	private int qtype;

	// 做完成的多少题
	private int finish;
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getSourse() {
		return sourse;
	}
	public void setSourse(String sourse) {
		this.sourse = sourse;
	}
	public int getNeedAllCommit() {
		return needAllCommit;
	}
	public void setNeedAllCommit(int needAllCommit) {
		this.needAllCommit = needAllCommit;
	}
	public int getCommited() {
		return commited;
	}
	public void setCommited(int commited) {
		this.commited = commited;
	}
	public int getNeedUploadPic() {
		return needUploadPic;
	}
	public void setNeedUploadPic(int needUploadPic) {
		this.needUploadPic = needUploadPic;
	}
	public int getNeedUploadTrail() {
		return needUploadTrail;
	}
	public void setNeedUploadTrail(int needUploadTrail) {
		this.needUploadTrail = needUploadTrail;
	}
	public int getNeedCommit() {
		return needCommit;
	}
	public void setNeedCommit(int needCommit) {
		this.needCommit = needCommit;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}

	public Msolution getMsolution() {
		return msolution;
	}
	public void setMsolution(Msolution msolution) {
		this.msolution = msolution;
	}

	public MobilePropScope getMobilePropScope() {
		return mobilePropScope;
	}
	public void setMobilePropScope(MobilePropScope mobilePropScope) {
		this.mobilePropScope = mobilePropScope;
	}

	public List<MobileKehouAnswer> getHistoryList() {
		return historyList;
	}
	public void setHistoryList(List<MobileKehouAnswer> historyList) {
		this.historyList = historyList;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public List<Integer> getKids() {
		return kids;
	}
	public void setKids(List<Integer> kids) {
		this.kids = kids;
	}
	public List<String> getKnames() {
		return knames;
	}
	public void setKnames(List<String> knames) {
		this.knames = knames;
	}
	public String getTx() {
		return tx;
	}
	public void setTx(String tx) {
		this.tx = tx;
	}
	public int getTxType() {
		return txType;
	}
	public void setTxType(int txType) {
		this.txType = txType;
	}
	public int getTxStyle() {
		return txStyle;
	}
	public void setTxStyle(int txStyle) {
		this.txStyle = txStyle;
	}
	public int getGrade() {
		return grade;
	}
	public void setGrade(int grade) {
		this.grade = grade;
	}
	public String getContentHtml() {
		return contentHtml;
	}
	public void setContentHtml(String contentHtml) {
		this.contentHtml = contentHtml;
	}
	public int getQuestionNum() {
		return questionNum;
	}
	public void setQuestionNum(int questionNum) {
		this.questionNum = questionNum;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public int getFinish() {
		return finish;
	}
	public void setFinish(int finish) {
		this.finish = finish;
	}
	public int getQtype() {
		return qtype;
	}
	public void setQtype(int qtype) {
		this.qtype = qtype;
	}
	public String getTid() {
		return tid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
}
