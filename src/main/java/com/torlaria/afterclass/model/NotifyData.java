/*
 * A plain bean holding two strings, newsend and unfinish, with no defaults, so both are null until
 * set.
 */
package com.torlaria.afterclass.model;

public class NotifyData {
	private String newsend;
	private String unfinish;
	public String getNewsend() {
		return newsend;
	}
	public void setNewsend(String newsend) {
		this.newsend = newsend;
	}
	public String getUnfinish() {
		return unfinish;
	}
	public void setUnfinish(String unfinish) {
		this.unfinish = unfinish;
	}
	
	
}
