package com.zenvitec.un.text;

import android.graphics.Color;
import android.view.View;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtTextUnitDropShadowStateChangeEventContext;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.collabo.UnTextUnitDirectionData;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.hotspot.HotSpotLocationForSpellCheck;
import com.zenvitec.un.text.hotspot.HotSpotUtil;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextKind;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.Attributes.PropertyFlag;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Text unit controller. It bridges the text model to the input style bar, spell checking, the
 * context menu, and the collaboration direction channel.
 */
public class UnTextUnit extends NtUnitController implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler, LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener, INsDirectionHandler, IStringWithStrokesArrayDelegate {
	
	// text unit option
	public enum UnTextUnitOption {
		UnTextUnitOption_None( 0x00 ),
		UnTextUnitOption_NoSetLocationUI( 0x01 ),
		UnTextUnitOption_NoOutsideTapLocationUI(0x02),
		UnTextUnitOption_HideDropShadow(0x04),
		UnTextUnitOption_AllowMultipleShareEdit(0x08),
		;

        UnTextUnitOption( int value ) {
        	_value = value;
        }

        public int toIntValue() {
            return _value;
        }

        /**
         * Matches exact values only, so a combined bit set such as 0x05 returns null.
         */
        static public UnTextUnitOption fromIntValue( int value ) {
        	for( UnTextUnitOption c : UnTextUnitOption.values() ) {
        		if( c.toIntValue() == value ) {
        			return c;
        		}
        	}
            return null;
        }

        private int _value;
	}

	private Runnable _updateInputStyleBarRunnable;
	private EnumSet<Attributes.PropertyFlag> _inputStyleBarUpdateAttrFlag;
	private Object _updateInputStyleBarLock = new Object();
	private boolean _visibleContextMenu = false;
	private boolean editing;

