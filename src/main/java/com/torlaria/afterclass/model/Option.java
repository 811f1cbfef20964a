package com.torlaria.afterclass.model;

/**
 * Not Serializable, unlike most model classes here.
 */
public class Option {
	private int number;
	private String optionKey;
	/**
	 * The type here is Solution, while ParentQuestion's msolution is a Msolution.
	 */
	private Solution msolution;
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
	public Solution getMsolution() {
		return msolution;
	}
	public void setMsolution(Solution msolution) {
		this.msolution = msolution;
	}	
	public String getOptionValue() {
		return optionValue;
	}
	public void setOptionValue(String optionValue) {
		this.optionValue = optionValue;
	}
	
	
}
