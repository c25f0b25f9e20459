package com.zenvitec.un.text;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.BackgroundColor;
import com.zenvitec.ui.dialog.TextColor;
import com.zenvitec.ui.dialog.TextSize;
import com.zenvitec.ui.dialog.TextUnitStyle;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextKind;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.sprite.TextSprite;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class UnTextUnit extends NtUnitController
				     implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler, LongPressListener, ViewportListener,
								UiDialog.OnGlobalShowDismissListener,
								NtMazecImsManager.ToggleListener,
								INsDirectionHandler,
								IStringWithStrokesArrayDelegate
						{
	
    
    
    private boolean editing;
    

	private ControllerContext.MediaType mediaType;
	private NtDocument.EditMode editMode;
	
    private TextSprite textSprite;
    

	public void setGeometricUndoOrRedoCore(GeometricProps undoProp, IModel drUndoModel, boolean isUndo) {
		// On redo the model's undo performer runs before the properties are rewritten; on undo it
		// runs after them, so the two directions mirror each other.
		if(null!=drUndoModel && !isUndo) drUndoModel.getModelManager().callUndoPerformer(drUndoModel, isUndo);
		
		boolean isNeedUpdateAuthorInfo = false;
		
		// Only a move or a rotation marks author info for refresh; a size or content-scale change
		// alone leaves tagged paragraphs unnotified.
		if(undoProp.origin!=null) {
			getModel().setProperty("x", undoProp.origin.x);
			getModel().setProperty("y", undoProp.origin.y);
			isNeedUpdateAuthorInfo = true;
		}
		if (undoProp.size!=null) {
			getModel().setProperty("width", undoProp.size.width);
			getModel().setProperty("height", undoProp.size.height);
		}
		if (undoProp.rotation!=null) {
			getModel().setProperty("rotation", undoProp.rotation);
			isNeedUpdateAuthorInfo = true;
		}
		if (undoProp.contentScale!=null) {
			setContentScale(undoProp.contentScale.floatValue());
		}
		// -- Call UndoPerformer
		if (isUndo && drUndoModel!=null) drUndoModel.getModelManager().callUndoPerformer(drUndoModel, isUndo);
		// -- set UndoProperty
		if (!isUndo && drUndoModel!=null) {
			// Stores the applied geometry back on the unit only on redo with an undo model
			// present; on undo the performer call above does that job.
			setGeometricPropsSelf(undoProp, null, this.getTextModel().unitWidthSelfAdjustment, true, true,
								  null, false, null, false);
		}
		// -- Update SpriteGeometry
		setSpriteGeometry(new GeometricProps());
		updateMaxMaxWidthHeight();
		setNeedsDisplay();
		
		// -- Collect TaggedParagraphInfos
		if(isNeedUpdateAuthorInfo) {
			List<CtTaggableObject>	infos = new ArrayList<CtTaggableObject>();
			
			ParagraphTable 	paraTable = getTextModel().getParagraphTable();
			int paraCount = paraTable.count();
			for(int i=0; i<paraCount; i++) {
				TaggedParagraphInfo	paraInfo = (TaggedParagraphInfo) paraTable.paragraphInfoAt(i);
				// Only paragraphs whose style carries a tag id are reported; a null style counts
				// as untagged rather than failing.
				if ((paraInfo.getParagraphStyle()!=null?paraInfo.getParagraphStyle().getTagId():null)!=null) {
					infos.add(paraInfo);
				}
			}
			
			// -- Notify
			if (infos.size() > 0) notifyObjectsGeometricChanged(infos);
		}
		
		// The info view may not exist; it is refreshed only when present, after the geometry
		// change is complete.
		UnTextEditUserInfoView tuInfoView = UnTextEditUserInfoView.getUnTextEditUserInfoView();
		if (tuInfoView != null) {
			tuInfoView.updateLayoutLabelWithTextUnit(this);
		}
	}
	
	/**
	 * The cursor is shown only while editing, with no media type active and the document in edit
	 * mode; any other combination hides it.
	 */
	public void checkVisibleCursor()
	{	
		boolean cursorVisible = textSprite.isRedererCursor();
		boolean allowVisible =	(editing)
								&& (ControllerContext.MediaType.MEDIATYPE_NONE == mediaType)
								&& (NtDocument.EditMode.EDITMODE == editMode)
								;

		// Redraws only when visibility actually changes, so repeated calls cost nothing.
		if ( cursorVisible != allowVisible){
			textSprite.setRendererCursor(allowVisible);
			setNeedsDisplay();
		}
	}
	
	//------------------------------------------------------------------
	// -- Context Menu
	//------------------------------------------------------------------
	
    private boolean	_visibleContextMenu = false;
    
    /**
     * CommandId
     */
    public enum CommandId {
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
    

	
    private void appearContextMenu()
    {
		// No menu at all is built while strokes are being re-edited.
		if (isStrokeReeditMode()) {
			return;
		}
		
		Resources res = CmUtils.getApplicationContext().getResources();
		String strDefault;
		
		ArrayList<UiMenuItem>	menuItems = new ArrayList<UiMenuItem>();
		if (canPerformCommand(CommandId.Select)) {
			menuItems.add(new UiMenuItem(CommandId.Select, null, R.string.ContextMenu_Select));
		}
		if (canPerformCommand(CommandId.SelectAll)) {
			menuItems.add(new UiMenuItem(CommandId.SelectAll, null, R.string.ContextMenu_SelectAll));
		}
		if (canPerformCommand(CommandId.Cut)) {
			menuItems.add(new UiMenuItem(CommandId.Cut, null, R.string.ContextMenu_Cut));
		}
		if (canPerformCommand(CommandId.Copy)) {
			menuItems.add(new UiMenuItem(CommandId.Copy, null, R.string.ContextMenu_Copy));
		}
		if (canPerformCommand(CommandId.Paste)) {
			menuItems.add(new UiMenuItem(CommandId.Paste, null, R.string.ContextMenu_Paste));
		}
		if (canPerformCommand(CommandId.Delete)) {
			menuItems.add(new UiMenuItem(CommandId.Delete, null, R.string.ContextMenu_Remove));
		}
		
		// CharDeco
		if (canPerformCommand(CommandId.CharDeco)) {
			ArrayList<UiMenuItem>	decoItems = new ArrayList<UiMenuItem>();
			
			 // -- Text Kind
			EnumSet<TextKind> kindSet = getTextModel().textKindInRange(null);
			
			 // -- Attributes
			EnumSet<Attributes.PropertyFlag> flagSet = EnumSet.noneOf(Attributes.PropertyFlag.class);
			// flagSet is filled by this call with the properties that hold one value across the
			// selection; a flag left out means the selection is mixed, and its item shows no
			// current value.
			Attributes attr = getTextModel().getAttributesInRange(null, flagSet);
			StringAttributes strAttr = CmUtils.as(attr, StringAttributes.class);
			
			// 1. Stroke Pen
			if (kindSet.contains(TextKind.Stroke)) {
				decoItems.add(new UiMenuItem(CommandId.StrokePen, null, R.string.ContextMenu_TextStroke_Pen));
			}
			
			// 2. Font
			String	fontName = null;
			boolean isDefault = false;
			String     	subTitle = null;
			if (kindSet.contains(TextKind.String)) {
				if (flagSet.contains(Attributes.PropertyFlag.FontName)) {
					if(strAttr != null) {
						if (strAttr.getFontName() == null) {
							// (default)
							fontName = getTextModel().getDefaultStringAttributes().getFontName();
							isDefault = true;
						} else {
							fontName = strAttr.getFontName();
						}
					}
				}
				FontInfo   	fontInfo = null;
				if (fontName != null) {
					fontInfo = FontUtils.getRenderingFontInfo(fontName);
					// The menu shows the family name of the font actually used for rendering,
					// which can differ from the stored name.
					fontName = fontInfo.familyName;
				}
				UiMenuItem	fontItem = new UiMenuItem(CommandId.Font, new Object[]{fontName}, R.string.ContextMenu_TextFont);
				if (fontInfo != null) {
					fontItem.set_subTitleTypeface(FontUtils.createTypeface(fontInfo, Typeface.NORMAL));
					subTitle = fontInfo.dispName;
					if (isDefault) {
						strDefault = res.getString(R.string.ContextMenu_NormalPrefix);
						// Default values get a prefix, e.g. "Normal(Arial)" or, for size 12.0,
						// "Normal(12)".
						subTitle = String.format("%s(%s)", strDefault, subTitle);
					}
					fontItem.set_subTitle(subTitle);
				}
				decoItems.add(fontItem);
			}
			
			// 3. FontSize
			Float fontSize = null;
			isDefault = false;
			if (flagSet.contains(Attributes.PropertyFlag.FontSize)) {
				if (attr.isUseFontSize()) {
					fontSize = attr.getFontSize();
				} else {
					fontSize = getTextModel().getDefaultStringAttributes().getFontSize();
					isDefault = true;
				}
			}
			// The size item is added even with no uniform size; its argument is then null with
			// isDefault false.
			UiMenuItem	textSizeItem = new UiMenuItem(CommandId.TextSize, new Object[]{fontSize, isDefault}, R.string.ContextMenu_TextSize);
			if (fontSize != null) {
				subTitle = String.format("%.0f", fontSize);
				if (isDefault) {
					strDefault = res.getString(R.string.ContextMenu_NormalPrefix);
					subTitle = String.format("%s(%s)", strDefault, subTitle);
				}
				textSizeItem.set_subTitle(subTitle);
			}
			decoItems.add(textSizeItem);
			
			// 4. Color
			if (kindSet.contains(TextKind.String)) {
				Integer color = null;
				isDefault = false;
				if (flagSet.contains(Attributes.PropertyFlag.Color)) {
					if (attr.isUseColor()) {
						color = attr.getColor().getUIColor();
					} else {
						color = getTextModel().getDefaultStringAttributes().getColor().getUIColor();
						isDefault = true;
					}
				}
				UiMenuItem colorItem = new UiMenuItem(CommandId.TextColor, new Object[]{color, isDefault}, R.string.ContextMenu_TextColor);
				if (color != null) {
					colorItem.set_color(color.intValue(), isDefault);
				}
				decoItems.add(colorItem);
			}
			
			// 7. Background Color
			if (canPerformCommand(CommandId.TextParticalBackgroundColor)) {
				// Check Status
				Integer backColor = null;
				isDefault = false;
				if (flagSet.contains(Attributes.PropertyFlag.BackgroundColor)) {
					if (attr.isUseBackgroundColor()) {
						backColor = attr.getBackgroundColor().getUIColor();
					} else {
						isDefault = true;
					}
				}
				
				UiMenuItem  backColorItem = new UiMenuItem(CommandId.TextParticalBackgroundColor, new Object[]{backColor, isDefault}, R.string.CHARDECORATION_BACKGROUNDCOLOR);
				// An unset background colour is a valid uniform state, so the swatch is set with
				// null; only a mixed selection leaves it unset.
				if (backColor != null || isDefault) {		// -- Default has NULL value
					backColorItem.set_color(backColor);
				}
				decoItems.add(backColorItem);
			}
				
			// 5. TextBold
			if (kindSet.contains(TextKind.String)) {
				// The argument passed with the bold item is the weight to apply when chosen: 400
				// clears bold when every character is already bolder than 400, otherwise 700 sets
				// it.
				int fontWeight = 400;
				UiMenuItem.MMJUIMenuCheckState mmjState = UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
				if (flagSet.contains(Attributes.PropertyFlag.FontWeight)) {
					if (attr.isUseFontWeight() && attr.getFontWeight()>400) {
						mmjState = UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON;
					} else {
						mmjState = UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF;
						fontWeight = 700;
					}
				} else {
					fontWeight = 700;
				}
				UiMenuItem	fontWeightItem = new UiMenuItem(CommandId.TextBold, fontWeight, R.string.ContextMenu_TextBold);
				fontWeightItem.set_checkState(mmjState);
				decoItems.add(fontWeightItem);
			}
			
			// 6. Italic
			if (kindSet.contains(TextKind.String)) {
				UiMenuItem.MMJUIMenuCheckState mmjState = UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
				// Like bold, the argument is the value to apply on selection, the opposite of the
				// current state; mixed selections turn italic on.
				Boolean bNo = true;
				if (flagSet.contains(Attributes.PropertyFlag.Italic)) {
					if (strAttr != null && strAttr.isItalic()) {
						mmjState = UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON;
						bNo = false;
					} else {
						mmjState = UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF;
						bNo = true;
					}
				}
				UiMenuItem  italicItem = new UiMenuItem(CommandId.TextItalic, bNo, R.string.CONTEXTMENU_TEXTITALIC);
				italicItem.set_checkState(mmjState);
				decoItems.add(italicItem);
			}
			
			// 8. Underline
			UiMenuItem.MMJUIMenuCheckState mmjState = UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
			// Underline and strike-out are offered for every text kind, not only strings, using
			// the same toggle rule as italic.
			Boolean b = true;
			if (flagSet.contains(Attributes.PropertyFlag.Underline)) {
				if (attr.isUnderline()) {
					mmjState = UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON;
					b = false;
				} else {
					mmjState = UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF;
					b = true;
				}
			}
			UiMenuItem  underlineItem = new UiMenuItem(CommandId.TextUnderLine, b, R.string.ContextMenu_TextUnderline);
			underlineItem.set_checkState(mmjState);
			decoItems.add(underlineItem);
			
			// 9. Strike Out
			mmjState = UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
			b = true;
			if (flagSet.contains(Attributes.PropertyFlag.Strikeout)) {
				if (attr.isStrikeout()) {
					mmjState = UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON;
					b = false;
				} else {
					mmjState = UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF;
					b = true;
				}
			}
			UiMenuItem strikeoutItem = new UiMenuItem(CommandId.TextStrikeTrough, b, R.string.ContextMenu_TextStriketrough);
			strikeoutItem.set_checkState(mmjState);
			decoItems.add(strikeoutItem);
			
			// Add Decorations to MenuItems
			if (decoItems.size() > 0) {
				// Groups built below become submenus only when at least one child passed its
				// check, so empty groups never appear.
				menuItems.add(new UiMenuItem(decoItems, R.string.ContextMenu_CharDeco, 0, 0));
			}
		}
		
		// Align
		{
			ArrayList<UiMenuItem>	alignItems = new ArrayList<UiMenuItem>();
			// 1. AlignLeft
			if (canPerformCommand(CommandId.AlignLeft)) {
				alignItems.add(new UiMenuItem(CommandId.AlignLeft, null, R.string.ContextMenu_TextAlign_Left));
			}
			// 2. AlignCenter
			if (canPerformCommand(CommandId.AlignCenter)) {
				alignItems.add(new UiMenuItem(CommandId.AlignCenter, null, R.string.ContextMenu_TextAlign_Center));
			}
			// 3. AlignRight
			if (canPerformCommand(CommandId.AlignRight)) {
				alignItems.add(new UiMenuItem(CommandId.AlignRight, null, R.string.ContextMenu_TextAlign_Right));
			}
			
			// Add AlignItem to MenuItems
			if (alignItems.size() > 0) {
				menuItems.add(new UiMenuItem(alignItems, R.string.ContextMenu_TextAlign, 0, 0));
			}
		}
		// Bulleted List
		{
			ArrayList<UiMenuItem>	listItems = new ArrayList<UiMenuItem>();
			// 1. Bulleted List
			if (canPerformCommand(CommandId.BulletedList)) {
				listItems.add(new UiMenuItem(CommandId.BulletedList, null, R.string.CONTEXTMENU_TEXT_BULLETEDLIST));
			}
			// 2. Numberd  List
			if (canPerformCommand(CommandId.BulletedListNumberd)) {
				listItems.add(new UiMenuItem(CommandId.BulletedListNumberd, null, R.string.CONTEXTMENU_TEXT_NUMBEREDLIST));
			}
			// 3. Demote List Level
			if (canPerformCommand(CommandId.BulletedListLevelDemote)) {
				listItems.add(new UiMenuItem(CommandId.BulletedListLevelDemote, null, R.string.CONTEXTMENU_TEXT_DEMOTE_LISTLEVEL));
			}
			// 4. Promote List Level
			if (canPerformCommand(CommandId.BulletedListLevelPromote)) {
				listItems.add(new UiMenuItem(CommandId.BulletedListLevelPromote, null, R.string.CONTEXTMENU_TEXT_PROMOTE_LISTLEVEL));
			}
			// 5. Remove List Format
			if (canPerformCommand(CommandId.BulletedListRemove)) {
				listItems.add(new UiMenuItem(CommandId.BulletedListRemove, null, R.string.CONTEXTMENU_TEXT_REMOVE_LISTFORMAT));
			}
			// Add listItems to MenuItems
			if (listItems.size() > 0) {
				menuItems.add(new UiMenuItem(listItems, R.string.CONTEXTMENU_TEXT_BULLETEDLIST_COMMAND, 0, 0));
			}
		}
		
		// Voice
		{
			ArrayList<UiMenuItem> voiceItems = new ArrayList<>();
			// 1. CommandId.VoicePlayFromAuthorInfo
			ArrayList<NtAuthorInfo> authorInfos = new ArrayList<>();
			collectSelectedAuthorInfos(authorInfos);
			// authorInfos is filled from the selection first and reused as the command argument,
			// so the played entries match what was checked.
			if (canPerformPlayFromAuthorInfo(authorInfos) == true){
				voiceItems.add(new UiMenuItem(CommandId.VoicePlayFromAuthorInfo, authorInfos, R.string.Voice_PlayFromCreateTime));
			}
			// 2. CommandId.VoicePlayFromVoiceTag
			if (canPerformPlayFromVoiceTag() == true){
				voiceItems.add(new UiMenuItem(CommandId.VoicePlayFromVoiceTag, null, R.string.Voice_PlayTag));
			}
			// 3. CommandId.VoiceDetachVoiceTag
			if (canPerformDetachVoiceTagSelectedObjects() == true){
				voiceItems.add(new UiMenuItem(CommandId.VoiceDetachVoiceTag, null, R.string.Voice_DetachLink));
			}
			
			if (voiceItems.size() > 0) {
				menuItems.add(new UiMenuItem(voiceItems, R.string.Voice_Menu, 0, 0));
			}
		}
		
		// etc...
		{
			ArrayList<UiMenuItem>	etcItems = new ArrayList<UiMenuItem>();
			if (canPerformCommand(CommandId.Reedit)) {
				etcItems.add(new UiMenuItem(CommandId.Reedit, null, R.string.ContextMenu_ReEdit));
			}
			if (canPerformCommand(CommandId.Reconvert)) {
				etcItems.add(new UiMenuItem(CommandId.Reconvert, null, R.string.CONTEXTMENU_RECONVERT));
			}

			if (canPerformCommand(CommandId.InsertDateTime)) {
				etcItems.add(new UiMenuItem(CommandId.InsertDateTime, null, R.string.ContextMenu_InsertDate));
			}
			if (canPerformCommand(CommandId.InsertLineSeparator)) {
				etcItems.add(new UiMenuItem(CommandId.InsertLineSeparator, null, R.string.ContextMenu_InsertLineSeparator));
			}
			
			// Unit style commands apply to the whole unit and are offered only with a bare caret,
			// not with a selection.
			if (canPerformCommand(CommandId.TextUnitStyle) && getTextModel().getSelectedTextRange().isEmpty()) {
				etcItems.add(new UiMenuItem(CommandId.TextUnitStyle, null, R.string.ContextMenu_TextUnitStyle));
			}
			if (canPerformCommand(CommandId.TextUnitStyleToSystem) && getTextModel().getSelectedTextRange().isEmpty()) {
				etcItems.add(new UiMenuItem(CommandId.TextUnitStyleToSystem, null, R.string.ContextMenu_TextUnitStyle_To_System));
			}
			if (canPerformCommand(CommandId.SeparateUnit)) {
				etcItems.add(new UiMenuItem(CommandId.SeparateUnit, null, R.string.SEPARATE_TEXTUNIT));
			}

			// QR Code
			if (canPerformCommand(CommandId.DisplayQRCode)) {
				etcItems.add(new UiMenuItem(CommandId.DisplayQRCode, null, R.string.MMJNT_LSTR_DISPLAY_QR_CODE));
			}
			// Add etcItems to MenuItems
			if (etcItems.size() > 0) {
				menuItems.add(new UiMenuItem(etcItems, R.string.ContextMenu_TextUnitOthers, 0, 0));
			}
		}
		
		this.appearContextMenuInPosition(menuItems, new MenuEventListener() {
			@Override
			public void onSelect(View clickItemView, Object object, Object subObject) {
				// The flag is cleared before the command runs, since a command may open another
				// menu and set it again.
				_visibleContextMenu = false;
				handleCommandMenu((CommandId)object, subObject);
			}
		});
    }
    
    private void appearContextMenuInPosition(ArrayList<UiMenuItem> menuItem, MenuEventListener  menuEventListener)
    {
    	// Nothing is shown for an empty item list, and _visibleContextMenu keeps its current
    	// value.
    	if(menuItem.size()<=0) return;
		TextRange selRange = getTextModel().getSelectedTextRange();
		
		RectF rect = getTextModel().caretRectInWholeViewForPosition(selRange.getStart());
		if (selRange.isEmpty() == false) {
			RectF rect0 = getTextModel().caretRectInWholeViewForPosition(selRange.getEnd());
			LineTable lineTable = getTextModel().getLineTable();
			int lineIndex1 = lineTable.getLineIndex(selRange.getStart());
			int lineIndex2 = lineTable.getLineIndex(selRange.getEnd() );
			// A selection over several lines anchors the menu to the full sprite width from the
			// first caret's top to the last caret's bottom; on one line it uses the union of both
			// carets.
			if (lineIndex1 != lineIndex2) {
				rect = new RectF(0,rect.top, _sprite.getWidth(), rect0.bottom);
			} else {
				rect = RectUtils.union(rect, rect0);
			}
		}
    	// The rectangle is converted from sprite to viewport coordinates before the screen offset
    	// is added below.
    	rect = spriteToViewPort(rect);
    	Resources res = CmUtils.getApplicationContext().getResources();
    	DisplayMetrics dm = res.getDisplayMetrics();
    	float density = dm.density;
    	
    	// Extends the anchor 35 dp downward; at density 2.0 that is 70 pixels, keeping the menu
    	// clear of the text.
    	rect.bottom = (float) (rect.bottom + (35*density));
    	Rect menuRect = new Rect();
    	// roundOut grows to whole pixels, so the menu anchor never shrinks inside the selection.
    	rect.roundOut(menuRect);
    	
    	Rect curRect = new Rect();
    	this.getViewport().getGlobalVisibleRect(curRect);

    	// Shifts from viewport-local to window coordinates using the viewport's visible origin.
    	menuRect.offset(curRect.left,curRect.top);
    	
    	NtEditorWindowController.ShowContextMenu( menuItem,
    										  menuEventListener,
    										  new MenuCloseEventListener() {
													@Override
													public void onClose() {
														_visibleContextMenu = false;
													}
    										  },
    										  menuRect
    										);
    	// The flag follows what the controller reports after showing, since the popup may fail to
    	// appear.
    	_visibleContextMenu = NtEditorWindowController.isCurrentPopupVisible();
    }
    
    
    public void clearContextMenu()
    {
    	// Menus are cancelled only when this unit opened one, so other units' menus are left
    	// alone.
    	if (_visibleContextMenu) {
    		NtEditorWindowController.cancelAllMenus();
    		_visibleContextMenu = false;
    	}
    }
}
