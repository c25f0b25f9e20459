/*
 * Holds the shared state of a drawing module: the model, canvas sprite, settings, manager
 * references, layer ids, content geometry, per-touch styles and lassos, and default styles.
 * Subclasses supply display geometry, the unit lifecycle and policy flags through the abstract
 * methods. Point hit testing asks the mesh manager for candidate ids near a point, resolves them
 * through the element manager, and keeps those whose covers lie within a distance threshold. The
 * per-touch maps and the object stock are each guarded by synchronizing on the collection itself.
 * Settings and the managers must be set before the rubber-band, hit-test and destroy methods run,
 * because those call through the getters without a null check.
 */
package com.zenvitec.un.draw2.module;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.mesh.DrMsMeshManager;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchContext;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.style.DrStStyleManager;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.information.DrUtInformation;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.selection.DrLasso;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//! 構成要素を保持する構造体です。
public abstract class DrModuleContext
{
	// ========================================================================
	// - メンバ変数
	// ========================================================================
	private int						m_version;					// バージョン
	private int						m_revision;					// リビジョン
	private int						m_directionVersion;			// 線と面の方向を定義するバージョン
	private long					m_startCount;				// 開始カウント

	private IModel					m_model;					// モデル
	private Sprite					m_canvas;					// キャンバススプライト
	private IModel					m_temporaryModel;			// 一時用モデル
	private DrModuleSettings		m_settings;					// 全般的な設定
	private boolean					m_readOnly;					// 読み取り専用フラグ
	/**
	 * Starts at 0. setIdPrefix stores it only here; the managers receive it only through
	 * resetIdPrefix.
	 */
	private long					m_idPrefix						= 0;		// 生成するID識別子のプレフィックス

	/**
	 * Null until setContentBounds or updateContentBounds runs. Both store a private copy, but
	 * contentBounds() hands out this stored instance itself.
	 */
	private RectEx					m_contentBounds					= null;		// 現在のコンテンツ矩形
	/**
	 * Kept in degrees; the radian accessors convert on each call rather than storing a second
	 * value.
	 */
	private float					m_contentAngleInDegrees			= 0.0f;		// 現在のコンテンツの角度
	/**
	 * Starts at 1.0 rather than Java's default 0, so a context that was never updated reports a
	 * scale of one.
	 */
	private float					m_contentScale					= 1.0f;		// 現在のコンテンツの拡大率

	// 各種マネージャ
	private DrCollaborationManager	m_collaborationManager;						// コラボレーションマネージャ
	/**
	 * Every manager reference is null until its setter runs. isCollaborating, resetIdPrefix and
	 * both hit tests read them through the getters, and destroy() sets each back to null.
	 */
	private DrUndoManager			m_undoManager;								// Undo管理
	private DrCommandManager		m_commandManager;							// コマンドマネージャ
	private DrElementManager		m_elementManager;							// 要素管理
	private DrGrGroupManager		m_groupManager;								// グループ管理
	private DrInIntervalManager		m_intervalManager;							// 作業区間管理
	private DrMsMeshManager			m_meshManager;								// メッシュ管理
	private DrSelectionManager		m_selectionManager;							// 選択管理
	private DrStStyleManager		m_styleManager;								// スタイル管理

	// レイヤーID
	private int						m_strokeLayerId;							// 線
	/**
	 * Layer ids keep Java's default 0 until set; this class only stores and returns them.
	 */
	private int						m_lassoLayerId;								// 投げ縄選択
	private int						m_eraserLayerId;							// 消しゴム
	private int						m_rubberBandLayerId;						// ラバーバンド
	private int						m_highlightLayerId;							// ハイライト
	private int						m_highlightImageLayerId;					// ハイライトイメージ
	private int						m_effectLayerId;							// エフェクト
	private int						m_maskLayerId;								// マスク
	private int						m_informationLayerId;						// 案内

	// 各種設定
	private boolean					m_isCollaboratingIndirectly;				// 間接的に協調作業中か
	/**
	 * These two settings are only stored and returned here; no method in this class reads them.
	 */
	private boolean					m_editWithVariationAlways;					// 編集継続中は連続更新するか
	private DrEditContext			m_editContextOfInteraction;					// インタラクションにおける編集コンテキスト

	// アプリケーション生成のデフォルトスタイル
	private DrStSimplePenStyle		m_defaultRubberBandFrameStyle;				// デフォルトラバーバンドフレームスタイル
	/**
	 * These defaults are supplied from outside. destroy() clears the rubber band, group and unit
	 * frame defaults along with the other references.
	 */
	private DrStSimplePenStyle		m_defaultGroupFrameStyle;					// デフォルトグループフレームスタイル
	private DrStSimplePenStyle		m_defaultUnitFrameStyle;					// デフォルトユニットフレームスタイル
	private DrStSimplePenStyle		m_defaultShapeFrameStyle;					// デフォルトシェイプデータのフレームスタイル
	private DrStSimplePenStyle		m_defaultLongPressEffectStyle;				// ロングプレス時のエフェクトスタイル
	private DrStSimplePenStyle		m_defaultMaskStyle;							// マスクスタイル

	// 属性取得用マップ
	private SparseArray<DrStPenStyle>			m_strokeStyleMap				= new SparseArray<DrStPenStyle>();
	/**
	 * Each map is keyed by the touch uid and locked on the map object itself. A second put for the
	 * same uid replaces the earlier entry.
	 */
	private SparseArray<DrStSimplePenStyle>		m_lassoStyleMap					= new SparseArray<DrStSimplePenStyle>();
	private SparseArray<DrStSimplePenStyle>		m_rubberBandStyleMap			= new SparseArray<DrStSimplePenStyle>();
	private SparseArray<DrStSimplePenStyle>		m_groupFrameStyleMap			= new SparseArray<DrStSimplePenStyle>();
	private SparseArray<DrStSimplePenStyle>		m_unitFrameStyleMap				= new SparseArray<DrStSimplePenStyle>();
	private SparseArray<DrStSimplePenStyle>		m_eraserStyleMap				= new SparseArray<DrStSimplePenStyle>();
	/**
	 * One touch may own several lassos; keepLassoForTouch appends them in call order to a list
	 * created on first use.
	 */
	private SparseArray<List<DrLasso>>			m_lassoMap						= new SparseArray<List<DrLasso>>();

	// ユニット関連
	private boolean					m_notifyUnit;								// 通知ユニットを有効化するか
	/**
	 * Keeps Java's default false until set; like the other unit flags it is only stored here.
	 */
	private boolean					m_disableUndoRegistrationForUnit;			// ユニットに関するUndo登録を無効化するか

	// 処理制約
	private boolean					m_disableInteractions;						// インタラクションをすべて無効化

	// 保持マップ
	private HashSet<Object>			m_stocks						= new HashSet<Object>();	// オブジェクトストック

	// ========================================================================
	// - コンストラクタ・デストラクタ
	// ========================================================================
	//! コンストラクタ
	public DrModuleContext()
	{
		// Unit notification starts enabled. Every other boolean flag keeps Java's default false.
		setNotifyUnit( true );
		// This restates the field default, so interactions start accepted.
		m_disableInteractions			= false;							// インタラクション受付を有効化
	}

	//! コンテキストのバージョンを取得します。
	public int version()
	{
		return m_version;
	}

	//! コンテキストのバージョンを設定します。
	/*!
		@param version バージョン
	 */
	public void setVersion( int version )
	{
		m_version = version;
	}

	//! コンテキストのリビジョンを取得します。
	public int revision()
	{
		return m_revision;
	}

	//! コンテキストのリビジョンを設定します。
	/*!
		@param revision リビジョン
	 */
	public void setRevision( int revision )
	{
		m_revision = revision;
	}

	//! コンテキストの線と面の方向を定義するバージョンを取得します。
	public int directionVersion()
	{
		return m_directionVersion;
	}

	//! コンテキストの線と面の方向を定義するバージョンを設定します。
	/*!
		@param value 線と面の方向を定義するバージョン
	*/
	public void setDirectionVersion( int value )
	{
		m_directionVersion = value;
	}

	//! コンテキストの開始カウントを取得します。
	public long startCount()
	{
		return m_startCount;
	}

	//! コンテキストの開始カウントを設定します。
	public void setStartCount( long startCount )
	{
		m_startCount = startCount;
	}

	// ------------------------------------------------------------------------
	//! 描画を行うモデルを取得します。
	/*!
		@return 描画を行うモデルオブジェクト
	 */
	public IModel model()
	{
		return m_model;
	}

	//! 描画を行うモデルを設定します。
	/*!
		@param value 描画を行うモデルオブジェクト
	 */
	public void setModel( IModel value )
	{
		m_model = value;
	}

	// ------------------------------------------------------------------------
	//! 描画を行うキャンバススプライトを取得します。
	/*!
		@return 描画を行うキャンバススプライトオブジェクト
	*/
	public Sprite canvas()
	{
		return m_canvas;
	}

	//! 描画を行うキャンバススプライトを設定します。
	/*!
		@param value 描画を行うキャンバススプライトオブジェクト
	*/
	public void setCanvas( Sprite value )
	{
		m_canvas = value;
	}

	// ------------------------------------------------------------------------
	//! 一時的に描画を行うモデルを取得します。
	/*!
		@return 描画を行うモデルオブジェクト
	 */
	public IModel temporaryModel()
	{
		return m_temporaryModel;
	}

