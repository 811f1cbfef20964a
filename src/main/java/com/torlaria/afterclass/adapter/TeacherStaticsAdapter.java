/*
 * Renders one row of per-question statistics for each QuestionStatics entry: index, type,
 * difficulty rating, average time, completion and correct rates, a count, and an unmarked status.
 * Each newly inflated row has its horizontal scroller registered on the header's scroller, which
 * sits inside linearLayout, through OnScrollChangedListenerImp, so header scrolling is passed on
 * to the rows. Tapping a row reports the question's id through ListOnClickListener.
 */
package com.torlaria.afterclass.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.inter.ListOnClickListener;
import com.torlaria.afterclass.model.QuestionStatics;
import com.torlaria.afterclass.service.OnScrollChangedListenerImp;
import com.torlaria.afterclass.view.MyHScrollView;

import java.util.List;

public class TeacherStaticsAdapter extends BaseAdapter {

    private List<QuestionStatics> list = null;
    private Context context = null;
    private ListOnClickListener listener = null;
    /**
     * Header container. It must hold a view with id horizontalScrollView2, because getView looks
     * that view up for every newly inflated row.
     */
    private LinearLayout linearLayout;

    @SuppressLint("UseSparseArrays")
    public TeacherStaticsAdapter(Context context, List<QuestionStatics> list, LinearLayout linearLayout, ListOnClickListener listener) {
        this.context = context;
        this.list = list;
        this.linearLayout = linearLayout;
        this.listener = listener;
    }

    /**
     * The new header is used only by rows inflated after this call. Rows already registered stay
     * attached to the previous header's scroller.
     */
    public void changeData(List<QuestionStatics> list, LinearLayout linearLayout) {
        this.list = list;
        this.linearLayout = linearLayout;
        this.notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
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
            convertView = LayoutInflater.from(context).inflate(R.layout.statistics_questionitem_layout, null);
            MyHScrollView scrollView2 = (MyHScrollView) convertView.findViewById(R.id.horizontalScrollView2);
            viewHolder.mainLayout = (LinearLayout) convertView.findViewById(R.id.t_item_staticts_items_main);
            viewHolder.indexText = (TextView) convertView.findViewById(R.id.t_item_staticts_index);
            viewHolder.indexNameText = (TextView) convertView.findViewById(R.id.t_item_staticts_index_name);
            viewHolder.typeText = (TextView) convertView.findViewById(R.id.t_item_staticts_name);
            viewHolder.barText = (RatingBar) convertView.findViewById(R.id.t_item_staticts_ratingbar);
            viewHolder.barNameText = (TextView) convertView.findViewById(R.id.t_item_staticts_ratingbar_name);
            viewHolder.calsstimeText = (TextView) convertView.findViewById(R.id.t_item_staticts_classtime);
            viewHolder.usertimeText = (TextView) convertView.findViewById(R.id.t_item_staticts_usertime);
            viewHolder.classrateText = (TextView) convertView.findViewById(R.id.t_item_staticts_classrate);
            viewHolder.dingznumText = (TextView) convertView.findViewById(R.id.t_item_staticts_dingznum);
            viewHolder.resultText = (TextView) convertView.findViewById(R.id.t_item_staticts_result);
            viewHolder.tipsImg = (ImageView) convertView.findViewById(R.id.t_item_staticts_tips);
            // Registration runs only on inflation, so each row view is added to the header once;
            // reused rows keep that earlier registration.
            MyHScrollView headSrcrollView = (MyHScrollView) linearLayout
                    .findViewById(R.id.horizontalScrollView2);
            headSrcrollView.AddOnScrollChangedListener(
                    new OnScrollChangedListenerImp(scrollView2));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The index is written before the null checks and is 1-based, so even a null entry shows
        // its row number.
        viewHolder.indexText.setText((position + 1) + "");
        // Only the list itself is null-checked. getCount already keeps position below the list
        // size.
        if (list != null) {
            final QuestionStatics ql = list.get(position);
            if (ql != null) {
                // Background, visibility and colours are set again on every bind so that a reused
                // row always gets the standard look.
                viewHolder.mainLayout.setBackgroundColor(context.getResources().getColor(
                        R.color.bg_green));
                viewHolder.indexText.setVisibility(View.VISIBLE);
                viewHolder.barText.setVisibility(View.VISIBLE);
                if (ql.getStyle() != null) {
                    viewHolder.typeText.setText(ql.getStyle());
                    viewHolder.typeText.setTextColor(Color.parseColor("#666666"));
                } else {
                    viewHolder.typeText.setText("");
                }
                viewHolder.barText.setRating(ql.getDifLevel());
                // Times under 60 are shown with the seconds unit, and anything else is divided by
                // 60 and shown with the minutes unit. For example, 45 stays as 45 seconds and 120
                // becomes 2 minutes.
                if (ql.getAvgCostTime() < 60) {
                    viewHolder.calsstimeText.setText(ql.getAvgCostTime() + "秒");
                } else {
                    viewHolder.calsstimeText.setText(ql.getAvgCostTime() / 60 + "分钟");
                }
                viewHolder.calsstimeText.setTextColor(Color.parseColor("#666666"));
                viewHolder.usertimeText.setTextColor(Color.parseColor("#666666"));
                viewHolder.classrateText.setTextColor(Color.parseColor("#57bb76"));
                viewHolder.dingznumText.setTextColor(Color.parseColor("#666666"));
                viewHolder.tipsImg.setVisibility(View.VISIBLE);
                viewHolder.indexNameText.setVisibility(View.GONE);
                viewHolder.barNameText.setVisibility(View.GONE);
                // Rates and the count are shown as raw values with no formatting or unit.
                viewHolder.usertimeText.setText(""+ql.getComplateRate());
                viewHolder.classrateText.setText(""+ql.getRightRate());
                viewHolder.dingznumText.setText(""+ql.getDingNum());
                // The raw status is shown first. A blank status stays as is, while a non-blank one
                // is rewritten below. A null status leaves a reused row's old text.
                if (ql.getStatus() != null) {
                    viewHolder.resultText.setText(ql.getStatus());
                }
                if(ql.getStatus() != null && !ql.getStatus().trim().equals("")){
                    // A status of 0 becomes a grey dash. Any other value, such as 3, is shown
                    // trimmed with the unmarked suffix in red.
                    if(ql.getStatus().trim().equals("0")){
                        viewHolder.resultText.setText("--");
                        viewHolder.resultText.setTextColor(Color.parseColor("#666666"));
                    }else{
                        viewHolder.resultText.setText(ql.getStatus().trim()+ "未批");
                        viewHolder.resultText.setTextColor(Color.parseColor("#e30f0f"));
                    }
                }
                // Set on every bind so that the click reports this row's question id, with the
                // main layout's id as the view id.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.listOnClic(R.id.t_item_staticts_items_main, ql.getId());
                        }
                    }
                });
            }
        }
        return convertView;
    }


    class ViewHolder {
        private TextView indexText;
        private TextView indexNameText;
        private TextView typeText;
        private RatingBar barText;
        private TextView barNameText;
        private TextView calsstimeText;
        private TextView usertimeText;
        private TextView classrateText;
        private TextView dingznumText;
        private TextView resultText;
        private ImageView tipsImg;
        private LinearLayout mainLayout;
    }
}
