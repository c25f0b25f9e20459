package com.zenvitec.media.voice.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wave of the current recording around the playing position, with its index marks. Times run
 * left to right at a fixed scale; the view is centred on the playing position while
 * autoScrollCurrentToCenter is set. Dragging the wave seeks; dragging an index mark's handle moves
 * the mark when editing is allowed.
 */
public class VcWaveView extends View
{
	public interface WaveScrollViewListener {
		/** The user started dragging the wave. */
		void dragStart();
		/** The user let go of the wave at currentTime (seconds in the recording). */
		void waveScrollView(VcWaveView scrollView, double currentTime);
		/** The user moved an index mark to [start, end] (seconds). */
		void waveScrollView(String indexID, double start, double end);
	}

	/** Wave levels per second of sound. */
	static final int LEVELS_PER_SECOND = 10;
	/** Width of one second on screen, in dp. */
	static final float SECOND_WIDTH_DP = 40;

	public boolean autoScrollCurrentToCenter = true;

	WaveScrollViewListener mListener;
	String mTicket;
	String mHighlightIndexId;
	boolean mCanEdit;
	double mDuration;
	double mCurrentTime;
	double mCenterTime;
	float mPixelsPerSecond;
	float[] mLevels;
	final List<VcIndexView> mIndexViews = new ArrayList<VcIndexView>();
	Thread mLoader;

	// ドラッグ状態
	VcIndexView mDraggingIndex;
	boolean mDraggingWave;
	float mDragStartX;
	double mDragStartCenter;

	Paint mWavePaint;
	Paint mScalePaint;
	Paint mCurrentPaint;
	Paint mTextPaint;

	public VcWaveView(Context context) {
		super(context);
		init(context);
	}

