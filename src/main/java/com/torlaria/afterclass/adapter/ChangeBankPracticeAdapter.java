/*
 * Lists material names as buttons with single selection. The button whose text equals the trimmed
 * current material is selected, and tapping another button makes it the current material and
 * redraws the list. The selection lives only in this adapter's field, and changeData replaces it
 * along with the list.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.torlaria.afterclass.R;

import java.util.List;

public class ChangeBankPracticeAdapter extends BaseAdapter {
	private Context context = null;
	private List<String> materialList = null;

	/**
	 * Current selection; null or blank leaves every button unselected.
	 */
	private String materia = null;

	public ChangeBankPracticeAdapter(Context context, List<String> materialList, String materia) {
		this.context = context;
		this.materia = materia;
		this.materialList = materialList;
	}

	public void changeData(List<String> materialList, String materia) {
		this.materialList = materialList;
		this.materia = materia;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return materialList == null ? 0 : materialList.size();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_change_bank_practice_item, null);
			viewHolder.bankBtn = (Button) convertView.findViewById(R.id.change_bank_practice_btn);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();

		// getView is only reached with a non-null list, since getCount returns 0 for null.
		viewHolder.bankBtn.setText(materialList.get(position));
		if (materia != null && !materia.trim().equals("")) {
			if (materia.trim().equals(materialList.get(position))) {

				viewHolder.bankBtn.setSelected(true);
			} else {

				viewHolder.bankBtn.setSelected(false);
			}
		} else {

			viewHolder.bankBtn.setSelected(false);
		}
		viewHolder.bankBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the selected button does nothing; any other tap stores that untrimmed
				// list entry, e.g. tapping "B" while "A" is selected leaves only "B" selected
				// after the redraw.
				if (materia == null || !materia.trim().equals(materialList.get(position))) {

					materia = materialList.get(position);
					notifyDataSetChanged();
				}
			}
		});

		return convertView;
	}

	class ViewHolder {
		private Button bankBtn = null;
	}
}
