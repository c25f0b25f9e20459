/*
 * Coordinates a document made of page controllers (its children), keeping the current page index,
 * zoom and scroll offset as properties of its own model. Page insert, remove and move calls edit
 * both the model list and the child controller list, adjust the current page index, and then
 * notify onPageChangedEventListener. Changing the current page deactivates the old page, lets the
 * purge manager choose which pages to purge or restore, activates the new page and pushes any
 * changed zoom or offset to the viewport. Stage and viewport are created on the UI thread in
 * initAfter, and scroll, zoom, size and orientation events are forwarded to every controller under
 * the current page.
 */
package com.zenvitec.df.controller;

import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ThicknessF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;

import java.util.ArrayList;
import java.util.List;

public class DfNoteController extends DfController
{
	//========================================
	// constants
	//========================================

	// model define
	public class ModelDef extends DfController.ModelDef
	{	// property
		/**
		 * Keys of the note model: currentPage is a zero-based child index, zoom is the stage zoom,
		 * and offsetX/offsetY hold the scroll offset with the overflow's left and top already
		 * subtracted.
		 */
		public static final String CURRENTPAGE            = "currentPage";
		public static final String ZOOM                   = "zoom";
		public static final String OFFSET_X               = "offsetX";
		public static final String OFFSET_Y               = "offsetY";
	}

	//========================================
	// variables inner class
	//========================================
	
	protected PurgeManager _purgeManager = new PurgeManager(this);

    // メンバ
    private Stage _stage = null;                // Drawing Stage
    /**
     * Both are assigned inside createView's runnable, so they stay null until it has run, and
     * destroyController sets them back to null after disposing them.
     */
    private Viewport _viewport = null;

    /**
     * The left and top insets are added to the model's offsets on read and subtracted on write, so
     * callers work with offsets that include the overflow.
     */
    private ThicknessF _overflow = new ThicknessF();
    
    /**
     * Last zoom and offset seen in the model; updateZoomFromModel and updateOffsetFromModel
     * compare against them to tell whether the viewport needs updating.
     */
    private float _oldZoom = DfUtility.DEFAULT_MIN_ZOOM;
    private PointF _oldOffset = new PointF(0, 0);
    
    //========================================
    // events
    //========================================
    public CmEventListener<PageEventContext> onPageChangedEventListener;

    //========================================
    // properties
    //========================================
    @Override
	public Stage getStage()     {   return _stage;      }
    @Override
	public Viewport getViewport()     {   return _viewport;      }
    

    //========================================
    // constructor
    //========================================
    public DfNoteController(ControllerContext context, IModel model, String controllerId)
    {	super(context, model, controllerId);

		// Seeds the cached zoom and offset from the model, so the first page change pushes only
		// values that differ from these.
		updateZoomFromModel();
		updateOffsetFromModel();

		_sprite.name = "note";

	    // イベント
	    onPageChangedEventListener = new CmEventListener<PageEventContext>();
    }
    
    //========================================
    // methods
    //========================================

    //------------------------------------------------------------
    // 初期化後、つまり、処理子一通り生成後の呼び出し
    //------------------------------------------------------------
    @Override
	protected void initAfter(ControllerContext context, int options)
    {	super.initAfter(context, options);
		  
    	// 現在のページを生成
		context.page = getCurrentPage();
		
		// stage/viewport生成
		createView(context);

		onPageStateChanged(null);
    }

    //------------------------------------------------------------
    public void bindToWindow()
    {	prepareCurrentPage(true);
    }
	
    //------------------------------------------------------------
	@Override
	public void preDestroyController(ControllerContext context)
	{	onPageChangedEventListener.removeAll();

		// 基底へ
		super.preDestroyController(context);
	}

	//------------------------------------------------------------
    @Override
	public void destroyController(ControllerContext context)
    {
    	// purge 管理終了
		if (_purgeManager != null)
		{	_purgeManager.destroy();
			// Clearing each field after disposal lets a repeated call skip what was already
			// released.
			_purgeManager = null;
		}
		
		// stage破棄：
		if (_stage != null)
		{	_stage.dispose();
			_stage = null;
		}
        
        // viewport破棄
        if( _viewport != null ){
            _viewport.dispose();
        	_viewport = null;
        }
        
		// 基底へ
    	super.destroyController(context);
    }


