/*
 * Shows answer photos by file name, one row per name, each with a marker that is visible when the
 * photo counts as corrected. getView strips the extension and looks the base name plus ".txt" up
 * in the answer's correction lists. It builds the path under the teacher or student picture
 * folder, depending on MyApplication.isTeacher. A photo found on disk is decoded locally;
 * otherwise it is requested over the network by name. Tapping a photo hands its name and the
 * current answer to the listener.
 */
package com.torlaria.afterclass.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.inter.ListOnClickListener;
import com.torlaria.afterclass.model.MobileKehouAnswer;
import com.torlaria.afterclass.util.BitmapUtil;

import java.io.File;
import java.util.List;

public class CameraAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * File names shown in order; each must contain a dot, since getView cuts at the last one and a
	 * name without it makes substring throw.
	 */
	private List<String> picListStr = null;
	private ListOnClickListener listener = null;
	/**
	 * Answer whose correction lists decide which rows get the marker; null hides every marker.
	 */
	private MobileKehouAnswer answer = null;

	@SuppressLint("UseSparseArrays")
	public CameraAdapter(Context context, List<String> numList, ListOnClickListener listener, MobileKehouAnswer answer) {
		this.context = context;
		this.picListStr = numList;
		this.listener = listener;
		this.answer = answer;
	}

	/**
	 * Both fields change before the invalidate call, so rebuilt rows never pair the new names with
	 * the old answer.
	 */
	public void changeData(List<String> numList, MobileKehouAnswer answer) {
		this.picListStr = numList;
		this.answer = answer;
		this.notifyDataSetInvalidated();
	}

	public void change() {
		this.notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return picListStr == null ? 0 : picListStr.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_camera_list_item, null);
			viewHolder.selectedImgType = (ImageView) convertView.findViewById(R.id.afterhomework_camera_list_item_type);
			viewHolder.selectedImg = (ImageView) convertView.findViewById(R.id.afterhomework_camera_list_item);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();
		if (picListStr != null && picListStr.size() > position) {
			String pic = picListStr.get(position);
			// Base name used for the lookup, e.g. "p1.jpg" becomes "p1", which is searched for as
			// "p1.txt".
			String pic1 = pic.substring(0, pic.lastIndexOf("."));
			String path = null;
			boolean isCorrentPic = false;
			// A teacher sees the marker when the name is in either the corrected or the uploaded
			// list. The uploaded list is checked only on a miss in the corrected list, or when the
			// corrected list is null or empty.
			if (MyApplication.isTeacher) {
				if (answer != null && answer.getCorrect() != null) {
					if (answer.getCorrect().getCorrectPhotos() != null && answer.getCorrect().getCorrectPhotos().size() > 0) {
						if (answer.getCorrect().getCorrectPhotos().contains((pic1 + ".txt").trim())) {
							isCorrentPic = true;
						} else {
							if (answer.getCorrect().getUploadPhotos() != null && answer.getCorrect().getUploadPhotos().size() > 0) {
								if (answer.getCorrect().getUploadPhotos().contains((pic1 + ".txt").trim())) {
									isCorrentPic = true;
								}
							}
						}

					} else {
						if (answer.getCorrect().getUploadPhotos() != null && answer.getCorrect().getUploadPhotos().size() > 0) {
							if (answer.getCorrect().getUploadPhotos().contains((pic1 + ".txt").trim())) {
								isCorrentPic = true;
							}
						}
					}
				}
				path = GlobalPar.getTeacherPic() + pic;
			} else {
				// A student sees the marker only for names in the corrected list.
				if (answer != null && answer.getCorrect() != null && answer.getCorrect().getCorrectPhotos() != null && answer.getCorrect().getCorrectPhotos().size() > 0) {
					if (answer.getCorrect().getCorrectPhotos().contains((pic1 + ".txt").trim())) {
						isCorrentPic = true;
					}
				}
				path = GlobalPar.getStudentPic() + pic;
			}
			// A local file is decoded with factor 4; anything else is fetched over the network by
			// its name. If decoding returns null, the recycled view's image is cleared.
			File image = new File(path);
			if (image.exists()) {
				Bitmap bp = BitmapUtil.getSDCardBitmap(path, 4);
				if (bp != null) {
					viewHolder.selectedImg.setImageBitmap(bp);
				} else {
					viewHolder.selectedImg.setImageDrawable(null);
				}
			} else {
				BitmapUtil.readAnswerBitmapFromNetwork(context, picListStr.get(position), viewHolder.selectedImg);
			}
			if (isCorrentPic) {
				viewHolder.selectedImgType.setVisibility(View.VISIBLE);
			} else {
				viewHolder.selectedImgType.setVisibility(View.GONE);
			}

			// A new listener is set on each bind, so a recycled view reports its current position
			// rather than the one it was created for.
			viewHolder.selectedImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (listener != null) {
						listener.listOnClicPic(R.id.afterhomework_camera_list_item, picListStr.get(position), answer);
					}
				}
			});
		}

		return convertView;
	}

	/**
	 * Holds the photo view and its correction marker, kept in the row's tag so reused rows skip
	 * the view lookups.
	 */
	class ViewHolder {
		private ImageView selectedImg = null;
		private ImageView selectedImgType = null;
	}
}
