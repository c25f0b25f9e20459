package com.zenvitec.nt;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.itemlist.NtJumpLocationSettingSupport;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.PenSettings2;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.MazecAction;
import com.zenvitec.un.text.SearchWordUtil;
import com.zenvitec.un.text.UnTextUnit;
import java.util.Map;

/**
 * ノートコントローラー
 */
public class NtNoteController extends DfNoteController implements
        ICommandProcessor, INtAppFrame, UiDialog.Callback,
        INsDirectionHandler, INtController
{

//---------------------------------------------------------------------------
// インスタンス変数
//---------------------------------------------------------------------------

	/** メモリ位置指定・情報の表示のモードの保存 */
	private NoteMode _saveNoteMode;
    
    /** メモリ位置指定・情報機能: ラバーバンドサポート. */
    private NtJumpLocationSettingSupport _rubberBand;

//---------------------------------------------------------------------------
// ラバーバンド、メモリ座標位置指定・情報表示 関連
//---------------------------------------------------------------------------

    /** メモリ位置指定・情報機能のモード開始.
      */
    void jumpSettingModeStart() {
        // コマンド有効・無効表示状態更新＆ラバーバンド生成
        updateCommandStateForJumpSettingMode();
        NtEditorWindowController.getInstance();

        // 未生成であれば生成する
        if (_rubberBand == null) {
            // Created once and reused, so later starts begin from the same support object.
            _rubberBand = new NtJumpLocationSettingSupport(this);
        }

        // ビューポートのパン操作は2本指とする。
        getViewport().setNumberOfTouchesPanGesture(2);

        // ラバーバンド操作開始
        _rubberBand.begin(_saveNoteMode);

	}

    /** メモリ位置指定・情報機能のモード一時休止状態からの復帰。
      */
    public void resumeJumpSettingMode() {
    	// Does nothing if the mode has never been started.
    	if (_rubberBand != null) {
    		_rubberBand.contextShowDelay();
    	}

    }

    /** メモリ位置指定・情報機能のモードにおけるコマンドの有効/無効化の実行.
      */
    void updateCommandStateForJumpSettingMode() {

        NtCommandManager commandManager = getCommandManager();
        if (commandManager != null) {
            // ノートモード／詳細表示ウィンドウ／メモリ位置指定のコマンド状態を更新
            commandManager.enableCommand(NtCommand.CMD_SET_NOTEMODE, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_DETAIL_WINDOW, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_MEMORY_LOCATION, NtCommandManager.Grayout.AUTO);
        }
    }

//---------------------------------------------------------------------------
// ペン、消しゴム種類選択関連
//---------------------------------------------------------------------------

    /**
     * ペン選択処理
     * @param context イベントオブジェクト
     */
    void handleSetPen(CmContext context) {
        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");

        // ペン選択
        int index = ((Integer)context.getExtData("index")).intValue();
        // Selecting the pen that is already current opens its attribute dialog instead of
        // reselecting it.
        if (index == penSettings.getCurrentIndex()) {

            // すでに選択されているペンと同じペンが選択された場合は属性画面を表示する
            handleSetPen2(context);
        } else {

            // 新しいペンが選択された場合
            penSettings.setCurrentIndex(index);
            broadcastPenChangedWithIndex(index);

            // コマンド状態更新
            getCommandManager().selectCommand(NtCommand.CMD_SELECTPEN, index);
        }
    }

    /**
     * ペン変更処理
     * @param context イベントオブジェクト
     */
    void handleSetPen2(CmContext context) {
        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");

        // ペン選択
        int index = ((Integer)context.getExtData("index")).intValue();
        // Unlike handleSetPen, this always opens the dialog, switching to the pen first if needed.
        if (index != penSettings.getCurrentIndex()) {

            // 新しいペンが選択された場合
            penSettings.setCurrentIndex(index);
            broadcastPenChangedWithIndex(index);

            // コマンド状態更新
            getCommandManager().selectCommand(NtCommand.CMD_SELECTPEN, index);
        }

        // ペンの属性を変更する画面を表示する
        showPenAttr(index, false);
    }

    /**
     * レーザーポインターの色変更処理
     * @param context イベントオブジェクト
     */
    void handleChangeLaserPointerColor(CmContext context) {

        // コマンド状態更新
        getCommandManager().selectCommand(NtCommand.CMD_LASER_POINTER_COLOR_CHANGED, 0);
    }

    /**
     * ペンの属性を変更する画面を表示する処理
     * @param context イベントオブジェクト
     */
    void handleShowPenAttr(CmContext context) {
        int index = ((Integer)context.getExtData("index")).intValue();
        boolean fromMazec = ((Boolean)context.getExtData("fromMazec")).booleanValue();

        // ペンの属性を変更する画面を表示する
        showPenAttr(index, fromMazec);
    }

    /**
     * ペンの属性を変更する画面を表示する
     * @param index ペンのインデックス
     */
    void showPenAttr(final int index, boolean fromMazec) {
        FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		if (fm == null) {
			return;
		}
		// Only one pen dialog at a time. This tag must stay the same as the one passed to show
		// below.
		if (fm.findFragmentByTag("PenSettings") != null) {
			return;
		}

        // ペンの属性を変更する画面を表示する
        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
        penSettings.getPenAt(index);
        
        NtPenSettings masterPenSettings = NtShapePenSettings.getMasterPenSettings();
        // The dialog edits the master set's style at this index, not the regular one.
        NtPenStyle penStyle = masterPenSettings.getPenAt(index);
        
        final PenSettings2 dlg = new PenSettings2(penStyle, false, fromMazec);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle args, boolean withOk) {
				// Cancelling the dialog changes nothing. OK applies the style even if no attribute
				// was edited.
				if (withOk) {
		            // 新しいペンスタイルを適用する
		        	// ペンの属性が変更された場合とされていない場合がある
		            changePenSettings(dlg.getPenStyle(), index);
				}
			}
        });
        dlg.show(fm, "PenSettings");
    }

    /**
     * 新しいペンスタイルを適用する
     * 現在選択されているインデックスのペンを新しいペンスタイルで置き換える
     */
    public void changePenSettings(NtPenStyle newPenStyle) {
        int index = -1;
        // In text mode the pen index comes from the stored Mazec palette tab, not from the current
        // pen selection.
        if (getToolMode() == NtDocument.ToolMode.TEXT) {
            index = NtUserDefaults.getInstance().getIntValue("MazecPenPaletteCurrentTab", -1);
        } 
        changePenSettings(newPenStyle, index);
    }

    /**
     * 新しいペンスタイルを適用する
     * 指定されたインデックスのペンを新しいペンスタイルで置き換える
     */
    public void changePenSettings(NtPenStyle newPenStyle, int index) {

        // インデックス未指定の場合は現在選択されているインデックスのペンを新しいペンスタイルで置き換える
        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
        // A negative index (for example -1 from the overload outside text mode, or when no Mazec
        // tab is stored) means the currently selected pen.
        if (index < 0) {
            index = penSettings.getCurrentIndex();
        }

        NtPenSettings masterPenSettings = NtShapePenSettings.getMasterPenSettings();
        NtPenSettings shapePenSettings = NtShapePenSettings.getShapePenSettings();

        // The master set is updated before newPenStyle.type is overwritten below. Note that the
        // caller's style object is changed in place.
        masterPenSettings.updatePen(newPenStyle, index);

		// In school mode the regular pen set also receives the shape type ("markerpen" becomes
		// "shapemarkerpen", anything else becomes "shapepen"), so both sets end up holding the
		// shape style.
		boolean schoolMode = NtUserDefaults.getInstance().getBoolValue("forSchoolShapePenMode", false);
		if (schoolMode) {
		    if (newPenStyle.type.equals("markerpen")) {
		        newPenStyle.type = "shapemarkerpen";
		    } else {
		        newPenStyle.type = "shapepen";
		    }
		    shapePenSettings.updatePen(newPenStyle, index);
		    penSettings.updatePen(newPenStyle, index);

		} else {
		    // Outside school mode the regular set is updated before the type is rewritten, so it
		    // keeps the style's own type, and only the shape set gets the shape type.
		    penSettings.updatePen(newPenStyle, index);

		    if (newPenStyle.type.equals("markerpen")) {
		        newPenStyle.type = "shapemarkerpen";
		    } else {
		    	newPenStyle.type = "shapepen";
		    }
		    shapePenSettings.updatePen(newPenStyle, index);
		}

        // ビューにブロードキャストする
        broadcastPenChangedWithIndex(index);

        // 必要なコマンドの状態を更新する
        getCommandManager().selectCommand(NtCommand.CMD_PEN_UPDATE, index);
        MazecAction.sendPenInfo(getViewport());
    }

    /**
     * インデックスを指定しペンが切り替えられたことをページ以下の全ビューに通知する
     */
    void broadcastPenChangedWithIndex(int index) {
        NtPageController page = getCurrentPage();
        page.broadcastEventToDescendent(new NtToolChangedContext(NtToolChangedContext.Kind.PenIndex, index), true);
    }

    /**
     * 消しゴム変更処理
     * @param context イベントオブジェクト
     */
    void handleSetEraser(CmContext context) {
        NtEraserSettings eraserSettings = (NtEraserSettings)NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");

        // 消しゴム選択
        int index = ((Integer)context.getExtData("index")).intValue();
        eraserSettings.setCurrentIndex(index);
        broadcastEraserChangedWithIndex(index);

        // コマンド状態更新
        getCommandManager().selectCommand(NtCommand.CMD_SELECTERASER, index);
    }
    
    /**
     * なげなわ-ぬきなげなわ切り替え処理
     * @param context イベントオブジェクト
     */
    void handleSetSelectType(CmContext context) {
    	
        // なげなわのタイプ選択
        int index = ((Integer)context.getExtData("index")).intValue();
        // The lasso kind is persisted, so it is kept across sessions.
        NtUserDefaults.getInstance().setValue("RubberBandKindIndex", index);
        broadcastSelectChanged(index);

        // コマンド状態更新
        getCommandManager().selectCommand(NtCommand.CMD_SELECTRUBBERBANDKIND, index);
    }    

    /**
     * インデックスを指定し消しゴムが切り替えられたことをページ以下の全ビューに通知する
     */
    void broadcastEraserChangedWithIndex(int index) {
        NtPageController page = getCurrentPage();
        page.broadcastEventToDescendent(new NtToolChangedContext(NtToolChangedContext.Kind.EraserIndex, index), true);
    }


