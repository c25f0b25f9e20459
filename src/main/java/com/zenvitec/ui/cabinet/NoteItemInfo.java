/*
 * Holds a drive ID, document ID and document title and carries them through a Parcel, writing and
 * reading the three strings in the same fixed order.
 */
package com.zenvitec.ui.cabinet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ノート項目の情報を保持するParcel化クラス
 * Parcel化の対象となる変数は"_"（アンダーバー）で始まる名称で定義する。
 *
 */
public class NoteItemInfo implements Parcelable{
	String _driveId;		/// ドライブID
	String _docId;			/// ドキュメントID
	String _docTitle;		/// ドキュメントタイトル

	/**
	 * パーセル化する。
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in the Parcel constructor; changing one
		// without the other swaps the fields.
		out.writeString(_driveId);
		out.writeString(_docId);
		out.writeString(_docTitle);
	}

	/**
	 * パーセル化されたオブジェクトを生成する。
	 */
	public static final Parcelable.Creator<NoteItemInfo> CREATOR = new Parcelable.Creator<NoteItemInfo>() {
		public NoteItemInfo createFromParcel(Parcel in) {
			return new NoteItemInfo(in);
		}
		public NoteItemInfo[] newArray(int size) {
			return new NoteItemInfo[size];
		}
	};

	/**
	 * パーセルからコンストラクタ呼び出し
	 * @param in パーセル
	 */
	public NoteItemInfo(Parcel in) {
		_driveId = in.readString();
		_docId = in.readString();
		_docTitle = in.readString();
	}

	/**
	 * デフォルトコンストラクタ（無引数）
	 */
	public NoteItemInfo() {
		// All fields start null; Parcel writes and reads null strings as they are.
		this._driveId = null;
		this._docId = null;
		this._docTitle = null;
	}

	/**
	 * コンストラクタ（有引数）
	 * @param driveId
	 * @param docId
	 * @param docTitle
	 */
	public NoteItemInfo(String driveId, String docId, String docTitle) {
		this._driveId = driveId;
		this._docId = docId;
		this._docTitle = docTitle;
	}

	public String getDriveId() {
		return _driveId;
	}

	public String getDocId() {
		return _docId;
	}

	public String getDocTitle() {
		return _docTitle;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

}