	//! 一時的に描画を行うモデルを設定します。
	/*!
		@param value 描画を行うモデルオブジェクト
	 */
	public void setTemporaryModel( IModel value )
	{
		m_temporaryModel = value;
	}

	// ------------------------------------------------------------------------
	//! Drawの設定クラスを取得します。
	/*!
		@return Drawの設定オブジェクト
	*/
	public DrModuleSettings settings()
	{
		// Returns null until setSettings runs. The rubber-band handle methods, hitTestAtPoint and
		// destroy() call through this getter without checking for null.
		return m_settings;
	}

	//! Drawの設定クラスを設定します。
	/*!
		@param value Drawの設定オブジェクト
	 */
	public void setSettings( DrModuleSettings value )
	{
		m_settings = value;
	}

	// ------------------------------------------------------------------------
	//! 読み取り専用フラグを取得します。
	/*!
		@return	[true] 現在はキャンバスが読み取り専用な状態 / [false] 現在はキャンバスが編集可能な状態
	*/
	public boolean readOnly()
	{
		// Only stored and returned here; none of the methods in this class consult it before
		// editing state.
		return m_readOnly;
	}

	//! 読み取り専用フラグを設定します。
	/*!
		@param readOnly [true] なら現在はキャンバスが読み取り専用な状態 / [false] なら現在はキャンバスが編集可能な状態
	 */
	public void setReadOnly( boolean readOnly )
	{
		m_readOnly = readOnly;
	}

	// ========================================================================
	// - IDの取り扱いに関するメソッド
	// ========================================================================
	//! ID生成時に利用するプレフィックスを取得します。
	/*!
		@return ID生成時に利用するプレフィックス
	 */
	public long idPrefix()
	{
		return m_idPrefix;
	}

	//! ID生成時に利用するプレフィックスを設定します。
	/*!
		@param idPrefix	ID生成時に利用するプレフィックス
	 */
	public void setIdPrefix( long idPrefix )
	{
		// Stores the prefix only. Managers keep generating with their previous prefix until
		// resetIdPrefix pushes the new one to them.
		m_idPrefix = idPrefix;
	}

	//! プレフィックスを再設定し、各マネージャにも反映します。
	/*!
		@param idPrefix	新しいID生成時に利用するプレフィックス
	 */
	public void resetIdPrefix( long idPrefix )
	{
		m_idPrefix = idPrefix;

		// A manager that is not set yet is skipped without an error. The prefix goes to the
		// element, style, group and selection managers in that order, and to no other manager.
		if ( elementManager() != null )       elementManager().resetIdPrefix( idPrefix );
		if ( styleManager() != null )         styleManager().resetIdPrefix( idPrefix );
		if ( groupManager() != null )         groupManager().resetIdPrefix( idPrefix );
		if ( selectionManager() != null )     selectionManager().resetIdPrefix( idPrefix );
	}

	// ========================================================================
	// - コンテンツ関連の現在値に関するメソッド
	// ========================================================================
	//! Draw内部のコンテンツ矩形を取得します。
	/*!
		@return 要素のバウンズ情報
	 */
	public RectEx contentBounds()
	{
		// This is the stored instance, not a copy, so a caller that mutates it changes the
		// context's bounds directly.
		return m_contentBounds;
	}

	// ------------------------------------------------------------------------
	//! Draw内部のコンテンツ矩形を編集します。
	/*!
		@param value 要素のバウンズ情報（コピーして保持します）
	 */
	public void setContentBounds( RectEx value )
	{
		// A null argument clears the bounds instead of copying, so contentBounds() returns null
		// afterwards.
		m_contentBounds = value != null ? new RectEx( value ) : null;
	}

	// ------------------------------------------------------------------------
	//! Draw内部のコンテンツの現在の角度を取得します。
	/*!
		@return コンテンツの角度（度）
	 */
	public float contentAngleInDegrees()
	{
		return m_contentAngleInDegrees;
	}

	// ------------------------------------------------------------------------
	//! Draw内部のコンテンツの現在の角度を編集します。
	/*!
		@param value コンテンツの角度（度）
	 */
	public void setcontentAngleInDegrees( float value )
	{
		// The value is stored exactly as given, without the DrUtMathUtility.adjustDegree step that
		// updateContentBounds applies.
		m_contentAngleInDegrees = value;
	}

	// ------------------------------------------------------------------------
	//! Draw内部のコンテンツの現在の角度を取得します。
	/*!
		@return コンテンツの角度（ラジアン）
	 */
	public float contentAngleInRadians()
	{
		// Converted on every read; for example, a stored 90 degrees comes back as about 1.5708
		// radians.
		return DrUtMathUtility.radianFromDegree( m_contentAngleInDegrees );
	}

	// ------------------------------------------------------------------------
	//! Draw内部のコンテンツの現在の角度を編集します。
	/*!
		@param contentAngleInRadians コンテンツの角度（ラジアン）
	 */
	public void setContentAngleInRadians( float contentAngleInRadians )
	{
		// Stored in degrees, so a value written here and read back through contentAngleInRadians
		// passes through two float conversions and may differ in its last bits.
		m_contentAngleInDegrees = DrUtMathUtility.degreeFromRadian( contentAngleInRadians );
	}

	// ------------------------------------------------------------------------
	//! Draw内部のコンテンツの現在の拡大率を取得します。
	/*!
		@return コンテンツの拡大率
	 */
	public float contentScale()
	{
		return m_contentScale;
	}

	// ------------------------------------------------------------------------
	//! Draw内部のコンテンツの現在の拡大率を編集します。
	/*!
		@param value コンテンツの拡大率
	 */
	public void setContentScale( float value )
	{
		// No range check is made, so 0 or negative scales are stored as given.
		m_contentScale = value;
	}

	// ------------------------------------------------------------------------
	//! Draw内部のコンテンツ情報を更新します。
	/*!
		@param contentBounds 新しいコンテンツの矩形
		@param contentAngleInDegrees 新しいコンテンツの回転角度
		@param contentScale 新しいコンテンツの拡大率
	 */
	public void updateContentBounds( RectEx contentBounds, float contentAngleInDegrees, float contentScale )
	{
		// All three content values are replaced in one call; the rectangle is copied as in
		// setContentBounds, and a null rectangle clears it.
		m_contentBounds				= contentBounds != null ? new RectEx( contentBounds ) : null;
		m_contentAngleInDegrees		= DrUtMathUtility.adjustDegree( contentAngleInDegrees );		// 角度を補正して保持
		// The scale, unlike the angle, is stored without any adjustment.
		m_contentScale				= contentScale;
	}

	// ========================================================================
	// - 各種Managerアクセスするメソッド
	// ========================================================================
	//! コラボレーションマネージャを取得します。
	/*!
		@return コラボレーションマネージャ
	*/
	public DrCollaborationManager collaborationManager()
	{
		return m_collaborationManager;
	}

	//! コラボレーションマネージャを設定します。
	/*!
		@param value コラボレーションマネージャ
	*/
	public void setCollaborationManager( DrCollaborationManager value )
	{
		m_collaborationManager = value;
	}

	// ------------------------------------------------------------------------
	//! Undo管理クラスを取得します。
	/*!
		@return Undo管理オブジェクト
	 */
	public DrUndoManager undoManager()
	{
		return m_undoManager;
	}

	//! Undo管理クラスを設定します。
	/*!
		@param value Undo管理オブジェクト
	 */
	public void setUndoManager( DrUndoManager value )
	{
		m_undoManager = value;
	}

	// ------------------------------------------------------------------------
	//! コマンドマネージャを取得します。
	/*!
		@return コマンドマネージャ
	*/
	public DrCommandManager commandManager()
	{
		return m_commandManager;
	}

	//! コマンドマネージャを設定します。
	/*!
		@param value コマンドマネージャ
	*/
	public void setCommandManager( DrCommandManager value )
	{
		m_commandManager = value;
	}

	// ------------------------------------------------------------------------
	//! 要素管理クラスを取得します。
	/*!
		@return 要素管理オブジェクト
	 */
	public DrElementManager elementManager()
	{
		return m_elementManager;
	}

	//! 要素管理クラスを設定します。
	/*!
		@param value 要素管理オブジェクト
	 */
	public void setElementManager( DrElementManager value )
	{
		m_elementManager = value;
	}

	// ------------------------------------------------------------------------
	//! グループ管理クラスを取得します。
	/*!
		@return グループ管理オブジェクト
	 */
	public DrGrGroupManager groupManager()
	{
		return m_groupManager;
	}

	//! グループ管理クラスを設定します。
	/*!
		@param value グループ管理オブジェクト
	 */
	public void setGroupManager( DrGrGroupManager value )
	{
		m_groupManager = value;
	}

	// ------------------------------------------------------------------------
	//! 作業区間管理クラスを取得します。
	/*!
		@return 作業区間管理オブジェクト
	 */
	public DrInIntervalManager intervalManager()
	{
		return m_intervalManager;
	}

	//! 作業区間管理クラスを設定します。
	/*!
		@param value 作業区間管理オブジェクト
	 */
	public void setIntervalManager( DrInIntervalManager value )
	{
		m_intervalManager = value;
	}

	// ------------------------------------------------------------------------
	//! メッシュ管理クラスを取得します。
	/*!
		@return メッシュ管理オブジェクト
	 */
	public DrMsMeshManager meshManager()
	{
		return m_meshManager;
	}

