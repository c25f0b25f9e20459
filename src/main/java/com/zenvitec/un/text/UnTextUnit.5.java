package com.zenvitec.un.text;
import android.content.Context;
import android.graphics.PointF;
import android.view.inputmethod.InputMethodManager;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import com.zenvitec.un.text.model.undo.TextUndoDataExecutor;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.util.UnRubberBandSupport;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 *  テキストユニットです。
 * 
 */
public class UnTextUnit extends NtUnitController 
	implements 
		IUnTextUnitDelegate
	,	ITUInputConnectionClient
	,   	ITextUndoManager
	,   	IUndoOrRedoEventHandler
	,	LongPressListener
	, ViewportListener
	, UiDialog.OnGlobalShowDismissListener
	, NtMazecImsManager.ToggleListener
	, INsDirectionHandler
	,	IStringWithStrokesArrayDelegate
{
	/**
	 * コマンド識別子です。
	 */
	public enum CommandId{
		Copy,
		Cut,
		Paste,
		Delete,
		Select,
		SelectAll,
		Reedit,
		Reconvert,
		CharDeco,
		
		AlignLeft,
		AlignCenter,
		AlignRight,
		
		StrokePen,
		Font,
		TextSize,
		TextColor,
		TextParticalBackgroundColor,
		TextBold,
		TextUnderLine,
		TextStrikeTrough,
		TextItalic,
		InsertDateTime,
		InsertLineSeparator,
		
		TextUnitStyle,
		
		SeparateUnit,
		
		BulletedList,
		BulletedListNumberd,
		BulletedListLevelDemote,
		BulletedListLevelPromote,
		BulletedListRemove,
		
		TextUnitStyleToSystem,
		
		ViewAuthorInfo,
		VoicePlayFromAuthorInfo,
		VoicePlayFromVoiceTag,
		VoiceDetachVoiceTag,
		DisplayQRCode,
		
		None,
	 };
	
	
	private enum SetRenderStrokesSwitch{
		TOGGLE,
		OFF,
		ON
	};

	/**
	 * キャンセルモードを表します。
	 */
	enum CancelModeType {
		Menu,
		MenuAndStrokeReedit,
	}

	/**
	 * 再編集モードを表します。
	 */
	enum ReeditMode {
		ReNone(0),
		Reedit(1),
		Reconvert(2),
		/**
		 * The pending modes use the negative of the matching active mode's value.
		 */
		RePendingReedit(-1),
		RePendingReconvert(-2);

		private int _value;

		ReeditMode(int value) {
			_value = value;
		}

		public int toIntValue() {
			return _value;
		}

		/**
		 * Returns null when no mode has the given value.
		 */
		public static ReeditMode fromIntValue(int value) {
			for (ReeditMode mode : values()) {
				if (mode.toIntValue() == value) {
					return mode;
				}
			}
			return null;
		}
	}

    /**
     * Undo プロセッサです。
     */
    private static class UndoPerformer extends NtControllerUndoPerformer{
    	@Override
    	public boolean checkUndoModelVersion(IModel undoModel){
    		boolean	result = false;
    		
    		String	modelType = undoModel.getModelType();
    		int		version   = undoModel.getVersion();
    		// Only version 2 is accepted, the version every undo model in this class is created
    		// with.
    		if( modelType.equals("textUnitUndo") ) {
    			result = 2 == version;
    		} else {
    			CmLog.info("unknown undo model type ({0})", modelType);
    		}

    		return result;
    	}
    }

    private static ThreadLocal<Boolean> duringChangeUnitSizeByRemakeLineTable;
    

	////////////////////////////////////////////////////////////////////////////////
	// NtUnitController

	
    @Override
    protected void setSpriteGeometry(GeometricProps geometricProps)
    {
        super.setSpriteGeometry(geometricProps);

        // The sprite is told about the new bounds only after the base class has applied the
        // geometry.
        textSprite.boundsChange();
    }
  
	
	public boolean isContentEmpty() {
			TextModel textModel = getTextModel();
			return textModel.isContentEmpty();
	}

	public boolean hasUnitBackgroundColor(){
		TextModel textModel = getTextModel();
		
		// A fully transparent background color counts as having no unit background.
		return 0.0F != textModel.getUnitBackgroundColor().alpha;
	}	

	@Override
	public boolean performCommand(NtCommand command, CmContext context)
	{
		switch(command)
		{
		case CMD_FONTSIZE_BIGGER:
			// Font size is changed in steps of one point.
			commandTextUnitFontSizeIncDec(1.0f);
			break;
		case CMD_FONTSIZE_SMALLER:
			commandTextUnitFontSizeIncDec(-1.0f);
			break;
		case CMD_TEXT_SHOW_CONTEXT_MENU:
			appearContextMenu();
			break;
		case CMD_TEXT_INPUTSTYLE_BAR:
			commandTextInputStyleBar();
			break;
		case CMD_CHANGE_TEXTUNIT_VERTICAL_WRITING:
			handleChangeTextUnitVerticalWriting();
			break;
		case CMD_PASTE:
			commandPaste();
			break;
		case CMD_COPY:
			commandCopy();
			break;
		case CMD_CUT:
			commandCut();
			break;
		case CMD_SELECT_ALL:
			// Select all runs only when the command is allowed; the other commands are not checked
			// here.
			if ( canPerformCommand(CommandId.SelectAll) ){
				commandSelectAll();
			}
			break;
		default:
			break;
		}
		
		// Every command is also passed to the superclass, including the ones handled above.
		return super.performCommand(command, context);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// ITUInputConnectionClient
	
	public ITextInput getTextInput() {
		return getTextModel();
	}

	
	public void notifySelectedRangeChanged() {
	    
	    notifySelectedRangeChanged( false );
	}

	public void notifySelectedRangeChanged(boolean doSpellCheck) {
	       
	    notifySelectedRangeChanged( doSpellCheck, false );
	}

    public void notifySelectedRangeChanged( boolean doSpellCheck, boolean forceSpellCheck ) {
	       
		MazecAction action = getMazecAction();
		if(action != null)
		{
			action.notifyCursorChanged(getTextModel().getStrokesBeforeCaret());
		}
		
	    updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class));
        
        final TextRange range = getSelectedTextRange();
	    // The check runs when spell checking is on and either forceSpellCheck is set or
	    // doSpellCheck is set with an empty selection.
	    if ( isCheckSpellingWhenTyping()  && ( ( doSpellCheck && (range.isEmpty()) )|| forceSpellCheck ) )
        {
            //エラーマークのついた文字列の更新チェック
            //この処理はcheckSpellingAtで行わないため、個別に処理が必要
            StringAttributes attr = CmUtils.as(getTextModel().getAttributesInRange(range), StringAttributes.class);
            
            // Positions that already carry a spell-error mark are not checked again here.
            if ( null != attr && ( !attr.isSpellErrorMark() ) )
            {
                CmTaskManager.getInstance().runOnUIThreadAsync( new Runnable()
                {
                    @Override
                    public void run() {  
                        
                        checkSpellingAt( range.getEnd(), new IAction1<List<HotSpotLocation>>() {
                            
                            @Override
                            public void perform(List<HotSpotLocation> newSpellErros) {
                                setNeedsDisplay();
                            }
                        } );
                    }
                } );
            }
        }
	    

	    InputMethodManager imm = null;
 
 		if (_viewForSI != null )
 		{
 	        Context context = _viewForSI.getContext();
           imm = (InputMethodManager)context.getSystemService ( Context.INPUT_METHOD_SERVICE );
 		}
	   
        if (imm != null) {
                 
            TextModel textModel = getTextModel();
           
            // The selection reported to the IME is always collapsed to the end of the range,
            // counted as an offset from the start of the document.
            int selectionStart  = textModel.offsetFromPosition( textModel.beginningOfDocument(), range.getEnd() );
            int selectionEnd    = selectionStart;
            
            // A value of -1 tells the IME that there is no composing region.
            int candidatesStart = -1;
            int candidatesEnd   = -1;
                     
            if( composingSpan != null ) {
                candidatesStart = textModel.offsetFromPosition( textModel.beginningOfDocument(), composingSpan.getStart() );
    
                // Example: a composing span that starts at offset 10 and has a length of 3 is
                // reported to the IME as 10 to 13.
                int length = textModel.offsetFromPosition( composingSpan.getStart(), composingSpan.getEnd() );
                candidatesEnd = candidatesStart + length;
            }
                  
            imm.updateSelection( _viewForSI, selectionStart, selectionEnd, candidatesStart, candidatesEnd );
            
            notifyImeCaretPos();   
        }	        
	}
	
	@Override
	public void insertStrokes(List<IHandwriteStrokes> strokes, String string) {
	    
	    // An open reconversion is closed first, so this insertion is not recorded in the
	    // reconversion's undo data.
	    endReconvertTaskIfNeeded();
	    
		// キューイング開始
		getStage().setQueueing(true);
		
		// 実処理。ストローク再編集後ややこしくなるので、ストローク機能はまずTextModelにおまかせする
		if ( string == null ) {
		    getTextModel().insertStrokes(strokes);
		} else {
		    getTextModel().insertText(string, strokes);
		}
		
		// キャレットに関係する更新が必要かどうかの判定
		setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
		
		// キューイング終了
		getStage().setQueueing(false);
		
        if(isStrokeReeditMode())
        {
            // In stroke re-edit mode, the search for the next re-edit range starts from the new
            // caret.
            _fromPosOnSearchNextReeditRange = getSelectedTextRange().getEnd();
        }
		
		reeditNextStrokesLaterIfNeeded();
		
		cancelMode(CancelModeType.Menu);
	}
	@Override
	public void skipStrokeReedit()
	{
	    if(isStrokeReconvertMode())
        {
            cancelReconvertTask();
        }

	    reeditNextStrokesLaterIfNeeded();
	}
	
        //////////////////////////////////////////////////////////////////////////////////////////
         // IUndoOrRedoEventHandler
         
    @Override
    public void performUndoOrRedo(boolean undo, IModel undoModel) {
        
        String modelType = undoModel.getModelType();

        if( modelType.equals("textUnitUndo") ) {
            
            performTextEditUndoOrRedo( undo, undoModel );
            
        } else {
            CmLog.info("unknown undo model type ({0})", modelType);
        }
    }
    
    private List<Object> undoDatas;
    
    private void performTextEditUndoOrRedo( boolean undo, IModel undoModel ) {
              
        if( undoModel.getModelType().equals("textUnitUndo") ) {
                        
            // 再変換中の場合は強制的にキャンセルする
            if ( _undoDatasForReconvert != null )
            {
                this.cancelReconvertTask();
            }
            
            // キューイング開始
            getStage().setQueueing(true);
   
            undoSelfBufferOff();
            
            List undoDatas = undoModel.getPropertyAsList("undoDatas");
            // A fresh list collects the inverse data that addUndoData records while the stored
            // data is replayed. It is written back into the model so the next undo or redo replays
            // the opposite direction.
            this.undoDatas  = new ArrayList<Object>();

            try {

                getTextModel().processUndoTask( undoDatas, undo );
                
                // Undo restores the selection saved before the task and redo restores the one
                // saved after it.
                final Map jsonRange = undo ? 
                    undoModel.getPropertyAsDictionary("undoSelectedTextRangeBefore") : 
                    undoModel.getPropertyAsDictionary("undoSelectedTextRangeAfter");
                final String taskName = undoModel.getPropertyAsString("taskName");

                // The selection and line table are updated later on the UI thread, after queueing
                // has been switched off in the finally block.
                CmTaskManager.getInstance().runOnUIThreadAsync( new Runnable() {
                    @Override
                    public void run() {
                        
                        getTextModel().needsRemakeLineTable(null);
                        
                        if ( jsonRange != null )
                        {
                            TextRange range = TextUndoDataExecutor.createTextRange( jsonRange );          
                            setSelectedTextRange( range );
                            
                            // These tasks change text next to the caret, so old spell-error marks
                            // at the new caret position are removed before the range is
                            // re-checked.
                            boolean isInsertOperation = ((null != taskName ) &&
                            		(taskName.equals("insertText")||
									 taskName.equals("insertTextWithStrokes") ||
									 taskName.equals("deleteBackward")||
									 taskName.equals("deleteForward")||
									 taskName.equals("cut")||
									 taskName.equals("paste")));
                            
                            if ( isInsertOperation )
                            {
                                removeSpellErrorLocations(range.getEnd());
                            }
                            
                            // Both flags are true, so the spell check runs even when the restored
                            // range is not empty.
                            notifySelectedRangeChanged(true, true);
                            if (!getSelectedTextRange().isEmpty() && !isInComposition() && textSprite.isRedererCursor() ) {
    							selModCurCtrl.show();
    						}
                        }
                        if (hasFocus())
                        {
                            _rubberBand.update();
                        }
                    }
                } );
                 // UndoDatasをModelに反映
                 undoModel.setProperty( "undoDatas", this.undoDatas );
            } finally {
                 // This is cleared whether or not the replay succeeds, so later edits do not
                 // append into a finished undo entry.
                 this.undoDatas = null;
                 undoSelfBufferOn();
                 // キューイング終了
                 getStage().setQueueing(false);
            }
        }
    }
    
    
    public static void registerPerformer( IModelManager mgr ) {
        mgr.registerUndoPerformer( "textUnitUndo", new UndoPerformer() );
    }
    public static void unregisterPerformer( IModelManager mgr ) {
        // Registering null removes the performer for this model type.
        mgr.registerUndoPerformer( "textUnitUndo", null );
    }
    //////////////////////////////////////////////////////////////////////////////////////////
    // ITextUndoManager
    private boolean _duringInsertComposingText = false;
    
    @Override
    public void setDuringInsertComposingText( boolean flag ) {
        
        this._duringInsertComposingText = flag;
        
        // The IME caret position is reported only when composition ends.
        if ( !flag )
        {
            notifyImeCaretPos();
        }
    }
    
    private IModel undoModel = null;
    
    @Override
    public void startEditTextTask(String taskName) {

        //変換中のタイミングでのundoModelの生成は行わない
        if ( !this._duringInsertComposingText )
        {
            this.undoDatas  = new ArrayList<Object>();
            
            this.undoModel  = 
                    UndoPerformer.makeNewUndoModelForController(
                        this, 
                        "textUnitUndo", 
                        2 );
            
            
            this.undoModel.setProperty(
                    "undoSelectedTextRangeBefore", 
                    TextUndoDataCreator.createJSONTextRange(getSelectedTextRange()));
            
            this.undoModel.setProperty("taskName", taskName );
        }
    }

    private void startReconvertTask(TextRange range)
    {
        _undoDatasForReconvert = new ArrayList<Object>();
        _undoModelForReconvert =
                UndoPerformer.makeNewUndoModelForController(this, "textUnitUndo",
                        2);

        _undoModelForReconvert.setProperty("undoSelectedTextRangeBefore",
                TextUndoDataCreator.createJSONTextRange(getSelectedTextRange()));
        TextPosition startPos = new TextPosition(range.getStart().swsaOffset, 0);

        // The range end is exclusive, so the last element that belongs to the range sits at index
        // end minus one; both new positions use text offset 0 so they fall on element boundaries.
        TextPosition endPos = new TextPosition(range.getEnd().swsaOffset - 1, 0);
        TextRange newRange = new TextRange(startPos, endPos);
        setRenderStrokes(SetRenderStrokesSwitch.ON, newRange);
        StringWithStrokesArray swsArray = getTextModel().getStringWsArrayObject();
        
        StringWithStrokes stringWs = swsArray.textsAtIndex(endPos.swsaOffset);

        // A trailing newline is split into its own element so that reconversion of this element
        // does not take the line break with it.
        if(stringWs.stringEndWithNewLineChar())
        {
            swsArray.splitLastNewLineChar(endPos.swsaOffset);
        }
    }

    @Override
    public void endEditTextTask() {
        
        // This matches the check in startEditTextTask, so a task that was started during
        // composition is never closed here.
        if ( !this._duringInsertComposingText )
        {
            this.undoModel.setProperty(
                    "undoSelectedTextRangeAfter", 
                    TextUndoDataCreator.createJSONTextRange(getSelectedTextRange()));
            
            this.undoModel.setProperty( "undoDatas", this.undoDatas );
            this.undoDatas = null;
            
            
            //ライン構築が発生せず、既に遅延Undoデータが登録されておらず、現在入力中状態で無い場合には、直接アンドゥ登録
            if ( (!getTextModel().getLineTable().needsReconstruct) && (!existUndoDataInSelfBuffer() ) && ( !isInComposition() ) )
            {
                    EditContext context = beginEdit( null );
                    context.addUndo( this.undoModel, true );
                    endEdit( context );
            }
            else
            {
                addUndoDataToSelfBuffer( this.undoModel );
            }
            
    
            this.undoModel = null;
        }
    }
    
    private void endReconvertTask()
    {
        // A reconversion that recorded no changes adds no undo entry.
        if (_undoDatasForReconvert.size() > 0)
        {
            _undoModelForReconvert.setProperty("undoSelectedTextRangeAfter",
                    TextUndoDataCreator.createJSONTextRange(getSelectedTextRange()));

            _undoModelForReconvert.setProperty("undoDatas", _undoDatasForReconvert);
            _undoDatasForReconvert = null;
            addUndoDataToSelfBuffer(_undoModelForReconvert);
        }
        else
        {
            _undoDatasForReconvert = null;
        }

        _undoModelForReconvert = null;
    }
    
    @Override
    public void endReconvertTaskIfNeeded()
    {
        if (ReeditMode.Reconvert == _reeditMode)
        {
            endReconvertTask();
        }
    }
    
    public void cancelReconvertTask()
    {
        // This flag is set only for the length of the cancel, and the finally block clears it even
        // when the undo throws.
        _duringCancelReconvertTask = true;

        try
        {
            if (_undoDatasForReconvert.size() > 0)
            {
                TextRange originalSelectedRange = null;
                // 再変換途中にあるinsertTextによるUndoDataをUnitModelに追加
                _undoModelForReconvert.setProperty("undoSelectedTextRangeAfter",
                        TextUndoDataCreator.createJSONTextRange(getSelectedTextRange()));
                _undoModelForReconvert.setProperty("undoDatas", _undoDatasForReconvert);

                if (ReeditMode.RePendingReconvert == _reeditMode)
                {
                    TextPosition start = getSelectedTextRange().getStart();
                    TextPosition end = getSelectedTextRange().getEnd();
                    StringWithStrokesArray swsArray = getTextModel().getStringWsArrayObject();
                    TextPosition originalStart = null;
                    StringWithStrokes swsStart = swsArray.textsAtIndex(start.swsaOffset);
                    // When the caret is inside an element whose strokes are rendered, the start is
                    // moved back to that element's beginning, so the restored selection covers the
                    // whole element rather than part of it.
                    if (swsStart.hasString() && swsStart.isRenderStrokes() && start.textOffset > 0)
                    {
                        originalStart = new TextPosition(start.swsaOffset, 0);
                    }
                    else
                    {
                        originalStart = new TextPosition(start);
                    }

                    TextPosition originalEnd = null;
                    StringWithStrokes swsEnd = swsArray.textsAtIndex(end.swsaOffset);
                    if (swsEnd.hasString() && swsEnd.isRenderStrokes() && end.textOffset > 0)
                    {
                        // The end is moved to the start of the next element, so the whole
                        // stroke-rendered element stays inside the restored range.
                        originalEnd = new TextPosition(end.swsaOffset + 1, 0);
                    }
                    else
                    {
                        originalEnd = new TextPosition(end);
                    }

                    originalSelectedRange = new TextRange(originalStart, originalEnd);
                    // Both saved ranges are removed so the undo below does not set its own
                    // selection; the range worked out here is applied after the undo instead.
                    _undoModelForReconvert.deleteProperty("undoSelectedTextRangeBefore");
                    _undoModelForReconvert.deleteProperty("undoSelectedTextRangeAfter");
                }

                // This must be cleared before the undo runs. Otherwise addUndoData would keep
                // sending data into the reconvert list, and performTextEditUndoOrRedo would see a
                // reconvert in progress and call this method again.
                _undoDatasForReconvert = null;

                // Undo開始
                performTextEditUndoOrRedo(true, _undoModelForReconvert);

                if (originalSelectedRange != null)
                {
                    setSelectedTextRange(originalSelectedRange);
                }

            }
            else
            {
                _undoDatasForReconvert = null;
            }
            _undoModelForReconvert = null;
        }
        finally
        {
            _duringCancelReconvertTask = false;
        }
    }


    @Override
    public List<Object> getUndoDatasForComposingText() {
        return this.undoDatasForComposingText;
    }

    private void createUndoModelAndAdd( EditContext editContext, List<Object> undoDatas ) {
        IModel model = UndoPerformer.makeNewUndoModelForController( this, "textUnitUndo", 2 );
        model.setProperty( "undoDatas", undoDatas );
        editContext.addUndo( model, true );
    }

    @Override
    public void addUndoData( Map<String, Object> undoData ) {

        // 再変換中、ライン構築によるサイズ変更中、変換中、通常の順に格納先を選ぶ
        if ( _undoDatasForReconvert != null )
        {
            _undoDatasForReconvert.add( undoData );
        }
        else if ( duringChangeUnitSizeByRemakeLineTable.get().booleanValue() )
        {
            undoDatasForChangeUnitSizeByRemakeLineTable.add( undoData );
        }
        else if ( _duringInsertComposingText )
        {
            undoDatasForComposingText.add( undoData );
        }
        else if ( this.undoDatas != null )
        {
            this.undoDatas.add( undoData );
        }

        // フォントサイズ変更中は属性上書きのundoデータを保持する
        if ( duringChangeFontSizeAttr )
        {
            String name = (String) undoData.get( "name" );
            if ( name != null && ( "overwriteStringAttributes".equals( name ) || "overwriteStrokesAttributes".equals( name ) ) )
            {
                preResizeUndoData = undoData;
            }
        }
    }

    @Override
    public GeometricProps getGeometricUndoOrRedo( GeometricProps props ) {
        GeometricProps result = new GeometricProps();
        // Only the fields present in props are filled. Values come from the stored model, with 0
        // when a value is missing.
        if ( props.origin != null ) {
            float x = (float) getModel().getPropertyAsDouble( "x", 0.0 );
            float y = (float) getModel().getPropertyAsDouble( "y", 0.0 );
            result.origin = new PointF( x, y );
        }
        if ( props.size != null ) {
            float width = (float) getModel().getPropertyAsDouble( "width", 0.0 );
            float height = (float) getModel().getPropertyAsDouble( "height", 0.0 );
            result.size = new SizeF( width, height );
        }
        if ( props.rotation != null ) {
            result.rotation = (float) getModel().getPropertyAsDouble( "rotation", 0.0 );
        }
        if ( props.contentScale != null ) {
            result.contentScale = (float) getContentScale();
        }
        return result;
    }

    @Override
    public void setGeometricUndoOrRedo( final GeometricProps props, final IModel drUndoModel, final boolean isUndo,
            boolean runOnUIThread ) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                setGeometricUndoOrRedoCore( props, drUndoModel, isUndo );
            }
        };
        // When runOnUIThread is set the task runs synchronously; otherwise it is queued.
        if ( runOnUIThread ) {
            CmTaskManager.getInstance().safeRunOnUIThread( task );
        } else {
            CmTaskManager.getInstance().safeRunOnUIThreadAsync( task );
        }
    }
        
    private ViewForSoftInput _viewForSI;
    /////////////////////////////////////////////////////////////////////////
    /// Private

