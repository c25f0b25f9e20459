/*
 * Declares every command the program can name as a constant of one enum with no fields,
 * constructors or methods, so each command is a singleton compared with == and usable in switch
 * labels, EnumSet and EnumMap. Comments group the constants into editing, pages, jumps, sending,
 * voice memos, collaboration, school modes, cabinet, video and debug areas. Declaration order
 * alone fixes each constant's ordinal, the order values() returns and the order compareTo, EnumSet
 * and EnumMap use. Adding a constant anywhere but the end shifts the ordinal of every constant
 * after it.
 */
package com.zenvitec.nt;

/**
 * Only the implicit enum members exist. name() returns the identifier exactly as written, and
 * valueOf(String) must match it exactly, case included. It throws IllegalArgumentException for an
 * unknown name and NullPointerException for null, so renaming a constant makes valueOf fail for
 * its old spelling.
 */
public enum NtCommand {
	/**
	 * Declared first, so its ordinal is 0 and values()[0] returns it. compareTo and EnumSet or
	 * EnumMap iteration place it before every other constant. Moving it, or adding a constant
	 * above it, changes all of these.
	 */
	CMD_INVALID,

	CMD_TOOLS,				// 道具ダイアログ表示
	CMD_ADD_UNIT,			// 道具ダイアログより、ノートへユニット追加
	CMD_ADD_IMAGE_UNIT,		// 道具ダイアログより、ノートへ画像ユニット追加
	CMD_ADD_WEB_UNIT,		// 道具ダイアログより、ノートへウェブユニット画像（スクリーンショット）追加
	CMD_PUTIN_PARTS,		// 部品ダイアログより、「部品を挿入する」を選択
	/**
	 * Counting from CMD_INVALID at 0, CMD_PUTIN_PARTS is 5 and this constant 6, CMD_REGIST_PARTS
	 * 7, CMD_PUTIN_SHAPE 8, CMD_INSERT_SHAPE 9 and CMD_RELOAD_DOCUMENT 10. An insertion above any
	 * of them moves these numbers up by one.
	 */
	CMD_INSERT_PARTS,
	CMD_REGIST_PARTS,		// 部品ダイアログより、「部品を登録する」を選択
	CMD_PUTIN_SHAPE,		// 図形ダイアログより、「図形を挿入する」を選択
	CMD_INSERT_SHAPE,
	CMD_RELOAD_DOCUMENT,

  CMD_NEW_DOCUMENT,    // 新規作成

  CMD_NEW_DOCUMENT_SELECT_PAPER,      // 紙を選んで新規作成
  /**
   * The descriptive comment for this constant sits on the line below it, as it does for
   * CMD_NEW_DOCTEMPLATE_FROM_CURRENT and CMD_COVER_SELECT_AND_INSERT_DONE. When inserting
   * constants here, keep each such comment directly under the constant it describes, not above the
   * next one.
   */
  CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE,
                                    // ドキュメントテンプレートからドキュメントを作成する
  CMD_NEW_DOCTEMPLATE_FROM_CURRENT,
                                    // 現在のドキュメントからドキュメントテンプレートを作成する

  CMD_COPY_CURRENT_DOC,           // 現在のドキュメントをコピーする
  CMD_DRAW_TO_TEXT,					    // 筆跡編集モード→テキスト編集モードに切り替える
  CMD_SELECT_MODE,          // 選択モードに切り替える

	CMD_PENSET_CHANGE,				    // ペンセットを変更する
	CMD_TEMPLATE_SETTING,			  	// テンプレート設定ダイアログを表示
  
	CMD_DOCUMENT_SETTING,		        // ドキュメント設定ダイアログを表示する
  /**
   * Each _DONE constant is a separate value from its start constant: CMD_DOCUMENT_SETTING,
   * CMD_DOCUMENT_SETTING2, CMD_PAPER_SETTING and the three below all have one. The enum links a
   * pair only by name, so a switch handling one must list the other as its own label.
   */
  CMD_DOCUMENT_SETTING_DONE,      // ドキュメント設定完了

  CMD_DOCUMENT_SETTING2,          // ドキュメント設定ユーティリティを起動する
  CMD_DOCUMENT_SETTING2_DONE,     // ドキュメント設定ユーティリティ完了

  CMD_NOTETEMPLATE_SETTING,		    // ノートテンプレート選択ダイアログを表示
  CMD_DOCUMENT_TITLE,				      // ドキュメントのタイトル編集ダイアログを表示
  CMD_PAPER_SELECT,				        // 用紙選択ダイアログを表示
  CMD_APPLY_SHEETTEMPLATE,        // 選択中のシートテンプレートを適用する

	CMD_PAPER_SETTING,				    // 用紙設定ダイアログ（詳細）を表示
  CMD_PAPER_SETTING_DONE,         // 用紙設定完了
  
  CMD_PAPER_SIZE_SETTING,			    // 紙サイズ設定
  CMD_PAPER_BACK_SETTING,			    // 用紙の背景・色を設定
  CMD_COVER_SELECT_AND_INSERT,    // 表紙・裏紙を選択させ、そして挿入する

