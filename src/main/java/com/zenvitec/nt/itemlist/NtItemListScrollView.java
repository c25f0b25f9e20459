/*
 * Wraps Android's horizontal and vertical scroll views behind one interface, so item-list code can
 * read the scroll offset and visible length, test whether a child is fully on screen, and scroll
 * without knowing the axis. Each implementation keeps its listener only through a weak reference.
 * Scroll and size changes go to that listener for as long as it is still reachable. destroy()
 * drops the reference; after that, callbacks stop until setNtItemListListener is called again.
 */
package com.zenvitec.nt.itemlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

/**
 * Vertical/HorizontalScrollViewのラッパー
 *
 */
public interface NtItemListScrollView {
    /**
     *  スクロールビューの開始位置を取得する
     * @return 開始位置（pixel）
     */
    public int getDistance();

    /**
     * スクロールビューの縦／横の長さを取得する
     * @return　長さ(pixel)
     */
    public int getLength();

    /**
     * スクロールビューの縦横判定
     * @return  true:縦スクロール　false:横スクロール
     */
    public boolean isVertical();

    /**
     * cmpに渡されたViewが表示状態かどうか判定する
     * @param cmp   Viewのインスタンス
     * @return  true:表示状態　false：非表示状態
     */
    public boolean isViewInScreen(final View cmp);

    /**
     * アニメーションしながらスクロールさせる
     * @param x     X方向へのスクロール量
     * @param y     Y方向へのスクロール量
     */
    public void smoothScrollBy(final int x, final int y);

    /**
     * Replaces any earlier listener. The view holds it only weakly, so the caller must keep its
     * own strong reference for callbacks to keep arriving.
     */
    public void setNtItemListListener(final NtItemListAdapter.NtItemListListener listener);

    /**
     * Clears and drops the listener reference so no further scroll or size callbacks are
     * delivered.
     */
    public void destroy();

    public static class NtItemListHorizontalScrollView extends HorizontalScrollView
            implements NtItemListScrollView {

        /**
         * Null until a listener is set and again after destroy(); the referent may also be
         * collected, which silently stops callbacks.
         */
        private WeakReference<NtItemListAdapter.NtItemListListener>  m_listener = null;

        public NtItemListHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public NtItemListHorizontalScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public NtItemListHorizontalScrollView(Context context) {
            super(context);
        }

        @Override
        public void destroy() {
            if(m_listener != null) {
                m_listener.clear();
            }
            m_listener = null;
        }

        @Override
        public int getLength() {
            return this.getWidth();
        }

        @Override
        public int getDistance() {
            return this.getScrollX();
        }

        @Override
        public boolean isVertical() {
            return false;
        }

        /**
         * True only when both the left and right edges of cmp lie in the half-open range [scrollX,
         * scrollX + width). With scrollX = 100 and width = 300, a view at x = 150 with width 250
         * ends at 400, fails 400 < 400, and counts as not on screen.
         */
        @Override
        public boolean isViewInScreen(final View cmp) {
            float viewXS = cmp.getX();
            float viewXE = cmp.getX() + cmp.getWidth();
            boolean bisXS = (this.getScrollX() <= viewXS) && (viewXS < (this.getScrollX() + this.getWidth()));
            boolean bisXE = (this.getScrollX() <= viewXE) && (viewXE < (this.getScrollX() + this.getWidth()));

            return bisXS && bisXE;
        }

        @Override
        public void setNtItemListListener(final NtItemListAdapter.NtItemListListener listener) {
            m_listener = new WeakReference<NtItemListAdapter.NtItemListListener>(listener);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            // The superclass runs first so the listener sees the view already at its new scroll
            // position.
            super.onScrollChanged(l, t, oldl, oldt);
            if(m_listener != null) {
                NtItemListAdapter.NtItemListListener listener = m_listener.get();
                if(listener != null) {
                    listener.onScrollViewScrollChanged(l, t, oldl, oldt);
                }
            }
        }

        @Override
        protected void onSizeChanged(int l, int t, int oldl, int oldt) {
            // Android passes the new width, new height, old width and old height here, and they
            // are forwarded unchanged.
            super.onSizeChanged(l, t, oldl, oldt);
            if(m_listener != null) {
                NtItemListAdapter.NtItemListListener listener = m_listener.get();
                if(listener != null) {
                    listener.onScrollViewSizeChanged(l, t, oldl, oldt);
                }
            }
        }
    }

    /**
     * Same contract as the horizontal variant, measured along the Y axis with height and scrollY.
     */
    public static class NtItemListVerticalScrollView extends ScrollView
            implements NtItemListScrollView {
        private WeakReference<NtItemListAdapter.NtItemListListener>  m_listener = null;

        public NtItemListVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public NtItemListVerticalScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public NtItemListVerticalScrollView(Context context) {
            super(context);
        }

        @Override
        public void destroy() {
            if(m_listener != null) {
                m_listener.clear();
            }
            m_listener = null;
        }

        @Override
        public int getLength() {
            return this.getHeight();
        }

        @Override
        public int getDistance() {
            return this.getScrollY();
        }

        @Override
        public boolean isVertical() {
            return true;
        }

        /**
         * A view counts as visible only when its top and bottom both fall within [scrollY, scrollY
         * + height); a bottom edge exactly at the lower border counts as outside.
         */
        @Override
        public boolean isViewInScreen(final View cmp) {
            float viewYS = cmp.getY();
            float viewYE = cmp.getY() + cmp.getHeight();
            boolean bisYS = (this.getScrollY() <= viewYS) && (viewYS < (this.getScrollY() + this.getHeight()));
            boolean bisYE = (this.getScrollY() <= viewYE) && (viewYE < (this.getScrollY() + this.getHeight()));

            return bisYS && bisYE;
        }

        @Override
        public void setNtItemListListener(final NtItemListAdapter.NtItemListListener listener) {
            m_listener = new WeakReference<NtItemListAdapter.NtItemListListener>(listener);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if(m_listener != null) {
                NtItemListAdapter.NtItemListListener listener = m_listener.get();
                if(listener != null) {
                    listener.onScrollViewScrollChanged(l, t, oldl, oldt);
                }
            }
        }

        @Override
        protected void onSizeChanged(int l, int t, int oldl, int oldt) {
            super.onSizeChanged(l, t, oldl, oldt);
            if(m_listener != null) {
                NtItemListAdapter.NtItemListListener listener = m_listener.get();
                if(listener != null) {
                    listener.onScrollViewSizeChanged(l, t, oldl, oldt);
                }
            }
        }
    }
}
