/*
 * Shows and edits the settings of a note or note template: title, password, tags, header and
 * footer, thumbnail, cover page and cover printing, text unit style, voice file inclusion, title
 * rule and share template data. Most edited values live in fields and in a Parcelable DocSetParam,
 * and are written to and read back from the saved instance Bundle so the dialog can be rebuilt.
 * onCreateDialog restores that state, loads the active editor document for the NoteSettings type,
 * then wires each button to a sub-dialog whose closed listener copies results back only when it
 * closed with Done. For NoteSettings, onDone validates the title and posts
 * CMD_DOCUMENT_SETTING2_DONE with this dialog attached, so its getters carry the results.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import androidx.fragment.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskForDCLogin;
import com.zenvitec.ns.ui.NsCollaboMemberSettingsDialog;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.model.UnitStyles;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callers seed the fields through the setters before showing the dialog; after a rebuild the same
 * fields are refilled from the saved Bundle instead.
 */
public class DocumentSettings2 extends UiDialog {
	/**
	 * Key under which onDone attaches this dialog to the CmContext; the title-rule listener also
	 * looks the dialog up by this same string.
	 */
	public static String TAG = "DocumentSettings2";
	
	/** ノートを開いて開いた場合のダイアログ種 */
	public enum DlgType {
		/**
		 * Ordinals are saved in onSaveInstanceState and mapped back through values(), so
		 * reordering or inserting constants changes the type a rebuilt dialog gets.
		 */
		NoteSettings,			/** 通常のノート設定 */
		NoteTemplateSettings,	/** ノートの雛形設定 */
		NoteTemplateCreate,		/** 新しい雛形を作成する */
	};
	
	/**
	 * Parcel layout is a four-entry boolean array, four strings, an int byte count, then a byte
	 * array; the constructor and writeToParcel must keep exactly this order.
	 */
	public static class DocSetParam implements Parcelable {
		public boolean thumbUsed;
		public boolean coverpage; // 表紙をつける
		public boolean coverprint; // 表紙を印刷する
		public boolean isIncludeVoiceFile; // 音声ファイルを同梱する
		public String header;
		public String footer;
		public Bitmap thumbImg;
		public String thumbUri;
		public String titleRule;
		
