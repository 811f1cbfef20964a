/*
 * Shows one numbered button per exercise id and highlights the button whose id equals selectedEid.
 * Tapping a button does not change the selection here; it reports the tapped position through
 * ListOnClickListener. The highlight moves only when changeSelected is called. getIndex maps an id
 * back to its position in the list.
 */
package com.torlaria.afterclass.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.inter.ListOnClickListener;

import java.util.List;

public class TQuestionIndexAdapter extends BaseAdapter {

    private Context context = null;
    /**
     * Compared by value with the list entries. It starts as the first id when the list is
     * non-empty and stays null otherwise.
     */
    private String selectedEid = null;
    private List<String> eidsList = null;
    private ListOnClickListener listener = null;

    @SuppressLint("UseSparseArrays")
    public TQuestionIndexAdapter(Context context, List<String> eidsList, ListOnClickListener listener) {
        this.context = context;
        this.eidsList = eidsList;
        this.listener = listener;
        if (eidsList != null && eidsList.size() > 0) selectedEid = eidsList.get(0);
    }

    /**
     * Swaps the list but keeps selectedEid, so the highlight stays on whichever new position holds
     * the same id, if any.
     */
    public void changeData(List<String> list) {
        this.eidsList = list;
        this.notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return eidsList == null ? 0 : eidsList.size();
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
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.question_num_layout, null);
            viewHolder.radioButton = (Button) convertView.findViewById(R.id.question_radio_button);
            viewHolder.selectedImg = (ImageView) convertView.findViewById(R.id.question_selected);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Labels are 1-based, so position 0 shows 1.
        viewHolder.radioButton.setText((position + 1) + "");
        // Matching is by id value, so if an id appears twice in the list, both of its buttons show
        // as selected.
        if (null != selectedEid && selectedEid.equals(eidsList.get(position))) {
            viewHolder.radioButton.setSelected(true);
        } else {
            viewHolder.radioButton.setSelected(false);
        }
        //注册点击事件

        viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fires only when nothing is selected or the tapped id differs from the selection,
                // so tapping the selected button does nothing. The position, not the id, is sent,
                // as a decimal string along with the button's view id.
                if ((selectedEid == null
                        || (selectedEid != null && !selectedEid.equals(eidsList.get(position))))
                        && listener != null) {
                    listener.listOnClic(R.id.question_radio_button, String.valueOf(position));
                }
            }
        });

        return convertView;
    }

    /**
     * Sets the new id and calls notifyDataSetChanged so that every visible button redraws its
     * selected state.
     */
    public void changeSelected(String eid) {
        this.selectedEid = eid;
        this.notifyDataSetChanged();
    }

    public String getSelected() {
        return selectedEid;
    }

    /**
     * Returns the index of the first id equal to the trimmed argument. No match and a null
     * argument both give 0, the same result as a match in the first slot. For example, with [a, b]
     * and " b " the result is 1.
     */
    public int getIndex(String title) {
        int index = 0;
        if (title != null && eidsList != null) {
            for (int i = 0; i < eidsList.size(); i++) {
                if (title.trim().equals(eidsList.get(i))) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public void change() {
        this.notifyDataSetChanged();
    }

    class ViewHolder {
        private Button radioButton;
        private ImageView selectedImg;
    }
}
