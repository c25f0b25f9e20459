/*
 * Sizes, positions and paints a yellow help balloon that points at part of another view, and
 * places a tappable web-link button inside it. The item takes its view, anchor rectangle and
 * anchor side from an FxItem and fetches its text from HelpController. layout() must run first: it
 * sets the balloon and anchor rectangles in base-view coordinates, which drawRect(),
 * makeBaloonPath() and layoutButton() then read. Most sizes come from dp helpers that switch
 * between tablet and phone values on each call. fixdDir() separately sorts a point into one of
 * four directions around a rectangle.
 */
package com.zenvitec.ui.help;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiHoverButton;
import com.zenvitec.ui.flexible.FxItem;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;

public class HelpItem extends FxItem{
    
    /**
     * Chooses which outline makeBaloonPath() builds; the copying constructor sets it to the source
     * item's anchorState.
     */
    public FxManager.FxAnchorState anchorStateReal;
    /**
     * Balloon bounds in base-view coordinates, set by layout() or setRect() and read by drawing,
     * path building and button placement; null until one of those runs.
     */
    Rect m_messageRect;
    /**
     * Anchor rectangle converted into base-view coordinates by layout(); its centre is the point
     * the arrow aims at.
     */
    Rect m_anchorRectReal;
    private String m_message;
    Rect m_rect;
    Path m_path;
    /**
     * When false, drawRect() draws nothing, isVisible() reports false and layoutButton() returns
     * null.
     */
    boolean m_enabled;
    boolean m_layoutFin;
    UiHoverButton m_webBtn;
    
    /**
     * Each helper converts dp to pixels on every call; the _PHONE variants are used when
     * MMJCM_IS_PAD() is false.
     */
    private float    BH_M()                 {return CmUtils.dipToPx(12.0f);};
    private float    BH_M_PHONE()           {return CmUtils.dipToPx(8.0f);};
    private float    MARGIN_B()             {return CmUtils.dipToPx(4.0f);};
    private float    PADDING()              {return CmUtils.dipToPx(4.0f);};
    private float    BH_P_PHONE()           {return CmUtils.dipToPx(2.0f);};
    private float    BH_SIZE_W()            {return CmUtils.dipToPx(250.0f);};
    private float    BH_SIZE_W_PHONE()      {return CmUtils.dipToPx(208.0f);};
    private float    BALOON_UNIT()          {return CmUtils.dipToPx(12.0f);};
    private float    BALOON_RADIUS()        {return CmUtils.dipToPx(4.0f);};
    private float    WEB_LINK_ICON_W()      {return CmUtils.dipToPx(16.0f);};
    private float    BH_FONT_SIZE()         {return CmUtils.dipToPx(16.0f);};
    private float    BH_FONT_SIZE_PHONE()   {return CmUtils.dipToPx(12.0f);};
    

    /**
     * Outline geometry: BH_R is the corner radius, BH_ARROW_H the arrow depth, BH_ARROW_HW half
     * its base, BH_ARROW_OFFSET how far the tip stops short of the anchor centre, and BH_LIM_P the
     * margin that decides which arrow form is used.
     */
    private float    BH_LIM_P()             {return CmUtils.dipToPx(9.5f);};
    private float    BH_R()                 {return CmUtils.dipToPx(4.0f);};
    private float    BH_BIG_R()             {return CmUtils.dipToPx(7.0f);};
    private float    BH_LINE_HW()           {return CmUtils.dipToPx(1.5f);};
    private float    BH_ARROW_H()           {return CmUtils.dipToPx(8.0f);};
    private float    BH_ARROW_W()           {return CmUtils.dipToPx(12.0f);};
    private float    BH_ARROW_HW()          {return CmUtils.dipToPx(6.0f);};
    private float    BH_ARROW_LUG()         {return CmUtils.dipToPx(4.5f);};
    private float    BH_ARROW_OFFSET()      {return CmUtils.dipToPx(8.0f);};
    
