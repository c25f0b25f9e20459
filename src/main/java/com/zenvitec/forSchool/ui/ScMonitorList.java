/*
 * Shows the teacher a scrolling grid of thumbnails for the current page, one cell per personal
 * layer, a single class layer or the whole page, depending on the page's school type.
 * onCreateDialog wires the buttons and publishes the instance so the static entry points can
 * forward layer-receive and status events. onActivityCreated builds the adapter and the touch
 * routing, then waits for the first global layout before building the list through
 * targetPageChanged. Sizing runs recalcItemSize, then notifyGridItemSizeChanged, which queues
 * thumbnail revalidation onto a one-thread executor whose tasks post back to the UI thread. Static
 * fields keep per-type order and zoom between openings, and drag, zoom and show/hide actions
 * update them.
 */
package com.zenvitec.forSchool.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.SizeF;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.forSchool.ScSchoolConstants;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.noteanytime.NoteAnytimeApplication;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.ui.NsCollaboModeDialog;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ScMonitorList extends UiDialog implements ScMonitorScrollView.IScMonitorScrollViewListener {
	/**
	 * Ordered user-or-group ids for page type 1, each taken from a monitor's layer id.
	 * saveMonitoringStateForList fills it from the master list. Null means nothing is saved, so
	 * restoreMonitoringStateForList leaves the built list alone. It is static, so it outlives one
	 * dialog instance until resetMonitoringState clears it.
	 */
	static List			<String> 	s_visibleMonitorIdArrayForUser				= null;
	/**
	 * Same as the user list above, but for page type 2, which clearMonitoringState treats as the
	 * group type.
	 */
	static List			<String> 	s_visibleMonitorIdArrayForGroup				= null;
	/**
	 * Zoom saved for page type 2 by saveMonitoringStateForZoom, and applied by
	 * restoreMonitoringStateForZoom after clamping to the new m_zoomMax.
	 */
	static double					s_zoomForGroup								= 1.0;
	static double					s_zoomForUser								= 1.0;
	/**
	 * Scroll position stored by onDismiss. updateMonitorSize reapplies it once after a 10 ms delay
	 * and then sets it back to zero.
	 */
	static double					s_offsetY									= 0;
	/**
	 * Set to true by handleVisibleStudentNameButtonTap whenever the name visibility is toggled.
	 */
	static boolean					s_resetMonitoringStateWhenClose				= false;
	
	/**
	 * Width in pixels of the band at the top and bottom of the visible scroll area. A drag point
	 * inside this band starts the repeating auto-scroll timer in moveDragView.
	 */
	private static final int 		AUTOSCROLL_AREA								= 30;			//スクロールを始める領域
	/**
	 * Used as both the first delay and the repeat period of the auto-scroll timer, so a held drag
	 * scrolls one step every 20 ms.
	 */
	private static final int		DELAYTIME_AUTOSCROLL_VERTICAL				= 20;			//垂直スクロールの１回の移動量を決めるための微小間隔(msec)
	/**
	 * Debounce for snapping: each scroll change restarts the timer, so a snap happens only one
	 * second after scrolling stops.
	 */
	private static final int 		SCROLL_SNAP_DELAY 							= 1000;			//スナップのディレイタイマー
	/**
	 * Debounce for revalidateMonitorViewForScroll: thumbnails are loaded or released 300 ms after
	 * the last scroll change.
	 */
	private static final int 		SCROLL_MODE_DELAY							= 300;			//再描画のディレイタイマー
	/**
	 * Delay after changeZoom before the grid jumps to the focus item and re-runs
	 * updateMonitorSize.
	 */
	private static final int 		ZOOM_REFLECTION_DELAY						= 100;			//拡大縮小のディレイタイマー
	
	/**
	 * Values for m_offlineUserMode, persisted under a user-defaults key. HIDE moves offline
	 * monitors into the hidden list, GRAY makes isGray return true on user and group pages, and
	 * NORMAL does neither.
	 */
	private static final int 		OfflineUserModeType_HIDE					= 0;
	private static final int 		OfflineUserModeType_GRAY					= 1;
	private static final int 		OfflineUserModeType_NORMAL					= 2;
	
	/**
	 * The open dialog, set in onCreateDialog and cleared on any dismiss path. The static
	 * forwarders do nothing while it is null.
	 */
	private static ScMonitorList	s_instance								= null;
	
	/**
	 * Holds the monitors currently shown in the grid, in display order. Hidden monitors live in
	 * m_hideMonitorViewArray instead.
	 */
	private	ScMonitorViewAdapter			m_monitorViewArrayAdapter			= null;

	/**
	 * Stays false until the first global-layout pass builds the list. The static targetPageChanged
	 * is ignored until then.
	 */
	private	boolean							m_bInitialized						= false;
	private	ScMonitorScrollView				m_scrollView						= null;
	private	ScMonitorGridView				m_monitors							= null;
	/**
	 * Multiplier on the base cell size. recalcItemSize resets it to 1, and the zoom paths keep it
	 * between 1 and m_zoomMax.
	 */
	private	double							m_zoom;
	/**
	 * Base cell width and height at zoom 1, from recalcItemSize. Both are zero when the adapter is
	 * empty.
	 */
	private	double							m_itemWidth							= 0.0f;
	private	double							m_itemHeight						= 0.0f;
	/**
	 * Largest zoom that still fits one whole cell in both the grid width and the scroll view
	 * height.
	 */
	private	double							m_zoomMax							= 0.0f;
	/**
	 * m_zoom captured when a pinch begins. The pinch's cumulative scale factor is applied against
	 * it.
	 */
	private	double							m_pinchStartZoom;
	private	boolean							m_pinchingFlag						= false;
	/**
	 * Adapter position the grid scrolls to with setSelection after a zoom change. -1 means no
	 * pinch has set it yet.
	 */
	private	int								m_pinchFocusMonitorViewIndex;
	private	boolean							m_isPhone							= false;
	
	/**
	 * Monitors taken out of the adapter by hide-offline, select-items or order restore. They are
	 * still counted by updateStatusNumFromUserAndGroupPage and still updated by status events.
	 */
	private	List<ScMonitorView>				m_hideMonitorViewArray				= null;
	/**
	 * Monitors toggled by single taps. handleSelectItemsButtonTap keeps only these visible.
	 */
	private	List<ScMonitorView>				m_selectedMonitorViewArray			= null;
	/**
	 * Every monitor built for the page, in the user's arranged order. Show-all rebuilds the
	 * adapter from it, and saveMonitoringStateForList writes its ids.
	 */
	private	List<ScMonitorView>				m_masterMonitorViewArray			= null;

	private	NtPageController				m_pageController					= null;

	private UiButton						m_zoomInBtn							= null;
	private UiButton						m_zoomOutBtn						= null;
	
	private UiButton						m_offlineUserBtn					= null;
	private UiButton						m_visibleStudentNameBtn				= null;
	private UiButton						m_showAllItemsBtn					= null;
	private UiButton						m_selectItemsBtn					= null;
	private ImageButton						m_pagePrevBtn						= null;
	private TextView						m_pageLabel							= null;
	private ImageButton						m_pageNextBtn						= null;
	private TextView						m_guidanceLabel						= null;
	private TextView						m_doItNumLabel						= null;
	private TextView						m_notYetNumLabel					= null;
	private TextView						m_helpNumLabel						= null;
	
	private ScaleGestureDetector	 		m_scaleGestureDetector				= null;

	/**
	 * Hold times in milliseconds. After the first, a held press starts a drag. After the second,
	 * it opens the context menu.
	 */
	long LONG_PRESS_TIME = 500;
	long LONG_LONG_PRESS_TIME = 1000;
	
	/**
	 * Set by the long-press runnables. While either is true, lifting the finger is not treated as
	 * a tap.
	 */
	boolean m_longPressed = false;
	boolean m_longlongPressed = false;
	boolean m_mouseRightButtonPressed = false;
	float m_longPressX;
	float m_longPressY;
	/**
	 * Monitor under the current press, recorded on ACTION_DOWN. The runnables act only while it is
	 * non-null, and longPressEnd nulls it.
	 */
	ScMonitorView m_heldMonitorViewForLongPress;
	private GestureDetector					m_gestureDetector					= null;
	
	Handler	m_longPressHandler = new Handler();
	/**
	 * Fires LONG_PRESS_TIME after a touch or left-click down. If the press is still tracked, it
	 * starts dragging that monitor from the down point.
	 */
	Runnable m_longPressReceiver = new Runnable() {
		@Override
		public void run() {
			if (m_heldMonitorViewForLongPress != null) {
				m_longPressed = true;
				monitorLongPress(m_heldMonitorViewForLongPress, m_longPressX, m_longPressY);
			}
		}
	};
	Handler	m_longLongPressHandler = new Handler();
	/**
	 * Fires one second after the down if nothing cancelled it. It clears the drag flag, marks a
	 * long-long press and opens the context menu. Moving beyond the touch slop during the drag
	 * calls longPressEnd first, which removes this callback.
	 */
	Runnable m_longLongPressReceiver = new Runnable() {
		@Override
		public void run() {
			if (m_heldMonitorViewForLongPress != null) {
				m_longPressed = false;
				m_longlongPressed = true;
				monitorLongLongPress(m_heldMonitorViewForLongPress, m_longPressX, m_longPressY);
			}
		}
	};

	/**
	 * One of the OfflineUserModeType values, read from user defaults in onCreateDialog and written
	 * by offlineUserTypeChange.
	 */
	private int m_offlineUserMode;
	
	/**
	 * Callback handed to showActionMenu. It receives the chosen item's command and options
	 * objects.
	 */
	interface Completion {
		void action(Object o, Object o1);
	};

	/**
	 * Child views of one grid cell from the monitor-view layout. getView stores it as the convert
	 * view's tag so recycled cells skip the findViewById calls.
	 */
	static class ViewHolder {
		ImageView selectedIconView;
		View monitorView;
		View borderView;
		View baseView;
		View imageFrameView;
		ImageView imageView;
		ImageView waitImageView;
		TextView layerNameView;
		TextView doItBtn;
		TextView notYetBtn;
		TextView helpBtn;
	}
	
	/**
	 * Slot index the dragged monitor currently occupies in m_dragMonitorViews. It moves as other
	 * items make room.
	 */
	private int m_heldMonitorViewIndex;
	/**
	 * Grid rectangle currently reserved for the dragged monitor. It is passed along the shifted
	 * items in moveUnheldMonitorViewsAwayFromPointOfView.
	 */
	private RectF m_heldMonitorViewRect;
	/**
	 * Non-null while a drag is in progress. The touch listener uses it to switch from tap tracking
	 * to drag handling.
	 */
	private ScMonitorView m_heldMonitorView = null;
	private Bitmap m_dragBitmap = null;
	/**
	 * Floating image of the dragged cell, added to the window manager with m_dragWindowParams and
	 * removed in dragEnd.
	 */
	private ImageView m_dragView = null;
	private WindowManager.LayoutParams m_dragWindowParams;
	/**
	 * Working order during a drag, with each monitor's rect set to its grid slot. dragEnd copies
	 * it into the adapter.
	 */
	private List<ScMonitorView> m_dragMonitorViews;
 	private ViewTreeObserver.OnGlobalLayoutListener m_globalLayoutListener = null;
	private Dialog m_dlg = null;
	/**
	 * Offset from the touch point to the dragged cell's top-left corner in window coordinates.
	 * updateDragViewLayout adds it to each new touch point.
	 */
	private PointF	m_touchPointInMonitorView;
	/**
	 * Movement that cancels a pending long-long press during a drag. onActivityCreated replaces it
	 * with the system touch slop.
	 */
	private float m_dragragThreshold = 5.0f;
	
	/**
	 * One-thread executor for thumbnail work. Each revalidation pass shuts the previous one down
	 * and creates a new one, so older queued work can be dropped.
	 */
	private ExecutorService m_revalidateExecutor = null;
	/**
	 * Debounce timer that runs revalidateMonitorViewForScroll after scrolling pauses.
	 */
	private Timer m_revalidateTimer = null;
	
	private Timer m_updateMonitorSizeTimer;
	private Timer m_scrollSnapTimer;
	/**
	 * True when one cell is taller than 80% of the scroll view. In that case scrolling ends with a
	 * snap to a row boundary.
	 */
	private boolean m_scrollSnap;
	
	private Timer m_autoScrollTimer;
	
	/**
	 * Visible adapter range from the previous revalidation pass. -1 means unknown, which makes the
	 * next pass load the whole visible range. changeZoom resets both values.
	 */
	private int m_prevFirstVisiblePosition = -1;
	private int m_prevLastVisiblePosition = -1;

	// base image shown while a thumbnail is not loaded yet
	private Bitmap m_monitorThumbnailBase = null;

	// suppresses long press handling after a double tap
	boolean monitorDoubleTapped = false;
	
	/**
	 * Picks a thumbnail render scale from the larger side of the cell. Up to 180 gives 0.5, up to
	 * 480 gives 0.8, up to 1024 gives 1.0, and anything larger gives 2.0. For example, a 300×200
	 * cell has a larger side of 300, which falls in the second band, so it renders at 0.8.
	 */
	public static float getResolution(double w, double h) {
		double size = Math.max(w, h);
		if (size <= 180) {
			return 0.5f;
		}
		else if (size <= 480) {
			return 0.8f;
		}
		else if (size <= 1024) {
			return 1.0f;
		}
		else {
			return 2.0f;
		}
	}
	
	public static void clearInstance() {
		s_instance = null;
	}
	
	/**
	 * Static forwarders, used by code that has no reference to the dialog. Each copies s_instance
	 * into a local first, so a dismiss that clears it in between cannot cause a null dereference
	 * here.
	 */
	public static void endReceivingData(String sLayerIdWork) {
		ScMonitorList instance = s_instance;
		if (instance != null) {
			instance.endReceivingIndicator(sLayerIdWork);
		}
	}
	
	public static void startReceivingData(String sLayerIdWork) {
		ScMonitorList instance = s_instance;
		if (instance != null) {
			instance.startReceivingIndicator(sLayerIdWork);
		}
	}
	
	/**
	 * When updateMonitorUserStatus finds the user's monitor, updateStatusFrameColor has already
	 * refreshed the counts. Only an unmatched update refreshes them here, because the
	 * dictionary-based counts can still change.
	 */
	public static void updatePersonalUserStatus(String userId, String status) {
		ScMonitorList instance = s_instance;
		if (instance != null) {
			if (!instance.updateMonitorUserStatus(userId, status)) {
				instance.updateStatusNum();
			}
		}
	}
	
	public static void targetPageChanged(boolean requestChangePage) {
		ScMonitorList instance = s_instance;
		// Before the first layout's build the list is left alone: that build adds the current
		// page's monitors without clearing, so a rebuild here would show each of them twice.
		if (instance != null && instance.m_bInitialized) {
			instance.targetPageChanged(true, requestChangePage);
		}
	}
	
	/**
	 * Re-evaluates the previous and next page buttons after the editor's command availability
	 * changes.
	 */
	public static void updatePageJumpState() {
		ScMonitorList instance = s_instance;
		if (instance != null) {
			instance.updatePageJumpBtnEnabled();
		}
	}
	
	/**
	 * Clears the saved order and zoom for both user and group pages, and drops the saved scroll
	 * offset, so the next opening starts from the built order at zoom 1.
	 */
	public static void resetMonitoringState() {
		resetMonitoringState(true, true);
		resetMonitoringState(false, true);
		s_offsetY = 0;
	}
	
	/**
	 * Clears the saved order for one page type. When isContainZoom is true it also resets that
	 * type's zoom to 1; otherwise the zoom is kept.
	 */
	public static void resetMonitoringState(boolean isGroup, boolean isContainZoom) {
		if (isGroup) {
			s_visibleMonitorIdArrayForGroup = null;
		}
		else {
			s_visibleMonitorIdArrayForUser = null;
		}
		if (isContainZoom) {
			if (isGroup) {
				s_zoomForGroup = 1;
			}
			else {
				s_zoomForUser = 1;
			}
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		m_dragragThreshold = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
		NtUserDefaults.getInstance();
		// Parameters for the floating drag image. Not focusable and not touchable, so every touch
		// still reaches the grid. It keeps the screen on and may extend past the screen edges.
		// Position is absolute from the top-left corner.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = (Gravity.TOP | Gravity.LEFT);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		params.format = PixelFormat.TRANSLUCENT;
		params.windowAnimations = 0;
		params.x = 0;
		params.y = 0;
		m_dragWindowParams = params;
		
		m_showedMonitoringMaxMsg = false;
		m_pinchingFlag = false;
		m_pinchFocusMonitorViewIndex = -1;
		m_monitors = (ScMonitorGridView) m_dlg.findViewById(R.id.monitor_list_view);
		m_monitors.setExpanded(true);
		m_monitorViewArrayAdapter = new ScMonitorViewAdapter(getActivity());
		m_monitors.setAdapter(m_monitorViewArrayAdapter);
		m_hideMonitorViewArray = new ArrayList<ScMonitorView>();
		m_selectedMonitorViewArray = new ArrayList<ScMonitorView>();
		m_masterMonitorViewArray = new ArrayList<ScMonitorView>();
		// These run before any page controller is set, so getSchoolPageType returns 0 and the
		// counts come from the status dictionary.
		updateStatusNum();
		updateVisibleStudentNameBtnCaption();
		updateOfflineUserBtnCaption();
		Context context = m_monitorViewArrayAdapter.getContext();
		m_gestureDetector = new GestureDetector(context, new ScGestureListener(m_monitors));
		m_scaleGestureDetector = new ScaleGestureDetector(context, new ScScaleGestureListener(m_monitors));
		// Routes grid touches. With one pointer and no drag it tracks taps and long-press timers.
		// During a drag it moves or drops the dragged cell. A second pointer cancels both and
		// leaves the gesture to pinch zoom.
		m_monitors.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int count = event.getPointerCount();
				if (count == 1) {
					if (m_heldMonitorView == null) {
						float x, y;
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// A second down while a press is still tracked is ignored, so the
							// existing timers keep running.
							if(null != m_heldMonitorViewForLongPress) {
								break;
							}

							x = event.getX();
							y = event.getY();
							int touchedPosition = m_monitors.pointToPosition((int)x, (int)y);
							// pointToPosition gives INVALID_POSITION between or outside cells. The
							// count check also guards against a position the adapter no longer
							// holds.
							if(touchedPosition != GridView.INVALID_POSITION && m_monitorViewArrayAdapter.getCount() > touchedPosition) {
								ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(touchedPosition);
								if(mcv != null) {
									m_heldMonitorViewForLongPress = mcv;
									m_longPressX = x;
									m_longPressY = y;
									// A right click only sets a flag, and the menu opens on
									// release. A left click starts the same timers as a finger.
									// Other mouse button states start nothing.
									if(event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
										if(event.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
											// マウスの右クリックのとき
											m_mouseRightButtonPressed = true;
										} else if(event.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
											// マウスの左クリックのとき
											m_longPressHandler.postDelayed(m_longPressReceiver, LONG_PRESS_TIME);
											m_longLongPressHandler.postDelayed(m_longLongPressReceiver, LONG_LONG_PRESS_TIME);
										}
									}
									else {
										// Moving before the timers fire is not checked in this
										// branch. A scroll cancels the press through
										// onScrollChanged instead.
										m_longPressHandler.postDelayed(m_longPressReceiver, LONG_PRESS_TIME);
										m_longLongPressHandler.postDelayed(m_longLongPressReceiver, LONG_LONG_PRESS_TIME);
									}
								}
							}
							break;
						case MotionEvent.ACTION_UP:
							if(null != m_heldMonitorViewForLongPress) {
								// タップ（またはマウスの右クリック）の処理
								if(!m_longPressed && !m_longlongPressed) {
									x = event.getX();
									y = event.getY();
									touchedPosition = m_monitors.pointToPosition((int)x, (int)y);
									if(touchedPosition != GridView.INVALID_POSITION && m_monitorViewArrayAdapter.getCount() > touchedPosition) {
										ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(touchedPosition);
										if(mcv != null && mcv.equals(m_heldMonitorViewForLongPress)) {
											if (m_mouseRightButtonPressed) {
												monitorLongLongPress(m_heldMonitorViewForLongPress, 0, 0);
											}
											else {
												monitorSingleTap(m_heldMonitorViewForLongPress);
											}
										}
									}
								}
								// Reached for every release that had a tracked press, so timers
								// and flags never outlive the gesture.
								longPressEnd();
							}

							break;				            
						}

						// Every single-pointer event goes to the gesture detector so it can detect
						// double taps. Its onDown returns true, which keeps the grid receiving the
						// rest of the gesture.
						return m_gestureDetector.onTouchEvent(event);
					}
					else {
						int action = event.getAction();
						switch (action) {
						case MotionEvent.ACTION_DOWN:

							break;
						case MotionEvent.ACTION_MOVE:
							{
								float x = event.getX();
								float y = event.getY();
								// During a drag, moving beyond the slop from the press point
								// cancels the pending long-long press, so dragging never ends in
								// the context menu.
								if(null != m_heldMonitorViewForLongPress) {
									if(Math.abs(m_longPressX - x) > m_dragragThreshold ||
											 Math.abs(m_longPressY - y) > m_dragragThreshold) {
										longPressEnd();
									}
								}
								dragMoved(x, y);
								return true;
							}
						case MotionEvent.ACTION_UP:
							{
								float x = event.getX();
								float y = event.getY();
								dragEnd(x, y);
								if(null != m_heldMonitorViewForLongPress) {
									longPressEnd();
								}
								return true;
							}
						// A cancelled gesture drops the item at the last reported point, just as a
						// release would.
						case MotionEvent.ACTION_CANCEL:
							{
								float x = event.getX();
								float y = event.getY();
								dragEnd(x, y);
								return true;
							}
						default:
							break;
						}
					}
				} 
				else if (count > 1) {
					longPressEnd();
					float x = event.getX();
					float y = event.getY();
					dragEnd(x, y);
				}
				// Reached for multi-pointer events and for drag-mode events other than move, up
				// and cancel. The event is consumed if a scale gesture was in progress before or
				// after it; otherwise the grid handles it normally.
				boolean existScaleGesture = m_scaleGestureDetector.isInProgress();
				m_scaleGestureDetector.onTouchEvent(event);
				if(existScaleGesture){
					return true;
				}
				if(m_scaleGestureDetector.isInProgress()){
					return true;
				}
				return false;
			}
		});
		
		updateGuidanceLabel();
		
		// Fires once the grid has real dimensions. The work is posted with a 1 ms delay so it runs
		// after the current layout pass, and the listener removes itself so it never runs twice.
		m_globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						// Set before building so that later static targetPageChanged calls are
						// accepted. The build passes updateAdapter false because the adapter is
						// still empty.
						m_bInitialized = true;
						// update scroll list items
						targetPageChanged(false, true);
						
						// restore visible order
						if(savedInstanceState != null) {
							// Present only after a configuration change. It holds the layer ids
							// that onSaveInstanceState wrote in adapter order.
							List<String> visibleMonitorViewLayerIds = savedInstanceState.getStringArrayList("visibleMonitorViews");
							Map<String, ScMonitorView> oldOrderMonitorViewMap = new HashMap<String, ScMonitorView>();
							List<ScMonitorView> notContainMonitorViewList = new ArrayList<ScMonitorView>();
							for(int index=0; index< m_monitorViewArrayAdapter.getCount(); index++) {
								ScMonitorView view = m_monitorViewArrayAdapter.getItem(index);
								String layerId = view.getLayerId();
								// Restores the order saved on rotation: saved ids go back in their
								// saved order, and items not saved become hidden. Saved ids that
								// no longer exist on the page are skipped.
								if(!visibleMonitorViewLayerIds.contains(layerId)) {
									notContainMonitorViewList.add(view);
								} else {
									oldOrderMonitorViewMap.put(layerId, view);
								}
							}
							// The adapter is cleared and refilled only with views found in the
							// map, following the saved order. Views that were not saved were
							// already collected for the hidden list.
							m_monitorViewArrayAdapter.clear();
							for(String layerId:visibleMonitorViewLayerIds) {
								ScMonitorView view = oldOrderMonitorViewMap.get(layerId);
								if(view != null) {
									m_monitorViewArrayAdapter.add(view);
								}
							}
							m_hideMonitorViewArray.addAll(notContainMonitorViewList);
							// The list changed after the build, so sizes, buttons, guidance and
							// the saved order are refreshed before the adapter is notified.
							clearSelectedMonitorViews();
							recalcItemSize();
							updateMonitorSizeWithAnimation();
							updateShowHideBtnVisible();
							updateGuidanceLabel();
							saveMonitoringStateForList();
							m_monitorViewArrayAdapter.notifyDataSetChanged();
						}
						// Runs for both fresh and restored openings. It decides scroll snapping
						// and reapplies any scroll offset left by the last dismiss.
						updateMonitorSize(false);
					}
				}, 1);
				m_monitors.getViewTreeObserver().removeGlobalOnLayoutListener(m_globalLayoutListener);
			}
		};
		m_monitors.getViewTreeObserver().addOnGlobalLayoutListener(m_globalLayoutListener);
	}
	
	// init dialog contents
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Published first, so static events that arrive while the dialog is being built can
		// already reach this instance.
		s_instance = this;
		
		// Phones use the compact layout. Tablets use the wide layout only when the display is
		// wider than 1200 pixels; otherwise they also use the compact one.
		m_isPhone = !CmUtils.isTabletSize(getActivity());
		if(m_isPhone) {
			mViewId = R.layout.dialog_school_monitor_list_phone;
		}
		else {
			WindowManager wm = (WindowManager)NoteAnytimeApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			disp.getMetrics(metrics);
			int width = metrics.widthPixels;
			if(width > 1200){
				mViewId = R.layout.dialog_school_monitor_list;
			} else {
				mViewId = R.layout.dialog_school_monitor_list_phone;
			}
		}

		mTitleId = R.string.School_MonitorListDlg_Title;
		mDone = false;
		mClose = true;
		mCancel = false;
		mModal = true;
		
		final Dialog dlgref = super.onCreateDialog(savedInstanceState);
		m_dlg = dlgref;
		Resources res = getResources();
		NtUserDefaults userDef = NtUserDefaults.getInstance();
		
		// While the class screen is locked, the header gets a fixed opaque color.
		if(ScSchoolManager.sharedInstance().isScreenLock()) {
			LinearLayout header = (LinearLayout)m_dlg.findViewById(R.id.dlgHeaderLayout);
			header.setBackgroundColor(Color.argb(255, 114, 209, 84));
		}
		
		// status number labels
		m_doItNumLabel = (TextView)m_dlg.findViewById(R.id.do_it_num_text);
		// The do-it and help labels get status colors. The not-yet label keeps its layout
		// background. Tapping any of them opens the reset-status menu.
		m_doItNumLabel.setBackgroundColor(res.getColor(ScSchoolConstants.SCHOOL_STATUS_COLOR_DOIT));
		m_doItNumLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	handleLabelTap(v);
            }
        });
		m_notYetNumLabel = (TextView)m_dlg.findViewById(R.id.not_yet_num_text);
		m_notYetNumLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	handleLabelTap(v);
            }
        });
		m_helpNumLabel = (TextView)m_dlg.findViewById(R.id.help_num_text);
		m_helpNumLabel.setBackgroundColor(res.getColor(R.color.school_status_color_help));
		m_helpNumLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	handleLabelTap(v);
            }
        });
		m_offlineUserBtn = (UiButton)m_dlg.findViewById(R.id.offline_user_btn);
		m_offlineUserBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				handleOfflineUserButtonTap();
			}
		});
		m_visibleStudentNameBtn = (UiButton)m_dlg.findViewById(R.id.visible_student_name_btn);
		m_visibleStudentNameBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				handleVisibleStudentNameButtonTap();
			}
		});
		// Names start visible unless the note has its hidden-student-name flag set.
		// handleVisibleStudentNameButtonTap keeps the two in step.
		m_visibleStudentName = !(NtEditorWindowController.getInstance().getMainSheet().hiddenStudentName());
		// Falls back to the gray mode when no choice has been stored.
		m_offlineUserMode = userDef.getIntValue("forSchoolMonitoringOfflineUserMode", OfflineUserModeType_GRAY);
		m_showAllItemsBtn = (UiButton)m_dlg.findViewById(R.id.show_all_items_btn);
		m_showAllItemsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				handleShowAllItemsButtonTap();
			}
		});
		m_selectItemsBtn = (UiButton)m_dlg.findViewById(R.id.select_items_btn);
		m_selectItemsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				handleSelectItemsButtonTap();
			}
		});
		m_zoomInBtn = (UiButton)m_dlg.findViewById(R.id.zoom_in_btn);
		m_zoomInBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				handleZoomInButtonTap();
			}
		});
		m_zoomOutBtn = (UiButton)m_dlg.findViewById(R.id.zoom_out_btn);
		m_zoomOutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				handleZoomOutButtonTap();
			}
		});
		
		m_scrollView = (ScMonitorScrollView) m_dlg.findViewById(R.id.monitor_list_scroll_view);
		// Scroll changes come back to this class through onScrollChanged, which drives press
		// cancel, snapping and thumbnail loading.
		m_scrollView.setOnScrollViewListener(this);

		//previous page button
		m_pagePrevBtn = (ImageButton)m_dlg.findViewById(R.id.page_prev_btn);
		m_pagePrevBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handlePagePrevButtonTap();
			}
		});
		m_pageLabel = (TextView)m_dlg.findViewById(R.id.editor_bottombar_pagelist_tab_label);
		m_pageNextBtn = (ImageButton)m_dlg.findViewById(R.id.page_next_btn);
		m_pageNextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handlePageNextButtonTap();
			}
		});
		m_guidanceLabel = (TextView)m_dlg.findViewById(R.id.guidance_text);
		
		// from configuration change
		restoreInstanceStateIfAvailable(dlgref);
		return dlgref;
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if(outState != null) {
	    	// remember that this dialog has been reconstructed
	    	outState.putBoolean(Key_ReconstructDialogFlag, true);
	    	ArrayList<String> oldOrderVisibleItemIds = new ArrayList<String>();
	    	for(int index = 0; index < m_monitorViewArrayAdapter.getCount(); index++) {
	    		ScMonitorView view = m_monitorViewArrayAdapter.getItem(index);
	    		oldOrderVisibleItemIds.add(view.getLayerId());
	    	}
	    	outState.putStringArrayList("visibleMonitorViews", oldOrderVisibleItemIds);
	    }
	}
	
	
	  @Override
	  public void onDismiss(DialogInterface dialog) {
		  clearInstance();

		  // release the image of each monitor view
		  for(int i =0; i < m_monitorViewArrayAdapter.getCount(); i++) {
			  ScMonitorView monitorViewHolder = m_monitorViewArrayAdapter.getItem(i);
			  monitorViewHolder.releaseImage();
		  }
		  m_monitorViewArrayAdapter.clear();
		  m_monitorViewArrayAdapter.notifyDataSetChanged();
	      if (m_scrollSnapTimer != null) {
	    	  m_scrollSnapTimer.cancel();
	    	  m_scrollSnapTimer = null;
	      }
	      cancelAutoScrollTimer();
	      if (m_updateMonitorSizeTimer != null) {
	    	  m_updateMonitorSizeTimer.cancel();
	    	  m_updateMonitorSizeTimer = null;
	      }
	      s_offsetY = 	m_scrollView.getScrollY();
	      super.onDismiss(dialog);
	  } 
	  
	  @Override
	  public void dismissAllowingStateLoss(){
		  clearInstance();
		  super.dismissAllowingStateLoss();
	  }
	  
	  @Override
	  public void dismiss(){
		  clearInstance();
		  super.dismiss();
	  }

	/**
	 * Returns 0 before any page is assigned, and targetPageChanged treats 0 as a normal page. In
	 * the shown code, 1 and 2 give one monitor per personal layer (2 being the group type), and 3
	 * gives a single class layer.
	 */
	private int getSchoolPageType() {
		if (m_pageController != null) {
			return m_pageController.getSchoolPageType();
		}
		else {
			return 0;
		}
	}

	/*****************************************************************************************
	*
	* targetPageChanged
	*
	******************************************************************************************/
	private boolean m_showedMonitoringMaxMsg = false;

	/**
	 * Rebuilds the monitors for the editor's current page. It returns early if there is no current
	 * page, or if the page has not changed and requestChangePage is false. With updateAdapter true
	 * it first closes info dialogs and empties all lists. It then builds monitors for the page
	 * type, restores saved order, applies statuses, hides offline users, and recomputes sizes and
	 * controls.
	 */
	private void targetPageChanged(boolean updateAdapter, boolean requestChangePage) {
		
		// get data
		NtEditorWindowController editorController = NtEditorWindowController.getInstance();
		NtNoteController docCtrl = editorController.getMainSheet();
		NtPageController currentPC = docCtrl.getCurrentPage();
		if(currentPC == null){
			return;
		}
		if(!requestChangePage && m_pageController != null && m_pageController.getPageId().equals(currentPC.getPageId())){
				return;
		}
		m_pageController = currentPC;
		
		if(updateAdapter == true){
			for(int i = 0; i < m_monitorViewArrayAdapter.getCount(); i++){
				ScMonitorView monitorViewHolder = m_monitorViewArrayAdapter.getItem(i);
				monitorViewHolder.closeMonitorInfoDialog();
			}
			m_monitorViewArrayAdapter.clear();
			// 非表示の情報も
			m_hideMonitorViewArray.clear();
			m_selectedMonitorViewArray.clear();
			m_masterMonitorViewArray.clear();
		}
		
		// Becomes false once a status update matches a monitor, because updateStatusFrameColor has
		// already refreshed the counts. The count refresh after the switch then runs only when
		// nothing matched.
		boolean isUpdatedStatus = true;

		// body
		NtDocumentSettings sett = (NtDocumentSettings)editorController.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
		// A front cover is not counted as a page. With a cover and 5 pages, current index 2 shows
		// "2/4", and the cover itself shows "0/4".
		int skip = sett.hasFrontCover() ? -1 : 0;
		m_pageLabel.setText((docCtrl.getCurrentPageIndex()+1+skip) + "/" + (docCtrl.getNumberOfPages()+skip));
		updatePageJumpBtnEnabled();
		int schoolPageType = getSchoolPageType();
		switch (schoolPageType) {
		case 1:
		case 2:
			// one monitor per user or group
			{
				List<ScMonitorView> groupList = new ArrayList<ScMonitorView>();
				List<ScMonitorView> studentTextList = new ArrayList<ScMonitorView>();
				List<ScMonitorView> noStudentList = new ArrayList<ScMonitorView>();
				List<Map<String, Object>> personalLayerInfoList = m_pageController.getPersonalLayerInfoList();
				// Counts accepted monitors against the 300 limit. Layers without an id, and member
				// lists that exist but are empty, are skipped without counting; a null member list
				// is kept.
				int count = 0;
				if(personalLayerInfoList != null){
					for (Map<String, Object> layerInfo: personalLayerInfoList) {
						String layerId = (String)NsCollaboUtils.GetValue(layerInfo, "layerId");
						String layerUserOrGroupName = (String)NsCollaboUtils.GetValue(layerInfo, "layerName");
						String classNumber = (String)NsCollaboUtils.GetValue(layerInfo , "classNumber");
						List<Map<String, Object>> memberList = (List<Map<String, Object>>)NsCollaboUtils.GetValue(layerInfo, "memberList");
						if (layerId == null) {
							continue;
						}
						if(count < 300){
							if (memberList != null && memberList.size() == 0) {
								continue;
							}
							ScMonitorView newDialog = new ScMonitorView(this, m_pageController, layerId, layerUserOrGroupName, memberList, classNumber);
							// Empty class numbers go last. Decimal ones form the first group and
							// other text the second. The three lists are joined in that order
							// below.
							if (classNumber == null || classNumber.length() == 0) {
								noStudentList.add(newDialog);
							}
							else if(ScSchoolUtils.isDecimal(classNumber)){
								groupList.add(newDialog);
							}
							else{
								studentTextList.add(newDialog);
							}
							count++;
						}
						else{
							// The alert is shown once per opening through the background runner.
							// The loop then stops, so layers past the limit are never read.
							if(!m_showedMonitoringMaxMsg){
								m_showedMonitoringMaxMsg = true;
								CmTaskManager.getInstance().requestRunOnBackground(new Runnable(){
									@Override
									public void run() {
										NsCollaboUtils.showAlertMessage(String.format(CmUtils.loadString(R.string.School_MonitorListDlg_Msg_Error_Max), 300));
									}
								});
							}
							break;
						}
					}
					// Only type 1 is sorted: decimal numbers numerically, text numbers and names
					// by locale collation. Type 2 keeps the page's layer order.
					if(getSchoolPageType() == 1){
						Collections.sort(groupList, new NumClassNumberComparator());
						Collections.sort(studentTextList, new StrClassNumberComparator());
						Collections.sort(noStudentList, new LayerNameComparator());
					}
					List<ScMonitorView> monitorViewList = new ArrayList<ScMonitorView>();
					monitorViewList.addAll(groupList);
					monitorViewList.addAll(studentTextList);
					monitorViewList.addAll(noStudentList);

					// shuffle students when their names are hidden
					if(getSchoolPageType() == 1 && docCtrl.hiddenStudentName()){
						if(s_visibleMonitorIdArrayForUser == null){
							ScSchoolUtils.shuffleArray(monitorViewList);
						}
						m_masterMonitorViewArray.addAll(monitorViewList);
						if(s_visibleMonitorIdArrayForUser == null){
							saveMonitoringStateForList();
						}
					}
					else{
						m_masterMonitorViewArray.addAll(monitorViewList);
					}
					// All monitors enter the adapter first. restoreMonitoringStateForList then
					// moves saved ids to the front and hides the rest.
					m_monitorViewArrayAdapter.addAll(monitorViewList);
					
					// restore item order for user or group
					restoreMonitoringStateForList();
					
					// update status list
					Map<String, Object> userStatusList = ScSchoolManager.sharedInstance().schoolPersonalStatusDic();
					// Status is applied after ordering, so hideOfflineUser below sees the current
					// status of each monitor.
					for (String userId:userStatusList.keySet())
					{
					    String status;
						status = (String)NsCollaboUtils.GetValue(userStatusList, userId);
						if (status != null)	{
							boolean updated = updateMonitorUserStatus(userId, status);
							if (updated == true) {
								isUpdatedStatus = false;
							}
						}
					}
					
					// offline user
					hideOfflineUser();
				}
			}
			break;
		// A class page shows one monitor for the first personal layer. If no layer info or id is
		// present, the list stays empty.
		case 3:
			// a single personal layer for the class
			{
				List<Map<String, Object>> layerInfos = m_pageController.getPersonalLayerInfoList();
				if(layerInfos != null && layerInfos.size() > 0){
					Map<String, Object> layerInfo = layerInfos.get(0);
					if (layerInfo != null) {
						String layerId = (String)NsCollaboUtils.GetValue(layerInfo, "layerId");
						if (layerId != null) {
							ScMonitorView classDialog = new ScMonitorView(this, m_pageController, layerId, CmUtils.loadString(R.string.School_MonitorListDlg_Msg_PageType_Personal_Class), null, "");
							m_monitorViewArrayAdapter.add(classDialog);
							m_masterMonitorViewArray.add(classDialog);
						}
					}
				}
			}
			break;
		default:
			{
				ScMonitorView normalDialog = new ScMonitorView(this, m_pageController, null, CmUtils.loadString(R.string.School_MonitorListDlg_Msg_PageType_Normal), null, "");
				m_monitorViewArrayAdapter.add(normalDialog);
				m_masterMonitorViewArray.add(normalDialog);
			}
			break;
		}
		
		if (isUpdatedStatus)
			updateStatusNum();
		
		// Cell sizes depend on the final adapter count, so this runs after all additions and
		// removals.
		recalcItemSize();
		updateGuidanceLabel();
		if(updateAdapter == true)
			updateMonitorSize(false);
		updateShowHideBtnVisible();
		setVisibleNameLabel(m_visibleStudentName);
		// Hides the wait screen that the page buttons show before switching pages.
		hideWaitView();
		m_monitorViewArrayAdapter.notifyDataSetChanged();
	}
	
	/*****************************************************************************************
	*
	* handlePagePrevButtonTap
	*
	******************************************************************************************/
	private void handlePagePrevButtonTap()
	{
		// get controller
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		// When the backward command is unavailable the tap does nothing, so the wait screen is
		// shown only when a page change will actually be requested.
		if (editor == null)
			return;
		
		// check if command executable
		if (editor.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PAGE_BACKW) == false)
			return;
		
		//show wait View
		showWaitView();
		
		// execute command
		editor.getCommandManager().execCommand(NtCommand.CMD_PAGE_BACKW, null);
	}
	
	/*****************************************************************************************
	*
	* handlePageNextButtonTap
	*
	******************************************************************************************/
	private void handlePageNextButtonTap()
	{
		// get controller
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		if (editor == null)
			return;

		// check if command executable
		if (editor.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PAGE_FORW) == false)
			return;
		
		//show wait View
		showWaitView();
		
		// execute command
		editor.getCommandManager().execCommand(NtCommand.CMD_PAGE_FORW, null);
	}
	
	/**
	 * Chooses a column count nw and row count nh so that every monitor fits in one screen.
	 * Whichever of column width or row height is larger gets split again. For example, 5 items in
	 * a 1000×600 area go 1×1, 2×1, 2×2, 3×2, giving cells of 333×300 and m_zoomMax = min(3, 2) =
	 * 2. It needs the grid and scroll view laid out, which is why the first build waits for
	 * layout.
	 */
	private void recalcItemSize() {
		m_zoom = m_zoomMax = 1;
		m_itemWidth = m_itemHeight = 0;
		// With no monitors, sizes stay zero and zoom stays 1, so updateZoomBtnEnabled hides both
		// zoom buttons.
		if(m_monitorViewArrayAdapter.getCount() == 0) {
			updateZoomBtnEnabled();
			return;
		}
		double width = m_monitors.getWidth();
		double height = m_scrollView.getHeight();
		int nw = 1;
		int nh = 1;
		while (nw*nh < m_monitorViewArrayAdapter.getCount()) {
			double fw = Math.floor(width / nw);
			double fh = Math.floor(height / nh);
			if (fw >= fh) {
				nw += 1;
			} else {
				nh += 1;
			}
		}
		m_itemWidth = Math.floor(width / nw);
		m_itemHeight = Math.floor(height / nh);
		m_zoomMax = Math.min(Math.floor(width / m_itemWidth), Math.floor(height / m_itemHeight));
		// The saved zoom for this page type replaces the fresh 1 here, clamped to the new maximum.
		restoreMonitoringStateForZoom();
		
		notifyGridItemSizeChanged();
		updateZoomBtnEnabled();
	}
	
	/**
	 * Scales the background to fill w×h and centers the foreground. A foreground wider than the
	 * canvas becomes a square 80% of the canvas width; one taller becomes a square 80% of the
	 * height; otherwise it keeps its own size. With w=100, h=80 and a 120×120 foreground, it draws
	 * an 80×80 square at (10, 0). Any exception gives null.
	 */
	public static Bitmap mergeBitmap(Bitmap bitmapBack, Bitmap bitmapFro, int w, int h) {
		try {
			Bitmap bitmapCanvas = Bitmap.createBitmap(w, h,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapCanvas);
			Paint paintBack = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			Rect appFrameBack = new Rect(0, 0, w, h);
			Rect realFrameBack = new Rect(0, 0, bitmapBack.getWidth(), bitmapBack.getHeight());
			canvas.drawBitmap(bitmapBack, realFrameBack, appFrameBack, paintBack);
			
			Rect realFrameFro = new Rect(0,0,bitmapFro.getWidth(), bitmapFro.getHeight());
			{
				int bw = realFrameFro.width();
				int bh = realFrameFro.height();
				if (bw > appFrameBack.width()) {
					bw = appFrameBack.width();
					bw = (int) (bw * 0.8);
					bh = bw;
				}
				else if (bh > appFrameBack.height()) {
					bh = appFrameBack.height();
					bh = (int) (bh * 0.8);
					bw = bh;
				}
				appFrameBack.left = (w - bw) / 2;
				appFrameBack.top = (h - bh) / 2;
				appFrameBack.right = appFrameBack.left + bw;
				appFrameBack.bottom = appFrameBack.top + bh;
			}
			canvas.drawBitmap(bitmapFro, realFrameFro, appFrameBack, paintBack);

			return bitmapCanvas;
		} catch (Exception e) {
			Log.e("Hover@CreatePenButton", e.toString());
			return null;
		}
	}
	
	/**
	 * Applies the current cell size to the grid and renders one placeholder snapshot of the page
	 * at thumbnail scale. It then queues revalidation of every monitor in the viewport, those
	 * without a thumbnail first. All monitors get the thumbnail size computed from the first
	 * item's group flag.
	 */
	private void notifyGridItemSizeChanged() {
		m_monitors.setColumnWidth((int)(m_itemWidth * m_zoom));
		float pageWidth = m_pageController.getPaperWidth();
		float pageHeight = m_pageController.getPaperHeight();
		boolean isFirstGroup = false;
		if(m_monitorViewArrayAdapter.getCount() > 0) {
			ScMonitorView firstMonitorViewHolder = m_monitorViewArrayAdapter.getItem(0);
			isFirstGroup = firstMonitorViewHolder.isGroup();
		}
		Size monitorThumbnailSize = getMonitorViewImageSize(isFirstGroup);
		double revisedWidth = monitorThumbnailSize.width * m_zoom;
		double revisedHeight = monitorThumbnailSize.height * m_zoom;
		float resolution = getResolution(revisedWidth, revisedHeight);
		// Scale maps the page into the thumbnail box at the chosen resolution. A 400×300 box for
		// an 800×600 page gives getResolution = 0.8, then 0.8 × max(0.5, 0.5) = 0.4.
		float monitorThumbnailScale = resolution * Math.max(monitorThumbnailSize.width / pageWidth, monitorThumbnailSize.height / pageHeight);
		if(pageHeight > 0 && pageWidth > 0 && monitorThumbnailScale > 0) {
			m_monitorThumbnailBase = m_pageController.takeSnapshotForSchool(monitorThumbnailScale, new PointF(0f, 0f), new SizeF(pageWidth, pageHeight), null, false, null);
		}
		// The previous executor was already shut down. If its queue has not drained within 1 ms,
		// the remaining tasks are dropped, because the new size makes them stale.
		if(m_revalidateExecutor != null) {
			try {
				if(!m_revalidateExecutor.awaitTermination(1, TimeUnit.MILLISECONDS)) {
					m_revalidateExecutor.shutdownNow();
				}
			} catch (InterruptedException e) {
				m_revalidateExecutor.shutdownNow();
			}
		}
		m_revalidateExecutor = createRevalidateExecuter();
		try {
			List<ScMonitorView> imageUnloadedViews = new ArrayList<ScMonitorView>();
			List<ScMonitorView> imageLoadedViews = new ArrayList<ScMonitorView>();
			for(int i=0; i < m_monitorViewArrayAdapter.getCount(); i++) {
				ScMonitorView view = m_monitorViewArrayAdapter.getItem(i);
				view.setThumbnailSize(monitorThumbnailSize);
				if(checkVisibleActually(view)) {
					if(view.thumbnail == null) {
						imageUnloadedViews.add(view);
					} else {
						imageLoadedViews.add(view);
					}
				}
			}
			
			if(!imageUnloadedViews.isEmpty()) {
				for(ScMonitorView view:imageUnloadedViews) {
					submitRevalidateMonitorViewToExecutor(m_revalidateExecutor, view, true);
				}
			}
			if(!imageLoadedViews.isEmpty()) {
				for(ScMonitorView view:imageLoadedViews) {
					submitRevalidateMonitorViewToExecutor(m_revalidateExecutor, view, true);
				}
			}
		} finally {
			m_revalidateExecutor.shutdown();
		}
	}
	
	private ExecutorService createRevalidateExecuter() {
		return Executors.newFixedThreadPool(1);
	}
	
	/**
	 * The worker thread only hands the call to the UI thread, because revalidate touches views.
	 * Failures in the hand-off are swallowed so one monitor cannot stop the queue.
	 */
	private void submitRevalidateMonitorViewToExecutor(final ExecutorService executor, final ScMonitorView monitorView, final boolean force) {
		executor.submit(new Runnable() {

			@Override
			public void run() {
				try {
					CmTaskManager.getInstance().runOnUIThread(new Runnable() {
						
						@Override
						public void run() {
							monitorView.revalidate(force);
						}
					});
				} catch (Exception e) {

				}
			}
		});
	}
	
	/**
	 * Same hand-off as the revalidate submit, but frees the monitor's thumbnail for cells that
	 * scrolled out of view.
	 */
	private void submitReleseImageMonitorViewToExecutor(final ExecutorService executor, final ScMonitorView monitorView) {
		executor.submit(new Runnable() {

			@Override
			public void run() {
				try {
					CmTaskManager.getInstance().runOnUIThread(new Runnable() {
						
						@Override
						public void run() {
							monitorView.releaseImage();
						}
					});
				} catch (Exception e) {

				}
			}
		});
	}
	
	/**
	 * The image area is the cell height minus the fixed margins, the status button row and either
	 * the group status panel or a small padding. It never goes below 10. At density 2, a 333×300
	 * user cell gives 300 − 16 − 0 − 52 − 8 = 224, so 333×224.
	 */
	private Size getMonitorViewImageSize(boolean isGroup) {
		double revisedWidth = m_itemWidth * m_zoom;
		double revisedHeight = m_itemHeight * m_zoom;
		double imagePadding = CmUtils.dipToPx(4);
		double groupStatusPeanelHeight = isGroup ? CmUtils.dipToPx(30) : imagePadding;
		double imageMargin = CmUtils.dipToPx(8);
		double studentNameHeight = CmUtils.dipToPx(0);
		double statusButtonPanelHeight = CmUtils.dipToPx(26);
		double monitorViewImageHeight = revisedHeight - imageMargin - studentNameHeight - statusButtonPanelHeight - groupStatusPeanelHeight;
		monitorViewImageHeight = monitorViewImageHeight < 10 ? 10 : monitorViewImageHeight;
		return new Size((int)revisedWidth,(int)monitorViewImageHeight);
	}

	private void updateMonitorSizeWithAnimation() {
		updateMonitorSize(true);
	}
	
	/**
	 * Cancels any pending snap and zoom timers. Snapping is turned on when one row is taller than
	 * 80% of the viewport: with a 600 px viewport, a 500 px row qualifies because 480 < 500.
	 */
	private void updateMonitorSize(boolean isAnimation) {
		if (m_scrollSnapTimer != null) {
			m_scrollSnapTimer.cancel();
			m_scrollSnapTimer = null;
		}
		if (m_updateMonitorSizeTimer != null) {
			m_updateMonitorSizeTimer.cancel();
			m_updateMonitorSizeTimer = null;
		}
		
		double itemHeight = Math.floor(m_itemHeight * m_zoom);
		m_scrollSnap = ((double)m_scrollView.getHeight()) * 0.8 < itemHeight;
		// The saved offset is applied after 10 ms so the grid has resized first. It is then zeroed
		// so it is applied only once.
		if(s_offsetY > 0){
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				
				@Override
				public void run() {
					m_scrollView.setScrollY((int) s_offsetY);
					s_offsetY = 0;
				}
			}, 10);
		}
	}
	
	@Override
	public void onScrollChanged(ScMonitorScrollView v, int l, int t, int oldl, int oldt) {
		if(null != m_heldMonitorViewForLongPress) {
			longPressEnd();
		}
		if (m_scrollSnapTimer != null) {
			m_scrollSnapTimer.cancel();
			m_scrollSnapTimer = null;
		}
		if(m_scrollSnap) {
			m_scrollSnapTimer = new Timer();
			m_scrollSnapTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						
						@Override
						public void run() {
							scrollSnap();
						}
					});
				}
			}, SCROLL_SNAP_DELAY);
		}

		if(m_revalidateTimer != null) {
			m_revalidateTimer.cancel();
			m_revalidateTimer = null;
		}
		
		m_revalidateTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			
			@Override
			public void run() {
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					
					@Override
					public void run() {
						revalidateMonitorViewForScroll();
					}
				});
			}
		};
		m_revalidateTimer.schedule(timerTask, SCROLL_MODE_DELAY);
	}
	
	/**
	 * Finds the first contiguous run of cells in the viewport. Thumbnails before and after it are
	 * released, and cells that entered view since the last pass are revalidated. For example,
	 * moving from 4..7 to 2..5 with 12 items releases 0–1, revalidates 2–4, skips 5 and releases
	 * 6–11.
	 */
	private void revalidateMonitorViewForScroll() {
		int count = m_monitorViewArrayAdapter.getCount();
		int firstVisiblePosition = -1;
		int lastVisiblePosition = -1;
		for(int i=0; i < count; i++) {
			ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
			if(checkVisibleActually(mcv)) {
				if(firstVisiblePosition < 0) {
					firstVisiblePosition = i;
				}
				continue;
			}
			if(firstVisiblePosition >= 0) {
				lastVisiblePosition = i-1;
				break;
			}
		}
		// When the visible run reaches the end of the list, or nothing is visible, the last index
		// is the final item.
		if(lastVisiblePosition < 0) {
			lastVisiblePosition = count-1;
		}

		if(m_revalidateExecutor != null) {
			try {
				if(!m_revalidateExecutor.awaitTermination(1, TimeUnit.MILLISECONDS)) {
					m_revalidateExecutor.shutdownNow();
				}
			} catch (InterruptedException e) {
				m_revalidateExecutor.shutdownNow();
			}
		}
		m_revalidateExecutor = createRevalidateExecuter();
		try {
			int i=0;
			// Releases loaded images above the visible run. The 0 <= i checks guard the -1 start
			// values.
			while(i < firstVisiblePosition && count > i) {
				if(0 <= i) {
					ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
					if(mcv.thumbnail != null) {
						submitReleseImageMonitorViewToExecutor(m_revalidateExecutor, mcv);
					}
				}
				i++;
			}
			// Scrolled up: rows from the new first position through the old first one are
			// reloaded.
			if(m_prevFirstVisiblePosition > firstVisiblePosition) {
				i = firstVisiblePosition;
				while(i <= m_prevFirstVisiblePosition && count > i) {
					if(0 <= i) {
						ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
						submitRevalidateMonitorViewToExecutor(m_revalidateExecutor, mcv, true);
					}
					i++;
				}
			} else if(m_prevFirstVisiblePosition < 0) {
				while(i <= firstVisiblePosition && count > i) {
					if(0 <= i) {
						ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
						submitRevalidateMonitorViewToExecutor(m_revalidateExecutor, mcv, true);
					}
					i++;
				}
			} else {
				i = firstVisiblePosition;
			}
			// Scrolled down, or first pass: reloads from the old last position, or from the
			// current i when the old value is not positive, through the new last.
			if(m_prevLastVisiblePosition < lastVisiblePosition) {
				if(m_prevLastVisiblePosition > 0) {
					i = m_prevLastVisiblePosition;
				}
				while(i <= lastVisiblePosition && count > i) {
					if(0 <= i) {
						ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
						submitRevalidateMonitorViewToExecutor(m_revalidateExecutor, mcv, true);
					}
					i++;
				}
			} else if(m_prevLastVisiblePosition == lastVisiblePosition) {
				while(i <= lastVisiblePosition && count > i) {
					if(0 <= i) {
						ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
						if(mcv.thumbnail == null) {
							submitRevalidateMonitorViewToExecutor(m_revalidateExecutor, mcv, true);
						}
					}
					i++;
				}
			} else {
				i = lastVisiblePosition + 1;
			}
			// Releases loaded images below the visible run.
			while(i < count) {
				if(0 <= i) {
					ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
					if(mcv.thumbnail != null) {
						submitReleseImageMonitorViewToExecutor(m_revalidateExecutor, mcv);
					}
				}
				i++;
			}
		} finally {
			m_revalidateExecutor.shutdown();
		}
		
		m_prevFirstVisiblePosition = firstVisiblePosition;
		m_prevLastVisiblePosition = lastVisiblePosition;
	}
	
	/**
	 * Scrolls so that a row boundary sits at the top of the viewport. The probe point is half a
	 * viewport or half a row below the current scroll, whichever is smaller. With 500 px rows, a
	 * 600 px viewport and scrollY 700 at Y 0, the probe is 1000, giving row 2 and target 1000,
	 * limited by the grid height minus the viewport.
	 */
	private void scrollSnap() {
		if (m_scrollSnapTimer != null) {
			m_scrollSnapTimer.cancel();
			m_scrollSnapTimer = null;
		}
		if(!m_scrollSnap) {
			return;
		}
		int itemHeight = (int)(m_itemHeight * m_zoom);
		int viewHeight = m_scrollView.getHeight();
		int height = viewHeight / 2;
		if(height > itemHeight) {
			height = itemHeight / 2;
		}
		int scrollY = m_scrollView.getScrollY()+height;
		int n = (int)Math.floor((scrollY-(int)m_scrollView.getY())/itemHeight);
		int y = itemHeight * n;
		int limitY = m_monitors.getHeight() - m_scrollView.getHeight();
		y = Math.min(y, limitY);
		m_scrollView.smoothScrollTo(0, y);
	}
	
	/**
	 * Computes the cell's grid rectangle from its adapter position and column count instead of
	 * asking the grid, so it also works for cells without a child view. It returns whether that
	 * rectangle overlaps the viewport in scroll content coordinates. With 1000 px width and
	 * 333×300 cells, index 4 covers x 333–666 and y 300–600. Zero-sized cells count as not
	 * visible.
	 */
	public boolean checkVisibleActually(ScMonitorView mcv) {
		int index = m_monitorViewArrayAdapter.getPosition(mcv);
		int containerWidth = m_monitors.getWidth();
		int x = (int)(m_itemWidth * m_zoom);
		int y = (int)(m_itemHeight * m_zoom);
		if(0 == x || 0 == y) {
			return false;
		}
		int n = containerWidth / x;
		int nX = (index % n) * x;
		int nY = (index / n) * y;
		RectF rect = new RectF(nX, nY, nX+x, nY+y);
		RectF scrollViewRect = new RectF(0, m_scrollView.getScrollY(), m_scrollView.getWidth(), m_scrollView.getScrollY() + m_scrollView.getHeight());
		return scrollViewRect.intersect(rect);
	}

	public boolean isSelected(ScMonitorView mcv) {
		return m_selectedMonitorViewArray.contains(mcv);
	}
	
	/**
	 * The selection is emptied before any view is notified, so each notified view is already out
	 * of the selection when selectStatusChanged runs.
	 */
	private void clearSelectedMonitorViews() {
		List<ScMonitorView> monitorViewList = new ArrayList<ScMonitorView>();
		monitorViewList.addAll(m_selectedMonitorViewArray);
		m_selectedMonitorViewArray.clear();
		for(ScMonitorView mcv:monitorViewList) {
			mcv.selectStatusChanged();
		}
		
	}

	/*****************************************************************************************
	*
	* handlePinchGestureBegan
	*
	******************************************************************************************/
	public void handlePinchGestureBegan(int focustPosition) {
		m_pinchStartZoom = m_zoom;
		m_pinchingFlag = true;
		m_pinchFocusMonitorViewIndex = focustPosition;
	}
	
	/*****************************************************************************************
	*
	* handlePinchGestureEnd
	*
	******************************************************************************************/
	public void handlePinchGestureEnd(float scaleFactor) {
		double zoom = m_pinchStartZoom * scaleFactor;
		double width = m_monitors.getWidth();
		int count = m_monitorViewArrayAdapter.getCount();
		int n;
		if(m_pinchStartZoom < zoom) {
			n = (int)Math.min(count, width / (m_itemWidth * zoom));
		} else {
			n = (int)Math.max(1, width / (m_itemWidth * zoom));
		}
		double revisedWidth = Math.floor(width / n) / m_itemWidth;
		m_pinchingFlag = false;
		m_monitorViewArrayAdapter.notifyDataSetChanged();
		m_pinchFocusMonitorViewIndex = 0;
		changeZoom(Math.max(1, Math.min(m_zoomMax, revisedWidth)));
	}
	
	/*****************************************************************************************
	*
	* handlePinchGesture
	*
	******************************************************************************************/
	public void handlePinchGesture(float scaleFactor) {
		CmLog.debug("*** Scale :%f", scaleFactor);
	}
	
	/**
	 * Each button is enabled only while its direction is possible. Both are hidden when neither
	 * is, for example when m_zoomMax is 1.
	 */
	private void updateZoomBtnEnabled() {
		m_zoomInBtn.setEnabled(m_zoom < m_zoomMax);
		m_zoomOutBtn.setEnabled(m_zoom > 1);
		boolean invisible = !m_zoomInBtn.isEnabled() && !m_zoomOutBtn.isEnabled();
		int visibility = invisible ? View.GONE : View.VISIBLE;
		m_zoomInBtn.setVisibility(visibility);
		m_zoomOutBtn.setVisibility(visibility);
	}

	/**
	 * Zooms to one column fewer. Three columns of 333 in 1000 px give n = 2 and zoom 500/333 ≈
	 * 1.5, capped by m_zoomMax.
	 */
	private void handleZoomInButtonTap() {
		double width = m_monitors.getWidth();
		int n = (int)Math.min(m_monitorViewArrayAdapter.getCount(), (width / (m_itemWidth * m_zoom)) - 1);
		double revisedWidth = Math.floor(width / n) / m_itemWidth;
		m_pinchFocusMonitorViewIndex = m_monitors.getFirstVisiblePosition();
		changeZoom(Math.min(m_zoomMax, revisedWidth));
	}
	
	/**
	 * Zooms to one column more, never below zoom 1. Two columns at zoom 1.5 give n = 3 and zoom
	 * 333/333 = 1.
	 */
	private void handleZoomOutButtonTap() {
		double width = m_monitors.getWidth();
		int n = (int)Math.max(1, (width / (m_itemWidth * m_zoom)) + 1);
		double revisedWidth = Math.floor(width / n) / m_itemWidth;
		m_pinchFocusMonitorViewIndex = m_monitors.getFirstVisiblePosition();
		changeZoom(Math.max(1, revisedWidth));
	}
	
	/**
	 * Ignores an unchanged value. Otherwise it resizes cells at once and, after the delay, scrolls
	 * to the focus cell and re-runs the size step. Clearing the previous visible range makes the
	 * next scroll pass reload the whole viewport, and the new zoom is saved for the page type.
	 */
	private void changeZoom(double changed) {
		if(m_zoom == changed) {
			return;
		}
		m_zoom = changed;
		updateZoomBtnEnabled();
		notifyGridItemSizeChanged();
		
		if (m_updateMonitorSizeTimer != null) {
   			m_updateMonitorSizeTimer.cancel();
   		}
		m_updateMonitorSizeTimer = new Timer();
		m_updateMonitorSizeTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					
					@Override
					public void run() {
						m_monitors.setSelection(m_pinchFocusMonitorViewIndex);
						updateMonitorSizeWithAnimation();
					}
				});
			}
		}, ZOOM_REFLECTION_DELAY);
		m_prevFirstVisiblePosition = -1;
		m_prevLastVisiblePosition = -1;
		
		saveMonitoringStateForZoom();
	}
	
	/**
	 * Runs on the UI thread. A disabled button becomes INVISIBLE rather than GONE, so the page
	 * label keeps its place.
	 */
	private void updatePageJumpBtnEnabled() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			
			boolean isPrevCommandEnabled = false;
			boolean isNextCommandEnabled = false;
			
			@Override
			public void run() {
				NtEditorWindowController editor = NtEditorWindowController.getInstance();
				if (editor != null) {
					isPrevCommandEnabled = editor.getCommandManager().isCommandEnabled(NtCommand.CMD_PAGE_BACKW);
					isNextCommandEnabled = editor.getCommandManager().isCommandEnabled(NtCommand.CMD_PAGE_FORW);
				}
				else {
					isPrevCommandEnabled = false;
					isNextCommandEnabled = false;
				}
				m_pagePrevBtn.setEnabled(isPrevCommandEnabled);
				if(isPrevCommandEnabled) {
					m_pagePrevBtn.setVisibility(View.VISIBLE);
				} else {
					m_pagePrevBtn.setVisibility(View.INVISIBLE);
				}
				m_pageNextBtn.setEnabled(isNextCommandEnabled);
				if(isNextCommandEnabled) {
					m_pageNextBtn.setVisibility(View.VISIBLE);
				} else {
					m_pageNextBtn.setVisibility(View.INVISIBLE);
					
				}
			}
		});
	}
	
	/**
	 * Ignores layers from other pages, whose ids do not start with the page id, and the teacher's
	 * own personal layer. A personal layer id marks only its own monitor; any other layer id on
	 * this page marks every monitor. Each marked monitor shows the receiving state and schedules a
	 * delayed redraw.
	 */
	private void startReceivingIndicator(String sLayerIdWork) {
		if (m_pageController == null) {
			return;
		}
		if (sLayerIdWork.startsWith(m_pageController.getPageId()) == false) {
			return;
		}
		if (ScSchoolUtils.isTeacherPersonalLayerId(sLayerIdWork)) {
			return;
		}

		boolean personalMode = ScSchoolUtils.isPersonalLayerId(sLayerIdWork);

		for (int i = 0; i < m_monitorViewArrayAdapter.getCount(); i++) {
			ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
			if (personalMode) {
				if (!mcv.getLayerId().equals(sLayerIdWork)) {
					continue;
				}
			}
			mcv.startReceiveData(personalMode);
			mcv.setRevalidateTarget(personalMode);
			mcv.revalidateDelay();
			if (personalMode) {
				break;
			}
		}
	}

	/**
	 * Mirrors startReceivingIndicator, except that teacher layers are not filtered out, so ending
	 * is reported for them too.
	 */
	private void endReceivingIndicator(String sLayerIdWork) {
		if (m_pageController == null) {
			return;
		}
		if (sLayerIdWork.startsWith(m_pageController.getPageId()) == false) {
			return;
		}

		boolean bPersonalLayerMode = ScSchoolUtils.isPersonalLayerId(sLayerIdWork);

		for (int i = 0; i < m_monitorViewArrayAdapter.getCount(); i++) {
			ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
			if (bPersonalLayerMode) {
				if (!mcv.getLayerId().equals(sLayerIdWork)) {
					continue;
				}
			}

			mcv.endReceiveData(bPersonalLayerMode);

			if (bPersonalLayerMode) {
				break;
			}
		}
	}

	/**
	 * Finds the monitor owning the user's personal layer, first among shown items, then among
	 * hidden ones. It returns true once that monitor's status is updated. A hidden match also
	 * refreshes the show-all button, because an offline change can alter whether it counts. Other
	 * page types and unmatched users return false.
	 */
	private boolean updateMonitorUserStatus(String sUserIdWork, String sStatus) {
		int schoolPageType = getSchoolPageType();
		if (schoolPageType == 1 || schoolPageType == 2) {
			String targetLayerId = m_pageController.getPersonalLayerId(sUserIdWork);
			if(targetLayerId != null) {
				// find from show items list.
				for(int i = 0; i < m_monitorViewArrayAdapter.getCount(); i++) {
					ScMonitorView  mcv = m_monitorViewArrayAdapter.getItem(i);

					if(targetLayerId.equals(mcv.getLayerId())) {
						// update
						updateUserStatus(mcv, sUserIdWork, sStatus);
						return true;
					}
				}
				// find from hide items list.
				for(ScMonitorView mcv:this.m_hideMonitorViewArray) {
					if(targetLayerId.equals(mcv.getLayerId())) {
						// update
						updateUserStatus(mcv, sUserIdWork, sStatus);
						updateShowHideBtnVisible();
						return true;
					}
				}
				m_monitorViewArrayAdapter.notifyDataSetChanged();
			}
		}

		return false;
	}
		
	/*****************************************************************************************
	*
	* updateUserStatus
	* 
	******************************************************************************************/
	private void updateUserStatus(ScMonitorView mcv, String userId, String status) {
		// find target item
		if (!mcv.isGroup()) {
			// non grouping status
			//update status view
			updateStatusFrameColor(mcv, status);
		} else {
			//find target member from member list in item.
			//re-define all status list
			List<String> newHelpList = new ArrayList<String>();
			List<String> newDoItList = new ArrayList<String>();
			List<String> newNotYetList = new ArrayList<String>();
			List<String> newOfflineList = new ArrayList<String>();
			
			List<Map<String, Object>> memberList = mcv.getMemberList();
			for(Map<String, Object> memberInfo:memberList) {
				String newMemberUserId= (String)NsCollaboUtils.GetValue(memberInfo, "user-id");
				
				if (userId != null)	{
					if (newMemberUserId.equals(userId)) {
						memberInfo.put("personalStatus", status);
					}
				}
		        
				String newUserName = (String)NsCollaboUtils.GetValue(memberInfo, "user-name");
				String newPersonalStatus= (String)NsCollaboUtils.GetValue(memberInfo, "personalStatus");
				
				if(newUserName != null){
					if(newPersonalStatus != null && newPersonalStatus.equals("doit")){
						newDoItList.add(newUserName);
					}
					else if(newPersonalStatus != null && newPersonalStatus.equals("help")) {
						newHelpList.add(newUserName);
					}
					else if(newPersonalStatus != null && newPersonalStatus.equals("notyet")){
						newNotYetList.add(newUserName);
					}
					else{
						newOfflineList.add(newUserName);
					}
				}
			}

			mcv.setGroupStatus(newHelpList, newDoItList, newNotYetList, newOfflineList);
			
			//update status view
			String newGroupStatus = "offline";
			// The group shows help if anyone needs help, doit only if every active member is doit,
			// and notyet otherwise; with no active members it is offline. For example, doit, doit,
			// notyet gives num 3 with 2 doit, so notyet.
			int num = newHelpList.size() + newDoItList.size() + newNotYetList.size();
			if (newHelpList.size() > 0) {
				newGroupStatus = "help";
			}
			else if (num > 0){
				if (newDoItList.size() == num)
					newGroupStatus = "doit";
				else
					newGroupStatus = "notyet";
			}
			updateStatusFrameColor(mcv, newGroupStatus);
		}
	}

	/**
	 * Stores the status, refreshes the counts and rebinds only this monitor's cell. If the cell is
	 * off screen, getChildAt gives null and getView binds a newly inflated view that is never
	 * attached.
	 */
	private void updateStatusFrameColor(ScMonitorView mcv, String status) {
		// update status color
		mcv.setStatus(status);
		
		// update status number
		updateStatusNum();
		
		int p = m_monitors.getFirstVisiblePosition();
		int i = m_monitorViewArrayAdapter.getPosition(mcv);
		View childView = m_monitors.getChildAt(i - p);
		m_monitorViewArrayAdapter.getView(i, childView, m_monitors);
	}

	/*****************************************************************************************
	*
	* updateStatusNum
	* 
	******************************************************************************************/
	private void updateStatusNum() {
		if(getSchoolPageType() != 1) {
			updateStatusNumForNormalAndClassPage();
		} else {
			updateStatusNumFromUserAndGroupPage();
		}
	}
	
	/*****************************************************************************************
	*
	* updateStatusNumFromUserAndGroupPage
	* 
	******************************************************************************************/
	private void updateStatusNumFromUserAndGroupPage() {
		// Statuses other than doit, help and notyet (for example offline) are not counted.
		// getStatus must not return null here.
		int doItNum = 0;
		int helpNum = 0;
		int notYetNum = 0;
		for(int i=0; i< m_monitorViewArrayAdapter.getCount(); i++){
			ScMonitorView monitorViewHolder = m_monitorViewArrayAdapter.getItem(i);
			String status = monitorViewHolder.getStatus();
			if (status.equals("doit")) {
				doItNum++;
			}
			else if (status.equals("help")){
				helpNum++;
			}
			else if (status.equals("notyet")){
				notYetNum++;
			}
		}
		
		for(ScMonitorView mcv:m_hideMonitorViewArray) {
			String status = mcv.getStatus();
			if (status.equals("doit")) {
				doItNum++;
			}
			else if (status.equals("help")){
				helpNum++;
			}
			else if (status.equals("notyet")){
				notYetNum++;
			}
		}
		updateStatusNumWithDoItNum(doItNum, notYetNum, helpNum);
	}
	
	/*****************************************************************************************
	*
	* updateStatusNumForNormalAndClassPage
	* 
	******************************************************************************************/
	private void updateStatusNumForNormalAndClassPage(){
		//update status number
		Map<String, Object> userStatusList = ScSchoolManager.sharedInstance().schoolPersonalStatusDic();
		// Dictionary values must be non-null strings, because equals is called on each one.
		int doItNum = 0;
		int helpNum = 0;
		int notYetNum = 0;
		for (String userId:userStatusList.keySet())
		{
			String status = (String)NsCollaboUtils.GetValue(userStatusList, userId);

			if (status.equals("doit")) {
				doItNum++;
			}
			else if (status.equals("help")){
				helpNum++;
			}
			else if (status.equals("notyet")){
				notYetNum++;
			}
		}
		updateStatusNumWithDoItNum(doItNum, notYetNum, helpNum);
	}

	private void updateStatusNumWithDoItNum(final int doItNum, final int notYetNum, final int helpNum) {
		String doItText = String.format("%d", doItNum);
		String notYetText = String.format("%d", notYetNum);
		String helpText = String.format("%d", helpNum);

		m_doItNumLabel.setText(doItText);
		m_notYetNumLabel.setText(notYetText);
		m_helpNumLabel.setText(helpText);
	}
	
	/**
	 * No hint for an empty list, a double-tap hint for one monitor, and a drag-and-double-tap hint
	 * for two or more.
	 */
	private void updateGuidanceLabel() {
		String msg = "";
		switch(m_monitorViewArrayAdapter.getCount()) {
		case 0:
			msg = "";
			break;
		case 1:
			msg = CmUtils.loadString(R.string.School_MonitorListDlg_Msg_DoubleTap);
			break;
		default:
			msg = CmUtils.loadString(R.string.School_MonitorListDlg_Msg_Drag_And_DoubleTap);
			break;
		}
		m_guidanceLabel.setText(msg);
	}
	
	/*****************************************************************************************
	*
	* isGray
	* 
	******************************************************************************************/
	public boolean isGray() {
		int schoolPageType = getSchoolPageType();
		if (schoolPageType == 1 || schoolPageType == 2) {
			return (m_offlineUserMode == OfflineUserModeType_GRAY);
		}else {
			return false;
		}
	}
	
	/**
	 * Acts only in the hide mode. Offline monitors are collected first and removed afterwards,
	 * because removing while walking adapter positions would skip items.
	 */
	private void hideOfflineUser() {
		if(m_offlineUserMode != OfflineUserModeType_HIDE) {
			return;
		}
		List<ScMonitorView> offliners = new ArrayList<ScMonitorView>();
		for (int i = 0; i < m_monitorViewArrayAdapter.getCount(); i++) {
			ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
			if("offline".equals(mcv.getStatus())) {
				offliners.add(mcv);
			}
		}
		
		for(ScMonitorView mcv:offliners) {
			m_monitorViewArrayAdapter.remove(mcv);
		}
		m_hideMonitorViewArray.addAll(offliners);
	}
	
	private void updateOfflineUserBtnCaption() {
		int stringId;
		switch(m_offlineUserMode) {
		case OfflineUserModeType_HIDE:
			stringId = R.string.School_MonitorListDlg_OfflineUser_Hide;
			break;
		case OfflineUserModeType_GRAY:
			stringId = R.string.School_MonitorListDlg_OfflineUser_Gray;
			break;
		case OfflineUserModeType_NORMAL:
		default:
			stringId = R.string.School_MonitorListDlg_OfflineUser_Normal;
			break;
		}
		m_offlineUserBtn.setMainTitle(CmUtils.loadString(stringId));
	}
	
	
	/**
	 * Opens a one-item menu under the tapped count label. The icon depends on the current locale,
	 * and choosing the item resets every personal status.
	 */
	private void handleLabelTap(View v) {
		ArrayList<UiMenuItem> arrayList = new ArrayList<UiMenuItem>();

		UiMenuItem item = new UiMenuItem();
		item.set_captionid(R.string.SchoolMenu_Reset_Personal_Status);
		item.set_kind(UiMenuItem.MenuKind.NORMAL);
		if(NtLocaleUtils.getCurrentLocale() == NtLocale.ja) {
			item.set_NormalIcon_resid(R.drawable.mnu_icon_school_reset_personal_status_jp);
		}
		else {
			item.set_NormalIcon_resid(R.drawable.mnu_icon_school_reset_personal_status);
		}
		arrayList.add(item);
		
		showActionMenu(arrayList, v, CustomMenuView.MenuDirection.MENU_DOWN, true, new Completion(){
			@Override
			public void action(Object o, Object o1){
				ScSchoolCommand.handleResetPersonalStatusMenuTapped();
			}
		});
	}
	
	/**
	 * Builds three checkable items with the current mode checked. Each item carries its mode as an
	 * Integer command, which the completion casts back.
	 */
	private void handleOfflineUserButtonTap() {
		ArrayList<UiMenuItem> arrayList = new ArrayList<UiMenuItem>();
		
		UiMenuItem item = new UiMenuItem();
		item.set_captionid(R.string.School_MonitorListDlg_OfflineUser_Hide);
		item.set_kind(UiMenuItem.MenuKind.HASCHECK);
		item.set_command(new Integer(OfflineUserModeType_HIDE));
		if(m_offlineUserMode == OfflineUserModeType_HIDE) {
			item.set_checkState(UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON);
		} else {
			item.set_checkState(UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);
		}
		arrayList.add(item);
		
		item = new UiMenuItem();
		item.set_captionid(R.string.School_MonitorListDlg_OfflineUser_Gray);
		item.set_kind(UiMenuItem.MenuKind.HASCHECK);
		item.set_command(new Integer(OfflineUserModeType_GRAY));
		if(m_offlineUserMode == OfflineUserModeType_GRAY) {
			item.set_checkState(UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON);
		} else {
			item.set_checkState(UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);
		}
		arrayList.add(item);
		
		item = new UiMenuItem();
		item.set_captionid(R.string.School_MonitorListDlg_OfflineUser_Normal);
		item.set_kind(UiMenuItem.MenuKind.HASCHECK);
		item.set_command(new Integer(OfflineUserModeType_NORMAL));
		if(m_offlineUserMode == OfflineUserModeType_NORMAL) {
			item.set_checkState(UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON);
		} else {
			item.set_checkState(UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);
		}
		arrayList.add(item);
		
		showActionMenu(arrayList, m_offlineUserBtn, CustomMenuView.MenuDirection.MENU_DOWN, true, new Completion(){
			@Override
			public void action(Object o, Object o1){
				handleOfflineUserMenuTapped((Integer)o);
			}
		});
	}
	
	private void handleOfflineUserMenuTapped(int command) {
		offlineUserTypeChange(command);
	}
	
	/**
	 * Stores and applies the new mode, then repaints the monitors that are currently in the
	 * viewport. The list is rebuilt only when the change enters or leaves the hide mode. For
	 * example, gray to normal just repaints, while gray to hide reruns show-all with zoom kept.
	 */
	private void offlineUserTypeChange(int offlineUserMode) {
		boolean currentEnableOfflinUserMode = m_offlineUserMode == OfflineUserModeType_HIDE;
		boolean newEnableOfflinUserMode = offlineUserMode == OfflineUserModeType_HIDE;
		boolean willUpdateMonitors = currentEnableOfflinUserMode != newEnableOfflinUserMode;
		
		NtUserDefaults userDef = NtUserDefaults.getInstance();
		userDef.setValue("forSchoolMonitoringOfflineUserMode", offlineUserMode);
		m_offlineUserMode = offlineUserMode;
		
		updateOfflineUserBtnCaption();
		for (int i = 0; i < m_monitorViewArrayAdapter.getCount(); i++) {
			ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
			if(checkVisibleActually(mcv)) {
				mcv.updateBgColor(true);
				mcv.setVisibleNameLabel(m_visibleStudentName);
			}
		}
		for(ScMonitorView mcv:m_hideMonitorViewArray) {
			if(checkVisibleActually(mcv)) {
				mcv.updateBgColor(true);
			}
		}
		
		if(!willUpdateMonitors) {
			return;
		}
		
		// switched between hiding and showing offline users
		clearSelectedMonitorViews();
		handleShowAllItemsButtonTapInner(false);
	}
	
	/**
	 * Select-items shows only when some, but not all, shown monitors are selected. Show-all shows
	 * when something is hidden, not counting offline users hidden by the hide mode. The offline
	 * and name buttons appear only on user and group pages.
	 */
	private void updateShowHideBtnVisible() {
		boolean visibility = false;
		if(m_selectedMonitorViewArray.size() != 0 && m_selectedMonitorViewArray.size() != m_monitorViewArrayAdapter.getCount()) {
			visibility = true;
		} else {
			visibility = false;
		}
		m_selectItemsBtn.setVisibility(visibility ? View.VISIBLE : View.GONE);
		boolean isAllShow = false;
		if(m_offlineUserMode == OfflineUserModeType_HIDE) {
			// hidden offline users alone do not count
			isAllShow = true;
			for (ScMonitorView mcv : m_hideMonitorViewArray) {
				if(!"offline".equals(mcv.getStatus())) {
					isAllShow = false;
					break;
				}
			}
		} else {
			isAllShow = m_hideMonitorViewArray.size() == 0;
		}
		visibility = false;
		if(isAllShow) {
			visibility = false;
		} else {
			visibility = true;
		}
		m_showAllItemsBtn.setVisibility(visibility ? View.VISIBLE : View.GONE);
		visibility = m_showAllItemsBtn.getVisibility() == View.VISIBLE;
		
		int schoolPageType = getSchoolPageType();
		if(schoolPageType != 1 && schoolPageType != 2) {
			visibility = false;
		} else {
			visibility = true;
		}
		m_offlineUserBtn.setVisibility(visibility ? View.VISIBLE : View.GONE);
		m_visibleStudentNameBtn.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}
	
	private void handleShowAllItemsButtonTap() {
		handleShowAllItemsButtonTapInner(true);
	
	}
	
	/**
	 * Drops the saved order (and the zoom when asked), refills the adapter from the master list in
	 * its arranged order and reapplies hide-offline. It then re-lays out and saves the master
	 * order again.
	 */
	private void handleShowAllItemsButtonTapInner(boolean isContainZoom) {
		clearMonitoringState(isContainZoom);

		m_monitorViewArrayAdapter.clear();
		for (ScMonitorView mcv : m_masterMonitorViewArray) {
			m_monitorViewArrayAdapter.add(mcv);
		}
		m_hideMonitorViewArray.clear();
		hideOfflineUser();
		
		recalcItemSize();
		updateMonitorSizeWithAnimation();
		updateShowHideBtnVisible();
		updateGuidanceLabel();
		
		// save item order for user or group
		saveMonitoringStateForList();
		
		m_monitorViewArrayAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Hides every shown monitor that is not selected, then clears the selection. Saved order and
	 * zoom are reset, so the remaining monitors are laid out afresh at zoom 1.
	 */
	private void handleSelectItemsButtonTap() {
		clearMonitoringState(true);
		List<ScMonitorView> newHideMonitor = new ArrayList<ScMonitorView>();
		for(int i=0; i<m_monitorViewArrayAdapter.getCount(); i++) {
			ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
			if(!isSelected(mcv)) {
				newHideMonitor.add(mcv);
			}
		}
		for(ScMonitorView mcv:newHideMonitor) {
			m_monitorViewArrayAdapter.remove(mcv);
		}
		m_hideMonitorViewArray.addAll(newHideMonitor);
		
		clearSelectedMonitorViews();
		recalcItemSize();
		updateMonitorSizeWithAnimation();
		updateShowHideBtnVisible();
		updateGuidanceLabel();

		// save item order for user or group
		saveMonitoringStateForList();

		m_monitorViewArrayAdapter.notifyDataSetChanged();
	}

	
	// double tap
	public void monitorDoubleTap(ScMonitorView monitorView) {
		if(!ScSchoolManager.sharedInstance().isScreenLock() && NsCollaboManager.getInstance().existPresenter()) {
			NsCollaboUtils.showAlertMessage(R.string.School_MonitorListDlg_Msg_Error_EditLayer_Personal);
			return;
		}
		
		monitorDoubleTapped = true;         // suppress following long press events
		dismiss();
		
		// パーソナルモードへ遷移 enter personal mode
		ScSchoolManager.sharedInstance().startPersonalMode(
				monitorView.isGroup(),
				NtPageController.getUserOrGroupIdFromPersonalLayerId(monitorView.getLayerId()),
				monitorView.getLayerName());
		if(!CmUtils.isTabletSize(getActivity())) {
			NtEditorWindowController editorCtrl = NtEditorWindowController.getInstance();
			if (editorCtrl != null) {
				NsCollaboModeDialog dlg = (NsCollaboModeDialog)editorCtrl.getCollaboModeBar();
				dlg.closeView();
			}
		}
	}
	
	/**
	 * Toggles selection. A new selection is refused when at most one monitor is shown, since
	 * selecting it would hide nothing; deselecting is always allowed.
	 */
	public void monitorSingleTap(ScMonitorView monitorView) {
		if(isSelected(monitorView)) {
			m_selectedMonitorViewArray.remove(monitorView);
		} else {
			if(m_monitorViewArrayAdapter.getCount() <= 1) {
				return;
			}
			m_selectedMonitorViewArray.add(monitorView);
		}
		monitorView.selectStatusChanged();
		updateShowHideBtnVisible();
	}
	
	// long press
	public void monitorLongPress(ScMonitorView monitorView, float x, float y) {
		if(monitorDoubleTapped) {
			return;
		}
		dragStart(monitorView, x, y);
		updateDragViewLayout(x, y);
	}
	
	/**
	 * Builds the context menu. Featured personal mode is offered on user and group pages when no
	 * one presents and the screen is unlocked. Become-presenter is offered for an unlocked,
	 * individual, non-offline monitor. The menu is anchored to the cell's image view and shown
	 * only if at least one item applies.
	 */
	public void monitorLongLongPress(final ScMonitorView monitorView, float x, float y) {
		if(monitorDoubleTapped) {
			return;
		}
		if(!ScSchoolManager.sharedInstance().isScreenLock() && NsCollaboManager.getInstance().existPresenter()) {
			return;
		}
		NsCollaboManager collaboManager = NsCollaboManager.getInstance();
		ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();

		ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
		
		if (!collaboManager.existPresenter() && !schoolManager.isScreenLock()) {
			int schoolPageType = getSchoolPageType();
			if (schoolPageType != 0 && schoolPageType != 3) {
				UiMenuItem item = new UiMenuItem();
				item.set_captionid(R.string.SCHOOLMENU_USERLIST_START_FEATURED_PERSONAL_MODE);
				item.set_kind(UiMenuItem.MenuKind.NORMAL);
				item.set_NormalIcon_resid(R.drawable.view_answer);
				item.set_command(NtCommand.CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER);
				item.set_options(monitorView);
				menus.add(item);
			}
		}

		if(!schoolManager.isScreenLock() && !monitorView.isGroup() && !monitorView.getStatus().equals("offline")) {
			UiMenuItem item = new UiMenuItem();
			item.set_captionid(R.string.ShareMenu_Context_UserList_Become_Presenter);
			item.set_kind(UiMenuItem.MenuKind.NORMAL);
			item.set_NormalIcon_resid(R.drawable.menu_icon_share_chair_mode_n);
			item.set_command(NtCommand.CMD_COLLABO_CONTEXTMENU_USERLIST_BECOME_PRESENTER);
			item.set_options(monitorView);
			menus.add(item);
		}
		
		if(!menus.isEmpty()) {
			int p = m_monitors.getFirstVisiblePosition();
			int i = m_monitorViewArrayAdapter.getPosition(monitorView);
			// The cell must be on screen, because getChildAt is indexed relative to the first
			// visible position.
			View linkView = m_monitors.getChildAt(i - p).findViewById(R.id.image_view);
			showActionMenu(menus, linkView, CustomMenuView.MenuDirection.MENU_UP, true, new Completion(){
				@Override
				public void action(Object command, Object o){
					// Each item carries its monitor as options. A selection without one is
					// ignored.
					ScMonitorView monitorView = null;
					if (o instanceof ScMonitorView) {
						monitorView = (ScMonitorView)o;
					}
					if(monitorView == null) {
						return;
					}
					switch((NtCommand)command) {
					case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_USER:
						dismiss();
						ScSchoolManager.sharedInstance().startPersonalMode(
								monitorView.isGroup(),
								NtPageController.getUserOrGroupIdFromPersonalLayerId(monitorView.getLayerId()),
								monitorView.getLayerName());
						break;
					case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER:
						// The teacher becomes presenter first if not already, and featured mode
						// starts once the presenter change is confirmed.
						dismiss();
						NsCollaboUserInfo presenter = NsCollaboManager.getInstance().presenterUserInfo();
						if(presenter == null || !presenter.isMyself) {
							ScSchoolCommand.schoolTeacherModePresenter();
						}
						final ScMonitorView dummyMonitorView = monitorView;
						ScSchoolCommand.waitTillPresenter(new Runnable() {
							@Override
							public void run() {
								ScSchoolManager.sharedInstance().startFeaturedPersonalMode(
										dummyMonitorView.isGroup(),
										NtPageController.getUserOrGroupIdFromPersonalLayerId(dummyMonitorView.getLayerId()),
										dummyMonitorView.getLayerName(), false);
							}
						});
						break;
					case CMD_COLLABO_CONTEXTMENU_USERLIST_BECOME_PRESENTER:
						{
							// Converts the resource's %@ placeholder to %s so String.format can
							// insert the layer name.
							String message = String.format(
									CmUtils.loadString(R.string.Share_Msg_UserList_Become_Presenter).replace("%@", "%s"), monitorView.getLayerName());
							final ScMonitorView dummyMonitor = monitorView;
							CmUtils.yesNoDialog(getActivity(), message, null, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// After confirmation the dialog closes and the screen is
									// unlocked. Then the monitor's id is mapped to a school user
									// id, and presenting is handed over only if that mapping
									// succeeds.
									dismiss();
									ScSchoolManager.sharedInstance().lockScreen(false);
									String dcId = NtPageController.getUserOrGroupIdFromPersonalLayerId(dummyMonitor.getLayerId());
									String schoolId = ScSchoolManager.sharedInstance().userIdFromDcUserId(dcId);
									if(schoolId != null) {
										NsCollaboManager collaboManager = NsCollaboManager.getInstance();
										collaboManager.changePresenter(true, schoolId);
									}
								}
							});
						}
						break;
					default:
						break;
					}
					if(!CmUtils.isTabletSize(getActivity())) {
						NtEditorWindowController editorCtrl = NtEditorWindowController.getInstance();
						if (editorCtrl != null) {
							NsCollaboModeDialog dlg = (NsCollaboModeDialog)editorCtrl.getCollaboModeBar();
							dlg.closeView();
						}
					}
				}
			});
		}
	}

	// ドラッグ中のビューの位置を更新
	private void updateDragViewLayout(float x, float y) {
		// The window position is the touch point plus the stored offset, with scroll removed,
		// because touch y is in grid content coordinates.
		m_dragWindowParams.x = (int) (x + m_touchPointInMonitorView.x);
		m_dragWindowParams.y = (int) (y + m_touchPointInMonitorView.y - m_scrollView.getScrollY());
		WindowManager wm = getActivity().getWindowManager();
		if (wm != null && m_dragView != null) {
			wm.updateViewLayout(m_dragView, m_dragWindowParams);
		}
	}

	/**
	 * Ignored while a drag is running. It turns off scrolling, snapshots the cell into a bitmap
	 * and shows it as the floating image, slightly enlarged and translucent. The real cell is made
	 * invisible. It then fixes each monitor's slot rectangle for the reordering that follows.
	 */
	private void dragStart(ScMonitorView dragViewHolder, float x, float y) {
		if (m_heldMonitorView != null) {
			return;
		}
		WindowManager wm = getActivity().getWindowManager();
		wm.getDefaultDisplay();
		m_scrollView.enableScroll(false);

		m_heldMonitorView = dragViewHolder;
		m_heldMonitorView.isDragging = true;
		m_heldMonitorViewIndex = m_monitorViewArrayAdapter.getPosition(m_heldMonitorView);
		int p = m_monitors.getFirstVisiblePosition();
		int i = m_heldMonitorViewIndex;
		View mcv = m_monitors.getChildAt(i - p);
		m_dragBitmap = Bitmap.createBitmap(mcv.getWidth(), mcv.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas();
		c.setBitmap(m_dragBitmap);
		mcv.draw(c);

		if(m_dragView != null) {
			wm.removeView(m_dragView);
		}

		m_dragView = new ImageView(getActivity());
		m_dragView.setImageBitmap(m_dragBitmap);

		// 現在座標を保持
		boolean skipWindowFrameOffset = CmUtils.isChromeOs(getActivity());
		Rect statusBarFrame = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBarFrame);
		int statusBarX = statusBarFrame.left;
		int statusBarY = statusBarFrame.top;
		Rect r = new Rect();
		mcv.getGlobalVisibleRect(r);
		if (!skipWindowFrameOffset) {
			r.offset(-statusBarX, -statusBarY);
		}
		// Offset from the touch to the cell corner. A corner at (100, 300) touched at (40, 250)
		// with scroll 0 gives (60, 50), so a later touch at (200, 260) places the image at (260,
		// 310).
		m_touchPointInMonitorView = new PointF(r.left - x, r.top - (y- m_scrollView.getScrollY()));
		wm.addView(m_dragView, m_dragWindowParams);
		m_dragView.setScaleX(1.1f);
		m_dragView.setScaleY(1.1f);
		m_dragView.setAlpha(0.8f);
		mcv.setAlpha(0f);

		m_dragMonitorViews = createDragMonitorViews();
		m_heldMonitorViewRect = new RectF(m_heldMonitorView.rect);
	}
	
	/**
	 * Gives every shown monitor its grid slot from its position and the grid's column count. With
	 * 3 columns and 333×300 cells, index 4 gets (333, 300, 666, 600).
	 */
	List<ScMonitorView> createDragMonitorViews() {
		List<ScMonitorView> ret = new ArrayList<ScMonitorView>();
		// 各アイテムのグリッド上の領域を設定
		int numColumns = m_monitors.getNumColumns();
		int w = (int)(m_itemWidth * m_zoom);
		int h = (int)(m_itemHeight * m_zoom);
		for(int i=0; i< m_monitorViewArrayAdapter.getCount(); i++) {
			ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
			int x = (i % numColumns) * w;
			int y = (i / numColumns) * h;
			mcv.rect = new RectF(x, y, x+w, y+h);
			ret.add(mcv);
		}
		
		return ret;
	}

	/**
	 * Also resets the step counter used by scrollPageUp and scrollPageDown.
	 */
	private void cancelAutoScrollTimer() {
		if(m_autoScrollTimer != null) {
			m_autoScrollTimer.cancel();
			m_autoScrollTimer = null;
		}
		m_scrollCount = 0;
	}
	
	/**
	 * Does nothing without a drag. If the context menu opened during the hold, the drag is dropped
	 * at this point instead of moved.
	 */
	private void dragMoved(float x, float y) {
		if (m_heldMonitorView == null) {
			return;
		}

		// メニュー表示中はドラッグを終了する
		CustomMenuView contextMenuView = getContextMenu();
		if (contextMenuView != null && ! contextMenuView.isClosed()) {
			dragEnd(x, y);
			return;
		}
		
		moveDragView(x, y);
	}

	/**
	 * Number of auto-scroll steps taken since the timer started.
	 */
	private int m_scrollCount = 0;
	/**
	 * Moves the floating image, reshuffles the other cells around the point, then starts or stops
	 * auto-scroll. The timer is created once on entering a band and cancelled on leaving both
	 * bands.
	 */
	void moveDragView(float x, float y) {
		updateDragViewLayout(x,y);
		// 移動中のアイテムの位置をチェックして、ほかのアイテムを移動
		moveUnheldMonitorViewsAwayFromPointOfView(x, y);
		int estViewHeight = m_scrollView.getScrollY();
		int estViewBottom = m_scrollView.getScrollY() + m_scrollView.getHeight();
		
		if(y < estViewHeight + AUTOSCROLL_AREA) {
			if(m_autoScrollTimer == null) {
				m_autoScrollTimer = new Timer();
				m_autoScrollTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

							@Override
							public void run() {
								scrollPageUp();
							}
						});
					}
				}, DELAYTIME_AUTOSCROLL_VERTICAL, DELAYTIME_AUTOSCROLL_VERTICAL);
			}
		}
		else if(y > estViewBottom - AUTOSCROLL_AREA) {
			if(m_autoScrollTimer == null) {
				m_autoScrollTimer = new Timer();
				m_autoScrollTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

							@Override
							public void run() {
								scrollPageDown();
							}
						});
					}
				}, DELAYTIME_AUTOSCROLL_VERTICAL, DELAYTIME_AUTOSCROLL_VERTICAL);
			}
		}
		else {
			cancelAutoScrollTimer();
		}
	}

	// ドラッグ終了時の処理
	private void dragEnd(float x, float y) {
		if (m_heldMonitorView == null) {
			return;
		}
		moveDragView(x, y);
		AnimatorSet set = new AnimatorSet();
		set.setDuration(100);
		List<Animator> animators = new ArrayList<Animator>();
		
		WindowManager wm;
		if(m_dragView == null) {
			return;
		}
		wm = getActivity().getWindowManager();
		wm.removeView(m_dragView);
		m_dragView = null;
		m_dragBitmap = null;
		m_monitorViewArrayAdapter.clear();
		m_monitorViewArrayAdapter.addAll(m_dragMonitorViews);
		int p = m_monitors.getFirstVisiblePosition();
		for (int i = 0; i < m_monitorViewArrayAdapter.getCount(); i++) {
			ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
			RectF moveTarget = mcv.rect;
			View mcv1 = m_monitors.getChildAt(i - p);
			if(mcv1 != null) {
				animators.add(ObjectAnimator.ofFloat(mcv1, "x", moveTarget.left));
				animators.add(ObjectAnimator.ofFloat(mcv1, "y", moveTarget.top));
			}
			if(checkVisibleActually(mcv)) {
				mcv.revalidate(true);
			}
		}
		m_dragMonitorViews.clear();
		if(m_heldMonitorView != null) {
			m_heldMonitorView.isDragging = false;
			m_heldMonitorView.revalidate(true);
		}
		m_heldMonitorView = null;
		saveMonitoringStateForList();
		try {
			set.playTogether(animators);
			set.start();
		}
		catch (Exception e) {
			CmLog.debug(e.toString());
		}

		m_scrollView.enableScroll(true);
	}
	
	/**
	 * Cancels both pending timers and clears every press flag, including the right-click flag.
	 */
	void longPressEnd() {
		m_longPressHandler.removeCallbacks(m_longPressReceiver);
		m_longLongPressHandler.removeCallbacks(m_longLongPressReceiver);
		m_longPressed = false;
		m_longlongPressed = false;
		m_heldMonitorViewForLongPress = null;
		m_longPressX = 0.0f;
		m_longPressY = 0.0f;
		m_mouseRightButtonPressed = false;
	}

	// ドラッグ中のアイテムの移動に合わせて他のアイテムが移動
	private void moveUnheldMonitorViewsAwayFromPointOfView(float x, float y) {
		// 指定したポイントにあるアイテムを探す
		ScMonitorView overCardItemView = null;
		int overItemIndex = -1;
		for (int i = 0; i < m_dragMonitorViews.size(); i++) {
			ScMonitorView mcv = m_dragMonitorViews.get(i);
			RectF rect = mcv.rect;
			if (rect.contains(x, y)) {
				overCardItemView = mcv;
				overItemIndex = i;
				break;
			}
		}
		// アイテムの移動
		if (overCardItemView != null && overItemIndex != -1 && overItemIndex != m_heldMonitorViewIndex) {

			AnimatorSet set = new AnimatorSet();
			List<Animator> animators = new ArrayList<Animator>();
			int p = m_monitors.getFirstVisiblePosition();
			int i = m_monitorViewArrayAdapter.getPosition(m_heldMonitorView);
			View mcv1 = m_monitors.getChildAt(i - p);
			RectF moveTarget = overCardItemView.rect;

			if (mcv1 != null) {
				animators.add(ObjectAnimator.ofFloat(mcv1, "x", moveTarget.left));
				animators.add(ObjectAnimator.ofFloat(mcv1, "y", moveTarget.top));
			}

			RectF tmpRect = new RectF(m_heldMonitorViewRect);
			// 下のアイテムが見つかったときにはドラッグ中のアイテムの相対的位置（前後）を入れ替えなければならない
			if (overItemIndex < m_heldMonitorViewIndex) {
				// 前の位置へ移動
				for (int prvNo = m_heldMonitorViewIndex; prvNo > overItemIndex; prvNo--) {
					ScMonitorView a = m_dragMonitorViews.get(prvNo - 1);
					i = m_monitorViewArrayAdapter.getPosition(a);
					View mcv = m_monitors.getChildAt(i - p);
					RectF rectTmp2 = new RectF(a.rect);
					animators.add(ObjectAnimator.ofFloat(mcv, "x", tmpRect.left));
					animators.add(ObjectAnimator.ofFloat(mcv, "y", tmpRect.top));
					a.rect = new RectF(tmpRect);
					tmpRect = new RectF(rectTmp2);
					m_dragMonitorViews.set(prvNo, a);
				}
			} else if (m_heldMonitorViewIndex < overItemIndex) {
				// 後ろの位置へ移動
				for (int prvNo = m_heldMonitorViewIndex; prvNo < overItemIndex;) {
					ScMonitorView a = m_dragMonitorViews.get(++prvNo);
					i = m_monitorViewArrayAdapter.getPosition(a);
					View mcv = m_monitors.getChildAt(i - p);
					RectF rectTmp2 = new RectF(a.rect);
					animators.add(ObjectAnimator.ofFloat(mcv, "x", tmpRect.left));
					animators.add(ObjectAnimator.ofFloat(mcv, "y", tmpRect.top));
					a.rect = new RectF(tmpRect);
					tmpRect = new RectF(rectTmp2);
					m_dragMonitorViews.set(prvNo - 1, a);
				}
			}
			// 差し込む
			m_heldMonitorViewRect = new RectF(tmpRect);
			m_heldMonitorViewIndex = overItemIndex;
			m_heldMonitorView.rect = new RectF(m_heldMonitorViewRect);
			m_dragMonitorViews.set(m_heldMonitorViewIndex, m_heldMonitorView);
			
			// The master order is updated only when nothing is hidden. The held monitor is
			// reinserted right after its new predecessor, or at the front when it lands first.
			if (m_showAllItemsBtn.getVisibility() == View.GONE) {
				// 移動の調整
				m_masterMonitorViewArray.remove(m_heldMonitorView);
				if(0 < m_heldMonitorViewIndex) {
					ScMonitorView mcv1_1 = m_dragMonitorViews.get(m_heldMonitorViewIndex - 1);
					int mcv1_1_i = m_masterMonitorViewArray.indexOf(mcv1_1);
					if(mcv1_1_i+1 == m_masterMonitorViewArray.size()) {
						m_masterMonitorViewArray.add(m_heldMonitorView);
					} else {
						m_masterMonitorViewArray.add(mcv1_1_i + 1, m_heldMonitorView);
					}
				}
				else if(0 == m_heldMonitorViewIndex) {
					m_masterMonitorViewArray.add(0, m_heldMonitorView);
				}
			}

			set.playTogether(animators);
			set.start();
		}

	}

	/**
	 * Each tick scrolls up by one tenth of a row, because the formula reduces to itemHeight / 10;
	 * a 300 px row gives 30 px every 20 ms. It stops at the grid's top.
	 */
	private void scrollPageUp() {
		int top = m_monitors.getTop();
		int scrollY = m_scrollView.getScrollY();
		if(scrollY > top) {
			double itemHeight = Math.floor(m_itemHeight * m_zoom);
			m_scrollCount += 1;
			// m_itemHeightのn%の移動量を求める
			int moveY = (int) ((m_scrollCount * itemHeight) / 10 - (itemHeight * (m_scrollCount-1) / 10));
			int y = Math.max(0, scrollY - moveY);
			m_scrollView.smoothScrollTo(0, y);
		} else {
			// タイマーを止める
			cancelAutoScrollTimer();
		}
	}
	
	/**
	 * Scrolls down the same tenth-of-a-row step, never past the grid bottom minus the viewport,
	 * and stops the timer once the bottom is reached.
	 */
	private void scrollPageDown() {
		int bottom = m_monitors.getBottom();
		int scrollY = m_scrollView.getScrollY();
		
		if(m_scrollView.getHeight() + scrollY < bottom) {
			double itemHeight = Math.floor(m_itemHeight * m_zoom);
			m_scrollCount += 1;
			// m_itemHeightのn%の移動量を求める
			int moveY = (int) ((m_scrollCount * itemHeight) / 10 - (itemHeight * (m_scrollCount-1) / 10));
			int y = Math.max(0, Math.min((bottom - m_scrollView.getHeight()), scrollY + moveY));
			m_scrollView.smoothScrollTo(0, y);
		} else {
			// タイマーを止める
			cancelAutoScrollTimer();
		}
	}
	
	private void showWaitView() {
		CmTaskManager.getInstance().invokeWaitScreenNow();
	}
	
	private void hideWaitView() {
		CmTaskManager.getInstance().revokeWaitScreenNow();
	}
	
	/**
	 * Type 2 deliberately falls through to type 1 with isGroup set, so both share one reset call.
	 * Other types keep no saved state.
	 */
	private void clearMonitoringState(boolean isContainZoom) {
		boolean isGroup = false;
		int schoolPageType = getSchoolPageType();
		switch(schoolPageType) {
		case 2:
			isGroup = true;
		case 1:
			resetMonitoringState(isGroup, isContainZoom);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Type 2 falls through with the group list already picked, while type 1 picks the user list.
	 * Either list is rewritten from the master order. Monitors whose layer id yields no
	 * user-or-group id are left out.
	 */
	private void saveMonitoringStateForList() {
		CmLog.error("saveMonitoringStateForList");
		int schoolPageType = getSchoolPageType();
		List<String> visibleItemArrayList = null;
		switch(schoolPageType) {
		case 2:
			if(s_visibleMonitorIdArrayForGroup == null) {
				s_visibleMonitorIdArrayForGroup = new ArrayList<String>();
			}
			visibleItemArrayList = s_visibleMonitorIdArrayForGroup;
		case 1:
			if(visibleItemArrayList == null) {
				if(s_visibleMonitorIdArrayForUser == null) {
					s_visibleMonitorIdArrayForUser = new ArrayList<String>();
				}
				visibleItemArrayList = s_visibleMonitorIdArrayForUser;
			}
			visibleItemArrayList.clear();
			for(int i = 0; i<m_masterMonitorViewArray.size(); i++) {
				ScMonitorView mcv = m_masterMonitorViewArray.get(i);
				String id = NtPageController.getUserOrGroupIdFromPersonalLayerId(mcv.getLayerId());
				if(id != null) {
					visibleItemArrayList.add(id);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Hides monitors whose id is not saved, then moves the saved ones to the front in saved order
	 * by walking backwards and inserting at 0. For example, adapter [A, B, C, D] with saved [C, A]
	 * hides B and D, reorders to [C, A, B, D], then removes the hidden ones to show [C, A]. The
	 * master list gets the same front order.
	 */
	private void restoreMonitoringStateForList() {
		CmLog.error("restoreMonitoringStateForList");
		int schoolPageType = getSchoolPageType();
		List<String> visibleItemArrayList = null;
		switch(schoolPageType) {
		case 2:
			visibleItemArrayList = ScMonitorList.s_visibleMonitorIdArrayForGroup;
			break;
		case 1:
			visibleItemArrayList = ScMonitorList.s_visibleMonitorIdArrayForUser;
			break;
		default:
			return;
		}
		if(visibleItemArrayList != null) {
			for(int i = m_monitorViewArrayAdapter.getCount() - 1; i >= 0; i--) {
				ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(i);
				String id = NtPageController.getUserOrGroupIdFromPersonalLayerId(mcv.getLayerId());
				if(id == null || !visibleItemArrayList.contains(id)) {
					m_hideMonitorViewArray.add(mcv);
				}
			}
			
			for(int i = visibleItemArrayList.size() - 1; i >= 0; i--) {
				String id = visibleItemArrayList.get(i);
				ScMonitorView foundMcv = null;
				for(int m = 0; m < m_monitorViewArrayAdapter.getCount(); m++) {
					ScMonitorView tmpMcv = m_monitorViewArrayAdapter.getItem(m);
					if(id.equals(NtPageController.getUserOrGroupIdFromPersonalLayerId(tmpMcv.getLayerId()))) {
						foundMcv = tmpMcv;
						break;
					}
				}
				if(foundMcv != null){
					m_monitorViewArrayAdapter.remove(foundMcv);
					m_monitorViewArrayAdapter.insert(foundMcv, 0);
					m_masterMonitorViewArray.remove(foundMcv);
					m_masterMonitorViewArray.add(0, foundMcv);
				}
			}
			
			for(ScMonitorView mcv:m_hideMonitorViewArray) {
				m_monitorViewArrayAdapter.remove(mcv);
			}
		}
	}
	
	private void saveMonitoringStateForZoom() {
		int schoolPageType = getSchoolPageType();
		switch(schoolPageType) {
		case 2:
			s_zoomForGroup = m_zoom;
			break;
		case 1:
			s_zoomForUser = m_zoom;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Normal and class pages keep the zoom set by recalcItemSize. Other types take the saved
	 * value, capped at the current maximum.
	 */
	private void restoreMonitoringStateForZoom() {
		double targetZoom;
		int schoolPageType = getSchoolPageType();
		switch(schoolPageType) {
		case 2:
			targetZoom = s_zoomForGroup;
			break;
		case 1:
			targetZoom = s_zoomForUser;
			break;
		default:
			return;
		}
		m_zoom = Math.min(m_zoomMax, targetZoom);
	}
	
	// show context menu
	private void showActionMenu(List<UiMenuItem> items, View linkView, CustomMenuView.MenuDirection dir, boolean reuseDropDownList, final Completion completion) {
		final CustomMenuView menu = (CustomMenuView)m_dlg.findViewById(R.id.CustomMenuView);
		
		// abort last session of action menu
		menu.cancelAllMenus();
				
		// setup rect relative to root controller.
		Rect rRootRect = new Rect(0, 0, linkView.getWidth(), linkView.getHeight());
		rRootRect = CmUtils.transformRect(rRootRect, linkView, null/*in case of null, root view is default.*/);
		ViewGroup.LayoutParams layoutParams = linkView.getLayoutParams();
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(0,0);
		if(layoutParams instanceof ViewGroup.MarginLayoutParams) {
			margin = (ViewGroup.MarginLayoutParams)layoutParams;
		}
		rRootRect.left -= margin.leftMargin;
		rRootRect.top -= margin.topMargin;
		rRootRect.right += margin.rightMargin;
		rRootRect.bottom += margin.bottomMargin;
				
		// show menu
		menu.ShowActionMenu(items, new MenuEventListener(){
			@Override
			public void onSelect(View view, Object o, Object options) {
				completion.action(o, options);
			}
		},
		new MenuCloseEventListener(){
			@Override
			public void onClose() {
				menu.cancelAllMenus();
			}
		},
		linkView, rRootRect, dir);
	}
	
	/**
	 * Same menu view that showActionMenu uses. dragMoved checks it to end a drag while a menu is
	 * open.
	 */
	private CustomMenuView getContextMenu() {
		return (CustomMenuView)m_dlg.findViewById(R.id.CustomMenuView);
	}
	
	public GridView getGridView() {
		return m_monitors;
	}

	private boolean m_visibleStudentName;												// show student name in thumbnail
	
	void updateVisibleStudentNameBtnCaption()
	{
		String caption;
		
		caption = m_visibleStudentName ? CmUtils.loadString(R.string.SCHOOL_HIDE_STUDENT_NAME) : CmUtils.loadString(R.string.SCHOOL_SHOW_STUDENT_NAME);
		
		m_visibleStudentNameBtn.setMainTitle(caption);
	}
	
	/**
	 * Flips name visibility and stores the inverse as the note's hidden-name flag. Labels are
	 * updated on every master monitor, hidden ones included.
	 */
	void handleVisibleStudentNameButtonTap()
	{
		m_visibleStudentName = m_visibleStudentName ? false : true;
		NtEditorWindowController.getInstance().getMainSheet().setHiddenStudentName(m_visibleStudentName ? false : true);		
		s_resetMonitoringStateWhenClose = true;
		
		updateVisibleStudentNameBtnCaption();
		setVisibleNameLabel(m_visibleStudentName);
	}
	
	/**
	 * Walks the master list rather than the adapter, so hidden monitors are also up to date when
	 * shown again.
	 */
	void setVisibleNameLabel(boolean flag)
	{
		for(int i=0;i<m_masterMonitorViewArray.size();i++) {
			m_masterMonitorViewArray.get(i).setVisibleNameLabel(flag);
		}
	}
	
	
	
	/**
	 * Compares class numbers as integers. If either fails to parse, it returns -1.
	 */
	class NumClassNumberComparator implements Comparator<ScMonitorView> {
		
		@Override
		public int compare(ScMonitorView object1, ScMonitorView object2) {
			try {
				Integer value1 = Integer.parseInt(object1.getClassNumber());
				Integer value2 = Integer.parseInt(object2.getClassNumber());
				
				if (value1 != null && value2 != null) {
					return value1.compareTo(value2);
				}
			}
			catch (NumberFormatException e) {
			}
			return -1;
		}
	}

	/**
	 * Orders class numbers by the default locale's collation. If either is null, it returns -1.
	 */
	class StrClassNumberComparator implements Comparator<ScMonitorView> {
		
		@Override
		public int compare(ScMonitorView object1, ScMonitorView object2) {
			String value1 = object1.getClassNumber();
			String value2 = object2.getClassNumber();
			if (value1 != null && value2 != null) {
				Collator collator = Collator.getInstance(); 
				return collator.compare(value1, value2);
			}
			return -1;
		}
	}

	/**
	 * Orders monitors by layer name using locale collation. If either name is null, it returns -1.
	 */
	class LayerNameComparator implements Comparator<ScMonitorView> {
		
		@Override
		public int compare(ScMonitorView object1, ScMonitorView object2) {
			String value1 = object1.getLayerName();
			String value2 = object2.getLayerName();
			if (value1 != null && value2 != null) {
				Collator collator = Collator.getInstance(); 
				return collator.compare(value1, value2);
			}
			return -1;
		}
	}

	/**
	 * Double taps come only from here. onDown returns true so the detector keeps following the
	 * gesture; the other callbacks return false and leave those events unhandled.
	 */
	class ScGestureListener extends GestureDetector.SimpleOnGestureListener {
		GridView	m_gridView;
		
		public ScGestureListener(GridView gridView) {
			m_gridView = null;
			m_gridView = gridView;
		}
		
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			int touchedPosition = m_gridView.pointToPosition((int)x, (int)y);
			if(touchedPosition != GridView.INVALID_POSITION) {
				ScMonitorView mcv = m_monitorViewArrayAdapter.getItem(touchedPosition);
				if(mcv != null) {
					monitorDoubleTap(mcv);
					return true;
				}
			}
			return false;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
	}

	/**
	 * The factor starts from the first scale event and is multiplied by each later one, with a
	 * 0.1% boost in whichever direction the fingers move. An event of 1.05 multiplies it by about
	 * 1.05105.
	 */
	class ScScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		GridView	m_gridView;
		float m_scaleFactor;

		public ScScaleGestureListener(GridView gridView) {
			m_gridView = null;
			m_gridView = gridView;
			m_scaleFactor = 0.0f;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float SPAN_SLOP = 0.001f;
			float sp = detector.getScaleFactor();
			if(sp < 1){
				m_scaleFactor *= sp / (SPAN_SLOP + 1.0f);
			}
			else if(sp > 1) {
				m_scaleFactor *= sp * (1.0f + SPAN_SLOP);
			}
			handlePinchGesture(m_scaleFactor);
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			m_scaleFactor = detector.getScaleFactor();
			// focus point is relative to the grid view
			float x = detector.getFocusX();
			float y = detector.getFocusY();
			int focustPosition  = m_gridView.pointToPosition((int)x, (int)y);
			
			handlePinchGestureBegan(focustPosition);
			return true;
		}

		/**
		 * Applies the last event's scale, then hands the cumulative factor to
		 * handlePinchGestureEnd, which picks the column count.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			float SPAN_SLOP = 0.001f;
			float sp = detector.getScaleFactor();
			if(sp < 1){
				m_scaleFactor *= sp / (SPAN_SLOP + 1.0f);
			}
			else if(sp > 1) {
				m_scaleFactor *= sp * (1.0f + SPAN_SLOP);
			}
			handlePinchGestureEnd(m_scaleFactor);
		}
	}

	/**
	 * Binds each monitor to a grid cell. It uses the outer dialog's zoom and cell size, so every
	 * bind reflects the current zoom.
	 */
	public class ScMonitorViewAdapter extends ArrayAdapter<ScMonitorView> {

		private LayoutInflater m_layoutInflater;
		
		public ScMonitorViewAdapter(final Context context) {
			super(context, 0);
			updateContext(context);
		}
		
		public void updateContext(final Context context) {
			m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void clear() {
			super.clear();
		}
		
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = m_layoutInflater.inflate(R.layout.dialog_school_monitor_view, null);
				holder = new ViewHolder();
				holder.selectedIconView = (ImageView) convertView.findViewById(R.id.selected_icon_view);
				holder.monitorView = convertView.findViewById(R.id.monitor_view);
				holder.baseView = convertView.findViewById(R.id.base_view);
				holder.borderView = convertView.findViewById(R.id.border_view);
				holder.imageFrameView = convertView.findViewById(R.id.image_frame_view);
				holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
				holder.waitImageView = (ImageView) convertView.findViewById(R.id.wait_image_view);
				holder.layerNameView = (TextView) convertView.findViewById(R.id.layer_name_text);
				holder.doItBtn = (TextView) convertView.findViewById(R.id.do_it_num_btn);
				holder.notYetBtn = (TextView) convertView.findViewById(R.id.not_yet_num_btn);
				holder.helpBtn = (TextView) convertView.findViewById(R.id.help_num_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			Context context = getContext();
			
			if (context == null) {
				return convertView;
			}
			
			// A position the adapter no longer holds returns the cell unbound instead of failing
			// on getItem.
			if (getCount() <= position || position < 0) {
				return convertView;
			}
			
			Resources rs = context.getResources();
						
			double w = m_itemWidth * m_zoom;
			double h = m_itemHeight * m_zoom;
			double buttonPadding = CmUtils.dipToPx(4);
			// The three status buttons share the cell width minus padding. At density 2, a 333 px
			// cell gives (333 − 16) / 3 ≈ 105 px each.
			double buttonW = Math.floor((w - buttonPadding * 2) / 3);
			convertView.setMinimumWidth((int)w);
			convertView.setMinimumHeight((int)h);
			
			
			final ScMonitorView monitorView = getItem(position);
			monitorView.resolution = getResolution(w, h);

			// The cell being dragged stays invisible because the floating image stands in for it.
			if(monitorView.isDragging) {
				convertView.setAlpha(0);
			}
			else {
				convertView.setAlpha(1);
			}

			int id = monitorView.isSelected ? R.color.school_monitor_select_bgColor : com.zenvitec.video.R.color.transparent;
			holder.monitorView.setBackgroundColor(rs.getColor(id));
			
			if (monitorView.isReceivingData) {
				holder.borderView.setBackgroundResource(R.drawable.school_monitoring_border);
			}
			else {
				holder.borderView.setBackgroundColor(rs.getColor(com.zenvitec.video.R.color.transparent));
			}
			// Lets the monitor recompute its colors before they are applied, so gray and offline
			// styling follow the current mode.
			monitorView.updateBgColor(false);
			holder.baseView.setBackgroundColor(rs.getColor(monitorView.baseViewBgColor));
			holder.baseView.setAlpha(monitorView.baseViewAlpha);

			holder.layerNameView.setText(monitorView.getLayerName());
			if (monitorView.isVisibleNameLabel()) {
				holder.layerNameView.setVisibility(View.VISIBLE);
			}
			else {
				holder.layerNameView.setVisibility(View.INVISIBLE);
			}
			
			View statusView = convertView.findViewById(R.id.status_panel);
			if (monitorView.isGroup()) {
				statusView.setVisibility(View.VISIBLE);
			}
			else {
				statusView.setVisibility(View.GONE);
			}
			Size imageSize = getMonitorViewImageSize(monitorView.isGroup());
			LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(imageSize.width, imageSize.height);
			ly.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			holder.imageFrameView.setLayoutParams(ly);
			holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Until a thumbnail exists, the shared page snapshot is shown with a wait icon. The
			// icon is 48 px unless half the image width, or failing that half the height, is
			// smaller; an 80×224 image gives 40.
			if(monitorView.thumbnail == null) {
				holder.imageView.setImageBitmap(m_monitorThumbnailBase);
				holder.waitImageView.setVisibility(View.VISIBLE);
				int waitImageSize = 48;
				if(imageSize.width / 2 < 48) {
					waitImageSize = imageSize.width / 2;
				} else if(imageSize.height / 2 < 48) {
					waitImageSize = imageSize.height / 2;
				}
				FrameLayout.LayoutParams flayer = new FrameLayout.LayoutParams(waitImageSize, waitImageSize);
				flayer.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				holder.waitImageView.setLayoutParams(flayer);
				holder.waitImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.waitImageView.setImageResource(R.drawable.cabinet_sync_wait);
			} else {
				holder.imageView.setImageBitmap(monitorView.thumbnail);
				holder.waitImageView.setVisibility(View.GONE);
			}
			
			if (monitorView.isSelected) {
				holder.selectedIconView.setVisibility(View.VISIBLE);
			} else {
				holder.selectedIconView.setVisibility(View.INVISIBLE);
			}
 
			CmUtils.loadString(R.string.School_MonitorInfoDlg_UserNum).replace("%ld", "%d");
			LinearLayout.LayoutParams lyBtn = new LinearLayout.LayoutParams((int)buttonW, (int)CmUtils.dipToPx(26));

			holder.doItBtn.setText(monitorView.doItBtnText);
			holder.doItBtn.setBackgroundColor(rs.getColor(ScSchoolConstants.SCHOOL_STATUS_COLOR_DOIT));
			// All three status buttons call the same handler with this position. The handler gets
			// the adapter's context as the activity.
			holder.doItBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	monitorView.handleStatusBtnTapped((FragmentActivity)getContext(), position);
	            }
	        });
			holder.doItBtn.setLayoutParams(lyBtn);
			holder.notYetBtn.setText(monitorView.notYetBtnText);
			holder.notYetBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	monitorView.handleStatusBtnTapped((FragmentActivity)getContext(), position);
	            }
	        });
			holder.notYetBtn.setLayoutParams(lyBtn);
			holder.helpBtn.setText(monitorView.helpBtnText);
			holder.helpBtn.setBackgroundColor(rs.getColor(R.color.school_status_color_help));
			holder.helpBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	monitorView.handleStatusBtnTapped((FragmentActivity)getContext(), position);
	            }
	        });
			holder.helpBtn.setLayoutParams(lyBtn);

			return convertView;
		}
	};
}
