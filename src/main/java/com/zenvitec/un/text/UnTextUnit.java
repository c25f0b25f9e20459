package com.zenvitec.un.text;
import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.widget.FrameLayout;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ctold.CtEventTagChanged;
import com.zenvitec.ctold.CtIdGenerator;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.CtTaggedObjectFilter;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.forSchool.qrcode.ScQRCodeUtils;
import com.zenvitec.mazecclient.stroke.CalligraphyPaintType;
import com.zenvitec.mazecclient.stroke.FountainProperties;
import com.zenvitec.mazecclient.stroke.IFountainProperties;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInk;
import com.zenvitec.mazecclient.stroke.StrokeInkType;
import com.zenvitec.mazecclient.stroke.StrokePenInfo;
import com.zenvitec.mazecclient.stroke.StrokePenType;
import com.zenvitec.mazecclient.stroke.StrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.mazecclient.stroke.StrokeStylePropertyFlag;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.NsRoomSettingChangedEventContext;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtRetainData;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtTextSearchUtil;
import com.zenvitec.nt.NtTextUnitDropShadowStateChangeEventContext;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtTextUnitSettings;
import com.zenvitec.nt.NtToolModeChangedContext;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbRubberBandAction;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.BackgroundColor;
import com.zenvitec.ui.dialog.FontList;
import com.zenvitec.ui.dialog.SelectBulletedListChar;
import com.zenvitec.ui.dialog.SelectBulletedListNumberedKind;
import com.zenvitec.ui.dialog.TextColor;
import com.zenvitec.ui.dialog.TextSize;
import com.zenvitec.ui.dialog.TextUnitStyle;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.text.collabo.UnTextUnitDirectionData;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.hotspot.HotSpotLocationForSpellCheck;
import com.zenvitec.un.text.hotspot.HotSpotUtil;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextKind;
import com.zenvitec.un.text.model.TextLayoutDirection;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.Attributes.PropertyFlag;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.paragtable.ParagraphInfo;
import com.zenvitec.un.text.model.paragtable.ParagraphInfoFactory;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfoFactory;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import com.zenvitec.un.text.model.undo.TextUndoDataExecutor;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.text.util.CursorInfoUpdater;
import com.zenvitec.un.util.UnRubberBandSupport;
import com.zenvitec.un.util.UnTaggableSaveObject;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Text unit controller. It bridges the text model to the input style bar, spell checking, the
 * context menu, and the collaboration direction channel.
 */
