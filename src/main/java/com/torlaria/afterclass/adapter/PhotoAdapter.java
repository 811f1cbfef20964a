/*
 * Backs a photo grid of image file paths followed by one extra footer cell holding an add button.
 * Photo cells decode their file through BitmapUtil and, when tapped, ask the hosting
 * PhotoPracticeActivity to show a popup for that position; the footer asks it to capture a
 * picture. The context must be that activity, or the casts fail at click time.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.practice.PhotoPracticeActivity;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.util.BitmapUtil;

import java.util.List;

public class PhotoAdapter extends BaseAdapter{

	private Context context = null;
	private List<String> picListStr = null;
	private int type = 1;
	
	public PhotoAdapter(Context context,List<String> picListStr,int type){
		this.context = context;
		this.type = type;
		this.picListStr = picListStr;
	}
	
	public void changeData(List<String> picListStr){
		this.picListStr = picListStr;
		this.notifyDataSetInvalidated();
	}
	
	public void change(){
		this.notifyDataSetInvalidated();
	}
	@Override
	public int getCount() {
		// One more than the number of paths, for the footer; a null list still yields the footer
		// alone.
		return picListStr==null?1:picListStr.size()+1;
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
		// The footer is inflated fresh on every call and carries no ViewHolder tag. With 2 paths
		// the count is 3: positions 0 and 1 are photos, and the footer at 2 is hidden.
		if(position==getCount()-1){
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_photo_practice_additem, null);
			ImageView footerView = (ImageView)convertView.findViewById(R.id.photo_practice_footer_img);
			if(picListStr==null ||(picListStr!=null && picListStr.size()<2)){
				footerView.setVisibility(View.VISIBLE);
			}else{
				footerView.setVisibility(View.GONE);
			}
			footerView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Adding is allowed while there are fewer than two paths or no list at all; at
					// two or more a toast reports the limit.
					if(picListStr!=null && picListStr.size()<2){
						((PhotoPracticeActivity)context).cropperPicture(type);
					}else if(picListStr!=null && picListStr.size()>=2){
						MyToastInfo.ShowToast(context, "已经有2张照片，不能再添加了");
					}
					else if(picListStr==null){
						((PhotoPracticeActivity)context).cropperPicture(type);
					}
				}
			});
		}else{
			ViewHolder viewHolder = null;
			// A recycled view may be an old footer without a ViewHolder tag, so it is replaced by
			// a freshly inflated photo cell.
			if(convertView == null || !(convertView.getTag() instanceof ViewHolder)){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.activity_photo_practice_item, null);
				viewHolder.photoImg = (ImageView)convertView.findViewById(R.id.photo_practice_item_img);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			try {
				// If decoding runs out of memory, a toast is shown and the cell keeps whatever
				// image and click listener it already had.
				Bitmap bp = BitmapUtil.getSDCardBitmap2(picListStr.get(position), 1);
				viewHolder.photoImg.setImageBitmap(bp);
				viewHolder.photoImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((PhotoPracticeActivity)context).showPopWindow(PhotoAdapter.this,position);
					}
				});
			} catch (OutOfMemoryError e) {
				MyToastInfo.ShowToast(context, "资源加载失败");
			}
		}
		
		return convertView;
	}

	public List<String> getPicListStr() {
		return picListStr;
	}

	class ViewHolder{
		private ImageView photoImg;
	}
}
