/*
 * Lists SubjectiveType names one per row. changeData replaces the list and redraws it, and
 * getTypeList returns the same list object the rows are drawn from, so a caller can map a clicked
 * position back to its type.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.SubjectiveType;

import java.util.List;

/**
 * 拍照出题的题型列表，每行一个题型名称
 */
public class SubjectTypeAdapter extends BaseAdapter {

	private Context context = null;
	private List<SubjectiveType> typeList = null;

	public SubjectTypeAdapter(Context context, List<SubjectiveType> typeList) {
		this.context = context;
		this.typeList = typeList;
	}

	public void changeData(List<SubjectiveType> typeList) {
		this.typeList = typeList;
		notifyDataSetChanged();
	}

	public List<SubjectiveType> getTypeList() {
		return typeList;
	}

	@Override
	public int getCount() {
		return typeList == null ? 0 : typeList.size();
	}

	@Override
	public Object getItem(int position) {
		return typeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row only skips inflation; no holder is stored in its tag, so the name
		// TextView is looked up again on every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.subject_type_item, null);
		}
		TextView nameText = (TextView) convertView.findViewById(R.id.subject_type_item_name);
		nameText.setText(typeList.get(position).getName());
		return convertView;
	}
}
