/*
 * Holds two lists of DrawPath strokes as one Serializable object: the student's handwriting trail
 * and the correct-answer trail.
 */
package com.torlaria.afterclass.model;

import java.io.Serializable;
import java.util.List;

public class CacheTrail implements Serializable {
	/**
	 * Fixed at 1L; changing it makes objects serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	// 学生手写轨迹
	 private List<DrawPath> trailPath;
	 // 正确答案轨迹
	 private List<DrawPath> correctPath;
	 
	public List<DrawPath> getTrailPath() {
			return trailPath;
	}
	public void setTrailPath(List<DrawPath> trailPath) {
			this.trailPath = trailPath;
	}
	public List<DrawPath> getCorrectPath() {
		return correctPath;
	}
	public void setCorrectPath(List<DrawPath> correctPath) {
		this.correctPath = correctPath;
	}	 
}
