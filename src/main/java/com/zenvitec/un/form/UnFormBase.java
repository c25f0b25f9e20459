/*
 * Draws a form unit from model properties: a background fill, images taken from attachments,
 * scaled vector shapes and per-side borders. init creates a hidden, non-clipping child sprite that
 * receives the images. setGeometricProps stores position, size and rotation in both model and
 * sprite, places that child inside margin and padding, redraws through updateSprite and then shows
 * both sprites, so init must run first. updateSprite clears and repaints in a fixed order
 * (background, images, shapes, subclass hook, border), so the border ends on top. Static helpers
 * align boxes, collect image tickets and derive a paper size from a screen resolution.
 */
package com.zenvitec.un.form;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.AttachmentsModelVisitContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class UnFormBase extends NtUnitController
{
	/**
	 * Each constant has a fixed integer code; valueOf(int) scans the constants and returns null
	 * when no code matches, e.g. valueOf(5) gives null.
	 */
	public enum MMJUNFORM_LENGTH_TYPE {
		AUTO(0),
		LENGTH(1),
		PERCENT(2);

		private int m_value;
		MMJUNFORM_LENGTH_TYPE(int value) {
			this.m_value = value;
		}
		public int getIntValue() {
			return this.m_value;
		}
		public static  MMJUNFORM_LENGTH_TYPE valueOf(int value) {
			for (MMJUNFORM_LENGTH_TYPE op : MMJUNFORM_LENGTH_TYPE.values()) {
			    if (op.getIntValue() == value) {
			      return op;
			    }
			}
			return null;
		}
	};

	/**
	 * Horizontal alignment codes read from the halign property; boxOffsetX treats EQUALLY like
	 * LEFT and returns 0 for it.
	 */
	public enum MMJHAlign {
		EQUALLY(0),
		LEFT(1),
		CENTER(2),
		RIGHT(3);

		private int m_value;
		MMJHAlign(int value) {
			this.m_value = value;
		}
		/**
		 * Private, yet the outer class calls it to supply default codes, which Java allows within
		 * one top-level class.
		 */
		private int getIntValue() {
			return this.m_value;
		}
		public static  MMJHAlign valueOf(int value) {
			for (MMJHAlign op : MMJHAlign.values()) {
				if (op.getIntValue() == value) {
					return op;
				}
			}
			return null;
		}
	};

	/**
	 * Vertical alignment codes read from the valign property; boxOffsetY treats EQUALLY like TOP.
	 */
	public enum MMJVAlign {
		EQUALLY(0),
		TOP(1),
		CENTER(2),
		BOTTOM(3);

		private int m_value;
		MMJVAlign(int value) {
			this.m_value = value;
		}
		private int getIntValue() {
			return this.m_value;
		}
		public static  MMJVAlign valueOf(int value) {
			for (MMJVAlign op : MMJVAlign.values()) {
				if (op.getIntValue() == value) {
					return op;
				}
			}
			return null;
		}
	};

	/**
	 * Image placement mode taken from an image's style property; an unknown code maps to null in
	 * valueOf.
	 */
	public enum FormImageStyle {
		ORGSIZE(0),
		FIT_TO_RECT(1),
		TILED(2);

		private int m_value;
		FormImageStyle(int value) {
			this.m_value = value;
		}
		private int getIntValue() {
			return this.m_value;
		}

		public static  FormImageStyle valueOf(int value) {
			for (FormImageStyle op : FormImageStyle.values()) {
				if (op.getIntValue() == value) {
					return op;
				}
			}
			return null;
		}
	};

	/**
	 * Used only by the TILED style: it decides which sides of the tiled area follow the form
	 * sprite and which keep the bitmap size.
	 */
	public enum FormImageRepeat {
		XY(0),
		X(1),
		Y(2);

		private int m_value;
		FormImageRepeat(int value) {
			this.m_value = value;
		}
		private int getIntValue() {
			return this.m_value;
		}

		public static  FormImageRepeat valueOf(int value) {
			for (FormImageRepeat op : FormImageRepeat.values()) {
				if (op.getIntValue() == value) {
					return op;
				}
			}
			return null;
		}
	};

	/**
	 * Property keys and model type names read from the unit model and from its image and shape
	 * children.
	 */
	static final String PROP_IMAGES = "images";
	static final String PROP_IMAGE = "image";
	static final String SHAPES = "shapes";
    static final String SHAPE = "shape";
    static final String PROP_IMAGE_TICKET = "imageTicket";
    static final String PROP_HALIGN = "halign";
    static final String PROP_VALIGN = "valign";

    /**
     * Model types of shape children, matched against getModelType in updateFormShapes; any other
     * type gets its style applied but draws nothing.
     */
    static final String RECT    = "rect";
    static final String ARC     = "arc";
    static final String LINE    = "line";
    static final String CIRCLE  = "circle";

	static final String PROP_WIDTH 	  = "width";
	static final String PROP_HEIGHT	  = "height";
	static final String PROP_X		  = "x";
	static final String PROP_Y		  = "y";

	static final String  PROP_BEZIERPATH = "path";

    static final String PROP_START_X = "sx";
    static final String PROP_START_Y = "sy";
    static final String PROP_END_X = "ex";
    static final String PROP_END_Y = "ey";
    static final String PROP_OTHER_X = "ox";
    static final String PROP_OTHER_Y = "oy";
    static final String PROP_RADIUS = "r";

	/**
	 * Child of _sprite that receives image drawing; created in init, hidden until
	 * setGeometricProps sizes it, and null after destroyController.
	 */
	protected Sprite m_formSprite = null;

	public UnFormBase(ControllerContext context, IModel model, String type) {
		super(context, model, type);
	}

	@Override
	protected void init(ControllerContext context) {
		super.init(context);

		_sprite.setClipping(true);

		m_formSprite = new Sprite();
		m_formSprite.setClipping(false);
		// Kept hidden until setGeometricProps has given it a position and size.
		m_formSprite.setVisible(false);
		_sprite.addChild(m_formSprite);
	}

	@Override
	protected void initAfter(ControllerContext context, int page) {
		super.initAfter(context, page);
	}
	@Override
	public void destroyController(ControllerContext context) {
		// Detach and clear the child before the parent teardown; the null check makes a second
		// call skip this step.
		if (m_formSprite != null) {
			_sprite.removeChild(m_formSprite);
			m_formSprite.getGraphics().clear();
			m_formSprite = null;
		}

		super.destroyController(context);
	}


	@Override
	public SizeF getMinSize() {
		// A zero minimum lets the unit shrink to any size.
		return new SizeF(0F, 0F);
	}

	@Override
	public boolean canFocus() {
		return false;
	}

	@Override
	public boolean isContainer() {
		return false;
	}

	@Override
	public void setGeometricProps(GeometricProps gp, EditContext ec, NtUnitController.GeometricPropsOption opt) {
		IModel model = getModel();

		// Each part of gp is optional; only the non-null ones are written to the model and
		// mirrored on the sprite.
		if (gp.origin != null) {
			float x = gp.origin.x;
			float y = gp.origin.y;
			model.setProperty(PROP_X, x);
			model.setProperty(PROP_Y, y);
			_sprite.setX(x);
			_sprite.setY(y);
		}
		if (gp.size != null) {
			float h = gp.size.height;
			float w = gp.size.width;
			model.setProperty(PROP_HEIGHT, h);
			model.setProperty(PROP_WIDTH, w);
			_sprite.setWidth(w);
			_sprite.setHeight(h);
		}
		if (gp.rotation != null) {
			model.setProperty("rotation", gp.rotation);
			_sprite.setRotation(gp.rotation);
		}

		// The child must be resized before updateSprite, because updateFormImage measures images
		// against its width and height. Its origin sits inside margin and padding, e.g.
		// margin-left 10 and padding-left 5 put it at x 15.
		m_formSprite.setX(getMarginLeft() + getPaddingLeft());
		m_formSprite.setY(getMarginTop() + getPaddingTop());
		m_formSprite.setWidth(getContentWidth());
		m_formSprite.setHeight(getContentHeight());
		updateSprite(ControllerContext.MediaType.MEDIATYPE_NONE);

		// Visibility is set only after the first redraw, so the child hidden in init first appears
		// already drawn.
		if(!_sprite.isVisible()) {
			_sprite.setVisible(true);
		}
		if(!m_formSprite.isVisible()) {
			m_formSprite.setVisible(true);
		}
	}

	@Override
	public float getWidth() {
		// A zero width falls back to the page's paper width; getHeight does the same with the
		// paper height.
		float width = super.getWidth();
		if(width == 0) {
			width = pageController().getPaperWidth();
		}
		return width;
	}

	@Override
	public float getHeight() {
		float height = super.getHeight();
		if(height == 0) {
			height = pageController().getPaperHeight();
		}
		return height;
	}

	public float getContentWidth() {
		// Subtracts both margins and both paddings, e.g. width 200, margins 10 and 10, padding 5
		// and 5 gives 170. The result goes negative if the insets exceed the width.
		return getWidth() - getMarginLeft() - getMarginRight() - getPaddingLeft() - getPaddingRight();
	}
	public float getContentHeight() {
		return getHeight() - getMarginTop() - getMarginBottom() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * Insets default to 0 when the model lacks the key; values are read as doubles and narrowed to
	 * float.
	 */
	public float getMarginTop()	{
		return (float)_model.getPropertyAsDouble("margin-top", 0);
	}
	public float getMarginRight() {
		return (float)_model.getPropertyAsDouble("margin-right", 0);
	}
	public float getMarginBottom() {
		return (float)_model.getPropertyAsDouble("margin-bottom", 0);
	}
	public float getMarginLeft() {
		return (float)_model.getPropertyAsDouble("margin-left", 0);
	}

	public float getPaddingTop() {
		return (float)_model.getPropertyAsDouble("padding-top", 0);
	}
	public float getPaddingRight() {
		return (float)_model.getPropertyAsDouble("padding-right", 0);
	}
	public float getPaddingBottom() {
		return (float)_model.getPropertyAsDouble("padding-bottom", 0);
	}
	public float getPaddingLeft() {
		return (float)_model.getPropertyAsDouble("padding-left", 0);
	}

	/**
	 * Bounds of the unit sprite in its parent's coordinates, passed along when registering line
	 * positions.
	 */
	protected RectEx spriteRect() {
		return new RectEx(_sprite.getX(), _sprite.getY(), _sprite.getWidth(), _sprite.getHeight());
	}

	public float getBorderWeightTop() {
		return (float)_model.getPropertyAsDouble("border-weight-top", 0);
	}
	public float getBorderWeightRight() {
		return (float)_model.getPropertyAsDouble("border-weight-right", 0);
	}
	public float getBorderWeightBottom() {
		return (float)_model.getPropertyAsDouble("border-weight-bottom", 0);
	}
	public float getBorderWeightLeft() {
		return (float)_model.getPropertyAsDouble("border-weight-left", 0);
	}
	/**
	 * Falls back to black when no border colour is stored.
	 */
	public String getBorderColor()		{
		String color = _model.getPropertyAsString("border-color");
		if(color != null) {
			return color;
		} else {
			return "#000000";
		}
	}
	public float getBorderAlpha() {
		return (float)_model.getPropertyAsDouble("border-alpha", 1.0);
	}
	/**
	 * Null means no background is painted.
	 */
	public String getBgColor() {
		return _model.getPropertyAsString("background-color");
	}
	public float getBgAlpha() {
		return (float)_model.getPropertyAsDouble("background-alpha", 1.0);
	}


	/**
	 * Repaints everything from model properties; both graphics are cleared first so repeated calls
	 * do not stack drawings. mediaType is passed through to the image, shape and subclass steps.
	 */
	protected void updateSprite(ControllerContext.MediaType mediaType)
	{
		float width = getWidth();
		float height = getHeight();
		float margin_top = getMarginTop();
		float margin_right = getMarginRight();
		float margin_bottom = getMarginBottom();
		float margin_left = getMarginLeft();
		float borderweight_top = getBorderWeightTop();
		float borderweight_right = getBorderWeightRight();
		float borderweight_bottom = getBorderWeightBottom();
		float borderweight_left = getBorderWeightLeft();

	    Graphics gs = _sprite.getGraphics();
	    gs.clear();
		m_formSprite.getGraphics().clear();

	    String bg_color = getBgColor();
	    // The background covers the full sprite, margins included, from 0,0 to width,height, with
	    // line width 0 so no outline is stroked.
	    if(bg_color != null) {
	    	gs.setLineWidth(0F);
		    int color = ColorUtils.parseColor(bg_color);
		    gs.setFillPaint(new PaintSolid(color));
		    gs.setFillAlpha(getBgAlpha());
	    	gs.drawRect(0F, 0F, width, height);
	    }

	    updateFormImages(mediaType);

	    updateFormShapes(mediaType);

		updateFormSprite(mediaType);

	    // The border is drawn last so it lies over images and shapes. Its rectangle is inset by
	    // the margins only, not by padding.
	    if(borderweight_top > 0. || borderweight_right > 0. || borderweight_bottom > 0. || borderweight_left > 0.)
	    {
		    int color = ColorUtils.parseColor(getBorderColor());
		    gs.setLinePaint(new PaintSolid(color));
		    gs.setLineAlpha(getBorderAlpha());
		    gs.setLineCap(LineCap.ROUND);
		    gs.setLineJoin(LineJoin.ROUND);

		    // Records the last side drawn, 1 for top up to 3 for bottom, so a side that follows a
		    // drawn neighbour continues the path without a moveTo and the corner joins. E.g. with
		    // only top and bottom set, the bottom side finds 1, not 2, and starts a new subpath at
		    // the bottom-right corner.
		    int continuousLineId = -1;
		    if(borderweight_top > 0.) {
		    	gs.setLineWidth(borderweight_top);
		    	gs.moveTo(margin_left, margin_top);
		    	gs.lineTo(width - margin_right, margin_top);
		    	continuousLineId = 1;
		    }

		    if(borderweight_right > 0.) {
		    	gs.setLineWidth(borderweight_right);
		    	if(continuousLineId != 1) {
		    		gs.moveTo(width - margin_right, margin_top);
		    	}
		    	gs.lineTo(width - margin_right, height - margin_bottom);
		    	continuousLineId = 2;
		    }
		    if(borderweight_bottom > 0.) {
		    	gs.setLineWidth(borderweight_bottom);
		    	if(continuousLineId != 2) {
		    		gs.moveTo(width - margin_right, height - margin_bottom);
		    	}
		    	gs.lineTo(margin_left, height - margin_bottom);
		    	continuousLineId = 3;
		    }
		    if(borderweight_left > 0.) {
		    	gs.setLineWidth(borderweight_left);
		    	if(continuousLineId != 3) {
		    		gs.moveTo(margin_left, height - margin_bottom);
		    	}
		    	gs.lineTo(margin_left, margin_top);
		    }
		    gs.closePath();
	    }
	}

	private void updateFormImages(ControllerContext.MediaType mediaType) {
		List<IModel> images = _model.getPropertyAsList(PROP_IMAGES);
		// A missing or empty images list draws nothing; the entries are drawn in list order onto
		// the child sprite.
		if(images == null || images.isEmpty()) return;

		for(IModel image : images) {
			updateFormImage(image, mediaType);
		}
	}

	private void updateFormImage(IModel image, ControllerContext.MediaType mediaType) {
		if(image == null) return;

		// Style defaults to ORGSIZE and both alignments to CENTER when the image model lacks them.
		FormImageStyle formstyle = FormImageStyle.valueOf(image.getPropertyAsInt("style", FormImageStyle.ORGSIZE.getIntValue()));
		MMJHAlign halign = MMJHAlign.valueOf(image.getPropertyAsInt(PROP_HALIGN, MMJHAlign.CENTER.getIntValue()));
		MMJVAlign valign = MMJVAlign.valueOf(image.getPropertyAsInt(PROP_VALIGN, MMJVAlign.CENTER.getIntValue()));

	    Graphics gs = m_formSprite.getGraphics();

		String ticket = image.getPropertyAsString(PROP_IMAGE_TICKET);
		// The image is skipped without error when there is no ticket, no attachment for it, or the
		// blob does not decode into a bitmap.
		if(ticket == null) {
			return;
		}
	    Blob attachment = getDocument().getAttachmentManager().getAttachment(ticket);
	    if(attachment == null) return;
	    Bitmap bmp = ImageUtils.createBitmapFromBlob(attachment, 0, 0, null);
	    if(bmp == null) return;
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();


		switch (formstyle) {
		case FIT_TO_RECT:
		{
			float scale;
			float offsetX = 0F;
			float offsetY = 0F;

			// Fit keeps the aspect ratio: scale to the box width first and, if the height then
			// overflows, scale to the height instead and align along the free horizontal axis;
			// otherwise align vertically. E.g. box 200x100 and bitmap 100x100: width scale 2 gives
			// height 200 > 100, so scale becomes 1 and CENTER gives offsetX 50.
			scale = m_formSprite.getWidth() / (float)bmpWidth;
			if(bmpHeight * scale > m_formSprite.getHeight()) {
				scale = m_formSprite.getHeight() / (float)bmpHeight;
				offsetX = boxOffsetX(halign, m_formSprite.getWidth(), bmpWidth * scale);
			} else {
				offsetY = boxOffsetY(valign, m_formSprite.getHeight(), bmpHeight * scale);
			}
		    gs.drawImage(offsetX, offsetY, bmp, scale, scale);
			break;
		}
		case TILED:
		{
			FormImageRepeat repeat = FormImageRepeat.valueOf(image.getPropertyAsInt("repeat", FormImageRepeat.XY.getIntValue()));
			// The source rectangle sets the tiled area: X repeats across the box width at bitmap
			// height, Y down the box height at bitmap width, XY fills the whole box.
			RectEx srcRectEx;
			switch(repeat) {
			case X:
				srcRectEx = new RectEx(0, 0, m_formSprite.getWidth(), bmpHeight);
				break;
			case Y:
				srcRectEx = new RectEx(0, 0, bmpWidth, m_formSprite.getHeight());
				break;
			case XY:
			default:
				srcRectEx = new RectEx(0, 0, m_formSprite.getWidth(), m_formSprite.getHeight());
				break;
			}
			gs.drawTiledImage(srcRectEx.getRectF(), bmp, 1F, 1F);
			break;
		}
		case ORGSIZE:
		default:
			// Drawn at natural size; the offset goes negative when the bitmap is larger than the
			// box, e.g. CENTER for a 300 wide bitmap in a 100 wide box gives -100.
			float offsetX = boxOffsetX(halign, m_formSprite.getWidth(), bmpWidth);
			float offsetY = boxOffsetY(valign, m_formSprite.getHeight(), bmpHeight);
		    gs.drawImage(offsetX, offsetY, bmp, 1F, 1F);
			break;
		}
	}

	private void updateFormShapes(ControllerContext.MediaType mediaType) {
		// Shapes are drawn on the unit sprite's graphics, not the child, so their coordinates are
		// relative to the unit's top-left corner.
		IModel shapes = _model.getPropertyAsModel(SHAPES);
		if(shapes == null) return;

	    Graphics gs = _sprite.getGraphics();

		float width = getWidth();
		float height = getHeight();
		float dst_width = width - getMarginLeft() - getMarginRight();
		float dst_height = height - getMarginTop() - getMarginBottom();
		// The shapes model may carry its design size; when absent it defaults to the destination
		// size, giving scale 1.
		float src_width = (float)shapes.getPropertyAsDouble(PROP_WIDTH, dst_width);
		float src_height = (float)shapes.getPropertyAsDouble(PROP_HEIGHT, dst_height);
		float scale;
		// Uniform fit where the smaller ratio wins, e.g. destination 300x200 and design 100x100
		// give scale min(3, 2) = 2, so the shapes span 200x200.
		scale = Math.min(dst_width/src_width, dst_height/src_height);

		MMJHAlign halign = MMJHAlign.valueOf(shapes.getPropertyAsInt(PROP_HALIGN, MMJHAlign.CENTER.getIntValue()));
		MMJVAlign valign = MMJVAlign.valueOf(shapes.getPropertyAsInt(PROP_VALIGN, MMJVAlign.CENTER.getIntValue()));
		// Alignment is computed against the full width and height, margins included; in the
		// example above with zero margins, CENTER shifts x by 50.
		float shiftx = boxOffsetX(halign, width, src_width * scale);
		float shifty = boxOffsetY(valign, height, src_height * scale);

		PointF btnstart = new PointF(shiftx, shifty);

		Map<String, Object> attr_default = new HashMap<String, Object>();
		// Shape styles fall back to a solid line when the shape gives none.
		attr_default.put("style", UnFormLineStyle.LineStyle.SOLID);

		List<IModel> modellist = shapes.getChildModels();
		for (int m=0, end_m = modellist.size(); m < end_m; m++) {
			IModel model = modellist.get(m);

			UnFormShapeStyle formstyle = new UnFormShapeStyle(model, "", attr_default);
			// A disabled style skips the shape entirely; an enabled one is applied to the shared
			// graphics before the shape is drawn.
			if (!formstyle.enabled()) {
				continue;
			}
			formstyle.applyToGraphics(gs);

			String spriteId = model.getModelType();
		    if(RECT.equals(spriteId)) {
	    		updateFormRect(gs, model, scale, btnstart);
	    	}
			else if(ARC.equals(spriteId)) {
				updateFormArc(gs, model, scale, btnstart);
			}
		    else if(LINE.equals(spriteId)) {
	    		updateFormLine(gs, model, scale, btnstart);
	    	}
		    else if(CIRCLE.equals(spriteId)) {
		    	updateFormCircle(gs, model, scale, btnstart);
		    }
		}
	}

	/**
	 * Design coordinates are scaled and then shifted by the aligned origin btnstart, as in each
	 * shape helper here.
	 */
	private void updateFormRect(Graphics gs, IModel model, float scale, PointF btnstart)
	{
	    float x = (float)model.getPropertyAsDouble(PROP_X, 0);
	    float y = (float)model.getPropertyAsDouble(PROP_Y, 0);
	    float w = (float)model.getPropertyAsDouble(PROP_WIDTH, 0);
	    float h = (float)model.getPropertyAsDouble(PROP_HEIGHT, 0);

	    gs.drawRect(btnstart.x + x * scale, btnstart.y + y * scale, w * scale, h * scale);
	}

    private void updateFormArc(Graphics gs, IModel model, float scale, PointF btnstart) {
        // The path is a flat number list: a start point, then groups of four. It must hold at
        // least the start point, or the get calls fail.
        List<Object> bezierpath = model.getPropertyAsList(PROP_BEZIERPATH);

        int len_path = bezierpath.size();

        float p0x = CmUtils.toFloat(bezierpath.get(0));
        float p0y = CmUtils.toFloat(bezierpath.get(1));
        gs.setLineCap(LineCap.ROUND);
        gs.moveTo(btnstart.x + (p0x * scale), btnstart.y + (p0y * scale));

        // each segment is stored as end point followed by control point
        for (int i = 2; i < len_path - 3; i += 4) {
            // The bound i < len_path - 3 only admits complete groups, e.g. 9 entries give one
            // segment from entries 2 to 5, and entries 6 to 8 are ignored.
            float p1x = CmUtils.toFloat(bezierpath.get(i));
            float p1y = CmUtils.toFloat(bezierpath.get(i + 1));
            float p2x = CmUtils.toFloat(bezierpath.get(i + 2));
            float p2y = CmUtils.toFloat(bezierpath.get(i + 3));

            // quadTo takes the control point first, so the stored order is swapped here.
            gs.quadTo(btnstart.x + (p2x * scale), btnstart.y + (p2y * scale), btnstart.x + (p1x * scale), btnstart.y + (p1y * scale));
        }

        gs.draw();
    }

    private void updateFormLine(Graphics gs, IModel model, float scale, PointF btnstart)
    {
        // Missing endpoint keys default to 0, so an empty line model draws a zero-length line at
        // the aligned origin.
        float startX = (float)model.getPropertyAsDouble(PROP_START_X, 0);
        float startY = (float)model.getPropertyAsDouble(PROP_START_Y, 0);
        float etcX = (float)model.getPropertyAsDouble(PROP_END_X, 0);
        float etcY = (float)model.getPropertyAsDouble(PROP_END_Y, 0);

        gs.moveTo(btnstart.x + (startX * scale), btnstart.y + (startY * scale));
        gs.lineTo(btnstart.x + (etcX * scale), btnstart.y + (etcY * scale));
        gs.closePath();
    }
    private void updateFormCircle(Graphics gs, IModel model, float scale, PointF btnstart) {
        // x and y are the centre here, not a corner as for rectangles; the radius scales by the
        // same factor.
        float centerX = (float)model.getPropertyAsDouble(PROP_X, 0);
        float centerY = (float)model.getPropertyAsDouble(PROP_Y, 0);
        float rad = (float)model.getPropertyAsDouble(PROP_RADIUS, 0);

        gs.drawCircle(btnstart.x + (centerX * scale), btnstart.y + (centerY * scale), rad * scale);
    }


	protected void registHLineInfo(HashSet<Float> _hline) {
		// Needs at least two distinct values; they are sorted ascending before registering.
		if(_hline == null || _hline.size() <= 1) return;
		ArrayList<Float> list = new ArrayList<Float>(_hline);
		Collections.sort(list);

		// The page controller must be an NtPageController, or this cast throws.
		UnFormPositionData formpos = ((NtPageController)pageController()).formPosData();
		// The span runs from the sprite's left edge plus padding and margin to its right edge
		// minus them, e.g. x 100, width 200 and insets of 10 on each side give 110 to 290.
		float x0 = _sprite.getX() + getPaddingLeft() + getMarginLeft();
		float x1 = _sprite.getX() + _sprite.getWidth() - (getPaddingRight() + getMarginRight());
		formpos.addInfoY(spriteRect(), list, x0, x1);
	}

	/**
	 * Only the images list is visited: CollectTicket adds each non-null image ticket to the
	 * context, ReplaceTicket leaves the model unchanged, and any other command is logged as an
	 * error. Shape children are not scanned.
	 */
	public static void visitModelForAttachments(IModel model, AttachmentsModelVisitContext ctx) {
        switch (ctx.getCommand()) {
        case ReplaceTicket:
        	break;
        case CollectTicket:
            {
            	List<IModel> images = model.getPropertyAsList(PROP_IMAGES);
            	if(images != null && !images.isEmpty()) {
            		for(IModel image : images) {
            			String ticket = image.getPropertyAsString(PROP_IMAGE_TICKET);
                        if (ticket != null) {
                            ctx.getTickets().add(ticket);
                        }
            		}
            	}
            }
            break;
        default:
            CmLog.error("UnFormBase.visitModelForAttachments: unknown command.");
            break;
        }
    }

	/**
	 * Left edge of an element aligned in a container; EQUALLY and LEFT both give 0. E.g. container
	 * 200 and element 50 give 75 for CENTER and 150 for RIGHT.
	 */
	protected static float boxOffsetX(MMJHAlign halign, float container, float element){
		switch(halign) {
		case CENTER:
			return (container - element) /2.0f;
		case RIGHT:
			return container - element;
		case LEFT:
		default:
			return 0F;
		}
	}

	/**
	 * Vertical counterpart of boxOffsetX; EQUALLY and TOP give 0.
	 */
	protected static float boxOffsetY(MMJVAlign valign, float container, float element){
		switch(valign) {
		case CENTER:
			return (container - element) /2.0f;
		case BOTTOM:
			return container - element;
		case TOP:
		default:
			return 0F;
		}
	}

	/**
	 * Maps a resolution to a size whose squared diagonal is close to 483025 while keeping
	 * orientation: the long side comes first for landscape and second for portrait, and a square
	 * counts as landscape.
	 */
	public static Size calcPaperSize(int width, int height)
	{
		Size progression;

		boolean is_portrait = height > width;

		int max = Math.max(width, height);
		int min = Math.min(width, height);
		// 1136x640 is answered directly with 608x342 in either orientation.
		if(max == 1136 && min == 640) {
			progression = is_portrait ? new Size(342, 608) : new Size(608, 342);
		} else {
			// Reduces to the aspect ratio only when the divisor exceeds 2, so 6x4 stays 6x4 and
			// does not reach the 3:2 branch below. E.g. 1920x1080 has gcd 120 and becomes 16x9.
			int gcd = gcd(max, min);

			if(gcd > 2) {
				width /= gcd;
				height /= gcd;
			}

			if(Math.max(width, height) == 3 && Math.min(width, height) == 2) {
				progression = is_portrait ? new Size(384, 576) : new Size(576, 384);

			} else {
				int resDiff = Integer.MAX_VALUE;
				int resWidth = 0;

				// work with width as the long side
				if(is_portrait) {
					int tmp = height;
					height = width;
					width = tmp;
				}

				// start is the first multiple of the long side above 100, e.g. 112 for 16; when
				// the reduced long side exceeds 1000 the loop cannot run and resWidth stays 0.
				int start = width - (100 % width) + 100;
				int end = 1000;
				double wh_ratio = (double)height / width;

				// pick the multiple of width whose squared diagonal is closest to 483025
				for(int cW=start; cW<=end; cW+=width) {
					// The candidate height is truncated. For 16x9 the trace gives 592x333 with
					// diff 21672, 608x342 with diff 3603 and 624x351 with diff 29552, so 608 wins;
					// on equal diffs the earlier width is kept.
					int cH = (int)(cW * wh_ratio);
					int diff = Math.abs(cW * cW + cH * cH - 483025);
					if(diff < resDiff) {
						resDiff = diff;
						resWidth = cW;
					}
				}

				if(resWidth != 0) {
					if(is_portrait) {
						// The short side is recomputed from the exact ratio with integer division,
						// e.g. 9 * 608 / 16 = 342.
						progression = new Size(height * resWidth / width, resWidth);
					} else {
						progression = new Size(resWidth, height * resWidth / width);
					}
				} else {
					if(is_portrait) {
						// The arguments are swapped back to short side first so the result stays
						// in portrait order.
						progression = calcPaperSize2InnerRough(height, width);
					} else {
						progression = calcPaperSize2InnerRough(width, height);
					}
				}
			}
		}

		return progression;
	}

	/**
	 * Same special case and reduction as calcPaperSize, but the search bisects over whole
	 * multipliers of the reduced ratio, and orientation follows the argument order instead of
	 * swapping sides.
	 */
	public static Size calcPaperSize2(int width, int height)
	{
		int max = Math.max(width, height);
		int min = Math.min(width, height);
		if(max == 1136 && min == 640) {
			if(width > height) {
				return new Size(608, 342);
			} else {
				return new Size(342, 608);
			}

		} else {
			int gcd = gcd(max, min);

			if(gcd > 2) {
				width /= gcd;
				height /= gcd;
			}

			return calcPaperSize2Inner(width, height);
		}
	}

	/**
	 * lWidth and sHeight are the reduced sides in caller order, not necessarily long and short.
	 */
	private static Size calcPaperSize2Inner(int lWidth, int sHeight)
	{
		Size progression;
		int max = Math.max(lWidth, sHeight);
		int min = Math.min(lWidth, sHeight);
		if(max == 3 && min == 2) {
			if(lWidth > sHeight) {
				progression = new Size(576, 384);
			} else {
				progression = new Size(384, 576);
			}

		} else {
			// Squared diagonal of the reduced ratio, so multiplier k gives k*k*edge_len, e.g. 337
			// for 16x9 and 486628 for k 38.
			int edge_len = max * max + min * min;

			// The multiplier range keeps the first side between 100 and 1000, from ceil(100 /
			// lWidth) to floor(1000 / lWidth), e.g. 7 to 62 for 16.
			int start = 100 / lWidth + (100 % lWidth == 0 ? 0 : 1);
			int end = 1000 / lWidth;

			if(end < start) {
				progression = calcPaperSize2InnerRough(lWidth, sHeight);

			} else {
				int cScale = 0;
				double hw_ratio = (double)sHeight / lWidth;
				// binary search for the scale whose squared diagonal is closest to 483025
				while(start <= end) {
					int cScale_base = (start + end) / 2;
					// While the range spans more than two, bisect by comparing the squared
					// diagonal of mid * lWidth with the target; bounds move to mid itself, not
					// past it, and an exact hit stops with that scale. For 16x9 the range narrows
					// 7-62, 34-62, 34-48, 34-41, 37-41, 37-39.
					if(end - start > 2) {
						cScale = cScale_base * lWidth;
						int cEdgeLen = (int)(cScale * cScale * (hw_ratio * hw_ratio + 1.0));
						if(483025 < cEdgeLen) {
							end = cScale_base;
						} else if (cEdgeLen < 483025) {
							start = cScale_base;
						} else {
							break;
						}

					} else {
						// With at most three candidates left, pick start, mid or end by the
						// closest k*k*edge_len; ties go to start, then mid. For 37, 38 and 39 the
						// diffs are 21672, 3603 and 29552, so 38 gives 608x342.
						int i_start_diff = Math.abs(483025 - (start * start) * edge_len);
						int i_cs_diff = Math.abs(483025 - (cScale_base * cScale_base) * edge_len);
						int i_end_diff = Math.abs(483025 - (end * end) * edge_len);

						if(i_start_diff <= i_cs_diff) {
							if(i_start_diff <= i_end_diff) {
								cScale = start * lWidth;
							} else {
								cScale = end * lWidth;
							}
						} else {
							if(i_cs_diff <= i_end_diff) {
								cScale = cScale_base * lWidth;
							} else {
								cScale = end * lWidth;
							}
						}

						break;
					}
				}

				// The second side uses integer division from the reduced ratio, e.g. 608 * 9 / 16
				// = 342.
				progression = new Size(cScale, cScale * sHeight/ lWidth);
			}
		}
		return progression;
	}


	/**
	 * Solves w*w + h*h = 483025 at the given ratio, then tries floor and floor + 1 for each side
	 * and keeps the pair whose ratio is closest, with earlier pairs winning ties. E.g. 16x9 gives
	 * about 605.75 by 340.73, and 606x341 is chosen with ratio 1.7771 against 1.7778.
	 */
	public static Size calcPaperSize2InnerRough(int width, int height) {
		double width_sq = width * width;
		double len_width = Math.sqrt(width_sq * 483025.0 / (height * height + width_sq));
		double len_height = (len_width * height / (double)width);
		double diff_fit = Double.MAX_VALUE;
		int index_int = 0;
		int index_res = 0;

		// choose floor or floor + 1 on each side to best keep the aspect ratio
		for (int i = 0; i < 2; i++) {
			int len_i = (i == 0 ? (int)Math.floor(len_width) : (int)Math.floor(len_width) + 1);
			for(int j = 0; j < 2; j++) {
				int len_j = (j == 0 ? (int)Math.floor(len_height) : (int)Math.floor(len_height) + 1);
				double diff_ratio = Math.abs(len_i / (double)len_j - width / (double)height);
				if (diff_ratio < diff_fit) {
					diff_fit = diff_ratio;
					index_int = i;
					index_res = j;
				}
			}
		}

		return new Size((int)Math.floor(len_width) + index_int, (int)Math.floor(len_height) + index_res);
	}

	/**
	 * Recursive Euclid, where gcd(x, 0) returns x; e.g. gcd(1920, 1080) recurses with (1080, 840),
	 * (840, 240), (240, 120) and returns 120.
	 */
	private static int gcd(int pOLD, int qOLD)
	{
		int p = pOLD;
		int q = qOLD;
		int r = 0;
		if(q == 0) return p;
		r = p % q;
		if(r == 0)	return q;
		return gcd(q, p%q);
	}

	/**
	 * Empty hook that updateSprite runs after the shapes and before the border, so anything an
	 * override draws here lies under the border.
	 */
	protected void updateFormSprite(ControllerContext.MediaType mediaType) {
	}
}
