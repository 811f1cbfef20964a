/*
 * Shows numbered question buttons for a list of ParentQuestion objects and highlights the one
 * whose id matches the current selection. The selection is tracked by question id and starts at
 * the first question. It moves only when changeSelected is called, because a tap just reports the
 * tapped position to the ListOnClickListener. The highlight therefore follows a tap only if the
 * receiver of that callback calls changeSelected.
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
import com.torlaria.afterclass.model.ParentQuestion;

import java.util.List;

public class SQuestionIndexAdapter extends BaseAdapter
{
	private Context context = null;
	private List<ParentQuestion> questionsList = null;
	/**
	 * Id of the selected question, not an index. It is null when the constructor was given a null
	 * or empty list.
	 */
	private String selectedMap = null;
	private ListOnClickListener listener = null;
	
	@SuppressLint("UseSparseArrays")
	public SQuestionIndexAdapter(final Context context, List<ParentQuestion> list, ListOnClickListener listener)
	{
		this.context = context;
		this.listener = listener;
		this.questionsList = list;
		if( list != null && list.size() > 0)
		{
			this.selectedMap = list.get(0).getId();
		}
	}

	/**
	 * The selection is kept by id, so if the new list lacks that id, no button is highlighted.
	 */
	public void changeData(List<ParentQuestion> questionsList)
	{
		this.questionsList = questionsList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return questionsList == null ? 0 : questionsList.size();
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
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.question_num_layout, null);
			viewHolder.radioButton = (Button)convertView.findViewById(R.id.question_radio_button);
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Labels count from 1, so position 0 reads "1".
		viewHolder.radioButton.setText(""+(position + 1));
		if (selectedMap != null && questionsList.get(position).getId().equals(selectedMap))
			viewHolder.radioButton.setSelected(true);
		else
			viewHolder.radioButton.setSelected(false);
		viewHolder.radioButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				System.out.println("inc");
				// Tapping the question that is already selected does nothing. Any other tap passes
				// the position as a decimal string, for example "3" for the fourth button.
				if(selectedMap == null || !selectedMap.equals(questionsList.get(position).getId()))
				{
					if( listener != null)
					{
						listener.listOnClic(R.id.question_radio_button, String.valueOf(position));
					}
				}
			}
		});
		return convertView;
	}

	/**
	 * A number out of range, or a call while the list is null, leaves the selection unchanged and
	 * does not redraw.
	 */
	public void changeSelected(int number)
	{
		if( questionsList != null && questionsList.size() > number)
		{
			selectedMap = questionsList.get(number).getId();
			notifyDataSetChanged();
		}
	}
	
	public void change()
	{
		notifyDataSetChanged();
	}
	
	/**
	 * 获取选中的项目
	 * @return
	 */
	public String getSelectIndex()
	{
		// Returns the selected question's id, or null if no question was ever selected.
		return selectedMap;
	}
	
	class ViewHolder
	{
		private Button radioButton;
	}
}
