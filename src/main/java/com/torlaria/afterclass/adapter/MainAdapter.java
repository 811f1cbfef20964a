/*
 * Binds a list of FunctionData to rows that show only each item's name; changeData swaps in a
 * whole new list and asks the list view to redraw.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.FunctionData;

import java.util.List;

/**
 * 首页功能列表，每行显示一个功能名称（作业、管理）。
 */
public class MainAdapter extends BaseAdapter {

	private Context context = null;
	private List<FunctionData> functionList = null;

	public MainAdapter(Context context, List<FunctionData> list) {
		this.context = context;
		this.functionList = list;
	}

	public void changeData(List<FunctionData> list) {
		this.functionList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so no row or item is ever requested from it.
		return functionList == null ? 0 : functionList.size();
	}

	@Override
	public Object getItem(int position) {
		return functionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A recycled row already carries its ViewHolder in its tag, so the TextView lookup runs
		// once per inflated row instead of on every bind.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.main_adapter_item, null);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.main_adapter_item_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.nameText.setText(functionList.get(position).getName());
		return convertView;
	}

	class ViewHolder {
		private TextView nameText = null;
	}
}