	//! メッシュ管理クラスを設定します。
	/*!
		@param value メッシュ管理オブジェクト
	 */
	public void setMeshManager( DrMsMeshManager value )
	{
		m_meshManager = value;
	}

	// ------------------------------------------------------------------------
	//! 選択管理クラスを取得します。
	/*!
		@return 選択管理オブジェクト
	 */
	public DrSelectionManager selectionManager()
	{
		return m_selectionManager;
	}

	//! 選択管理クラスを設定します。
	/*!
		@param value 選択管理オブジェクト
	 */
	public void setSelectionManager( DrSelectionManager value )
	{
		m_selectionManager = value;
	}

	// ------------------------------------------------------------------------
	//! スタイル管理クラスを取得します。
	/*!
		@return スタイル管理オブジェクト
	 */
	public DrStStyleManager styleManager()
	{
		return m_styleManager;
	}

	//! スタイル管理クラスを設定します。
	/*!
		@param value スタイル管理オブジェクト
	 */
	public void setStyleManager( DrStStyleManager value )
	{
		m_styleManager = value;
	}

	// ========================================================================
	// - 各種レイヤーIDに関するメソッド
	// ========================================================================
	//! 線のレイヤーIDを取得します。
	/*!
		@return 線のレイヤーID
	*/
	public int strokeLayerId()
	{
		return m_strokeLayerId;
	}

	//! 線のレイヤーIDを設定します。
	/*!
		@param value 線のレイヤーID
		@return なし
	*/
	public void setStrokeLayerId( int value )
	{
		m_strokeLayerId = value;
	}

	// ------------------------------------------------------------------------
	//! 投げ縄選択のレイヤーIDを取得します。
	/*!
		@return 投げ縄選択のレイヤーID
	*/
	public int lassoLayerId()
	{
		return m_lassoLayerId;
	}

	//! 投げ縄選択のレイヤーIDを設定します。
	/*!
		@param value 投げ縄選択のレイヤーID
		@return なし
	*/
	public void setLassoLayerId( int value )
	{
		m_lassoLayerId = value;
	}

	// ------------------------------------------------------------------------
	//! 消しゴムのレイヤーIDを取得します。
	/*!
		@return 消しゴムのレイヤーID
	*/
	public int eraserLayerId()
	{
		return m_eraserLayerId;
	}

	//! 消しゴムのレイヤーIDを設定します。
	/*!
		@param value 消しゴムのレイヤーID
		@return なし
	*/
	public void setEraserLayerId( int value )
	{
		m_eraserLayerId = value;
	}

	// ------------------------------------------------------------------------
	//! ラバーバンドのレイヤーIDを取得します。
	/*!
		@return ラバーバンドのレイヤーID
	 */
	public int rubberBandLayerId()
	{
		return m_rubberBandLayerId;
	}

	//! ラバーバンドのレイヤーIDを設定します。
	/*!
		@param value ラバーバンドのレイヤーID
		@return なし
	 */
	public void setRubberBandLayerId( int value )
	{
		m_rubberBandLayerId = value;
	}

	// ------------------------------------------------------------------------
	//! ハイライトのレイヤーIDを取得します。
	/*!
		@return ハイライトのレイヤーID
	 */
	public int highlightLayerId()
	{
		return m_highlightLayerId;
	}

	//! ハイライトのレイヤーIDを設定します。
	/*!
		@param value ハイライトのレイヤーID
		@return なし
	 */
	public void setHighlightLayerId( int value )
	{
		m_highlightLayerId = value;
	}

	// ------------------------------------------------------------------------
	//! ハイライトイメージのレイヤーIDを取得します。
	/*!
		@return ハイライトイメージのレイヤーID
	 */
	public int highlightImageLayerId()
	{
		return m_highlightImageLayerId;
	}

	//! ハイライトイメージのレイヤーIDを設定します。
	/*!
		@param value ハイライトイメージのレイヤーID
		@return なし
	 */
	public void setHighlightImageLayerId( int value )
	{
		m_highlightImageLayerId = value;
	}

	// ------------------------------------------------------------------------
	//! エフェクトのレイヤーIDを取得します。
	/*!
		@return エフェクトのレイヤーID
	 */
	public int effectLayerId()
	{
		return m_effectLayerId;
	}

	//! エフェクトのレイヤーIDを設定します。
	/*!
		@param value エフェクトのレイヤーID
		@return なし
	 */
	public void setEffectLayerId( int value )
	{
		m_effectLayerId = value;
	}

	// ------------------------------------------------------------------------
	//! マスクのレイヤーIDを取得します。
	/*!
		@return マスクのレイヤーID
	 */
	public int maskLayerId()
	{
		return m_maskLayerId;
	}

	//! マスクのレイヤーIDを設定します。
	/*!
		@param value マスクのレイヤーID
		@return なし
	 */
	public void setMaskLayerId( int value )
	{
		m_maskLayerId = value;
	}

	// ------------------------------------------------------------------------
	//! 案内のレイヤーIDを取得します。
	/*!
		@return 案内のレイヤーID
	 */
	public int informationLayerId()
	{
		return m_informationLayerId;
	}

	//! 案内のレイヤーIDを設定します。
	/*!
		@param value 案内のレイヤーID
		@return なし
	 */
	public void setInformationLayerId( int value )
	{
		m_informationLayerId = value;
	}

	// ========================================================================
	// - 状態に関するメソッド
	// ========================================================================
	//! 協調作業中かどうかを取得します。
	/*!
		@return 協調作業中の場合は true /協調作業中でない場合は false
	 */
	public boolean isCollaborating()
	{
		// Depends only on whether a collaboration manager is set, not on
		// m_isCollaboratingIndirectly. The two flags can therefore be true or false independently.
		return collaborationManager() != null;
	}

	// ------------------------------------------------------------------------
	//! 間接的に協調作業中かどうかを取得します。
	/*!
		@return 間接的に協調作業中の場合は true /協調作業中でない場合は false
	 */
	public boolean isCollaboratingIndirectly()
	{
		return m_isCollaboratingIndirectly;
	}

	// ------------------------------------------------------------------------
	//! 間接的に協調作業中かどうかを設定します。
	/*!
		@param value 間接的に協調作業中の場合は true /協調作業中でない場合は false
	 */
	public void setIsCollaboratingIndirectly( boolean value ) {
		// Setting this does not create or remove a collaboration manager, so isCollaborating() is
		// unaffected.
		m_isCollaboratingIndirectly = value;
	}

	// ------------------------------------------------------------------------
	//! 編集継続中は連続更新するか
	/*!
		@return 編集継続中は連続更新するか
	 */
	public boolean editWithVariationAlways()
	{
		return m_editWithVariationAlways;
	}

	// ------------------------------------------------------------------------
	//! 編集継続中は連続更新するかを設定します。
	/*!
		@param value 編集継続中は連続更新するか
	 */
	public void setEditWithVariationAlways( boolean value )
	{
		m_editWithVariationAlways = value;
	}

	// ------------------------------------------------------------------------
	//! インタラクションにおける編集コンテキストを取得します。
	/*!
		@return インタラクションにおける編集コンテキスト
	*/
	public DrEditContext editContextOfInteraction()
	{
		// Null until set, and destroy() resets it to null.
		return m_editContextOfInteraction;
	}

	//! インタラクションにおける編集コンテキストを設定します。
	/*!
		@param value インタラクションにおける編集コンテキスト
	*/
	public void setEditContextOfInteraction( DrEditContext value )
	{
		m_editContextOfInteraction = value;
	}

	//! タッチに使用する線のスタイルを設定します。
	/*!
		@note
		タッチのIDをキーとして指定したstyleが内部マップに登録されます。
		@param touch タッチ
		@param style 線のスタイル
	 */
	public void setStrokeStyleForTouch( DrOvTouch touch, DrStPenStyle style )
	{
		// タッチが存在しない場合はエラー
		if ( touch == null )
		{
			// On a null touch the error is logged and nothing is stored, so any style registered
			// earlier for that touch stays in place.
			DrUtLogger.error( 0, null );
			return;
		}

		// スタイルが存在しない場合はエラー
		if ( style == null )
		{
			// A null style is rejected the same way, so this method cannot be used to unregister a
			// touch's style.
			DrUtLogger.error( 1, null );
			return;
		}

		// オブジェクト単位で排他制御
		synchronized( m_strokeStyleMap )
		{
			// The last call per touch wins, because put replaces any style already under that uid.
			// The style object itself is kept, so later changes made to it by the caller show
			// through.
			m_strokeStyleMap.put( touch.uid(), style );
		}
	}

	//! タッチに使用する投げ縄選択のスタイルを設定します。
	/*!
		@note
		タッチのIDをキーとして指定したstyleが内部マップに登録されます。
		@param touch タッチ
		@param style 投げ縄選択のスタイル
	 */
	public void setLassoStyleForTouch( DrOvTouch touch, DrStSimplePenStyle style )
	{
		// タッチが存在しない場合はエラー
		if ( touch == null )
		{
			DrUtLogger.error( 0, null );
			return;
		}

		// スタイルが存在しない場合はエラー
		if ( style == null )
		{
			DrUtLogger.error( 1, null );
			return;
		}

		// オブジェクト単位で排他制御
		synchronized( m_lassoStyleMap )
		{
			// Same keying and replacement rule as the stroke style map, applied to lasso styles.
			m_lassoStyleMap.put( touch.uid(), style );
		}
	}

