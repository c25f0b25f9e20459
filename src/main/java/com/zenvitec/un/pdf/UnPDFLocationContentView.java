/*
 * Lets the user place a PDF page on a sheet of paper by dragging and resizing a rubber band
 * rectangle over a scaled preview of the paper. At layout, layoutSubviews fits the owner's paper
 * size into the view and layoutPDFView turns the owner's offset, scale and orientation into
 * m_rubberBandRect, which _maskRect then aliases. Touches go through a GestureDetector: onDown
 * picks a handle or the band, and onScroll either resizes the band with its aspect ratio kept or
 * moves it. Each change recomputes the handle rectangles, which writes offset and scale back to
 * the owner through setResult. setParentInfo must be called before the first layout or draw, since
 * both read the owner.
 */
package com.zenvitec.un.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UIUtils;
import com.zenvitec.ui.dialog.PDFLocation;

public class UnPDFLocationContentView extends View {
    /**
     * Pixels per dp, read once when the view is built; the margin, blur, shadow shift, dash
     * lengths and handle sizes are all multiplied by it.
     */
    float _density = CmUtils.getDisplayMetrics().density;
    
    /**
     * Width and height of the band captured at the last layoutPDFView; their ratio is the aspect
     * ratio every handle drag restores, so resizing keeps the band's shape.
     */
    private float _pdfAppearWidth;
    private float _pdfAppearHeight;
    
    /**
     * Owner that supplies paperSize, pdfSize, orientation, pdfImage, offsetX, offsetY and scale,
     * and receives the new offset and scale from setResult; it must be set through setParentInfo
     * before layout or drawing.
     */
    PDFLocation m_ownerViewController;
    
    /**
     * View pixels per paper unit, chosen in layoutSubviews so the paper fits the inset view;
     * paper-unit offsets and sizes are multiplied by it to get pixels and divided by it in
     * setResult.
     */
    float m_paperScale;
    /**
     * The paper's outline in view pixels, centred inside the 20 dp margin; handle drags and band
     * moves are clamped against its edges.
     */
    RectF m_scaledPaperRect;
    
    /**
     * Smallest band size in view pixels: a quarter of the PDF's unscaled size, with width and
     * height swapped for sideways orientations.
     */
    SizeF m_rubberBandMinSize;
    /**
     * The band in view pixels, already turned for the orientation; it is the same object as
     * _maskRect, so every drag edits it in place and onDraw and setResult see the change.
     */
    RectF m_rubberBandRect;
    
    /**
     * Latest touch position; during a handle drag onScroll adds _offX and _offY so it names where
     * the grabbed edge should go rather than where the finger is.
     */
    float _eventX;
    float _eventY;
    /**
     * Distance from the touch-down point to the edge or centre the grabbed handle controls, set in
     * onDown and zero for touches that miss every handle.
     */
    float _offX;
    float _offY;
    
    /**
     * The rectangle being edited; after initDimension it refers to m_rubberBandRect itself, not a
     * copy.
     */
    RectF _maskRect;
    BlurMaskFilter _blur;
    Context _context;
    
    /**
     * Scratch rectangle reused by moveHandle and onDraw so no rectangle is allocated per event.
     */
    private RectF _tmpRect = new RectF();
    
    //--------------------------------------------------------------------------------
    //	ハンドル関連
    //--------------------------------------------------------------------------------
    private final int _handleDiameterDP = 15;
    private final int _midHandleDiameterDP = 12;
    private final int _handleOffsetDP = 6;
    /**
     * Handle sizes in pixels, truncated toward zero; at density 2 the corner, middle and offset
     * values are 30, 24 and 12 pixels.
     */
    private int _handleDiameter;
    private int _midHandleDiameter;
    private int _handleOffset;
    private Bitmap _handle = null;
    private GestureDetector _dragGesture;
	
	/**
	 * Handle indices: positions in _handleRects and the order handleHitTest tries them, so corner
	 * handles win over middle handles where their hit areas overlap.
	 */
	private final int LT = 0; 
	private final int RT = 1;
	private final int LB = 2;
	private final int RB = 3;
	private final int LM = 4;
	private final int TM = 5;
	private final int RM = 6;
	private final int BM = 7;

    /**
     * Handles whose rectangles move when the named edge moves: besides the handles on that edge,
     * the two middle handles on the adjacent sides shift because they are centred between the
     * moving edge and the fixed one.
     */
    private final int Lefts [] = { LT, LB, LM, TM, BM };
    private final int Rights[] = { RT, RB, LM, TM, BM };
    private final int Tops  [] = { LT, RT, TM, RM, LM };
    private final int Bottoms[]= { LB, RB, BM, RM, LM };
		
	/**
	 * Edge flags that indexToBits combines, so a corner sets two bits and a middle handle one;
	 * _drag holds this mask during a drag.
	 */
	private final int LBit = 1;
	private final int RBit = 2;
	private final int TBit = 4;
	private final int BBit = 8;
	
	        
    /**
     * One rectangle per handle index, allocated in init and filled in place by calcHandleRects.
     */
    private RectF[] _handleRects = new RectF[8];
  
    public UnPDFLocationContentView(Context context) {
        super(context);
        init(context);
    }

    public UnPDFLocationContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UnPDFLocationContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Rounds outward with floor and ceil so the integer dirty region covers the float rectangle
     * fully; for (10.4, 5.6, 20.2, 8.1) it invalidates (10, 5, 21, 9).
     */
    void invalidate(RectF r) {
    	invalidate((int)Math.floor(r.left), (int)Math.floor(r.top), (int)Math.ceil(r.right), (int)Math.ceil(r.bottom));
    }

