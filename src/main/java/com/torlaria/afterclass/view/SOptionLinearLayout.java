/*
 * Horizontal row of option buttons for one question of an answer-card list, used both for
 * answering and for marking. setAnswerCards must be called before initLayout, which rebuilds the
 * row for the card at a given index. Question types 1, 2 and 3 get one button per option; any
 * other type leaves the row empty. In answering mode, clicks toggle selections, keep
 * selectedAnswer in step and report it to DoHomeWorkActivity through saveAnswer. In marking mode,
 * buttons are disabled and coloured by comparing the student's answers with the correct ones.
 */
package com.torlaria.afterclass.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.student.DoHomeWorkActivity;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.AnswerCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 选项布局，根据答题的类型进行处理,同时答题选项可以继续作答，因此在DoHomeWorkActivity中可以取此界面的值
 * 
 *
 */

public class SOptionLinearLayout extends LinearLayout implements
		android.view.View.OnClickListener {

	private Context mContext;
	private LinearLayout.LayoutParams linLayoutParams = null;
	private int pading = 0;
	private ColorStateList csl = null;// 资源选择器
	private Button[] buttons;

	private int num = 0;
	// 题目的类型
	private int type = 0;

	private String answer = null;
	/**
	 * Sorted concatenation of the chosen options. It is updated only for type 2, reset to empty by
	 * initParameter and returned by getSelections.
	 */
	public String singleSelection = "";
	/**
	 * Working list of chosen option texts for the current question. The same list object is passed
	 * to saveAnswer after every click.
	 */
	private List<String> selectedAnswer = null;

	public boolean submitFlag = false;
	// 答题卡
	private List<AnswerCard> answerCards = null;
	private String aid = null;

	public SOptionLinearLayout(Context context) {
		super(context);
		this.mContext = context;
		initdata();
		setOrientation(HORIZONTAL);
	}

	@SuppressLint("NewApi")
	public SOptionLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		initdata();
		setOrientation(HORIZONTAL);
	}

	public SOptionLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initdata();
		setOrientation(HORIZONTAL);
	}

	private void initdata() {
		pading = mContext.getResources().getDimensionPixelSize(
				R.dimen.activity_padding_small);
		linLayoutParams = new LinearLayout.LayoutParams(mContext
				.getResources().getDimensionPixelSize(R.dimen.small_btn_height),
				LayoutParams.MATCH_PARENT);
		linLayoutParams.setMargins(0, 0, pading, 0);
		csl = mContext.getResources().getColorStateList(
				R.color.option_text_selector);
	}

	/**
	 * 用于初始化页面的题目选项，isCommit判断是否可以继续作答
	 * 
	 * @param index
	 *            题目的下标
	 * @param isCommit
	 * @param type
	 *            题目的类型
	 */
	public void initLayout(int index, boolean isCommit, int type) {

		removeAllViews();
		initParameter();

		AnswerCard cQuestion = null;

		if (answerCards != null) {
			cQuestion = answerCards.get(index);
			aid = cQuestion.getAid();

			if (cQuestion != null && cQuestion.getOptions() != null) {
				num = cQuestion.getOptions().size();
			}
			this.type = type;
			// num stays 0 when the card has no options, so the array is empty and no buttons are
			// added.
			buttons = new Button[num];

			if (this.type == 1 || this.type == 2 || this.type == 3) {
				for (int i = 0; i < num; i++) {
					addButton(index, i, cQuestion, isCommit);
				}
			} else {
				return;
			}
		}

	}

	/**
	 * 添加选项按钮，构建动态选项布局
	 * 
	 * @param pos
	 *            题目的下标
	 * @param index
	 *            选项的下标
	 * @param cQuestion
	 * @param isCando
	 *            学生答题界面传入true，老师批改作业传入false
	 */
	@SuppressLint("NewApi")
	private void addButton(int pos, int index, AnswerCard cQuestion,
			boolean isCando) {

		buttons[index] = new Button(mContext);
		buttons[index].setGravity(Gravity.CENTER);
		buttons[index].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.f);
		if (csl != null) {
			buttons[index].setTextColor(csl);
		}

		buttons[index].setBackgroundResource(R.drawable.option_btn_selector);

		buttons[index].setPadding(pading, 0, pading, 0);
		buttons[index].setText(cQuestion.getOptions().get(index));
		buttons[index].setTextColor(getResources().getColor(
				R.color.option_key_color));
		// 以下代码作用是当做完题目返回后，可以显示学生所选答案
		List<String> userAnswer = cQuestion.getAnswerList();

		// Rebuilt on every addButton call as a copy of the card's stored answers. After the loop
		// it therefore starts out holding the student's earlier choices, which onClick then edits.
		selectedAnswer = new ArrayList<String>();
		// 做完题目返回，显示学生所填答案
		if (userAnswer != null && userAnswer.size() > 0) {
			for (String userChoice : userAnswer) {
				selectedAnswer.add(userChoice);
			}
		}

		if (isCando) { // 学生答题界面
			buttons[index].setOnClickListener(this);
			buttons[index].setEnabled(true);
			buttons[index].setTextColor(getResources().getColor(
					R.color.option_key_color));

			if (userAnswer != null && userAnswer.size() > 0) {
				String key = cQuestion.getOptions().get(index);
				for (String op : userAnswer) {
					// Matching is case-insensitive, so a stored answer "a" preselects option "A"
					// and turns its text white.
					if (op.equalsIgnoreCase(key)) {
						buttons[index].setSelected(true);
						buttons[index].setTextColor(getResources().getColor(
								R.color.white2));
						break;
					}
				}
			}
		} else { // 批改界面
			buttons[index].setTextColor(getResources().getColor(
					R.color.option_key_color));
			buttons[index].setBackgroundResource(R.drawable.option_shape1);
			List<String> rightAnswer = cQuestion.getAnswers();

			String key = cQuestion.getOptions().get(index);
			// 做完题目返回，显示学生所填答案
			loop1: if (userAnswer != null && userAnswer.size() > 0) {
				for (String op : userAnswer) {
					if (op.equalsIgnoreCase(key)) {
						if (rightAnswer != null && rightAnswer.contains(op)) {
							buttons[index]
									.setBackgroundResource(R.drawable.option_right_shape);
						} else if (rightAnswer != null
								&& !rightAnswer.contains(op)) {
							buttons[index]
									.setBackgroundResource(R.drawable.option_wrong_shape);
						}
						buttons[index].setTextColor(getResources().getColor(
								R.color.white2));
						break loop1;
					}// 显示学生所填答案
				}
			}

			// A correct option missing from the student's list gets the loss background, as does
			// any correct option when the student has no list at all. An option whose text appears
			// in the student's list is left as set above.
			if (rightAnswer != null) {
				for (String ans : rightAnswer) {
					if (ans.equalsIgnoreCase(key)) {
						if (userAnswer != null && !userAnswer.contains(ans)) {
							buttons[index]
									.setBackgroundResource(R.drawable.option_loss_shape);
							buttons[index].setTextColor(getResources()
									.getColor(R.color.option_key_color));
							break;
						} else if (userAnswer == null) {
							buttons[index]
									.setBackgroundResource(R.drawable.option_loss_shape);
							buttons[index].setTextColor(getResources()
									.getColor(R.color.option_key_color));
							break;
						}
					}
				}
			}

			// Disabled buttons ignore clicks, so the marked result cannot be changed.
			buttons[index].setEnabled(false);

		}
		addView(buttons[index], linLayoutParams);
	}

	/** 答题的触发事件 */
	@Override
	public void onClick(View v) {
		// Types 1 and 3 allow one choice. Selecting a button replaces the list with its text and
		// deselects the rest; tapping the selected button again removes it and leaves nothing
		// chosen.
		if (type == 1 || type == 3) { // 判断题或者单选题
			for (int i = 0; i < buttons.length; i++) {
				if (v == buttons[i]) {

					// 设置选线的选中和未选中态
					if (buttons[i].isSelected()) {
						buttons[i].setSelected(false);
						// 设置选中的答案
						if (selectedAnswer != null) {
							String string = buttons[i].getText().toString()
									.trim();
							selectedAnswer.remove(string);
						} else {
							selectedAnswer = new ArrayList<String>();
						}
					} else {
						buttons[i].setSelected(true);
						String string = buttons[i].getText().toString().trim();

						if (selectedAnswer != null) {
							selectedAnswer.clear();
						} else {
							selectedAnswer = new ArrayList<String>();
						}
						selectedAnswer.add(string);
						buttons[i].setTextColor(getResources().getColor(
								R.color.white2));
						// 非选择项不能被选中
						for (int k = 0; k < buttons.length; k++) {
							if (i != k) {
								buttons[k].setSelected(false);
							}
						}
					}
				}
				// Every button's text colour is reset to the selector on each click, so from then
				// on the selected state alone drives the colour.
				if (csl != null) {
					buttons[i].setTextColor(csl);
				}
			}
		} else if (type == 2) { // 多选题
			if (selectedAnswer == null) {
				selectedAnswer = new ArrayList<String>();
			}
			for (int i = 0; i < buttons.length; i++) {
				if (v == buttons[i]) {

					// 设置选线的选中和未选中态
					if (buttons[i].isSelected()) {
						buttons[i].setSelected(false);
						String da = buttons[i].getText().toString().trim();
						selectedAnswer.remove(da);
					} else {
						// 设置选中的答案
						String string = buttons[i].getText().toString().trim();
						buttons[i].setSelected(true);
						selectedAnswer.add(string);
					}
				}
				if (csl != null) {
					buttons[i].setTextColor(csl);
				}
			}
			// Example: tapping C then A leaves [C, A], which is joined to "CA" and sorted to "AC"
			// for the toast and getSelections.
			singleSelection = sortString(android.text.TextUtils.join("", selectedAnswer));
			MyToastInfo.ShowToast(mContext, "你已选择的答案:" + singleSelection);
		}
		((DoHomeWorkActivity) mContext).saveAnswer(aid, selectedAnswer);
	}

	/**
	 * 供DoHomeWorkActivity取值，答题的情况
	 */
	public String getSelections() {
		return singleSelection;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	private void initParameter() {
		submitFlag = false;
		buttons = null;
		num = 0;
		singleSelection = "";
	}

	public void setAnswerCards(List<AnswerCard> answerCards) {
		this.answerCards = answerCards;
	}

	private String sortString(String text) {
		// Characters are sorted by code, so uppercase letters come before lowercase; e.g. "DbA"
		// gives "ADb".
		char[] chars = text.toCharArray(); // 把字符中转换为字符数组
		Arrays.sort(chars); // 排序
		String sorted = String.valueOf(chars); // 把字符数组转换为字符串
		return sorted;
	}

}
