/*
 * Binds a list of Practice records to the rows of a teacher's list, inflating one row layout per
 * practice and reusing rows through a ViewHolder kept in each row's tag. getView fills the date,
 * subject badge, title, deadline, class and status text. It also feeds each practice's item list
 * into a nested grid whose adapter is cached on that grid's tag, and wires click handlers whose
 * targets depend on the trimmed status string. Handlers cast the adapter's context to
 * TMainActivity or Activity, so the context given to the constructor or to changeData must be such
 * an activity. Taps are throttled through the static TMainActivity.lastClickTime, which all rows
 * share, and images load through the ImageLoader singleton, fading in only the first time each URI
 * completes.
 */
package com.torlaria.afterclass.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.MyActivity;
import com.torlaria.afterclass.activity.teacher.CorrectActivity;
import com.torlaria.afterclass.activity.teacher.TMainActivity;
import com.torlaria.afterclass.activity.teacher.TStatisticsActivity;
import com.torlaria.afterclass.activity.teacher.practice.CreatePracticeActivity;
import com.torlaria.afterclass.activity.teacher.practice.PreViewPracticeActivity;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.Practice;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.FormatUtil;
import com.torlaria.afterclass.view.MyGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the practice list by reference rather than copying it, so changes made to that list
 * elsewhere appear whenever rows are next bound; a null list shows no rows.
 */
public class TPracticeAdapter extends BaseAdapter {
    /**
     * Used for inflation, starting activities, toasts and preferences; several click handlers cast
     * it to TMainActivity, so it must be that activity whenever those handlers can fire.
     */
    private Context context = null;
    private List<Practice> allList = null;

    /**
     * Only a scratch reference to the grid adapter that getView is binding at the moment; each
     * grid's own adapter lives in that grid's tag, so nothing per row depends on this field
     * between calls.
     */
    private PracticeIndexGridAdapter practiceIndexAdapter = null;
    /**
     * One listener instance is shared by every row, so its record of already displayed URIs spans
     * the whole list, not a single row.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private DisplayImageOptions options;

    public TPracticeAdapter(Context context, List<Practice> allList) {
        this.context = context;
        this.allList = allList;
        // Missing or failing image URIs show the p_content drawable, and results are cached in
        // memory and on disc. The view is reset before each load, so a recycled row does not
        // briefly show the previous practice's picture. RGB_565 stores two bytes per pixel instead
        // of four for ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.p_content).showImageOnFail(R.drawable.p_content)
                .cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).build();
    }

    /**
     * Replaces both the context and the list, then notifies observers so that every visible row is
     * rebound through getView with the new data.
     */
    public void changeData(Context context, List<Practice> allList){
        this.context = context;
        this.allList = allList;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so the list view requests no rows.
        return allList == null ? 0 : allList.size();
    }

    /**
     * Returns null for every position: code that needs the Practice for a row must read it from
     * the list it passed in.
     */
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
        // A fresh row is inflated and each child is looked up once, then the holder is stored in
        // the row's tag; recycled rows only read the holder back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so layout_ attributes on the item's root element are
            // not applied against the list.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.teacher_main_child_item, null);

