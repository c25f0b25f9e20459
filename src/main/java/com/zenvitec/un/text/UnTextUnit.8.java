package com.zenvitec.un.text;
import android.graphics.Color;
import android.os.Bundle;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.forSchool.qrcode.ScQRCodeUtils;
import com.zenvitec.mazecclient.stroke.IFountainProperties;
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
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtTextUnitSettings;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.dialog.BackgroundColor;
import com.zenvitec.ui.dialog.TextUnitStyle;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextKind;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * テキストユニット用サブクラスです。
 */
public class UnTextUnit extends NtUnitController implements	IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler, LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener, INsDirectionHandler, IStringWithStrokesArrayDelegate {

	/**
	 * コマンド ID を定義します。
	 */
	public static enum CommandId {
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
	}

	/**
	 * ペンの設定用クラスです。
	 */
	private static class PenStyleSet {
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

	/** 編集モードかどうかです。 */
	private boolean editing;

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
			if (preFontSize >= 96) {
				// 拡大操作は、現在のフォントサイズが上限（96）なら何もしない
				return null;
			}
		} else if (inc < 0) {
			if (preFontSize <= 4) {
				// 縮小操作は、現在のフォントサイズが下限（4）なら何もしない
				return null;
			}
		}

		float nextFontSize = preFontSize + inc;
		// Going past a bound is clipped: size 90 with inc 10 gives inc 6 and size 96.
		if (nextFontSize >= 96) {
			inc = 96 - preFontSize;
			nextFontSize = 96;
		}

		if (nextFontSize <= 4) {
			inc = 4 - preFontSize;
			nextFontSize = 4;
		}

		// フォントサイズが指定された範囲と、その最大・最小値を得る
		List<TextRange> ranges = getTextModel().rangesFontSizeDesignated();
		float[] maxValue = getTextModel().maxFontSize(ranges);

		// 最大・最小値を超えないようにチェック
		if (0 < inc) {
			// The same bounds are checked on sizes set per character: maxValue[0] is the largest
			// and maxValue[1] the smallest. If either already sits at the bound in the step's
			// direction, nothing changes.
			if (maxValue[0] >= 96) {
				// 拡大操作は、現在のフォントサイズが上限（96）なら何もしない
				return null;
			}
		} else if (inc < 0) {
			if (maxValue[1] <= 4) {
				// 縮小操作は、現在のフォントサイズが下限（4）なら何もしない
				return null;
			}
		}

		// The step shrinks again so no set size crosses a bound. With a largest set size of 92 and
		// inc 6, inc becomes 4, while the unit default keeps the size worked out above.
		if (maxValue[0] + inc >= 96) {
			inc = (96 - maxValue[0]);
		}
		
		if (maxValue[1] + inc <= 4) {
			inc = (4 - maxValue[1]);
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
}