//---------------------------------------------------------------------------
// テキストメイン、サブ画面表示・非表示 関連
//---------------------------------------------------------------------------

    /**
     * テキストモードでフォーカス中のテキストUnitのソフト入力の表示・非表示を切り替える.
     */
    void handleTextShowHideMazec() {
        // text-modeかどうかを判定
        if (getToolMode() != NtDocument.ToolMode.TEXT) return;

        // 編集中Unitを取得
        if (getFocusUnit() instanceof UnTextUnit) {
            UnTextUnit activeUnit = (UnTextUnit)getFocusUnit();
            
            // The instanceof check above already excludes null.
            if (activeUnit != null) {            
                // NtEditorWindowControllerを取得
                NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
                
                // ソフトキーボード表示非表示トグル
                editorWindowController.toggleSoftInput(activeUnit.getViewForSoftInput());
            }
        }
    }

//---------------------------------------------------------------------------
// テキスト検索 関連
//---------------------------------------------------------------------------

	class SearchTextContext {
		public boolean cancelEnd;
		public boolean findModel;
		public IModel resultModel;
		public NtTextSearchPosition resultRange;
		public IModel searchFromModel;
	};

    /**
     * 検索語句検索バーを表示する.
     * @param context 関連情報
     */
    void handleShowSearchTextBar(CmContext context) {

    	// 変更通知(すでにテキスト検索中のときは位置更新してハイライトを更新)
        NtPageController page = getCurrentPage();
        page.broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);

        // コマンド状態更新
		NtCommandManager commandManager = getCommandManager();
    	if (null != commandManager) {
	    	commandManager.enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.AUTO);
	    	commandManager.enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.AUTO);
    	}

        // INtEditorを取得
        INtEditor editorDelegate = getEditorDelegate();
        if (editorDelegate != null) {

	    	// ツールバー位置調整
    		editorDelegate.updateSearchTextBarPosition();

    		// ツールバー画面表示
	    	editorDelegate.getSearchTextBar().show();
        }
    }

    /**
     * 検索語句検索バーを非表示にする.
     * @param context 関連情報
     */
    void handleHideSearchTextBar(CmContext context) {

        // ハイライト解除の画面更新
    	NtTextSearchUtil.processAfterSearchTextWithResult(null, null, null, false, null);

    	// INtEditorを取得
        INtEditor editorDelegate = getEditorDelegate();
        if (editorDelegate != null) {

        	// ツールバーを非表示にする
	    	editorDelegate.getSearchTextBar().hide();
        }

    	// 変更通知(ハイライトをクリア)
        NtPageController page = getCurrentPage();
        page.broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
    }

    /**
     * テキスト検索 (next)
     * @param context 関連情報
     */
    void handleSearchTextNext(CmContext context) {
    	handleSearchText(context, true, true);
    }
    
    /**
     * テキスト検索 (prev)
     * @param context 関連情報
     */
    void handleSearchTextPrev(CmContext context) {
    	handleSearchText(context, true, false);
    }
    

    /**
     * テキスト検索 (next/prev)
     * 検索対象が見つからなかった場合、開始モデルまで周回し、
     * 開始モデルの先頭/末尾から検索し直すものとする。
     * @param context 関連情報
     * @param showNotFoundMessage 見つからなかった時のメッセージ表示制御(false:非表示)
     * @param directionNext 【IN】 nextサーチ:true, prevサーチ:false
     */
    void handleSearchText(CmContext context, final boolean showNotFoundMessage, final boolean directionNext) {

    	//--------------------------------------------------------------------------------
        // 有効なNtTextSearchInUnitModelFactoryの取得
        //--------------------------------------------------------------------------------

    	// 検索バーからテキスト検索のFactoryを取得
    	final NtTextSearchInUnitModelFactory textSearchFactory;
        final INtEditor editorDelegate = getEditorDelegate();
        if (editorDelegate != null) {
        	textSearchFactory = editorDelegate.getSearchTextBar().getTextSearchFactory();
        } else {
        	textSearchFactory = null;
        }

        // Factoryが存在してれば検索を実行
        if (textSearchFactory == null)
        	return;

        //--------------------------------------------------------------------------------
        // 検索コンテキストの設定
        //--------------------------------------------------------------------------------

        // 検索キーワードとオプションを取得
        Object searchWord = context.getExtData("searchWord");
    	// A searchWord that is not a String becomes null. A missing or non-Boolean ignoreCase
    	// means case-sensitive.
    	final String  keyword = (searchWord instanceof String) ? (String) searchWord : null;
        Object ignoreCase = context.getExtData("ignoreCase");
    	final boolean compareNoCase = (ignoreCase instanceof Boolean) ? ((Boolean) ignoreCase).booleanValue() : false;


        CmLog.info("search text {0} : keyword : ({1})", directionNext ? "next" : "prev", keyword);
        for (int i = 0; i < keyword.toCharArray().length; i++) {
        	CmLog.info("search text {0} : keyword code : {1,0:X5}", directionNext ? "next" : "prev", (int)keyword.toCharArray()[i]);
        }

        // コンテキスト初期化
        // 検索処理の途中でユーザーが画面を切り替えキャンセルさせるフラグ
        final NtTextSearchUtil.NtTextSearchContext searchContext = new NtTextSearchUtil.NtTextSearchContext();
        // 指定Unitが検索対象Unitかどうかを判定するハンドラー
        final NtTextSearchUtil.INtTextSearchUtilHandler checkModelHandler = new NtTextSearchUtil.INtTextSearchUtilHandler() {
			@Override
			public NtTextSearchUtil.TextSearchCheckResult textSearchCheckModel(IModel model) {
				NtTextSearchUtil.TextSearchCheckResult result = new NtTextSearchUtil.TextSearchCheckResult(false, false);
				// 検索中のキャンセル判定
				if (searchContext.isSearchCancelled()) {
					return result;
				}
				if (textSearchFactory.canSearchModel(model)) {
					// キャッシュからのページ復元を行う
			        IModel pageModel = NtTextSearchUtil.getPageModelFromPageInnerModel(model);
			        // The page holding the model may have been purged from the cache. It is
			        // restored before its units are examined, and the returned map gives the
			        // visibility of the restored layers.
			        Map<String, Boolean> layerVisibleMap = searchContext.checkPurgedAndRestorePage(pageModel);
			        result.checkRestorePage = true;
			        
			        // 表示中または復元されたレイヤーのみ検索対象とする.
	            	DfController controller = getDocument().getControllerOf(model);
	            	NtUnitController unitController = null;
	            	// instanceof is false for null, and any other controller type leaves
	            	// unitController null.
	            	if (controller != null && controller instanceof NtUnitController) {
	            		unitController = (NtUnitController) controller;
	            	}
	            	// A unit is searchable only if its layer is visible, or if the restore map
	            	// marks that layer as visible. A unit without a NtUnitController is never
	            	// searchable.
	            	if (unitController != null) {
	            	    if (unitController.layerController().getVisible()) {
			    			result.hasSearchModel = true;
	        	        } else if (layerVisibleMap != null && layerVisibleMap.containsKey(unitController.layerController().getLayerId())
	        	        		&& layerVisibleMap.get(unitController.layerController().getLayerId())) {
	        	        	result.hasSearchModel = true;
	        	        }
	            	}
				}
				return result;
			}
		};

		//--------------------------------------------------------------------------------
        // 次/前のテキスト検索の実行(ui-thread)
        //--------------------------------------------------------------------------------

		// 検索処理から結果を受け渡す受け皿(コンテキスト)
        final SearchTextContext handleSearchContext = new SearchTextContext();
        // 結果の初期化
        handleSearchContext.cancelEnd = false;
        handleSearchContext.findModel = false;
        handleSearchContext.resultModel = null;
        handleSearchContext.resultRange = null;
        handleSearchContext.searchFromModel = null;

        // 次/前のテキスト検索オペレーションを生成する
        final boolean  compareNoCase2 = compareNoCase;
        final String keyword2 = keyword;
        Runnable searchTask = new Runnable() {
            @Override
            public void run() {

            	// Every exit from this task, including the early returns, passes through the
            	// finally block, so endSearchContext runs exactly once per search.
            	try {
					if (!searchContext.isSearchCancelled()) {

					    // 大文字小文字の区別の指定
						SearchWordUtil.CompareOptionType compareOption = SearchWordUtil.CompareOptionType.None;
						if (compareNoCase2) {
							compareOption = SearchWordUtil.CompareOptionType.NoCase;
						}

	            		IModel foundModel = null;
	            		NtTextSearchPosition foundResultRange = null;

	            		// 範囲拡張タイプ
	            		INtTextSearchInUnitModelProvider.NtTextSearchType searchRangeType = (getEditMode() == NtDocument.EditMode.EDITMODE)
	            				? INtTextSearchInUnitModelProvider.NtTextSearchType.NtTextSearchType_EditMode
	            				: INtTextSearchInUnitModelProvider.NtTextSearchType.NtTextSearchType_ViewMode;

	            		//--------------------------------------------------------------------------------
	            		// 検索開始位置の決定
	            		//--------------------------------------------------------------------------------

	            		// Viewモード、Laserモードではページの前後から検索を始める
	            		if (getEditMode() == NtDocument.EditMode.VIEWMODE || getEditMode() == NtDocument.EditMode.LASERMODE) {
	            			// ページ以下にハイライト表示があるか判定する
	            			if (NtTextSearchUtil.hasHighlightTextInChildModels(getCurrentPage().getModel(), textSearchFactory)) {
	            				if (directionNext) {
	            					// ページの最後のUnitの次から処理する
	            					foundModel = NtTextSearchUtil.getNextModel(NtTextSearchUtil.getLastChildModel(getCurrentPage().getModel()), checkModelHandler, searchContext);
	            					if (foundModel != null) {
	            						INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	            						if (provider != null) {
	            							foundResultRange = provider.searchBeginPosition(foundModel);
	            						}
	            					}
	            				} else {
	            					// ページの前から処理する
	            					foundModel = NtTextSearchUtil.getPrevModel(getCurrentPage().getModel(), checkModelHandler, searchContext);
	            					if (foundModel != null) {
	            						INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	            						if (provider != null) {
	            							foundResultRange = provider.searchEndPosition(foundModel);
	            						}
	            					}
	            				}
	            			} else if (directionNext) {
	            				foundModel = NtTextSearchUtil.getNextModel(getCurrentPage().getModel(), checkModelHandler, searchContext);
	            				if (foundModel != null) {
	            					INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	            					if (provider != null) {
	            						foundResultRange = provider.searchBeginPosition(foundModel);
	            					}
	            				}
	            			} else {
	            				foundModel = NtTextSearchUtil.getPrevModel(NtTextSearchUtil.getLastChildModel(getCurrentPage().getModel()), checkModelHandler, searchContext);
	            				if (foundModel != null) {
	            					INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	            					if (provider != null) {
	            						foundResultRange = provider.searchEndPosition(foundModel);
	            					}
	            				}
	            			}
	            		}
	            		// Editモードでは検索可能なFocusUnitがあればその現在位置から検索を始める
	            		else if (getFocusUnit() != null && textSearchFactory.canSearchModel(getFocusUnit().getModel())) {
	            			IModel searchFromEditModel = getFocusUnit().getModel();
	            			foundModel = searchFromEditModel;
	            			INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(searchFromEditModel);
	            			if (provider != null) {
	            				foundResultRange = provider.searchCurrentPosition(searchFromEditModel, directionNext);
	            			}
	            			handleSearchContext.searchFromModel = searchFromEditModel;
	            		}
	            		else {
	            			// 前回の検索結果のModelから検索を始める
	            			IModel searchFromEditModel = NtTextSearchUtil.getNextSearchResultModel(getCurrentPage().getModel(), getCurrentPage().getModel(), textSearchFactory, searchContext);
	            			if (searchFromEditModel != null) {
	            				handleSearchContext.searchFromModel = searchFromEditModel;
	            				foundModel = searchFromEditModel;
	            				final INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(searchFromEditModel);
	            				if (provider != null) {
	            					NtTextSearchPosition tempResultRange = null;
	            					NtTextSearchPosition hightLightTextRange = provider.lastHighlightTextRange(searchFromEditModel);
	            					if (hightLightTextRange != null) {
	            						tempResultRange = provider.positionInRange(hightLightTextRange, directionNext);
	            					}
	            					// The old highlight is cleared on the UI thread only when a
	            					// resume position was derived from it. If no range was found,
	            					// foundResultRange is left null.
	            					if (tempResultRange != null) {
	            						// ハイライトを解除する
	            						final IModel highlightRangeModel = searchFromEditModel;
	            						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	            							@Override
	            							public void run() {
	            								provider.setHighlightTextRange(highlightRangeModel, null);
	            							}
	            						});
	            					}
	            					foundResultRange = tempResultRange;
	            				}
	            			}

	            			// Fallback when no resume model exists: the search starts from the
	            			// page's neighbouring models. This step is skipped if the search was
	            			// already cancelled.
	            			if (foundModel == null && !searchContext.isSearchCancelled()) {
	            				if (directionNext) {
	            					// 現在ページの次のModelの先頭から検索する
	            					foundModel = NtTextSearchUtil.getNextModel(getCurrentPage().getModel(), checkModelHandler, searchContext);
	            					if (foundModel != null) {
	            						INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	            						if (provider != null) {
	            							foundResultRange = provider.searchBeginPosition(foundModel);
	            						}
	            					}
	            				} else {
	            					// 現在ページの前のModelの末尾から検索する
	            					foundModel = NtTextSearchUtil.getPrevModel(getCurrentPage().getModel(), checkModelHandler, searchContext);
	            					if (foundModel != null) {
	            						INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	            						if (provider != null) {
	            							foundResultRange = provider.searchEndPosition(foundModel);
	            						}
	            					}
	            				}
	            			}
	            		}

						// cancelEnd is recorded before the early return below, so finishTask can
						// tell a cancelled start-model lookup from one that found nothing. Only in
						// the first case is the not-found message suppressed.
						handleSearchContext.cancelEnd = searchContext.isSearchCancelled();
            			// 検索開始モデルがなければ終了する
                        if (foundModel == null)
	                	{
                        	return;
        	            }

						// From here on finishTask treats the search as having had a start model. A
						// missing match then means "not found", not "nothing to search".
						handleSearchContext.findModel = true;

        	            INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	                    NtTextSearchPosition rangeMatch = null;
                    	IModel targetModel = foundModel;
                    	NtTextSearchPosition targetResultRange = foundResultRange;
                    	// Counts returns to the start model. The loop below stops at the first
                    	// one.
                    	int searchOnece = 0;
	            		// Visits models one at a time in the search direction. Each pass searches
	            		// the current model from targetResultRange, and the pass ends on a match,
	            		// on cancellation, or after one full round back to foundModel.
	            		while (!searchContext.isSearchCancelled()) {
		                    	if (provider == null) {
		                    		rangeMatch = null;
		                    	} else if (directionNext) {
	                                rangeMatch = provider.searchNext(targetModel, keyword2, compareOption, targetResultRange, searchRangeType);
		                    	}
		                    	else {
		                    		rangeMatch = provider.searchPrev(targetModel, keyword2, compareOption, targetResultRange, searchRangeType);
	        	            	}

		                    	if (rangeMatch != null) {
		                            handleSearchContext.resultModel = targetModel;
		                            handleSearchContext.resultRange = rangeMatch;
		                			break;
		                    	}

			                    if (directionNext) {
		            		        targetModel = NtTextSearchUtil.getNextModel(targetModel, checkModelHandler, searchContext);
			                    }
			                    else {
		            		        targetModel = NtTextSearchUtil.getPrevModel(targetModel, checkModelHandler, searchContext);
			                    }

	                            // 次開始位置のモデルがある場合、テキスト以外のモデルかもしれないのでハンドラーを取得し直す
	                            provider = textSearchFactory.getProvider(targetModel);

						        if (provider != null) {
							        if (directionNext) {
 								        targetResultRange = provider.searchBeginPosition(targetModel);
								    }
								    else {
										targetResultRange = provider.searchEndPosition(targetModel);
						            }
					            }
							    // The walk stops as soon as it wraps back round to the model it
							    // started from. The part of that start model before the start
							    // position (or after it, for prev) is searched separately below,
							    // so no model is scanned twice.
							    if (targetModel.equalsToModel(foundModel)) {
				        			searchOnece++;
                                }

					            // 2Loop目は探さない
								if (searchOnece >= 1) {
									break;
	                		    }
	                    	}

	            		    // Only after a full round without a match does the start model get a
	            		    // second, partial search, beginning from its begin (next) or end
	            		    // (prev) position.
	            		    if (!searchContext.isSearchCancelled()) {
	            				// 見つからなかった場合は開始モデルの先頭/末尾から検索し直す
	        		            if (handleSearchContext.resultModel == null || handleSearchContext.resultRange == null) {
	        			            provider = textSearchFactory.getProvider(foundModel);
	        			            if (provider != null) {
	        			                if (directionNext) {
										    targetResultRange = provider.searchBeginPosition(foundModel);
	            							// If the start position already equals the model's
	            							// begin position, the whole start model was covered by
	            							// the first pass. Returning here leaves findModel true
	            							// and resultModel null, so finishTask shows the
	            							// not-found result. The finally block still ends the
	            							// search context.
	            							if (provider.isEqualToPosition(foundResultRange, targetResultRange)) {
	            								return;
	            					        }
	        					            rangeMatch = provider.searchNext(foundModel, keyword2, compareOption, targetResultRange, searchRangeType);
	        					            if (rangeMatch != null) {
	        					            	handleSearchContext.resultModel = foundModel;
	        					            	handleSearchContext.resultRange = rangeMatch;
	        				                }
	        			                }
	        			                else {
									        targetResultRange = provider.searchEndPosition(foundModel);
	            							// Same check for prev: a start at the model's end
	            							// position means nothing is left to search.
	            							if (provider.isEqualToPosition(foundResultRange, targetResultRange)) {
	            								return;
	            							}
	        					            rangeMatch = provider.searchPrev(foundModel, keyword2, compareOption, targetResultRange, searchRangeType);
	        					            if (rangeMatch != null) {
	                                            handleSearchContext.resultModel = foundModel;
	                                            handleSearchContext.resultRange = rangeMatch;
	        				                }
	        			                }
	        			            }
	        		            }
	    			    	} else {
	    			    		// Marks the run as cancelled, so finishTask skips both the
	    			    		// not-found result and the focus change.
	    			    		handleSearchContext.cancelEnd = true;
	    			    	}
	            	}
            	} finally {
                	// SearchText唯一の終了点
            		searchContext.endSearchContext();
            	}
            }
        };
    	
        // 次/前のテキスト検索の結果画面更新(ui-thread)
        Runnable finishTask = new Runnable() {
            @Override
            public void run() {
    			// A result is shown only when a start model was found and the search was not
    			// cancelled. A cancelled search with a start model updates nothing.
    			if (handleSearchContext.findModel) {
    				if (!handleSearchContext.cancelEnd) {
	    	            if (handleSearchContext.resultModel == null || handleSearchContext.resultRange == null) {
				        	NtTextSearchUtil.processAfterSearchTextWithResult(null, null, handleSearchContext.searchFromModel, showNotFoundMessage, textSearchFactory);
	    	            } else {
		                    // アクティブページの変更
		                	// 選択Unitの変更
	        	        	NtTextSearchUtil.changeCurrentPageAndSetFocusWithNoteController(
	        	        			NtNoteController.this,
	        	        			handleSearchContext.resultModel,
	        	        			handleSearchContext.resultRange,
	        	        			handleSearchContext.searchFromModel,
	        	        			textSearchFactory);
	    	            }
    				}
    			}
    			else {
	            	// 検索開始モデルが見つからなかった場合
		        	NtTextSearchUtil.processAfterSearchTextWithResult(null, null, handleSearchContext.searchFromModel, !handleSearchContext.cancelEnd, textSearchFactory);
	            }
			}
        };

        // 検索キャンセル処理
    	Runnable cancelHandler = new Runnable() {
    		@Override
    		public void run() {
    		    searchContext.setSearchCancelled(true);
    		}
    	};

        // Both tasks go through safeRunOnUIThread, searchTask first, then finishTask. finishTask
        // reads handleSearchContext only after searchTask has filled it in.
        CmTaskManager.getInstance().safeRunOnUIThread(searchTask);
        CmTaskManager.getInstance().safeRunOnUIThread(finishTask);
    }
};
