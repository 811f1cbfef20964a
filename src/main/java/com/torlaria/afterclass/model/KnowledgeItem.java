/*
 * Describes one knowledge-point row in question picking: its kid and kname, the question counts
 * available at each difficulty, and the user's current choice of checked state, level and count
 * with its bounds.
 */
package com.torlaria.afterclass.model;

/**
 * 题库知识点选题项
 */
public class KnowledgeItem {
	private int kid;
	private String kname;
	private int[] nums;//各难度可选题数 下标为难度
	private boolean checked;
	private int level;
	/**
	 * This class does not keep num, maxNum and minNum in order or within range; its setters store
	 * any value they are given.
	 */
	private int num;
	private int maxNum;
	private int minNum;

	public int getKid() {
		return kid;
	}
	public void setKid(int kid) {
		this.kid = kid;
	}
	public String getKname() {
		return kname;
	}
	public void setKname(String kname) {
		this.kname = kname;
	}
	public int[] getNums() {
		return nums;
	}
	public void setNums(int[] nums) {
		this.nums = nums;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public int getMaxNum() {
		return maxNum;
	}
	public void setMaxNum(int maxNum) {
		this.maxNum = maxNum;
	}
	public int getMinNum() {
		return minNum;
	}
	public void setMinNum(int minNum) {
		this.minNum = minNum;
	}
}
