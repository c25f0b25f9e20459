/*
 * Tracks a drag as an offset from a saved base point and, when enabled, can lock the motion to the
 * horizontal or vertical axis. begin records the touch start and the base translation and picks
 * the starting state, so it must come before move. Each move computes the total drag from the
 * start and passes it through the current state object. That object may return a replacement
 * state, and the resulting offset added to the base is published in x and y.
 */
package com.zenvitec.df.sprite;

import android.graphics.PointF;

class DirectionalLock{
	float x;
	float y;
	
	private boolean enabled;
	boolean isEnabled(){
		return this.enabled;
	}
	void setEnabled(boolean enabled){
		this.enabled = enabled;
	}
	
	private PointF begin = new PointF();
	private PointF base = new PointF();
	void begin(float x1, float y1, PointF aTranslate){
		begin.set(x1, y1);
		base.set(aTranslate);
		// Each gesture gets a fresh state, so an axis lock never carries over to the next drag.
		st = this.enabled ? new Undetermined(0, 0) : new St(0, 0);
	}
	
	static class St{
		float dx;
		float dy;
		
		St(float dx1, float dy1){
			dx = dx1;
			dy = dy1;
		}
		St process(float dx1, float dy1){
			dx = dx1;
			dy = dy1;
			return this;
		}
	};
	
	static class Horizontal extends St{
		Horizontal(float dx, float dy){
			super(dx, dy);
		}
		St process(float dx1, float dy1){
			this.dx = dx1;
			this.dy = 0f;
			return this;
		}
	}
	
	static class Vertical extends St{
		Vertical(float dx, float dy){
			super(dx, dy);
		}
		St process(float dx1, float dy1){
			this.dx = 0f;
			this.dy = dy1;
			return this;
		}
	}
	
	static class Undetermined extends St{
		Undetermined(float dx, float dy){
			super(dx, dy);
		}
		/**
		 * Within 100 units, a mostly horizontal drag (vertical under 0.3 of horizontal) has its Y
		 * zeroed but stays undetermined; past 100 it locks to Horizontal for the rest of the drag,
		 * and a diagonal past 100 becomes a free St. Example: dx 120 and dy 20 give 20/120 ≈ 0.17,
		 * which locks horizontal.
		 */
		St process(float dx1, float dy1){
			final float adx1 = Math.abs(dx1);
			final float ady1 = Math.abs(dy1);
			if(adx1 > 0 && ady1/adx1 < 0.3){
				if(adx1 > 100){
					return new Horizontal(dx1, 0f);
				}
				dy1 = 0f;
			}else if(ady1 > 0 && adx1/ady1 < 0.3){
				if(ady1 > 100){
					return new Vertical(0f, dy1);
				}
				dx1 = 0f;
			}else if(adx1 > 100 || ady1 > 100){
				return new St(dx1, dy1);
			}
			this.dx = dx1;
			this.dy = dy1;
			return this;
		}
	}
	
	private St st = new St(0, 0);
	
	void move(float x1, float y1){ // dx/dy は変化量の累積値
		final float dx1 = x1 - this.begin.x;
		final float dy1 = y1 - this.begin.y;
		this.st = this.st.process( dx1, dy1 );
		this.x = this.base.x + this.st.dx;
		this.y = this.base.y + this.st.dy;
	}
}