		/**
		 * デフォルトコンストラクタ
		 */
		public DocSetParam(){}
		/**
		 * Parcelable実装用に必要なコンストラクタ
		 */
		public DocSetParam(Parcel in){
			// The length and the order of the flags must match the array written in writeToParcel.
			boolean[] array = new boolean[4];
			in.readBooleanArray(array);
			thumbUsed = array[0];
			coverpage = array[1];
			coverprint = array[2];
			isIncludeVoiceFile = array[3];
			header=in.readString();
			footer=in.readString();
			thumbUri=in.readString();
			titleRule=in.readString();
			// A count of 0 means no thumbnail; the writer still emits a one-byte dummy array,
			// which the else branch consumes so later reads stay aligned.
			int length = in.readInt();
			if( length > 0 ){
				byte[] ba = new byte[length];
				in.readByteArray(ba);
				thumbImg = BitmapFactory.decodeByteArray(ba, 0, ba.length);
			}else{
				in.readByteArray(new byte[1]); // ダミー読み込み
			}
		};
		
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Flag order here must mirror the assignments in the Parcel constructor.
			dest.writeBooleanArray(new boolean[]{thumbUsed,coverpage,coverprint, isIncludeVoiceFile});
			dest.writeString(header);
			dest.writeString(footer);
			dest.writeString(thumbUri);
			dest.writeString(titleRule);
			if( thumbImg != null){
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				thumbImg.compress(Bitmap.CompressFormat.PNG, 100, bs); // PNGなので品質は１００で大丈夫..なはず
				byte[] ba = bs.toByteArray();
				// The length prefix lets the reader size its buffer before calling readByteArray.
				dest.writeInt(ba.length);
				dest.writeByteArray(ba);
			}else{
				byte[] ba = new byte[1]; // ダミー
				// Writing 0 tells the reader to skip decoding, but a one-byte array follows anyway
				// to keep both sides in step.
				dest.writeInt(0);
				dest.writeByteArray(ba);
			}
		}
		/**
		 * Required by the Parcelable contract so that Bundle.getParcelable can rebuild a
		 * DocSetParam in onCreateDialog.
		 */
		static public final Parcelable.Creator<DocSetParam> CREATOR = new Parcelable.Creator<DocSetParam>() {
			@Override
			public DocSetParam createFromParcel(Parcel in) {
				return new DocSetParam(in);
			}
			@Override
			public DocSetParam[] newArray(int size) {
				return new DocSetParam[size];
			}
		};
	};
	
	private DlgType _dlgType;
	/**
	 * Replaced wholesale by the restored copy when the dialog is rebuilt, so the constructor
	 * defaults only apply to a fresh dialog.
	 */
	private DocSetParam _param;
	
	/**
	 * Stays null for template types; code that dereferences it is reached only on NoteSettings
	 * paths or behind a null check.
	 */
	private NtDocument _document;
	/**
	 * Seeded by setTitle, replaced by the no-title string when empty, and re-read from the text
	 * field in onDone.
	 */
	private String _title;
	private String _password;
	/**
	 * A null or empty hash shows the no-password subtitle; the value is saved across rebuilds,
	 * unlike _password.
	 */
	private String _passwordHash;
	/**
	 * Formatted date and time strings, filled only for NoteSettings and shown at the bottom of the
	 * dialog.
	 */
	private String _create;
	private String _update;
	
	private UiSwitch _chkCoverPrt;
	private EditText _txtTitle;
	private UiButton _btnPassword;
	private UiButton _btnTextUnit;
	
	/** 開く時に指定された雛形/ノートに付与されていたタグリスト */
	private ArrayList<Object> _tagIds;
	
	/**
	 * Enables the text-unit style button; toggled by the use-system switch.
	 */
	private boolean _useNoteSettingsForText;
	/**
	 * Null until setUnitStyles is called or, for NoteSettings, until the first tap on the
	 * text-unit button builds it from the document settings.
	 */
	private UnitStyles _unitStyles;

	/** String. 開く時に指定された雛形/ノートの暗号化設定 */
	private static final String Key_PasswordHash = "PasswordHash";

	/** ArrayList<Object>. 開く時に指定された雛形/ノートに付与されていたタグリスト */
	private static final String Key_TagIds = "TagIds";

	/** DocSetParam Parcelable */
	private static final String Key_DocSetParam = "DocSetParam";

	/** boolean. テキストユニットにノートの設定を使うかどうか */
	private static final String Key_UseNoteSettingsForText = "UseNoteSettingsForText";

	/** UnitStyles Parcelable */
	private static final String Key_UnitStyles = "UnitStyles";

	/** Dialog type (enum DlgType) */
	private static final String Key_DialogType = "DialogType";

	/** boolean. Is "Voice file" group in the dialog visible. Only applies for voice notes. */
	private static final String Key_IsVoiceGroupVisible = "IsVoiceGroupVisible";

	/** boolean. Is share template "On" */
	private static final String Key_IsShareTemplateSwitchOn = "IsShareTemplateSwitch";
	
	/**
	 * Set through setIsVoiceGroupVisible before showing; shows the voice file switch only when
	 * true.
	 */
	private boolean _isVoiceGroupVisible;

	// Title Rule
	UiButton _titleRuleBtn;
	
	/**
	 * The no-argument form is what the fragment framework uses when it recreates the dialog; the
	 * real type then comes from the saved Bundle.
	 */
	public DocumentSettings2() {
		this(DlgType.NoteSettings);
	}
	public DocumentSettings2(DlgType dlgType){
		_dlgType = dlgType;
		_param = new DocSetParam();
		_param.coverpage = false;
		// Cover page starts off while cover printing starts on; the print switch stays disabled
		// until cover page is turned on.
		_param.coverprint = true;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if(savedInstanceState != null){
			_passwordHash = savedInstanceState.getString(Key_PasswordHash);
			_tagIds = getTagIds(savedInstanceState);
			_param = savedInstanceState.getParcelable(Key_DocSetParam);
			_useNoteSettingsForText = savedInstanceState.getBoolean(Key_UseNoteSettingsForText);
			_unitStyles = savedInstanceState.getParcelable(Key_UnitStyles);
			// Turns the saved ordinal back into a DlgType; relies on the enum order staying
			// unchanged.
			_dlgType = DlgType.values()[savedInstanceState.getInt(Key_DialogType)];
			_isVoiceGroupVisible = savedInstanceState.getBoolean(Key_IsVoiceGroupVisible);
		}

		if(DlgType.NoteSettings == _dlgType){
			// Only NoteSettings edits the document of the current editor window; template types
			// work from the values set by the caller.
			_document = NtEditorWindowController.getInstance().getDocument();
			if(_document == null)
				return null; // アクティブでないウインドウではダイアログを開くことは出来ない
		}
		
		// TODO ノート編集系で共通化した方が良い
		if(DlgType.NoteSettings == _dlgType) {
			Context context = CmUtils.getApplicationContext();
			// Both formats follow the device locale and clock setting; the date and the time are
			// joined with a single space.
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			Date date = _document.getDocumentCreateTime();
			_create = dateFormat.format(date)+ " " +timeFormat.format(date);
			date = _document.getDocumentUpdateTime();
			_update = dateFormat.format(date)+ " " +timeFormat.format(date);
		}
		
		// Layout and title are set before super.onCreateDialog is called; every view looked up
		// below comes from the dialog it returns.
		mViewId = R.layout.dialog_doc_settings2;
		mTitleId = getDlgTitleResId();
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		_txtTitle = (EditText) dialog.findViewById(R.id.dlg_doc_set2_txt_title);
		if(DlgType.NoteSettings == _dlgType){
			String text = getString(R.string.Cabinet_NoTitle);
			_txtTitle.setHint(text);
			// An empty title is shown as the no-title string, which also serves as the hint.
			if( _title==null || _title.length() == 0 ){
				_title = text;
			}
			_txtTitle.setText(_title);
		}else{
			dialog.findViewById(R.id.titleGroup).setVisibility(View.GONE);
		}
		

		// Title Rule
		if(DlgType.NoteSettings != _dlgType) {
			// The title rule button appears only for template types; its subtitle shows the
			// current rule.
			_titleRuleBtn = (UiButton) dialog.findViewById(R.id.titleRuleBtn);
			_titleRuleBtn.setVisibility(View.VISIBLE);
			_titleRuleBtn.setSubTitle(_param.titleRule);

			_titleRuleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final DocumentSettings_TitleRule subDlg = new DocumentSettings_TitleRule();
					// The sub-dialog starts from the current rule and only writes it back on Done.
					subDlg.titleRule = getTitleRule();
					subDlg.setOnClosedListener(new OnClosedListener() {
						@Override
						public void onDialogClosed(String tag, Bundle data, boolean withDone) {
							if (withDone) {
								setTitleRule(subDlg.titleRule);
								// The subtitle is refreshed on the instance registered under the
								// DocumentSettings2 tag, reached by that lookup instead of the
								// captured fields.
								UiDialog documentSettingsDlg = UiDialog.getDialog("DocumentSettings2");
								if (documentSettingsDlg instanceof DocumentSettings2) {
									((DocumentSettings2)documentSettingsDlg)._titleRuleBtn.setSubTitle(getTitleRule());
								}
							}
						}
					});
					subDlg.show(getFragmentManager(), DocumentSettings_TitleRule.class.getName());
				}
			});
		}


		_btnPassword = (UiButton) dialog.findViewById(R.id.dlg_doc_set2_btn_password);
		// TODO 雛形は暫定(編集ノートになってる)
		boolean isEnablePassword = true;
		if(_document != null){ 
			// Because && binds tighter than ?:, the whole conjunction is the condition: a
			// collaborative document while collaboration is active and with no hash disables the
			// button; a collaborative document that has a hash keeps it.
			isEnablePassword = _document.isCollabo()
			&& NsCollaboManager.getInstance().isCollabo() && _passwordHash==null ? false : true;
		}
		// The extra check runs only when the first test allowed the button; a false result stays
		// false.
		isEnablePassword = isEnablePassword? isEnablePassword() : isEnablePassword;
		if(isEnablePassword){
			setPasswordSubTitle(_btnPassword, _passwordHash);
			
			// Passed to the password sub-dialog through setParent; setReturnPassword is the method
			// here that stores the hash and updates the subtitle.
			final DocumentSettings2 dialogSettings = this;
			_btnPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tag = DocumentPassword.class.getName();
					// Skips a second open while a password dialog with this tag is already
					// showing, for example after a double tap.
					if(getFragmentManager().findFragmentByTag(tag) != null)
						return; // 作成済み
					
					final DocumentPassword subDlg = new DocumentPassword();
					subDlg.setParent(dialogSettings);
					subDlg.setPasswordHash(_passwordHash);
					subDlg.show(getFragmentManager(), tag);
				}
			});
		}else{ // 雛形とか編集ノートだとパスワードなし
			_btnPassword.setVisibility(View.GONE);
		}
		
		UiButton btnTag = (UiButton) dialog.findViewById(R.id.dlg_doc_set2_btn_tag);
		// ノート設定だけタグが設定できる
		if(DlgType.NoteSettings == _dlgType){
			btnTag.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String tag = DocumentInfoTagList.class.getName();
					FragmentManager fm = getFragmentManager();
					if(fm.findFragmentByTag(tag) != null)
						return; // 作成済み
					
					// Tags are loaded from the document lazily on first open, then kept in _tagIds
					// so later opens show the edited list.
					if(_tagIds==null){
						_tagIds = (ArrayList<Object>) _document.getDocumentTags();
					}
					DocumentInfoTagList subDlg = new DocumentInfoTagList();
					subDlg.setTagIds(_tagIds);
					subDlg.setOnClosedListener(new OnClosedListener() {
						@Override
						public void onDialogClosed(String tag, Bundle data, boolean withDone) {
							if(withDone){
								_tagIds = (ArrayList<Object>) subDlg.getTagIds();
							}
						}
					});
					subDlg.show(fm, tag);
				}
			});
		}else{
			btnTag.setVisibility(View.GONE);
		}
		btnTag.setVisibility(View.GONE); // TODO 現在、未実装なため非表示
		
		final UiButton btnHeader = (UiButton) dialog.findViewById(R.id.dlg_doc_set2_btn_header);
		btnHeader.setSubTitle(_param.header);
		btnHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				// Header and footer share one tag, so only one of the two editors can be open at a
				// time.
				String tag = "HeaderFooterDialog";
				if(fm.findFragmentByTag(tag) != null)
					return; // 作成済み
				
				final HeaderFooter subDlg = new HeaderFooter();
				subDlg.set_dlgtitleid(R.string.DocumentSetting_Header);
				subDlg.set_string(_param.header);
				subDlg.setOnClosedListener(new OnClosedListener() {
					@Override
					public void onDialogClosed(String tag, Bundle data, boolean withDone) {
						if(withDone){
							String text = subDlg.get_text();
							// Both the parameter and the button subtitle change only on Done;
							// cancelling leaves the previous header.
							_param.header = text;
							btnHeader.setSubTitle(text);
						}
					}
				});
				// TODO 同じＩｄを連続でやっているのは・・・やっぱよくないと思うんだけど
				subDlg.show(fm, tag);
			}
		});
		
		final UiButton btnFooter = (UiButton) dialog.findViewById(R.id.dlg_doc_set2_btn_footer);
		btnFooter.setSubTitle(_param.footer);
		btnFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				String tag = "HeaderFooterDialog";
				if(fm.findFragmentByTag(tag) != null)
					return; // 作成済み
				
				final HeaderFooter subDlg = new HeaderFooter();
				subDlg.set_dlgtitleid(R.string.DocumentSetting_Footer);
				subDlg.set_string(_param.footer);
				subDlg.setOnClosedListener(new OnClosedListener() {
					@Override
					public void onDialogClosed(String tag, Bundle data, boolean withDone) {
						if(withDone){
							String text = subDlg.get_text();
							_param.footer = text;
							btnFooter.setSubTitle(text);
						}
					}
				});
				// TODO 同じＩｄを連続でやっているのは・・・やっぱよくないと思うんだけど
				subDlg.show(fm, tag);
			}
		});
		
		// The thumbnail group is shown only for NoteSettings with a user thumbnail already in use.
		if(_param.thumbUsed && DlgType.NoteSettings == _dlgType){
			// NOTE とりあえず、ノート設定だけ表示する
			((RelativeLayout)dialog.findViewById(R.id.dlg_doc_set2_group_thumb)).setVisibility(View.VISIBLE);
			final UiButton btnThumb = (UiButton) dialog.findViewById(R.id.dlg_doc_set2_btn_thumb);
			final ImageView imgThumb = (ImageView) dialog.findViewById(R.id.dlg_doc_set2_img_thumb);
			final String notSpec = getString(R.string.ThumbnailSetting_NotSpecify);			
			btnThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager fm = getFragmentManager();
					String tag = DocumentThumbnail.TAG;
					if(fm.findFragmentByTag(tag) != null)
						return; // 作成済み
					
					final DocumentThumbnail subDlg = new DocumentThumbnail();
					subDlg.set_bgImageUsed(_param.thumbUsed);
					subDlg.set_bgImage(_param.thumbImg);
					subDlg.setOnClosedListener(new OnClosedListener() {
						@Override
						public void onDialogClosed(String tag, Bundle data, boolean withDone) {
							if(withDone){
								DocumentThumbnail.ThumbnailSettingsParam param = subDlg.get_param();
								_param.thumbUsed = param.bgImageUsed;
								// Turning the user thumbnail on takes the sub-dialog's image and
								// URI; turning it off clears both.
								if(_param.thumbUsed){
									Bitmap from = param.bgImage;
									_param.thumbImg = Bitmap.createBitmap(from);
									_param.thumbUri = param.bgImageUri;
								}else{
									_param.thumbImg = null;
									_param.thumbUri = null;
								}
								imgThumb.setImageBitmap(_param.thumbImg);
								// The subtitle reads not-specified while no image is set and is
								// cleared once an image is shown.
								if(_param.thumbImg == null){
									btnThumb.setSubTitle(notSpec);
								}else{
									btnThumb.setSubTitle(null);
								}
							}
						}
					});
					subDlg.show(fm, tag);
				}
			});
			if(_param.thumbImg != null){
				imgThumb.setImageBitmap(_param.thumbImg);
			}else{
				btnThumb.setSubTitle(notSpec);
			}
		}
		
		UiSwitch chk = (UiSwitch) dialog.findViewById(R.id.dlg_doc_set2_chk_firstpage);
		chk.setChecked(_param.coverpage);
		// The listener is attached after setChecked, so the initial value does not fire it; the
		// null check covers taps before _chkCoverPrt is assigned.
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_param.coverpage = isChecked;
				if(_chkCoverPrt != null){
					_chkCoverPrt.setEnabled(_param.coverpage);
				}
			}
		});
		NsCollaboManager collaboManager = NsCollaboManager.getInstance();
		// During active collaboration the cover page switch is shown but cannot be changed.
		if (collaboManager != null && collaboManager.isCollabo()) {		
			chk.setEnabled(false);
		}
		dialog.findViewById(R.id.dlg_doc_set2_cover_prt).setVisibility(View.VISIBLE);
		_chkCoverPrt = (UiSwitch) dialog.findViewById(R.id.dlg_doc_set2_chk_cover_prt);
		_chkCoverPrt.setChecked(_param.coverprint);
		// Disabling keeps the stored print value; it takes effect again once cover page is turned
		// back on.
		_chkCoverPrt.setEnabled(_param.coverpage);
		_chkCoverPrt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_param.coverprint = isChecked;
			}
		});
		
		UiSwitch chkUseSystem = (UiSwitch) dialog.findViewById(R.id.dlg_doc_set2_chk_use_system);
		chkUseSystem.setChecked(_useNoteSettingsForText);
		chkUseSystem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_useNoteSettingsForText = isChecked;
				// Mirrors the cover-page pattern: the switch decides whether the style button can
				// be used.
				if(_btnTextUnit != null){
					_btnTextUnit.setEnabled(_useNoteSettingsForText);
				}
			}
		});
		
		_btnTextUnit = (UiButton) dialog.findViewById(R.id.dlg_doc_set2_btn_textunit_def);
		_btnTextUnit.setEnabled(_useNoteSettingsForText);
		_btnTextUnit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				final String tag = TextUnitStyle.class.getName();
				if(fm.findFragmentByTag(tag) != null)
					return; // 作成済み
				if(DlgType.NoteSettings == _dlgType){
					// The styles are built from the document settings only once; later opens reuse
					// the edited _unitStyles.
					if(_unitStyles == null){
						NtDocumentSettings seting = _document.getDocumentEditor().getDocumentSettings();
						_unitStyles = new UnitStyles();
						_unitStyles.fontFamilyName = seting.getTextUnitFontFamily();
						_unitStyles.fontSize = seting.getTextUnitFontSize();
						
						Integer col = DataUtil.createUIColorWithCSSColorString(seting.getTextUnitFontColor());
						// A font color that cannot be parsed falls back to opaque black.
						_unitStyles.charColor = col != null ? col : 0xFF000000;
						_unitStyles.lineHeight = seting.getTextUnitLineHeight();
						_unitStyles.ruledLineStyle = DataUtil.createRuledLineStyleFromString(seting.getTextUnitRuledLineStyle());
						col = DataUtil.createUIColorWithCSSColorString(seting.getTextUnitBackgroundColor());
						int bgColor = col != null ? col.intValue() : android.graphics.Color.WHITE; // Default to white
						// The stored alpha is a fraction scaled to 0–255 and capped: 0.5 gives
						// 127.5, rounded to 128; 1.2 gives 306, capped to 255.
						int alpha = Math.round(Math.min(seting.getTextUnitBackgroundColorAlpha() * 255.0F, 255.0F));
						// The background defaults to white when parsing fails, then takes the
						// alpha computed above.
						_unitStyles.bgColor = ColorUtils.colorWithAlpha(bgColor, alpha);
						_unitStyles.unitBorderStyle = DataUtil.createBorderStyleFromString(seting.getTextUnitBorderStyle());
						// NOTE ＜ノートの縦書き＞テキストユニットの縦書き
						if(ModelInfo.isTextVerticalWritingEnabled)
							_unitStyles.verticalWriting = seting.getTextUnitVerticalWriting();
					}
				}
				final TextUnitStyle subDlg = new TextUnitStyle(_unitStyles, R.string.DocumentSetting_Textunit);
				subDlg.setOnClosedListener(new OnClosedListener() {
					@Override
					public void onDialogClosed(String tag, Bundle data, boolean withDone) {
						if(withDone){
							// Only Done replaces _unitStyles with the sub-dialog's result.
							_unitStyles = subDlg.getUnitStyles();
						}
					}
				});
				// TODO 同じＩｄを連続でやっているのは・・・やっぱよくないと思うんだけど
				subDlg.show(fm, tag);
			}
		});

		// ノート設定以外では一番下の"作成日、更新日"を消す
		if(DlgType.NoteSettings == _dlgType){
			((UiTextView) dialog.findViewById(R.id.dlg_doc_set2_lbl_create)).setText(_create);
			((UiTextView) dialog.findViewById(R.id.dlg_doc_set2_lbl_update)).setText(_update);
		} else {
			// Template types have no creation or update times, so the whole info group is hidden.
			dialog.findViewById(R.id.noteInfoGroup).setVisibility(View.GONE);
		}

		// Voice notes only
		if (_isVoiceGroupVisible) {
			// Shown only for voice notes, as decided by the caller through setIsVoiceGroupVisible.
			dialog.findViewById(R.id.voiceGroup).setVisibility(View.VISIBLE);
			UiSwitch isIncludeVoiceFileSwitch = (UiSwitch)dialog.findViewById(R.id.isIncludeVoiceFileSwitch);
			isIncludeVoiceFileSwitch.setChecked(_param.isIncludeVoiceFile);
			isIncludeVoiceFileSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					_param.isIncludeVoiceFile = isChecked;
				}
			});
		}

		// リストア
		restoreInstanceStateIfAvailable(dialog);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marks the saved Bundle so the base class knows the dialog is being rebuilt.
		outState.putBoolean(Key_ReconstructDialogFlag, true);
		outState.putString(Key_PasswordHash, _passwordHash);
		// Stored as a Serializable and read back through the private getTagIds(Bundle).
		outState.putSerializable(Key_TagIds, _tagIds); 
		outState.putParcelable(Key_DocSetParam, _param); 
		outState.putBoolean(Key_UseNoteSettingsForText, _useNoteSettingsForText);
		outState.putParcelable(Key_UnitStyles, _unitStyles);
		// Saved as an ordinal; onCreateDialog maps it back with values().
		outState.putInt(Key_DialogType, _dlgType.ordinal());
		outState.putBoolean(Key_IsVoiceGroupVisible, _isVoiceGroupVisible);
		// The share switch state is written only when that switch exists.
		if (_isShareTemplateSwitch != null) {
			outState.putBoolean(Key_IsShareTemplateSwitchOn, _isShareTemplateSwitch.isChecked());
		}
	}

	@Override
	public void onDone(View view) {
		// TODO ノートの編集設定やテンプレート作成場合、設定内容を保持
		if(DlgType.NoteSettings == _dlgType){
			// The title is taken from the field only when Done is pressed, so typing alone changes
			// nothing.
			_title = _txtTitle.getText().toString();
			if( _title==null || _title.length() == 0 ){
				_title = getString(R.string.Cabinet_NoTitle);
			}
			// 無効なファイル名はノート名として指定できない
			String invalidMsg = CabinetUtils.getValidDocumentTitleError(_title);
			// A null or empty message means the title is valid; otherwise the message is shown and
			// the dialog stays open because super.onDone is skipped.
			if(invalidMsg != null && invalidMsg.length() > 0){
				CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), invalidMsg, null, null);
				return;
			}

			super.onDone(view);
			final NtEditorWindowController editor = NtEditorWindowController.getInstance();
			if(editor != null){
				final CmContext context = new CmContext();
				// The command receives this dialog under TAG, giving it access to every getter
				// below.
				context.setExtData(TAG, this);

				// ダイアログを閉じた後、Handler経由でコマンドを実行する
				Handler taskHandler	= CmTaskManager.getInstance().getHandler();
				// Posting defers the command to a later message on the task manager's handler
				// instead of running it inside this click callback.
				taskHandler.post(new Runnable() {
					
					@Override
					public void run() {
						editor.performCommand(NtCommand.CMD_DOCUMENT_SETTING2_DONE, context);
					}
				});
			}

		}else{
			super.onDone(view);
		}
	}
	
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}

	/** 
	 * パスワードが設定された場合、呼び出す
	 * @param password 入力されたパスワード文字列
	 */
	public void setReturnPassword(String password, String passwordHash){
		// Must be called after onCreateDialog has built _btnPassword, since the subtitle update
		// dereferences it.
		_password = password;
		_passwordHash = passwordHash;
		setPasswordSubTitle(_btnPassword, passwordHash);
	}
	
	public String getTitle() {
		return _title;
	}
	public void setTitle(String title) {
		_title = title;
	}
	public String getPassword() {
		return _password;
	}
	public String getPasswordHash() {
		return _passwordHash;
	}
	public void setPasswordHash(String passwordHash) {
		this._passwordHash = passwordHash;
	}

	public ArrayList<Object> getTagIds() {
		return _tagIds;
	}
	public String getHeader() {
		return _param.header;
	}
	public void setHeader(String header) {
		_param.header=header;
	}
	public String getFooter() {
		return _param.footer;
	}
	public void setFooter(String footer) {
		_param.footer=footer;
	}
	public NtDocumentSettings.DocThumbnailType getThumbnailType() {
		// A user thumbnail maps to User; otherwise the type is Auto.
		return _param.thumbUsed ? NtDocumentSettings.DocThumbnailType.User : NtDocumentSettings.DocThumbnailType.Auto;
	}
	public boolean getThumbnailUsed() { return _param.thumbUsed; }
	public String getThumbnailUri() { return _param.thumbUri; }
	public void setThumbnailType(NtDocumentSettings.DocThumbnailType thumb_type){
		// Every type other than Auto counts as a user thumbnail.
		if( thumb_type == NtDocumentSettings.DocThumbnailType.Auto )
			_param.thumbUsed = false;
		else
			_param.thumbUsed = true;
	}
	public void setThumbnail(Blob blob){
		_param.thumbImg = ImageUtils.createBitmapFromBlob(blob, 64, 64, ImageUtils.getBitmapSizeFromBlob(blob));
	}
	public boolean getFrontCover(){ return _param.coverpage; }
	public void setFrontCover(boolean coverpage){ _param.coverpage = coverpage; }
	/**
	 * Inverted: returns true when cover printing is off.
	 */
	public boolean getNoFrontCoverOnPrinting(){ return !_param.coverprint; }
	public void setPrintCover(boolean coverprint){ _param.coverprint = coverprint; }
	public boolean getUseNoteSettingsForText() {
		return _useNoteSettingsForText;
	}
	public void setUseNoteSettingsForText(boolean b) {
		_useNoteSettingsForText = b;
	}
	public UnitStyles getUnitStyles() {
		return _unitStyles;
	}
	public void setUnitStyles(UnitStyles unitStyles) {
		_unitStyles = unitStyles;
	}
	

	private void setPasswordSubTitle(UiButton btn, String passwordHash){
		// A null or empty hash counts as no password.
		if(passwordHash != null && passwordHash.length() > 0){
			btn.setSubTitle(getString(R.string.DocumentSetting_Password_Exist));
		}else{ // 無いもしくはパスワードは意味は無い
			btn.setSubTitle(getString(R.string.DocumentSetting_Password_None));
		}
	}
	@SuppressWarnings("unchecked")
	private ArrayList<Object> getTagIds(Bundle savedInstanceState) {
		return (ArrayList<Object>) savedInstanceState.getSerializable(Key_TagIds);
	}
	/**
	 * リソースの置き換え対応
	 * @return リソースID
	 */
	private int getDlgTitleResId() {
		// NoteSettings falls through to the default note-settings title.
		switch (_dlgType)
		{
			case NoteTemplateCreate:
				return R.string.Editor_NoteTemplate_Create;
				
			case NoteTemplateSettings:
				return R.string.Editor_NoteTemplate_Setting;

			default:
				return R.string.DocumentSetting_Note_Setting;
		}
	};
	
	/**
	 * パスワード設定は、現状制限なし
	 * @return boolean :: if true - password is enable
	 */
	private boolean isEnablePassword() {
		// Always true, so at the call site only the collaboration test can hide the password
		// button.
		return true;
	}
	
	// Title Rule
	public void setTitleRule(String titleRule) {
		Context appcontext = CmUtils.getApplicationContext();
		String newTitle  = appcontext.getResources().getString(R.string.Cabinet_NoTitle);

		// A null rule, or one equal to the no-title string, is stored as an empty string; any
		// other value is kept as given.
		if ((titleRule == null) || (titleRule.equals(newTitle))) {
			_param.titleRule = "";
		} else {
			_param.titleRule = titleRule;
		}
	}
	public String getTitleRule() {
		return _param.titleRule;
	}
	
	public void setIsVoiceGroupVisible(boolean value) {
		_isVoiceGroupVisible = value;
	}

	public boolean isIncludeVoiceFile() {
		return _param.isIncludeVoiceFile;
	}


	// ---------------
	// 共有雛形
	// ---------------

	// Share template
	private UiSwitch _isShareTemplateSwitch;
	private UiButton _shareTemplateSettingButton;
	private Map<String, Object> _shareTemplateDic;
	
	void handleIsShareTemplateSwitch()
	{
		// Requires both share views to exist; the settings button is usable only while the switch
		// is on.
		_shareTemplateSettingButton.setEnabled(_isShareTemplateSwitch.isChecked());
	}
	
	/**
	 * Runs the checks in order: no network shows an alert, then an invalid template map shows its
	 * message; only after both does it gather members and run the login task, whose callback opens
	 * the member settings dialog.
	 */
	void handleShareTemplateSettingButtonTap() {
		
		//判読しやすくするためにローカル変数に格納
		final DocumentSettings2 finalDlg = this;
		
		//オフライン
		if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
			NsCollaboUtils.showAlertMessage(CmUtils.loadString(R.string.AnytimeNotify_Dialog_Msg_Offline), 
											CmUtils.loadString(R.string.ManageParticipantsDlg_Role_Title));
			return;
		}
				
		//共有テンプレート設定のチェック
		int errorMessageId = NsCollaboUtils.validateShareTemplateDic(_shareTemplateDic);
		// A message ID of 0 means the template map passed validation.
		if (errorMessageId != 0) {
			String message = CmUtils.loadString(errorMessageId);
			NsCollaboUtils.showAlertMessage(message, 
											CmUtils.loadString(R.string.ManageParticipantsDlg_Role_Title));
			return;
		}
		
		//ユーザ情報を用意する
		String roomType		= (String)_shareTemplateDic.get("roomType");
		
		// Missing member lists come back empty from getUserArrayFromTemplateDic, so the member
		// dialog never receives null for them.
		List<Map<String, Object>> presenterArray 	= (List<Map<String, Object>>)getUserArrayFromTemplateDic("presenterArray");
		List<Map<String, Object>> speakerArray  	= (List<Map<String, Object>>)getUserArrayFromTemplateDic("speakerArray");
		List<Map<String, Object>> visitorArray  	= (List<Map<String, Object>>)getUserArrayFromTemplateDic("visitorArray");
		
		final String lastDriveId = NtMRUDocList.getInstance().getLastSelectedItem().driveId();
		// Prefers the drive of the last selected recent item and falls back to the drive of the
		// active document.
		final String driveId = lastDriveId != null 
			? lastDriveId 
			: NtEditorWindowController.getInstance().getDocument().getDriveID(); //最終アクセスキャビネットのルートフォルダ、無い場合はアクティブ雛形/ノートが存在するキャビネット
		Map<String, String> userClassNumberMap = ScSchoolUtils.getUserClassNumberMap(driveId);

		//ログインが必要
		final String finalRoomType = roomType;
		
		INsCollaboAction action = new INsCollaboAction() {
			@Override
			public void action(boolean isCancelled) {
				// A cancelled login leaves everything unchanged and opens no dialog.
				if (isCancelled) return;

				//コラボ設定ダイアログを表示する。
				NsCollaboMemberSettingsDialog dialog	= new NsCollaboMemberSettingsDialog();

				// Hands the member dialog a reference back to this settings dialog.
				dialog.m_documentSettingsDlg 	= finalDlg;
				dialog.m_roomType				= finalRoomType;
				// Owner and current-user fields are left null here; only the room type, member
				// lists, drive and class numbers are passed.
				dialog.m_ownerUserId			= null;
				dialog.m_ownerNickName			= null;
				dialog.m_presenterArray			= presenterArray;
				dialog.m_speakerArray			= speakerArray;
				dialog.m_visitorArray			= visitorArray;
				dialog.m_myUserId				= null;
				dialog.m_myAddress				= null;
				dialog.m_driveId				= driveId;
				dialog.m_userClassNumberMap		= userClassNumberMap;

				dialog.show(getFragmentManager(), "NsCollaboMemberSettingsDialog");				
			}
		};
		
		// The login task is started by calling doInBackground directly, so it runs on the calling
		// thread.
		new NsCollaboBgTaskForDCLogin(action).doInBackground();
	}
	
	List<Map<String, Object>> getUserArrayFromTemplateDic(String key) {
		List<Map<String, Object>> list = (List<Map<String, Object>>) _shareTemplateDic.get(key);
		// The empty list is returned to the caller but not stored in the map.
		if (list == null) { //NOTE: nullの場合は空の配列を返す
			list = new ArrayList<Map<String, Object>>();
		}
		return list;
	}

	
	public void setShareTempateSetting(final String roomType, 
						    	final List<Map<String, Object>> presenterArray,
						    	final List<Map<String, Object>> speakerArray,
						    	final List<Map<String, Object>> visitorArray)
	{
		// The company ID is read once from the stored user info and placed into the new map.
		final String finalCompanyId = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().companyId;
		// Replaces any previous dictionary; the instance initializer fills the anonymous HashMap
		// with version 1 and the values passed in.
		_shareTemplateDic = new HashMap<String, Object>() {
			{
		        put("version",			1);
		        put("companyId",		finalCompanyId);
		        put("roomType", 		roomType);
		        put("presenterArray", 	presenterArray);
		        put("speakerArray", 	speakerArray);
		        put("visitorArray",	 	visitorArray);
			}
		};		
	}
	
	public Map<String, Object> getShareTemplateDic()
	{
		// Returns null when the share switch exists and is off; without the switch the template data
		// that was set is kept.
		if (_isShareTemplateSwitch != null && _isShareTemplateSwitch.isChecked() == false) {
			return null;
		}
		return _shareTemplateDic;
	}
	
	public void setShareTemplateDic(Map<String, Object> value) 
	{
		// Stores the map as given, with no validation; validation happens only when the settings
		// button is tapped.
		_shareTemplateDic = value;
	}
}