	//! タッチに使用するラバーバンドフレームのスタイルを設定します。
	/*!
		@note
		タッチのIDをキーとして指定したstyleが内部マップに登録されます。
		@param touch タッチ
		@param style ラバーバンドフレームの線のスタイル
	 */
	public void setRubberBandFrameStyleForTouch( DrOvTouch touch, DrStSimplePenStyle style )
	{
		// タッチが存在しない場合はエラー
		if ( touch == null )
		{
			DrUtLogger.error( 0, null );
			return;
		}

		// スタイルが存在しない場合はエラー
		if ( style == null )
		{
			DrUtLogger.error( 1, null );
			return;
		}

		// オブジェクト単位で排他制御
		synchronized( m_rubberBandStyleMap )
		{
			// Same keying and replacement rule, applied to rubber band frame styles.
			m_rubberBandStyleMap.put( touch.uid(), style );
		}
	}

	//! タッチに使用する消しゴムのスタイルを設定します。
	/*!
		@note
		タッチのIDをキーとして指定したstyleが内部マップに登録されます。
		@param touch タッチ
		@param style 消しゴムの線のスタイル
	 */
	public void setEraserStyleForTouch( DrOvTouch touch, DrStSimplePenStyle style )
	{
		// タッチが存在しない場合はエラー
		if ( touch == null )
		{
			DrUtLogger.error( 0, null );
			return;
		}

		// スタイルが存在しない場合はエラー
		if ( style == null )
		{
			DrUtLogger.error( 1, null );
			return;
		}

		// オブジェクト単位で排他制御
		synchronized( m_eraserStyleMap )
		{
			// Same keying and replacement rule, applied to eraser styles.
			m_eraserStyleMap.put( touch.uid(), style );
		}
	}

	//! 登録されたタッチに関連づけられたペンスタイルを取得します。
	/*!
		@param touch タッチ
		@return ペンスタイル　（取得に失敗した場合はnull）
	 */
	public DrStPenStyle getStrokeStyleForTouch( DrOvTouch touch )
	{
		// タッチが存在しない場合はエラー
		if ( touch == null )
		{
			// A null touch yields null, the same result as an unregistered touch, so callers
			// cannot tell the two cases apart from the return value.
			DrUtLogger.error( 0, null );
			return null;
		}

		// オブジェクト単位で排他制御
		synchronized( m_strokeStyleMap )
		{
			// Returns null when no style was registered for this uid. The result is the registered
			// object itself.
			return m_strokeStyleMap.get( touch.uid() );
		}
	}

	//! 登録されたタッチに関連づけられた投げ縄選択ペンスタイルを取得します。
	/*!
		@param touch タッチ
		@return 投げ縄選択ペンスタイル　（取得に失敗した場合はnull）
	 */
	public DrStSimplePenStyle getLassoStyleForTouch( DrOvTouch touch )
	{
		// タッチが存在しない場合はエラー
		if ( touch == null )
		{
			DrUtLogger.error( 0, null );
			return null;
		}

		// オブジェクト単位で排他制御
		synchronized( m_lassoStyleMap )
		{
			// Same lookup as getStrokeStyleForTouch, against the lasso style map.
			return m_lassoStyleMap.get( touch.uid() );
		}
	}

	//! 登録されたタッチに関連づけられたラバーバンドフレームペンスタイルを取得します。
	/*!
		@param touch タッチ
		@return ラバーバンドフレームペンスタイル　（取得に失敗した場合はnull）
	 */
	public DrStSimplePenStyle getRubberBandFrameStyleForTouch( DrOvTouch touch )
	{
		// タッチが存在しない場合はエラー
		if ( touch == null )
		{
			DrUtLogger.error( 0, null );
			return null;
		}

		// オブジェクト単位で排他制御
		synchronized( m_rubberBandStyleMap )
		{
			// Same lookup as getStrokeStyleForTouch, against the rubber band style map.
			return m_rubberBandStyleMap.get( touch.uid() );
		}
	}

	//! 登録されたタッチに関連づけられた消しゴムペンスタイルを取得します。
	/*!
		@param touch タッチ
		@return 消しゴムペンスタイル　（取得に失敗した場合はnull）
	 */
	public DrStSimplePenStyle getEraserStyleForTouch( DrOvTouch touch )
	{
		// タッチが存在しない場合はエラー
		if ( touch == null )
		{
			DrUtLogger.error( 0, null );
			return null;
		}

		// オブジェクト単位で排他制御
		synchronized( m_eraserStyleMap )
		{
			// Same lookup as getStrokeStyleForTouch, against the eraser style map.
			return m_eraserStyleMap.get( touch.uid() );
		}
	}

	// ------------------------------------------------------------------------
	//! デフォルトラバーバンドフレームスタイルを取得します。
	/*!
		@return ラバーバンドフレームのスタイル
	 */
	public DrStSimplePenStyle defaultRubberBandFrameStyle()
	{
		// Null until setDefaultRubberBandFrameStyle runs, and reset to null by destroy().
		return m_defaultRubberBandFrameStyle;
	}

	//! デフォルトラバーバンドフレームスタイルを設定します。
	/*!
		@param value ラバーバンドフレームのスタイル
	 */
	public void setDefaultRubberBandFrameStyle( DrStSimplePenStyle value )
	{
		m_defaultRubberBandFrameStyle = value;
	}

	// ------------------------------------------------------------------------
	//! デフォルトグループフレームスタイルを取得します。
	/*!
		@return グループフレームのスタイル
	 */
	public DrStSimplePenStyle	defaultGroupFrameStyle()
	{
		return m_defaultGroupFrameStyle;
	}

	//! デフォルトグループフレームスタイルを設定します。
	/*!
		@param value グループフレームのスタイル
	 */
	public void setDefaultGroupFrameStyle( DrStSimplePenStyle value )
	{
		m_defaultGroupFrameStyle = value;
	}

	// ------------------------------------------------------------------------
	//! デフォルトユニットフレームスタイルを取得します。
	/*!
		@return ユニットフレームのスタイル
	 */
	public DrStSimplePenStyle defaultUnitFrameStyle()
	{
		return m_defaultUnitFrameStyle;
	}

	//! デフォルトユニットフレームスタイルを設定します。
	/*!
		@param value ユニットフレームのスタイル
	 */
	public void setDefaultUnitFrameStyle( DrStSimplePenStyle value )
	{
		m_defaultUnitFrameStyle = value;
	}

	// ------------------------------------------------------------------------
	//! デフォルトシェイプフレームスタイルを取得します。
	/*!
		@return シェイプフレームスタイル
	 */
	public DrStSimplePenStyle defaultShapeFrameStyle()
	{
		return m_defaultShapeFrameStyle;
	}

	//! デフォルトシェイプフレームスタイルを設定します。
	/*!
		@param value シェイプフレームスタイル
	 */
	public void setDefaultShapeFrameStyle( DrStSimplePenStyle value )
	{
		m_defaultShapeFrameStyle = value;
	}

	// ------------------------------------------------------------------------
	//! デフォルトロングプレスエフェクトスタイルを取得します。
	/*!
		@return エフェクトの矩形を表すスタイルデータ
	 */
	public DrStSimplePenStyle defaultLongPressEffectStyle()
	{
		return m_defaultLongPressEffectStyle;
	}

	//! デフォルトロングプレスエフェクトスタイルを設定します。
	/*!
		@param value エフェクトの矩形を表すスタイルデータ
	 */
	public void setDefaultLongPressEffectStyle( DrStSimplePenStyle value )
	{
		m_defaultLongPressEffectStyle = value;
	}

	// ------------------------------------------------------------------------
	//! デフォルトマスクスタイルを取得します。
	/*!
		@return マスクレイヤーで表される四角形を表すスタイルデータ
	 */
	public DrStSimplePenStyle defaultMaskStyle()
	{
		return m_defaultMaskStyle;
	}

	//! デフォルトマスクスタイルを設定します。
	/*!
		@param value マスクレイヤーで表される四角形を表すスタイルデータ
	 */
	public void setDefaultMaskStyle( DrStSimplePenStyle value )
	{
		m_defaultMaskStyle = value;
	}

	// ========================================================================
	// - 投げ縄作成・キャッシュ処理に関するメソッド
	// ========================================================================
	//! 投げ縄をタッチに関連づけて保持します。
	/*!
		@param touch タッチ
		@param lasso 投げ縄
	 */
	public void keepLassoForTouch( DrOvTouch touch, DrLasso lasso )
	{
		// タッチが存在しない場合はエラー
		if ( touch == null )
		{
			// A null touch or lasso is logged and ignored; the map is not touched.
			DrUtLogger.error( 0, null );
			return;
		}

		// 投げ縄が存在しない場合はエラー
		if ( lasso == null )
		{
			DrUtLogger.error( 1, null );
			return;
		}

		// オブジェクト単位で排他制御
		synchronized( m_lassoMap )
		{
			Integer touchId			= touch.uid();
			List<DrLasso> lassos		= m_lassoMap.get( touchId );

			// The list is created lazily on the first lasso for a touch, so touches that never
			// kept a lasso have no entry at all.
			if ( lassos == null )
			{
				lassos					= new ArrayList<DrLasso>();
				m_lassoMap.put( touchId, lassos );
			}

			// No duplicate check is made: the same lasso added twice appears twice in the touch's
			// list.
			lassos.add( lasso );
		}
	}

