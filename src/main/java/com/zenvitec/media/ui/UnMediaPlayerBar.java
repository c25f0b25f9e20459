package com.zenvitec.media.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;

import java.lang.ref.WeakReference;

/**
 * Bar shown by a sound unit while it plays: play/pause button, seek bar, the time played and the
 * length, and a button to record the unit again.
 */
public class UnMediaPlayerBar extends LinearLayout {

//	メンバ変数
	WeakReference<IUnMediaPlayerBarListener> _listener = null;
	ImageView _playButton;
	ImageView _reRecordButton;
	SeekBar _seekBar;
	TextView _timeLabel;
	boolean _tracking = false;

	/** The seek bar counts in milliseconds. */
	static final double SEEKBAR_SCALE = 1000.0;

	public UnMediaPlayerBar(Context context) {
		super(context);
	}

	public UnMediaPlayerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

//  メソッド
	public void setListener( IUnMediaPlayerBarListener listener ){
		// Held weakly so the bar does not keep its listener alive; null clears it.
		if (listener != null){
			_listener = new WeakReference<IUnMediaPlayerBarListener>(listener);
		}else{
			_listener = null;
		}
	}

	private IUnMediaPlayerBarListener getListener() {
		return (_listener != null) ? _listener.get() : null;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		_playButton = (ImageView)findViewById(R.id.player_play_button);
		_reRecordButton = (ImageView)findViewById(R.id.player_rerecord_button);
		_seekBar = (SeekBar)findViewById(R.id.player_seek_bar);
		_timeLabel = (TextView)findViewById(R.id.player_time_label);
		_timeLabel.setTextColor( Color.argb(255, 69, 75, 84));

		_playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListener() != null) {
					getListener().tappedPlayButton();
				}
			}
		});
		_reRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListener() != null) {
					getListener().tappedReRecordButton();
				}
			}
		});
		_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && getListener() != null) {
					getListener().seekBarValueChanging(progress / SEEKBAR_SCALE);
				}
				setCurrentTimeLabel();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				_tracking = true;
				if (getListener() != null) {
					getListener().seekBarValueChangingStart();
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				_tracking = false;
				if (getListener() != null) {
					getListener().seekBarValueChanging(seekBar.getProgress() / SEEKBAR_SCALE);
					getListener().seekBarValueChangingEnd();
				}
			}
		});
		syncPlayButton(false);
	}

	public SizeF getBarSize()
	{
		return new SizeF(getWidth(), getHeight());
	}

	/**
	 * Places the bar below the given rectangle, flips it above when it would overflow the parent's
	 * bottom, and centres it when it still does not fit (the same rule as the recorder bar).
	 */
	public void updateFrame(RectF location)
	{
		SizeF barSize = getBarSize();

		float barX = location.left;
		float barY = location.bottom;

		RelativeLayout parent = (RelativeLayout)this.getParent();
		RectF parentFrame = new RectF(parent.getX(), parent.getY(), parent.getX() + parent.getWidth(),
				parent.getY() + parent.getHeight());

		if (barX < 0) {
			barX = 0;
		}
		if (parentFrame.right < (barX + barSize.width)) {
			barX = parentFrame.right - barSize.width;
		}
		if (parentFrame.bottom < (barY + barSize.height)) {
			barY = location.top - barSize.height;
		}
		if (barY < 0 || barX < 0) {
			barX = (parentFrame.width() - barSize.width) / 2;
			barY = (parentFrame.height() - barSize.height) / 2;
		}
		setTranslationX(barX);
		setTranslationY(barY);
	}

	public void setRerecordButtonVisible(boolean visible) {
		_reRecordButton.setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * Sets the seek bar's range to the listener's duration.
	 */
	public void setSeekBarTime() {
		double duration = (getListener() != null) ? getListener().getDuration() : 0.0;
		_seekBar.setMax((int)(duration * SEEKBAR_SCALE));
	}

	/**
	 * Shows the seek bar's position and the length, e.g. "0:12 / 1:05".
	 */
	public void setCurrentTimeLabel() {
		double duration = (getListener() != null) ? getListener().getDuration() : 0.0;
		_timeLabel.setText(timeToString(_seekBar.getProgress() / SEEKBAR_SCALE) + " / " + timeToString(duration));
	}

	/**
	 * Moves the seek bar to the playing time unless the user is dragging it. Safe from any
	 * thread.
	 */
	public void syncSeekBar(final double currentTime) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (!_tracking) {
					_seekBar.setProgress((int)(currentTime * SEEKBAR_SCALE));
				}
			}
		});
	}

	/**
	 * Shows the pause image while playing and the play image otherwise.
	 */
	public void syncPlayButton(final boolean playing) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				_playButton.setSelected(playing);
				_playButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
			}
		});
	}

	/**
	 * Truncates to whole seconds: 125.9 gives "2:05".
	 */
	String timeToString(double _time) {
		int time = (int)_time;
		int minute = time / 60;
		int second = time % 60;
		return String.format("%d:%02d", minute, second);
	}

	public interface IUnMediaPlayerBarListener {
		public void seekBarValueChangingStart();
		public void seekBarValueChanging(double time);
		public void seekBarValueChangingEnd();
		public void tappedPlayButton();
		public void tappedReRecordButton();
		public double getDuration();
		public String getUnitId();
	}
}
