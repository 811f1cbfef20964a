/*
 * Describes one homework as a list entry. It holds its id, title, class, subject and status, its
 * deadline and pt times, the question eids with a per-question state list, a local pending-commit
 * mark, and a link with its icon.
 */
package com.torlaria.afterclass.model;

import java.util.List;

/**
 * 作业
 */
public class Practice {
	private String id;
	private String title;
	private String cid;
	private String cname;
	private String subject;
	/**
	 * The status is a free string; this class rejects no value, so callers compare it as text.
	 */
	private String status;//unpublish unDeadLine publish
	/**
	 * finish is a primitive int, so it reads as 0 when it was never set.
	 */
	private int finish;
	/**
	 * The deadline here and pt below are longs that default to 0; this class does not fix their
	 * time unit.
	 */
	private long deadline;
	private long pt;//发布时间
	/**
	 * eids and itemList are set separately, and nothing here keeps their lengths or order matched,
	 * so code that pairs them by index must check both lists.
	 */
	private List<String> eids;
	private List<MobileKehouSingleItem> itemList;
	/**
	 * This mark is an int rather than a boolean, so its values are defined by the code that writes
	 * it.
	 */
	private int needCommit;//本地待提交标记
	private String plink;
	private String picon;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public String getCname() {
		return cname;
	}
	public void setCname(String cname) {
		this.cname = cname;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public int getFinish() {
		return finish;
	}
	public void setFinish(int finish) {
		this.finish = finish;
	}
	public long getDeadline() {
		return deadline;
	}
	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}
	public long getPt() {
		return pt;
	}
	public void setPt(long pt) {
		this.pt = pt;
	}
	public List<String> getEids() {
		return eids;
	}
	public void setEids(List<String> eids) {
		this.eids = eids;
	}
	public List<MobileKehouSingleItem> getItemList() {
		return itemList;
	}
	public void setItemList(List<MobileKehouSingleItem> itemList) {
		this.itemList = itemList;
	}
	public int getNeedCommit() {
		return needCommit;
	}
	public void setNeedCommit(int needCommit) {
		this.needCommit = needCommit;
	}
	public String getPlink() {
		return plink;
	}
	public void setPlink(String plink) {
		this.plink = plink;
	}
	public String getPicon() {
		return picon;
	}
	public void setPicon(String picon) {
		this.picon = picon;
	}
}
