/*
 * Shows students as grid cells that display each name, with a background and trailing icon chosen
 * from the student's status. Status 0 gets the plain border and no icon. Status 1 gets the
 * right-marked border with the right-status icon, and status 2 gets the error border with the
 * wrong-status icon, both drawn on the right. Any other status leaves the cell's look as it was
 * last bound.
 */
package com.torlaria.afterclass.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.Student;

import java.util.List;

public class TStudentIndexAdapter extends BaseAdapter {

    private Context context = null;
    private List<Student> students = null;

    @SuppressLint("UseSparseArrays")
    public TStudentIndexAdapter(Context context, List<Student> students) {
        this.context = context;
        this.students = students;
    }

    /**
     * Replaces the list and invalidates the attached view. The caller's list reference is kept as
     * given.
     */
    public void changeData(List<Student> list) {
        this.students = list;
        this.notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return students == null ? 0 : students.size();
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
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_student_grid_item, null);
            viewHolder.studnetText = (TextView) convertView.findViewById(R.id.t_list_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A position past the end of a shrunken list, or a null student, returns the recycled cell
        // unchanged.
        if (students != null && students.size() > position) {
            Student student = students.get(position);
            if (student != null) {
                // A null name leaves a reused cell showing the previous student's name.
                if (student.getName() != null) {
                    System.out.println("sfsf---。" + student.getName());
                    viewHolder.studnetText.setText(student.getName());
                }
                if (student.getStatus() == 0) {
                    viewHolder.studnetText.setBackgroundResource(R.drawable.setting_boder);
                    // Clearing the compound drawables matters because this cell may be reused from
                    // a status 1 or status 2 student whose icon would otherwise stay.
                    viewHolder.studnetText.setCompoundDrawables(null, null, null, null);
                } else if (student.getStatus() == 1) {
                    viewHolder.studnetText.setBackgroundResource(R.drawable.setting_boder_right);
                    Drawable img_status = context.getResources().getDrawable(R.drawable.right_status);
                    // setCompoundDrawables draws nothing for a drawable without bounds, so the
                    // bounds are set to the icon's minimum width and height.
                    img_status.setBounds(0, 0, img_status.getMinimumWidth(), img_status.getMinimumHeight());
                    viewHolder.studnetText.setCompoundDrawables(null, null, img_status, null);
                } else if (student.getStatus() == 2) {
                    viewHolder.studnetText.setBackgroundResource(R.drawable.setting_boder_error);
                    Drawable img_status = context.getResources().getDrawable(R.drawable.wrong_status);
                    img_status.setBounds(0, 0, img_status.getMinimumWidth(), img_status.getMinimumHeight());
                    viewHolder.studnetText.setCompoundDrawables(null, null, img_status, null);
                }
            }
        }
        return convertView;
    }

    class ViewHolder {
        private TextView studnetText;
    }
}