	/**
	 * Runs the deferred style-bar refresh. The pending flags are taken and cleared under the lock,
	 * so a refresh requested after this point schedules a new one instead of being lost; a null
	 * flag set means nothing is pending.
	 */
	private void timerUpdateInputStyleBar() {
		EnumSet<PropertyFlag> attrFlag;
		synchronized( _updateInputStyleBarLock ) {
			attrFlag = _inputStyleBarUpdateAttrFlag;
			if( attrFlag == null ) return;
			_updateInputStyleBarRunnable = null;
			_inputStyleBarUpdateAttrFlag = null;
		}
		
		INtEditor editor = getEditorDelegate();
		if( editor == null ) return;
		NtTextUnitInputStyleBar bar = editor.getTextUnitInputStyleBar();
		if( bar == null ) return;
		
		// Cleared before the values are pushed, so the setters below start from an unmodified bar.
		bar.clearModifiedFlag();
		
		TextRange selRange = getTextModel().getSelectedTextRange();
		boolean inputStyleBarSetToSelected = !selRange.isEmpty();
		bar.setSelectedStateTextKind(inputStyleBarSetToSelected ? getTextModel().textKindInRange(null) : EnumSet.noneOf(TextKind.class) );

		// get text attributes of range
		Attributes attr;
		// Filled in by getAttributesInRange with the properties that hold one value across the
		// whole selection; a property missing from it is treated as mixed below.
		EnumSet<PropertyFlag> getAttrFlag = EnumSet.noneOf(PropertyFlag.class);
		if( inputStyleBarSetToSelected ) {
			attr = getTextModel().getAttributesInRange(selRange, getAttrFlag);
		} else {
			attr = getTextModel().getAttributeForInsertTextOrStroke(false);
		}
		StringAttributes strAttr = CmUtils.as(attr, StringAttributes.class);

		String fontName = null; boolean defFontName = false;
		Float fontSize = null; boolean defFontSize = false;
		Boolean fontBold = null;
		Boolean fontItalic = null;
		Boolean fontUnderline = null;
		Boolean fontStrikeout = null;
		Integer textColor = null; boolean defTextColor = false;
		// textBackgroundColorSet is true for both a mixed selection and an explicit colour, and
		// false only when the attributes carry no background colour.
		Integer textBackgroundColor = null; boolean textBackgroundColorSet = false;
		if( attrFlag.contains(PropertyFlag.FontName) ) { // font name
			if( inputStyleBarSetToSelected && !getAttrFlag.contains(PropertyFlag.FontName) ){
				// mixed
				fontName = "";
				defFontName = false;
			} else if( strAttr == null || strAttr.getFontName() == null ) {
				fontName = getTextModel().getDefaultStringAttributes().getFontName();
				defFontName = true;
			} else {
				fontName = strAttr.getFontName();
				defFontName = false;
			}
		}
		if( attrFlag.contains(PropertyFlag.FontSize) ) { // font size
			if( inputStyleBarSetToSelected && !getAttrFlag.contains(PropertyFlag.FontSize) ){
				// mixed
				fontSize = 0f;
				defFontSize = false;
			} else if( attr == null || !attr.isUseFontSize() ) {
				fontSize = getTextModel().getDefaultStringAttributes().getFontSize();
				defFontSize = true;
			} else {
				fontSize = attr.getFontSize();
				defFontSize = false;
			}
		}
		if( attrFlag.contains(PropertyFlag.FontWeight) ) { // font bold
			if( inputStyleBarSetToSelected && !getAttrFlag.contains(PropertyFlag.FontWeight) ){
				// mixed
				fontBold = false;
			} else if( attr == null ) {
				fontBold = false;
			} else {
				fontBold = attr.isBold();
			}
		}
		// Unlike the other properties, a non-StringAttributes result is checked before the mixed
		// test, so italic reads false whenever strAttr is null.
		if( attrFlag.contains(PropertyFlag.Italic) ) { // font italic
			if( strAttr == null ) {
				fontItalic = false;
			} else if( inputStyleBarSetToSelected && !getAttrFlag.contains(PropertyFlag.Italic) ){
				// mixed
				fontItalic = false;
			} else {
				fontItalic = strAttr.isItalic();
			}
		}
		if( attrFlag.contains(PropertyFlag.Underline) ) { // font underline
			if( inputStyleBarSetToSelected && !getAttrFlag.contains(PropertyFlag.Underline) ){
				// mixed
				fontUnderline = false;
			} else if( attr == null ) {
				fontUnderline = false;
			} else {
				fontUnderline = attr.isUnderline();
			}
		}
		if( attrFlag.contains(PropertyFlag.Strikeout) ) { // font strikethrough
			if( inputStyleBarSetToSelected && !getAttrFlag.contains(PropertyFlag.Strikeout) ){
				// mixed
				fontStrikeout = false;
			} else if( attr == null ) {
				fontStrikeout = false;
			} else {
				fontStrikeout = attr.isStrikeout();
			}
		}
		if( attrFlag.contains(PropertyFlag.Color) ) { // color
			if( inputStyleBarSetToSelected && !getAttrFlag.contains(PropertyFlag.Color) ){
				// mixed
				textColor = Color.argb(0, 0, 0, 0);
				defTextColor = false;
			} else if( attr == null || !attr.isUseColor() ){
				textColor = getTextModel().getDefaultStringAttributes().getColor().getUIColor();
				defTextColor = true;
			} else {
				textColor = attr.getColor().getUIColor();
				defTextColor = false;
			}
		}
		if( attrFlag.contains(PropertyFlag.BackgroundColor) ) { // background color
			if( inputStyleBarSetToSelected && !getAttrFlag.contains(PropertyFlag.BackgroundColor) ){
				// mixed
				textBackgroundColor = Color.argb(0, 0, 0, 0);
				textBackgroundColorSet = true;
			} else if( attr == null || !attr.isUseBackgroundColor() ){
				// Transparent white with the flag false means no background colour is set.
				textBackgroundColor = Color.argb(0, 0xff, 0xff, 0xff);
				textBackgroundColorSet = false;
			} else {
				textBackgroundColor = attr.getBackgroundColor().getUIColor();
				textBackgroundColorSet = true;
			}
		}

		// Only properties named in the requested flags were filled; the rest stay null and leave
		// the bar unchanged.
		if( fontName != null )
			bar.setFontName(fontName, defFontName);
		if( fontSize != null )
			bar.setFontSize(fontSize, defFontSize);
		if( fontBold != null )
			bar.setFontBold(fontBold);
		if( fontItalic != null )
			bar.setFontItalic(fontItalic);
		if( fontUnderline != null )
			bar.setFontUnderline(fontUnderline);
		if( fontStrikeout != null )
			bar.setFontStrikeThrough(fontStrikeout);
		if( textColor != null )
			bar.setTextColor(textColor, defTextColor);
		if( textBackgroundColor != null )
			bar.setTextBackgroundColor(textBackgroundColor, textBackgroundColorSet);

	}
	
