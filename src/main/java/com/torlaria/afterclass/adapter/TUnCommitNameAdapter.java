/*
 * Shows plain name strings one per row; changeData replaces the list and redraws it, and a null
 * list shows no rows.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaria.afterclass.R;

import java.util.List;

/**
 * 统计页中未提交作业的学生姓名列表。
 */
public class TUnCommitNameAdapter extends BaseAdapter {

	private Context context = null;
	private List<String> names = null;

	public TUnCommitNameAdapter(Context context, List<String> names) {
		this.context = context;
		this.names = names;
	}

	public void changeData(List<String> names) {
		this.names = names;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return names == null ? 0 : names.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the String itself, so a getItem result can be cast straight to String.
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is and only its text is replaced, so the TextView is
		// found again on each bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.tuncommit_name_item, null);
		}
		TextView nameText = (TextView) convertView.findViewById(R.id.tuncommit_name_text);
		nameText.setText(names.get(position));
		return convertView;
	}
}