    //------------------------------------------------------------
	@Override
	public void onViewportScrollStart(final CmContext cmContext)
	{
		// Forwards the event to every controller in the current page's tree; when no current page
		// exists, nothing is notified.
		DfPageController ctrl = getCurrentPage();
		if (ctrl != null)
		{	ctrl.accessControllerTree(new IControllerAccessHandler() {
				public void Access(DfController ctr) {
					ctr.onViewportScrollStart(cmContext);
				}
			});
		}
	}
	
	//------------------------------------------------------------
	@Override
	public void onViewportScrollEnd(final CmContext cmContext)
	{
		DfPageController ctrl = getCurrentPage();
		if (ctrl != null)
		{	ctrl.accessControllerTree(new IControllerAccessHandler() {
				public void Access(DfController ctr) {
					ctr.onViewportScrollEnd(cmContext);
				}
			});
		}
	}

	//------------------------------------------------------------
	@Override
	public void onViewportScrollChanged(final CmContext cmContext)
	{
		DfPageController ctrl = getCurrentPage();
		if (ctrl != null)
		{	ctrl.accessControllerTree(new IControllerAccessHandler() {
				public void Access(DfController ctr) {
					ctr.onViewportScrollChanged(cmContext);
				}
			});
		}
	}

	//------------------------------------------------------------
	@Override
	public void onViewportZoomStart(final CmContext cmContext)
	{
		DfPageController ctrl = getCurrentPage();
		if (ctrl != null)
		{	ctrl.accessControllerTree(new IControllerAccessHandler() {
				public void Access(DfController ctr) {
					ctr.onViewportZoomStart(cmContext);
				}
			});
		}
	}

	//------------------------------------------------------------
	@Override
	public void onViewportZoomEnd(final CmContext cmContext)
	{
		DfPageController ctrl = getCurrentPage();
		if (ctrl != null)
		{	ctrl.accessControllerTree(new IControllerAccessHandler() {
				public void Access(DfController ctr) {
					ctr.onViewportZoomEnd(cmContext);
				}
			});
		}
	}

	//------------------------------------------------------------
	@Override
	public void onViewportZoomChanged(final CmContext cmContext)
	{
		DfPageController ctrl = getCurrentPage();
		if (ctrl != null)
		{	ctrl.accessControllerTree(new IControllerAccessHandler() {
				public void Access(DfController ctr) {
					ctr.onViewportZoomChanged(cmContext);
				}
			});
		}
	}

	//------------------------------------------------------------
	@Override
	public void onViewportSizeChanged(final CmContext cmContext)
	{
		DfPageController ctrl = getCurrentPage();
		if (ctrl != null)
		{	ctrl.accessControllerTree(new IControllerAccessHandler() {
				public void Access(DfController ctr) {
					ctr.onViewportSizeChanged(cmContext);
				}
			});
		}
	}

	//------------------------------------------------------------
	@Override
	public void onOrientationChange(final CmContext cmContext)
	{
		// Unlike the page list operations, only controllers under the current page see the event,
		// not the other pages.
		DfPageController ctrl = getCurrentPage();
		if (ctrl != null)
		{	ctrl.accessControllerTree(new IControllerAccessHandler() {
				public void Access(DfController ctr) {
					ctr.onOrientationChange(cmContext);
				}
			});
		}
	}

    //------------------------------------------------------------
	public void onMemoryWarning()
	{	// purge：
		// The purge manager is told first so that purge() checks each page against the targets it
		// has just chosen.
		_purgeManager.onMemoryWarning();
		
		// 各々の状態に従い、children　をpurge/restore.
		purge();
	}

    //------------------------------------------------------------
    // purge
    //------------------------------------------------------------
    private void purge()
    {
    	// Read once, so every page that is not a purge target gets the same restore decision in
    	// this pass.
    	boolean isCanRestoreOnPurge = canRestoreOnPurge();
    	
    	ControllerContext ctx = createControllerContext(this);
    	
    	// Every child is cast to DfPageController, so a note may hold only page controllers.
    	for (DfController ctr : _children)
    	{	DfPageController page = (DfPageController)ctr;
    		
    		if (_purgeManager.isPurgeTarget(page))
    		{	// purge：
    			page.purgeChildren(ctx);
    		}
    		else if (isCanRestoreOnPurge)
    		{	// restore
    			page.restoreChildren(ctx);
    		}
    	}
    }