    void invalidateHandles(int[] handles) {
    	for (int handle : handles) {
    		invalidate(_handleRects[handle]);
    	}
    }
    
    void invalidateHandles() {
    	for (RectF r : _handleRects) {
    		invalidate(r);
    	}
    }

	/**
	 * Invalidates only the strips between _maskRect and a new rectangle r rather than their whole
	 * union; top and bottom strips span the union's full width, and the side strips start where
	 * the top strip ends and stop where the bottom strip begins. _maskRect itself is not changed.
	 */
	void invalidateMask(RectF r) {
		RectF sum = new RectF(_maskRect);
		RectF s = new RectF();
		float y0 = r.top;
		float y1 = r.bottom; 
		sum.union(r);

		// Example: _maskRect (0,0,100,100) and r (0,20,100,100) differ only at the top, so just
		// the strip (0,0,100,20) is invalidated.
		if (r.top != _maskRect.top) {
			// 上辺変更
			s.set(sum);
			y0 = Math.max(r.top, _maskRect.top);
			s.bottom = y0;
			invalidate(s);
		}

		if (r.bottom != _maskRect.bottom) {
			// 底辺変更
			s.set(sum);
			y1 = Math.min(r.bottom, _maskRect.bottom);
			s.top = y1;
			invalidate(s);
		}
		
		// y0 and y1 are the inner top and bottom from the checks above, or r's own edges when
		// those edges did not change.
		if (r.left != _maskRect.left) {
			// 左辺変更
			float x0 = sum.left;
			float x1 = Math.max(r.left, _maskRect.left);
			s.set(x0, y0, x1, y1);
			invalidate(s);
		}

		if (r.right != _maskRect.right) {
			// 右辺変更
			float x0 = Math.min(r.right, _maskRect.right);
			float x1 = sum.right;
			s.set(x0, y0, x1, y1);
			invalidate(s);
		}        
	}
	
