/*
 * Draws a context-menu body as a rounded balloon with a pointer notch and places its MenuItemView
 * children inside it. The owner calls SetPoint and SetSize, then SetEtc, which reads both to build
 * the background path that onDraw paints. The view's bounds extend past the body by margins that
 * hold the shadow and, on top, the arrow, so stored positions and sizes are shifted by them.
 */
package com.zenvitec.ui.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.Size;
import com.zenvitec.ui.CustomMenuView;

@SuppressLint("NewApi")
@SuppressWarnings("unused")
public class UiContextMenuViewGroup extends ViewGroup
{
	Point _point = new Point();
	MenuUtils _mutl;
	int _margin_l;
	int _margin_r;
	int _margin_u;
	int _margin_d;

	public UiContextMenuViewGroup(Context context,MenuUtils mutl) 
	{
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		// A ViewGroup skips onDraw by default; clearing that flag lets the background path be
		// painted.
		setWillNotDraw(false);
		_mutl = mutl;

		_margin_l = (int) _mutl.CTX_SHADOW_MARGIN;
		_margin_r = (int) _mutl.CTX_SHADOW_MARGIN;
		// Top room covers the arrow height, the arrow gap and the shadow; bottom adds the shadow's
		// Y offset; the sides need only the shadow margin.
		_margin_u = (int) (_mutl.ARROW_H+_mutl.ARROW_SPACE+_mutl.CTX_SHADOW_MARGIN);
		_margin_d = (int) (_mutl.CTX_SHADOW_MARGIN+_mutl.CTX_SHADOW_OFFSET_Y);
		
		m_paintBack = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		m_paintBack.setStyle(Paint.Style.FILL);
		m_paintBack.setColor(MenuUtils.CTX_BACK_COLOR);
		
		m_backPath = new Path();
	}
	
	//**********************************************************************
	//** ■ Paint ■
	//**********************************************************************
	private Paint m_paintBack;
	private Path m_backPath;
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// Shadow pass first, fill over it; the path stays empty until SetEtc runs, so nothing
		// shows before then.
		canvas.drawPath(m_backPath, _mutl._paintShadow);
		canvas.drawPath(m_backPath, m_paintBack);		
	}

	
	//**********************************************************************
	//** ■ ondraw/onlayout/onmeasure ■
	//**********************************************************************
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		int childCount = getChildCount();
		if(childCount == 0){ return; }

		for (int i = 0; i < childCount; i++) 
		{
			// Every child must be a MenuItemView or the cast throws; its real rect is
			// body-relative, so it is shifted by the left and top margins.
			CustomMenuView.MenuItemView child = (CustomMenuView.MenuItemView)getChildAt(i);
			if(child.getVisibility() != GONE)
			{
				Rect rect = child.get_realrect();
				child.layout(rect.left+_margin_l, rect.top+_margin_u, rect.right+_margin_l, rect.bottom+_margin_u);
			}
		}
	}

	Size size = new Size();
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Parent specs are ignored: the size comes only from SetSize, so that must run before
		// measuring.
		setMeasuredDimension(size.width,size.height);
	}

	
	//**********************************************************************
	//** ■ 表示座標を受け取る ■
	//**********************************************************************
	/**
	 * @param px  基準点となるx座標
	 * @param py  基準点となるy座標
	 * @param anchorx サブメインのx座標をanchorとする
	 */
	public void SetPoint(int px,int py,int anchorx){
		// Keeps the body's left edge at most half an arrow width left of the anchor, then not
		// below zero. Example: ARROW_W 20, anchorx 100, px 120: 100 - 10 = 90 < 120, so px becomes
		// 90.
		if(anchorx - _mutl.ARROW_W/(float)2 < px ){
			px = anchorx-(int)(_mutl.ARROW_W/(float)2);
		}
		if( px < 0){ px = 0; }

		_point.x = (int)(px-_margin_l);
		_point.y = (int)(py-_margin_u);//矢印の分考慮する
	}
	public Point GetPoint(){
		return _point;
	}
	public void SetSize(int x,int y){
		size.width = x + _margin_l + _margin_r;
		size.height = y + _margin_u + _margin_d;
	}
	
	/**
	 * Needs SetPoint and SetSize first; the notch x is the arrow rect's center moved into this
	 * view's coordinates by subtracting _point.x.
	 */
	public void SetEtc()
	{
		Rect arrow_rect = _mutl.get_arrowRect();
		m_backPath.reset();
		float r = _mutl.rv(MenuUtils.Def.CTX_R);
		float left = _margin_l;
		float top = _margin_u;
		float right = size.width - _margin_r;
		float bottom = size.height - _margin_d;

		// From here size means the notch half-width; right and bottom above already read the
		// field.
		float size = _mutl.rv(MenuUtils.Def.BALLOON_SIZE);
		float x = arrow_rect.centerX() - _point.x;

		// If the arrow starts above the body's top edge the notch points up from the top,
		// otherwise down from the bottom; the corners are quarter arcs of radius r.
		if(arrow_rect.top < (_point.y+top))
		{
			m_backPath.moveTo(x-size, top);
			m_backPath.lineTo(x, top-size);
			m_backPath.lineTo(x+size, top);
			m_backPath.arcTo(new RectF(right - 2*r, top, right, top+2*r), 270, 90);
			m_backPath.arcTo(new RectF(right - 2*r, bottom - 2*r, right, bottom), 0, 90);
			m_backPath.arcTo(new RectF(left, bottom - 2*r, left + 2*r, bottom), 90, 90);
			m_backPath.arcTo(new RectF(left, top, left + 2*r, top + 2*r), 180, 90);
		}
		else
		{
			m_backPath.moveTo(x+size, bottom);
			m_backPath.lineTo(x, bottom+size);
			m_backPath.lineTo(x-size, bottom);
			m_backPath.arcTo(new RectF(left, bottom - 2*r, left + 2*r, bottom), 90, 90);
			m_backPath.arcTo(new RectF(left, top, left + 2*r, top + 2*r), 180, 90);
			m_backPath.arcTo(new RectF(right - 2*r, top, right, top+2*r), 270, 90);
			m_backPath.arcTo(new RectF(right - 2*r, bottom - 2*r, right, bottom), 0, 90);
		}
		m_backPath.close();
		
	}
	
	
	public Point GetBodyPoint(){
		return new Point(_point.x+_margin_l,_point.y+_margin_u);
	}
}