	/**
	 * The three _DONE constants repeat the order of the three settings above them: size, back,
	 * cover. Each _DONE ordinal is its start constant's ordinal plus 3. For example, with
	 * CMD_PAPER_SIZE_SETTING at k, CMD_PAPER_SIZE_SETTING_DONE is k+3 and
	 * CMD_COVER_SELECT_AND_INSERT_DONE is k+5. This holds only while both groups stay adjacent and
	 * in this order.
	 */
	CMD_PAPER_SIZE_SETTING_DONE,    // 紙サイズ設定完了
	CMD_PAPER_BACK_SETTING_DONE,    // 用紙の背景・色設定完了
  CMD_COVER_SELECT_AND_INSERT_DONE,
                                  // 表紙・裏紙の挿入完了

  CMD_LIBRARY_SHEET,

	CMD_NEW_PAGE,					// ページ追加
	CMD_SELECTFORM_NEW_PAGE,		// 帳票を選択してページを追加する
	CMD_SELECTDOC_NEW_PAGE,			// 書類を選択してページを追加する

	CMD_SELECT_ALL,					// すべてのユニット選択（テキストならその中の文字列をすべて選択する）
	CMD_CUT,						// カット
	CMD_REMOVE,						// 消すだけ
	CMD_COPY,						// コピー
	CMD_PASTE,						// ペースト
	CMD_PAGE_CUT,						// ページのカット
	CMD_PAGE_COPY,						// ページのコピー
	CMD_PAGE_PASTE,						// ページのペースト
	CMD_PAGE_MOVE,					// ページ移動
	CMD_PAGE_DELETE,				// ページ削除
	CMD_PAGE_MULTISELECT_START,		// ページリスト複数選択開始
	CMD_PAGE_MULTISELECT_END,		// ページリスト複数選択完了

	CMD_LINKJUMP_MULTISELECT_START,		// リンクジャンプ複数選択開始
	CMD_LINKJUMP_MULTISELECT_END,		// リンクジャンプ複数選択完了

	CMD_JUMP_ATTR_SET_NORMAL,		// ジャンプ属性を「ふつう」に設定する
	CMD_JUMP_ATTR_SET_SKIP,			// ジャンプ属性を「とばす」に設定する

	CMD_UNDO,						// アンドゥ
	CMD_REDO,
	
	CMD_SET_NOTEMODE,				// ノートのモードを変更する
	CMD_NOTEMODE_CHANGED,			// ノートのモードを変更した

	CMD_PEN_SETTINGS_CHANGED,		// ペン設定を変更した
	CMD_LASER_POINTER_COLOR_CHANGED,	// レーザーポインタ色を変更した

	/**
	 * These seven CMD_CAN_NOTEMODE_ constants are adjacent, so compareTo orders them from VIEW to
	 * ARRANGE. Any EnumSet.range from CMD_CAN_NOTEMODE_VIEW to CMD_CAN_NOTEMODE_ARRANGE holds
	 * exactly these seven. A constant inserted between them would fall inside such a range.
	 */
	CMD_CAN_NOTEMODE_VIEW,
	CMD_CAN_NOTEMODE_LASER,
	CMD_CAN_NOTEMODE_PEN,
	CMD_CAN_NOTEMODE_ERASER,
	CMD_CAN_NOTEMODE_SELECT,
	CMD_CAN_NOTEMODE_TEXT,
	CMD_CAN_NOTEMODE_ARRANGE,

	// 道具パネル・選択モード変更
	CMD_SELECTTOOL,					// 道具パネル（選択）を選択した
	/**
	 * Each tool constant is followed by its CMD_NAV_ counterpart: select, pen, then eraser. Each
	 * CMD_NAV_ ordinal is its plain one plus 1, and CMD_NAV_ERASERTOOL is CMD_SELECTTOOL plus 5.
	 * The two forms are distinct values for switch and valueOf.
	 */
	CMD_NAV_SELECTTOOL,
	CMD_PENTOOL,					// 道具パネル（ペン）を選択した
	CMD_NAV_PENTOOL,
	CMD_ERASERTOOL,					// 道具パネル（消しゴム）を選択した
	CMD_NAV_ERASERTOOL,
	CMD_SELECTPEN,					// ペンパネルの▲を選択した
    CMD_SELECTPEN2,                 // ペン種類切り替え
	CMD_SELECTERASER,				// 消しゴムパネルの▲を選択した

	CMD_SHOW_PEN_ATTR,			     // 種類別ペン設定の呼び出し

	CMD_CLOSE_DOCUMENT,             // ドキュメントを閉じる
	CMD_TAKEIN_MENU,                // 取り込みメニュー表示
	CMD_SEND,                       // 送るメニュー表示
	CMD_SYSTEM_OPTION,              // システムオプションボタン
	CMD_CLOSEMENU,                  // メニュー閉じる
	CMD_SEND_ALBUM,                 // アルバム送る
	CMD_READ_ALBUM,                 // アルバム読み込み
	CMD_EDIT_PHOTO,                 // 写真編集
	CMD_OPACITY,                   	// 透明度
	CMD_EDIT_URL,              		// URL編集
	CMD_EDIT_PDF,                   // PDF編集
	CMD_CHANGE_WEBPAGE,             // Webページ画像更新
	CMD_EDIT_WEBIMAGE,              // Webページ画像編集