    //------------------------------------------------------------
    // stage, viewport
    //------------------------------------------------------------
    private void createView(final ControllerContext context)
    {
		// viewport & stage generation：
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			// The stage shows the current page's base sprite at the model's zoom; with no current
			// page the sprite is null.
			public void run() {
				// Base sprite
				Sprite base = getBaseSprite();

				float zoom = getZoom();
		    
				_stage = new Stage();
		        _stage.setSprite(base);
		        
		        _stage.setZoom(zoom);
		
		        _stage.setIgnoreDraw(true);
		    
		        // The viewport comes from the context rather than being created here, and it is
		        // set up to pan with two fingers and to zoom between 1 and 50.
		        _viewport = context.getViewport();
		        _viewport.setNumberOfTouchesPanGesture(2);
		        _viewport.setShowVerticalScrollIndicator(true);
		        _viewport.setShowHorizontalScrollIndicator(true);
		        _viewport.setMinZoomScale(1.0f);
		        _viewport.setMaxZoomScale(50.0f);
		        
		        _viewport.setZoomScale(1.0f);
		        _viewport.setDecelerationRate(0.99f);
		        _viewport.setDirectionalLockEnabled(true);
		        _viewport.hide();
		        
		        // The stage is attached only after the viewport has been fully configured.
		        _viewport.setStage(_stage);
			}
		});
    }

    /**
     * The offset is taken in unscaled stage units and multiplied by the current stage zoom for the
     * viewport; for example, an offset of (10, 20) at zoom 2 becomes a content offset of (20, 40).
     * The viewport is left alone when it already sits there.
     */
    void setStageOffset(float offsetX, float offsetY, boolean isAnimation)
    {
    	float zoom = _stage.getZoom();

    	PointF current = _viewport.getContentOffset();
    	
    	if (current.x != offsetX * zoom || current.y != offsetY * zoom)
    	{	_viewport.setContentOffset(offsetX * zoom, offsetY * zoom, isAnimation);
    	}
    }

    /**
     * Skips the call when the viewport already has this zoom scale.
     */
    void setStageZoom(float zoom)
    {
    	if (_viewport.getZoomScale() != zoom)
    	{	_viewport.setZoomScale(zoom);
    	}
    }
    
	//------------------------------------------------------------
    // 実際にタッチイベントをディスパッチするスプライトを返します。
    //------------------------------------------------------------
	@Override
	public Sprite getBaseSprite()
	{	DfPageController page = getCurrentPage();
		// Touch dispatch goes through the current page's sprite, so null is returned while there
		// is no current page.
		return (page != null) ? page.getBaseSprite() : null;
	}

	//------------------------------------------------------------
	@Override
	public DfController getCurrentUnitContainer()
	{
		DfPageController page = getCurrentPage();
		if (page != null)
		{	return page.getCurrentUnitContainer();
		}
		else
		{	return null;
		}
	}
	
    //========================================
    // page
    //========================================
    
	//------------------------------------------------------------
	public int getNumberOfPages()
	{	return _children.size();
	}
	
	//------------------------------------------------------------
	public DfPageController getPage(int index)
	{
		// Delegates to getChild and casts the result, so the result depends on getChild's handling
		// of an index outside the child list.
		return (DfPageController)getChild(index);
	}

	//------------------------------------------------------------
	public int getPageIndex(DfPageController targetPage)
	{
		return getChildIndex(targetPage);
	}
	
	//------------------------------------------------------------
	public void addPage(IModel pageModel)
	{
		// A null model is logged and ignored. Otherwise the page is appended to the model and to
		// the child controllers, and the event reports the last index as the inserted one, with
		// the current page unchanged.
		if (pageModel == null)
		{	CmLog.error("pageModel must not be null.");
			return;
		}
		
		// ページをModelに追加
    	_model.add(pageModel);
    	
		// controller生成
    	DfUtility.attachChildControllerFromModel(pageModel, this, -1);
    	
	    // ページ追加のイベント
    	firePageInsertEvent(false, getNumberOfPages(), getCurrentPageIndex(), getNumberOfPages()-1);
	}
	
	//------------------------------------------------------------
	public void insertPageAt(int index, IModel pageModel)
	{	int count = getNumberOfPages();
		// Any index outside 0..count-1 appends instead; for example, with 3 pages, index 3 or -1
		// behaves like addPage.
		if (! (index >= 0 && count > index))
		{	addPage(pageModel);
			return;
		}
		
		if (pageModel == null)
		{	CmLog.error("pageModel must not be null.");
			return;
		}
    	
    	// The new model is placed before the model of the page now at this index, so the page ends
    	// up at that index.
    	DfPageController targetPage = getPage(index);
    	if (targetPage == null)
    	{	CmLog.error("no page controller at index %d.", index);
    		return;
    	}
    	IModel targetPageModel = targetPage.getModel();
    	if (targetPageModel == null)
    	{	CmLog.error("no page model at index %d.", index);
    		return;
    	}
    	
		// ページをModelに追加
    	_model.insertBefore(targetPageModel, pageModel);

		// controller生成
    	DfUtility.attachChildControllerFromModel(pageModel, this, index);

    	// currentPageの位置を調整
    	boolean isCurrentPageChanged = false;
    	int currentPageIndex = getCurrentPageIndex();
    	// A page inserted at or before the current page pushes it back by one; for example,
    	// current 2 and an insert at 1 makes the current index 3.
    	if (index <= currentPageIndex)
    	{	++currentPageIndex;
    		
    		_model.setProperty(ModelDef.CURRENTPAGE, currentPageIndex);
    		
    		isCurrentPageChanged = true;
    	}
    	
	    // ページ追加のイベント
    	firePageInsertEvent(isCurrentPageChanged, getNumberOfPages(), currentPageIndex, index);
	}

    //------------------------------------------------------------
    // ページが追加された
    //------------------------------------------------------------
    private void firePageInsertEvent(boolean isCurrentPageChanged, int numberOfPages, int currentPageIndex, int pageInserted)
    {	onPageStateChanged(PageEventContext.newPageEventContextOnInserted(isCurrentPageChanged, numberOfPages, currentPageIndex, pageInserted));
    }
    
	//------------------------------------------------------------
	public void removePageAt(int index)
	{
		// Wraps the single index in a list so removals take the same path as batch removals.
		List<Integer> indexes = new ArrayList<Integer>(1);
		indexes.add(Integer.valueOf(index));
		
		removePages(indexes);
	}
   
	//------------------------------------------------------------
	public void removePages(List<Integer> indexes)
	{
    	// The hook runs only when the current page is among those removed, and it runs before any
    	// model or controller is changed.
    	int oldCurrentPageIndex = getCurrentPageIndex();

		// カレントページが削除される場合、カレントページ変更前のイベントを上げる
    	if (indexes.contains(oldCurrentPageIndex))
    	{	beforeChangingCurrentPage();
    	}
		
		// model levelで、モデル削除
    	
		// currentPageIndex更新
    	int currentPageIndex = oldCurrentPageIndex;
    	// The old current page model is captured before anything is removed, so changeCurrentPage
    	// can compare it with the page that ends up current.
    	IModel oldCurrentPageModel = getPage(oldCurrentPageIndex)._model;
    	
    	// This value is the highest index left after the removal, not a count: 5 pages with 2
    	// removed gives 5 - 3 = 2.
    	int newNumberOfPages = getNumberOfPages() - (indexes.size() + 1);
    	
    	// forward index
    	for (int i=indexes.size()-1; i>=0; i--)
    	{	int pageIndex = indexes.get(i);
    		
    		// Each removed page in front of the current one shifts it down by one; for example,
    		// current 3 with [0, 1] removed becomes 1. A removed current page does not shift it,
    		// so the following page moves into its place.
    		if (pageIndex < currentPageIndex)
    		{	--currentPageIndex;
    		}
    	}
   	
    	// Clamps to the last remaining index; for example, removing page 4 of 5 while it is
    	// current gives 5 - 2 = 3.
    	if (currentPageIndex > newNumberOfPages)
    	{	currentPageIndex = newNumberOfPages;
    	}
    	
		boolean isCurrentPageChanged = false;
		if (oldCurrentPageIndex != currentPageIndex)
		{	_model.setProperty(ModelDef.CURRENTPAGE, currentPageIndex);
			isCurrentPageChanged = true;
		}
		
		// リンクリスト削除
		for (int i=indexes.size()-1; i>=0; i--)
		{	int index = indexes.get(i);
			// Pages are removed from the end of the list backwards, which keeps the lower indexes
			// valid only when the list is in ascending order.
			DfPageController targetPage = getPage(index);
			if (targetPage != null)
			{	_model.remove(targetPage._model);
	
				// controller level で削除
				DfUtility.detachChildController(targetPage);
			}
		}
		
		// currentPageが変わった場合、Pointer更新
		changeCurrentPage(oldCurrentPageModel, getPage(currentPageIndex)._model);

	    // ページ削除イベント
		firePageRemoveEvent(isCurrentPageChanged, getNumberOfPages(), currentPageIndex, indexes);
	}

    //------------------------------------------------------------
    // ページが削除された
    //------------------------------------------------------------
    private void firePageRemoveEvent(boolean isCurrentPageChanged, int numberOfPages, int currentPageIndex, List<Integer> pagesDeleted)
    {	onPageStateChanged(PageEventContext.newPageEventContextOnDeleted(isCurrentPageChanged, numberOfPages, currentPageIndex, pagesDeleted));
    }
    
	//------------------------------------------------------------
	public void movePage(int fromIndex, int toIndex)
	{
		CmLog.debug("NoteController.movePageAt from=%d to %d.", fromIndex, toIndex);
		
    	// An invalid source index is logged and nothing changes. The current page is tracked by
    	// its model rather than its index, so it stays current wherever the move puts it.
    	DfPageController fromPage = getPage(fromIndex);
		if (fromPage == null)
		{	CmLog.error("invalid fromPageIndex %d.", fromIndex);
			return;
		}

		// currentPageIndex更新
    	int oldCurrentPageIndex = getCurrentPageIndex();
    	IModel oldCurrentPageModel = getPage(oldCurrentPageIndex)._model;
    	
		// model levelで、モデルの移動
		DfPageController endPageController  = getPage(toIndex); // 現在番目にあるページを取得
		IModel fromPageModel = fromPage._model;
		// When a page exists at toIndex, the moved page goes before it. When toIndex equals the
		// page count, it goes to the end. Any other toIndex leaves the order unchanged.
		if (endPageController != null)
		{	IModel endPageModel    = endPageController._model;
			
			// 間にモデルを挿入
			_model.remove(fromPageModel);
			_model.insertBefore(endPageModel, fromPageModel);

			// The destination index is looked up after the removal, so it already reflects the
			// shift caused by taking the source page out.
			removeChildAt(getChildIndex(fromPage));
			insertChildAt(getChildIndex(endPageController), fromPage);
		}
		else if (
		getNumberOfPages() == toIndex)
		{	// 最後のページに移動
			_model.remove(fromPageModel);
			_model.add(fromPageModel);

			removeChildAt(getChildIndex(fromPage));
			addChild(fromPage);
		}

		// 新しい位置のcurrentPage変更
 		int newCurrentPageIndex = getChildIndex((DfPageController)getControllerOf(oldCurrentPageModel));
		// The current page is found again by its model after the move; for example, with current
		// 2, moving page 0 to the end makes the current index 1.
		_model.setProperty(ModelDef.CURRENTPAGE, newCurrentPageIndex);

		boolean isCurrentPageChanged = false;
		if (oldCurrentPageIndex != newCurrentPageIndex)
		{	isCurrentPageChanged = true;
		}
		
	    // ページ移動のイベント
		firePageMovedEvent(isCurrentPageChanged, newCurrentPageIndex, fromIndex, toIndex);
	}

    //------------------------------------------------------------
    // ページが移動された
    //------------------------------------------------------------
    private void firePageMovedEvent(boolean isCurrentPageChanged, int currentPageIndex, int fromPageIndex, int toPageIndex)
    {
    	// Turns toIndex into the page's final index. For example, with 5 pages, a move from 1 to 4
    	// inserts before the page that sits at index 3 once page 1 is taken out, so the page ends
    	// at 3.
    	if (fromPageIndex < toPageIndex)
    	{	--toPageIndex;
    	}
        onPageStateChanged(PageEventContext.newPageEventContextOnMoved(isCurrentPageChanged, currentPageIndex, getNumberOfPages(), fromPageIndex, toPageIndex));
    }

    //------------------------------------------------------------
	public PagesIterator getPagesIterator(ControllerContext context)
	{	return new PagesIterator(this, context);
	}
	
	/**
	 * Restores each page temporarily while it is being visited and turns it in when the iterator
	 * moves on. The caller must call release() after the last page, or that page stays restored.
	 */
	public class PagesIterator
	{
		DfNoteController _note;
		ControllerContext _context;
		int _index;
		DfPageController _page;
		
		public PagesIterator(DfNoteController nc, ControllerContext ct)
		{	_note = nc;
			_context = ct;
			_index = 0;
			_page = null;
		}
		
		public boolean hasNext()
		{	return _index < _note.getNumberOfPages();
		}
		
		/**
		 * The previous page is turned in before the next one is restored, so at most one page is
		 * held temporarily at a time.
		 */
		public DfPageController next()
		{	release();
		
			DfPageController page = _note.getPage(_index);
			
			_page = page;
			_page.restoreTemporary(_context);
			
			++_index;
			
			return page;
		}
		
		/**
		 * Safe to call repeatedly, because _page is cleared after it has been turned in.
		 */
		public void release()
		{
			if (_page != null)
			{	_page.turnInTemporary(_context);
				_page = null;
			}
		}
	}

    //------------------------------------------------------------
    // page change event
    //------------------------------------------------------------
    // onPageChanged
    //------------------------------------------------------------
    protected void onPageStateChanged(PageEventContext e)
    {   if (e != null && !onPageChangedEventListener.isEmpty())
    	{   onPageChangedEventListener.fire(e);
    	}
    }
    
	//------------------------------------------------------------
	public DfPageController getCurrentPage()
	{	return (DfPageController)getChild(getCurrentPageIndex());
	}

    //========================================
    // page 
    //========================================

	//------------------------------------------------------------
	public int getCurrentPageIndex()
	{	return _model.getPropertyAsInt(ModelDef.CURRENTPAGE, 0);
	}
    
	//------------------------------------------------------------
	protected void setCurrentPageIndex(int index)
	{	CmLog.debug("setCurrentPageIndex: %d", index);
		// Indexes outside the page list are ignored and no event is fired. Otherwise, in order:
		// the hook runs, the old model is captured, the index is stored, the pages are switched
		// and listeners are notified.
		if (0 <= index && index < _children.size())
		{	beforeChangingCurrentPage();
	
	    	// currentPageIndex更新
	    	IModel oldCurrentPageModel = getCurrentPage()._model;
	    	
			_model.setProperty(ModelDef.CURRENTPAGE, index);

			// currentPage変更後のイベント
			changeCurrentPage(oldCurrentPageModel, getPage(index)._model);

			// ページ変更イベント
			onPageStateChanged(PageEventContext.newPageEventContextOnCurrentPageChanged(index, getNumberOfPages()));
		}
    }

	//------------------------------------------------------------
	// 呼び出される前に(currentPageIndexがまだ変更されていない)、イベント要求がある
	//------------------------------------------------------------
	protected void beforeChangingCurrentPage()
	{	
	}

	//------------------------------------------------------------
    // currentPage変更後に呼び出される
	//------------------------------------------------------------
	private void changeCurrentPage(IModel oldCurrentPageModel, IModel currentPageModel)
	{	
		// Pages are swapped only when the page model really differs, or when no earlier page
		// existed. After that, the zoom and offset are re-read from the model, and anything that
		// changed is pushed to the viewport either way.
		if (oldCurrentPageModel != null)
		{	if (currentPageModel != null && !oldCurrentPageModel.equalsToModel(currentPageModel))
			{	DfPageController oldCurrentPage = (DfPageController)getControllerOf(oldCurrentPageModel);
				if (oldCurrentPage != null)
				{	oldCurrentPage.notifyPageDeactivating();
				}
				
				// restoreステート + activate
				prepareCurrentPage(false);
			}
		}
		else
		{	// 以前のcurrentPageが無い場合
			prepareCurrentPage(false);
		}
		
		// Sends the cached value, which updateZoomFromModel has just refreshed from the model.
		if (updateZoomFromModel())
		{	setStageZoom(_oldZoom);
		}
		if (updateOffsetFromModel())
		{	setStageOffset(_oldOffset.x, _oldOffset.y, false);
		}
	}

	//------------------------------------------------------------
    // currentPage変化時に呼び出される
    // page変化＝＞purge/bind＋currentPage activate・・・
    //------------------------------------------------------------
    protected void prepareCurrentPage(boolean isBindToWindow)
    {
    	// The purge manager is told about the new page before purging. A bind to the window skips
    	// the purge and only activates the page.
    	DfPageController currentPageController = getCurrentPage();

    	_purgeManager.onPageActivate(currentPageController);
    	
    	// purge
    	if (!isBindToWindow)
    	{	purge();
    	}
    	
    	// currrntPage=activate
    	if (currentPageController != null)
    	{	currentPageController.activate();
    	}
    }

    /**
     * When this returns true, pages that are not purge targets are restored during a purge pass.
     */
    protected boolean canRestoreOnPurge()
    {	return true;		// 表示するdefault
    }

    //========================================
    // zoom, offset
    //========================================

    //------------------------------------------------------------
	private boolean updateZoomFromModel()
	{
		// Refreshes the cache and returns true only when the model's zoom differs from the cached
		// zoom.
		float zoom = getZoom();

		if ( _oldZoom != zoom)
		{
			_oldZoom = zoom;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	//------------------------------------------------------------
	public void setOldZoom( float zoom )
	{
		// Overwriting the cache changes what the next page switch compares against, so an equal
		// model zoom is then not pushed to the viewport.
		_oldZoom = zoom;
	}
	//------------------------------------------------------------
	private boolean updateOffsetFromModel()
	{
		// Uses getOffsetX/Y, so the cache holds offsets with the overflow added back in.
		float offsetX = getOffsetX();
		float offsetY = getOffsetY();

		if ( _oldOffset.x != offsetX || _oldOffset.y != offsetY )
		{
			_oldOffset.x = offsetX;
			_oldOffset.y = offsetY;
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	//------------------------------------------------------------
	public float getZoom()
	{
		// Returns 1.0 (DEFAULT_MIN_ZOOM) when the model has no zoom.
		return (float)_model.getPropertyAsDouble(ModelDef.ZOOM, DfUtility.DEFAULT_MIN_ZOOM);
	}	

	//------------------------------------------------------------
	public void setZoom(float zoom, boolean isApplyVewport)
	{
    	// The model is written only when the value differs, and the viewport is updated only when
    	// the caller asks for it.
    	if ((float)_model.getPropertyAsDouble(ModelDef.ZOOM, DfUtility.DEFAULT_MIN_ZOOM) != zoom)
    	{	_model.setProperty(ModelDef.ZOOM, zoom);
    	}

    	if (isApplyVewport)
    	{	setStageZoom(zoom);
    	}
	}	
	
	//------------------------------------------------------------
	public void setOffset(float offsetX, float offsetY, boolean isApplyVewport, boolean isAnimation)
	{

    	// The model stores the offset minus the overflow. For example, offsetX 30 with
    	// overflow.left 5 stores 25, which getOffsetX later returns as 30. The viewport is given
    	// the unadjusted offset.
    	float oldOffsetX = (float)_model.getPropertyAsDouble(ModelDef.OFFSET_X, 0.0d);
    	float oldOffsetY = (float)_model.getPropertyAsDouble(ModelDef.OFFSET_Y, 0.0d);
		if (offsetX -_overflow.left != oldOffsetX || offsetY -_overflow.top != oldOffsetY)
		{
			// overflow
			_model.setProperty(ModelDef.OFFSET_X, offsetX-_overflow.left);
			_model.setProperty(ModelDef.OFFSET_Y, offsetY-_overflow.top);
		}

		if (isApplyVewport)
    	{	setStageOffset(offsetX, offsetY, isAnimation);
    	}
	}

	//------------------------------------------------------------
	public float getOffsetX()
	{	// overflow
		// Adds the left overflow back, the reverse of the subtraction in setOffset.
		return (float)_model.getPropertyAsDouble(ModelDef.OFFSET_X, 0.0) +_overflow.left;
	}

	//------------------------------------------------------------
	public float getOffsetY()
	{
		// overflow
		return (float)_model.getPropertyAsDouble(ModelDef.OFFSET_Y, 0.0) +_overflow.top;
	}

	//------------------------------------------------------------
	public ThicknessF getOverflow()
	{	return _overflow;
	}

	//------------------------------------------------------------
	public void setOverflow(ThicknessF overflow)
	{	_overflow = overflow;
	}
	
	//------------------------------------------------------------
	public PurgeManager getPurgeManager()
	{	return _purgeManager;
	}
	
	//------------------------------------------------------------
	public int getStageBackgroundColor()
	{
		// A fixed gray, independent of the model.
		return Color.GRAY;
	}

    //========================================
    // for implement child class
    //========================================

	public DfPageController.WaType queryWorkareaLayoutOnActivation()
	{
		// ページコントローラが適切な値を返す
		return DfPageController.WaType.UNDEFINED;
	}
}
