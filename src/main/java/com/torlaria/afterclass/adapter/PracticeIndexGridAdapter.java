/*
 * Renders a practice's questions as a grid of numbered cells, one per MobileKehouSingleItem, and
 * colours each cell by that question's state. The static MyApplication.isTeacher flag decides
 * which state is read: the correction result for teachers, or the answer status for students.
 * SPracticeItemAdapter creates one of these for each row's grid and swaps in new data through
 * changeData when the row is recycled.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.MobileKehouSingleItem;

import java.util.List;

public class PracticeIndexGridAdapter extends BaseAdapter
{
	private  Context context = null;
	private  List<MobileKehouSingleItem> items = null;
	public PracticeIndexGridAdapter(Context context , List<MobileKehouSingleItem> items)
	{
		this.items = items;
		this.context = context;
	}
	
	/**
	 * Replaces the backing list and redraws. A null list is accepted and gives an empty grid,
	 * because getCount and getView both check for null.
	 */
	public void changeData( List<MobileKehouSingleItem> items)
	{
		this.items = items;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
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
	public View getView(int poistion, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_practice_list_grid_item, null);
			viewHolder.indexText = (TextView) convertView.findViewById(R.id.practice_index);
			viewHolder.selectedImg = (ImageView) convertView.findViewById(R.id.practice_index_status_img);
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Cells are numbered from 1, so position 0 shows "1". The bounds and null checks leave a
		// cell unlabelled rather than throwing when the list is shorter than the grid or holds a
		// null entry.
		if( items != null && items.size() > poistion)
		{
			MobileKehouSingleItem singleitem = items.get(poistion);
			if( singleitem != null)
			{
				viewHolder.indexText.setText("" + ( poistion + 1));
				// Both roles use shape1 for the untouched state, shape2 for correct and shape3 for
				// wrong. Students also get shape5 for answer code 1 and shape4 for code 4.
				if(MyApplication.isTeacher){//教师
					if(singleitem.getCorrect() == 0)//未批改  
					{
						viewHolder.indexText.setBackgroundResource(R.drawable.question_num_shape1);
					}else if(singleitem.getCorrect() == 1)//正确
					{
						viewHolder.indexText.setBackgroundResource(R.drawable.question_num_shape2);
					}else if(singleitem.getCorrect() == 2)//错误
					{
						viewHolder.indexText.setBackgroundResource(R.drawable.question_num_shape3);
					}
				}else{
					if( singleitem.getAnswer() == 0)//未做  
					{
						viewHolder.indexText.setBackgroundResource(R.drawable.question_num_shape1);
					}else if(singleitem.getAnswer() == 1)//未交
					{
						viewHolder.indexText.setBackgroundResource(R.drawable.question_num_shape5);
					}else if( singleitem.getAnswer() == 2)//正确
					{
						viewHolder.indexText.setBackgroundResource(R.drawable.question_num_shape2);
					}else if( singleitem.getAnswer() == 3)//错误
					{
						viewHolder.indexText.setBackgroundResource(R.drawable.question_num_shape3);
					}else if( singleitem.getAnswer() == 4)//已交
					{
						viewHolder.indexText.setBackgroundResource(R.drawable.question_num_shape4);
					}
				}
			}
		}
		return convertView;
	}
	
	class ViewHolder
	{
		private TextView indexText;
		private ImageView selectedImg;
	}
}