    public boolean layoutFin() { return m_layoutFin;  }
    public void layoutFin(boolean value) { m_layoutFin = value; }
    public boolean enabled() {  return m_enabled;  }
    public void enabled(boolean b) {
        m_enabled = b;
    }
    public Rect frame() {
        return m_messageRect;
    }
    public Rect anchorRectReal() {
        return m_anchorRectReal;
    }
    
    /**
     * Copies the target view, id, anchor rectangle and anchor side from the source, so
     * anchorStateReal and anchorState start out equal.
     */
    public HelpItem(FxItem rhs){
        uiPartView = rhs.uiPartView;
        
        this.fxid = rhs.fxid;
        this.anchorStateReal = this.anchorState = rhs.anchorState;
        this.anchorRect = rhs.anchorRect;
        m_message = HelpController.helpMessage(rhs.fxid);
        m_layoutFin = false;
        m_enabled  = true;
    }
    
    /**
     * Sets only the id, the message and the flags; the view and anchor fields are left as FxItem
     * leaves them.
     */
    public HelpItem(FxManagerDef.FxId fxid) {
        this.fxid = fxid;
        m_message = HelpController.helpMessage(fxid);
        m_layoutFin = false;
        m_enabled  = true;     
    }
    /**
     * Places the rectangle with its top-left at (dx, dy) and keeps its size, so dx and dy are
     * absolute positions, not offsets: (10,10,60,40) moved to (100,5) becomes (100,5,150,35).
     */
    private void MoveRect(Rect rect,int dx,int dy){
        int w = rect.width();
        int h = rect.height();
        rect.left = dx;
        rect.top  = dy;
        rect.right = dx + w;
        rect.bottom = dy+h;
    }
    
