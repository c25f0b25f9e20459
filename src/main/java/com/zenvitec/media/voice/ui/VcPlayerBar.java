/*
 * Drives a voice playback bar as a retained fragment. It flattens the document's recordings into
 * one list: each recording row is followed by its index rows. It treats the recordings as one
 * timeline, the sum of their durations, and converts between that global time and a ticket plus a
 * local time within one recording. User actions come from the buttons, the seek bar, the wave
 * view, list taps and the context menu. They become either editor commands run in the background
 * or direct `VcPlayer`/`VcUtil` calls. Player callbacks are posted to the handler, and while
 * playback runs a `UiTimer` keeps the time labels, slider, wave view and list selection in step.
 */
package com.zenvitec.media.voice.ui;

import static com.zenvitec.media.voice.audio.VcRecorder.VC_RECORDING_STATUS.RECORDING;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Space;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUploadManager2;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYER_ERROR_STATUS;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYING_STATUS;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.media.voice.ui.VcWaveView.WaveScrollViewListener;
import com.zenvitec.noteanytime.NoteAnytimeApplication;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtCommandManager.Grayout;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtJumpLocation;
import com.zenvitec.nt.NtLinkJump;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtTagJump;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.CustomMenuView.MenuDirection;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.common.UiImageButton;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * One instance receives player, seek bar, wave view, list and menu events, so the fields below are
 * shared across all of those callbacks. Views are bound in `onActivityCreated`, and most update
 * methods dereference them directly, so those methods need to run after it.
 */
