/*
 * Binds the questions collected for a new practice, each either from a photo or from the question
 * bank, to list rows. Each row shows a running number, a source label, an image, comma-joined
 * knowledge points, the question type text and a difficulty rating. getView reuses rows through
 * ViewHolder and loads photo images with the shared ImageLoader, using the options built in the
 * constructor. AnimateFirstDisplayListener fades in each image URI only on its first completed
 * load. The delete button leaves the list alone and asks the hosting CreatePracticeActivity to
 * show a dialog, while remove and insert edit the list and redraw.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.practice.CreatePracticeActivity;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.util.BitmapUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * @Description 老师创建练习时的适配器
 *
 */
public class TCreatePracticeAdapter extends BaseAdapter {
	private Context context = null;
	private List<ParentQuestion> allList = null;// 拍照和题库的题目信息
	/**
	 * One listener serves every row, so its record of already shown URIs covers the whole list.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private DisplayImageOptions options;

	/**
	 * @Description
	 * @param context
	 * @param allList
	 *            拍照和题库的题目信息
	 */
	public TCreatePracticeAdapter(Context context, List<ParentQuestion> allList) {
		this.context = context;
		this.allList = allList;

		// Images are cached in memory and on disc, follow EXIF orientation, are stretched to the
		// view's size and decoded as RGB_565, which takes two bytes per pixel instead of four;
		// resetViewBeforeLoading clears a recycled ImageView before a new load starts.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).build();

	}

	public List<ParentQuestion> getAllList() {
		return allList;
	}

	/**
	 * @description 移除列表中的一项
	 */
	public void remove(int position) {
		// position must lie in 0..size-1 or List.remove throws; the list is the reference passed
		// in, not a copy, so the caller's list shrinks too.
		allList.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * @description 添加一项数据
	 */
	public void insert(ParentQuestion item, int position) {
		// position may range from 0 to size inclusive, and inserting at size appends the item.
		allList.add(position, item);
		notifyDataSetChanged();
	}

	/**
	 * Only swaps the reference without notifying, so the rows stay stale until
	 * notifyDataSetChanged is called.
	 */
	public void setAllList(List<ParentQuestion> allList) {
		this.allList = allList;
	}

	/**
	 * The context is replaced as well; it is used for later inflation and is cast when the delete
	 * button is clicked.
	 */
	public void changeData(Context context, List<ParentQuestion> allList) {
		this.context = context;
		this.allList = allList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return allList == null ? 0 : allList.size();
	}

	@Override
	public Object getItem(int position) {
		return allList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they shift after remove or insert.
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (v == null) {
			viewHolder = new ViewHolder();
			v = LayoutInflater.from(context).inflate(
					R.layout.activity_create_practice_child, null);
			viewHolder.numTextView = (TextView) v
					.findViewById(R.id.create_practice_child_item_num);
			viewHolder.classTextView = (TextView) v
					.findViewById(R.id.create_practice_child_item_class);
			viewHolder.KnowLedgeTextView = (TextView) v
					.findViewById(R.id.create_practice_child_item_knowledge);
			viewHolder.styleTextView = (TextView) v
					.findViewById(R.id.create_practice_child_item_type);
			viewHolder.bar = (RatingBar) v
					.findViewById(R.id.create_practice_child_item_bar);
			viewHolder.icon = (ImageView) v
					.findViewById(R.id.create_practice_child_item_img);
			viewHolder.deletebutton = (ImageButton) v
					.findViewById(R.id.create_practice_child_item_delete_btn);

			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}

		if (allList != null && allList.size() > position) {
			ParentQuestion pq = allList.get(position);
			if (pq != null) {
				// Rows are numbered from one, so position 0 shows "1".
				viewHolder.numTextView.setText("" + (position + 1));

				if (pq.getType() == 1) {// 拍照上传
					viewHolder.classTextView.setText("拍照出题");
					// Cancel any pending load and clear the old picture first, because a recycled
					// row may still be fetching or showing another question's image.
					ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
					viewHolder.icon.setImageDrawable(null);
					if (pq.getContentHtml() != null) {
						// Only the first image found in the HTML content is displayed; if that
						// entry is null, empty or blank, the icon stays empty.
						List<String> icons = BitmapUtil.getImgStr(pq
								.getContentHtml());
						if (icons != null && icons.size() > 0
								&& icons.get(0) != null
								&& !icons.get(0).trim().equals("")) {

							ImageLoader.getInstance().displayImage(
									icons.get(0).trim(), viewHolder.icon,
									options, animateFirstListener);
						}
					}
				} else {// 题库
					viewHolder.classTextView.setText("题库出题");
					viewHolder.icon.setImageResource(R.drawable.kecbg);
				}

				// Non-null, non-empty names are joined with commas and no leading comma, e.g.
				// ["A", "", "B"] gives "A,B".
				String kidsStr = "";
				if (pq.getKnames() != null) {
					for (int i = 0; i < pq.getKnames().size(); i++) {
						if (pq.getKnames().get(i) != null
								&& !pq.getKnames().get(i).equals("")) {
							kidsStr += (kidsStr.equals("") ? "" : ",") + pq.getKnames().get(i);
						}
					}

				}

				// A new listener is set on each bind so that it captures this row's position; the
				// context must be a CreatePracticeActivity because it is cast on click.
				viewHolder.deletebutton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Bounds are checked again at click time because the list may have
								// shrunk since the row was bound.
								if (allList != null && allList.size() > position) {
									((CreatePracticeActivity) context).showTipsDialog(
											2, position);
								}
							}
						});

				// The joined names are wrapped in a green font tag and rendered through
				// Html.fromHtml; with no names, only the label shows.
				viewHolder.KnowLedgeTextView.setText(Html
						.fromHtml("知识点：<font color='#57BB76'>" + kidsStr
								+ "</font>"));
				if (pq.getTx() != null) {
					viewHolder.styleTextView.setText(pq.getTx());
				} else {
					viewHolder.styleTextView.setText("");
				}
				// Without a MobilePropScope, the rating falls back to 0 so a recycled row does not
				// keep the previous row's stars.
				if (pq.getMobilePropScope() != null) {
					viewHolder.bar.setRating(pq.getMobilePropScope().getDifLevel());
				} else {
					viewHolder.bar.setRating(0);
				}
			}
		}
		return v;
	}

	class ViewHolder {
		private TextView numTextView = null;
		private TextView classTextView = null;
		private TextView KnowLedgeTextView = null;
		private TextView styleTextView = null;
		private RatingBar bar = null;
		private ImageButton deletebutton = null;
		private ImageView icon = null;
	}

	class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Example: the first completed load of a URI fades in over 300 ms and is recorded,
				// so a later load of the same URI, such as after scrolling back, appears without
				// animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 300);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
