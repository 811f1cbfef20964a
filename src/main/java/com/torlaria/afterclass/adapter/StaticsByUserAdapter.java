/*
 * Binds one row per student in a homework statistics list, showing name, submit time, time spent,
 * completion and correctness rates, ding time, marking status and a strip of numbered question
 * badges. Each newly inflated row registers its own horizontal scroll view with the scroll view in
 * the header layout. A badge click reports the student's sid and that question's id to the
 * ListOnClickListener. changeData swaps in a new list and invalidates the list.
 */
package com.torlaria.afterclass.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.inter.ListOnClickListener;
import com.torlaria.afterclass.model.StudentStatics;
import com.torlaria.afterclass.service.OnScrollChangedListenerImp;
import com.torlaria.afterclass.util.FormatUtil;
import com.torlaria.afterclass.view.MyHScrollView;

import java.util.List;

/**
 * 每个用户的错题列表Adapter类
 */
public class StaticsByUserAdapter extends BaseAdapter {

	/**
	 * The header layout must contain a MyHScrollView with id horizontalScrollView1, because
	 * getView looks it up there for every newly inflated row.
	 */
	@SuppressLint("UseSparseArrays") public StaticsByUserAdapter(Context context,List<StudentStatics> users,List<String> eids,LinearLayout linearLayout,ListOnClickListener listener){
		this.context = context;
		this.users = users;
		this.eids = eids;
		this.linearLayout = linearLayout;
		this.listener = listener;
	}
	
	/**
	 * Rows inflated before this call stay registered with the header they saw when created; only
	 * rows inflated later use the new header.
	 */
	public void changeData(List<StudentStatics> users,LinearLayout linearLayout){
		this.users = users;
		this.linearLayout = linearLayout;
		this.notifyDataSetInvalidated();
	}
	
