/*
 * Binds a list of strings to rows of one shared layout and reads each string according to the mode
 * in index: as plain message text, or as JSON decoded into a user, a teaching team or a class on
 * every getView call. changeData swaps the mode and the list together and asks the list to rebind.
 * Rows that load images cast the context to SchoolActivity to get its display options, so those
 * modes need that activity as the context. Remote images go through the shared ImageLoader with
 * one listener that fades in each URL the first time it loads. Team and class rows share one
 * lazily created drawable placed beside the member count.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.adminschool.SchoolActivity;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.fragment.SchoolInstanceFragment;
import com.torlaria.afterclass.model.MobileTeachTeam;
import com.torlaria.afterclass.model.User;
import com.torlaria.afterclass.model.UserClass;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Each row is a JSON string parsed in getView into the model chosen by index: 1 User, 2
 * MobileTeachTeam, 3 UserClass; with index 0 each row is the text of one school message.
 */
public class SchoolTeacherAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * One listener instance serves every row, so its record of already shown URLs lasts for the
	 * whole life of the adapter.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private List<String> oList = null;
	private int index;//0:普通学校信息，1：老师，2：班级组，3：学生班级

	/**
	 * Member-count icon for team and class rows, created once with bounds set to its minimum size,
	 * because setCompoundDrawables only draws drawables whose bounds are already set.
	 */
	private Drawable drawableleft = null;

	/**
	 * The fragment is kept for the teacher-row click, which opens its subject dialog. Only mode 2
	 * preloads the drawable here; getView creates it for mode 3 when it is still null.
	 */
	public SchoolTeacherAdapter(SchoolInstanceFragment fragment,int index,Context context, List<String> list) {
		this.context = context;
		this.index = index;
		this.oList = list;
		this.fragment = fragment;
		if (index == 2 && null == drawableleft) {
			drawableleft = context.getResources().getDrawable(R.drawable.school_student); 
			drawableleft.setBounds(0, 0, drawableleft.getMinimumWidth(), drawableleft.getMinimumHeight());
		}
	}

	/**
	 * Mode and list are replaced before the rebind request. The drawable is loaded here for mode
	 * 2, and getView also creates it if it is still missing.
	 */
	public void changeData(int index, List<String> list) {
		this.index = index;
		this.oList = list;
		notifyDataSetChanged();
		if (index == 2 && null == drawableleft) {
			drawableleft = context.getResources().getDrawable(R.drawable.school_student); 
			drawableleft.setBounds(0, 0, drawableleft.getMinimumWidth(), drawableleft.getMinimumHeight());
		}
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list.
		return null != oList ? oList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return oList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the string's hash, so two identical JSON rows get the same id.
		return oList.get(position).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Views are recycled through the ViewHolder kept in the tag. Each branch sets the
		// visibility of info itself, because a recycled row may come from a different mode.
		ViewHolder viewHolder = null;
		if(null == convertView){
			viewHolder = new ViewHolder();
			convertView=	LayoutInflater.from(context).inflate(R.layout.activity_school_item, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.activity_school_user_name);
			viewHolder.info = (TextView) convertView.findViewById(R.id.activity_school_user_info);
			viewHolder.icon = (CircleImageView) convertView.findViewById(R.id.activity_school_user_icon);
			viewHolder.subject = (TextView) convertView.findViewById(R.id.activity_school_user_subject);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}

		// A position past the end of the current list leaves the recycled view as it was.
		if(null != oList && oList.size() > position){		
			if(index == 0){//播报：每项为一条消息的文字
				viewHolder.name.setText(oList.get(position));
				viewHolder.info.setVisibility(View.GONE);
			}else if(index == 1){//老师	
				// The JSON is parsed on every bind. A null result skips the name, subject and icon
				// updates below.
				final User user = JsonUtils.createJsonBean(oList.get(position), User.class);
				// The color is reset to gray on every bind, because the branch for the logged-in
				// user turns it green and the view may be reused.
				viewHolder.subject.setTextColor(context.getResources().getColor(R.color.gray7));
				viewHolder.info.setVisibility(View.GONE);
				if(null != user){
					if(null != user.getName())
						viewHolder.name.setText(user.getName());
					if(null != user.getSubjectName()){
						viewHolder.subject.setText(user.getSubjectName());
					}else if(user.getUid() != null && user.getUid().trim().equals(MyApplication.getInstance().getUserData().getUser().getUid().trim())){
						viewHolder.subject.setText("设置学科");
						viewHolder.subject.setTextColor(context.getResources().getColor(R.color.green3));
					}else{
						viewHolder.subject.setText("");
					}

					if(null != user.getIcon() && !user.getIcon().trim().isEmpty()){
						String strUrl = ConfigInfo.RESOURCE_BASE_URL+user.getIcon().trim();
						ImageLoader.getInstance().displayImage(strUrl, viewHolder.icon, ((SchoolActivity)context).getOptions(), animateFirstListener);
					}else{
						// Cancelling any pending load for this reused ImageView keeps an earlier
						// row's image from replacing the placeholder.
						ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
						// The placeholder avatar depends on the viewer's role and the row's
						// gender. Any gender other than "M", including null, gets the second
						// image.
						if(MyApplication.isTeacher){
							if("M".equals(user.getGender()))
								viewHolder.icon.setImageResource(R.drawable.manicon);
							else
								viewHolder.icon.setImageResource(R.drawable.womanicon);
						}else{						
							if("M".equals(user.getGender()))
								viewHolder.icon.setImageResource(R.drawable.boyicon);
							else
								viewHolder.icon.setImageResource(R.drawable.girlicon);
						}
					}
				}
				//只有当前登录用户可以设置自己的学科
				convertView.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						// Mode and uid are checked again when the row is clicked, because
						// changeData may have changed index since the row was bound. The clicked
						// position is passed to the fragment's subject dialog.
						if(index == 1 && user.getUid() != null && user.getUid().trim().equals(MyApplication.getInstance().getUserData().getUser().getUid().trim())){
							fragment.selectSubjectDialog(position);
						}
					}
				});
			}else if(index == 2){//班级组
				viewHolder.info.setVisibility(View.GONE);
				MobileTeachTeam team = JsonUtils.createJsonBean(oList.get(position), MobileTeachTeam.class);
				if(null != team){
					if(null != team.getTeamName())
						viewHolder.name.setText(team.getTeamName().trim());

					// The number is turned into text by concatenation, and the shared drawable is
					// shown to its left.
					viewHolder.subject.setText(team.getUserNumber()+"");

					if(null == drawableleft ){
						drawableleft = context.getResources().getDrawable(R.drawable.school_student); 
						drawableleft.setBounds(0, 0, drawableleft.getMinimumWidth(), drawableleft.getMinimumHeight());
					}
					viewHolder.subject.setCompoundDrawables(drawableleft, null, null, null);

					// A non-blank logo is loaded from the resource base URL plus the trimmed path.
					// Otherwise the subject decides the icon.
					if(null != team.getLogo() && !team.getLogo().trim().isEmpty()){
						String strUrl = ConfigInfo.RESOURCE_BASE_URL+team.getLogo().trim();
						ImageLoader.getInstance().displayImage(strUrl, viewHolder.icon,((SchoolActivity)context).getOptions(), animateFirstListener);
					}else{
						if(null != team.getSubject()){
							// The trimmed subject name is compared with fixed subject strings in
							// turn. An unmatched or null subject sets no image in this branch.
							if(team.getSubject().trim().equals("语文"))
								viewHolder.icon.setImageResource(R.drawable.subject_chinese);
							else if(team.getSubject().trim().equals("数学"))
								viewHolder.icon.setImageResource(R.drawable.subject_math);
							else if(team.getSubject().trim().equals("英语"))
								viewHolder.icon.setImageResource(R.drawable.subject_english);
							else if(team.getSubject().trim().equals("地理"))
								viewHolder.icon.setImageResource(R.drawable.subject_geography);
							else if(team.getSubject().trim().equals("化学"))
								viewHolder.icon.setImageResource(R.drawable.subject_chemistry);
							else if(team.getSubject().trim().equals("生物"))
								viewHolder.icon.setImageResource(R.drawable.subject_biology);
							else if(team.getSubject().trim().equals("政治"))
								viewHolder.icon.setImageResource(R.drawable.subject_politics);
							else if(team.getSubject().trim().equals("物理"))
								viewHolder.icon.setImageResource(R.drawable.subject_physics);
							else if(team.getSubject().trim().equals("历史"))
								viewHolder.icon.setImageResource(R.drawable.subject_history);
						}
					}
				}
			}else if(index == 3){//学生班级
				UserClass userclass = JsonUtils.createJsonBean(oList.get(position), UserClass.class);
				if(null != userclass){
					if(null != userclass.getCname())
						viewHolder.name.setText(userclass.getCname().trim());

					viewHolder.info.setVisibility(View.VISIBLE);
					// The info line joins the grade text from GlobalPar with the creator's trimmed
					// name and a fixed suffix. A null or empty creator name clears the line.
					if(null != userclass.getCreateUname() && !userclass.getCreateUname().isEmpty())
						viewHolder.info.setText(GlobalPar.getUserGrade(userclass.getGrade())+" "+userclass.getCreateUname().trim()+"老师");
					else
						viewHolder.info.setText("");

					viewHolder.subject.setText(userclass.getUserNum()+"");

					if(null == drawableleft){
						drawableleft = context.getResources().getDrawable(R.drawable.school_student); 
						drawableleft.setBounds(0, 0, drawableleft.getMinimumWidth(), drawableleft.getMinimumHeight());
					}
					viewHolder.subject.setCompoundDrawables(drawableleft, null, null, null);

					if(null != userclass.getIcon() && !userclass.getIcon().trim().isEmpty()){
						String strUrl = ConfigInfo.RESOURCE_BASE_URL+userclass.getIcon().trim();
						ImageLoader.getInstance().displayImage(strUrl, viewHolder.icon, ((SchoolActivity)context).getOptions(), animateFirstListener);
					}else{
						// A null URI still goes through ImageLoader, so the display options decide
						// the image for an empty URI and any earlier task for this view is
						// replaced.
						ImageLoader.getInstance().displayImage(null, viewHolder.icon, ((SchoolActivity)context).getOptions(), animateFirstListener);
					}
				}
			}
		}
		return convertView;
	}

	private SchoolInstanceFragment fragment;
	/**
	 * Holds the four child views, looked up once for each inflated row.
	 */
	class ViewHolder {
		private TextView name;
		private TextView info;
		private CircleImageView icon;
		private TextView subject;
	}

	/**
	 * Fades in an image only on the first completed load of each URI; later binds of the same URI
	 * show it at once.
	 */
	class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Entries are only ever added, so contains scans every distinct URI seen so far.
		 */
		final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade lasts 300 ms.
					FadeInBitmapDisplayer.animate(imageView, 300);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Returns the list field itself, so changes made through it show up in the rows after the next
	 * rebind.
	 */
	public List<String> getDataList(){
		return oList;
	}	
}
