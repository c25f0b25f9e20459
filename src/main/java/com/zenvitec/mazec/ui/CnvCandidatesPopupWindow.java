/*
 * Shows the conversion candidates in a popup over a parent view and records which candidate the
 * user taps. The constructor inflates the layout and wires up touches: a touch on the root view
 * closes the popup, while the inner top layout consumes its own touches so that taps among the
 * candidates keep it open. popup() sizes that layout to the parent, lays out the CnvCandidatesView
 * at 90% of the parent width, and shows the window at the parent's screen origin. The candidates
 * view calls back onSelect, which stores the word for getSelectedWord and dismisses.
 */
package com.zenvitec.mazec.ui;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

public class CnvCandidatesPopupWindow extends PopupWindow implements CnvCandidatesView.OnSelectListener {

	/**
	 * Read once during class initialization from the MazecIms instance's resources, so that
	 * instance must already exist when this class is first used.
	 */
	private static int mScrollerEdgeColor = MazecIms.getInstance().getResources()
			.getColor(RHelper.getResource("color.color_cnv_candidates_fading_edge"));

	private ExtScrollView mScrollView = null;
	private CnvCandidatesView mCnvCandView = null;
	private MmjiWord mSelectedWord = null;

	public CnvCandidatesPopupWindow(MazecIms ims) {
		super(ims);

		LayoutInflater inflater = ims.getLayoutInflater();
		View popupView = inflater.inflate(RHelper.getResource("layout.cnv_candidates_popup_na"), null);

		// 候補領域の外側をタッチしたら閉じる
		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});

		LinearLayout llayout = (LinearLayout)popupView.findViewById(RHelper.getResource("id.linearLayoutTop"));
		llayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				//何もせず（dismissさせず）に飲み込む
				return true;
			}
		});
		setContentView(popupView);
		setBackgroundDrawable(null);
		setTouchable(true);
		setOutsideTouchable(true);

		TextView btnCandiClose = (TextView)popupView.findViewById(RHelper.getResource("id.btn_candi_close"));
		if(btnCandiClose != null){
			btnCandiClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		mScrollView = (ExtScrollView)popupView.findViewById(RHelper.getResource("id.scrollView"));
		if(mScrollView != null)
			mScrollView.setFadingEdgeColor(mScrollerEdgeColor);
		mCnvCandView = (CnvCandidatesView)popupView.findViewById(RHelper.getResource("id.cnv_candidates_view"));
	}
	
	public MmjiWord getSelectedWord() {
		return mSelectedWord;
	}

	//========================================================
	public void popup(View parent, ConvertResult cnvResult, int[] candTypes) {
		int offY = 0;
		// Only the Samsung build adds the result-list height resource to the popup height, e.g.
		// parent 300 px plus 40 px gives 340 px.
		if (BuildOption.DeviceVendor.SAMSUNG == BuildConfig.DEVICE_VENDOR) {
			offY = MazecIms.getInstance().getResources().getDimensionPixelSize(RHelper.getResource("dimen.cnv_result_list_height"));
		}
		int width = parent.getWidth();
		int height = parent.getHeight() + offY;
		// Integer 90%: a 1080 px parent gives 972 px for laying out cells.
		int maxWidth = width * 90 / 100;
		
		Rect rect = new Rect();
		// When the parent has no visible part on screen, nothing is laid out or shown.
		if (parent.getGlobalVisibleRect(rect) == true) {
			LinearLayout llayout = (LinearLayout)getContentView().findViewById(RHelper.getResource("id.linearLayoutTop"));
			ViewGroup.LayoutParams lp = llayout.getLayoutParams();
			lp.height = height;
			llayout.setLayoutParams(lp);
			mCnvCandView.initView(cnvResult, candTypes, maxWidth);
			mCnvCandView.setOnSelectListener(this);
			setClippingEnabled(false);
			// Gravity 0 with clipping off puts the window's top-left at the parent's global
			// top-left; update() then resizes the shown window to the parent width and the
			// computed height.
			showAtLocation(parent, 0, rect.left, rect.top);
			update(width, height);
		}
	}

	@Override
	public void onSelect(MmjiWord w) {
		mSelectedWord = w;
		dismiss();
	}
	/**
	 * Moves the underline cursor and scrolls that cell into view; an out-of-range index yields no
	 * rect, so nothing scrolls.
	 */
	public void setCurrentCandidateIndex(int index) {
		mCnvCandView.setCurrentCandidateIndex(index);
		Rect r = mCnvCandView.getCandidateRect(index);
		if (r != null)
			mScrollView.requestChildRectangleOnScreen(mCnvCandView, r, false);
	}

}