            viewHolder.weekText = (TextView) convertView.findViewById(R.id.teacher_main_child_item_week);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.teacher_main_child_item_time);
            viewHolder.classText = (TextView) convertView.findViewById(R.id.teacher_main_child_item_class);
            viewHolder.deleteBtn = (ImageButton) convertView.findViewById(R.id.teacher_main_child_item_delete);
            viewHolder.editBtn = (ImageButton) convertView.findViewById(R.id.teacher_main_child_item_edit);
            viewHolder.sendBtn = (Button) convertView.findViewById(R.id.teacher_main_child_item_send);
            viewHolder.subjectText = (TextView) convertView.findViewById(R.id.teacher_main_child_item_subject);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.teacher_main_child_item_name);
            viewHolder.statusText = (TextView) convertView.findViewById(R.id.teacher_main_child_item_status);
            viewHolder.commitText = (TextView) convertView.findViewById(R.id.teacher_main_child_item_needcommit);
            viewHolder.endText = (TextView) convertView.findViewById(R.id.teacher_main_child_item_endtime);
            viewHolder.myGridView = (MyGridView) convertView.findViewById(R.id.teacher_main_child_item_gridview);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.teacher_main_child_img_layout);
            viewHolder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.teacher_main_child_itemcontent_layout);
            viewHolder.imgLayout = (RelativeLayout) convertView.findViewById(R.id.teacher_main_child_img_click);
            // Captures the layout's original subject text, subject background and status colors
            // once per inflated row. Each bind restores them before applying values for one
            // practice; without this, a recycled row would keep the badge or red status of the
            // practice it showed last.
            viewHolder.subjectDefaultText = viewHolder.subjectText.getText();
            viewHolder.subjectDefaultBg = viewHolder.subjectText.getBackground();
            viewHolder.statusDefaultColors = viewHolder.statusText.getTextColors();
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (allList != null) {
            // The position indexes allList directly, so it must lie between 0 and size minus one
            // of the current list.
            final Practice itemList = (Practice) allList.get(position);

            // getPt is formatted into a short date string, and the weekday label is derived from
            // that string, not from the raw millisecond value.
            long dataTime = itemList.getPt();
            String data = FormatUtil.longToShortStr(dataTime);
            String week = FormatUtil.getWeekStr(data);
            viewHolder.weekText.setText(week);
            viewHolder.timeText.setText(data);

            // Reset before the subject match: a subject that is null or matches none of the
            // branches keeps the layout's default label and background.
            viewHolder.subjectText.setText(viewHolder.subjectDefaultText);
            viewHolder.subjectText.setBackgroundDrawable(viewHolder.subjectDefaultBg);
            if(itemList.getSubject() != null){
                // Trimmed so that surrounding whitespace in the data still matches. Each
                // recognized subject gets a space between its two characters and its own shape
                // drawable, except the last branch, which reuses the drawable of the first.
                String subject = itemList.getSubject().trim();
                if(subject.equals("语文")) {
                    viewHolder.subjectText.setText("语 文");
                    viewHolder.subjectText.setBackgroundResource(R.drawable.chinese_shape);
                }
                else if(subject.equals("数学")) {
                    viewHolder.subjectText.setText("数 学");
                    viewHolder.subjectText.setBackgroundResource(R.drawable.math_shape);
                }
                else if(subject.equals("英语")) {
                    viewHolder.subjectText.setText("英 语");
                    viewHolder.subjectText.setBackgroundResource(R.drawable.english_shape);
                }
                else if(subject.equals("物理")) {
                    viewHolder.subjectText.setText("物 理");
                    viewHolder.subjectText.setBackgroundResource(R.drawable.physical_shape);
                }
                else if(subject.equals("化学")) {
                    viewHolder.subjectText.setText("化 学");
                    viewHolder.subjectText.setBackgroundResource(R.drawable.chemistry_shape);
                }
                else if(subject.equals("生物")) {
                    viewHolder.subjectText.setText("生 物");
                    viewHolder.subjectText.setBackgroundResource(R.drawable.biology_shape);
                }
                else if(subject.equals("政治")) {
                    viewHolder.subjectText.setText("政 治");
                    viewHolder.subjectText.setBackgroundResource(R.drawable.politics_shape);
                }
                else if(subject.equals("历史")) {
                    viewHolder.subjectText.setText("历 史");
                    viewHolder.subjectText.setBackgroundResource(R.drawable.history_shape);
                }
                else if(subject.equals("地理")) {
                    viewHolder.subjectText.setText("地 理");
                    viewHolder.subjectText.setBackgroundResource(R.drawable.geography_shape);
                }
                else if(subject.equals("管培")){
                    viewHolder.subjectText.setText("管 培");
                    viewHolder.subjectText.setBackgroundResource(R.drawable.chinese_shape);
                }
            }

            viewHolder.nameText.setText(itemList.getTitle());
            // Uses the long date form, unlike the short form used for the publish date above.
            viewHolder.endText.setText("截止日期：" + FormatUtil.longToStr(itemList.getDeadline()));

            // Only a value of exactly 1 shows the commit label; every other value hides it.
            if(itemList.getNeedCommit() == 1){
                viewHolder.commitText.setVisibility(View.VISIBLE);
            }
            else{
                viewHolder.commitText.setVisibility(View.GONE);
            }
            // The default color is restored first because only the finish value 4 sets its own
            // color. Value 5 and every other value keep the default color, and values other than 4
            // or 5 clear the text.
            viewHolder.statusText.setTextColor(viewHolder.statusDefaultColors);
            if(itemList.getFinish() == 4){
                viewHolder.statusText.setText("已完结");
                viewHolder.statusText.setTextColor(Color.parseColor("#ff7171"));
            }
            else if(itemList.getFinish() == 5){
                viewHolder.statusText.setText("暂时无人提交，无法查看");
            }
            else{
                viewHolder.statusText.setText("");
            }
            viewHolder.classText.setText(itemList.getCname());

            // Each grid keeps its adapter in its own tag, so a recycled row reuses the adapter it
            // already has and only swaps in the new item list, rather than creating and setting a
            // new adapter on every bind.
            practiceIndexAdapter = (PracticeIndexGridAdapter) viewHolder.myGridView.getTag();

            if (practiceIndexAdapter == null) {
                practiceIndexAdapter = new PracticeIndexGridAdapter(context, itemList.getItemList());
                viewHolder.myGridView.setAdapter(practiceIndexAdapter);
                viewHolder.myGridView.setTag(practiceIndexAdapter);
            } else {
                practiceIndexAdapter.changeData(itemList.getItemList());
            }

            //显示或隐藏图片
            viewHolder.imgLayout.setVisibility(View.GONE);
            // The image block starts hidden on every bind and is shown only when plink is
            // non-empty. picon then selects either a remote load of the trimmed URI or the
            // p_content placeholder. The click handler is attached only in this shown case and
            // does nothing when checkNetworkConnection reports no connection.
            if(itemList.getPlink() != null && !itemList.getPlink().isEmpty()){
                viewHolder.imgLayout.setVisibility(View.VISIBLE);
                //显示图片
                if(itemList.getPicon() != null && !itemList.getPicon().isEmpty())
                    ImageLoader.getInstance().displayImage(itemList.getPicon().trim(), viewHolder.icon, options, animateFirstListener);
                else
                    viewHolder.icon.setImageResource(R.drawable.p_content);

                viewHolder.imgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(MyApplication.getInstance().checkNetworkConnection()) {
                            Intent intent = new Intent();
                            intent.setClass(context, MyActivity.class);
                            Bundle bundle = new Bundle();
                            // Opens MyActivity with the trimmed link as shelvesUrl and the trimmed
                            // title, so getTitle must be non-null when the image is tapped.
                            bundle.putString("shelvesUrl", itemList.getPlink().trim());
                            bundle.putString("title", itemList.getTitle().trim());
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    }
                });
            }

            // A null or blank status hides the buttons and clears the row and grid click handlers.
            if (itemList.getStatus() != null && !itemList.getStatus().trim().equals("")) {
                // unpublish and unDeadLine share the same send, delete, edit, row and grid
                // handlers and differ only in which views are visible. Any other non-blank status
                // takes the statistics and correction branch below.
                if(itemList.getStatus().trim().equals("unpublish") || itemList.getStatus().trim().equals("unDeadLine")) {
                    // unpublish shows delete, edit and send and hides the date; unDeadLine shows
                    // the date and hides all three buttons.
                    if (itemList.getStatus().trim().equals("unpublish")) {
                        viewHolder.deleteBtn.setVisibility(View.VISIBLE);
                        viewHolder.editBtn.setVisibility(View.VISIBLE);
                        viewHolder.weekText.setVisibility(View.GONE);
                        viewHolder.timeText.setVisibility(View.GONE);
                        viewHolder.sendBtn.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.weekText.setVisibility(View.VISIBLE);
                        viewHolder.timeText.setVisibility(View.VISIBLE);
                        viewHolder.deleteBtn.setVisibility(View.GONE);
                        viewHolder.editBtn.setVisibility(View.GONE);
                        viewHolder.sendBtn.setVisibility(View.GONE);
                    }
                    // Listeners are attached for both statuses, but the buttons are GONE for
                    // unDeadLine, so they receive no taps there. Send and delete pass the practice
                    // id to TMainActivity's sendPractice and showTipsDialog.
                    viewHolder.sendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((TMainActivity) context).sendPractice(itemList.getId());
                        }
                    });
                    viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((TMainActivity) context).showTipsDialog(itemList.getId());
                        }
                    });
                    viewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Editing needs a connection: offline, a toast is shown instead of
                            // opening CreatePracticeActivity with the practice id as pid.
                            if(MyApplication.getInstance().checkNetworkConnection()) {
                                Intent intent = new Intent();
                                intent.setClass(context, CreatePracticeActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("pid", itemList.getId());
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                ((TMainActivity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                            else{
                                MyToastInfo.ShowToast(context, "离线状态下，无法编辑");
                            }
                        }
                    });
                    viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(MyApplication.getInstance().checkNetworkConnection()) {
                                long currentTime = Calendar.getInstance().getTimeInMillis();
                                // A tap counts only if more than MIN_CLICK_DELAY_TIME milliseconds
                                // have passed since the last accepted tap in any row, and the
                                // shared timestamp moves only on acceptance. For example, with a
                                // delay of 1000 and a last accepted tap at 5000, a tap at 5800 is
                                // ignored and a tap at 6200 opens the preview.
                                if (currentTime - TMainActivity.lastClickTime > MyApplication.MIN_CLICK_DELAY_TIME) {
                                    TMainActivity.lastClickTime = currentTime;
                                    Intent intent = new Intent();
                                    intent.setClass(context, PreViewPracticeActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("pid", itemList.getId());
                                    // The preview title is the practice title with a fixed prefix,
                                    // and no eid is sent, unlike the grid tap below.
                                    bundle.putString("title", "预览--" + itemList.getTitle());
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                    ((TMainActivity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                }
                            }
                            else{
                                MyToastInfo.ShowToast(context, "离线状态下，无法编辑");
                            }
                        }
                    });

                    // A grid tap previews one item: the tapped grid position indexes getEids, so
                    // that list needs at least as many entries as the grid shows. Taps are ignored
                    // while finish is 5, and showDialog runs on TMainActivity before the preview
                    // starts. This path checks no connection, unlike the row click above.
                    viewHolder.myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            long currentTime = Calendar.getInstance().getTimeInMillis();
                            if (currentTime - TMainActivity.lastClickTime > MyApplication.MIN_CLICK_DELAY_TIME && itemList.getFinish() != 5) {
                                TMainActivity.lastClickTime = currentTime;
                                ((TMainActivity) context).showDialog();
                                Intent intent = new Intent();
                                intent.setClass(context, PreViewPracticeActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("pid", itemList.getId());
                                bundle.putString("eid", itemList.getEids().get(position));
                                bundle.putString("title", "预览--" + itemList.getTitle());
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                ((TMainActivity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        }
                    });
                } else{
                    // Every other non-blank status shows the date, hides the action buttons, sends
                    // row taps to statistics and sends grid taps to correction.
                    viewHolder.weekText.setVisibility(View.VISIBLE);
                    viewHolder.timeText.setVisibility(View.VISIBLE);

                    viewHolder.deleteBtn.setVisibility(View.GONE);
                    viewHolder.editBtn.setVisibility(View.GONE);
                    viewHolder.sendBtn.setVisibility(View.GONE);

                    viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long currentTime = Calendar.getInstance().getTimeInMillis();
                            // Ignored while finish is 5 or within the click delay. Otherwise the
                            // class id and name are saved to user preferences, and then
                            // TStatisticsActivity starts with pid, title, finish, deadline, type 1
                            // and the eid list.
                            if (currentTime - TMainActivity.lastClickTime > MyApplication.MIN_CLICK_DELAY_TIME && itemList.getFinish() != 5) {
                                TMainActivity.lastClickTime = currentTime;
                                APPUtil.setUserPreferences(context, "cid", itemList.getCid());
                                APPUtil.setUserPreferences(context, "cname", itemList.getCname());
                                Intent intent = new Intent();
                                intent.setClass(context, TStatisticsActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("pid", itemList.getId());
                                bundle.putString("title", itemList.getTitle());
                                bundle.putInt("finish", itemList.getFinish());
                                bundle.putLong("deadtime", itemList.getDeadline());
                                bundle.putInt("type", 1);
                                // The cast needs getEids to return an ArrayList at run time; any
                                // other List type throws ClassCastException at this point.
                                bundle.putStringArrayList("eids", (ArrayList<String>)itemList.getEids());
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                ((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        }
                    });
                    viewHolder.myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            long currentTime = Calendar.getInstance().getTimeInMillis();
                            System.out.println();
                            // Same throttle and finish check as the row click. The tapped grid
                            // position is passed as position, together with the full eid list, to
                            // CorrectActivity after showDialog and the preference writes.
                            if (currentTime - TMainActivity.lastClickTime > MyApplication.MIN_CLICK_DELAY_TIME && itemList.getFinish() != 5) {
                                TMainActivity.lastClickTime = currentTime;
                                ((TMainActivity) context).showDialog();
                                APPUtil.setUserPreferences(context, "cid", itemList.getCid());
                                APPUtil.setUserPreferences(context, "cname", itemList.getCname());
                                Intent intent = new Intent();
                                intent.setClass(context, CorrectActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("pid", itemList.getId());
                                bundle.putString("title", itemList.getTitle());
                                bundle.putInt("position", position);
                                bundle.putLong("deadtime", itemList.getDeadline());
                                bundle.putInt("finish", itemList.getFinish());
                                bundle.putStringArrayList("eids", (ArrayList<String>)itemList.getEids());
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                ((TMainActivity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        }
                    });
                }
            } else {
                viewHolder.sendBtn.setVisibility(View.GONE);
                viewHolder.deleteBtn.setVisibility(View.GONE);
                viewHolder.editBtn.setVisibility(View.GONE);
                viewHolder.contentLayout.setOnClickListener(null);
                viewHolder.myGridView.setOnItemClickListener(null);
            }
        }
        return convertView;
    }

    //动画效果图片
    class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Wrapped as a synchronized list so that concurrent calls are serialized. The shown code
         * only adds to it, once per URI after its first fade, and contains scans it linearly.
         */
        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap skips the fade. The 300 ms fade runs only the first time a URI
            // completes, so later loads of the same URI, such as when a row is rebound, appear at
            // once.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 300);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
    // 缓存列表项中的控件
    class ViewHolder {
        private TextView weekText = null;
        private TextView timeText = null;
        private TextView classText = null;
        private ImageButton deleteBtn = null;
        private ImageButton editBtn = null;
        private Button sendBtn = null;
        private TextView subjectText = null;
        private TextView nameText = null;
        private TextView statusText = null;
        private TextView commitText = null;
        private TextView endText;
        /**
         * Its tag holds this row's grid adapter once the first bind has created it.
         */
        private MyGridView myGridView = null;
        private ImageView icon;
        private RelativeLayout contentLayout = null;
        private RelativeLayout imgLayout = null;
        /**
         * These three fields are set once when the row is inflated and are never changed
         * afterward; getView only reads them back to undo styling for a single practice.
         */
        private CharSequence subjectDefaultText = null;
        private Drawable subjectDefaultBg = null;
        private ColorStateList statusDefaultColors = null;
    }
}
