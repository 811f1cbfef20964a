/*
 * Shows each `KnowledgePoint` as a button; tapping one removes that point from the list, redraws,
 * and sends the shortened list to the host `KnowledgesActivity` through `notifyData`.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.practice.KnowledgesActivity;
import com.torlaria.afterclass.model.KnowledgePoint;

import java.util.List;

public class KnowlegePointAdapter extends BaseAdapter {

	private Context context = null;
	private List<KnowledgePoint> points = null;
	
	public KnowlegePointAdapter(Context context, List<KnowledgePoint> points) {
		this.context = context;
		this.points = points;
	}
	
	public void changeData(List<KnowledgePoint> points) {
		this.points = points;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return points == null ? 0 : points.size();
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
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_knowledge_item, null);
			holder.pointBtn = (Button) convertView.findViewById(R.id.knowledge_point_btn);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
			// `points` is non-null here, because `getCount` returns 0 for a null list.
			holder.pointBtn.setText(points.get(position).getName());
			// The captured position is refreshed on the rebind that follows each removal.
			holder.pointBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(points != null && points.size() > position) {
						// The size check prevents an out-of-range removal if the list already
						// shrank, for example from a second quick tap.
						points.remove(position);
					}
					notifyDataSetChanged();
					((KnowledgesActivity)context).notifyData(points);
				}
			});
		return convertView;
	}

	class ViewHolder {
		private Button pointBtn = null;
	}
	
	/**
	 * Returns the live list, reflecting removals made by taps.
	 */
	public List<KnowledgePoint> getPoints() {
		return points;
	}
}
