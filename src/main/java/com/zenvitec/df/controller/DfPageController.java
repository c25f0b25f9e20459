/*
 * Manages one page of a note: it keeps the page's paper size, builds the paper and paper-texture
 * sprites under the work-area sprite, and works out zoom and scroll offset for the viewport. Paper
 * size comes from the model through getPaperSizeFromModel and is cached in _paper, which the
 * sizing, fitting and zoom calculations all read. The zoom and offset setters and the overflow all
 * live in the parent note controller, so this class reads and writes them through
 * getNoteController(). activate() must run before resetWorkarea does any work. Purge and restore
 * detach and rebuild the layer controllers, with purging held off while the page is temporarily
 * restored.
 */
package com.zenvitec.df.controller;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.ThicknessF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.un.form.UnFormBase;

public class DfPageController extends DfController {

/**
 * Keys of the model properties this controller reads and writes; CURRENT_LAYER holds the index of
 * the active layer child.
 */
public class ModelDef {
	public final static String ZOOM = "zoom";
	public final static String PAPER_WIDTH = "paperWidth";
	public final static String PAPER_HEIGHT = "paperHeight";
	public final static String PRINT_WIDTH = "printWidth";
	public final static String PRINT_HEIGHT = "printHeight";
	public final static String AUTO_PAPER = "autoPaper";
	public final static String CURRENT_LAYER = "currentLayer";
}

	// ** 型
	public static enum WaType
	{
		/**
		 * Chosen in activate() or passed by setPaperSize(), then used by resetWorkarea to decide
		 * both the zoom to apply and how the offset is set.
		 */
		UNDEFINED,				// 未定義
		FROM_PAPERSIZE,			// DataElementのPAPER_WIDTH/HEIGHTが変更された
		OFFSET_SAVED,			// 保存されたオフセット位置に合せる
		OFFSET_CENTER,			// 用紙全体が画面にフィットする位置にオフセットする
		OFFSET_HEAD,			// ページ先頭位置にフィットさせる
		OFFSET_PAPER_WIDTH		// 用紙幅にフィットさせる
	};

	public DfNoteController getNoteController()
	{
		return (DfNoteController)_parent;
	}

	// ** ワークエリアステータス
	private enum WaStatus
	{
		/**
		 * Returned by recalcWorkarea: NEEDSCROLL wins over WORKAREAEXPAND when both left/top and
		 * right/bottom overflow were non-zero.
		 */
		STATUS_NOCHANGE,			// 状態変化なし
		STATUS_WORKAREAEXPAND,		// ワークエリアの拡大
		STATUS_NEEDSCROLL				// ワークエリアの移動
	};

	/**
	 * Margins are in dip and turned into px with CmUtils.dipToPx before they enter a zoom
	 * calculation.
	 */
	public final static float MIN_ZOOM_HEIGHT_MARGIN = 1;	// 最小ズーム率設定時の余白Dip
	public final static float FIT_HEIGHT_MARGIN = 1;			// fitToPaperHeightのときに用紙の上下に設ける余白高さ[DIP]
	public final static float FIT_WIDTH_MARGIN = 1;			// fitToPaperWidthのときに用紙の左右に設ける余白幅[DIP]
	/**
	 * Subtracted in px from the shorter screen side in getZoomFitToDevice, so it lowers the
	 * minimum zoom for every page.
	 */
	static final float STATUSBAR_HEIGHT = 144;						// ステータスバー分として差し引く高さ[px]

	/**
	 * Cached paper size; kept in step with the model by updatePaperFromModel and setPaperSize, and
	 * read by every sizing and fit calculation.
	 */
	private SizeF _paper = new SizeF(0, 0);

	protected boolean _temporaryRestored = false;			// 一時的に復帰しているかどうか？
	protected Sprite _paperSprite = null;					// 背景塗り（用紙）を担当する子スプライト
	protected Sprite _paperTextureSprite = null;			// 用紙の模様を担当する孫スプライト
	private boolean _activated = false;
	/**
	 * Read from the model only when the document comes from a template; a non-zero value makes the
	 * first activate() use OFFSET_HEAD and is then reset to 0.
	 */
	protected int _autoPaper = 0;

	public DfPageController(ControllerContext context, IModel model, String type)
	{
		super(context, model, type);
		_purged = false;
		// Loads the paper size and, for a template, the auto-paper flag before the page is used.
		updatePaperFromModel();
		_sprite.name = "page";// デバッグ時のスプライト識別用
	}

	@Override
	protected void init(ControllerContext context)
	{
		super.init(context);

		// *** 背景塗りを担当する用紙スプライトを作成
		_paperSprite = new Sprite();
		_paperSprite.name = "paper";
		// The paper sits inside the work-area sprite shifted by the note's left/top overflow, so
		// overflow space lies to its left and above it.
		_paperSprite.setX(getNoteController().getOverflow().left);
		_paperSprite.setY(getNoteController().getOverflow().top);
		_paperSprite.setWidth(_paper.width);
		_paperSprite.setHeight(_paper.height);
		_paperSprite.setClipping(false);	// ★用紙サイズ外でClippingする子スプライトに対応

		// *** 模様を描画する孫スプライトを作成
		_paperTextureSprite = new Sprite();
		_paperTextureSprite.name = "paperTexture";
		// The texture sprite fills the paper sprite from its own origin.
		_paperTextureSprite.setX(0);
		_paperTextureSprite.setY(0);
		_paperTextureSprite.setWidth(_paper.width);
		_paperTextureSprite.setHeight(_paper.height);
		_paperTextureSprite.setClipping(false);	// ★用紙サイズ外でClippingする子スプライトに対応

		_paperSprite.addChild(_paperTextureSprite);

		_sprite.addChild(_paperSprite);	// 用紙スプライトのみワークエリアスプライトの子に登録。
	}

