/*
 * Shows a class's groups as cells, followed by an "add group" footer cell while fewer than six
 * groups exist. The footer opens `AddEditGroupActivity` with the class id taken from the host.
 * Tapping a group asks the host to show `GroupSettingDialog` for it. The context must be a
 * `ClassInfoAcitivty`, because both click paths cast it to one.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.adminschool.AddEditGroupActivity;
import com.torlaria.afterclass.activity.adminschool.ClassInfoAcitivty;
import com.torlaria.afterclass.model.MobileGroup;

import java.util.List;

public class GroupAdapter extends BaseAdapter {

	private Context context = null;
	private List<MobileGroup> allList = null;
	
	public GroupAdapter(Context context, List<MobileGroup> allList) {
		this.context = context;
		this.allList = allList;
	}
	
	public void changeData(List<MobileGroup> allList) {
		this.allList = allList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Count includes the footer while there is room. A null list gives 1 (footer only), four
		// groups give 5, and six or more give exactly 6 with no footer. Groups past the sixth are
		// not shown.
		if(allList == null) {
			return 1;
		}else {
			if(allList.size() >= 6) {
				return 6;
			}else {
				return allList.size() + 1;
			}
		}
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// The last position is the footer only when fewer than six groups exist. It is inflated
		// fresh on each bind and never tagged.
		if(allList == null || allList.size() < 6) {
			if(position == getCount() - 1) {
				convertView = LayoutInflater.from(context).inflate(R.layout.fragment_group_item_footer, null);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, AddEditGroupActivity.class);
						intent.putExtra("cid", ((ClassInfoAcitivty)context).getCid());
						context.startActivity(intent);
						((ClassInfoAcitivty)context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				});
				return convertView;
			}
		}
		// Group cells follow the usual `ViewHolder` reuse pattern, apart from the footer check
		// below.
		ViewHolder viewHolder = null;
		// A recycled footer view has no ViewHolder tag, so a group cell is inflated anew in its place.
		if(convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_group_item, null);
			viewHolder.gName = (TextView)convertView.findViewById(R.id.fragment_group_item_name);
			viewHolder.gScore = (TextView)convertView.findViewById(R.id.fragment_group_item_number);
			viewHolder.icon = (ImageView)convertView.findViewById(R.id.fragment_group_item_icon);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Skips binding if the list changed size since `getCount`.
		if(allList != null && allList.size() > position) {
			final MobileGroup group = allList.get(position);
			if(group != null) {
				if(group.getGname() != null) {
					viewHolder.gName.setText(group.getGname().trim());
				}
				
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passes the member count as the size of `uids`, or 0 when `uids` is null
						// or empty.
						if(group.getUids() != null && group.getUids().size() > 0) {
							((ClassInfoAcitivty)context).GroupSettingDialog(group.getUids(),group.getGname(),group.getId(),group.getUids().size());
						}else {
							((ClassInfoAcitivty)context).GroupSettingDialog(group.getUids(),group.getGname(),group.getId(),0);
						}
						
					}
				});
						
			}
		}
		return convertView;
	}

	class ViewHolder {
		private ImageView icon = null;
		private TextView gName = null;
		private TextView gScore = null;
	}
}