	CMD_STROKE_REEDIT_MODE,         // 筆跡再編集モード
	CMD_TEXT_STYLE,                 // テキストスタイル


	CMD_TEXTUNIT_STYLE,				// テキストユニットのスタイル選択


	CMD_REGIST_WORD,                // 単語登録
	CMD_END_EDIT,                   // 編集終了

	CMD_INSERT_CURRENT_DATE_STRING, // 本日の日付を挿入

	CMD_PAGE_BACKW,					// 前ページ
	CMD_PAGE_FORW,					// 次ページ
	CMD_PAGE_JUMP,					// ページジャンプ
	CMD_OPEN_PAGELIST,				// ページリストを開く
	CMD_OPEN_JUMPLIST,				// ジャンプリストを開く
	CMD_JUMP_BACKW,					// ジャンプバックワード
	CMD_JUMP_FORW,					// ジャンプフォワード
	CMD_JUMP_JUMP,					// ジャンプ実行

	CMD_JUMP_LIST_MODE,             // ジャンプリストのモード

	CMD_DETAIL_WINDOW,              // 詳細設定/詳細機能ウィンドウ



	CMD_CHANGE_ZORDER_UP,
    CMD_CHANGE_ZORDER_DOWN,
    CMD_SELECT_BELOW,

	CMD_GROUP,
    CMD_UNGROUP,

	CMD_BRING_TO_FRONT,
	CMD_SEND_TO_BACK,

	CMD_REVERSE_LEFT_AND_RIGHT,
	CMD_REVERSE_UPSIDE_AND_DOWNSIDE,

	CMD_REGISTERMYITEM,
	CMD_ADD_TEXT_UNIT,
	CMD_CHANGE_STYLE,               // スタイルを変更する
	CMD_CHANGE_SHAPE_STYLE,

	/**
	 * CMD_ORDER is followed by nine adjacent CMD_ORDER_ constants, from LEFT to LATTICE.
	 * CMD_ORDER_LATTICE's ordinal is therefore CMD_ORDER's plus 9 while nothing is inserted
	 * between them.
	 */
	CMD_ORDER,
	CMD_ORDER_LEFT,
	CMD_ORDER_RIGHT,
	CMD_ORDER_TOP,
	CMD_ORDER_BOTTOM,
	CMD_ORDER_HORIZONTAL,
	CMD_ORDER_VERTICAL,
	CMD_ORDER_HORIZONTAL_ADJUST,
	CMD_ORDER_VERTICAL_ADJUST,
	CMD_ORDER_LATTICE,

	CMD_SHOW_CONTEXT_MENU,
	CMD_HIDE_CONTEXT_MENU,
	CMD_SHOW_WRIST_GUARD,
	CMD_HIDE_WRIST_GUARD,

	CMD_LOCK_UNITBAR,
    CMD_HIDE_UNITBAR,

    CMD_TEXT_ALIGN,

    CMD_WHOLE_DISPLAY,

//----------------------------------------------------------------
// 筆跡、テキストペン編集で利用されるコマンドを集約
//----------------------------------------------------------------
    
    //　テキストペン編集時のコマンド
    
    CMD_TEXT_PEN_EDIT,              // テキストペン編集の動作開始
    CMD_TEXT_PENSET,                // テキストペン用ペンセット編集
    
    //　描画編集のコマンド
    
    CMD_DRAW_CLEAR,                 // 全て消去
    CMD_DRAW_SELECT_ALL,            // すべて選択
    /**
     * The numeric suffix is part of the name only, but the ten pen constants are consecutive, so
     * each ordinal equals CMD_PEN_SELECT1's plus the suffix minus 1. For example, CMD_PEN_SELECT3
     * is CMD_PEN_SELECT1 plus 2, and CMD_PEN_SELECT10 is CMD_PEN_SELECT1 plus 9.
     */
    CMD_PEN_SELECT1,                // ペン切り替え1
    CMD_PEN_SELECT2,                // ペン切り替え2
    CMD_PEN_SELECT3,				// ペン切り替え3
    CMD_PEN_SELECT4,				// ペン切り替え4
    CMD_PEN_SELECT5,				// ペン切り替え5
    CMD_PEN_SELECT6,				// ペン切り替え6
    CMD_PEN_SELECT7,				// ペン切り替え7
    CMD_PEN_SELECT8,				// ペン切り替え8
    CMD_PEN_SELECT9,				// ペン切り替え9
    CMD_PEN_SELECT10,               // ペン切り替え10
    /**
     * Declared right after CMD_PEN_SELECT10, so CMD_ERASER_SELECT1's ordinal is CMD_PEN_SELECT1's
     * plus 10, and CMD_ERASER_SELECT2 adds one more.
     */
    CMD_ERASER_SELECT1,             // 消しゴム切り替え1
    CMD_ERASER_SELECT2,             // 消しゴム切り替え2
    CMD_PEN_UPDATE,                 // ペンセット更新

    // テキストユニット編集のコマンド
    