    /**
     * Shared by the three constructors: sets up the shadow blur, the dashed frame paint, pixel
     * handle sizes, the handle bitmap and the touch listener. _paintWaku is a field initializer,
     * so it already exists when this runs.
     */
    void init(Context context) {
    	// BlurMaskFilter, used for the paper shadow, is not applied by hardware-accelerated
    	// drawing, so this view renders in software.
    	this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        _context = context;
        _blur = new BlurMaskFilter(_density * 4, BlurMaskFilter.Blur.NORMAL);    // 影

        // The frame line is density times 30/7 wide, about 4.29 dp, dashed with 8.57 dp strokes
        // and 5.71 dp gaps, in the color UIUtils gives.
        float scale = 30.0f / 7.0f;
        float len = _density * scale;
        _paintWaku.setStrokeWidth(len);
        _paintWaku.setStrokeCap(Paint.Cap.BUTT);
        _paintWaku.setPathEffect(new DashPathEffect(new float[] {_density * 8.571428f, _density * 5.714286f}, 0));
        _paintWaku.setStyle(Paint.Style.STROKE);
        _paintWaku.setColor(UIUtils.rubberBandFrameLineColorARGB());
      
        _handleDiameter = (int)(_handleDiameterDP * _density);
        _midHandleDiameter = (int)(_midHandleDiameterDP * _density);
        _handleOffset = (int)(_handleOffsetDP * _density);
        
        _handle = BitmapFactory.decodeResource(context.getResources(), R.drawable.resize_corner);
        
        // Every slot gets an empty rectangle before any layout, so invalidateHandles and onDraw
        // never meet null entries.
        for (int z = _handleRects.length - 1; z >= 0; --z) {
        	_handleRects[z] = new RectF();
        }

        // Gesture callbacks: onDown decides what the touch will move and onScroll applies each
        // step; the fields declared here carry that choice from one call to the next.
        GestureDetector.SimpleOnGestureListener l = new GestureDetector.SimpleOnGestureListener() {
            // Edge bits of the handle being dragged; 0 means no handle drag.
            int _drag = 0;	/// ドラッグ中ハンドル
            boolean _movingMask = false;
            
            @Override
            public boolean onDown(MotionEvent e)
            {
                _drag = 0;
                _movingMask = false;
                //--- イベント座標
                _eventX = e.getX();
                _eventY = e.getY();
                // A handle hit is checked before a hit inside the band, so a handle lying over the
                // band still resizes it.
                int z = handleHitTest(e.getX(), e.getY());

            	//--- ハンドルのドラッグを行うか判定します。
                _offX = 0;
                _offY = 0;
                // The offsets keep the grabbed edge from jumping to the finger: with the left edge
                // at 100 and a touch at 92, _offX is 8, so when the finger reaches 60 the
                // corrected position 68 becomes the new left edge. Middle handles use the band's
                // centre on the axis they do not resize.
                if (z >= 0) {
                    switch (z) {
                        case LM:
                        case LT:
                        case LB:
                            _offX = m_rubberBandRect.left - _eventX;
                            break;
                        case RM:
                        case RT:
                        case RB:
                            _offX = m_rubberBandRect.right - _eventX;
                            break;
                        case TM:
                        case BM:
                            _offX = m_rubberBandRect.centerX() - _eventX;
                            break;
                    }
                	
                    switch (z) {
                        case TM:
                        case LT:
                        case RT:
                            _offY = m_rubberBandRect.top - _eventY;
                        	break;
                        case RM:
                        case LM:
                            _offY = m_rubberBandRect.centerY() - _eventY;
                        	break;
                        case BM:
                        case RB:
                        case LB:
                            _offY = m_rubberBandRect.bottom - _eventY;
                        	break;
                    }
                    // Returning true claims the gesture so the detector goes on to deliver
                    // onScroll for it.
                    _drag = indexToBits(z);
                    return true;
                }

                // A single-finger touch inside the band starts moving the whole band; any other
                // touch returns false and is left alone.
                if (e.getPointerCount() == 1 && _maskRect.contains(e.getX(), e.getY())) {
                	_movingMask = true;
                	return true;
                }
                
                return false;
            }
            
            @Override
            public boolean onScroll(android.view.MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                //--- イベント座標
                _eventX = e2.getX();
                _eventY = e2.getY();
                //--- ハンドルの偏りを考慮して、イベント座標を補正します。
                _eventX += _offX;
                // The corrected coordinate is used only by moveHandle; moveMask works from the
                // scroll distances instead.
                _eventY += _offY;

                // Handle drags take precedence; the return value flows back through onTouchEvent
                // as whether the event was consumed.
                if (_drag != 0) {
                	moveHandle(distanceX, distanceY);
	                return true;
                }

                if (_movingMask) {
                	moveMask(distanceX, distanceY);
	                return false;
                }
                return false;
            }

			// Turns _drag back into one handle index, builds the new band in _tmpRect from the
			// corrected touch point, then in each case clamps to the paper, enforces the minimum
			// size and restores the aspect ratio before copying the result into _maskRect and so
			// m_rubberBandRect.
			private void moveHandle(float distanceX, float distanceY) {
	            int hz = -1;	/// -1:ハンドルなし
	            // A right bit picks among RT, RM and RB, otherwise a left bit among LT, LM and LB,
	            // otherwise TM or BM; a corner needs both its bits. With no bits set hz stays -1,
	            // no case runs and advance gets null.
	            if ((_drag & RBit) == RBit) {
	                hz = RM;
	                if ((_drag & BBit) == BBit) {
	                	hz = RB;        /// 右下ハンドル
	                } else {
	                	if ((_drag & TBit) == TBit) {
	                		hz = RT;
	                	}
	                }
	            } else {
		            if ((_drag & LBit) == LBit) {
		                hz = LM;
		                if ((_drag & BBit) == BBit) {
		                	hz = LB;
		                } else {
		                	if ((_drag & TBit) == TBit) {
			                	hz = LT;
		                	}
		                }
		            } else {
	                    if ((_drag & BBit) == BBit) {
		                	hz = BM;        /// 中央下ハンドルを表すコード
	                    } else {
	                    	if ((_drag & TBit) == TBit) {
		                		hz = TM;        /// 中央上ハンドルを表すコード
	                    	}
	                    }
	                }
	            }
	            
		        // Stays null when no case matches; advance then skips invalidating it.
		        RectF r = null;
		        switch (hz) {
		            // The opposite corner (right, bottom) stays fixed and the dragged corner
		            // follows the touch.
		            case LT:
	            	{
		            	// Old handle positions are invalidated before the band changes; advance
		            	// invalidates the new ones afterwards.
		            	invalidateHandles(Lefts);
		            	invalidateHandles(Rights);
		            	invalidateHandles(Tops);
		            	invalidateHandles(Bottoms);
		            	float x = _eventX;
		            	// The dragged corner may not pass the paper's right or bottom edge.
		            	if (m_scaledPaperRect.right < x) {
		            		x = m_scaledPaperRect.right;
		            	}
		            	
		                float y = _eventY;
		            	if (m_scaledPaperRect.bottom < y) {
		            		y = m_scaledPaperRect.bottom;
		            	}
		            	_tmpRect.set(x, y, _maskRect.right, _maskRect.bottom);
		            	// If the band got too small, the moving edge is pushed back out; the fixed
		            	// edges stay put.
		            	if (_tmpRect.right - _tmpRect.left < m_rubberBandMinSize.width) {
		            		_tmpRect.left = _tmpRect.right - m_rubberBandMinSize.width;
		            	}
	  		            if (_tmpRect.bottom - _tmpRect.top < m_rubberBandMinSize.height) {
	  		            	_tmpRect.top = _tmpRect.bottom - m_rubberBandMinSize.height;
	  		            }
	    
	  		           // __w is the height the current width needs and __h the width the current
	  		           // height needs; the short side grows to match. Example: with a 200x100
	  		           // shape and _tmpRect 150x100, __w is 75, not over 100, so __h of 200
	  		           // becomes the width and the band is 200x100. The band only grows here, so
	  		           // the minimum size set above holds.
	  		           float __w = _tmpRect.width() * _pdfAppearHeight / _pdfAppearWidth;
		            	float __h = _tmpRect.height() * _pdfAppearWidth / _pdfAppearHeight;
		            	if (__w > _tmpRect.height()) {
		            		_tmpRect.top = _tmpRect.bottom - __w;
		            	} else {
		            		_tmpRect.left = _tmpRect.right - __h; 
		            	}
		            	r = new RectF(_tmpRect);
		            	_maskRect.set(_tmpRect);
		            	break;
	            }
		            // Only the left edge follows the touch; the height is derived from the new
		            // width and centred on the band's old vertical centre. Example: a new width of
		            // 120 with a 2:1 shape gives height 60, 30 above and 30 below the centre.
		            case LM:
	            	{
		            	invalidateHandles(Lefts);
		            	invalidateHandles(Rights);
		            	invalidateHandles(Tops);
		            	invalidateHandles(Bottoms);
	                float x = _eventX;

	                if (m_scaledPaperRect.right < x)
	                	x = m_scaledPaperRect.right; 
		            	_tmpRect.set(x, _maskRect.top, _maskRect.right, _maskRect.bottom);
		            	if (_tmpRect.right - _tmpRect.left < m_rubberBandMinSize.width) {
		            		_tmpRect.left = _tmpRect.right - m_rubberBandMinSize.width;
		            	}
	    
		            	float h = _tmpRect.width() * _pdfAppearHeight / _pdfAppearWidth;
		            	_tmpRect.top = _tmpRect.centerY() - h / 2;
		            	_tmpRect.bottom = _tmpRect.top + h;
		            	
		            	r = new RectF(_tmpRect);
		            	_maskRect.set(_tmpRect);
		            	break;
	            }
		            // Mirror of LT with the top-right corner fixed: the bottom edge follows the
		            // touch and may not rise above the paper's top.
		            case LB:
	            	{
		            	invalidateHandles(Lefts);
		            	invalidateHandles(Rights);
		            	invalidateHandles(Tops);
		            	invalidateHandles(Bottoms);
		            	float x = _eventX;
		            	float y = _eventY;
		            	if (m_scaledPaperRect.right < x) {
		            		x = m_scaledPaperRect.right;
		            	}
		            	if (y < m_scaledPaperRect.top) {
		            		y = m_scaledPaperRect.top;
		            	}
		            	_tmpRect.set(x, _maskRect.top, _maskRect.right, y);
		            	if (_tmpRect.right - _tmpRect.left < m_rubberBandMinSize.width) {
		            		_tmpRect.left = _tmpRect.right - m_rubberBandMinSize.width;
		            	}
	               if (_tmpRect.bottom - _tmpRect.top < m_rubberBandMinSize.height) {
	                   _tmpRect.bottom = _tmpRect.top + m_rubberBandMinSize.height;
	               }
	    
	               float __w = _tmpRect.width() * _pdfAppearHeight / _pdfAppearWidth;
		            	float __h = _tmpRect.height() * _pdfAppearWidth / _pdfAppearHeight;
		            	if (__w > _tmpRect.height()) {
		            		_tmpRect.bottom = _tmpRect.top + __w;
		            	} else {
		            		_tmpRect.left = _tmpRect.right - __h; 
		            	}
		            	r = new RectF(_tmpRect);
		            	_maskRect.set(_tmpRect);
		            	break;
	            }
		            // Only the top edge follows the touch; the width is derived from the new
		            // height and centred on the old horizontal centre.
		            case TM:
	            	{
		            	invalidateHandles(Lefts);
		            	invalidateHandles(Rights);
		            	invalidateHandles(Tops);
		            	invalidateHandles(Bottoms);
	                float y = _eventY;

	                if (m_scaledPaperRect.bottom < y)
	                	y = m_scaledPaperRect.bottom;
	    
		          	_tmpRect.set(_maskRect.left, y, _maskRect.right, _maskRect.bottom);
		          	if (_tmpRect.bottom - _tmpRect.top < m_rubberBandMinSize.height) {
		            	_tmpRect.top = _tmpRect.bottom - m_rubberBandMinSize.height;
		          	}
	    
		          	float w = _tmpRect.height() * _pdfAppearWidth / _pdfAppearHeight;
		          	_tmpRect.left = _tmpRect.centerX() - w / 2;
		          	_tmpRect.right = _tmpRect.left + w;
		            	
		          	r = new RectF(_tmpRect);
		          	_maskRect.set(_tmpRect);
		          	break;
	            }
		            // Mirror of LT with the bottom-left corner fixed; the right edge may not pass
		            // left of the paper.
		            case RT:
	            	{
		            	invalidateHandles(Lefts);
		            	invalidateHandles(Rights);
		            	invalidateHandles(Tops);
		            	invalidateHandles(Bottoms);

	                float x = _eventX;
	                float y = _eventY;

	                if (x < m_scaledPaperRect.left)
	                	x = m_scaledPaperRect.left;
	      
	                if (m_scaledPaperRect.bottom < y)
	                	y = m_scaledPaperRect.bottom;
	    
		            	_tmpRect.set(_maskRect.left, y, x, _maskRect.bottom);
		            	if (_tmpRect.right - _tmpRect.left < m_rubberBandMinSize.width) {
		            		_tmpRect.right = _tmpRect.left + m_rubberBandMinSize.width;
		            	}
		            	if (_tmpRect.bottom - _tmpRect.top < m_rubberBandMinSize.height) {
		            		_tmpRect.top = _tmpRect.bottom - m_rubberBandMinSize.height;
		            	}

		            	float __w = _tmpRect.width() * _pdfAppearHeight / _pdfAppearWidth;    	
		            	float __h = _tmpRect.height() * _pdfAppearWidth / _pdfAppearHeight;    	
		            	if (__w > _tmpRect.height()) {
		            		_tmpRect.top = _tmpRect.bottom - __w;
		            	} else {
		            		_tmpRect.right = _tmpRect.left + __h; 
		            	}
		            	r = new RectF(_tmpRect);
		            	_maskRect.set(_tmpRect);
		            	break;
	          }
		            // Mirror of LM for the right edge, with the left edge fixed.
		            case RM:
	            	{
		            	invalidateHandles(Lefts);
		            	invalidateHandles(Rights);
		            	invalidateHandles(Tops);
		            	invalidateHandles(Bottoms);

	                float x = _eventX;

	                if (x < m_scaledPaperRect.left)
	                	x = m_scaledPaperRect.left;
	    
		            	_tmpRect.set(_maskRect.left, _maskRect.top, x, _maskRect.bottom);
		            	if (_tmpRect.right - _tmpRect.left < m_rubberBandMinSize.width) {
		            		_tmpRect.right = _tmpRect.left + m_rubberBandMinSize.width;
		            	}

		            	float h = _tmpRect.width() * _pdfAppearHeight / _pdfAppearWidth;
		            	_tmpRect.top = _tmpRect.centerY() - h / 2;
		            	_tmpRect.bottom = _tmpRect.top + h;

		            	r = new RectF(_tmpRect);
		            	_maskRect.set(_tmpRect);
		            	break;
	            }
		            // Mirror of TM for the bottom edge, with the top edge fixed.
		            case BM:
	            	{
 		            	invalidateHandles(Lefts);
		            	invalidateHandles(Rights);
		            	invalidateHandles(Tops);
		            	invalidateHandles(Bottoms);
	                float y = _eventY;

	                if (y < m_scaledPaperRect.top)
	                	y = m_scaledPaperRect.top;

		          	_tmpRect.set(_maskRect.left, _maskRect.top, _maskRect.right, y);
		          	if (_tmpRect.bottom - _tmpRect.top < m_rubberBandMinSize.height) {
		            	_tmpRect.bottom = _tmpRect.top + m_rubberBandMinSize.height;
		          	}
	    
		          	float w = _tmpRect.height() * _pdfAppearWidth / _pdfAppearHeight;
		          	_tmpRect.left = _tmpRect.centerX() - w / 2;
		          	_tmpRect.right = _tmpRect.left + w;
		            	
		          	r = new RectF(_tmpRect);
		          	_maskRect.set(_tmpRect);
		          	break;
	            }
		            // Top-left corner fixed; the moving edges may not pass the paper's left or
		            // top, and the aspect step grows the bottom or the right.
		            case RB:
	            	{
		            	invalidateHandles(Lefts);
		            	invalidateHandles(Rights);
		            	invalidateHandles(Tops);
		            	invalidateHandles(Bottoms);
	                float x = _eventX;
	                float y = _eventY;
	                if (x < m_scaledPaperRect.left) {
	                	x = m_scaledPaperRect.left;
	                }
	                if (y < m_scaledPaperRect.top) {
	                	y = m_scaledPaperRect.top;
	                }
		          	_tmpRect.set(_maskRect.left, _maskRect.top, x, y);
		          	if (_tmpRect.right - _tmpRect.left < m_rubberBandMinSize.width) {
		            	_tmpRect.right = _tmpRect.left + m_rubberBandMinSize.width;
		          	}
		          	if (_tmpRect.bottom - _tmpRect.top < m_rubberBandMinSize.height) {
		            	_tmpRect.bottom = _tmpRect.top + m_rubberBandMinSize.height;
		          	}

			            	float __w = _tmpRect.width() * _pdfAppearHeight / _pdfAppearWidth;    	
			            	float __h = _tmpRect.height() * _pdfAppearWidth / _pdfAppearHeight;    	
			            	if (__w > _tmpRect.height()) {
			            		_tmpRect.bottom = _tmpRect.top + __w;
			            	} else {
			            		_tmpRect.right  = _tmpRect.left + __h; 
			            	}
		          	r = new RectF(_tmpRect);
		          	_maskRect.set(_tmpRect);
		          	break;
	            }
		        }
		        // Runs even when no case matched, so handle rectangles and the owner's values are
		        // recomputed on every handle drag step.
		        advance(r);
		    }
		    
			// Invalidates the new band, recomputes handles (which also publishes the result to the
			// owner), then invalidates the handles on each dragged side at their new positions.
			void advance(RectF r) {
		    	if ( (r != null) && ( ! r.isEmpty())) {
		        	invalidate(r);
		    	}
		      
		    	calcHandleRects();
		    	
		    	// Left and right, and top and bottom, exclude each other because indexToBits sets
		    	// at most one of each pair.
		    	if ((_drag & LBit) == LBit) {
		    		invalidateHandles(Lefts);
		    	} else if ((_drag & RBit) == RBit) {
		    		invalidateHandles(Rights);
		    	}
			    
		    	if ((_drag & TBit) == TBit) {
		    		invalidateHandles(Tops);
		    	} else 	if ((_drag & BBit) == BBit) {
		    		invalidateHandles(Bottoms);
		    	}
		    }
			
			// Moves the band by the finger's travel, then clamps it so it at least touches the
			// paper, invalidating band and handles at both the old and the new position.
			private void moveMask(float distanceX, float distanceY) {
				invalidateHandles();
				invalidate(_maskRect);

				// GestureDetector reports distance as previous minus current position, so the sign
				// is flipped to follow the finger.
				float xx = -distanceX;
				_maskRect.offset(xx, -distanceY);
				CmLog.debug("横へ=%f:%f", xx, _maskRect.left);
				float x = _maskRect.left;
				float y = _maskRect.top;
				// Only a band fully past the paper is pulled back, until one edge touches: with
				// the paper's left at 40 and a 100-wide band whose right edge reached 30, x
				// becomes -60 so the right edge sits at 40.
				if (m_scaledPaperRect.right < _maskRect.left) {
					x = m_scaledPaperRect.right;
				} else if (_maskRect.right < m_scaledPaperRect.left) {
					x = m_scaledPaperRect.left - _maskRect.width(); 
				}

				if (m_scaledPaperRect.bottom < _maskRect.top) {
					y = m_scaledPaperRect.bottom;
				} else if (_maskRect.bottom < m_scaledPaperRect.top) {
					y = m_scaledPaperRect.top - _maskRect.height(); 
				}

				CmLog.debug("指定=%f:%f", x, _maskRect.left);
				_maskRect.offsetTo(x, y);
				// calcHandleRects also pushes the moved band to the owner through setResult.
				calcHandleRects();
				invalidate(_maskRect);
				invalidateHandles();
			}

		}; 
        // The detector receives every touch through onTouchEvent.
        _dragGesture = new GestureDetector(context, l);
    }

    
    /**
     * どちらのハンドルか
     * @param _x 対象のX
     * @param _y 対象のY
     * @return 0～7ハンドル番号　-1:ハンドル外
    */
    int handleHitTest(float _x, float _y) {
    	// Each handle's hit area is its rectangle grown by its own width and height on every side,
    	// three times its size per axis: a 30-pixel corner handle answers touches across 90
    	// pixels. Handles are tried in index order and the first hit wins.
    	RectF r = new RectF();
        for (int z = 0; z < _handleRects.length; z++) {
            r.set(_handleRects[z]);
            r.inset(-r.width(), -r.height());
            if (r.contains(_x, _y)) {
                return z;
            }
        }
        return -1;
    }

