/*
 * Reduces the question list to its ids, in order, and passes them to the parent as the list that
 * positions are counted in, with eids as the ids to display.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;

import com.torlaria.afterclass.model.ParentQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * 提交作业对话框中未做题目的题号：每个未做的题目 id 显示它在题目列表中的序号（从 1 开始），与 TUnCommitndexAdapter 相同。
 */
public class SUnCommitndexAdapter extends TUnCommitndexAdapter {

	public SUnCommitndexAdapter(Context context, List<String> eids, List<ParentQuestion> questions) {
		super(context, questionIds(questions), eids);
	}

	private static List<String> questionIds(List<ParentQuestion> questions) {
		List<String> ids = new ArrayList<String>();
		// A null question list gives an empty id list instead of failing.
		for (int i = 0; questions != null && i < questions.size(); i++) {
			ids.add(questions.get(i).getId());
		}
		return ids;
	}
}
