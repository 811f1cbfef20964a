/*
 * Lists a subset of exercise ids, errorids, and labels each row with that id's 1-based position in
 * the full list eids. The row count comes from errorids alone, and eids is only searched. For
 * example, with eids [a, b, c] and errorids [c, a] the rows read 3 and 1.
 */
package com.torlaria.afterclass.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaria.afterclass.R;

import java.util.List;

public class TUnCommitndexAdapter extends BaseAdapter {

    private Context context = null;
    private List<String> eids = null;
    private List<String> errorids = null;

    @SuppressLint("UseSparseArrays")
    public TUnCommitndexAdapter(Context context, List<String> eids, List<String> errorids) {
        this.context = context;
        this.eids = eids;
        this.errorids = errorids;
    }

    /**
     * Both lists are replaced together, followed by notifyDataSetChanged, so the ids and their
     * lookup list never go out of step between binds.
     */
    public void changeData(List<String> eids, List<String> errorids) {
        this.eids = eids;
        this.errorids = errorids;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return errorids == null ? 0 : errorids.size();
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
            convertView = LayoutInflater.from(context).inflate(R.layout.tuncommit_list_item, null);
            viewHolder.indexText = (TextView) convertView.findViewById(R.id.tuncommit_index_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Binding runs only when both lists exist and eids is at least as long as errorids.
        // Otherwise, or when the id is missing from eids, a reused row keeps its old number.
        if (errorids != null && eids != null && eids.size() >= errorids.size()) {
            String id = errorids.get(position);
            if (eids != null && eids.contains(id)) {
                // indexOf gives the first occurrence, so an id listed twice in eids always shows
                // its earlier position.
                viewHolder.indexText.setText((eids.indexOf(id) + 1) + "");
            }
        }
        return convertView;
    }


    class ViewHolder {
        private TextView indexText;
        private ImageView selectedImg;
    }
}
