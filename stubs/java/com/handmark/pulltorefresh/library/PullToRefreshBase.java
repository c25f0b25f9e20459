/*
 * Unlike the library's class, this stub adds no header or loading view and does not scroll itself
 * while pulled. A downward drag begun at the scroll top only changes state, and it reaches
 * RELEASE_TO_REFRESH at a fifth of the height.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stand-in for the pull-to-refresh library (not served by a registry): a container that holds one
 * refreshable view, takes the children given in XML into it, and turns a pull down from the top of
 * that view into a refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Only two modes here; the library also has pull from end, both, and manual refresh only.
	 */
	public enum Mode { DISABLED, PULL_FROM_START }

	public enum State { RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction, int scrollValue, int scrollRefreshValue);
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	private final T _refreshableView;
	private Mode _mode = Mode.PULL_FROM_START;
	private State _state = State.RESET;
	private OnRefreshListener<T> _onRefreshListener;
	private OnPullEventListener<T> _onPullEventListener;
	private float _startY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		_refreshableView = createRefreshableView(context, attrs);
		super.addView(_refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return _refreshableView;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) _refreshableView).addView(child, index, params);
	}

	public final void setMode(Mode mode) {
		_mode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		_onRefreshListener = listener;
	}

	public final void setOnPullEventListener(OnPullEventListener<T> listener) {
		_onPullEventListener = listener;
	}

	public final void onRefreshComplete() {
		setState(State.RESET);
	}

	private int refreshDistance() {
		return Math.max(getHeight() / 5, 1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (_mode == Mode.DISABLED || _state == State.REFRESHING) return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			_startY = _refreshableView.getScrollY() == 0 ? event.getY() : -1;
		}
		return event.getAction() == MotionEvent.ACTION_MOVE && _startY >= 0 && event.getY() - _startY > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_mode == Mode.DISABLED || _startY < 0 || _state == State.REFRESHING) return false;
		int pulled = Math.max(0, (int) (event.getY() - _startY));
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			setState(pulled >= refreshDistance() ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
			if (_onPullEventListener != null) {
				_onPullEventListener.onPullEvent(this, _state, _mode, pulled, Math.min(pulled, refreshDistance()));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			_startY = -1;
			if (_state == State.RELEASE_TO_REFRESH) {
				setState(State.REFRESHING);
				if (_onRefreshListener != null) _onRefreshListener.onRefresh(this);
			} else {
				setState(State.RESET);
			}
			return true;
		}
		return true;
	}

	private void setState(State state) {
		_state = state;
		if (_onPullEventListener != null) _onPullEventListener.onPullEvent(this, state, _mode);
	}
}