	@Override
	public int getCount() {
		return users == null ? 0 : users.size();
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
	public View getView(int position,View convertView,final ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row already carries its ViewHolder as its tag, so the view lookups and the
		// header registration run once per inflated row.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.statistics_item_layout, null);
			MyHScrollView scrollView = (MyHScrollView) convertView.findViewById(R.id.horizontalScrollView1);
			holder.nameText = (TextView)convertView.findViewById(R.id.statics_user_name);
			holder.commitTimeText = (TextView)convertView.findViewById(R.id.statics_user_commit_time);
			holder.costTimeText = (TextView)convertView.findViewById(R.id.statics_user_cost_time);
			holder.finishRateText = (TextView)convertView.findViewById(R.id.statics_user_finish_rate);
			holder.rateText = (TextView)convertView.findViewById(R.id.statics_user_rate);
			holder.dingNText = (TextView)convertView.findViewById(R.id.statics_user_dingznum);
			holder.statusText = (TextView)convertView.findViewById(R.id.statics_user_status);
			holder.wrongLayout = (LinearLayout)convertView.findViewById(R.id.statics_user_wrongindex_layout);
			holder.wrongText =	(TextView)convertView.findViewById(R.id.statics_user_wrongindex_text);
			// 添加头滑动事件
			MyHScrollView headSrcrollView = (MyHScrollView) linearLayout.findViewById(R.id.horizontalScrollView1);
			// Gives the header scroll view a listener built around this row's scroll view, so the
			// header's scroll changes reach the row.
			headSrcrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(scrollView));
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// A row is bound only when this position exists and eids is non-null; otherwise the view
		// is returned as inflated or as recycled.
		if(users != null && users.size() > position && eids != null){
			final StudentStatics statics = users.get(position);
			// Recycled rows may still hold another student's state, so visibility and colours are
			// reset on every bind.
			holder.wrongText.setVisibility(View.GONE);
			holder.wrongLayout.setVisibility(View.VISIBLE);
			holder.commitTimeText.setTextColor(Color.parseColor("#666666"));
			holder.costTimeText.setTextColor(Color.parseColor("#666666"));
			holder.finishRateText.setTextColor(Color.parseColor("#666666"));
			holder.rateText.setTextColor(Color.parseColor("#57bb76"));
			holder.dingNText.setTextColor(Color.parseColor("#666666"));
			holder.statusText.setTextColor(Color.parseColor("#666666"));
			if(statics.getName() != null)
				holder.nameText.setText(statics.getName());
			if(statics.getSubmitTime() > 0)
				holder.commitTimeText.setText(FormatUtil.longToShortStr2(statics.getSubmitTime()));
			else
				holder.commitTimeText.setText("--");
			// Under a minute shows seconds, e.g. 45 gives 45秒; otherwise it shows whole minutes by
			// integer division, e.g. 150 gives 2分钟.
			if(statics.getCostTime() < 60)
				holder.costTimeText.setText(statics.getCostTime() + "秒");
			else
				holder.costTimeText.setText(statics.getCostTime() / 60 + "分钟");
			holder.finishRateText.setText(statics.getComplateRate());
			holder.rateText.setText(statics.getRightRate());
			holder.dingNText.setText("" + statics.getDingTime());
			// Clears badges left by an earlier bind of this recycled row before this student's
			// badges are added.
			holder.wrongLayout.removeAllViews();
			// Null or blank status clears the text. "0" shows "--"; any other value, e.g. "3",
			// shows "3未批".
			if(statics.getStatus() != null && !statics.getStatus().trim().equals("")){
				if(statics.getStatus().trim().equals("0"))
					holder.statusText.setText("--");
				else
					holder.statusText.setText(statics.getStatus().trim() + "未批");
			}else{
				holder.statusText.setText("");
			}
			//修改错题列表宽度
			int temp = 0;
			// Takes the largest question count across all students, not just this one, so every
			// row's badge strip gets the same width.
			for(StudentStatics item:users){
				if(item != null && item.getIndexList() != null){
					if(item.getIndexList().size() > temp)
						temp = item.getIndexList().size();
				}
			}
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.wrongLayout.getLayoutParams();
			// Two or fewer badges use min_width; more use top_bar_height per badge plus
			// activity_padding_small, e.g. 5 badges give five times top_bar_height plus the
			// padding.
			if(temp <= 2)
				lp.width = context.getResources().getDimensionPixelSize(R.dimen.min_width);
			else if(temp > 2)
				lp.width = context.getResources().getDimensionPixelSize(R.dimen.top_bar_height)*temp
					+context.getResources().getDimensionPixelSize(R.dimen.activity_padding_small);
			holder.wrongLayout.setLayoutParams(lp);
			if(statics.getIndexList() != null && statics.getIndexList().size() > 0){
				//如果有错题序号，显示到列表中
				List<List<String>> indexList = statics.getIndexList();
				// Each entry's element 0 is the id sent on click and element 1 picks the badge
				// background; badges are numbered from 1 by position.
				for(int i = 0;i < indexList.size();i ++){
					final List<String> list = indexList.get(i);
					View wrongView = LayoutInflater.from(context).inflate(R.layout.wrong_layout, null);
					TextView wrongText = (TextView)wrongView.findViewById(R.id.wrong_index_text);
					wrongText.setText((i + 1) + "");
					// The values true, false and blank each pick a drawable; any other value, null
					// included, keeps the background from wrong_layout.
					if(list.get(1) != null && list.get(1).trim().equals("true"))
						wrongText.setBackgroundResource(R.drawable.question_num_shape4);
					else if(list.get(1) != null && list.get(1).trim().equals("false"))
						wrongText.setBackgroundResource(R.drawable.question_num_shape3);
					else if(list.get(1) != null && list.get(1).trim().equals(""))
						wrongText.setBackgroundResource(R.drawable.question_num_shape1);
					holder.wrongLayout.addView(wrongView);
					// The listener captures this student and entry, so a click reports
					// R.id.wrong_index_text, the student's sid and element 0 of this entry.
					wrongText.setOnClickListener(new android.view.View.OnClickListener(){
						@Override
						public void onClick(View v) {
							System.out.println("onclik");
							if(listener != null){
								listener.listOnClicData(R.id.wrong_index_text, statics.getSid(), list.get(0));
							}
						}
					});
				}
			}	
		}
		return convertView;
	}
	
	/**
	 * Caches one inflated row's views; it is stored as the row's tag.
	 */
	class ViewHolder {
		private TextView nameText;
		private TextView commitTimeText;
		private TextView costTimeText;
		private TextView finishRateText;
		private TextView rateText;
		private TextView dingNText;
		private TextView statusText;
		private TextView wrongText;
		private LinearLayout wrongLayout;
	}

	private Context context = null;
	private List<StudentStatics> users = null;
	private List<String> eids = null;
	private ListOnClickListener listener = null;
	/**
	 * Header layout that new rows register their scroll views with; changeData replaces it.
	 */
	private LinearLayout linearLayout;
}
