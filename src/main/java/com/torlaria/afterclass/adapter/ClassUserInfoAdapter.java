/*
 * Binds a list of User records to rows that show a name, an avatar and a status icon, in one of
 * two modes chosen by `type`. In mode 1 the status icon reflects each user's `isIn` flag. Tapping
 * a row flips the flag, saves it through `dbHelper.updateUser` and redraws. In any other mode the
 * icon shows gender, and tapping opens `EditUserInfoActivity` with the user's fields and `cid`.
 * `changeData` swaps the list, mode, helper and `cid` together before redrawing, so a row always
 * binds against one consistent set.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.adminschool.EditUserInfoActivity;
import com.torlaria.afterclass.activity.adminschool.LookClassInfoActivity;
import com.torlaria.afterclass.activity.database.DBHelper;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.model.User;
import com.torlaria.afterclass.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class ClassUserInfoAdapter extends BaseAdapter {

	private Context context = null;
	private List<User> allList = null;
	/**
	 * Selects the row mode: 1 means the row toggles membership; any other value means gender
	 * display with navigation to the edit screen.
	 */
	private int type = 1;
	private DBHelper dbHelper = null;
	private String cid = null;
	
	/**
	 * Built once and reused for every row. `resetViewBeforeLoading` blanks a recycled view before
	 * its new image arrives, so a row does not briefly show the previous user's avatar.
	 */
	private DisplayImageOptions options ;
	
	public ClassUserInfoAdapter(Context context, List<User> allList,int type,DBHelper dbHelper,String cid) {
		this.context = context;
		this.allList = allList;
		this.type = type;
		this.dbHelper = dbHelper;
		this.cid = cid;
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
	 * The `dbHelper` passed here is the one the mode 1 click handler uses to save toggles from
	 * then on.
	 */
	public void changeData(List<User> allList,int type,DBHelper dbHelper,String cid) {
		this.allList = allList;
		this.type = type;
		this.cid = cid;
		this.dbHelper = dbHelper;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows, so `getView` is never asked for a position in that state.
		return allList == null ? 0 : allList.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; callers read the data through `getAllUsers` instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflates and caches the three child views only for a fresh row; a recycled row reuses
		// the `ViewHolder` stored in its tag.
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_class_user_info_item, null);
			viewHolder.cName = (TextView)convertView.findViewById(R.id.activity_class_user_info_item_name);
			viewHolder.cStatus = (ImageView)convertView.findViewById(R.id.activity_class_user_info_item_status);
			viewHolder.icon = (CircleImageView)convertView.findViewById(R.id.activity_class_user_info_item_icon);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Guards against a position past the end if the list shrank between `getCount` and this
		// call.
		if(allList != null && allList.size() > position) {
			final User user = allList.get(position);
			if(user != null) {
			if(user != null && user.getName() != null ) {
				viewHolder.cName.setText(user.getName().trim());
			}
			// Fallback avatar chosen from gender. Any gender string containing an uppercase "M"
			// picks `boyicon`. A null gender, or one without "M" such as "F", picks `girlicon`.
			int failResId = user.getGender() != null && user.getGender().contains("M") ? R.drawable.boyicon: R.drawable.girlicon ;
			// The URL is `RESOURCE_BASE_URL` followed by the trimmed icon path; a blank or
			// whitespace-only path skips loading and goes to the else branch.
			if(user != null && user.getIcon() != null && !user.getIcon().trim().isEmpty())
			ImageLoader.getInstance().displayImage(new StringBuilder().append(ConfigInfo.RESOURCE_BASE_URL).append(user.getIcon().trim()).toString().trim() , viewHolder.icon, options, new SimpleImageLoadingListener(){
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				((ImageView)view).setImageResource(failResId);
			};
			});
			else {
				// Cancels any load still pending for this recycled view, so a previous user's
				// image cannot land on top of the fallback set next.
				ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
				viewHolder.icon.setImageResource(failResId);
			}
            if(type == 1) {
        		if(user.isIn()) {
        			viewHolder.cStatus.setImageResource(R.drawable.goup_selected);
        		}else {
        			viewHolder.cStatus.setImageResource(R.drawable.goug_unselected);
        		}
        		
        		// The listener is reattached on every bind, so a recycled row always toggles the
        		// user currently shown in it.
        		convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(user != null) {
							if(user.isIn()) {
								user.setIn(false);
							}else {
								user.setIn(true);
							}
							if(dbHelper != null)
							dbHelper.updateUser(user);
							// The `User` is changed in place inside `allList`, so redrawing picks
							// up the new flag and `getAllUsers` returns the toggled state.
							notifyDataSetChanged();
						}
					}
				});
        	}else {
        		// Here gender must equal "M" after trimming, not just contain it as in the
        		// fallback above. A null gender clears the status image.
        		if(user.getGender() != null) {
        			if(user.getGender().trim().equals("M")) {
        				viewHolder.cStatus.setImageResource(R.drawable.sex_boy_selcetd);
        			}else {
        				viewHolder.cStatus.setImageResource(R.drawable.sex_girl_selcetd);
        			}
        		}else {
        			viewHolder.cStatus.setImageDrawable(null);
        		}
        		convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no class id the tap does nothing.
						if(cid != null) {
							Intent intent = new Intent();
							intent.setClass(context, EditUserInfoActivity.class);
							intent.putExtra("cid", cid);
							// Name and icon fall back to "" when null, the number extra is left
							// out when null, and sex is passed as it is.
							intent.putExtra("uid", user.getUid());
							if(user.getName() != null)
								intent.putExtra("name", user.getName());
							else intent.putExtra("name", "");
							intent.putExtra("sex", user.getGender());
							if(user.getIdNumber() != null)
								intent.putExtra("number", user.getIdNumber());
							if(user.getIcon() != null) {
								intent.putExtra("icon", user.getIcon());
							}else {
								intent.putExtra("icon","");
							}
							// The context must be a `LookClassInfoActivity`, because it is cast to
							// one after starting the activity.
							context.startActivity(intent);
							((LookClassInfoActivity)context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						}
					}
				});
        	}
			}
		}
		return convertView;
	}
	
	/**
	 * Returns the live list, including any `isIn` changes made by taps.
	 */
	public List<User> getAllUsers() {
		return allList;
	}

	class ViewHolder {
		private CircleImageView icon = null;
		private TextView cName = null;
		private ImageView cStatus = null;
	}
}