    /**
     * Both axes default to 200 pixels when the parent leaves the size open.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int w = calcMeasuredSize(widthMeasureSpec, 200);
    	int h = calcMeasuredSize(heightMeasureSpec, 200);
    	
        setMeasuredDimension(w, h);
    }

    /**
     * EXACTLY uses the parent's size, AT_MOST the smaller of 200 and the limit, UNSPECIFIED keeps
     * 200; for example AT_MOST 150 gives 150.
     */
    private int calcMeasuredSize(int measureSpec, int mySize) {
    	int measureMode = MeasureSpec.getMode(measureSpec);
    	int size = MeasureSpec.getSize(measureSpec);
    	int ret = mySize;
    	
    	switch (measureMode) {
	    	case MeasureSpec.EXACTLY:
    	    	ret = size;
    	    	break;
	    	case MeasureSpec.UNSPECIFIED:
    	    	break;
	    	case MeasureSpec.AT_MOST:
    	    	ret = mySize < size ? mySize : size;
    	    	break;
    	}
		return ret;
	}
	
	/**
	 * Rebuilds paper and band geometry from the owner for a w by h view, then places the handles.
	 */
	void initDimension(int w, int h) {
    	layoutSubviews(w, h);
        // From here on, edits to _maskRect are edits to m_rubberBandRect.
        _maskRect = m_rubberBandRect;
        calcHandleRects();
    }
	
