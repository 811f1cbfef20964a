/*
 * Holds the file name of one offline data package.
 */
package com.torlaria.afterclass.model;

/**
 * 离线数据包
 */
public class OffLineData {
	private String fileName;

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
