/*
 * Shows a strip of checkbox tabs, one per StaticsData, and tracks a single selection by the item's
 * createDate. The last item is selected at construction. A tab's underline is green when its
 * createDate matches the selection and grey otherwise. Clicking an unselected tab stores its
 * createDate and reports the item to the listener; it does not redraw, so underlines update only
 * on change() or changeData.
 */
package com.torlaria.afterclass.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.inter.ListOnClickListener;
import com.torlaria.afterclass.model.StaticsData;

import java.util.List;

/**
 * 作业块的每个子块Adapter类
 */
public class StaticsIndexAdapter extends BaseAdapter{

	/**
	 * selectedId stays 0 when the list is null or empty, and the screen width is read only here.
	 */
	@SuppressLint("UseSparseArrays") public StaticsIndexAdapter(Context context,List<StaticsData> datas,ListOnClickListener listener){
		this.context = context;
		this.datas = datas;
		this.listener = listener;
		if(datas != null && datas.size() > 0){
			this.selectedId = datas.get(datas.size() - 1).getCreateDate();
		}
		screenWidth = MyApplication.getInstance().getScreenWidth();
	}
	
	/**
	 * selectedId is kept, so the selection carries over only if an item in the new list has the
	 * same createDate.
	 */
	public void changeData(List<StaticsData> datas){
		this.datas = datas;
		this.notifyDataSetInvalidated();
	}
	
	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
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
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_history_item, null);
			holder.lineText = convertView.findViewById(R.id.history_list_item_bottom);
			holder.box = (CheckBox)convertView.findViewById(R.id.history_list_item);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		if(datas != null && datas.size() > position){
			final StaticsData statics = datas.get(position);
			if(statics != null){
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.box.getLayoutParams();
				// Up to four tabs share the screen width, and more are a quarter wide each; e.g.
				// at 1080 pixels, 3 tabs get 360 each and 6 tabs get 270.
				if(datas.size() <= 4){
					lp.width = screenWidth/datas.size();
					holder.box.setLayoutParams(lp);
				}else{
					lp.width = screenWidth/4;
					holder.box.setLayoutParams(lp);
				}
				holder.box.setText(statics.getName());
				// Items that share a createDate are all highlighted.
				if(selectedId == statics.getCreateDate()){
					holder.lineText.setBackgroundColor(Color.parseColor("#57bb76"));
				}else{
					holder.lineText.setBackgroundColor(Color.parseColor("#dddddd"));
				}
				//为每个checkBox添加单击事件
				holder.box.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						System.out.println("selectedId:" + selectedId);
						System.out.println("statics.getCreateDate():" + statics.getCreateDate());
						// Clicking the tab that is already selected does nothing.
						if(selectedId != statics.getCreateDate()){
							selectedId = statics.getCreateDate();
							if(listener != null){
								listener.listOnClicObject(R.id.history_list_item, statics, false);
							}
						}
					}   
				});
			}
			
		}
		return convertView;
	}
	
	public long getSelectedId(){
		return selectedId;
	}
	
	/**
	 * Returns the first item matching selectedId, or null when the list is null or nothing
	 * matches.
	 */
	public StaticsData getSelectedItem(){
		if(datas != null){
			for(StaticsData item:datas){
				if(item.getCreateDate() == selectedId){
					return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * Rebinds the visible rows so the underlines follow a click.
	 */
	public void change(){
		this.notifyDataSetChanged();
	}
	
	/**
	 * 单个列表中组件对象类
	 *
	 */
	class ViewHolder{
		private View lineText;
		private CheckBox box;
	}
	
	private Context context = null;
	private List<StaticsData> datas = null;
	private ListOnClickListener listener = null;
	/**
	 * The createDate of the selected item, used as its identity.
	 */
	private long selectedId = 0;
	private int screenWidth = 0;
}