@SuppressWarnings("deprecation")
public class VcPlayerBar extends Fragment implements VcPlayer.IVcPlayerListener, OnSeekBarChangeListener,
		ICommandProcessor, WaveScrollViewListener, OnItemLongClickListener, OnItemClickListener, MenuEventListener,
		MenuCloseEventListener {

	/**
	 * Seconds added to the local time by the forward-step button. If the result reaches the
	 * recording's end, the button moves to the next recording instead.
	 */
	public final static double VC_PLAYER_FORWARD_STEP_TIME = 30.0;
	/**
	 * Seconds subtracted by the backward-step button. It also caps the seek: a recording shorter
	 * than this is stepped to 0.
	 */
	public final static double VC_PLAYER_BACKWARD_STEP_TIME = 10.0;
	/**
	 * Passed to `UiTimer.schedule` as the delay before the first refresh tick, followed by the
	 * period between ticks.
	 */
	public final static long VC_PLAYER_TIMER_START_INTERVAL = 100;
	public final static long VC_PLAYER_TIMER_INTERVAL = 10;

	/**
	 * Key added to an index row when a voice tag in the document refers to that index. Its value
	 * is the index id, and its presence selects the linked-label icon and enables the "detach
	 * link" menu.
	 */
	public final static String VC_TRACKPROP_VOICE_TAG = "voiceTag";

	/**
	 * Keys for the state saved in `onSaveInstanceState` and read back in `onActivityCreated`.
	 */
	private static final String KEY_HIDDEN = "hidden";
	private static final String KEY_EDITING = "editing";
	private static final String KEY_SHOWING_WAVEVIEW = "showingWaveView";
	private static final String KEY_SHOWING_RENAME = "showingRename";
	private static final String KEY_SHOWING_REMOVE = "showingRemove";
	private static final String KEY_CHECKED_POSITION = "checkedPosition";

	/**
	 * Guards `onShow`/`onHide`, which are reached from both `onStart` and `onHiddenChanged`, so
	 * that their work runs once per transition.
	 */
	private boolean mShowing = false;

	// メインコントロール
	UiImageButton m_backwardButton;
	UiImageButton m_playButton;
	UiImageButton m_forwardButton;
	UiImageButton m_backwardStepButton;
	UiImageButton m_forwardStepButton;
	SeekBar m_slider;
	// Tablet/Phone共通コントロール
	UiImageButton m_closeButton;
	TextView m_recordNameLabel;
	View m_waveView;
	VcWaveView m_waveViewCore;
	ListView m_trackTable;
	TrackListAdapter m_trackList;
	// タブレット用コントロール
	UiImageButton m_trackButton;
	UiImageButton m_wavePaletteButton;
	UiImageButton m_addIndexButton;
	TextView m_elapsedTimeLabel;
	TextView m_remainingTimeLabel;
	// Phone専用コントロール
	UiImageButton m_menuButton;
	TextView m_scrubbingLabel;

	// 再生タイム系
	double m_duration = 0.0; // 全トラックの時間
	/**
	 * Global elapsed time in seconds: durations of earlier recordings plus the local player time.
	 */
	double m_elapsedTime = 0.0; // 現在の再生時間
	/**
	 * Global start and end of the current recording, set by `updateTimeRange`. Subtracting the
	 * start from `m_elapsedTime` gives the local time that the wave view and the range auto-stop
	 * use.
	 */
	double m_currentStartTime = 0.0; // 現在のトラックのStartTime
	double m_currentEndTime = 0.0; // 現在のトラックのEndTime
	/**
	 * Last player time read by a timer-driven refresh. A later reading that is positive but
	 * smaller is ignored, so the display does not jump backwards.
	 */
	double m_latestUpdateCurrentTime = 0.0;
	/**
	 * Non-null exactly while the refresh timer runs. The start and stop methods treat it as the
	 * running flag.
	 */
	UiTimer m_updateTimer;

	EventListener m_listener;
	VcPlaylistDialog m_playlistDialog;

	/**
	 * Fixed once, when the instance is constructed. It chooses between the phone controls (menu
	 * button, playlist dialog) and the tablet controls (playlist, wave palette and add-index
	 * buttons, time labels, step buttons).
	 */
	boolean m_isPhone = !CmUtils.isTabletSize(getActivity());
	/**
	 * True while the user touch-scrolls the list. Automatic selection then changes the checked row
	 * without scrolling or jumping.
	 */
	private boolean m_isDraggingTrackTable = false;
	private boolean m_isEditing = false;

	boolean m_showingWaveView = false;
	private boolean m_showingMenu = false;
	private boolean m_showingRenameTrackDialog = false;
	private boolean m_showingRemoveTrackAlert = false;
	/**
	 * Row whose check box is on in edit mode, or -1. Removing a row or changing edit mode resets
	 * it to -1.
	 */
	private int m_checkedPosition = -1; // 先頭が0
	/**
	 * Checked row restored from a saved state. The next `updateTrackTable` copies it into
	 * `m_checkedPosition` and then clears it to -1.
	 */
	private int m_savedCheckedPosition = -1;

	/**
	 * While the user drags the seek bar, `updateSlider` leaves the thumb alone and the elapsed
	 * label shows the slider's value.
	 */
	boolean m_isTrackingSeekBar = false;

	/**
	 * Non-null while one index's range plays. Each refresh compares `m_endTime`, a local time in
	 * seconds, with the current local time and pauses once it is reached.
	 */
	String m_playingRangeIndexId;
	Number m_endTime;

	void setListener(EventListener listner) {
		m_listener = listner;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives recreation, so the list data and timer are kept while the views
		// are rebuilt in `onActivityCreated`.
		setRetainInstance(true);

		// The adapter is built on the application context, so it can outlive an activity instance
		// of the retained fragment.
		m_trackList = new TrackListAdapter(NoteAnytimeApplication.getInstance().getApplicationContext());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_HIDDEN, isHidden());
		outState.putBoolean(KEY_EDITING, m_isEditing);
		outState.putBoolean(KEY_SHOWING_WAVEVIEW, isShowWaveView());
		outState.putBoolean(KEY_SHOWING_RENAME, m_showingRenameTrackDialog);
		outState.putBoolean(KEY_SHOWING_REMOVE, m_showingRemoveTrackAlert);
		outState.putInt(KEY_CHECKED_POSITION, m_savedCheckedPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.vc_player, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();

		// On phones only the menu button is bound, and the editor row and time labels are hidden.
		// The tablet fields stay null, and later code null-checks them.
		if (m_isPhone) {
			m_menuButton = (UiImageButton) view.findViewById(R.id.vc_player_menu);
			m_menuButton.setVisibility(View.VISIBLE);
			m_menuButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					handleMenuButtonTouchUp();
				}
			});

			LinearLayout editLayout = (LinearLayout) view.findViewById(R.id.vc_player_editor_layout);
			editLayout.setVisibility(View.GONE);

			TextView textView = (TextView) view.findViewById(R.id.vc_player_elapsed);
			textView.setVisibility(View.GONE);

			textView = (TextView) view.findViewById(R.id.vc_player_remaining);
			textView.setVisibility(View.GONE);

		} else {
			m_trackButton = (UiImageButton) view.findViewById(R.id.vc_player_playlist);
			m_trackButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					handleTrackButtonTouchUp();
				}
			});

			m_wavePaletteButton = (UiImageButton) view.findViewById(R.id.vc_player_wave_palette);
			m_wavePaletteButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					handleResizeButtonTouchUp();
				}
			});

			m_addIndexButton = (UiImageButton) view.findViewById(R.id.vc_player_add_label);
			m_addIndexButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					handleAddIndexButtonTouchUp();
				}
			});

			m_elapsedTimeLabel = (TextView) view.findViewById(R.id.vc_player_elapsed);
			m_remainingTimeLabel = (TextView) view.findViewById(R.id.vc_player_remaining);
		}

		// 再生コントロール
		m_backwardButton = (UiImageButton) view.findViewById(R.id.vc_player_return);
		m_backwardButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handlePlayBackwardButtonTouchUp();
			}
		});

		m_playButton = (UiImageButton) view.findViewById(R.id.vc_player_play);
		m_playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handlePlayButtonTouchUp();
			}
		});

		m_forwardButton = (UiImageButton) view.findViewById(R.id.vc_player_send);
		m_forwardButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handlePlayForwardButtonTouchUp();
			}
		});

		m_backwardStepButton = (UiImageButton) view.findViewById(R.id.vc_player_backward_step);
		m_backwardStepButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handlePlayBackwardStepButtonTouchUp();
			}
		});

		m_forwardStepButton = (UiImageButton) view.findViewById(R.id.vc_player_forward_step);
		m_forwardStepButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handlePlayForwardStepButtonTouchUp();
			}
		});

		// The step buttons exist only in the tablet layout. `updateToolBar` enables and disables
		// them only when not on a phone.
		if (!m_isPhone) {
			m_backwardStepButton.setVisibility(View.VISIBLE);
			m_forwardStepButton.setVisibility(View.VISIBLE);
		} else {
			m_backwardStepButton.setVisibility(View.GONE);
			m_forwardStepButton.setVisibility(View.GONE);
		}

		m_slider = (SeekBar) view.findViewById(R.id.vc_player_seekbar);
		// Progress and maximum are in milliseconds of global time. The maximum stays 0 until
		// `updateSliderMax` sets it from the summed durations.
		m_slider.setMax(0);
		m_slider.setProgress(0);
		m_slider.setOnSeekBarChangeListener(this);

		m_closeButton = (UiImageButton) view.findViewById(R.id.vc_player_close);
		m_closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handleCloseButtonTouchUp();
			}
		});

		m_recordNameLabel = (TextView) view.findViewById(R.id.vc_player_title);
		m_recordNameLabel.setGravity(Gravity.CENTER);

		// Wave View は初期状態では非表示にする
		m_waveView = view.findViewById(R.id.vc_wave_scroll_view);
		m_waveView.setVisibility(View.GONE);
		m_waveViewCore = (VcWaveView) view.findViewById(R.id.vc_wave_view);
		m_waveViewCore.setWaveListener(this);

		// trackTable(ListView)の設定
		m_trackTable = new ListView(getActivity());
		m_trackTable.setAdapter(m_trackList);
		m_trackTable.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (m_isPhone) {
			m_trackTable.setBackgroundResource(R.drawable.collabo_bar_list_frame);
		}
		m_trackTable.setOnItemLongClickListener(this);
		m_trackTable.setOnItemClickListener(this);

		m_trackTable.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a touch scroll counts as dragging. A fling or idle state clears the flag,
				// so selection can scroll the list again.
				if ((scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)) {
					// drag開始
					m_isDraggingTrackTable = true;
				} else {
					// drag終了
					m_isDraggingTrackTable = false;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Restore after recreation. Showing is posted so that it runs after the view setup below.
		// The rename flag is restored as it was. The delete alert is not restored with the
		// activity, so its flag is cleared and the selection is not left frozen.
		if (null != savedInstanceState) {
			if (savedInstanceState.getBoolean(KEY_HIDDEN)) {
				// A bar that was hidden before recreation is hidden again through the window
				// controller. Otherwise `onShow` runs on a later handler turn.
				NtEditorWindowController.getInstance().hidePlayerBar();
			} else {

				post(new Runnable() {

					@Override
					public void run() {
						onShow();
					}
				});
			}

			if (savedInstanceState.getBoolean(KEY_EDITING)) {
				setEditing(true);
			}

			m_showingWaveView = savedInstanceState.getBoolean(KEY_SHOWING_WAVEVIEW);
			m_showingRenameTrackDialog = savedInstanceState.getBoolean(KEY_SHOWING_RENAME);
			m_showingRemoveTrackAlert = false;
			m_savedCheckedPosition = savedInstanceState.getInt(KEY_CHECKED_POSITION);
		}

		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		controller.getPlayerBar();

		// The order matters. The toolbar and slider maximum come from the retained list, and the
		// restored wave-view flag reopens the wave view before it is refreshed and the palette
		// button state is read from it.
		updateToolBar();
		updateSliderMax();
		if (m_showingWaveView) {
			m_waveView.setVisibility(View.VISIBLE);
		}
		updateWaveView(false);
		updateTrackButtonSelected();
		updateWavePaletteButtonSelected();
		updatePlayButtonImage();
	}

	/**
	 * Null when the window controller has no main sheet. `updateWaveView` and `onShow` check for
	 * that.
	 */
	VcRecordingsController recordingsController() {
		NtNoteController mainSheet = NtEditorWindowController.getInstance().getMainSheet();
		if (null == mainSheet) {
			return null;
		}
		return mainSheet.getRecordingsController();
	}

	/**
	 * Null when no document is open. `updateTrackTable` then leaves the list empty.
	 */
	VcRecordingsManager recordingsManager() {
		NtDocument doc = NtEditorWindowController.getInstance().getDocument();
		if (null == doc) {
			return null;
		}
		return doc.getRecordingsManager();
	}

	boolean isPlayingRange() {
		return (null != m_playingRangeIndexId) ? true : false;
	}

	/**
	 * Queues the action on the task manager's handler, so it runs after the current call returns,
	 * in handler order.
	 */
	private void post(Runnable action) {
		CmTaskManager.getInstance().getHandler().post(action);
	}

	/**
	 * Row kinds of the flattened list. An index row carries `"$id"`; a recording row does not.
	 */
	private enum VcTrackType {
		RECORD, CHAPTER
	}

	/**
	 * Callbacks to the host showing the bar: the menu view for the context menu, and changes of
	 * editability, edit mode and check state.
	 */
	public static interface EventListener {
		public CustomMenuView getCustumMenuView();
		public void onChangedEditable(boolean editable, boolean editingTrackTable);
		public void onChangedEditing(boolean editing);
		public void onChangedChecked(boolean checked);
	}

	/**
	 * Rows are the maps built by `updateTrackTable`. Each view's tag records its row kind and
	 * current position for the click handlers.
	 */
	public class TrackListAdapter extends ArrayAdapter<Map<String, Object>> {
		public TrackListAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Map<String, Object> trackProperties = getItem(position);
			// The presence of `"$id"` alone decides whether a row renders with the index layout or
			// the recording layout.
			final String indexId = (String) trackProperties.get("$id");

			// トラックの種別（録音またはインデックス）を判定
			final VcTrackType type = (indexId != null) ? VcTrackType.CHAPTER : VcTrackType.RECORD;

			// A recycled view is reused only when its tag has the same row kind. Its stored
			// position is refreshed, so click handlers that read `trackInfo.m_position` act on the
			// row now shown. A view of the other kind is replaced by a freshly inflated one.
			if (convertView == null) {
				// 該当する種別の新規ビューを生成
				convertView = inflateView(type, position, parent);
			} else {
				TrackInfo info = (TrackInfo) convertView.getTag();
				if (type != info.m_type) {
					// 再利用ビューに合う種別ではないので、該当する種別の新規ビューを生成
					convertView = inflateView(type, position, parent);
				} else {
					info.m_position = position;
				}
			}
			final TrackInfo trackInfo = (TrackInfo) convertView.getTag();

			final UiTextView textView = (UiTextView) convertView.findViewById(R.id.vc_playlist_item_title);
			textView.setText((String) trackProperties.get("$title"));

			final Space leftMarginSpace = (Space) convertView.findViewById(R.id.vc_playlist_item_left_margin);

			// チェックボックスの初期化
			final ToggleButton checkBox = (ToggleButton) convertView.findViewById(R.id.vc_playlist_item_check);
			// Edit mode swaps the left margin for a check box. Its state comes from
			// `m_checkedPosition`, so a row scrolled back into view shows the correct check.
			if (isEditing()) {
				leftMarginSpace.setVisibility(View.GONE);
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setChecked((position == m_checkedPosition) ? true : false);
				// The listener reads the position from the tag at click time, not from the
				// captured `position`, because the view can be rebound to another row.
				checkBox.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean isChecked = checkBox.isChecked();
						handleCheckButtonCheckedChanged(trackInfo.m_position, isChecked);
					}
				});
			} else {
				leftMarginSpace.setVisibility(View.VISIBLE);
				checkBox.setVisibility(View.GONE);
			}

			if (type == VcTrackType.RECORD) {
				// 録音トラックのレイアウト情報を設定

				UiTextView dateAndAuthor = (UiTextView) convertView.findViewById(R.id.vc_playlist_item_date_and_author);
				String nickname = (String) trackProperties.get("$nickname");
				// `"$startDate"` holds Unix seconds. The nickname is appended after " - " only
				// when non-empty.
				String dateAndTime = TimeUtils.getDateTimeText(TimeUtils.unixtime2datetime(((Number) trackProperties.get("$startDate")).doubleValue()));
				if ((nickname != null) && (nickname.length() > 0)) {
					dateAndAuthor.setText(dateAndTime + " - " + nickname);
				} else {
					dateAndAuthor.setText(dateAndTime);
				}

				TextView durationTextView = (TextView) convertView.findViewById(R.id.vc_playlist_item_duration);
				durationTextView.setText(VcUtil.getDurationString(trackProperties));

				View iconView = convertView.findViewById(R.id.vc_item_uploading_icon);
				// The uploading icon is shown only for a ticket that `MediaUploadManager2` does
				// not yet report as uploaded. Without a ticket it stays invisible.
				String ticket = (String)trackProperties.get("$ticket");
				if(ticket != null) {
					MediaUploadManager2 manager = MediaUploadManager2.SharedInstance();
					if(manager.isUploaded(ticket)) {
						iconView.setVisibility(View.INVISIBLE);
					} else {
						iconView.setVisibility(View.VISIBLE);
					}
				} else {
					iconView.setVisibility(View.INVISIBLE);
				}
			} else {
				// インデックストラックのレイアウト情報を設定

				UiImageButton chapterButton = (UiImageButton) convertView.findViewById(R.id.vc_playlist_item_chapter);
				// An index with a linked voice tag gets the linked-label image.
				if (trackProperties.get(VC_TRACKPROP_VOICE_TAG) != null) {
					chapterButton.setImageResource(R.drawable.vc_playlist_linked_label);
				} else {
					chapterButton.setImageResource(R.drawable.vc_playlist_label);
				}

				View rangeButton = convertView.findViewById(R.id.vc_playlist_item_range);
				rangeButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						handlePlayRangeButtonTouchUp(trackInfo.m_position);
					}
				});
				Number startTime = ((Number) trackProperties.get("$startTime"));
				Number endTime = ((Number) trackProperties.get("$endTime"));
				// A zero-length index has no range to play, so its range button is hidden.
				// Otherwise the button is selected only for the index whose range is playing now.
				if (startTime.doubleValue() == endTime.doubleValue()) {
					rangeButton.setVisibility(View.GONE);
				} else {
					rangeButton.setVisibility(View.VISIBLE);
					rangeButton.setSelected(indexId.equals(m_playingRangeIndexId));
				}
			}

			return convertView;
		}

		/**
		 * Inflates the layout for the row kind and tags the view with a new `TrackInfo`, which
		 * `getView` later reads to decide on reuse.
		 */
		View inflateView(VcTrackType type, int position, ViewGroup parent) {
			View itemView;
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (type == VcTrackType.RECORD) {
				// 録音トラック用のレイアウトでviewを生成
				itemView = inflater.inflate(R.layout.vc_playlist_item_record, parent, false);
			} else {
				// インデックストラック用のレイアウトでviewを生成
				itemView = inflater.inflate(R.layout.vc_playlist_item_chapter, parent, false);
			}
			itemView.setTag(new TrackInfo(type, position)); // trackを設定
			return itemView;
		}

		/**
		 * Per-view tag: the row kind decides whether a recycled view fits, and the position is
		 * read by the check box and range button listeners.
		 */
		class TrackInfo {
			public VcTrackType m_type;
			public int m_position;

			public TrackInfo(VcTrackType type, int position) {
				m_type = type;
				m_position = position;
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Showing and hiding through the fragment manager go through the same guarded handlers as
		// start.
		if (!hidden) {
			onShow();
		} else {
			onHide();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// `onStart` and `onHiddenChanged` both reach `onShow`. The `mShowing` guard makes the
		// second call a no-op.
		onShow();
	}

	/**
	 * Guarded by `mShowing`, because both `onStart` and `onHiddenChanged` call this. When stopped
	 * with nothing current, the first recording is selected so that play has a target. Recordings
	 * are then synced from the media server in the background. The controller is captured before
	 * the runnable runs; if it is null, no sync is done.
	 */
	public void onShow() {
		if (mShowing) return;
		mShowing = true;

		// Rebuilds the list from the recordings manager before a ticket is chosen, so the
		// first-recording selection and the duration total see current data.
		updateTrackTable();

		VcRecordingsController recordingsController = recordingsController();
		// 初期表示時に先頭の録音を選択
		if (VcPlayer.getSharedInstance().getPlayingStatus() == VcPlayer.VC_PLAYING_STATUS.STOPPED
				&& null != recordingsController
				&& null == recordingsController.getCurrentTicket()) {
			recordingsController.setFirstRecordingTicket();
		}

		// Totals, the play image and the current-track refresh follow the optional selection of
		// the first recording, so they reflect that choice.
		updateTotalDuration();
		updatePlayButtonImage();
		didChangeCurrentTrack(null);

		// メディアサーバーと録音データを同期する
		{
			final VcRecordingsController _ctrl = recordingsController;
			CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {

				@Override
				public void run() {
					if (null == _ctrl) {
						return;
					}
					_ctrl.syncRecordingsFromMediaServer();
				}
			}, null, null);
		}
	}

	/**
	 * Closing the wave view on hide leaves `m_showingWaveView` false, so a later show starts
	 * without it. The toggle is used because it only hides when visible.
	 */
	public void onHide() {
		if (!mShowing) return;
		mShowing = false;

		if (m_showingWaveView) handleResizeButtonTouchUp();
	}

	/**
	 * `m_playlistDialog` is non-null only while a dialog is open. The close listener clears it,
	 * and so does any exception while showing.
	 */
	void showPlaylistDialog() {
		try {
			m_playlistDialog = new VcPlaylistDialog();
			m_playlistDialog.setOnClosedListener(new UiDialog.OnClosedListener() {
				@Override
				public void onDialogClosed(String resultValue, Bundle data, boolean isContinuity) {
					m_playlistDialog = null;
				}
			});
			FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
			m_playlistDialog.show(activity.getSupportFragmentManager(), "VcPlaylistDialog");
		} catch (Exception e) {
			m_playlistDialog = null;
		}
	}

	/**
	 * Local times are seconds in the current recording. More than one second past the checked
	 * row's start (0 for a recording row), this seeks back to that start. Otherwise it steps to an
	 * earlier row: for an index, the nearest earlier index with a smaller start, or the recording
	 * head. For example, checked index at 30 and time 30.5: it walks up to an index at 10 and
	 * seeks to 10. An index starting at 0 skips its head and lands on the row before it.
	 */
	private void handlePlayBackwardButtonTouchUp() {
		double currentTime = VcPlayer.getSharedInstance().getCurrentTime();
		Integer row = m_trackTable.getCheckedItemPosition();
		Map<String, Object> track = m_trackList.getItem(row);
		String ticket = (String) track.get("$ticket");
		String indexId = (String) track.get("$id");

		resetAutoStopRange();
		m_waveViewCore.autoScrollCurrentToCenter = true;

		double time = (indexId != null) ? ((Number) track.get("$startTime")).doubleValue() : 0.0;
		if (currentTime < (time + 1.0)) {
			row = row - 1;
			if (indexId != null) {
				while (row >= 0) {
					track = m_trackList.getItem(row);
					String rowIndexId = (String) track.get("$id");
					if (rowIndexId == null) {
						// 録音の先頭に到達。インデックスが録音の先頭位置なら前の録音へ
						if (0.0 != time) {
							break;
						}
						row = row - 1;
						break;
					} else if (((Number) track.get("$startTime")).doubleValue() < time) {
						break;
					}
					row = row - 1;
				}

			}
			// The computed row can drop below 0 at the top of the list. Clamping keeps the seek on
			// the first row.
			row = (row >= 0) ? row : 0;
		}

		execSeekToTrack(row);
	}

	// 再生/一時停止
	public void handlePlayButtonTouchUp() {
		execCommand(NtCommand.CMD_VC_PLAY);
	}

	/**
	 * The row after the checked one may be past the end. `execSeekToTrack` ignores out-of-range
	 * rows, so the press does nothing there.
	 */
	private void handlePlayForwardButtonTouchUp() {
		int row = m_trackTable.getCheckedItemPosition();
		row = row + 1;

		resetAutoStopRange();
		m_waveViewCore.autoScrollCurrentToCenter = true;

		execSeekToTrack(row);
	}

	/**
	 * Walks from the checked row towards the top. On the current recording's row it seeks back 10
	 * seconds (25 becomes 15; 6 becomes 0) unless at most one second has played. In that case it
	 * continues to the first row of another recording and seeks to that recording's duration minus
	 * 10 (for example 90 → 80; 8 → 0).
	 */
	private void handlePlayBackwardStepButtonTouchUp() {

		String currentTicket = recordingsController().getCurrentTicket();
		double currentTime = VcPlayer.getSharedInstance().getCurrentTime();
		int row = m_trackTable.getCheckedItemPosition();
		boolean startSearch = false;

		m_waveViewCore.autoScrollCurrentToCenter = true;

		while (row >= 0) {
			if (m_trackList.getCount() > row) {
				Map<String, Object> track = m_trackList.getItem(row);
				String ticket = (String) track.get("$ticket");

				if ((false == startSearch) && (ticket.equals(currentTicket))) {
					final double BACKWARD_MARGIN_TIME = 1.0;
					if (BACKWARD_MARGIN_TIME < currentTime) {
						double time = (currentTime < VC_PLAYER_BACKWARD_STEP_TIME) ? 0.0
								: (currentTime - VC_PLAYER_BACKWARD_STEP_TIME);
						execSeekToTime(time, currentTicket);
						return;
					} else {
						startSearch = true;
					}
				} else if ((true == startSearch) && (false == ticket.equals(currentTicket))) {
					double duration = recordingsManager().getDuration(ticket);
					double time = (duration < VC_PLAYER_BACKWARD_STEP_TIME) ? 0.0
							: (duration - VC_PLAYER_BACKWARD_STEP_TIME);
					resetAutoStopRange();
					execSeekToTime(time, ticket);
					return;
				}
			}
			--row;
		}

		return;
	}

	/**
	 * The step target is the local time plus 30 seconds. When it stays inside the current
	 * recording it is a plain seek, for example 40 → 70 in a 100-second recording. When it reaches
	 * the end, the next recording in the list is played from 0.
	 */
	private void handlePlayForwardStepButtonTouchUp() {

		String currentTicket = recordingsController().getCurrentTicket();
		double currentDuration = recordingsManager().getDuration(currentTicket);
		double currentTime = VcPlayer.getSharedInstance().getCurrentTime() + VC_PLAYER_FORWARD_STEP_TIME;
		boolean startSearch = false;

		m_waveViewCore.autoScrollCurrentToCenter = true;

		// シークが現在の再生トラック内に収まらない場合は、次のトラックにシークする
		if (currentDuration <= currentTime) {

			int row = m_trackTable.getCheckedItemPosition();
			if ((row >= 0) && (row < m_trackList.getCount())) {
				startSearch = ((String) m_trackList.getItem(row).get("$ticket")).equals(currentTicket);
			}
			row = row + 1;

			int rowCount = m_trackList.getCount();

			// The search starts after the checked row. A checked index row means the current
			// ticket's remaining rows are passed until a different ticket appears. If the checked
			// row belongs to the current recording, `startSearch` is set before the loop, so the
			// next different ticket is the target.
			while (row < rowCount) {

				Map<String, Object> track = m_trackList.getItem(row);
				String ticket = (String) track.get("$ticket");

				if (true == startSearch) {
					if (false == ticket.equals(currentTicket)) {
						resetAutoStopRange();
						execSeekToTime(0.0, ticket);
						return;
					}
				} else {
					if ((false == startSearch) && (true == ticket.equals(currentTicket))) {
						startSearch = true;
					}
				}

				row = row + 1;
			}

		}

		// 次のトラック移動でない場合は、今のトラック内でシークする
		currentTime = (currentTime > currentDuration) ? currentDuration : currentTime;
		execSeekToTime(currentTime, currentTicket);
	}

	/**
	 * The play command toggles, so a playing or preparing player is paused before the bar is
	 * hidden.
	 */
	private void handleCloseButtonTouchUp() {
		VC_PLAYING_STATUS status = VcPlayer.getSharedInstance().getPlayingStatus();
		if (status == VC_PLAYING_STATUS.PLAYING || status == VC_PLAYING_STATUS.PREPARED_TO_PLAY) {
			handlePlayButtonTouchUp();
		}

		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		controller.hidePlayerBar();
	}

	/**
	 * The phone menu is rebuilt on every press. The wave item's label follows the current
	 * visibility, and add-index is offered only while that command is enabled.
	 */
	private void handleMenuButtonTouchUp() {
		INtEditor editor = NtEditorWindowController.editorDelegate();
		if (null == editor) {
			return;
		}
		FxManager fxmanager = editor.getFxmanager();

		ArrayList<UiMenuItem> children = new ArrayList<UiMenuItem>();
		children.add(new UiMenuItem(NtCommand.CMD_VC_SHOW_PLAYLIST, null, R.string.Voice_ShowPlaylist,
			R.drawable.vc_player_playlist, R.drawable.vc_player_playlist));
		if (isShowWaveView()) {
			children.add(new UiMenuItem(NtCommand.CMD_VC_SHOW_WAVE_VIEW, null, R.string.Voice_HideWaveView,
				R.drawable.vc_player_wave_palette, R.drawable.vc_player_wave_palette));
		} else {
			children.add(new UiMenuItem(NtCommand.CMD_VC_SHOW_WAVE_VIEW, null, R.string.Voice_SshowWaveView,
				R.drawable.vc_player_wave_palette, R.drawable.vc_player_wave_palette));
		}
		NtCommandManager commandManager = NtEditorWindowController.getInstance().getCommandManager();
		if (commandManager.isCommandEnabled(NtCommand.CMD_VC_ADD_INDEX)) {
			children.add(new UiMenuItem(NtCommand.CMD_VC_ADD_INDEX, null, R.string.Voice_AddLabel,
				R.drawable.vc_player_add_label, R.drawable.vc_player_add_label));
		}
		fxmanager.showActionMenu(children, m_menuButton, MenuDirection.MENU_UP, true);
	}

	/**
	 * Visibility is the source of truth. The flag and the tablet palette button follow it.
	 */
	public void handleResizeButtonTouchUp() {
		if (m_waveView.getVisibility() == View.VISIBLE) {
			m_waveView.setVisibility(View.GONE);
			m_showingWaveView = false;

		} else {
			m_waveView.setVisibility(View.VISIBLE);
			m_showingWaveView = true;
		}
		if (m_wavePaletteButton != null) {
			m_wavePaletteButton.setSelected(m_showingWaveView);
		}
	}

	boolean isShowWaveView() {
		return (m_waveView.getVisibility() == View.VISIBLE);
	}

	private void handleAddIndexButtonTouchUp() {
		execCommand(NtCommand.CMD_VC_ADD_INDEX);
	}

	/**
	 * Phones open the playlist dialog. Tablets toggle the playlist panel in the window controller
	 * and then refresh the button highlight.
	 */
	public void handleTrackButtonTouchUp() {
		if (m_isPhone) {
			showPlaylistDialog();
		} else {
			if (NtEditorWindowController.getInstance().isShowPlaylist()) {
				NtEditorWindowController.getInstance().hidePlaylist();
			} else {
				NtEditorWindowController.getInstance().showPlaylist();
			}
			updateTrackButtonSelected();
		}
	}

	private void updateTrackButtonSelected() {
		if (m_trackButton == null) {
			return;
		}

		// The selected state is read when the posted action runs, not at call time.
		post(new Runnable() {

			@Override
			public void run() {
				boolean selected = NtEditorWindowController.getInstance().isShowPlaylist();
				m_trackButton.setSelected(selected);
			}
		});
	}

	private void updateWavePaletteButtonSelected() {
		if (m_wavePaletteButton == null) {
			return;
		}

		boolean selected = isShowWaveView();
		m_wavePaletteButton.setSelected(selected);
	}

	//
	// VcPlayerListener
	//
	@Override
	public void playerStartedToPlay() {
		// The timer start, the play image and the command selection run on the handler in that
		// order, after the callback returns.
		post(new Runnable() {

			@Override
			public void run() {
				startUpdateCurrentTimeTimer();
				updatePlayButtonImage();
				selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
			};
		});
	}

	/**
	 * Idempotent while a timer exists. Resetting the last reading lets the backward-jump filter
	 * start fresh with each timer.
	 */
	public void startUpdateCurrentTimeTimer() {
		if (m_updateTimer != null) {
			return;
		}

		m_latestUpdateCurrentTime = 0.0;

		m_updateTimer = new UiTimer();
		m_updateTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// A tick that is already queued when the timer is stopped does nothing, because
				// the field is null by then.
				if (m_updateTimer != null) {
					updateCurrentTime();
				}
			}
		}, VC_PLAYER_TIMER_START_INTERVAL, VC_PLAYER_TIMER_INTERVAL);

	}

	void stopUpdateTimer() {
		if (m_updateTimer == null) {
			return;
		}

		m_updateTimer.cancel();
		m_updateTimer = null;
	}

	/**
	 * The timer stops at once, so no further tick refreshes the position. The button image and
	 * command state follow on the handler.
	 */
	@Override
	public void playerWasPaused() {
		stopUpdateTimer();

		post(new Runnable() {

			@Override
			public void run() {
				updatePlayButtonImage();
				selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
			}
		});
	}

	@Override
	public void playerWasReadyToPlay() {
	}

	@Override
	public void playerWasSeeked() {
		// After a seek while playing, the timer (re)starts. When not playing, one refresh shows
		// the new position.
		post(new Runnable() {
			@Override
			public void run() {
				if (VC_PLAYING_STATUS.PLAYING == VcPlayer.getSharedInstance().getPlayingStatus()) {

					startUpdateCurrentTimeTimer();
				} else {
					updateCurrentTime();
				}
			}
		});
	}

	@Override
	public void playerWillFinishToPlay() {
		stopUpdateTimer();
	}

	/**
	 * On a normal end, a finished range only resets the range and stays put. Otherwise the next
	 * recording, if any, is played, or the selection goes back to the first recording. The error
	 * cases show a message, choosing the text for on-premise media or offline state.
	 */
	@Override
	public void playerDidFinishToPlay(VC_PLAYER_ERROR_STATUS errorStatus) {
		stopUpdateTimer();

		final VC_PLAYER_ERROR_STATUS status = errorStatus;
		post(new Runnable() {

			@Override
			public void run() {
				m_waveViewCore.autoScrollCurrentToCenter = true;
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				boolean playNext = false;
				switch (status) {
				case NONE:
					if (isPlayingRange()) {
						resetAutoStopRange();
						updateCurrentTime();
						updateWaveView(false);
						selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
						playNext = false;
					} else {
						// 再生完了後、次の録音があれば再生する
						VcRecordingsController recordingsController = recordingsController();
						if (recordingsController.existNextTicket()) {
							recordingsController.handlePlayForward();
							execCommand(NtCommand.CMD_VC_PLAY);
							playNext = true;
						} else {
							recordingsController.setFirstRecordingTicket();
							selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
							playNext = false;
						}
					}
					break;
				case NOT_YET_UPLOADED:
					if (MediaUtil.isOnPremise()) {
						CmUtils.confirmDialog(activity, R.string.SCHOOL_SOUND_NOT_YET_UPLOADED_ALERT_ON_PREMISE, 0, null);
					} else {
						CmUtils.confirmDialog(activity, R.string.VOICE_NOT_YET_UPLOADED_ALERT, 0, null);
					}
					selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
					break;
				case FAILED:
					if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
						CmUtils.confirmDialog(activity, R.string.Voice_Msg_Error_FailedToDownloadMediaFileForOffline, 0, null);
					} else {
						CmUtils.confirmDialog(activity, R.string.Voice_Msg_Error_FailedToPlay, 0, null);
					}
					selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
					break;
				case INVALID_URL:
					if (MediaUtil.isOnPremise()) {
						CmUtils.confirmDialog(activity, R.string.Voice_InvalidUrl_OnPremise, 0, null);
					} else {
						CmUtils.confirmDialog(activity, R.string.Voice_InvalidUrl, 0, null);
					}
					selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
					break;
				default:
					break;
				}
				// After moving to the next recording, the play command has already been issued, so
				// the play image is left for its callbacks to set.
				if (playNext == false) {
					updatePlayButtonImage();
				}
			}
		});
	}

	public void didAddTicket() {
		post(new Runnable() {

			@Override
			public void run() {
				updateTrackTable();
				updateTotalDuration();
				didChangeCurrentTrack(null);
			}
		});
	}

	/**
	 * Rows of one recording are contiguous, its head followed by its indexes. Scanning from the
	 * end, the loop stops at the first non-matching row after a match. Removing while counting
	 * down keeps the lower positions valid.
	 */
	public void didRemoveTicket(final String delTicket) {
		post(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> track;
				String ticket;
				boolean find = false;
				int position;
				int rowCount = m_trackList.getCount();
				for (position = rowCount - 1; position >= 0; position--) {
					track = m_trackList.getItem(position);
					ticket = (String) track.get("$ticket");
					if (delTicket.equals(ticket)) {
						m_trackList.remove(track);
						find = true;
					} else {
						if (find == true) {
							// 削除完了したので、ループを終了する
							break;
						}
					}
				}
				m_trackList.notifyDataSetChanged();

				// Positions shift after the removal, so the edit-mode check is cleared and the
				// host is told.
				m_checkedPosition = -1;
				if (m_listener != null) {
					m_listener.onChangedChecked(false);
				}

				updateTotalDuration();
				didChangeCurrentTrack(null);

				// Once no recordings remain, the navigation and add-index command states are
				// refreshed as well.
				if (recordingsManager().hasTicket() == false) {
					updateStatusExistRecords();
				}
			}
		});
	}

	/**
	 * A forced stop also ends any range playback, so its range button and wave highlight are
	 * cleared.
	 */
	public void didStopPlayerForce() {
		stopUpdateTimer();

		post(new Runnable() {

			@Override
			public void run() {
				resetAutoStopRange();
				updatePlayButtonImage();
				selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
			}
		});
	}

	/**
	 * `startTime`, when given, is a local time that replaces the player's own reading in the
	 * refresh, for a position not yet reported by the player.
	 */
	public void didChangeCurrentTrack(final Number startTime) {
		post(new Runnable() {

			@Override
			public void run() {
				updateRecordNameLabel();
				updateWaveView(false);
				updateTimeRange();
				updateCurrentTime(startTime);
			}
		});
	}

	public void didUpdateModel(final boolean doForce) {
		post(new Runnable() {

			@Override
			public void run() {
				updateAll(doForce);
			}
		});
	}

	/**
	 * Rebuilds and refreshes everything. `didChangeCurrentTrack` posts a further refresh of the
	 * name label, wave view and time range.
	 */
	public void updateAll(boolean doForce) {
		updateTrackTable();
		updateWaveView(doForce);
		updateTotalDuration();
		updateCurrentTime();
		didChangeCurrentTrack(null);
	}

	/**
	 * The editable flag is passed so the wave view can refresh its editing state along with the
	 * downloaded file.
	 */
	public void didDownloadCacheFileToPlay() {
		if (m_waveViewCore != null) {
			m_waveViewCore.didDownloadCacheFileToPlay(canEdit());
		}
	}

	//
	// OnSeekBarChangeListener
	//
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for programmatic progress changes as well as user drags, so the labels, name and
		// toolbar follow the timer too.
		updateElapsedTimeAndRemainTimeLabel(null);
		updateRecordNameWithSliderValue(seekBar.getProgress());

		updateToolBar();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		m_isTrackingSeekBar = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		m_isTrackingSeekBar = false;

		updateElapsedTimeAndRemainTimeLabel(null);

		m_waveViewCore.autoScrollCurrentToCenter = true;
		// Progress is global milliseconds. Dividing by 1000 gives seconds, which the one-argument
		// seek maps to a ticket and a local time.
		execSeekToTime((float) m_slider.getProgress() / 1000.0);
	}

	//
	// WaveScrollViewListener
	//
	@Override
	public void dragStart() {
		// Stops the refresh ticks so the timer does not move the wave view while the user drags
		// it.
		stopUpdateTimer();
	}

	@Override
	public void waveScrollView(VcWaveView scrollView, double currentTime) {
		// The seek came from the user scrolling the wave, so it is not recentred under the finger.
		m_waveViewCore.autoScrollCurrentToCenter = false;

		String ticket = recordingsController().getCurrentTicket();
		execSeekToTime(currentTime, ticket);
	}

	/**
	 * An index was dragged in the wave view. Its new local start and end are saved, its row is
	 * updated, and the row is moved so the recording's index rows stay ordered by start.
	 */
	@Override
	public void waveScrollView(String indexID, final double start, final double end) {
		Map<String, Object> track;
		Number startTime;
		Number endTime;
		int i;
		String ticket = null;
		Integer targetRow = -1;
		Integer row = -1;
		Integer candidateRow = -1;
		boolean find = false;

		// 対象のIndexをデータモデルに適用
		int rowCount = m_trackList.getCount();
		Double d1;
		Double d2;
		for (i = 0; i < rowCount; i++) {
			track = m_trackList.getItem(i);
			row++;
			if (indexID.equals((String) track.get("$id"))) {
				ticket = (String) track.get("$ticket");
				recordingsController().setIndexTime(ticket, indexID, start, end);

				startTime = ((Number) track.get("$startTime"));
				endTime = ((Number) track.get("$endTime"));
				// Switching between zero-length and non-zero length changes whether the range
				// button shows, so the row is rebound.
				boolean bef = ((startTime.doubleValue() == endTime.doubleValue()) ? true : false);
				boolean aft = ((start == end) ? true : false);
				d1 = start;
				d2 = end;
				track.put("$startTime", d1);
				track.put("$endTime", d2);
				if (isPlayingRange()) {
					// While a range plays, the new end becomes the auto-stop end.
					m_endTime = d2;
				}
				if (aft != bef) {
					reloadTrackTableRow(row);
				}
				break;
			}
		}

		// 移動先の行を検索
		for (i = 0; i < rowCount; i++) {
			track = m_trackList.getItem(i);
			candidateRow++;
			if (false == find) {
				String targetTicket = (String) track.get("$ticket");
				if (targetTicket.equals(ticket)) {
					find = true;
				}
			} else {
				String trackId = (String) track.get("$id");
				if ((null != trackId) && (trackId.equals(indexID))) {
					candidateRow--;
					continue;
				}
				startTime = ((Number) track.get("$startTime"));
				if ((null == startTime) || (start < startTime.doubleValue())) {
					targetRow = candidateRow;
					break;
				}
			}
		}
		if (-1 == targetRow) {
			targetRow = candidateRow + 1;
		}
		// データモデルの更新
		if (targetRow != row) {
			track = m_trackList.getItem(row);
			m_trackList.remove(track);
			m_trackList.insert(track, targetRow);
		}

		// While playing, the timer refreshes the selection. Otherwise it is recomputed here for
		// the moved index.
		if (VC_PLAYING_STATUS.PLAYING != VcPlayer.getSharedInstance().getPlayingStatus()) {
			// trackTableの選択を更新
			updateTotalElapsedTimeAndTrackTableSelection(null);
		}
	}

	/**
	 * Only a visible row has a view. Passing that view back into `getView` rebinds it in place.
	 */
	private void reloadTrackTableRow(Integer row) {
		View item = getListViewItem(row);
		if (null == item)
			return;
		m_trackList.getView(row, item, m_trackTable);
	}

	/**
	 * A recording's head row comes before its index rows, so the first match is the head. Returns
	 * -1 when nothing matches or `ticket` is null.
	 */
	Integer rowFromTicket(String ticket) {
		Map<String, Object> m;
		Integer targetRow = -1;
		Integer candidateRow = -1;
		int rowCount = m_trackList.getCount();
		for (int i = 0; i < rowCount; i++) {
			m = m_trackList.getItem(i);
			candidateRow++;
			String targetTicket = (String) m.get("$ticket");
			if (null != targetTicket && null != ticket && ticket.equals(targetTicket)) {
				targetRow = candidateRow;
				break;
			}
		}

		return targetRow;
	}

	public void reloadTrackTable(final String ticket) {
		// Rebinds the recording's row on the UI thread. It scrolls only when that row is the
		// checked one.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

			@Override
			public void run() {
				Integer checkedRow = m_trackTable.getCheckedItemPosition();
				Integer targetRow = rowFromTicket(ticket);
				if (-1 != targetRow) {
					reloadTrackTableRow(targetRow);
					// 選択中の行であれば、その位置までスクロールし直す
					if (checkedRow == targetRow) {
						m_trackTable.smoothScrollToPosition(targetRow);
					}
				}
			}

		});
	}

	//
	// ICommandProcessor
	//
	@Override
	public boolean processSelectCommand(NtCommand command, int selectedValue) {
		// Index changes rebuild the list, wave view and toolbar. A detached voice tag needs only
		// the list icons refreshed. Returning false leaves the command to other processors.
		switch (command) {
		case CMD_VC_ADD_INDEX:
		case CMD_VC_REMOVE_INDEX:
			post(new Runnable() {

				@Override
				public void run() {
					updateTrackTable();
					updateWaveView(false);
					updateToolBar();
				}
			});
			break;
		case CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS:
			post(new Runnable() {

				@Override
				public void run() {
					updateTrackTable();
				}
			});
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean processEnableCommand(NtCommand command, boolean enable) {
		// Maps command enablement to the bar's buttons. Add-index enablement stands for
		// editability in general and goes through `updateEditable`.
		switch (command) {
		case CMD_VC_ADD_INDEX:
			updateEditable(enable);
			break;
		case CMD_VC_PLAY_BACKWARD:
			if (null != m_backwardButton) {
				setEnabledAndGrayout(m_backwardButton, enable);
			}
			break;
		case CMD_VC_PLAY:
			if (null != m_playButton) {
				setEnabledAndGrayout(m_playButton, enable);
			}
			break;
		case CMD_VC_PLAY_FORWARD:
			if (null != m_forwardButton) {
				setEnabledAndGrayout(m_forwardButton, enable);
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean processInhibitCommand(NtCommand command) {
		return false;
	}

	@Override
	public boolean performCommand(NtCommand command, CmContext values) {
		return false;
	}

	//
	// グレーアウト処理用メソッド
	//
	void setEnabledAndGrayout(final View view, final boolean enabled) {
		if (view == null) {
			return;
		}

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

			@Override
			public void run() {
				view.setEnabled(enabled);
				view.setAlpha(enabled ? 1.0f : 0.5f);
			}
		});
	}

	/**
	 * Index rows seek to their start, recording rows to 0. Rows out of range are ignored.
	 */
	void execSeekToTrack(int row) {
		if (row >= 0 && m_trackList.getCount() > row) {
			Map<String, Object> track = m_trackList.getItem(row);
			String ticket = (String) track.get("$ticket");
			String indexId = (String) track.get("$id");
			double time = (indexId != null) ? ((Number) track.get("$startTime")).doubleValue() : 0.0;
			execSeekToTime(time, ticket);
		}
	}

	/**
	 * Converts global seconds to a ticket and a local time, skipping rows without `"$duration"`
	 * (index rows). With durations 60 and 40, 75 lands in the second recording at local 15. A time
	 * at or past 100 seeks to the end of the last recording (ticket of the last row, time 40).
	 */
	void execSeekToTime(double time) {
		// 総再生時間、timeがどのトラックに属しているかを確認してから、seekToTimeを実行
		double duration = 0;
		double sum = 0;
		int row;
		int rowCount = m_trackList.getCount();
		String seekTicket;
		for (row = 0; row < rowCount; row++) {
			Map<String, Object> track = m_trackList.getItem(row);
			Number d = (Number) track.get("$duration");
			if (null == d)
				continue;
			duration = d.doubleValue();
			if (sum <= time && time < (sum + duration)) {
				break;
			} else {
				sum = sum + duration;
			}
		}
		// time が見つからなかった場合は、最後のトラックと時間にする
		if (row == rowCount) {
			row--;
			Map<String, Object> track = m_trackList.getItem(row);
			seekTicket = (String) track.get("$ticket");
			time = duration;
		} else {
			seekTicket = (String) m_trackList.getItem(row).get("$ticket");
			time = time - sum;
		}
		m_elapsedTime = time;
		execSeekToTime(time, seekTicket);
	}

	/**
	 * While playing or preparing, playback restarts at the new position through
	 * `VcUtil.playTicket`. Otherwise the seek command is queued with the ticket and start time. A
	 * null ticket is ignored.
	 */
	void execSeekToTime(double time, String ticket) {
		if (null == ticket) {
			return;
		}
		VC_PLAYING_STATUS status = VcPlayer.getSharedInstance().getPlayingStatus();

		switch (status) {
		case PREPARED_TO_PLAY:
		case PLAYING:
			stopUpdateTimer();
			VcUtil.playTicket(ticket, time, time);
			break;
		default:
			CmContext context = new CmContext();
			context.setExtData("ticket", ticket);
			Double timeObect = time;
			context.setExtData("startTime", timeObect);
			execCommand(NtCommand.CMD_VC_SEEK_TO_TIME, context);
			break;
		}
	}

	void execCommand(NtCommand command) {
		execCommand(command, new CmContext());
	}

	/**
	 * Adds this bar as `"delegate"` to the context, then runs the command on the command manager's
	 * background path.
	 */
	void execCommand(NtCommand command, CmContext context) {
		context.setExtData("delegate", this);
		NtEditorWindowController.getInstance().getCommandManager().execCommandOnBackground(command, context);
	}

	void selectCommand(NtCommand command, int selectedValue) {
		NtEditorWindowController.getInstance().getCommandManager().selectCommand(command, selectedValue);
	}

	void enableCommand(NtCommand command, Grayout grayout) {
		NtEditorWindowController.getInstance().getCommandManager().enableCommand(command, grayout);
	}

	/**
	 * Losing editability stops an active recording and leaves edit mode. The host and the wave
	 * view are then told the new state.
	 */
	void updateEditable(final boolean enable) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

			@Override
			public void run() {

				if (enable == false) {

					VcRecorder recorder = VcRecorder.getSharedInstance();
					// 録音を停止する
					if (RECORDING == recorder.getRecordingStatus()) {
						execCommand(NtCommand.CMD_VC_STOP_RECORDING);
					}

				}

				if (m_addIndexButton != null) {
					setEnabledAndGrayout(m_addIndexButton, enable);
				}

				if (enable == false && isEditing()) {
					handleEditTrackButtonTouchUp();
				}
				if (m_listener != null) {
					m_listener.onChangedEditable(enable, isEditing());
				}
				if (m_waveViewCore != null) {
					m_waveViewCore.updateEditable(enable);
				}
			}
		});
	}

	/**
	 * Reads the checked row and enables back, forward, play, slider and the tablet step buttons.
	 * Only back and forward depend on the row; the others need just a non-empty list.
	 */
	void updateToolBar() {
		int row = m_trackTable.getCheckedItemPosition();
		int rowCount = m_trackList.getCount();

		if (enabledPlayBackward(row)) {
			enableCommand(NtCommand.CMD_VC_PLAY_BACKWARD, Grayout.ENABLE);
		} else {
			enableCommand(NtCommand.CMD_VC_PLAY_BACKWARD, Grayout.DISABLE);
		}
		if (enabledPlayForward(row)) {
			enableCommand(NtCommand.CMD_VC_PLAY_FORWARD, Grayout.ENABLE);
		} else {
			enableCommand(NtCommand.CMD_VC_PLAY_FORWARD, Grayout.DISABLE);
		}

		if (rowCount > 0) {
			enableCommand(NtCommand.CMD_VC_PLAY, Grayout.ENABLE);
			m_slider.setEnabled(true);
			if (!m_isPhone) {
				setEnabledAndGrayout(m_backwardStepButton, true);
				setEnabledAndGrayout(m_forwardStepButton, true);
			}
		} else {
			enableCommand(NtCommand.CMD_VC_PLAY, Grayout.DISABLE);
			m_slider.setEnabled(false);
			if (!m_isPhone) {
				setEnabledAndGrayout(m_backwardStepButton, false);
				setEnabledAndGrayout(m_forwardStepButton, false);
			}
		}
	}

	/**
	 * Backward needs a checked row. It is allowed when the player is past 0, or when it is at 0 and there is something
	 * earlier to go to: a recording head after row 0, or an index with a positive start at or
	 * before the checked row.
	 */
	boolean enabledPlayBackward(int row) {
		if (isEditing()) {
			return false;
		}

		int rowCount = m_trackList.getCount();
		if (row < 0 || rowCount <= row) {
			return false;
		}
		VcPlayer player = VcPlayer.getSharedInstance();
		double currentTime = player.getCurrentTime();
		double time;
		if (0.0 >= currentTime) {
			for (int recordHead = 1; recordHead <= row; recordHead++) {
				Map<String, Object> track = m_trackList.getItem(recordHead);
				String indexId = (String) track.get("$id");
				if (indexId == null) {
					return true;
				} else {
					time = ((Number) track.get("$startTime")).doubleValue();
					if (0.0 < time) {
						return true;
					}
				}
			}
			return false;
		}

		return true;
	}

	/**
	 * Disabled in edit mode. Otherwise true while a row exists after the checked one. With no
	 * checked row (-1), any non-empty list qualifies.
	 */
	boolean enabledPlayForward(int row) {
		if (isEditing()) {
			return false;
		}
		return row < m_trackList.getCount() - 1;
	}

	/**
	 * Pause image while playing or preparing, play image for every other status.
	 */
	void updatePlayButtonImage() {
		VC_PLAYING_STATUS status = VcPlayer.getSharedInstance().getPlayingStatus();
		switch (status) {
		case PLAYING:
		case PREPARED_TO_PLAY:
			m_playButton.setImageResource(R.drawable.vc_player_pause);
			break;
		case STOPPED:
		case PAUSED:
		default:
			m_playButton.setImageResource(R.drawable.vc_player_play);
			break;
		}
	}

	/**
	 * Only recording rows carry `"$duration"`, so index rows add nothing.
	 */
	void updateTotalDuration() {
		double totalDuration = 0.0;
		int rowCount = m_trackList.getCount();
		for (int i = 0; i < rowCount; i++) {
			Map<String, Object> track = m_trackList.getItem(i);
			Number d = (Number) track.get("$duration");
			if (null != d) {
				totalDuration += d.doubleValue();
			}
		}
		m_duration = totalDuration;
		updateSliderMax();
	}

	void updateSliderMax() {
		// Seconds to milliseconds, truncated: 125.5 s becomes 125500.
		m_slider.setMax((int) (m_duration * 1000.0));
	}

	/**
	 * Sums the durations before the current recording. Durations 60 and 40 with the second current
	 * give start 60 and end 100. With no match both stay 0.
	 */
	void updateTimeRange() {
		String currentTicket = recordingsController().getCurrentTicket();
		double totalTime = 0;
		m_currentStartTime = 0;
		m_currentEndTime = 0;
		int rowCount = m_trackList.getCount();
		for (int row = 0; row < rowCount; row++) {
			Map<String, Object> track = m_trackList.getItem(row);
			Number d = (Number) track.get("$duration");
			if (d == null) {
				continue;
			}
			double duration = d.doubleValue();
			String ticket = (String) track.get("$ticket");
			if (ticket.equals(currentTicket)) {
				m_currentStartTime = totalTime;
				m_currentEndTime = (totalTime + duration);
				break;
			} else {
				totalTime += duration;
			}
		}
	}

	void updateRecordNameLabel() {

		if (m_recordNameLabel == null) {
			return;
		}

		// Passing null asks the controller for the current title. A null title empties the label.
		String title = recordingsController().getTitle(null);
		if (title == null) {
			m_recordNameLabel.setText("");
		} else {
			m_recordNameLabel.setText(title);
		}
	}

	void updateCurrentTime() {
		updateCurrentTime(null);
	}

	/**
	 * The order matters: the label update sets `m_elapsedTime`, which the slider and wave view
	 * then use. The wave view gets local time, which is global minus the recording's start.
	 */
	void updateCurrentTime(Number _startTime) {

		final Number startTime = _startTime;
		updateElapsedTimeAndRemainTimeLabel(startTime);
		updateSlider();
		updateToolBar();

		m_waveViewCore.updateCurrentTime(m_elapsedTime - m_currentStartTime);

		// 再生範囲のEndTimeと比較して、再生範囲終わっていれば停止
		if (isPlayingRange() && (m_endTime.doubleValue() <= (m_elapsedTime - m_currentStartTime))) {
			resetAutoStopRange();
			execCommand(NtCommand.CMD_VC_PLAY);
			updateTotalElapsedTimeAndTrackTableSelection(startTime);
		}
	}

	void updateElapsedTimeAndRemainTimeLabel(Number _startTime) {
		VcPlayer player = VcPlayer.getSharedInstance();
		int progress = m_slider.getProgress();
		VC_PLAYING_STATUS status = player.getPlayingStatus();

		m_elapsedTime = updateTotalElapsedTimeAndTrackTableSelection(_startTime);

		// While the user drags or the player prepares, the slider's value (ms / 1000) is shown
		// instead of the computed time. 3725 seconds display as 01:02:05. Remaining is the total
		// minus that, truncated to whole seconds.
		int timeSec = m_isTrackingSeekBar
				|| (status == VcPlayer.VC_PLAYING_STATUS.PREPARED_TO_PLAY) ? (progress / 1000) : (int) m_elapsedTime;
		int hour = timeSec / 3600;
		int min = (timeSec - (hour * 3600)) / 60;
		int sec = timeSec % 60;

		int remain = (int) (m_duration - timeSec);
		int remainHour = remain / 3600;
		int remainMin = (remain - (remainHour * 3600)) / 60;
		int remainSec = remain % 60;

		String time;

		if (m_elapsedTimeLabel != null) {
			time = String.format(" %02d:%02d:%02d", hour, min, sec);
			m_elapsedTimeLabel.setText(time);
		}

		if (m_remainingTimeLabel != null) {
			time = String.format(" -%02d:%02d:%02d", remainHour, remainMin, remainSec);
			m_remainingTimeLabel.setText(time);
		}
	}

	void updateSlider() {

		// Leaves the thumb where the user holds it.
		if (m_isTrackingSeekBar == true) {
			return;
		}
		VcPlayer player = VcPlayer.getSharedInstance();

		if (player == null || m_duration <= 0.0) {
			setProgressToSeekBar(0);
			return;
		}
		VC_PLAYING_STATUS status = player.getPlayingStatus();

		// With the player preparing, or at exactly 0, only a paused or stopped player moves the
		// thumb. Paused then sets the elapsed time, which is 0 in this branch, and stopped sets 0.
		// Otherwise the thumb keeps its position.
		if (status == VcPlayer.VC_PLAYING_STATUS.PREPARED_TO_PLAY || m_elapsedTime == 0.0) {
			if (status == VcPlayer.VC_PLAYING_STATUS.PAUSED) {
				setProgressToSeekBar(m_elapsedTime);
			} else if (status == VcPlayer.VC_PLAYING_STATUS.STOPPED) {
				setProgressToSeekBar(0);
			}
			return;
		}
		setProgressToSeekBar(m_elapsedTime);
	}

	void setProgressToSeekBar(double time) {
		// Seconds to milliseconds, truncated.
		int t = (int) (time * 1000.0);
		m_slider.setProgress(t);
	}

	/**
	 * Shows the title of the recording under the slider position. With durations 60 and 40,
	 * progress 75000 (75 s) shows the second title. A position past the end leaves the label
	 * unchanged.
	 */
	void updateRecordNameWithSliderValue(int progress) {
		String ticket;
		double duration;
		double sum = 0.0;
		double time = progress / 1000.0;
		int rowCount = m_trackList.getCount();
		Map<String, Object> track;
		VcRecordingsController recordingsController = recordingsController();
		for (int row = 0; row < rowCount; row++) {
			track = m_trackList.getItem(row);
			Number n = ((Number) track.get("$duration"));
			if (n == null) {
				continue;
			}
			duration = n.doubleValue();
			if (sum <= time && time < sum + duration) {
				ticket = (String) track.get("$ticket");
				m_recordNameLabel.setText(recordingsController.getTitle(ticket));
				break;
			} else {
				sum = sum + duration;
			}
		}
	}

	void updateWaveView(boolean doForce) {
		VcRecordingsController recordingsController = recordingsController();
		if (null == recordingsController) {
			return;
		}
		boolean canEdit = canEdit();
		int row = m_trackTable.getCheckedItemPosition();
		String indexId = null;
		// The wave view is given an index id only while a range plays, taken from the checked row.
		if (0 <= row && isPlayingRange()) {
			Map<String, Object> track = m_trackList.getItem(row);
			indexId = (String) track.get("$id");
		}

		m_waveViewCore.update(recordingsController.getCurrentTicket(), indexId, canEdit, doForce);
	}

	/**
	 * When no row matches the playing index, `row` ends at the row count, `getListViewItem` finds
	 * no view there, and only the fields and wave view are reset.
	 */
	void resetAutoStopRange() {
		if (false == isPlayingRange()) {
			return;
		}
		// オートストップするrangeソースを検索
		int row;
		Map<String, Object> track;
		String indexId;
		int rowCount = m_trackList.getCount();
		for (row = 0; row < rowCount; row++) {
			track = m_trackList.getItem(row);
			indexId = (String) track.get("$id");

			if (m_playingRangeIndexId.equals(indexId)) {
				break;
			}
		}
		m_endTime = null;
		m_playingRangeIndexId = null;
		updateRangeButtonImage(row, false);
		updateWaveView(false);
	}

	void updateRangeButtonImage(int row, boolean isPlaying) {
		// Invisible rows have no view. Their button state is set again by the adapter when they
		// are rebound.
		View item = getListViewItem(row);
		if (null == item) {
			return;
		}
		View rangeButton = item.findViewById(R.id.vc_playlist_item_range);
		if (null == rangeButton) {
			return;
		}
		rangeButton.setSelected(isPlaying);
	}

	//
	// handle trackTable's action
	//
	public boolean isEditing() {
		return m_isEditing;
	}

	public boolean isEditingAndChecked() {
		if (!isEditing()) {
			return false;
		}
		return (m_checkedPosition >= 0) ? true : false;
	}

	boolean canEdit() {
		// 録音の可否は録音ボタンの活性があるかどうかで分かるので、それを確認する。
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		return controller.getCommandManager().isCommandEnabled(NtCommand.CMD_VC_START_RECORDING);
	}

	/**
	 * Automatic selection tracking is suspended while editing and while the context menu, delete
	 * alert or rename dialog is open. Each of those paths refreshes the selection when it ends.
	 */
	boolean canUpdateTrackTableSelection() {
		if (isEditing()) {
			return false;
		}
		if (m_showingMenu) {
			return false;
		}
		if (m_showingRemoveTrackAlert) {
			return false;
		}
		if (m_showingRenameTrackDialog) {
			return false;
		}
		return true;
	}

	public ListView getListView() {
		return m_trackTable;
	}

	public View getListViewItem(int row) {
		// List children exist only for visible rows, so the row is offset by the first visible
		// position. Rows off screen give null.
		int first = m_trackTable.getFirstVisiblePosition();
		return m_trackTable.getChildAt(row - first);
	}

	//
	// トラックテーブル
	//
	public void updateTrackTable() {
		// Cleared first, so an early return leaves an empty list. Each recording adds its head row
		// and then one row per index. Index rows get the ticket and start date, then the index's
		// own values, which win on a clash, plus the voice-tag key when a tag in the document
		// names that index.
		m_trackList.clear();

		VcRecordingsManager recodingsManager;
		List<Map<String, Object>> records;
		String currentTicket;

		recodingsManager = recordingsManager();
		if (null == recodingsManager) {
			return;
		}

		records = recodingsManager.getSortedTicketData();
		currentTicket = recordingsController().getCurrentTicket();

		Integer index = 0;
		Integer row = -1;

		List<CtTagInstance> voiceTagInstances = VcUtil.getVoiceTagInstances(NtEditorWindowController.getInstance()
			.getDocTagManager());
		for (Map<String, Object> r : records) {

			Map<String, Object> record = new HashMap<String, Object>();

			String title = (String) r.get("$title");
			String ticket = (String) r.get("$ticket");
			Number duration = (Number) r.get("$duration");
			Number startDate = (Number) r.get("$startDate");
			String nickname = (String) r.get("$nickname");
			String pageId = (String) r.get("$pageId");

			// 各録音トラックの各パラメータを設定
			// （startTime、endTimeはインデックスの場合のみ有効）

			record.put("$title", title);
			record.put("$ticket", ticket);
			record.put("$duration", duration);
			record.put("$startDate", startDate);
			if (nickname != null && nickname.length() > 0) {
				record.put("$nickname", nickname);
			}
			// pageIdがあれば加えておいて、いつでもジャンプできるようにする。
			if ((null != pageId) && (pageId.length() > 0)) {
				record.put("$pageId", pageId);
			}

			// 各録音トラックの各パラメータをリストに追加
			m_trackList.add(record);
			// `row` becomes the head row of the current recording, found on its first match. It
			// stays -1 when there is none.
			if ((row < 0) && (ticket.equals(currentTicket))) {
				row = index;
			}
			index = index + 1;

			List<Map<String, Object>> indexes = (List<Map<String, Object>>) r.get("$indexes");
			List<CtTagInstance> instances = VcUtil.getTagInstances(ticket, voiceTagInstances);

			if (null != indexes) {

				// 録音に含まれている個々のインデックスを反映
				for (Map<String, Object> idx : indexes) {

					Map<String, Object> index_ = new HashMap<String, Object>();
					index_.put("$ticket", ticket);
					index_.put("$startDate", startDate);
					index_.putAll(idx);

					String indexId = (String) idx.get("$id");
					for (CtTagInstance instance : instances) {
						if (indexId.equals(instance.getProperty("indexId").getStringValue())) {
							index_.put(VC_TRACKPROP_VOICE_TAG, indexId);
							break;
						}
					}

					// 各インデックストラックをリストに追加
					m_trackList.add(index_);
					index = index + 1;
				}
			}
		}

		// A saved check position is applied once and then discarded.
		m_checkedPosition = m_savedCheckedPosition;
		m_savedCheckedPosition = -1;

		m_trackList.notifyDataSetChanged();
		// Checks the current recording's head. The timer-driven update later moves the selection
		// to the matching index.
		m_trackTable.setItemChecked(row, true);
		updateStatusExistRecords();
	}

	/**
	 * Returns the global elapsed time and, unless frozen, checks the last row of the current
	 * recording whose start is at or before the local time. Example: durations A=60 (indexes at 10
	 * and 30) and B=40. With A current and local 15, elapsed is 15 and the index at 10 is checked.
	 * With B current and local 15, elapsed is 75.
	 */
	public double updateTotalElapsedTimeAndTrackTableSelection(Number startingTime) {
		double elapsedTime = -1.0;
		double sum = 0.0;
		Map<String, Object> track;
		double duration;
		Number n;

		// レコーディングを一つも保持していない場合は、trackTableの選択も経過時間も0にする。
		String currentTicket = recordingsController().getCurrentTicket();
		if (null == currentTicket) {
			m_trackTable.clearChoices();
			return 0.0;
		}

		double localPlayingTime;
		if (null != startingTime)
			localPlayingTime = startingTime.doubleValue();
		else
			localPlayingTime = VcPlayer.getSharedInstance().getCurrentTime();
		// A timer-driven reading that goes back but stays above 0 is ignored, and the previous
		// elapsed time is returned unchanged.
		if (m_updateTimer != null && startingTime == null && localPlayingTime > 0 && localPlayingTime < m_latestUpdateCurrentTime) {
			return m_elapsedTime;
		}
		m_latestUpdateCurrentTime = localPlayingTime;

		// Starts are compared in whole milliseconds, so a start equal to the local time counts as
		// reached.
		int timeMsec = (int) (localPlayingTime * 1000.0);

		boolean canUpdate = canUpdateTrackTableSelection();

		String trackTicket;
		double trackMsec;
		int row = 0;
		int rowCount = m_trackList.getCount();

		for (int i = 0; i < rowCount; i++) {
			track = m_trackList.getItem(i);

			if (-1.0 == elapsedTime) {
				n = (Number) track.get("$duration");
				if (null != n) {
					duration = n.doubleValue();

					trackTicket = (String) track.get("$ticket");
					if (trackTicket.equals(currentTicket)) {
						elapsedTime = sum + localPlayingTime;
					} else {
						sum += duration;
					}
				}
			} else if (canUpdate) {
				n = (Number) track.get("$startTime");
				// A row without `"$startTime"` is the next recording's head, so the previous row
				// is the last one reached.
				if (null == n) {
					selectTrackTable(row - 1, false);
					return elapsedTime;
				}
				trackMsec = n.doubleValue();
				if (timeMsec < (int) (trackMsec * 1000.0)) {
					selectTrackTable(row - 1, false);
					return elapsedTime;
				}
			}
			row++;
		}

		// The list ended inside the current recording, so its last row is checked.
		if (canUpdate) {
			selectTrackTable(row - 1, false);
		}

		return elapsedTime;
	}

	void updateStatusExistRecords() {
		selectCommand(NtCommand.CMD_VC_NAVIGATION, 0);
		enableCommand(NtCommand.CMD_VC_ADD_INDEX, Grayout.AUTO);
	}

	void selectTrackTable(int row) {
		selectTrackTable(row, true);
	}

	/**
	 * With `selectSame` false, re-selecting the checked row does nothing. Scrolling and the page
	 * or tag jump while playing happen only when the old checked row was visible and the user is
	 * not dragging.
	 */
	void selectTrackTable(int row, boolean selectSame) {
		if (row < 0 || m_trackList.getCount() <= row) {
			return;
		}
		int oldRow = m_trackTable.getCheckedItemPosition();
		if (!selectSame && (oldRow == row)) {
			return;
		}
		m_trackTable.setItemChecked(row, true);

		if (m_isDraggingTrackTable)
			return;

		int firstPosition = m_trackTable.getFirstVisiblePosition();
		int lastPosition = m_trackTable.getLastVisiblePosition();
		if (oldRow >= firstPosition && lastPosition >= oldRow) {
			m_trackTable.smoothScrollToPosition(row);
			VcPlayer player = VcPlayer.getSharedInstance();
			if (player.getPlayingStatus() == VC_PLAYING_STATUS.PLAYING) {
				tagJump(m_trackList.getItem(row));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
		// In edit mode a tap renames. Otherwise it plays: an index from its start, a recording
		// from its start date (Unix seconds × 1000 → `Date` milliseconds). The linked tag or page
		// is then shown.
		if (isEditing()) {
			handleRenameLongPressTrack(row);
		} else {

			stopUpdateTimer();
			resetAutoStopRange();
			m_waveViewCore.autoScrollCurrentToCenter = true;

			Map<String, Object> track = m_trackList.getItem(row);
			String ticket = (String) track.get("$ticket");

			String indexId = (String) track.get("$id");
			if (indexId != null) {
				double time = ((Number) track.get("$startTime")).doubleValue();
				VcUtil.playTicket(ticket, time, time);
			} else {
				Number d = ((Number) track.get("$startDate"));
				Date date = new Date((long) (d.doubleValue() * 1000.0));
				VcUtil.playFromDate(ticket, date, null);
			}

			tagJump(track);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int row, long id) {

		// Without a host or menu view the long press is not consumed.
		EventListener listener = m_listener;
		if (null == listener)
			return false;
		CustomMenuView customMenuView = listener.getCustumMenuView();
		if (null == customMenuView)
			return false;

		ArrayList<UiMenuItem> menuItems = new ArrayList<UiMenuItem>();

		VcRecordingsManager manager = recordingsManager();
		Map<String, Object> track = m_trackList.getItem(row);
		String ticket = (String) track.get("$ticket");
		String indexId = (String) track.get("$id");
		// Whether the recordings manager holds this ticket decides whether the send options
		// appear.
		boolean existTicket = manager.hasTicket(ticket);

		selectTrackTable(row);
		if (canEdit()) {
			// Each item carries the row as its value, and `onSelect` reads it back as an
			// `Integer`.
			menuItems.add(new UiMenuItem(PopupCommand.VOICE_RENAME_TITLE, Integer.valueOf(row), R.string.VOICE_RENAME_TITLE));
			menuItems.add(new UiMenuItem(PopupCommand.VOICE_DELETE_TRACK, row, R.string.DELETE_TRACK));

			if (null != indexId) {

				// 対象のインデックスがリンクしているTagを持っているかを取得。
				String voiceTag = (String) track.get(VC_TRACKPROP_VOICE_TAG);

				ArrayList<UiMenuItem> linkMenus = new ArrayList<UiMenuItem>();
				if (null != voiceTag) {
					linkMenus.add(new UiMenuItem(PopupCommand.VOICE_DETACH_LINK, Integer.valueOf(row), R.string.Voice_DetachLink));
				}

				if (false == linkMenus.isEmpty()) {
					menuItems.add(new UiMenuItem(linkMenus, R.string.Voice_LinkMenu, 0, 0));
				}
			}
		}

		// 録音全体に対する操作を提供
		if ((null != track) && (null == indexId) && (true == existTicket)) {

			ArrayList<UiMenuItem> shareMenuItems = new ArrayList<UiMenuItem>();
			NtCommandManager commandManager = NtEditorWindowController.getInstance().getCommandManager();
			// Send to Application対応
			if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_VC_SEND_TO_APPLICATION)) {
				shareMenuItems.add(new UiMenuItem(PopupCommand.VOICE_SEND_TO_APPLICATION, Integer.valueOf(row), R.string.SendWindow_Application));
			}
			if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_VC_SAVE_TO_FILE)) {
				// Send to File対応
				shareMenuItems.add(new UiMenuItem(PopupCommand.VOICE_SAVE_TO_FILE, Integer.valueOf(row), R.string.Share_SaveToFile));
			}

			if (false == shareMenuItems.isEmpty()) {
				menuItems.add(new UiMenuItem(shareMenuItems, R.string.Menu_Send, 0, 0));
			}
		}

		// The menu is anchored to the tapped row's bounds, inset by 10 pixels on each side.
		Rect rect = CmUtils.transformRect(new Rect(0, 0, view.getWidth(), view.getHeight()), view, null);
		rect.inset(10, 10);
		// Freezes automatic selection until `onClose` clears the flag.
		m_showingMenu = true;
		customMenuView.ShowContextMenu(menuItems, this, this, rect);
		return true;
	}

	@Override
	public void onClose() {
		m_showingMenu = false;
		// The frozen selection is caught up with playback once nothing else holds it.
		if (canUpdateTrackTableSelection()) {
			updateTotalElapsedTimeAndTrackTableSelection(null);
		}
	}

	@Override
	public void onSelect(View view, Object command, Object value) {
		int row = (Integer) value;
		switch ((PopupCommand) command) {
		case VOICE_RENAME_TITLE:
			handleRenameLongPressTrack(row);
			break;
		case VOICE_DELETE_TRACK:
			removeRecordingForRowAtIndexPath(row);
			break;
		case VOICE_DETACH_LINK:
			handleDetachLinkLongPressIndex(row);
			break;
		case VOICE_SEND_TO_APPLICATION:
			handleSendToApplication(row);
			break;
		case VOICE_SAVE_TO_FILE:
			handleSaveToFile(row);
			break;
		default:
			break;
		}
	}

	/**
	 * Rows out of range are ignored, which covers the -1 from `handleDeleteTrackButtonTouchUp`.
	 * The flag is set before showing, and each exit (yes, no, cancel) clears it and resyncs the
	 * selection.
	 */
	void removeRecordingForRowAtIndexPath(final int row) {
		if ((row < 0) || (m_trackList.getCount() <= row)) {
			return;
		}

		AlertDialog.Builder builder = CmUtils.createAlertDialog(getActivity());
		Resources resources = getResources();

		Map<String, Object> track = m_trackList.getItem(row);
		final String ticket = (String) track.get("$ticket");
		final String indexId = (String) track.get("$id");
		if (indexId != null) {
			builder.setMessage(resources.getString(R.string.VOICE_DELETE_LABEL));
		} else {
			builder.setMessage(resources.getString(R.string.VOICE_DELETE_RECORD));
		}
		builder.setPositiveButton(resources.getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				m_showingRemoveTrackAlert = false;
				updateTotalElapsedTimeAndTrackTableSelection(null);

				// An index is removed here together with its row. A recording is removed through
				// `VcUtil.removeRecording`.
				if (indexId != null) {
					removeLabel(row, ticket, indexId);
				} else {
					VcUtil.removeRecording(ticket);
				}
			}
		});
		builder.setNegativeButton(resources.getString(R.string.Msg_NO), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				m_showingRemoveTrackAlert = false;
				updateTotalElapsedTimeAndTrackTableSelection(null);
			}
		});

		final AlertDialog alert = builder.create();
		alert.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				m_showingRemoveTrackAlert = false;
				updateTotalElapsedTimeAndTrackTableSelection(null);
			}
		});

		m_showingRemoveTrackAlert = true;
		alert.show();
	}

	/**
	 * The label's row is dropped from the list at once, and the check, wave view and toolbar are
	 * refreshed for the shifted positions.
	 */
	void removeLabel(int row, String ticket, String indexId) {
		VcUtil.removeIndex(ticket, indexId, true);

		Map<String, Object> track = m_trackList.getItem(row);
		m_trackList.remove(track);

		m_trackList.notifyDataSetChanged();

		m_checkedPosition = -1;
		if (m_listener != null) {
			m_listener.onChangedChecked(false);
		}

		updateWaveView(false);
		updateToolBar();
	}

	void handleEditTrackButtonTouchUp() {
		setEditing(!isEditing());
	}

	/**
	 * No-op when unchanged. Entering or leaving edit mode clears the check, and leaving it resyncs
	 * the selection with playback. The adapter is notified so check boxes appear or disappear.
	 */
	public void setEditing(boolean isEditing) {

		if (isEditing == m_isEditing) {
			return;
		}

		m_isEditing = isEditing;
		m_checkedPosition = -1;
		if (!isEditing) {
			updateTotalElapsedTimeAndTrackTableSelection(null);
		}
		updateToolBar();
		m_trackList.notifyDataSetChanged();

		if (m_listener != null) {
			m_listener.onChangedEditing(m_isEditing);
		}
	}

	public void handleDeleteTrackButtonTouchUp() {
		removeRecordingForRowAtIndexPath(m_checkedPosition);
	}

	/**
	 * Only one row can be checked. Checking a row turns off the previous row's box if it is
	 * visible. An off-screen row is drawn unchecked later from `m_checkedPosition`. Unchecking a
	 * row other than the checked one changes nothing.
	 */
	public void handleCheckButtonCheckedChanged(int row, boolean isChecked) {
	
		if (isChecked == true) {
			Integer oldRow = m_checkedPosition;
			m_checkedPosition = row;
	
			if (oldRow >= 0) {
				View oldItem = getListViewItem(oldRow);
				if (oldItem != null) {
					ToggleButton oldCheck = (ToggleButton) oldItem.findViewById(R.id.vc_playlist_item_check);
					oldCheck.setChecked(false);
				}
			}
		} else if (row == m_checkedPosition) {
			m_checkedPosition = -1;
		}
	
		if (m_listener != null) {
			boolean checked = (m_checkedPosition >= 0) ? true : false;
			m_listener.onChangedChecked(checked);
		}
	}

	void handlePlayRangeButtonTouchUp(int row) {
		playLabelFromRow(row);
		Map<String, Object> track = m_trackList.getItem(row);
		tagJump(track);
	}

	void handleRenameLongPressTrack(final int row) {
		Map<String, Object> track = m_trackList.getItem(row);
		String title = (String) track.get("$title");
		if (title == null) {
			title = (String) track.get("$title");
		}

		// The dialog starts with the row's current title. The flag freezes selection until the
		// dialog closes.
		final VcRenameTitleDialog dlg = new VcRenameTitleDialog();
		dlg.init(title);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String resultValue, Bundle data, boolean done) {
				m_showingRenameTrackDialog = false;
				if (done) {
					renameTitle(row, dlg.getTitle());
				}
				updateTotalElapsedTimeAndTrackTableSelection(null);
			}
		});

		m_showingRenameTrackDialog = true;
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		dlg.show(activity.getSupportFragmentManager(), "VcRenameTitle");
	}

	/**
	 * The command and the local row change together, so the list shows the new title without a
	 * rebuild. Index titles and recording titles use different commands and keys.
	 */
	private void renameTitle(int row, String title) {
		Map<String, Object> track = m_trackList.getItem(row);
		String ticket = (String) track.get("$ticket");
		String indexId = (String) track.get("$id");

		CmContext context = new CmContext();
		context.setExtData("ticket", ticket);
		if (indexId != null) {
			// インデックスのタイトルを変更
			context.setExtData("indexId", indexId);
			context.setExtData("indexTitle", title);
			execCommand(NtCommand.CMD_VC_RENAME_INDEX_TITLE, context);
			track.put("$title", title);
		} else {
			// 録音のタイトルを変更
			context.setExtData("recirdingTitle", title);
			execCommand(NtCommand.CMD_VC_RENAME_RECORDING_TITLE, context);
			track.put("$title", title);
		}

		reloadTrackTableRow(row);
		selectTrackTable(row);
		updateTotalElapsedTimeAndTrackTableSelection(null);
		updateRecordNameLabel();
	}

	/**
	 * Finds the voice tag whose `"indexId"` names this index, detaches it, and drops the linked
	 * marker so the row shows the plain label icon.
	 */
	private void handleDetachLinkLongPressIndex(final int row) {
		Map<String, Object> track = m_trackList.getItem(row);
		String ticket = (String) track.get("$ticket");
		String indexId = (String) track.get("$id");

		CtDocTagManager tagManager = NtEditorWindowController.getInstance().getDocTagManager();
		List<CtTagInstance> instances = VcUtil.getTagInstances(ticket, VcUtil.getVoiceTagInstances(tagManager));
		for (CtTagInstance instance : instances) {
			if (indexId.equals(instance.getProperty("indexId").getStringValue())) {
				VcUtil.detachVoiceTag(instance, NtEditorWindowController.getInstance().getMainSheet(), null);
				track.remove(VC_TRACKPROP_VOICE_TAG);
				reloadTrackTableRow(row);
				break;
			}
		}
	}

	/**
	 * Exports the row's recording through the send-to-application command.
	 */
	private void handleSendToApplication(final int row) {
		Map<String, Object> track = m_trackList.getItem(row);
		String ticket = (String) track.get("$ticket");
		VcUtil.exportRecordingFile(NtCommand.CMD_VC_SEND_TO_APPLICATION, ticket);
	}

	private void handleSaveToFile(final int row) {
		Map<String, Object> track = m_trackList.getItem(row);
		String ticket = (String) track.get("$ticket");
		VcUtil.exportRecordingFile(NtCommand.CMD_VC_SAVE_TO_FILE, ticket);
	}

	/**
	 * Searches from the bottom and plays the first row with that index id. Nothing happens if no
	 * row matches.
	 */
	public void playLabel(final String indexID) {
		post(new Runnable() {

			@Override
			public void run() {
				int rowCount = m_trackList.getCount();
				for (int i = rowCount - 1; i >= 0; i--) {
					Map<String, Object> track = m_trackList.getItem(i);
					String indexId = (String) track.get("$id");
					if (indexID.equals(indexId)) {
						playLabelFromRow(i);
						break;
					}
				}
			}
		});
	}

	/**
	 * Only index rows play. A range is armed only when start is less than end: start 12 and end 20
	 * play from 12 and pause at local 20. A zero-length index just plays from its start.
	 */
	void playLabelFromRow(int row) {
		Map<String, Object> track = m_trackList.getItem(row);
		String ticket = (String) track.get("$ticket");
		String indexId = (String) track.get("$id");
		if (indexId == null) { // インデックス以外は対象外
			return;
		}

		stopUpdateTimer();
		resetAutoStopRange();

		Number startTime = (Number) track.get("$startTime");
		Number endTime = (Number) track.get("$endTime");
		double time = startTime.doubleValue();
		if (time < endTime.doubleValue()) {
			m_playingRangeIndexId = indexId;
			m_endTime = (Number) track.get("$endTime");
			updateRangeButtonImage(row, true);
		}

		m_waveViewCore.autoScrollCurrentToCenter = true;

		// trackTableの選択を変更
		if(row != m_trackTable.getCheckedItemPosition()) {
			selectTrackTable(row);
		}

		updateWaveView(false);
		VcUtil.playTicket(ticket, time, time);
	}

	void tagJump(final Map<String, Object> track) {
		// Runs in the background. With a presenter present and the tested user-mode bit clear,
		// nothing happens. An index linked to a voice tag jumps to the tagged object; anything
		// else jumps to the row's page.
		final Runnable _task = new Runnable() {

			@Override
			public void run() {
				NsCollaboManager collaboMan = NsCollaboManager.getInstance();
				if (null != collaboMan) {
					// プレゼンター在席中は、所定のユーザーモード以外ではジャンプしない
					if (collaboMan.existPresenter() &&
							(0 == (collaboMan.collaboUserMode() & 4)))
						return;
				}

				CtTagInstance instance = null;
				String _indexId = (String) track.get("$id");
				if (_indexId != null) {
					CtDocTagManager tagManager = NtEditorWindowController.getInstance().getDocTagManager();
					List<CtTagInstance> instances = VcUtil.getTagInstances((String) track.get("$ticket"), VcUtil.getVoiceTagInstances(tagManager));
					for (CtTagInstance i : instances) {
						if (_indexId.equals(i.getProperty("indexId").getStringValue())) {
							instance = i;
							break;
						}
					}
				}

				if (instance != null) {
					NtTagJump tJ = new NtTagJump(instance.getObjectReference(), NtEditorWindowController.getInstance());
					tJ.performTagJump();
				} else {
					performJump(track);
				}
			}
		};
		CmTaskManager.getInstance().ensureRunOnBackground(_task, null, null);
	}

	/**
	 * Returns false only when the row has no page id. A page that no longer exists, or is already
	 * open, still returns true without jumping. The jump keeps the current page's zoom and scroll
	 * offset.
	 */
	boolean performJump(Map<String, Object> track) {
		String pageId = (String) track.get("$pageId");
		if (null == pageId) {
			return false;
		}

		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		NtNoteController mainSheet = controller.getMainSheet();
		int position = mainSheet.pageIndexFromPageId(pageId);
		if (0 > position) {
			// 対象PageIdのページが存在しない（既に削除されている場合等）
			return true;
		}
		NtPageController pageController = mainSheet.getCurrentPage();
		if (pageController.getPageId().equals(pageId)) {
			// 既に開いているページの場合は何もしない
			return true;
		}

		String documentId = controller.getDocumentID();
		float zoom = pageController.getZoom();
		PointF scrollPoint = pageController.getViewportOffset();

		NtJumpLocation jump = new NtJumpLocation(documentId, pageId, NtLinkJump.Type.Generic, zoom, scrollPoint.x, scrollPoint.y, 0, 0);

		// ジャンプ実行
		jump.performJump(mainSheet, controller.getCommandManager());
		return true;
	}

}
