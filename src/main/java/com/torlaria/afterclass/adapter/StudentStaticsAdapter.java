/*
 * Binds one row per QuestionList in a question statistics table, showing an index badge, question
 * type, difficulty rating, class and student time, correctness rate, ding number and a result
 * label. Each newly inflated row registers its own horizontal scroll view with
 * horizontalScrollView2 in the header layout. The result label comes from the current status and
 * is replaced by -- when the show flag is 0. The index badge background comes from the answer
 * code.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.QuestionList;
import com.torlaria.afterclass.service.OnScrollChangedListenerImp;
import com.torlaria.afterclass.view.MyHScrollView;

import java.util.List;

/**
 * 作业题目统计列表每项Adapter类
 */
public class StudentStaticsAdapter extends BaseAdapter{

	/**
	 * linearLayout must contain a MyHScrollView with id horizontalScrollView2, because every newly
	 * inflated row looks it up there.
	 */
	public StudentStaticsAdapter(Context context,List<QuestionList> list,LinearLayout linearLayout){
		this.context = context;
		this.list = list;
		this.linearLayout = linearLayout;
	}
	
	/**
	 * Rows inflated before this call stay registered with the old header; only rows inflated later
	 * use the new one.
	 */
	public void changeData(List<QuestionList> list,LinearLayout linearLayout){
		this.list = list;
		this.linearLayout = linearLayout;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
	public View getView(int position,View convertView,ViewGroup parent) {
		ViewHolder holder = null;
		// The view lookups and header registration run once per inflated row; a recycled row
		// reuses the ViewHolder in its tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.statistics_questionitem_layout, null);
			MyHScrollView scrollView = (MyHScrollView) convertView.findViewById(R.id.horizontalScrollView2);
			holder.mainLayout = (LinearLayout)convertView.findViewById(R.id.t_item_staticts_items_main);
			holder.indexText = (TextView)convertView.findViewById(R.id.t_item_staticts_index);
			holder.indexNameText = (TextView)convertView.findViewById(R.id.t_item_staticts_index_name);
			holder.typeText = (TextView)convertView.findViewById(R.id.t_item_staticts_name);
			holder.barText = (RatingBar)convertView.findViewById(R.id.t_item_staticts_ratingbar);
			holder.barNameText = (TextView)convertView.findViewById(R.id.t_item_staticts_ratingbar_name);
			holder.calsstimeText = (TextView)convertView.findViewById(R.id.t_item_staticts_classtime);
			holder.usertimeText = (TextView)convertView.findViewById(R.id.t_item_staticts_usertime);
			holder.classrateText = (TextView)convertView.findViewById(R.id.t_item_staticts_classrate);
			holder.dingznumText = (TextView)convertView.findViewById(R.id.t_item_staticts_dingznum);
			holder.resultText = (TextView)convertView.findViewById(R.id.t_item_staticts_result);
			holder.tipsImg = (ImageView)convertView.findViewById(R.id.t_item_staticts_tips);
			// 添加头滑动事件
			MyHScrollView headSrcrollView = (MyHScrollView) linearLayout.findViewById(R.id.horizontalScrollView2);
			// Gives the header scroll view a listener built around this row's scroll view, so the
			// header's scroll changes reach the row.
			headSrcrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(scrollView));
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// This is set before the null checks, so the row shows position + 1, e.g. 1 for position
		// 0, even when its entry is null.
		holder.indexText.setText((position + 1) + "");
		if(list != null){
			QuestionList ql = (QuestionList)list.get(position);
			if(ql != null){
				// When getTx is null, the type text keeps whatever a recycled row held.
				if(ql.getTx() != null){
					holder.typeText.setText(ql.getTx());
					holder.typeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				}
				// Background, visibility, colours and text sizes are reset on each bind because
				// rows are recycled; both name labels are hidden in data rows.
				holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.bg_green));
				holder.indexText.setVisibility(View.VISIBLE);
				holder.barText.setVisibility(View.VISIBLE);
				holder.barText.setRating(ql.getDifLevel());
				holder.typeText.setTextColor(Color.parseColor("#666666"));
				holder.calsstimeText.setTextColor(Color.parseColor("#666666"));
				holder.usertimeText.setTextColor(Color.parseColor("#666666"));
				holder.classrateText.setTextColor(Color.parseColor("#57bb76"));
				holder.dingznumText.setTextColor(Color.parseColor("#666666"));
				holder.indexNameText.setVisibility(View.GONE);
				holder.barNameText.setVisibility(View.GONE);
				// Under a minute shows seconds, e.g. 59 gives 59秒; otherwise it shows whole
				// minutes by integer division, e.g. 125 gives 2分钟.
				if(ql.getClassCostTime() < 60)
					holder.calsstimeText.setText(ql.getClassCostTime() + "秒");
				else
					holder.calsstimeText.setText(ql.getClassCostTime() / 60 + "分钟");
				holder.calsstimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				if(ql.getCostTime() < 60)
					holder.usertimeText.setText(ql.getCostTime() + "秒");
				else
					holder.usertimeText.setText(ql.getCostTime() / 60 + "分钟");
				holder.usertimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				holder.classrateText.setText("" + ql.getRightRate());
				holder.classrateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				// Statuses 0 to 5 show 未提交, 对, 错, 订正, 已订正 and 已提交; any other value leaves the
				// label from an earlier bind.
				if(ql.getCurStatus() == 0){
					holder.resultText.setText("未提交");
					holder.resultText.setTextColor(Color.parseColor("#999999"));
				}else if(ql.getCurStatus() == 1){
					holder.resultText.setText("对");
					holder.resultText.setTextColor(Color.parseColor("#44a863"));
				}else if(ql.getCurStatus() == 2){
					holder.resultText.setText("错");
					holder.resultText.setTextColor(Color.parseColor("#e30f0f"));
				}else if(ql.getCurStatus() == 3){
					holder.resultText.setText("订正");
					holder.resultText.setTextColor(Color.parseColor("#999999"));
				}else if(ql.getCurStatus() == 4){
					holder.resultText.setText("已订正");
					holder.resultText.setTextColor(Color.parseColor("#666666"));
				}else if(ql.getCurStatus() == 5){
					holder.resultText.setText("已提交");
					holder.resultText.setTextColor(Color.parseColor("#666666"));
				}
				// Answer codes 0 to 4 each choose a badge drawable; other codes keep the current
				// background.
				if(ql.getAnswer() == 0){
					holder.indexText.setBackgroundResource(R.drawable.question_num_shape1);
				}else if(ql.getAnswer() == 1){
					holder.indexText.setBackgroundResource(R.drawable.question_num_shape5);
				}else if(ql.getAnswer() == 2){
					holder.indexText.setBackgroundResource(R.drawable.question_num_shape2);
				}else if(ql.getAnswer() == 3){
					holder.indexText.setBackgroundResource(R.drawable.question_num_shape3);
				}else if(ql.getAnswer() == 4){
					holder.indexText.setBackgroundResource(R.drawable.question_num_shape4);
				}
				// This must come after the status block, so that a show flag of 0 overrides the
				// label and colour chosen from the status.
				if(ql.getShow() == 0){
					holder.resultText.setText("--");
					holder.resultText.setTextColor(Color.parseColor("#bbbbbb"));
				}
				// A null ding number leaves the text from an earlier bind.
				if(ql.getDingNum() != null)
					holder.dingznumText.setText(ql.getDingNum());
				holder.indexText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				holder.resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				holder.dingznumText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			}
		}
		return convertView;
	}
	
	/**
	 * 单个列表中组件对象类
	 *
	 */
	class ViewHolder{
		//主要信息
		private LinearLayout mainLayout;
		private TextView indexText;
		private TextView indexNameText;
		private TextView typeText;
		private RatingBar barText;
		private TextView barNameText;
		private TextView calsstimeText;
		private TextView usertimeText;
		private TextView classrateText;
		private TextView dingznumText;
		private TextView resultText;
		private ImageView tipsImg;
	}
	
	private List<QuestionList> list = null;
	private Context context = null;
	/**
	 * Header layout whose horizontalScrollView2 new rows register with; changeData replaces it.
	 */
	private LinearLayout linearLayout;
}
