/*
 * Defines the callbacks a screen implements to receive list item taps; each method takes an int
 * Rid plus the tapped item's data in a different form.
 */
package com.torlaria.afterclass.inter;

import com.torlaria.afterclass.model.MobileKehouAnswer;

/**
 * 列表项点击回调（题号、订正记录、统计、照片等列表由所在界面实现）
 */
public interface ListOnClickListener {

	void listOnClic(int Rid, String id);

	void listOnClicObject(int Rid, Object object, boolean flag);

	void listOnClicData(int Rid, String uid, String eid);

	void listOnClicPic(int Rid, String url, MobileKehouAnswer answer);
}
