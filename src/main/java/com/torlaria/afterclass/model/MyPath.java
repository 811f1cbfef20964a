/*
 * Lets an android.graphics.Path survive Java serialization. Each overridden drawing call appends
 * an opcode and its coordinates to actions before delegating, and readObject replays that list
 * through the superclass to rebuild the shape. Because Path is not Serializable, deserialization
 * first runs its no-arg constructor, so the replay starts from an empty path. Only moveTo, lineTo,
 * quadTo and close are recorded; density and width travel with the path as plain fields.
 */
package com.torlaria.afterclass.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import android.graphics.Path;

/**
 * 可序列化的路径：Path 本身不能序列化，所以记录每一步绘制操作，反序列化后重新绘制
 */
public class MyPath extends Path implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The opcodes are stored as the first float of each action, and their small values convert
	 * exactly between int and float.
	 */
	private static final int MOVE = 0, LINE = 1, QUAD = 2, CLOSE = 3;
	private float density;
	private int width;//绘制时的屏幕宽度
	// 每项为 {操作, 坐标...}
	private ArrayList<float[]> actions = new ArrayList<float[]>();

	public MyPath() {
		super();
	}

	@Override
	public void moveTo(float x, float y) {
		actions.add(new float[] { MOVE, x, y });
		super.moveTo(x, y);
	}
	@Override
	public void lineTo(float x, float y) {
		actions.add(new float[] { LINE, x, y });
		super.lineTo(x, y);
	}
	@Override
	public void quadTo(float x1, float y1, float x2, float y2) {
		actions.add(new float[] { QUAD, x1, y1, x2, y2 });
		super.quadTo(x1, y1, x2, y2);
	}
	@Override
	public void close() {
		actions.add(new float[] { CLOSE });
		super.close();
	}

	// 读入后按记录重建路径
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// This guard handles a stream that carries a null list, so the replay loop always has a
		// list to iterate.
		if (actions == null) {
			actions = new ArrayList<float[]>();
		}
		for (float[] a : actions) {
			if (a[0] == MOVE) {
				// The replay calls super so that it does not append to actions again; calling the
				// overridden methods here would record each step a second time.
				super.moveTo(a[1], a[2]);
			} else if (a[0] == LINE) {
				super.lineTo(a[1], a[2]);
			} else if (a[0] == QUAD) {
				super.quadTo(a[1], a[2], a[3], a[4]);
			} else {
				super.close();
			}
		}
	}

	public float getDensity() {
		return density;
	}
	public void setDensity(float density) {
		this.density = density;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
}
