/*
 * Holds a trail string with an int index, read and written through plain accessors; index starts
 * at 0.
 */
package com.torlaria.afterclass.model;

public class Trail {
	private String trail;
	private int index;
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getTrail() {
		return trail;
	}
	public void setTrail(String trail) {
		this.trail = trail;
	}
	
}