	void calcHandleRects() {
        // Before the first layout there is no band, so the handles stay empty and the owner is not
        // updated.
        if (_maskRect == null)
        	return;
      
        float hd = _handleDiameter;
        float emhd = _midHandleDiameter;
        // Corner handles are centred _handleOffset pixels outside each band corner, on the dashed
        // frame drawn in onDraw. Example: band left 100, offset 12, diameter 30 gives LT and LB
        // spanning 73 to 103.
        _handleRects[LT].left = _handleRects[LB].left = _maskRect.left - (_handleOffset + hd / 2);
        _handleRects[LT].right = _handleRects[LB].right = _handleRects[LT].left + hd;
        _handleRects[LM].left = _maskRect.left - (_handleOffset + emhd / 2);
        _handleRects[LM].right = _handleRects[LM].left + emhd;

        _handleRects[LT].top = _handleRects[RT].top = _maskRect.top - (_handleOffset + hd / 2);
        _handleRects[LT].bottom = _handleRects[RT].bottom = _handleRects[LT].top + hd;
        _handleRects[TM].top = _maskRect.top - (_handleOffset + emhd / 2);
        _handleRects[TM].bottom = _handleRects[TM].top + emhd;

        _handleRects[RT].right = _handleRects[RB].right = _maskRect.right + (_handleOffset + hd / 2);
        _handleRects[RT].left = _handleRects[RB].left = _handleRects[RT].right - hd;
        _handleRects[RM].right = _maskRect.right + (_handleOffset + emhd / 2);
        _handleRects[RM].left = _handleRects[RM].right - emhd;

        _handleRects[RB].bottom = _handleRects[LB].bottom = _maskRect.bottom + (hd / 2 + _handleOffset);
        _handleRects[RB].top = _handleRects[LB].top = _handleRects[RB].bottom - hd;
        _handleRects[BM].bottom = _maskRect.bottom + (_handleOffset + emhd / 2);
        _handleRects[BM].top = _handleRects[BM].bottom - emhd;

        // Middle handles sit at the middle of each side, on the same frame line.
        _handleRects[LM].top = _handleRects[RM].top = _maskRect.centerY() - emhd / 2;
        _handleRects[LM].bottom = _handleRects[RM].bottom = _maskRect.centerY() + emhd / 2;
        _handleRects[TM].left = _handleRects[BM].left = _maskRect.centerX() - emhd / 2;
        _handleRects[TM].right = _handleRects[BM].right = _maskRect.centerX() + emhd / 2;
        
        // Each handle recompute publishes the band to the owner, so after every drag step the
        // owner's offset and scale match the band.
        setResult();
	}