	//! タッチに関連づけられた投げ縄を取得します。
	/*!
		@param touch	タッチ
		@return	投げ縄のリスト（取得に失敗した場合はnull）
	*/
	public List<DrLasso> getLassoesForTouch( DrOvTouch touch )
	{
		// タッチが存在しない場合はエラー
		if ( touch == null )
		{
			DrUtLogger.error( 0, null );
			return null;
		}

		// オブジェクト単位で排他制御
		synchronized( m_lassoMap )
		{
			// Hands back the map's own list, not a copy. Later keepLassoForTouch calls for this
			// touch show up in it, and releaseAllLassoes or clearAllLassoes empty it.
			return m_lassoMap.get( touch.uid() );
		}
	}

	//! タッチに関連づけられた投げ縄を解放して返します。
	/*!
		@param touch	タッチ
		@return	投げ縄のリスト（取得に失敗した場合はnull）
	 */
	public List<DrLasso> releaseLassoesForTouch( DrOvTouch touch )
	{
		// タッチが存在しない場合はエラー
		if ( touch == null )
		{
			DrUtLogger.error( 0, null );
			return null;
		}

		// オブジェクト単位で排他制御
		synchronized( m_lassoMap )
		{
			Integer	touchId				= touch.uid();
			// The same int key serves the lookup here and the removal below; one is unboxed
			// explicitly, the other implicitly.
			List<DrLasso>	lassos				= m_lassoMap.get( touchId.intValue() );

			if ( lassos == null )
			{
				// No entry for this touch gives null, the same as a null touch.
				return null;
			}
			
			// Only the mapping is dropped and the lassos are not destroyed. The returned list is
			// now detached from the context, and the caller decides what happens to its lassos.
			m_lassoMap.remove( touchId );
			
			return lassos;
		}
	}

	// ------------------------------------------------------------------------
	//! タッチに関連づけられた投げ縄を全て解放し、そのリストを返します。
	public List<DrLasso> releaseAllLassoes()
	{
		// オブジェクト単位で排他制御
		synchronized( m_lassoMap )
		{
			// Gathers every touch's lassos into one new list. SparseArray keeps keys sorted, so
			// the result runs in ascending touch uid, then in insertion order within each touch.
			List<DrLasso>	lassos = new ArrayList<DrLasso>( );

			for ( int i = 0, length = m_lassoMap.size(); i < length; ++i )
			{
				List<DrLasso>	ls = m_lassoMap.valueAt( i );

				lassos.addAll( ls );
				// Each per-touch list is emptied as well, so a list obtained earlier through
				// getLassoesForTouch ends up empty rather than still holding the released lassos.
				ls.clear();
			}

			// The next keepLassoForTouch starts a fresh list. The gathered lassos are returned
			// without destroy() being called on them.
			m_lassoMap.clear();

			return lassos;
		}
	}

	// ------------------------------------------------------------------------
	//! タッチに関連づけられた投げ縄を消去します。
	/*!
		@param touch	タッチ
	*/
	public void clearLassoesForTouch( DrOvTouch touch )
	{
		// タッチが存在しない場合はエラー
		if ( touch == null )
		{
			DrUtLogger.error( 0, null );
			return;
		}

		// Declared outside the lock so that the lassos can be destroyed after the lock is
		// released.
		List<DrLasso> lassoes	= null;

		// オブジェクト単位で排他制御
		synchronized( m_lassoMap )
		{
			Integer touchId			= touch.uid();
			lassoes					= m_lassoMap.get( touchId );

			// タッチに対応する投げ縄領域がない
			if ( lassoes == null )
			{
				return;
			}

			// Only the map access happens under the lock; destroying the lassos happens after the
			// synchronized block ends.
			m_lassoMap.remove( touchId );
		}

		// 呼び出しサイズが0の場合は何もしない
		if ( lassoes.size() == 0 )
		{
			return;
		}

		// 投げ縄を破棄
		for ( DrLasso	lasso : lassoes )
		{
			// Unlike releaseLassoesForTouch, the lassos are destroyed here and nothing is returned
			// to the caller.
			lasso.destroy();
		}
	}

	// ------------------------------------------------------------------------
	//! タッチに関連づけられた投げ縄を全て消去します。
	public void clearAllLassoes()
	{
		// The lassos are gathered the same way as in releaseAllLassoes, but here they are
		// destroyed instead of returned.
		List<DrLasso> lassoes	= new ArrayList<DrLasso>();

		// オブジェクト単位で排他制御
		synchronized( m_lassoMap )
		{
			for ( int i = 0, length = m_lassoMap.size(); i < length; ++i )
			{
				List<DrLasso>	ls = m_lassoMap.valueAt( i );

				lassoes.addAll( ls );
				ls.clear();
			}

			m_lassoMap.clear();
		}

		// 呼び出しサイズが0の場合は何もしない
		if ( lassoes.size() == 0 )
		{
			return;
		}

		// destroy() runs outside the lock, over the gathered list, so lassos are destroyed in
		// ascending touch uid order and then in insertion order.
		for ( DrLasso	lasso : lassoes )
		{
			lasso.destroy();
		}
	}

	// ========================================================================
	// - ラバーバンド・ラバーバンドハンドル制御に関するメソッド
	// ========================================================================
	// ------------------------------------------------------------------------
	//! ラバーバンドのハンドル設定を行います。
	/*!
		@note		バンドハンドルの生成（と追加）です。
		@param rubberBand			対象のラバーバンド
		@param isResizable			リサイズハンドル可能か
		@param isResizableX			X軸リサイズ可能か
		@param isResizableY			Y軸リサイズ可能か
		@param isScalable			スケールハンドル可能か
		@param isRotatable			回転ハンドル可能か
	 */
	public void setRubberBandHandleSettingsForRubberBand( DrOvRubberBand rubberBand, boolean isResizable, boolean isResizableX, boolean isResizableY, boolean isScalable, boolean isRotatable )
	{
		// rubberBandがnullの場合は処理抜け
		if ( rubberBand == null )
		{
			// A null rubber band is logged and no handle is built.
			DrUtLogger.error( 0, null );
			return;
		}

		// アプリ側で有効化が行われているかを取得
		boolean rubberBandStepRotationEnabled = rubberBandStepRotationEnabled();

		// ----------------------------------------------
		// ハンドルを生成し、セットに配置
		// ----------------------------------------------
		// ハンドル位置ごとにハンドルを用意
		for ( DrOvRubberBandHandle.Position position : settings().getAllRubberBandHandlePositions() )
		{
			// 指定された位置に応じたイメージを取得
			Bitmap handleImage = settings().getRubberBandHandleImageForPosition( position );
			// A position without an image gets no new handle; the error is logged and setHandle is
			// not called for it, so whatever handle the rubber band had there is left unchanged.
			if ( handleImage == null )
			{
				DrUtLogger.error( 1, null );
				continue;
			}

			// 対応する役割を設定したハンドルを生成
			DrOvRubberBandHandle handle = new DrOvRubberBandHandle( handleImage );

			// 位置に合わせた機能タイプのハンドルを生成（制限されていたら非可視化）
			switch ( settings().getRubberBandHandleFunctionTypeForPosition( position ) )
			{
				// Each case only switches a handle off; a permitted function leaves the handle as
				// it was constructed. A switched-off handle is still placed on the rubber band, so
				// the update method can turn it on later.
				case RESIZE:
					if ( isResizable == false )
					{
						handle.setIsEnabled( false );
						handle.setIsVisible( false );
					}
					break;
				case RESIZE_X:
					if ( isResizableX == false )
					{
						handle.setIsEnabled( false );
						handle.setIsVisible( false );
					}
					break;
				case RESIZE_Y:
					if ( isResizableY == false )
					{
						handle.setIsEnabled( false );
						handle.setIsVisible( false );
					}
					break;
				case SCALE:
					if ( isScalable == false )
					{
						handle.setIsEnabled( false );
						handle.setIsVisible( false );
					}
					break;
				case ROTATE:
					if ( isRotatable == false )
					{
						handle.setIsEnabled( false );
						handle.setIsVisible( false );
					}
					break;
				// Step rotation needs both the caller's isRotatable and the application flag read
				// once before the loop. For example, isRotatable true with the flag false keeps
				// the ROTATE handle but disables and hides STEP_ROTATE.
				case STEP_ROTATE:
					if ( isRotatable == false || rubberBandStepRotationEnabled == false )
					{
						handle.setIsEnabled( false );
						handle.setIsVisible( false );
					}
					break;
				// For NONE or an unlisted type the loop continues before setHandle, so no handle
				// is created at that position.
				case NONE:
				default:
					// 意図しない値を設定されたタイプは、ハンドルをセットせずに次へ
					continue;
			}

			// 対象の位置に対してハンドルをセット
			rubberBand.setHandle( handle, position );
		}
	}

