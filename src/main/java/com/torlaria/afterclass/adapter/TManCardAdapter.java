/*
 * Shows one row per answer card of a single MobileKehouAnswer inside a popup, reading the cards
 * back to front. Each row hands the whole card list to a TOptionLinearLayout, which draws the
 * selected card, and tapping the row's index label dismisses the popup.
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
import com.torlaria.afterclass.model.MobileKehouAnswer;
import com.torlaria.afterclass.view.TOptionLinearLayout;

/**
 * @Description 老师端 行动指令批改 选项卡
 *
 */
public class TManCardAdapter extends BaseAdapter {
	private Context context = null;
	private MobileKehouAnswer answer = null;
	private int finish = 0;
	private int txStyle = 0;
	private PopupWindow window = null;

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param answer
	 * @param txStyle
	 * @param window
	 * 
	 */
	public TManCardAdapter(Context context, MobileKehouAnswer answer,
			int txStyle, PopupWindow window) {
		this.context = context;
		this.answer = answer;
		this.txStyle = txStyle;
		this.window = window;
	}

	public void changeData(MobileKehouAnswer answer) {
		this.answer = answer;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// answer must not be null here; only a null card list gives zero rows.
		return answer.getAnswerCardList() == null ? 0 : answer.getAnswerCardList().size();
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
					R.layout.tpop_mancard_item, null);
			viewHolder.indexText = (TextView) v
					.findViewById(R.id.t_question_index_text);
			viewHolder.optionLayout = (TOptionLinearLayout) v
					.findViewById(R.id.t_question_option_layout2);

			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		// Rows are filled only when there are at least two cards, so a single card leaves its row
		// as inflated.
		if (answer != null && answer.getAnswerCardList().size() > 1) {
			// Example with four cards: position 0 shows "4/4" and draws card index 3, and position
			// 3 shows "1/4" and draws card index 0.
			viewHolder.indexText.setText(answer.getAnswerCardList().size() - position + "/"
					+ answer.getAnswerCardList().size());
			// Every row receives the full card list, and initLayout picks the card by index,
			// passing false and the txStyle from the constructor.
			viewHolder.optionLayout.setAnswerCards(answer.getAnswerCardList());
			viewHolder.optionLayout.initLayout(answer.getAnswerCardList().size() - position - 1,
					false, txStyle);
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
		private TOptionLinearLayout optionLayout;
	}
}