    CMD_FONTSIZE_BIGGER,            // フォントサイズを大きく
    CMD_FONTSIZE_SMALLER,			// フォントサイズを小さく

    CMD_TEXT_SHOW_HIDE_MAZEC,		// Mazecの呼び出し

    CMD_TEXT_SHOW_CONTEXT_MENU,     // コンテキストメニュー
    CMD_TEXT_INPUTSTYLE_BAR,

    // ズーム系呼び出し
    CMD_ZOOM,					    	// ズーム
	CMD_ZOOM_ENTIRE_PAPER,			// 全体表示
	CMD_ZOOM_FIT_PAPER_WIDTH,
    
    CMD_DRAW_CHANGE_LONGPRESSSETTING,
    
//----------------------------------------------------------------
// 筆跡、テキストペン編集コマンド　ここまで
//----------------------------------------------------------------

	CMD_SHOW_INTRODUCTION_TINYNOTE,	// TinyNoteの紹介ページを表示

	CMD_TOOLS_AND_LIBRARY,
	CMD_OPEN_DOCID,						//  docidで指定したノートをオープンする

  CMD_EXPORT_POISONOUS_MUSHROOM_EXEC,

	CMD_SEND_FILE_FORMAT_JPEG,			// 送りデータのフォーマット: JPEG
	CMD_SEND_FILE_FORMAT_JPEG_ALL,		// 送りデータのフォーマット: JPEGすべてページ
	CMD_SEND_FILE_FORMAT_PDF,			// 送りデータのフォーマット: PDF
	CMD_SEND_FILE_FORMAT_HAYABUSADOC,	// 送りデータのフォーマット: ハヤブサ文書

	/**
	 * The CMD_SEND_APL_FORMAT_ constants list their suffixes in a different order from the
	 * CMD_SEND_FILE_FORMAT_ ones above. With CMD_SEND_FILE_FORMAT_JPEG at k, the file group runs
	 * JPEG k, JPEG_ALL k+1, PDF k+2, HAYABUSADOC k+3. This group runs JPEG k+4, PDF k+5, JPEG_ALL
	 * k+6, HAYABUSADOC k+7. The gap between matching names is 4, 5, 3 and 4, so no fixed offset
	 * maps one group onto the other.
	 */
	CMD_SEND_APL_FORMAT_JPEG,
	CMD_SEND_APL_FORMAT_PDF,
	CMD_SEND_APL_FORMAT_JPEG_ALL,
	CMD_SEND_APL_FORMAT_HAYABUSADOC,
  
  CMD_SAVE_ALBUM_SELECTION,               // アルバムへ保存する：選択したものを
  CMD_SAVE_ALBUM_THISPAGE,                // アルバムへ保存する：今ページ画像を
  CMD_SAVE_ALBUM_ALLPAGE,                 // アルバムへ保存する：各ページ画像を

	CMD_SHOW_PREVIEW_DOCUMENT,

	CMD_PRINT_DOCUMENT,  //  ドキュメントを印刷する

	CMD_PDF_LOCATION,


	CMD_SELECT_PHOTOLIBRARY,
    CMD_TAKE_A_PICTURE,
    CMD_READ_WEBPAGE,

    /**
     * The CMD_INTERNAL_ prefix does not form one ordinal range. CMD_SELECT_IMAGE_PAPERBACKGROUND
     * sits between the two pairs here, and CMD_INTERNAL_INSERT_DOCUMENT and
     * CMD_VIDEO_INTERNAL_ADD_UNIT are declared much later. A group by prefix has to list names
     * rather than take a range.
     */
    CMD_INTERNAL_ADD_IMAGE_UNIT,            // ノートに画像ユニットを追加する
  CMD_INTERNAL_UPDATE_WEB_PAGE,           // 指定されたWebページユニットの表示内容更新する
  CMD_SELECT_IMAGE_PAPERBACKGROUND,       // 用紙の背景に用いる画像を選択する

	CMD_INTERNAL_ADD_TEXT_UNIT,
  CMD_INTERNAL_ADD_PAGE,

	CMD_TOGGLE_IME_AND_MAZEC,               // IMEとMAZECを切り替える

	CMD_CHANGE_NOTE_SETTINGS_VERTICAL_WRITING,

	CMD_CHANGE_TEXTUNIT_VERTICAL_WRITING,

	// 文字列検索にて受け取るコマンド
    CMD_SHOW_SEARCH_TEXT_BAR,      // 検索バーを表示する
    CMD_HIDE_SEARCH_TEXT_BAR,    // 検索バーを隠す
    CMD_SEARCH_TEXT_NEXT,
    CMD_SEARCH_TEXT_PREV,

    // テキスト変換
    CMD_EDIT_CONVERTTEXT_TOFONT,
    CMD_EDIT_CONVERTTEXT_TOSTROKE,


	// テキストユニットの結合
	CMD_TEXTUNIT_COMBINE,