	/**
	 * A size change rebuilds the geometry from the owner.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initDimension(w, h);
	}

	/**
	 * Every layout pass also rebuilds the band from the owner's values; since setResult keeps
	 * those values in step with the band, the band comes back where the user left it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = right - left;
		int h = bottom - top;
		initDimension(w, h);
	}

	/**
	 * Reused first for the canvas clip bounds and then as the source rectangle for the handle
	 * bitmap.
	 */
	Rect _tmpRect2 = new Rect();
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	Paint _paintWaku = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	
	/**
	 * Draws, back to front: the paper's blurred shadow and white sheet, the PDF image clipped to
	 * the paper, the dashed frame and the handle bitmaps.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// getClipBounds returns false for an empty clip, and then nothing is drawn.
		if (canvas.getClipBounds(_tmpRect2)) { 
		    paint.setStyle(Paint.Style.FILL);
		    if (m_scaledPaperRect != null) {
		    	//--- 影をつける
		    	canvas.save();
		    	paint.setColor(Color.argb(100, 60, 60, 60));
		    	paint.setMaskFilter(_blur);
		    	// The shadow is the paper rectangle shifted 4 dp right and down, drawn in
		    	// translucent gray through the blur; the shift is undone before the white sheet is
		    	// drawn on top.
		    	canvas.translate(_density * 4, _density * 4);
		    	canvas.drawRect(m_scaledPaperRect, paint);
		    	canvas.restore();
		    	
		    	paint.setMaskFilter(null);
		    	paint.setColor(Color.argb(255, 255, 255, 255));
		    	canvas.drawRect(m_scaledPaperRect, paint);
		    }
		    
		    
		    //--- PDFをアップサンプリングして表示する。
		    if (m_ownerViewController.pdfImage != null) {
		       	// Clipping to the paper hides any part of the PDF that hangs off the sheet.
		       	canvas.save();
		       	canvas.clipRect(m_scaledPaperRect);
		       	Matrix m = new Matrix();
		       	float w = m_rubberBandRect.width();
		        // The image is rotated about the origin first, then scaled so its own width spans
		        // the band's width, or the band's height at 90 and 270 degrees where the image
		        // width runs vertically.
		        m.postRotate(m_ownerViewController.orientation);
		        float s = w / m_ownerViewController.pdfImage.getWidth(); 
		        if (m_ownerViewController.orientation == 90 || m_ownerViewController.orientation == 270) {
		        	s = m_rubberBandRect.height() / m_ownerViewController.pdfImage.getWidth();
		        }
		        m.postScale(s,s);
		        float xx = 0;
		        float yy = 0;
		        // Rotation about the origin leaves the image in negative coordinates: at 90
		        // degrees it lies left of x 0, at 180 left and above, at 270 above. Adding the
		        // band's width or height moves it back so its corner meets the band's top-left.
		        if (m_ownerViewController.orientation == 90) {
		        	xx = m_rubberBandRect.width();
		        } else if (m_ownerViewController.orientation == 180) {
		        	xx = m_rubberBandRect.width();
		        	yy = m_rubberBandRect.height();
		        } else if (m_ownerViewController.orientation == 270) {
		        	yy = m_rubberBandRect.height();
		        }
		        
		        m.postTranslate(m_rubberBandRect.left + xx, m_rubberBandRect.top + yy);
		        canvas.drawBitmap(m_ownerViewController.pdfImage, m, paint);
		        canvas.restore();
		    }
		    
		   //--- 枠を描く
		    _tmpRect.set(m_rubberBandRect);
		    // The frame is drawn _handleOffset outside the band, through the centres of the
		    // handles.
		    _tmpRect.inset(-_handleOffset, -_handleOffset);
		    canvas.drawRect(_tmpRect, _paintWaku);
		    paint.setColor(Color.argb(255, 255, 255, 255));
		    
		    //--- ハンドル
	        Rect src = _tmpRect2;
	        // The whole handle bitmap is scaled into each of the eight handle rectangles.
	        src.set(0, 0, _handle.getWidth(), _handle.getHeight());
		    
		    for (RectF dst : _handleRects) {
		    	canvas.drawBitmap(_handle, src, dst, paint);
		    }
		}
	}

	/**
	 * All touches go to the gesture detector, whose answer decides whether this view keeps the
	 * gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return _dragGesture.onTouchEvent(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	
	/**
	 * Nothing is restored; null goes to the base View because it accepts only its own saved-state
	 * type. The band comes back from the owner's values at the next layout.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
	  super.onRestoreInstanceState(null);
	  if (state instanceof Rect) {
	    return;
	  }
	}

	/**
	 * Saves an empty Rect as this view's state, so no view-side state survives recreation.
	 */
	@Override protected Parcelable onSaveInstanceState() {
	  super.onSaveInstanceState();
	  return new Rect();  
	}
	
