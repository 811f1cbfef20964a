/*
 * Lets the user pick several classes as toggle buttons, allowing only classes of one grade at a
 * time. The selected class ids are kept in userClasses and the grade of the selection in grade.
 * The constructor seeds grade from the first preselected id, and each click updates it. Clicks
 * edit the passed-in list in place, so getUserClasses and the caller's list see the same changes,
 * and getUserGrade reports the grade for the current choice.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.practice.CreatePracticeActivity;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.UserClass;

import java.util.ArrayList;
import java.util.List;

public class ClassAdapter extends BaseAdapter {
	private Context context = null;
	private List<UserClass> allList = null;
	private List<String> userClasses = null;

	/**
	 * -1 means no grade is fixed yet, so the next pick of any grade is accepted.
	 */
	private int grade = -1;

	public ClassAdapter(Context context, List<UserClass> allList, List<String> cids) {
		this.context = context;
		this.allList = allList;
		this.userClasses = cids;
		// Example: cids ["c7"] with class c7 in grade 3 sets grade to 3; every class scanned needs
		// a non-null cid here because it is trimmed.
		if (allList != null && this.userClasses != null && this.userClasses.size() > 0) {
			for (UserClass uc : allList) {
				if (uc.getCid().trim().equals(this.userClasses.get(0).trim())) {
					this.grade = uc.getGrade();
					break;
				}
			}
		}
	}

	public List<String> getUserClasses() {
		return userClasses;
	}

	public void setUserClasses(List<String> userClasses) {
		this.userClasses = userClasses;
		this.notifyDataSetChanged();
	}

	/**
	 * Unlike the constructor, this keeps the previous grade rather than deriving it from cids.
	 */
	public void changeData(List<UserClass> allList, List<String> cids) {
		System.out.println("changeData--。" + cids);
		this.allList = allList;
		this.userClasses = cids;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return allList == null ? 0 : allList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_create_practice_class_item, null);
			viewHolder.box = (Button) convertView.findViewById(R.id.create_practice_class_item);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();
		if (allList != null && allList.size() > position) {
			viewHolder.box.setSelected(false);
			if (userClasses != null) {
				if (userClasses.contains(allList.get(position).getCid())) {
					viewHolder.box.setSelected(true);
				} else {
					viewHolder.box.setSelected(false);

				}
			}
			viewHolder.box.setText(allList.get(position).getCname());
			// The click handler casts context to CreatePracticeActivity, so this adapter must be
			// created with that activity.
			viewHolder.box.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					((CreatePracticeActivity) context).hideSoftInfo();
					if (userClasses == null) {
						userClasses = new ArrayList<String>();
					}
					if (userClasses.contains(allList.get(position).getCid())) {
						userClasses.remove(allList.get(position).getCid());
						// Removing the last selected class clears the grade so any grade can be
						// chosen again.
						if (userClasses.size() == 0) {
							grade = -1;
						}
					} else {
						// only classes of the same grade may be selected together
						if (grade >= 0 && allList.get(position).getGrade() != grade) {
							MyToastInfo.ShowToast(context, "请选择同一年级段");
						} else {
							userClasses.add(allList.get(position).getCid());
							grade = allList.get(position).getGrade();
						}
					}

					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}

	public int getUserGrade() {
		return grade;
	}

	class ViewHolder {
		private Button box = null;
	}
}
