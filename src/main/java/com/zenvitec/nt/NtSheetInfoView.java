/*
 * Builds a scrolling, semi-transparent panel of white text rows that describe a template. The
 * constructor takes one of two paths. For a sheet template it reads the library template file at
 * once and lists the paper size and each form element's settings. For a note template it loads the
 * document contents on a background task, then on the UI thread opens a quick-edit editor, reads
 * the settings, discards the editor and lists the result. Every row is made by a create helper and
 * appended to one vertical container through addItem, with empty spacer views between groups.
 * Touch events go to an optional gesture detector before the normal scroll handling.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.UiPaperSize;
import com.zenvitec.ui.dialog.BackgroundColor;
import com.zenvitec.ui.dialog.TextUnitBorderStyleSampleView;
import com.zenvitec.ui.dialog.TextUnitRuledLineStyleSampleView;
import com.zenvitec.un.form.UnBGFormUnit;
import com.zenvitec.un.text.FontUtils;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.UnitBorderStyle;

import java.util.List;
import java.util.Map;

/**
 * シートの情報を表示するビュー
 *
 */
public class NtSheetInfoView extends ScrollView {

	/**
	 * Width in dp of the ruled-line and border-line previews; it is converted to pixels through
	 * dipToPx when the layout params are built.
	 */
	private static final int LINE_PREVIEW_WIDTH = 50;
	private static final int TEXT_COLOR = Color.WHITE;
	/**
	 * Used as the TextView text size and also, converted as dp, as the height of the colour
	 * swatch, so the swatch matches the text height.
	 */
	private static final int TEXT_SIZE = 14;

	/**
	 * Stays null until setGestureDetector is called; onTouchEvent skips it while it is null.
	 */
	private GestureDetector _gestureDetector; 	// タッチジェスチャ
	/**
	 * Holds every row and is added as the ScrollView's single child, so all rows must go into it
	 * rather than into this view.
	 */
	private LinearLayout _container; 				// ビューを配置するコンテナ