	@Override
	public Attributes overrideAttributesByStyleBar(Attributes attr){
		INtEditor editor = NtEditorWindowController.getInstance().getEditorDelegate();
		if(editor != null)	// 通常は必ずNot Null
			return editor.getTextUnitInputStyleBar().overrideAttributes(attr);
		else
			return attr;
	}
	
	public Attributes GetAttributesInRange(TextRange textRange){
		return getTextModel().getAttributesInRange(textRange);
	}
	
	public float GetDefaultFontSize(){
		return getTextModel().getDefaultStringAttributes().getFontSize();
	}

	private void commandTextInputStyleBar(){
		NtTextUnitInputStyleBar.toggleShowSetting(getEditorDelegate().getActivity());
	}
	
	private void handleChangeTextUnitVerticalWriting(){
		UnitStyles uAttrs = new UnitStyles();
		boolean v = !getTextModel().getVerticalWriting();
		uAttrs.verticalWriting = new Boolean(v);
		handleChangeTextStyleAttributes(uAttrs);
		NtEditorWindowController.getInstance().getMainSheet().setNoteSettingsVerticalWriting(v); 
	}
	
	//---------------------------------------------------------------------------------------
	static private int    s_textUnitOption = -1;	//  キャッシュ用

	static public int getTextUnitOption() {
		if( s_textUnitOption < 0 ) {
			NtUserDefaults userDefault = NtUserDefaults.getInstance();
			s_textUnitOption = userDefault.getIntValue( "MMJTextUnitOption", UnTextUnitOption.UnTextUnitOption_None.toIntValue());
		}
		return s_textUnitOption;
	}
	/**
	 * Writes to user defaults only when the value changes, and the cache is updated first, so
	 * reads stay consistent with the write.
	 */
	static public void setTextUnitOption( int textUnitOption ) {
		if( s_textUnitOption == textUnitOption ) {
			return;
		}
		s_textUnitOption = textUnitOption;
		NtUserDefaults userDefault = NtUserDefaults.getInstance();
		userDefault.setValue( "MMJTextUnitOption", s_textUnitOption );
	}

	static public boolean isEnableFlagTextUnitOption(UnTextUnitOption textUnitOptionFlag) {
		int textUnitOption = getTextUnitOption();
		return ((textUnitOptionFlag.toIntValue() & textUnitOption) != 0);
	}
	/**
	 * Sets or clears one bit and keeps the others. For example, with 0x0C, disabling
	 * HideDropShadow (0x04) stores 0x08.
	 */
	static public void setEnableFlagTextUnitOption(boolean enable, UnTextUnitOption textUnitOptionFlag) {
		int textUnitOption = getTextUnitOption();
		if( enable ) {
			if( (textUnitOptionFlag.toIntValue() & textUnitOption) == 0 ) {
				textUnitOption |= textUnitOptionFlag.toIntValue();
			}
		} else {
			if( (textUnitOptionFlag.toIntValue() & textUnitOption) != 0 ) {
				textUnitOption &= ~textUnitOptionFlag.toIntValue();
			}
		}
		setTextUnitOption(textUnitOption);
	}

	static public boolean getDispTextUnitDropShadow() {
		boolean hideDrop = isEnableFlagTextUnitOption(UnTextUnitOption.UnTextUnitOption_HideDropShadow);
		boolean disp = !hideDrop;
		return disp;
	}
	/**
	 * The stored flag is inverted: display true clears HideDropShadow. When the value changes, the
	 * current page's descendants are told through a broadcast event; with no editor or note the
	 * preference is still saved.
	 */
	static public void setDispTextUnitDropShadow(boolean disp) {
		boolean hideDrop = !disp;
		boolean currentHideDrop = isEnableFlagTextUnitOption(UnTextUnitOption.UnTextUnitOption_HideDropShadow);
		if(currentHideDrop==hideDrop) return;
		setEnableFlagTextUnitOption(hideDrop, UnTextUnitOption.UnTextUnitOption_HideDropShadow);
		
		// エディタウィンドウに通知
        NtEditorWindowController editorController = NtEditorWindowController.getInstance();
        if( editorController == null ) {
            return; // ignore request
        }
        NtNoteController noteController = editorController.getMainSheet();
        if( noteController == null ) {
            return; // ignore request
        } else {
        	NtTextUnitDropShadowStateChangeEventContext ctx =
        			NtTextUnitDropShadowStateChangeEventContext.eventWithHideSetting(hideDrop);
        	NtPageController pageController = noteController.getCurrentPage();
        	pageController.broadcastEventToDescendent(ctx,false);
        }
	}

