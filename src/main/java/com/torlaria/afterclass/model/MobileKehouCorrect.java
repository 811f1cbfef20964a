/*
 * A Serializable correction result nested in MobileKehouAnswer: lists of uploaded and correction
 * photo strings, an int result and a correction trail string.
 */
package com.torlaria.afterclass.model;

import java.io.Serializable;
import java.util.List;

public class MobileKehouCorrect implements Serializable {
	private static final long serialVersionUID = 652425621646720611L;
	private List<String> uploadPhotos;
	/**
	 * Defaults to 0 when no result has been set. The list and string fields default to null, so
	 * callers must check them.
	 */
	private int resultInt = 0;
	private String correctTrail; 
	private List<String> correctPhotos;
	
	public List<String> getUploadPhotos() {
		return uploadPhotos;
	}
	public void setUploadPhotos(List<String> photos) {
		this.uploadPhotos = photos;
	}
	public int getResultInt() {
		return resultInt;
	}
	public void setResultInt(int resultInt) {
		this.resultInt = resultInt;
	}
	public String getCorrectTrail() {
		return correctTrail;
	}
	public void setCorrectTrail(String correctTrail) {
		this.correctTrail = correctTrail;
	}
	public List<String> getCorrectPhotos() {
		return correctPhotos;
	}
	public void setCorrectPhotos(List<String> correctPhotos) {
		this.correctPhotos = correctPhotos;
	}
	
}
