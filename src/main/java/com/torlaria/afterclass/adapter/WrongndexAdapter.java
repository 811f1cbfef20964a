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
 * 学生结果页的错题题号：每个错题 id 显示它在 eids 中的序号（从 1 开始）。
 */
public class WrongndexAdapter extends BaseAdapter {

	private Context context = null;
	private List<String> eids = null;
	private List<String> errorIds = null;

	public WrongndexAdapter(Context context, List<String> eids, List<String> errorIds) {
		this.context = context;
		this.eids = eids;
		this.errorIds = errorIds;
	}

	public void changeData(List<String> eids, List<String> errorIds) {
		this.eids = eids;
		this.errorIds = errorIds;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return errorIds == null ? 0 : errorIds.size();
	}

	@Override
	public Object getItem(int position) {
		return errorIds.get(position);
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
		int index = eids == null ? -1 : eids.indexOf(errorIds.get(position));
		indexText.setText(index < 0 ? "" : (index + 1) + "");
		return convertView;
	}
}
