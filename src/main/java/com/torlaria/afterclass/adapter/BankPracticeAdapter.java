/*
 * Lists knowledge points for building a practice set. Each row has a check toggle, a star rating
 * that picks a level, and a counter for how many questions to take. The listeners change the
 * shared KnowledgeItem objects directly and then call notifyDataSetChanged to redraw. getNums() is
 * indexed by level to give the question count available at that level. When an item is unchecked
 * or its level changes, its chosen number is subtracted from the application-wide count in
 * MyApplication before the number is reset to 0.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.KnowledgeItem;
import com.torlaria.afterclass.view.AddAndSubView;

import java.util.List;

public class BankPracticeAdapter extends BaseAdapter {

	
	private Context context = null;
	private List<KnowledgeItem> allList = null;
	
	public BankPracticeAdapter(Context context,List<KnowledgeItem> allList) {
		this.context = context;
		this.allList = allList;
	}
	
	public void changeData(Context context,List<KnowledgeItem> allList){
		this.context = context;
		this.allList = allList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return allList == null?0:allList.size();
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
		ViewHolder holder = null;
		
		if (convertView == null) {
			
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_bank_practice_item, null);
			
			holder.img = (ImageView) convertView.findViewById(R.id.bank_practice_checkimg);
			holder.andSubView = (AddAndSubView) convertView.findViewById(R.id.bank_practice_andsubview);
			holder.titleText = (TextView) convertView.findViewById(R.id.bank_practice_title_text);
			holder.bar = (RatingBar) convertView.findViewById(R.id.bank_practice_child_bar);
			holder.checkLayout = (LinearLayout) convertView.findViewById(R.id.bank_practice_checklayout);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}	
		
		// Rows past the end of the list are returned without binding.
		if(allList != null && allList.size() > position){
			
			
			// The title is the item name followed by an orange count of questions at the current
			// level; level 2 with nums [10,6,3] shows 3. The font tag is closed when the text is
			// parsed.
			String str1 = allList.get(position).getKname()+ "<font size='10' color='#F44F00'>&nbsp;&nbsp;&nbsp;"+allList.get(position).getNums()[allList.get(position).getLevel()];
			
			holder.titleText.setText(Html.fromHtml(str1+"</font>"));
			
			holder.andSubView.setEnabled(true);
			// The old listener is removed before setRating. Otherwise restoring a recycled row's
			// rating would fire the previous binding's listener, which subtracts from the global
			// count and resets the item.
			holder.bar.setOnRatingBarChangeListener(null);
			holder.bar.setRating(allList.get(position).getLevel());
			// Checked items get an editable rating and a visible counter from 0 to maxNum; counter
			// taps work only when maxNum is above 0.
			if(allList.get(position).isChecked()){
				holder.img.setImageResource(R.drawable.knowledge_checked);
				
				holder.bar.setIsIndicator(false);
				holder.andSubView.setMaxNum(allList.get(position).getMaxNum());
				holder.andSubView.setNum(allList.get(position).getNum());
				holder.andSubView.setMinNum(0);
				holder.andSubView.invalidate();
				holder.andSubView.setVisibility(View.VISIBLE);
				
				if(allList.get(position).getMaxNum() >0)
					holder.andSubView.setViewListener(true);
				else
					holder.andSubView.setViewListener(false);
			}else{
				// Unchecked items get a read-only rating and a hidden, inactive counter.
				holder.img.setImageResource(R.drawable.knowledge_uncheck);
				holder.andSubView.setVisibility(View.GONE);
				holder.andSubView.setViewListener(false);
				holder.bar.setIsIndicator(true);
				holder.bar.setRating(allList.get(position).getLevel());
				holder.andSubView.setNum(0);
				holder.andSubView.setMaxNum(allList.get(position).getNums()[allList.get(position).getLevel()]);
				holder.andSubView.setNum(allList.get(position).getNum());
			}
			
			// New listeners are made on every bind and capture this position, so a recycled view
			// always writes to the item it now shows.
			holder.andSubView.setOnNumChangeListener(new AddAndSubView.OnNumChangeListener() {
				
				@Override
				public void onNumChange(View view, int num) {
					allList.get(position).setNum(num);
				}
			});
			
			holder.bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating,
						boolean fromUser) {
					
					// The item's current count comes out of the global total first, because its
					// number is reset to 0 below. With a total of 12 and a num of 5, the total
					// becomes 7.
					MyApplication.getInstance()
					.setqCount(
							MyApplication.getInstance()
							.getqCount()
							- allList.get(position)
							.getNum());
					
					allList.get(position).setLevel((int)rating);
					// The new maximum is the number available at the new level. rating is cast to
					// int, so getNums() needs an index for every whole rating the bar can give.
					allList.get(position).setMaxNum(allList.get(position).getNums()[(int)rating]);
					allList.get(position).setNum(0);
					allList.get(position).setMinNum(0);
					
					notifyDataSetChanged();
				}
			});
			
			holder.checkLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Unchecking subtracts the count and resets level and max to 0. Checking
					// starts at level 0 with max nums[0] and a count of 0.
					if(allList.get(position).isChecked()){
						MyApplication.getInstance()
						.setqCount(
								MyApplication.getInstance()
								.getqCount()
								- allList.get(position)
								.getNum());
						
						allList.get(position).setChecked(false);
						allList.get(position).setLevel(0);
						allList.get(position).setMaxNum(0);
						allList.get(position).setNum(0);
						allList.get(position).setMinNum(0);
					}else{
						allList.get(position).setChecked(true);
						allList.get(position).setMaxNum(allList.get(position).getNums()[0]);
						allList.get(position).setLevel(0);
						allList.get(position).setMinNum(0);
						allList.get(position).setNum(0);
					}
					
					notifyDataSetChanged();
				}
			});
		}
		
		return convertView;
	}

	class ViewHolder{
		private ImageView img = null;
		private TextView titleText = null;
		private RatingBar bar = null;
		private AddAndSubView andSubView = null;
		private LinearLayout checkLayout = null;
	}
}
