/*
 * Backs an answer-key list with one numbered row per question, each row holding a grid of option
 * labels driven by an OptionGridAdapter. Two lists are kept: one shared list of option labels and
 * one selected-answer list per question, called rightLists. setOptionList builds both from the
 * constructor, and changeData rebuilds them. Style 3 uses labels T and F, and every other style
 * uses letters A, B, C and so on. getView hands each row's grid adapter the same list objects that
 * this adapter holds.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class AnswerListAdapter extends BaseAdapter {
	
	private Context context = null;
	private int num = 1;
	private int optionNum = 4;
	private int intStyle = 1;
	/**
	 * Entry i belongs to question i+1; setOptionList and changeData keep its size equal to num.
	 */
	private List<List<String>> rightLists = null;
	private List<String> allOpList = null;
	
	
	
	
	
	public AnswerListAdapter(Context context,int num,int optionNum,int intStyle) {
		this.context = context;
		this.num = num;
		this.optionNum = optionNum;
		this.intStyle = intStyle;
		setOptionList();
	}
	
	
	
	public List<List<String>> getRightLists() {
		return rightLists;
	}



	public void setRightLists(List<List<String>> rightLists) {
		this.rightLists = rightLists;
	}



	public List<String> getAllOpList() {
		return allOpList;
	}



	public void setAllOpList(List<String> allOpList) {
		this.allOpList = allOpList;
	}



	class ViewHolder{
		
		private TextView indexText = null;
		private MyGridView optionGridView = null;
		
	}
	
	
	/**
	 * num 控制题号
	 * optionNum 控制选项
	 * intStyle 显示样式
	 * */
	public void changeData(int num,int optionNum,int intStyle){
		this.num = num;
		this.optionNum = optionNum;
		
		// Cleared in place, so the list object already handed to row grid adapters is the one that
		// gets refilled.
		if(allOpList != null)
			allOpList.clear();
		// Style 3 makes the first label T and every later one F (optionNum 2 gives [T, F]). Other
		// styles use char 65+i, so optionNum 4 gives A, B, C, D.
		for(int i=0;i<optionNum;i++){
			String op = "";
			if(intStyle == 3){//判断题
				if(i==0)
					op = "T";
				else
					op = "F";
			}else
				op = (char)((i)+65) + "";//A,B,C,D...
			
			allOpList.add("" +op);
		}
		
		// A style change discards all chosen answers and gives every question a new empty list.
		if(this.intStyle != intStyle){
			rightLists = new ArrayList<List<String>>();
			for(int i=0;i<num;i++){
				List<String> list = new ArrayList<String>();
				rightLists.add(list);
			}
		}else{
			
			// With the same style, answers are kept for questions that still exist, so going from
			// 5 to 3 keeps the first three and going from 3 to 5 adds two empty lists. The result
			// is copied back into the same rightLists object.
			List<List<String>> lists = new ArrayList<List<String>>();
			
			if(rightLists == null)
				rightLists = new ArrayList<List<String>>();
			
			for (int i = 0; i < num; i++) {
				if (rightLists.size() > i) {
					lists.add(rightLists.get(i));
				} else {
					List<String> list = new ArrayList<String>();
					lists.add(list);
				}
			}
			
			rightLists.clear();
			rightLists.addAll(lists);
		}
		
		// Updated only now because the comparison above needs the old style.
		this.intStyle = intStyle;
		
		notifyDataSetChanged();
	}
	
	public void change(){
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return num;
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
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_photo_objective_child, null);
			holder.indexText = (TextView) convertView.findViewById(R.id.fragment_objective_chid_index);
			holder.optionGridView = (MyGridView) convertView.findViewById(R.id.fragment_objective_chid_grid);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.indexText.setText((position+1) + "");
		
		// The grid adapter is cached on the grid view's tag, so a recycled row reuses it and only
		// swaps in this position's answers and labels.
		OptionGridAdapter adapter = (OptionGridAdapter) holder.optionGridView.getTag();
		if(adapter == null){
			// Requires rightLists to hold an entry for every position below num, or get throws.
			adapter = new OptionGridAdapter(context,intStyle,rightLists.get(position),allOpList);
			holder.optionGridView.setAdapter(adapter);
			holder.optionGridView.setTag(adapter);
		}else{
			adapter.changeData(intStyle, rightLists.get(position),allOpList);
		}
		
		return convertView;
	}
	
	private void setOptionList(){
		rightLists = new ArrayList<List<String>>();
		for(int i=0;i<num;i++){
			List<String> list = new ArrayList<String>();
			rightLists.add(list);
		}
		
		allOpList = new ArrayList<String>();
		for(int i=0;i<optionNum;i++){
			String op = "";
			if(intStyle == 3){//判断题
				if(i==0)
					op = "T";
				else
					op = "F";
			}else
				op = (char)((i)+65) + "";//A,B,C,D...
			
			allOpList.add("" +op);
		}
	}
	
}
