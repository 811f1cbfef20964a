/*
 * Builds 500 ms vertical slide animations measured in multiples of the animated view's own height.
 * The "hand" pair slides in from below and back down, and the "name" pair slides in from above and
 * back up. Horizontal offsets are always zero.
 */
package com.torlaria.afterclass.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

	/**
	 * 显示动画
	 */
	public static TranslateAnimation getHandShowTranslate(){
		// A fromY of 1 starts the view one full height below its laid-out position and ends it at
		// 0.
		TranslateAnimation showTranslate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		showTranslate.setDuration(500);
		return showTranslate;
	}

	/**
	 * 隐藏动画
	 */
	public static TranslateAnimation getHandHideTranslate(){
		// Reverses the show move, ending one height lower, which is off its own area.
		TranslateAnimation hideTranslate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		hideTranslate.setDuration(500);
		return hideTranslate;
	}

	/**
	 * 显示动画
	 */
	public static TranslateAnimation getNameShowTranslate(){
		// A fromY of -1 starts the view one height above, so it drops into place.
		TranslateAnimation showTranslate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		showTranslate.setDuration(500);
		return showTranslate;
	}

	/**
	 * 隐藏动画
	 */
	public static TranslateAnimation getNameHideTranslate(){
		// Ends one height above the view's position.
		TranslateAnimation hideTranslate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		hideTranslate.setDuration(500);
		return hideTranslate;
	}
	
}