	@Override
	protected void initAfter(ControllerContext context, int index)
	{
		super.initAfter(context, index);
	}

	@Override
	public void destroyController(ControllerContext context)
	{
		// Each child sprite is unhooked and its graphics cleared before the references are dropped
		// and the base class tears down the rest.
		if (_sprite != null && _paperSprite != null)
		{
			_sprite.removeChild(_paperSprite);
			_paperSprite.getGraphics().clear();
		}
		if (_paperSprite != null && _paperTextureSprite != null)
		{
			_paperSprite.removeChild(_paperTextureSprite);
			_paperTextureSprite.getGraphics().clear();
		}
		_paperTextureSprite = null;
		_paperSprite = null;

		super.destroyController(context);
	}



	/** ページがアクティブになったことをコントローラツリーに通知する */
	public void notifyPageActivated()
	{
		// The handler receives every controller reached by accessControllerTree and passes this
		// page to it.
		final DfPageController pageController = this;

		accessControllerTree(new IControllerAccessHandler()
		{
			public void Access(DfController ctr)
			{
				ctr.pageActivated(pageController);
			}
		});
	}

	/** ページがアクティブでなくなる直前に通知されるイベント */
	public void notifyPageDeactivating()
	{
		final DfPageController pageController = this;

		accessControllerTree(new IControllerAccessHandler()
		{
			public void Access(DfController ctr)
			{
				ctr.pageDeactivating(pageController);
			}
		});
	}

	/** ノートのアクティブな（表示されている）ページが変更された */
	public void activate()
	{
	    // The chosen layout type decides both the zoom and the offset that resetWorkarea applies.
	    WaType waType = WaType.UNDEFINED;

	    // *** 適切なワークエリア配置方法を算出
	    // テンプレートオープンで、auto-paperの場合はページ先頭から表示
	    if (getDocument().isFromTemplate())
	    {
		// Auto-paper is reset here so only the first activation after a template open starts from
		// the page head.
		if (_autoPaper != 0)
		{
		    waType = WaType.OFFSET_HEAD;
		    _autoPaper = 0;
		}
		else
		    waType = WaType.OFFSET_PAPER_WIDTH;
	    }
	    else
	    {
		// The note can impose a layout; when it has none, a saved ZOOM property means the last
		// view is restored, otherwise the whole paper is centred.
		waType = getNoteController().queryWorkareaLayoutOnActivation();
		if (waType == WaType.UNDEFINED)
		{
		    // ZOOM値がモデルに存在する
		    if (_parent._model.getPropertyAsObject(ModelDef.ZOOM) != null)
			waType = WaType.OFFSET_SAVED;
		    else
			waType = WaType.OFFSET_CENTER;
		}
	    }

	    // Must be set before resetWorkarea, which returns at once while the page is not activated.
	    _activated = true;
	    resetWorkarea(waType);

	    _parent.getViewport().show();

	    notifyPageActivated();
	}

	/** ページがアクティブかどうか */
	public boolean isActivated()
	{
	    return _activated;
	}

	/**
	 * ワークエリアの再構築
	 * ズーム率を再計算し、スプライトのサイズとオフセットを再設定する
	 */
	void resetWorkarea(
			WaType waType)
	{
		// Inactive pages skip the rebuild; setPaperSize depends on this when the page is not
		// current.
		if (!_activated)
			return;

		// *** 再算出後のワークエリア状態
		WaStatus status = recalcWorkarea();

		// *** 当該ワークエリアに最適なズームを算出
		float zoom = 1.0f;

		// Only these two types start from the current zoom; all others start at 1.0 and are
		// replaced by a fit zoom below, except UNDEFINED, which keeps 1.0.
		if (waType == WaType.FROM_PAPERSIZE		// 用紙サイズが変更された
		 || waType == WaType.OFFSET_SAVED)			// 保存されたオフセットに合わせる場合は現在のズーム倍率で再計算
		{
			zoom = getZoom();
		}

		// *** スプライトのサイズを用紙サイズに合わせて更新
		updateSpriteSize();

		// *** 配置方法に応じたズーム率
		if (waType == WaType.OFFSET_CENTER)
			zoom = getZoomFitToPaper();
		else if (waType == WaType.OFFSET_HEAD)
		{
		    // On tablet-sized screens the head view fits the paper width with margins; on others
		    // it uses twice the no-margin width fit, so only part of the page width shows.
		    if (CmUtils.isTabletSize(UiCurrentActivityManager.getInstance().getCurrentActivity()))
		    zoom = getZoomFitToPaperWidth();
		    else
		    zoom = (getZoomFitToPaperWidthNoMargin() * 2.0f);// 上から表示
		}
		else if (waType == WaType.OFFSET_PAPER_WIDTH)
			zoom = getZoomFitToPaperWidth();

		// *** 画面表示用に用紙を描画
		updateSprite(ControllerContext.MediaType.MEDIATYPE_NONE);


		// The viewport limits are refreshed before clamping, because paper size feeds into
		// getMinZoom.
		setZoomMinMax();	// 新しいズーム範囲を設定
		float minZoom = getMinZoom();
		float maxZoom = getMaxZoom();
		// Clamped into [minZoom, maxZoom]; for example a fit zoom of 60 becomes 50, the fixed
		// maximum.
		float newZoom = (zoom < minZoom)? minZoom : zoom;
		newZoom = (newZoom > maxZoom)? maxZoom : newZoom;

		// ズーム率をモデルに保存
		_parent._model.setProperty(ModelDef.ZOOM, newZoom);
		((DfNoteController)_parent).setOldZoom(newZoom);

		getStage().setIgnoreDraw(false);

		// A paper-size change goes through the note's setZoom; other cases set stage and viewport
		// directly and leave the offset alone.
		if (waType == WaType.FROM_PAPERSIZE)
			setZoom(newZoom, true);
		else
		{
			getStage().setSpriteAndZoom(_sprite, newZoom);				// オフセットは変更しない。ズームのみ変更
			getViewport().setZoomScale(newZoom);
		}

		// * オフセットを設定する
	    if (waType == WaType.OFFSET_CENTER
	     || waType == WaType.OFFSET_HEAD
	     || waType == WaType.OFFSET_PAPER_WIDTH)
	    {
	    		// Fit layouts recompute the offset from scratch, centring the paper where it is
	    		// smaller than the viewport.
	    		scrollForFitting();
	    }
		else if (status == WaStatus.STATUS_NEEDSCROLL
		 || waType == WaType.OFFSET_SAVED)	// 元のズーム位置でのオフセットを新しいズーム位置に矯正
		{
			// Rescales the offset from the old zoom to the new one: offsetX 200 at zoom 2 becomes
			// 100 at zoom 4.
			setOffset(getOffsetX() * zoom / newZoom, getOffsetY() * zoom / newZoom, true, false);
		}

		// *** ワークエリアが変化した場合は通知
        if (status != WaStatus.STATUS_NOCHANGE)
           notifyWorkareaChanged();
	}