	/**
	 * Locking is the default. The stored bit is AllowMultipleShareEdit, so true here means that
	 * bit is clear.
	 */
	static public boolean isEnableLockShareEditing() {
		return !isEnableFlagTextUnitOption(UnTextUnitOption.UnTextUnitOption_AllowMultipleShareEdit);
	}
	static public void setEnableLockShareEditing(boolean enable) {
		setEnableFlagTextUnitOption(!enable, UnTextUnitOption.UnTextUnitOption_AllowMultipleShareEdit);
	}

	/**
	 * A unit being edited locally is never reported as locked, even if others are editing it too.
	 */
	public boolean isLockingShareEditing() {
		if( !isEnableLockShareEditing() ) {
			return false;
		}
		if( editing ) {
			return false;
		}
		return UnTextUnitStateManager.sharedInstance().isEdittingByOtherUsers(getUnitId());
	}

	//---------------------------------------------------------------------------------------
	static SpellCheckerSession _spellCheckerSession;
	static private boolean _checkSpelling;
	
	/**
	 * Availability means a session could be opened; it is closed again at once so the probe holds
	 * nothing open.
	 */
	static public boolean isSpellCheckAvailable(){
		if( !NtFeatureManager.getInstance().isAvailable(NtFeature.TextSpellCheck) ) {
        	return false;
        }
		boolean result = false;
		SpellCheckerSession session = newSpellCheckerSession( _scslForSpellCheckAvailable );
		if( session != null ) result = true;
		if( result ) session.close();
		return result;
	}	
	/**
	 * Always closes and drops any previous shared session before creating one. The static field
	 * holds at most one session for all units.
	 */
	static public SpellCheckerSession newSpellCheckerSession(SpellCheckerSession.SpellCheckerSessionListener scsl){
		if( _spellCheckerSession != null ) _spellCheckerSession.close();
		_spellCheckerSession = null;

		// no session is opened here, so spell checking while typing is switched off
		if( true ) {
			if( _checkSpelling ) _checkSpelling = false;
		} else if( !_checkSpelling ) {
			_checkSpelling = NtUserDefaults.getInstance().getBoolValue( "MMJTextUnitAutoSpellCheck", false );
		}
		return _spellCheckerSession;	
	}

	/**
	 * Used only to open the probe session in isSpellCheckAvailable, so its results are ignored.
	 */
	static private final SpellCheckerSession.SpellCheckerSessionListener _scslForSpellCheckAvailable = 
			new SpellCheckerSession.SpellCheckerSessionListener(){
		@Override
		public void onGetSuggestions(final SuggestionsInfo[] arg0) {
		}
		@Override
		public void onGetSentenceSuggestions(final SentenceSuggestionsInfo[] results) {
		}
	};
	
	static public boolean isCheckSpellingWhenTyping(){
		return _checkSpelling;
	}
	/**
	 * Ignored when the spell-check feature is unavailable. The preference is persisted only on
	 * change.
	 */
	static public void setCheckSpellingWhenTyping(boolean check){
		if( !NtFeatureManager.getInstance().isAvailable(NtFeature.TextSpellCheck) ) {
        	return;
        }
		if( _checkSpelling != check ) {
			_checkSpelling = check;
			NtUserDefaults.getInstance().setValue( "MMJTextUnitAutoSpellCheck", _checkSpelling );
		}
	}

	/**
	 * Hotspot ends are moved one position forward, so each range covers its last character before
	 * the containment test against editedRange.
	 */
	@Override 
	public void checkSpellingAt(final TextPosition editedRange,	final IAction1<List<HotSpotLocation>> onCompleted) {
		 StringWithStrokesArray stringArray = getTextModel().getStringWsArrayObject();
		 HotSpotUtil.spellCheck(stringArray,editedRange, new IAction1<List<HotSpotLocation>>() {
			 @Override
			 public void perform(List<HotSpotLocation> hotspots) {
				 for(HotSpotLocation hotspot:hotspots){
					 TextModel tm = getTextModel();
					 hotspot.range.setEnd(tm.positionFromPosition(hotspot.range.getEnd(),+1));
				 }
				 // remove results that do not include editedRange
				 for(int i=hotspots.size()-1; 0<=i; i--){
					 if(!hotspots.get(i).range.contains(editedRange)) hotspots.remove(i);
				 }
			 	// TextStrokeに修正用のマークを付ける
				 int hotspotSize = hotspots.size();
				 List<TextRange> textRangeList = new ArrayList<TextRange> (hotspotSize);
				 for(HotSpotLocation hotspot : hotspots) {
					 textRangeList.add(hotspot.range);
				 }
				 putSpellErrorMarkToTextAttributes(textRangeList);
				
				 if(onCompleted!=null) onCompleted.perform(hotspots);
			 }
		});
	}

