/*
 * Holds a homework summary: the question eids, a separate errorIds list, free-text content, and
 * the knowledge points and users it concerns.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 作业总结
 */
public class Summary {
	private List<String> eids;
	private List<String> errorIds;
	private String content;
	/**
	 * kids holds Integers while knames holds Strings. Nothing here ties an entry in one list to an
	 * entry in the other, and the same is true for uids and unames. Any pairing by index is up to
	 * the caller.
	 */
	private List<Integer> kids;
	private List<String> knames;
	private List<String> uids;
	private List<String> unames;

	public List<String> getEids() {
		return eids;
	}
	public void setEids(List<String> eids) {
		this.eids = eids;
	}
	public List<String> getErrorIds() {
		return errorIds;
	}
	public void setErrorIds(List<String> errorIds) {
		this.errorIds = errorIds;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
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
	public List<String> getUids() {
		return uids;
	}
	public void setUids(List<String> uids) {
		this.uids = uids;
	}
	public List<String> getUnames() {
		return unames;
	}
	public void setUnames(List<String> unames) {
		this.unames = unames;
	}
}
