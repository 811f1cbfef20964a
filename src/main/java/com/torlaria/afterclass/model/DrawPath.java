/*
 * Pairs a stroke-kind flag with a MyPath. The stroke survives serialization because MyPath
 * rebuilds its geometry from the drawing calls it recorded.
 */
package com.torlaria.afterclass.model;

import java.io.Serializable;

/**
 * 一笔手写轨迹：画笔或橡皮及其路径，以 Java 序列化保存和上传
 */
public class DrawPath implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The flag is boxed, so it is null until it is set.
	 */
	private Integer flag;//1 画笔 2 橡皮
	private MyPath path;

	public Integer getFlag() {
		return flag;
	}
	public void setFlag(Integer flag) {
		this.flag = flag;
	}
	public MyPath getPath() {
		return path;
	}
	public void setPath(MyPath path) {
		this.path = path;
	}
}