	private void putSpellErrorMarkToTextAttributes(List<TextRange> rangeArray) {
		MutableStringAttributes stringAttr =  new MutableStringAttributes();
		stringAttr.setSpellErrorMark(true);
		for(TextRange tr:rangeArray){
			getTextModel().putTextAttributesCore(
					stringAttr,
					EnumSet.of(PropertyFlag.SpellErrorMark),
					null,
					null,
					EnumSet.noneOf(StrokeStyleOverwriteFlag.class),
					tr);
		}
	}

	/**
	 * The caret may sit just after a marked word, so the position before it is tried when the
	 * attribute at pos carries no mark.
	 */
	@Override
	public void removeSpellErrorLocations(TextPosition pos) {
		TextModel textModel = getTextModel();
		StringWithStrokesArray stringArray = textModel.getStringWsArrayObject();

		StringAttributes strAttr = CmUtils.as(stringArray.attributesAt(pos), StringAttributes.class);
		if( strAttr == null || !strAttr.isSpellErrorMark() ) {
			pos = textModel.positionFromPosition(pos, -1);
			strAttr = CmUtils.as(stringArray.attributesAt(pos), StringAttributes.class);
		}
		if( strAttr == null || !strAttr.isSpellErrorMark() ) {
			return;
		}

		final TextRange tr = stringArray.rangeForSameAttributes(strAttr, EnumSet.of(PropertyFlag.SpellErrorMark), pos);
		if( tr == null ) return;
		MutableStringAttributes delStringAttr = new MutableStringAttributes();
		delStringAttr.setSpellErrorMark(false);
		// The run's end is inclusive here, so the cleared range extends one position past it,
		// matching how marks were applied.
		TextPosition nextPos = textModel.positionFromPosition(tr.getEnd(), +1);
		TextRange trModify = new TextRange(tr.getStart(), nextPos);
		textModel.putTextAttributesCore(delStringAttr, EnumSet.of(PropertyFlag.SpellErrorMark), null, null, EnumSet.noneOf(StrokeStyleOverwriteFlag.class), trModify);
	}

	private enum SpellCheckCmdId {
		NotReplace,
		Replace,
	}

	private void appearContextMenuForSpellCheck( final HotSpotLocationForSpellCheck hotspotLoc) {
        ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
        if( hotspotLoc == null || hotspotLoc.suggestions == null || hotspotLoc.suggestions.size() == 0 ) {
        	menus.add(new UiMenuItem(SpellCheckCmdId.NotReplace, null, R.string.TEXT_SPELLCHECK_MSG_NO_SUGGESTION));
        }
        else {
        	for( String str : hotspotLoc.suggestions ) {
        		menus.add(new UiMenuItem(SpellCheckCmdId.Replace, str, str));
        	}
        }
        
        this.appearContextMenuInPosition(menus, new MenuEventListener(){
			@Override
			public void onSelect(View anchor, Object id, Object args) {
				// Cleared on any selection; the NotReplace entry simply closes the menu.
				_visibleContextMenu = false;
                SpellCheckCmdId cmd = (SpellCheckCmdId)id;
                switch( cmd ) {
                case Replace:
                	replaceSpellCheckError(hotspotLoc, (String)args);
                	break;
                default:
                	break;
                }
			}});            
	}

	/**
	 * Selecting the hotspot's range, with its end made exclusive, and inserting the suggestion
	 * replaces the misspelled word as one edit.
	 */
	private void replaceSpellCheckError(final HotSpotLocationForSpellCheck hotspotLoc, String suggestStr) {
		TextModel textModel = getTextModel();
		TextPosition endPos = textModel.positionFromPosition(hotspotLoc.range.getEnd(), +1);
		TextRange tr = new TextRange(hotspotLoc.range.getStart(), endPos);
		textModel.setSelectedTextRange(tr);
		textModel.insertText(suggestStr);
	}