    /**
     * Fills the balloon outline, strokes a one-pixel grey border over it, then draws the wrapped
     * message inside m_messageRect; the rect argument is not read.
     */
    public void drawRect(Canvas canvas, Rect rect){
        if(!m_enabled) return;
        Path path = makeBaloonPath();
        canvas.save();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 255, 242, 142));
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(255, 199, 199, 199));
        canvas.drawPath(path, paint);
        
        // Text size and wrap width match those in layout(), so the text fills the box that
        // layout() measured.
        float fontsize = (MMJCM_IS_PAD())?BH_FONT_SIZE() :BH_FONT_SIZE_PHONE();

        int m = (int)((MMJCM_IS_PAD()) ?BH_M() :BH_M_PHONE());
        TextPaint  text_paint = new TextPaint();
        text_paint.setColor(Color.BLACK);
        text_paint.setTextSize(fontsize);
        text_paint.setTextAlign(Paint.Align.LEFT);
        text_paint.setAntiAlias(true);
        
        StaticLayout layout=null;
        layout = new StaticLayout(m_message, text_paint, (int)((MMJCM_IS_PAD()) ?BH_SIZE_W() :BH_SIZE_W_PHONE()),
                  Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        // Moves the origin to the message rectangle's corner plus the inner margin, because
        // StaticLayout draws from (0,0).
        canvas.translate(m_messageRect.left + m, m_messageRect.top + m);
        layout.draw(canvas);
        
        // Undoes the translate so later drawing on this canvas is not shifted.
        canvas.restore();        
    }
    /**
     * Tablet check against the current activity; it picks between the pad and phone dimensions
     * everywhere in this class.
     */
    boolean MMJCM_IS_PAD() {
        return CmUtils.isTabletSize(UiCurrentActivityManager.getInstance().getCurrentActivity());
    }
    /**
     * Returns the height of the text wrapped at textWidth, which layout() uses to size the
     * balloon.
     */
    private int getTextHeight(CharSequence source, int textWidth, float fontSize) {
        TextPaint  paint = new TextPaint();
        paint.setTextSize(fontSize);

        StaticLayout staticLayout = new StaticLayout(source, paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        return staticLayout.getHeight();
    }
    private Rect convertRect(Rect rc, View fromView, View toView) {
        return CmUtils.transformRect(rc, fromView, toView);
    }
    /**
     * Sizes the balloon to the wrapped text, puts the anchor into base-view coordinates, places
     * the balloon on the side that anchorState names, then pushes it back inside the base view; it
     * stores and returns the result.
     */
    public Rect layout(View baseview, FxManager.FxAnchorState anchorState) {
        float fontsize = (MMJCM_IS_PAD())?BH_FONT_SIZE() :BH_FONT_SIZE_PHONE();
        int   m        = (int) ((MMJCM_IS_PAD())? BH_M()         :BH_M_PHONE()   );
        int   w        = (int) ((MMJCM_IS_PAD())? BH_SIZE_W()    :BH_SIZE_W_PHONE()   );
        int h = getTextHeight(m_message, w, fontsize);
        
        // Width is the wrap width plus a margin on each side plus room for the web-link icon: on a
        // tablet at density 1 that is 250 + 24 + 16 = 290 px.
        m_messageRect = new Rect(0, 0, (int)(w+m*2+WEB_LINK_ICON_W()), h + m*2);
        
        Rect anchorRectReal=null;
        // An empty anchor rectangle means the whole part view is the anchor.
        if(!anchorRect.isEmpty()) {
            anchorRectReal = convertRect(anchorRect,uiPartView,baseview);
        } else {
            Rect ancRc = new Rect(0, 0, uiPartView.getWidth(), uiPartView.getHeight());
            anchorRectReal = convertRect(ancRc,uiPartView,baseview);
        }
        m_anchorRectReal = anchorRectReal;
        
        Rect mrc = m_messageRect;
        // TOP and CENTER put the balloon below the anchor, BOTTOM puts it above, RIGHT puts it to
        // the left and vertically centred; any other state leaves it at (0,0). At density 1 the
        // TOP gap is 4 + 12 - 4 = 12 px below the anchor's bottom.
        if(anchorState == FxManager.FxAnchorState.TOP || anchorState == FxManager.FxAnchorState.CENTER) {
            MoveRect(mrc,anchorRectReal.centerX()-mrc.width()/2,(int)(anchorRectReal.bottom+MARGIN_B()+BALOON_UNIT()-PADDING()));
        } else if(anchorState == FxManager.FxAnchorState.BOTTOM){
            MoveRect(mrc,anchorRectReal.centerX()-mrc.width()/2,(int)(anchorRectReal.top-MARGIN_B()-BALOON_UNIT()+PADDING()-mrc.height()));
        } else if(anchorState == FxManager.FxAnchorState.RIGHT) {
            MoveRect(mrc,(int)(anchorRectReal.left-mrc.width()-BALOON_UNIT()),anchorRectReal.centerY()-mrc.height()/2);
        }
        // The right-edge clamp runs before the left-edge clamp, so a balloon wider than the base
        // view ends up pinned to the left edge.
        if(baseview.getWidth() < mrc.right){
            MoveRect(mrc, baseview.getWidth() - mrc.width(), mrc.top);
        }
        if(mrc.left < 0){
            MoveRect(mrc, 0, mrc.top);            
        }
        // Lifts the box so its bottom meets the view's bottom and keeps its height: with height
        // 800 and box 700..900, top becomes 600 and bottom 800. No clamp is applied at the top
        // edge.
        if(baseview.getHeight() < mrc.bottom) {
            int nw = baseview.getHeight() - mrc.height();
            int skip_h = mrc.top - nw;
            mrc.top = nw;
            mrc.bottom = mrc.bottom - skip_h;
        }
        m_messageRect = mrc;
        return mrc;
    };
    /**
     * Builds the outline from m_messageRect and m_anchorRectReal, so layout() must have run. The
     * shape follows anchorStateReal, not the side passed to layout(). States other than the four
     * handled return null.
     */
    Path makeBaloonPath(){
        int p = (int)((MMJCM_IS_PAD())? PADDING() :BH_P_PHONE());

        Rect mrc = new Rect(m_messageRect);
        // Shrinks the box by the padding, 4 dp on tablets and 2 dp on phones, so the outline sits
        // inside the laid-out rectangle.
        mrc.inset(p, p);
        if(anchorStateReal == FxManager.FxAnchorState.TOP || anchorStateReal == FxManager.FxAnchorState.CENTER) {
              return makeBaloonPathSub(mrc,m_anchorRectReal.centerX(),m_anchorRectReal.centerY());
        } else if(anchorStateReal == FxManager.FxAnchorState.BOTTOM){
              return makeBaloonPathSub(mrc,m_anchorRectReal.centerX(),m_anchorRectReal.centerY());
        } else if(anchorStateReal == FxManager.FxAnchorState.RIGHT) {
            return makeBaloonPathSub(mrc,m_anchorRectReal.centerX(),m_anchorRectReal.centerY());
        } else {
            return null;
        }
    };
    // Outline of the balloon with its arrow pointing at (ptx, pty)
    Path makeBaloonPathSub(Rect mrc,float ptx,float pty) {
        // Each branch starts at a point on the body, joins to an arrow stem, draws the triangular
        // arrow out to its tip, and then runs round the body's corners with arcs of radius r
        // before closing. Path.arcTo draws a straight line from the current point to the start of
        // each arc, which forms the straight edges.
        float r = BH_R();
        Path path = new Path();
        // For RIGHT the anchor lies to the right of the body; pty is compared with the body's top
        // and bottom, each pulled inward by BH_LIM_P, to choose an upward, sideways or downward
        // arrow.
        if(anchorStateReal == FxManager.FxAnchorState.RIGHT) {
            // The anchor centre is above the body's upper limit, so the arrow points up with its
            // tip BH_ARROW_OFFSET below the anchor centre.
            if(mrc.top + BH_LIM_P() > pty) {
                float tip_y = pty + BH_ARROW_OFFSET();
                float sy = mrc.top + BH_R();
                // Keeps the starting y no higher than the arrow's base, so the stem never crosses
                // the tip.
                if(BH_ARROW_H() + tip_y > sy){
                    sy = BH_ARROW_H() + tip_y;
                }
                float sx = mrc.right;
                path.moveTo(sx, sy);
                
                float ey = sy + r;
                float d = r * 2.0F;
                float oy = ey - d;
                path.arcTo(new RectF(sx, oy, sx + d, ey) , 180F, -90F);
                
                float lx = ptx - BH_LINE_HW();
                path.arcTo(new RectF(lx - d, oy, lx, ey) , 90F, -90F);
                
                float ay = BH_ARROW_H() + tip_y;
                path.lineTo(lx, ay);
                path.lineTo(ptx - BH_ARROW_HW(), ay);
                path.lineTo(ptx, tip_y);
                float ay2 = tip_y + BH_ARROW_H();
                path.lineTo(BH_ARROW_HW() + ptx, ay2);
                float rx = ptx + BH_LINE_HW();
                path.lineTo(rx, ay2);
                
                // After the arrow, the outline turns back toward the body's right edge and then
                // runs round the corners in order: bottom-right, bottom-left, top-left, top-right.
                float by = sy + BH_LINE_HW() * 2.0F + BH_R();
                path.arcTo(new RectF(rx - BH_BIG_R() * 2.0F, by - BH_BIG_R() * 2.0F, rx, by) , 0F, 90F);
                
                float right = mrc.right;
                path.arcTo(new RectF(right, by, right + d, by + d) , 270F, -90F);
                
                float bottom = mrc.bottom;
                float bt = bottom - d;
                path.arcTo(new RectF(right - d, bt, right, bottom) , 0F, 90F);
                
                float left = mrc.left;
                float lr = left + d;
                path.arcTo(new RectF(left, bt, lr, bottom) , 90F, 90F);
                
                float top = mrc.top;
                float tb = top + d;
                path.arcTo(new RectF(left, top, lr, tb) , 180F, 90F);
                
                path.arcTo(new RectF(mrc.right - d, top, mrc.right, tb) , 270F, 90F);
                path.close();
            } else if(mrc.bottom - BH_LIM_P() > pty) {
                float tip_x = ptx - BH_ARROW_OFFSET();
                float sy = pty - BH_LINE_HW() - BH_R();
                float sx = mrc.right;
                path.moveTo(sx, sy);
                
                float ey = sy + r;
                float d = r * 2.0F;
                path.arcTo(new RectF(sx, ey - d, sx + d, ey) , 180F, -90F);
                
                float ax = tip_x - BH_ARROW_H();
                path.lineTo(ax, ey);
                path.lineTo(ax, pty - BH_ARROW_HW());
                path.lineTo(tip_x, pty);
                path.lineTo(ax, BH_ARROW_HW() + pty);
                float ly = pty + BH_LINE_HW();
                path.lineTo(ax, ly);
                
                float right = mrc.right;
                path.arcTo(new RectF(right, ly, right + d, ly + d) , 270F, -90F);
                
                float bottom = mrc.bottom;
                float bt = bottom - d;
                path.arcTo(new RectF(right - d, bt, right, bottom) , 0F, 90F);
                
                float left = mrc.left;
                float lr = left + d;
                path.arcTo(new RectF(left, bt, lr, bottom) , 90F, 90F);
                
                float top = mrc.top;
                float tb = top + d;
                path.arcTo(new RectF(left, top, lr, tb) , 180F, 90F);
                
                path.arcTo(new RectF(mrc.right - d, top, mrc.right, tb) , 270F, 90F);
                path.close();
            } else {
                // The anchor centre is near or below the body's bottom, so the arrow points down
                // with its tip BH_ARROW_OFFSET above the anchor centre.
                float tip_y = pty - BH_ARROW_OFFSET();
                float sy = mrc.bottom - (BH_R() * 3.0F + BH_LINE_HW() * 2.0F);
                // Keeps the start far enough above the tip to fit the arrow depth, two corner
                // radii and the stem width.
                if(sy > tip_y - (BH_ARROW_H() + BH_R() * 2.0F + BH_LINE_HW() * 2.0F)){
                    sy = tip_y - (BH_ARROW_H() + BH_R() * 2.0F + BH_LINE_HW() * 2.0F);
                }
                float sx = mrc.right;
                path.moveTo(sx, sy);
                
                float ey = sy + r;
                path.arcTo(new RectF(sx, ey, sx, ey) , 180F, -90F);
                
                float lx = BH_LINE_HW() + ptx;
                path.arcTo(new RectF(lx - BH_BIG_R() * 2.0F, ey, lx, BH_BIG_R() * 2.0F + ey) , 270F, 90F);
                
                float ay = tip_y - BH_ARROW_H();
                path.lineTo(lx, ay);
                path.lineTo(BH_ARROW_HW() + ptx, ay);
                path.lineTo(ptx, tip_y);
                path.lineTo(ptx - BH_ARROW_HW(), ay);
                float rx = ptx - BH_LINE_HW();
                path.lineTo(rx, ay);
                
                float by = sy + BH_R() + BH_LINE_HW() * 2.0F;
                float d = r * 2.0F;
                float bb = by + d;
                path.arcTo(new RectF(rx - d, by, rx, bb) , 0F, -90F);
                
                float right = mrc.right;
                path.arcTo(new RectF(right, by, right + d, bb) , 270F, -90F);
                
                float bottom = mrc.bottom;
                float bt = bottom - d;
                path.arcTo(new RectF(right - d, bt, right, bottom) , 0F, 90F);
                
                float left = mrc.left;
                float lr = left + d;
                path.arcTo(new RectF(left, bt, lr, bottom) , 90F, 90F);
                
                float top = mrc.top;
                float tb = top + d;
                path.arcTo(new RectF(left, top, lr, tb) , 180F, 90F);
                
                path.arcTo(new RectF(mrc.right - d, top, mrc.right, tb) , 270F, 90F);
                path.close();
            }
        } else if(anchorStateReal != FxManager.FxAnchorState.TOP && anchorStateReal != FxManager.FxAnchorState.CENTER) {
            if(anchorStateReal == FxManager.FxAnchorState.BOTTOM){
                // Starts on the bottom edge just right of the stem, draws the arrow down to its
                // tip, then runs round the bottom-left, top-left, top-right and bottom-right
                // corners.
                float tip_y = pty - BH_ARROW_OFFSET();
                float sx = BH_R() + BH_LINE_HW() + ptx;
                float sy = mrc.bottom;
                path.moveTo(sx, sy);
                
                float lx = BH_LINE_HW() + ptx;
                float ay = tip_y - BH_ARROW_H();
                float d = r * 2.0F;
                path.arcTo(new RectF(lx, sy, lx + d, sy + d) , 270F, -90F);
                
                path.lineTo(lx, tip_y - BH_ARROW_H());
                path.lineTo(BH_ARROW_HW() + ptx, ay);
                path.lineTo(ptx, tip_y);
                float ay2 = tip_y - BH_ARROW_H();
                path.lineTo(ptx - BH_ARROW_HW(), ay2);
                float rx = ptx - BH_LINE_HW();
                path.lineTo(rx, ay2);
                
                float bottom = mrc.bottom;
                path.arcTo(new RectF(rx - d, bottom, rx, bottom + d) , 0F, -90F);
                
                float left = mrc.left;
                float lr = left + d;
                path.arcTo(new RectF(left, bottom - d, lr, bottom) , 90F, 90F);
                
                float top = mrc.top;
                float tb = top + d;
                path.arcTo(new RectF(left, top, lr, tb) , 180F, 90F);
                
                float right = mrc.right;
                float rl = right - d;
                path.arcTo(new RectF(rl, top, right, tb) , 270F, 90F);
                
                path.arcTo(new RectF(rl, mrc.bottom - d, right, mrc.bottom) , 0F, 90F);
                path.close();
            }
        } else if(mrc.right - BH_LIM_P() < ptx) {
            float tip_x = ptx - BH_ARROW_OFFSET();
            float sx = mrc.right - (3.0F * r + BH_LINE_HW() * 2.0F);
            float sy = mrc.top;
            path.moveTo(sx, sy);
            
            float ex = sx + r;
            float d = r * 2.0F;
            path.arcTo(new RectF(ex - d, sy - d, ex, sy) , 90F, -90F);
            
            float ly = pty - BH_LINE_HW();
            path.arcTo(new RectF(ex, ly, BH_BIG_R() * 2.0F + ex, BH_BIG_R() * 2.0F + ly) , 180F, 90F);
            
            float ax = tip_x - BH_ARROW_H();
            path.lineTo(ax, ly);
            path.lineTo(ax, pty - BH_ARROW_HW());
            path.lineTo(tip_x, pty);
            path.lineTo(ax, BH_ARROW_HW() + pty);
            float by = pty + BH_LINE_HW();
            path.lineTo(ax, by);
            
            float cl = mrc.right - d;
            float cr = cl + d;
            path.arcTo(new RectF(cl, by, cr, by + d) , 270F, -90F);
            path.arcTo(new RectF(cl, mrc.top - d, cr, mrc.top) , 180F, -90F);
            path.arcTo(new RectF(mrc.right - d, mrc.top, mrc.right, mrc.top + d) , 270F, 90F);
            path.arcTo(new RectF(mrc.right - d, mrc.bottom - d, mrc.right, mrc.bottom) , 0F, 90F);
            path.arcTo(new RectF(mrc.left, mrc.bottom, mrc.left, mrc.bottom) , 90F, 90F);
            path.arcTo(new RectF(mrc.left, mrc.top, mrc.left + d, d + mrc.top) , 180F, 90F);
            path.close();
        } else {
            // Keeps the upward arrow at least BH_LIM_P inside the left edge: with the body's left
            // at 100 and BH_LIM_P at 9.5, an anchor at x 50 gives a tip at x 109.5.
            ptx = Math.max(ptx, mrc.left + BH_LIM_P());
            float tip_y = pty + BH_ARROW_OFFSET();
            float sx = ptx - BH_R() - BH_LINE_HW();
            float sy = mrc.top;
            path.moveTo(sx, sy);
            
            float lx = ptx - BH_LINE_HW();
            float ay = BH_ARROW_H() + tip_y;
            float d = r * 2.0F;
            path.arcTo(new RectF(lx - d, sy - d, lx, sy) , 90F, -90F);
            
            path.lineTo(lx, BH_ARROW_H() + tip_y);
            path.lineTo(ptx - BH_ARROW_HW(), ay);
            path.lineTo(ptx, tip_y);
            float ay2 = tip_y + BH_ARROW_H();
            path.lineTo(BH_ARROW_HW() + ptx, ay2);
            float rx = ptx + BH_LINE_HW();
            path.lineTo(rx, ay2);
            
            path.arcTo(new RectF(rx, mrc.top - d, rx + d, mrc.top) , 180F, -90F);
            path.arcTo(new RectF(mrc.right - d, mrc.top, mrc.right, mrc.top + d) , 270F, 90F);
            path.arcTo(new RectF(mrc.right - d, mrc.bottom - d, mrc.right, mrc.bottom) , 0F, 90F);
            path.arcTo(new RectF(mrc.left, mrc.bottom - d, mrc.left + d, mrc.bottom) , 90F, 90F);
            path.arcTo(new RectF(mrc.left, mrc.top, mrc.left + d, d + mrc.top) , 180F, 90F);
            path.close();
        }
        return path;
    }
    /**
     * True only if the item is enabled and the part view and every ViewGroup above it are VISIBLE;
     * it does not check whether the view is on screen.
     */
    boolean  isVisible(){
        if(!m_enabled) return false;
        if(uiPartView.getVisibility() != View.VISIBLE) return false;
        ViewParent parent = uiPartView.getParent();
        // Stops at the first parent that is not a ViewGroup, such as the root of the view
        // hierarchy.
        while(parent!=null && parent instanceof ViewGroup){
            ViewGroup vg = (ViewGroup)parent;
            if(vg.getVisibility() != View.VISIBLE) return false;
            parent = vg.getParent();
        }        
        return true;
    }
    /**
     * Replaces the balloon rectangle directly, skipping layout(); drawing and button placement
     * then use this value.
     */
    void setRect(Rect rect){
        m_messageRect = rect;
    }
    /**
     * Places a 30 dp button 4 dp in from the balloon's right edge and centred vertically. At
     * density 1, with the balloon at (255,100,545,180), it lands at left 511 and top 125. Returns
     * null when disabled but leaves any existing button in place.
     */
    View layoutButton(FrameLayout baseview) {
        if(!m_enabled) return null;
        int btnsize = (int)(CmUtils.dipToPx(30.0f));
        Rect btnRect = new Rect();
        btnRect.left = (int) (m_messageRect.right - btnsize - CmUtils.dipToPx(4.0f));
        btnRect.top  = (m_messageRect.top + (m_messageRect.height() - btnsize)/2);
        btnRect.right = btnRect.left + btnsize;
        btnRect.bottom = btnRect.top + btnsize;        

        // The button is created and added to baseview only once; later calls only move it.
        if(m_webBtn == null){
            m_webBtn = new UiHoverButton(baseview.getContext());
            m_webBtn.setClickable(true);
            m_webBtn.setFocusable(false);
            m_webBtn.setSize(btnsize,btnsize);
            Bitmap normal = ImageUtils.loadAssetBitmap(R.drawable.help_web_link);
            Bitmap pushed = HoverCm.makePushImage(normal);
            setNoFocusBtn(m_webBtn, normal,pushed);
            baseview.addView(m_webBtn);
        }
        // Translation sets the position, so the button is expected to sit at the FrameLayout's
        // top-left, the default for a child with no gravity.
        m_webBtn.setTranslationX(btnRect.left);        
        m_webBtn.setTranslationY(btnRect.top);
        return m_webBtn;
    }
    /**
     * The four directions that fixdDir() can return.
     */
    private enum HelpBaloonDir {
        H_B_UP,
        H_B_DW,
        H_B_LT,
        H_B_RT,
    };
    /**
     * Same rectangle as frame(), null before layout() or setRect().
     */
    Rect getRect(){
        return m_messageRect;
    }
    /**
     * Sorts a point by where it lies around frc. Above the rectangle gives UP, or LT or RT when
     * the point is further out sideways than up. Below gives DW. Level with the rectangle and to
     * its right gives RT. Anything else gives DW.
     */
    HelpBaloonDir fixdDir(Rect frc,float x,float y){
        if(y<frc.top){
            if(frc.right < x){
                float x_0 = frc.right;
                float y_0 = frc.top - y;
                float x_1 = x - x_0;
                float y_1 = y_0;
                // Because y_1 equals y_0, this compares dy/dx with dx/dy, which is true exactly
                // when the vertical distance is larger. The point (230,20) against (0,100,200,300)
                // has dy 80 and dx 30, so UP; the point (250,60) has dy 40 and dx 50, so RT.
                if((y_0/x_1) > (x_1/y_1)){                    
                    return HelpBaloonDir.H_B_UP;
                } else {
                    return HelpBaloonDir.H_B_RT;
                }
            } else if(x < frc.left){
                float x_0 = frc.left;
                float y_0 = frc.top - y;
                float x_1 = x_0 - x;
                float y_1 = y_0;
                if((y_0/x_1) > (x_1/y_1)){                    
                    return HelpBaloonDir.H_B_UP;
                } else {
                    return HelpBaloonDir.H_B_LT;
                }
            } else {
                return HelpBaloonDir.H_B_UP;
            }
        }
        else if(y > frc.bottom){
            return HelpBaloonDir.H_B_DW;
        }
        else {

            // Within the vertical span, a point to the right gives RT; points inside or to the
            // left fall through to DW.
            if(x > frc.right){
                if(frc.top > y){
                    float x_0 = frc.right;
                    float y_0 = frc.top - y;
                    float x_1 = x - x_0;
                    float y_1 = y_0;
                    if((y_0/x_1) > (x_1/y_1)){                    
                        return HelpBaloonDir.H_B_RT;
                    } else {
                        return HelpBaloonDir.H_B_UP;
                    }
                }
                else if(frc.bottom < y){
                    float x_0 = frc.right;
                    float y_0 = y - frc.bottom;
                    float x_1 = x - x_0;
                    float y_1 = y_0; 
                    if((y_0/x_1) > (x_1/y_1)){                    
                        return HelpBaloonDir.H_B_RT;
                    } else {
                        return HelpBaloonDir.H_B_UP;
                    }
                }
                return HelpBaloonDir.H_B_RT;
            }
        }
        return HelpBaloonDir.H_B_DW;
    }
    /**
     * Gives the view a background that shows the pushed bitmap while pressed and the normal bitmap
     * otherwise.
     */
    private void setNoFocusBtn(final View v, final Bitmap normal, final Bitmap pushed) {
        final Resources res = CmUtils.getApplicationContext().getResources();

        StateListDrawable dr = new StateListDrawable();
        BitmapDrawable nor = new BitmapDrawable(res, normal);
        BitmapDrawable pus = new BitmapDrawable(res, pushed);

        // StateListDrawable uses the first entry that matches; the negated pressed entry matches
        // every non-pressed state.
        dr.addState(new int[] {android.R.attr.state_pressed}, pus);
        dr.addState(new int[] {-android.R.attr.state_pressed}, nor);

        v.setBackgroundDrawable(dr);
    }
}