public class UnTextUnit extends NtUnitController implements
		IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager,
		IUndoOrRedoEventHandler, LongPressListener, ViewportListener,
		UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener,
		INsDirectionHandler, IStringWithStrokesArrayDelegate {
	// copy,cut ,delete, select ... etc
	public enum CommandId
	{
		Copy,				Cut,				Paste,				Delete,
		Select,				SelectAll,
		Reedit,				Reconvert,

		CharDeco,			AlignLeft,			AlignCenter,		AlignRight,
		StrokePen,			Font,				TextSize,			TextColor,
		TextParticalBackgroundColor,
		TextBold,			TextUnderLine,		TextStrikeTrough,	TextItalic,
		
		InsertDateTime,		InsertLineSeparator,	TextUnitStyle,		SeparateUnit,

		BulletedList,		BulletedListNumberd,
		BulletedListLevelDemote,			
		BulletedListLevelPromote,			
		BulletedListRemove,

		// operations for TextUnitStyle
		TextUnitStyleToSystem,

		ViewAuthorInfo,
		VoicePlayFromAuthorInfo,
		VoicePlayFromVoiceTag,
        VoiceDetachVoiceTag,

		DisplayQRCode,		None
	}

    // stroke style and pen style
    private static class PenStyleSet
    {
		/** ペンスタイル */
		public NtPenStyle   penStyle;
		/** ストロークスタイル */
		public IStrokeStyle strokeStyle;
    }

	// 属性を変更します。
	public void changeAttrTextAndBackgroundColor(Integer textColor, boolean unintializeColor, String inkType,
			List<Integer> inkColors, String fountainPen, Integer backgroundColor, boolean backgroundColorEnabled) {
		EnumSet<Attributes.PropertyFlag> props = EnumSet.noneOf(Attributes.PropertyFlag.class);
		MutableStringAttributes strAttr = new MutableStringAttributes();

		// A non-null background color always adds the BackgroundColor flag, so passing it with
		// backgroundColorEnabled false turns the background off rather than leaving it alone.
		if (backgroundColor != null) {
			if (backgroundColorEnabled) {
				strAttr.setBackgroundColor(new ColorComponent(backgroundColor));
				strAttr.setUseBackgroundColor(true);
			} else {
				strAttr.setUseBackgroundColor(false);
			}
			props.add(Attributes.PropertyFlag.BackgroundColor);
		}

		if (textColor != null) {
			props.add(Attributes.PropertyFlag.Color);
		}

		// Only a non-null text color that is not being reset goes down the stroke path; otherwise
		// the color flag, if set, is applied with use-color off, so the text falls back to the
		// unit default.
		if (textColor != null && ! unintializeColor) {
			EnumSet<StrokeStyleOverwriteFlag> ovfs = EnumSet.of(StrokeStyleOverwriteFlag.LINE_COLOR_RGB, StrokeStyleOverwriteFlag.LINE_COLOR_A);

			IStrokeInk inkForStrokeStyle = null;
			if (inkType != null) {
				if ("gradation".equals(inkType)) {
					if (inkColors != null && inkColors.size() >= 2) {
						inkForStrokeStyle = StrokeInk.strokeInkGradation(inkColors.get(0), inkColors.get(1));
					}
				} else if ("2colors".equals(inkType)) {
					if (inkColors != null && inkColors.size() >= 2) {
						inkForStrokeStyle = StrokeInk.strokeInkCubic2Surface(inkColors.get(0), inkColors.get(1));
					}
				}
				// INK is added whenever an ink type is given, even when it is unknown or has fewer
				// than two colors; the ink then stays null, so the stroke style is written with no
				// ink.
				ovfs.add(StrokeStyleOverwriteFlag.INK);
			}

			IStrokePenInfo penInfo = null;
			if (fountainPen != null) {
				NtPenStyle ntPenStyle = new NtPenStyle();
				ntPenStyle.penId = null;
				ntPenStyle.inkId = fountainPen;
				penInfo = StrokePenInfo.strokePenInfoFromPenStyle(ntPenStyle);
			}

			// The stroke style is built from the text color with a fixed width of 10, so the
			// characters and their strokes get the same color.
			IStrokeStyle strokeStyle = StrokeStyle.standartStyle(textColor, 10, inkForStrokeStyle);
			strAttr.setColor(new ColorComponent(textColor));

			getTextModel().putTextAttributes(strAttr, props, strokeStyle, penInfo, ovfs, null);
		} else {
			strAttr.setUseColor(false);
			getTextModel().putStringAttributes(strAttr, null, props);
		}
	}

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
    	rect.bottom = rect.bottom + (35*density);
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

  //region メソッド(private)
  private enum SetRenderStrokesSwitch {
    /** Renderステータスを反転させる */
    TOGGLE,
    /** Renderステータスを表示OFFにする */
    OFF,
    /** Renderステータスを表示ONにする */
    ON,
  }

	// what a cancel operation dismisses
	enum CancelModeType
	{
		Menu, MenuAndStrokeReedit,
	}

	/**
	 * The context menu is cleared for both types. Only MenuAndStrokeReedit also leaves stroke
	 * reedit mode.
	 */
	private void cancelMode(CancelModeType cancelModeType) {
		boolean isEnableStrokeReedit = false;
		boolean isEnableContextMenu = true;

		switch (cancelModeType) {
		case Menu: isEnableContextMenu = true; break;
		case MenuAndStrokeReedit: isEnableStrokeReedit = true; isEnableContextMenu = true; break;
		}
		
		if (isEnableStrokeReedit == true) {
			leaveStrokeReeditModeLaterIfNeeded();
		}
		if (isEnableContextMenu == true) {
			clearContextMenu();
		}
	}

	public static final String MODELTYPE = "$text";

	public static final String MMJMD_MODEL_PROPERTY_REGARD_DIRECTION = "textmode.direction.regard";

	private static final String TEXTUNIT_KEY_LOCATIONCHECK_INPAPER = "textmode.locationcheck.paper";
	private static final String TEXTUNIT_KEY_SIZECHECK_DOINIT = "textmode.sizecheck.doinit";

	private static final String MMJUN_PROP_UNDO_DATAS = "undoDatas";
	private static final String MMJUN_PROP_UNDO_SELECTED_TEXT_RANGE_BEFORE = "undoSelectedTextRangeBefore";
	private static final String MMJUN_PROP_UNDO_SELECTED_TEXT_RANGE_AFTER = "undoSelectedTextRangeAfter";
	private static final String MMJUN_PROP_UNOD_TASKNAME = "taskName";

	public static final float MMJUN_TEXT_FONTPOINT_MAX = 96;
	public static final float MMJUN_TEXT_FONTPOINT_MIN = 4;
	public static final String MMJUN_TEXTMODEL_PROPERTY_CTAG_PREFIX = "cTagIdGenerator";

	enum TextUnitSizeCheckDoInitType {
        TextUnitSizeCheckDoInitType_None                  (0),
        TextUnitSizeCheckDoInitType_PlainText             (1),
        TextUnitSizeCheckDoInitType_StringWs              (2),
        TextUnitSizeCheckDoInitType_7notes                (3),
        TextUnitSizeCheckDoInitType_PlainTextPaste        (4);            // 編集モードの貼り付け
		private int _value;

		private TextUnitSizeCheckDoInitType(int value) {
			_value = value;
		}

		public int toIntValue() {
			return _value;
		}

		/**
		 * Returns null when no constant has the given value, so callers must check for null.
		 */
		public static TextUnitSizeCheckDoInitType fromIntValue(int value) {
			for (TextUnitSizeCheckDoInitType t : TextUnitSizeCheckDoInitType
					.values())
				if (t.toIntValue() == value)
					return t;
			return null;
		}
	}

	/**
	 * Handles a tap. Outside the unit it clears the selection or releases focus. Inside, it places
	 * the caret, opens hotspot links, offers spelling suggestions, and turns a second tap on the
	 * same spot into a selection.
	 */
	private void onTapped(PointF pt, boolean outBounds, boolean isRightButton) {
		if (outBounds) {
			if (null != _tapObserver) {
				_tapObserver.clear();
				_tapObserver = null;
			}

			if (!getTextModel().getSelectedTextRange().isEmpty()) {
				leaveStrokeReeditModeLaterIfNeeded();
				commandClearSelect();
			}
			else {
				NtFocusOption option = new NtFocusOption();
				option.setTapPos(pt);

				NtNoteController noteController = getNoteController();
				try {
					// The flag is reset in finally so an exception from requestKillFocus cannot
					// leave text-unit selection delayed.
					noteController.setDelaySelectTextUnit(true);
					getAppFrame().requestKillFocus(option);
				} finally {
					noteController.setDelaySelectTextUnit(false);
				}
			}
		}
		else {
			if (null == _tapObserver) {
				_tapObserver = new UnTextUnitTapObserver();
			}

			_tapObserver.incrementTap();

			if (!getSelectedTextRange().isEmpty() && inSelectedTextRect(pt)) {
				// A tap inside an existing selection collapses it to a caret when in stroke
				// re-edit or reconvert mode, or when it repeats the last tap on the same range.
				// Otherwise it selects the tapped paragraph and returns early.
				if (isStrokeReditMode || isStrokeReconvertMode() ||
					(1 == _tapObserver.getContinuousTapCount() &&
					 _tapObserver.isEqualToSavePointRange(pt, getSelectedTextRange(), getTextModel()))) {

					cancelMode(CancelModeType.MenuAndStrokeReedit);

					TextPosition tp = getTextModel().closestPositionToPoint(pt);
					setSelectedTextRange(new TextRange(tp));
					notifySelectedRangeChanged(true);

					_tapObserver.clear();
					_tapObserver = null;
				}
				else {
					commandSelectParagraphWithTapPoint(pt);
					_tapObserver.setPointRange(pt, getSelectedTextRange());
					return;
				}
			}

			NtEditorWindowController.getInstance().showSoftInput(_viewForSI);

			String urlstr = hotspotURLStringFromPoint(pt);
			if (null != urlstr) {
				boolean opened = false;
				// An unresolved URI or a missing handler activity is only logged; the caret still
				// moves to the tapped point.
				Uri resolvedUri = Uri.parse(urlstr);

				if (null != resolvedUri) {
					Intent intent = new Intent(Intent.ACTION_VIEW, resolvedUri);

					try {
						Context activity = getEditorDelegate().getActivity();
						if (null != activity) {
							activity.startActivity(intent);
							opened = true;
						}

					} catch (ActivityNotFoundException e) {
						// ignore and go.
					}
				}

				if (!opened) {
					CmLog.info("open uri failed. %s", urlstr);
				}

				moveCaretToPoint(pt);
			}
			else {
				moveCaretToPoint(pt);

				// Offer spelling suggestions when the caret lands on a spell error mark.
				TextRange tr = getTextModel().getSelectedTextRange();
				StringWithStrokesArray stringWstrokes =	getTextModel().getStringWsArrayObject();
				// The attribute is read at the caret end. A result that is not StringAttributes
				// becomes null and shows no suggestions.
				StringAttributes attrs = CmUtils.as(stringWstrokes.attributesAt(tr.getEnd()), StringAttributes.class);
				if (null != attrs && attrs.isSpellErrorMark()) {
					HotSpotUtil.suggestions(stringWstrokes, stringWstrokes.rangeForSameAttributes(attrs, EnumSet.of(Attributes.PropertyFlag.SpellErrorMark), tr.getEnd()),
							new IAction1<HotSpotLocationForSpellCheck>() {
								@Override
								public void perform(HotSpotLocationForSpellCheck hotspotLoc) {
									appearContextMenuForSpellCheck(hotspotLoc);
								}
							});

				}
			}

			TextRange tr2 = getSelectedTextRange();
			// A repeated tap on the same caret position switches to selection.
			boolean selected = false;
			// Only a repeated tap that again lands on an empty caret at the saved spot selects.
			// The observer records this tap so the next one can be compared.
			if (1 == _tapObserver.getContinuousTapCount() && tr2.isEmpty() &&
					_tapObserver.isEqualToSavePointRange(pt, tr2, getTextModel())) {
				commandSelect();
				selected = true;
			}
			_tapObserver.setPointRange(pt, tr2);
			// The caret handle is hidden when a selection was just made.
			if (!selected) {
				insPtCurCtrl.show();
			}

			if (isRightButton && !isInComposition()) {
				appearContextMenu();
			}
		}
	}

	private void onTappedOutOfBounds(PointF pt, boolean isRightButton) {
		onTapped(pt, true, isRightButton);
	}

	private void onTappedInBounds(PointF pt, boolean isRightButton) {
		onTapped(pt, false, isRightButton);
	}

	@Override
    public void longPressStart(TouchEvent ev) {
		PointF pt = new PointF(ev.getX(), ev.getY());
		pt = viewportToTextSprite(pt);
		// Long press opens the menu only inside the unit's bounds, inclusive, and never during IME
		// composition.
		if (0 <= pt.x && pt.x <= getWidth() &&
				0 <= pt.y && pt.y <= getHeight()) {
			boolean isInComposition = isInComposition();
			if (!isInComposition) {
				appearContextMenu();
			}
		}
	}

	/**
	 * Pending modes use the negative value of their active mode, so a sign flip switches between
	 * them. ReNone is 0 and never counts as pending.
	 */
	enum ReeditMode {
		ReNone(0),
		Reedit(1),
		Reconvert(2),
		/**
		 * Negative values mark a mode waiting to be entered when the drag finishes, and their sign
		 * pairs each with the positive mode of the same size.
		 */
		RePendingReedit( -1 ),
		RePendingReconvert( -2 );
		private int _value;

		private ReeditMode(int value) {
			_value = value;
		}

		public int toIntValue() {
			return _value;
		}

		/**
		 * Returns null for an unknown value. Negative values mark pending reedit or reconvert.
		 */
		public static ReeditMode fromIntValue(int value) {
			for (ReeditMode t : ReeditMode.values())
				if (t.toIntValue() == value)
					return t;
			return null;
		}
	};

  /**
   * Returns the first continuous run of stroke-bearing text inside range, or null when range is
   * empty or nothing in it matches the current re-edit mode.
   */
  private TextRange searchFirstContinualStrokesInRange(TextRange range) {
    if (range.isEmpty()) {
      return null;
    }
    StringWithStrokesArray stringWsArrayObject = getTextModel().getStringWsArrayObject();
    TextPosition start = range.getStart();
    TextPosition end = range.getEnd();
    int startSwsaOffset = start.swsaOffset;
    int endSwsaOffset = end.swsaOffset;
    int startTextOffset = start.textOffset;
    int endTextOffset = end.textOffset;
    // An end offset of 0 means the range stops at the start of that element, so the last element
    // actually covered is the previous one, taken to its full length.
    if (endTextOffset == 0) {
      --endSwsaOffset;
      endTextOffset = stringWsArrayObject.textsAtIndex(endSwsaOffset).getLength();
    }
    int resultStartSwsaOffset = -1;
    int resultEndSwsaOffset = -1;
    int resultStartTextOffset = -1;
    int resultEndTextOffset = -1;
    // Collects only the first unbroken run of matching elements. In Reedit mode an element matches
    // when it renders strokes, in Reconvert mode when it has strokes, and the loop stops at the
    // first non-match after the run has begun.
    for (int i = startSwsaOffset; i <= endSwsaOffset; ++i) {
      ImmutableStringWithStrokes strings = stringWsArrayObject.textsAtIndex(i);

      if ((ReeditMode.Reedit == _reeditMode && strings.isRenderStrokes())
       || (ReeditMode.Reconvert == _reeditMode && strings.hasStrokes())) {
        if (-1 == resultStartSwsaOffset) {
          resultStartSwsaOffset = i;//StringWithStrokesの範囲
          resultStartTextOffset = (i == startSwsaOffset ? startTextOffset : 0);//範囲開始位置のStringWithStrokes内のオフセット
        }
        if (i == endSwsaOffset) {
          resultEndSwsaOffset = i;
          resultEndTextOffset = endTextOffset;
          break;
        } else {
          resultEndSwsaOffset = i;
          resultEndTextOffset = strings.getLength();
        }
      } else if (-1 != resultStartSwsaOffset) {
        break;
      }
    }

    // When the run ends exactly at an element's length, the end is moved to offset 0 of the next
    // element so the range is in the same canonical form that callers pass in.
    if ((0 <= resultEndSwsaOffset) && (resultEndSwsaOffset < stringWsArrayObject.getCount())) {
      if (resultEndTextOffset >= stringWsArrayObject.textsAtIndex(resultEndSwsaOffset).getLength()) {
        ++resultEndSwsaOffset;
        resultEndTextOffset = 0;
      }
    }

    TextRange result;
    if (-1 != resultStartSwsaOffset) {
      // If the first matching element is not rendering strokes (the Reconvert case), the result is
      // widened to that whole single element, from offset 0 to the start of the next one.
      if (!stringWsArrayObject.textsAtIndex(resultStartSwsaOffset).isRenderStrokes()) {
        resultEndSwsaOffset = resultStartSwsaOffset + 1;
        resultStartTextOffset = 0;
        resultEndTextOffset = 0;
      }

      TextPosition fromPos = new TextPosition(resultStartSwsaOffset, resultStartTextOffset);
      TextPosition toPos = new TextPosition(resultEndSwsaOffset, resultEndTextOffset);
      result = getTextModel().textRangeFromPosition(fromPos, toPos);
    } else {
      result = null;
    }

    return result;
	}

	/**
	 * Returns the whole StringWithStrokes element holding the next matching strokes, searching
	 * forward from fromPos and wrapping around to the start, or null if none match or the array is
	 * empty.
	 */
	private TextRange searchNextStrokesFromPosition(TextPosition fromPos, boolean sameTextOffsetInvalid) {
    StringWithStrokesArray stringWsArrayObject = getTextModel().getStringWsArrayObject();
    int stringWsCount = stringWsArrayObject.getCount();
    if (stringWsCount == 0) {
      return null;
    }

    int startSwsaOffset = fromPos.swsaOffset;
    int startTextOffset = fromPos.textOffset;
    // A start position at or past the end of the last element restarts the search from the
    // beginning.
    if ((startSwsaOffset >= stringWsCount) ||
        ((startSwsaOffset == (stringWsCount - 1)) &&
         (stringWsArrayObject.textsAtIndex(startSwsaOffset).getLength() <= startTextOffset) )) {
      startSwsaOffset = 0;
      startTextOffset = 0;
    }

    TextRange nextRange = null;

    // The loop ends once it comes back to the first offset it visited, so each element is checked
    // at most once per wrap-around search.
    int searchStartSwsaOffset = -1;
    for (int swsaOffset = startSwsaOffset;
         swsaOffset != searchStartSwsaOffset;
         swsaOffset = (swsaOffset+1) % stringWsCount) {
      if (-1 == searchStartSwsaOffset) {
        searchStartSwsaOffset = swsaOffset;
      }

      ImmutableStringWithStrokes strings = stringWsArrayObject.textsAtIndex(swsaOffset);
      if ((ReeditMode.Reedit == _reeditMode && strings.isRenderStrokes())
       || (ReeditMode.Reconvert == _reeditMode && strings.hasStrokes())) {
        TextPosition streamStart;
        TextPosition streamEnd;
        // When sameTextOffsetInvalid is true, the range starts at the given text offset rather
        // than at the start of the element. Only the first element keeps that offset, because
        // startTextOffset is reset to 0 after each element that does not match.
        if (!sameTextOffsetInvalid) {
          streamStart = new TextPosition(swsaOffset, 0);
          streamEnd = new TextPosition(swsaOffset+1, 0);
        } else {
          streamStart = new TextPosition(swsaOffset, startTextOffset);
          streamEnd = new TextPosition(swsaOffset+1, 0);
        }
        nextRange = getTextModel().textRangeFromPosition(streamStart, streamEnd);
        break;
      }
      //次のStringWithStrokesは先頭から検索する
      startTextOffset = 0;
    }
    return nextRange;
  }

	/** 範囲内のストロークを選択してmazecへ送る */
	private void sendStrokesInRange(TextRange range) {
    StringWithStrokesArray stringWsArrayObject = getTextModel().getStringWsArrayObject();
    TextPosition start = range.getStart();
    TextPosition end = range.getEnd();
    int startSwsaOffset = start.swsaOffset;
    int startTextOffset = start.textOffset;
    int endSwsaOffset = end.swsaOffset;
    int endTextOffset = end.textOffset;
    // The same end-offset-0 normalisation as in searchFirstContinualStrokesInRange, so the end
    // element is never one that contributes no characters.
    if (0 == endTextOffset) {
      --endSwsaOffset;
      endTextOffset = stringWsArrayObject.textsAtIndex(endSwsaOffset).getLength();
    }
    List<IHandwriteStrokes> strokes = new ArrayList<IHandwriteStrokes>();
    for (int i = startSwsaOffset; i <= endSwsaOffset; ++i) {
      ImmutableStringWithStrokes stringWs = stringWsArrayObject.textsAtIndex(i);
      Range strokeSetRange;
      // Each element adds only the strokes of its own slice of the range. For example, with start
      // (2,3) and end (4,1), element 2 gives Range(3, len-3), element 3 gives its full length, and
      // element 4 gives Range(0,1).
      if (i == startSwsaOffset) {
        if (i == endSwsaOffset) {
          strokeSetRange = new Range(startTextOffset, endTextOffset - startTextOffset);
        } else {
          strokeSetRange = new Range(startTextOffset, stringWs.getLength() - startTextOffset);
        }
      } else if (i == endSwsaOffset) {
        strokeSetRange = new Range(0, endTextOffset);
      } else {
        strokeSetRange = new Range(0, stringWs.getLength());
      }
      strokes.addAll(stringWs.getStrokesWithRange(strokeSetRange));
    }
    getTextModel().setSelectedTextRange(new TextRange(range));
    getMazecAction().setStrokes(strokes);
  }

	/** ストローク送信後の再編集範囲の選択処理。
	 *  送信したストローク数が0の場合は再編集モードを終了する。 */
  @Override
  public void selectRangeAfterSendStrokes(int count) {
    if (!isStrokeReeditMode()) {
      return;
    }

    // A count of 0 means nothing was sent, so re-edit mode ends instead of selecting an empty
    // range.
    if (count > 0) {
      TextPosition ss = getSelectedTextRange().getStart();
      TextPosition es = getTextModel().positionFromPosition(ss, count);
      TextRange newRange = getTextModel().textRangeFromPosition(ss, es);
      //範囲選択位置は行末位置にする
      newRange.getEnd().lineEndPosition = true;
      getTextModel().setSelectedTextRange(newRange);
      // The next re-edit search resumes from the end of this selection.
      _fromPosOnSearchNextReeditRange = newRange.getEnd();

      notifySelectedRangeChanged();//NotifySelectedRangeChangedManually
      setNeedsCheckCaretHideOrNot(getTextModel().getSelectedTextRange().getEnd());

      //テキストユニットの再描画と選択範囲の表示
      setNeedsDisplay();
      selModCurCtrl.show();//showSelectionMenuAndGeometryIfSelected
    } else {
      leaveStrokeReeditMode();//再変換モードの終了
    }
  }

	/** 再編集モード中であれば入力スタイルバーを更新して次のストロークを再編集する */
	private void reeditNextStrokesLaterIfNeeded() {
    if (isStrokeReeditMode()) {
      updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class));
      reeditNextStrokes();
    }
  }

	/** 再編集モード中であれば入力スタイルバーを更新して再編集モードを終了する */
	private void leaveStrokeReeditModeLaterIfNeeded() {
    if (isStrokeReeditMode()) {
      updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class));
      leaveStrokeReeditMode();
    }
  }

	/** ストロークの表示・非表示を設定し、アンドゥ情報を登録する。
	 * @param option TOGGLE・ON・OFFのいずれか
	 * @param range 取り扱うテキストの範囲 */
	private void setRenderStrokes(SetRenderStrokesSwitch option, TextRange range) {
    StringWithStrokesArray stringWsArrayObject = getTextModel().getStringWsArrayObject();
    // This holds the last valid index, not the count. It is clamped to the range's end element so
    // the loop never reads past the array.
    int stringWsCount = stringWsArrayObject.getCount() - 1;

    int startSwsaOffset = range.getStart().swsaOffset;
    int endSwsaOffset = range.getEnd().swsaOffset;

    if (stringWsCount > endSwsaOffset)
      stringWsCount = endSwsaOffset;

    Map<String, Object> undoData;
    undoData = null;

    for (int i = startSwsaOffset; i <= stringWsCount; ++i) {
      StringWithStrokes stringsObject = stringWsArrayObject.textsAtIndex(i);
      undoData = null;

      // Only elements that have both text and strokes can switch between showing strokes and
      // showing text.
      if ( (stringsObject.hasString() && stringsObject.hasStrokes())) {
        boolean preBool = stringsObject.isRenderStrokes();

        switch (option) {
          case ON:
            // ON and OFF record undo data only when the state actually changes, so an element that
            // is already in the requested state adds no undo step. TOGGLE always changes the state
            // and always records it.
            if (!stringsObject.isRenderStrokes()) {
              stringsObject.setRenderStrokes(true);
              undoData = TextUndoDataCreator.createForSwitchRenderingStringWs(preBool, i);
            }
            break;

          case OFF:
            if (stringsObject.isRenderStrokes()) {
              stringsObject.setRenderStrokes(false);
              undoData = TextUndoDataCreator.createForSwitchRenderingStringWs(preBool, i);
            }
            break;

          default:
            stringsObject.setRenderStrokes(!preBool);
            undoData = TextUndoDataCreator.createForSwitchRenderingStringWs(preBool, i);
            break;
        }

        if (undoData != null) {
          this.addUndoData(undoData);
          // The line table is rebuilt from the start of the range, because switching the display
          // changes how the text is laid out.
          getTextModel().needsRemakeLineTable(range.getStart());
        }
      }
    }
  }
  //endregion

  //region 変更情報の送信
  public void sendModifiedInfomation() {
    sendModifiedInfomation(false);
  }

  public void sendModifiedInfomation(boolean regardDirection) {
    // While editing, editing data is sent only when enableSendTextUnitEdittingData allows it.
    // Otherwise the whole unit data is sent, and regardDirection is passed along.
    if (editing) {
      if (enableSendTextUnitEdittingData()) {
        sendTextUnitEdittingData();
      }
    } else {
      sendTextUnitDataWithRegardDirectionFlag(regardDirection);
    }
  }
  //endregion

  //region 背景色・サイズ調整
  @Override
  public void applyBackgroundColorToMazec() {
    MazecAction mazecAction = getMazecAction();
    if (null == mazecAction) {
      return;
    }

    ColorComponent bgColorRgb = getTextModel().getUnitBackgroundColor();
    float red = bgColorRgb.red;
    float green = bgColorRgb.green;
    float blue = bgColorRgb.blue;
    float alpha = bgColorRgb.alpha;
    // The handwriting pad gets an opaque colour. A colour with alpha 0 becomes white, and a
    // translucent colour is blended over white. For example, red 0.0 at alpha 0.5 gives 0.5*1 +
    // 0.5*0 = 0.5.
    if (0.0 == alpha) {
      //背景色が透明の場合は白背景とする
      red = 1.0f;
      green = 1.0f;
      blue = 1.0f;
    } else if (alpha < 1.0) {
      //半透明の場合は白とブレンドした色とする
      float invalpha = 1.0f - alpha;
      red   = invalpha * 1.0f + alpha * red;
      green = invalpha * 1.0f + alpha * green;
      blue  = invalpha * 1.0f + alpha * blue;
    }

    mazecAction.notifyHandwritingBackgroundColorChanged(Color.argb(255,(int)(255 * red), (int)(255 * green), (int)(255 * blue)));
  }

  @Override
  public void shareSendTextUnitData() {
    if (editing) {
      if (enableSendTextUnitEdittingData()) {
        sendTextUnitEdittingData();
      }
    } else {
      sendTextUnitData();
    }
  }

  @Override
  public void delayShareSendTextUnitDataAfterUndoOrRedo(boolean beginEvent) {
    // beginEvent is ignored, and the flag is only ever set to true here.
    _delayShareSendAfterUndoOrRedo = true;
  }

  private void clearBackgroundColorToMazec() {
    getMazecAction().notifyHandwritingBackgroundColorChanged(Color.argb(255,255 * 1, 255 * 1, 255 * 1));
  }

  //回転を考慮して、紙面内に収まる最大幅（縦書きは最大高さ）を求める
  private void updateMaxMaxWidthHeight() {
    final PointF[] edgePoints;
    maxMaxWidthHeight = Float.MAX_VALUE;

    boolean verticalWriting = getTextModel().getVerticalWriting();

    Matrix m = _sprite.getGlobalMatrix();
    float[] mt = new float[9];
    m.getValues(mt);
    double rad;
    if (m != null) {
      // The page rotation angle is taken from the global matrix, within the range -π to π, and
      // picks which two paper edges the text's reading direction runs into.
      rad = Math.atan2(mt[Matrix.MSKEW_Y], mt[Matrix.MSCALE_Y]);
    } else {
      rad = 0.0;
    }
    PaperEdge[] edge = new PaperEdge[2];
    if (-Math.PI/2 <= rad && rad < 0) {
      if (verticalWriting) {
        edge[0] = PaperEdge.BOTTOM;
        edge[1] = PaperEdge.RIGHT;
      } else {
        edge[0] = PaperEdge.TOP;
        edge[1] = PaperEdge.RIGHT;
      }
    } else if (-Math.PI <= rad && rad < -Math.PI/2) {
      if (verticalWriting) {
        edge[0] = PaperEdge.RIGHT;
        edge[1] = PaperEdge.TOP;
      } else {
        edge[0] = PaperEdge.LEFT;
        edge[1] = PaperEdge.TOP;
      }
    } else if (Math.PI/2 <= rad && rad < Math.PI) {
      if (verticalWriting) {
        edge[0] = PaperEdge.TOP;
        edge[1] = PaperEdge.LEFT;
      } else {
        edge[0] = PaperEdge.BOTTOM;
        edge[1] = PaperEdge.LEFT;
      }
    } else if (0 <= rad && rad < Math.PI/2) {
      if (verticalWriting) {
        edge[0] = PaperEdge.LEFT;
        edge[1] = PaperEdge.BOTTOM;
      } else {
        edge[0] = PaperEdge.RIGHT;
        edge[1] = PaperEdge.BOTTOM;
      }
    }

    // Each Line is a text edge in paper coordinates: the top and bottom edges for horizontal text,
    // the left and right edges for vertical text. Each one is extended until it meets its chosen
    // paper edge.
    class Line{
      PointF sp;
      PointF ep;
    }
    Line[] line = new Line[]{new Line(),new Line()};
    if (verticalWriting) {
      line[0].sp = spriteToPaperSprite(new PointF(0, 0));
      line[0].ep = spriteToPaperSprite(new PointF(0, _sprite.getHeight()));
      line[1].sp = spriteToPaperSprite(new PointF(_sprite.getWidth(), 0));
      line[1].ep = spriteToPaperSprite(new PointF(_sprite.getWidth(), _sprite.getHeight()));
    } else {
      line[0].sp = spriteToPaperSprite(new PointF(0, 0));
      line[0].ep = spriteToPaperSprite(new PointF(_sprite.getWidth(), 0));
      line[1].sp = spriteToPaperSprite(new PointF(0, _sprite.getHeight()));
      line[1].ep = spriteToPaperSprite(new PointF(_sprite.getWidth(), _sprite.getHeight()));
    }

    edgePoints = new PointF[]{new PointF(), new PointF()};
    for (int i=0 ; i<edgePoints.length ; ++i){
      edgePoints[i] = new PointF();
      switch (edge[i]) {
        case LEFT:
          edgePoints[i].x = 0;
          // This is the line through sp and ep evaluated at the paper edge. A vertical or
          // horizontal line gives a zero denominator, and that NaN or infinity is replaced by
          // Float.MAX_VALUE below, which means no limit.
          edgePoints[i].y = (line[i].ep.y - line[i].sp.y)
              /(line[i].ep.x - line[i].sp.x)*(edgePoints[i].x- line[i].sp.x)
              + line[i].sp.y;
          break;
        case TOP:
          edgePoints[i].y = 0;
          edgePoints[i].x = (line[i].ep.x - line[i].sp.x)
              /(line[i].ep.y - line[i].sp.y)*(edgePoints[i].y- line[i].sp.y)
              + line[i].sp.x;
          break;
        case RIGHT:
          edgePoints[i].x = getPageController().getPaperWidth();
          edgePoints[i].y = (line[i].ep.y - line[i].sp.y)
              /(line[i].ep.x - line[i].sp.x)*(edgePoints[i].x- line[i].sp.x)
              + line[i].sp.y;
          break;
        case BOTTOM:
          edgePoints[i].y = getPageController().getPaperHeight();
          edgePoints[i].x = (line[i].ep.x - line[i].sp.x)
              /(line[i].ep.y - line[i].sp.y)*(edgePoints[i].y- line[i].sp.y)
              + line[i].sp.x;
          break;
        case NONE:
          break;
      }
      if (Float.isNaN(edgePoints[i].x) || Float.isInfinite(edgePoints[i].x))
        edgePoints[i].x = Float.MAX_VALUE;
      if (Float.isNaN(edgePoints[i].y) || Float.isInfinite(edgePoints[i].y))
        edgePoints[i].y = Float.MAX_VALUE;
    }

    // The limit is the nearer of the two crossing points, measured in the text sprite's own
    // coordinates along the writing direction.
    if (verticalWriting) {
      maxMaxWidthHeight = Math.min(paperSpriteToTextSprite(edgePoints[0]).y,
          paperSpriteToTextSprite(edgePoints[1]).y);
    } else {
      maxMaxWidthHeight = Math.min(paperSpriteToTextSprite(edgePoints[0]).x,
                                   paperSpriteToTextSprite(edgePoints[1]).x);
    }
  }

  @Override
  public float adjustWidthInsidePaper(float width) {
    // The limit is applied only when the size is growing past its current width (height for
    // vertical writing), so a unit that is already oversized is not cut down when it stays the
    // same or shrinks.
    if (width > (getTextModel().getVerticalWriting()
                  ? _sprite.getHeight() : _sprite.getWidth())){
      if (width > maxMaxWidthHeight) {
        width = maxMaxWidthHeight;//紙面内に収まる最大値に制限する
      }
    }
    return width;
  }

  @Override
	public void checkUnitMinSize(SizeF minSize) {
    // Called during setGeometricProps, the check is put off. The flag asks for it to be run again
    // once that call has finished, so the size is not changed in the middle of another geometry
    // update.
    if (duringSetGeometricProps) {
      callCheckMinSizeAtSetGeometricProps = true;//setGeometricProps終了時に改めて呼ぶ
      return;
    }

    undoDatasBindToDrawEditContext = null;
    SizeF curSize = new SizeF(getWidth(),getHeight());
    //現在のサイズが最小サイズより小さい場合は最小サイズまで広げる
    boolean verticalWriting =getTextModel().getVerticalWriting();
    if((curSize.height < minSize.height) || (!verticalWriting && curSize.width < minSize.width)
                                          || (verticalWriting && minSize.width - curSize.width > 0.0001)){
      float width = Math.max(curSize.width,minSize.width);
      float height = Math.max(curSize.height,minSize.height);

      GeometricProps props = new GeometricProps();
      props.size = new SizeF(width,height);

      // This thread-local flag marks the resize as coming from a line-table rebuild. It is cleared
      // in finally, so an exception cannot leave it set.
      duringChangeUnitSizeByRemakeLineTable.set(true);
      try {
        TextModel textModel = getTextModel();
        double rotation = getRotation();

        // Vertical text grows to the left, so the origin is moved back by however far the
        // top-right corner moved. When the unit is rotated, the corner is found by rotating the
        // half-size vector (w/2, -h/2) about the centre.
        if (verticalWriting) {
          //縦書きリサイズ時は右上の位置を保つ
          PointF topRightOrg = new PointF(getX(), getY());
          PointF topRightSize;
          PointF resizedTopRightOrg;
          if (0.0 == rotation) {
            topRightSize = new PointF(topRightOrg.x + curSize.width, topRightOrg.y);
            resizedTopRightOrg = new PointF(topRightOrg.x + width, topRightOrg.y);
          } else {
            // 右上座標の取得
            double cosValue = Math.cos(rotation);
            double sinValue = Math.sin(rotation);
            PointF p = new PointF((curSize.width / 2), -(curSize.height / 2));//ベクトルp0
            topRightSize = new PointF((float)(p.x * cosValue - p.y * sinValue),
                                                   (float)(p.x * sinValue + p.y * cosValue));//ベクトルp0回転後
            topRightSize.x += topRightOrg.x + curSize.width / 2;
            topRightSize.y += topRightOrg.y + curSize.height / 2;
            p = new PointF((width / 2), -(height / 2));//ベクトルp0
            resizedTopRightOrg = new PointF((float)(p.x * cosValue - p.y * sinValue),
                                                             (float)(p.x * sinValue + p.y * cosValue));//ベクトルp0回転後
            resizedTopRightOrg.x += topRightOrg.x + width / 2;
            resizedTopRightOrg.y += topRightOrg.y + height / 2;
          }
          //リサイズによる右上座標の移動分だけ原点を逆に移動する
          if (resizedTopRightOrg.x != topRightSize.x || resizedTopRightOrg.y != topRightSize.y) {
            props.origin = new PointF(topRightOrg.x - (resizedTopRightOrg.x - topRightSize.x),
                                                   topRightOrg.y - (resizedTopRightOrg.y - topRightSize.y));
          }

        } else {
          // Horizontal text keeps its top-left corner in the rotated frame. The centre shift
          // caused by the size change is rotated, and the unrotated part is taken away, to give
          // the new unrotated origin.
          if (0.0 != rotation) {
          // 回転していた場合は回転したぶん補正
          double cosValue = Math.cos(rotation);
          double sinValue = Math.sin(rotation);
          double newX = getX() + ((-getWidth() + width) * cosValue + (getHeight() - height) * sinValue
                        + getWidth() - width) / 2;
          double newY = getY() + ((-getWidth() + width) * sinValue + (-getHeight() + height) * cosValue
                        + getHeight() - height) / 2;
            props.origin = new PointF((float)newX, (float)newY);
          }
        }

        // For vertical text the lines are shifted right by the growth in width so the first line
        // stays at the right edge. This happens only if its right edge plus padding (padding is
        // scaled by font size) still fits inside the new width.
        if(verticalWriting){
          //先頭行の右端に余白と幅の増分を加えても新しい幅に収まる場合は、行を幅の増分だけ右へ移動する
          LineTable lineTb = textModel.getLineTable();
          LineInfo lineInfo = lineTb.getLineInfoAtIndex(0);
          float baseLineUseSiteX = lineInfo.origin.x + lineInfo.size.width;
          EdgeInsets padding = textModel.getPaddingRect();
          float font = textModel.getDefaultStringAttributes().getFontSize();
          baseLineUseSiteX = baseLineUseSiteX + padding.right * font + (width - curSize.width);
          if (baseLineUseSiteX <= width) {
            lineTb.translateX(width - curSize.width);
          }
        }

        //サイズ変更
        setGeometricPropsSelf(props, this,
                              true,
                              true,
                              true,
                              null,
                              false,
                              preResizeUndoData,
                              inhibitAddSelfResizeUndo);

        // The pending resize undo data and the inhibit flag are used once for this resize and then
        // reset, so a later resize does not reuse them.
        preResizeUndoData = null;//clear
        inhibitAddSelfResizeUndo = false;//clear
      } finally{
        duringChangeUnitSizeByRemakeLineTable.set(false);
      }
    }
	}
  //endregion

    public boolean canPerformCommand(CommandId commandId) {
        boolean result = false;
        
        switch (commandId) {
        case Select:
        case SelectAll:
            // * 空ユニットでない
            // * テキストが選択されていない
            if ((isContentEmpty() == false) &&
                (getSelectedTextRange().isEmpty() == true)) {
                result = true;
            }
            break;
        case Copy:
            // * テキストが選択されている
            // * トライアル版ではなく製品版
            if ((NtTrialManager.getInstance().isTrialMode() == false) && 
                (getSelectedTextRange().isEmpty() == false)) {
                result = true;
            }
            break;
        case Cut:
            // * テキストが選択されている
            // * トライアル版ではなく製品版
            if ((NtTrialManager.getInstance().isTrialMode() == false) && 
                (getSelectedTextRange().isEmpty() == false)) {
                result = true;
            }
            break;
        case Paste:
            // * クリップボードにデータがある
            if (ClipboardUtils.canPaste()) {
                result = true;
            }
            break;
        case Delete:
            // * テキストが選択されている
            if ((getSelectedTextRange().isEmpty() == false)) {
                result = true;
            }
            break;
        case Reedit:
            // * 再編集をサポートしている
            // * 空ユニットでない
            if ((NtFeatureManager.getInstance().isAvailable(NtFeature.TextReedit) == true) && 
                (isSupportReedit() == true) &&
                (isContentEmpty() == false)) {
                result = true;
            }
            break;
        case Reconvert:
            // * 再編集をサポートしている
            // * 空ユニットでない
            if ((NtFeatureManager.getInstance().isAvailable(NtFeature.TextReconvert) == true) && 
                (isSupportReedit() == true) &&
                (isContentEmpty() == false)) {
                result = true;
            }
            break;
        
        case CharDeco:
        case StrokePen:
        case Font:  
        case TextSize:
        case TextColor:
        case TextBold:
        case TextItalic:
        case TextUnderLine:
        case TextStrikeTrough:
            // * テキストが選択されている
            // * 選択範囲にテキストが存在する
            if ((getSelectedTextRange().isEmpty() == false) &&
                (getTextModel().textKindInRange(null).isEmpty() == false)) {
                result = true;
            }
            break;
        
        case TextParticalBackgroundColor:
            // * テキストが選択されている
            // * 選択範囲にテキストが存在する
            if ((getSelectedTextRange().isEmpty() == false) &&
                (getTextModel().textKindInRange(null).isEmpty() == false)) {
                result = true;
            }
            break;
       
        case AlignCenter:
        case AlignLeft:
        case AlignRight:
        case TextUnitStyleToSystem:
            result = true;
            break;
            
        case InsertDateTime:    // 日時
            result = canPerformInsertCurrentDateString();
            break;
        case InsertLineSeparator:    // 境界線
            result = editing;
            break;
        case TextUnitStyle:     // システム標準スタイル
            result = isEditableTextUnit();
            break;
        case SeparateUnit:      // テキストを分離
            result = canPerformSeparateUnit();
            break;
        case BulletedList:
        case BulletedListNumberd:
            result = NtFeatureManager.getInstance().isAvailable(NtFeature.TextParagraphList);
            break;
        case BulletedListLevelDemote:
        case BulletedListLevelPromote:
        case BulletedListRemove:
            // Without the paragraph-list feature the result stays false.
            if (NtFeatureManager.getInstance().isAvailable(NtFeature.TextParagraphList) == false) {
                break;
            }
            result = true;
            // All selected paragraphs must be list paragraphs; one paragraph without a style or
            // with NoList disables the command, and an empty set allows it.
            for (CtTaggableObject taggable : getTextModel().selectedParagraphInfos(null)) {
                TaggedParagraphInfo paragraphInfo = null;
                if (taggable instanceof TaggedParagraphInfo) {
                    paragraphInfo = (TaggedParagraphInfo)taggable;
                }
                if (paragraphInfo != null) {
                    // 箇条書きでない段落が含まれていれば不可
                    if (paragraphInfo.getParagraphStyle() == null || ParagraphStyle.ListKind.NoList == paragraphInfo.getParagraphStyle().getListKind()) {
                        result = false;
                        break;
                    }
                }
            }
            break;
        case DisplayQRCode:
            if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUseQRCodeReader) == true) {
                result = false;
                if (getSelectedTextRange().isEmpty() == false) {
                    result = true;
                }
                if (result == true) {
                    CharSequence selText = getTextModel().getStringWsArrayObject().substringWithRange(getTextModel().getSelectedTextRange(), false);
                    // 文字数が1文字以上あれば選択されているものとして扱う
                    if (selText == null || selText.toString().trim().length() < 1) {
                        result = false;
                    }
                }
            }
            break;
        case None:
        default:
            break;
        }
        
        return result;
    }

    // コマンド処理
    private void handleCommandMenu(CommandId commandId, Object obj) {
        switch(commandId) {
        case Select:
            commandSelect();
            break;
        case SelectAll:
            commandSelectAll();
            break;
        case Cut:
            commandCut();
            break;
        case Copy:
            commandCopy();
            break;
        case Paste:
            commandPaste();
            break;
        case Delete:
            commandDelete();
            break;
        
        case Reedit:
        case Reconvert:
            commandReedit(commandId);
            break;
        
        case StrokePen:
            commandStrokePenStyle();
            break;
        
        case Font:
        {
            // Font expects an Object array whose first element is the font name; TextSize,
            // TextColor and background color expect a value followed by a Boolean default flag.
            Object[] objs = (Object[])obj;
            handleCharDecoFontTap((String)(objs[0]));
        }
        break;
    
        case TextSize:
        {
            Object[] objs = (Object[])obj;
            handleCharDecoTextSizeTap((Float)(objs[0]), (Boolean)(objs[1]));
        }
        break;
    
        case TextColor:
        {
            Object[] objs = (Object[])obj;
            handleCharDecoTextColorTap((Integer)(objs[0]), (Boolean)(objs[1]));
        }
        break;
    
        case TextBold:
            handleCharDecoTextBoldTap((Integer)obj);
            break;
    
        case TextItalic:
            handleCharDecoTextItalicTap((Boolean)obj);
            break;
    
        case TextUnderLine:
            handleCharDecoTextUnderLineTap((Boolean)obj);
            break;
        
        case TextStrikeTrough:
            handleCharDecoTextStrikeThroughTap((Boolean)obj);
            break;
    
        case TextParticalBackgroundColor:
        {
            Object[] objs = (Object[])obj;
            handleCharDecoTextParticalBackgroundColorTap((Integer)(objs[0]), (Boolean)(objs[1]));
        }
        break;
    
        case AlignLeft:
            commandTextAlign(ParagraphStyle.Align.Left);
            break;
    
        case AlignCenter:
            commandTextAlign(ParagraphStyle.Align.Centering);
            break;
    
        case AlignRight:
            commandTextAlign(ParagraphStyle.Align.Right);
            break;
        
        case InsertDateTime:    // 日時
            commandInsertCurrentDateString();
            break;
        case InsertLineSeparator:    // 境界線
            commandInsertLineSeparator();
            break;
        case TextUnitStyle:     // システム標準スタイル
            commandTextUnitStyle();
            break;
        case TextUnitStyleToSystem:     // システムスタイルに
            commandTextUnitStyleToSystem();
            break;
        case SeparateUnit:      // テキストを分離
            commandSeparateUnit();
            break;
        case BulletedList:      // 箇条書き記号付加
            commandInsertBulletedList();
            break;
        case BulletedListNumberd:   // 番号付き箇条書き
            commandInsertBulletedListNumbered();
            break;
        case BulletedListLevelDemote:   // ネスト解除
            commandBulletedListLevelDemote();
            break;
        case BulletedListLevelPromote:  // ネスト追加
            commandBulletedListLevelPromote();
            break;
        case BulletedListRemove:    // 箇条書き解除
            commandBulletedListRemove();
            break;
        case DisplayQRCode:
        	commandDisplayQRCode();
        	break;
        case VoicePlayFromAuthorInfo:
        	{
        		CmContext ctx = new CmContext();
        		ctx.setExtData("authorInfos", obj);
        		getCommandManager().execCommand(NtCommand.CMD_VC_PLAY_FROM_AUTHOR_INFO, ctx);
        	}
        	break;
        case VoicePlayFromVoiceTag:
        	{
        		getCommandManager().execCommand(NtCommand.CMD_VC_PLAY_FROM_VOICE_TAG, null);
        	}
        	break;
        case VoiceDetachVoiceTag:
        	{
        		getCommandManager().execCommand(NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS, null);
        	}
        	break;
        case None:
        default:
            break;
        }
    }

    private void commandCopy() {
        if (canPerformCommand(CommandId.Copy)) {
            // 選択範囲をクリップボードへ複写
            TextModel textModel = getTextModel();
            ClipboardUtils.copy(textModel, textModel.getSelectedTextRange());
        }
    }

    private void commandCut() {
        if (canPerformCommand(CommandId.Cut)) {
            // The copy runs before the cut so the clipboard holds the text before it is removed;
            // the copy checks the same conditions again.
            commandCopy();
            endReconvertTaskIfNeeded(); // 再変換中なら終了する
            // Queueing stays on for the whole model change, so the cut is handled as one batch
            // before the selection change is announced.
            UnTextUnit.this.getStage().setQueueing(true);
            getTextModel().cut();
            UnTextUnit.this.getStage().setQueueing(false);
            notifySelectedRangeChanged();

            // メニューを閉じる
            this.cancelMode(CancelModeType.MenuAndStrokeReedit);
        }
    }

    private void commandPaste() {
        // 変換入力が有効な場合は、何もしない
        if (isInComposition()) {
            return;
        }

        ClipboardUtils.PasteContent pasteContent = new ClipboardUtils.PasteContent(); 
        if (ClipboardUtils.getPasteContent(pasteContent)) {
            endReconvertTaskIfNeeded(); // 再変換中なら終了する
            UnTextUnit.this.getStage().setQueueing(true);
            // Text with strokes takes priority over plain text when the clipboard offers both.
            if (pasteContent.swsArray != null) {
                getTextModel().paste(pasteContent.swsArray);
            } else if (pasteContent.plainText != null) {
                getTextModel().paste(pasteContent.plainText);
            }
            // The caret check uses the selection end after pasting, which is where the inserted
            // content ends.
            setNeedsCheckCaretHideOrNot(this.getSelectedTextRange().getEnd());
            UnTextUnit.this.getStage().setQueueing(false);
            notifySelectedRangeChanged();

            // メニューを閉じる
            this.cancelMode(CancelModeType.MenuAndStrokeReedit);
        }
    }

    private void commandDelete() {
        if (canPerformCommand(CommandId.Delete)) {
            // Delete works on the selection through deleteBackward, which the check above makes
            // sure is not empty.
            UnTextUnit.this.getStage().setQueueing(true);
        	getTextModel().deleteBackward();
            UnTextUnit.this.getStage().setQueueing(false);
            notifySelectedRangeChanged();
        }
    }

    private void commandSelect() {
        TextModel textModel = getTextModel();
        // カーソル位置の文字範囲を選択範囲にする
        TextRange selTextRange = textModel.characterRangeAtPosition(textModel.getSelectedTextRange().getStart());
        if (selTextRange != null) {
            textModel.setSelectedTextRange(selTextRange);
        }
        
        notifySelectedRangeChanged(true);
        setNeedsDisplay();
        selModCurCtrl.show();
        
        // Softキーボード仕舞う
        NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
        
        // コンテキストメニューは次のサイクルで表示する
        handler.post(new Runnable() {
			
			@Override
			public void run() {
			    appearContextMenu();
			}
		});
    }

    private void commandSelectAll() {
        TextModel textModel = getTextModel();
        TextRange selectedTextRange = textModel.getSelectedTextRange();
        // The range object held by the model is changed in place, not replaced, so every holder of
        // this instance sees the new range.
        selectedTextRange.setEmpty(false);
        selectedTextRange.setStart(textModel.beginningOfDocument());
        selectedTextRange.setEnd(textModel.endOfDocument());
        selectedTextRange.setSelectedAll(true);

        notifySelectedRangeChanged();
        setNeedsDisplay();
        selModCurCtrl.show();
        
        // Softキーボード仕舞う
        NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
        
        // コンテキストメニューは次のサイクルで表示する
        handler.post(new Runnable() {
			
			@Override
			public void run() {
				appearContextMenu();
			}
		});
	}

    /**
     * 単語選択を解除する（選択範囲を挿入点状態にする）
     */
    public void commandClearSelect() {
        // Collapsing to the end puts the caret after the former selection; an empty selection is
        // left as it is.
        if (!this.getTextModel().getSelectedTextRange().isEmpty()) {
            TextPosition pos = this.getTextModel().getSelectedTextRange().getEnd();
            this.setSelectedTextRange(new TextRange(pos));
        }
    }

    private void commandSelectParagraphWithTapPoint(final PointF tapPoint) {
        // タップ位置にあるパラグラフ範囲を決定

        LineTable lineTable = this.getTextModel().getLineTable();
        if (lineTable == null) { return; }

        int lineCount = lineTable.getLineCount();

        // タップ位置の行から遡ってパラグラフ先頭の行を探す
        LineInfo paragraphTop = null;
        // The line index comes from the text position closest to the tap point, so a tap outside
        // the text still resolves to a line.
        int topIdx = lineTable.getLineIndex(this.getTextModel().closestPositionToPoint(tapPoint));
        // The search walks back from the tapped line to the line flagged as the paragraph top; if
        // none is found, nothing is selected.
        for (int i = topIdx; i >= 0; i--) {
            LineInfo line = lineTable.getLineInfoAtIndex(i);
            if (line.paragraphTop == true) {
                paragraphTop = line;
                break;
            }
        }
        if (paragraphTop == null) { return; }

        // btmIdx starts at lineCount so that, when no end-of-paragraph line is found, the
        // selection runs to the end of the document.
        int btmIdx = lineCount;
        for (int i = topIdx; i < lineCount; i++) {
            LineInfo line = lineTable.getLineInfoAtIndex(i);
            if (line.endOfParagraph == true) {
                btmIdx = i;
                break;
            }
        }

        TextPosition start = paragraphTop.position;
        TextPosition end;
        LineInfo paragraphBottom;
        // The end is one position before the start of the line after the paragraph's last line.
        // For example, with 5 lines and the paragraph ending at index 2, line 3 starts at position
        // 40 and the end becomes 39.
        if (btmIdx + 1 < lineCount) {
            paragraphBottom = lineTable.getLineInfoAtIndex(btmIdx + 1);
            TextPosition pos = paragraphBottom.position;
            end = this.getTextModel().positionFromPosition(pos, -1);
        } else {
            end = null;
        }

        // This covers both the last paragraph and a null result from positionFromPosition.
        if (end == null) {
            end = this.getTextModel().endOfDocument();
        }
        TextRange textRange = new TextRange(start, end);

        this.getTextModel().setSelectedTextRange(textRange);

        notifySelectedRangeChanged(true);
        setNeedsDisplay();
        selModCurCtrl.show();
        
        // Softキーボード仕舞う
        NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
        
        // コンテキストメニューは次のサイクルで表示する
        handler.post(new Runnable() {
			
			@Override
			public void run() {
		        appearContextMenu();
			}
		});
	}

    private void commandReedit(final CommandId commandId) {
        // リエディット処理は次のサイクルで行う
        handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Commands other than Reedit and Reconvert are ignored here.
				if (isSupportReedit() == true) {
	                switch(commandId) {
	                case Reedit:
	                	enterStrokeReeditMode(ReeditMode.Reedit);
	                	break;
	                case Reconvert:
	                    enterStrokeReeditMode(ReeditMode.Reconvert);
	                    break;
	                default:
	                	break;
	                }
	            }
			}
		});
    }

    /**
     * 選択テキストに対するフォント変更指示<br>
     *
     * @param selValue フォントの指定値
     */
    private void handleCharDecoFontTap(final String selValue) {

        // 既定のフォント情報を取得
        final FontInfo fontInfo = FontUtils.getRenderingFontInfo(getTextModel().getDefaultStringAttributes().getFontName());

        // ダイアログ表示＆状態管理オブジェクトの生成
        final FontList dlg = new FontList(selValue,fontInfo.familyName);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle context, boolean option) {
                String fontName = dlg.getSelectedFontName();
                if ((option == true) && (fontName != null)) {
                    // 既定フォントと同じ場合は既定扱い
                    boolean isDefault = (fontName.equals(fontInfo.familyName));
                    // 選択フォント名の導入
                    changeAttrFontName(fontName, isDefault);

                    // 入力スタイルバー上の情報更新
                    updateInputStyleBar();

                    // 編集データの送信
                    if (enableSendTextUnitEdittingData()) { sendTextUnitEdittingData(); }
                }
                // The context menu is shown again whether the dialog was confirmed or cancelled.
                appearContextMenu();
            }
        });

        // ダイアログ表示
        dlg.show(getEditorDelegate().getActivity().getSupportFragmentManager(),"FontList");
    }
    /**
     * テキストの文字種にフォント属性を適用する<br>
     *
     * @param fontName フォント名
     * @param isDefault true=既定のフォントに戻す
     */
    public void changeAttrFontName(final String fontName, boolean isDefault) {
        // Both self-resize undo fields are reset before each attribute change, so undo data left
        // by an earlier change is never merged into this one.
        preResizeUndoData = null;
        inhibitAddSelfResizeUndo = false;
        try {
            // The flag is cleared in finally, so an exception from putStringAttributes cannot
            // leave it set for later edits.
            duringChangeFontSizeAttr = true;

            // 属性マスクを組み立てる
            EnumSet<Attributes.PropertyFlag> attrPropMask = EnumSet.of(Attributes.PropertyFlag.FontName);

            // 属性値を組み立てる
            MutableStringAttributes strAttr = new MutableStringAttributes();
            // A null font name means the default font, so text set to the default family follows
            // later changes to the default instead of pinning the family name.
            strAttr.setFontName(isDefault ? null : fontName);

            // 属性適用
            getTextModel().putStringAttributes(strAttr, null, attrPropMask);
        } finally {
            duringChangeFontSizeAttr = false;
        }
    }

    /**
     * 選択テキストに対するサイズ変更指示<br>
     *
     * @param selValue サイズの指定値
     */
    private void handleCharDecoTextSizeTap(Float selValue, boolean isSelDefault) {
        // 既定の文字サイズを取得
        float baseFontSize = getTextModel().getDefaultStringAttributes().getFontSize();

        // ダイアログ表示＆状態管理オブジェクトの生成
        
        final TextSize dlg = new TextSize(selValue, isSelDefault, baseFontSize);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle context, boolean option) {
                // option == true の場合はダイアログでの操作内容の受領
                if (option == true) {
                    // A NaN size from the dialog means nothing was chosen; it is applied only when
                    // the dialog also asks for the default, in which case the size value is
                    // ignored.
                    if (dlg.isToDefault() == true || !Float.isNaN(dlg.getTextSize()) ) {
                        changeAttrFontSize(adjustFontSize(dlg.getTextSize()), dlg.isToDefault());

                        // 入力スタイルバー上の情報更新
                        updateInputStyleBar();

                        // 編集データの送信
                        if (enableSendTextUnitEdittingData()) { sendTextUnitEdittingData(); }
                    }
                }

                appearContextMenu();
            }
        });

        // ダイアログ表示
        dlg.show(getEditorDelegate().getActivity().getSupportFragmentManager(),"TextSize");
    }

    /**
     * テキストの文字種にサイズ属性を適用する<br>
     *
     * @param newFontSize 文字サイズ
     * @param isSizeToDefault true=既定のサイズに戻す
     */
    public void changeAttrFontSize(float newFontSize, boolean isSizeToDefault) {
        // As with the font name, each size change starts with no pending self-resize undo data.
        preResizeUndoData = null;
        inhibitAddSelfResizeUndo = false;
        try {
            duringChangeFontSizeAttr = true;

            // 属性マスクを組み立てる
            EnumSet<Attributes.PropertyFlag> attrPropMask = EnumSet.of(Attributes.PropertyFlag.FontSize);

            // 属性値を組み立てる
            MutableStringAttributes strAttr = new MutableStringAttributes();
            if (isSizeToDefault) {
                // A default reset turns off the per-character size instead of writing the base
                // size, so the text follows the default size afterwards.
                strAttr.setUseFontSize(false);
            } else {
                strAttr.setFontSize(newFontSize);
            }

            // 属性適用
            getTextModel().putStringAttributes(strAttr, null, attrPropMask);
        } finally {
            duringChangeFontSizeAttr = false;
        }
    }

    /**
     * 選択テキストに対するカラー変更指示<br>
     *
     * @param selValue カラーの指定値
     */
    private void handleCharDecoTextColorTap(Integer selValue, boolean isSelDefault) {
        // 既定のカラー値を取得
        int baseColor = getTextModel().getDefaultStringAttributes().getColor().getUIColor();

        // ダイアログ表示＆状態管理オブジェクトの生成
        final TextColor dlg = new TextColor(selValue, isSelDefault, baseColor);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle context, boolean option) {
                // option == true の場合はダイアログでの操作内容の受領

                if (option == true) {
                	
                    if (dlg.isToDefault() == true || dlg.getInkColors() != null) {
                        // テキストカラー変更の指示
                        int textColor = dlg.getInkColors().get(0);
                        changeAttrTextColor(textColor, dlg.isToDefault(), dlg.getInkType(), dlg.getInkColors(), dlg.getInkId());

                        // 入力スタイルバー上の情報更新
                        updateInputStyleBar();

                        // 編集データの送信
                        if (enableSendTextUnitEdittingData()) { sendTextUnitEdittingData(); }

                    }
                }

                // ポップアップメニュー表示
                appearContextMenu();
            }
        });

        // ダイアログ表示
        dlg.show(getEditorDelegate().getActivity().getSupportFragmentManager(),"TextColor");
    }

    /**
     * テキストの文字種に色属性を適用する<br>
     *
     * @param textColor 適用先カラー値
     */
    public void changeAttrTextColor(int textColor, boolean isColorToDefault, String inkType, List<Integer> inkColors, String inkId) {

        // 適用テキスト属性種の指定
        EnumSet<Attributes.PropertyFlag> propertyFlags = EnumSet.of(Attributes.PropertyFlag.Color);

        // 属性セットの生成
        MutableStringAttributes stringAttributes = new MutableStringAttributes();
        // Resetting to default only clears the color flag; ink, pen info and stroke style are left
        // untouched on the selected text.
        if(isColorToDefault) {
            stringAttributes.setUseColor(false);
            getTextModel().putStringAttributes(stringAttributes,null,propertyFlags);
        }
        else {
            EnumSet<StrokeStyleOverwriteFlag> overwriteFlags = EnumSet.of(StrokeStyleOverwriteFlag.LINE_COLOR_RGB,
                    StrokeStyleOverwriteFlag.LINE_COLOR_A);
            IStrokeInk ink = null;
            if (inkType != null) {
            	if ("gradation".equals(inkType)) {
            		if (inkColors == null || inkColors.size() < 2) {
            			ink = null;
            		} else {
            			ink = StrokeInk.strokeInkGradation(inkColors.get(0), inkColors.get(1));
            		}
            	} else if ("2colors".equals(inkType)) {
            		// Unlike the gradation branch, inkColors is not null-checked here, so a
            		// "2colors" ink type must always come with a color list.
            		if (inkColors.size() >= 2) {
                        ink = StrokeInk.strokeInkCubic2Surface(inkColors.get(0), inkColors.get(1));
            		}
            	}
            	// The INK flag is added whenever an ink type is given, even when ink stays null
            	// for too few colors, so the ink on the selection is then overwritten with null.
            	overwriteFlags.add(StrokeStyleOverwriteFlag.INK);
        	}

            IStrokePenInfo strokePenInfo = null;
            if (inkId != null) {
            	NtPenStyle penStyle = new NtPenStyle();
            	penStyle.penId = null;
            	penStyle.inkId = inkId;
            	strokePenInfo = StrokePenInfo.strokePenInfoFromPenStyle(penStyle);
            }
        	
            // The stroke style always carries the first color as its line color with a fixed width
            // of 10; LINE_COLOR_RGB and LINE_COLOR_A in the overwrite flags make that color
            // replace the one already on the strokes.
            IStrokeStyle strokeStyle = StrokeStyle.standartStyle(textColor, 10.0f, ink);
            stringAttributes.setColor(new ColorComponent(textColor));
            getTextModel().putTextAttributes(stringAttributes,
                                             propertyFlags,
                                             strokeStyle,
                                             strokePenInfo,
                                             overwriteFlags,
                                             null);
			
        }

    }

    /**
     * Undo プロセッサです。
     */
    private static class UndoPerformer extends NtControllerUndoPerformer{
		// For checking Undo model version
		@Override
		public boolean checkUndoModelVersion( IModel model )
		{
			String modelType = model.getModelType ();
			int    version   = model.getVersion ();
			boolean result = true;

			// Only the text-edit model type at exactly the latest version is accepted. Older
			// versions and unknown types are rejected.
			if ( modelType.equals ( UndoModelDef.MODELTYPE_TEXTEDIT ) )
			{
				switch ( version )
				{
				case UndoModelDef.VERSION_LATEST_TEXTEDIT:
					break;
				default:
					result = false;
					break;
				}
			}
			else
			{
				// Unknown model type
				result = false;
				CmLog.info ( "unknown undo model type ({0})", new Object[]{ modelType });
			}
			
			return result;
		}
    }

	//
	// SELECTION MODIFIER CURSOR
	//
	// HANDLE VIEWS

    private abstract class CursorController
    {
    	abstract boolean forSelection();
    	
    	// update cursor position and redraw cursor
        abstract void updatePosition( HandleView cursor, PointF movedPos );
        
		// Update rotation
		abstract void updateRotate();

		// convert a point in text sprite coordinates to a text position, with hysteresis against the old position
		TextPosition getHysteresisPosition( PointF pos, TextPosition otherPos )
		{
			TextModel tm = getTextModel();
			boolean vrt  = tm.getVerticalWriting();
			LineTable lt = tm.getLineTable();
			
			// In vertical writing, lines run along x, so x picks the line and y picks the spot
			// within it. Horizontal writing swaps the two.
			int li  = lt.getLineIndexForVertical( vrt ? pos.x : pos.y );
			int oli = lt.getLineIndex( otherPos );
			
			if ( vrt )
			{
				int   numLines = lt.getLineCount();

				if ( li == oli - 1 )
				{
					LineInfo li1 = lt.getLineInfoAtIndex( li );
					// Hysteresis toward the old line: when the drag lands on the line just before
					// the old one (lower index), it stays on the old line until it crosses the
					// middle of the new line's width. This keeps the handle from flickering
					// between two adjacent columns.
					li = ( pos.x < (li1.origin.x  + ( li1.size.width / 2.0f )) ? oli : li );
				}
				else
				{
					if ( oli + 1 < numLines )
					{
						LineInfo li1 = lt.getLineInfoAtIndex( oli );
						// When the drag is elsewhere, it jumps to the line after the old one once
						// it is within the first quarter of the old line's width. The bound check
						// keeps oli + 1 a valid index, so an old position on the last line never
						// looks past the end.
						li = ( pos.x < (li1.origin.x  + ( li1.size.width / 4.0f )) ? oli + 1 : li );
					}
				}
				return lt.getPositionForHorizontal( li, pos.y, tm );
			}
			else
			{
				if ( li == oli + 1 )
				{
					LineInfo li1 = lt.getLineInfoAtIndex( li );
					// Horizontal case: moving down one line takes effect only once the point is
					// below the middle of that line's height, so a small wobble over the boundary
					// leaves the handle on the old line.
					li = ( pos.y < (li1.origin.y  + ( li1.size.height / 2.0f )) ? oli : li );
				}
				else
				{
					if ( oli > 0 )
					{
						LineInfo li1 = lt.getLineInfoAtIndex( oli );
						// Moving up from the old line happens once the point is within the top
						// quarter of the old line. oli > 0 guards this, so the first line never
						// asks for index -1.
						li = ( pos.y < (li1.origin.y  + ( li1.size.height / 4.0f )) ? oli - 1 : li );
					}
				}
				return lt.getPositionForHorizontal( li, pos.x, tm );
			}
		}
    }

    // selection modifier cursor
    private class SelectionModifierCursorController extends CursorController
    {
        private HandleView leftHandle;		// left cursor
        private HandleView rightHandle;		// right cursor
        
        public SelectionModifierCursorController()
        {
            leftHandle  = new HandleView( this, HandleView.LEFT );
            rightHandle = new HandleView( this, HandleView.RIGHT );
        }

        // axtivate cursor
        public void setFocus()
        {
            leftHandle.setFocus();
            rightHandle.setFocus();
            
            updateRotate();
        }

        // deactivate cursor
        public void killFocus()
        {
            leftHandle.killFocus();
            rightHandle.killFocus();
        }
        @Override
        public void updateRotate()
        {
			float rotate = 0.0f;
			Matrix m = _sprite.getGlobalMatrix ();
			if ( m != null )
			{
				float[] v = new float[ 9 ]; m.getValues( v );
				// Rotation in degrees is taken from the sprite's global matrix as atan2(skewY,
				// scaleY). For an unrotated matrix, skewY = 0 and scaleY > 0, which gives 0°. A
				// 90° rotation gives skewY = 1 and scaleY = 0, which gives 90°. Scale does not
				// affect the angle.
				rotate = (float)((( Math.atan2( v[Matrix.MSKEW_Y], v[Matrix.MSCALE_Y] )) * 180.0 ) / Math.PI );
			}

			if ( getTextModel().getVerticalWriting() )
			{
				// Vertical writing turns the handle a further -90° so that it lies along the
				// vertical column.
				rotate -= 90.0f;
			}
			leftHandle.setRotation( rotate );
			rightHandle.setRotation( rotate );
        }

        public void verticalWritingChanged()
        {
			leftHandle.verticalWritingChanged();
			rightHandle.verticalWritingChanged();
        }

        @Override
        public boolean forSelection()
        {
        	return true;
        }

        // display cursor
        public void show()
        {
            updatePosition();
            
            hideInsertionPointCursorController();
            
            leftHandle.show();
            rightHandle.show();
        }

        // clear cursor immediately
        public void hideImmediately()
        {
            leftHandle.hideImmediately();
            rightHandle.hideImmediately();
        }

        public boolean isShowing()
        {
            return leftHandle.isShowing() || rightHandle.isShowing();
        }

        // update cursor position corresponding to caret positions
        public void  updatePosition()
        {
        	TextRange tr = getSelectedTextRange();
        	TextPosition ss = tr.getStart();
        	TextPosition se = tr.getEnd();
        	
            leftHandle.positionAtCursor( ss );
            rightHandle.positionAtCursor( se );
        }

        // update the cursor
        @Override
        public void updatePosition( HandleView cursor, PointF movedPos )
        {
        	TextRange tr = getSelectedTextRange();

        	TextPosition start = tr.getStart ();
        	TextPosition end   = tr.getEnd ();
        	TextPosition o = ( cursor == leftHandle ? start : end );
        	
        	TextPosition n = getHysteresisPosition( viewportToTextSprite( movedPos ), o );
        	
        	if ( cursor == leftHandle )
        	{
        		if ( n.compareTo ( start ) == 0 )
        		{
        			// A drag that resolves to the current start does nothing, which avoids
        			// redundant range-change notifications.
        			return;
        		}
        		// If position of a cursor to move and position of other cursor are same,
        		// then move a cursor back from other cursor, by one position.
        		TextPosition ppp = getTextModel ().positionFromPosition ( end, -1 );
        		if ( 1 == n.compareTo( ppp ) )
        		{
        			n = ppp;
        		}
        		setSelectedTextRange( new TextRange( n, end ) );
        		notifySelectedRangeChanged ();
        	}
        	else
        	{
        		if ( n.compareTo ( end ) == 0 )
        		{
        			return;
        		}
        		// If position of a cursor to move and position of other cursor are same,
        		// then move a cursor forward from other cursor, by one position.
        		TextPosition ppp = getTextModel ().positionFromPosition ( start, 1 );
        		if ( -1 == n.compareTo( ppp ) )
        		{
        			n = ppp;
        		}
        		setSelectedTextRange( new TextRange( start, n ) );
        		notifySelectedRangeChanged ();
        	}
        }
    }

    private class InsertionPointCursorController extends CursorController
    {
    	private final HandleView handle;
    	
    	public InsertionPointCursorController()
    	{
    		handle = new HandleView( this, HandleView.CENTER );
    	}

        // activate
        public void setFocus()
        {
            handle.setFocus();
            
            updateRotate();
        }
        // deactivate
        public void killFocus()
        {
            handle.killFocus();
        }
        @Override
        public void updateRotate()
        {
			float rotate = 0.0f;
			Matrix m = _sprite.getGlobalMatrix ();
			if ( m != null )
			{
				float[] v = new float[ 9 ]; m.getValues( v );
				rotate = (float)((( Math.atan2( v[Matrix.MSKEW_Y], v[Matrix.MSCALE_Y] )) * 180.0 ) / Math.PI );
			}

			if ( getTextModel().getVerticalWriting() )
			{
				rotate -= 90.0f;
			}
			handle.setRotation( rotate );
        }

        @Override
        public boolean forSelection()
        {
        	return false;
        }

        public void show()
        {
        	updatePosition();
        	
        	handle.show();
        	
            hideDelayed();
        }
                
        private void hideDelayed()
        {
        	handle.hideDelayed();
        }

        public void hideImmediately()
        {
        	handle.hideImmediately();
        }

        public boolean isShowing()
        {
        	return handle.isShowing();
        }

        public void updatePosition()
        {
			TextRange tr = getSelectedTextRange ();

			TextPosition ip = tr.getEnd ();

			handle.positionAtCursor( ip );
        }

        @Override
        public void updatePosition( HandleView cursor, PointF movedPos )
        {
        	movedPos = viewportToTextSprite( movedPos );
        	TextPosition o = getSelectedTextRange().getEnd();
        	TextPosition n = getHysteresisPosition( movedPos, o );
        	// The caret is moved, and a notification sent, only when the resolved position differs
        	// from the current one.
        	if ( n.compareTo( o ) != 0 )
        	{
        		setSelectedTextRange ( new TextRange( n ) );
        		notifySelectedRangeChanged ( true );
        	}
        }

    }

    private class HandleView implements View.OnTouchListener, Animator.AnimatorListener
    {
    	public static final int LEFT = 0;
    	public static final int CENTER = 1;
    	public static final int RIGHT = 2;
    	
    	/**
    	 * The handle stays fully visible for 3000 ms, then fades out over 350 ms. onAnimationEnd
    	 * then makes it invisible.
    	 */
    	private static final int FADE_OUT_START_DELAY = 1000 * 3;
    	private static final int FADE_OUT_DURATION = 350;
    	
		private Point position;
    	private PointF pressedOffset;
    	
    	private CursorController	controller;
    	private View 				cursorView;
    	private boolean				isShowing;
    	private int					handleKind;
    	
    	public HandleView( CursorController controller, int pos )
    	{
    		this.controller = controller;
    		
    		NtRetainData retainData = NtEditorWindowController.retainData();
    		// With no retain data or cursor views, cursorView stays null and handleKind keeps its
    		// default. Later calls to setFocus, show and setRotation would then dereference null.
    		if ( retainData == null ) return;
    		TextCursors cursors = (TextCursors)retainData.get( "textCursors" );
    		if ( cursors == null ) return;
    		handleKind = pos;
            TextModel tm = getTextModel();
        	boolean vrt  = tm.getVerticalWriting();
    		switch ( pos )
    		{
    		// In vertical writing, the left and right handle views swap, so each handle keeps the
    		// image that matches its side after the -90° rotation.
    		case LEFT:		cursorView = vrt ? cursors._selR : cursors._selL; break;
    		case CENTER:    cursorView = cursors._ins; break;
    		case RIGHT:		cursorView = vrt ? cursors._selL : cursors._selR; break;
    		}
    	}

		public void setRotation( float rotate )
		{
			cursorView.setRotation( rotate );
		}
		
		public void verticalWritingChanged()
		{
			// The insertion handle uses the same view in both writing directions, so it has
			// nothing to rebind.
			if ( handleKind == CENTER )
			{
				return;
			}
			NtRetainData retainData = NtEditorWindowController.retainData();
			if ( retainData == null ) return;
			TextCursors cursors = (TextCursors)retainData.get( "textCursors" );
			if ( cursors == null ) return;
			
			TextModel tm = getTextModel();
	    	boolean vrt  = tm.getVerticalWriting();
			switch ( handleKind )
			{
			case LEFT:		cursorView = vrt ? cursors._selR : cursors._selL; break;
			case CENTER:	break;
			case RIGHT:		cursorView = vrt ? cursors._selL : cursors._selR; break;
			}
		}
    	
    	public void setFocus()
    	{ 
    		cursorView.setOnTouchListener( this );
    		// The listener is set on the view's shared animator, so any fade that ends, including
    		// one from hideDelayed, hides the view through onAnimationEnd.
    		cursorView.animate().setListener ( this );
    	}

    	public void killFocus()
    	{
    		cursorView.setOnTouchListener( null );
    		// The running animation is cancelled before the listener is removed, so a pending fade
    		// cannot reach a handle that has lost focus.
    		cursorView.animate().cancel ();
    		cursorView.animate().setListener ( null );
    		cursorView.setVisibility ( View.INVISIBLE );
    		isShowing = false;
    		
    	}

    	// when animation of cursor completed
    	@Override
	    public void  onAnimationEnd( Animator animation)
    	{
    		cursorView.setVisibility ( View.INVISIBLE );
    		isShowing = false;
    	}
    	
    	@Override
    	public void onAnimationCancel(Animator animation) {}
    	@Override
    	public void onAnimationRepeat(Animator animation) {}
    	@Override
    	public void onAnimationStart(Animator animation) {}
    	
    	// event on cursor contact
		@Override
		public boolean onTouch( View v, MotionEvent event )
		{
			switch ( event.getActionMasked () )
			{
			case MotionEvent.ACTION_DOWN: onActionDown( event ); break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: onActionUp( event ); break;
			case MotionEvent.ACTION_MOVE: onActionMove( event ); break;
			}
			// All touches are consumed so that the drag stays on the handle and is not passed on
			// to views beneath it.
			return true;
		}

		public void transformMatrixToGlobal ( View v, Matrix matrix )
		{
			ViewParent parent = v.getParent();
			if ( parent instanceof View )
			{
				View vp = (View)parent;
				// Recursion builds the matrix from the root down. Each ancestor's scroll is
				// undone, then the view's offset and its own transform (rotation, scale,
				// translation) are prepended. The result maps view-local points to root
				// coordinates.
				transformMatrixToGlobal( vp, matrix );

				matrix.preTranslate ( -vp.getScrollX(), -vp.getScrollY() );
			}

			matrix.preTranslate ( v.getLeft(), v.getTop() );
			matrix.preConcat ( v.getMatrix() );
		}

		public void transformMatrixToLocal ( View v, Matrix matrix )
		{
			ViewParent parent = v.getParent();
			if ( parent instanceof View )
			{
				View vp = (View)parent;
				transformMatrixToLocal( vp, matrix );

				// This is the inverse of transformMatrixToGlobal. It applies the steps in reverse
				// order with post-operations and the inverted view matrix, so the result maps root
				// coordinates into v's local space.
				matrix.postTranslate ( vp.getScrollX(), vp.getScrollY() );
			}

			matrix.postTranslate ( -v.getLeft(), -v.getTop() );
			Matrix matrix2 = new Matrix();
			v.getMatrix().invert( matrix2 );
			matrix.postConcat( matrix2 );
		}

		/**
		 * Maps a point in srcView coordinates through the common root into dstView coordinates.
		 * Both views must share the same root for the result to mean anything.
		 */
		private PointF convertPoint( PointF pt, View srcView, View dstView )
		{
			Matrix m1 = new Matrix ();
			transformMatrixToGlobal ( srcView, m1 );

			Matrix m2 = new Matrix ();
			transformMatrixToLocal ( dstView, m2 );

			float[] fpt = new float[] { pt.x, pt.y };
			m1.mapPoints(fpt);
			m2.mapPoints( fpt );
			return new PointF( fpt[0], fpt[1] );
		}

    	// event on cursor contact
        private void onActionDown( MotionEvent event )
        {
        	Viewport _viewport = getViewport ();
        	
        	// convert to position as relative position from the upper left corner window

			PointF pos = new PointF ( event.getX(), event.getY () );
			pos = convertPoint( pos, cursorView, _viewport );

			// The view's origin without its translation is mapped into the viewport. The
			// difference from the touch point is the grab offset. Subtracting it on each move
			// keeps the handle's anchor, not the finger, on the text.
			PointF offsetPos = new PointF( -cursorView.getTranslationX(), -cursorView.getTranslationY() );
			offsetPos = convertPoint( offsetPos, cursorView, _viewport );

			// offset draft position due to cursor contact
			pressedOffset = new PointF ( pos.x - offsetPos.x, pos.y  - offsetPos.y );

        	// cursor display
            show();

            // release re-edit mode
            if( ReeditMode.ReNone != _reeditMode )
            	_reeditMode = switchReeditPendingMode( _reeditMode );

            // context menu cancel
            clearContextMenu();
        }

        // update position due to after movement of cursor
        private void onActionMove( MotionEvent event )
        {
        	// A move that arrives without a prior down, for example after refocus, is ignored
        	// because no grab offset exists yet.
        	if ( pressedOffset == null )	// pressedOffset is initialized in onActionDown().
        	{
        		return;
        	}
        	PointF srcPos = new PointF ( event.getX (), event.getY () );
        	srcPos = convertPoint( srcPos, cursorView, getViewport () );

        	PointF pos = new PointF ( srcPos.x - pressedOffset.x, srcPos.y - pressedOffset.y );
        	controller.updatePosition ( this, pos );
        }

        // post-update of cursor position
        private void onActionUp( MotionEvent event )
        {
        	//
        	// select context menu if cursor indicate select area
        	//
        	if ( controller.forSelection () )
        	{
        		// When the selection drag ends in a pending mode, that re-edit mode is entered
        		// instead of showing the context menu.
        		if( reeditModeIsPending ( _reeditMode ) )
        			enterStrokeReeditMode( switchReeditPendingMode( _reeditMode ) );
        		else
                    appearContextMenu();
        	}
        	else
        	{
                // The insertion handle starts its delayed fade again once the finger lifts.
                hideDelayed();
        	}
        }
       
        //---------------------------------------------------
        // cursor display
        public void show()
        {
        	// Any fade still running is cancelled so that the alpha reset below is not overridden.
        	// position must already be set by positionAtCursor, or this fails.
        	cursorView.animate().cancel();
        	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams )cursorView.getLayoutParams();
        	params.setMargins( position.x, position.y, 0, 0 );
        	cursorView.setLayoutParams( params );
            cursorView.setAlpha( 1.0f );
            cursorView.setVisibility( View.VISIBLE );
            isShowing = true;
        }
        // fade out cursor after a delay
        public void hideDelayed()
        {
            ViewPropertyAnimator anim = cursorView.animate();
            anim.setStartDelay( FADE_OUT_START_DELAY );
            anim.setDuration( FADE_OUT_DURATION );
            anim.alpha( 0.0f );
        }
        // clear cursor immediately
        public void hideImmediately()
        {
        	cursorView.animate().cancel();
            cursorView.setVisibility( View.INVISIBLE );
            isShowing = false;
        }
        public boolean isShowing()
        {
            return isShowing;
        }

        // The controller passes pos for
        //  [selection cursor] TP of a boundary of selection
        //  			  or an end of selection
        //		[insertion cursor] TP to show
        public void positionAtCursor( TextPosition pos )
        {
        	TextModel model = getTextModel();
        	boolean verticalWriting = model.getVerticalWriting();
        	
        	PointF localPos;

			if ( !controller.forSelection () )
			{
				//
      	        // for insertion cursor handle
      	        
      	        // Get a global coordinate from pos (i.e. textSprite coordinate)

				RectF caretRect = model.caretRectInWholeViewForPosition ( pos );

				if ( verticalWriting )
				{
					// Vertical writing

					// The right center of caret rect is adopted for local position.
					localPos = new PointF ( caretRect.right, caretRect.top );
					// The vertical caret is anchored at its right edge, centred on its height,
					// which is where the rotated handle attaches.
					localPos.y += ( caretRect.height () / 2f );
				}
				else
				{
					// Horizontal writing

					// The bottom center of caret rect is adopted for local position.
					localPos = new PointF ( caretRect.left, caretRect.bottom );
					// The horizontal caret is anchored at its bottom edge, centred on its width.
					localPos.x += ( caretRect.width () / 2f );
				}
			}
			else
			{
				//
				// for selection cursor handle
				//

				LineTable lineTable = model.getLineTable ();

				RectF charRect = lineTable.getRectOfTextPosition ( pos, model );

				LineInfo lineInfo = lineTable.getLineInfoAtPosition ( pos );

				if ( verticalWriting )
				{
					// Vertical writing

					// The right top position of charRect is adopted for local position.

					// We must adjust x position of lineInfo. Don't confuse x and y.
					localPos = new PointF ( lineInfo.origin.x + lineInfo.size.width, charRect.top );
				}
				else
				{
					// Horizontal writing

					// The left bottom position of charRect is adopted for local position.

					// We must adjust y position of lineInfo. Don't confuse x and y.
					localPos = new PointF ( charRect.left, lineInfo.origin.y + lineInfo.size.height );
				}
			}

			moveTo ( textSpriteToViewport ( localPos ) );
        }

        private void moveTo( PointF pos )
        {
        	// Viewport coordinates are truncated to whole pixels for the layout margins. For
        	// example, 12.7 becomes 12.
        	position =new Point ( (int)pos.x, (int)pos.y );
        	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams )cursorView.getLayoutParams();
        	params.setMargins( position.x, position.y, 0, 0 );
        	cursorView.setLayoutParams( params );
        }
    	
    }

	// 選択範囲をキーボードで後方へ広げている場合.
	private boolean _selectBack = false;
	static SpellCheckerSession _spellCheckerSession;
	private static boolean _checkSpelling;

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
	 * オプション設定をキャッシュしたもの(-1の時は未取得)
	 */
	private static int s_textUnitOption = -1;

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
		return !hideDrop;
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
	/** TextUnitが生存中か確認する */
	private boolean _alive = false;

	// プライベートデータメンバ
	private Handler		handler = new Handler(Looper.getMainLooper());
	private Timer _timerForSendToCollabo = null;
    // コラボデータ更新が必要な場合はtrue,無い場合はfalse
    private boolean           _collaboModified = false;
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
	private boolean _collaboOtherEditting = false;		// 他ユーザの編集中フラグ
	private UnTextUnitTapObserver _tapObserver = null;

	private EnumSet<Attributes.PropertyFlag> _inputStyleBarUpdateAttrFlag;

	//------------------------------------------------------------------
	// -- Context Menu
	//------------------------------------------------------------------
	
    private boolean	_visibleContextMenu = false;

  /** リサイズをアンドゥするためにremakeLineTable実行前に保持しておくアンドゥ情報 */
  private Map<String, Object> preResizeUndoData = null;
    private boolean inhibitAddSelfResizeUndo = false; // Prohibition flag for TextUnit resize undo input (drag)
	private boolean duringChangeFontSizeAttr = false;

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
        if ( newFontSize < MMJUN_TEXT_FONTPOINT_MIN ) { newFontSize = MMJUN_TEXT_FONTPOINT_MIN; }
        if ( newFontSize > MMJUN_TEXT_FONTPOINT_MAX) { newFontSize = MMJUN_TEXT_FONTPOINT_MAX; }
        
        return (float) newFontSize;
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

    // setGeometricProps処理中かどうか
    private boolean           duringSetGeometricProps = false;
	private boolean callCheckMinSizeAtSetGeometricProps = false;
	private Map<String, RectEx> _taggedParagraphDic;