	//---------------------------------------------------------------------------------------
	private Timer _timerForSendToCollabo = null;
	private boolean _collaboModified = false;
	private boolean _registerCollabo = false;
	
	public void sendTextUnitData() {
		sendTextUnitDataWithRegardDirectionFlag( false );
	}
	/**
	 * The "regard direction" property is set only for the duration of this send and is removed
	 * afterwards.
	 */
	public void sendTextUnitDataWithRegardDirectionFlag( boolean regardDirectionFlg ) {
		stopSendToCollaboTimer();
		if( regardDirectionFlg ) {
			_model.setProperty( "textmode.direction.regard", true );
		}
		sendTextDataDirection( true );
		if( regardDirectionFlg ) {
			_model.deleteProperty( "textmode.direction.regard" );
		}
	}
	/**
	 * Debounces edits. Each call cancels the pending timer, so data goes out 500 ms after the last
	 * edit. The timer runs on its own thread, not the UI thread.
	 */
	public void sendTextUnitEdittingData() {
		stopSendToCollaboTimer();
		if( !enableSendTextUnitEdittingData() ) {
			return;
		}

		_timerForSendToCollabo = new Timer();
		_timerForSendToCollabo.schedule( new TimerTask() {
	        @Override
	        public void run() {
	        	onTimerSendToCollabo();
	        }
	    },500);
	}
	private void stopSendToCollaboTimer() {
		if( _timerForSendToCollabo != null ) {
			_timerForSendToCollabo.cancel();
			_timerForSendToCollabo = null;
		}
	}
	private void onTimerSendToCollabo() {
		stopSendToCollaboTimer();
		sendTextDataDirection( false );
	}
	
	/**
	 * The timer path passes endEdit false and returns at once, so only an explicit end-of-edit
	 * send leaves this method. Nothing is sent during IME composition or when no collaborative
	 * change is recorded.
	 */
	private void sendTextDataDirection( boolean endEdit ) {
		if( !endEdit ) {
			return;
		}
		if( isInComposition() ) {
			return;
		}
		if( !_collaboModified ) {
			return;
		}
		
		NsDirectionManager sendManager = getSendDirectionManager();
		if( sendManager == null ) {
			return;
		}

        UnTextUnitDirectionData data = (UnTextUnitDirectionData)UnTextUnitDirectionData.newDirectionDataWithTextModel(getTextModel());
		sendTextUnitDirectionData( data, sendManager, !endEdit, true );

		// Reset only after a successful send, so an early return keeps the change pending for a
		// later send.
		_collaboModified = false;
	}

	/**
	 * A direction that targets the text model is detached so the model keeps it; any other
	 * direction data is destroyed once sent.
	 */
	private void sendTextUnitDirectionData( UnTextUnitDirectionData data, NsDirectionManager sendManager, boolean disposable, boolean reflectsLocal ) {
		NtPageController pageController = getPageController();
		NtLayerController layerController = layerController();

		String boothName = NsCollaboUtils.boothIdWithPageId( pageController.getPageId(), layerController.getLayerType(), layerController.getLayerId());

        sendManager.sendDirection( data.getDirection(), getDirectionHandlerID(), disposable, reflectsLocal, boothName );
		if( UnTextUnitDirectionData.isTargetTextModelDirection( data.getDirection() )) {
			data.detachDirection();
		} else {
			data.destroy();
		}
	}
	
	/**
	 * Idempotent by _registerCollabo. The flag is set only if a direction manager existed, so a
	 * later call retries otherwise.
	 */
	private void registerCollaboHandler() {
		if( _registerCollabo ) return;
		
		if(!isDirectable())	return;

		NsDirectionManager directionManager = getAppFrame().getDirectionManager(); 
		if( directionManager != null ) {
			directionManager.registerHandler(this);
			_registerCollabo = true;
		}
	}
	private void unregisterCollaboHandler() {
		if( !_registerCollabo ) return;
		
		if(!isDirectable())	return;

		NsDirectionManager directionManager = getAppFrame().getDirectionManager(); 
		if( directionManager != null ) {
			directionManager.unregisterHandler(this);
			_registerCollabo = false;
		}
	}

	
	/**
	 * Returns null when the unit cannot take part in directions or has no model, which suppresses
	 * sending.
	 */
	private NsDirectionManager getSendDirectionManager() {
		if(!isDirectable()) return null;
		if( getModel() == null ) {
			return null;
		}

		return getAppFrame().getDirectionManager();
	}

}