//変換中のテキスト範囲
 private TextRange  composingSpan;

    private TextSprite  textSprite;

    private Map<String, Object>preResizeUndoData;

    private boolean     duringChangeFontSizeAttr;
    
    public static float adjustFontSize( float fontSize ){
        return adjustFontSize( fontSize, false );
    }
    
    /**
     * Sizes are clamped to the range 4 to 96. For example, 3.6 rounds to 4, 100.2 becomes 96, and
     * 7.9 with isFloor set becomes 7.
     */
    public static float adjustFontSize( double fontSize, boolean isFloor ){

        double newFontSize;
        if ( isFloor) {
            newFontSize = (int) Math.floor( fontSize );
        } else {
            newFontSize = Math.round( fontSize );
        }
        if ( newFontSize < 4 ) { newFontSize = 4; }
        if ( newFontSize > 96) { newFontSize = 96; }
        
        return (float) newFontSize;
    }
    

    
  //////////////////////////////////////////////////////////////////////////////////////////
  // Comp.を無視して保存されたundoデータ保存用バッファ
  private List<Object>undoDatasForComposingText = new ArrayList<Object>(); 

  private List<Object>undoDatasForChangeUnitSizeByRemakeLineTable = new ArrayList<Object>();
    
  private boolean _duringCancelReconvertTask = false;
  ReeditMode _reeditMode;
  TextPosition _fromPosOnSearchNextReeditRange;
    
  // マルチライン・リバーバンド
  private UnRubberBandSupport _rubberBand;
    private InsertionPointCursorController insPtCurCtrl;
    private SelectionModifierCursorController selModCurCtrl;
    private List<Object> _undoDatasForReconvert;
    private IModel _undoModelForReconvert;
    
    //////////////////////////////////////////////////////////////////////////////////////////
  // アクセス
  private void setGeometricPropsCore2( boolean doRemakeLineTable, boolean doNotNeedsRemakeLineTable, boolean doBoundChange,
		  boolean isUpdateGeometricOfParagraph ) {
      
    // セットする
    if( doRemakeLineTable && ! doNotNeedsRemakeLineTable ) {
        getTextModel().needsRemakeLineTable(null);
    }
    setSpriteGeometry( new GeometricProps() );
    
    updateMaxMaxWidthHeight();
    
    setNeedsDisplay();
    
    // キャレット位置なおす
    this.insPtCurCtrl.updateRotate();
    this.selModCurCtrl.updateRotate();
    
    if(doBoundChange){
        
    	if( hasFocus() ) {
    		_rubberBand.update();
    	}
    	
       
    }
    
    if( isUpdateGeometricOfParagraph ){
    
	    List<CtTaggableObject>geometricObjects = new ArrayList<CtTaggableObject>();
	    
	    ParagraphTable paraTable = getTextModel().getParagraphTable();
	    
	    int	n = paraTable.count();
	    for( int i = 0; i < n; i++ ) {
	        TaggedParagraphInfo parInfo = (TaggedParagraphInfo)paraTable.paragraphInfoAt( i );
	        
	        String tagId = parInfo.getParagraphStyle() != null ? parInfo.getParagraphStyle().getTagId() : null;
	        
	        // Only paragraphs that have a style tag id are reported as geometrically changed.
	        if ( tagId != null ) {
	            geometricObjects.add( parInfo );
	        }
	    }
	    // No notification is sent when no paragraph has a tag id.
	    if( geometricObjects.size() > 0 ){
	        notifyObjectsGeometricChanged(geometricObjects);
	    }

    }
    UnTextEditUserInfoView textEditUserInfoView = UnTextEditUserInfoView.getUnTextEditUserInfoView();
    if (textEditUserInfoView != null)
    {
        textEditUserInfoView.updateLayoutLabelWithTextUnit(this);
    }
  }
	    
}
