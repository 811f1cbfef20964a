/*
 * Binds a list of Practice records to a list view for the teacher, one row per practice. Each row
 * shows a subject badge, title, deadline, a needs-commit marker, status text and class name, plus
 * a nested grid of item indexes. getView builds a row once, caches its child views in a ViewHolder
 * kept in the row's tag, and rebinds that holder whenever the row is reused. The nested grid keeps
 * its own PracticeIndexGridAdapter in the grid's tag, so a reused row only swaps that adapter's
 * data. Tapping the row opens TStatisticsActivity and tapping a grid cell opens CorrectActivity.
 * Both taps write the practice's cid and cname into user preferences and share the static
 * TMainActivity.lastClickTime throttle, so an accepted tap on either one blocks the other for
 * MyApplication.MIN_CLICK_DELAY_TIME.
 */
package com.torlaria.afterclass.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.CorrectActivity;
import com.torlaria.afterclass.activity.teacher.TMainActivity;
import com.torlaria.afterclass.activity.teacher.TStatisticsActivity;
import com.torlaria.afterclass.model.Practice;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.FormatUtil;
import com.torlaria.afterclass.view.MyGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TPracticeItemAdapter extends BaseAdapter {

    private Context context = null;
    /**
     * Rows to show. The field may be null, and getCount then reports zero rows. The adapter holds
     * the caller's list reference, so changes made to that list appear only after a notify call
     * such as changeData.
     */
    private List<Practice> unList = null;
    /**
     * Working variable that getView reuses for whichever row it is binding. The adapter that lasts
     * for each row is the one stored in that row's grid tag.
     */
    private PracticeIndexGridAdapter practiceIndexAdapter = null;

    public TPracticeItemAdapter(Context context, List<Practice> unList) {
        this.context = context;
        this.unList = unList;
    }

    /**
     * Replaces the whole list and calls notifyDataSetInvalidated rather than notifyDataSetChanged,
     * which marks the old data as no longer valid for the attached view.
     */
    public void changeData(List<Practice> list) {
        this.unList = list;
        this.notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return unList == null ? 0 : unList.size();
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
        // A row is inflated only when no recycled view is offered. The holder then caches every
        // child view so that later binds skip the findViewById lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_practices_child_item, null);
            viewHolder.subjectName = (TextView) convertView.findViewById(R.id.practice_item_subject_type);
            viewHolder.subjectTitle = (TextView) convertView.findViewById(R.id.practice_item_subject_name);
            viewHolder.subjectdescription = (TextView) convertView.findViewById(R.id.practice_item_subject_time);
            viewHolder.needCommitText = (TextView) convertView.findViewById(R.id.practice_item_subject_needcommit);
            viewHolder.myGridView = (MyGridView) convertView.findViewById(R.id.practice_item_subject_my_gridview);
            viewHolder.statusText = (TextView) convertView.findViewById(R.id.practice_item_subject_status);
            // Saves the layout's own text colours once per inflated row. A row that turned red for
            // finish 4 can then be reset when it is reused for another practice.
            viewHolder.statusColors = viewHolder.statusText.getTextColors();
            viewHolder.cname = (TextView) convertView.findViewById(R.id.practice_item_subject_cname);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Guards against a position past the end of a list that has shrunk. In that case, or for a
        // null item, the recycled view is returned still showing whatever it last bound.
        if (unList != null && unList.size() > position) {
            final Practice item = unList.get(position);
            if (item != null) {
                // The subject is trimmed and matched against nine fixed names. A match sets spaced
                // text and that subject's background. No match leaves the blank label a new row has.
                viewHolder.subjectName.setText("");
                viewHolder.subjectName.setBackgroundResource(R.drawable.chinese_shape);
                if (null != item.getSubject()) {
                    String subject = item.getSubject().trim();
                    if (subject.equals("语文")) {
                        viewHolder.subjectName.setText("语 文");
                        viewHolder.subjectName.setBackgroundResource(R.drawable.chinese_shape);
                    } else if (subject.equals("数学")) {
                        viewHolder.subjectName.setText("数 学");
                        viewHolder.subjectName.setBackgroundResource(R.drawable.math_shape);
                    } else if (subject.equals("英语")) {
                        viewHolder.subjectName.setText("英 语");
                        viewHolder.subjectName.setBackgroundResource(R.drawable.english_shape);
                    } else if (subject.equals("物理")) {
                        viewHolder.subjectName.setText("物 理");
                        viewHolder.subjectName.setBackgroundResource(R.drawable.physical_shape);
                    } else if (subject.equals("化学")) {
                        viewHolder.subjectName.setText("化 学");
                        viewHolder.subjectName.setBackgroundResource(R.drawable.chemistry_shape);
                    } else if (subject.equals("生物")) {
                        viewHolder.subjectName.setText("生 物");
                        viewHolder.subjectName.setBackgroundResource(R.drawable.biology_shape);
                    } else if (subject.equals("政治")) {
                        viewHolder.subjectName.setText("政 治");
                        viewHolder.subjectName.setBackgroundResource(R.drawable.politics_shape);
                    } else if (subject.equals("历史")) {
                        viewHolder.subjectName.setText("历 史");
                        viewHolder.subjectName.setBackgroundResource(R.drawable.history_shape);
                    } else if (subject.equals("地理")) {
                        viewHolder.subjectName.setText("地 理");
                        viewHolder.subjectName.setBackgroundResource(R.drawable.geography_shape);
                    }
                }
                viewHolder.subjectTitle.setText(item.getTitle());
                // The deadline is a long that FormatUtil.longToStr turns into text, so the date
                // format comes from that helper.
                viewHolder.subjectdescription.setText("截止日期：" + FormatUtil.longToStr(item.getDeadline()));
                // Only the value 1 shows the needs-commit marker. For any other value GONE removes
                // the marker from the layout, so it takes no space.
                if (item.getNeedCommit() == 1) {
                    viewHolder.needCommitText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.needCommitText.setVisibility(View.GONE);
                }
                // The first bind of a new row finds no adapter in the grid's tag, so it creates
                // one and stores it there. Later binds of that reused row call changeData on the
                // stored adapter instead of building another.
                practiceIndexAdapter = (PracticeIndexGridAdapter) viewHolder.myGridView.getTag();
                if (practiceIndexAdapter == null) {
                    practiceIndexAdapter = new PracticeIndexGridAdapter(context, item.getItemList());
                    viewHolder.myGridView.setAdapter(practiceIndexAdapter);
                    viewHolder.myGridView.setTag(practiceIndexAdapter);
                } else {
                    practiceIndexAdapter.changeData(item.getItemList());
                }

                // Finish 4 shows the finished label in red, and 5 shows the no-submission text.
                // Anything else clears the text. Other rows get back the view's original colour.
                viewHolder.statusText.setTextColor(viewHolder.statusColors);
                if (item.getFinish() == 4) {
                    viewHolder.statusText.setText("已完结");
                    viewHolder.statusText.setTextColor(Color.parseColor("#ff7171"));
                } else if (item.getFinish() == 5) {
                    viewHolder.statusText.setText("暂时无人提交，无法查看");
                } else {
                    viewHolder.statusText.setText("");
                }
                viewHolder.cname.setText(item.getCname());
                // A new listener is set on every bind so that it captures this position's item. A
                // reused row therefore never opens the practice it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        long curr_time = Calendar.getInstance().getTimeInMillis();
                        System.out.println();
                        // A tap counts only if more than MIN_CLICK_DELAY_TIME has passed since the
                        // last accepted tap on any row or grid cell. For example, with a delay of
                        // 1000 and a last tap at 5000, a tap at 5800 is ignored. A tap at 6100
                        // goes through and becomes the new mark.
                        if (curr_time - TMainActivity.lastClickTime > MyApplication.MIN_CLICK_DELAY_TIME) {
                            TMainActivity.lastClickTime = curr_time;
                            // A practice with finish 5 still passes the throttle and moves
                            // lastClickTime forward, but opens nothing.
                            if (item.getFinish() != 5) {
                                // The class id and name go into user preferences rather than into
                                // the bundle, so they outlast this intent.
                                APPUtil.setUserPreferences(context, "cid", item.getCid());
                                APPUtil.setUserPreferences(context, "cname", item.getCname());
                                Intent intent = new Intent();
                                intent.setClass(context, TStatisticsActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("pid", item.getId());
                                bundle.putString("title", item.getTitle());
                                bundle.putInt("finish", item.getFinish());
                                bundle.putLong("deadtime", item.getDeadline());
                                bundle.putInt("type", 1);
                                // The cast requires getEids to return an ArrayList; any other List
                                // type throws ClassCastException here.
                                bundle.putStringArrayList("eids", (ArrayList<String>) item.getEids());
                                intent.putExtras(bundle);
                                // The slide transition is applied right after startActivity, and
                                // the cast requires the adapter's context to be an Activity.
                                context.startActivity(intent);
                                ((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        }
                    }
                });

                // Bound on every bind, like the row listener. index is the tapped cell's position
                // in the grid and is passed on as position.
                viewHolder.myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                        long curr_time = Calendar.getInstance().getTimeInMillis();
                        System.out.println();
                        if (curr_time - TMainActivity.lastClickTime > MyApplication.MIN_CLICK_DELAY_TIME) {
                            TMainActivity.lastClickTime = curr_time;
                            // Uses the same finish 5 rule as the row tap, so a practice without
                            // submissions opens neither screen.
                            if (item.getFinish() != 5) {
                                ((TMainActivity) context).showDialog();
                                APPUtil.setUserPreferences(context, "cid", item.getCid());
                                APPUtil.setUserPreferences(context, "cname", item.getCname());
                                Intent intent = new Intent();
                                intent.setClass(context, CorrectActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("pid", item.getId());
                                bundle.putString("title", item.getTitle());
                                bundle.putInt("position", index);
                                bundle.putLong("deadtime", item.getDeadline());
                                bundle.putInt("finish", item.getFinish());
                                bundle.putStringArrayList("eids", (ArrayList<String>) item.getEids());
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                ((TMainActivity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        }
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Kept in each row's tag. statusColors holds a saved colour value, not a view.
     */
    class ViewHolder {
        private TextView subjectName;
        private TextView subjectTitle;
        private TextView subjectdescription;
        private TextView needCommitText;
        private MyGridView myGridView;
        private TextView statusText;
        private ColorStateList statusColors;
        private TextView cname;
    }
}
