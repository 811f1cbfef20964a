/*
 * A Serializable wrapper around one int difficulty level, held by ParentQuestion; the level
 * defaults to 0.
 */
package com.torlaria.afterclass.model;

import java.io.Serializable;

public class MobilePropScope implements Serializable {
	private static final long serialVersionUID = 3532955764137185220L;
	
	private int difLevel;

	public int getDifLevel() {
		return difLevel;
	}

	public void setDifLevel(int difLevel) {
		this.difLevel = difLevel;
	}

}
