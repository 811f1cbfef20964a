/*
 * Shows a school's classes as rows with icon, trimmed name, grade name and student count, and
 * opens a class screen from each row. changeData replaces the class list and the school id
 * together, because both click handlers read the sid field at the moment they fire. Each bind sets
 * new listeners that capture that row's UserClass, so a recycled row never opens the class it
 * showed before. Both handlers cast the context to Activity for the slide transition, so the
 * adapter needs an Activity context.
 */
package com.torlaria.afterclass.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.adminschool.ClassInfoAcitivty;
import com.torlaria.afterclass.activity.adminschool.CreateClassActivity;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.model.UserClass;
import com.torlaria.afterclass.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 管理页的班级列表：点击一行进入班级详情，点击"编辑"进入班级编辑
 */
public class SchoolAdminAdapter extends BaseAdapter {

	private Context context = null;
	private List<UserClass> allList = null;
	private String sid = null;//学校id
	/**
	 * Built once and shared by every row. An empty or failing icon URL falls back to grad_1, and
	 * images are cached in memory and on disk and decoded as RGB_565, stretched to the view.
	 * resetViewBeforeLoading clears a recycled row's old icon before the new one arrives.
	 */
	private DisplayImageOptions options;

	public SchoolAdminAdapter(Context context, List<UserClass> allList, String sid) {
		this.context = context;
		this.allList = allList;
		this.sid = sid;
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.grad_1)
		.showImageOnFail(R.drawable.grad_1).cacheInMemory(true)
		.cacheOnDisc(true).considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.build();
	}

	public void changeData(List<UserClass> allList, String sid) {
		this.allList = allList;
		this.sid = sid;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return allList == null ? 0 : allList.size();
	}

	@Override
	public Object getItem(int position) {
		return allList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_school_admin_item, null);
			viewHolder.icon = (CircleImageView)convertView.findViewById(R.id.activity_school_admin_item_icon);
			viewHolder.name = (TextView)convertView.findViewById(R.id.activity_school_admin_item_name);
			viewHolder.info = (TextView)convertView.findViewById(R.id.activity_school_admin_item_info);
			viewHolder.edit = (TextView)convertView.findViewById(R.id.activity_school_admin_item_edit);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// A position past the list or a null entry returns the row without rebinding it.
		if(allList != null && allList.size() > position) {
			final UserClass userclass = allList.get(position);
			if(userclass != null) {
				viewHolder.name.setText(userclass.getCname() != null ? userclass.getCname().trim() : "");
				// For example, grade 3 with 40 students shows the third name in R.array.grade,
				// then two spaces and 学生：40人; a grade outside the array gives an empty name.
				viewHolder.info.setText(GlobalPar.getUserGrade(userclass.getGrade())+"  学生："+userclass.getUserNum()+"人");
				// A blank icon path sets the drawable directly and bypasses the loader; a
				// non-blank path is trimmed and appended to RESOURCE_BASE_URL.
				if(userclass.getIcon() != null && !userclass.getIcon().trim().isEmpty()) {
					ImageLoader.getInstance().displayImage(ConfigInfo.RESOURCE_BASE_URL+userclass.getIcon().trim(), viewHolder.icon, options, null);
				}else {
					viewHolder.icon.setImageResource(R.drawable.grad_1);
				}
				//进入班级详情
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// This intent carries only cid, sid and cname; the edit intent uses
						// different keys, such as name rather than cname, and carries more fields.
						intent.setClass(context, ClassInfoAcitivty.class);
						intent.putExtra("cid", userclass.getCid());
						intent.putExtra("sid", sid);
						intent.putExtra("cname", userclass.getCname());
						context.startActivity(intent);
						((Activity)context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				});
				//编辑班级
				viewHolder.edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.startActivity(editClassIntent(context, userclass, sid));
						((Activity)context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * 班级编辑界面的参数，grade 为 int（从1开始）
	 */
	public static Intent editClassIntent(Context context, UserClass userclass, String sid) {
		// Only the invite code and the icon are null-checked; when null they are sent as empty
		// strings rather than null.
		Intent intent = new Intent();
		intent.setClass(context, CreateClassActivity.class);
		intent.putExtra("cid", userclass.getCid());
		intent.putExtra("sid", sid);
		intent.putExtra("code", userclass.getInviteCode() != null ? userclass.getInviteCode() : "");
		intent.putExtra("grade", userclass.getGrade());
		intent.putExtra("name", userclass.getCname());
		intent.putExtra("icon", userclass.getIcon() != null ? userclass.getIcon() : "");
		return intent;
	}

	class ViewHolder {
		private CircleImageView icon = null;
		private TextView name = null;
		private TextView info = null;
		private TextView edit = null;
	}
}