	// 音声記録・メモ
	CMD_VC_NAVIGATION,              // 音声メモバーナビゲーション
    CMD_VC_START_RECORDING,         // 記録を開始する
    CMD_VC_PLAY_AND_SHOW_PLAYER_BAR,//  音声メモを再生する
	CMD_VC_PREFERENCES,
	CMD_VC_STOP_RECORDING,         // 記録を終了する
    CMD_VC_SHOW_PLAYLIST,          // 再生リストを表示する
	CMD_VC_SHOW_WAVE_VIEW,				// 波形ビューを表示
	CMD_VC_PLAY_BACKWARD,               // 一つ前の録音データを再生する
	CMD_VC_PLAY,						// 再生する
	CMD_VC_PLAY_FROM_DATE,              // 特定の日に記録したのを再生する
	CMD_VC_PLAY_FROM_TIME_TO_TIME,     // 特定の時間に記録したのを再生する
	CMD_VC_PLAY_FROM_AUTHOR_INFO,	           // 作成者情報から再生する
    CMD_VC_PLAY_FROM_TIME_AFTER,       // 特定の時刻以降の記録を再生する
    CMD_VC_PLAY_FROM_VOICE_TAG,        // 特定の音声タグから再生する
	CMD_VC_STOP_TO_PLAY,
    CMD_VC_SEEK_TO_TIME,
    /**
     * CMD_VC_PLAY_FORWARD is declared nine positions after CMD_VC_PLAY_BACKWARD, with the
     * CMD_VC_PLAY_FROM_ variants, CMD_VC_STOP_TO_PLAY and CMD_VC_SEEK_TO_TIME between them. Its
     * ordinal is CMD_VC_PLAY_BACKWARD's plus 9.
     */
    CMD_VC_PLAY_FORWARD,                // 一つ後の音声データを再生する
	CMD_VC_REMOVE_RECORDING,           // 音声データを削除する
	CMD_VC_REMOVE_ALL_RECORDINGS,	// 音声データを全て削除する
	CMD_VC_RENAME_RECORDING_TITLE,				// 録音タイトル変更
    CMD_VC_ADD_INDEX,                  // インデックスを付ける
    CMD_VC_REMOVE_INDEX,               // インデックスを消す
	CMD_VC_REMOVE_INDEX_FROM_PLAYER_BAR, 				// インデックス削除
	
	CMD_VC_RENAME_INDEX_TITLE,				// インデックスタイトル変更
	
    /**
     * CMD_VC_STARTED_RECORDING and CMD_VC_COMPLETED_RECORDING are constants of their own, apart
     * from CMD_VC_START_RECORDING and CMD_VC_STOP_RECORDING above. Because the names differ only
     * in their last word, valueOf strings and switch labels must spell the exact form.
     */
    CMD_VC_STARTED_RECORDING,          // 記録を始めた
	CMD_VC_COMPLETED_RECORDING,              // 記録が完了した

	CMD_VC_EXPORT_RECORDING_TO_DOCUMENTS,	// 音声メモのエクスポート

	CMD_VC_SEND_TO_APPLICATION, // 録音を他アプリへ送る
	CMD_VC_SAVE_TO_FILE, // 録音をファイルに保存する
  
  CMD_VC_AUDIO_COPY,
  CMD_VC_AUDIO_PASTE,
  CMD_VC_DETACH_VOICE_TAG,
  CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS,
  
  CMD_MEDIA_SERVER_UPLOADED_FILES,

  // デバッグ用
  CMD_DEBUG_1,
  CMD_DEBUG_2,
  CMD_DEBUG_3,
  CMD_DEBUG_4,
  CMD_DEBUG_6,
  CMD_DEBUG_7,
  CMD_DEBUG_8,
  CMD_ADD_DUMMY_UNIT,
  CMD_ADD_PAGE_AND_IMAGE,

  CMD_TEXTUNIT_COMMAND,

  // コラボレーション
  CMD_COLLABO_MENU,
  CMD_COLLABO_EXECUTE_SHAREANYTIME,
  CMD_COLLABO_NEW_DOCUMENT,
  CMD_COLLABO_NEW_DOCUMENT_FOR_STUDENT,
  CMD_COLLABO_DISTRIBUTE,
  CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE,
  CMD_COLLABO_DISTRIBUTE_BY_APPLICATION,
  CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION,
  CMD_COLLABO_DISTRIBUTE_BY_FILE,
  CMD_COLLABO_DISTRIBUTE_BY_CUSTOMAPP,      // カスタムアプリで配布する
  CMD_COLLABO_BECOME_PRESENTER,
  CMD_COLLABO_RESIGN_PRESENTER,
  CMD_COLLABO_BECOME_CLERK,
  CMD_COLLABO_RESIGN_CLERK,
  CMD_COLLABO_MANAGE_MEMBER,
  CMD_COLLABO_SETTINGS,
  CMD_COLLABO_NEW_NORMAL_DOCUMENT,
  CMD_COLLABO_NEW_COLLABO_DOCUMENT,
  CMD_COLLABO_MOVE_TO_SHARELAYER,
  CMD_COLLABO_RECEIVE_ALL_DATA,
  CMD_COLLABO_BROWSE_OWNER_SITE,
  CMD_COLLABO_DISABLE_WRITE_ACCESS,
  CMD_COLLABO_ENABLE_WRITE_ACCESS,
  CMD_COLLABO_SERVICEINFO,
  CMD_COLLABO_CONTEXTMENU_USERLIST,
  CMD_COLLABO_CONTEXTMENU_USERLIST_BECOME_PRESENTER,
  CMD_COLLABO_CONTEXTMENU_USERLIST_RESIGN_PRESENTER,
  CMD_COLLABO_ROOM_EDIT,
  CMD_COLLABO_COMMAND_USE_SETTING,