	// ------------------------------------------------------------------------
	//! ラバーバンドに対して内部に設定されたハンドルオプションに従い、新しくプロパティをセットします。
	/*!
		@param rubberBand			対象のラバーバンド
		@param isResizable			リサイズハンドル可能か
		@param isResizableX			X軸リサイズ可能か
		@param isResizableY			Y軸リサイズ可能か
		@param isScalable			スケールハンドル可能か
		@param isRotatable			回転ハンドル可能か
	 */
	public void updateAllRubberBandHandlesPropertiesForRubberBand( DrOvRubberBand rubberBand, boolean isResizable, boolean isResizableX, boolean isResizableY, boolean isScalable, boolean isRotatable )
	{
		// rubberBandがnullの場合は処理抜け
		if ( rubberBand == null )
		{
			// A null rubber band is logged and no handle changes.
			DrUtLogger.error( 0, null );
			return;
		}

		// アプリ側で有効化が行われているかを取得
		boolean rubberBandStepRotationEnabled = rubberBandStepRotationEnabled();

		// ----------------------------------------------
		// ローカルな設定値に合わせて各ハンドル位置の設定値を変更
		// ----------------------------------------------
		for ( DrOvRubberBandHandle.Position position : settings().getAllRubberBandHandlePositions() )
		{
			// 指定された位置に応じたハンドルを取得
			DrOvRubberBandHandle handle = rubberBand.getHandleAtPosition( position );
			// Only handles that are already placed, normally by
			// setRubberBandHandleSettingsForRubberBand, are updated. Positions without a handle
			// are skipped, and no handle is created here.
			if ( handle == null )
			{
				continue;
			}

			// 位置とハンドルの役割に応じて制限がある場合は構成変更
			switch ( settings().getRubberBandHandleFunctionTypeForPosition( position ) )
			{
				// Unlike the setup method, each case sets enabled and visible in both directions,
				// so a handle hidden earlier is shown again once its flag becomes true.
				case RESIZE:
					if ( isResizable )
					{
						handle.setIsEnabled( true );
						handle.setIsVisible( true );
					}
					else
					{
						handle.setIsEnabled( false );
						handle.setIsVisible( false );
					}
					break;
				case RESIZE_X:
					if ( isResizableX )
					{
						handle.setIsEnabled( true );
						handle.setIsVisible( true );
					}
					else
					{
						handle.setIsEnabled( false );
						handle.setIsVisible( false );
					}
					break;
				case RESIZE_Y:
					if ( isResizableY )
					{
						handle.setIsEnabled( true );
						handle.setIsVisible( true );
					}
					else
					{
						handle.setIsEnabled( false );
						handle.setIsVisible( false );
					}
					break;
				case SCALE:
					if ( isScalable )
					{
						handle.setIsEnabled( true );
						handle.setIsVisible( true );
					}
					else
					{
						handle.setIsEnabled( false );
						handle.setIsVisible( false );
					}
					break;
				case ROTATE:
					if ( isRotatable )
					{
						handle.setIsEnabled( true );
						handle.setIsVisible( true );
					}
					else
					{
						handle.setIsEnabled( false );
						handle.setIsVisible( false );
					}
					break;
				case STEP_ROTATE:
					// Shown only when both isRotatable and rubberBandStepRotationEnabled() are
					// true; if either is false the handle is disabled and hidden.
					if ( isRotatable && rubberBandStepRotationEnabled )
					{
						handle.setIsEnabled( true );
						handle.setIsVisible( true );
					}
					else
					{
						handle.setIsEnabled( false );
						handle.setIsVisible( false );
					}
					break;
				// NONE or an unlisted type leaves that handle's current enabled and visible state
				// untouched.
				case NONE:
				default:
					// 意図しない値を設定されたタイプは何もしない
					continue;
			}
		}
	}

	// ------------------------------------------------------------------------
	//! ラバーバンドのハンドルに対応する機能種別を取得します。
	/*!
		@param rubberBandHandle 対応する機能種別を取得したいラバーバンドハンドル
		@return 対応する機能種別 ( 未取得時はNone )
	 */
	public DrOvRubberBandHandle.FunctionType getFunctionTypeOfRubberBandHandle( DrOvRubberBandHandle rubberBandHandle )
	{
		if ( rubberBandHandle == null )
		{
			DrUtLogger.error( 0, null );
			// A null handle is logged and reported as NONE, so callers can treat it like a handle
			// with no function.
			return DrOvRubberBandHandle.FunctionType.NONE;
		}

		// The type is looked up from the settings by the handle's position, so any two handles at
		// the same position report the same type.
		return settings().getRubberBandHandleFunctionTypeForPosition( rubberBandHandle.position() );
	}

	// ========================================================================
	// - ユニットに関するメソッド
	// ========================================================================
	//! ユニットの通知処理を行うかどうかを取得します。
	/*!
		@return ユニットの通知処理を行う場合は true /行わない場合は false
	 */
	public boolean notifyUnit()
	{
		return m_notifyUnit;
	}

	//! ユニットの通知処理を行うかどうかを設定します。
	/*!
		@param value ユニットの通知処理を行う場合は true /行わない場合は false
	 */
	public void setNotifyUnit( boolean value )
	{
		m_notifyUnit = value;
	}

	// ------------------------------------------------------------------------
	//! ユニットに関するUndo登録を無効化するかを取得します。
	/*!
		@return ユニットに関するUndo登録を無効化する場合は true /無効化しない場合は false
	 */
	public boolean disableUndoRegistrationForUnit()
	{
		// Only stored and returned here; this class does not read it.
		return m_disableUndoRegistrationForUnit;
	}

	//! ユニットに関するUndo登録を無効化するかを設定します。
	/*!
		@param value ユニットに関するUndo登録を無効化する場合は true /無効化しない場合は false
	 */
	public void setDisableUndoRegistrationForUnit( boolean value )
	{
		m_disableUndoRegistrationForUnit = value;
	}

	// ------------------------------------------------------------------------
	//! 通知を受けようとするユニットを登録します。
	/*!
		@param unit ユニットオブジェクト
	 */
	public abstract void registerUnit( NtUnitController unit );

	//! 登録されたユニットを登録解除します。
	/*!
		@param unit ユニットオブジェクト
	 */
	public abstract void unregisterUnit( NtUnitController unit );

	// ------------------------------------------------------------------------
	//! 注目対象のユニット要素を通知します。
	/*!
		@param unit ユニットオブジェクト
		@param bounds 対象ユニットの表示矩形
		@param angleInDegrees 対象のユニットの角度
		@param zoom 対象のユニットの拡大率
	 */
	public abstract void notifyUnit( NtUnitController unit, RectEx bounds, float angleInDegrees, float zoom );

	//! モデルからユニットオブジェクトを生成します。
	/*!
		@note
		ユニットが生成できなかった場合はnullを返してください。
		@param model モデルオブジェクト
		@return ユニットオブジェクト（nullでもよい）
	 */
	public abstract NtUnitController createUnitByModel( IModel model );

	// ------------------------------------------------------------------------
	//! ユニットオブジェクトを破棄します。
	/*!
		@note
		createUnitByModelで生成したユニットオブジェクトを破棄するときに呼び出されます。
		@param unit ユニットオブジェクト
	 */
	public abstract void destroyUnit(  NtUnitController unit );

	// ========================================================================
	// - 処理制約に関するメソッド
	// ========================================================================
	//! インタラクションハンドラを無効化するかを取得します。
	/*!
		@return インタラクションハンドラを無効化する場合はtrue/行わない場合はfalse
	*/
	public boolean disableInteractions()
	{
		// Only stored and returned here. The constructor sets it to false, and no method in this
		// class reads it.
		return m_disableInteractions;
	}

	//! インタラクションハンドラを無効化するかを設定します。
	/*!
		@param value インタラクションハンドラを無効化する場合はtrue/行わない場合はfalse
		@return なし
	*/
	public void setDisableInteractions( boolean value )
	{
		m_disableInteractions = value;
	}

	// ========================================================================
	// - 属性の生成や型取得について
	// ========================================================================
	public abstract Integer getHighlightBaseColorForElement( DrElement element );	//! ハイライトベースカラー値を取得します。

	//! 案内情報を生成します。
	/*!
		@note
		既定の実装ではエラーを記録してnullを返します。
		@return 案内情報（nullの場合はなし）
	*/
	public DrUtInformation generateInformation()
	{
		// Every call that reaches this default logs an error and returns null, so a subclass that
		// provides information has to override it.
		DrUtLogger.error( 0, null );
		return null;
	}

	// ========================================================================
	// - オブジェクトの作成について
	// =======================================================================
	//! 既定のペンスタイルオブジェクトを生成します。
	/*!
		@return ペンスタイルオブジェクト
	*/
	public abstract DrStSimplePenStyle			defaultSimplePenStyle();

	//! 既定のペンスタイルオブジェクトを生成します。
	/*!
		@return ペンスタイルオブジェクト
	*/
	public abstract DrStArrowPenStyle			defaultArrowPenStyle();

	//! 既定のペンスタイルオブジェクトを生成します。
	/*!
		@return ペンスタイルオブジェクト
	*/
	public abstract DrStCalligraphicPenStyle	defaultCalligraphicPenStyle();

	//! 既定のペンスタイルオブジェクトを生成します。
	/*!
		@return ペンスタイルオブジェクト
	*/
	public abstract DrStFountainPenStyle		defaultFountainPenStyle();

	// ------------------------------------------------------------------------
	//! 選択できないラバーバンド用のフレームスタイルを取得します。
	/*!
		@return ペンスタイルオブジェクト
	*/
	public abstract DrStSimplePenStyle unselectableRubberBandFrameStyle();

	// ========================================================================
	// - 領域取得について
	// ========================================================================
	//! 最新のエリア情報を取得します。
	/*!
		@return エリア情報
	*/
	public abstract RectEx areaBounds();

