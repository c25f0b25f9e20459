package com.zenvitec.nt;

/**
 * Only names are defined here; nothing shown stores ordinals, so the meaning of each flag depends
 * on code that checks it.
 */
public enum NtFeature {
	
	PositionMap,					// 座標マップを使用する
	OneTapScroller,					// 1タップスクロールを使用する
	SelectCoverInsertFront,			// ノート表紙の挿入前の選択を行う
	NewPageToLast,					// ノート新規ページ挿入を一番最後に変更
	TextReedit, 					// 文字の再編集を行う
	TextReconvert,					// 文字の再変換を行う
	TextParagraphList,				// 文字の段落のリストコピーを行う
	ConvertTextToFont,				// 文字をフォントにコンバートする
	ConvertTextToStroke,			// 文字をストロークにコンバートする
	CabinetExport,					// キャビネットにエクスポートする
	DrawClear,						// 手書きの描画を消す
	DrawOrder,						// 手書きの順序を変更する
	TextSpellCheck,					// スペルチェックを有効にする
	CombineTextUnit,				// 文字のユニットを結合をする
	SeparateTextUnit,				// 文字のユニットを分割する
	PenCalligraphy,					// カリグラフィーを使用する
	PenCalligraphyOption, 			// カリグラフィーのオプションを使用する
	PenFountain,					// 万年筆を使用する
	PenMarker,						// マーカーを使用する
	ColorWheel,						// カラーWheelUIを使う
	TextReplace,					// テキスト置換を使用する
	Shape,							// シェイプを使用する
	PenDropper,						// ペンスポイトを使用する
	ShareBarGuidance,				// 共有バーガイダンス
	/**
	 * The spelling BarCutomize is the constant's name and must be used as is.
	 */
	BarCutomize,					// バーカスタマイズ
	CreateSharedDrive,				// 共有ドライブ作成
	/**
	 * AnyTrialOrGold, Gold and Star share one comment, so the comment alone does not tell them
	 * apart.
	 */
	AnyTrialOrGold,					// 機能制限・権限(ドライブ権限は含まない)
	Gold,	 						// 機能制限・権限(ドライブ権限は含まない)
	Star,	 						// 機能制限・権限(ドライブ権限は含まない)
	AppUnavailableSendByMail,		// 機能制限・アプリ
	AppUnavailableWebDAV,			// 機能制限・アプリ
	AppUnavailableCloudService,		// 機能制限・アプリ
	AppUnavailableiTunes,			// 機能制限・アプリ
	AppUnavailableInOutBox,			// 機能制限・アプリ
	AppUnavailableSendByApp,		// 機能制限・アプリ
	AppUnavailableSendByPrinter,	// 機能制限・アプリ
	AppUnavailableSendByFile,		// 機能制限・アプリ  キャプチャをカメラロールに保存など
	AppUnavailableWebUnit,			// 機能制限・アプリ
	AppClearCaptureImage,			// 機能制限・アプリ　取り込んだ画像の消去
	AppClearCopiedShareNote,		// 機能制限・アプリ　コピーしたノートの消去
	AppUnavailableVoice,			// 機能制限・アプリ　ボイス入力の利用
	AppUnavailableCustomize,		// 機能制限・アプリ　カスタマイズの利用
	AppUnavailableHistoryTab,		// 機能制限・アプリ　履歴タブ
	DrawShape,
	AppSimpleViewMode,
	CreateNoteUnlimited,			// ノートの作成枚数無制限
	ImportDydoc,					// ノートのインポート枚数無制限
	AddPageUnlimited,				// ページの追加枚数無制限
	RegisterManyItems,				// アイテムの登録枚数大
	RegisterManySheets,				// シートの登録枚数大
	VoiceRecording,				//	ボイス入力の使用

	ShareLibrary,					// クラウドドキュメントライブラリーの使用
	TeamEdition,					// チームエディション機能の利用
	EnterpriseEdition,				// エンタープライズ機能の利用
	UnavailableMMJCloud,			// ログインできない場合の制限

	NoteTemplate,					// ノートテンプレートの利用
	
	AppEditWebUnitUrl,				//	webユニットURLの編集
	AppWebUnitDefaultUrl,			//	webユニットデフォルトURL表示

	AppStudentEditClassboxNote,
	AppStudentCreateSchoolNote,
	AppStudentChangePassword,
	
	AppUnavailableMovie,			// 動画の利用

	DirectionVelocity,
	
	CreateClassBox,
	EditClassBoxMember,	
	
	GetDetailedDriveMemberList,
	
	InspectionLog   ,				
	AppUseQRCodeReader,
	
	
	
};
