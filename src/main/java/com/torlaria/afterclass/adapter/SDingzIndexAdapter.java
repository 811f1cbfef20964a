/*
 * Lists deadline buttons for a set of MobileKehouAnswer entries, showing only as many rows as the
 * num passed in rather than the whole list. Each button shows its answer's deadline through
 * FormatUtil.longToShortStr2. When tapped, it hands that answer to the ListOnClickListener,
 * together with a flag that is true when num differs from the list size.
 */
package com.torlaria.afterclass.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.inter.ListOnClickListener;
import com.torlaria.afterclass.model.MobileKehouAnswer;
import com.torlaria.afterclass.util.FormatUtil;

import java.util.List;

public class SDingzIndexAdapter extends BaseAdapter
{
	private Context context = null;
	private List<MobileKehouAnswer> dingzList = null;
	private ListOnClickListener listener = null;
	private int num = 0;
	private int selected = -1;
	@SuppressLint("UseSparseArrays")
	public SDingzIndexAdapter(Context context, List<MobileKehouAnswer> dingzList,int num, ListOnClickListener listener)
	{
		this.context = context;
		this.dingzList = dingzList;
		this.num = num;
		this.listener = listener;
	}

	/**
	 * Uses notifyDataSetInvalidated, so attached views rebuild from scratch. change() only signals
	 * a content change.
	 */
	public void changeData(List<MobileKehouAnswer> dingzList,int num)
	{
		this.dingzList = dingzList;
		this.num = num;
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount()
	{
		// The row count is num itself; dingzList only supplies the content of each row.
		return num;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.dingz_list_item, null);
			viewHolder.timeBtn = (Button) convertView.findViewById(R.id.after_dingz_time_btn);
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if( dingzList != null && dingzList.size() > position)
		{
			// Items are shown newest first
			final MobileKehouAnswer answer = dingzList.get(dingzList.size() - 1 - (dingzList.size() - num) - position);
			viewHolder.timeBtn.setText(FormatUtil.longToShortStr2(answer.getDeadline()));
			viewHolder.timeBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					selected = position;
					if( listener != null)
					{
						// The listener receives the answer captured when this row was bound, so a
						// later data change does not alter what an old button reports.
						listener.listOnClicObject(R.id.after_dingz_time_btn, answer, dingzList.size() != num);
					}
				}
			});
		}
		return convertView;
	}
	
	public void change()
	{
		notifyDataSetChanged();
	}

	class ViewHolder
	{
		private Button timeBtn;
	}
}
