/*
 * Builds the thickness page: a vertical layout inflated from a resource, with one slider and five
 * preset buttons. Slider changes are forwarded as floats to the single registered Listener.
 * Presets and setThickness only move the slider, so their value reaches the listener only if the
 * slider then reports it through onValueChanged.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiPlainSlider;

public class LaserPointerThickness extends LinearLayout implements UiPlainSlider.IOnValueChanged, View.OnClickListener {
	public interface Listener
	{
		public void thicknessChanged(float thickness);
	}
	
	private Listener listener;

	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * Every constructor runs init, so inflation and wiring happen however the view is created.
	 */
	public LaserPointerThickness(Context context) {
		super(context);
		init(context);
	}

	public LaserPointerThickness(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public LaserPointerThickness(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);

		// プレビューサンプルのレイアウト
		inflate(context, R.layout.control_laserpointer_thickness, this);
		
        // テキストサイズスライダー
        {
            UiPlainSlider slider = (UiPlainSlider)findViewById(R.id.textSize);
            // Five ticks ordered by their first argument from 0 to 1000, with second arguments
            // rising from 1 to 100.
            UiPlainSlider.TickInfo[] tickList = {
            		new UiPlainSlider.TickInfo(0, 1),
            		new UiPlainSlider.TickInfo(250, 10),
            		new UiPlainSlider.TickInfo(500, 20),
            		new UiPlainSlider.TickInfo(750, 50),
            		new UiPlainSlider.TickInfo(1000, 100),
            };
            slider.setTickList(tickList);
            slider.setValueChangedListener(this);
        }
        
        // プリセットサイズボタン群
        {
            // All five presets share this instance as click listener; onClick tells them apart by
            // view id.
            int[] ids = {R.id.preSize1, R.id.preSize2, R.id.preSize3, R.id.preSize4, R.id.preSize5, };
            for (int i = 0; i < ids.length; i++) {
                UiButton btnPresetSize = (UiButton)findViewById(ids[i]);
                btnPresetSize.setOnClickListener(this);
            }
        }
        
	}

    @Override
    public void onValueChanged(int sliderId, int value, boolean isDragging)
    {
		// The slider id and drag state are ignored, so values reported while dragging reach the
		// listener too; the int widens to float.
		thicknessChanged(value);
    }
    
    @Override
    public void onClick(View v)
    {
    	
        switch(v.getId())
        {
        // Each preset id maps to a fixed size, for example preSize4 gives 10; ids outside the five
        // do nothing.
        case R.id.preSize1: presetSizeClicked(3);  break;
        case R.id.preSize2: presetSizeClicked(5);    break;
        case R.id.preSize3: presetSizeClicked(7);    break;
        case R.id.preSize4: presetSizeClicked(10);    break;
        case R.id.preSize5: presetSizeClicked(20);    break;
        }
    }

	public void setThickness(float thickness) {
		UiPlainSlider slider = (UiPlainSlider)findViewById(R.id.textSize);
		// The slider takes whole numbers, so the value is rounded: 7.5f becomes 8 and 7.4f becomes
		// 7.
		slider.setCurrentValue(Math.round(thickness));
	}
	private void thicknessChanged(float thickness) {
		// Before setListener is called, changes are simply dropped.
		if (listener != null ) {
			listener.thicknessChanged(thickness);
		}
	}
	
	private void presetSizeClicked(int size) {
		setThickness(size);
	}
}