  CMD_SCHOOL_DEADLINEMENU_START,
  CMD_SCHOOL_DEADLINEMENU_END,
  CMD_SCHOOL_DEADLINEMENU_RESTART,
  CMD_SCHOOL_DEADLINEMENU_PREVSTART,
  CMD_SCHOOL_DEADLINEMENU_SETTING,
  CMD_SCHOOL_DEADLINEMENU_LOGLIST,
  CMD_SCHOOL_SCOREMENU_REPORT_BY_STUDENT,
  CMD_SCHOOL_SCOREMENU_UNREPORT_BY_STUDENT,
  CMD_SCHOOL_SCOREMENU_REPORT,
  CMD_SCHOOL_SCOREMENU_UNREPORT,
  CMD_SCHOOL_SCOREMENU_SCORE,
  CMD_SCHOOL_SCOREMENU_SCORELIST,

  CMD_SHOW_OBJECT_INFO_VIEW,              // ObjectInfoViewを表示する
  CMD_CHANGE_LAYER,                       // レイヤーを変更する

  CMD_CHANGE_VIEW_LOCATION,

  /*** デバッグメニュー対応 ***/
  CMD_DEBUG_DIALOG_TEST,                  // デバッグダイアログテストコマンド

  // 範囲選択の種類を変更する
  CMD_SELECTRUBBERBANDKIND,

  CMD_LASERPOINTER_STYLE,                 // レーザースタイルを変更するときに呼び出すコマンド
  // ジャンプ設定
  CMD_MEMORY_LOCATION,
  CMD_EXIT_JUMP_SETTING_MODE,
  CMD_DELETE_JUMP,
  CMD_MOVE_JUMP,

  // バーを隠す
  CMD_HIDE_BAR,

  // ヘルプモードに遷移する
  CMD_HELP_MODE,

  // その他アプリのお知らせ画面へ
  CMD_LOOK_NOTIFY,

  // その他アプリのマニュアルへ
  CMD_LOOK_MANUAL,

  // ストアへ
  CMD_LOOK_STORE,

  // サポートサイトへ
  CMD_LOOK_SUPPORT,

  CMD_LOOK_SUPEN,
  CMD_LOOK_LEGAL_NOTICES,           // 法的通知を表示する

  // 送り先サービス
  CMD_SEND_TARGET_SERVICE_MAIL,
  CMD_SEND_TARGET_SERVICE_APPLICATION,
  CMD_SEND_TARGET_SERVICE_FILE,
  CMD_SEND_TARGET_SERVICE_ALBUM,
  CMD_SEND_TARGET_SERVICE_PDFPREVIEW,
  CMD_SEND_TARGET_SERVICE_PRINTER,
  CMD_SEND_TARGET_SERVICE_ITUNES,

  // キャビネット系メニュー
  CMD_CABINET_SYNC,                 // クラウド同期
  CMD_CABINET_CURRENT_SYNC,         // 今開いてるフォルダをクラウド同期
  CMD_CABINET_SORT_CHG,             // リストの並べ替え変更
  CMD_CABINET_SEARCHING_LIST,       // タグ一覧を表示
  CMD_CABINET_SEARCHING_NOTHING_TAG, // 未設定タグも含め絞り込み
  CMD_CABINET_SEARCHING_SELECT_TAG,     // タグ選択
  CMD_CABINET_SEARCHING_STRING,      // 検索
  CMD_CABINET_SEARCHING_RELEASE,     // 絞り込み解除
  CMD_CABINET_TAG_EDIT,             // タグの編集
  CMD_CABINET_MAKE_FOLDER,          // フォルダ作成
  CMD_CABINET_SD_MAKE_DRIVE,        // 共有ドライブの作成
  CMD_CABINET_SD_ADD_MEMBER,        // 共有ドライブにメンバーを追加

  CMD_LASER_SETTING,
  CMD_JUMP_BACK,            // 戻るボタンがジャンプ中に呼ばれたときに呼び出すコマンド
  /**
   * CMD_COLLABO_DISTRIBUTE_BY_URL is declared here, far from the other CMD_COLLABO_DISTRIBUTE_
   * constants further up. Ordinal order and values() order do not keep the distribute commands
   * together.
   */
  CMD_COLLABO_DISTRIBUTE_BY_URL,    // URLで配布する
  CMD_IMPORT_DOCUMENT,              // 入るメニュー「他アプリからファイル」選択時の処理
  CMD_IMPORT_PDF,
  CMD_IMPORT_AUDIO,
  CMD_DEBUG_MENU,
  CMD_FORBIZ_LOGOUT,                // ForBizのログアウト処理実行
  CMD_FORBIZ_ACCOUNT,               // ForBizIDアカウントの設定ページを開く
  CMD_MMJID_SIGNIN,                 // MMJIDサインイン処理を実行
  CMD_MMJID_SIGNOUT,                // MMJIDサインアウト処理を実行
  CMD_MMJID_ACCOUNT,                // MMJIDアカウント設定ページを開く
  CMD_SCHOOL_CLASSBOX_DISPLAY_SETTINGS,       // クラスボックスの表示設定