	/**
	 * ワークエリアの再計算
	 * オーバーフローをクリアし、その結果のワークエリア状態を返す。
	 * ズーム率やオフセットは呼び出し元で設定する。
	 */
	private WaStatus recalcWorkarea()
	{
	    // Resets the note's overflow to zero on all four sides and reports what kind of change
	    // that was, leaving zoom and offset to the caller.
	    WaStatus retStatus = WaStatus.STATUS_NOCHANGE;

	    DfNoteController note = (DfNoteController)_parent;

	    // Removing left/top overflow moves the paper's origin within the work area, so the offset
	    // must be corrected.
	    if (note.getOverflow().left != 0
	     || note.getOverflow().top != 0)
	    {
	        ThicknessF t = note.getOverflow();
	        t.left = 0;
	        t.top = 0;
	        note.setOverflow(t);
	        retStatus = WaStatus.STATUS_NEEDSCROLL;
	    }

	    if (note.getOverflow().right != 0
	     || note.getOverflow().bottom != 0)
	    {
	        ThicknessF t = note.getOverflow();
	        t.right = 0;
	        t.bottom = 0;
	        note.setOverflow(t);
	        // Right/bottom overflow alone only changes the work-area size, unless a scroll is
	        // already needed.
	        if (retStatus == WaStatus.STATUS_NOCHANGE)
	            retStatus = WaStatus.STATUS_WORKAREAEXPAND;
	    }

	    return retStatus;
	}

	/**
	 * 最小ズーム率を決定
	 */
	public float getMinZoom()
	{
		// 最小ズーム倍率を決定するために、1Dipの余白を設定
		float leftPadding = CmUtils.dipToPx(getDocument().getAndroidContext(), 1);
		float topPadding = CmUtils.dipToPx(getDocument().getAndroidContext(), MIN_ZOOM_HEIGHT_MARGIN);
		ThicknessF padding = new ThicknessF(leftPadding, topPadding, leftPadding, topPadding);
		float minZoom = getZoomFitToDevice(padding, getDocument().getAndroidContext());

		return Math.min(1.0f, minZoom);
	}

	/**
	 * Pushes the current zoom limits into the viewport; resetWorkarea calls it before clamping.
	 */
	protected void setZoomMinMax()
	{
		Viewport viewport = getViewport();
		float minZoom = getMinZoom();
		viewport.setMinZoomScale(minZoom);
		viewport.setMaxZoomScale(getMaxZoom());
	}

	/**
	 * 現在のズーム率が範囲内か判断し、範囲外なら上下どちらかにズームさせる
	 */
	protected void correctZoom()
	{
		// Reads the stage zoom and moves it to the nearest limit when it is outside the range.
		float minZoom = getMinZoom();
		float maxZoom = getMaxZoom();
		float zoom = getStage().getZoom();
		if (zoom < minZoom)
			setZoom(minZoom, true);
		if (zoom > maxZoom)
			setZoom(maxZoom, true);
	}

