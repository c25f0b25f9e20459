/*
 * An ImageView that fetches an image from a URL on a background executor, downsamples it to fit a
 * maximum size, and shows it when done. Only the task stored in m_task may publish its open stream
 * or deliver its result. abort closes the published stream on a background thread and is also
 * triggered when the window stops being visible. m_task and m_iStream are read and written by both
 * the UI thread and the task thread, so they are guarded by the view's own monitor. The view stays
 * invisible from the start of a load until the current task finishes, whether it succeeds or
 * fails.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.Size;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/******************************************************************************
 Class UiAsyncImageView
 概要 : 非同期読込のイメージビューを実現します。
 ******************************************************************************/
public class UiAsyncImageView extends ImageView {

	/** 入力 stream */
	InputStream	m_iStream;

	/** イメージの最大サイズ */
	Size		m_maxSize;

	/** 現在の読込タスク */
	LoadImageTask	m_task;

	// 非同期読込コンストラクタ
	public UiAsyncImageView(Context context) {
		super(context);
	}

	/************************************************************************************
	 * protectend 説明 : Window に対する View の可視性が変化した場合に呼び出されます。非表示になる場合は abort()
	 * を呼び出し読込を中断します。 注意 : 内部メソッド
	 ************************************************************************************/
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (visibility != View.VISIBLE) {
			// not visible

			abort();
		}
	}

	/************************************************************************************
	 * public 説明 : 非同期読込を中断します。
	 ************************************************************************************/
	public void abort() {
		// The close is handed to a background runner so the caller's thread never waits on a
		// network stream. The field is cleared either way. m_task is not changed, so the running
		// task still counts as current when it finishes.
		synchronized (this) {
			if (m_iStream != null) {
				final InputStream tmpStream = m_iStream;
				CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {

					@Override
					public void run() {
						try {
							tmpStream.close();
						} catch (Throwable t) {
						}
					}
				});
			}
			m_iStream = null;
		}
	}

	/************************************************************************************
	 * public 説明 : URL にあるイメージを読み込み指定されたサイズにスケーリングして表示します。
	 * イメージの読込は AsyncTask#THREAD_POOL_EXECUTOR を使用して行われます。
	 * 注意 : 読込を中止する場合 abort() を呼び出してください。
	 * 
	 * @param url
	 *            読み込むイメージのURL
	 * @param maxSize
	 *            読み込むイメージの最大サイズ
	 ************************************************************************************/
	public void loadImageURL(final String url, final Size maxSize) {
		loadImageURL(url, maxSize, AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/************************************************************************************
	 * public 説明 : URL にあるイメージを読み込み指定されたサイズにスケーリングして表示します。
	 * 実行が拒否された場合は 500 ミリ秒後に一度だけ再試行します。
	 * 注意 : 読込を中止する場合 abort() を呼び出してください。
	 * 
	 * @param url
	 *            読み込むイメージのURL
	 * @param maxSize
	 *            読み込むイメージの最大サイズ
	 * @param executor
	 *            読み込むスレッド。通常は AsyncTask#THREAD_POOL_EXECUTOR を使用してください。
	 ************************************************************************************/
	public void loadImageURL(final String url, final Size maxSize, final Executor executor) {
		//
		// 一度削除させる
		//
		abort();

		//
		// 読込がないときは null を設定する
		//
		if (url == null || url.length() == 0 || executor == null) {
			synchronized (this) {
				m_task = null;
			}
			setImageBitmap(null);
			return;
		}

		//
		// 読込中は不可視にする
		//
		setVisibility(View.INVISIBLE);

		//
		// 最大サイズを保持する
		//
		m_maxSize = maxSize;

		//
		// 読込を開始する
		//
		try {
			// If the executor rejects the task, one retry is posted after 500ms on CmTaskManager's
			// handler. A second rejection or an IllegalStateException is ignored.
			startLoadTask(executor, url);
		} catch (RejectedExecutionException ex) {

			//
			// 再度挑戦する
			//
			CmTaskManager.getInstance().getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						startLoadTask(executor, url);
					} catch (RejectedExecutionException ex) {

					} catch (IllegalStateException e) {

					}
				}
			}, 500);
		}
	}

	/** Starts a task that becomes the current one; the result of any earlier task is then dropped. */
	private void startLoadTask(Executor executor, String url) {
		LoadImageTask task = new LoadImageTask();
		synchronized (this) {
			// m_task is assigned before execution starts, so the task's first setStream call
			// already sees itself as current.
			m_task = task;
		}
		task.executeOnExecutor(executor, url);
	}

	/****************************************************************************/
	// AsyncTask
	/****************************************************************************/

	/****************************************************************************
	 Class LoadImageTask 概要 : 非同期で読み込むためのタスクです。
	 内部で使用されます。
	 注意 : Bitmap を返します。
	 ****************************************************************************/
	private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * A task that has been superseded never publishes its stream, so abort can only close the
		 * stream of the current load.
		 */
		private void setStream(InputStream stream) {
			synchronized (UiAsyncImageView.this) {
				if (m_task == this) {
					m_iStream = stream;
				}
			}
		}

		/**
		 * The field is cleared only if it still holds this stream, so a newer load's stream is
		 * never removed. The close itself happens outside the lock.
		 */
		private void closeStream(InputStream stream) {
			synchronized (UiAsyncImageView.this) {
				if (m_iStream == stream) {
					m_iStream = null;
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable t) {
				}
			}
		}

		/************************************************************************************
		 * protected 説明 : イメージを読み込むバックグラウンドタスクです。 引数 : aUrlStrings 読み込むイメージの URL 戻値 : 読み込んだビットマップ
		 * 注意 : 内部メソッド
		 ************************************************************************************/
		@Override
		protected Bitmap doInBackground(String... aUrlStrings) {

			Bitmap bitmap = null;
			InputStream stream = null;

			try {

				//
				// URL を確保しインプットストリームを設定する
				//
				URL url = new URL(aUrlStrings[0]);
				stream = url.openStream();
				setStream(stream);

				//
				// イメージのサイズを取得する
				//
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				// The first pass reads only the dimensions and consumes the stream, which is why
				// the stream is closed and the URL opened again for the real decode.
				BitmapFactory.decodeStream(stream, null, opts);
				stream.close();

				//
				// 画像の縦横サイズを求める
				//
				int iw = opts.outWidth;
				int ih = opts.outHeight;

				//
				// ビットマップを申請する
				//
				opts.inJustDecodeBounds = false;

				//
				// サイズからスケールを算出する
				//
				int xScale = (iw + m_maxSize.width - 1) / m_maxSize.width;
				// These lines use ceiling division. For example, a 1000x600 image with a 300x300
				// maximum gives xScale (1000+299)/300 = 4 and yScale 2, so inSampleSize is 4. A
				// zero or null maximum size throws, the exception is caught, and the method
				// returns null.
				int yScale = (ih + m_maxSize.height - 1) / m_maxSize.height;

				//
				// 入力ストリームを再度開く
				//
				stream = url.openStream();
				setStream(stream);

				//
				// スケールに合わせサンプルサイズを使用して読み込む
				//
				opts.inSampleSize = Math.max(xScale, yScale);

				//
				// 読み込む
				//
				bitmap = BitmapFactory.decodeStream(stream, null, opts);

			} catch (Exception e) {

			} finally {
				// The stream opened last is closed here on every path, including after exceptions.
				closeStream(stream);
			}
			return bitmap;
		}

		/************************************************************************************
		 * protected 説明 : バックグラウンドタスク終了時に呼ばれます。 内部メソッド
		 ************************************************************************************/
		@Override
		protected void onPostExecute(Bitmap tmpBitmap) {

			// A result that arrives after a newer load has started, or after the empty-URL case,
			// is dropped without touching the view.
			if (m_task != this) {
				return;
			}

			// Bitmapの読み込みが成功した場合
			if (tmpBitmap != null) {
				setImageBitmap(tmpBitmap);
			// Bitmapの読み込みに失敗した場合								
			} else {
				// On failure the image is left as it is, and only a 10px padding is applied before
				// the view is shown again.
				setPadding(10, 10, 10, 10);
			}

			m_maxSize = null;
			setVisibility(View.VISIBLE);
		}
	}
}
