/*
 * Holds integer codes that tell permission requests apart: camera, microphone, external storage
 * reads and writes from various screens, video and a QR code reader. Each constant has a distinct
 * value, so code that receives one of them can tell which request it belongs to.
 */
package com.zenvitec.nt;

/**
 * Only static constants live here. Values are not numbered in heading order (18 sits among the
 * reads, 9 among the writes), and 2 and 3 are used by no constant, so a new code should take a
 * value no constant here uses, such as 29.
 */
public class NtPermissionRequestCode
{
	/** カメラ */
	public static final int CAMERA = 1;
	
	/** マイクON */
	public static final int RECORD_AUDIO = 4;

	/** マイクON（サウンドユニット用） */
	public static final int RECORD_AUDIO_FOR_SOUND_UNIT = 5;
	
	// ========================================
	// READ_EXTERNAL_STORAGE
	// ========================================
	
	/** 外部ストレージ読み込み ドキュメントユニット */
	public static final int READ_EXTERNAL_STORAGE_DOCUMENT = 6;

	/** 外部ストレージ読み込み PDFユニット */
	public static final int READ_EXTERNAL_STORAGE_PDF = 7;

	/** 外部ストレージ読み込み OFFICEドキュメントユニット */
	public static final int READ_EXTERNAL_STORAGE_OFFICE = 8;

	/** 外部ストレージ読み込み インポート */
	public static final int READ_EXTERNAL_STORAGE_IMPORT = 10;
	
	/** 外部ストレージ読み込み 見本画像の読み込みアクティビティからの呼び出し */
	public static final int READ_EXTERNAL_STORAGE_CABINET_IMPORT_NOTES= 18;

	// ========================================
	// WRITE_EXTERNAL_STORAGE
	// ========================================
	
	/** 外部ストレージ書き込み カメラユニットから、元サイズ画像を外部ストレージにコピー */
	public static final int WRITE_EXTERNAL_STORAGE_CAMERA = 9;
	
	/** 外部ストレージ書き込み［ファイルに送る場合のファイル生成］ */
	public static final int WRITE_EXTERNAL_STORAGE_SEND_FILE = 11;
	
	/** 外部ストレージ書き込み［アルバムに送る場合］ */
	public static final int WRITE_EXTERNAL_STORAGE_SEND_ALBUM = 12;
	
	/** 外部ストレージ書き込み [コラボ配信 by file publicディレクトリへのファイル生成] */
	public static final int WRITE_EXTERNAL_STORAGE_COLLABO_DISTRUBUTE_BY_FILE = 13;
	
	/** 外部ストレージ書き込み [毒キノコ通知] */
	public static final int WRITE_EXTERNAL_STORAGE_POISONOUS_MUSHROOM = 14;
	
	/** 外部ストレージ書き込み [アルバム] [選択#ノートを保存]の場合　*/
	public static final int WRITE_EXTERNAL_STORAGE_SAVE_ALBUM_SELECTION = 15;

	/** 外部ストレージ書き込み [アルバム] [このノートを保存]の場合　*/
	public static final int WRITE_EXTERNAL_STORAGE_SAVE_ALBUM_THISPAGE = 16;
	
	/** 外部ストレージ書き込み [アルバム] [全ページを保存]の場合　*/
	public static final int WRITE_EXTERNAL_STORAGE_SAVE_ALBUM_ALLPAGE = 17;
	
	/** 外部ストレージ書き込み [見本画像の書き出しアクティビティからの呼び出し]の場合　*/
	public static final int WRITE_EXTERNAL_STORAGE_CABINET_EXPORT_NOTES = 19;

	/** 外部ストレージ書き込み [見本画像の書き出しアクティビティからの呼び出し(単ページのATDoc出力)]の場合　*/
	public static final int WRITE_EXTERNAL_STORAGE_CABINET_EXPORT_ATDOC = 20;
	
	/** 外部ストレージ書き込み [見本画像の書き出しアクティビティからの呼び出し(複数のATDocを生成)]の場合　*/
	public static final int WRITE_EXTERNAL_STORAGE_CABINET_EXPORT_NOTES_MULTI = 21;

	/** 外部ストレージ書き込み [開発者用機能]ノートのダンプ	*/
	public static final int WRITE_EXTERNAL_STORAGE_DUMP_NOTE_FOR_DEBUG = 22;
	
	/** 外部ストレージ書き込み [保存アクティビティからの呼び出し(元データを保存)]の場合　*/
	public static final int WRITE_EXTERNAL_STORAGE_SAVE_TO_FILE = 23;
	
	// ========================================
	// CAMERA_VIDEO
	// ========================================
	
	/** カメラ カメラ動画ユニットから */
	public static final int CAMERA_VIDEO = 24;
	
	/** カメラと、外部ストレージ書き込み カメラ動画ユニットから */
	public static final int STORAGE_CAMERA_VIDEO = 25;

	// ========================================
	// VIDEO
	// ========================================
	
	/** 外部ストレージ 動画ユニットから */
	public static final int STORAGE_VIDEO = 26;
	
	/** 外部ストレージ読み込み [オーディオユニット] */
	public static final int READ_EXTERNAL_STORAGE_AUDIO = 27;
	
	/** QRコードリーダー */
	public static final int QR_CODE_READER = 28;
}
