/*
 * Feeds answer cards, newest first, into a list shown inside a popup window. Each row shows a
 * "k/n" counter and an SOptionLinearLayout that gets the whole card list plus the index of the
 * card it should draw. Tapping the counter closes the popup. changeData swaps the list and
 * invalidates the views.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.AnswerCard;
import com.torlaria.afterclass.view.SOptionLinearLayout;

import java.util.List;

public class ManCardAdapter extends BaseAdapter{

	private Context context = null;
	/**
	 * Passed through to each row's option layout together with txStyle; the adapter itself never
	 * branches on either value.
	 */
	private boolean isCando = true;
	private List<AnswerCard> answerCards = null;
	private int txStyle = 1;
	/**
	 * Popup that a tap on any row's counter dismisses; when null, the tap does nothing.
	 */
	private PopupWindow window = null;
	
	public ManCardAdapter(Context context,List<AnswerCard> answerCards,int txStyle,boolean isCando,PopupWindow window){
		this.context = context;
		this.answerCards = answerCards;
		this.txStyle = txStyle;
		this.isCando = isCando;
		this.window = window;
	}
	
	public void changeData(List<AnswerCard> answerCards){
		this.answerCards = answerCards;
		this.notifyDataSetInvalidated();
	}
	@Override
	public int getCount() {
		return answerCards==null?0:answerCards.size();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.pop_mancard_item, null);
			viewHolder.indexText = (TextView)convertView.findViewById(R.id.after_practice_question_index_text);
			viewHolder.optionLayout = (SOptionLinearLayout)convertView.findViewById(R.id.after_practice_question_option_layout2);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Rows are bound only when there are at least two cards; with a single card the row is
		// inflated but left blank. Positions run backwards: with 3 cards, position 0 shows "3/3"
		// and draws card index 2, and position 2 shows "1/3" and draws card index 0.
		if(answerCards!=null && answerCards.size()>1){
			viewHolder.indexText.setText((answerCards.size()-position)+"/"+answerCards.size());
			viewHolder.optionLayout.setAnswerCards(answerCards);
			viewHolder.optionLayout.initLayout(answerCards.size()-position-1, isCando,txStyle);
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

	class ViewHolder{
		private TextView indexText;
		private SOptionLinearLayout optionLayout;
	}
}
