/*
 * Lets a teacher mark true/false answer cards in a popup, one row per card in reverse order. Each
 * row has a right button and a wrong button whose selected state mirrors the card's resultInt.
 * Clicks write 1 or 2 into the card and redraw, and getCards returns that same list so the caller
 * can read the marks. isCanDraw decides whether the buttons accept clicks, and tapping the index
 * label dismisses the popup.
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

import java.util.List;

/**
 * @Description 老师端 行动指令批改 判断题 选项卡
 *
 */
public class TManCardAdapter3 extends BaseAdapter {
	private Context context = null;
	private List<AnswerCard> cards = null;
	/**
	 * When false, both buttons are disabled, so the cards can be viewed but not marked.
	 */
	private boolean isCanDraw = false;
	private PopupWindow window = null;

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param cards
	 * @param isCanDraw
	 * @param window
	 * 
	 */
	public TManCardAdapter3(Context context, List<AnswerCard> cards,
			boolean isCanDraw, PopupWindow window) {
		this.context = context;
		this.cards = cards;
		this.isCanDraw = isCanDraw;
		this.window = window;
	}

	public void changeData(List<AnswerCard> cards) {
		this.cards = cards;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cards == null ? 0 : cards.size();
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
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (v == null) {
			viewHolder = new ViewHolder();
			v = LayoutInflater.from(context).inflate(
					R.layout.tpop_mancard_item2, null);
			viewHolder.indexText = (TextView) v
					.findViewById(R.id.t_question_index_text2);
			viewHolder.yesBtn = (Button) v.findViewById(R.id.t_correct_right2);
			viewHolder.errorBtn = (Button) v.findViewById(R.id.t_correct_error2);

			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		// Rows are filled only with at least two cards; a single card leaves its row as inflated.
		if (cards != null && cards.size() > 1) {
			// Example with three cards: position 0 shows "3/3" and binds card index 2, and
			// position 2 shows "1/3" and binds card index 0.
			final AnswerCard card = cards.get(cards.size() - position - 1);
			viewHolder.indexText.setText(cards.size() - position + "/"
					+ cards.size());

			viewHolder.yesBtn.setEnabled(true);
			viewHolder.errorBtn.setEnabled(true);
			// resultInt 0 selects neither button, 1 selects the right button and 2 selects the
			// wrong button.
			if (card.getResultInt() == 0) { // 未批改
				viewHolder.yesBtn.setSelected(false);
				viewHolder.errorBtn.setSelected(false);
			} else if (card.getResultInt() == 1) { // 正确
				viewHolder.yesBtn.setSelected(true);
				viewHolder.errorBtn.setSelected(false);
			} else if (card.getResultInt() == 2) { // 错误
				viewHolder.yesBtn.setSelected(false);
				viewHolder.errorBtn.setSelected(true);
			}
			// The final enabled state comes only from isCanDraw, which is the same for every row.
			viewHolder.yesBtn.setEnabled(isCanDraw);
			viewHolder.errorBtn.setEnabled(isCanDraw);

			viewHolder.yesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The mark is written straight into the AnswerCard, so the list returned by
					// getCards carries it, and redrawing moves the selection to the tapped button.
					card.setResultInt(1);
					notifyDataSetChanged();
				}
			});
			viewHolder.errorBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					card.setResultInt(2);
					notifyDataSetChanged();
				}
			});

			// Tapping the index label closes the popup passed to the constructor, if there is one.
			viewHolder.indexText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (window != null) {
						window.dismiss();
					}
				}
			});
		}

		return v;
	}

	class ViewHolder {
		private TextView indexText;
		private Button yesBtn;
		private Button errorBtn;
	}

	/**
	 * Returns the same list that the buttons mark, so the caller can read each card's resultInt
	 * after marking.
	 */
	public List<AnswerCard> getCards() {
		return cards;
	}
}