	/**
	 * Fits the owner's paper size into the view less a 20 dp margin on every side, first by width
	 * and then by height if that overflows, centres it, derives the minimum band size and lays out
	 * the band.
	 */
	void layoutSubviews(int w, int h) {
    	final float M = 20;
    	
    	RectF r = new RectF(0, 0, w, h);
    	r.inset(_density * M, _density * M);

    	SizeF s = new SizeF(m_ownerViewController.paperSize);
    	
        // Example at density 1: a 400x600 view leaves 360x560; a 210x297 paper scales by 360/210,
        // about 1.714, to 360 by about 509, which fits, so the paper sits at x 20 and y 45.
        m_paperScale = r.width() / s.width;
        float pw = m_paperScale * s.width;
        float ph = m_paperScale * s.height;
        if ( ph  > r.height()) {   // 高さがあふれる場合
            m_paperScale = r.height() / s.height;
            pw = m_paperScale * s.width;
            ph = m_paperScale * s.height;
		}
        m_scaledPaperRect = new RectF(0, 0, pw, ph);
        pw = (float)(Math.floor((r.width() - pw) / 2));
        ph = (float)(Math.floor((r.height() - ph) / 2));
        m_scaledPaperRect.offset(r.left + pw, r.top + ph);

        SizeF pdfSize = m_ownerViewController.pdfSize;
        // A quarter of the PDF's size at scale 1, in view pixels; swapped when sideways because
        // the band is then turned.
        m_rubberBandMinSize = new SizeF(pdfSize.width * m_paperScale / 4, pdfSize.height * m_paperScale / 4);
        
        if (isSidewaysOrientation(m_ownerViewController.orientation)) {
            //--- xy入れ替え
        	m_rubberBandMinSize = new SizeF(m_rubberBandMinSize.height, m_rubberBandMinSize.width);
        }
        
        layoutPDFView();
        
    }
	/**
	 * For sideways orientations swaps width and height about the same centre; doing it twice gives
	 * back the original rectangle. Example: (0,0,100,40) becomes (30,-30,70,70), still centred at
	 * (50,20).
	 */
	void replaceRubberBandRectDirection(RectF ioRect, float orientation) {
        if (isSidewaysOrientation(orientation)) {
            //--- 90度回転しているので、rectも合わせる
            float xx = 0;
            float yy = 0;
            xx = ioRect.left + (ioRect.width() - ioRect.height()) / 2;
            yy = ioRect.top + (ioRect.height() - ioRect.width()) / 2;
            ioRect.set(xx, yy, xx + ioRect.height(), yy + ioRect.width());
        }
	}
	
