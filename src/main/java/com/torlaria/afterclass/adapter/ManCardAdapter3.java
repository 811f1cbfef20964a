/*
 * Lists answer cards newest first, each row a "k/n" counter and a RadioGroup whose checked child
 * shows the card's result. The group's children are disabled on every bind, so the rows are
 * display only. changeData swaps the list and invalidates the views.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.AnswerCard;

import java.util.List;

public class ManCardAdapter3 extends BaseAdapter{

	private Context context = null;
	private List<AnswerCard> cards = null;
	
	public ManCardAdapter3(Context context,List<AnswerCard> cards){
		this.context = context;
		this.cards = cards;
	}
	
	public void changeData(List<AnswerCard> cards){
		this.cards = cards;
		this.notifyDataSetInvalidated();
	}
	@Override
	public int getCount() {
		return cards==null?0:cards.size();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.pop_mancard_item2, null);
			viewHolder.indexText = (TextView)convertView.findViewById(R.id.after_practice_question_index_text2);
			viewHolder.resultGroup = (RadioGroup)convertView.findViewById(R.id.after_practice_correct_group2);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Binding happens only for two or more cards; position p shows card size-p-1, so with 2
		// cards position 0 shows card 1 as "2/2".
		if(cards!=null && cards.size()>1){
			AnswerCard ac = cards.get(cards.size()-position-1);
			viewHolder.indexText.setText((cards.size()-position)+"/"+cards.size());
			// 0 clears the group, 1 checks its first child and every other value checks its second
			// child, so the layout must hold at least two children for non-zero results.
			if(ac.getResultInt()==0){
				viewHolder.resultGroup.clearCheck();
			}else if(ac.getResultInt()==1){
				viewHolder.resultGroup.check(viewHolder.resultGroup.getChildAt(0).getId());
			}else{
				viewHolder.resultGroup.check(viewHolder.resultGroup.getChildAt(1).getId());
			}
			for(int i=0;i<viewHolder.resultGroup.getChildCount();i++){
				viewHolder.resultGroup.getChildAt(i).setEnabled(false);
			}
		}
		return convertView;
	}

	class ViewHolder{
		private TextView indexText;
		private RadioGroup resultGroup;
	}
}
