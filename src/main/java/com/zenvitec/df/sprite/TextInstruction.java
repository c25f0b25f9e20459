/*
 * A text draw step placed at (x, y) with an alpha and an Android Paint. paint hands these to
 * Context.drawText. getBounds builds a hit rectangle from the measured text width and font height,
 * moves it to (x, y), and keeps it after the first call. containsPoint tests against that
 * rectangle.
 */
package com.zenvitec.df.sprite;

import android.graphics.PointF;
import android.graphics.RectF;

class TextInstruction implements GraphicsInstruction
{
    private float x;
    private float y;
    private String text;
    private float alpha;
    private android.graphics.Paint paint;

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }

    public float getY() { return y; }
    public void setY(float y) { this.y = y; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }

    public android.graphics.Paint getPaint() { return paint; }
    public void setPaint(android.graphics.Paint paint) { this.paint = paint; }

    /**
     * Width comes from measureText, and height is descent minus ascent; ascent is negative, so
     * ascent -10 with descent 3 gives a height of 13. The rect starts at the origin.
     */
    public static RectF rectOfString(String text, android.graphics.Paint paint)
    {
        float dx = paint.measureText(text);

        android.graphics.Paint.FontMetrics m = paint.getFontMetrics();

        return new RectF(0, 0, dx, (m.descent - m.ascent));
    }

    private RectF bounds;

    private RectF createBounds()
    {
        RectF r = rectOfString(text, paint);
        r.offset(x, y);
        return r;
    }

    public void paint(Context context)
    {
        // Skips drawing when text or paint is missing, so a half-set-up instruction draws nothing.
        if (text != null && paint != null) {

            context.drawText(text, x, y, alpha, paint);
        }
    }

    public RectF getBounds()
    {
        if (bounds == null) {

            bounds = createBounds();
        }
        return bounds;
    }

    public boolean containsPoint(PointF p)
    {
        return getBounds().contains(p.x, p.y);
    }

    public GraphicsInstruction clone()
    {
        TextInstruction clone = new TextInstruction();
        clone.x = x;
        clone.y = y;
        clone.text = text;
        // The clone shares the same Paint instance rather than a copy.
        clone.paint = paint;
        return clone;
    }

    public String toString()
    {
        String bounds = " bounds=" + Geometry.toString(getBounds());
        return "{Ti" + bounds + "}";
    }
}