	// ------------------------------------------------------------------------
	//! 現在の描画領域の矩形を取得します。
	/*!
		@return DisplayBoundsの値
	*/
	public abstract RectEx displayBounds();

	//! 現在の描画領域の全体矩形を取得します。
	/*!
		@return DisplayTotalBounds
	*/
	public abstract RectEx displayTotalBounds();

	//! 現在の描画領域の角度を取得します。
	/*!
		@note
		角度はラジアンになります。
		@return DisplayAngleInRadians
	*/
	public abstract float displayAngleInRadians();

	//! 現在の描画領域の角度を取得します。
	/*!
		@note
		角度は度になります。
		@return DisplayAngleInDegrees
	*/
	public abstract float displayAngleInDegrees();

	//! 現在の描画領域の拡大率を取得します。
	/*!
		@return 拡大率
	*/
	public abstract float displayZoom();

	//! 表示範囲の左上座標を取得します。
	/*!
		@return 表示範囲の左上座標
	*/
	public abstract PointF displayLeftTop();

	//! 表示範囲の左下座標を取得します。
	/*!
		@return 表示範囲の左下座標
	*/
	public abstract PointF displayLeftBottom();

	//! 表示範囲の右上座標を取得します。
	/*!
		@return 表示範囲の右上座標
	*/
	public abstract PointF displayRightTop();

	//! 表示範囲の右下座標を取得します。
	/*!
		@return 表示範囲の右下座標
	*/
	public abstract PointF displayRightBottom();

	// ========================================================================
	//! グループ編集を可能とするか
	/*!
		@note
		外部から継承でoverrideしてください。
		@return グループ編集を可能とするか
	*/
	public abstract boolean groupEditEnabled();

	//! 制限なしの選択を可能とするか
	/*!
		@note
		外部から継承で override してください。
		@return 制限なしの選択を可能とするか
 	*/
	public abstract boolean nonLimitationSelectEnabled();

	//! 選択・編集・フォーカスで他人の要素を無視するか
	/*!
		@note
		外部から継承で override してください。

		@return 他人の要素を無視する場合はtrue
 	*/
	public abstract boolean ignoreOthersElementsInSelectionsAndEditsAndFocuses();

	//! 重い描画処理となる線をラスタライズするかどうか
	/*!
		@note
		外部から継承で override してください。

		@return 重い描画処理となる線をラスタライズする場合はtrue
	*/
	public abstract boolean rasterizeHighDrawingCostStrokesEnabled();

	//! 指定したキャンバス座標が編集可能かどうかを判定します。
	/*!
		@param canvasPoint キャンバス座標
		@return 編集可能な場合はtrue/不可能の場合はfalse
	*/
	public abstract boolean checkDrawabilityAtPoint( PointF canvasPoint );

	//! 既存の要素が自分の要素かどうか判定します。
	/*!
		@param element 要素クラスのオブジェクト
		@return 自分の要素の場合はtrue/そうでない場合はfalse
	*/
	public abstract boolean checkOwnElement( DrElement element );

	//! テンポラリ処理がキューイングされるかどうかを取得します。
	/*!
		@return テンポラリ処理がキューイングされる場合はtrue/直接実行される場合はfalse
	*/
	public abstract boolean canvasQueueing();

	//! テンポラリ処理をキューイングするかどうかを設定します。
	/*!
		@param value キューイングする場合はtrue/実行する場合はfalse
	*/
	public abstract void setCanvasQueueing( boolean value );

	//! アプリ側でステップ回転処理が有効化されているかを取得します。
	/*!
		@return ステップ回転が有効化されていればtrue/そうでなければfalse
	*/
	public abstract boolean rubberBandStepRotationEnabled();

	//! 指定されたグループフレームマップを線の種別に応じて振り分け直します。
	/*!
		@param groupFrameMap グループIDとグループフレーム矩形のマップ
		@param inkidRectList 振り分け結果の矩形を受け取るリスト
		@param sharableInkidStyles 振り分け結果のスタイルを受け取るリスト
	*/
	public abstract void classifyGroupFramesAndStylesForGroupFrameMap( Map<DrUtId, RectEx> groupFrameMap, List<RectEx> inkidRectList,
		List<DrStSimplePenStyle> sharableInkidStyles );

	// ========================================================================
	//! 指定座標におけるマーキング順序を取得します。
	/*!
		@note		既定の実装では0を返します。必要に応じてoverrideしてください。
		@return マーキング順序
	*/
	public int getMarkingOrderAtPoint( PointF point )
	{
		// Every point reports order 0 unless a subclass overrides this method.
		return 0;
	}

	//! 指定した座標に対して当たり判定を行い、判定となったIDを返します。
	/*!
		@param canvasPoint 対象座標
		@param targetElementTypes ターゲット線種タイプリスト
		@param ignoreOthersElements 他人の要素を無視するフラグ
		@return ID群
	 */
	public Set<DrUtId> hitTestAtPoint( PointF        canvasPoint,
																		   Set<DrElementType>   targetElementTypes,
																		   boolean              nonLimitation,
																		   boolean              ignoreOthersElements )
	{
		// ヒットテストの余白と表示倍率から閾値を算出
		float threshold = settings().hitTestMargin / displayZoom();

		// メッシュから座標周辺の要素を探索
		DrMsSearchContext context = new DrMsSearchContext();
		// The threshold above turns the settings margin into canvas units. A hitTestMargin of 20
		// gives 10 at displayZoom 2 and 40 at 0.5, and the same value serves as the mesh search
		// margin and the distance cutoff below.
		context.owner            = null;
		context.type            = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_POINT;
		context.point1            = canvasPoint;
		context.hitTestMargin            = threshold;

		// Maps each candidate element id to the cover indices the mesh found near the point; each
		// candidate must still pass the distance test below.
		Map<DrUtId , int[]> innerIds = meshManager().directSearchWithContext( context );

		// 探索結果が存在しない場合は空のセットを返す
		Set<DrUtId> outerIds = new HashSet<DrUtId >();

		// A null or empty search result yields an empty set. Both return paths hand back a
		// non-null set.
		if ( innerIds == null || innerIds.size() <= 0 )
		{
			return outerIds;
		}

		// ターゲット判定および座標による判定
		for( Map.Entry<DrUtId , int[]> entry : innerIds.entrySet() )
		{
			DrUtId id            = entry.getKey();
			// Ids the mesh reports but the element manager cannot resolve are logged with the id
			// string and skipped.
			DrElement element    = elementManager().getElementById( id );

			// 要素が存在しない場合はエラーとして除外
			if ( element == null )
			{
				DrUtLogger.error( 0, DrUtIdGenerator.stringFromId( id ) );
				continue;
			}

			// ターゲット判定
			if ( targetElementTypes != null && !targetElementTypes.contains( element.type() ) )
			{
				// A null type set lets every element type through; otherwise the element's type
				// must be in the set.
				continue;
			}

			// 他人の要素を除外する
			if ( ignoreOthersElements && !checkOwnElement( element ) )
			{
				// Ownership is decided by the subclass through checkOwnElement; other users'
				// elements are dropped only when ignoreOthersElements is true.
				continue;
			}

			// 探索情報インデックスの配列が無いもしくはサイズが0の場合はエラー
			int[] coverIndices = entry.getValue();

			// An element with no cover indices is logged and skipped, since there is nothing to
			// measure against.
			if ( coverIndices == null || coverIndices.length == 0 )
			{
				DrUtLogger.error( 1, DrUtIdGenerator.stringFromId( id ) );
				continue;
			}

			// 指定された座標インデックスを元にエレメント１つ分の当たり判定
			for ( int coverIndex : coverIndices )
			{
				// 指定された座標インデックスが不正な値の場合はエラー
				if ( coverIndex < 0 || coverIndex >= element.coverCount() )
				{
					// Out-of-range indices are logged and skipped one at a time. For example,
					// indices {0, 3} on an element with coverCount 3 test only cover 0.
					DrUtLogger.error( 2, DrUtIdGenerator.stringFromId( id ) );
					continue;
				}

				// 指定された座標インデックスの線の全ての線・面で当てはまる要素を選択
				float distance = element.distanceToPoint( canvasPoint, coverIndex );

				// 閾値以内にある場合は、選択する
				if ( distance <= threshold )
				{
					// One cover within the threshold is enough, so break skips this element's
					// remaining covers. The result is a HashSet, so ids come back unordered.
					outerIds.add( id );
					break;
				}
			}
		}

		// 取得が完了したIDリストを返す
		return outerIds;
	}

