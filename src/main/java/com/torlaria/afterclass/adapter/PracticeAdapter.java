/*
 * Lists groups of practices, one row per inner list. Each row contains its own nested MyListView
 * with a header showing a week label and a date taken from the group's first practice.
 * MyApplication.isTeacher picks whether the nested list uses TPracticeItemAdapter or
 * SPracticeItemAdapter. The nested adapter is stored as the nested list's tag, so a recycled row
 * reuses its adapter and header and only swaps in new data.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.Practice;
import com.torlaria.afterclass.util.FormatUtil;
import com.torlaria.afterclass.view.MyListView;

import java.util.List;

public class PracticeAdapter extends BaseAdapter{

	private Context context = null;
	private List<List<Practice>> allList = null;
	/**
	 * These hold only the nested adapter of the most recently bound row; each row's own adapter
	 * lives in its list's tag.
	 */
	private TPracticeItemAdapter titemAdapter = null;
	private SPracticeItemAdapter sitemAdapter = null;
	
	public PracticeAdapter(Context context,List<List<Practice>> allList){
		this.context = context;
		this.allList = allList;
	}
	
	/**
	 * Also replaces the context used to inflate headers and create nested adapters from now on.
	 */
	public void changeData(Context context,List<List<Practice>> allList){
		this.context = context;
		this.allList = allList;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return allList==null?0:allList.size();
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
		if(convertView==null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_no_commit_list_item, null);
			viewHolder.unListView = (MyListView)convertView.findViewById(R.id.unfinish_list_item);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		if(allList!=null){
			// Each group must hold at least one practice, because its first entry's pt supplies
			// the header.
			List<Practice> itemList = allList.get(position);
			if(MyApplication.isTeacher){
				titemAdapter = (TPracticeItemAdapter)viewHolder.unListView.getTag();
				// On this row's first bind, the header is added before setAdapter, since ListView
				// on older platform versions rejects addHeaderView after an adapter is set; the
				// adapter is then cached in the tag.
				if(titemAdapter==null){
					titemAdapter = new TPracticeItemAdapter(context,itemList);
					View view = LayoutInflater.from(context).inflate(R.layout.fragment_no_commit_list_item_headerview, null);
					TextView viewWeek = (TextView)view.findViewById(R.id.header_textview_week);
					TextView viewTime = (TextView)view.findViewById(R.id.header_textview_time);
					// The week text is computed from the formatted date string rather than from
					// the raw pt value.
					long dataTime = itemList.get(0).getPt();
					String data = FormatUtil.longToShortStr(dataTime);
					String week = FormatUtil.getWeekStr(data);
					viewWeek.setText(week);
					viewTime.setText(data);
					viewHolder.unListView.addHeaderView(view);
					viewHolder.unListView.setAdapter(titemAdapter);
					viewHolder.unListView.setTag(titemAdapter);
				}else{
					// On a recycled row, the existing header is reached as the nested list's first
					// child view, and its two texts are rewritten before the adapter gets the new
					// group.
					View view = viewHolder.unListView.getChildAt(0);
					TextView viewWeek = (TextView)view.findViewById(R.id.header_textview_week);
					TextView viewTime = (TextView)view.findViewById(R.id.header_textview_time);
					long dataTime = itemList.get(0).getPt();
					String data = FormatUtil.longToShortStr(dataTime);
					String week = FormatUtil.getWeekStr(data);
					viewWeek.setText(week);
					viewTime.setText(data);
					titemAdapter.changeData(itemList);
				}
			}else{
				// Same flow as the teacher branch, with SPracticeItemAdapter, whose changeData
				// also takes the context.
				sitemAdapter = (SPracticeItemAdapter)viewHolder.unListView.getTag();
				if(sitemAdapter==null){
					sitemAdapter = new SPracticeItemAdapter(context, itemList);
					View view = LayoutInflater.from(context).inflate(R.layout.fragment_no_commit_list_item_headerview, null);
					TextView viewWeek = (TextView)view.findViewById(R.id.header_textview_week);
					TextView viewTime = (TextView)view.findViewById(R.id.header_textview_time);
					long dataTime = itemList.get(0).getPt();
					String data = FormatUtil.longToShortStr(dataTime);
					String week = FormatUtil.getWeekStr(data);
					viewWeek.setText(week);
					viewTime.setText(data);
					viewHolder.unListView.addHeaderView(view);
					viewHolder.unListView.setAdapter(sitemAdapter);
					viewHolder.unListView.setTag(sitemAdapter);
				}else{
					View view = viewHolder.unListView.getChildAt(0);
					TextView viewWeek = (TextView)view.findViewById(R.id.header_textview_week);
					TextView viewTime = (TextView)view.findViewById(R.id.header_textview_time);
					long dataTime = itemList.get(0).getPt();
					String data = FormatUtil.longToShortStr(dataTime);
					String week = FormatUtil.getWeekStr(data);
					viewWeek.setText(week);
					viewTime.setText(data);
					sitemAdapter.changeData(context,itemList);
				}
			}
		}
		return convertView;
	}

	class ViewHolder{
		private MyListView unListView;
	}
}