    //--------------------------------------------------------------------------------
    //	pdfLayout
    //--------------------------------------------------------------------------------    
    void layoutPDFView() {
        // Converts the owner's offset and scale, in paper units, to the band in view pixels: the
        // PDF size times scale times m_paperScale, placed from the paper's top-left, then turned
        // for the orientation.
        SizeF s = new SizeF(m_ownerViewController.pdfSize);
        s.width *= m_ownerViewController.scale;
        s.height *= m_ownerViewController.scale;
        float xx = m_scaledPaperRect.left + m_ownerViewController.offsetX * m_paperScale;
        float yy = m_scaledPaperRect.top + m_ownerViewController.offsetY * m_paperScale;
        RectF r = new RectF(xx, yy, xx + s.width * m_paperScale, yy + s.height * m_paperScale);
        
        float theta = m_ownerViewController.orientation;
        // The band's dimensions taken after the turn fix the aspect ratio that handle drags keep.
        m_rubberBandRect = r;
        replaceRubberBandRectDirection(r, theta);
      
        /// アップサンプルするためのスケールを決定します。ラバーバンドは回転の向きを無視して矩形なので向きを考慮します。 
        /// そのために以下の実装が必要
         _pdfAppearWidth = m_rubberBandRect.width();
         _pdfAppearHeight = m_rubberBandRect.height();
    }

	/**
	 * Must run before the view is laid out or drawn.
	 */
	public void setParentInfo(PDFLocation ownerViewController) {
		m_ownerViewController = ownerViewController;
   }

	/**
	 * Inverse of layoutPDFView: turns a copy of the band back, then measures its offset from the
	 * paper's top-left and its width against the PDF width, all in paper units. Example: paper
	 * scale 2, PDF width 100 and an unturned band 150 pixels wide give a scale of 0.75.
	 */
	public void setResult() {
		    RectF rr = new RectF(m_rubberBandRect);
	        replaceRubberBandRectDirection(rr, m_ownerViewController.orientation);
	        m_ownerViewController.offsetX = (rr.left - m_scaledPaperRect.left) / m_paperScale;
	        m_ownerViewController.offsetY = (rr.top - m_scaledPaperRect.top) / m_paperScale;
	        m_ownerViewController.scale = rr.width() / m_paperScale / m_ownerViewController.pdfSize.width;

	}
	
    /**
     * Maps a handle index to edge bits that moveHandle decodes back; an unknown index gives 0,
     * which means no drag.
     */
    private int indexToBits(int index) {
        switch(index) {
        case LT:
        	return LBit | TBit;
        case RT:	
        	return RBit | TBit;
        case LB:	
        	return LBit | BBit;
        case RB:	
        	return RBit | BBit;
        case LM:
        	return LBit;
        case TM:
        	return TBit;
        case RM:
        	return RBit;
        case BM:
        	return BBit;
        }
        return 0;
    }
    
	/**
	 * Treats 45 up to 135 degrees and 225 up to 315 degrees as sideways, so 90 and 270 are
	 * sideways while 0 and 180 are not.
	 */
	boolean isSidewaysOrientation(float orientation) {
	    return ((orientation >= 45) && (orientation < 135)) || ((orientation >= 225) && (orientation < 315)) ? true : false;
	}
}
