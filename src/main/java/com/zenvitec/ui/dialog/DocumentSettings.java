/*
 * Document settings dialog covering cover page, cover printing, thumbnail, header, footer and text
 * unit styles, with all values kept in one Parcelable DocSetParam. Callers fill it through the
 * setters before showing it, and onCreateDialog builds the controls from those values. Child
 * dialogs are opened by fragment tag; their results come back through set_background,
 * set_HeaderFooterString and the text style close listener. On recreation the parameters and
 * styles come back from the saved bundle. On done, the editor is sent CMD_DOCUMENT_SETTING_DONE
 * with this dialog attached, so it can read the results through the getters.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPrintPDF;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.un.text.model.UnitStyles;

import java.io.ByteArrayOutputStream;

/**
 * 
 * テキストスタイル設定ダイアログが差し込まれた設定ダイアログです。
 *
 */
public class DocumentSettings extends UiDialog
{
	// 表紙
    public void set_HasFrontCover(boolean hasFrontCover) {
    	_param.coverpage = hasFrontCover;
    }

    public boolean get_FrontCover() {
   		return _param.coverpage;
    }

    // 表紙印刷
    public void set_PrintCover(boolean value) {
   		_param.coverprint = value;
    }

    /**
     * Returns the opposite of the cover print flag, so true means the cover is left out when
     * printing.
     */
    public boolean get_NoFrontCoverOnPrinting() {
   		return !_param.coverprint;
    }

    // サムネイル設定
    public void set_ThumbnailType(NtDocumentSettings.DocThumbnailType value) {
		// Only Auto turns the user thumbnail off; every other value turns it on.
		if(value == NtDocumentSettings.DocThumbnailType.Auto){
			_param.thumbUsed = false;
		}
		else{
			_param.thumbUsed = true;
		}
    }

    public NtDocumentSettings.DocThumbnailType get_ThumbnailType() {
   		// Maps the flag back to one of two values, so any non-Auto type set earlier reads back as
   		// User.
   		return _param.thumbUsed ? NtDocumentSettings.DocThumbnailType.User : NtDocumentSettings.DocThumbnailType.Auto;
    }

    public void set_Thumbnail(Blob value) {
    	// Builds the preview bitmap from the blob through ImageUtils, passing 64, 64 and the size
    	// that ImageUtils reads from the blob.
    	_param.thumbImg = ImageUtils.createBitmapFromBlob(value, 64, 64, ImageUtils.getBitmapSizeFromBlob(value));
    }

	public void set_Header(String value) {
		_param.header = value;
	}
	
	public String get_Header() {
		return _param.header;
	}
	
	public void set_Footer(String value) {
		_param.footer = value;
	}
	
	public String get_Footer() {
		return _param.footer;
	}

	public UnitStyles get_unitStyles() {
		return _unitStyles;
	}

	public void set_unitStyles(UnitStyles unitStyles) {
		_unitStyles = unitStyles;
	}

