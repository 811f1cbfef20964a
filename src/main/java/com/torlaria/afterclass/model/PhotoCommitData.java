/*
 * A Serializable payload for a question submitted from a photo: a tx string, style and type codes,
 * a count, a difficulty, knowledge ids and names, lists of resolves and contents, and answer
 * cards.
 */
package com.torlaria.afterclass.model;

import java.io.Serializable;
import java.util.List;

public class PhotoCommitData implements Serializable {
	/**
	 * Fixed at 1L; changing it breaks deserialization of stored instances.
	 */
	private static final long serialVersionUID = 1L;
	private String tx;
	private int txStyle;
	private int txType;
	private int num = 0;
	/**
	 * Defaults to 1.0f and is a float, while PhotoPractice and MobilePropScope store the
	 * difficulty as an int.
	 */
	private float difLevel = 1.0f;
	/**
	 * All list fields start as null rather than empty, so callers must null-check before
	 * iterating.
	 */
	private List<Integer> kids = null;
	private List<String> knames = null;             //知识点数组名称(仅限提交拍图用，其他可以为空))
	private List<String> resolveList = null;       //解析集合
	private List<String> contentList = null;        //内容分类
	/**
	 * When the payload is serialized, each Manswercard in this list is serialized too and must be
	 * Serializable.
	 */
	private List<Manswercard> cards = null;
	
	public List<String> getKnames() {
		return knames;
	}
	public void setKnames(List<String> knames) {
		this.knames = knames;
	}
	public List<String> getContentList() {
		return contentList;
	}
	public void setContentList(List<String> contentList) {
		this.contentList = contentList;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public List<String> getResolveList() {
		return resolveList;
	}
	public void setResolveList(List<String> resolves) {
		this.resolveList = resolves;
	}
	public float getDifLevel() {
		return difLevel;
	}
	public void setDifLevel(float difLevel) {
		this.difLevel = difLevel;
	}
	public String getTx() {
		return tx;
	}
	public void setTx(String tx) {
		this.tx = tx;
	}
	public int getTxStyle() {
		return txStyle;
	}
	public void setTxStyle(int txStyle) {
		this.txStyle = txStyle;
	}
	public int getTxType() {
		return txType;
	}
	public void setTxType(int txType) {
		this.txType = txType;
	}
	public List<Integer> getKids() {
		return kids;
	}
	public void setKids(List<Integer> kids) {
		this.kids = kids;
	}
	public List<Manswercard> getCards() {
		return cards;
	}
	public void setCards(List<Manswercard> cards) {
		this.cards = cards;
	}
}
