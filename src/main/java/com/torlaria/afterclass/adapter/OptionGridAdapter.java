/*
 * Draws one toggle button per option string and keeps the chosen ones in a separate list that the
 * caller passes in and that clicks edit in place. A button is selected when its text is found in
 * that list, and every click redraws the grid. intStyle 2 allows several choices at once; any
 * other style keeps at most one.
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

import java.util.List;

public class OptionGridAdapter extends BaseAdapter {

	private Context context = null;
	private List<String> optionList = null;
	private List<String> allOptionList = null;
	private int intStyle = 1;
	
	@SuppressLint("UseSparseArrays")
	public OptionGridAdapter(Context context,int intStyle,List<String> optionList,List<String> allOptionList){
		this.context = context;
		this.intStyle = intStyle;
		this.optionList = optionList;
		this.allOptionList = allOptionList;
	}
	
	public void changeData(int intStyle,List<String> optionList,List<String> allOptionList){
		this.intStyle = intStyle;
		this.optionList = optionList;
		this.allOptionList = allOptionList;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		// The grid size comes from the full option list; optionList must be non-null whenever this
		// is non-zero, since getView reads it for every cell.
		return allOptionList == null?0:allOptionList.size();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_photo_objective_child_item, null);
			viewHolder.optionBtn = (Button)convertView.findViewById(R.id.fragment_objective_chid_option);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		viewHolder.optionBtn.setText(allOptionList.get(position));
		final String word = viewHolder.optionBtn.getText().toString();
		if(optionList.contains(word)){
			viewHolder.optionBtn.setSelected(true);
		}else{
			viewHolder.optionBtn.setSelected(false);
		}
		viewHolder.optionBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping a chosen option removes it. For a new option, styles other than 2 drop
				// earlier choices first: with choices [A] and a tap on B, style 1 gives [B] and
				// style 2 gives [A, B].
				if(optionList.contains(word)){
					optionList.remove(word);
				}else{
					if(intStyle!=2){
						optionList.clear();
					}
					optionList.add(word);
				}
				OptionGridAdapter.this.notifyDataSetChanged();
			}
		});
		return convertView;
	}

	class ViewHolder{
		private Button optionBtn = null;
	}
}
