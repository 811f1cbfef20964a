/*
 * Shows student answers for an action command as buttons labelled with each answer's deadline,
 * reading the list back to front. Clicking a button reports the answer, the button's view id and
 * whether the answer can still be corrected to the ListOnClickListener given at construction.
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
import com.torlaria.afterclass.model.MobileKehouAnswer;
import com.torlaria.afterclass.util.FormatUtil;

import java.util.List;

/**
 * @Description 老师端 动作指令列表 adapter
 *
 */
public class TDingzIndexAdapter extends BaseAdapter {
	private Context context = null;
	private List<MobileKehouAnswer> answerList = null;
	private ListOnClickListener listener = null;
	private int selected = -1;

	@SuppressLint("UseSparseArrays")
	public TDingzIndexAdapter(Context context, List<MobileKehouAnswer> list,
			ListOnClickListener listener) {
		this.context = context;
		this.answerList = list;
		this.listener = listener;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public void changeData(List<MobileKehouAnswer> listAnswer) {
		this.answerList = listAnswer;
		// notifyDataSetInvalidated tells the list that the old data is no longer valid, rather
		// than merely asking it to refresh rows.
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		// answerList must not be null when the list asks for the count.
		return answerList.size();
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
					R.layout.dingz_list_item, null);

			viewHolder.timeBtn = (Button) v
					.findViewById(R.id.after_dingz_time_btn);

			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		if (answerList != null && answerList.size() > position) {

			// Rows are reversed: with three answers, position 0 shows index 2 and position 2 shows
			// index 0.
			final MobileKehouAnswer answer = answerList.get(answerList.size()
					- 1 - position);
			viewHolder.timeBtn.setText(FormatUtil.longToShortStr2(answer
					.getDeadline()));// 设置时间
			viewHolder.timeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// An answer counts as correctable when it has no correction object yet or its
					// correction's resultInt is 0.
					boolean isCanCorrect = false;
					if (answer.getCorrect() == null) {
						isCanCorrect = true;
					} else if (answer.getCorrect().getResultInt() == 0) {
						isCanCorrect = true;
					}
					if (listener != null) {
						listener.listOnClicObject(
								R.id.after_dingz_time_btn,
										answer, isCanCorrect);
					}
				}
			});
		}

		return v;
	}

	public void change() {
		notifyDataSetChanged();
	}

	class ViewHolder {
		private Button timeBtn;
	}
}
