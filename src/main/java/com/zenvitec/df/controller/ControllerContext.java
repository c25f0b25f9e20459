/*
 * Carries the shared state handed down while controllers are created, initialized and torn down:
 * the owning document, the current parent controller, factories, model manager, page, media type
 * and a viewport. ControllerFactory and DfController swap the public parent field in and out as
 * they descend the tree, so one context object is reused at every depth. It also acts as a
 * cancellation token: a cancel request succeeds only when it presents the key registered with
 * setCancellable, and the tree walks check isCancelled between steps to stop early.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Viewport;

/**
 * コントローラー生成や各種制御を行うためのコンテキスト。
 *
 */
public class ControllerContext extends CmContext implements CmTaskManager.ICancellable
{
	public ControllerContext()
	{
	}
	
	
	/**
	 * Set by DfDocument when it creates or refreshes a context, so controllers built with this
	 * context can reach the document's managers.
	 */
	public DfDocument 			document = null;			///< 所属ドキュメント。
	/**
	 * Changed temporarily during depth-first creation and initialization, and restored afterwards,
	 * so it always names the controller currently receiving children.
	 */
	public DfController 			parent = null;				///< 親となるコントローラー。
	public ControllerFactory 	factory = null;				///< コントローラーファクトリー。
	public SettingsFactory		settingsFactory = null;		///< サービスなど各種設定機能のファクトリー。
	public IModelManager modelManager = null;		///< モデルマネージャ。
	public DfPageController		page = null;				///< ページコントローラー。
	public MediaType 			mediaType = MediaType.MEDIATYPE_NONE;	///< メディアタイプ
	
	////////////////////////////////////////////////////////////////////////
	private String 	_cancelKey;
	private boolean _cancelled;						///< キャンセルフラグ。
	private boolean _closed;						///< クローズフラグ。
	private boolean _purged;						///< パージフラグ。
	private boolean _restored;						///< リストアフラグ。
	private boolean _isIgnoreLayoutFrames;			///< スプライトのレイアウト時にFrame(常に表示)を無視するかどうか
	private Viewport _viewport;						///< ビューポート。
	
	public boolean isCancelled()
	{
		return _cancelled;
	}
	// ICancellableの実装
	@Override
	public boolean isCancellable(String cancelKey)
	{
		// With no key registered, or a null argument, every request is refused; a match needs
		// equal strings.
		return _cancelKey != null && cancelKey != null && _cancelKey.equals(cancelKey);
	}
	@Override
	public boolean cancel(String cancelKey) {
		if (!this.isCancellable(cancelKey))
			return false;
		
		// Nothing in this class resets the flag, so once cancelled the context stays cancelled,
		// even after updateControllerContext reuses it.
		this._cancelled = true;
		return true;
	}
	public void setCancellable(String cancelKey) {
		_cancelKey = cancelKey;	
	}
	public boolean isClosed()
	{
		return _closed;
	}
	public void setClosed(boolean value)
	{
		_closed = value;
	}
	public boolean isPurged()
	{
		return _purged;
	}
	public void setPurged(boolean value)
	{
		_purged = value;
	}
	public boolean isRestored()
	{
		return _restored;
	}
	public void setRestored(boolean value)
	{
		_restored = value;
	}
	/**
	 * スプライトのレイアウト時にFrame(常に表示)を無視するかどうかのフラグを設定
	 */
	public void setIgnoreLayoutFrames(boolean inIgnore)
	{
		_isIgnoreLayoutFrames = inIgnore;
	}
	/**
	 * スプライトのレイアウト時にFrame(常に表示)を無視するかどうかのフラグを取得
	 */
	public boolean isIgnoreLayoutFrames()
	{
		return _isIgnoreLayoutFrames;
	}
	public void setViewport(Viewport arg) {
		_viewport = arg;
	}
	public Viewport getViewport() {
		return _viewport;
	}
	
	
	public enum MediaType {
		/**
		 * Default value of the mediaType field.
		 */
		MEDIATYPE_NONE,
		MEDIATYPE_PRINT,
		MEDIATYPE_THUMBNAIL,
		MEDIATYPE_DETAILWINDOW,
	}
}
