/*
 * Shows knowledge-point groups as expandable headers, with their child points as checkboxes.
 * `knowledgePoints` holds the selected children, matched against each child by id. A checkbox tap
 * adds or removes that child, redraws, and hands the selection to the host `KnowledgesActivity`.
 * Once three are selected, the remaining unchecked boxes are disabled.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.practice.KnowledgesActivity;
import com.torlaria.afterclass.model.KnowledgePoint;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeAdapter extends BaseExpandableListAdapter {

	private Context context = null;
	private List<KnowledgePoint> points = null;
	private LayoutInflater inflater = null;
	/**
	 * The selection list is never null after construction or `changeData`/`changePoint`. It is
	 * kept by reference, so taps change the list the caller passed in.
	 */
	private List<KnowledgePoint> knowledgePoints = null;
	
	public KnowledgeAdapter(Context context,List<KnowledgePoint> points,List<KnowledgePoint> knowledgePoints) {
		this.context = context;
		this.points = points;
		this.knowledgePoints = knowledgePoints;
		if(knowledgePoints == null) {
			this.knowledgePoints = new ArrayList<KnowledgePoint>();
		}
		
		inflater = LayoutInflater.from(context);
	}
	
	public void changeData(List<KnowledgePoint> points,List<KnowledgePoint> knowledgePoints) {
		this.points = points;
		this.knowledgePoints = knowledgePoints;
		if(knowledgePoints == null) {
			this.knowledgePoints = new ArrayList<KnowledgePoint>();
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces only the selection, keeping the same group tree.
	 */
	public void changePoint(List<KnowledgePoint> knowledgePoints) {
		this.knowledgePoints = knowledgePoints;
		if(knowledgePoints == null) {
			this.knowledgePoints = new ArrayList<KnowledgePoint>();
		}
		notifyDataSetChanged();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ChildItem child;
		if(convertView == null) {
			child = new ChildItem();
			convertView = inflater.inflate(R.layout.activity_knowledge_child, null);
			child.childBox = (CheckBox) convertView.findViewById(R.id.knowledge_check_box);
			convertView.setTag(child);
		}else {
			child = (ChildItem) convertView.getTag();
		}
		// Both `points` and the group's child list must be non-null here. The checked state is
		// reset first, so a recycled box does not keep the state of another point.
		child.childBox.setText(points.get(groupPosition).getChildList().get(childPosition).getName());
		child.childBox.setChecked(false);
		if(knowledgePoints != null && knowledgePoints.size() != 0) {
			for(KnowledgePoint point : knowledgePoints) {
				// Checks the box when some selected point shares this child's id.
				if(point.getId() == points.get(groupPosition).getChildList().get(childPosition).getId()) {
					child.childBox.setChecked(true);
					break;
				}
			}
		}else {
			child.childBox.setChecked(false);
		}
		// at most three points may be selected
		if(knowledgePoints != null && knowledgePoints.size() >= 3 && !child.childBox.isChecked()) {
			// For example, with three selected an unchecked box is disabled, while checked ones
			// stay enabled so they can be cleared.
			child.childBox.setEnabled(false);
		}else {
			child.childBox.setEnabled(true);
		}
		
		// Reattached on each bind so the handler acts on this row's group and child positions.
		child.childBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("childbox");
				KnowledgePoint op = null;
				if(knowledgePoints != null && knowledgePoints.size() != 0) {
					for(KnowledgePoint point : knowledgePoints) {
						if(point.getId() == points.get(groupPosition).getChildList().get(childPosition).getId()) {
							op = point;
							break;
						}
					}
				}
				// A matching selected point is removed; otherwise this child object itself is
				// added to the selection.
				if(op != null)
				knowledgePoints.remove(op);
				else knowledgePoints.add( points.get(groupPosition).getChildList().get(childPosition));
				// Redrawing re-evaluates the three-item limit for every visible box before the
				// host receives the updated list.
				notifyDataSetChanged();
				((KnowledgesActivity)context).updateData(knowledgePoints);
			}
		});
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Assumes `points` is non-null, which holds while `getGroupCount` is nonzero.
		return points.get(groupPosition).getChildList() == null ? 0 : points.get(groupPosition).getChildList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return points == null ? 0 : points.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupItem group = null;
		if(convertView == null) {
			group = new GroupItem();
			convertView = inflater.inflate(R.layout.activity_knowledge_group, null);
			group.iconView = (ImageView)convertView.findViewById(R.id.knowledge_img);
			group.groupTv= (TextView)convertView.findViewById(R.id.knowledge_name);
			convertView.setTag(group);
		}else {
			group = (GroupItem) convertView.getTag();
		}
		// The header icon follows the expanded state on every bind, including for recycled
		// headers.
		if(isExpanded) {
			group.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.unfold_bg));
		}else {
			group.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.fold_bg));
		}
		group.groupTv.setText(points.get(groupPosition).getName());
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not selectable themselves; the checkbox handles its own clicks.
		return false;
	}

	class GroupItem {
		private ImageView iconView = null;
		private TextView groupTv = null;
	}
	
	public List<KnowledgePoint> getKnowledgePoints() {
		return knowledgePoints;
	}
	
	class ChildItem {
		private CheckBox childBox = null;
	}
}
