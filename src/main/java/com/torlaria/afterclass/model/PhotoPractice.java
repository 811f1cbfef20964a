/*
 * A plain, non-Serializable bean for a photographed practice question. Unlike PhotoCommitData, it
 * keeps kids and cards as single strings rather than lists.
 */
package com.torlaria.afterclass.model;

public class PhotoPractice {
	private String contentHtml;
	private String tx;
	private int txType;
	private int txStyle;
	private int questionNum;
	/**
	 * An int, so copying the float difficulty from PhotoCommitData needs a cast that truncates;
	 * for example, 1.5f becomes 1.
	 */
	private int difLevel;
	/**
	 * One string, not a list; any splitting into ids is left to the caller.
	 */
	private String kids;
	private String cards;
	/**
	 * Held separately from contentHtml; neither field is checked for being set.
	 */
	private String solutionHtml;
	
	
	public String getContentHtml() {
		return contentHtml;
	}
	public void setContentHtml(String contentHtml) {
		this.contentHtml = contentHtml;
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
	public int getQuestionNum() {
		return questionNum;
	}
	public void setQuestionNum(int questionNum) {
		this.questionNum = questionNum;
	}
	public int getDifLevel() {
		return difLevel;
	}
	public void setDifLevel(int difLevel) {
		this.difLevel = difLevel;
	}
	public String getKids() {
		return kids;
	}
	public void setKids(String kids) {
		this.kids = kids;
	}
	public String getCards() {
		return cards;
	}
	public void setCards(String cards) {
		this.cards = cards;
	}
	public String getSolutionHtml() {
		return solutionHtml;
	}
	public void setSolutionHtml(String solutionHtml) {
		this.solutionHtml = solutionHtml;
	}
	
}
