/*
 * Expandable list of knowledge tags: each group is a top-level tag, and each child is a
 * second-level entry drawn as a button with its count. The current selection is one string, tag,
 * holding either the group name or "group-child". Rows that match it get a mark on the right.
 * Tapping a child rebuilds that string, stores it and passes it to exitActivity on the host
 * ChangeBankPracticeActivity, so the context must be that activity. changeData replaces the tags
 * and the selection together.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.practice.ChangeBankPracticeActivity;
import com.torlaria.afterclass.model.SourseTag;

import java.util.List;

/**
 * 二级知识点
 *
 */
public class SourseAdapter extends BaseExpandableListAdapter{
	private Context context=null;
	private List<SourseTag> tags=null;
	private LayoutInflater inflater = null;	
	/**
	 * The selection, in the same format the click handler builds; null means no row is marked.
	 */
	private String tag = null;
	/**
	 * Right-side mark for the selected child. Its bounds are set once so setCompoundDrawables can
	 * draw it.
	 */
	private Drawable drawable = null;
	
	public SourseAdapter(Context context,List<SourseTag> tags,String tag){
		this.context=context;
		this.tags=tags;
		this.tag = tag;
		drawable = context.getResources().getDrawable(R.drawable.right_status);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		inflater = LayoutInflater.from(context);
	}

	public void changeData(List<SourseTag> tags,String tag){
		this.tags=tags;
		this.tag = tag;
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
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ChildItem child = null;
		if(null == convertView){
			child = new ChildItem();
			convertView=	inflater.inflate(R.layout.activity_knowledge_child_item, null);
			child.childBtn = (Button) convertView.findViewById(R.id.knowledge_check_btn);
			convertView.setTag(child);
		}else{
			child=(ChildItem) convertView.getTag();
		}
		// The child's name and count are joined into HTML, so the count shows in a colored font
		// after three non-breaking spaces.
		child.childBtn.setText(Html.fromHtml(tags.get(groupPosition).getChildList().get(childPosition).getName()
				+"<font size='10' color='#F44F00'>&nbsp;&nbsp;&nbsp;"
				+tags.get(groupPosition).getChildList().get(childPosition).getNum()+"</font>"));
		
		//判断是否选中
		boolean status = false;
		if(null != tag){
			// A child id of zero or below stands for a group with no real second-level entries, so
			// only the group name is compared. For example, tag "A" marks such a child of group
			// "A", while a real child "B" of "A" needs tag "A-B". Both sides are trimmed.
			if(tags.get(groupPosition).getChildList().get(childPosition).getId() <= 0){
				//该知识点没有二级知识点 
				if(tag.trim().equals(tags.get(groupPosition).getName().trim())){
					status = true;
				}
			}else{
				if(tag.trim().equals(tags.get(groupPosition).getName().trim()+"-"+tags.get(groupPosition).getChildList().get(childPosition).getName().trim())){
					status = true;
				}
			}
		}
		
		if(status){
			if(null == drawable){
				drawable = context.getResources().getDrawable(R.drawable.right_status);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			}
			// The mark is set or cleared on every bind, because convertView may still carry it
			// from another child.
			child.childBtn.setCompoundDrawables(null, null, drawable, null);
		}else{
			child.childBtn.setCompoundDrawables(null, null, null, null);
		}
		
		child.childBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// This uses the same id rule as the selection check, so the string passed to the
				// activity matches the format that getChildView marks.
				if(tags.get(groupPosition).getChildList().get(childPosition).getId() > 0){
					tag = tags.get(groupPosition).getName().trim()+"-"+tags.get(groupPosition).getChildList().get(childPosition).getName().trim();
				}else{
					tag = tags.get(groupPosition).getName().trim();
				}			
				((ChangeBankPracticeActivity) context).exitActivity(tag);			
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null child list counts as no children. tags itself must not be null here, since only
		// getGroupCount guards against null.
		return tags.get(groupPosition).getChildList()==null?0:tags.get(groupPosition).getChildList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return tags == null ? 0 : tags.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupItem group = null;
		if(null == convertView){
			group = new GroupItem();
			convertView=	inflater.inflate(R.layout.activity_knowledge_group, null);
			group.iconView = (ImageView) convertView.findViewById(R.id.knowledge_img);
			group.groupTv = (TextView) convertView.findViewById(R.id.knowledge_name);
			convertView.setTag(group);
		}else{
			group=(GroupItem) convertView.getTag();
		}
		// The arrow image follows the expanded state on every bind.
		if(isExpanded)
			group.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.unfold_bg));
		else
			group.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.fold_bg));
		group.groupTv.setText(tags.get(groupPosition).getName());
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they are reported as not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Selection goes through each child's button click rather than through the list.
		return false;
	}
	
	//获取当前知识点信息
	public String getSourseTag(){
		// Returns the latest selection, set by a child tap or by changeData.
		return tag;
	}

	class GroupItem{
		private ImageView iconView;
		private TextView groupTv;
	}

	class ChildItem{
		private Button childBtn;
	}
}