	public VcWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VcWaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context context) {
		mPixelsPerSecond = SECOND_WIDTH_DP * context.getResources().getDisplayMetrics().density;

		mWavePaint = new Paint();
		mWavePaint.setAntiAlias(true);
		mWavePaint.setColor(Color.argb(255, 69, 75, 84));
		mWavePaint.setStyle(Paint.Style.FILL);

		mScalePaint = new Paint();
		mScalePaint.setColor(Color.argb(255, 170, 170, 170));
		mScalePaint.setStrokeWidth(1);

		mCurrentPaint = new Paint();
		mCurrentPaint.setColor(Color.argb(255, 255, 59, 48));
		mCurrentPaint.setStrokeWidth(2);

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.argb(255, 120, 120, 120));
		mTextPaint.setTextSize(18);
	}

	public void setWaveListener(WaveScrollViewListener listener) {
		mListener = listener;
	}

	VcRecordingsManager recordingsManager() {
		NtDocument doc = NtEditorWindowController.getInstance().getDocument();
		return (doc != null) ? doc.getRecordingsManager() : null;
	}

	/**
	 * Shows ticket's recording: its length, index marks and wave. indexId is the mark whose range
	 * is being played (drawn highlighted), or null. The data are read again when the ticket
	 * changes or doForce is set.
	 */
	public void update(String ticket, String indexId, boolean canEdit, boolean doForce) {
		boolean changed = doForce || (ticket == null ? mTicket != null : !ticket.equals(mTicket));
		mTicket = ticket;
		mHighlightIndexId = indexId;
		mCanEdit = canEdit;
		VcRecordingsManager manager = recordingsManager();
		if (ticket == null || manager == null) {
			mDuration = 0;
			mIndexViews.clear();
			mLevels = null;
			postInvalidate();
			return;
		}
		mDuration = manager.getDuration(ticket);
		reloadIndexes(manager);
		if (changed) {
			loadLevels(manager, ticket);
		}
		postInvalidate();
	}

	void reloadIndexes(VcRecordingsManager manager) {
		mIndexViews.clear();
		Map<String, Object> indexes = manager.getIndexes(mTicket);
		if (indexes == null) {
			return;
		}
		for (Map.Entry<String, Object> e : indexes.entrySet()) {
			if (!(e.getValue() instanceof Map)) {
				continue;
			}
			Map<?, ?> index = (Map<?, ?>)e.getValue();
			double start = CmUtils.toDouble(index.get("$startTime"));
			double end = CmUtils.toDouble(index.get("$endTime"));
			// An index still being recorded has no end yet; it is shown as a point.
			if (end < start) {
				end = start;
			}
			mIndexViews.add(new VcIndexView(e.getKey(), start, end, mCanEdit));
		}
	}

	/**
	 * Called once the recording's cache file has been downloaded: its wave can be read now.
	 */
	public void didDownloadCacheFileToPlay(boolean canEdit) {
		update(mTicket, mHighlightIndexId, canEdit, true);
	}

	public void updateEditable(boolean canEdit) {
		mCanEdit = canEdit;
		for (VcIndexView v : mIndexViews) {
			v.setCanEdit(canEdit);
		}
		postInvalidate();
	}

	/**
	 * Playing position in the recording, in seconds.
	 */
	public void updateCurrentTime(double time) {
		mCurrentTime = time;
		if (autoScrollCurrentToCenter && !mDraggingWave) {
			mCenterTime = time;
		}
		postInvalidate();
	}

	public int getLocationFromTime(double time) {
		return (int)Math.round(getWidth() / 2.0 + (time - mCenterTime) * mPixelsPerSecond);
	}

	public double getTimeFromLocation(int x) {
		return mCenterTime + (x - getWidth() / 2.0) / mPixelsPerSecond;
	}

	//--------------------------------
	// 波形の読み込み
	//--------------------------------
	void loadLevels(VcRecordingsManager manager, final String ticket) {
		mLevels = null;
		String name = manager.getCacheFilename(ticket);
		if (name == null) {
			return;
		}
		final File file = new File(VcUtil.getCacheDir(), name);
		if (!file.exists()) {
			return;
		}
		mLoader = new Thread(new Runnable() {
			@Override
			public void run() {
				float[] levels = readLevels(file);
				if (levels != null && ticket.equals(mTicket)) {
					mLevels = levels;
					postInvalidate();
				}
			}
		}, "VcWaveView.loader");
		mLoader.start();
	}

	/**
	 * Decodes the sound file and returns its loudness (0 to 1, peak of each tenth of a second),
	 * or null when it cannot be decoded.
	 */
	static float[] readLevels(File file) {
		MediaExtractor extractor = new MediaExtractor();
		MediaCodec codec = null;
		try {
			extractor.setDataSource(file.getAbsolutePath());
			int track = -1;
			MediaFormat format = null;
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat f = extractor.getTrackFormat(i);
				String mime = f.getString(MediaFormat.KEY_MIME);
				if (mime != null && mime.startsWith("audio/")) {
					track = i;
					format = f;
					break;
				}
			}
			if (track < 0) {
				return null;
			}
			extractor.selectTrack(track);
			int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			int samplesPerLevel = Math.max(1, sampleRate * channels / LEVELS_PER_SECOND);
			codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			codec.configure(format, null, null, 0);
			codec.start();

			List<Float> levels = new ArrayList<Float>();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean inputDone = false;
			int peak = 0;
			int count = 0;
			while (true) {
				if (!inputDone) {
					int in = codec.dequeueInputBuffer(10000);
					if (in >= 0) {
						ByteBuffer buffer = codec.getInputBuffer(in);
						int size = extractor.readSampleData(buffer, 0);
						if (size < 0) {
							codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
							extractor.advance();
						}
					}
				}
				int out = codec.dequeueOutputBuffer(info, 10000);
				if (out >= 0) {
					ByteBuffer buffer = codec.getOutputBuffer(out);
					if (buffer != null && info.size > 0) {
						buffer.position(info.offset);
						buffer.limit(info.offset + info.size);
						ShortBuffer pcm = buffer.order(ByteOrder.nativeOrder()).asShortBuffer();
						while (pcm.hasRemaining()) {
							int v = Math.abs((int)pcm.get());
							if (v > peak) {
								peak = v;
							}
							if (++count >= samplesPerLevel) {
								levels.add(peak / 32768f);
								peak = 0;
								count = 0;
							}
						}
					}
					codec.releaseOutputBuffer(out, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						break;
					}
				}
			}
			if (count > 0) {
				levels.add(peak / 32768f);
			}
			float[] result = new float[levels.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = levels.get(i);
			}
			return result;
		} catch (Throwable e) {
			CmLog.debug("VcWaveView: no wave for " + file.getName() + ": " + e);
			return null;
		} finally {
			if (codec != null) {
				try { codec.stop(); } catch (Throwable e) { }
				try { codec.release(); } catch (Throwable e) { }
			}
			extractor.release();
		}
	}

	//--------------------------------
	// 描画
	//--------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		float mid = h / 2f;

		// 時間の目盛り: 1秒ごとに短く、10秒ごとに長く、時刻付き
		int first = (int)Math.max(0, Math.floor(getTimeFromLocation(0)));
		int last = (int)Math.min(Math.ceil(mDuration), Math.ceil(getTimeFromLocation(w)));
		for (int s = first; s <= last; s++) {
			int x = getLocationFromTime(s);
			boolean major = (s % 10) == 0;
			canvas.drawLine(x, h - (major ? 16 : 6), x, h, mScalePaint);
			if (major) {
				canvas.drawText(String.format("%d:%02d", s / 60, s % 60), x + 3, h - 4, mTextPaint);
			}
		}

		// 波形 (読めないときは中央の線だけ)
		int start = getLocationFromTime(0);
		int end = getLocationFromTime(mDuration);
		canvas.drawLine(Math.max(0, start), mid, Math.min(w, end), mid, mScalePaint);
		float[] levels = mLevels;
		if (levels != null) {
			float barWidth = mPixelsPerSecond / LEVELS_PER_SECOND;
			for (int i = 0; i < levels.length; i++) {
				float x = getLocationFromTime((double)i / LEVELS_PER_SECOND);
				if (x + barWidth < 0 || x > w) {
					continue;
				}
				float amp = levels[i] * (mid - 4);
				canvas.drawRect(x, mid - amp, x + Math.max(1, barWidth - 1), mid + amp, mWavePaint);
			}
		}

		// インデックス
		for (VcIndexView v : mIndexViews) {
			v.draw(this, canvas, w, h);
		}

		// 再生位置
		int cur = getLocationFromTime(mCurrentTime);
		canvas.drawLine(cur, 0, cur, h, mCurrentPaint);
	}

	//--------------------------------
	// タッチ操作
	//--------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTicket == null) {
			return false;
		}
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDraggingIndex = null;
			for (VcIndexView v : mIndexViews) {
				if (v.TouchStart(this, x, event.getY()) >= 0) {
					mDraggingIndex = v;
					break;
				}
			}
			if (mDraggingIndex == null) {
				mDraggingWave = true;
				mDragStartX = x;
				mDragStartCenter = mCenterTime;
				autoScrollCurrentToCenter = false;
				if (mListener != null) {
					mListener.dragStart();
				}
			}
			showBalloon(x);
			return true;

		case MotionEvent.ACTION_MOVE:
			if (mDraggingIndex != null) {
				mDraggingIndex.TouchMove(this, x, mDuration);
			} else if (mDraggingWave) {
				double center = mDragStartCenter - (x - mDragStartX) / mPixelsPerSecond;
				mCenterTime = Math.max(0, Math.min(mDuration, center));
				invalidate();
			}
			showBalloon(x);
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			hideBalloon();
			if (mDraggingIndex != null) {
				VcIndexView v = mDraggingIndex;
				mDraggingIndex = null;
				v.TouchEnd(this);
				if (mListener != null) {
					mListener.waveScrollView(v.getIndexId(), v.getStartTime(), v.getEndTime());
				}
			} else if (mDraggingWave) {
				mDraggingWave = false;
				if (mListener != null) {
					mListener.waveScrollView(this, mCenterTime);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The time balloon is a sibling overlay (vc_time_balloon) when the layout has one.
	 */
	VcTimeBalloonLayout balloon() {
		if (!(getParent() instanceof ViewGroup)) {
			return null;
		}
		View v = ((ViewGroup)getParent()).findViewById(R.id.vc_time_balloon);
		return (v instanceof VcTimeBalloonLayout) ? (VcTimeBalloonLayout)v : null;
	}

	void showBalloon(float x) {
		VcTimeBalloonLayout balloon = balloon();
		if (balloon == null) {
			return;
		}
		double time;
		if (mDraggingIndex != null) {
			time = mDraggingIndex.mDragIsStart ? mDraggingIndex.getStartTime() : mDraggingIndex.getEndTime();
			x = getLocationFromTime(time);
		} else {
			time = mCenterTime;
			x = getWidth() / 2f;
		}
		balloon.setPos(this, x, Math.max(0, time));
		balloon.setVisibility(VISIBLE);
	}

	void hideBalloon() {
		VcTimeBalloonLayout balloon = balloon();
		if (balloon != null) {
			balloon.setVisibility(INVISIBLE);
		}
	}
}
