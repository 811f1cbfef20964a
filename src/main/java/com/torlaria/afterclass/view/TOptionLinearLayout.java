/*
 * Builds a horizontal row of option buttons for one question from an answer card list and tracks
 * the user's choice. initLayout reads the question at an index from the list given to
 * setAnswerCards. addButton then creates one button per option: clickable with earlier answers
 * preselected, or disabled with backgrounds marking right, wrong and missed options. onClick keeps
 * singleSelection and selectedAnswer in step with the selected buttons, and getSelections returns
 * the combined choice. setAnswerCards must be called before initLayout, or no buttons are built.
 */
package com.torlaria.afterclass.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.AnswerCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TOptionLinearLayout extends LinearLayout implements
		android.view.View.OnClickListener {

	private LinearLayout.LayoutParams linLayoutParams = null;
	private int pading = 0;// 内边距
	private ColorStateList csl = null;// 颜色
	private Button[] buttons; // 必须声明成成员变量，用于在事件中设置
	private int num = 0; // 选项个数
	private int type = 0; // 题的类型
	private String answer = null; // 当前选定按钮的答案
	/**
	 * Chosen option texts joined into one string with their characters sorted, so choosing C then
	 * A gives "AC"; initLayout resets it to empty.
	 */
	public String singleSelection = "";
	/**
	 * Chosen option texts as a list; initLayout does not reset it, single-choice clicks clear it,
	 * and multiple-choice clicks add or remove entries.
	 */
	private List<String> selectedAnswer = null;// 当前选中答案选中的答案
	public boolean submitFlag = false;
	private List<AnswerCard> answerCards = null;// 试卷
	private String aid = null; // 答案卡id
	
	
	private Context mContext;

	public TOptionLinearLayout(Context context) {
		super(context);
		mContext = context;
		initdata();
		this.setOrientation(HORIZONTAL);

	}

	public TOptionLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initdata();
		this.setOrientation(HORIZONTAL);
	}

	@SuppressLint("NewApi")
	public TOptionLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initdata();
		this.setOrientation(HORIZONTAL);
	}

	private void initdata() {
		pading = (int) mContext.getResources().getDimensionPixelSize(R.dimen.activity_padding_small);
		// Each button is small_btn_height wide, fills the row's height and has a right margin of
		// the small padding.
		linLayoutParams = new LinearLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.small_btn_height), android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		linLayoutParams.setMargins(0, 0, pading, 0);
		csl = mContext.getResources().getColorStateList(
				R.color.option_text_selector);
	}

	/**
	 * 初始化布局
	 */
	public void initLayout(int index, boolean isCommit, int qtype) {
		// Starts from an empty row and reset selection state, so a call for another index replaces
		// the buttons.
		this.removeAllViews();
		initParameter();

		if (answerCards != null) {

			AnswerCard cQuestion = answerCards.get(index);
			aid = cQuestion.getAid();

			if (cQuestion != null) {
				if (cQuestion.getOptions()!=null) {
					// If the question has no option list, num stays at the zero set by
					// initParameter and no buttons are made.
					num = cQuestion.getOptions().size();
				}
			}

			type = qtype;
			buttons = new Button[num];

			// Only types 1 and 3, which share single-choice handling in onClick, and type 2
			// (multiple choice) get buttons; any other type leaves the row empty.
			if (type == 1 || type == 2 || type == 3) {
				for (int i = 0; i < num; i++) {
					addButton(index, i, cQuestion, isCommit);
				}
			}
		}

	}

	/**
	 * 
	 * @param pos
	 *            题的位置
	 * @param index
	 *            选项的位置
	 * @param cQuestion
	 *            当前题
	 * @param isCando
	 *            true 可做选项，false 不可做选项
	 */
	@SuppressLint("NewApi")
	private void addButton(int pos, int index, AnswerCard cQuestion,
			boolean isCando) {
		buttons[index] = new Button(mContext);
		buttons[index].setGravity(Gravity.CENTER);
		// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 13 sp.
		buttons[index].setTextSize(2, 13);
		if (csl != null) {
			buttons[index].setTextColor(csl);
		}
		buttons[index].setBackgroundResource(R.drawable.option_btn_selector);// 背景
		buttons[index].setPadding(pading, 0, pading, 0);
		buttons[index].setText(cQuestion.getOptions().get(index));
		// This fixed color replaces the selector set just above; onClick sets the selector again
		// on every button.
		buttons[index].setTextColor(getResources().getColor(R.color.option_key_color));
        
        List<String> userAnswer = cQuestion.getAnswerList(); // 用户的答案
		// isCando receives initLayout's isCommit: true gives answerable buttons, and false gives a
		// disabled review view.
		if (isCando) // 可点击的答案
		{
			buttons[index].setOnClickListener(this); // 添加监听
			buttons[index].setEnabled(true);// 按钮可点
			buttons[index].setTextColor(getResources().getColor(R.color.option_key_color));

			if (userAnswer != null && userAnswer.size() > 0) {
				String key = cQuestion.getOptions().get(index); // 当前按钮的value
				for (String op : userAnswer) {
					if (op.equalsIgnoreCase(key)) {
						buttons[index].setSelected(true);
						// Each preselected option is appended and the string is re-sorted, so
						// earlier answers B and A restore singleSelection as "AB".
						singleSelection = sortString(singleSelection + key.trim());
						buttons[index].setTextColor(getResources().getColor(
								R.color.white2));
						break;
					}
				}

			}
			addView(buttons[index], linLayoutParams);
		} else {
			buttons[index].setTextColor(getResources().getColor(R.color.option_key_color));
		    buttons[index].setBackgroundResource(R.drawable.option_shape1);
			List<String> rightAnswer = cQuestion.getAnswers();// 正确的答案
			String key = cQuestion.getOptions().get(index); // 当前按钮对应的value 的

			// In review, an option the user picked gets the right shape if it is among the correct
			// answers and the wrong shape otherwise.
			if (userAnswer != null && userAnswer.size() > 0) {

				for (String op : userAnswer) {
					if (op.equalsIgnoreCase(key)) {						
						if (rightAnswer != null && rightAnswer.contains(op)) {
							buttons[index].setBackgroundResource(R.drawable.option_right_shape);
						} else if (rightAnswer != null && !rightAnswer.contains(op)) {
							buttons[index].setBackgroundResource(R.drawable.option_wrong_shape);
						}
						buttons[index].setTextColor(getResources().getColor(R.color.white2));
						break;
					}
				}

			}

			// A correct option the user did not pick, or any correct option when there is no user
			// answer list, gets the loss shape instead.
			if (rightAnswer != null) {
				for (int k = 0; k < rightAnswer.size(); k++) {
					String op = rightAnswer.get(k);
					// 该按钮是正确答案的一个选项
					if (op.equalsIgnoreCase(key)) {
						if (userAnswer != null && !userAnswer.contains(op)) {
							// 答错了，但实际正确答案为该按钮
							buttons[index].setBackgroundResource(R.drawable.option_loss_shape);
							buttons[index].setTextColor(getResources().getColor(R.color.option_key_color));
							break;
						} else if (userAnswer == null) {
							// 没有做题，但实际正确答案为该按钮
							buttons[index].setBackgroundResource(R.drawable.option_loss_shape);
							buttons[index].setTextColor(getResources().getColor(R.color.option_key_color));
							break;
						}

					}
				}
			}
			
			buttons[index].setEnabled(false);// 按钮不可用
			
			
			addView(buttons[index], linLayoutParams);
		}
	}

	@Override
	public void onClick(View v) {
		// 单选/判断

		if (type == 1 || type == 3) {
			// For single choice, clicking the selected button clears the choice; clicking another
			// selects it alone and deselects the rest, so at most one stays selected.
			for (int i = 0; i < buttons.length; i++) {
				if (v == buttons[i]) {
					if (buttons[i].isSelected()) {
						buttons[i].setSelected(false);
						singleSelection = "";
						if (selectedAnswer != null) {
							selectedAnswer.clear();
						} else {
							selectedAnswer = new ArrayList<String>();
						}
					} else {
						buttons[i].setSelected(true);
						singleSelection = buttons[i].getText().toString()
								.trim();
						if (selectedAnswer != null) {
							selectedAnswer.clear();
						} else {
							selectedAnswer = new ArrayList<String>();
						}
						selectedAnswer.add(singleSelection);
						buttons[i].setTextColor(getResources().getColor(
								R.color.white2));
						for (int j = 0; j < buttons.length; j++) {
							if (i != j) {
								buttons[j].setSelected(false);
							}
						}
					}
				}

				// Runs for every button, so after each click all text colors return to the
				// selector, including the white just set on the newly selected button.
				if (csl != null) {
					buttons[i].setTextColor(csl);
				}
			}
		}

		else if (type == 2) {
			// 多选
			if (selectedAnswer == null) {
				selectedAnswer = new ArrayList<String>();
			}
			for (int i = 0; i < buttons.length; i++) {
				if (v == buttons[i]) {
					if (buttons[i].isSelected()) {
						buttons[i].setSelected(false);
						String da = buttons[i].getText().toString().trim();
						// Removing a choice deletes its text from the string; adding one appends
						// it and re-sorts, so "AC" plus B gives "ABC".
						singleSelection = singleSelection.replace(da, "");
						selectedAnswer.remove(da);
					} else {
						singleSelection = singleSelection
								+ buttons[i].getText().toString().trim();
						singleSelection = sortString(singleSelection);
						buttons[i].setSelected(true);
						selectedAnswer.add(buttons[i].getText().toString()
								.trim());
					}

				}
				if (csl != null) {
					buttons[i].setTextColor(csl);
				}
			}
		}
	}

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

	private String sortString(String str) {
		// Sorts by character code, so "CA" becomes "AC"; the sorting works per character, not per
		// option text.
		char[] ch = str.toCharArray();
		Arrays.sort(ch);
		String s = String.valueOf(ch);

		return s;
	}

}
