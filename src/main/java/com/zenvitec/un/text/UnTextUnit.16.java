package com.zenvitec.un.text;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ctold.CtEventTagChanged;
import com.zenvitec.ctold.CtIdGenerator;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.CtTaggedObjectFilter;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtTextSearchUtil;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.text.collabo.UnTextUnitDirectionData;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.paragtable.ParagraphInfo;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.util.UnRubberBandSupport;
import com.zenvitec.un.util.UnTaggableSaveObject;
import java.util.ArrayList;
import java.util.List;

public class UnTextUnit extends NtUnitController	implements 
                                                  IUnTextUnitDelegate, 
                                                  ITUInputConnectionClient,
                                                  ITextUndoManager,
                                                  IUndoOrRedoEventHandler,
                                                  LongPressListener,
                                                  ViewportListener,
                                                  UiDialog.OnGlobalShowDismissListener,
                                                  NtMazecImsManager.ToggleListener,
                                                  INsDirectionHandler,
                                                  IStringWithStrokesArrayDelegate{
	private ControllerContext.MediaType mediaType;
	private TextSprite	textSprite;
	
	private boolean editing; // 編集中かどうか
	
	private boolean _collaboModified = false;  
	private boolean _collaboOtherEditting = false;		// 他ユーザの編集中フラグ
	
	// rubber band
	private UnRubberBandSupport		_rubberBand;
	
	// input connection
	private boolean _isSupportReedit;
	
	// focus
	private NtDocument.EditMode		editMode = null;		// 最後に知ったeditMode
	
	// tag
	private CtIdGenerator _tagIdGenerator;
	
	@Override
	public String getDirectionHandlerID() {
		return getUnitId();
	}

	@Override
	public void handleDirections(List<NsReceivedDirection> receivedDirections, INsDirectionObserver observer, Runnable onCompleted) {
		ArrayList<UnTextUnitDirectionData> directionDatas = null;
		
		try {

			int cnt = receivedDirections.size();
			directionDatas = new ArrayList<UnTextUnitDirectionData>();
			UnTextUnitDirectionData textModelTypeDirection = null;
			// Walks newest to oldest so the first text-model direction met is the latest one;
			// add(0, ...) then restores arrival order in directionDatas.
			for (int i = cnt - 1; i >= 0; i--) {
				NsReceivedDirection receivedDirection = (NsReceivedDirection)receivedDirections.get(i);
				if (UnTextUnitDirectionData.isTargetTextModelDirection(receivedDirection.direction())) {
					// テキストモデルのディレクション
					IModel model = (IModel)receivedDirection.direction();
					// Only the newest text-model direction is applied; older ones are destroyed
					// here because they are never added to directionDatas and nothing else would
					// release them.
					if (textModelTypeDirection != null) {
						// 最新のもの以外は不要
						model.destroy();
						continue;
					}
					String targetId = model.getPropertyAsString("unitId");
					// Directions addressed to another unit are destroyed and dropped;
					// non-text-model target directions below are kept without this id check.
					if (!getDirectionHandlerID().equals(targetId)) {
						// 自分あて以外のは無視
						model.destroy();
						continue;
					}
					UnTextUnitDirectionData udata = new UnTextUnitDirectionData(receivedDirection.direction(), receivedDirection.receiveInfo().bySendBack);
					directionDatas.add(0, udata);
					textModelTypeDirection = udata;
				} else if (UnTextUnitDirectionData.isTargetDirection(receivedDirection.direction())) {
					UnTextUnitDirectionData udata = new UnTextUnitDirectionData(receivedDirection.direction(), receivedDirection.receiveInfo().bySendBack);
					directionDatas.add(0, udata);
					continue;
				}
			}

			for (UnTextUnitDirectionData udata: directionDatas) {
				try {
					if (udata.isTextModelTypeDirection()) {
						// テキストモデルタイプ
						Object o = udata.getDirection();
						TextModel textModel = (o != null && o instanceof TextModel) ? (TextModel)o : null;
						if (textModel != null) {
							// The regard flag is read then deleted before applying, so it is not
							// carried into this unit's own model by applyModel.
							boolean isRegardFromCollabo = textModel.getPropertyAsBool("textmode.direction.regard", false);
							textModel.deleteProperty("textmode.direction.regard");
							// A direction sent back to its own sender is applied only when it
							// carries the regard flag; any direction from elsewhere is always
							// applied.
							if (!udata.bySendback() || isRegardFromCollabo) {
								// センドバックのときは、指定がない限り反映しない
								reflectDirectionWithTextModel(textModel);
							}
						}

					} else if (udata.isModelTypeDirection()) {
						// 座標などのモデルタイプ
					} else if (udata.isDictionaryTypeDirection()) {
					}
				} catch (Exception e) {
				}
				// Each queued direction is destroyed whether or not applying it threw, since the
				// inner catch swallows the failure and the loop goes on.
				udata.destroy();
			}
			directionDatas.clear();
		} finally {
			observer.documentModified();
			observer.pageContentsChanged(getPageController());
			onCompleted.run();
		}
	}
	
	/**
	 * ディレクションで得られたTextModelで、自分のtextModelを更新する
	 * @param textModel 受信したtextModel
	 */
	private void reflectDirectionWithTextModel(TextModel textModel) {
		// While editing, only position, size and rotation are taken, so the text being edited is
		// not replaced under the cursor.
		if (editing) {
			// 編集モードなら位置・大きさ情報のみ受け入れ
			reflectGeometricPropsFromModel(textModel);
			return;
		}

		List<CtTaggableObject> autherInfoStyles = null;						// 元---> 新の関係への変換(マーキング用)
		UnTaggableSaveObject ctOldRootElement = null;						// 元ルートのに被せておくダミー(マーキング用)
		
		CtObjectListener objectListener = getObjectListener();
		// Transfer marking runs only when an object listener exists; otherwise both holders stay
		// null and the marking step at the end is skipped.
		if (objectListener != null) {
			// マーキングの準備
			String newId = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
			ctOldRootElement =  UnTaggableSaveObject.createObject(getObjectType(), newId, null, null);
			autherInfoStyles = new ArrayList<CtTaggableObject>();
			
			List<CtTaggableObject> oldParagraphInfos = new ArrayList<CtTaggableObject>();
			collectAllParagraphInfos(oldParagraphInfos, true);
			
			// 元パラグラフ→ダミーへの移管情報を作る
			for (CtTaggableObject oldPInfo : oldParagraphInfos) {
				UnTaggableSaveObject newPInfo = UnTaggableSaveObject.createObject(
						oldPInfo.getObjectType(), 
						oldPInfo.getObjectId(), 
						ctOldRootElement, 
						ctOldRootElement
					);
				objectListener.notifyObjectTransferred(oldPInfo, newPInfo);
				autherInfoStyles.add(newPInfo);
			}
			
			// 保有元 mark
			objectListener.notifyObjectTransferred(this, ctOldRootElement);
			
		}
		TextModel myTextModel = getTextModel();
		// applyModel must run after the old paragraphs were collected, or the old ones would
		// already be gone.
		myTextModel.applyModel(textModel);
		// テキストスプライトの縦組フラグの更新
		boolean isVWriting = myTextModel.getVerticalWriting();
		if ( this.textSprite.isVerticalWriting() != isVWriting ) {
			this.textSprite.setVerticalWriting(isVWriting);
		}
		myTextModel.setModified(true);
		this._collaboModified = false;
		
		// テキストモデルプロパティ位置・大きさ
		float x = (float)textModel.getPropertyAsDouble("x", 0);		
		float y = (float)textModel.getPropertyAsDouble("y", 0);		
		float width = (float)textModel.getPropertyAsDouble("width", 0);
		float height = (float)textModel.getPropertyAsDouble("height", 0);
		// contentScale defaults to 1, not 0, when the property is missing, so a missing value does
		// not collapse the content.
		float scale = (float)textModel.getPropertyAsDouble("contentScale", 1);
		// 位置・大きさの更新
		GeometricProps geoProps = new GeometricProps();
		geoProps.origin = new PointF(x, y);
		geoProps.size = new SizeF(width, height);
		geoProps.contentScale = scale;
		// unitWidthSelfAdjustment is saved before the geometry calls and restored after the
		// line-table rebuild, so those calls cannot leave it changed.
		boolean saved = myTextModel.unitWidthSelfAdjustment;
		setGeometricPropsSelf(geoProps, null, false, false, false, null, 
				true, 
				null, 
				true);
		
		// 回転角の更新
		float rotation = (float)textModel.getPropertyAsDouble("rotation", 0);
		float myRotation = (float)myTextModel.getPropertyAsDouble("rotation", 0);
		// Rotation is set in a second call only when it differs from the current value.
		if ( myRotation != rotation ) {
			geoProps = new GeometricProps();
			geoProps.rotation = rotation;
			setGeometricPropsSelf(geoProps, null, false, false, false, null, 
					true, 
					null, 
					true);
		}
		
		// layout の再構築
		myTextModel.needsRemakeLineTable(null);

		// 保存しておいた値に戻す
		 myTextModel.unitWidthSelfAdjustment = saved;
		 
		// マーキング
		if ( ctOldRootElement != null && autherInfoStyles != null ) {
			// 新→元　の関係 の変換情報を作る
			List<CtTaggableObject> newParagraphInfos = new ArrayList<CtTaggableObject>();
			collectAllParagraphInfos(newParagraphInfos, false);
			for (CtTaggableObject myNewPInfo : newParagraphInfos) {
				if (autherInfoStyles.size() <= 0) {
					break;
				}
				CtTaggableObject oldPInfo = autherInfoStyles.get(0);
				objectListener.notifyObjectTransferred(oldPInfo, myNewPInfo);
				autherInfoStyles.remove(0);
			}
			
			// The unit takes back ownership from the temporary root only after every paragraph
			// transfer is reported.
			objectListener.notifyObjectTransferred(ctOldRootElement, this);
			// Old paragraphs with no new counterpart are reported as removed.
			if (autherInfoStyles.size() > 0) {
				objectListener.notifyObjectsRemoving(autherInfoStyles);
			}
		}
		return;

	}

	/**
	 * 編集モードでのテキストモデルからの座標・大きさ・回転角情報反映
	 */
	private void reflectGeometricPropsFromModel(IModel model) {
    	if (model == null) {
    		return;
    	}
    	
        GeometricProps geomProps = new GeometricProps();
        // Each property pair is taken only when both parts are present; a missing pair leaves that
        // field null so setGeometricPropsSelf can leave it unchanged.
        if (model.hasProperty("x") && model.hasProperty("y")) {
        	geomProps.origin =
        		new PointF(
        				(float)model.getPropertyAsDouble("x", 0),
        				(float)model.getPropertyAsDouble("y", 0));
        }

        if (model.hasProperty("width") && model.hasProperty("height")) {
        	geomProps.size =
        		new SizeF(
        				(float)model.getPropertyAsDouble("width", 0),
        				(float)model.getPropertyAsDouble("height", 0));
        }

        if (model.hasProperty("rotation")) {
        	geomProps.rotation = (float)model.getPropertyAsDouble("rotation", 0);
        }

        if (model.hasProperty("contentScale")) {
        	// Unlike the full reflect, a present contentScale here has a fallback of 0.
        	geomProps.contentScale = (float)model.getPropertyAsDouble("contentScale", 0);
    	}
        TextModel myTextModel = this.getTextModel();
        myTextModel.setModified(true);
        UnTextUnitStateManager.sharedInstance().setCollaboModifiedFlagOnIdle(false);
        GeometricProps currentProps = new GeometricProps();
        // Rotation is left out of the first call and applied separately below, only when it
        // changes.
        currentProps.origin = geomProps.origin;
        currentProps.size = geomProps.size;
        currentProps.contentScale = geomProps.contentScale;

        // 位置・大きさの更新
		boolean saved = myTextModel.unitWidthSelfAdjustment;
        setGeometricPropsSelf(currentProps, null, false, false, false, null, 
				true, 
				null, 
				true);
        
        // A direction without rotation is treated as 0, so it can reset an existing rotation to 0.
        float rotation = geomProps.rotation != null ? geomProps.rotation : 0;
        float myTMRotation = (float)myTextModel.getPropertyAsDouble("rotation", 0);
        if (myTMRotation != rotation) {
            currentProps = new GeometricProps();
            currentProps.rotation = rotation;
            setGeometricPropsSelf(currentProps, null, false, false, false, null, 
    				true, 
    				null, 
    				true);
        }

        // layout の再構築
		myTextModel.needsRemakeLineTable(null);

		// 保存しておいた値に戻す
		myTextModel.unitWidthSelfAdjustment = saved;
		
		// ハンドルが表示されているときは、そちらも連動
		if (this.hasFocus() == true) {
			_rubberBand.update();
		}
}  // reflectGeometricPropsFromModel

	/**
	 * 他のユーザの編集中フラグを設定する
	 */
	public void setCollaboOtherEdittingFlag(boolean flag) {
		// Returns early when the flag is unchanged, so no redraw is requested.
		if (flag == _collaboOtherEditting) {
			// 今と同じ
			return;
		}

		_collaboOtherEditting = flag;
		this.setNeedsDisplay();
	}

	// 選択範囲のパラグラフの作者情報を集める
	@Override
	public void collectSelectedAuthorInfos(List<NtAuthorInfo> authorInfos) {
		// Author infos are gathered only while editing, since the selection is only meaningful
		// then.
		if (this.editing == false) {
			return;
		}
		
		TextRange textRange = this.getSelectedTextRange();
		TextModel myTextModel = this.getTextModel();
		ParagraphTable paragTable = myTextModel.getParagraphTable();

		// A collapsed selection still reports the author of the paragraph holding the caret.
		if (textRange.isEmpty() == true) {
			int paragIndex = paragTable.getParagraphIndexFromTextPosition(textRange.getStart());
			ParagraphInfo paragInfo = paragTable.paragraphInfoAt(paragIndex);
			ParagraphStyle paragStyle = paragInfo == null ? null : paragInfo.getParagraphStyle();
			if (paragStyle != null && paragStyle.getAuthorInfo() != null)  {
				authorInfos.add(paragStyle.getAuthorInfo());
			}
		} else {

			int firstIndex, endIndex;

			firstIndex = paragTable.getParagraphIndexFromTextPosition(textRange.getStart());
			endIndex = paragTable.getParagraphIndexFromTextPosition(textRange.getEnd());

			int i = firstIndex;
			// Both end paragraphs are included, and a paragraph without a style or author is
			// skipped.
			while (i <= endIndex) {
				ParagraphInfo paragInfo = paragTable.paragraphInfoAt(i); 
				ParagraphStyle paragStyle = paragInfo == null ? null : paragInfo.getParagraphStyle();
				if (paragStyle != null && paragStyle.getAuthorInfo() != null)  {
					authorInfos.add(paragStyle.getAuthorInfo());
				}
				i++;
			}
		}		
	}

	// notificate when author info creating is.
	@Override
	public void notificateAuthorInfoCreating(
			MutableParagraphStyle paragStyle) {
		// An author is stamped only once; an existing author info is never overwritten.
		if (paragStyle.getAuthorInfo() == null) {
			paragStyle.setAuthorInfo(NtAuthorInfo.newAuthorInfoOfNow());
		}
	}

	public RectF getRectIncludingParagraph(ParagraphInfo paragInfo) {
		TextModel myTextModel = this.getTextModel();

		return myTextModel.getRectIncludingParagraph(paragInfo);
	}

	/**
	 * タグが付いているかどうかを取得する
	 * @param mark 種類
	 * @param paragInfo パラグラフ
	 * @return TRUE:マークあり
	 */
	@Override
	public boolean hasTag(MMJEdTrdParagraphMark mark, ParagraphInfo paragInfo) {
		// IDGenerator が無い
		if(_tagIdGenerator == null) 
		{
			return false;
		}

		CtTaggedObjectFilter filter = getObjectFilterForTag();

		return filter.select(
				CtTaggedObjectFilter.CtObject.CT_OBJECT_PARAGRAPH, 
				getUnitId(), 
				((TaggedParagraphInfo)paragInfo).getObjectId());
	}
	
	/**
	 * ユニットのカラーフィルタを取得する
	 * 
	 * @return ColorComponent カラーフィルタ
	 */
	@Override
	public ColorComponent getUnitFilterColor() {
		// With share-edit locking disabled there is never a filter color.
		if ( ! isEnableLockShareEditing() ) {
			return null;
		}
		ColorComponent color = null;
		if ( ! this.isDirectable() ) {
			color = null;
		}
		else if ( ! this.editing && this.editMode == NtDocument.EditMode.EDITMODE && this.mediaType == ControllerContext.MediaType.MEDIATYPE_NONE ) {
			// 非表示でない、選択状態もない、編集モード
			boolean b = false;
			// 他者コンテンツの場合
			if ( this.isOwnerAndEditability() == false ) {
				
				NtPageController pageController = this.getPageController();
				
				// Another author's content is tinted only when it belongs to the current edit
				// state and lies on the current layer.
				if ( pageController != null && NtTextSearchUtil.belongCurrentEditState(this.getModel())
						&& this.layerController() == pageController.getCurrentLayer() ) {
					b = true;
				}				
			}
			
			if ( !b && this.isEnableLockShareEditing() && this.isLockingShareEditing() ) {
				// ロックされている場合
				b = true;
			}
			
			if ( b ) {
				// Translucent tint shared by locked and not-editable units.
				color = new ColorComponent(0.3f,0.5f,0.5f, 0.5f);
			}
		}
		return color;
	}
	
	private void onTagChangedEvent(List<CtEventTagChanged> events){
		for ( CtEventTagChanged tagEvent : events ){
			// Only element-type tag events owned by this unit are handled.
			if ( CtObjectType.CT_OBJTYPE_ELEM != tagEvent.getObjectType() ){
				continue;
			}
			if ( !tagEvent.getOwnerId().equals(this.getUnitId()) ){
				continue;
			}
			// 自分のパラグラフ
			String tagId = tagEvent.getObjectId();
			ParagraphTable paraTable = this.getTextModel().getParagraphTable();
			int count = paraTable.count();
			// Stops at the first paragraph whose tag id matches; paragraph info is cast to
			// TaggedParagraphInfo.
			for ( int index = 0 ; index < count ; index++ ){
				TaggedParagraphInfo paragInfo = (TaggedParagraphInfo)paraTable.paragraphInfoAt(index);
				ParagraphStyle pstyle = paragInfo.getParagraphStyle();
				if ( pstyle ==null || !tagId.equals(pstyle.getTagId()) ){
					continue;
				}
				// タグIDが一致
				int lineNo = paragInfo.startLine.lineNo;
				if ( tagEvent.isExistTagInstance() ){
					// タグを付けた
					this.getTextModel().setParagraphMarkOfLine(MMJEdTrdParagraphMark.Voice, lineNo);
				}
				else{
					// タグを外した
					this.getTextModel().clearParagraphMarkOfLine(lineNo);
				}
				LineInfo li = this.getTextModel().getLineTable().getLineInfoAtIndex(lineNo);
				// The redraw range covers one character from the start of the paragraph's first
				// line, where the mark is drawn.
				TextPosition end = this.getTextModel().positionFromPosition(li.position, 1);
				this.invalidateRange(new TextRange(li.position, end));
				break;
			}
		}
	}
	
	/**
	 * 選択されているタグ付き情報オブジェクトを取得する
	 * 
	 * @param filter フィルタ（NULL のとき「なし」）
	 * @return タグ付き情報ELEMのリスト
	 */
	@Override
	public List<CtTaggableObject> getSelectedTaggableObjects(CtTaggedObjectFilter filter){
		TextModel model = getTextModel();
		List<CtTaggableObject> selParaInfos = model.selectedParagraphInfos(null);
		List<CtTaggableObject> result = null;
		// Returns null, not an empty list, when the model reports no selected paragraphs; with a
		// null filter the model's own list is returned.
		if ( selParaInfos != null ){
			if ( filter == null ){
				result = selParaInfos;
			}
			else {
				result = new ArrayList<CtTaggableObject>();
				for ( CtTaggableObject pinfo : selParaInfos ){
					// タグ付きであるかチェック
					if ( filter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_PARAGRAPH, getUnitId(), pinfo.getObjectId()) ){
						result.add(pinfo);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 選択範囲に存在するタグ付き情報オブジェクトの数を取得する
	 * 
	 * @param filter フィルタ（NULL のとき「なし」）
	 * @return 数
	 */
	@Override
	public int getSelectedTaggableObjectCount(CtTaggedObjectFilter filter){
		TextModel model = getTextModel();
		List<CtTaggableObject> selParaInfos = model.selectedParagraphInfos(null);
		int count = 0;
		// With no selected paragraphs the count is 0.
		if ( selParaInfos != null ){
			
			if ( filter == null ){
				count = selParaInfos.size();
			}
			else {
				for ( CtTaggableObject pinfo : selParaInfos ){
					// タグ付きであるかチェック
					if ( filter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_PARAGRAPH, getUnitId(), pinfo.getObjectId()) ){
						count++;
					}
				}
			}
		}
		return count;
	}

	public static void addTextUnitForLabel(final CmContext cmContext, final int bgColor) {
		
		final NtEditorWindowController nwc = NtEditorWindowController.getInstance();
		if (nwc == null) {
			return;
		}
		
		NtNoteController noteController = nwc.getMainSheet();
		if (noteController == null) {
			return;
		}
		
		// The model is built and added on the UI thread; the early returns above happen on the
		// calling thread.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				TextModel model = null;
				final float DEFAULT_TEXTUNIT_FONTSIZE = 10.0f;
				// デフォルト行高
				final float DEFAULT_TEXTUNIT_LINEHEIGHT = 1.2f;

				model = (TextModel)UnTextUnit.createNewTextModel(noteController.getModelManager(), noteController.getTextUnitSettings());

				// When vertical writing is enabled, labels are still forced to horizontal writing.
				if(ModelInfo.isTextVerticalWritingEnabled == true) {
					model.setVerticalWriting(false);
				}

				UnitStyles uStyle = model.getUnitStyles();
				String fontName = model.getDefaultStringAttributes().getFontName();

				uStyle.fontFamilyName = (NtLocaleUtils.getCurrentLocale() == NtLocale.ja) ? "UDDigiKyokasho ProN" : fontName;
				uStyle.bgColor = bgColor;
				uStyle.charColor = Color.argb(255, 0, 0, 0);
				uStyle.unitBorderStyle = UnitBorderStyle.Style5;
				uStyle.paddingRect = new EdgeInsets(0.5f, 0.5f, 0.5f, 0.5f);	// 内容表示領域の余白

				// テキストボックスサイズのxにかけるサイズ
				final float DEFAULT_TEXTUNIT_WIDTH_MAGNIFY = 2.0f;
				// テキストボックスサイズのyにかけるサイズ
				final float DEFAULT_TEXTUNIT_HEIGHT_MAGNIFY = 2.0f;

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setTextSize(DEFAULT_TEXTUNIT_FONTSIZE);
				final SizeF minSize = getMinSizeWithFont(paint, DEFAULT_TEXTUNIT_LINEHEIGHT);

				// Size comes from a one-line minimum at font size 10 and line height 1.2: width
				// times 2, height times 2.5. A minimum of 60 by 12 gives 120 by 30.
				model.setProperty("width", minSize.width * DEFAULT_TEXTUNIT_WIDTH_MAGNIFY);
				model.setProperty("height", minSize.height * DEFAULT_TEXTUNIT_HEIGHT_MAGNIFY + minSize.height * 0.5f);
				uStyle.fontSize = DEFAULT_TEXTUNIT_FONTSIZE;
				uStyle.lineHeight = DEFAULT_TEXTUNIT_LINEHEIGHT;
				uStyle.ruledLineStyle = RuledLineStyle.None;
				model.setUnitStyles(uStyle);

				NtPageController page = noteController.getCurrentPage();
				// 位置の指定が無ければ、表示領域の左上付近を求めて補完する
				if (cmContext.getExtData("location") == null) {
					PointF basePoint = new PointF(35, 70);
					basePoint.y += nwc.getEditorDelegate().getTopAppBarHeight(); // 上アプバー分 y をずらす
					//まず左上の座標を求める
					PointF mv = new PointF(page.getViewportOffsetX(),page.getViewportOffsetY());
					float zoom = page.getZoom();
					basePoint.x = mv.x + basePoint.x/zoom;
					basePoint.y = mv.y + basePoint.y/zoom;
					//Spriteの座標系に変換する
					PointF p = page.getStage().stageToSprite(basePoint);
					//PaperSpriteのlocal座標系に変換する
					PointF f = page.getPaperSprite().globalToLocal(p);
					// Each coordinate is kept at least 20 so the label does not sit on the paper
					// edge.
					if (f.x < 20) f.x = 20;
					if (f.y < 20) f.y = 20;

					cmContext.setExtData("location", f);
				} else {
					// A given location is used as the top-left corner of the new unit.
					cmContext.setExtData("tapPos", NtUnitController.AddUnitPosition.LEFTTOP);
				}
				cmContext.setExtData("toFocus", true);
				cmContext.setExtData("toSelect", false);

				NtUnitController curRootUnit = page.getCurrentRootUnitController();
				
				// The label is added only when the current root unit is a DrUnUnitController;
				// otherwise nothing is added.
				if (curRootUnit != null) {
					if(curRootUnit instanceof DrUnUnitController){
						((DrUnUnitController) curRootUnit).addUnit(model, cmContext);
					}
				}
				
			}
		});
	}

	public boolean isOwnerAndEditability() {
		// 全員編集可
		if ( NtEditorWindowController.getInstance().allowToEditOthersWritings() ) {
			return true;
		}
		NtUnitController parent = (NtUnitController)this.getParent();
		return CsDCUserInfoSettings.isAuthorMyself(parent.getAuthorInfoOfChild(this));
	}

	private boolean enableSendTextUnitEdittingData() {
		return false;
	}

	/**
	 * フォーカス可能 
	 */
	@Override
	public boolean canFocus(){
		return true;
	}

    //****************************************************************
    //  ViewportListener delegate
    //****************************************************************
	
	@Override
	public void scrollChanging() {
	}
	@Override
	public void scrollInertiaStart() {
	}
	@Override
	public void zoomChanging() {
	}
	@Override
	public void zoomReboundStart() {
	}
	@Override
	public void sizeChanged(int width, int height) {
	}
	
    //****************************************************************
    //  LongPressListener delegate
    //****************************************************************
	
	@Override
	public void longPressMove(TouchEvent ev){
	}
	
	@Override
	public void longPressCancel(TouchEvent ev){
	}
	
	@Override
	public void longPressEnd(TouchEvent ev){
	}

     // 共用グローバルダイアログクローズ時コールバック
     @Override
     public void onGlobalDialogDismiss(){

     };

	/* inner class */

    // ソフトキーボード制御用に wrap したViewクラス
    public class ViewForSoftInput extends View {
        public TUInputConnection _ic;
        public ViewForSoftInput(Context context) {
            super(context);

            setFocusable(true);             // キー入力対象にする
            setFocusableInTouchMode(true);  // タッチに応じてフォーカスを得る
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // When Mazec is in use, no input connection is returned and the view does not claim to
            // be a text editor, so the system keyboard does not attach.
            if (NtMazecImsManager.isUseMazec())
                return null;
            return createInputConnection(outAttrs);
        }

        public InputConnection createInputConnection(EditorInfo outAttrs) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
            outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            outAttrs.privateImeOptions = "com.zenvitec.mazec-api?ver=2";
            // Each new connection starts with reedit support off.
            _isSupportReedit = false;
            _ic = new TUInputConnection(this, UnTextUnit.this);
            return _ic;
        }
        @Override
        public boolean onCheckIsTextEditor() {
            if (NtMazecImsManager.isUseMazec())
                return false;
            return true;
        }
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return UnTextUnit.this.onKeyDown(keyCode, event);
        }
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return UnTextUnit.this.onKeyUp(keyCode, event);
        }
    }	
	private enum SpellCheckCmdId {
		NotReplace,
		Replace
	}

	// 検査例外を宣言なしで再送出する
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception be thrown without declaring it; the method
		// never returns normally.
		throw (T) thrown;
	}
}