	/**
	 * Media-change broadcasts redraw the paper for the new media type; the method returns false in
	 * every case.
	 */
	@Override
	public boolean listenBroadcast(BroadcastContext eventContext)
	{
		MediaChangedBroadcastContext context = CmUtils.as(eventContext, MediaChangedBroadcastContext.class);
		if (context != null)
		{
			switch (context.getEventName())
			{
			case MEDIA_CHANGED:
				updateSprite(context.getMediaType());
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * True for every child index that differs from the note's current page index.
	 */
	@Override
	public boolean demandChild(int index)
	{
		// 現在のページインデックスと異なる場合に子を要求する
		DfNoteController note = (DfNoteController)_parent;
		return note.getCurrentPageIndex() != index;
	}

	// ------------------------------------------------------------------
	// Purge/Restore
	// ------------------------------------------------------------------

	// 現在 temporary-restored 状態の場合はパージをペンディングし、temporary-restore が解除された時点でパージ対象の場合は実際にパージする

	public void purgeChildren(ControllerContext context)
	{
		// 現在temporary-restored状態の場合は何もしない（後でturn-inされた時に実際にパージする）
		if (_temporaryRestored)
			return;

		// 既にパージ済の場合は何もしない
		if (!_purged)
		{
			// A fresh context is made when none is passed, then flagged as a purge rooted at this
			// page.
			if (context == null)
				context = createControllerContext(this);

			context.setPurged(true);
			context.setClosed(false);
			context.parent = this;

			// Wraps the whole purge so queued stage work is disposed in finally even if a step
			// throws.
			StageQueueingDisposer queueingDisposer = new StageQueueingDisposer(getStage());
			try
			{
				// Models are saved and _purged is set before the children are detached, while they
				// are still attached.
				onPurging(context);

				// 子を切り離す前に保存しておく
				_document.saveModels();

				_purged = true;

				{
					// 子をコントローラツリーから切り離す
					for (int i=_children.size()-1; i >= 0; i--)
					{
						DfController child = _children.get(i);
						IModel model = child._model; // 切り離し後に purgeMemory するためモデルへの参照を保持
						detachFromControllerTree(context, this, child);

						// モデルのパージ
						model.purgeMemory(true);
					}
				}

				onPurged(context);
			}
			finally
			{
				queueingDisposer.dispose();
			}
		}
	}

	// Overridables
	protected void onPurging(ControllerContext context)
	{
	}
	protected void onPurged(ControllerContext context)
	{
	}
	protected void onRestoring(ControllerContext context)
	{
	}
	protected void onRestored(ControllerContext context)
	{
	}


	/**
	 * Restoring rebuilds the child controllers depth-first from the page model, initialises them,
	 * and clears _purged; nothing happens if the page is not purged.
	 */
	public void restoreChildren(ControllerContext context)
	{
		// パージ済でない場合は何もしない
		if (_purged)
		{
			StageQueueingDisposer queueingDisposer = new StageQueueingDisposer(getStage());

			try
			{
				if (context == null)
					context = createControllerContext(this);

				context.setRestored(true);
				context.parent = this;

				onRestoring(context);

				// コントローラツリーを depth-first で生成
				_document.getControllerFactory().createChildrenAsDepthFirst(context, _model);

				// 初期化処理
				initChildrenDescendants(context);

				_purged = false;

				onRestored(context);

				// When the context was cancelled during restore, the page is purged again straight
				// away and the purge manager is told.
				if (context.isCancelled())
				{
					purgeChildren(context);
					getNoteController().getPurgeManager().onPageRestoreCancelled(this);
				}
			}
			finally
			{
				queueingDisposer.dispose();
			}
		}
	}


	/**
	 * Sets the flag before restoring so that any purge request while it is set is deferred.
	 */
	public void restoreTemporary(ControllerContext context)
	{
		_temporaryRestored = true;
		if (_purged)
			restoreChildren(context);
	}

	/**
	 * Clears the flag first, otherwise purgeChildren would return without doing anything.
	 */
	public void turnInTemporary(ControllerContext context)
	{
		_temporaryRestored = false;
		if (getNoteController().getPurgeManager().isPurgeTarget(this))
			purgeChildren(context);
	}


	public boolean isTemporaryRestored() { return _temporaryRestored; }

	/**
	 * Returns true only when the model's paper size differs from the cached one; it saves defaults
	 * back to the model when needed.
	 */
	private boolean updatePaperFromModel()
	{
		{
		    final boolean isFromTemplateFlag = getDocument().isFromTemplate();
	        if (isFromTemplateFlag)
	            _autoPaper = getModel().getPropertyAsInt(ModelDef.AUTO_PAPER, 0);

			SizeF currentSize = getPaperSizeFromModel(getModel(), true/* doSave */, isFromTemplateFlag);

			if (_paper.width != currentSize.width
			 || _paper.height != currentSize.height)
			{
				_paper.width = currentSize.width;
				_paper.height = currentSize.height;
				return true;
			}
		}

		return false;
	}

	/** モデルから paperWidth/paperHeight を取得 */
	public static SizeF getPaperSizeFromModel(IModel model, boolean saveWhenInvalid, boolean isFromTemplateFlag)
	{
		// Missing properties read as 0, which the check below treats as invalid.
		float paperWidth = (float)model.getPropertyAsDouble(ModelDef.PAPER_WIDTH, 0);
		float paperHeight = (float)model.getPropertyAsDouble(ModelDef.PAPER_HEIGHT, 0);

		int autoPaper = model.getPropertyAsInt(ModelDef.AUTO_PAPER, 0);
		// For a template marked auto-paper the stored size is ignored and replaced by the
		// display-based default.
		if (isFromTemplateFlag && autoPaper != 0)
		    paperHeight = paperWidth = 0;

		// * Model に記録された paperWidth/paperHeight が不正な値（0）の場合は実機に応じたサイズをデフォルト値としてモデルに記録する
		if (Math.abs(paperWidth) < 1e-05 || Math.abs(paperHeight) < 1e-05)
		{
			DisplayMetrics metrics = CmUtils.getDisplayMetrics();
			Size defaultSize = UnFormBase.calcPaperSize(metrics.widthPixels, metrics.heightPixels);
			paperWidth = defaultSize.width;
			paperHeight = defaultSize.height;

			if (saveWhenInvalid)
			{
				model.setProperty(ModelDef.PAPER_WIDTH, paperWidth);
				model.setProperty(ModelDef.PAPER_HEIGHT, paperHeight);

                // * 印刷サイズもデフォルト設定（A4: 210mm x 297mm）する
                float shortSize;
                float longSize;

                // mmをPixel値に変換（72dpi）し、四捨五入
                shortSize = (float)Math.round(DfUtility.mm2px(210.0f, 72.0f));
                longSize = (float)Math.round(DfUtility.mm2px(297.0f, 72.0f));

                // Print size keeps the paper's orientation: a portrait paper (width < height) gets
                // the short A4 side as width, otherwise the long side.
                float printWidth = (paperWidth < paperHeight)? shortSize : longSize;
                float printHeight = (paperWidth < paperHeight)? longSize : shortSize;

                model.setProperty(ModelDef.PRINT_WIDTH, printWidth);
                model.setProperty(ModelDef.PRINT_HEIGHT, printHeight);
			}
		}

		// The auto-paper flag is deleted once it has been used, but only when saving is allowed.
		if (autoPaper != 0 && saveWhenInvalid)
		    model.deleteProperty(ModelDef.AUTO_PAPER);

		return new SizeF(paperWidth, paperHeight);
	}

	/**
	 * Every controller in the tree is notified, then the parent note, which the tree walk does not
	 * reach.
	 */
	protected void notifyWorkareaChanged()
	{
		final DfPageController pageController = this;

		accessControllerTree(new IControllerAccessHandler()
		{
		    public void Access(DfController ctr)
		    {
		        ctr.workareaChanged(pageController);
		    }
		});

		// 親にも通知
		_parent.workareaChanged(this);
	}

	protected void notifyPaperChanged()
	{
		final DfPageController pageController = this;

		accessControllerTree(new IControllerAccessHandler()
		{
			public void Access(DfController ctr)
			{
				ctr.paperSizeChanged(pageController);
			}
		});

		// 親にも通知
		_parent.paperSizeChanged(this);
	}

	/**
	 * The work-area sprite covers paper plus overflow on all sides; for example paper 800×1200
	 * with left overflow 100 and right 50 gives a width of 950.
	 */
	void updateSpriteSize()
	{
		DfNoteController note = (DfNoteController)_parent;
		float width = _paper.width + note.getOverflow().left + note.getOverflow().right;
		float height = _paper.height + note.getOverflow().top + note.getOverflow().bottom;

		// The work-area sprite is resized and moved to the origin only when its size changes; the
		// paper sprites are reset on every call.
		if (_sprite.getWidth() != width
		 || _sprite.getHeight() != height)
		{
		    _sprite.setClipping(false);		// 背景が外側に溢れた分はクリッピングしない
		    _sprite.setX(0);
		    _sprite.setY(0);
		    _sprite.setWidth(width);
		    _sprite.setHeight(height);
		}

		_paperSprite.setClipping(false);		// 背景が外側に溢れた分はクリッピングしない
		_paperSprite.setX(note.getOverflow().left);
		_paperSprite.setY(note.getOverflow().top);
		_paperSprite.setWidth(_paper.width);
		_paperSprite.setHeight(_paper.height);

		_paperTextureSprite.setClipping(false);
		_paperTextureSprite.setX(0);
		_paperTextureSprite.setY(0);
		_paperTextureSprite.setWidth(_paper.width);
		_paperTextureSprite.setHeight(_paper.height);
	}


	public void updateSprite(ControllerContext.MediaType mediaType)
	{
		// Printing hides the texture sprite so no on-screen texture is printed; every other media
		// type draws it.
		boolean visibleTexture = true;
		switch(mediaType)
		{
			case MEDIATYPE_PRINT:
			    visibleTexture = false;
			    break;

			default:	// 画面表示用の模様
				visibleTexture = true;
			    break;
		}

		// The paper sprite's own graphics are cleared and only the texture sprite draws, with a
		// white fill over the full paper size.
		_paperSprite.getGraphics().clear();
		if (visibleTexture)
		{
		    _paperTextureSprite.setVisible(true);
		    Graphics graphics = _paperTextureSprite.getGraphics();
		    graphics.clear();
		    graphics.setLineWidth(0);
		    graphics.setFillPaint(PaintSolid.WHITE);
		    graphics.drawRect(0, 0, _paper.width, _paper.height);

		}
		else
		    _paperTextureSprite.setVisible(false);
	}

	/**
	 * Child controllers bind to the paper sprite, so their coordinates are relative to the paper,
	 * not the work area.
	 */
	@Override
	public Sprite getBindSprite() { return _paperSprite; }


	public Sprite getPaperSprite() { return _paperSprite; }
	Sprite getWorkareaSprite() { return _sprite; }



	/**
	 * Delegates to the current layer; null when there is no current layer.
	 */
	public DfController getCurrentUnitContainer()
	{
		DfLayerController currentLayer = getCurrentLayer();
		return (currentLayer != null)? currentLayer.getCurrentUnitContainer() : null;
	}


	// ページインデックス
	public int getPageIndex()
	{
		DfNoteController note = (DfNoteController)_parent;
		// Returns -1 when the page has no parent note.
		return note == null? -1 : note.getPageIndex(this);
	}

	// 現在のページか
	public boolean isCurrentPage()
	{
		DfNoteController note = (DfNoteController)_parent;
		return note.getCurrentPageIndex() == getPageIndex();
	}


	/**
	 * @return ワークエリア（はみ出し部分も含めた領域）の幅
	 */
	public float getWorkareaWidth()
	{
		DfNoteController note = (DfNoteController)_parent;
		// Paper size plus the note's current overflow, matching the work-area sprite size set in
		// updateSpriteSize.
		return _paper.width + note.getOverflow().left + note.getOverflow().right;
	}
	/**
	 * @return ワークエリア（はみ出し部分も含めた領域）の高さ
	 */
	public float getWorkareaHeight()
	{
		DfNoteController note = (DfNoteController)_parent;
		return _paper.height + note.getOverflow().top + note.getOverflow().bottom;
	}

	public float getPaperWidth() { return _paper.width; }
	public float getPaperHeight() { return _paper.height; }

	float getWorkareaTop() { return getNoteController().getOverflow().top;}
	float getWorkareaLeft() { return getNoteController().getOverflow().left;}
	float getWorkareaRight() { return getNoteController().getOverflow().right;}
	float getWorkareaBottom() { return getNoteController().getOverflow().bottom;}



	/**
	 * When no print size is stored, the paper size is returned instead.
	 */
	public float getPrintWidth()
	{
		return (float)_model.getPropertyAsDouble(ModelDef.PRINT_WIDTH, getPaperWidth());
	}
	public void setPrintWidth(float value)
	{
		_model.setProperty(ModelDef.PRINT_WIDTH, value);
	}
	public float getPrintHeight()
	{
		return (float)_model.getPropertyAsDouble(ModelDef.PRINT_HEIGHT, getPaperHeight());
	}
	public void setPrintHeight(float value)
	{
		_model.setProperty(ModelDef.PRINT_HEIGHT, value);
	}


	// ------------------------------------------------------------------
	// accessors (layout)
	// ------------------------------------------------------------------

	public void setPaperSize(float w, float h)
	{
		_model.setProperty(ModelDef.PAPER_WIDTH, w);
		_model.setProperty(ModelDef.PAPER_HEIGHT, h);
		_paper.width = w;
		_paper.height = h;

		if (isCurrentPage())
			resetWorkarea(WaType.FROM_PAPERSIZE);

		updateSprite(ControllerContext.MediaType.MEDIATYPE_NONE);

		notifyPaperChanged();
	}


	/**
	 * Zoom and offset state is owned by the note controller; these methods only forward to it.
	 */
	public float getZoom() { return getNoteController().getZoom(); }
	public void setZoom(float value, boolean isStage)
	{
		getNoteController().setZoom(value, isStage);
	}

	private void setOffset(float offsetX, float offsetY, boolean doScroll, boolean animated)
	{
		getNoteController().setOffset(offsetX, offsetY, doScroll, animated);
	}

	public float getOffsetX() { return getNoteController().getOffsetX(); }
	public float getOffsetY() { return getNoteController().getOffsetY(); }


	// Viewport のコンテントオフセットをルートスプライト座標に変換したもの
	public PointF getContentOffsetInRootSprite()
	{
		// Converts the viewport's stage-space content offset into root-sprite coordinates;
		// getViewportOffset then maps it into paper-sprite coordinates, removing the overflow
		// shift.
		return getStage().stageToSprite(getViewport().getContentOffset());
	}
	public PointF getViewportOffset() { return _paperSprite.globalToLocal(getContentOffsetInRootSprite()); }
	public float getViewportOffsetX() { return getViewportOffset().x; }
	public float getViewportOffsetY() { return getViewportOffset().y; }

	/**
	 * Viewport size divided by stage zoom gives the visible extent in sprite units: 1000 px at
	 * zoom 2 shows 500.
	 */
	public float getViewportWidth() { return getViewport().getWidth() / getStage().getZoom(); }
	public float getViewportHeight() { return getViewport().getHeight() / getStage().getZoom(); }
	public void getViewportRect(RectF r)
	{
		PointF offset = getViewportOffset();
		float width = getViewport().getWidth();
		float height = getViewport().getHeight();
		float zoom = getStage().getZoom();
	    r.set(offset.x, offset.y, offset.x + width / zoom, offset.y + height / zoom);
	}


	@Override
	public void onViewportScrollEnd(CmContext e)
	{
		// Records the offset reached by scrolling in the note without scrolling again.
		super.onViewportScrollEnd(e);

		// オフセットを保存
		PointF offset = getContentOffsetInRootSprite();
		setOffset(offset.x, offset.y, false, false);
	}

	@Override
	public void onViewportZoomEnd(CmContext e)
	{
		super.onViewportZoomEnd(e);

		// The stage already holds the gesture's zoom, so only the stored value is updated when it
		// differs.
		float curZoom = getStage().getZoom();
		if (curZoom != getZoom())
			setZoom(curZoom, false);				// ステージは既にズーム済みのため値のみ反映

		// オフセットを保存する
		PointF offset = getContentOffsetInRootSprite();
		setOffset(offset.x, offset.y, false, false);
	}


	/**
	 * Takes an offset in paper coordinates and adds the left/top overflow to turn it into
	 * work-area coordinates before storing and scrolling.
	 */
	public void setViewportOffset(PointF offset, boolean imediateDrawing)
	{
		// * 用紙座標のオフセットにオーバーフロー分を加算してワークエリア座標に変換する
		DfNoteController note = (DfNoteController)_parent;
		setOffset(offset.x + note.getOverflow().left
						, offset.y + note.getOverflow().top
						, true, imediateDrawing);
	}

	public void scrollRectToVisible(RectF rect, boolean animated)
	{
		scrollRectToVisible(rect, animated, new ThicknessF());
	}

	public void scrollRectToVisible(RectF rect, boolean animated, ThicknessF margin)
	{
		PointF ofs;
		Viewport viewport = getViewport();
		// Builds the visible rectangle inside the margins in viewport space, then converts it
		// through stage space into sprite coordinates.
		RectF visibleRect = viewport.viewportToStage(new RectF(margin.left, margin.top, viewport.getWidth() - margin.right, viewport.getHeight() - margin.bottom));
		Stage stage = viewport.getStage();
		visibleRect = stage.stageToSprite(visibleRect);

		// * rect が visibleRect からはみ出した量を算出
		float diffX = 0;
		float diffY = 0;
		if (rect.right > visibleRect.right)
			diffX = rect.right - visibleRect.right;
		// If the rect spills over both sides, the left side wins, because its check runs last;
		// likewise the top wins over the bottom.
		if (rect.left < visibleRect.left)
			diffX = rect.left - visibleRect.left;

		if (rect.bottom > visibleRect.bottom)
			diffY = rect.bottom - visibleRect.bottom;
		if (rect.top < visibleRect.top)
			diffY = rect.top - visibleRect.top;
		if (diffX != 0 || diffY != 0)
		{
			float zoom = stage.getZoom();
			PointF current = viewport.getContentOffset();		// ステージ座標系
			// The new offset is the current one divided by zoom plus the overflow: right edge 1200
			// against a visible right edge of 1000 moves the offset 200 units right.
			ofs = new PointF(current.x / zoom + diffX, current.y / zoom + diffY);

			setViewportOffset(ofs, animated);
		}
	}



	public void fitToRect(RectF selectedRect)
	{
		// 中央表示するうえで縦に余白を確保すべき領域
		final float requestedCenteringMergin = getMizuhikimakuHeight();

		Viewport viewport = getViewport();
		float availableWidth = viewport.getWidth();
		float availableHeight = viewport.getHeight() - requestedCenteringMergin;

		// 指定された領域を表示するうえで適切なズーム率の算出
		float zoom = availableWidth / selectedRect.width();
		if (selectedRect.height() * zoom > availableHeight)
			zoom = availableHeight / selectedRect.height();

		float maxZoom = getMaxZoom();
		float minZoom = getMinZoom();
		if (zoom > maxZoom)
			zoom = maxZoom;
		else if (zoom < minZoom)
			zoom = minZoom;

		// 当該位置に対する適切な offset 位置の算出
		float offsetX = (selectedRect.left + (selectedRect.width() / 2)) - ((availableWidth / zoom) / 2);
		float offsetY = (selectedRect.top + (selectedRect.height() / 2)) - ((availableHeight / zoom) / 2);

		// 上部の余白分だけ offset を補正
		offsetY -= (requestedCenteringMergin / zoom);

		// zoom <- offset の順番は守る
		setZoom(zoom, true);
		setOffset(offsetX, offsetY, true, false);
	}

	/**
	 * Zooms to fit the whole paper and then centres it; fitToPaperWidth does the same with the
	 * width fit.
	 */
	public void fitToPaper()
	{
		setZoom(getZoomFitToPaper(), true);	// 用紙全体が収まるズーム率
		scrollForFitting();
	}

	public void fitToPaperWidth()
	{
		setZoom(getZoomFitToPaperWidth(), true);
		scrollForFitting();
	}

	void scrollForFitting()
	{
		// * 用紙が画面より小さい場合は中央に配置する
		float paperWidth = getPaperWidth();
		float viewportWidth = getViewportWidth();
		// Horizontally the paper is centred when it is narrower than the visible width: paper 800
		// in a view 1000 wide gives x = left overflow - 100; a wider paper starts at its left
		// edge.
		float x = (paperWidth > viewportWidth)?
				(getWorkareaLeft())
				 : (getWorkareaLeft() - ((viewportWidth - paperWidth) / 2));

		float paperHeight = getPaperHeight();
		float viewportHeight = getViewportHeight();
		float y = getWorkareaTop();

		// Vertically the offset starts at the paper top and is shifted up by half the free space
		// only when the paper fits.
		if (paperHeight <= viewportHeight)
		{
			y -= (viewportHeight - paperHeight) / 2;
		}

		setOffset(x, y, true, false);
	}

	float getMagnification()
	{
		return DfUtility.getMagnificationFromZoom(getZoom());
	}

	/**
	 * Viewport width less a one-dip margin on each side, divided by paper width, and never below
	 * the minimum zoom so the work area cannot zoom out past its limit.
	 */
	float getZoomFitToPaperWidth()
	{
		float viewportWidth = getViewport().getWidth();
		float paperWidth = getPaperWidth();

		// 用紙の左右にマージンを設ける
		float marginRate = CmUtils.dipToPx(FIT_WIDTH_MARGIN);
		float viewportLess = viewportWidth - (marginRate * 2);
		float zoom = viewportLess / paperWidth;
		float workareaZoom = getZoomFitToWorkarea();

		// ピッチアウトを防ぐ
		if (zoom < workareaZoom)
			zoom = workareaZoom;

		return zoom;
	}

	/**
	 * Same as getZoomFitToPaperWidth without the side margins; resetWorkarea doubles it for the
	 * page-head view on smaller screens.
	 */
	float getZoomFitToPaperWidthNoMargin()
	{
		float paperWidth = getPaperWidth();
		// 左右の余白なしで用紙幅に合わせる
		float zoom = getViewport().getWidth() / paperWidth;
		float workareaZoom = getZoomFitToWorkarea();

		// ピッチアウトを防ぐ
		if (zoom < workareaZoom)
			zoom = workareaZoom;

		return zoom;
	}


	/**
	 * Viewport height less a one-dip margin above and below, divided by paper height, with the
	 * same lower bound.
	 */
	float getZoomFitToPaperHeight()
	{
		float viewportHeight = getViewport().getHeight();
		float paperHeight = getPaperHeight();

		// 用紙の上下にマージンを設ける
		float viewportHeightNoMargin = viewportHeight - CmUtils.dipToPx(FIT_HEIGHT_MARGIN) * 2;
		float zoom = viewportHeightNoMargin / paperHeight;
		float workareaZoom = getZoomFitToWorkarea();

		// ピッチアウトを防ぐ
		if (zoom < workareaZoom)
			zoom = workareaZoom;

		return zoom;
	}

	/**
	 * Takes the smaller of the width and height fits so the whole paper is visible, then applies
	 * the minimum-zoom floor.
	 */
	public float getZoomFitToPaper()
	{
		float magH = getZoomFitToPaperHeight();
		float magW = getZoomFitToPaperWidth();

		float zoom;
		if (magW < magH)
			zoom = magW;
		else
			zoom = magH;

		// zoom値がピッチアウトしないように矯正
		float workareaZoom = getZoomFitToWorkarea();
		if (zoom < workareaZoom)
			zoom = workareaZoom;

		return zoom;
	}

	protected float getMizuhikimakuHeight() { return 0; }

	// ワークエリアが画面表示されるギリギリのズーム率を算出
	float getZoomFitToWorkarea()
	{
		return getMinZoom();
	}

	// デバイス画面の短い方を基準にして、用紙が収まるズーム値を計算
	float getZoomFitToDevice(ThicknessF margin, Context context)
	{
		// Both fits use the shorter screen side minus STATUSBAR_HEIGHT: a 1080×1920 screen gives
		// 936; with 2 px margins each side, paper 800×1200 yields magW 1.165 and magH 0.777, so
		// 0.777 is returned.
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		int screenMin = Math.min(size.x, size.y);
		final float statusHeight = STATUSBAR_HEIGHT;
		screenMin -= statusHeight;

		float paperWidth = getPaperWidth();
		float baseWidth = screenMin;
		baseWidth -= (margin.left + margin.right);
		float magW = baseWidth / paperWidth;

		float paperHeight = getPaperHeight();
		float baseHeight = screenMin;
		baseHeight -= (margin.top + margin.bottom);
		float magH = baseHeight / paperHeight;

		if (magW > magH)
			return magH;
		else
			return magW;
	}

	// ------------------------------------------------------------------
	// accessors (layers)
	// ------------------------------------------------------------------

	public int getNumberOfLayers()
	{
		return _children.size();
	}

	/**
	 * Throws while the page is purged, because the layer children do not exist then.
	 */
	public DfLayerController getLayer(int index)
	{
		if (_purged)
			throw new AssertionError();
		return (DfLayerController)getChild(index);
	}

	public int getLayerIndex(DfLayerController layer)
	{
		return this.getChildIndex(layer);
	}

	protected void addLayer(IModel layer)
	{
		insertLayer(getNumberOfLayers(), layer);
	}

	/**
	 * A null model is ignored; an index equal to the layer count appends, any other index inserts
	 * before the model of the layer at that index.
	 */
	protected void insertLayer(int index, IModel layer)
	{
		if (layer == null)
			return;

		// 末尾に追加
		if (getNumberOfLayers() == index)
		{
			_model.add(layer);
			DfUtility.attachChildControllerFromModel(layer, this, -1);			// -1:最後に追加
		}
		else
		{
			DfLayerController layerController = getLayer(index);
			if (layerController != null)
			{
				IModel nextLayer = layerController.getModel();
				if (nextLayer != null)
				{
					_model.insertBefore(nextLayer, layer);
					DfUtility.attachChildControllerFromModel(layer, this, index);

					// Inserting at or before the current layer shifts it up by one so it still
					// names the same layer: current 2, insert at 1, current becomes 3.
					int currentLayerIndex = getCurrentLayerIndex();
					if (index <= currentLayerIndex)
					{
						// 同じレイヤーを指すように補正
						setCurrentLayerIndex(currentLayerIndex + 1);
					}
				}
			}
		}
	}

	// レイヤー除去
	public void removeLayerAt(int index)
	{
		// Out-of-range indexes are ignored, and the only remaining layer is never removed.
		if (index < 0 || index >= _children.size())
			return;
		if (_children.size() == 1)
			return;

		DfLayerController layerController = getLayer(index);
		if (layerController != null)
		{
			_model.remove(layerController.getModel());
			DfUtility.detachChildController(layerController);

			// カレントレイヤインデックスの補正
			int currentLayerIndex = getCurrentLayerIndex();
			// Removing a layer below the current one moves the index down by one; removing the
			// current layer itself may pull the index back to newNumberOfLayer - 1.
			if (index < currentLayerIndex)
			{
				// 同じレイヤーを指すように補正
				setCurrentLayerIndex(currentLayerIndex - 1);
			}
			else if (index == currentLayerIndex)
			{
				int newNumberOfLayer = getNumberOfLayers() - 1;
				if (currentLayerIndex >= newNumberOfLayer)
					setCurrentLayerIndex(newNumberOfLayer - 1);
			}
		}
	}

	public DfLayerController getCurrentLayer()
	{
		// The index comes from the model's CURRENT_LAYER property, defaulting to 0.
		return (DfLayerController)getChild(getCurrentLayerIndex());
	}

	public int getCurrentLayerIndex()
	{
		return _model.getPropertyAsInt(ModelDef.CURRENT_LAYER, 0);
	}
	public void setCurrentLayerIndex(int value)
	{
		// Values outside the current child range are dropped without changing the model.
		if (value < 0 || value >= _children.size())
			return;
		_model.setProperty(ModelDef.CURRENT_LAYER, value);
	}


	// ------------------------------------------------------------------
	// accessors (layout auxiliary)
	// ------------------------------------------------------------------

	public RectF getDrawBounds()
	{
		// 最小ズーム時の画面の長辺を一辺とする、用紙中心の正方形
		int height = getViewport().getHeight();
		float size = Math.max(getViewport().getWidth(), height);
		float zoomedSize = size / getMinZoom();

		float diffWidth = getPaperWidth() - zoomedSize;
		float diffHeight = getPaperHeight() - zoomedSize;

		return RectEx.newRectF(diffWidth / 2.0f, diffHeight / 2.0f, zoomedSize, zoomedSize);
	}

	/** 最大ズーム率を取得 */
	public float getMaxZoom()
	{
		// Fixed upper zoom limit used by setZoomMinMax, resetWorkarea, correctZoom and fitToRect.
		return 50.0f;
	}

	public DfPageController getPageController() { return this; }

	@Override
	public DfPageController pageController() { return this; }


}