  CMD_CABINET_VIEW_CHANGE,          // キャビネットのビュー設定変更
  CMD_IMPORT_WEBDAV,                // WebDAVインポート
  /**
   * The WebDAV send target is declared here rather than beside CMD_SEND_TARGET_SERVICE_MAIL
   * through CMD_SEND_TARGET_SERVICE_ITUNES. Any range over that earlier group excludes it.
   */
  CMD_SEND_TARGET_SERVICE_WEBDAV,   // WebDAVにエクスポート

  /**
   * The three CMD_SCHOOL_BTNMENU_ constants share one comment but are three distinct values, each
   * with its own ordinal and name.
   */
  CMD_SCHOOL_BTNMENU_PAGETYPE,                  /* 複数ユーザモードサブメニューを表示する */
  CMD_SCHOOL_BTNMENU_EDITLAYER,                 /* 複数ユーザモードサブメニューを表示する */
  CMD_SCHOOL_BTNMENU_TEACHERMODE,               /* 複数ユーザモードサブメニューを表示する */
  CMD_SCHOOL_PAGETYPE_NORMAL,                   /* 保存先変更「共通」を選択する */
  CMD_SCHOOL_PAGETYPE_PERSONAL_USER,            /* 保存先変更「個人(ユーザ)」を選択する */
  CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP,           /* 保存先変更「個人(グループ)」を選択する */
  CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS,           /* 保存先変更「個人(クラス)」を選択する */
  /**
   * Five adjacent CMD_SCHOOL_EDITLAYER_ constants run from COMMON to TEACHER_PERSONAL. The last
   * one's ordinal is CMD_SCHOOL_EDITLAYER_COMMON's plus 4 while they stay together.
   */
  CMD_SCHOOL_EDITLAYER_COMMON,                  /* 編集レイヤー変更「共通」を選択する */
  CMD_SCHOOL_EDITLAYER_EDIT,                    /* 編集レイヤー変更「編集」を選択する */
  CMD_SCHOOL_EDITLAYER_PERSONAL,                /* 編集レイヤー変更「個人回答」を選択する */
  CMD_SCHOOL_EDITLAYER_PERSONAL_TEMPLATE,       /* 編集レイヤー変更「個人の回答」を選択する */
  CMD_SCHOOL_EDITLAYER_TEACHER_PERSONAL,        /* 編集レイヤー変更「先生[個人]」を選択する */
  /* 以下、先生モード */
  CMD_SCHOOL_TEACHERMODE_FREE,                  /* 先生モード変更「自由」を選択する */
  CMD_SCHOOL_TEACHERMODE_PRESENTER,             /* 先生モード変更「配信」を選択する */
  CMD_SCHOOL_TEACHERMODE_LOCK,                  /* 先生モード変更「ロック」を選択する */
  CMD_SCHOOL_TEACHERMODE_MONITORING,            /* 先生モード変更「モニタリング」を選択する */
  CMD_SCHOOL_NEW_PAGE_FROM_PERSONAL_LAYER,      /* 個人専用レイヤーを使用したページの作成を指示する */
  CMD_SCHOOL_MANAGE_CLASS_LIST,                 /* 受講者の名簿を管理する */
  CMD_SCHOOL_BECOME_PRESENTER_CHECK,            /* 配信者に指名する */
  CMD_SCHOOL_RESIGN_PRESENTER_CHECK,            /* 配信者解除を指示する */
  
  CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_USER,                    /* 個人(ユーザ)単位の個人専用レイヤーモードの開始を指示する */
  CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_GROUP,                   /* 個人(グループ)単位の個人専用レイヤーモードの開始を指示する */
  CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER,           /* 個人(ユーザ)単位の回答提出モードの開始を指示する ※過去ログを含める */
  CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER_INNR,      /* 個人(ユーザ)単位の回答提出モードの開始を指示する ※過去ログを含めない */
  CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_GROUP,          /* 個人(グループ)単位の回答提出モードの開始を指示する */
  CMD_SCHOOL_RESET_PERSONAL_STATUS,                                               /* 先生モードをリセットし[自由]にする */

  CMD_ADD_TEXTUNIT_FOR_LABEL,		// ラベル用テキストユニットの追加を依頼する
  CMD_PAGELIST_SELECTALL,			// ページリストのすべてを選択する
  CMD_PAGELIST_DESELECTALL,			// ページリストのすべてを選択解除する
  CMD_DUPLICATE,
  
  CMD_OPEN_FORBIZ_MANAGEMENT_TOOL,  // 管理ツールを開く
  CMD_OPEN_SHARE_CORDINATOR,        // ShareCoordinatorを呼び出す

  CMD_SHAPE_PEN_MODECHANGE,         // 図形ペンのモード切り替え
  
