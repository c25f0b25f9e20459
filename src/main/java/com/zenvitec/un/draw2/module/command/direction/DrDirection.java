/*
 * Base class for a drawing direction: an edit that runs once, can hand back a reverse direction,
 * and can be saved to and restored from a model of type "D". Each public method first checks the
 * closed and executed flags, logs an error code and returns a fallback, then calls a
 * package-private hook ending in an underscore that subclasses override. The expected order is
 * initWithContext first, then either restoreFromModel or subclass setup, then a single
 * executeAndCreateReverseDirection, then destroy; finalize calls destroy if it has not run.
 * restoreDirectionFromModel reads the stored type, builds the matching subclass and restores it.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class DrDirection {
	// 定数(ModelProperty)
	protected static final String MODEL_TYPE						= "D";
	/**
	 * Keys inside a direction model; saveToModel writes type and version, while collaboration id
	 * and additional data are read and written only through the static helpers below.
	 */
	protected static final String MODEL_PROPERTY_TYPE				= "T";
	private static final String MODEL_PROPERTY_VERSION				= "V";
	protected static final String MODEL_PROPERTY_COLLABORATION_ID	= "C";
	protected static final String MODEL_PROPERTY_ADDITIONAL_DATA	= "A";

	// メンバ変数
	private DrCommandExecutionType		m_executionType;
	private DrModuleContext				m_context;
	private boolean						m_isReversal;
	/**
	 * Taken from the context at init, replaced by the stored value on restore, and written back on
	 * save.
	 */
	private int							m_version;
	private DrUtId						m_collaborationId;
	private boolean						m_modifiedModel;
	private boolean						m_modifiedCanvas;
	private boolean						m_bySelf;
	/**
	 * Set by the first executeAndCreateReverseDirection; it blocks a second execution and any
	 * later restore.
	 */
	private boolean						m_executed;
	/**
	 * Set by destroy; after that most accessors log and return null or false.
	 */
	private boolean						m_closed;

	// 関数
	/**
	 * コンストラクタ
	 */
	public <T extends DrDirection> T initWithContext(DrModuleContext context) {
		// The context must be non-null because directionVersion is called on it directly.
		m_context	= context;
		m_version	= context.directionVersion();

		// デフォルト値の設定
		setBySelf(true);
		setExecutionType(DrCommandExecutionType.NONE);
		setIsReversal(false);

		// On failure the caller gets null and the half-initialised instance is not destroyed here.
		if (!init_()) {
			DrUtLogger.error(0, null);
			return null;
		}

		// Unchecked cast: a caller assigning to the wrong subclass type gets a ClassCastException
		// at the assignment.
		return (T)this;
	}
	/**
	 * デストラクタ
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// The closed check keeps destroy_ from running twice when destroy was already called
			// explicitly.
			if (!m_closed) {
				destroy();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * DrModuleContextの取得
	 */
	public DrModuleContext context() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return null;
		}

		return m_context;
	}

	/**
	 * DrDirectionTypeを返す
	 */
	public DrDirectionType type() {
		// Unlike context(), this only logs when closed and still returns the subclass type.
		if (m_closed) {
			DrUtLogger.error(0, null);
		}

		return type_();
	}

	/**
	 * Reverseをモデルに保存する場合のバージョンの取得
	 */
	public int version() {
		if (m_closed) {
			DrUtLogger.error(0, null);
		}

		return m_version;
	}

	/**
	 * 逆方向データを生成出来るかどうかの判定
	 */
	public boolean hasReverse() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return false;
		}

		return hasReverse_();
	}

	/**
	 * 自分を保存出来るかどうかの判定
	 */
	public boolean canSave() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return false;
		}

		return canSave_();
	}

	/**
	 * モデルを変更したかどうか
	 */
	public boolean modifiedModel() {
		return m_modifiedModel;
	}
	public void setModifiedModel(boolean value) {
		m_modifiedModel	= value;
	}

	/**
	 * キャンバスを変更したかどうか
	 */
	public boolean modifiedCanvas() {
		return m_modifiedCanvas;
	}
	public void setModifiedCanvas(boolean value) {
		m_modifiedCanvas	= value;
	}

	/**
	 * 自分が処理元ユーザーかどうか判別
	 */
	public boolean bySelf() {
		return m_bySelf;
	}
	public void setBySelf(boolean value) {
		m_bySelf	= value;
	}

	/**
	 * ディレクションを実行し、逆方向ディレクションを必要であれば生成
	 */
	public DrDirection executeAndCreateReverseDirection(boolean createReverseDirection) {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return null;
		}
		if (m_executed) {
			DrUtLogger.error(1, null);
			return null;
		}
		// The flag is set before delegating, so the direction counts as executed even if the hook
		// returns null.
		m_executed	= true;

		return executeAndCreateReverseDirection_(createReverseDirection);
	}

	/**
	 * モデルから復元
	 */
	public boolean restoreFromModel(IModel model) {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return false;
		}
		if (m_executed) {
			DrUtLogger.error(1, null);
			return false;
		}
		if (model == null) {
			DrUtLogger.error(2, null);
			return false;
		}
		// The model must be a "D" model whose stored type equals this subclass's type; for
		// example, an EDIT_EXTRA_HANDLE model given to a DrTranslateDirection fails with code 4.
		if (!checkDirectionModel(model)) {
			DrUtLogger.error(3, null);
			return false;
		}
		if (getTypeFromModel(model) != type_()) {
			DrUtLogger.error(4, null);
			return false;
		}

		// Version and collaboration id are loaded before the hook runs so the subclass can rely on
		// them.
		m_version			= getVersionFromModel(model);
		setCollaborationId(getCollaborationIdFromModel(model));

		return restoreFromModel_(model);
	}

	/**
	 * モデルに保存
	 */
	public boolean saveToModel(IModel model) {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return false;
		}
		if (model == null) {
			DrUtLogger.error(1, null);
			return false;
		}
		if (!checkDirectionModel(model)) {
			DrUtLogger.error(2, null);
			return false;
		}
		// No executed check here, so a direction can be saved before or after it runs.
		DrAcModel.setIntPropertyForName(MODEL_PROPERTY_TYPE,	type_(),	model);
		DrAcModel.setIntPropertyForName(MODEL_PROPERTY_VERSION,	m_version,	model);

		return saveToModel_(model);
	}

	/**
	 * Directionの破棄
	 */
	public void destroy() {
		if (m_closed) {
			return;
		}
		// Marking closed first makes any nested or later destroy call return at once.
		m_closed	= true;

		destroy_();

		m_context	= null;
		setCollaborationId(null);
	}

	/**
	 * モデルの書き換え系が呼ばれる前に呼ばれる
	 */
	@OverridingMethodsMustInvokeSuper
	public void beforeSendModel(IModel model) {
	}

	/**
	 * モデルの書き換え系が呼ばれた後に呼ばれる
	 */
	@OverridingMethodsMustInvokeSuper
	public void afterSendModel(IModel model) {
	}

	/**
	 * 必要であればサブクラスで継承する
	 */
	DrDirectionType type_() {
		// Package-private hooks, so only classes in this package can override them; the defaults
		// mean no type, no reverse, not savable, and execution returning null.
		return DrDirectionType.NONE;
	}
	boolean init_() {
		return true;
	}
	boolean restoreFromModel_(IModel model) {
		return true;
	}
	boolean saveToModel_(IModel model) {
		return true;
	}
	void destroy_() {
	}

	/**
	 * 必要であれば各クラスで継承する
	 */
	boolean hasReverse_() {
		return false;
	}
	boolean canSave_() {
		return false;
	}
	DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
		return null;
	}

	/**
	 * getter/setter
	 */
	public DrCommandExecutionType executionType() {
		return m_executionType;
	}
	public void setExecutionType(DrCommandExecutionType value) {
		m_executionType	= value;
	}
	public boolean isReversal() {
		return m_isReversal;
	}
	public void setIsReversal(boolean value) {
		m_isReversal	= value;
	}
	public DrUtId collaborationId() {
		return m_collaborationId;
	}
	public void setCollaborationId(DrUtId value) {
		m_collaborationId	= value;
	}
	public boolean wasExecuted() {
		return m_executed;
	}

	// 静的関数
	/**
	 * ModelTypeチェック
	 */
	public static boolean checkDirectionModel(IModel model) {
		return MODEL_TYPE.equals(DrAcModel.type(model));
	}
	/**
	 * 種別の取得
	 */
	public static DrDirectionType getTypeFromModel(IModel model) {
		if (model == null) {
			return DrDirectionType.NONE;
		}

		// A model without the type property yields NONE.
		return DrAcModel.intPropertyForName(MODEL_PROPERTY_TYPE, DrDirectionType.NONE, model);
	}
	/**
	 * Reverseをモデルに保存する場合のバージョン取得
	 */
	public static int getVersionFromModel(IModel model) {
		if (model == null) {
			return 0;
		}

		// A null model gives 0, while a model lacking the property gives 1.
		return DrAcModel.intPropertyForName(MODEL_PROPERTY_VERSION, 1, model);
	}

	/**
	 * CollaborationIdの取得
	 */
	public static DrUtId getCollaborationIdFromModel(IModel model) {
		if (model == null) {
			return null;
		}

		return DrAcModel.idForName(MODEL_PROPERTY_COLLABORATION_ID, model);
	}

	/**
	 * AdditionalDataの取得
	 */
	public static IModel getAdditionalDataFromModel(IModel model) {
		if (model == null) {
			return null;
		}

		return DrAcModel.modelPropertyForName(MODEL_PROPERTY_ADDITIONAL_DATA, model);
	}

	/**
	 * CollaborationIdの保存
	 */
	public static void saveCollaborationIdToModel(IModel model, DrUtId collaborationId) {
		if (model == null) {
			return;
		}

		// A null id removes the stored property instead of leaving an older value in place.
		if (collaborationId != null) {
			DrAcModel.setIdForName(MODEL_PROPERTY_COLLABORATION_ID, collaborationId, model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_COLLABORATION_ID, model);
		}
	}

	/**
	 * Additional Dataの保存
	 */
	public static void saveAdditionalDataToModel(IModel model, IModel additionalData) {
		if (model == null) {
			return;
		}

		if (additionalData != null) {
			DrAcModel.setModelPropertyForName(MODEL_PROPERTY_ADDITIONAL_DATA, additionalData, model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_ADDITIONAL_DATA, model);
		}
	}

	/**
	 * モデル生成
	 */
	public static IModel newEmptyDirectionModelWithFamily(IModel family) {
		// The failure is only logged; callers still receive null.
		IModel model	= DrAcModel.newModelWithType(MODEL_TYPE, family);
		if (model == null) {
			DrUtLogger.error(0, null);
		}

		return model;
	}

	/**
	 * モデルから復元
	 */
	static public DrDirection restoreDirectionFromModel(IModel model, DrModuleContext context) {
		if (!checkDirectionModel(model)) {
			DrUtLogger.error(-1, null);
			return null;
		}

		DrDirection direction		= null;
		DrDirection newDirection	= null;
		// The stored type picks the subclass; each one is initialised before restoring.
		DrDirectionType type		= getTypeFromModel(model);
		switch (type) {
		case ADD_REMOVE:
			newDirection	= new DrAddRemoveDirection().initWithContext(context);
			break;
		case CHANGE_ORDER:
			newDirection	= new DrChangeOrderDirection().initWithContext(context);
			break;
		case ERASE:
			newDirection	= new DrEraseDirection().initWithContext(context);
			break;
		case TRANSLATE:
			newDirection	= new DrTranslateDirection().initWithContext(context);
			break;
		case ROTATE:
			newDirection	= new DrRotateDirection().initWithContext(context);
			break;
		case RESIZE:
			newDirection	= new DrResizeDirection().initWithContext(context);
			break;
		case SCALE:
			newDirection	= new DrScaleDirection().initWithContext(context);
			break;
		case CHANGE_STYLE:
			newDirection	= new DrChangeStyleDirection().initWithContext(context);
			break;
		case APPLY_VARIATION:
			newDirection	= new DrApplyVariationDirection().initWithContext(context);
			break;
		case SET_VARIATION:
			newDirection	= new DrSetVariationDirection().initWithContext(context);
			break;
		case SET_EXTRA_HANDLE_VARIATION:
			newDirection	= new DrSetExtraHandleVariationDirection().initWithContext(context);
			break;
		case GROUP:
			newDirection	= new DrGroupDirection().initWithContext(context);
			break;
		case SET_CONTENT_PROPERTIES:
			newDirection	= new DrSetContentPropertiesDirection().initWithContext(context);
			break;
		case EDIT_EXTRA_HANDLE:
			newDirection	= new DrEditExtraHandleDirection().initWithContext(context);
			break;
		// NONE and any unlisted type leave newDirection null, as does a subclass whose init_
		// failed.
		default:
			break;
		}

		if (newDirection == null) {
			// The type's integer value serves as the error code.
			DrUtLogger.error(type.intValue(), null);
			return null;
		}

		// A failed restore destroys the new instance and the method returns null.
		if (!newDirection.restoreFromModel(model)) {
			DrUtLogger.error(type.intValue(), null);
			newDirection.destroy();
		} else {
			direction	= newDirection;
		}

		return direction;
	}
}