	//! 対象座標に対して、対応する選択領域に含まれるフォーカスの設定が可能なユニットを探索して返します。
	/*!
		@note
		座標に関連するユニットが存在すればユニットを、そうでなければnullが返されます。
		@param canvasPoint 対象座標
		@param threshold 判定範囲
		@param selection 対象とする選択状況
		@param nonLimitation フォーカス可否の制限を不要とするフラグ
		@param ignoreOthersElements 他人の要素を除外するフラグ
		@return ユニット
	 */
	public NtUnitController focusableUnitHitTestAtPoint( PointF           canvasPoint,
																							 float              threshold,
																							 DrSelection		selection,
																							 boolean            nonLimitation,
																							 boolean            ignoreOthersElements )
	{
		// メッシュから座標周辺の要素を探索
		DrMsSearchContext context = new DrMsSearchContext();
		// Unlike hitTestAtPoint, the threshold is used as given, without dividing by displayZoom,
		// for both the mesh margin and the distance cutoff.
		context.owner			= null;
		context.type			= DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_POINT;
		context.point1			= canvasPoint;
		context.hitTestMargin		= threshold;

		Map<DrUtId , int[]> innerIds	= meshManager().directSearchWithContext( context );

		// 探索結果が存在しない場合はnullを返す
		if ( innerIds == null || innerIds.size() == 0 )
		{
			// Returns null, not an empty result, when no unit can be found.
			return null;
		}

		// 座標による判定
		Set<DrUtId> outerIds = new HashSet<DrUtId>();
		
		for ( DrUtId id : innerIds.keySet() )
		{
			DrElement element	= elementManager().getElementById( id );

			// 要素が存在しない場合はエラーとして除外
			if ( element == null )
			{
				// An unresolved id is logged through the one-argument error overload and skipped.
				DrUtLogger.error( DrUtIdGenerator.stringFromId( id ) );
				continue;
			}

			// 選択領域が指定されている場合は、選択領域の中に入っていないものは対象として扱わない
			if ( selection != null && selectionManager().getSelectionContainsElementWithId( id ) != selection )
			{
				// The check compares object identity. When a selection is given, an element is
				// kept only if the selection manager reports exactly that selection object as
				// containing it, so ids in no selection or in another selection are dropped.
				continue;
			}

			// 他人の要素を除外する（他人の制限を無視するユニットのみ対象とする）
			if ( ignoreOthersElements && !checkOwnElement( element ) )
			{
				// Another user's element survives only if it is a unit whose unit ignores focus
				// restrictions by others, as reported by DrAcUnit. Every other element type is
				// dropped.
				switch ( element.type() )
				{
					case UNIT:
						if ( !DrAcUnit.ignoreFocusRestrictionsByOthers( ((DrUnitElement)element).unit() ) )
						{
							continue;
						}
						break;
					default:
						continue;
				}
			}

			// 探索情報インデックスの配列が無いもしくはサイズが0の場合はエラー
			int[] coverIndices = innerIds.get( id );

			// An element without cover indices is logged and skipped, as in hitTestAtPoint.
			if ( coverIndices == null || coverIndices.length == 0 )
			{
				DrUtLogger.error( DrUtIdGenerator.stringFromId( id ) );
				continue;
			}

			// 指定された座標インデックスを元にエレメント１つ分の当たり判定
			for ( int coverIndex : coverIndices )
			{
				// 指定された座標インデックスが不正な値の場合はエラー
				if ( coverIndex < 0 || coverIndex >= element.coverCount() )
				{
					// Out-of-range cover indices are skipped individually, so the element's other
					// covers are still tested.
					DrUtLogger.error( DrUtIdGenerator.stringFromId( id ) );
					continue;
				}

				// 指定された座標インデックスの線の全ての線・面で当てはまる要素を選択
				float distance = element.distanceToPoint( canvasPoint, coverIndex );

				// 閾値以内にある場合は、フォーカスの対象とする
				if ( distance <= threshold )
				{
					// The element counts as hit as soon as any one of its covers lies within the
					// threshold.
					outerIds.add( id );
					break;
				}
			}
		}

		// 要素が存在しない場合はヌル値を返す
		if ( outerIds.size() == 0 )
		{
			// No element passed the distance test, so the ordering pass below is not needed.
			return null;
		}

		// 手前の要素から順に判定する（最初に見つかった要素で結果が決まる）
		int start = ( selection != null ) ? selection.elementCount() - 1 : elementManager().lastElementOrder();

		// Walks from the highest order down to 0, over the selection's orders when a selection is
		// given and over the element manager's otherwise. For example, a selection of 4 elements
		// is scanned at orders 3, 2, 1 and 0.
		for ( int order = start; order >= 0; --order )
		{
			DrElement element = ( selection != null ) ? selection.getElementAtOrder( order ) : elementManager().getElementByOrder( order );

			// Elements that were not hit are passed over. The first hit element reached in this
			// walk decides the result.
			if ( !outerIds.contains( element.uid() ) )
			{
				continue;
			}

			// notFound stays true for any hit element that does not yield a unit. The search then
			// ends with null, even if a focusable unit lies further back: hits at order 5 (not a
			// unit) and order 2 (a focusable unit) return null, because order 5 is checked first.
			boolean notFound = true;
			switch ( element.type() )
			{
				case UNIT:
					// ユニットに関してはフォーカスかけが可能か判定
					if ( nonLimitation || ((DrUnitElement)element).isFocusable() )
					{
						// A unit is returned only when it passes the focus check, or nonLimitation
						// skips that check, and the element does not have noFocusing set.
						if ( !element.noFocusing() ) {
							switch ( element.type() )
							{
								case UNIT:
									return ((DrUnitElement)element).unit();
								default:
									notFound = false;
									break;
							}
						}
					}
					break;
				default:
					break;
			}

			if ( notFound )
			{
				return null;
			}
		}

		// Reached only when none of the scanned orders held a hit element.
		return null;
	}

	// ========================================================================
	// - 保持・解放に関するメソッド
	// ========================================================================
	//! 特定のオブジェクトを保持します。
	/*!
		@param object 保持オブジェクト
	 */
	public void stockObject( Object object )
	{
		// A null object is logged and not stocked.
		if ( object == null )
		{
			DrUtLogger.error( 0, null );
			return;
		}

		// オブジェクト単位で排他制御
		synchronized( m_stocks )
		{
			// The set holds a strong reference to the object until unstockObject or destroy()
			// removes it. Objects that are equal by equals and hashCode are kept once.
			m_stocks.add( object );
		}
	}

	//! 特定のオブジェクトを解放します。
	/*!
		@param object 保持オブジェクト
	 */
	public void unstockObject( Object object )
	{
		if ( object == null )
		{
			DrUtLogger.error( 0, null );
			return;
		}

		// オブジェクト単位で排他制御
		synchronized( m_stocks )
		{
			// A single call removes the object however many times it was stocked; removing an
			// object that was never stocked changes nothing.
			m_stocks.remove( object );
		}
	}

	// ========================================================================
	//! オブジェクトの破棄を実施します。
	/*!
		@note
		内部で保持しているマップやオブジェクトを解放し、各参照をクリアします。
	 */
	public void destroy()
	{
		// Each map is emptied and its field set to null inside its own lock. The null check lets a
		// repeated call skip maps that are already gone.
		if ( m_strokeStyleMap != null )
		{
			synchronized( m_strokeStyleMap )
			{
				m_strokeStyleMap.clear();
				m_strokeStyleMap = null;
			}
		}

		if ( m_lassoStyleMap != null )
		{
			synchronized( m_lassoStyleMap )
			{
				m_lassoStyleMap.clear();
				m_lassoStyleMap = null;
			}
		}

		if ( m_rubberBandStyleMap != null )
		{
			synchronized( m_rubberBandStyleMap )
			{
				m_rubberBandStyleMap.clear();
				m_rubberBandStyleMap = null;
			}
		}

		// The group and unit frame style maps are released here in the same way as the maps that
		// have setters.
		if ( m_groupFrameStyleMap != null )
		{
			synchronized( m_groupFrameStyleMap )
			{
				m_groupFrameStyleMap.clear();
				m_groupFrameStyleMap = null;
			}
		}

		if ( m_unitFrameStyleMap != null )
		{
			synchronized( m_unitFrameStyleMap )
			{
				m_unitFrameStyleMap.clear();
				m_unitFrameStyleMap = null;
			}
		}

		if ( m_eraserStyleMap != null )
		{
			synchronized( m_eraserStyleMap )
			{
				m_eraserStyleMap.clear();
				m_eraserStyleMap = null;
			}
		}

		// Lassos still held are removed from the map without destroy() being called on them;
		// clearAllLassoes is the method that destroys them.
		if ( m_lassoMap != null )
		{
			synchronized( m_lassoMap )
			{
				m_lassoMap.clear();
				m_lassoMap = null;
			}
		}

		// Stocked objects are dropped together, so the set stops holding references to them.
		if ( m_stocks != null )
		{
			synchronized( m_stocks )
			{
				m_stocks.clear();
				m_stocks = null;
			}
		}

		// --
		settings().destroy();

		// --
		setModel( null );
		setCanvas( null );
		setTemporaryModel( null );
		// The settings reference is cleared only after settings().destroy() above has run; in the
		// reverse order settings() would return null.
		setSettings( null );
		// The managers are only dereferenced here, not destroyed, so their getters return null
		// from now on.
		setCollaborationManager( null );
		setUndoManager( null );
		setCommandManager( null );
		setElementManager( null );
		setGroupManager( null );
		setMeshManager( null );
		setSelectionManager( null );
		setIntervalManager( null );
		setStyleManager( null );
		setEditContextOfInteraction( null );
		// Of the default styles, only the rubber band, group and unit frame styles are cleared
		// here.
		setDefaultRubberBandFrameStyle( null );
		setDefaultGroupFrameStyle( null );
		setDefaultUnitFrameStyle( null );
	}

	// ========================================================================
	// - 初期化・終了プロセスに関するメソッド
	// ========================================================================
	//! 初期化処理を中止するかどうかを返します（モジュールごとに実装します）。
	/*!
		@return 中止する場合はtrue
	*/
	public abstract boolean cancelInitialization();
}