  CMD_IMPORT_FROM_CAMERA,           // 入るメニュー「カメラから」選択時の処理
  CMD_IMPORT_FROM_ALBUM,            // 入るメニュー「アルバムから」選択時の処理

  CMD_SCHOOL_PERSONAL_MODE,         // 個人回答のポップアウトモードを切り替える（表示/非表示）
  CMD_SCHOOL_PERSONAL_MODE_TEACHER_ONLY,                  // 個人回答のポップアウトモードを先生個人に切り替える
  CMD_SCHOOL_PERSONAL_MODE_TEACHER_AND_STUDENT,           // 個人回答のポップアウトモードを先生-生徒に切り替える
  CMD_SCHOOL_PERSONAL_MODE_TEACHER_AND_READ_ONLY_STUDENT, // 個人回答のポップアウトモードを先生-生徒（読み取り専用）に切り替える
  
  CMD_SCHOOL_GROUPING_STUDENT,      // ログインユーザをグループ化する

  // フルスクリーン
  CMD_ENTER_FULLSCREEN,             // フルスクリーン化する
  CMD_EXIT_FULLSCREEN,              // フルスクリーン解除する
  
  CMD_SOUND_UNIT_ADD,
  CMD_SOUND_UNIT_BAR,
  CMD_SOUND_UNIT_ADD_FROM_FILE,     // ファイルから追加する
  CMD_SOUND_UNIT_SEND_TO_APPLICATION,
  CMD_SOUND_UNIT_SAVE_TO_FILE,
  
  CMD_FLIP_UNIT_ADD,
  CMD_FLIP_UNIT_SET_BACKGROUND_COLOR,
  CMD_FLIP_UNIT_FLIP_OVER,
  CMD_FLIP_UNIT_FLIP_BACK,
  CMD_FLIP_UNIT_FLIP_OVER_ALL,
  CMD_FLIP_UNIT_FLIP_BACK_ALL,

  CMD_MIRRORED_SCREEN_ON,           // ミラー画面をオンにする
  CMD_MIRRORED_SCREEN_OFF,          // ミラー画面をオフにする

  CMD_INTERNAL_INSERT_DOCUMENT,         // 他アプリから受け渡されたドキュメント/画像を連結する

  // 動画
  CMD_VIDEO_SELECT_PHOTOLIBRARY,        // 写真ライブラリ: 動画を取り込む
  CMD_VIDEO_TAKE_A_VIDEO,

  CMD_VIDEO_ADD_FROM_MEDIASERVER,        // メディアサーバから貼り付ける
  
  CMD_ADD_VIDEO_UNIT,
  CMD_VIDEO_INTERNAL_ADD_UNIT,
  CMD_VIDEO_INTERNAL_ADD_UNIT_FROM_SERVER,

  CMD_VIDEO_PLAY,
  CMD_VIDEO_CHANGE_THUMBNAIL,
  CMD_VIDEO_USE_VIDEO_AUDIO,
  CMD_VIDEO_UPLOAD_TO_MEDIASERVER,
  CMD_VIDEO_STILL_IMAGE,

  // 先生モードで生徒の名前非表示
  CMD_SCHOOL_HIDE_STUDENT_NAME,        // 生徒の名前（複数ユーザで同じキャンバスを使用時）を非表示にする
  CMD_SCHOOL_SHOW_STUDENT_NAME,        // 生徒の名前（複数ユーザで同じキャンバスを使用時）を表示にする

  CMD_PAGE_LIST_MENU,                       // ページ一覧のメニューを選択する
  CMD_PAGE_LIST_MODE_JUMP,                  // ページ一覧をジャンプモードにする
  CMD_PAGE_LIST_MODE_PAGE,                  // ページ一覧をページモードにする
  CMD_PAGE_JUMP_MENU,                       // ジャンプ設定のメニューを選択する
  CMD_PAGE_JUMP_HEAD,                       // 先頭へジャンプのメニューを選択する
  CMD_PAGE_JUMP_TAIL,                       // 末尾へジャンプのメニューを選択する
  CMD_PAGE_JUMP_SPECIFIED,                  // 指定へジャンプのメニューを選択する

  CMD_DELIVER_BLANK_PAPER,              // 白紙をみんなに配信する

  // クラスボックス
  CMD_CABINET_SD_MAKE_CLASS_BOX,                // クラスボックスの作成
  CMD_CABINET_SD_PARTICIPATE_BOX,               // クラスボックスへ参加
  CMD_CABINET_SD_DISPLAY_BOX_PARTICIPATION_CODE,// クラスボックスへの参加コードの表示
  CMD_CABINET_SD_INPUT_BOX_PARTICIPATION_CODE,  // クラスボックスへの参加コードの入力

  // オフライン編集
  CMD_START_OFFLINE_EDIT,
  CMD_END_OFFLINE_EDIT,

  CMD_DISPLAY_QR_CODE,
  /**
   * The comma after the last constant is legal in an enum with no body. A new constant can go on
   * the next line without editing this one, and appending it there shifts no existing ordinal.
   */
  CMD_QR_CODE_READER,
  
}
