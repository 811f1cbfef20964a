package com.torlaria.afterclass.adapter;

import android.content.Context;

import java.util.List;

/**
 * 学生结果页的错题题号：与教师端的 TUnCommitndexAdapter 相同，每个错题 id 显示它在 eids 中的序号（从 1 开始）。
 */
public class WrongndexAdapter extends TUnCommitndexAdapter {

	public WrongndexAdapter(Context context, List<String> eids, List<String> errorIds) {
		super(context, eids, errorIds);
	}
}