	/**
	 * Defaults are cover page off and cover printing on. The thumbnail flag starts false, so the
	 * thumbnail section stays hidden unless a non-Auto type is set before showing.
	 */
	public DocumentSettings() {
		_param = new DocSetParam();

		// default
		_param.coverpage		= false;
		_param.coverprint		= true;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// 保存された状態を復元します。
		if(savedInstanceState != null){
			// The saved copies replace whatever the setters held; this must come before building
			// the controls, because every control reads _param.
			_param = savedInstanceState.getParcelable("DocSetParam");
			_unitStyles = savedInstanceState.getParcelable("UnitStyles");
		}
		
		// 画面ロード
		mViewId = R.layout.dialog_doc_settings;
		mTitleId = R.string.DocumentSetting_Title;

		// Used only to load the "not specified" thumbnail label.
		Context context = NtEditorWindowController.getCurrentActivity().getApplicationContext();
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// サムネイル設定
		if (!_param.thumbUsed) {
			RelativeLayout layout = (RelativeLayout)dialog.findViewById(R.id.dlg_doc_thumb_group);
			layout.setVisibility(View.GONE);
		}
		else {
			_thumbButton = (UiButton)dialog.findViewById(R.id.dlg_doc_set_btn_thumb);
			if(_thumbButton != null){
				_notthumbtext = context.getResources().getString(R.string.ThumbnailSetting_NotSpecify);
				
				_thumbButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) 
					{
						// ダイアログが既に開いているか判定
						if( getFragmentManager().findFragmentByTag("DocumentThumbnail") != null ){
							return;
						}
						
						// 画面表示を開始
						DocumentThumbnail dialog = new DocumentThumbnail();
						dialog.set_param(_param);
						dialog.show(getFragmentManager(), "DocumentThumbnail");
					}
					
				});
			}
			_thumbPreview = (ImageView)dialog.findViewById(R.id.dlg_doc_set_btn_img_thumb);
			if( _param.thumbImg != null ){
				_thumbPreview.setImageBitmap(_param.thumbImg);
			}
			else{
				// With no image, the button subtitle shows the "not specified" text in place of a
				// preview.
				_thumbButton.setSubTitle(_notthumbtext);
			}
		}
		
		// 表紙設定
		UiSwitch switchView = (UiSwitch)dialog.findViewById(R.id.dlg_doc_set_chk_firstpage);
		// The switch starts from the stored flag; each change writes the flag back and re-applies
		// the cover print enabling.
		switchView.setChecked(_param.coverpage);
		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_param.coverpage = isChecked;
				
				changeCoverSwitch();
			}
		});
		
		// ドキュメント共有にあわせて表紙を無効化
		NsCollaboManager nsCollaboManager = NsCollaboManager.getInstance();
		// During collaboration the switch is only disabled; the stored cover value is left as it
		// was.
		if( nsCollaboManager != null && nsCollaboManager.isCollabo() ){
			switchView.setEnabled(false);
		}

		// 表紙印刷設定
		if (NtPrintPDF.canPrint()) {
			View layout = dialog.findViewById(R.id.dlg_doc_set_cover_prt);
			layout.setVisibility(View.VISIBLE);
			_coverPrintCheckView = (UiSwitch)dialog.findViewById(R.id.dlg_doc_set_chk_cover_prt);
			_coverPrintCheckView.setChecked(_param.coverprint);
			_coverPrintCheckView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					_param.coverprint = isChecked;
				}
			});
		}

		// ヘッダ・フッタ設定
		_headerButton = (UiButton)dialog.findViewById(R.id.dlg_doc_set_btn_header);	
		if (_headerButton != null) {
			
			_headerButton.setSubTitle(_param.header);
			_headerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)  {
					// ダイアログが既に開いているか判定
					if(getFragmentManager().findFragmentByTag("HeaderFooterDialog") != null){
						return;
					}
					
					HeaderFooter dialog = new HeaderFooter();
					
					// The title id goes with the text so that set_HeaderFooterString can tell
					// whether the result is the header or the footer.
					dialog.set_dlgtitleid(R.string.DocumentSetting_Header);			//ヘッダ設定
					dialog.set_string(_param.header);
					
					dialog.show(getFragmentManager(), "HeaderFooterDialog");
				}
			});
		}
		_footerButton = (UiButton)dialog.findViewById(R.id.dlg_doc_set_btn_footer);
		if (_footerButton != null) {
			_footerButton.setSubTitle(_param.footer);
			_footerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ダイアログが既に開いているか判定
					if(getFragmentManager().findFragmentByTag("HeaderFooterDialog") != null){
						return;
					}
					
					HeaderFooter dialog = new HeaderFooter();
					
					dialog.set_dlgtitleid(R.string.DocumentSetting_Footer);			//フッタ設定
					dialog.set_string(_param.footer);
					
					dialog.show(getFragmentManager(), "HeaderFooterDialog");
				}
			});
		}

		// テキストユニットスタイル設定ダイアログを閉じた時の処理
		_TextUnitStyleListener = new UiDialog.OnClosedListener() {

			@Override
			public void onDialogClosed(String tag, Bundle arguments, boolean done) {
				if(!done)
					return;
				_unitStyles = _TextUnitStyleDlg.getUnitStyles();
			}
			
		};
		
		//テキストユニットスタイル
		_textStyleButton = (UiButton)dialog.findViewById(R.id.dlg_doc_set_btn_textunit_def);
		if(_textStyleButton != null){
			_textStyleButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) 
				{
					// ダイアログが既に開いているか判定
					if( getFragmentManager().findFragmentByTag(_TextUnitStyleTag) != null ){
						return;
					}
					
					// 画面表示を開始
					_TextUnitStyleDlg = new TextUnitStyle(_unitStyles, R.string.DocumentSetting_Textunit);
					_TextUnitStyleDlg.setOnClosedListener(_TextUnitStyleListener);
					_TextUnitStyleDlg.show(getFragmentManager(), _TextUnitStyleTag);
				}
				
			});
		}

		// 表紙の状態を更新
		changeCoverSwitch();
		
		// After recreation a restored TextUnitStyle fragment may still be showing; it gets this
		// instance's listener so its result lands in this dialog's _unitStyles.
		if(savedInstanceState != null){
			//前回ダイアログ破棄時にまだ表示されていた場合、閉じた時のListenerを再設定
			_TextUnitStyleDlg = (TextUnitStyle)getFragmentManager().findFragmentByTag(_TextUnitStyleTag);
			if(_TextUnitStyleDlg != null){
				_TextUnitStyleDlg.setOnClosedListener(_TextUnitStyleListener);
			}
		}
		
		restoreInstanceStateIfAvailable(dialog);
		return dialog;
	}
	
	/**
	 * ダイアログの状態を保存します。
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if( outState != null ){
			// Marks the dialog for reconstruction and stores the parameters and styles that
			// onCreateDialog reads back.
			outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true);
			outState.putParcelable("DocSetParam", _param);
			outState.putParcelable("UnitStyles", _unitStyles);
		}
	}
    
    /**
     * 完了ボタンが押下された時に呼び出されます。
     * この場合、ダイアログを閉じるだけではなくNT側にイベントハンドリング処理をまわす必要があります。
     */
    @Override
    public void onDone(View view)
    {
    	// The base handling runs first. The editor command is then posted to the task manager's
    	// handler, so it runs after this call returns, and the editor finds the dialog in the
    	// context under TAG. Without an editor instance nothing is sent.
    	super.onDone(view);
    	
    	final NtEditorWindowController editor = NtEditorWindowController.getInstance();
    	if( editor != null ){
			final CmContext context = new CmContext();
			context.setExtData(TAG, this);
			CmTaskManager.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					editor.performCommand(NtCommand.CMD_DOCUMENT_SETTING_DONE, context);
				}
			});
    	}
    }
	
	
	void changeCoverSwitch()
	{
		// Cover printing can only be changed while a cover page is on; the switch keeps its
		// checked value when disabled.
		if (_coverPrintCheckView != null) { _coverPrintCheckView.setEnabled(_param.coverpage); }
	}
	
	String _notthumbtext;
	DocSetParam _param;
	UiButton _headerButton;
	UiButton _footerButton;
	
	UiButton _textStyleButton;
    TextUnitStyle _TextUnitStyleDlg;
    /**
     * Fragment tag shared by every instance for the text unit style child dialog.
     */
    static String _TextUnitStyleTag = "TextUnitStyle";
    OnClosedListener _TextUnitStyleListener;
	UiSwitch _coverPrintCheckView;
	public static String TAG = "DocumentSettings";

	//
	//	サムネイル設定
	//
	// サムネイル選択イベント
	public void set_background(DocumentThumbnail.ThumbnailSettingsParam param)
	{
		// Result from the thumbnail dialog. When a thumbnail is used, the image comes from
		// Bitmap.createBitmap over the chosen image and the URI is kept. When none is used, both
		// are cleared and the preview is emptied.
		_param.thumbUsed = param.bgImageUsed;
		if(_param.thumbUsed){
			_param.thumbImg = Bitmap.createBitmap(param.bgImage);
			_param.thumbUri = param.bgImageUri;
		}
		else{
			_param.thumbImg = null;
			_param.thumbUri = null;
		}
		
		_thumbPreview.setImageBitmap(_param.thumbImg);
        // The subtitle is the inverse of the preview: the "not specified" text with no image, and
        // none once an image is shown.
        if(_param.thumbImg == null){
            _thumbButton.setSubTitle(_notthumbtext);
        }
        else{
            _thumbButton.setSubTitle(null);
        }		
		
	}

	UiButton _thumbButton;
	ImageView _thumbPreview;
	
    public boolean get_ThumbnailUsed() {
		return _param.thumbUsed;
	}

	public String get_ThumbnailUri() {
		return _param.thumbUri;
	}

	//
	//	ヘッダ・フッタ設定
	//
	// タイトル指定
	public void set_HeaderFooterString(int dlgtitleid, String string)
	{
		// Any title id other than the header's is treated as the footer.
		if (dlgtitleid == R.string.DocumentSetting_Header) 
		{	
			// ヘッダ
			_param.header = string;
			_headerButton.setSubTitle(_param.header);
		}
		else 
		{	
			// フッタ
			_param.footer = string;
            _footerButton.setSubTitle(_param.footer);
		}
	}
	
	//
	//	ドキュメント設定
	//
	public static class DocSetParam implements Parcelable
	{
		// サムネイル設定フラグ
		public boolean thumbUsed;
		
		// サムネイルイメージ
		public Bitmap thumbImg;
		// サムネイルイメージパス
		public String thumbUri;

		// 表紙フラグ
		public boolean coverpage;
		
		// 表紙印刷設定フラグ
		public boolean coverprint;
		
		// ヘッダ文字列
		public String header;
		
		// フッタ文字列
		public String footer;
		
		/// コンストラクタ
		public DocSetParam(){
		}
		
		/// Parcelableの引数からの復元処理
		public DocSetParam(Parcel in){

			// Reads fields in exactly the order writeToParcel writes them: four booleans (the
			// fourth unused), header, footer, URI, then an image length and bytes. The array sizes
			// must match what was written for the reads to succeed.
			boolean[] arr = new boolean[4];
			in.readBooleanArray(arr);
			thumbUsed 	= arr[0];
			coverpage 	= arr[1];
			coverprint	= arr[2];

			header 		= in.readString();
			footer 		= in.readString();
			thumbUri 	= in.readString();
			
			// imgに値が存在するかどうか
			int size = in.readInt();
			// A positive length means PNG bytes follow. Zero means a one-byte placeholder follows,
			// which is read and discarded to keep the reads aligned with the writes.
			if( size > 0 ){
				byte[] imgBytes = new byte[size];				
				in.readByteArray(imgBytes);
				thumbImg = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);	
			}else{
				// ダミーデータを読み飛ばす
				in.readByteArray(new byte[1]);
			}
		}
		
		@Override
		public int describeContents() 
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			// The fourth slot is always written as false; it only pads the array to the length the
			// reader expects.
			boolean[] arr = {thumbUsed, coverpage, coverprint, false};
			out.writeBooleanArray(arr);

			out.writeString(header);
			out.writeString(footer);
			out.writeString(thumbUri);
			
			// 画像が無い場合も読み込み側と揃えるためダミーデータを書き込む
			byte[] dummyArray = new byte[1];			
			
			if( thumbImg != null ){
				ByteArrayOutputStream op = new ByteArrayOutputStream();
				// PNG is lossless, so the image survives the round trip. For example, a 2,000-byte
				// result writes 2000 and then those 2,000 bytes; with no image, 0 and one
				// placeholder byte are written.
				thumbImg.compress(Bitmap.CompressFormat.PNG, 100, op);
				byte[] imgBytes = op.toByteArray();
				out.writeInt(imgBytes.length);
				out.writeByteArray(imgBytes);
				
			}else{
				out.writeInt(0);
				out.writeByteArray(dummyArray);
			}
			
		}
		
		/// CREATOR（アンマーシャリング）
	    public static final Parcelable.Creator<DocSetParam> CREATOR = new Parcelable.Creator<DocSetParam>() {
	        // Required so that Bundle.getParcelable can rebuild the object through the Parcel
	        // constructor.
	        public DocSetParam createFromParcel(Parcel in) {
	            return new DocSetParam(in);
	        }

	        public DocSetParam[] newArray(int size) {
	            return new DocSetParam[size];
	        }
	    };
	}
	private UnitStyles _unitStyles;
}
