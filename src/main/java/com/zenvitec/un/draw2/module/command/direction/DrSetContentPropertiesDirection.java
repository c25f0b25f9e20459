/*
 * Records one change to a content's bounds, angle in degrees and scale as a direction that can be
 * undone, holding a "next" and a "prev" copy of the three values. init_ takes both copies from the
 * context, and the setters then change only next. Execution applies next for forward execution
 * types and prev for UNDO and REVERSE. Before applying, REDO and UNDO can write the context's
 * current values into a model that restoreFromModel_ attached. saveToModel_ and restoreFromModel_
 * move the six values through short model keys, omitting default values. beforeSendModel and
 * afterSendModel add and then remove a restore-type key for backward runs, and afterSendModel
 * records the latest collaboration id so that stale self-issued ids are skipped.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.command.DrCommandManager;

public class DrSetContentPropertiesDirection extends DrDirection
{
	// ----------------------------------------------------------------------
	// [ ﾀﾎﾟロジー ] 型定義
	private enum DrRestoreType
	{
		/**
		 * Restored model is read as written: n-keys become next and p-keys become prev.
		 */
		NORMAL,
		/**
		 * Set by beforeSendModel for backward runs; restoreFromModel_ then swaps the key sets, so
		 * n-keys fill prev and p-keys fill next.
		 */
		REVERSE,
	}
	// [ ﾀﾎﾟロジー ] 型定義
	// ----------------------------------------------------------------------


	
	// ----------------------------------------------------------------------
	// [ ﾀﾎﾟロジー ] プロパティ定義
	//	==============================
	//	引数 model のキー：内部パラメータ
	//	==============================
	//	"r"	:	実行タイプ（正方向か逆方向か）
	//		正方向時：next のプロパティ値を保存
	//		逆方向時：prev のプロパティ値を保存
	private final static String MODEL_PROPERTY_RESTORE_TYPE                 = "r";
	//	next の contentBounds の x
	private final static String MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_X        = "nx";
	//	next の contentBounds の y
	private final static String MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_Y        = "ny";
	//	next の contentBounds の width
	private final static String MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_WIDTH    = "nw";
	//	next の contentBounds の height
	private final static String MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_HEIGHT   = "nh";
	//	next の contentAngleInDegrees
	private final static String MODEL_PROPERTY_NEXT_CONTENT_ANGLE           = "na";
	//	next の contentScale
	private final static String MODEL_PROPERTY_NEXT_CONTENT_SCALE           = "ns";
	//	prev の contentBounds の x
	private final static String MODEL_PROPERTY_PREV_CONTENT_BOUNDS_X        = "px";
	//	prev の contentBounds の y
	private final static String MODEL_PROPERTY_PREV_CONTENT_BOUNDS_Y        = "py";
	//	prev の contentBounds の width
	private final static String MODEL_PROPERTY_PREV_CONTENT_BOUNDS_WIDTH    = "pw";
	//	prev の contentBounds の height
	private final static String MODEL_PROPERTY_PREV_CONTENT_BOUNDS_HEIGHT   = "ph";
	//	prev の contentAngleInDegrees
	private final static String MODEL_PROPERTY_PREV_CONTENT_ANGLE           = "pa";
	//	prev の contentScale
	private final static String MODEL_PROPERTY_PREV_CONTENT_SCALE           = "ps";
	// [ ﾀﾎﾟロジー ] プロパティ定義
	// ----------------------------------------------------------------------

	
	
	// ----------------------------------------------------------------------
	// [ ﾀﾎﾟロジー ] メンバ変数
	//	CollaborationID
	private DrUtId m_commonTargetId;
	//	引数 model
	private IModel m_model;
	//	next の contentBounds
	private RectEx m_nextContentBounds;
	//	next の contentAngleInDegrees
	private float m_nextContentAngleInDegrees;
	//	next の contentScale
	private float m_nextContentScale;
	//	prev の contentBounds
	private RectEx m_prevContentBounds;
	//	prev の contentAngleInDegrees
	private float m_prevContentAngleInDegrees;
	//	prev の contentScale
	private float m_prevContentScale;
	// [ ﾀﾎﾟロジー ] メンバ変数
	// ----------------------------------------------------------------------
	
	
	// ----------------------------------------------------------------------
	// [ ﾀﾎﾟロジー ] setter getter
	//	contentBounds
	public RectEx contentBounds() { return m_nextContentBounds; }
	/**
	 * Stores the given rectangle as is; if IOSUtil.CGRectIsNull reports it null,
	 * executeAndCreateReverseDirection_ returns without changing anything.
	 */
	public void setContentBounds(RectEx contentBounds) { m_nextContentBounds = contentBounds; }
	//	contentAngleInDegrees
	public float contentAngleInDegrees() { return m_nextContentAngleInDegrees; }
	/**
	 * Stored through DrUtMathUtility.adjustDegree; contentAngleInDegrees() then returns the stored
	 * result, not the raw argument.
	 */
	public void setContentAngleInDegrees(float contentAngleInDegrees) { m_nextContentAngleInDegrees = DrUtMathUtility.adjustDegree(contentAngleInDegrees); }
	//	contentAngleInRadians
	public float contentAngleInRadians() { return DrUtMathUtility.radianFromDegree(m_nextContentAngleInDegrees); }
	/**
	 * Only degrees are kept, so the radian value is converted once here; for example, π is stored
	 * as 180.
	 */
	public void setContentAngleInRadians(float contentAngleInRadians) { m_nextContentAngleInDegrees = DrUtMathUtility.degreeFromRadian(contentAngleInRadians); }
	//	contentScale
	public float contentScale() { return m_nextContentScale; }
	public void setContentScale(float contentScale)
	{
		// A zero scale is logged and ignored, so the earlier next scale stays in effect.
		if (contentScale == 0)
		{
			DrUtLogger.error(0, null);
			return;
		}
		m_nextContentScale = contentScale;
	}
	// [ ﾀﾎﾟロジー ] setter getter
	// ----------------------------------------------------------------------

	
	
	// ----------------------------------------------------------------------
	// [ ﾀﾎﾟロジー ] super DrDirection
	@Override	protected boolean init_()
	{
		//	初期化
		m_nextContentBounds = context().contentBounds();
		m_nextContentAngleInDegrees = context().contentAngleInDegrees();;
		m_nextContentScale = context().contentScale();
		// Prev starts equal to next, so both hold the context's values until a setter changes
		// next; setContentBounds replaces the next reference instead of changing the shared
		// RectEx, so prev keeps this snapshot.
		m_prevContentBounds = m_nextContentBounds;
		m_prevContentAngleInDegrees = m_nextContentAngleInDegrees;;
		m_prevContentScale = m_nextContentScale;
		
		if (context().isCollaborating())
		{
			// The shared target id exists only while collaborating; it keys the latest-id record
			// that afterSendModel writes and that execution reads back.
			m_commonTargetId = new DrUtId();
		}
		return true;
	}
	
	@Override		DrDirectionType type_()
	{
		return DrDirectionType.SET_CONTENT_PROPERTIES;
	}
	
	@Override		DrDirection executeAndCreateReverseDirection_(boolean hasReverse)
	{
		DrUtId collaborationId;
		DrCommandManager commandManager;
		boolean forward;
		boolean execute;
		
		//	無効か？
		if (IOSUtil.CGRectIsNull(m_nextContentBounds))
		{
			// A null next rectangle means there is nothing to apply, but the direction is still
			// returned as its own reverse when one is requested.
			return (hasReverse == true ? this : null);
		}
		
		//	協調か？
		if (context().isCollaborating())
		{
			// A self-issued direction whose id passes checkCurrentCollaborationId is compared with
			// the latest id recorded for this target. An equal count clears that record and the
			// values are applied. A smaller count means a later change has already been sent, so
			// this one returns unapplied. A larger count is logged and the values are still
			// applied.
			commandManager = context().commandManager();
			collaborationId = collaborationId();
			
			//	協調IDが有効か？
			if (collaborationId != null)
			{
				//	自分が発行したデータか？
				if (bySelf() == true)
				{
					//	受け付けるCollaborationID範囲内か？
					if (commandManager.checkCurrentCollaborationId(collaborationId))
					{
						//	種類が同じ最新のCollaborationIDを取得する
						DrUtId latestId = commandManager.getLatestCollaborationIdOfTarget(m_commonTargetId, DrDirectionType.SET_CONTENT_PROPERTIES);
						// A missing record is logged and execution goes on as if the id were
						// current.
						if (latestId == null)
						{
							//	何か変だ？？？どこかで取得されている筈なのでnullは有り得ない
							DrUtLogger.error(1, DrUtIdGenerator.stringFromId(collaborationId));
						}
						else
						{
							//	引数collaborationIdが最新のものと一致するか？
							if (collaborationId.count() == latestId.count())
							{
								//	一致する
								//	履歴をクリアする
								commandManager.setLatestCollaborationIdOfTarget(m_commonTargetId, DrDirectionType.SET_CONTENT_PROPERTIES, null);
							}
							else
							{
								//	引数collaborationIdが古ければ無視
								if (collaborationId.count() < latestId.count())
								{
									//	処理しない
									return (hasReverse == true ? this : null);
								}
								else
								{
									//	何か変だ？？？
									DrUtLogger.error(0, DrUtIdGenerator.stringFromId(collaborationId));
								}
							}
						}
					}
				}
			}
		}

		//	実行タイプがフォワードか否か
		switch (executionType())
		{
		// NORMAL and REGISTER only apply next; model writes happen only for REDO and UNDO, and
		// only when restoreFromModel_ has attached a model.
		case NORMAL:
			forward = true;
			execute = false;
			break;
		case REGISTER:
			forward = true;
			execute = false;
			break;
		case REDO:
			forward = true;
			// Without a restored model there is nowhere to record the overwritten values, so the
			// model write is skipped.
			execute = (m_model != null ? true : false);
			break;
		case UNDO:
			forward = false;
			execute = (m_model != null ? true : false);
			break;
		case REVERSE:
			forward = false;
			execute = false;
			break;
		default:
			// An unknown execution type is logged and the content is left unchanged.
			DrUtLogger.error(2, null);
			return (hasReverse == true ? this : null);
		}

		//	モデル保存
		if (execute == true)
		{
			// Before redoing, each context value that differs from the stored prev value is
			// written into the p-keys, so the model holds what this run overwrites; for example,
			// prev angle 30 with context angle 45 sets "pa" to 45.
			if (forward == true)
			{
				//	Pr.bounds Pr.angle Pr.scale を保存する
				if (DrUtMathUtility.checkEquality(m_prevContentBounds, context().contentBounds(), 5) == false)
				{
					savePrevContentBoundsToModel(m_model, context().contentBounds());
				}
				if (DrUtMathUtility.checkEquality(m_prevContentAngleInDegrees, context().contentAngleInDegrees(), 5) == false)
				{
					savePrevContentAngleInDegreesToModel(m_model, context().contentAngleInDegrees());
				}
				if (DrUtMathUtility.checkEquality(m_prevContentScale, context().contentScale(), 5) == false)
				{
					savePrevContentScaleToModel(m_model, context().contentScale());
				}
			}
			else
			{
				//	Nx.bounds Nx.angle Nx.scale を保存する
				if (DrUtMathUtility.checkEquality(m_nextContentBounds, context().contentBounds(), 5) == false)
				{
					// Before undoing, the context values that differ from next are written into
					// the n-keys, so the model holds the values the undo replaces.
					saveNextContentBoundsToModel(m_model, context().contentBounds());
				}
				if (DrUtMathUtility.checkEquality(m_nextContentAngleInDegrees, context().contentAngleInDegrees(), 5) == false)
				{
					saveNextContentAngleInDegreesToModel(m_model, context().contentAngleInDegrees());
				}
				if (DrUtMathUtility.checkEquality(m_nextContentScale, context().contentScale(), 5) == false)
				{
					saveNextContentScaleToModel(m_model, context().contentScale());
				}
			}
		}

		//	コンテンツのプロパティ更新
		if (forward == true)
		{
			//	Nx.bounds Nx.angle Nx.scale を設定する
			if (DrUtMathUtility.checkEquality(m_nextContentBounds, context().contentBounds(), 5) == false ||
				DrUtMathUtility.checkEquality(m_nextContentAngleInDegrees, context().contentAngleInDegrees(), 5) == false ||
				DrUtMathUtility.checkEquality(m_nextContentScale, context().contentScale(), 5) == false
				)
			{
				// The context is updated only when at least one of the three values differs, and
				// then all three are passed together; for example, equal bounds and scale with
				// next angle 90 against context angle 0 still sends bounds, 90 and scale.
				context().updateContentBounds(m_nextContentBounds, m_nextContentAngleInDegrees, m_nextContentScale);
			}
		}
		else
		{
			//	Pr.bounds Pr.angle Pr.scale を設定する
			if (DrUtMathUtility.checkEquality(m_prevContentBounds, context().contentBounds(), 5) == false ||
				DrUtMathUtility.checkEquality(m_prevContentAngleInDegrees, context().contentAngleInDegrees(), 5) == false ||
				DrUtMathUtility.checkEquality(m_prevContentScale, context().contentScale(), 5) == false
				)
			{
				// Undo and reverse runs put back the prev snapshot, and again only when something
				// differs.
				context().updateContentBounds(m_prevContentBounds, m_prevContentAngleInDegrees, m_prevContentScale);
			}
		}
		
		// The same object serves as its own reverse, since the direction taken depends on
		// executionType and not on swapped fields.
		return (hasReverse == true ? this : null);
	}
	
	@Override		boolean restoreFromModel_(IModel model)
	{
		// Kept so that a later REDO or UNDO execution can write the overwritten values back into
		// this model.
		m_model = model;
		
		//	実行タイプを取得
		DrRestoreType restoreType = DrAcModel.intPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.NORMAL, model);

		//	実行タイプごとの処理
		boolean forward;
		// Anything but NORMAL or REVERSE fails the restore before any field is touched.
		switch (restoreType)
		{
		case NORMAL:
			forward = true;
			break;
		case REVERSE:
			forward = false;
			break;
		default:
			DrUtLogger.error(0, null);
			return false;
		}
		
		//	Nx.bounds Nx.angle Nx.scaleを外部モデルから復元する
		float x = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_X, 0, model);
		float y = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_Y, 0, model);
		float width = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_WIDTH, 0, model);
		float height = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_HEIGHT, 0, model);
		float angle = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_ANGLE, 0, model);
		float scale = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_SCALE, 1, model);
		if (forward == true)
		{
			// For a forward model the n-keys are next; in the else branch the same numbers become
			// prev, undoing the role swap made for backward runs.
			m_nextContentBounds = new RectEx(x, y, width, height);
			m_nextContentAngleInDegrees = angle;
			m_nextContentScale = scale;
		}
		else
		{
			m_prevContentBounds = new RectEx(x, y, width, height);
			m_prevContentAngleInDegrees = angle;
			m_prevContentScale = scale;
		}
		
		//	Pr.bounds Pr.angle Pr.scaleを外部モデルから復元する
		x = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_X, 0, model);
		y = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_Y, 0, model);
		width = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_WIDTH, 0, model);
		height = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_HEIGHT, 0, model);
		angle = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_ANGLE, 0, model);
		scale = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_SCALE, 1, model);
		if (forward == true)
		{
			// The p-keys mirror the n-keys: prev for forward models and next for REVERSE models.
			m_prevContentBounds = new RectEx(x, y, width, height);
			m_prevContentAngleInDegrees = angle;
			m_prevContentScale = scale;
		}
		else
		{
			m_nextContentBounds = new RectEx(x, y, width, height);
			m_nextContentAngleInDegrees = angle;
			m_nextContentScale = scale;
		}
		
		return true;
	}
	
	/**
	 * All six values are written every time; beforeSendModel adds the restore-type key separately
	 * when the run is backward.
	 */
	@Override			boolean saveToModel_(IModel model)
	{
		saveNextContentBoundsToModel(model, m_nextContentBounds);
		saveNextContentAngleInDegreesToModel(model, m_nextContentAngleInDegrees);
		saveNextContentScaleToModel(model, m_nextContentScale);
		savePrevContentBoundsToModel(model, m_prevContentBounds);
		savePrevContentAngleInDegreesToModel(model, m_prevContentAngleInDegrees);
		savePrevContentScaleToModel(model, m_prevContentScale);
		return true;
	}

	/**
	 * Saving is never refused for this direction type.
	 */
	@Override				boolean canSave_()
	{
		return true;
	}
	
	/**
	 * Drops the borrowed model and the target id; both are reassigned only by restoreFromModel_
	 * and init_.
	 */
	@Override				void destroy_()
	{
		//	外部引数であるmodel
		m_model = null;
		m_commonTargetId = null;
	}
	
	/**
	 * Execution always yields a reverse direction, namely this object.
	 */
	@Override				boolean hasReverse_()
	{
		return true;
	}
	
	/**
	 * The forward and backward grouping here matches executeAndCreateReverseDirection_, so a
	 * receiver can tell which copy was applied.
	 */
	@Override		public void beforeSendModel(IModel model)
	{
		super.beforeSendModel(model);

		//	実行タイプがフォワードか否か
		boolean forward;
		switch (executionType())
		{
		case NORMAL:
		case REGISTER:
		case REDO:
			forward = true;
			break;
		case UNDO:
		case REVERSE:
			forward = false;
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}

		//	逆方向は引数modelのタイプで識別
		if (forward == false)
		{
			// Only backward runs are marked; forward models carry no "r" key and restore with the
			// NORMAL default.
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.REVERSE, model);
		}
	}
	
	/**
	 * The restore-type key is removed here so the local model returns to its unmarked form. Then
	 * the shared target id is mapped to this direction's collaboration id, which becomes the
	 * latest value that execution compares incoming self-issued ids against.
	 */
	@Override		public void afterSendModel(IModel model)
	{
		super.afterSendModel(model);

		//	実行タイプがフォワードか否か
		boolean forward;
		switch (executionType())
		{
		case NORMAL:
		case REGISTER:
		case REDO:
			forward = true;
			break;
		case UNDO:
		case REVERSE:
			forward = false;
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}

		//	逆方向時にモデル復元用のキーを削除
		if (forward == false)
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_RESTORE_TYPE, model);
		}
		
		//	最新のCollaborationIDを設定
		context().commandManager().setLatestCollaborationIdOfTarget(m_commonTargetId, DrDirectionType.SET_CONTENT_PROPERTIES, collaborationId());
	}

	// [ ﾀﾎﾟロジー ] super DrDirection
	// ----------------------------------------------------------------------


	
	// ----------------------------------------------------------------------
	// [ ﾀﾎﾟロジー ] ユーティリティ関数
	private static void saveNextContentBoundsToModel(IModel model, RectEx contentBounds)
	{
		// m_model is null unless restoreFromModel_ set it, so each helper does nothing without a
		// model.
		if (model == null)
		{
			return;
		}

		// A null rectangle clears all four keys, so a later restore reads it as 0,0,0,0.
		if (IOSUtil.CGRectIsNull(contentBounds) == false)
		{
			// Zero components are removed rather than stored, since restore reads a missing key as
			// 0; for example, bounds (0, 10, 100, 50) store only ny, nw and nh.
			if (contentBounds.x != 0)
			{
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_X, contentBounds.x, model);
			}
			else
			{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_X, model);
			}
			if (contentBounds.y != 0)
			{
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_Y, contentBounds.y, model);
			}
			else
			{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_Y, model);
			}
			if (contentBounds.width != 0)
			{
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_WIDTH, contentBounds.width, model);
			}
			else
			{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_WIDTH, model);
			}
			if (contentBounds.height != 0)
			{
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_HEIGHT, contentBounds.height, model);
			}
			else
			{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_HEIGHT, model);
			}
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_X, model);
			DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_Y, model);
			DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_WIDTH, model);
			DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_HEIGHT, model);
		}
	}
	
	private static void saveNextContentAngleInDegreesToModel(IModel model, float contentAngleInDegrees)
	{
		if (model == null)
		{
			return;
		}

		// An angle of 0 is dropped because 0 is the restore default.
		if (contentAngleInDegrees != 0)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_ANGLE, contentAngleInDegrees, model);
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_ANGLE, model);
		}
	}
	
	private static void saveNextContentScaleToModel(IModel model, float contentScale)
	{
		if (model == null)
		{
			return;
		}

		// The scale key is omitted at 1, which restore supplies as the default.
		if (contentScale != 1)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_SCALE, contentScale, model);
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_SCALE, model);
		}
	}
	
	/**
	 * Uses the same scheme as the next-bounds helper, but on the p-keys that restore reads into
	 * prev or, for REVERSE models, into next.
	 */
	private static void savePrevContentBoundsToModel(IModel model, RectEx contentBounds)
	{
		if (model == null)
		{
			return;
		}

		if (IOSUtil.CGRectIsNull(contentBounds) == false)
		{
			if (contentBounds.x != 0)
			{
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_X, contentBounds.x, model);
			}
			else
			{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_X, model);
			}
			if (contentBounds.y != 0)
			{
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_Y, contentBounds.y, model);
			}
			else
			{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_Y, model);
			}
			if (contentBounds.width != 0)
			{
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_WIDTH, contentBounds.width, model);
			}
			else
			{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_WIDTH, model);
			}
			if (contentBounds.height != 0)
			{
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_HEIGHT, contentBounds.height, model);
			}
			else
			{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_HEIGHT, model);
			}
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_X, model);
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_Y, model);
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_WIDTH, model);
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_HEIGHT, model);
		}
	}
	
	/**
	 * Same default-dropping rule as the next-angle helper, applied to the "pa" key.
	 */
	private static void savePrevContentAngleInDegreesToModel(IModel model, float contentAngleInDegrees)
	{
		if (model == null)
		{
			return;
		}

		if (contentAngleInDegrees != 0)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_ANGLE, contentAngleInDegrees, model);
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_ANGLE, model);
		}
	}
	
	/**
	 * Same default-dropping rule as the next-scale helper: a scale of 1 removes "ps" instead of
	 * storing it.
	 */
	private static void savePrevContentScaleToModel(IModel model, float contentScale)
	{
		if (model == null)
		{
			return;
		}

		if (contentScale != 1)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_SCALE, contentScale, model);
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_SCALE, model);
		}
	}
	// [ ﾀﾎﾟロジー ] ユーティリティ関数
	// ----------------------------------------------------------------------
}
