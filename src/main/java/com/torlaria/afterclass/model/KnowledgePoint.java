/*
 * Represents a knowledge-point tree node that can be passed through a Parcel. writeToParcel writes
 * id, name, a 0/1 marker and then the children, and the Parcel constructor reads them back in the
 * same order. The marker keeps a null child list apart from an empty one across the parcel.
 */
package com.torlaria.afterclass.model;

import java.util.ArrayList;
import java.util.List;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 知识点，两级：childList 为下一级，叶子为 null。以 Parcelable 在 Intent 中传递
 */
public class KnowledgePoint implements Parcelable {
	private int id;
	private String name;
	private List<KnowledgePoint> childList;

	public KnowledgePoint() {
	}

	/**
	 * These reads must mirror writeToParcel exactly; reordering either side misaligns every field
	 * after the change.
	 */
	public KnowledgePoint(Parcel s) {
		id = s.readInt();
		name = s.readString();
		if (s.readInt() == 1) {
			childList = new ArrayList<KnowledgePoint>();
			// Each child is rebuilt through CREATOR, which calls this constructor again, so nested
			// children are read at any depth.
			s.readTypedList(childList, CREATOR);
		}
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(childList == null ? 0 : 1);
		if (childList != null) {
			dest.writeTypedList(childList);
		}
	}

	public static final Parcelable.Creator<KnowledgePoint> CREATOR = new Parcelable.Creator<KnowledgePoint>() {
		@Override
		public KnowledgePoint createFromParcel(Parcel source) {
			return new KnowledgePoint(source);
		}
		@Override
		public KnowledgePoint[] newArray(int size) {
			return new KnowledgePoint[size];
		}
	};

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<KnowledgePoint> getChildList() {
		return childList;
	}
	public void setChildList(List<KnowledgePoint> childList) {
		this.childList = childList;
	}
}
