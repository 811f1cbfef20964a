/*
 * Adapts a list of School records for a search result list: one row per school with its name, a
 * combined head count and an address line. getSchool offers a bounds-checked lookup, while getItem
 * and getItemId read the list directly.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.School;

import java.util.List;

public class SchoolAdapter extends BaseAdapter
{
	private  Context context = null;
	private  List<School> schoolList = null;
	
	
	public SchoolAdapter(Context context , List<School> list)
	{
		this.context = context;
		this.schoolList = list;
	}
	
	public void changeData( List<School> schoolList)
	{
		this.schoolList = schoolList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return schoolList != null ? schoolList.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Unlike getSchool, this expects a non-null list and a valid position; an index out of
		// range makes List.get throw.
		return schoolList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return schoolList.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_search_item, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.activity_serach_school_name);
			viewHolder.address = (TextView) convertView.findViewById(R.id.activity_serach_school_address);
			viewHolder.number = (TextView) convertView.findViewById(R.id.activity_serach_school_student_number);
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if( schoolList != null && schoolList.size() > position)
		{
			School school = schoolList.get(position);
			if( school != null)
			{
				if(school.getSname() != null)
				{
					viewHolder.name.setText(school.getSname());
				}
				
				// The number shows teachers plus students, so 12 teachers and 300 students read
				// 312.
				viewHolder.number.setText( (school.getTeacherNumber() + school.getStudentNumber()) + "");
				// The address line joins the address and the telephone with a space. With only a
				// telephone, the text starts with that space; with neither, it is empty.
				StringBuffer buffer = new StringBuffer();
					if( school.getAddress() != null)
					{
						buffer.append(school.getAddress());
					}
					if( school.getTel() != null)	
					{
						buffer.append(" " + school.getTel());
					}
				viewHolder.address.setText("" + buffer.toString());
				
			}
		}
		return convertView;
	}
	
	public School getSchool(int position)
	{
		// Returns null instead of throwing when the list is null or the position is past the end.
		return ( schoolList != null && schoolList.size() > position) ? schoolList.get(position) : null;
	}
	
	class ViewHolder
	{
		private TextView name;
		private TextView address;
		private TextView number;
	}
	
	
}
