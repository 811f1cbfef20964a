/*
 * Supplies a grid of numbered cells for a given question count, one cell per question. changeData
 * sets a new count and invalidates the views so the grid is rebuilt.
 */
package com.torlaria.afterclass.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaria.afterclass.R;

public class PracticeIndexAdapter extends BaseAdapter {

	private Context context = null;
	private int questionNum = 0;
	
	@SuppressLint("UseSparseArrays")
	public PracticeIndexAdapter(Context context,int questionNum){
		this.context = context;
		this.questionNum = questionNum;
	}
	
	public void changeData(int questionNum){
		this.questionNum = questionNum;
		this.notifyDataSetInvalidated();
	}
	@Override
	public int getCount() {
		// The count is returned as given, so a count of 0 gives an empty grid.
		return questionNum;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_practice_list_grid_item, null);
			viewHolder.indexText = (TextView)convertView.findViewById(R.id.practice_index);
			viewHolder.selectedImg = (ImageView)convertView.findViewById(R.id.practice_index_status_img);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Labels are one-based: position 0 shows "1" and position 4 shows "5".
		viewHolder.indexText.setText((""+(position+1)));
		return convertView;
	}

	class ViewHolder{
		private TextView indexText;
		private ImageView selectedImg;
	}
}