	/**
	 * コンストラクタ
	 */
	public NtSheetInfoView(Context context, final String driveId, final String docId, boolean isNoteTemplate) {
		super(context);
		// Alpha 140 of 255 gives a black backdrop a little over half opaque behind the white text.
		setBackgroundColor(Color.argb(140, 0, 0, 0));

		_container = new LinearLayout(context);
		_container.setOrientation(LinearLayout.VERTICAL);
        // The same 20dp pixel value is used for all four sides.
        int pad = (int)CmUtils.dipToPx(20);
		_container.setPadding(pad, pad, pad, pad);

		// On the sheet-template path the rows exist before the constructor returns. On the
		// note-template path the container is attached empty and is filled later from the UI
		// thread.
		if (!isNoteTemplate) {
			// シートテンプレートの場合
			createSheetTemplateInfo(docId);

		} else {
			// ノートテンプレートの場合
			CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
				/**
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					// The editor is opened only inside this success block, so the document
					// contents have been fetched before createNoteTemplateInfo reads them.
					DvmUtil.sdDocumentManager(driveId).getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock() {
						@Override
						public Void call() throws Exception {
							// Views may only be created and added on the UI thread, so control
							// hops back here from the background callback.
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								/**
								 * @see java.lang.Runnable#run()
								 */
								@Override
								public void run() {
									createNoteTemplateInfo(driveId, docId);
								}
							});
							// The block's return type is Void, so null is the only value it can
							// return.
							return null;
						}
					}, null);
				}
			}, null, null);
		}

		// Runs on both paths. On the note-template path the container is still empty at this
		// point.
		addView(_container);
	}

	/**
	 * ジェスチャ処理の優先度を設定
	 * @param detector タッチジェスチャ
	 */
	public void setGestureDetector(GestureDetector detector)
	{
		// Replaces any earlier detector; passing null turns gesture forwarding off.
		_gestureDetector = detector;
	}

	/**
	 * タッチ処理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 設定されたジェスチャがあればそれを優先して処理する
		if (_gestureDetector != null)
		{
			// The detector's return value is ignored and the event always goes on to super, so
			// scrolling still works while a gesture is recognised.
			_gestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * シートテンプレート情報をセット
	 * @param docId テンプレートID
	 */
	private void createSheetTemplateInfo(String docId) {
		LbLibrarySheetTemplateManager templateMgr = LbLibrarySheetTemplateManager.getInstance();
		// The restored manager must be closed; the finally block below does this even if building
		// a row throws.
		IModelManager modelMgr = ModelManagerFactory.restoreModelManager(templateMgr.getLibrarySheetTemplateFile(docId));
		try {
			// シートサイズ
			addItem(createStringValueItem(R.string.SHEETINFOVIEW_SHEET_SIZE, createSheetSizeString(modelMgr)));

			// 罫線とテキスト設定
			final IModel rootModel = modelMgr.getRootModel();
			// The root's first child is taken as the system group. Its "system:form" layer holds
			// the form units whose descriptions are listed below.
			final IModel systemGroup = rootModel.getFirstChild();
			final IModel formLayer = NtPageController.layerModelForType("system:form", systemGroup);
			List<Map<String, Object>> formDesc = UnBGFormUnit.collectFormDescription(formLayer.getFirstChild(), systemGroup);
			for (Map<String, Object> desc : formDesc) {
				// Each description map carries its kind under "type". Kinds not named in this
				// switch add no row.
				switch ((UnBGFormUnit.FORMDESC_VAL_TYPE)desc.get("type")) {
					case FORMDESC_VAL_TYPE_RULEDLINE:
					case FORMDESC_VAL_TYPE_SQUARED_GRID:
					case FORMDESC_VAL_TYPE_SQUARED_DOT:
					case FORMDESC_VAL_TYPE_SQUARED_CROSS:
						addItem(craeteGroupMarginItem());
						// "lsp" is shown with one decimal, so a value of 7 becomes "7.0 mm".
						addItem(createStringValueItem(R.string.SHEETINFOVIEW_PITCH, String.format("%.1f mm", CmUtils.toFloat(desc.get("lsp")).floatValue())));
						break;
					case FORMDESC_VAL_TYPE_CALENDER_MONTHLY:
						addItem(craeteGroupMarginItem());
						// Joins the "ct" text with the start-day name derived from "csd". For
						// example, csd 6 gives the Sunday string.
						addItem(createStringValueItem(R.string.SHEETINFOVIEW_MONTHLY_CALENDAR, String.format("%s %s", (String)desc.get("ct"), getCalendarStartDayOfWeekString(CmUtils.toInt(desc.get("csd")))
								)));
						break;
					case FORMDESC_VAL_TYPE_CALENDER_YEARLY:
						addItem(craeteGroupMarginItem());
						addItem(createStringValueItem(R.string.SHEETINFOVIEW_YEARLY_CALENDAR, String.format("%s %s", (String)desc.get("ct"), getCalendarStartDayOfWeekString(CmUtils.toInt(desc.get("csd")))
								)));
						break;
					case FORMDESC_VAL_TYPE_TEXTSETTINGS:
					{
						addItem(craeteGroupMarginItem());
						// "tlh" is the line height in em, shown with one decimal. "tfs" is the
						// font size, truncated to an int, so 10.5 shows as "10".
						float lineHeight = CmUtils.toFloat(desc.get("tlh"));
						float tfs = CmUtils.toFloat(desc.get("tfs"));
						addItem(createStringValueItem(R.string.TextUnitStyle_LineSpacing, String.format("%.1f em", lineHeight)));
						addItem(createStringValueItem(R.string.TextUnitStyle_FontSize, String.format("%d", (int)tfs)));
						break;
					}
				}
			}
		}
		finally {
			modelMgr.close();
		}
	}

	/**
	 * 週の開始曜日から文字列を作成
	 * @param day 曜日 (0: 月曜 ～ 6: 日曜)
	 * @return 曜日の文字列 
	 */
	private String getCalendarStartDayOfWeekString(int day)
	{
		// Maps 0 through 6 to Monday through Sunday. Any other value returns an empty string, so
		// the calendar row shows only the type text and a trailing space.
		int id;
		switch (day)
		{
		case 0:
			id = R.string.SHEETINFOVIEW_CALENDAR_START_MON;
			break;
		case 1:
			id = R.string.SHEETINFOVIEW_CALENDAR_START_TUE;
			break;
		case 2:
			id = R.string.SHEETINFOVIEW_CALENDAR_START_WED;
			break;
		case 3:
			id = R.string.SHEETINFOVIEW_CALENDAR_START_THURS;
			break;
		case 4:
			id = R.string.SHEETINFOVIEW_CALENDAR_START_FRI;
			break;
		case 5:
			id = R.string.SHEETINFOVIEW_CALENDAR_START_SAT;
			break;
		case 6:
			id = R.string.SHEETINFOVIEW_CALENDAR_START_SUN;
			break;
		default:
			return "";
		}

		return CmUtils.getApplicationContext().getResources().getString(id);
	}

	/**
	 * ノートテンプレート情報をセット
	 * @param driveId Drive ID
	 * @param docId テンプレートID
	 */
	private void createNoteTemplateInfo(String driveId, String docId) {
		// If no editor can be opened, the default settings are shown and sheetSize stays null.
		NtNoteTemplateSettings templateSettings = new NtNoteTemplateSettings();
		String sheetSize = null;

		DvmDocumentManager mgr = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
		DvmDMResultWithEditor result;
		// The editor is null when the drive has no document manager or the quick-edit open fails.
		// The rows below are still added in both cases.
		IDvmDocumentEditor editor = (mgr != null && (result = mgr.openEditorForQuickEdit(docId)).succeeded()) ? result.getDocumentEditor() : null;
		if (editor != null) {
			try {
				templateSettings.applyFromModelMgr(editor.getModelManager()); 	// テンプレートの情報を取得
				// Recordings are looked up separately from the template settings, on the editor's
				// root model.
				templateSettings.hasRecordings = VcRecordingsManager.hasRecordings(editor.getModelManager().getRootModel());
				sheetSize = createSheetSizeString(editor.getModelManager());
			}
			finally {
				// The editor is only read, so it is closed in Discard mode, even when reading
				// throws.
				editor.closeInMode(DmDocumentManagerCloseMode.Discard);
			}
		}

		Resources res = CmUtils.getApplicationContext().getResources();

		addItem(createStringValueItem(R.string.SHEETINFOVIEW_SHEET_SIZE, sheetSize));

		addItem(craeteGroupMarginItem());
		// Null text settings are shown as empty strings, so the row keeps its title.
		addItem(createStringValueItem(R.string.SHEETINFOVIEW_TITLE_RULE, templateSettings.titleRule != null ? templateSettings.titleRule : ""));
		// Only whether a password hash is set is shown; the hash itself is never displayed.
		addItem(createStringValueItem(R.string.SHEETINFOVIEW_PASSWORD, templateSettings.passwordHash != null
				? res.getString(R.string.SHEETINFOVIEW_PASSWORD_YES)
				: res.getString(R.string.SHEETINFOVIEW_PASSWORD_NO)));

		addItem(craeteGroupMarginItem());
		addItem(createStringValueItem(R.string.SHEETINFOVIEW_FRONT_COVER, templateSettings.hasFrontCover ?
				res.getString(R.string.SHEETINFOVIEW_ON) :
				res.getString(R.string.SHEETINFOVIEW_OFF)));
		// The print-cover row appears only when a front cover exists. Its flag is negated, so
		// noFrontCoverOnPrinting false displays ON.
		if (templateSettings.hasFrontCover) {
			addItem(createStringValueItem(R.string.SHEETINFOVIEW_PRINT_COVER, !templateSettings.noFrontCoverOnPrinting ?
					res.getString(R.string.SHEETINFOVIEW_ON) :
					res.getString(R.string.SHEETINFOVIEW_OFF)));
		}

		addItem(createStringValueItem(R.string.SHEETINFOVIEW_HEADER, templateSettings.header != null ? templateSettings.header : ""));
		addItem(createStringValueItem(R.string.SHEETINFOVIEW_FOOTER, templateSettings.footer != null ? templateSettings.footer : ""));

		addItem(craeteGroupMarginItem());
		// The indented detail rows follow only when the note's own text settings are in use rather
		// than the system settings.
		addItem(createStringValueItem(R.string.SHEETINFOVIEW_TEXTUNITSTYLE_INITVALUE, !templateSettings.useNoteTextSettings ?
				res.getString(R.string.SHEETINFOVIEW_TEXTUNITSTYLE_USE_SYSTEM_SETTINGS) :
					res.getString(R.string.SHEETINFOVIEW_TEXTUNITSTYLE_USE_NOTE_SETTINGS)));
		if (templateSettings.useNoteTextSettings) {
			// A 20dp left margin indents the detail rows under their heading row.
			int offsetX = (int)CmUtils.dipToPx(20);
			addItem(createStringValueItem(R.string.TextUnitStyle_LineSpacing, String.format("%.1f em", templateSettings.textUnitStyles.lineHeight)), offsetX);
			addItem(createRuledLineStyleItem(R.string.TextUnitStyle_RuledLine, templateSettings.textUnitStyles.ruledLineStyle), offsetX);
			addItem(createUnitBorderStyleItem(R.string.TextUnitStyle_BorderLine, templateSettings.textUnitStyles.unitBorderStyle), offsetX);
			addItem(createColorValueItem(R.string.TextUnitStyle_BGColor, templateSettings.textUnitStyles.bgColor), offsetX);
			addItem(createColorValueItem(R.string.TextUnitStyle_TextColor, templateSettings.textUnitStyles.charColor), offsetX);

			String fontName = templateSettings.textUnitStyles.fontFamilyName != null ? templateSettings.textUnitStyles.fontFamilyName : "";
			String displayName = FontUtils.getDispFontFamilyName(fontName);
			// Prefers the display name for the font family. If that is null or empty it falls back
			// to the raw family name, which is itself "" when unset.
			fontName = (displayName != null && displayName.length() != 0) ? displayName : fontName;
			addItem(createStringValueItem(R.string.TextUnitStyle_Font, fontName), offsetX);
			// The font size is a Float and is truncated to a whole number for display.
			addItem(createStringValueItem(R.string.TextUnitStyle_FontSize, String.format("%d", (int)templateSettings.textUnitStyles.fontSize.floatValue())), offsetX);
		}

		addItem(craeteGroupMarginItem());
		addItem(createStringValueItem(R.string.SHEETINFOVIEW_HAS_RECORDINGS, templateSettings.hasRecordings ?
				res.getString(R.string.SHEETINFOVIEW_HAS_RECORDINGS_YES) :
				res.getString(R.string.SHEETINFOVIEW_HAS_RECORDINGS_NO)));

		// The sharing row appears only when the template carries a share dictionary.
		if (null != templateSettings.shareTemplateDic){
			addItem(craeteGroupMarginItem());
			addItem(createStringValueItem(R.string.SHEETINFOVIEW_SHARE_TEMPLATE_INFO, NsCollaboUtils.getShareTemplateInfoString(templateSettings.shareTemplateDic)));
		}
	}

	/**
	 * ビューのアイテムを追加
	 * @param item アイテム
	 */
	private void addItem(View item) {
		// A zero offset means no left margin is set.
		addItem(item, 0);
	}

	/**
	 * ビューのアイテムを追加
	 * @param item アイテム
	 * @param leftOffset 左のオフセット
	 */
	private void addItem(View item, int leftOffset) {
		// Each row fills the container's width and is only as tall as its content.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (leftOffset != 0) {
			lp.setMargins(leftOffset, 0, 0, 0);
		}
		_container.addView(item, lp);
	}

	/**
	 * シートサイズの文字列を作成
	 * @param modelMgr シートの情報を保持しているモデルマネージャ
	 * @return シートサイズの文字列
	 */
	private String createSheetSizeString(IModelManager modelMgr) {
		IModel rootModel = modelMgr.getRootModel();
		IModel systemGroup = rootModel.getFirstChild();

		SizeF paperSize = new SizeF();
		// Paper sizes are read in points, defaulting to 0.0, and are converted to mm only for the
		// fallback text.
		paperSize.width = (float)systemGroup.getPropertyAsDouble("paperWidth", 0.0);
		paperSize.height = (float)systemGroup.getPropertyAsDouble("paperHeight", 0.0);
		// Portrait only when height is strictly greater, so a square sheet is treated as
		// landscape.
		boolean orientVertical = (paperSize.height > paperSize.width);
		UiPaperSize pSize = new UiPaperSize();
		// A negative index means no standard size matched. Then, or when the matched entry has no
		// name, the size is printed as whole mm, for example "100 mm x 150 mm".
		int nIdx = pSize.GetIndex(paperSize, orientVertical);
		String str = null;
		if (nIdx >= 0) {
			str = pSize.GetPaperSize(nIdx, orientVertical).name;
		}
		if (str != null) {
			return str;
		} else {
			return String.format("%d mm x %d mm", (int)DfUtility.mmFromPoint(paperSize.width), (int)DfUtility.mmFromPoint(paperSize.height));
		}
	}

	/**
	 * タイトルと内容のフォーマット文字列を作成
	 * @param title タイトル
	 * @param value 内容
	 * @return フォーマットされた文字列
	 */
	public static String formatString(String title, String value) {
		// Uses a full-width colon between title and value. The method is public and static so
		// other code can build the same label format.
		return String.format("%s：%s", title, value);
	}

	/**
	 * グループ間のマージンアイテムを作成
	 * @return View アイテム
	 */
	private View craeteGroupMarginItem() {
		// An empty view whose 14dp minimum height separates groups of rows.
		View ret = new View(getContext());
		ret.setMinimumHeight((int)CmUtils.dipToPx(14));
		return ret;
	}

	/**
	 * 文字列の内容を表示するアイテムを作成
	 * @param titleId タイトルの文字列ID
	 * @param value 内容
	 * @return View
	 */
	private View createStringValueItem(int titleId, String value) {
		// The title comes from the application context's resources, while the TextView itself uses
		// this view's context.
		Resources res = CmUtils.getApplicationContext().getResources();

		TextView tv = new TextView(getContext());
		tv.setText(formatString(res.getString(titleId), value));
		tv.setTextSize(TEXT_SIZE);
		tv.setTextColor(TEXT_COLOR);
		return tv;
	}

	/**
	 * 色のプレビューを表示するアイテムを作成
	 * @param titleId タイトルの文字列ID
	 * @param color 色
	 * @return View
	 */
	private View createColorValueItem(int titleId, int color) {
		Resources res = CmUtils.getApplicationContext().getResources();

		LinearLayout container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.HORIZONTAL);

		{
			TextView tv = new TextView(getContext());
			// The title is formatted with an empty value, so the label ends in the colon and the
			// preview sits to its right.
			tv.setText(formatString(res.getString(titleId), ""));
			tv.setTextSize(TEXT_SIZE);
			tv.setTextColor(TEXT_COLOR);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			container.addView(tv, lp);
		}

		{
			View colorView;
			LinearLayout.LayoutParams lp;
			// When the colour is "none", a "None" text stands in for the swatch.
			if (BackgroundColor.isColorNone(color)) {
				TextView tv = new TextView(getContext());
				colorView = tv;
				tv.setText(res.getString(R.string.TextUnitStyle_None));
				tv.setTextSize(TEXT_SIZE);
				tv.setTextColor(TEXT_COLOR);
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			else {
				View v = new View(getContext());
				colorView = v;
				Drawable bg = res.getDrawable(R.drawable.sheetinfo_color_preview);
				// The drawable is recoloured only when it is a GradientDrawable; otherwise a plain
				// background colour is used. The drawable is mutated first, so setColor does not
				// affect other users of this resource.
				if (bg instanceof GradientDrawable) {
					GradientDrawable backBorder = (GradientDrawable)bg.mutate();
					backBorder.setColor(color);
					v.setBackgroundDrawable(backBorder);
				}
				else
					v.setBackgroundColor(color);

				// The swatch is TEXT_SIZE dp high with a 16:9 width in integer pixels. For
				// example, h of 28 px gives a width of 28*16/9 = 49.
				int h = (int)CmUtils.dipToPx(TEXT_SIZE);
				lp = new LinearLayout.LayoutParams(h * 16 / 9, h);
			}
			// Set after either branch, so both the text and the swatch are centred against the
			// label.
			lp.gravity = Gravity.CENTER_VERTICAL;
			container.addView(colorView, lp);
		}

		return container;
	}

	/**
	 * 罫線スタイルのプレビューを表示するアイテムを作成
	 * @param titleId タイトルの文字列ID
	 * @param lineStyle 罫線スタイル
	 * @return View
	 */
	private View createRuledLineStyleItem(int titleId, RuledLineStyle lineStyle) {
		Resources res = CmUtils.getApplicationContext().getResources();

		LinearLayout container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.HORIZONTAL);

		{
			TextView tv = new TextView(getContext());
			tv.setText(formatString(res.getString(titleId), ""));
			tv.setTextSize(TEXT_SIZE);
			tv.setTextColor(TEXT_COLOR);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			container.addView(tv, lp);
		}

		{
			View lineStyleView;
			LinearLayout.LayoutParams lp;
			// With no ruled line a "None" text is shown. Otherwise a sample view
			// LINE_PREVIEW_WIDTH by 10dp draws the style.
			if (lineStyle == RuledLineStyle.None) {
				TextView tv = new TextView(getContext());
				lineStyleView = tv;
				tv.setText(res.getString(R.string.TextUnitStyle_None));
				tv.setTextSize(TEXT_SIZE);
				tv.setTextColor(TEXT_COLOR);
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			else {
				TextUnitRuledLineStyleSampleView v = new TextUnitRuledLineStyleSampleView(getContext());
				lineStyleView = v;
				v.setRuledLineStyle(lineStyle);
				lp = new LinearLayout.LayoutParams((int)CmUtils.dipToPx(LINE_PREVIEW_WIDTH), (int)CmUtils.dipToPx(10));
			}
			lp.gravity = Gravity.CENTER_VERTICAL;
			container.addView(lineStyleView, lp);
		}

		return container;
	}

	/**
	 * 枠線スタイルのプレビューを表示するアイテムを作成
	 * @param titleId タイトルの文字列ID
	 * @param unitBorderStyle 枠線スタイル
	 * @return View
	 */
	private View createUnitBorderStyleItem(int titleId, UnitBorderStyle unitBorderStyle) {
		Resources res = CmUtils.getApplicationContext().getResources();

		LinearLayout container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.HORIZONTAL);

		{
			TextView tv = new TextView(getContext());
			tv.setText(formatString(res.getString(titleId), ""));
			tv.setTextSize(TEXT_SIZE);
			tv.setTextColor(TEXT_COLOR);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			container.addView(tv, lp);
		}

		{
			View unitBorderStyleView;
			LinearLayout.LayoutParams lp;
			// Follows the same pattern as the ruled-line item: a "None" text for no border,
			// otherwise a 50 by 10dp sample view.
			if (unitBorderStyle == UnitBorderStyle.None) {
				TextView tv = new TextView(getContext());
				unitBorderStyleView = tv;
				tv.setText(res.getString(R.string.TextUnitStyle_None));
				tv.setTextSize(TEXT_SIZE);
				tv.setTextColor(TEXT_COLOR);
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			else {
				TextUnitBorderStyleSampleView v = new TextUnitBorderStyleSampleView(getContext());
				unitBorderStyleView = v;
				v.setUnitBorderStyle(unitBorderStyle);
				lp = new LinearLayout.LayoutParams((int)CmUtils.dipToPx(LINE_PREVIEW_WIDTH), (int)CmUtils.dipToPx(10));
			}
			lp.gravity = Gravity.CENTER_VERTICAL;
			container.addView(unitBorderStyleView, lp);
		}

		return container;
	}
}
