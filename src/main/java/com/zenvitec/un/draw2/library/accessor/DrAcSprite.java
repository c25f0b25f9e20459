/*
 * Static helpers that wrap a Sprite scene graph behind null-tolerant calls for reading and
 * changing sprite properties, editing child lists, recording drawing instructions, setting drop
 * shadows, rasterizing sprites into a Bitmap and converting coordinates. Most methods take the
 * target sprite as their last argument. When it is null they log error code 0 through DrUtLogger
 * and return a neutral value (false, 0, null, ROUND or an identity Matrix) instead of throwing.
 * Other bad input, such as an out-of-range index or a missing parent, path or image, is mostly
 * logged as code 1. Line, fill and drawing calls go through the sprite's Graphics object.
 * rasterizeWithBounds builds a Rasterizer sized from the bounds and scale, then paints sprites at
 * offsets relative to the bounds origin.
 */
package com.zenvitec.un.draw2.library.accessor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.DropShadow;
import com.zenvitec.df.sprite.Geometry;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.df.sprite.LinearGradientPath;
import com.zenvitec.df.sprite.Paint;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.List;

/**
 * Keeps no instance state. Apart from the shared IDENTITY matrix, all state lives in the Sprite
 * objects passed in.
 */
public class DrAcSprite {

	//================================================================================
    // MARK: New
    //================================================================================

    public static Sprite newSprite() {
    	// Takes no input, so unlike the methods below it has nothing to validate and never logs.
    	return new Sprite();
    }

    //================================================================================
    // MARK: Attribute - Visibility
    //================================================================================

