/*
 * One option entry: a number, key and value strings, and an Msolution. Unlike ParentQuestion it is
 * not Serializable.
 */
package com.torlaria.afterclass.model;

public class Option {
	private int number;
	/**
	 * The key and value are independent strings; nothing here links them or checks that either is
	 * set.
	 */
	private String optionKey;
	/**
	 * The type is Msolution, the same as ParentQuestion's msolution.
	 */
	private Msolution msolution;
	private String optionValue;
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public String getOptionKey() {
		return optionKey;
	}
	public void setOptionKey(String optionKey) {
		this.optionKey = optionKey;
	}
	public Msolution getMsolution() {
		return msolution;
	}
	public void setMsolution(Msolution msolution) {
		this.msolution = msolution;
	}	
	public String getOptionValue() {
		return optionValue;
	}
	public void setOptionValue(String optionValue) {
		this.optionValue = optionValue;
	}
	
	
}
