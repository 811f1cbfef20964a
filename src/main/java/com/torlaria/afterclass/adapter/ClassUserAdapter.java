/*
 * Lists the members of a class one page at a time, with a class header row on the first page and
 * an invite footer row on the last. getCount adds one row for the header when item is 1 and one
 * for the footer when item equals allItem - 1; getView maps the remaining rows onto allList.
 * Avatars load through the universal image loader with the options built in the constructor. A
 * failed load falls back to a school icon for the header or a gender icon for a user. The footer
 * opens the invite screen with the class's details when an invite code is set.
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
import com.torlaria.afterclass.activity.adminschool.ClassInfoAcitivty;
import com.torlaria.afterclass.activity.adminschool.InviteStudentActivity;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.model.User;
import com.torlaria.afterclass.model.UserClass;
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

public class ClassUserAdapter extends BaseAdapter {
    private Context context = null;
    private List<User> allList = null;
    private UserClass userclass = null;
    /**
     * Shared by every load: empty URIs and load errors show the launcher icon unless a listener
     * replaces it. Images are cached in memory and on disc, and a reused view is cleared before
     * loading so it never briefly shows the previous row's avatar.
     */
    private DisplayImageOptions options;
    /**
     * item and allItem only feed the row count and the header and footer tests: item 1 means a
     * header row, and item == allItem - 1 means a footer row.
     */
    private int item = 1;
    private int allItem = 2;

    /**
     * Fades each image URI in the first time this listener instance sees it and shows later loads
     * of the same URI without animation; the synchronized list holds the URIs already shown.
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

    public ClassUserAdapter(Context context, List<User> allList, UserClass class1, int item, int allitem) {
        this.context = context;
        this.allList = allList;
        this.userclass = class1;
        this.item = item;
        this.allItem = allitem;
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.ic_launcher) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                // 设置图片以如何的编码方式显示
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
                .build();//构建完成
    }

    /**
     * All four inputs are replaced together because getCount and getView read them as a set.
     */
    public void changeData(List<User> allList, UserClass class1, int item, int allitem) {
        this.allList = allList;
        this.item = item;
        this.allItem = allitem;
        this.userclass = class1;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example with 5 users: item 1, allItem 2 gives 7 rows (header, users, footer); item 1,
        // allItem 3 gives 6; item 2, allItem 3 gives 6; item 2, allItem 5 gives 5. An item below 1
        // matches no branch and gives 0 rows. With a null list the header and footer rows still
        // count, giving 1 or 2.
        int count = 0;
        if ((item == 1 && item != allItem - 1) || (item > 1 && item == allItem - 1)) {
            count = allList == null ? 1 : allList.size() + 1;
        } else if (item > 1 && item != allItem - 1) {
            count = allList == null ? 0 : allList.size();
        } else if (item == 1 && item == allItem - 1) {
            count = allList == null ? 2 : allList.size() + 2;
        }
        return count;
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

        // The footer is the last row on the last page and needs a class to act on; its click
        // listener reads userclass at tap time, so a changeData call before the tap changes the
        // invite target.
        if (item == allItem - 1 && position == getCount() - 1 && userclass != null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_group_item_footer, null);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // A null or blank invite code makes the tap do nothing. Otherwise the trimmed
                    // code goes out as "invitecode" and the untrimmed one as "code", and a null
                    // icon is sent as an empty string.
                    if (userclass.getInviteCode() != null && !userclass.getInviteCode().trim().isEmpty()) {
                        Intent intent = new Intent();
                        intent.setClass(context, InviteStudentActivity.class);
                        intent.putExtra("invitecode", userclass.getInviteCode().trim());
                        intent.putExtra("cid", userclass.getCid());
                        intent.putExtra("cname", userclass.getCname());
                        if (userclass.getIcon() != null) {
                            intent.putExtra("icon", userclass.getIcon());
                        } else {
                            intent.putExtra("icon", "");
                        }
                        if (userclass.getInviteCode() != null) {
                            intent.putExtra("code", userclass.getInviteCode());
                        } else {
                            intent.putExtra("code", "");
                        }

                        // The screen is started, then the slide transition is set by casting
                        // context to ClassInfoAcitivty, so this adapter must be created with that
                        // activity.
                        context.startActivity(intent);
                        ((ClassInfoAcitivty) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }
            });

        } else {
            final ViewHolder viewHolder;
            // Footer views carry no tag, so they are inflated anew rather than reused here.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_class_user_item, null);
                viewHolder.cName = (TextView) convertView.findViewById(R.id.fragment_class_user_cname);
                viewHolder.cScore = (TextView) convertView.findViewById(R.id.fragment_class_user_score);
                viewHolder.icon = (CircleImageView) convertView.findViewById(R.id.fragment_class_user_icon);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();
            // allList must be non-null even for the header row.
            if (allList != null && getCount() > position) {
                // The header binds only when a class is set; a null class name leaves whatever
                // text the reused row already held.
                if (item == 1 && position == 0 && userclass != null) {
                    if (userclass.getCname() != null) {
                        viewHolder.cName.setText(userclass.getCname());
                    }
                    if (userclass.getIcon() != null && !userclass.getIcon().trim().isEmpty()) {
                        // Icon paths are relative: the trimmed path is appended to
                        // ConfigInfo.RESOURCE_BASE_URL, and a failed load shows the school icon
                        // instead of the launcher icon from options.
                        String url1 = ConfigInfo.RESOURCE_BASE_URL + userclass.getIcon().trim();
                        ImageLoader.getInstance().displayImage(url1.trim(), viewHolder.icon, options, new ImageLoadingListener() {
                            // This listener and its list are created on every bind, so the list
                            // starts empty and every completed load fades in.
                            final List<String> displayedImages = Collections
                                    .synchronizedList(new LinkedList<String>());

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                ImageView imageView = (ImageView) view;

                                imageView.setImageResource(R.drawable.school_icon);
                            }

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

                            @Override
                            public void onLoadingCancelled(String imageUri,
                                                           View view) {

                            }
                        });
                    } else {
                        viewHolder.icon.setImageResource(R.drawable.school_icon);
                    }
                } else {
                    // the first row shows the class itself when item == 1
                    int pos = position;
                    if (item == 1) {
                        // Example: on page 1 with 3 users, rows 1 to 3 map to users 0 to 2; on
                        // other pages the row index is the user index.
                        pos = position - 1;
                    }

                    User user = allList.get(pos);
                    // A null user leaves the reused row's previous contents in place.
                    if (user != null) {
                        if (user.getName() != null) {
                            viewHolder.cName.setText(user.getName().trim());
                        }
                        if (user.getIcon() != null && !user.getIcon().trim().isEmpty()) {
                            // Same relative URL rule as the header, with the gender fallback below
                            // on failure.
                            String url1 = ConfigInfo.RESOURCE_BASE_URL + user.getIcon().trim();
                            ImageLoader.getInstance().displayImage(url1.trim(), viewHolder.icon, options, new ImageLoadingListener() {
                                // Created per bind like the header's list, so it never suppresses
                                // the fade.
                                final List<String> displayedImages = Collections
                                        .synchronizedList(new LinkedList<String>());

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                    ImageView imageView = (ImageView) view;

                                    // A gender containing "M" picks the boy icon, and anything
                                    // else, null included, picks the girl icon, here and in the
                                    // no-icon branch.
                                    if (user.getGender() != null && user.getGender().contains("M")) {
                                        imageView.setImageResource(R.drawable.boyicon);
                                    } else {
                                        imageView.setImageResource(R.drawable.girlicon);
                                    }
                                }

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

                                @Override
                                public void onLoadingCancelled(String imageUri,
                                                               View view) {
                                }
                            });
                        } else {
                            // Cancelling first keeps an earlier load started for this recycled
                            // view from finishing later and replacing the gender icon with another
                            // user's avatar.
                            ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
                            if (user.getGender() != null && user.getGender().contains("M")) {
                                viewHolder.icon.setImageResource(R.drawable.boyicon);
                            } else {
                                viewHolder.icon.setImageResource(R.drawable.girlicon);
                            }
                        }
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Views of one header or user row, stored as the row's tag so a reused row skips findViewById;
     * the footer row never carries one.
     */
    class ViewHolder {
        private CircleImageView icon = null;
        private TextView cName = null;
        private TextView cScore = null;
    }
}