    public static boolean visible(Sprite sprite) {
    	// A missing sprite is reported as code 0 and read as invisible. The clip, geometry and
    	// alpha accessors below follow the same pattern, with false or 0 as the fallback.
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return false;
    	}
    	return sprite.isVisible();
    }

    public static void setVisible(boolean visible, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	sprite.setVisible(visible);
    }

    public static boolean clipped(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return false;
    	}
    	return sprite.isClipping();
    }

    public static void setClipped(boolean clipped, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	sprite.setClipping(clipped);
    }

    //================================================================================
    // MARK: Attribute - Geometry
    //================================================================================

    public static float x(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return 0;
    	}
    	return sprite.getX();
    }

    public static float y(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return 0;
    	}
    	return sprite.getY();
    }

    public static float width(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return 0;
    	}
    	return sprite.getWidth();
    }

    public static float height(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return 0;
    	}
    	return sprite.getHeight();
    }

    public static float scaleX(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return 0;
    	}
    	return sprite.getScaleX();
    }

    public static float scaleY(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return 0;
    	}
    	return sprite.getScaleY();
    }

    public static float angleInRadians(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return 0;
    	}
    	// The sprite stores rotation in radians, so this is a direct read; the degree variants
    	// convert around it.
    	return sprite.getRotation();
    }

    public static float angleInDegrees(Sprite sprite) {
    	// Reuses the radian getter, so a null sprite is logged once there and yields 0 degrees.
    	// Example: a stored rotation of about 1.5708 returns 90.
    	return (float) Math.toDegrees(angleInRadians(sprite));
    }

    public static void setX(float x, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	sprite.setX(x);
    }

    public static void setY(float y, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	sprite.setY(y);
    }

    public static void setWidth(float width, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	sprite.setWidth(width);
    }

    public static void setHeight(float height, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	sprite.setHeight(height);
    }

    public static void setScaleX(float scaleX, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	sprite.setScaleX(scaleX);
    }

    public static void setScaleY(float scaleY, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	sprite.setScaleY(scaleY);
    }

    public static void setAngleInRadians(float angle, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
     	sprite.setRotation(angle);
    }

    public static void setAngleInDegrees(float angle, Sprite sprite) {
    	// Converts before delegating, so 180 becomes about 3.1416 radians. The null check and
    	// logging happen in setAngleInRadians.
    	setAngleInRadians((float) Math.toRadians(angle), sprite);
    }

    public static float alpha(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return 0;
    	}
    	return sprite.getAlpha();
    }

    public static void setAlpha(float alpha, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	sprite.setAlpha(alpha);
    }

    //================================================================================
    // MARK: Status
    //================================================================================

    public static boolean equals(Sprite sprite, Sprite other) {
    	// Null on either side counts as unequal and is logged, so even two nulls give false.
    	if (sprite == null || other == null) {
    		DrUtLogger.error(0, null);
    		return false;
    	}

    	// Compares references, not contents: two distinct sprites with identical properties are
    	// not equal.
    	return (sprite == other) ? true : false;
    }

    public static Sprite parent(Sprite child) {
    	if (child == null) {
    		DrUtLogger.error(0, null);
    		return null;
    	}
    	return child.getParent();
    }

    public static Sprite root(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return null;
    	}

    	// Climbs one parent per call and recurses until it reaches a sprite with no parent. That
    	// sprite is the root, so a detached sprite is its own root, and recursion depth equals the
    	// depth of the tree.
    	Sprite parent = sprite.getParent();
    	if (parent == null) {
    		return sprite;
    	}
    	return root(parent);
    }

    public static Sprite childAtIndex(int index, Sprite parent) {
    	if (parent == null) {
    		DrUtLogger.error(0, null);
    		return null;
    	}
    	// The index goes to getChildAt as given; no range test is made here, unlike in
    	// addChildAtIndex and removeChildAtIndex.
    	return parent.getChildAt(index);
    }

    public static Sprite firstChild(Sprite parent) {
    	if (parent == null) {
    		DrUtLogger.error(0, null);
    		return null;
    	}

    	return parent.getChildAt(0);
    }

    public static Sprite lastChild(Sprite parent) {
    	if (parent == null) {
    		DrUtLogger.error(0, null);
    		return null;
    	}

    	// The last index is the child count minus one, so with three children this reads index 2.
    	return parent.getChildAt(parent.getNumChildren() - 1);
    }

    public static boolean hasChild(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return false;
    	}

    	return (sprite.getNumChildren() > 0) ? true : false;
    }

    public static int childCount(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return 0;
    	}

    	return sprite.getNumChildren();
    }

    //================================================================================
    // MARK: Sequence
    //================================================================================

    public static void addChild(Sprite child, Sprite parent) {
    	if (child == null || parent == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	parent.addChild(child);
    }

    public static void addChildAtIndex(int index, Sprite child, Sprite parent) {
    	if (child == null || parent == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	// The index may equal the child count, which appends. With three children, 3 is accepted
    	// and places the child last. Anything outside 0..count is logged as code 1 and nothing is
    	// inserted.
    	if (index < 0 || index > parent.getNumChildren()) {
    		DrUtLogger.error(1, null);
    		return;
    	}

    	parent.addChildAt(child, index);
    }

    public static void replaceChildAtIndex(int index, Sprite replacement, Sprite parent) {
    	if (replacement == null || parent == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	// Unlike insertion, the index must name an existing child, so it has to be strictly less
    	// than the count.
    	if (index < 0 || index >= parent.getNumChildren()) {
    		DrUtLogger.error(1, null);
    		return;
    	}

    	// Inserting first pushes the old child to index + 1, which is then removed. Example: [A,
    	// B, C] with index 1 and replacement R becomes [A, R, B, C], then [A, R, C].
    	parent.addChildAt(replacement, index);
    	parent.removeChildAt(index + 1);
    }

    public static void removeChild(Sprite child) {
    	if (child == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	// The parent is taken from the child itself, so callers need not know it. A detached child
    	// is logged as code 1 and left alone.
    	Sprite parent = child.getParent();
    	if (parent == null) {
    		DrUtLogger.error(1, null);
    		return;
    	}

    	parent.removeChild(child);
    }

    public static void removeChildAtIndex(int index, Sprite parent) {
    	if (parent == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	if (index < 0 || index >= parent.getNumChildren()) {
    		DrUtLogger.error(1, null);
    		return;
    	}

    	parent.removeChildAt(index);
    }

    public static void removeFirstChild(Sprite parent) {
    	if (parent == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	// An empty parent is not an error here: nothing is removed and nothing is logged.
    	if (parent.getNumChildren() > 0) {
    		parent.removeChildAt(0);
    	}
    }

    public static void removeLastChild(Sprite parent) {
    	if (parent == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	int numChildren = parent.getNumChildren();
    	// Same empty-list rule as removeFirstChild; with four children, index 3 is removed.
    	if (numChildren > 0) {
    		parent.removeChildAt(numChildren - 1);
    	}
    }

    public static void removeChildren(Sprite parent) {
    	if (parent == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	parent.removeChildren();
    }

	//================================================================================
    // MARK: Drawing - Attribute Of Line
    //================================================================================

    public static float lineWidth(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return 0;
    	}

    	// Line and fill settings live on the sprite's Graphics object, not on the sprite, so the
    	// style accessors below read and write through getGraphics().
    	return sprite.getGraphics().getLineWidth();
    }

    public static Integer lineColor(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return 0;
    	}

    	Paint paint = sprite.getGraphics().getLinePaint();
    	// Only a solid paint has a single color. Any other Paint subtype, or no line paint at all
    	// (instanceof is false for null), gives null; a null sprite gives 0 instead.
    	return (paint instanceof PaintSolid) ? Integer.valueOf(((PaintSolid) paint).getColor()) : null;
    }

    public static LineCap lineCap(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		// The fallback for a missing sprite is ROUND; lineJoin below uses ROUND too.
    		return LineCap.ROUND;
    	}
    	return sprite.getGraphics().getLineCap();
    }

    public static LineJoin lineJoin(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return LineJoin.ROUND;
    	}

    	return sprite.getGraphics().getLineJoin();
    }

    public static float miterLimit(Sprite sprite) {
    	// A null sprite is logged but does not return early, so the result is 10 whether or not a
    	// sprite is given.
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    	}
    	// fixed value
    	return 10.0f;
    }

    public static Integer fillColor(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return null;
    	}

    	Paint paint = sprite.getGraphics().getFillPaint();
    	// Same rule as lineColor: a non-solid or absent fill paint gives null, and here a null
    	// sprite also gives null.
    	return (paint instanceof PaintSolid) ? Integer.valueOf(((PaintSolid) paint).getColor()) : null;
    }

    public static float fillAlpha(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return 0;
    	}

    	return sprite.getGraphics().getFillAlpha();
    }

    public static float[] lienDash(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return null;
    	}

    	// Returns whatever dash array Graphics holds; a null sprite gives null.
    	return sprite.getGraphics().getLineDash();
    }

    public static void setLineWidth(float lineWidth, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	sprite.getGraphics().setLineWidth(lineWidth);
    }

    public static void setLineColor(Integer lineColor, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	// A null color sets no line paint at all, as the white background in rasterizeWithBounds
    	// does; lineColor then reads back null.
    	PaintSolid paint = (lineColor != null) ? new PaintSolid(lineColor) : null;
    	sprite.getGraphics().setLinePaint(paint);
    }

    public static void setLineAlpha(float lineAlpha, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	sprite.getGraphics().setLineAlpha(lineAlpha);
    }

    public static void setLineCap(LineCap lineCap, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	sprite.getGraphics().setLineCap(lineCap);
    }

    public static void setLineJoin(LineJoin lineJoin, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	sprite.getGraphics().setLineJoin(lineJoin);
    }

    public static void setMiterLimit(float miterLimit, Sprite sprite) {
    	// Only a null sprite has any effect, the log entry. The value itself is dropped, matching
    	// the fixed result of miterLimit.
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    	}
    	// nop
    }

    public static void setLineDash(float[] lineDash, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	sprite.getGraphics().setLineDash(lineDash);
    }

    public static void setFillColor(Integer fillColor, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	// Null clears the fill paint, mirroring setLineColor; otherwise a new PaintSolid is
    	// created on each call.
    	PaintSolid paint = (fillColor != null) ? new PaintSolid(fillColor) : null;
    	sprite.getGraphics().setFillPaint(paint);
    }

    public static void setFillAlpha(float fillAlpha, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	sprite.getGraphics().setFillAlpha(fillAlpha);
    }

	//================================================================================
    // MARK: Drawing - Instructions
    //================================================================================

    public static void drawRect(RectEx rect, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	// The RectEx is passed as origin plus width and height, not as two corners.
    	sprite.getGraphics().drawRect(rect.x, rect.y, rect.width, rect.height);
    }

    public static void drawCircleAtPoint(PointF centerPoint, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	// Passes a radius of 0, so the circle instruction receives only its center point.
    	sprite.getGraphics().drawCircle(centerPoint.x, centerPoint.y, 0);
    }

    /**
     * A new Matrix is the identity. This shared instance is only read, as the transform used to
     * copy a path, and must stay unmodified.
     */
    private static final Matrix IDENTITY = new Matrix();
    public static void drawPath(Path path, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	if (path == null) {
    		DrUtLogger.error(1, null);
    		return;
    	}

    	android.graphics.Path path2 = new android.graphics.Path();
    	// Path.transform with the identity matrix writes an unchanged copy into path2. Graphics
    	// therefore gets its own android.graphics.Path rather than the one held inside the Path
    	// wrapper.
    	path.getPath().transform(IDENTITY ,path2);
    	sprite.getGraphics().drawBezierPath(path2);
    }

    public static void drawPath(android.graphics.Path path, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	if (path == null) {
    		DrUtLogger.error(1, null);
    		return;
    	}

    	// This overload hands the caller's android path to Graphics directly, without copying it.
    	sprite.getGraphics().drawBezierPath(path);
    }

    public static void drawLinearGradientPath(
    		Path path,
    		PointF startPoint, Integer startColor, float startAlpha,
    		PointF endPoint, Integer endColor, float endAlpha,
    		Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	// A missing path or end point returns silently, without the log entry that a missing
    	// sprite gets.
    	if (path == null) {
    		return;
    	}

    	if (startPoint == null || endPoint == null) {
    		return;
    	}

    	if (startColor == null) {
    		startColor = 0xFF000000;	// black
    	}

    	if (endColor == null) {
    		endColor = 0xFFFFFFFF; // white
    	}

    	// The gradient is recorded as one instruction: the start color and alpha become the fill,
    	// and the end values become the alter fill. The instruction is then appended to the
    	// sprite's Graphics.
    	LinearGradientPath linearGradientPath = new LinearGradientPath();
    	linearGradientPath.setPath(path);
    	linearGradientPath.setStartPoint(startPoint);
    	linearGradientPath.setEndPoint(endPoint);
    	linearGradientPath.setFillColor(startColor);
    	linearGradientPath.setFillAlpha(startAlpha);
    	linearGradientPath.setAlterFillColor(endColor);
    	linearGradientPath.setAlterFillAlpha(endAlpha);

    	sprite.getGraphics().addInstruction(linearGradientPath);
    }

    public static void drawLinearGradientPath(
    		android.graphics.Path path,
    		PointF startPoint, Integer startColor, float startAlpha,
    		PointF endPoint, Integer endColor, float endAlpha,
    		Sprite sprite) {
    	// Wraps the android path in a Path and reuses the overload above, so the color defaults
    	// and null handling are the same.
    	drawLinearGradientPath(new Path(path),
    			startPoint, startColor, startAlpha,
    			endPoint, endColor, endAlpha,
    			sprite);
    }

    public static void drawImage(Bitmap image, PointF point, float scaleX, float scaleY, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	if (image == null) {
    		DrUtLogger.error(1, null);
    		return;
    	}

    	// The point's coordinates set where the image is placed; scaleX and scaleY are passed
    	// along with the image.
    	sprite.getGraphics().drawImage(point.x, point.y, image, scaleX, scaleY);
    }

    public static void clear(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	sprite.getGraphics().clear();
    }

    //================================================================================
    // MARK: Drawing - Overlay Canvas
    //================================================================================

    public static void setDropShadowWithColor(Integer color, float alpha, float offsetX, float offsetY, float blur, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}

    	if (color == null) {
    		// no color: leave the current shadow unchanged
    		return;
    	}

    	// Each call builds a new DropShadow that replaces any previous one rather than editing it.
    	// The offsets, blur, color and alpha are copied into its fields.
    	DropShadow shadow = new DropShadow();
    	shadow.x = offsetX;
    	shadow.y = offsetY;
    	shadow.blur = blur;
    	shadow.color = color;
    	shadow.alpha = alpha;

    	sprite.setDropShadow(shadow);
    }

    public static void clearDropShadow(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return;
    	}
    	// A null shadow is the no-shadow state that checkDropShadow tests for.
    	sprite.setDropShadow(null);
    }

    public static boolean checkDropShadow(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return false;
    	}
    	return sprite.getDropShadow() != null;
    }


    //================================================================================
    // MARK: Rasterize
    //================================================================================

    public static Bitmap rasterizeWithBounds(RectEx bounds, float dpiSX, float dpiSY, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return null;
    	}

    	try {
    		Rasterizer rasterizer = new Rasterizer();
    		// Output size is bounds size times scale, truncated by the int cast. For example, a
    		// bounds width of 100.5 at scale 2 gives 201 pixels, and 10.7 at scale 1 gives 10.
    		rasterizer.setWidth((int) (bounds.width * dpiSX));
    		rasterizer.setHeight((int) (bounds.height * dpiSY));

    		// The sprite's position is made relative to the bounds origin and then scaled. Sprite
    		// x 50, bounds x 20 and scale 2 place it at pixel 60.
    		rasterizer.paint(sprite, (sprite.getX() - bounds.x) * dpiSX, (sprite.getY() - bounds.y) * dpiSY,
    				dpiSX, dpiSY);

    		return rasterizer.getImage();
    	} catch (Exception e) {
    		// Any exception in the block, including one from a null bounds, is logged as code 1
    		// and returns a null bitmap.
    		DrUtLogger.error(1, null, e);
    		return null;
    	}
    }

    public static Bitmap rasterizeWithBounds(RectEx bounds, float dpiSX, float dpiSY, boolean withWhiteBG, List<Sprite> sprites) {
    	// An empty list is treated like a null one: it is logged as code 0 and no bitmap is made.
    	if (sprites == null || sprites.size() == 0) {
    		DrUtLogger.error(0, null);
    		return null;
    	}

    	try {
    		Rasterizer rasterizer = new Rasterizer();
    		rasterizer.setWidth((int) (bounds.width * dpiSX));
    		rasterizer.setHeight((int) (bounds.height * dpiSY));

    		if (withWhiteBG) {
    			// The background sprite is sized in output pixels, so it is painted at offset 0,0
    			// with scale 1 instead of dpiSX/dpiSY. It has a white fill, no line paint, and is
    			// painted before any listed sprite.
    			Sprite whiteBG = new Sprite();
    			whiteBG.setX(0);
    			whiteBG.setY(0);
    			whiteBG.setWidth(rasterizer.getWidth());
    			whiteBG.setHeight(rasterizer.getHeight());
    			{
    				Graphics graphics = whiteBG.getGraphics();
    				graphics.setLinePaint(null);
    				graphics.setFillPaint(PaintSolid.WHITE);
    				graphics.drawRect(0, 0, whiteBG.getWidth(), whiteBG.getHeight());
    			}
    			rasterizer.paint(whiteBG, 0, 0, 1, 1);
    		}

    		// Sprites are painted in list order after the optional background. A null entry is
    		// logged as code 1 and skipped instead of ending the run.
    		for (Sprite sprite : sprites) {
    			if (sprite == null) {
    				DrUtLogger.error(1, null);
    				continue;
    			}

    			rasterizer.paint(sprite, (sprite.getX() - bounds.x) * dpiSX, (sprite.getY() - bounds.y) * dpiSY,
    					dpiSX, dpiSY);
    		}

    		return rasterizer.getImage();
    	} catch (Exception e) {
    		// Failures here are logged as code 2, which keeps them apart from the code 1 used for
    		// null entries in the loop.
    		DrUtLogger.error(2, null, e);
    		return null;
    	}
    }


    //================================================================================
    // MARK: Coordinates
    //================================================================================

    public static Matrix matrixFromGlobalToLocal(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		// A missing sprite yields a fresh identity matrix, so callers still get a usable
    		// transform.
    		return new Matrix();
    	}
    	// Global-to-local is the inverse of the sprite's global matrix, computed by
    	// Geometry.invert.
    	return Geometry.invert(sprite.getGlobalMatrix());
    }

    public static Matrix matrixFromLocalToGlobal(Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return new Matrix();
    	}
    	return sprite.getGlobalMatrix();
    }

    public static PointF globalPointFromLocalPoint(PointF localPoint, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return null;
    	}
    	// The conversion is left to the sprite; a null sprite gives null rather than the input
    	// point.
    	return sprite.localToGlobal(localPoint);
    }

    public static PointF localPointFromGlobalPoint(PointF globalPoint, Sprite sprite) {
    	if (sprite == null) {
    		DrUtLogger.error(0, null);
    		return null;
    	}
    	return sprite.globalToLocal(globalPoint);
    }

    //========================================
    // MARK: Check
    //========================================

    public static boolean checkSprite(Sprite object) {
    	// A plain presence test: unlike the accessors, a null here is an expected answer and is
    	// not logged.
    	return (object != null);
    }

}
