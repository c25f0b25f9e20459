/*
 * Estimates pointer velocity over a drag. start records the first position and time. Each move
 * stores displacement divided by elapsed time in a fixed ring of samples. end adds a final sample
 * and averages the kept samples into value.
 */
package com.zenvitec.df.sprite;

import android.graphics.PointF;

class Velocity {
	private PointF prev = new PointF();
	private long prevTime;
	private PointF[] array;
	private int size;
	
	PointF value = new PointF();
	
	Velocity(int size) {
		array = new PointF[size];
	}
	
	private void add(float x, float y) {
		// Ring index: with length 3, the fourth sample overwrites slot 0.
		int index = size % array.length;
		PointF  pt = array[index];
		if (pt == null) {
			pt = new PointF(x, y);
			array[index] = pt;
		} else {
			pt.set(x, y);
		}
		size += 1;
	}
	
	void start(float x, float y, long time) {
		this.size = 0;
		this.prev.set(x, y);
		this.prevTime = time;
	}
	
	void move(float x, float y, long time) {
		
		long t = time - this.prevTime;
		// Equal timestamps would divide by zero, so this sample is dropped.
		if (t == 0) return;
		
		float vx = (x - this.prev.x)/t;
		float vy = (y - this.prev.y)/t;
		add(vx, vy);
		
		this.prev.set(x, y);
		this.prevTime = time;
	}
	
	void end(float x, float y, long time) {
		this.move(x,  y, time);
		
		this.value.set(0,0);
		int size = this.size;
		// Only the last array.length samples survive; for example, 5 samples in a 3-slot ring
		// average slots 0..2.
		if (size >= this.array.length) size = this.array.length;
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				PointF pt = this.array[i];
				this.value.x += pt.x;
				this.value.y += pt.y;
			}
			this.value.x /= size;
			this.value.y /= size;
		}
	}

	public long getLastTime() {
		return prevTime;
	}
	
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("{Velocity ");
		int size = this.size;
		if (size >= this.array.length) size = this.array.length;
		for (int i = 0; i < size; i++) {
			s.append("v"+i+"="+Geometry.toString(this.array[i]));
		}
		return s.append(" value="+Geometry.toString(this.value)).append("}").toString();
	}
}