//UnitController
	/**
	 * 初期化時サイズチェック
	 */
	@Override
	public void checkUnitMinSizeOnInit(SizeF unitMinSize) {
		SizeF vsize = new SizeF(getWidth(), getHeight());
		// Growth only ever happens here: each dimension becomes the larger of current and minimum,
		// and a unit already large enough in both is left untouched.
		if (vsize.height >= unitMinSize.height && vsize.width >= unitMinSize.width) {	//縦横とも満たしていれば何もしない
			return;
		}
		SizeF newSize = new SizeF(Math.max(vsize.width, unitMinSize.width), Math.max(vsize.height, unitMinSize.height));
		TextModel textModel = this.getTextModel();
		boolean vwriting = textModel.getVerticalWriting();
		double angle = this.getRotation();
		if (vwriting) { //縦書きの場合は右上の位置を保つ
			//現在の左上座標を得る
			PointF pt = new PointF(this.getX(), this.getY());
			//右上の位置のずれを得る
			PointF vptn1;
			PointF vptn2;
			if (0.0 == angle) {
				vptn1 = new PointF(pt.x+vsize.width, pt.y);
				vptn2 = new PointF(pt.x+newSize.width, pt.y);
			} else {
				double s = Math.cos(angle);
				double t = Math.sin(angle);
				// The top-right corner relative to the rotation centre is (w/2, -h/2); rotating it
				// by the unit angle and adding the centre gives its position on the page.
				PointF pt2 = new PointF(vsize.width/2.0f, -vsize.height/2.0f);	//回転中心からの右上点
				vptn1 = new PointF((float)(pt2.x*s - pt2.y*t), (float)(pt2.x*t + pt2.y*s));
				vptn1.x += pt.x + vsize.width/2.0f;
				vptn1.y += pt.y + vsize.height/2.0f;
				PointF pt3 = new PointF(newSize.width/2.0f, -newSize.height/2.0f);
				vptn2 = new PointF((float)(pt3.x*s - pt3.y*t), (float)(pt3.x*t + pt3.y*s));
				vptn2.x += pt.x + newSize.width/2.0f;
				vptn2.y += pt.y + newSize.height/2.0f;
			}
			// If the grown unit's top-right corner would land elsewhere, the origin is moved by
			// that difference so vertical text keeps its right edge anchored. Example: unrotated,
			// width 100 to 150 moves x left by 50.
			if (vptn2.x != vptn1.x || vptn2.y != vptn1.y) {	//ずれ分を補正
				textModel.setProperty("x", pt.x - (vptn2.x - vptn1.x));
				textModel.setProperty("y", pt.y - (vptn2.y - vptn1.y));
			}
		} else { //横書きの場合は回転していた場合に変化後の座標を取得し直す
			if (0.0 != angle) {
				double s = Math.cos(angle);
				double t = Math.sin(angle);
				// Rotation is about the unit's centre, so growing the unit shifts its top-left
				// corner on screen; this offsets x/y by half the rotated size change so the
				// visible top-left stays put. Example: angle 0 makes the correction collapse to
				// zero, which is why this branch is skipped then.
				double x = this.getX() + ((-this.getWidth()+newSize.width)*s + (this.getHeight()-newSize.height)*t
						+ this.getWidth()-newSize.width) / 2.0;
				double y = this.getY() + ((-this.getWidth()+newSize.width)*t + (-this.getHeight()+newSize.height)*s
						+ this.getHeight()-newSize.height) / 2.0;
				textModel.setProperty("x", x);
				textModel.setProperty("y", y);
			}
		}
		textModel.setProperty("width", newSize.width);
		textModel.setProperty("height", newSize.height);
		if (vwriting) { //縦書きなら
			// Vertical lines are laid out from the right edge, so the line table is shifted by the
			// width increase to keep existing lines at the same distance from that edge.
			textModel.getLineTable().translateX(newSize.width-vsize.width);
		}
		// Geometry is re-applied only after x, y, width and height are all set in the model, so
		// the sprite picks up the final values in one go.
		this.setSpriteGeometry(new GeometricProps());
		this.updateMaxMaxWidthHeight();
	}

	/**
	 * 枠類の変換
	 */
	@Override
	public UnitBorderStyle transcribeUnitBorderStyle(UnitBorderStyle style) {
		// A fresh value is taken from the int code so the _plusBonyari flag set below is applied
		// to the returned style.
		UnitBorderStyle retStyle = UnitBorderStyle.valueOf(style.getIntValue());

        if(retStyle == UnitBorderStyle.None) {
            if (NtDocument.EditMode.EDITMODE == editMode
                    && ControllerContext.MediaType.MEDIATYPE_NONE == mediaType
                    && NtDocument.ToolMode.PEN != toolMode
                    && !editing
                    && getDispTextUnitDropShadow()
                    && this.isOwnerAndEditability())
            {
                //表示（スケッチ編集の時のみ）
                NtPageController pageController = this.getPageController();
                if (pageController != null)
                {
                    if (layerController() == pageController.getCurrentLayer()) //表示するのはカレントなら
                    {
                        retStyle = UnitBorderStyle.StyleBonyari;
                    }
                }
            }
        }

        // The extra halo is recomputed on every call, so it clears as soon as another user stops
        // editing or the media type changes.
        if (_collaboOtherEditting && getDirectionManager() != null && ControllerContext.MediaType.MEDIATYPE_NONE == mediaType) {
            retStyle._plusBonyari = true;
        } else {
            retStyle._plusBonyari = false;
        }

		return retStyle;
	}

	/**
	 * このタイミングでテキスト段落のタグを記録する。
	 * またParagraphInfoFactoryのセットもここで行う。
	 */
	@Override
	public void remakeLineTableBefore() {
		// The factory is set before the line table is rebuilt so paragraphs created by the rebuild
		// are TaggedParagraphInfo, which the casts here and in remakeLineTableAfter rely on.
		ParagraphInfoFactory.setFactory(new TaggedParagraphInfoFactory(this));
		_taggedParagraphDic = null;
		//ParagraphTableがあれば、それに対して対象を得る
		ParagraphTable paragTable = getTextModel().getParagraphTable();
		if (paragTable != null) {
			//タグドパラグラフに対して保持する
			_taggedParagraphDic = new HashMap<String,RectEx>();
			int count = paragTable.count();
			for (int i = 0; i < count; i++) {
				TaggedParagraphInfo taggedParaf = (TaggedParagraphInfo)paragTable.paragraphInfoAt(i);
				String tagId = null;
				if (taggedParaf.getParagraphStyle() != null) {
					tagId = taggedParaf.getParagraphStyle().getTagId();
				}
				if (tagId != null) {//タグドパラグラフなら
					RectEx bounds = null;
					// A paragraph whose bounds cannot be read is recorded with an empty rectangle,
					// so after the rebuild it is reported as moved unless it also ends up empty.
					try {
						bounds = taggedParaf.getObjectBounds();
					} catch (Throwable e) {
						bounds = new RectEx();
					}
					if (_taggedParagraphDic != null) {
						_taggedParagraphDic.put(tagId, bounds);
					}
				}
			}
		}
	}

	/**
	 * 記録しておいたタグ付き段落と比べ、移動・消失したものを通知する。
	 */
	@Override
	public void remakeLineTableAfter() {
		// The paragraph table is rebuilt first so the comparison below uses bounds from the new
		// layout.
		this.getTextModel().makeParagraphTable(null);
		if (_taggedParagraphDic != null && _taggedParagraphDic.size() > 0) {
			List<TaggedParagraphInfo> movedParagArray = new ArrayList<TaggedParagraphInfo>();
			ParagraphTable paragTable = this.getTextModel().getParagraphTable();
			int count = paragTable.count();
			for (int i = 0; i < count; i++) {
				TaggedParagraphInfo taggedParaf = (TaggedParagraphInfo)paragTable.paragraphInfoAt(i);
				String tagId = null;
				if (taggedParaf.getParagraphStyle() != null) {
					tagId = taggedParaf.getParagraphStyle().getTagId();
				}
				// Each tag found again is removed from the map; whatever is left after the loop
				// had its tag disappear. A null tagId matches only if a null key was stored, which
				// remakeLineTableBefore never does.
				RectEx rect = _taggedParagraphDic.get(tagId);
				if (rect != null) {
					if (!rect.equals(taggedParaf.getObjectBounds())) {
						movedParagArray.add(taggedParaf);
					}
					_taggedParagraphDic.remove(tagId);
				}
			}
			if (movedParagArray.size() > 0) {
				// Geometry changes are announced right away, while content changes and removals
				// are deferred to the UI thread.
				this.notifyObjectsGeometricChanged(new ArrayList<CtTaggableObject>(movedParagArray));
				//その後、GUIスレッドで内容の変更を通知する
				CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						UnTextUnit.this.notifyObjectsContentChanged(new ArrayList<CtTaggableObject>(movedParagArray));
					}
				});
			}
			if (_taggedParagraphDic.size() > 0) {
				//消失しているということ。
				final List<TaggedParagraphInfo> removedParagArray = new ArrayList<TaggedParagraphInfo>(_taggedParagraphDic.size());
				for (String key : _taggedParagraphDic.keySet()) {
					removedParagArray.add(new TaggedParagraphInfo(this, key));
				}
				//GUIスレッドで削除を通知する
				CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						UnTextUnit.this.notifyObjectsRemoving(new ArrayList<CtTaggableObject>(removedParagArray));
					}
				});
			}
		}
		// Cleared so a later call without a matching remakeLineTableBefore does not compare
		// against stale bounds.
		_taggedParagraphDic = null;
	}

//CursorController


	/**
	 * Retrieves the text unit sprites local coordinates from a viewport's pixel coordinates.
	 * @param pt pixel coordinates
	 * @return text unit sprites local coordinates
	 */
	private PointF viewportToTextSprite(PointF pt) {
		// Viewport pixels are mapped to the stage, then to sprite space, then to this unit's local
		// space; textSpriteToViewport performs the reverse chain.
		PointF pt2 = this.getViewport().viewportToStage(pt);
		PointF pt3 = this.getStage().stageToSprite(pt2);
		return _sprite.globalToLocal(pt3);
	}

    /**
     * Retrieves the viewport's pixel coordinates from a text unit sprites local coordinates.
     * @param pt text unit sprites local coordinates
     * @return pixel coordinates
     */
    private PointF textSpriteToViewport(PointF pt) {
		PointF pt2 = _sprite.localToGlobal(pt);
		PointF pt3 = this.getStage().spriteToStage(pt2);
		return this.getViewport().stageToViewport(pt3);
	}

	@Override
	public PointF localToViewPoint(PointF point, View toView) {
		PointF pt0 = this.getBaseSprite().localToGlobal(point);
		PointF pt1 = getStage().spriteToStage(pt0);
		Viewport vport = this.getViewport();
		PointF pt2 = vport.stageToViewport(pt1);
		pt2 = CmUtils.transformPoint(pt2, vport, toView);
		return pt2;
	}

	/**
	 * ViewportListener
	 * ViewportからTextUnit座標系への変換式が変わったことを通知する。
	 * 内部的にCursorControllerの再描画に繋がる
	 */
	@Override
	public void updateCursorControlerPositions() {
		// Only visible controllers are repositioned, so hidden ones are not moved after a viewport
		// change.
		if (insPtCurCtrl.isShowing()) {
			insPtCurCtrl.updatePosition();
		}
		if (selModCurCtrl.isShowing()) {
			selModCurCtrl.updatePosition();
		}
	}

	@Override
	public void changedTextModelModified(boolean modifed) {
		// The flag is only ever raised here; a false argument leaves both the local and the shared
		// modified state unchanged.
		if (modifed) {
			_collaboModified = modifed;
			UnTextUnitStateManager.sharedInstance().setCollaboModifiedFlagOnIdle(modifed);
		}
	}

	public void hideControllers() {
		hideInsertionPointCursorController();
		hideSelectionModifierCursorController();
	}

	/**
	 * UIスレッド上で
	 */
	public void hideInsertionPointCursorController() {
		// The check runs on the caller's thread while hiding is posted to the UI thread, so the
		// controller may already be hidden when the task runs.
		if (insPtCurCtrl.isShowing()) {
			CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
				public void run() {
					insPtCurCtrl.hideImmediately();
				}
			});
		}
	}

	/**
	 * UIスレッド上で
	 */
	@Override
	public void hideSelectionModifierCursorController() {
		if (selModCurCtrl.isShowing()) {
			CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
				public void run() {
					selModCurCtrl.hideImmediately();
				}
			});
		}
	}

	/**
     * 変換中は一部のコマンドを禁止する。
     */
	@Override
	public boolean processInhibitCommand(NtCommand command)
	{
		if (command == NtCommand.CMD_UNDO || command == NtCommand.CMD_REDO ||
			 command == NtCommand.CMD_FONTSIZE_BIGGER || command == NtCommand.CMD_FONTSIZE_SMALLER ||
			 command == NtCommand.CMD_SEARCH_TEXT_PREV || command == NtCommand.CMD_SEARCH_TEXT_NEXT)
		{
			//変換中は禁止
			if (this.isInComposition()) {
				return false;
			}
		}
		return super.processInhibitCommand(command);
	}

	@Override
	public NtPenStyle penStyleFromSelection(Object selectInfo) {
		// selectInfo must be the PenStyleSet built for this unit's selection; any other type
		// throws ClassCastException.
		return ((PenStyleSet)selectInfo).penStyle;
	}
	//NtDocumentController
	@Override
	public void applyPenStyle(NtPenStyle penStyle, Object selectInfo) {
		PenStyleSet penStyleSet = (PenStyleSet)selectInfo;
		NtPenStyle penStyle0 = penStyleSet.penStyle;
		IStrokeStyle strokeStyle0 = penStyleSet.strokeStyle;
		IStrokeStyle effectiveStrokeStyle = null;
		EnumSet<Attributes.PropertyFlag> forAttrs = EnumSet.noneOf(Attributes.PropertyFlag.class);
		EnumSet<StrokeStyleOverwriteFlag> forStrokeStyle = EnumSet.noneOf(StrokeStyleOverwriteFlag.class);
		CalligraphyPaintType calliPaintType = CalligraphyPaintType.DEFAULT;	//変更はできない

		//変化分を得る
		StrokePenType penType0 = strokeStyle0.getPenType();		//現在ペンの種別
		StrokePenType penType = penType0;		//次のペン種別
		// Types other than these three keep the current pen type.
		if ("calligraphy".equals(penStyle.type)) {
			penType = StrokePenType.CALLIGRAPHY;
		}
		else if ("fountainpen".equals(penStyle.type)) {
			penType = StrokePenType.FOUNTAIN;
		}
		else if ("standard".equals(penStyle.type) || "markerpen".equals(penStyle.type)) {
			penType = StrokePenType.STANDARD;
		}
		// Pen type is compared by type string, so a null type never forces a pen type overwrite.
		if (penStyle.type != null && !penStyle.type.equals(penStyle0.type)) {
			forStrokeStyle.add(StrokeStyleOverwriteFlag.PEN_TYPE);
		}

		//線色＋アルファ
		int color0 = penStyle0.getLineColor();
		int color = color0;
		// RGB is only overwritten when the new style carries ink colours and its line colour
		// differs; alpha is then reset to full until lineAlpha says otherwise.
		if (penStyle.getInkColors() != null && color0 != penStyle.getLineColor()) {
			//RGBが違う
			forStrokeStyle.add(StrokeStyleOverwriteFlag.LINE_COLOR_RGB);
			color = ColorUtils.colorWithAlphaByFloat(penStyle.getLineColor(), 1.0f);	//とりあえず100%にする
		}
		// -1 means no alpha given. Example: lineAlpha 0.5 gives alpha (int)127.5 = 127.
		if (-1.0f != penStyle.lineAlpha) {
			//alphaが違う
			forStrokeStyle.add(StrokeStyleOverwriteFlag.LINE_COLOR_A);
			color = ColorUtils.colorWithAlpha(color, (int)(penStyle.lineAlpha*255.0f));	//指定のアルファを適用する
		}
		MutableStringAttributes attrs = null;
		if (forStrokeStyle.contains(StrokeStyleOverwriteFlag.LINE_COLOR_RGB)) {
			attrs = new MutableStringAttributes();
			// The text colour attribute always uses alpha 255, while the stroke colour may keep
			// the chosen alpha.
			attrs.setColor(new ColorComponent(ColorUtils.colorWithAlpha(color, 255)));
			forAttrs.add(Attributes.PropertyFlag.Color);		//色はTextModelの浮動属性としても更新する
		}

		//ink
		IStrokeInk ink = null;	//next ink
		if (penStyle.inkType != null) {
			if ("gradation".equals(penStyle.inkType)) {
				List<Integer> inkColors = penStyle.getInkColors();
				// Gradation and two-colour inks need at least two colours; with fewer, no ink is
				// set and INK is not flagged.
				if (inkColors.size() >= 2) {
					ink = StrokeInk.strokeInkGradation(inkColors.get(0), inkColors.get(1));
					if (strokeStyle0.getInk() == null || !strokeStyle0.getInk().equals(ink)) {
						forStrokeStyle.add(StrokeStyleOverwriteFlag.INK);
					}
					else {
						// An ink equal to the current one is dropped so INK is not flagged
						// needlessly.
						ink = null;
					}
				}
			}
			else if ("2colors".equals(penStyle.inkType)) {
				List<Integer> inkColors = penStyle.getInkColors();
				if (inkColors.size() >= 2) {
					ink = StrokeInk.strokeInkCubic2Surface(inkColors.get(0), inkColors.get(1));
					if (strokeStyle0.getInk() == null || !strokeStyle0.getInk().equals(ink)) {
						forStrokeStyle.add(StrokeStyleOverwriteFlag.INK);
					}
					else {
						ink = null;
					}
				}
			}
			else {
				//色が変わった場合はインクも上書き対象にする
				if (forStrokeStyle.contains(StrokeStyleOverwriteFlag.LINE_COLOR_RGB)
						|| forStrokeStyle.contains(StrokeStyleOverwriteFlag.LINE_COLOR_A)) {
					forStrokeStyle.add(StrokeStyleOverwriteFlag.INK);
				}
			}
		}

		//pen種類
		IStrokePenInfo pen = null;
		if (penStyle.inkId != null) {
			pen = StrokePenInfo.strokePenInfoFromPenStyle(penStyle);
		}

		//線太さ
		float width0 = penStyle0.lineWidth;	//現在の線太さ
		float width = width0;
		// -1 means unchanged, as with the angle and rate checks below.
		if (-1.0f != penStyle.lineWidth && width0 != penStyle.lineWidth) {
			//線太さが違う
			forStrokeStyle.add(StrokeStyleOverwriteFlag.LINE_WIDTH_RATIO);
			width = penStyle.lineWidth;
		}

		//penTypeごとの固有情報
		if (StrokePenType.CALLIGRAPHY == penType) {
			//calli angle
			float angle0 = penStyle0.penAngle;
			float angle = angle0;
			if (-1.0f != penStyle.penAngle && angle0 != penStyle.penAngle) {
				//calli angleが違う
				forStrokeStyle.add(StrokeStyleOverwriteFlag.CALLI_ANGLE);
				angle = penStyle.penAngle;
			}
			//calli rate
			float rate0 = strokeStyle0.getCalliRate();
			float rate = rate0;
			if (-1.0f != penStyle.penRate && rate0 != penStyle.penRate) {
				//calli rateが違う
				forStrokeStyle.add(StrokeStyleOverwriteFlag.CALLI_RATE);
				rate = penStyle.penRate;
			}
			// On a switch to calligraphy, all calligraphy fields are written, since the old style
			// had no valid values for them.
			if (forStrokeStyle.contains(StrokeStyleOverwriteFlag.PEN_TYPE)) {
				forStrokeStyle.add(StrokeStyleOverwriteFlag.CALLI_PAINT_TYPE);
				forStrokeStyle.add(StrokeStyleOverwriteFlag.CALLI_ANGLE);
				forStrokeStyle.add(StrokeStyleOverwriteFlag.CALLI_RATE);
			}
			effectiveStrokeStyle = StrokeStyle.calligraphyStyle(calliPaintType, angle, rate, color, width, ink);
		}
		else if (StrokePenType.FOUNTAIN == penType) {
			FountainProperties fprop0 = new FountainProperties(penStyle0);
			FountainProperties fprop = new FountainProperties(penStyle);
			if (forStrokeStyle.contains(StrokeStyleOverwriteFlag.PEN_TYPE) || !fprop0.equals(fprop)) {
				forStrokeStyle.add(StrokeStyleOverwriteFlag.FOUNTAIN_PROPS);
			}
			effectiveStrokeStyle = StrokeStyle.fountainStyle(color, width, ink, fprop);
		}
		else if (StrokePenType.STANDARD == penType) {
			effectiveStrokeStyle = StrokeStyle.standartStyle(color, width, ink);
		}

		// Text is only updated when something actually differs; an unrecognised pen type leaves
		// effectiveStrokeStyle null and skips the update.
		if (effectiveStrokeStyle != null && (!forAttrs.isEmpty() || !forStrokeStyle.isEmpty())) {
			TextModel text = this.getTextModel();
			text.putTextAttributes(attrs, forAttrs, effectiveStrokeStyle, pen, forStrokeStyle, null);
			setNeedsDisplay();
			this.notifySelectedRangeChanged();
		}

		// Edit data is sent and the context menu shown even when nothing changed.
		if (this.enableSendTextUnitEdittingData()) {
			this.sendTextUnitEdittingData();
		}

        this.appearContextMenu();
	}

	@Override
	public List<HotSpotLocation> getHotSpotLocations() {
		return hotSpotLocations;
	}

	@Override
	public void setHotSpotLocations(List<HotSpotLocation> hotSpotLocations) {
		this.hotSpotLocations = hotSpotLocations;
	}
    private List<HotSpotLocation> hotSpotLocations; // Holds the hot spot array

	//アンドゥデータ格納配列
	private List<Object> undoDatas = null;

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

	//アンドゥ実行時のモデル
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

  //////////////////////////////////////////////////////////////////////////////////////////
  // Comp.を無視して保存されたundoデータ保存用バッファ
  private List<Object>undoDatasForComposingText = new ArrayList<Object>();
	private List<IModel> temporaryStackedUndoDatas;
	private List<Object> undoDatasBindToDrawEditContext;

    @Override
    public void setGeometricProps(GeometricProps props, EditContext editContext, GeometricPropsOption option)
    {
        // Per-call state is reset first because an earlier call may have stopped partway through,
        // and its values must not carry over.
        preResizeUndoData = null;
        inhibitAddSelfResizeUndo = false;
        duringSetGeometricProps = true;
        callCheckMinSizeAtSetGeometricProps = false;

        // フォーカスがある場合は最後にrubberBandを更新する
        boolean bCtrlIMM = hasFocus();

        try {

            // The old geometry is read before core1 writes the new values to the model, so the
            // undo entry holds the pre-change state.
            GeometricProps oldValue   = getGeometricUndoOrRedo(props);

            boolean remakeLineTable       = false;
            boolean updateGeometricOfParagraph  = false;
            Mutable<Float> m_oldContentScale          = new Mutable<Float>();
            Mutable<Boolean> m_remakeLineTable        = new Mutable<Boolean>();
            Mutable<Boolean> m_updateGeometricOfParagraph   = new Mutable<Boolean>();

            // 現在のサイズと比較
            boolean isPropsSizeChanged = false;
            // Size is compared before core1 runs, because core1 updates the width and height that
            // this comparison reads.
            if (null != props.size) {
                if( getWidth() != props.size.width || getHeight() != props.size.height ) {
                    isPropsSizeChanged = true;
                }
            }

            // Model設定(core1)
            boolean isCore1Modify = setGeometricPropsCore1(props, false, m_oldContentScale, m_remakeLineTable, m_updateGeometricOfParagraph);
            // 各値取得
            remakeLineTable = m_remakeLineTable.getValue();
            updateGeometricOfParagraph = m_updateGeometricOfParagraph.getValue();

            if (isCore1Modify) {
                setGeometricPropsCore2(remakeLineTable, true, false, updateGeometricOfParagraph);

                List<Object>	undoDatas = null;

                // EditContextが与えられない場合はリサイズのundoを追加しない
                if (null != editContext) {
                    undoDatas		= new ArrayList<Object>();
                } else {
                    // With no EditContext the resize is not undoable, and this flag is set so
                    // follow-up resizes also add no undo entry.
                    inhibitAddSelfResizeUndo = true;
                }

                Map<String, Object> undoParam = null;
                if (null != undoDatas) {
                    undoParam = TextUndoDataCreator.createResizeUnitParams(oldValue, props, null);
                    undoDatas.add(undoParam);
                }

                // preResizeUndoData stays null when no undo is recorded. setGeometricPropsSelf
                // then falls back to its own undo handling.
                preResizeUndoData = undoParam;

                // contentScaleが変わった場合は文字サイズも変更する
                if (null != m_oldContentScale.getValue())
                {
                    float oldContentScale = m_oldContentScale.getValue();
                    // A stored scale of 0 counts as 1 so the division above cannot produce
                    // infinity or NaN.
                    if (0.0 == oldContentScale) {
                        oldContentScale = 1.0f;
                    }

                    float newvalue = props.contentScale;

                    // 文字サイズは整数に丸め込む
                    float roundFontSize = getTextModel().getDefaultStringAttributes().getFontSize();
                    // Example: font size 12, old scale 1.0, new scale 1.5 gives round(18) - 12 =
                    // 6. The difference is applied to every character, and the result is rounded
                    // so the default size stays an integer.
                    float round_diff = Math.round(roundFontSize * newvalue / oldContentScale) - roundFontSize;

                    List<Map<String,Object>> characterParcel = changeFontSizeOfWholeChar(round_diff);

                    if ((null != undoParam) && (null != characterParcel)) {
                        // The font-size changes are attached to the same resize undo entry, so one
                        // undo restores both the size and the font sizes.
                        Map<String, Object> param_ = (Map<String,Object>) undoParam.get("param") ;
                        if (null != param_) {
                            param_.put("fontSizeUndoModel", characterParcel);
                        }
                    }
                }

                if (null != undoDatas) {
                    createUndoModelAndAdd(editContext, undoDatas);

                    // リサイズのみundoDataを紐づけた後にresizeでundoが呼ばれた際に紐づけたundoを行う為に設定
                    if (isPropsSizeChanged) {
                        // These undo data are kept only for real size changes.
                        // setGeometricPropsSelf later appends related resize undo entries to this
                        // list instead of registering them separately.
                        undoDatasBindToDrawEditContext = undoDatas;
                    }
                }

                // サイズが変わった場合必ずlineTableを更新させる
                if (isPropsSizeChanged || callCheckMinSizeAtSetGeometricProps) {
                    // TextModelの文字列長調整
                    getTextModel().needsRemakeLineTable(null);
                }
            }
        } catch (Exception e) {
            // 例外は無視し、後処理はfinallyで行う
        } finally {
            callCheckMinSizeAtSetGeometricProps = false;
            duringSetGeometricProps = false;

            // The marker is read and deleted in finally so that it is consumed even when the body
            // throws, because the catch below swallows every exception.
            int locationCheckPaper = getModel().getPropertyAsInt("textmode.locationcheck.paper", -1);
            if(-1 != locationCheckPaper) {
                getModel().deleteProperty("textmode.locationcheck.paper");
            }

            // Only a unit that was pasted in edit mode, and only on a call without an EditContext,
            // gets its position corrected so it stays on the page. The paste marker has already
            // been removed from the model above, so the correction runs at most once per marker.
            if((TextUnitSizeCheckDoInitType.TextUnitSizeCheckDoInitType_PlainTextPaste.toIntValue() == locationCheckPaper) && (null == editContext)) {
                //--------- 座標補正 ------//
                // ノートページ外にテキストユニットがはみ出さないよう補正する
                double x = getModel().getPropertyAsDouble("x", 0);
                double y = getModel().getPropertyAsDouble("y", 0);
                double width = getModel().getPropertyAsDouble("width", 0);
                double height = getModel().getPropertyAsDouble("height", 0);
                NtPageController pc = getPageController();
                double myPaperWidth = pc.getPaperWidth();
                double myPaperHeight = pc.getPaperHeight();

                double margin = 10.0;

                if(0.0f != this.getNoteController().getZoom()) {
                    // Dividing by the zoom keeps the on-screen margin a constant 10 pixels. A zoom
                    // of 0 keeps the unscaled margin so the division cannot produce infinity.
                    margin  = margin / this.getNoteController().getZoom();    //margin削る(画面上でマージン量一定にする為)
                }

                // max_x is the usable width, not a right edge; the checks below compare x + width
                // with min_x + max_x. Example: viewport 800, paper 600, zoom 2 gives margin 5,
                // max_x 595, min_x 2.5, so the right limit is 597.5.
                double max_x = Math.min(pc.getViewportWidth(),myPaperWidth) - margin;         //viewport幅かpage幅の小さい方 - margin 注意!Note:横ピッタリに持っていくとrubberBandが見切れるので見切れない半分のmarginを足す
                double max_y = Math.min(pc.getViewportHeight(),myPaperHeight) - margin;       //viewport高さかpage高さの小さい方 - margin

                double min_x = Math.max(pc.getViewportOffsetX(),0.0) + margin / 2;
                double min_y = Math.max(pc.getViewportOffsetY(),0.0) + margin / 2;

                //x値チェック
                double moveX = (x + width) >= min_x + max_x ? min_x + max_x - width : x;
                moveX = moveX < min_x ? min_x : moveX;
                //y値チェック
                double moveY = (y + height) >= min_y + max_y ? min_y + max_y - height : y;
                moveY = moveY < min_y ? min_y : moveY;
                //--------- 座標補正 ------//

                if((x != moveX) || (y != moveY)) {
                    final float moveXF = (float)moveX;
                    final float moveYF = (float)moveY;

                    // The move is posted to the main looper rather than applied inside this call.
                    // The nested setGeometricPropsSelf is then not running while
                    // duringSetGeometricProps is still true.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //座標のみ変更
                            GeometricProps props     = new GeometricProps(new PointF(moveXF, moveYF), null, null, null);

                            // This call passes no undo manager and noRemakeLineTable true, so the
                            // correction only moves the unit and adds no undo entry.
                            setGeometricPropsSelf(props, null, false, true, false, null, false, null, false);
                            sendModifiedInfomation(true);

                            // 座標を動かした後に表示
                            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                public void run() {
                                    UnTextUnit.this.getBaseSprite().setVisible(true);
                                    UnTextUnit.this._rubberBand.setEnableVisible(true);
                                    UnTextUnit.this.setNeedsDisplay();
                                }
                            });
                            if (hasFocus()) {
                                _rubberBand.update();
                            }
                        }
                    });
                    // The posted runnable refreshes the rubber band after the move, so the refresh
                    // at the end of this method is skipped to avoid drawing it at the old
                    // position.
                    bCtrlIMM = false;
                } else {

                    // 座標を変更しない場合は何もせずに表示
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            UnTextUnit.this.getBaseSprite().setVisible(true);
                            UnTextUnit.this._rubberBand.setEnableVisible(true);
                            UnTextUnit.this.setNeedsDisplay();
                        }
                    });
                }
            }
        }
        // 座標補正を予約していない場合のみここでrubberBandを更新する
        if (bCtrlIMM) {
            _rubberBand.update();
        }
    }

    /**
     * @param props               処理結果のGeometricProperties
     * @param undoMgr             undo処理マネージャー
     * @param selfAdjustWidth     selfAdjustWidthまでも変更するか否か
     * @param noRemakeLineTable   trueなら再編成しない
     * @param byModelChanged      model変更による呼び出しか
     * @param handleDirection     direction処理内からの呼び出しの場合true(編集中のデータ送信を行わない)
     * @param inhibitAddSelfResizeUndo  trueの場合undoデータを作成しない
     */
    private boolean setGeometricPropsSelf(GeometricProps props, ITextUndoManager undoMgr, boolean selfAdjustWidth, boolean noRemakeLineTable, boolean byModelChanged, List<Object> undoDatasBindToDrawEditContext_, boolean handleDirection, Map<String,Object> preResizeUndoData_, boolean inhibitAddSelfResizeUndo_) {

        // Model設定(前準備)
        GeometricProps oldValue = getGeometricUndoOrRedo(props);
        Mutable<Float> oldContentScale	= new Mutable<Float>();
        Mutable<Boolean> remakeLineTable	= new Mutable<Boolean>();
        Mutable<Boolean> updateGeometricOfParagraph	= new Mutable<Boolean>();

        ///////////////////////////////////////
        //////////// サイズ変更処理 ////////////
        ///////////////////////////////////////
        // Model設定(core1)
        boolean setGeometricPropsCore1 = setGeometricPropsCore1(props, selfAdjustWidth, oldContentScale, remakeLineTable, updateGeometricOfParagraph);

        EditContext editContext = null;

        // undoMgrがあり、undo追加が抑止されていない場合だけEditContextを作成
        if ((undoMgr != null) && (!inhibitAddSelfResizeUndo_)) {
            editContext		= new EditContext();
        }

        ///////////////////////////////////////
        //////////// UIレイアウト設定 ////////////
        ///////////////////////////////////////
        // 親へgeometricProperties変更を通知
        boolean isLayout = notifyGeometricPropsChangedToParent(props, editContext);

        // Editing時モデル差分更新コラボ
        if (editing && !handleDirection) {
            _collaboModified = true;
            sendTextUnitData();
        }

        // 変更成功
        if (isLayout) {
            IModel	undoChildModel 	= null;
            if (null != editContext) {
                undoChildModel = editContext.detachUndo();
            }

            ///////////////////////////////////////
            //////////// core2処理 ////////////
            ///////////////////////////////////////
            // モデルに変更があった場合のみ処理する
            if (setGeometricPropsCore1) {
                setGeometricPropsCore2(remakeLineTable.getValue(), noRemakeLineTable, byModelChanged, updateGeometricOfParagraph.getValue());


                ///////////////////////////////////////
                //////////// Undo向け処理 ////////////
                ///////////////////////////////////////
                if (null != editContext) {

                    // create Undo Data
                    Map<String, Object> undoParam ;
                    undoParam = TextUndoDataCreator.createResizeUnitParams(oldValue, props, undoChildModel);

                    // When a resize undo entry is pending, this resize is nested under its
                    // "relatedResizeModel" list, so both are undone together instead of being
                    // added as a second entry.
                    if (null != preResizeUndoData_) {
                        Map<String,Object> _paramObject = (Map<String, Object>) preResizeUndoData_.get("param");
                        if (null != _paramObject) {
                            List<Map<String, Object>> relatedResizeUndoData = (List<Map<String, Object>>) _paramObject.get("relatedResizeModel");

                            // 関連リサイズundoデータのリストを取得(無ければ作成)
                            if (relatedResizeUndoData == null) {
                                relatedResizeUndoData = new ArrayList<Map<String,Object>>();
                                _paramObject.put("relatedResizeModel", relatedResizeUndoData);
                            }

                            //  リストにundoDataを格納
                            relatedResizeUndoData.add(undoParam);
                        }
                    } else {
                        // The else-if condition is always true when reached. The effect is that
                        // the entry goes to the bound list when one exists, and otherwise straight
                        // to the undo manager.
                        if (null == undoDatasBindToDrawEditContext_) {
                            // add Undo
                            undoMgr.addUndoData(undoParam);
                        } else if (null != undoDatasBindToDrawEditContext_) {
                            undoDatasBindToDrawEditContext_.add(undoParam);
                        }
                    }

                }

                _collaboModified = true;

                if (enableSendTextUnitEdittingData()) {

                    // lineTableの再構築が必要な場合は差分を送らない
                    if(!getTextModel().getLineTable().needsReconstruct) {

                        // Editing時モデル差分更新コラボ
                        sendTextUnitEdittingData();
                    }
                }
            }
        }

        return isLayout;
    }

    /**
     * All three outputs are reset first so that callers never see values from an earlier call. The
     * return value is true if any model property changed.
     */
    private boolean setGeometricPropsCore1(GeometricProps props, boolean selfAdjustWidth, Mutable<Float> oldContentScale, Mutable<Boolean> remakeLineTable, Mutable<Boolean> updateGeometricOfParagraph) {
        oldContentScale.setValue(null);
        remakeLineTable.setValue(false);
        updateGeometricOfParagraph.setValue(false);

        float oldX = (float) getModel().getPropertyAsDouble("x", 0.0);;
        float oldY = (float) getModel().getPropertyAsDouble("y", 0.0);;
        float oldWidth = (float) getModel().getPropertyAsDouble("width", 0.0);;
        float oldHeight = (float) getModel().getPropertyAsDouble("height", 0.0);;
        float oldOrientation = (float)getModel().getPropertyAsDouble("rotation", 0.0);

        boolean isUpdate = false;
        // モデルへの値設定

        // unitモデル動かした場合
        if (null != props.origin) {
            if (oldX != props.origin.x || oldY != props.origin.y)
            {
                getModel().setProperty("x", props.origin.x);
                getModel().setProperty("y", props.origin.y);
                updateGeometricOfParagraph.setValue(true);

                isUpdate = true;
            }
        }

        // unitモデルリサイズした場合
        if (null != props.size) {
            if ((oldWidth != props.size.width) || (oldHeight != props.size.height)) {
                getModel().setProperty("width",  props.size.width);
                getModel().setProperty("height", props.size.height);

                remakeLineTable.setValue(true);

                // 手動でリサイズされた場合は幅の自動調整を解除
                boolean verticalWriting = this.getTextModel().getVerticalWriting();
                if (verticalWriting == false) {
                    // unit横書きモード時width変更

                    // サイズが変わった場合
                    if ((Math.abs(oldWidth - props.size.width) >= 0.0005) &&
                            (false == selfAdjustWidth) &&
                            true == this.getTextModel().unitWidthSelfAdjustment)
                    {
                        this.getTextModel().unitWidthSelfAdjustment = false;
                    }

                    isUpdate = true;
                } else {
                    // unit縦書きモード時height変更

                    // サイズが変わった場合
                    if ((Math.abs(oldHeight - props.size.height) >= 0.0005) &&
                            (false == selfAdjustWidth) &&
                            true == this.getTextModel().unitWidthSelfAdjustment)
                    {
                        this.getTextModel().unitWidthSelfAdjustment = false;
                    }

                    isUpdate = true;
                }
            }
        }

        // unitモデルscale変更
        if (null != props.contentScale)
        {
            double oldValue =  getContentScale();

            // A content scale of 0 counts as 1, which matches the zero guard in setGeometricProps.
            if (0.0 == oldValue) {
                oldValue = 1.0;
            }

            double newValue = props.contentScale;

            if (oldValue != newValue) {
                oldContentScale.setValue((float) oldValue);
                setContentScale(newValue);

                isUpdate = true;
            }
        }

        // orientation(回転)の設定
        if (null != props.rotation && oldOrientation != props.rotation) {

            getModel().setProperty("rotation", props.rotation.floatValue());
            updateGeometricOfParagraph.setValue(true);
            isUpdate = true;
        }

        return isUpdate;
    }
    /////////////////////////////////////////////////////////////////////////
    /// Private

