/*
 * A Serializable bean of six String fields. Each field starts as the empty string, so its getter
 * returns non-null until a setter is passed null.
 */
package com.torlaria.afterclass.model;

import java.io.Serializable;

public class CorrectItem implements Serializable {
	/**
	 * Changing this value breaks deserialization of instances written with the current one.
	 */
	private static final long serialVersionUID = -8725962322927234980L;
	/**
	 * Empty-string defaults, not null, let callers read or concatenate any field before it has
	 * been set.
	 */
	private String eid = "";
	private String uid = "";
	private String results = "";
	private String did = "";
	private String correctTrail = "";
	private String photos = "";
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getEid() {
		return eid;
	}
	public void setEid(String eid) {
		this.eid = eid;
	}
	public String getResults() {
		return results;
	}
	public void setResults(String results) {
		this.results = results;
	}	
	public String getDid() {
		return did;
	}
	public void setDid(String did) {
		this.did = did;
	}
	public String getCorrectTrail() {
		return correctTrail;
	}
	public void setCorrectTrail(String correctTrail) {
		this.correctTrail = correctTrail;
	}
	public String getPhotos() {
		return photos;
	}
	public void setPhotos(String photos) {
		this.photos = photos;
	}
	
	
	
}
