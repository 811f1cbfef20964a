/*
 * Binds the student home list, one row per Practice. Each row has a subject badge, title,
 * deadline, correction and finish labels, an optional link thumbnail and a nested grid of question
 * cells. Each row's MyGridView keeps its own PracticeIndexGridAdapter in its tag, so a recycled
 * row feeds new data into the existing grid adapter instead of building a new one. Row taps open
 * LookResultActivity and grid-cell taps open DoHomeWorkActivity; both share the static
 * SMainActivity.lastClickTime, so a tap on either blocks both for three seconds. Thumbnails load
 * through Universal Image Loader and fade in the first time each URI is shown.
 */
package com.torlaria.afterclass.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.MyActivity;
import com.torlaria.afterclass.activity.student.DoHomeWorkActivity;
import com.torlaria.afterclass.activity.student.LookResultActivity;
import com.torlaria.afterclass.activity.student.SMainActivity;
import com.torlaria.afterclass.model.Practice;
import com.torlaria.afterclass.util.FormatUtil;
import com.torlaria.afterclass.view.MyGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 学生端首页
 */
public class SPracticeItemAdapter extends BaseAdapter
{
	/**
	 * Must be an SMainActivity for row and grid taps, which cast it to that class. The thumbnail
	 * tap only needs an Activity.
	 */
	private  Context context = null;
	private  List<Practice> unList = null;
	/**
	 * Scratch reference used during getView. The grid adapter that persists belongs to each
	 * MyGridView's tag, not to this field.
	 */
	private  PracticeIndexGridAdapter practiceIndexAdapter = null;
	public SPracticeItemAdapter(Context context , List<Practice> list)
	{
		this.context = context;
		this.unList = list;
		// Empty URIs and failed loads fall back to p_content. Bitmaps are cached in memory and on
		// disk, decoded as RGB_565 and stretched to the view. The view is cleared before each
		// load, so a recycled row does not briefly show the previous image.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.p_content)
		.showImageOnFail(R.drawable.p_content)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).build();
	}
	
	/**
	 * Also swaps the context, which inflation and the click handlers read on the next bind.
	 */
	public void changeData(Context context , List<Practice> list)
	{
		this.context = context;
		this.unList = list;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return unList == null ? 0 : unList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_practices_child_item, null);
			viewHolder.subjectName = (TextView)convertView.findViewById(R.id.practice_item_subject_type);
			viewHolder.subjectTitle = (TextView)convertView.findViewById(R.id.practice_item_subject_name);
			viewHolder.needCommitText = (TextView)convertView.findViewById(R.id.practice_item_subject_needcommit);
			viewHolder.subjectdescription = (TextView)convertView.findViewById(R.id.practice_item_subject_time);
			viewHolder.myGridView = (MyGridView)convertView.findViewById(R.id.practice_item_subject_my_gridview);
			viewHolder.statusText= (TextView)convertView.findViewById(R.id.practice_item_subject_status);
			viewHolder.cname= (TextView)convertView.findViewById(R.id.practice_item_subject_cname);
			viewHolder.icon = (ImageView)convertView.findViewById(R.id.practice_item_img_layout);
			viewHolder.imgLayout = (RelativeLayout)convertView.findViewById(R.id.practice_item_img_click);
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if( unList != null && unList.size() > position)
		{
			final Practice item = unList.get(position);
			if( item != null)
			{
				viewHolder.subjectName.setText("");
				viewHolder.subjectName.setBackgroundResource(R.drawable.chinese_shape);
				if(item.getSubject() != null )
				{
					// The subject is trimmed before matching, so surrounding whitespace does not
					// defeat the comparison.
					String subject = item.getSubject().trim();
					// Labels put a space between the two characters, and 管培 reuses the Chinese
					// shape. A null or unlisted subject keeps the blank label a new row has.
					if( subject.equals("语文"))
					{
						viewHolder.subjectName .setText("语 文");
						viewHolder.subjectName.setBackgroundResource(R.drawable.chinese_shape);
					}else if( subject.equals("数学"))
					{
						viewHolder.subjectName .setText("数 学");
						viewHolder.subjectName.setBackgroundResource(R.drawable.math_shape);
					}else if( subject.equals("英语"))
					{
						viewHolder.subjectName .setText("英 语");
						viewHolder.subjectName.setBackgroundResource(R.drawable.english_shape);
					}else if( subject.equals("物理"))
					{
						viewHolder.subjectName .setText("物 理");
						viewHolder.subjectName.setBackgroundResource(R.drawable.physical_shape);
					}else if( subject.equals("化学"))
					{
						viewHolder.subjectName .setText("化 学");
						viewHolder.subjectName.setBackgroundResource(R.drawable.chemistry_shape);
					}else if( subject.equals("生物"))
					{
						viewHolder.subjectName .setText("生 物");
						viewHolder.subjectName.setBackgroundResource(R.drawable.biology_shape);
					}else if( subject.equals("政治"))
					{
						viewHolder.subjectName .setText("政 治");
						viewHolder.subjectName.setBackgroundResource(R.drawable.politics_shape);
					}else if( subject.equals("历史"))
					{
						viewHolder.subjectName .setText("历 史");
						viewHolder.subjectName.setBackgroundResource(R.drawable.history_shape);
					}else if( subject.equals("地理"))
					{
						viewHolder.subjectName .setText("地 理");
						viewHolder.subjectName.setBackgroundResource(R.drawable.geography_shape);
					}else if( subject.equals("管培"))
					{
						viewHolder.subjectName .setText("管 培");
						viewHolder.subjectName.setBackgroundResource(R.drawable.chinese_shape);
					}
				}
				viewHolder.subjectTitle.setText(item.getTitle());
				// The label puts 截至日期： in front of the deadline timestamp as formatted by
				// FormatUtil.longToStr.
				viewHolder.subjectdescription.setText("截至日期：" + FormatUtil.longToStr(item.getDeadline()));
				// The tag holds the grid's adapter from an earlier bind. Null means this row view
				// is fresh, so an adapter is created and stored; otherwise the existing one is
				// given this practice's item list.
				practiceIndexAdapter = (PracticeIndexGridAdapter) viewHolder.myGridView.getTag();
				if( practiceIndexAdapter == null)
				{
					practiceIndexAdapter = new PracticeIndexGridAdapter(context, item.getItemList());
					viewHolder.myGridView.setAdapter(practiceIndexAdapter);
					viewHolder.myGridView.setTag(practiceIndexAdapter);
				}else
				{
					practiceIndexAdapter.changeData(item.getItemList());
				}
				//是否需要订正
				if( item.getNeedCommit() == 1)
				{
					// Only a value of exactly 1 shows the correction notice. Every other value
					// hides it, which also clears the notice on a recycled row.
					viewHolder.needCommitText.setVisibility(View.VISIBLE);
				}else
				{
					viewHolder.needCommitText.setVisibility(View.GONE);
				}
				//是否已经完结
				if( item.getFinish() == 4)
				{
					// Finish code 4 shows 已完结 and code 2 shows 订正, each in its own colour. Any
					// other code blanks the label, so a recycled row drops its old text.
					viewHolder.cname.setText("已完结");
					viewHolder.cname.setTextColor(Color.parseColor("#ff7171"));
				}else if(item.getFinish() == 2)
				{
					viewHolder.cname.setText("订正");
					viewHolder.cname.setTextColor(Color.parseColor("#5D96B8"));
				}else
				{
					viewHolder.cname.setText("");
				}
				// Hidden first and shown only when a link exists, so a recycled row never keeps a
				// thumbnail meant for another practice.
				viewHolder.imgLayout.setVisibility(View.GONE);
				if( item.getPlink() != null && !item.getPlink().isEmpty())
				{
					viewHolder.imgLayout.setVisibility(View.VISIBLE);
					if(item.getPicon() != null && !item.getPicon().isEmpty())
					{
						// A non-blank icon URI is trimmed and loaded with the shared options and
						// fade-in listener. A blank one uses p_content directly.
						ImageLoader.getInstance().displayImage(item.getPicon().trim(), viewHolder.icon, options, animateFirstListener);
					}else
					{
						viewHolder.icon.setImageResource(R.drawable.p_content);
					}
					
					// The handler is reassigned on every bind so it captures this row's item. With
					// no network connection the tap does nothing; otherwise MyActivity receives
					// the trimmed link as shelvesUrl and the trimmed title.
					viewHolder.imgLayout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if( MyApplication.getInstance().checkNetworkConnection())
							{
								Intent intent =new Intent();
								intent.setClass(context,MyActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("shelvesUrl", item.getPlink().trim());
								bundle.putString("title", item.getTitle().trim());
								intent.putExtras(bundle);
								context.startActivity(intent);
								((Activity)context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}
						}
					});
				}
				
				// Row taps open LookResultActivity with the practice id, title, finish code,
				// deadline, and the first entry of getEids as eid, so getEids must hold at least
				// one entry.
				convertView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						long currentTime = Calendar.getInstance().getTimeInMillis();
						System.out.println();
						// Ignore repeated clicks within 3 seconds
						if( currentTime - SMainActivity.lastClickTime> 3000)
						{
							// Stamping the shared time here also blocks grid taps on every row. A
							// row tap at t=10000 blocks further taps until the clock passes 13000,
							// since a gap of exactly 3000 ms still fails the check.
							SMainActivity.lastClickTime = currentTime;
							Intent intent = new Intent();
							intent.setClass(context, LookResultActivity.class);
							Bundle bundle = new Bundle();
							
							bundle.putString("pid", item.getId());
							bundle.putString("title", item.getTitle());
							bundle.putInt("finish", item.getFinish());
							bundle.putLong("deadline", item.getDeadline());
							bundle.putString("eid", item.getEids().get(0));
							intent.putExtras(bundle);
							context.startActivity(intent);
							((SMainActivity)context).overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
						}
					}
				});
				
				// Grid taps pass through the same three-second gate. The tapped cell's position
				// picks the matching getEids entry, so cell 2 sends getEids().get(2) as eid.
				viewHolder.myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position,
							long id)
					{

						long currentTime = Calendar.getInstance().getTimeInMillis();
						System.out.println();
						if( currentTime - SMainActivity.lastClickTime> 3000)
						{
							((SMainActivity)context).showDialog();
							// The activity's dialog is shown before the timestamp is stored and
							// DoHomeWorkActivity starts.
							SMainActivity.lastClickTime = currentTime;
							Intent intent = new Intent();
							intent.setClass((SMainActivity)context, DoHomeWorkActivity.class);
							Bundle bundle = new Bundle();
							bundle.putLong("deadline", item.getDeadline());
							bundle.putString("pid", item.getId());
							bundle.putString("title", item.getTitle());
							bundle.putString("eid", item.getEids().get(position));
							bundle.putInt("finish", item.getFinish());
							intent.putExtras(bundle);
							context.startActivity(intent);
							((SMainActivity)context).overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
						}
					}
				});
			}
		}
		return convertView;
	}
	
	class ViewHolder
	{
		private TextView subjectName;//科目名
		private TextView subjectTitle;//习题标题
		private TextView needCommitText;
		private TextView subjectdescription;
		private TextView statusText;
		private TextView cname;
		private MyGridView myGridView;
		private ImageView icon;
		private RelativeLayout imgLayout = null;
	}
	
	/**
	 * Built once in the constructor and shared by every thumbnail load.
	 */
	private DisplayImageOptions options;
	/**
	 * One listener instance serves the whole adapter, so its record of shown URIs spans all rows.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Fades a thumbnail in over 300 ms the first time its URI finishes loading. Later loads of the
	 * same URI, such as after scrolling back, appear without animation.
	 */
	class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Synchronized list of URIs already shown. It only grows, and contains scans it linearly.
		 */
		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap is neither animated nor recorded, so a later successful load of that
			// URI still fades in.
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
}