//変換中のテキスト範囲
 private TextRange  composingSpan;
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
	private List<Object> _undoDatasForReconvert = null;
	private IModel _undoModelForReconvert = null;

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
	private List<Object> undoDatasForChangeUnitSizeByRemakeLineTable = new ArrayList<Object>();
	private boolean _duringCancelReconvertTask = false;

	// ユニット結合アンドゥ／リドゥ
	public static void performPageTextUnitCombineUndoOrRedo(boolean isUndo, IModel editor) {

		// If the editor has no "m" model there is nothing to undo or redo, so the method returns
		// without calling the undo performer at all.
		IModel textUnit = editor.getPropertyAsModel("m");

		if(textUnit == null) {
			return;
		}

		boolean isDone = false;
		// The object listener is told about units and paragraphs before and after the model
		// change, so the current root controller must be looked up first; without it only the
		// plain undo/redo runs.
		NtUnitController rootController = NtEditorWindowController.getInstance().getMainSheet().getCurrentRootUnitController();

		if(rootController!= null) {

			CtObjectListener objectListener = rootController.getObjectListener();

			if(objectListener != null) {

				// Redo of a combine: each source unit in "f" is merged into the destination unit
				// "t".
				if( isUndo == false ){
					List<UnTextUnit> aUnTextUnits = new ArrayList<UnTextUnit>();
					List aTextModels = editor.getPropertyAsList("f");
					IModel textModelDestination = editor.getPropertyAsModel("t");
					UnTextUnit aUnDestination = null;

					// Elements that are not models, or whose controller is not a UnTextUnit, are
					// skipped, so the list may be shorter than "f".
					for ( Object anElement : aTextModels ) {
						DfController controller	= null;
						if(anElement instanceof IModel) {
							controller	= rootController.getControllerOf((IModel)anElement);
							if(controller instanceof UnTextUnit) {
								aUnTextUnits.add((UnTextUnit)controller);
							}
						}
					}

					List<CtTaggableObject> aListOfObjects_Original = new ArrayList<CtTaggableObject>();
					List<CtTaggableObject> aListOfObjects_Previous = new ArrayList<CtTaggableObject>();
					String subId;
					// Each source unit is handed to a placeholder object with a fresh "unit" sub
					// id, and each of its paragraphs to a mock with the same type and id parented
					// to that placeholder. This must happen before the model change, while the old
					// controllers and paragraphs still exist.
					for( UnTextUnit anUnit : aUnTextUnits ) {
						subId = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
						UnTaggableSaveObject anOldUnitObject = UnTaggableSaveObject.createObject( anUnit.getObjectType(), subId, null, null );
						aListOfObjects_Original.add(anOldUnitObject);
						objectListener.notifyObjectTransferred( anUnit, anOldUnitObject );
						
						List<CtTaggableObject> aParagraphs = new ArrayList<CtTaggableObject>();
						anUnit.collectAllParagraphInfos(aParagraphs,true);
						for(CtTaggableObject aParagraph : aParagraphs) {
							UnTaggableSaveObject aParagraphMockObject = UnTaggableSaveObject.createObject( aParagraph.getObjectType(), aParagraph.getObjectId(), anOldUnitObject, anOldUnitObject );
							aListOfObjects_Previous.add(aParagraphMockObject);
							objectListener.notifyObjectTransferred( aParagraph, aParagraphMockObject );
						}
					}
					// The model change runs only after every old object has been transferred to
					// its placeholder.
					textUnit.getModelManager().callUndoPerformer(textUnit, isUndo);

					List<CtTaggableObject> aCorrespondingDestinationParagraphArray = new ArrayList<CtTaggableObject>();
					DfController controller  = rootController.getControllerOf(textModelDestination);
					aUnDestination = null;
					if(controller instanceof UnTextUnit) {
						aUnDestination = (UnTextUnit)controller;
					}

					if( aUnDestination != null ) {
						aUnDestination.collectAllParagraphInfos(aCorrespondingDestinationParagraphArray,true);
						objectListener.notifyObjectUnificated( aListOfObjects_Original, aUnDestination );
						// Mocks are paired with destination paragraphs by position only. With 5
						// mocks and 4 destination paragraphs, the first 4 are transferred and the
						// fifth is reported as removed. Extra destination paragraphs get no
						// transfer.
						for(CtTaggableObject aMappingToDestination : aCorrespondingDestinationParagraphArray) {
							if( 0 < aListOfObjects_Previous.size() ) {
								objectListener.notifyObjectTransferred(aListOfObjects_Previous.get(0), aMappingToDestination );
								aListOfObjects_Previous.remove(0);
							}
							else {
								break;
							}
						}
						if( 0 < aListOfObjects_Previous.size() ) {
							objectListener.notifyObjectsRemoving(aListOfObjects_Previous);
						}
					}

					isDone = true;
				}
				else {
					// Undo of a combine reverses the redo. The destination unit "t" is split back
					// into the units in "f".
					List<CtTaggableObject> aPreviousParagraphArray = new ArrayList<CtTaggableObject>();
					IModel textModelDestination = editor.getPropertyAsModel("t");
					List<?> aTextModels = editor.getPropertyAsList("f");
					DfController controller = rootController.getControllerOf(textModelDestination);
					UnTextUnit aUnUnit = null;
					if(controller instanceof UnTextUnit) {
						aUnUnit = (UnTextUnit)controller;
					}

					if(aUnUnit != null) {
						// The destination's paragraphs and their mocks are collected before the
						// undo, while the combined unit still holds them.
						aUnUnit.collectAllParagraphInfos(aPreviousParagraphArray,true);

						String subId = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
						UnTaggableSaveObject aNewUnitObject = UnTaggableSaveObject.createObject( aUnUnit.getObjectType(), subId, null, null );
						List<CtTaggableObject> aParagraphMockArray = new ArrayList<CtTaggableObject>();
						for( CtTaggableObject anExistingParagraph : aPreviousParagraphArray ) {
							UnTaggableSaveObject aParagraphMockObject = UnTaggableSaveObject.createObject(anExistingParagraph.getObjectType(), anExistingParagraph.getObjectId(), aNewUnitObject, aNewUnitObject);
							aParagraphMockArray.add(aParagraphMockObject);
						}

						objectListener.notifyObjectTransferred( aUnUnit, aNewUnitObject );
						for( CtTaggableObject aMappingToNewUnit : aParagraphMockArray ) {
							if( 0 < aPreviousParagraphArray.size() ) {
								objectListener.notifyObjectTransferred( aPreviousParagraphArray.get(0), aMappingToNewUnit );
								aPreviousParagraphArray.remove(0);
							}
							else {
								break;
							}
						}
						if( 0 < aPreviousParagraphArray.size() ) {
							objectListener.notifyObjectsRemoving( aPreviousParagraphArray );
						}

						// The model change runs only after the combined unit and its paragraphs
						// have been moved onto the placeholders.
						textUnit.getModelManager().callUndoPerformer(textUnit, isUndo);

						List<CtTaggableObject> aParagraphArray = new ArrayList<CtTaggableObject>();
						List<UnTextUnit> aDestinations = new ArrayList<UnTextUnit>();
						for ( Object anElement : aTextModels ) {
							DfController controller2 = null;
							UnTextUnit unUnit = null;
							// This branch tests for TextModel, while the other branches accept any
							// IModel.
							if(anElement instanceof TextModel) {
								controller2 = rootController.getControllerOf( (TextModel)anElement );
								if(controller2 instanceof UnTextUnit) {
									unUnit = (UnTextUnit)controller2;
									aDestinations.add(unUnit);
									unUnit.collectAllParagraphInfos(aParagraphArray,true);
								}
							}
						}

						objectListener.notifyObjectDivided( aNewUnitObject, new ArrayList<CtTaggableObject>(aDestinations) );

						// The split units' paragraphs are gathered in "f" order, then paired with
						// the mocks by position. Mocks left over are reported as removed.
						for( CtTaggableObject aSourceParagraph : aParagraphArray ) {
							if( 0 < aParagraphMockArray.size() ) {
								objectListener.notifyObjectTransferred( aParagraphMockArray.get(0), aSourceParagraph );
								aParagraphMockArray.remove(0);
							}
							else {
								break;
							}
						}

						if( 0 < aParagraphMockArray.size() ) {
							objectListener.notifyObjectsRemoving( aParagraphMockArray );
						}

						isDone = true;
					}
				}
			}
		}


		// 通知できなかった場合はアンドゥ／リドゥのみ実行
		if( isDone == false ){
			textUnit.getModelManager().callUndoPerformer(textUnit, isUndo);
		}
	}

	// ユニット分割アンドゥ／リドゥ
	public static void performPageTextUnitSeparateUndoOrRedo( boolean isUndo, IModel editor ){
		IModel textUnit = editor.getPropertyAsModel("m");

		if(textUnit == null) {
			return;
		}

		boolean isDone = false;
		NtUnitController rootController = NtEditorWindowController.getInstance().getMainSheet().getCurrentRootUnitController();

		if(rootController!= null) {

			CtObjectListener objectListener = rootController.getObjectListener();

			if(objectListener != null) {

				// Undo of a split mirrors the combine redo. The units in "t" are merged back into
				// "f", and "i" is the split index, or -1 when absent.
				if( isUndo == true ){
					List<UnTextUnit> aUnTextUnits = new ArrayList<UnTextUnit>();
					List aTextModels = editor.getPropertyAsList("t");
					IModel textModelDestination = editor.getPropertyAsModel("f");
					int targetIndex = editor.getPropertyAsInt("i",-1);
					UnTextUnit aUnDestination = null;

					for ( Object anElement : aTextModels ) {
						DfController controller	= null;
						if(anElement instanceof IModel) {
							controller	= rootController.getControllerOf((IModel)anElement);
							if(controller instanceof UnTextUnit) {
								aUnTextUnits.add((UnTextUnit)controller);
							}
						}
					}

					List<CtTaggableObject> aListOfObjects_Original = new ArrayList<CtTaggableObject>();
					List<CtTaggableObject> aListOfObjects_Previous = new ArrayList<CtTaggableObject>();
					String subId;
					for( UnTextUnit anUnit : aUnTextUnits ) {
						subId = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
						UnTaggableSaveObject anOldUnitObject = UnTaggableSaveObject.createObject( anUnit.getObjectType(), subId, null, null );
						aListOfObjects_Original.add(anOldUnitObject);
						objectListener.notifyObjectTransferred( anUnit, anOldUnitObject );

						List<CtTaggableObject> aParagraphs = new ArrayList<CtTaggableObject>();
						anUnit.collectAllParagraphInfos(aParagraphs,true);
						for(CtTaggableObject aParagraph : aParagraphs) {
							UnTaggableSaveObject aParagraphMockObject = UnTaggableSaveObject.createObject( aParagraph.getObjectType(), aParagraph.getObjectId(), anOldUnitObject, anOldUnitObject );
							aListOfObjects_Previous.add(aParagraphMockObject);
							objectListener.notifyObjectTransferred( aParagraph, aParagraphMockObject );
						}
					}

					// The mock at index i+1 is dropped and reported removed, so the remaining
					// mocks line up by position with the merged unit's paragraphs. For i = 2, the
					// fourth mock is removed. An index past the end leaves the list as it is.
					if( -1 != targetIndex ) {
						int actualIndex = targetIndex + 1;
						if( actualIndex < aListOfObjects_Previous.size() ) {
							CtTaggableObject toDelete = aListOfObjects_Previous.get(actualIndex);
							aListOfObjects_Previous.remove(actualIndex);
							objectListener.notifyObjectRemoving( toDelete );
						}
					}

					textUnit.getModelManager().callUndoPerformer(textUnit, isUndo);


					List<CtTaggableObject> aCorrespondingDestinationParagraphArray = new ArrayList<CtTaggableObject>();
					DfController controller  = rootController.getControllerOf(textModelDestination);
					aUnDestination = null;
					if(controller instanceof UnTextUnit) {
						aUnDestination = (UnTextUnit)controller;
					}

					if( aUnDestination != null ) {
						aUnDestination.collectAllParagraphInfos(aCorrespondingDestinationParagraphArray,true);
						objectListener.notifyObjectUnificated( aListOfObjects_Original, aUnDestination );
						for(CtTaggableObject aMappingToDestination : aCorrespondingDestinationParagraphArray) {
							if( 0 < aListOfObjects_Previous.size() ) {
								objectListener.notifyObjectTransferred(aListOfObjects_Previous.get(0), aMappingToDestination );
								aListOfObjects_Previous.remove(0);
							}
							else {
								break;
							}
						}
						if( 0 < aListOfObjects_Previous.size() ) {
							objectListener.notifyObjectsRemoving(aListOfObjects_Previous);
						}
					}

					isDone = true;
				}
				else {
					List<CtTaggableObject> aPreviousParagraphArray = new ArrayList<CtTaggableObject>();
					IModel textModelDestination = editor.getPropertyAsModel("f");
					List<?> aTextModels = editor.getPropertyAsList("t");
					int targetIndex  = editor.getPropertyAsInt("i",-1);
					DfController controller = rootController.getControllerOf(textModelDestination);
					UnTextUnit aUnUnit = null;
					if(controller instanceof UnTextUnit) {
						aUnUnit = (UnTextUnit)controller;
					}

					if(aUnUnit != null) {
						aUnUnit.collectAllParagraphInfos(aPreviousParagraphArray,true);

						// 分割位置にダミーの要素を挿入する
						if( -1 != targetIndex ) {
							int actualIndex = targetIndex + 1;
							if( actualIndex <= aPreviousParagraphArray.size() ) {
								String subId  = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
								UnTaggableSaveObject phantomObject = UnTaggableSaveObject.createObject( CtObjectType.CT_OBJTYPE_ELEM, subId, null, null );
								aPreviousParagraphArray.add(actualIndex,phantomObject);
							}
						}

						String subId  = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
						UnTaggableSaveObject aNewUnitObject = UnTaggableSaveObject.createObject( aUnUnit.getObjectType(), subId, null, null );
						List<CtTaggableObject> aParagraphMockArray = new ArrayList<CtTaggableObject>();
						for( CtTaggableObject anExistingParagraph : aPreviousParagraphArray ) {
							UnTaggableSaveObject aParagraphMockObject = UnTaggableSaveObject.createObject(anExistingParagraph.getObjectType(), anExistingParagraph.getObjectId(), aNewUnitObject, aNewUnitObject);
							aParagraphMockArray.add(aParagraphMockObject);
						}

						// The unit and its paragraphs, now including the inserted element, are
						// transferred to the placeholders before the model is changed.
						objectListener.notifyObjectTransferred( aUnUnit, aNewUnitObject );
						for( CtTaggableObject aMappingToNewUnit : aParagraphMockArray ) {
							if( 0 < aPreviousParagraphArray.size() ) {
								objectListener.notifyObjectTransferred( aPreviousParagraphArray.get(0), aMappingToNewUnit );
								aPreviousParagraphArray.remove(0);
							}
							else {
								break;
							}
						}
						if( 0 < aPreviousParagraphArray.size() ) {
							objectListener.notifyObjectsRemoving( aPreviousParagraphArray );
						}

						textUnit.getModelManager().callUndoPerformer(textUnit, isUndo);

						List<CtTaggableObject> aParagraphArray = new ArrayList<CtTaggableObject>();
						List<UnTextUnit> aDestinations = new ArrayList<UnTextUnit>();
						for ( Object anElement : aTextModels ) {
							DfController controller2 = null;
							UnTextUnit unUnit = null;
							if(anElement instanceof IModel) {
								controller2 = rootController.getControllerOf( (IModel)anElement );
								if(controller2 instanceof UnTextUnit) {
									unUnit = (UnTextUnit)controller2;
									aDestinations.add(unUnit);
									unUnit.collectAllParagraphInfos(aParagraphArray,true);
								}
							}
						}

						objectListener.notifyObjectDivided( aNewUnitObject, new ArrayList<CtTaggableObject>(aDestinations) );
						for( CtTaggableObject aSourceParagraph : aParagraphArray ) {
							if( 0 < aParagraphMockArray.size() ) {
								objectListener.notifyObjectTransferred( aParagraphMockArray.get(0), aSourceParagraph );
								aParagraphMockArray.remove(0);
							}
							else {
								break;
							}
						}

						if( 0 < aParagraphMockArray.size() ) {
							objectListener.notifyObjectsRemoving( aParagraphMockArray );
						}

						isDone = true;
					}
				}
			}
		}
		// 通知できなかった場合はアンドゥ／リドゥのみ実行
		if( isDone == false ){
			textUnit.getModelManager().callUndoPerformer(textUnit, isUndo);
		}

	}

	/**
	 * Paragraphs are appended to aRetParagraphs; the list is never cleared. Passing true always
	 * rebuilds the line table first. Nothing is added when there is no paragraph table or the
	 * content is empty.
	 */
	public void collectAllParagraphInfos(List<CtTaggableObject> aRetParagraphs,boolean isUpdateQueue) {

		if(isUpdateQueue || getTextModel().getLineTable().needsReconstruct) {
			getTextModel().reconstructLineTable();
		}
		if(getTextModel().getParagraphTable() == null) {
			return;
		}
		if(getTextModel().isContentEmpty() == true) {
			return;
		}
		// The range is marked non-empty and select-all so every paragraph of the document is
		// returned, not just the current selection.
		TextRange aWholeRange = new TextRange(getTextModel().beginningOfDocument(),getTextModel().endOfDocument());
		aWholeRange.setEmpty(false);
		aWholeRange.setSelectedAll(true);
		aRetParagraphs.addAll(getTextModel().selectedParagraphInfos(aWholeRange));
	}

	public void commandInsertBulletedList() {

		// 記号リストダイアログボックス表示
		final SelectBulletedListChar dlg = new SelectBulletedListChar();
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle args, boolean clickButtonIsDone) {
				if (clickButtonIsDone) {
					MutableParagraphStyle mutStyle = new MutableParagraphStyle();
					mutStyle.setBulletedChar(dlg.getBulletedChar());
					// Only the list kind and bullet character are overwritten; other paragraph
					// attributes are kept.
					getTextModel().putParagraphStyle(mutStyle, EnumSet.of(ParagraphStyle.OverwriteFlag.ListKind, ParagraphStyle.OverwriteFlag.BulletedListChar), null);
				}		
			}
		});
		dlg.show(getEditorDelegate().getActivity().getSupportFragmentManager(), "SelectBulletedListChar");
	}

	public void commandInsertBulletedListNumbered() {

		// 番号リストダイアログボックス表示
		final SelectBulletedListNumberedKind dlg = new SelectBulletedListNumberedKind();
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle args, boolean clickButtonIsDone) {
				if (clickButtonIsDone) {
					MutableParagraphStyle mutStyle = new MutableParagraphStyle();
					mutStyle.setListKind(ParagraphStyle.ListKind.NumberedList);
					mutStyle.setNumberedListKind(dlg.getNumberedListKind());
					// Only the list kind and numeral kind are overwritten.
					getTextModel().putParagraphStyle(mutStyle, EnumSet.of(ParagraphStyle.OverwriteFlag.ListKind, ParagraphStyle.OverwriteFlag.NumeralListKind), null);
				}		
			}
		});
		dlg.show(getEditorDelegate().getActivity().getSupportFragmentManager(), "SelectBulletedListNumberedKind");
	}

	public void commandBulletedListLevelDemote() {
		getTextModel().demoteParagraphListLevel();
	}

	public void commandBulletedListLevelPromote() {
		getTextModel().promoteParagraphListLevel();
	}

	public void commandBulletedListRemove() {
		// A fresh default style written with the list kind and bullet flags resets those fields,
		// which removes the list formatting.
		MutableParagraphStyle mutStyle = new MutableParagraphStyle();
		getTextModel().putParagraphStyle(mutStyle, EnumSet.of(ParagraphStyle.OverwriteFlag.ListKind, ParagraphStyle.OverwriteFlag.BulletedListChar), null);
	}
    /**
     * This enum represents a paper edge.
     */
    private enum PaperEdge {
  /** 左端 */
    LEFT,
  /** 上端 */
    TOP,
  /** 右端 */
    RIGHT,
  /** 下端 */
    BOTTOM,
    NONE,
    }
    /**
     * calculate offset value for fix protrude from paper when changing vertical writing setting.
     * @return (x,y) offset to move the unit
     */
    PointF calcOffsetCorrectNotProtrudeFromPaperWhenChanginVerticalWritingSettings(boolean changeValueTo)
    {
        // get model info and editor info
        TextModel textModel = getTextModel();

        float  unitWidth = textModel.getUnitWidth();
        float  unitHeight = textModel.getUnitHeight();
        double radianRotation = getRotation();

        // check and save paper edge info
        PaperEdge paperEdgeA;
        PaperEdge paperEdgeB;
        paperEdgeA = paperEdgeB = PaperEdge.NONE;
        // Normalizes the rotation into (-PI, PI] with atan2 so that each of the four quadrant
        // branches below can be matched. For example, 3*PI/2 becomes -PI/2.
        radianRotation = Math.atan2(Math.sin(radianRotation), Math.cos(radianRotation));
        if (-Math.PI/2 <= radianRotation && radianRotation < 0) {
            // The test is on the unit's shape after the vertical writing change. When
            // changeValueTo is false, height and width swap roles, so the mirrored comparison
            // picks the pair of paper edges that the swapped rectangle can cross.
            if (!changeValueTo && unitHeight > unitWidth || changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.LEFT;
                paperEdgeB = PaperEdge.BOTTOM;
            } else if (changeValueTo && unitHeight > unitWidth || !changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.TOP;
                paperEdgeB = PaperEdge.RIGHT;
           }
        } else if (-Math.PI <= radianRotation && radianRotation < -Math.PI/2) {
            if (!changeValueTo && unitHeight > unitWidth || changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.BOTTOM;
                paperEdgeB = PaperEdge.RIGHT;
            } else if (changeValueTo && unitHeight > unitWidth || !changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.LEFT;
                paperEdgeB = PaperEdge.TOP;
            }
        } else if (Math.PI/2 <= radianRotation && radianRotation < Math.PI) {
            if (!changeValueTo && unitHeight > unitWidth || changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.RIGHT;
                paperEdgeB = PaperEdge.TOP;
            } else if (changeValueTo && unitHeight > unitWidth || !changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.BOTTOM;
                paperEdgeB = PaperEdge.LEFT;
           }
        } else if (0 <= radianRotation && radianRotation < Math.PI/2) {
            if (!changeValueTo && unitHeight > unitWidth || changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.TOP;
                paperEdgeB = PaperEdge.LEFT;
            } else if (changeValueTo && unitHeight > unitWidth || !changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.RIGHT;
                paperEdgeB = PaperEdge.BOTTOM;
            }
        }
        // Holds two candidate edges. If width equals height, or the rotation is exactly PI, both
        // stay NONE and the method returns a zero offset.
        PaperEdge[] paperEdge = { paperEdgeA, paperEdgeB };

        // get and save sprite rect point(coordinate:paper sprite)
        PointF[][] spriteRectPoint = (PointF[][])Array.newInstance(PointF.class, 2, 2);
        spriteRectPoint[0][0] = spriteToPaperSprite(new PointF( 0.0f  , 0.0f  ));
        spriteRectPoint[0][1] = spriteToPaperSprite(new PointF( unitWidth , 0.0f  ));
        spriteRectPoint[1][0] = spriteToPaperSprite(new PointF( 0.0f  , unitHeight ));
        spriteRectPoint[1][1] = spriteToPaperSprite(new PointF( unitWidth , unitHeight ));

        // get and save sprite rect point with width and height swapped(coordinate:paper sprite)
        PointF[][] rotateSpriteRectPoint = (PointF[][])Array.newInstance(PointF.class, 2, 2);
        rotateSpriteRectPoint[0][0] = spriteToPaperSprite(new PointF( 0.0f  , 0.0f  ));
        rotateSpriteRectPoint[0][1] = spriteToPaperSprite(new PointF( unitHeight, 0.0f  ));
        rotateSpriteRectPoint[1][0] = spriteToPaperSprite(new PointF( 0.0f  , unitWidth ));
        rotateSpriteRectPoint[1][1] = spriteToPaperSprite(new PointF( unitHeight, unitWidth ));
        // When leaving vertical writing, the swapped rectangle is shifted so its top-right corner
        // lands on the current top-right corner (unitWidth, 0). Without this shift, the corners
        // would be measured from a rectangle anchored at the origin.
        if (!changeValueTo) {
            PointF caretBasePointPapaerSprite = spriteToPaperSprite(new PointF(unitWidth, 0.0f));
            PointF distance = new PointF(caretBasePointPapaerSprite.x - rotateSpriteRectPoint[0][1].x, caretBasePointPapaerSprite.y - rotateSpriteRectPoint[0][1].y);
            for (int index1 = 0; index1 < 2; ++index1) {
                for (int index2 = 0; index2 < 2; ++index2) {
                    rotateSpriteRectPoint[index1][index2].x += distance.x;
                    rotateSpriteRectPoint[index1][index2].y += distance.y;
                }
            }
        }

        // create paper rect
        RectF paperRect = new RectF(0.0f, 0.0f, getPageController().getPaperWidth(), getPageController().getPaperHeight());
        // get and save point which is contact with paper edge
        PointF[] containPaperEdgePoint = { new PointF(), new PointF() };
        // The value is -1 when that side's outer corner is not beyond its paper edge. Otherwise it
        // is the index (0 or 1) of the corner that lies outside the paper.
        int[] pointSortNo = new int[2];
        for (int paperEdgeNo = 0; paperEdgeNo < 2; ++paperEdgeNo) {
            // initialize
            pointSortNo[paperEdgeNo] = -1;
            switch (paperEdge[paperEdgeNo]) {
            case LEFT: {
                containPaperEdgePoint[paperEdgeNo].x = 0.0f;
                // Intersects the line through the two corners of this side with x = 0. If the side
                // is vertical, the slope divides by zero, giving infinity or NaN. Infinite results
                // are filtered out below.
                containPaperEdgePoint[paperEdgeNo].y = (rotateSpriteRectPoint[paperEdgeNo][1].y - rotateSpriteRectPoint[paperEdgeNo][0].y) / (rotateSpriteRectPoint[paperEdgeNo][1].x - rotateSpriteRectPoint[paperEdgeNo][0].x) * (containPaperEdgePoint[paperEdgeNo].x - rotateSpriteRectPoint[paperEdgeNo][0].x) + rotateSpriteRectPoint[paperEdgeNo][0].y;
                // Selects the corner that lies further toward the left edge. Only that corner can
                // protrude past x = 0.
                int sortNo = rotateSpriteRectPoint[paperEdgeNo][0].x < rotateSpriteRectPoint[paperEdgeNo][1].x ? 0 : 1;
                if (rotateSpriteRectPoint[paperEdgeNo][sortNo].x < 0.0f) {
                    pointSortNo[paperEdgeNo] = sortNo;
                }
                break;
            }
            case TOP: {
                containPaperEdgePoint[paperEdgeNo].y = 0.0f;
                containPaperEdgePoint[paperEdgeNo].x = (rotateSpriteRectPoint[paperEdgeNo][1].x - rotateSpriteRectPoint[paperEdgeNo][0].x) / (rotateSpriteRectPoint[paperEdgeNo][1].y - rotateSpriteRectPoint[paperEdgeNo][0].y) * (containPaperEdgePoint[paperEdgeNo].y - rotateSpriteRectPoint[paperEdgeNo][0].y) + rotateSpriteRectPoint[paperEdgeNo][0].x;
                int sortNo = rotateSpriteRectPoint[paperEdgeNo][0].y < rotateSpriteRectPoint[paperEdgeNo][1].y ? 0 : 1;
                if (rotateSpriteRectPoint[paperEdgeNo][sortNo].y < 0.0f) {
                    pointSortNo[paperEdgeNo] = sortNo;
                }
                break;
            }
            case RIGHT: {
                containPaperEdgePoint[paperEdgeNo].x = getPageController().getPaperWidth();
                containPaperEdgePoint[paperEdgeNo].y = (rotateSpriteRectPoint[paperEdgeNo][1].y - rotateSpriteRectPoint[paperEdgeNo][0].y) / (rotateSpriteRectPoint[paperEdgeNo][1].x - rotateSpriteRectPoint[paperEdgeNo][0].x) * (containPaperEdgePoint[paperEdgeNo].x - rotateSpriteRectPoint[paperEdgeNo][0].x) + rotateSpriteRectPoint[paperEdgeNo][0].y;
                int sortNo = rotateSpriteRectPoint[paperEdgeNo][0].x > rotateSpriteRectPoint[paperEdgeNo][1].x ? 0 : 1;
                if (rotateSpriteRectPoint[paperEdgeNo][sortNo].x > getPageController().getPaperWidth()) {
                    pointSortNo[paperEdgeNo] = sortNo;
                }
                break;
            }
            case BOTTOM: {
                containPaperEdgePoint[paperEdgeNo].y = getPageController().getPaperHeight();
                containPaperEdgePoint[paperEdgeNo].x = (rotateSpriteRectPoint[paperEdgeNo][1].x - rotateSpriteRectPoint[paperEdgeNo][0].x) / (rotateSpriteRectPoint[paperEdgeNo][1].y - rotateSpriteRectPoint[paperEdgeNo][0].y) * (containPaperEdgePoint[paperEdgeNo].y - rotateSpriteRectPoint[paperEdgeNo][0].y) + rotateSpriteRectPoint[paperEdgeNo][0].x;
                int sortNo = rotateSpriteRectPoint[paperEdgeNo][0].y > rotateSpriteRectPoint[paperEdgeNo][1].y ? 0 : 1;
                if (rotateSpriteRectPoint[paperEdgeNo][sortNo].y > getPageController().getPaperHeight()) {
                    pointSortNo[paperEdgeNo] = sortNo;
                }
                break;
            }
            default:
                break;
            }
        }

        // calculate protrude distance
        double[] protrudeDistance = new double[2];
        for (int paperEdgeNo = 0; paperEdgeNo < 2; ++paperEdgeNo) {
            protrudeDistance[paperEdgeNo] = 0.0;
            if (pointSortNo[paperEdgeNo] >= 0 &&
                    !Float.isInfinite(containPaperEdgePoint[paperEdgeNo].x) && !Float.isInfinite(containPaperEdgePoint[paperEdgeNo].y) ) {
                protrudeDistance[paperEdgeNo] = Math.sqrt(Math.pow(rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]].x - containPaperEdgePoint[paperEdgeNo].x , 2.0)
                                                        + Math.pow(rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]].y - containPaperEdgePoint[paperEdgeNo].y, 2.0));
            }
        }

        // take the edge protruding most and calculate the offset back onto the paper
        PointF adjustPoint1 = new PointF(0.0f, 0.0f);
        PointF adjustPoint2 = new PointF(0.0f, 0.0f);
        for (int paperEdgeNo = 0; paperEdgeNo < 2; ++paperEdgeNo) {
            // Uses the side that protrudes more. On a nonzero tie, the first side wins and the
            // loop breaks. When both distances are 0, no side qualifies and the offset stays zero.
            if (protrudeDistance[paperEdgeNo] > protrudeDistance[(paperEdgeNo ^ 0x01)] || (protrudeDistance[paperEdgeNo] != 0.0 && protrudeDistance[paperEdgeNo] == protrudeDistance[(paperEdgeNo ^ 0x01)])) {
                float offsetX = containPaperEdgePoint[paperEdgeNo].x - rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]].x;
                float offsetY = containPaperEdgePoint[paperEdgeNo].y - rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]].y;
                // The other corner on the same side, meaning the one that should stay on the
                // paper.
                int pieceSortNo = (pointSortNo[paperEdgeNo] ^ 0x01);
                // do not move a corner that is on the paper off the paper
                if (!paperRect.contains(spriteRectPoint[paperEdgeNo][pieceSortNo].x, spriteRectPoint[paperEdgeNo][pieceSortNo].y)
                        || paperRect.contains(rotateSpriteRectPoint[paperEdgeNo][pieceSortNo].x + offsetX, rotateSpriteRectPoint[paperEdgeNo][pieceSortNo].y + offsetY)) {
                    // Both points are converted back into text sprite coordinates. They are then
                    // rotated by the unit's rotation so that their difference can be applied as an
                    // offset in the parent's axes.
                    containPaperEdgePoint[paperEdgeNo] = paperSpriteToTextSprite(containPaperEdgePoint[paperEdgeNo]);
                    adjustPoint1 = containPaperEdgePoint[paperEdgeNo];
                    rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]] = paperSpriteToTextSprite(rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]]);
                    adjustPoint2 = rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]];
                    if (radianRotation != 0) {
                        double cosRadianRotation = Math.cos(radianRotation);
                        double sinRadianRotation = Math.sin(radianRotation);
                        adjustPoint1 = new PointF((float)(adjustPoint1.x * cosRadianRotation - adjustPoint1.y * sinRadianRotation), (float)(adjustPoint1.x * sinRadianRotation + adjustPoint1.y * cosRadianRotation));
                        adjustPoint2 = new PointF((float)(adjustPoint2.x * cosRadianRotation - adjustPoint2.y * sinRadianRotation), (float)(adjustPoint2.x * sinRadianRotation + adjustPoint2.y * cosRadianRotation));
                    }
                }
                break;
            }
        }
        // Identical points give an explicit zero offset.
        if (adjustPoint1.x == adjustPoint2.x && adjustPoint1.y == adjustPoint2.y) {
            return new PointF(0.0f, 0.0f);
        }

        // The offset is the paper edge intersection minus the protruding corner. Adding it moves
        // that corner back onto the edge.
        return new PointF(adjustPoint1.x - adjustPoint2.x, adjustPoint1.y - adjustPoint2.y);
    }

    private void handleChangeTextStyleAttributes(UnitStyles unitStyles) {
        // initialize shared member
        preResizeUndoData = null;
        this.inhibitAddSelfResizeUndo = false;
        
        // start edit task
        startEditTextTask("textUnitStyle");

        // create changed/oldUnitStyles
        final UnitStyles changedUnitStyles = new UnitStyles();
        final UnitStyles oldUnitStyles = new UnitStyles();
        // The font is compared by rendered family name, not by the stored font name. The stored
        // name is what gets saved as the old value for undo.
        final FontInfo info = FontUtils.getRenderingFontInfo(getTextModel().getDefaultStringAttributes().getFontName());
        if (unitStyles.fontFamilyName != null) {
            if (!info.familyName.equals( unitStyles.fontFamilyName)) {
                changedUnitStyles.fontFamilyName = unitStyles.fontFamilyName;
                oldUnitStyles.fontFamilyName     = getTextModel().getDefaultStringAttributes().getFontName();
            }
        }
        if (unitStyles.fontSize != null) {
            if (getTextModel().getDefaultStringAttributes().getFontSize() != unitStyles.fontSize){
                changedUnitStyles.fontSize = unitStyles.fontSize;
                oldUnitStyles.fontSize = getTextModel().getDefaultStringAttributes().getFontSize();
            }
        }
        int dwUnitFontColorValue = getTextModel().getDefaultUnitFontColor().getUIColor();
        if (unitStyles.charColor != null) {
            if( dwUnitFontColorValue != unitStyles.charColor ){
                changedUnitStyles.charColor = unitStyles.charColor;
                oldUnitStyles.charColor = dwUnitFontColorValue;
            }
        }
        if (unitStyles.lineHeight != null) {
            // The model keeps line spacing as the value minus 1. For example, a style lineHeight
            // of 1.5 is compared against a stored spacing of 0.5, and the old value is stored back
            // as spacing + 1.
            if (getTextModel().getLineSpacing() != unitStyles.lineHeight - 1){
                changedUnitStyles.lineHeight = unitStyles.lineHeight;
                oldUnitStyles.lineHeight = getTextModel().getLineSpacing() + 1;
            }
        }
        if (unitStyles.ruledLineStyle != null) {
            if (getTextModel().getRuledLineStyle() != unitStyles.ruledLineStyle){
                changedUnitStyles.ruledLineStyle = unitStyles.ruledLineStyle;
                oldUnitStyles.ruledLineStyle = getTextModel().getRuledLineStyle();
            }
        }
        int dwUnitBackgroundColor = getTextModel().getUnitBackgroundColor().getUIColor();
        if (unitStyles.bgColor != null) {
            if( dwUnitBackgroundColor != unitStyles.bgColor ){
                changedUnitStyles.bgColor = unitStyles.bgColor;
                oldUnitStyles.bgColor = dwUnitBackgroundColor;
            }
        }
        if (unitStyles.unitBorderStyle != null) {
            if (getTextModel().getUnitBorderStyle() != unitStyles.unitBorderStyle){
                changedUnitStyles.unitBorderStyle = unitStyles.unitBorderStyle;
                oldUnitStyles.unitBorderStyle = getTextModel().getUnitBorderStyle();
            }
        }
        // Vertical writing changes are ignored unless the feature is enabled for this model.
        if (ModelInfo.isTextVerticalWritingEnabled){
            if (unitStyles.verticalWriting != null) {
                if (getTextModel().getVerticalWriting() != unitStyles.verticalWriting){
                    changedUnitStyles.verticalWriting = unitStyles.verticalWriting;
                    oldUnitStyles.verticalWriting = getTextModel().getVerticalWriting();
                }
            }
        }

        // create undo data
        {
            // Only the old values of the changed attributes go into undo data, so undo restores
            // just what this call changed. The same params are kept in preResizeUndoData so the
            // resize caused below can join this undo step.
            Map<String, Object> params =  TextUndoDataCreator.createUnitStyleParams(oldUnitStyles, changedUnitStyles.fontSize, true);
            addUndoData(params);
            preResizeUndoData = params;    // save undo data for selfResize
        }

        // change UnitStyle
        {
            MutableBoolean mbNeedsNotifyStyleChanged = new MutableBoolean(false);
            // mbNeedsNotifyStyleChanged is an out parameter that tells whether the line table must
            // be rebuilt.
            getTextModel().setUnitStyles( changedUnitStyles, true, false, mbNeedsNotifyStyleChanged );
            // Switching writing direction swaps the unit's width and height. The unit is then
            // moved so its rotated top-left corner stays where it was on screen.
            if (changedUnitStyles.verticalWriting != null) {
                float unitWidth = getTextModel().getUnitWidth();
                float unitHeight = getTextModel().getUnitHeight();
                // The new size has width and height swapped.
                SizeF unitSize = new SizeF(unitHeight, unitWidth);
                //set property
                GeometricProps param = new GeometricProps();
                param.size = unitSize;
                //fix position argument
                double radianRotation = getRotation();
                PointF oldPosition = new PointF(getX(), getY());
                PointF oldCornerPoint;
                PointF newCornerPoint;
                if (0.0 == radianRotation) {
                    oldCornerPoint = new PointF(oldPosition.x, oldPosition.y);
                    newCornerPoint = new PointF(oldPosition.x, oldPosition.y);
                } else {
                    // rotate the top-left corner around the unit center, before and after swapping width and height
                    float halfWidth = -unitWidth / 2.0f;
                    float halfHeight = -unitHeight / 2.0f;
                    PointF oldCorner = new PointF(halfWidth, halfHeight);
                    // The corner offset after the swap.
                    PointF newCorner = new PointF(halfHeight, halfWidth);
                    double cosRadianRotation = Math.cos(getRotation());
                    double sinRadianRotation = Math.sin(getRotation());
                    oldCornerPoint = new PointF((float)(oldCorner.x * cosRadianRotation - oldCorner.y * sinRadianRotation), (float)(oldCorner.x * sinRadianRotation + oldCorner.y * cosRadianRotation));
                    // Rotating around the center converts each corner back to parent coordinates.
                    // The old box has center position + (w/2, h/2), and the new box has center
                    // position + (h/2, w/2).
                    oldCornerPoint.x += oldPosition.x + unitWidth / 2.0f;
                    oldCornerPoint.y += oldPosition.y + unitHeight / 2.0f;
                    newCornerPoint = new PointF((float)(newCorner.x * cosRadianRotation - newCorner.y * sinRadianRotation), (float)(newCorner.x * sinRadianRotation + newCorner.y * cosRadianRotation));
                    newCornerPoint.x += oldPosition.x + unitHeight / 2.0f;
                    newCornerPoint.y += oldPosition.y + unitWidth / 2.0f;
                }
                PointF offsetToSetNewPos = new PointF(0.0f, 0.0f);
                if (newCornerPoint.x != oldCornerPoint.x || newCornerPoint.y != oldCornerPoint.y) {
                    // This is the shift that brings the new corner back onto the old one. For
                    // example, with zero rotation both corners equal the old position, so the
                    // shift is (0, 0).
                    offsetToSetNewPos = new PointF(-(newCornerPoint.x - oldCornerPoint.x), -(newCornerPoint.y - oldCornerPoint.y));
                }
                // set location only when the unit has to move
                if (offsetToSetNewPos.x != 0.0f || offsetToSetNewPos.y != 0.0f) {
                    // When origin is left unset, the position is not changed.
                    param.origin = new PointF(oldPosition.x + offsetToSetNewPos.x, oldPosition.y + offsetToSetNewPos.y);
                }

                setGeometricPropsSelf( param, this, true, true, true, null, false, preResizeUndoData, this.inhibitAddSelfResizeUndo );

                // A direction change always requires the line table to be rebuilt, even when
                // setUnitStyles did not request it.
                mbNeedsNotifyStyleChanged.setValue(true);
            }

            if (mbNeedsNotifyStyleChanged.getValue() == true) {
                // This must run after the resize so the lines are laid out for the new unit size.
                getTextModel().needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null);
            }
        }

        // end edit task
        endEditTextTask();
        
        // if keyboard is showing, then notify new text styles for toolbar
        if (hasFocus()) {
            INtEditor editorDelegate = NtEditorWindowController.getInstance().getEditorDelegate();
            if (editorDelegate.getTextUnitInputStyleBar() != null) {
                if (NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown(editorDelegate.getActivity())) {
                    editorDelegate.getTextUnitInputStyleBar().updateDefaultValue(changedUnitStyles);
                }
            }
        }
        
        // Send TextUnit Data
        if (editing == true) {
            if( enableSendTextUnitEdittingData() == true )
                sendTextUnitEdittingData();
        } else {
            sendTextUnitData();
        }
    }

	@Override
	public void changedUnitStyle(UnitStyles changedPartialUnitStyle) {
		if (ModelInfo.isTextVerticalWritingEnabled) {
			if (changedPartialUnitStyle.verticalWriting != null) {
			    // apply the new writing direction and refresh hover and cursor on the UI thread
			    this.textSprite.setVerticalWriting(changedPartialUnitStyle.verticalWriting);
	            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
	                    @Override
	                    public void run() {
	                            NtEditorWindowController.getInstance().hover_refresh();
	                            UnTextUnit.this.selModCurCtrl.verticalWritingChanged();
	                    }
	            });
	        }
		}		
	}

	@Override
	public void pageActivated(final DfPageController pageController) {
		super.pageActivated(pageController);
		
		// Registers with the state manager while the page is active. The matching removal happens
		// in pageDeactivating.
		UnTextUnitStateManager.sharedInstance().addTextUnitInPage(this, null);
	}

	@Override
	public void pageDeactivating(final DfPageController pageController) {
		super.pageDeactivating(pageController);

		UnTextUnitStateManager.sharedInstance().removeTextUnitInPage(this);

		// send the text when the page is deactivated while editing
		if( editing == true )
			sendTextUnitData();
	}

    /**
     * Callback called when viewport size is changed.
     * @param context
     */
    @Override
    public void onViewportSizeChanged( final CmContext context ) {
        // while editing without media in edit mode, keep the end of the selection visible.
        if (editing == true && ControllerContext.MediaType.MEDIATYPE_NONE == this.mediaType && NtDocument.EditMode.EDITMODE == this.editMode) {
            // Passing true also scrolls the whole unit into view before scrolling to the caret.
            setNeedsCheckCaretHideOrNot(getTextModel().getSelectedTextRange().getEnd(), true);
        }
    }

    /**
     * request to check necessary of display caret position and display it.
     * @param positionToView
     */
    @Override
    public void setNeedsCheckCaretHideOrNot(TextPosition positionToView) {
        setNeedsCheckCaretHideOrNot(positionToView, false);
    }
    private void setNeedsCheckCaretHideOrNot(final TextPosition positionToView, boolean isNeedFrameToView) {
        setNeedsCheckCaretHideOrNot(positionToView, isNeedFrameToView, false);
    }
    /**
     * If the line table needs rebuilding and isNeedNotEnqueueL is false, the check is deferred so
     * that caret rectangles are computed from the rebuilt layout. Otherwise it runs right away on
     * the current thread.
     */
    private void setNeedsCheckCaretHideOrNot(final TextPosition positionToView, final boolean isNeedFrameToView, boolean isNeedNotEnqueueL) {
        Runnable checkCaretHideOrNot = new Runnable() {
            @Override
            public void run() {
                // check alive
                if (UnTextUnit.this._alive == false) {
                    // When run deferred, the unit may no longer be alive, so the check is skipped.
                    return;
                }
                // check and frame to view
                if (isNeedFrameToView == true) {
                    if (UnTextUnit.this.caretNotHide() == false) {
                        RectF rect = new RectF(0.0f, 0.0f, _sprite.getWidth(), _sprite.getHeight());
                        if (UnTextUnit.this.inVisibleViewRect(rect) == false) {
                            UnTextUnit.this.scrollRectToVisible(rect, false);
                        }
                    }
                }
                // check and scroll to new position
                if (UnTextUnit.this.caretNotHide() == false) {
                    // Scrolls to positionToView, which may differ from the selection ends that
                    // caretNotHide checked.
                    RectF rectWholeView = getTextModel().caretRectInWholeViewForPosition(positionToView);
                    UnTextUnit.this.scrollRectToVisible( rectWholeView, false );
                }
            }
        };
        // Decide taskmanager for calling.
        if (getTextModel().getLineTable().needsReconstruct == true && isNeedNotEnqueueL == false) {
            CmTaskManager cmTaskManager = CmTaskManager.getInstance();
            if (cmTaskManager.isBackgroundThread()) {
                // this method is invoked in a background thread.
                cmTaskManager.requestRunOnBackground(checkCaretHideOrNot);
            } else {
                // this method is invoked in main thread, post to run later.
                this.handler.post(checkCaretHideOrNot);
            }
            return;
        }
        checkCaretHideOrNot.run();
    }

    /**
     * Checks whether the caret (or both ends of the selection) is inside the visible view rect. <br>
     * The text model is locked while checking.<br>
     */
    private boolean caretNotHide() {
        // Returns true only if the caret, or both selection ends, lie inside the visible view
        // rect.
        boolean result = true;

        // Suppress rendering (QUEUE drawings).
        getStage().setQueueing(true);

        // Lock.
        getTextModel().getModelManager().lock();
        try {
            TextRange selectedTextRange = getTextModel().getSelectedTextRange();
            if (selectedTextRange.isEmpty()) {
                // check
                RectF rect = getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getEnd());
                if (!inVisibleViewRect(rect)) {
                    result = false;
                }
            } else {
                RectF rect1 = getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getStart());
                RectF rect2 = getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getEnd());
                if (!(inVisibleViewRect(rect1) && inVisibleViewRect(rect2))) {
                    result = false;
                }
            }
        }
        // Unlock concurrent modification.
        finally {
            getTextModel().getModelManager().unlock();
            // Resume rendering.
            getStage().setQueueing(false);
        }
        return result;
    }

    /**
     * get whether select area of charactes of string which I have include check point.<br>
     * @param point : check point.
     * @return true : select area of charactes of string has check point.
     */
    public boolean inSelectedTextRect(PointF point) {
        TextRange selection = getSelectedTextRange();

        if (selection == null || selection.isEmpty())
            return false;

        TextPosition selectionStart = selection.getStart();
        TextPosition selectionEnd   = selection.getEnd();
        // compareTo is checked against exactly 1, so start and end are swapped only when that
        // value is returned.
        if (selectionStart.compareTo(selectionEnd) == 1)
        {
            // Need swap
            TextPosition	tmpPos;
            tmpPos 			= selectionStart;
            selectionStart	= selectionEnd;
            selectionEnd	= tmpPos;
        }

        // -- Check selection area

        LineTable		lineTable		= getTextModel().getLineTable();
        int             startLineIndex	= lineTable.getLineIndex(selectionStart);
        int             endLineIndex	= lineTable.getLineIndex(selectionEnd);
        RectF			startRect		= getTextModel().caretRectInWholeViewForPosition(selectionStart);
        RectF			endRect			= getTextModel().caretRectInWholeViewForPosition(selectionEnd);
        LineInfo startLineInfo = lineTable.getLineInfoAtIndex(startLineIndex);
        // For a single-line selection the end line is the same object, which saves a second
        // lookup.
        LineInfo		endLineInfo		= startLineInfo;

        if (startLineIndex != endLineIndex)
            endLineInfo = lineTable.getLineInfoAtIndex(endLineIndex);

        RectF			r1;
        // Only the vertical extent of the line is taken from the union. The caret rectangle is
        // stretched to the full line height while its horizontal position is kept.
        r1 = RectUtils.union(startRect, new RectF(startLineInfo.origin.x,
                                                  startLineInfo.origin.y,
                                                  startLineInfo.origin.x +  startLineInfo.size.width,
                                                  startLineInfo.origin.y + startLineInfo.size.height));
        startRect.top	 = r1.top;
        startRect.bottom = r1.bottom;

        r1 = RectUtils.union(endRect, new RectF(endLineInfo.origin.x,
                                                endLineInfo.origin.y,
                                                endLineInfo.origin.x + endLineInfo.size.width,
                                                endLineInfo.origin.y + endLineInfo.size.height));
        endRect.top	   = r1.top;
        endRect.bottom = r1.bottom;

        // * * *
        // (A). self equal line.
        // * * *
        if (startLineIndex == endLineIndex)
        {
            RectF r = RectUtils.union(startRect, endRect);

            if (r.contains(point.x, point.y))
                return true;

            return false;
        }
        
        // * * *
        // (B). self different line.
        // * * *
        if (startLineIndex != endLineIndex)
        {
            // This is the same line info as endLineInfo, fetched again.
            LineInfo endLineInfo1		= lineTable.getLineInfoAtIndex(endLineIndex);

            // lines between the start line and the end line
            if (startLineInfo.origin.y + startLineInfo.size.height <= point.y &&
                point.y < endLineInfo1.origin.y &&
                0.0f <= point.x && point.x < getWidth())
                return true;

            // * * *
            // Extend the start line rectangle to the right edge of the unit.
            // * * *
            if (startRect.right < getWidth())
                startRect.right = getWidth();

            if (startRect.contains(point.x, point.y))
                return true;

            // * * *
            // Extend the end line rectangle to the left edge of the unit.
            // * * *
            endRect.left = Math.min(endRect.left, 0);

            if (endRect.contains(point.x, point.y))
                return true;
        }

        return false;
    }
	private float maxMaxWidthHeight;
	private MazecAction mazecAction = null;
	private boolean isStrokeReditMode = false;

	@Override
	public MazecAction getMazecAction() {

		// This is created lazily and stays null until _viewForSI is set.
		if(mazecAction == null) {
			if(_viewForSI != null) {
				mazecAction = new MazecAction(_viewForSI);
			}
		}

		return mazecAction;
	}

	private boolean isSupportReedit() {
		return _isSupportReedit;
	}

	@Override	
	public void setSupportReedit(boolean isSupport) {
		_isSupportReedit = isSupport;
	}

	@Override
	public void scrollStart() {
		hideControllers();
	}

	private void scrollEnd() {
		if (!getSelectedTextRange().isEmpty() && !isInComposition()) {
			selModCurCtrl.show();
		}
		notifyImeCaretPos();
	}

	@Override
	public void scrollEnd(boolean decelerating) {
		// While deceleration or rebound is still running, restoring controllers waits for
		// scrollInertiaEnd or zoomReboundEnd.
		if (!decelerating) {
			scrollEnd();
		}
	}

	@Override
	public void scrollInertiaEnd(boolean complete) {
		scrollEnd();
	}

	@Override
	public void zoomStart() {
		hideControllers();
	}

	private void zoomEnd() {
		if (!getSelectedTextRange().isEmpty() && !isInComposition()) {
			selModCurCtrl.show();
		}
		notifyImeCaretPos();
	}

	@Override
	public void zoomEnd(boolean rebounding) {
		if (!rebounding) {
			zoomEnd();
		}
	}

	@Override
	public void zoomReboundEnd(boolean complete) {
		zoomEnd();
	}

	@Override
	public void scrollChanged() {
		notifyImeCaretPos();
	}

	@Override
	public void zoomChanged() {
		notifyImeCaretPos();
	}

	/**
	* for UiDialog.OnGlobalShowDismissListener
	*/
	@Override
	public void onGlobalDialogShow() {
		NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);

		INtEditor editor = getEditorDelegate();
		if (null != editor && editor.isSoftInputVisible()) {
			_viewForSI.clearFocus();
		}

		leaveStrokeReeditMode();
	}

	@Override
	public String extractText() {
		// Builds an explicit whole-document range to format. If formatting returns null, the
		// model's plain text is used instead.
		TextRange tr = new TextRange();
		tr.setEmpty(false);
		tr.setStart(getTextModel().beginningOfDocument());
		tr.setEnd(getTextModel().endOfDocument());
		tr.setSelectedAll(true);

		CharSequence chars = getTextModel().formatSubstring(tr, false);
		if (null != chars) {
			String str = chars.toString();
			if (null != str) {
				return str;
			}
		}
		return getTextModel().getText().toString();
	}

	@Override
	protected Sprite createBaseSprite() {
		textSprite = new TextSprite();
		return textSprite;
	}

  /** アンドゥ・リドゥ後に共有送信を遅延する場合true */
  private boolean _delayShareSendAfterUndoOrRedo = false;
	private boolean _monitorCaretPos = false;
	private Object _updateInputStyleBarLock = new Object();

	/**
	 * Passing null clears the search highlight. Either way the whole unit is redrawn.
	 */
	public void setSearchResultTextRange(final TextRange foundTextRange) {
		if(foundTextRange == null) {
			getTextModel().setSearchResults(null);
		} else {
			List<TextRange> trs = new ArrayList<TextRange>();
			trs.add(foundTextRange);
			getTextModel().setSearchResults(trs);
		}
		setNeedsDisplayFrom(null);
	}

	/**
	 * Returns the last search result. It returns null when there are no results or the list is
	 * empty.
	 */
	public TextRange lastSearchResultTextRange() {
		if(getTextModel().getSearchResults() == null) {
			return null;
		} else {
			int c = getTextModel().getSearchResults().size();
			if(c <= 0) {
				return null;
			} else {
				return getTextModel().getSearchResults().get(c-1);
			}
		}
	}

	/**
	 * True only if the whole mapped rect lies inside the viewport, whose origin is at 0,0. A rect
	 * that only partly overlaps counts as not visible.
	 */
	private boolean inVisibleViewRect(RectF rect) {
		Viewport vp = getViewport();
		RectF vrect = new RectF(0, 0, vp.getWidth(), vp.getHeight());
		return vrect.contains(spriteToViewPort(rect));
	}

	/**
	 * All four corners are mapped because the transform may rotate or skew. The result is their
	 * axis-aligned bounding box. For corners mapped to x = 5, 20, 0, 15 the box spans left 0 to
	 * right 20.
	 */
	private RectF spriteToViewPort(RectF rect) {
		PointF pt1 = textSpriteToViewport(new PointF(rect.left, rect.top));
		PointF pt2 = textSpriteToViewport(new PointF(rect.right, rect.top));
		PointF pt3 = textSpriteToViewport(new PointF(rect.left, rect.bottom));
		PointF pt4 = textSpriteToViewport(new PointF(rect.right, rect.bottom));

		RectF r = new RectF();
		r.left = Math.min(Math.min(Math.min(pt1.x, pt2.x), pt3.x), pt4.x);
		r.top = Math.min(Math.min(Math.min(pt1.y, pt2.y), pt3.y), pt4.y);
		r.right = Math.max(Math.max(Math.max(pt1.x, pt2.x), pt3.x), pt4.x);
		r.bottom = Math.max(Math.max(Math.max(pt1.y, pt2.y), pt3.y), pt4.y);

		return r;
	}

	private PointF spriteToPaperSprite(PointF ppt) {
		return getPageController().getPaperSprite().globalToLocal(_sprite.localToGlobal(ppt));
	}

	/**
	 * This is the same bounding-box mapping, into paper sprite coordinates through global space.
	 */
	private RectF spriteToPaperSprite(RectF rect) {
		PointF pt1 = spriteToPaperSprite(new PointF(rect.left, rect.top));
		PointF pt2 = spriteToPaperSprite(new PointF(rect.right, rect.top));
		PointF pt3 = spriteToPaperSprite(new PointF(rect.left, rect.bottom));
		PointF pt4 = spriteToPaperSprite(new PointF(rect.right, rect.bottom));

		RectF r = new RectF();
		r.left = Math.min(Math.min(Math.min(pt1.x, pt2.x), pt3.x), pt4.x);
		r.top = Math.min(Math.min(Math.min(pt1.y, pt2.y), pt3.y), pt4.y);
		r.right = Math.max(Math.max(Math.max(pt1.x, pt2.x), pt3.x), pt4.x);
		r.bottom = Math.max(Math.max(Math.max(pt1.y, pt2.y), pt3.y), pt4.y);

		return r;
	}

	private PointF paperSpriteToTextSprite(PointF ppt) {
		return _sprite.globalToLocal(getPageController().getPaperSprite().localToGlobal(ppt));
	}

	/**
	 * The page scrolls in paper sprite coordinates, so the rect is converted before the call.
	 */
	private void scrollRectToVisible(RectF rect, boolean isAnimation) {
		RectF r = spriteToPaperSprite(rect);
		getPageController().scrollRectToVisible(r, isAnimation);
	}

	/**
	 * The buffer is created only when absent, so turning it on again keeps anything already
	 * buffered.
	 */
	private void undoSelfBufferOn() {
		if(temporaryStackedUndoDatas == null) {
			temporaryStackedUndoDatas = new ArrayList<IModel>();
		}
	}

	private void undoSelfBufferOff() {
		temporaryStackedUndoDatas = null;
	}

	/**
	 * The buffer must be on here, otherwise temporaryStackedUndoDatas is null.
	 */
	private void addUndoDataToSelfBuffer(IModel undoData) {
		temporaryStackedUndoDatas.add(undoData);
	}

	private void cleanupUndoDataSelfBuffer() {
		temporaryStackedUndoDatas.clear();
	}

	private boolean existUndoDataInSelfBuffer() {
		return temporaryStackedUndoDatas != null && temporaryStackedUndoDatas.size() > 0;
	}

	/**
	 * Merges every buffered undo model into one model of type "textUnitUndo", version 2. Undo data
	 * lists are concatenated in buffer order. The "before" selection comes from the first model
	 * that has one, and the "after" selection from the last one. The task name is the first
	 * non-null one. Both buffers end up empty, so a second call returns null until more data
	 * arrives.
	 */
	private IModel joinUndoModels() {
		List<Object> undoDatas = new ArrayList<Object>();
		Map undoSelectedTextRangeBefore = null;
		Map undoSelectedTextRangeAfter = null;
		String taskName = null;

		if(temporaryStackedUndoDatas != null) {
			for(IModel undoModel : temporaryStackedUndoDatas) {
				undoDatas.addAll(undoModel.getPropertyAsList("undoDatas"));
				if(undoSelectedTextRangeBefore == null) {
					Map storedBefore = undoModel.getPropertyAsDictionary("undoSelectedTextRangeBefore");
					if(storedBefore != null) undoSelectedTextRangeBefore = storedBefore;
				}
				Map storedAfter = undoModel.getPropertyAsDictionary("undoSelectedTextRangeAfter");
				if(storedAfter != null) undoSelectedTextRangeAfter = storedAfter;

				if(taskName == null) {
					String storedTaskName = undoModel.getPropertyAsString("taskName");
					if(storedTaskName != null) {
						taskName = storedTaskName;
					}
				}
			}
			temporaryStackedUndoDatas.clear();
		}

		// Undo data from resizing the unit after a line table rebuild goes last, so it joins the
		// same undo step as the text edits that caused it.
		undoDatas.addAll(undoDatasForChangeUnitSizeByRemakeLineTable);
		undoDatasForChangeUnitSizeByRemakeLineTable.clear();

		IModel editUndoModel = null;

		// With nothing collected, no model is built and null is returned. Callers must check for
		// null.
		if(undoDatas.size() > 0) {
			// The type and version written here must match what
			// UndoPerformer.checkUndoModelVersion accepts, or the step is rejected on undo.
			editUndoModel = UndoPerformer.makeNewUndoModelForController(this, "textUnitUndo", 2);
			editUndoModel.setProperty("undoDatas", undoDatas);
			editUndoModel.setProperty("undoSelectedTextRangeBefore", undoSelectedTextRangeBefore);
			editUndoModel.setProperty("undoSelectedTextRangeAfter", undoSelectedTextRangeAfter);
			editUndoModel.setProperty("taskName", taskName);
		}

		return editUndoModel;
	}

	private void addUndoDataInSelfBufferToAppUndo() {
		IModel undoModel = joinUndoModels();
		if(undoModel != null) {
			EditContext ec = beginEdit(null);
			ec.addUndo(undoModel, true);
			endEdit(ec);
		}
	}

	@Override
	public void didEndMakingLineTable() {
		// While IME composition is in progress the buffered edits are held back, so one
		// composition becomes a single undo step once it is committed.
		if(!isInComposition()) {
			addUndoDataInSelfBufferToAppUndo();
		}
		if(enableSendTextUnitEdittingData()) {
			sendTextUnitEdittingData();
		}
	}

	@Override
	public void willUndoOrRedo(boolean isUndo) {
		// Edits that are still buffered have not yet reached the app undo stack. Applying them
		// here first keeps them from being lost or reordered by the undo or redo that follows.
		if(existUndoDataInSelfBuffer()) {
			// apply the still-buffered edits as one undo step before the app undo/redo runs
			IModel undoModel = joinUndoModels();
			performTextEditUndoOrRedo(true, undoModel);
			cleanupUndoDataSelfBuffer();
		}
	}

	@Override
	public void didUndoOrRedo(boolean isUndo) {
		// The share send is posted to run asynchronously on the UI thread, after the undo or redo
		// has finished.
		if(_delayShareSendAfterUndoOrRedo) {
			_delayShareSendAfterUndoOrRedo = false;
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					shareSendTextUnitData();
				}
			});
		}
	}

	@Override
	public boolean isVisibleHotSpots() {
		// Hotspots are visible while the unit has focus, or in view mode with media type
		// MEDIATYPE_NONE.
		return (hasFocus() || ((NtDocument.EditMode.VIEWMODE) == editMode && (ControllerContext.MediaType.MEDIATYPE_NONE) == mediaType));
	}

	private String hotspotURLStringFromPoint(PointF p) {
		if(hotSpotLocations == null || hotSpotLocations.size() <= 0) {
			return null;
		}

		String hitURLString = null;
		for(HotSpotLocation hotSpotLocation : hotSpotLocations) {
			if(hotSpotLocation.rectsContainsPoint(p)) {
				String str = getTextModel().getStringWsArrayObject().substringWithRange(HotSpotUtil.rangeForSubString(hotSpotLocation.range), false).toString();
				if(-1 == str.indexOf(":")) {
					hitURLString = String.format("mailto:%s", str);
				} else {
					hitURLString = str;
				}
				break;
			}
		}
		return hitURLString;
	}

	@Override
	public String linkHitTest(PointF point) {
		String hitString = null;
		if(isVisibleHotSpots()) {
			hitString = hotspotURLStringFromPoint(point);
		}
		return hitString;
	}

	public boolean isInComposition() {
		return (composingSpan != null);
	}

	@Override
	public TextRange getComposingSpan() {
		return composingSpan;
	}

	@Override
	public void setComposingSpan(TextRange tr) {
		// Both identity and equals are checked, so setting the same span again (including null to
		// null) causes no redraw and no command update.
		if(tr == composingSpan || (tr != null && tr.equals(composingSpan))) {
			return;
		}

		composingSpan = tr;

		setNeedsDisplay();

		NtCommandManager cmdMgr = NtEditorWindowController.getInstance().getCommandManager();
		// While composing, undo, redo, font size and search commands are forced off, because they
		// would act on text the IME has not committed. Clearing the span hands their state back to
		// AUTO.
		if(composingSpan != null) {
			cmdMgr.enableCommand(NtCommand.CMD_UNDO, NtCommandManager.Grayout.DISABLE);
			cmdMgr.enableCommand(NtCommand.CMD_REDO, NtCommandManager.Grayout.DISABLE);
			cmdMgr.enableCommand(NtCommand.CMD_FONTSIZE_BIGGER, NtCommandManager.Grayout.DISABLE);
			cmdMgr.enableCommand(NtCommand.CMD_FONTSIZE_SMALLER, NtCommandManager.Grayout.DISABLE);
			cmdMgr.enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.DISABLE);
			cmdMgr.enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.DISABLE);
		} else {
			cmdMgr.enableCommand(NtCommand.CMD_UNDO, NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_REDO, NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_FONTSIZE_BIGGER, NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_FONTSIZE_SMALLER, NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.AUTO);
		}

		INtEditor editor = getEditorDelegate();
		NtTextUnitInputStyleBar styleBar = (editor != null ? editor.getTextUnitInputStyleBar() : null);
		if(styleBar != null) {
	        styleBar.checkControlEnable();
		}
	}

	@Override
	public void setQueueing(boolean queueing) {
		getStage().setQueueing(queueing);
	}

	@Override
	public boolean requestCursorUpdates(int cursorUpdateMode) {
		// 1: report the caret position now
		if((cursorUpdateMode & 1) != 0) {
			updateImeCaretPos();
		}

		// 2: keep reporting the caret position on later changes
		_monitorCaretPos = ((cursorUpdateMode & 2) != 0);

		return true;
	}

	/**
	 * The caret is reported only while monitoring was switched on by requestCursorUpdates.
	 */
	private void notifyImeCaretPos() {
		if(_monitorCaretPos) {
			updateImeCaretPos();
		}
	}

	/**
	 * The IME is given the start of the composing span when one exists, otherwise the start of the
	 * selection.
	 */
	private void updateImeCaretPos() {
		TextPosition pos;
		if(composingSpan != null) {
			pos = composingSpan.getStart();
		} else {
			pos = getSelectedTextRange().getStart();
		}

		TextModel textModel = getTextModel();
		LineTable lineTable = textModel.getLineTable();

		RectF caretRect  = lineTable.getRectOfTextPosition(pos, textModel);
		LineInfo li = lineTable.getLineInfoAtPosition(pos);

		float x, y, w, h;
		// In vertical writing the caret box sits 10 units past the line's far edge and is square,
		// sized by the caret height. In horizontal writing it spans the full line height starting
		// at the line top.
		if(textModel.getVerticalWriting()) {
			y = caretRect.top;
			x = li.origin.x + li.size.width + 10;
			w = caretRect.height();
			h = caretRect.height();
		} else {
			x = caretRect.left;
			y = li.origin.y;
			w = li.size.height * 0.88f;
			h = li.size.height;
		}

		// The order is sprite, then stage, then viewport, then screen offset, which yields screen
		// coordinates for the IME.
		Matrix matrix = _sprite.getGlobalMatrix();
		matrix.postConcat(getStage().getStageMatrix());
		matrix.postConcat(getViewport().getViewportMatrix());

		int[] location = new int[2];
		getViewport().getLocationOnScreen(location);
		matrix.postTranslate(location[0], location[1]);

		CursorInfoUpdater.updateCursor(_viewForSI, matrix, x, y, w, h, null);
	}

	/**
	 * Returns null if any link in the chain is missing or the focused unit is not a text unit.
	 */
	public static UnTextUnit getFocusedTextUnit() {
		NtEditorWindowController ewc = NtEditorWindowController.getInstance();
		NtDocument doc = ewc != null ? ewc.getDocument() : null;
		NtNoteController noteCtrl = doc != null ? doc.getMainSheet() : null;
		NtUnitController unitCtrl = noteCtrl != null ? noteCtrl.getFocusUnit() : null;
		return (unitCtrl instanceof UnTextUnit) ? (UnTextUnit)unitCtrl : null;
	}

	public void focusToViewForSoftInputAndShowSoftInput() {
		focusToViewForSoftInputAndShowSoftInput(false);
	}

	/**
	 * When retainIfAlreadyFocused is true and the view already has focus, nothing happens,
	 * including no new input start and no soft input request.
	 */
	public void focusToViewForSoftInputAndShowSoftInput(boolean retainIfAlreadyFocused) {
		View viewForSoftInput = getViewForSoftInput();

		if(retainIfAlreadyFocused && viewForSoftInput.isFocused()) {
			return;
		}

		viewForSoftInput.requestFocus();

		final View viewForSoftInputF = viewForSoftInput;

		if(NtMazecImsManager.isUseMazec()) {
			EditorInfo ei = new EditorInfo();

			// give the input connection a non-null package name
			ei.packageName = "";

			ViewForSoftInput v = (ViewForSoftInput) viewForSoftInputF;

			NtMazecImsManager.getInstance().startInput(v.createInputConnection(ei), ei);
		}

		// Showing the soft input is posted so that it runs after the focus change has been
		// processed. The view is fetched again at that point because it may be gone by then.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				View viewForSoftInput = getViewForSoftInput();
				if(viewForSoftInput != null) {
					NtEditorWindowController.getInstance().showSoftInput(viewForSoftInput);
				}
			}
		};

		CmTaskManager.getInstance().getHandler().post(r);
	}

	/**
	 * ソフトキーボードを閉じます。
	 */
	public void callHideSoftInput() {
		// The hide request is sent only when mazec is in use and a soft input view exists.
		if(NtMazecImsManager.isUseMazec() && _viewForSI != null) {
			NtEditorWindowController ewc = NtEditorWindowController.getInstance();
			ewc.hideSoftInput(_viewForSI);
		}
	}

	// ----- input style bar

	public void updateInputStyleBar() {
		updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class), true);
	}

	private void updateInputStyleBar(EnumSet<Attributes.PropertyFlag> attrFlag) {
		updateInputStyleBar(attrFlag, false);
	}

	/**
	 * Requests are coalesced. A pending runnable is cancelled and its flags are merged into the
	 * new request, so no flag is dropped when calls come in quick succession. The shared state is
	 * guarded by _updateInputStyleBarLock.
	 */
	private void updateInputStyleBar(EnumSet<Attributes.PropertyFlag> attrFlag, boolean updateImmediately) {

		synchronized (_updateInputStyleBarLock) {

			EnumSet<Attributes.PropertyFlag> existUpdateAttrFlag = EnumSet.noneOf(Attributes.PropertyFlag.class);

			if (_updateInputStyleBarRunnable != null) {
				existUpdateAttrFlag = _inputStyleBarUpdateAttrFlag;
				handler.removeCallbacks(_updateInputStyleBarRunnable);
				_updateInputStyleBarRunnable = null;
			}

			_inputStyleBarUpdateAttrFlag = null;

			// When the style bar is not shown, any pending update is dropped along with its flags
			// rather than kept for later.
			if (!NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown(getEditorDelegate().getActivity())) return;

			_updateInputStyleBarRunnable = new Runnable() {
				@Override
				public void run() {
					timerUpdateInputStyleBar();
				}
			};
			_inputStyleBarUpdateAttrFlag = attrFlag;

			_inputStyleBarUpdateAttrFlag.addAll(existUpdateAttrFlag);

			// Deferred updates run 10 ms later on the main looper. An immediate update runs on the
			// calling thread while the lock is held.
			if (!updateImmediately) {
				handler.postDelayed(_updateInputStyleBarRunnable, 10);
			} else {
				timerUpdateInputStyleBar();
			}
		}
	}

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
		 * Returns null for a value that matches no constant. Values are compared exactly, so a
		 * combination such as 3 is not decoded as a flag set.
		 */
		public static UnTextUnitOption fromIntValue( int value )
		{
			UnTextUnitOption[] items = UnTextUnitOption.values ();
			for ( UnTextUnitOption item : items ) { if ( item.toIntValue () == value ) { return item; } }
			return null;
		}

        private int _value;
	}
	private Runnable _updateInputStyleBarRunnable;
	private ICmEventHandler<List<CtEventTagChanged>> _tagChangedEventHandler = new ICmEventHandler<List<CtEventTagChanged>>() {
		@Override
		public void invoke(List<CtEventTagChanged> tagChangedEvents) {
			UnTextUnit.this.onTagChangedEvent(tagChangedEvents);
		}
	};

	@Override
	public boolean listenBroadcast(BroadcastContext eventContext) {
		if (super.listenBroadcast(eventContext)) {
			return true;
		}

		boolean visibleHotSpotsPre = isVisibleHotSpots();

		boolean needsNotifyChanged = false;
		boolean needsFocusReset = false;
		if (eventContext instanceof MediaChangedBroadcastContext) {
			MediaChangedBroadcastContext ctx = (MediaChangedBroadcastContext) eventContext;
			// Assigns the new media type and compares it with the old value in one expression; the
			// left operand is read before the assignment.
			if (mediaType != (mediaType = ctx.getMediaType())) {
				needsNotifyChanged = true;
			}
		}
		else if (eventContext instanceof NtToolModeChangedContext) {
			final NtToolModeChangedContext ctx = (NtToolModeChangedContext) eventContext;

			NtDocument.EditMode oldEditMode = editMode;
			NtDocument.ToolMode oldToolMode = toolMode;

			editMode = ctx.getEditMode();
			toolMode = ctx.getToolMode();

			if (oldEditMode != editMode || oldToolMode != toolMode) {
				needsNotifyChanged = true;
			}
		}
		else if (eventContext instanceof NtTextUnitDropShadowStateChangeEventContext){
			needsNotifyChanged = true;
		}
		else if (eventContext instanceof NsRoomSettingChangedEventContext) {
			// A unit being edited loses focus once a room setting change makes the user no longer
			// owner or able to edit it.
			if (editing && !isOwnerAndEditability()) {
				needsFocusReset = true;
			}
			needsNotifyChanged = true;
		}

		// Spell error marks are drawn only when the media type is NONE.
		boolean rendersSpellMark =
				mediaType == ControllerContext.MediaType.MEDIATYPE_NONE;
		if (textSprite.isRenderSpellErrorMark() != rendersSpellMark) {
			textSprite.setRenderSpellErrorMark(rendersSpellMark);
		}
		checkVisibleCursor();

		if (needsNotifyChanged) {
			setNeedsDisplay();
		}

		// The line table is rebuilt only when hotspot visibility flipped and hotspots exist,
		// because their marks change the layout.
		if (isVisibleHotSpots() != visibleHotSpotsPre) {
			if (null != hotSpotLocations && hotSpotLocations.size() > 0) {
				getTextModel().needsRemakeLineTable(null);
			}
			textSprite.setRendererMarkInViewMode(isVisibleHotSpots());
		}

		if (needsFocusReset) {
			// The kill-focus request is posted for later instead of run inside the broadcast, so
			// it happens after the current dispatch finishes.
			CmTaskManager.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							getAppFrame().requestKillFocus();
						}
					});
				}
			});
		}

		// Returns false even after handling an event, so the broadcast keeps reaching other
		// listeners.
		return false;
	}

	@Override
	public CtTaggableObject tagHitTest(PointF point) {
		if (isVisibleHotSpots()) {
			ParagraphTable paragraphTable = getTextModel().getParagraphTable();
			if (null != paragraphTable) {
				int count = paragraphTable.count();
				for (int i = 0; i < count; i++) {
					// Only paragraphs carrying a Voice tag are hit-tested; the first whose object
					// bounds contain the point is returned.
					TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo) paragraphTable.paragraphInfoAt(i);
					if (hasTag(MMJEdTrdParagraphMark.Voice, paragraphInfo)) {
						if (paragraphInfo.getObjectBounds().contains(point)) {
							return paragraphInfo;
						}
					}
				}
			}
		}
		return null;
	}

	public int updateSearchResult(String keyword, SearchWordUtil.CompareOptionType option) {
		ArrayList<TextRange> searchResults = new ArrayList<TextRange>();
		TextPosition savePosition = getTextModel().beginningOfDocument();
		// Collects all matches. Each search restarts at the previous match's end, so matches never
		// overlap. An empty list is stored as null.
		while (true) {
			//Search keyword in document
			TextRange searchRange = SearchWordUtil.searchForward(getTextModel().getStringWsArrayObject(), keyword, savePosition, option);
			//stop when no further match is found
			if (null == searchRange) {
				break;
			}
			//save search result
			searchResults.add(searchRange);
			//start new search from end of the last result
			savePosition = searchRange.getEnd();
		}
		if (searchResults.size() > 0) {
			getTextModel().setSearchResults(searchResults);
		} else {
			getTextModel().setSearchResults(null);
		}
		setNeedsDisplayFrom(null);
		return searchResults.size();
	}

	@Override
	protected void init(ControllerContext ctx) {
		super.init(ctx);
		// Balances the releaseRefernceCount in destroyController; the two must stay paired.
		getTextModel().retainRefernceCount();
		registerCollaboHandler();
		addTagEventHandler(_tagChangedEventHandler);
	}

	@Override
	protected void initAfter(ControllerContext ctx, int additionalInitFlags) {
		super.initAfter(ctx, additionalInitFlags);

		// -1 means the property is absent. It is deleted once read, so the paste-fit adjustment
		// runs only on the first initAfter after it is set.
		int saveInitDo = getModel().getPropertyAsInt("textmode.sizecheck.doinit", -1);
		if (-1 != saveInitDo) {
			// Reset import place since processed
			getModel().deleteProperty("textmode.sizecheck.doinit");
		}

		if (saveInitDo == TextUnitSizeCheckDoInitType.TextUnitSizeCheckDoInitType_PlainTextPaste.toIntValue()) {
			if (getTextModel().getVerticalWriting()) {
				double width_cm = getModel().getPropertyAsDouble("width", 0);
				NtPageController pageController = getPageController();
				double pageWidth = pageController.getPaperWidth();

				NtNoteController noteController = getNoteController();

				// The 10-unit margin is divided by the zoom so it stays constant on screen; at
				// zoom 0 the raw 10 is used to avoid dividing by zero.
				float margin = 0 != noteController.getZoom() ? 10 / noteController.getZoom() : 10;

				double viewWidth_cm = Math.min(pageController.getViewportWidth(), pageWidth) - margin;
				if (width_cm > viewWidth_cm) {
					double ffh = getTextModel().getDefaultFontHeight();
					double ffs = getTextModel().getLineSpacing() * ffh;
					double ffhs = ffh + ffs;

					// Shrinks the default font so the pasted text fits the visible width: p is how
					// many line pitches (font height plus line spacing) the current width holds, b
					// how many fit the view. Example: font height 1, spacing 0.5, width 10.5, view
					// 6 gives p = 10/1.5 ≈ 6.67 and b = 5.5/1.5 ≈ 3.67, so a 12pt font becomes
					// floor(12 × 3.67 / 6.67) = 6.
					double p = (width_cm - ffs) / ffhs;
					// Both counts are held at one or more, so a box narrower than one line never
					// inflates the ratio or divides by a value below one.
					if (p < 1)
						p = 1;

					double b = (viewWidth_cm - ffs) / ffhs;
					if (b < 1)
						b = 1;

					StringAttributes stringAttr = getTextModel().getDefaultStringAttributes();
					float fs = stringAttr.getFontSize();
					float newFontSize = (float) Math.floor(fs * b / p);
					// The computed size never drops below 4, however large the overflow.
					if (newFontSize < 4) {
						newFontSize = 4;
					}

					// The font is only ever made smaller here; if flooring does not go below the
					// current size, nothing is rewritten.
					if (newFontSize < fs) {
						String fontName = "";
						StringAttributes attr = getTextModel().getDefaultStringAttributes();
						if (attr instanceof MutableStringAttributes) {
							fontName = ((MutableStringAttributes) attr).getFontName();
						}
						getTextModel().makeFontSetting(fontName, newFontSize);

						// After the font changes, the stored width is set to one default line
						// height.
						getModel().setProperty("width", getTextModel().getDefaultFontHeight());
					}
				}
			}
			else {
				double height_cm = getModel().getPropertyAsDouble("height", 0);
				NtPageController pageController = getPageController();
				pageController.getPaperWidth();
				double pageHeight = pageController.getPaperHeight();
				NtNoteController noteController = getNoteController();

				float margin = 0 != noteController.getZoom() ? 10 / noteController.getZoom() : 10;

				double viewHeight_cm = Math.min(pageController.getViewportHeight(), pageHeight) - margin;
				if (height_cm > viewHeight_cm) {
					double ffh = getTextModel().getDefaultFontHeight();
					double ffs = getTextModel().getLineSpacing() * ffh;
					double ffhs = ffh + ffs;

					// Same fit as the vertical case, but measured along the height: p lines in the
					// unit's height against b lines that fit the visible height.
					double p = (height_cm - ffs) / ffhs;
					if (p < 1)
						p = 1;

					double b = (viewHeight_cm - ffs) / ffhs;
					if (b < 1)
						b = 1;

					StringAttributes stringAttr = getTextModel().getDefaultStringAttributes();
					float fs = stringAttr.getFontSize();
					float newFontSize = (float) Math.floor(fs * b / p);
					if (newFontSize < 4) {
						newFontSize = 4;
					}

					if (newFontSize < fs) {
						String fontName = "";
						StringAttributes attr = getTextModel().getDefaultStringAttributes();
						if (attr instanceof MutableStringAttributes) {
							fontName = ((MutableStringAttributes) attr).getFontName();
						}
						getTextModel().makeFontSetting(fontName, newFontSize);

						// After the font changes, the stored height is set to one default line
						// height.
						getModel().setProperty("height", getTextModel().getDefaultFontHeight());
					}
				}
			}

			getTextModel().needsRemakeLineTable(null, true);

			// The init type is handed on under a location-check key. The sprite and rubber band
			// stay hidden until that later step shows them.
			getModel().setProperty("textmode.locationcheck.paper", saveInitDo);
			getBaseSprite().setVisible(false);
			_rubberBand.setEnableVisible(false);
		}

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				UnTextUnitStateManager.sharedInstance().addTextUnitInPage(UnTextUnit.this, pageController());
			}
		});

		textSprite.setRendererMarkInViewMode(isVisibleHotSpots());
		textSprite.setVerticalWriting(getTextModel().getVerticalWriting());

	}

	@Override
	public void preDestroyController(ControllerContext ctx) {
		// When another user was editing this unit and it is destroyed by something other than
		// close, purge, restore or undo/redo, that user's edit record and the edit-state property
		// are cleared.
		if (!editing && UnTextUnitStateManager.sharedInstance().isEdittingByOtherUsers(getUnitId()) &&
				!ctx.isClosed() && !ctx.isPurged() && !ctx.isRestored()) {
			NtEditorWindowController editor = NtEditorWindowController.getInstance();
			NtNoteController mainSheet = editor != null ? editor.getMainSheet() : null;
			if (null != mainSheet && !mainSheet.isDoingUndoRedoCommand()) {
				String otherUserId = UnTextUnitStateManager.sharedInstance().getOtherEdittingUserIdWithUnitId(getUnitId());
				if (otherUserId != null) {
					UnTextUnitStateManager.sharedInstance().removeEditUserInfo(getUnitId(), otherUserId);
				}
				UnTextUnitStateManager.sharedInstance().changeEditStateProperty(this, false);
			}
		}

		unregisterCollaboHandler();

		if (null != getDocTagManager()) {
			removeTagEventHandler(_tagChangedEventHandler);
		}

		getAppFrame().removeUndoOrRedoListener(this);
		_alive = false;
		// The model delegate is cut before super runs, so later model callbacks do not reach this
		// dying controller.
		getTextModel().unitControllerDelegate = null;
		super.preDestroyController(ctx);
	}

	@Override
	public void destroyController(ControllerContext ctx) {
		_tagIdGenerator.close();
		_tagIdGenerator = null;

		UnTextUnitStateManager.sharedInstance().removeTextUnitInPage(this);

		getTextModel().releaseRefernceCount();
		textSprite = null;
		// Detaching the soft-input view runs later on the UI thread, after this method returns.
		CmTaskManager.getInstance().runOnUIThreadAsync(
			new Runnable() {
				@Override
				public void run() {
					INtEditor editor = getEditorDelegate();
					if (null != editor) {
						editor.detachViewForSoftInput(_viewForSI);
					}
				}
			}
		);

		super.destroyController(ctx);
	}

	/** 編集モードかどうかです。 */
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

	// 「背景色」選択
	private void handleCharDecoTextParticalBackgroundColorTap(final Integer currentSelectedColor, boolean noneChecked) {
		// When "none" is checked the dialog opens with color 0 in place of the current color.
		final BackgroundColor dlg = new BackgroundColor(noneChecked ? Integer.valueOf(0) : currentSelectedColor, R.string.CHARDECORATION_BACKGROUNDCOLOR);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

			@Override
			public void onDialogClosed(String tag, Bundle result, boolean positiveButton) {
				Integer resultColor = dlg.getColor();

				// Applying needs a positive close and either "none" or a chosen color; a positive
				// close with no color and no "none" changes nothing. The context menu comes back
				// in every case.
				if (positiveButton && (dlg.isNoneChecked() || resultColor != null)) {
					EnumSet<Attributes.PropertyFlag> props = EnumSet.of(Attributes.PropertyFlag.BackgroundColor);
					MutableStringAttributes strAttr = new MutableStringAttributes();
					if (! dlg.isNoneChecked()) {
						strAttr.setBackgroundColor(new ColorComponent(resultColor));
					} else {
						strAttr.setUseBackgroundColor(false);
					}
					getTextModel().putStringAttributes(strAttr, null, props);
				}

				appearContextMenu();
			}
		});

		dlg.show(getEditorDelegate().getActivity().getSupportFragmentManager(), "CharDecoTextParticalBackgroundColor");
	}

	// 「太字」操作
	private void handleCharDecoTextBoldTap(int setFontWeight) {
		changeAttrFontWeight(setFontWeight);
		updateInputStyleBar();
		appearContextMenu();
	}

	/**
	 * テキストユニットの属性の「太さ」を変更します。
	 * @param setFontWeight 設定するフォントの太さ
	 */
	public void changeAttrFontWeight(int setFontWeight) {
		EnumSet<Attributes.PropertyFlag> props = EnumSet.of(Attributes.PropertyFlag.FontWeight);
		MutableStringAttributes strAttr = new MutableStringAttributes();

		strAttr.setFontWeight(setFontWeight);

		getTextModel().putStringAttributes(strAttr, null, props);
	}

	// 「斜体」操作
	private void handleCharDecoTextItalicTap(boolean setItalic) {
		changeAttrFontItalic(setItalic);
		updateInputStyleBar();
		appearContextMenu();
	}

	// 「斜体」操作
	public void changeAttrFontItalic(boolean setItalic) {
		EnumSet<Attributes.PropertyFlag> props = EnumSet.of(Attributes.PropertyFlag.Italic);
		MutableStringAttributes strAttr = new MutableStringAttributes();

		strAttr.setItalic(setItalic);

		getTextModel().putStringAttributes(strAttr, null, props);
	}

	// 「アンダーライン」操作
	private void handleCharDecoTextUnderLineTap(boolean setUnderline) {
		changeAttrFontUnderline(setUnderline);
		updateInputStyleBar();
		appearContextMenu();
	}

	// 「アンダーライン」操作
	public void changeAttrFontUnderline(boolean setUnderline) {
		EnumSet<Attributes.PropertyFlag> props = EnumSet.of(Attributes.PropertyFlag.Underline);
		MutableStringAttributes strAttr = new MutableStringAttributes();

		strAttr.setUnderline(setUnderline);

		getTextModel().putStringAttributes(strAttr, null, props);
	}

	// 「取り消し線」操作
	private void handleCharDecoTextStrikeThroughTap(boolean setStrikeout) {
		changeAttrFontStrikeThrough(setStrikeout);
		updateInputStyleBar();
		appearContextMenu();
	}

	// 「取り消し線」操作
	public void changeAttrFontStrikeThrough(boolean setStrikeout) {
		EnumSet<Attributes.PropertyFlag> props = EnumSet.of(Attributes.PropertyFlag.Strikeout);
		MutableStringAttributes strAttr = new MutableStringAttributes();

		strAttr.setStrikeout(setStrikeout);

		getTextModel().putStringAttributes(strAttr, null, props);
	}

	/**
	 * 「日時挿入」を実行可能かどうか判定します。
	 * @return 実行可能であれば <code>true</code>、不可能であれば <code>false</code>
	 */
	private boolean canPerformInsertCurrentDateString() {
		// Date and time can be inserted only while the unit is in edit mode.
		if (editing) {
			return true;
		}
		return false;
	}

	// 日時文字列を現在選択中の場所に挿入
	private void commandInsertCurrentDateString() {
		Date date = new Date();
		// The text follows the device locale, with a long date and a medium time, so its length
		// and form differ between devices.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
		String dateDescription = format.format(date);
		getTextModel().insertText(dateDescription);
		// The caret check runs on the end of the selection after the insert, so the caret is
		// checked where the new text ends.
		setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
	}

	/**
	 * 行区切り文字をユニットに追加します。
	 */
	public void commandInsertLineSeparator() {
		// The separator goes in through the stroke insert path with no strokes, so it is stored
		// like other inserted content.
		insertStrokes(null, TextModel.UNICODE_LINE_SEPARATOR_STRING);
	}

	/**
	 * 「テキストユニットスタイル」を実行可能かどうか判定します。
	 * @return 実行可能であれば <code>true</code>、不可能であれば <code>false</code>
	 */
	public boolean canPerformTextUnitStyle() {
		return canPerformCommand(CommandId.TextUnitStyle);
	}

	/**
	 * 「テキストユニットスタイル」コマンドを実行します。
	 */
	public void commandTextUnitStyle() {
		final TextUnitStyle dlg = new TextUnitStyle(getTextModel().getUnitStyles());

		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

			@Override
			public void onDialogClosed(String tag, Bundle data, boolean positiveButton) {
				if (positiveButton) {
					UnitStyles unitStyles = dlg.getUnitStyles();
					handleChangeTextStyleAttributes(unitStyles);
				}
			}
		});
		
		dlg.show(getEditorDelegate().getActivity().getSupportFragmentManager(), "TextUnitStyle");
	}

	/**
	 * このテキストユニットのユニットスタイルの値ををシステム設定として記録します。
	 */
	public void commandTextUnitStyleToSystem() {
		final NtEditorWindowController inceditor =	NtEditorWindowController.getInstance();
		final NtDocument ncdocument = (inceditor != null) ? inceditor.getDocument() : null;
		// Every step of this chain may yield null; if the document settings are missing or of
		// another type, nothing is saved.
		final ISettings docsettings_ = (ncdocument != null) ? ncdocument.getDocumentSettingsForType("MMJNtDocumentSettings") : null;
		final ISettings documentSetting =	(docsettings_ != null && docsettings_ instanceof NtDocumentSettings) ? (NtDocumentSettings)docsettings_ : null;
		NtTextUnitSettings ntTextUnitSettings = null;
		if (documentSetting != null) {
			final ISettings settings_ = NtSystemSettings.getInstance().getSettings("MMJNtTextSettings");
			ntTextUnitSettings = (settings_ != null && settings_ instanceof NtTextUnitSettings) ? (NtTextUnitSettings)settings_ : null;
		}

		// 設定保存
		if (ntTextUnitSettings != null) {
			// 行間設定
			float lineHeight = getTextModel().getLineSpacing()+1.0f;
			if (ntTextUnitSettings.getTextUnitLineHeight() != lineHeight) {
				ntTextUnitSettings.setTextUnitLineHeight(lineHeight);
			}

			// フォント名
			String fontFamily = getTextModel().getDefaultStringAttributes().getFontName();
			// This needs a non-null stored font family; a null here throws.
			if (! ntTextUnitSettings.getTextUnitFontFamily().equals(fontFamily)) {
				ntTextUnitSettings.setTextUnitFontFamily(fontFamily);
			}

			// フォントサイズ
			float fontSize = getTextModel().getDefaultStringAttributes().getFontSize();
			if (ntTextUnitSettings.getTextUnitFontSize() != fontSize) {
				ntTextUnitSettings.setTextUnitFontSize(fontSize);
			}

			// 罫線
			String ruledLineStyle = DataUtil.createRuledLineStyleString(getTextModel().getRuledLineStyle());
			if (! ntTextUnitSettings.getTextUnitRuledLineStyle().equals(ruledLineStyle)) {
				ntTextUnitSettings.setTextUnitRuledLineStyle(ruledLineStyle);
			}

			// 枠線
			String borderStyle = DataUtil.createTextUnitBorderStyleString(getTextModel().getUnitBorderStyle());
			if (! ntTextUnitSettings.getTextUnitBorderStyle().equals(borderStyle)) {
				ntTextUnitSettings.setTextUnitBorderStyle(borderStyle);
			}

			// 背景色
			float cAlpha = getTextModel().getUnitBackgroundColor().alpha;
			if (ntTextUnitSettings.getTextUnitBackgroundColorAlpha() != cAlpha) {
				ntTextUnitSettings.setTextUnitBackgroundColorAlpha(cAlpha);
			}
			// A fully transparent background is saved as an empty string, not as a color.
			String colStr = "";
			if (0.0f != cAlpha) {
				ColorComponent color = new ColorComponent(getTextModel().getUnitBackgroundColor());
				// Alpha is saved apart from the color, so the color string is always written fully
				// opaque.
				color.alpha = 1.0f;
				colStr = DataUtil.createCSSColorStringFromMMJEdColorComponent(color);
			}
			if (! ntTextUnitSettings.getTextUnitBackgroundColor().equals(colStr)) {
				ntTextUnitSettings.setTextUnitBackgroundColor(colStr);
			}

			// 文字色
			float inkalpha = getTextModel().getDefaultStringAttributes().getColor().alpha;
			float inkred   = getTextModel().getDefaultStringAttributes().getColor().red;
			float inkblue  = getTextModel().getDefaultStringAttributes().getColor().blue;
			float inkgreen = getTextModel().getDefaultStringAttributes().getColor().green;
			// Opaque black, the default, is saved as an empty string; any other color is saved as
			// a CSS string.
			if (1.0f!=inkalpha || 0.0f!=inkred || 0.0f!=inkgreen || 0.0f!=inkblue) {
				colStr = DataUtil.createCSSColorStringFromMMJEdColorComponent(new ColorComponent(inkalpha,inkred, inkgreen,inkblue));
			} else {
				colStr = "";
			}
			if (! ntTextUnitSettings.getTextUnitFontColor().equals(colStr)) {
				ntTextUnitSettings.setTextUnitFontColor(colStr);
			}
		}
	}

	// 全文字のフォントサイズを正と負の方向に変更する操作
	/**
	 * 全文字のフォントサイズを正と負の方向に変更する操作。
	 *
	 * @param inc　変更する文字サイズ。正数は拡大負数は縮小の方向
	 * @return 元に戻すべきundoデータ。変更できないときは null
	 */
	private List<Map<String, Object>> changeFontSizeOfWholeChar(float inc) {
		List<Map<String, Object>> undoDataList = null;

		float preFontSize = getTextModel().getDefaultStringAttributes().getFontSize();

		// The unit default size must stay within 4 and 96. A step that starts at the bound it
		// moves toward is refused and null is returned.
		if (0 < inc) {
			if (preFontSize >= MMJUN_TEXT_FONTPOINT_MAX) {
				// 拡大操作は、現在のフォントサイズが上限（96）なら何もしない
				return null;
			}
		} else if (inc < 0) {
			if (preFontSize <= MMJUN_TEXT_FONTPOINT_MIN) {
				// 縮小操作は、現在のフォントサイズが下限（4）なら何もしない
				return null;
			}
		}

		float nextFontSize = preFontSize + inc;
		// Going past a bound is clipped: size 90 with inc 10 gives inc 6 and size 96.
		if (nextFontSize >= MMJUN_TEXT_FONTPOINT_MAX) {
			inc = MMJUN_TEXT_FONTPOINT_MAX - preFontSize;
			nextFontSize = MMJUN_TEXT_FONTPOINT_MAX;
		}

		if (nextFontSize <= MMJUN_TEXT_FONTPOINT_MIN) {
			inc = MMJUN_TEXT_FONTPOINT_MIN - preFontSize;
			nextFontSize = MMJUN_TEXT_FONTPOINT_MIN;
		}

		// フォントサイズが指定された範囲と、その最大・最小値を得る
		List<TextRange> ranges = getTextModel().rangesFontSizeDesignated();
		float[] maxValue = getTextModel().maxFontSize(ranges);

		// 最大・最小値を超えないようにチェック
		if (0 < inc) {
			// The same bounds are checked on sizes set per character: maxValue[0] is the largest
			// and maxValue[1] the smallest. If either already sits at the bound in the step's
			// direction, nothing changes.
			if (maxValue[0] >= MMJUN_TEXT_FONTPOINT_MAX) {
				// 拡大操作は、現在のフォントサイズが上限（96）なら何もしない
				return null;
			}
		} else if (inc < 0) {
			if (maxValue[1] <= MMJUN_TEXT_FONTPOINT_MIN) {
				// 縮小操作は、現在のフォントサイズが下限（4）なら何もしない
				return null;
			}
		}

		// The step shrinks again so no set size crosses a bound. With a largest set size of 92 and
		// inc 6, inc becomes 4, while the unit default keeps the size worked out above.
		if (maxValue[0] + inc >= MMJUN_TEXT_FONTPOINT_MAX) {
			inc = (MMJUN_TEXT_FONTPOINT_MAX - maxValue[0]);
		}
		
		if (maxValue[1] + inc <= MMJUN_TEXT_FONTPOINT_MIN) {
			inc = (MMJUN_TEXT_FONTPOINT_MIN - maxValue[1]);
		}

		undoDataList = new ArrayList<Map<String,Object>>();
		
		// UnitStylesも変更
		final float preFontSize_ = preFontSize;
		// The undo entry keeps the old and new unit font size. It must be first in the list so
		// that undo data matches the order of the changes below.
		undoDataList.add(TextUndoDataCreator.createUnitStyleParams(new UnitStyles(){{fontSize = preFontSize_;}}, Float.valueOf(nextFontSize), false));
		
		{
			// 文字サイズ変更
			final UnitStyles unitStyle = new UnitStyles();
			unitStyle.fontSize = nextFontSize;
			getTextModel().setUnitStyles(unitStyle, true, false);
		}
		
		// 各文字サイズの変更
		for (Map<String, Object> undoData : getTextModel().expandOrReduceFontSizeCore(inc, ranges)) {
			undoDataList.add(undoData);
		}

		return undoDataList;
	}

	/**
	 * フォントサイズを変更します。
	 * @param inc 変更するフォントサイズ
	 */
	private void commandTextUnitFontSizeIncDec(float inc) {
		float value = inc;
		// A zero step does nothing, not even a style bar refresh.
		if (0 == value) {
			return;
		}

		List<Map<String, Object>> undoDataList = changeFontSizeOfWholeChar(value);
		if (undoDataList != null) {
			// All undo entries go in one edit task, so a single undo reverts both the unit and the
			// per-character sizes.
			startEditTextTask("textUnitStyle");
			for (Map<String, Object> undoData : undoDataList) {
				addUndoData(undoData);
			}
			endEditTextTask();

			getTextModel().setModified(true);
			// Line layout is rebuilt from the start (null), since a size change can move every
			// line and the unit size.
			getTextModel().needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null);
		}
		// The style bar refreshes even when the change was refused.
		updateInputStyleBar(EnumSet.of(Attributes.PropertyFlag.FontSize));
	}

	// テキスト整列
	private void commandTextAlign(final ParagraphStyle.Align align) {
		changeTextAlign(align);
	}

	public void changeTextAlign(final ParagraphStyle.Align align) {
		getTextModel().applyParagraphAlign(align);
		setNeedsDisplay();
	}

	/**
	 * 選択範囲のストロークのペンスタイルを集め、スタイル変更コマンドを実行します。
	 */
	private void commandStrokePenStyle() {
		EnumSet<TextKind> textKind = getTextModel().textKindInRange(null);
		// This does nothing unless the selection holds at least one stroke.
		if (! textKind.contains(TextKind.Stroke)) {
			return;
		}

		final PenStyleSet penStyleSet = new PenStyleSet();
		final EnumSet<StrokeStylePropertyFlag> usedFlags = EnumSet.noneOf(StrokeStylePropertyFlag.class);

		// ストロークスタイル設定
		penStyleSet.strokeStyle = getTextModel().getStrokeStyleInRange(null, usedFlags);
		
		penStyleSet.penStyle = new NtPenStyle();

		{
			String ptype = null;
			if (usedFlags.contains(StrokeStylePropertyFlag.PenType)) {
				if (StrokePenType.CALLIGRAPHY == penStyleSet.strokeStyle.getPenType()) {
					ptype = "calligraphy";
				} else if (StrokePenType.FOUNTAIN == penStyleSet.strokeStyle.getPenType()) {
					ptype = "fountainpen";
				} else {
					ptype = "standard";
				}
			}
			penStyleSet.penStyle.type = ptype;
		}
		// Alpha is changed from 0–255 to 0–1; -1 means the selection has mixed values.
		penStyleSet.penStyle.lineAlpha = usedFlags.contains(StrokeStylePropertyFlag.LineColor) ? (Color.alpha(penStyleSet.strokeStyle.getLineColor()) / 255.0f) : -1.0f;
		{
			final ArrayList<Integer> inkcolors;
			if (usedFlags.contains(StrokeStylePropertyFlag.Ink)) {
				final IStrokeInk ink = penStyleSet.strokeStyle.getInk();
				final StrokeInkType inkType = ink != null ? ink.getType() : StrokeInkType.NONE;
				// A gradation ink gives two colors, start and end. Any other ink gives its main
				// color. With no ink, the line color is used with full alpha.
				if (StrokeInkType.GRADIATION == inkType) {
					inkcolors = new ArrayList<Integer>() {{
						add(ink.getGradationStartColor());
						add(ink.getGradationEndColor());
					}};
				} else if (StrokeInkType.NONE != inkType) {
					inkcolors = new ArrayList<Integer>() {{
						add(ink.getMainColor());
					}};
				} else {
					final int inkcol = ColorUtils.colorWithAlpha(penStyleSet.strokeStyle.getLineColor(), 0xff);
					inkcolors = new ArrayList<Integer>() {{
						add(inkcol);
					}};
				}
			} else {
				inkcolors = null;
			}
			penStyleSet.penStyle.setInkColors(inkcolors);
		}
		penStyleSet.penStyle.lineDash = null;
		penStyleSet.penStyle.lineWidth = usedFlags.contains(StrokeStylePropertyFlag.LineWidthRatio) ? penStyleSet.strokeStyle.getLineWidthRatio() : -1.0f;
		penStyleSet.penStyle.penAngle = usedFlags.contains(StrokeStylePropertyFlag.LineCalliAngle) ? penStyleSet.strokeStyle.getCalliAngle() : -1.0f;
		penStyleSet.penStyle.penRate = usedFlags.contains(StrokeStylePropertyFlag.LineCalliRate) ? penStyleSet.strokeStyle.getCalliRate() : -1.0f;

		if (usedFlags.contains(StrokeStylePropertyFlag.FountainProps)) {
			IFountainProperties props = penStyleSet.strokeStyle.getFountainProperties();
			if (props != null) {
				penStyleSet.penStyle.trans = (float)props.getTrans();
				penStyleSet.penStyle.beginStay = (float)props.getBeginStay();
				penStyleSet.penStyle.beginStayRate = (float)props.getBeginStayRate();
				penStyleSet.penStyle.beginStayDelta = (float)props.getBeginStayDelta();
				penStyleSet.penStyle.beginRun = (float)props.getBeginRun();
				penStyleSet.penStyle.beginRunRate = (float)props.getBeginRunRate();
				penStyleSet.penStyle.beginRunDelta = (float)props.getBeginRunDelta();
				penStyleSet.penStyle.endStay = (float)props.getEndStay();
				penStyleSet.penStyle.endStayRate = (float)props.getEndStayRate();
				penStyleSet.penStyle.endStayDelta = (float)props.getEndStayDelta();
				penStyleSet.penStyle.endRun = (float)props.getEndRun();
				penStyleSet.penStyle.endRunRate = (float)props.getEndRunRate();
				penStyleSet.penStyle.endRunDelta = (float)props.getEndRunDelta();
				penStyleSet.penStyle.tailStay = (float)props.getTailStay();
				penStyleSet.penStyle.tailStayRate = (float)props.getTailStayRate();
				penStyleSet.penStyle.tailStayDelta = (float)props.getTailStayDelta();
				penStyleSet.penStyle.tailRun = (float)props.getTailRun();
				penStyleSet.penStyle.tailRunRate = (float)props.getTailRunRate();
				penStyleSet.penStyle.tailRunDelta = (float)props.getTailRunDelta();
			}
		}

		CmContext context = new CmContext();
		context.setExtData("selectInfo", penStyleSet);
		getCommandManager().execCommand(NtCommand.CMD_CHANGE_STYLE, context);
	}

	// 選択範囲の文字列を QR コードで表示する
	void commandDisplayQRCode() { 
		
		// ストローク整形モードから抜ける
		if (isStrokeReeditMode()) {
			// Stroke reedit mode is left and the selection cleared before the range is read, so
			// the text comes from a plain selection.
			leaveStrokeReeditModeLaterIfNeeded();
			commandClearSelect();
		}
		
		// 選択範囲の文字列を得る
		if (! getTextModel().getSelectedTextRange().isEmpty()) {
			// If nothing is selected, or the selected text is empty, no QR code is shown.
			CharSequence checkString = getTextModel().getStringWsArrayObject().substringWithRange(getTextModel().getSelectedTextRange(), false);

			if ((checkString != null) && (checkString.toString().length() > 0)) {
				String qrcodeurl = checkString.toString();
				final NtEditorWindowController inceditor =	NtEditorWindowController.getInstance();
				// QRコード表示
				CmContext context = new CmContext();
				// This needs an editor window; getInstance is used here with no null check.
				ScQRCodeUtils.showQRCode(qrcodeurl, context, inceditor.getMainSheet().getCurrentRootUnitController());
			}
		}
	}

	/**
	 * 「ユニットを分割するか」をチェックします。
	 * @return 可能であれば<code>true</code>、不可能であれば<code>false</code>
	 */
	private boolean canPerformSeparateUnit() {
		// Splitting needs the feature to be on and the selection to be a caret strictly inside the
		// text, neither at the start nor at the end.
		if (! NtFeatureManager.getInstance().isAvailable(NtFeature.SeparateTextUnit)) {
			return false;
		}

		TextModel textModel = getTextModel();
		if (textModel.getSelectedTextRange().isEmpty()) {
			TextPosition pos = textModel.getSelectedTextRange().getEnd();
			// The result of compareTo is tested for exactly 1 and -1, so this relies on
			// TextPosition returning only those values.
			if ((1 == pos.compareTo(textModel.beginningOfDocument())) && (-1 == pos.compareTo(textModel.endOfDocument()))) {
				return true;
			}
		}

		return false;
	}

  // マルチライン・リバーバンド
  private UnRubberBandSupport _rubberBand;

	// input connection
	private boolean _isSupportReedit;

    /*
     * private property
     */
    private ViewForSoftInput _viewForSI; // View used for IME input

    //  Insertion Point, sellection modifier cursor
    private InsertionPointCursorController insPtCurCtrl;
	private SelectionModifierCursorController selModCurCtrl;

    /**
     * フォーカス処理.
     *
     */
    @Override
    public void setFocus(NtFocusOption options) {
        // With no editor, none of the focus setup below takes place.
        INtEditor editor = getEditorDelegate();
        if (null ==editor)
            return;

        //  フォーカス設定
        editor.getTextUnitInputStyleBar().setUnitController(this);

        //  IMEトグルリスナ設定
        NtMazecImsManager.setToggleListener(this);

        //  IME入力のためのViewをAndroidsystemに登録
        if (null == _viewForSI) {
            _viewForSI = new ViewForSoftInput(editor.getActivity());
        }

        // The input view is created once and reused across focus changes. It is attached on every
        // focus and detached asynchronously in killFocus.
        editor.attachViewForSoftInput(_viewForSI);

        if (NtMazecImsManager.isUseMazec()) {
            EditorInfo eInfo = new EditorInfo();
            eInfo.packageName = "";
            NtMazecImsManager.getInstance().startInput(_viewForSI.createInputConnection(eInfo), eInfo);
        }

        // The shared state manager is updated only when another unit, or none, holds the focus.
        if (UnTextUnitStateManager.sharedInstance().focusTextUnit() != this) {
            UnTextUnitStateManager.sharedInstance().setFocusTextUnit(this);
        }

        //  背景色の設定
        applyBackgroundColorToMazec();

        /*UiDialog.OnGlobalShowDismissListener*/
        UiDialog.addOnGlobalShowDismissListener(this);

        // Clear the undo stack if this unit is directable
        if (this.isDirectable()) NtEditorWindowController.getInstance().getDocument().clearUndo();

        /*LongPressListener*/
        getInteractiveEventManager().addLongPressListener(this);
        getInteractiveEventManager().addViewportListener(this);

        //  Insertion point setup
        insPtCurCtrl.setFocus();

        //  Selection modifier setup
        selModCurCtrl.setFocus();

        /* Change to editing mode*/
        editing = true;
        setNeedsDisplay();

        //  Adjust insertion point
        if ((null != options) && (options.isTapPosAvailable())) {
            moveCaretToPoint(options.getTapPos());
        } else {
            moveCaretToEnd();
        }
        checkVisibleCursor();

        /*  set mark display in view mode*/
        textSprite.setRendererMarkInViewMode(true);

        /*  rubber band*/
        final RbConstants.Activity activities = RbConstants.Activity.HANDLES_TO_RESIZE;
        // The rubber band is started only after the viewport has run its pending work, and then
        // after a further 50 ms on the UI thread, so the resize handles begin after this focus
        // pass has finished.
        getViewport().post(new Runnable() {
            @Override
            public void run() {
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        _rubberBand.begin(activities);
                    }
                }, 50L);
            }
        });

        //  If there are hot spots, reflow & re draw
        if (null != hotSpotLocations && hotSpotLocations.size() > 0) {
            // Hot spots depend on edit mode, so the line table is rebuilt whenever the focus
            // changes.
            getTextModel().needsRemakeLineTable(null);
        }
        //  Notify the caret position to the IME
        notifyImeCaretPos();
    }

    /**
     * フォーカスが外れた後の処理.
     *
     * @param isFocusOutFromDescendents 子へのフォーカス
     */
    @Override
    public void killFocus(boolean isFocusOutFromDescendents) {
        //  フォーカス解除
        INtEditor editor = getEditorDelegate();
        // Focus teardown works even without an editor; only the style bar step is skipped.
        if (null !=editor) {
            editor.getTextUnitInputStyleBar().setUnitController(null);
        }

        //  Exit from menu mode and stroke re-edit mode
        cancelMode(CancelModeType.MenuAndStrokeReedit);

        //  clear text background color to mazec
        clearBackgroundColorToMazec();

        // The shared focus is cleared only if this unit still holds it, so a newer focus owner is
        // kept.
        if (this == UnTextUnitStateManager.sharedInstance().focusTextUnit()) {
            UnTextUnitStateManager.sharedInstance().setFocusTextUnit(null);
        }

        //  Rubber band
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                _rubberBand.end();
            }
        });

        //  Touch event listener
        getInteractiveEventManager().removeLongPressListener(this);
        getInteractiveEventManager().removeViewportListener(this);

        /* Remove edit mode */
        if (editing) {
            editing = false;
            setNeedsDisplay();
        }

        //  Insertion point hide
        insPtCurCtrl.killFocus();

        //  Selction modifer hide
        selModCurCtrl.killFocus();

        //  Finish mazec IMS.
        if (NtMazecImsManager.isUseMazec()) {
            NtMazecImsManager.getInstance().finishInput();
        }

        //  Remove _viewForSI from Android system
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                INtEditor editor = getEditorDelegate();
                if (null != editor) {
                    editor.detachViewForSoftInput(_viewForSI);
                }
            }
        });

        //  Finish any pending composition
        if (getTextModel().unitControllerDelegate != null) {
            // Pending IME composition is committed before the text unit data is sent below.
            _viewForSI._ic.finishComposingText();
        }

        /* IMEトグルリスナ解除*/
        NtMazecImsManager.setToggleListener(null);

        /*UiDialog.OnGlobalShowDismissListener*/
        UiDialog.removeOnGlobalShowDismissListener(this);

        sendTextUnitData();

        checkVisibleCursor();

        /*  clear mark display in view mode*/
        textSprite.setRendererMarkInViewMode(false);

        //  If there are hot spots, reflow & re draw
        if (null != hotSpotLocations && hotSpotLocations.size() > 0) {
            getTextModel().needsRemakeLineTable(null);
        }

        // Clear the undo stack if this unit is directable
        if (this.isDirectable()) NtEditorWindowController.getInstance().getDocument().clearUndo();
    }

    /**
     * フォーカス不可か否かを返す.
     *
     * @return オーナーでないか、編集ロック中なら true
     */
    @Override
    public boolean noFocusing() {
        //  オーナーでない場合
        if (!isOwnerAndEditability()) return true;

        //  共有編集対象であり、編集ロック中か
        if (!isEnableLockShareEditing() || !isLockingShareEditing()) {
            return false;
        }

        return true;
    }

    /**
     * 編集可能確認.
     * return yes なら編集可能であり、no なら編集不可.
     *
     * @return 編集可能か否か
     */
    public boolean isEditableTextUnit() {

        // Editing is refused only when the caller is the owner with edit rights not met, or when
        // share-edit locking is on and the sheet is locked. Restoring or temporarily restored
        // pages, a missing page or main sheet, and an undo/redo in progress all count as editable.
        if (!isOwnerAndEditability()) return false;

        //  共有編集対象であり、編集ロック中か
        if (!isEnableLockShareEditing()) {
            return true;
        }

        //  適用先ページがPurging状態からの復元中か、一時的に復活しているか
        NtPageController page = this.getPageController();
        if (null == page) {
            return true;
        }
        if (page.isOnRestoringPurging()
                || page.isTemporaryRestored()) {
            return true;
        }

        //  アクティブシートの取得
        NtNoteController note = null;
        NtEditorWindowController ewc = NtEditorWindowController.getInstance();
        if (null != ewc) note = ewc.getMainSheet();
        if (null == note) return true;

        //  Undo/Redo中か
        if (note.isDoingUndoRedoCommand()) {
            return true;
        }

        //  シートの編集ロック中か
        if (!isLockingShareEditing()) {
            return true;
        }

        return false;
    }

    /**
     * 選択可能確認.
     * return yes なら選択可能であり、no なら選択不可.
     *
     * @return 選択可能か否か
     */
    public boolean isSelectableTextUnit() {
        // The same rules as isEditableTextUnit apply here.
        if (!isOwnerAndEditability()) return false;

        //  共有編集対象であり、編集ロック中か
        if (!isEnableLockShareEditing()) {
            return true;
        }

        //  適用先ページがPurging状態からの復元中か、一時的に復活しているか
        NtPageController page = this.getPageController();
        if (null == page) {
            return true;
        }
        if (page.isOnRestoringPurging()
                || page.isTemporaryRestored()) {
            return true;
        }

        //  アクティブシートの取得
        NtNoteController note = null;
        NtEditorWindowController ewc = NtEditorWindowController.getInstance();
        if (null != ewc) note = ewc.getMainSheet();
        if (null == note) return true;

        //  Undo/Redo中か
        if (note.isDoingUndoRedoCommand()) {
            return true;
        }

        //  シートの編集ロック中か
        if (!isLockingShareEditing()) {
            return true;
        }

        return false;
    }

    @Override
    public void onToggleImeAndMazecHideAfter() {
        if (NtMazecImsManager.isUseMazec()) {
            // After the toggle hides the IME, input is restarted with no view so the system IME
            // drops this connection.
            NtMazecImsManager.getInstance().finishInput();
        }

        InputMethodManager im = (InputMethodManager) _viewForSI.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != im) {
            im.restartInput(null);
        }
    }

    @Override
    public void onToggleImeAndMazecShowBefore() {
        // Before the toggle shows the IME, input is restarted on this unit's view so the system
        // IME reconnects to it.
        InputMethodManager im = (InputMethodManager) _viewForSI.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != im) {
            im.restartInput(_viewForSI);
        }

        if (NtMazecImsManager.isUseMazec()) {
            EditorInfo eInfo = new EditorInfo();
            eInfo.packageName = "";
            NtMazecImsManager.getInstance().startInput(_viewForSI.createInputConnection(eInfo), eInfo);
        }
    }

    /**
     * Updates the sprite size from the model.
     *
     * @param source is the data model.
     */
    private void update(IModel source) {
        // A missing width or height is read as 0.
        float width = (float) source.getPropertyAsDouble("width", 0.0);
        float height = (float) source.getPropertyAsDouble("height", 0.0);

        getBaseSprite().setWidth(width);
        getBaseSprite().setHeight(height);
        textSprite.invalidate();

        updateMaxMaxWidthHeight();
    }

    /**
     * 指定位置を含む行以降を再描画する.
     *
     * @param textPosition 再描画の開始位置(null なら全体)
     */
    @Override
    public void setNeedsDisplayFrom(TextPosition textPosition) {

        if (null == textPosition) {
            setNeedsDisplay();
        } else {
            TextModel textModel = getTextModel();
            LineTable lineTable = textModel.getLineTable();
            boolean isVertical = textModel.getVerticalWriting();

            RectF mavRect = new RectF();
            _sprite.buildBounds(mavRect);

            RectF startCaretRect = getTextModel().caretRectInWholeViewForPosition(textPosition);
            // A position at the very start of the text has no earlier line. The redraw then starts
            // at the right edge of the sprite for vertical writing, or at y = 0 for horizontal
            // writing.
            if (textPosition.swsaOffset == 0 && textPosition.textOffset == 0) {
                if (isVertical) {
                    startCaretRect.right = mavRect.right;
                } else {
                    startCaretRect.top = 0;
                }
            } else {
                // Stepping back one line makes the redraw start right after the previous line
                // ends. For example, a position on line 3 uses line 2's frame, so a horizontal
                // redraw starts at line 2's top plus its height.
                int lineIndex = lineTable.getLineIndex(textPosition);
                if (lineIndex >= 1) {
                    lineIndex--;
                }
                LineInfo lineInfo = lineTable.getLineInfoAtIndex(lineIndex);

                RectF rect = new RectF();
                RectUtils.setOrigin(rect, lineInfo.origin);
                RectUtils.setSize(rect, lineInfo.size);

                // After the step back, index 0 means the position is on the first or second line.
                // The redraw then covers the whole text from the sprite's edge.
                boolean bFirstLine = (lineIndex >= 1) ? false : true;
                if (!bFirstLine) {
                    if (isVertical) {
                        startCaretRect.right = rect.left;
                    } else {
                        startCaretRect.top = rect.top + rect.height();
                    }
                } else {
                    if (isVertical) {
                        startCaretRect.right = mavRect.right;
                    } else {
                        startCaretRect.top = 0;
                    }
                }
            }

            // Vertical lines run from right to left, so the dirty area runs from the left edge to
            // startCaretRect.right. Horizontal lines run downward, so it runs from
            // startCaretRect.top to the bottom.
            if (isVertical) {
                mavRect.top = 0;
                mavRect.right = startCaretRect.right;
            } else {
                mavRect.left = 0;
                mavRect.top = startCaretRect.top;
            }
            setNeedsDisplay(mavRect);
        }
    }

    /**
     * テキストユニット全体の再描画をリクエストする. Requests a redraw of the text unit
     */
    @Override
    public void setNeedsDisplay() {
        RectF bounds = textSprite.getBounds();
        // The bounds are widened by 4 to the right and bottom so pixels drawn just past the sprite
        // edge are also invalidated. The invalidation runs later on the handler thread, and the
        // null check covers a sprite cleared before it runs.
        bounds.set(bounds.left, bounds.top, bounds.right + 4.0f, bounds.bottom + 4.0f);
        CmTaskManager.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != textSprite) {
                    textSprite.invalidate(bounds);
                }
            }
        });
    }

    /**
     * 一部分の再描画. Requests a redraw of a portion of this sprite
     */
    public void setNeedsDisplay(RectF rect) {
        final Rect rect2 = new Rect();
        // roundOut rounds outward to whole pixels so partly covered pixels are redrawn. For
        // example, left 1.2 and right 3.7 become 1 and 4.
        rect.roundOut(rect2);
        CmTaskManager.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != textSprite) {
                    textSprite.invalidate(new RectF(rect2));
                }
            }
        });
    }

    /**
     * Returns the rectangle to redraw for the given range.
     *
     * @param range range
     */
    private RectF getInvalidateRangeRect(TextRange range) {

        RectF invalidateRect = new RectF();

        // An empty selection only needs its caret rectangle redrawn.
        if (range.isEmpty()) {
            invalidateRect = getTextModel().caretRectInWholeViewForPosition(range.getEnd());
        } else {
            // Normalizing makes start come before end, so the start line and end line are not
            // swapped.
            TextRange tempRange = range.getNormalizedTextRange();
            TextPosition start = tempRange.getStart();
            TextPosition end = tempRange.getEnd();
            LineTable lineTable = getTextModel().getLineTable();

            int startIndex = lineTable.getLineIndex(start);
            int endIndex = lineTable.getLineIndex(end);

            LineInfo lineInfoA = lineTable.getLineInfoAtIndex(startIndex);
            LineInfo lineInfoB = lineInfoA;
            if (startIndex != endIndex)
                lineInfoB = lineTable.getLineInfoAtIndex(endIndex);

            RectF rectStart = lineTable.getRectOfTextPosition(start, getTextModel());

            // The start rectangle is stretched to the sprite's right edge, so the rest of the
            // first selected line is redrawn.
            if (rectStart.right < textSprite.getWidth()) {
                RectUtils.setWidth(rectStart, textSprite.getWidth() - rectStart.left);
            }

            RectF rect = RectUtils.RectBySize(
                    lineInfoA.origin.x,
                    lineInfoA.origin.y,
                    lineInfoA.size.width,
                    lineInfoA.size.height);

            // The start rectangle takes its top and height from its union with the start line's
            // frame, so it covers the full line height.
            rect = RectUtils.union(rectStart, rect);

            rectStart.top = rect.top;
            RectUtils.setHeight(rectStart, rect.height());

            RectF rectEnd = lineTable.getRectOfTextPosition(end, getTextModel());

            float widthTemp = rectEnd.right;

            // The end rectangle is stretched left to x = 0 (or kept if already negative), so the
            // end line is redrawn from its beginning to the end position.
            rectEnd.left = Math.min(rectEnd.left, 0);
            RectUtils.setWidth(rectEnd, widthTemp - rectEnd.left);

            rect = RectUtils.RectBySize(
                    lineInfoB.origin.x,
                    lineInfoB.origin.y,
                    lineInfoB.size.width,
                    lineInfoB.size.height);

            rect = RectUtils.union(rectEnd, rect);

            rectEnd.top = rect.top;
            RectUtils.setHeight(rectEnd, rect.height());

            // The union of the start and end rectangles also covers every line between them.
            invalidateRect = RectUtils.union(rectStart, rectEnd);
        }
        return invalidateRect;
    }

    /**
     * Request a re-draw for a range of rectangular side.
     * Specify the text range of the target
     * If null is specified, the selected range of the text model is used
     *
     * @param range range(nullable)
     */
    public void invalidateRange(TextRange range) {

        TextModel model = getTextModel();
        TextRange tempRange = range;

        // A null range means the current selection is redrawn.
        if (null == range) {
            tempRange = model.getSelectedTextRange();
        }

        RectF invalidateRect = getInvalidateRangeRect(tempRange);

        setNeedsDisplay(invalidateRect);
    }

    @Override
    public TextModel getTextModel() {
        return (TextModel) getModel();
    }

    @Override
    public TextRange getSelectedTextRange() {
        return getTextModel().getSelectedTextRange();
    }

    public void setSelectedTextRange(TextRange newRange) {
        TextModel model = getTextModel();

        TextRange oldRange = model.getSelectedTextRange();
        model.setSelectedTextRange(newRange);

        // Scrolling follows the edge that moved. If the start changed, the start is shown;
        // otherwise, the end is shown. An empty selection always scrolls to its caret.
        if (!caretNotHide()) {
            if (!newRange.isEmpty()) {
                if (!oldRange.getStart().equals(newRange.getStart()))
                    scrollRectToVisible(model.caretRectInWholeViewForPosition(newRange.getStart()), false);
                else if (!oldRange.getEnd().equals(newRange.getEnd()))
                    scrollRectToVisible(model.caretRectInWholeViewForPosition(newRange.getEnd()), false);
            } else
                scrollRectToVisible(model.caretRectInWholeViewForPosition(newRange.getEnd()), false);
        }

        // Both the old and the new selection are redrawn, so the highlight or caret is erased at
        // the old place and drawn at the new one. A non-empty selection redraws the whole unit; an
        // empty one redraws only its caret rectangle.
        if (!oldRange.isEmpty()) {
            setNeedsDisplay();
        } else {
            setNeedsDisplay(model.caretRectInWholeViewForPosition(oldRange.getEnd()));
        }

        if (!newRange.isEmpty()) {
            setNeedsDisplay();
        } else {
            setNeedsDisplay(model.caretRectInWholeViewForPosition(newRange.getEnd()));
        }

        // Any change of selection leaves menu mode and stroke re-edit mode.
        cancelMode(CancelModeType.MenuAndStrokeReedit);
    }

    /**
     * 指定点に最も近い位置へキャレットを移動する. Moves the caret to the position closest to the point
     *
     * @param point point
     */
    public void moveCaretToPoint(PointF point) {
        final TextModel model = getTextModel();
        TextPosition textPosition = model.closestPositionToPoint(point);

        setSelectedTextRange(new TextRange(textPosition));

        notifySelectedRangeChanged(true);
    }

    /**
     * Move cursor to end of document.
     */
    private void moveCaretToEnd() {
        final TextModel model = getTextModel();
        TextPosition textPosition = model.endOfDocument();
        setSelectedTextRange(new TextRange(textPosition));

        notifySelectedRangeChanged(true);
    }

    /**
     * 矩形変更.
     * ラバーバンドによるリサイズ時に呼び出される.
     */
    public boolean rubberBandChanged(GeometricProps geometricPropsSelf) {

        //  リサイズ時にストローク再編集モードを終了する
        leaveStrokeReeditMode();

        //  Avoid zero width or height
        if (geometricPropsSelf.size != null) {
            SizeF todo = new SizeF(geometricPropsSelf.size);
            // A width or height of 0 is replaced by 0.5, so the unit never collapses to zero size.
            // The props are replaced only when a value changed.
            if (0 == todo.width) todo.width = 0.5f;
            if (0 == todo.height) todo.height = 0.5f;

            if (!geometricPropsSelf.size.equals(todo))
                geometricPropsSelf.size = todo;
        }
        // Queueing on the stage is on for the whole resize and turned off before returning. The
        // pending resize undo data and the drag-inhibit flag are reset first, so each rubber-band
        // change starts a fresh undo state inside its own edit task.
        getStage().setQueueing(true);
        this.preResizeUndoData = null;
        this.inhibitAddSelfResizeUndo = false;

        startEditTextTask("textUnitResize");

        boolean ret = setGeometricPropsSelf(geometricPropsSelf, this, false, false, false, null, false, null, false);

        endEditTextTask();

        getStage().setQueueing(false);
        return ret;
    }

    /**
	 * UnTextUnit's TextSprite.
	 * @brief
	 */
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
				NsReceivedDirection receivedDirection = receivedDirections.get(i);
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
	private ControllerContext.MediaType mediaType;

	// focus
	private NtDocument.EditMode		editMode = null;		// 最後に知ったeditMode
	private NtDocument.ToolMode toolMode;
	/** 再変換・再編集の種別。未変換の状態では、ReeditMode.ReNone。 */
	ReeditMode _reeditMode;

	//
	// LOCAL DEFS 
	static class UndoModelDef
	{
		public static final String MODELTYPE_TEXTEDIT =		"textUnitUndo";
		public static final int VERSION_LATEST_TEXTEDIT =	2;
	}
	/** 再編集候補範囲を探索開始する位置。 */
	TextPosition _fromPosOnSearchNextReeditRange;
	/** 最終的に表示している変換候補の範囲。 */
	TextRange _lastCandidateRangeForConvert;

	/**
	 * The mode is set before searching, and it is reset to ReNone when no stroke range is found.
	 */
	private void enterStrokeReeditMode(final ReeditMode reeditMode) {

		NtEditorWindowController.getInstance().showSoftInput(_viewForSI);
		_reeditMode = reeditMode;

		// 選択範囲を取得
		TextRange selectedTxtRange = this.getTextModel().getSelectedTextRange();

		// 選択範囲内の連続したストロークを検索
		TextRange txtRange = searchFirstContinualStrokesInRange(selectedTxtRange);
		// 範囲内に無い場合は選択開始位置以降から検索
		if (txtRange == null) {
			// When the selection contains no strokes, the search continues forward from the
			// selection start.
			txtRange = searchNextStrokesFromPosition(selectedTxtRange.getStart(), false);
		}
		if (txtRange != null) {

			// 再変換モードなら同時に再変換を開始する。
			if (ReeditMode.Reconvert == reeditMode) {
				// Reconvert starts here, before the range is recorded and the strokes are sent.
				this.startReconvertTask(txtRange);
			}

			_lastCandidateRangeForConvert = txtRange;
			this.getMazecAction().setStrokeReedit(true);
			isStrokeReditMode = true;
			sendStrokesInRange(txtRange);
		} else {
			_reeditMode = ReeditMode.ReNone;
		}
	}

	private boolean leaveStrokeReeditMode() {

		// This returns false without changing anything while a reconvert cancel is in progress,
		// which prevents re-entry from that cancel.
		if(_duringCancelReconvertTask) {
			return false;
		}

		// Pending reconvert work is cancelled only when undo data for it was saved.
		if (isStrokeReconvertMode() && _undoDatasForReconvert != null) {
			this.cancelReconvertTask();
		}

		// A pending mode survives leaving, so it can be switched back to active later. Active
		// modes reset to ReNone.
		if(!reeditModeIsPending(_reeditMode)) {
			_reeditMode = ReeditMode.ReNone;
		}
		_fromPosOnSearchNextReeditRange = null;
		_lastCandidateRangeForConvert = null;

		// The return value is true only if reedit mode was actually active and has now been left.
		if (isStrokeReeditMode()) {
			this.getMazecAction().setStrokes(null);
			this.getMazecAction().setStrokeReedit(false);
			isStrokeReditMode = false;
			return true;
		} else {
			return false;
		}
	}

	private static boolean reeditModeIsPending(ReeditMode reeditMode) {
		int intVal = reeditMode.toIntValue();
		return intVal < 0;
	}

	/**
	 * Reedit and RePendingReedit map to each other (1 and -1), and so do Reconvert and
	 * RePendingReconvert (2 and -2). ReNone maps to itself.
	 */
	private static ReeditMode switchReeditPendingMode(ReeditMode reeditMode) {
		int intVal = reeditMode.toIntValue();
		return ReeditMode.fromIntValue(-intVal);
	}

	/**
	 * Both the active and the pending reconvert modes count as reconvert.
	 */
	private static boolean isReconvertMode(ReeditMode reeditMode) {
		return (ReeditMode.Reconvert == reeditMode || ReeditMode.RePendingReconvert == reeditMode);
	}

	public boolean isStrokeReconvertMode() {
		return isStrokeReeditMode() && isReconvertMode(_reeditMode);
	}

	public boolean isStrokeReeditMode() {
		return isStrokeReditMode;
	}

	/**
	 * This does nothing outside reedit mode. When no further candidate is found, reedit mode is
	 * left.
	 */
	private void reeditNextStrokes() {
		if (!isStrokeReeditMode()) {
			return;
		}

		// 次に編集する候補を取得
		TextRange nextTxtRange = searchNextStrokesFromPosition(_fromPosOnSearchNextReeditRange, true);

		// reconvertモード時、現在の候補範囲と次の候補範囲が同位置の場合は次の候補が無いとみなす。
		if (nextTxtRange != null && isStrokeReconvertMode() && _lastCandidateRangeForConvert.getStart().compareTo(nextTxtRange.getStart()) == 0 && _lastCandidateRangeForConvert.getEnd().compareTo(nextTxtRange.getEnd()) == 0) {
			nextTxtRange = null;
		}

		if (nextTxtRange != null) {
			// 再変換モードなら再変換を開始する
			if (isStrokeReconvertMode()) {
				this.startReconvertTask(nextTxtRange);
			}

			// 再編集に入る。
			sendStrokesInRange(nextTxtRange);
			// The candidate is recorded after sending, so the next comparison sees this range.
			_lastCandidateRangeForConvert = nextTxtRange;
		} else {
			leaveStrokeReeditMode();
		}
	}
	private static final SpellCheckerSession.SpellCheckerSessionListener _scslForSpellCheckAvailable;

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

	// 検査例外を宣言なしで再送出する
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception be thrown without declaring it; the method
		// never returns normally.
		throw (T) thrown;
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

	static {
		if (NtFeatureManager.getInstance().isAvailable(NtFeature.TextSpellCheck)) {
			// android の機能で入力中に赤波線をつけるかどうかのオプション設定があるのでそれの準備をする.
			_checkSpelling = NtUserDefaults.getInstance().getBoolValue(
					"MMJTextUnitAutoSpellCheck", false);
		}
		else {
			_checkSpelling = false;
		}
		// Per-thread flag, false until set, so a size change on one thread does not affect another
		// thread.
		duringChangeUnitSizeByRemakeLineTable = new ThreadLocal<Boolean>() {
			@Override
			protected Boolean initialValue() {
				return false;
			}
		};
		// Both callbacks ignore their results.
		_scslForSpellCheckAvailable = new SpellCheckerSession.SpellCheckerSessionListener() {
			@Override
			public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
			}

			@Override
			public void onGetSuggestions(SuggestionsInfo[] results) {
			}

		};
	}

	public UnTextUnit(final ControllerContext context, IModel model, String id) {
		super(context, model, id);
		// The undo self-buffer is turned on and the undo/redo listener is registered before the
		// model is attached and update() runs.
		undoSelfBufferOn();
		this.getAppFrame().addUndoOrRedoListener(this);
		editing = false;
		this.mediaType = context.mediaType;
		NtNoteController nc = this.getDocument().getMainSheet();
		this.editMode = nc.getEditMode();
		this.toolMode = nc.getToolMode();
		this._reeditMode = ReeditMode.ReNone;
		this._fromPosOnSearchNextReeditRange = null;
		this._lastCandidateRangeForConvert = null;
		TextModel tm = (TextModel) model;
		// textSprite is assigned nowhere in this file before this call. The model's delegates are
		// set to this unit before update(model).
		textSprite.setTextModel(tm);
		tm.unitControllerDelegate = this;
		tm.setEditTextUndoManager(this);
		tm.getStringWsArrayObject().swsArrayDelegate = this;
		this._alive = true;
		_timerForSendToCollabo = null;
		_collaboModified = false;
		_registerCollabo = false;
		update(model);

		_rubberBand = new UnRubberBandSupport(this,
				new UnRubberBandSupport.IRubberBandSupportCallback() {

					@Override
					public Boolean onRubberBandChanged(GeometricProps geometry) {
						return UnTextUnit.this.rubberBandChanged(geometry);
					}

					@Override
					public RbConstants.Activity hitTest(RbRubberBandAction action,
							PointF location) {
						RbConstants.Activity activity = action.activity();
						// テキストが選択されている場合は本体のドラッグを無効にする。
						if (RbConstants.Activity.BODY == activity) {
							if (UnTextUnit.this.getSelectedTextRange().isEmpty() == false) {
								activity = RbConstants.Activity.NONE;
							}
						}
						return activity;
					}

					@Override
					public boolean notifyOutOfBoundsTapped(PointF location,
							boolean multiSelect) {
						UnTextUnit.this.onTappedOutOfBounds(location,
								multiSelect);
						// Returns true, so an out-of-bounds tap is always reported as consumed.
						return true;
					}

					@Override
					public void notifyInBoundsTapped(PointF location,
							boolean multiSelect) {
						/*
						 * rubber band 内であれば通知があがるようにする
						 */
						UnTextUnit.this.onTappedInBounds(location, multiSelect);
					}
				});
		insPtCurCtrl = new InsertionPointCursorController();
		selModCurCtrl = new SelectionModifierCursorController();
		_tagIdGenerator = new CtIdGenerator(this.getModel(),
				MMJUN_TEXTMODEL_PROPERTY_CTAG_PREFIX);
		// The paragraph table is cleared, then a line-table rebuild is requested from the start
		// with the unit size adjusting itself.
		getTextModel().clearParagraphTable();
		tm.needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null,
				true);
	}

	public View getViewForSoftInput() {
		return _viewForSI;
	}

	public CtIdGenerator getTagIdGenerator() {
		return _tagIdGenerator;
	}

	public INtEditor getEditorDelegate() {
		NtDocument doc = this.getDocument();
		return doc != null ? doc.getEditorDelegate() : null;
	}

	/**
	 * Reloads the spell-check option and resets the cached option to -1 (not fetched). Call this
	 * after the settings change, because the static fields are shared by all units.
	 */
	public static void clearTextUnitSettingsCache() {
		if (NtFeatureManager.getInstance().isAvailable(NtFeature.TextSpellCheck)) {
			// android の機能で入力中に赤波線をつけるかどうかのオプション設定があるのでそれの準備をする.
			_checkSpelling = NtUserDefaults.getInstance().getBoolValue(
					"MMJTextUnitAutoSpellCheck", false);
		}
		else {
			_checkSpelling = false;
		}
		UnTextUnit.s_textUnitOption = -1;
	}

	public static IModel createNewTextModel(IModelManager mm,
			IUnTextSettings settings) {
		TextModel model = (TextModel) mm.newModel(UnTextUnit.MODELTYPE);
		model.setVersion(TextModel.MMJNT_MODELPROPVALUE_TEXT_VERSION_LATEST);
		String id = CmLocalIdManager.getInstance().generateSubIdWithType(
				"unit");
		model.setProperty("unitId", id);
		Paint widthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		widthPaint.setTextSize(settings.getTextUnitFontSize());
		SizeF resultSize = getMinSizeWithFont(widthPaint,
				settings.getTextUnitLineHeight());
		// In vertical writing the minimum size is stored with width and height swapped.
		if (settings.getTextUnitVerticalWriting()) {
			model.setProperty("width", resultSize.height);
			model.setProperty("height", resultSize.width);
		}
		else {
			model.setProperty("width", resultSize.width);
			model.setProperty("height", resultSize.height);
		}
		Integer intval = DataUtil
				.createUIColorWithCSSColorString(settings
						.getTextUnitBackgroundColor());
		int backgroundColor = intval != null ? intval.intValue() : 0;
		// Alpha is scaled from 0..1 to 0..255 and capped at 255. For example, 0.5 gives
		// round(127.5) = 128. An unparsable color string gives a base color of 0.
		backgroundColor = ColorUtils.colorWithAlpha(backgroundColor, Math.round(Math.min((settings
				.getTextUnitBackgroundColorAlpha() * 255.0f), 255.0f)));
		UnitStyles unitStyles = new UnitStyles();
		unitStyles.fontFamilyName = settings.getTextUnitFontFamily();
		unitStyles.fontSize = settings.getTextUnitFontSize();
		unitStyles.charColor = DataUtil
				.createUIColorWithCSSColorString(settings
						.getTextUnitFontColor());
		unitStyles.lineHeight = settings.getTextUnitLineHeight();
		unitStyles.ruledLineStyle = DataUtil
				.createRuledLineStyleFromString(settings
						.getTextUnitRuledLineStyle());
		unitStyles.bgColor = backgroundColor;
		unitStyles.unitBorderStyle = DataUtil
				.createBorderStyleFromString(settings
						.getTextUnitBorderStyle());
        // verticalWriting is copied from settings only when vertical writing is enabled. Otherwise
        // UnitStyles keeps its default.
        if (ModelInfo.isTextVerticalWritingEnabled) {
            unitStyles.verticalWriting = settings.getTextUnitVerticalWriting();
        }
		model.setUnitStyles(unitStyles);
		model.unitWidthSelfAdjustment = true;
		return model;

	}

	public static IModel createNewTextModelFromPlainText(String plainText,
			IModelManager mm, IUnTextSettings settings, boolean isPasteCommand) {
		TextModel tm = (TextModel) createNewTextModel(mm, settings);
		tm.setText(plainText);
		// 改行を反映した際の縦横幅をモデルのプロパティに設定。
		Paint unitSrcFontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		unitSrcFontPaint.setTextSize(settings.getTextUnitFontSize());
		SizeF minBoundsSize = getMinSizeWithFont(unitSrcFontPaint,
				settings.getTextUnitLineHeight());
		NtNoteController nc = NtEditorWindowController.getInstance()
				.getMainSheet();
		NtPageController pc = nc.getCurrentRootUnitController().getPageController();
		boolean vertical = tm.getVerticalWriting();
		float pasteMargin = 10.0f;
		// Width and height are swapped in this branch. The longest line sets the unit height,
		// capped at the paper height, and the minimum font size sets the width.
		if (vertical) {
			float longestLineWidth = tm.longestLineWidth();
			float paperHeight = pc.getPaperHeight();
			// When pasting, the cap is the smaller of the viewport and the paper, minus a 10-point
			// margin divided by the zoom. At zoom 2 the margin is 5. A zoom of 0 uses the margin
			// unchanged to avoid dividing by zero.
			if (isPasteCommand) {
				// pasteMargin / docRatioScaleで割る.
				float margin = 0.0f != nc.getZoom() ? pasteMargin / nc.getZoom()
						: pasteMargin;
				paperHeight = Math.min(pc.getViewportHeight(), paperHeight)
						- margin;
			}
			/**
			 * 縦書きの場合の縦の値を text 文字列から算出する (tm.longestLineWidth())
			 * ここでは縦横逆のコードとなっていることに注意.
			 */
			float newUnitHeight = longestLineWidth > paperHeight ? paperHeight
					: longestLineWidth;
			tm.setProperty("width", minBoundsSize.height);
			tm.setProperty("height", newUnitHeight);
		}
		else {
			double newUnitWidth = tm.longestLineWidth();
			double paperWidth = pc.getPaperWidth();
			if (isPasteCommand) {
				// pasteMargin / docRatioScaleで割る.
				float margin = 0.0f != nc.getZoom() ? pasteMargin / nc.getZoom()
						: pasteMargin;
				paperWidth = Math.min(pc.getViewportWidth(), paperWidth)
						- margin;
			}
			tm.setProperty("width", newUnitWidth > paperWidth ? paperWidth
					: newUnitWidth);
			// 横書きの場合の縦の値はフォントの最小サイズから決める
			tm.setProperty("height", minBoundsSize.height);
		}
		// Tags a pasted model so its size check runs later with the PlainTextPaste init type
		// (value 4).
		if (isPasteCommand) {
			tm.setProperty(TEXTUNIT_KEY_SIZECHECK_DOINIT,
					TextUnitSizeCheckDoInitType.TextUnitSizeCheckDoInitType_PlainTextPaste
							.toIntValue());
		}
		return tm;

	}

	private static SizeF getMinSizeWithFont(Paint paint, float lineHeightFactor) {
		// Minimum width is five widths of a full-width "Ｗ". Height is ascent plus descent, scaled
		// up by the line-height factor. A factor of 1.5 with a 20px character gives 30px. Factors
		// below 1 leave the height unscaled.
		float minWidth = paint.measureText("Ｗ") * 5;
		Paint.FontMetrics fm = paint.getFontMetrics();
		float charHeight = -fm.ascent + fm.descent;
		if (lineHeightFactor >= 1.0f) {
			float dist = lineHeightFactor - 1.0f;
			if (dist > 0) {
				charHeight += dist * charHeight;
			}
		}
		float minHeight = charHeight;
		return new SizeF(minWidth, minHeight);
	}

	/**
	 * Handles hardware keys: printable characters are inserted, DEL deletes or shortens the
	 * composing text, and arrows or Home/End move or extend the selection. Returns false when the
	 * key is left to other handlers.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int unicodeWithMeta = event.getUnicodeChar();
		boolean isCombining = (unicodeWithMeta & android.view.KeyCharacterMap.COMBINING_ACCENT) != 0;
		int unicode = unicodeWithMeta
				& android.view.KeyCharacterMap.COMBINING_ACCENT_MASK;

		// Insert UnicodeChar
		if (unicode != 0) {
			// C0 and C1 control codes are never inserted as they are. Newline-set members are
			// turned into LF (0x0a), tab (0x09) passes through, and any other control code returns
			// false.
			if (0 <= unicode && unicode <= 0x1f
					|| 128 <= unicode && unicode <= 159) {
				if (CharacterSet.newlineCharacterSet().characterIsMember(
						(char) unicode)) {
					unicode = 0x0a;
				}
				else if (unicode != 0x09) {
					return false;
				}
			}
			else if (NtMazecImsManager.isUseMazec()) {
				NsCollaboUtils.showAlertMessage(R.string.MMJNT_LSTR_HIDE_MAZEC_MESSAGE);
				NtMazecImsManager.toggleImeAndMazec();
				return true;
			}
			endReconvertTaskIfNeeded();
			// Queueing is on around the model edit and the caret check, so updates for them are
			// batched and it is turned off before listeners are notified.
			getStage().setQueueing(true);
			if (isCombining == false) {
				getTextModel().insertText(String.format("%c", unicode));
			}
			else {
				// A combining-accent key goes to insertCombiningAccent instead of insertText.
				getTextModel().insertCombiningAccent(unicode);
			}
			this.setNeedsCheckCaretHideOrNot(this.getSelectedTextRange()
					.getEnd());
			getStage().setQueueing(false);
			this.notifySelectedRangeChanged();
			this.cancelMode(CancelModeType.MenuAndStrokeReedit);
			return true;
		}

		if (KeyEvent.KEYCODE_DEL == keyCode) {
			// While a composing span exists, DEL takes the last character off the composing text
			// through the input connection, not off the model. For example, "abc" composing
			// becomes "ab". An empty span gives subSequence(0, -1), which throws.
			if (getComposingSpan() != null) {
				CharSequence cs = getTextModel()
						.getStringWsArrayObject().substringWithRange(
								getComposingSpan(), false);
				_viewForSI._ic.setComposingText(
						cs.subSequence(0, cs.length() - 1),
						1);
			}
			else {
				endReconvertTaskIfNeeded();
				getStage().setQueueing(true);
				getTextModel().deleteBackward();
				this.setNeedsCheckCaretHideOrNot(this.getSelectedTextRange()
						.getEnd());
				getStage().setQueueing(false);
				this.notifySelectedRangeChanged();
				this.cancelMode(CancelModeType.MenuAndStrokeReedit);
			}
			return true;
		}
		TextLayoutDirection selectionDirection = null;
		TextLayoutDirection moveDirection = null;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			selectionDirection = TextLayoutDirection.Left;
			break;
		case KeyEvent.KEYCODE_MOVE_HOME:
			moveDirection = event.isCtrlPressed() ? TextLayoutDirection.Up
					: TextLayoutDirection.Left;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			selectionDirection = TextLayoutDirection.Right;
			break;
		case KeyEvent.KEYCODE_MOVE_END:
			moveDirection = event.isCtrlPressed() ? TextLayoutDirection.Down
					: TextLayoutDirection.Right;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			selectionDirection = TextLayoutDirection.Up;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			selectionDirection = TextLayoutDirection.Down;
			break;
		}
		TextModel tm = getTextModel();
		if (selectionDirection != null) {
				// Shift extends the selection from its moving end. _selectBack says whether that
				// end is the start (true) or the end (false).
				if (event.isShiftPressed()) {
					TextPosition posStart = tm.getSelectedTextRange()
							.getStart();
					TextPosition posEnd = tm.getSelectedTextRange().getEnd();
					if (_selectBack) {
						posStart = tm.positionFromPosition(tm
								.getSelectedTextRange().getStart(),
								selectionDirection, 1);
					}
					else {
						posEnd = tm.positionFromPosition(tm
								.getSelectedTextRange().getEnd(),
								selectionDirection, 1);
					}
					// If the moving end crosses the fixed end, the range is stored with the ends
					// swapped and _selectBack flips, so the start is never after the end.
					if (posStart.compareTo(posEnd) <= 0) {
						setSelectedTextRange(new TextRange(posStart, posEnd));
					}
					else {
						_selectBack = !_selectBack;
						setSelectedTextRange(new TextRange(posEnd, posStart));
					}
					notifySelectedRangeChanged(true);
				}
				else {
					// Without Shift the caret collapses to one position, stepped one unit from the
					// selection's moving end.
					TextPosition fromPos = _selectBack ? tm
							.getSelectedTextRange().getStart() : tm
							.getSelectedTextRange().getEnd();
					TextPosition newPos = tm.positionFromPosition(fromPos,
							selectionDirection, 1);
					setSelectedTextRange(new TextRange(newPos));
					notifySelectedRangeChanged(true);
				}
			}
		else if (moveDirection != null) {
				// pos1 is the fixed anchor, the opposite end from the one _selectBack marks as
				// moving. Home/Up set _selectBack to true and End/Down leave it false, so the next
				// Shift move acts on the end just reached.
				TextPosition pos1 = _selectBack ? tm.getSelectedTextRange()
						.getEnd() : tm.getSelectedTextRange().getStart();
				TextPosition pos2 = null;
				_selectBack = false;
				switch (moveDirection) {
				case Up:
					_selectBack = true;
					pos2 = tm.beginningOfDocument();
					break;
				case Down:
					pos2 = tm.endOfDocument();
					break;
				case Left:
					_selectBack = true;
					// Home goes to the first position of the line that holds pos1.
					pos2 = tm.getLineTable().getLineInfoAtIndex(
							tm.getLineTable().getLineIndex(pos1)).position;
					break;
				case Right:
					// End goes to one step before the first position of the next line: Up in
					// vertical writing, Left in horizontal. On the last line it goes to the end of
					// the document.
					int idx = tm.getLineTable().getLineIndex(pos1) + 1;
					if (idx < tm.getLineTable().getLineCount()) {
						if (tm.getVerticalWriting()) {
							pos2 = tm.positionFromPosition(tm.getLineTable()
									.getLineInfoAtIndex(idx).position,
									TextLayoutDirection.Up, 1);
						}
						else {
							pos2 = tm.positionFromPosition(tm.getLineTable()
									.getLineInfoAtIndex(idx).position,
									TextLayoutDirection.Left, 1);
						}
					}
					else {
						pos2 = tm.endOfDocument();
					}
					break;
				default:
					break;
				}
				// Shift+Home/End selects between the anchor and the target in document order.
				// Otherwise the caret collapses to the target.
				if (event.isShiftPressed()) {
					if (pos1.compareTo(pos2) <= 0) {
						setSelectedTextRange(new TextRange(pos1, pos2));
					}
					else {
						setSelectedTextRange(new TextRange(pos2, pos1));
					}
					notifySelectedRangeChanged(true);
				}
				else {
					setSelectedTextRange(new TextRange(pos2));
					notifySelectedRangeChanged(true);
				}
			}
		else {
			return false;
		}
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			break;
		// Center DPAD release shows the soft keyboard for this unit's input view. Other keys
		// return false.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// showIME
			NtEditorWindowController.getInstance().showSoftInput(
					_viewForSI);
			return true;
		case KeyEvent.KEYCODE_MOVE_HOME:
		case KeyEvent.KEYCODE_MOVE_END:
			break;
		}
		return false;
	}

	/**
	 * Separate the text unit into 2 text units
	 */
	private void commandSeparateUnit() {
		if (canPerformSeparateUnit() == false) {
			return;
		}
		
		// Get the instances to use
		NtNoteController mainSheet = NtEditorWindowController.getInstance().getMainSheet();
		NtUnitController rootController = mainSheet.getCurrentRootUnitController();
		if ((rootController instanceof DrUnUnitController) == false) {
			CmLog.error("UnTextUnit.commandSeparateUnit: unknown UnitController");
			return;
		}
		DrUnUnitController unRootController = (DrUnUnitController) rootController;
		NtPageController pageController = rootController.getPageController();
		EditContext editContext = pageController.beginEdit(null);
		
		List<TextModel> newTextModels = null;
		IModel undoModel = null;
		TextModel toTextModel;
		
		// オブジェクトの分割
		//   SWSを分割位置で以下の2つに分ける。
		//     テキスト先頭から分割位置まで
		//     分割位置からテキスト末尾まで
		TextModel textModel = getTextModel();
		int endLineIndex = -1;
		List<StringWithStrokes> swsArrayBegin, swsArrayEnd;
		RectF rectDivPoint;
		// The model stays locked while positions, ranges and the caret rect are read, so that all
		// of them describe the same text state. Unlocking in finally keeps an exception from
		// leaving the model locked.
		textModel.getModelManager().lock();
		try {
			TextPosition endPosition = textModel.getSelectedTextRange().getEnd();
			TextPosition cutPosition = textModel.getSelectedTextRange().getEnd();
			// 分割位置の文字が改行ならスキップ
			boolean flagSkipNewLine = false;
			StringWithStrokes currentSws = textModel.getStringWsArrayObject().textsAtIndex(this.getSelectedTextRange().getEnd().swsaOffset);
			if (currentSws.isRenderStrokes() == false && currentSws.hasString()) {
				String string = currentSws.substringWithRange(new Range(this.getSelectedTextRange().getEnd().textOffset, 1));
				char chSource = string.charAt(0);
				CharacterSet characterSet = CharacterSet.newlineCharacterSet();
				if (characterSet.characterIsMember(chSource)) {
					flagSkipNewLine = true;
					// A newline at the split point belongs to neither half. The second half starts
					// after it, and endLineIndex stays -1 so no placeholder paragraph is added
					// later.
					cutPosition = textModel.positionFromPosition(endPosition, 1);
				}
			}
			// 分割位置の行番号を取得する
			if (flagSkipNewLine == false) {
				// This is the line that gets cut in two. It is also stored in the undo record as
				// "i".
				endLineIndex = getTextModel().getLineTable().getLineIndex(cutPosition);
			}
			// The first half runs from the document start to the original selection end. The
			// second half starts at cutPosition, which may be one character later.
			TextRange selectedTextRange = new TextRange(textModel.beginningOfDocument(), endPosition);
			swsArrayBegin = textModel.getStringWsArrayObject().getAsStringWsArrayWithRange(selectedTextRange, true);
			selectedTextRange = new TextRange(cutPosition, textModel.endOfDocument());
			swsArrayEnd = textModel.getStringWsArrayObject().getAsStringWsArrayWithRange(selectedTextRange, true);
			rectDivPoint = textModel.caretRectInWholeViewForPosition(cutPosition);
		} finally {
			textModel.getModelManager().unlock();
		}
		
		// 分割後のモデルを生成
		TextModel srcModel = createNewTextModelBySeparateUnit(swsArrayBegin, 0.0);
		double horizontalOffset;
		// The offset is the distance from the unit's leading edge to the split line. In vertical
		// writing, lines advance right to left, so it is measured from the right edge: for
		// example, width 300 with the caret left at 220 gives 80. In horizontal writing it is the
		// caret rect's bottom.
		if (textModel.getVerticalWriting() == true) {
			horizontalOffset = getWidth() - rectDivPoint.left;
		}
		else {
			horizontalOffset = rectDivPoint.bottom;
		}
		// The second unit is placed 20 units past the split line, so it does not overlap the
		// first.
		TextModel destModel = createNewTextModelBySeparateUnit(swsArrayEnd, horizontalOffset + 20.0F);
		newTextModels = Arrays.asList(srcModel, destModel);
		
		// Stroke to text 生成
		unRootController.convertStrokeToTextWithModels(newTextModels, new ArrayList<String>(), 0, Arrays.asList(0));
		
		// CTオブジェクトの分割を通知
		CtObjectListener objectListener = this.getObjectListener();
		if (objectListener != null) {
			DfController controllerSrc  = rootController.getControllerOf(srcModel);
			DfController controllerDest = rootController.getControllerOf(destModel);
			UnTextUnit unSrc  = (controllerSrc  instanceof UnTextUnit) ? (UnTextUnit) controllerSrc  : null;
			UnTextUnit unDest = (controllerDest instanceof UnTextUnit) ? (UnTextUnit) controllerDest : null;
			if (unSrc != null && unDest != null) {
				// 分割通知(divides)
				List<CtTaggableObject> createdObjects = new ArrayList<CtTaggableObject>();
				createdObjects.add(unSrc);
				createdObjects.add(unDest);
				objectListener.notifyObjectDivided(this, createdObjects);
				
				// 分割通知(transfer separated)
				
				List<CtTaggableObject> transferSourcs = new ArrayList<CtTaggableObject>();
				this.collectAllParagraphInfos(transferSourcs, false);
				
				// Phantom elements are added to the list of transfer source if they are needed
				if (endLineIndex != -1) {
					
					// When the split falls inside a line, that line becomes two paragraphs: one
					// ending the first unit and one starting the second. The placeholder element
					// fills the extra slot so that old and new paragraph infos still pair up
					// one-to-one, in order, in the transfer loop below.
					int phantomInsersionIndex = endLineIndex + 1;
					
					if (phantomInsersionIndex <= transferSourcs.size()) {
						String phantomSourceLineInfoElementBlockNo = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
						CtTaggableObject phantomElement = UnTaggableSaveObject.createObject(CtObjectType.CT_OBJTYPE_ELEM, phantomSourceLineInfoElementBlockNo, null, null);
						
						transferSourcs.add(phantomInsersionIndex, phantomElement);
					}
				}
				
				List<CtTaggableObject> transferDests = new ArrayList<CtTaggableObject>();
				unSrc .collectAllParagraphInfos(transferDests, false);
				unDest.collectAllParagraphInfos(transferDests, false);
				
				// Sources and destinations are paired strictly by position: the n-th old paragraph
				// info is transferred to the n-th new one. Any sources left over when the
				// destinations run out are reported as removed.
				for (CtTaggableObject objDest : transferDests) {
					if (transferSourcs.size() <= 0) {
						break;
					}
					
					CtTaggableObject objSrc = transferSourcs.get(0);
					objectListener.notifyObjectTransferred(objSrc, objDest);
					transferSourcs.remove(0);
				}
				
				// 残りの分割前要素を消す
				if (transferSourcs.size() > 0) {
					objectListener.notifyObjectsRemoving(transferSourcs);
				}
			}
		}
		
		// 変更前のモデルを保存
		toTextModel = getTextModel();
		
		// テキストユニット(分割前)を削除
		CmContext context = new CmContext();
		// The original unit is removed only after the notifications above, because they still read
		// its paragraph infos.
		unRootController.removeUnit(this, context);
		// The undo steps recorded during this edit are wrapped in one "separate" undo entry. The
		// entry also keeps the original model ("f"), the two new models ("t") and the split line
		// index ("i").
		undoModel = editContext.detachUndo();
		List<TextModel> fromTextModel = new ArrayList<TextModel>();
		fromTextModel.add(srcModel);
		fromTextModel.add(destModel);
		if(undoModel != null){
			IModel undoModelTmp = NtControllerUndoPerformer.makeNewUndoModelForController(
					pageController,
					"page.textunit.separate.undo",
					1);
			undoModelTmp.setProperty("m", undoModel);
			undoModelTmp.setProperty("f", toTextModel);
			undoModelTmp.setProperty("t", fromTextModel);
			undoModelTmp.setProperty("i", endLineIndex);
			
			editContext.addUndo(undoModelTmp, true);
		}
		pageController.endEdit(editContext);
	}

	/**
	 * Create a new textModel by specifying an array of StringWithStrokes objects.
	 * 
	 * @param swsArray a target array of StringWithStrokes objects
	 * @param horizontalOffset an offset of the new unit in the line-advance direction
	 * @return TextModel a created textModel
	 */
	private TextModel createNewTextModelBySeparateUnit(List<StringWithStrokes> swsArray, double horizontalOffset) {
		// Get the document
		NtEditorWindowController docWindowController = NtEditorWindowController.getInstance();
		NtNoteController mainSheet = docWindowController.getMainSheet();
		
		// Instantiate a TextModel
		TextModel destTextModel = (TextModel) createNewTextModel(docWindowController.getDocument().getModelManager(), mainSheet.getTextUnitSettings());
		// The new unit copies the source unit's styles and its width self-adjustment. A fixed size
		// is copied only along the line length, meaning height in vertical writing and width in
		// horizontal writing.
		destTextModel.setUnitStyles(getTextModel().getUnitStyles(), true);
		destTextModel.unitWidthSelfAdjustment = getTextModel().unitWidthSelfAdjustment;
		destTextModel.setStringWsArrayObject(swsArray);
		
		// Set values to the TextModel
		boolean vertical = getTextModel().getVerticalWriting();
		if (getTextModel().unitWidthSelfAdjustment == false) {
			if(vertical){
				destTextModel.setProperty("height", getHeight());
			}else{
				destTextModel.setProperty("width", getWidth());
			}
		}
		destTextModel.setProperty("rotation", getRotation());
		if(vertical){
			double rotation = getRotation();
			if (0 == rotation) {
				// Because rotation is 0, it is not necessary to use curRotatedTR
				double xPos = getX() + getWidth() - horizontalOffset;
				double yPos = getY();
				// The unit's right edge moves left by the offset, and x is then its right edge
				// minus its own width. For example, x=100, width=300 and offset 80 put the right
				// edge at 320.
				destTextModel.setProperty("x", xPos - destTextModel.getUnitWidth());
				destTextModel.setProperty("y", yPos);
			} else {
				// Because rotation is NOT 0, get position of the top-right corner (regarding rotation)
				PointF curRotatedTR = getTextModel().getRotatedTR();
				// Calculate a new Top-Right position
				if (0 != horizontalOffset) {
					double cos = Math.cos(rotation);
					double sin = Math.sin(rotation);
					// This steps the top-right corner back along the rotated x axis. With rotation
					// 0 it would reduce to x - offset, which matches the unrotated branch.
					curRotatedTR.x = (float) (curRotatedTR.x - cos * horizontalOffset);
					curRotatedTR.y = (float) (curRotatedTR.y - sin * horizontalOffset);
				}
				destTextModel.setRotatedTR(curRotatedTR);
			}
		} else {
			if (0 == getRotation()) {
				// Because rotation is 0, it is not necessary to use curRotatedTL
				destTextModel.setProperty("x", getX());
				destTextModel.setProperty("y", getY() + horizontalOffset);
			} else {
				// Because rotation is NOT 0, get position of the top-left corner (regarding rotation)
				PointF curRotatedTL = getTextModel().getRotatedTL();
				// Calculate a new Top-Left position
				if (0 != horizontalOffset) {
					double cos = Math.cos(getRotation());
					double sin = Math.sin(getRotation());
					// This steps the top-left corner along the rotated y axis by (-sin, cos) times
					// the offset. With rotation 0 it becomes y + offset, which matches the
					// unrotated branch.
					curRotatedTL.x = (float) (curRotatedTL.x - sin * horizontalOffset);
					curRotatedTL.y = (float) (curRotatedTL.y + cos * horizontalOffset);
				}
				destTextModel.setRotatedTL(curRotatedTL);
			}
		}
		
		return destTextModel;
	}

	public static  boolean canPerformTextUnitCombine() {
		return (getTextUnitCombineUnits() != null);
	}

	/**
	 * Returns the selected units only when all of them can be merged: the feature is available,
	 * two or more units are selected, no stroke or shape is selected, every unit is an editable
	 * text unit, and all share one writing direction. Otherwise it returns null.
	 */
	private static  List<NtUnitController> getTextUnitCombineUnits() {
		NtFeatureManager featureManager = NtFeatureManager.getInstance();
		if (featureManager.isAvailable(NtFeature.CombineTextUnit) == false) {
			return null;
		}
		// Get the target unit
		NtNoteController mainSheet = NtEditorWindowController.getInstance().getMainSheet();
		NtUnitController rootController = mainSheet.getCurrentRootUnitController();
		DrUnUnitController unRootController = (rootController instanceof DrUnUnitController) ? (DrUnUnitController) rootController : null;
		List<NtUnitController> selectedList = (unRootController != null) ? unRootController.getSelectedUnitControllers() : null;
		
		if(selectedList == null || selectedList.size() < 2){
			return null;
		}
		
		// check if selecting stroke/shape.
		if (unRootController != null) {
			if(unRootController.isSelectingStroke() == true		// 描画ストロークが選択された
					|| unRootController.isSelectingShape() == true){	// 図形が選択された
				return null;
			}
		}
		// check selection
		boolean vertical = false;
		boolean horizontal = false;
		
		
		for(NtUnitController controller: selectedList){
			
			if((controller instanceof UnTextUnit) == false){
				return null;
			}
			
			TextModel textModel = ((UnTextUnit) controller).getTextModel();
			if(textModel.getVerticalWriting()){
				vertical = true;
			}else{
				horizontal = true;
			}
			
			
			// A mix of vertical and horizontal units cannot be merged, because the merged text has
			// only one writing direction.
			if(vertical && horizontal){
				return null;
			}
			
			
			if(!((UnTextUnit) controller).isEditableTextUnit()){
				return null;
			}
		}
		
		
		return selectedList;
	}

	public static boolean commandTextUnitCombine() {
		
		List<NtUnitController> selectedList = getTextUnitCombineUnits();
		if(selectedList == null){
			return false;
		}
		
		
		// 実処理
		
		NtEditorWindowController docWindowController = NtEditorWindowController.getInstance();
		
		// Get the document
		NtNoteController mainSheet = docWindowController.getMainSheet();
		// Get the target unit
		NtUnitController rootController = mainSheet.getCurrentRootUnitController();
		
		if (rootController instanceof DrUnUnitController) {
			DrUnUnitController unRootController = (DrUnUnitController) rootController;
			
			
			NtPageController pageController = rootController.getPageController();
			EditContext editContext = pageController.beginEdit(null);
			
			boolean vertical = ((UnTextUnit)selectedList.get(0)).getTextModel().getVerticalWriting();
			
			// Bound rects are cached by model ID, so each unit's rect is computed once rather than
			// on every comparison during the sort.
			final SparseArray<RectF> minBoundRectList = new SparseArray<RectF>();
			// sort
			Collections.sort(selectedList, new Comparator<NtUnitController>() {
				
				@Override
				public int compare(NtUnitController lhs, NtUnitController rhs) {
					
					
					RectF lRect = minBoundRectList.get(lhs.getModelID());
					if(lRect == null){
						lRect =  ((UnTextUnit) lhs).getMinBoundRect();
						minBoundRectList.put(lhs.getModelID(), lRect);
					}
					
					RectF rRect = minBoundRectList.get(rhs.getModelID());
					if(rRect == null){
						rRect =  ((UnTextUnit) rhs).getMinBoundRect();
						minBoundRectList.put(rhs.getModelID(), rRect);
					}
					
					
					// Vertical units are ordered right to left, the order in which vertical lines
					// are read. Ties fall back to narrower width, then to top and height.
					if(vertical){
						if(lRect.right > rRect.right){
							return -1;
						}else if(rRect.right > lRect.right){
							return 1;
						}else if(lRect.width() < rRect.width()){
							return -1;
						}else if(rRect.width() < lRect.width()){
							return 1;
						}else if(lRect.top < rRect.top){
							return -1;
						}else if(rRect.top < lRect.top){
							return 1;
						}else if(lRect.height() < rRect.height()){
							return -1;
						}else if(rRect.height() < lRect.height()){
							return 1;
						}
						return 0;
						
					}else{
						// Horizontal units are ordered top to bottom, then left to right. Ties at
						// the same top go to the shorter unit first.
						if(lRect.top < rRect.top){
							return -1;
						}else if(rRect.top < lRect.top){
							return 1;
						}else if(lRect.height() < rRect.height()){
							return -1;
						}else if(rRect.height() < lRect.height()){
							return 1;
						}else if(lRect.left < rRect.left){
							return -1;
						}else if(rRect.left < lRect.left){
							return 1;
						}else if(lRect.width() < rRect.width()){
							return -1;
						}else if(rRect.width() < lRect.width()){
							return 1;
						}
						return 0;
						
					}
					
				}
			});
			
			// The first unit in reading order supplies the styles, the rotation and the anchor
			// corner of the merged unit.
			UnTextUnit baseUnit = (UnTextUnit) selectedList.get(0);
			TextModel baseTextModel = baseUnit.getTextModel();
			
			
			// 選択解除
			unRootController.deselect();
			
			// 新規テキストを投入
			
			// UnitStyle
			TextModel textModel = (TextModel) createNewTextModel(docWindowController.getDocument().getModelManager(), mainSheet.getTextUnitSettings());
			if(vertical){
				// The merged model starts at size 1 across the line. Its size along the line is
				// set later, and only if some source unit has a fixed size.
				textModel.setProperty("width", 1);
			}else{
				textModel.setProperty("height", 1);
			}
			textModel.setUnitStyles(baseTextModel.getUnitStyles());
			
			//StringWithStroke
			StringWithStrokesArray swsArray = textModel.getStringWsArrayObject();
			
			List<CtTaggableObject> selectSrcList = new ArrayList<CtTaggableObject>();
			List<CtTaggableObject> destSrcList = new ArrayList<CtTaggableObject>();
			
			List<TextModel> fromModels = new ArrayList<TextModel>();
			
			
			
			double length = 0;
			
			MutableParagraphStyle appendedParagraphStyle = null;
			for(int i = 0 ; i < selectedList.size(); i++){
				NtUnitController unit = selectedList.get(i);
				if(unit instanceof UnTextUnit){
					
					
					TextModel srcTextModel = (TextModel) unit.getModel();
					
					if (!srcTextModel.unitWidthSelfAdjustment) {
						if (vertical) {
							length = Math.max(length, unit.getHeight());
						}
						else {
							length = Math.max(length, unit.getWidth());
						}
					}
					
					StringWithStrokesArray srcSwsArray = srcTextModel.getStringWsArrayObject();
					int count = srcSwsArray.getCount();
					for (int sIndex = 0; sIndex < count; sIndex++) {
						StringWithStrokes sws = srcSwsArray.textsAtIndex(sIndex);
						if (sws != null) {
							StringWithStrokes copy = new StringWithStrokes(sws);
							// Each copied paragraph gets a copy of its style with personal info
							// left out, so it does not share a style object with the source unit.
							copy.setParagraphStyle(sws.getParagraphStyle().cloneMutableExceptPersonalInfo());
							swsArray.addStringWs(copy);
							appendedParagraphStyle = sws.getParagraphStyle();
						}
					}
					
					
					
					// Units are joined with a newline after every unit except the last. The
					// newline takes the style of the last paragraph appended before it.
					if(i != selectedList.size() - 1){
						//最後以外なら改行付与
						StringWithStrokes newLine = new StringWithStrokes("\n");
						//改行の属性はモデル結合の境界上部の属性
						if(appendedParagraphStyle != null){
							newLine.setParagraphStyle(appendedParagraphStyle.cloneMutableExceptPersonalInfo());
						}
						swsArray.addStringWs(newLine);
					}
					
					selectSrcList.add((UnTextUnit)unit);
					fromModels.add(srcTextModel);
					
					UnTextUnit srcUnit = (UnTextUnit) unit;
					srcUnit.collectAllParagraphInfos(destSrcList, false);
					
				}
			}
			
			
			// A length of 0 means every source unit adjusts its own width, so the merged unit
			// keeps self-adjustment. Otherwise it takes the largest fixed size among the sources.
			if (0 < length) {
				textModel.unitWidthSelfAdjustment = false;
				if(vertical){
					textModel.setProperty("height", length);
				}else{
					textModel.setProperty("width", length);
				}
			}
			
			
			// set position
			textModel.setProperty("rotation", baseUnit.getRotation());
			// The merged unit is pinned to the base unit's leading corner: top-right for vertical
			// writing, top-left for horizontal.
			if(vertical) {
				// set Rotated TR corner point
				textModel.setRotatedTR(baseTextModel.getRotatedTR());
				
			}
			else {
				// set Rotated TL corner point
				textModel.setRotatedTL(baseTextModel.getRotatedTL());
			}
			
			
			List<String> virtualIds = new ArrayList<String>();
			int textAppendIndex = -1;
			
			// Stroke to text 生成
			unRootController.convertStrokeToTextWithModels(Arrays.asList(textModel), virtualIds, textAppendIndex, Arrays.asList(0));
			
			DfController createdController = unRootController.getControllerOf(textModel);
			UnTextUnit createdUnit = (createdController instanceof UnTextUnit) ? (UnTextUnit) createdController : null;
			
			// CTオブジェクトの結合を通知
			CtObjectListener objectListener = rootController.getObjectListener();
			if ((createdUnit != null) && (objectListener != null)) {
				
				objectListener.notifyObjectUnificated(selectSrcList, createdUnit);
				
				List<CtTaggableObject> objectsIn = new ArrayList<CtTaggableObject>();
				createdUnit.collectAllParagraphInfos(objectsIn, false);
				// As with separation, old paragraph infos are transferred to the merged unit's
				// paragraphs in order, and any left over are reported as removed.
				for (CtTaggableObject obj : objectsIn) {
					if (destSrcList.size() <= 0) {
						break;
					}
					
					CtTaggableObject objOut = destSrcList.get(0);
					objectListener.notifyObjectTransferred(objOut, obj);
					destSrcList.remove(0);
				}
				// 残りの要素があった場合は削除を通知
				if (destSrcList.size() > 0) {
					objectListener.notifyObjectsRemoving(destSrcList);
				}
			}
			
			
			
			
			// 削除
			for(NtUnitController unit: selectedList){
				
				// 結合前を削除
				CmContext context = new CmContext();
				unRootController.removeUnit(unit, context);
			}
			
			// The undo steps recorded during the merge become one "combine" undo entry, which also
			// holds the source models ("f") and the merged model ("t").
			IModel undoModel = editContext.detachUndo();
			
			
			if(undoModel != null){
				IModel undoModelTmp = NtControllerUndoPerformer.makeNewUndoModelForController(
						pageController,
						"page.textunit.combine.undo",
						1);
				undoModelTmp.setProperty("m", undoModel);
				undoModelTmp.setProperty("f", fromModels);
				undoModelTmp.setProperty("t", createdUnit.getTextModel());
				
				editContext.addUndo(undoModelTmp, true);
			}
			pageController.endEdit(editContext);
		}
		else {
			CmLog.error("UnTextUnit.commandSeparateUnit: unknown UnitController");
			return false;
		}
		
		return true;
	}

	/**
	 * The focused text unit comes first. Without one, this falls back to a text unit only when it
	 * is the sole selection and no stroke or shape is selected.
	 */
	public static UnTextUnit getSingleSelectionTextUnit() {
		UnTextUnit unTextUnit = UnTextUnitStateManager.sharedInstance().focusTextUnit();
		if (unTextUnit == null) {
			// Get the document
			NtNoteController mainSheet = NtEditorWindowController.getInstance().getMainSheet();
			NtUnitController rootUnit = mainSheet.getCurrentRootUnitController();
			DrUnUnitController unRootUnit = (rootUnit instanceof DrUnUnitController) ? (DrUnUnitController) rootUnit : null;
			
			if (unRootUnit != null) {
				List<NtUnitController> selectedList = unRootUnit.getSelectedUnitControllers();
				if (selectedList != null && selectedList.size() == 1) {
					if (unRootUnit.isSelectingStroke() == false && unRootUnit.isSelectingShape() == false) {
						NtUnitController selectedUnit = selectedList.get(0);
						if (selectedUnit instanceof UnTextUnit) {
							unTextUnit = (UnTextUnit) selectedUnit;
						}
					}
				}
			}
		}
		return unTextUnit;
	}

	/**
	 *  Text extract functions
	 */

	public static String extractTextInTextUnits(List<UnTextUnit> unTextUnitList) {
		String ret = null;
		
		if (unTextUnitList != null) {
			// The input is sorted as a copy, so the caller's list keeps its order. Units are read
			// top to bottom, then left to right.
			ArrayList<UnTextUnit> sortedList = new ArrayList<UnTextUnit >(unTextUnitList);
			Collections.sort(sortedList, new Comparator<UnTextUnit>() {
				
				@Override
				public int compare(UnTextUnit _lhs, UnTextUnit _rhs) {
					RectF lRect = _lhs.getMinBoundRect();
					RectF rRect = _rhs.getMinBoundRect();
					
					if(lRect.top < rRect.top){
						return -1;
					}else if(rRect.top < lRect.top){
						return 1;
					}else if(lRect.height() < rRect.height()){
						return -1;
					}else if(rRect.height() < lRect.height()){
						return 1;
					}else if(lRect.left < rRect.left){
						return -1;
					}else if(rRect.left < lRect.left){
						return 1;
					}else if(lRect.width() < rRect.width()){
						return -1;
					}else if(rRect.width() < lRect.width()){
						return 1;
					}
					return 0;
				}
				
				
			});
			
			
			for (UnTextUnit unTextUnit : sortedList) {
				String txt = unTextUnit.extractText();
				// An empty string counts as no text, so it adds no blank line. The texts are
				// joined with single newlines. The result is null when the list is null, empty, or
				// gives no text.
				txt = ((txt != null) && (txt.length() == 0)) ? null : txt;
				if (txt != null) {
					if ((ret != null) && (ret.length() > 0)) {
						ret += "\n";
					}
					if (ret == null) {
						ret = txt;
					} else {
						ret += txt;
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Returns the axis-aligned box that encloses the unit after rotation about its center. For
	 * example, a 100x20 unit turned 90° gives a 20x100 box with the same center.
	 */
	private RectF getMinBoundRect() {
		
		
		// ローテーションなし
		float w = this.getWidth();
		float h = this.getHeight();
		float l = this.getX();
		float r = this.getX() + w;
		float t = this.getY();
		float b = this.getY() + h;
		
		
		if (0 == this.getRotation()) {
			
			return new RectF(l, t, r, b);
		} else {
			
			// ローテーションあり
			
			float _cos = (float) Math.cos(this.getRotation());
			float _sin = (float) Math.sin(this.getRotation());
			
			
			PointF _center = new PointF(l + (w / 2.0f) , t + (h / 2.0f) );
			
			// get position of the corners rotated around the center (in view coordinate)
			//_ltView	は左、上を頂点にする
			//_rtView	は右、上を頂点にする			
			//_lbView	は左、下を頂点にする
			//_rbView	は右、下を頂点にする
			
			PointF _ltView = new PointF(_center.x + _cos * (l - _center.x) - _sin * (t - _center.y), _center.y + _sin * (l - _center.x) + _cos * (t - _center.y));
			PointF _rtView = new PointF(_center.x + _cos * (r - _center.x) - _sin * (t - _center.y), _center.y + _sin * (r - _center.x) +  _cos * (t - _center.y));
			PointF _lbView = new PointF(_center.x + _cos * (l - _center.x) - _sin * (b - _center.y), _center.y + _sin * (l - _center.x) + _cos * (b - _center.y));
			PointF _rbView = new PointF(_center.x + _cos * (r - _center.x) - _sin * (b - _center.y), _center.y + _sin * (r - _center.x) + _cos * (b - _center.y));
			
			// 回転後の4頂点のx,yの最小値・最大値から外接矩形を求める。
			float minX = Math.min(_ltView.x, Math.min(_rtView.x, Math.min(_lbView.x, _rbView.x)));
			float minY = Math.min(_ltView.y, Math.min(_rtView.y, Math.min(_lbView.y, _rbView.y)));
			
			float maxX = Math.max(_ltView.x, Math.max(_rtView.x, Math.max(_lbView.x, _rbView.x)));
			float maxY = Math.max(_ltView.y, Math.max(_rtView.y, Math.max(_lbView.y, _rbView.y)));
			
			
			return new RectF(minX, minY, maxX, maxY);
		}
		
	}
}
