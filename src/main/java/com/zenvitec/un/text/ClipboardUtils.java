/*
 * Copies a text model range to the Android clipboard and reads it back for paste. The clipboard
 * receives one ClipData item holding plain text plus an Intent, and the Intent's byte-array extra
 * carries a version header and the serialized StringWithStrokes list. getPasteContent rebuilds the
 * list only when the header's first token is "2.0", and otherwise falls back to the item's text.
 * canPaste applies a looser test to the same items, and every method reaches the clipboard through
 * the application context from CmUtils.
 */
package com.zenvitec.un.text;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.util.ArrayList;
import java.util.List;

/*
 * ClipboardUtils
 * Java側のクリップボードにByteArrayを格納し、クリップボードに別アプリオブジェクトが格納されていないかぎり、Java内でペーストする。
 */

public class ClipboardUtils {
	/**
	 * This header is written before the list; split on spaces it gives "2.0" and "2.0", and
	 * getPasteContent compares only the first token with pasteboardAvailableDataVersion2.
	 */
	private static final String pasteboardDataVersion2 = "2.0 2.0";// 2.0(データフォーマットバージョンは読込自身が2.0)2.0(読込最小バージョンが2.0であればペーストできる。)
	private static final String pasteboardAvailableDataVersion2 = "2.0";// 読み込み可能最小バージョン文字列

	/**
	 * Names the Intent extra that holds the serialized bytes; copy writes under this key and both
	 * readers look it up.
	 */
	private static final String MMJEdStringWsUTI2 = "com.zenvitec.mmjeditor.stringws.2";// ByteArrayのキー識別文字列

	/**
	 * Ｊａｖａ内部ペースト追加API
	 */
	public static class PasteContent {
		/**
		 * Each getPasteContent call fills at most one of these two fields and leaves the other as
		 * the caller set it.
		 */
		public CharSequence plainText;
		public List<StringWithStrokes> swsArray;
	}
	
	//---------------------------------------------------------------------------
	// クリップボードコピー/クリップボードペースト
	//---------------------------------------------------------------------------
	/**
	 * ペースト可否の確認
	 * @return ペースト可の場合true
	 */
	public static boolean canPaste() {
		ClipboardManager clip = (ClipboardManager) CmUtils.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipdat = clip.getPrimaryClip();
		if(clipdat != null) {
			int item_num = clipdat.getItemCount();
			// Returns true on the first item that has either the byte extra or non-empty text; an
			// item whose text is empty does not count.
			for(int i = 0; i < item_num; i++){
				ClipData.Item item = clipdat.getItemAt(i);
				// 内部クリップはペースト可
				Intent intentInfo = item.getIntent();
				if (intentInfo != null) {
					byte[] byteArray = intentInfo.getByteArrayExtra(MMJEdStringWsUTI2);
					if (byteArray != null) {
						return true;
					}
				}

				CharSequence text = item.getText();
				if (text != null) {
					if (text.length() > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * テキストモデルからクリップボードにコピー
	 * 
	 * @param textModel コピー対象のTextModel
	 * @param selectedTextRange 指定範囲TextRange, nullの場合はドキュメント全体を指定
	 */
    public static void copy(TextModel textModel, TextRange selectedTextRange) {
        // ペーストボードに指定した範囲のコンテンツをセットする
        textModel.getModelManager().lock();
        // The model manager lock is held for the whole read of the model, and the finally block
        // releases it even if serialization throws.
        try {
            TextRange textRange = selectedTextRange;
            if (textRange == null) {
            	textRange = new TextRange(textModel.beginningOfDocument(), textModel.endOfDocument());
            }
            List<StringWithStrokes> swsArray = textModel.getStringWsArrayObject().getAsStringWsArrayWithRange(textRange);
            // 内部変数にバイナリコピー
            if (swsArray != null) {
                DataArchiver archiver = new DataArchiver();
                archiver.writeString(pasteboardDataVersion2);
                ListUtils.serialize(swsArray, archiver, StringWithStrokes.class);
                // バイナリデータ格納
                Intent itemIntent = new Intent();
                itemIntent.putExtra(MMJEdStringWsUTI2, archiver.getWrittenData().toByteArray());
                // その他形式
                CharSequence plainString = textModel.formatSubstring(textRange, false);
                // 空文字列の場合はテキストを格納しない
                if (plainString!=null && plainString.length()==0) {
                    plainString = null;
                }
                // クリップボードに張り付け
                ClipboardManager clip = (ClipboardManager) CmUtils.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Empty plain text was turned into null above, so such an item carries only the
                // Intent, while the description still declares text/plain.
                ClipData.Item clipItem = new ClipData.Item(plainString,itemIntent,null);
                ClipData clipdata = new ClipData("", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, clipItem);
                clip.setPrimaryClip(clipdata);
            }
        } finally {
            textModel.getModelManager().unlock();
        }
    }
	
	
	/**
	 * クリップボードから取得
	 * 
	 * @param pasteContent 戻り値PasteContent
	 * @return 成功の場合true
	 */
	public static boolean getPasteContent(PasteContent pasteContent) {
		String txt = null;
		ClipboardManager clip = (ClipboardManager) CmUtils.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// クリップボードデータのチェック
		if (clip.getPrimaryClip() == null) {
			return false;
		}
		int item_num = clip.getPrimaryClip().getItemCount();
		for(int i = 0; i < item_num; i++){
			ClipData.Item item = clip.getPrimaryClip().getItemAt(i);
			// 内部クリップはペースト可
			Intent intentInfo = item.getIntent();
			if (intentInfo != null) {
				String[] versionArray;
				DataArchiver archiver;
				byte[] byteArray = intentInfo.getByteArrayExtra(MMJEdStringWsUTI2);
				if (byteArray != null) {
					archiver = new DataArchiver(byteArray,0,byteArray.length);
					// For example, the header "2.0 2.0" splits to ["2.0", "2.0"], so txt is "2.0"
					// and the list is read; any other first token skips to the text fallback.
					versionArray = archiver.readString().split(" ");// データバージョン文字列
					txt = null;
					if (versionArray.length > 0){
						txt = versionArray[0]; // データフォーマットバージョン.
					}
					// 読込可能なバージョンの場合のみペーストコンテントを作成して返す
					if (txt != null && txt.equals(pasteboardAvailableDataVersion2)) {
                        // The empty list is filled from the archiver, which now sits just past the
                        // header string, and is handed back as swsArray.
                        List<StringWithStrokes> swsArray = new ArrayList<>();
						ListUtils.serialize(swsArray, archiver, StringWithStrokes.class);
						pasteContent.swsArray = swsArray;
						return true;
					}
				}
			}
			// 内部クリップが使えないときはプレーンテキストで作成
			CharSequence text = item.getText();
			// Unlike canPaste, empty text still counts here, and an item whose extra carried an
			// unsupported version also falls through to its own text.
			if (text != null) {
				pasteContent.plainText = text;
				return true;
			}
		}

		return false;
	}
	
}
