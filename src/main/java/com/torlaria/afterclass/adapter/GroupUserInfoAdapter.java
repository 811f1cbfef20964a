/*
 * Binds a list of User records to rows showing a name and a round avatar. The avatar is loaded
 * from `RESOURCE_BASE_URL` plus the trimmed icon path. When the path is blank or loading fails, a
 * gender-based drawable is shown instead. A completed load fades in over 300 ms. The list is only
 * read and displayed; rows have no click handling.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.database.DBHelper;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.model.User;
import com.torlaria.afterclass.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GroupUserInfoAdapter extends BaseAdapter {

	private Context context = null;
	private List<User> allList = null;
	
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	private DisplayImageOptions options ;
	
	public GroupUserInfoAdapter(Context context, List<User> allList) {
		this.context = context;
		this.allList = allList;
		// The same display options apply to every row. `resetViewBeforeLoading` clears a recycled
		// view before the new avatar arrives.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
		.cacheOnDisc(true).considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.build();
	}
	
	/**
	 * Only the list is stored; the `type` and `dbHelper` arguments are not kept.
	 */
	public void changeData(List<User> allList,int type,DBHelper dbHelper) {
		this.allList = allList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list means zero rows.
		return allList == null ? 0 : allList.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Position 0 always gets a freshly inflated row. Every other position reuses a recycled
		// view together with its tagged holder.
		if(convertView == null || position == 0) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_class_user_item, null);
			viewHolder.cName = (TextView)convertView.findViewById(R.id.fragment_class_user_cname);
			viewHolder.cScore = (TextView)convertView.findViewById(R.id.fragment_class_user_score);
			viewHolder.icon = (CircleImageView)convertView.findViewById(R.id.fragment_class_user_icon);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Guards against a position beyond a list that shrank since `getCount`.
		if(allList != null && allList.size() > position) {
			final User user = allList.get(position);
			if(user != null) {
			if(user != null && user.getName() != null )
				viewHolder.cName.setText(user.getName());
			if(user != null && user.getIcon() != null && !user.getIcon().trim().isEmpty())
			ImageLoader.getInstance().displayImage(new StringBuilder().append(ConfigInfo.RESOURCE_BASE_URL).append(user.getIcon().trim()).toString().trim(), viewHolder.icon, options, new ImageLoadingListener(){

			// The listener is created anew on each bind with an empty list, so a load completed
			// through it counts as a first display and fades in.
			final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				// Any gender containing an uppercase "M" falls back to `boyicon`; null or anything
				// else falls back to `girlicon`.
				int failResId = user.getGender() != null && user.getGender().contains("M") ? R.drawable.boyicon: R.drawable.girlicon ;
				((ImageView)view).setImageResource(failResId);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					// A URI is faded in only on its first completion for this listener, then
					// remembered so it is not animated again.
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						FadeInBitmapDisplayer.animate(imageView, 300);
						displayedImages.add(imageUri);
					}
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			 
			}
			});
			else {
				// Stops any load still in flight for this recycled view before the fallback is
				// set, so a late image cannot replace it.
				ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
				int failResId = user.getGender() != null && user.getGender().contains("M") ? R.drawable.boyicon: R.drawable.girlicon ;
				viewHolder.icon.setImageResource(failResId);
			}
			}
		}
		return convertView;
	}
	
	/**
	 * Returns the same list reference that was passed in.
	 */
	public List<User> getAllUsers() {
		return allList;
	}

	class ViewHolder {
		private CircleImageView icon = null;
		private TextView cName = null;
		private TextView cScore = null;
	}
	
	/**
	 * A reusable listener that fades an image in over 300 ms the first time a given URI completes.
	 * It remembers URIs in a synchronized list, because callbacks may arrive from loader threads.
	 */
	class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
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
