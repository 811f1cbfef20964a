/*
 * A Parcelable holder for a named question set: kid, a qIds string, a float difficulty, a count
 * and a String-to-String map aIds. writeToParcel and the Parcel constructor must use the same
 * field order (name, difficulty, map, qIds, number, kid), or values land in the wrong fields.
 * CREATOR routes Android's unmarshalling to that constructor.
 */
package com.torlaria.afterclass.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;

public class NewKQuestions implements Parcelable{
	private String name;
	private int kid;
	private String qIds;
	private float difficultyLevel;
	private int number;
	/**
	 * Starts empty, so getaIds is non-null after the no-arg constructor. The Parcel constructor
	 * replaces it with the map read from the parcel.
	 */
	private HashMap<String,String> aIds = new HashMap<String,String>();
	
	public NewKQuestions(){
		
	}
	
	/**
	 * The reads must mirror writeToParcel exactly. For example, moving readInt for kid before
	 * number would swap the two values.
	 */
	public NewKQuestions(Parcel s){
		name = s.readString();
		difficultyLevel = s.readFloat();
		aIds = s.readHashMap(HashMap.class.getClassLoader());
		qIds = s.readString();
		number = s.readInt();
		kid = s.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeFloat(difficultyLevel);
		dest.writeMap(aIds);
		dest.writeString(qIds);
		dest.writeInt(number);
		dest.writeInt(kid);
	}

	public static final Parcelable.Creator<NewKQuestions> CREATOR = new Parcelable.Creator<NewKQuestions>() {  

		@Override
		public NewKQuestions createFromParcel(Parcel source) {
			Log.d("KQuestions", "createFromParcel");  
			return new NewKQuestions(source);

		}

		@Override
		public NewKQuestions[] newArray(int size) {  
			// Parcel uses this for typed arrays; every element starts as null.
			return new NewKQuestions[size];
		}
	};  
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getDifficultyLevel() {
		return difficultyLevel;
	}
	public void setDifficultyLevel(float difficultyLevel) {
		this.difficultyLevel = difficultyLevel;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}

	public HashMap<String, String> getaIds() {
		return aIds;
	}

	public void setaIds(HashMap<String, String> aIds) {
		this.aIds = aIds;
	}

	public int getKid() {
		return kid;
	}

	public void setKid(int kid) {
		this.kid = kid;
	}

	public String getqIds() {
		return qIds;
	}

	public void setqIds(String qIds) {
		this.qIds = qIds;
	}
	
}
