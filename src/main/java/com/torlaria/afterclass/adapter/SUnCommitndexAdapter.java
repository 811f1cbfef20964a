package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.ParentQuestion;

import java.util.List;

/**
 * 提交作业对话框中未做题目的题号：每个未做的题目 id 显示它在题目列表中的序号（从 1 开始）。
 */
public class SUnCommitndexAdapter extends BaseAdapter {

	private Context context = null;
	private List<String> eids = null;
	private List<ParentQuestion> questions = null;

	public SUnCommitndexAdapter(Context context, List<String> eids, List<ParentQuestion> questions) {
		this.context = context;
		this.eids = eids;
		this.questions = questions;
	}

	@Override
	public int getCount() {
		return eids == null ? 0 : eids.size();
	}

	@Override
	public Object getItem(int position) {
		return eids.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.tuncommit_list_item, null);
		}
		TextView indexText = (TextView) convertView.findViewById(R.id.tuncommit_index_text);
		String index = "";
		for (int i = 0; questions != null && i < questions.size(); i++) {
			if (eids.get(position).equals(questions.get(i).getId())) {
				index = (i + 1) + "";
				break;
			}
		}
		indexText.setText(index);
		return convertView;
	}
}
