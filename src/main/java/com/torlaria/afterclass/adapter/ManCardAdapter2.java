/*
 * Shows answer cards newest first as read-only rows in a popup list. Each row has a "k/n" counter
 * and a pair of buttons whose selected state marks the card's result, and a tap on the counter
 * dismisses the popup. changeData replaces the list and invalidates the views, and getCards
 * returns the list currently bound.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.AnswerCard;
import com.torlaria.afterclass.model.ParentQuestion;

import java.util.List;

public class ManCardAdapter2 extends BaseAdapter{

	private Context context = null;
	private List<AnswerCard> cards = null;
	private ParentQuestion pq = null;
	private PopupWindow window = null;
	
	public ManCardAdapter2(Context context,List<AnswerCard> cards,PopupWindow window){
		this.context = context;
		this.cards = cards;
		this.window = window;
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
			viewHolder.yesBtn = (Button)convertView.findViewById(R.id.after_practice_correct_right2);
			viewHolder.errorBtn = (Button)convertView.findViewById(R.id.after_practice_correct_error2);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Only lists with two or more cards are bound. The card index is reversed, so with 4 cards
		// position 0 reads card 3 and shows "4/4".
		if(cards!=null && cards.size()>1){
			AnswerCard ac = cards.get(cards.size()-position-1);
			viewHolder.indexText.setText((cards.size()-position)+"/"+cards.size());
			// The buttons are enabled before their selected state is set and disabled again
			// afterwards, so the row shows the result but cannot be tapped.
			viewHolder.yesBtn.setEnabled(true);
			viewHolder.errorBtn.setEnabled(true);
			// A result of 0 clears both buttons, 1 selects only the first and 2 only the second;
			// any other value changes neither button's selected state.
			if(ac.getResultInt()==0){
				viewHolder.yesBtn.setSelected(false);
				viewHolder.errorBtn.setSelected(false);
			}else if(ac.getResultInt()==1){
				viewHolder.yesBtn.setSelected(true);
				viewHolder.errorBtn.setSelected(false);
			}else if(ac.getResultInt()==2){
				viewHolder.yesBtn.setSelected(false);
				viewHolder.errorBtn.setSelected(true);
			}
			viewHolder.yesBtn.setEnabled(false);
			viewHolder.errorBtn.setEnabled(false);
			viewHolder.indexText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(window!=null){
						window.dismiss();
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Returns the same list reference the adapter holds, so changes made through it appear on the
	 * next redraw.
	 */
	public List<AnswerCard> getCards() {
		return cards;
	}

	class ViewHolder{
		private TextView indexText;
		private Button yesBtn = null;
		private Button errorBtn = null;
	}
}
