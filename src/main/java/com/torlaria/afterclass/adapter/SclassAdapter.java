/*
 * Shows a list of strings as rows holding one CheckedTextView each. The whole list is swapped
 * through changeData, and each row's text is that row's string.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.UserClass;

import java.util.List;

public class SclassAdapter extends BaseAdapter {
	private Context context = null;
	private List<String> userClasses = null;

	/**
	 * The list is held by reference; a null list shows no rows.
	 */
	public SclassAdapter(Context context, List<String> cList) {
		this.context = context;
		this.userClasses = cList;
	}

	/**
	 * The rows are rebuilt from cList alone, followed by a rebind request.
	 */
	public void changeData(List<UserClass> allList, List<String> cList){
		this.userClasses = cList;
		notifyDataSetChanged();
	}	

	@Override
	public int getCount() {
		return null == userClasses ? 0 : userClasses.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A row is inflated only when there is no view to reuse, and the CheckedTextView is cached
		// in its tag.
		if(null == convertView){
			viewHolder = new ViewHolder();
			convertView=	LayoutInflater.from(context).inflate(R.layout.simple_list_item, null);
			viewHolder.box = (CheckedTextView) convertView.findViewById(R.id.stu_checktextview);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}

		// A position past the end of the list leaves the reused row's text unchanged.
		if(null != userClasses && userClasses.size() > position){
			viewHolder.box.setText(userClasses.get(position));
		}
		return convertView;
	}

	class ViewHolder {
		private CheckedTextView box=null;
	}
}
