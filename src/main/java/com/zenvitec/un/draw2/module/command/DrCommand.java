/*
 * Holds a command's forward and reverse DrDirection, collaboration type and target, a
 * command-level reversal flag, an execution type and two extra-data models, and converts this
 * state to and from a model whose type is "C". restoreFromModel reads sub-models and values from
 * fixed property keys into the fields, and saveToModel writes the fields back, removing properties
 * whose value is absent or default. Both remember the model they worked on, and from then on
 * setModel, setExtraData and setReverseExtraData mirror extra-data changes into it at once.
 * destroy sets the closed flag and destroys both directions; after that most methods log an error
 * and return early with a neutral result. Static helpers read or write single properties of a
 * command model without needing an instance.
 */
package com.zenvitec.un.draw2.module.command;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * コマンドを表すクラスです.
 */
public class DrCommand
{
	//! コンストラクタ.
	/*!
		新しい未設定（実行方向は -- ）のコマンドオブジェクトを作成します.
		
		@param	context		実行コンテキスト.
	*/
	public DrCommand(DrModuleContext context)
	{
		// インスタンス変数の初期化.
		m_context = context;
		// These defaults match what saveToModel treats as absent: NONE collaboration values and a
		// false reversal flag are stored by removing their properties.
		m_collaborationType = DrCollaborationType.NONE;
		m_collaborationTarget = DrCollaborationTarget.NONE;
		m_isReversal = false;
		m_executionType = DrCommandExecutionType.NONE;
		m_closed = false;
	}
	
	//! ファイナライザ.
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// destroy has its own double-destroy guard, so this check only skips the call; it
			// ensures directions are destroyed even if the owner never called destroy.
			if (!m_closed) destroy();
		}
		finally
		{
			super.finalize();
		}
	}
	
	//! 実行方向を返します.
	public DrDirection direction()
	{
		return m_direction;
	}

	//! 実行方向を設定します.
	public void setDirection(DrDirection direction)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		m_direction = direction;
		if (direction != null)
		{
			// The forward direction takes on the command's current execution type so it agrees
			// with any earlier setExecutionType call, and it is always marked as not reversed.
			direction.setExecutionType(m_executionType);
			m_direction.setIsReversal(false);
		}
	}

	//! 逆方向を返します.
	public DrDirection reverseDirection()
	{
		return m_reverseDirection;
	}

	//! 逆方向を設定します.
	public void setReverseDirection(DrDirection reverseDirection)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}
		
		m_reverseDirection = reverseDirection;
		if (reverseDirection != null)
		{
			reverseDirection.setExecutionType(m_executionType);
			// When the same object is used as both forward and reverse direction, it is not marked
			// reversed; e.g. setDirection(d) then setReverseDirection(d) leaves d with isReversal
			// false. If the calls come in the other order, setDirection resets the flag to false
			// afterwards.
			if (m_direction == null || m_direction != m_reverseDirection)
			{
				m_reverseDirection.setIsReversal(true);
			}
		}
	}

	//! 共同作業タイプを返します.
	public DrCollaborationType collaborationType()
	{
		return m_collaborationType;
	}
	
	//! 共同作業タイプを設定します.
	public void setCollaborationType(DrCollaborationType value)
	{
		m_collaborationType = value;
	}

	//! 共同作業ターゲットを返します.
	public DrCollaborationTarget collaborationTarget()
	{
		return m_collaborationTarget;
	}
	
	//! 共同作業ターゲットを設定します.
	public void setCollaborationTarget(DrCollaborationTarget value)
	{
		m_collaborationTarget = value;
	}
	
	//! "逆方向である" フラグを返します.
	public boolean isReversal()
	{
		return m_isReversal;
	}

	//! "逆方向である" フラグを設定します.
	/*!
		コマンドが逆方向に属することを明示するときに使います.
	*/
	public void setIsReversal(boolean isReversal)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// This flag belongs to the command itself and is separate from the isReversal flags kept
		// by the two direction objects.
		m_isReversal = isReversal;
	}
	
	//! モデルを返します.
	public IModel model()
	{
		return m_model;
	}
	
	//! モデルを設定します.
	/*!
		このオブジェクト内の実行方向などの設定を直接モデルに反映させたい場合には,
		@ref saveToModel() を使ってください.
		付加データはここで設定されたモデルに書き込まれます.

		@param	model	コマンドモデル.
	*/
	public void setModel(IModel model)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		// A null model detaches the command, while a model of the wrong type is rejected and the
		// previously attached model is kept.
		if (model != null && !checkCommandModel(model))
		{
			DrUtLogger.error(1, null);
			return;
		}

		m_model = model;
		if (model != null)
		{
			// Attaching writes the current extra data into both extra-data slots of the given
			// model, removing a slot when its field is null; directions and other values are not
			// written here, so use saveToModel for those.
			saveExtraDataToModel(model, m_extraData);
			saveReverseExtraDataToModel(m_model, m_reverseExtraData);
		}
	}

	//! モデルから復元します.
	/*!
		@param	model	復元するモデル.

		@return	復元に成功したら true を返します.
	*/
	public boolean restoreFromModel(IModel model)
	{
		// Restores everything, including both directions.
		return this.restoreFromModel(model, false, false);
	}
	
	/**!
	 * モデルから復元します.
	 * 実行方向（m_direction）、実行取り消し方向（m_reverseDirection）を復元しない場合に exclude のフラグが true となる
	 */
	public boolean restoreFromModel(IModel model, boolean excludeDirection, boolean excludeReverseDirection)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return false;
		}

		if (model == null)
		{
			DrUtLogger.error(1, null);
			return false;
		}
		
		if (!checkCommandModel(model))
		{
			DrUtLogger.error(2, null);
			return false;
		}

		IModel directionModel = null;
		// When the direction is excluded, m_direction keeps its current object and directionModel
		// stays null for the comparison made when restoring the reverse direction.
		if(!excludeDirection) {
			directionModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_DIRECTION, model);
			// If the model has no direction property, m_direction keeps its previous value rather
			// than being cleared.
			if (directionModel != null)
			{
				DrDirection direction = DrDirection.restoreDirectionFromModel(directionModel, m_context);
				m_direction = direction;
				// On failure m_direction has already been replaced by null, and the method returns
				// before the other fields and m_model are changed.
				if (m_direction == null)
				{
					DrUtLogger.error(3, null);
					return false;
				}
				m_direction.setIsReversal(false);
			}
		}
		if(!excludeReverseDirection) {
			IModel reverseDirectionModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_REVERSE_DIRECTION, model);
			if (reverseDirectionModel != null)
			{
				// saveToModel stores one sub-model under both keys when a single object serves
				// both directions, so this case rebuilds that sharing and leaves the shared
				// object's isReversal false.
				if (DrAcModel.equals(reverseDirectionModel, directionModel))
				{
					m_reverseDirection = m_direction;
				}
				else
				{
					DrDirection direction = DrDirection.restoreDirectionFromModel(reverseDirectionModel, m_context);
					m_reverseDirection = direction;
					if (m_reverseDirection == null)
					{
						DrUtLogger.error(4, null);
						return false;
					}
					m_reverseDirection.setIsReversal(true);
				}
			}
		}

		// 共同作業情報を復元.
		m_collaborationType = DrAcModel.intPropertyForName(MODEL_PROPERTY_COLLABORATION_TYPE, DrCollaborationType.NONE, model);
		// These values are taken as stored, falling back to NONE when the property is missing;
		// unlike getCollaborationTypeFromModel and getCollaborationTargetFromModel, no range
		// filtering is done here.
		m_collaborationTarget = DrAcModel.intPropertyForName(MODEL_PROPERTY_COLLABORATION_TARGET, DrCollaborationTarget.NONE, model);

		// "逆方向である" フラグを復元.
		m_isReversal = false;
		// saveToModel writes this property only when the flag is true, so a missing property
		// correctly reads as false.
		m_isReversal = DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_REVERSAL, false, model);

		// 付加データを復元.
		m_extraData = getExtraDataFromModel(model);
		// Missing extra-data properties yield null, which replaces any extra data the command held
		// before.
		m_reverseExtraData = getReverseExtraDataFromModel(model);
		
		// モデルを保持.
		m_model = model;

		// 復元成功.
		return true;
	}
	
	//! モデルに変換します.
	/*!
		内部状態に従ってモデルを更新します.
		
		@param	model	変換先のモデル.
		
		@return	変換に成功したら true を返します.
	*/
	public boolean saveToModel(IModel model)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return false;
		}

		if (model == null)
		{
			DrUtLogger.error(1, null);
			return false;
		}
		
		if (!checkCommandModel(model))
		{
			DrUtLogger.error(2, null);
			return false;
		}
		
		IModel directionModel = null;
		
		// 実行方向を記録.
		if (m_direction != null && m_direction.canSave())
		{
			// A fresh sub-model in the same family as the command model is created on every save;
			// on failure the old direction property is removed as well, the new sub-model
			// destroyed, and nothing after this step is written.
			directionModel = DrDirection.newEmptyDirectionModelWithFamily(model);
			
			if (!m_direction.saveToModel(directionModel))
			{
				DrUtLogger.error(3, null);
				DrAcModel.removePropertyForName(MODEL_PROPERTY_DIRECTION, model);
				DrAcModel.destroy(directionModel);
				return false;
			}
			DrAcModel.setModelPropertyForName(MODEL_PROPERTY_DIRECTION, directionModel, model);
		}
		else
		{
			// 保存できる実行方向がない場合は不要に残らないように削除.
			DrAcModel.removePropertyForName(MODEL_PROPERTY_DIRECTION, model);
		}
		
		// 逆方向を記録.
		if (m_reverseDirection != null && m_reverseDirection.canSave())
		{
			// Storing the same sub-model under both keys lets restoreFromModel recognise that one
			// direction object serves both ways.
			if (m_reverseDirection == m_direction && directionModel != null)
			{
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_REVERSE_DIRECTION, directionModel, model);
			}
			else
			{
				IModel reverseDirectionModel = DrDirection.newEmptyDirectionModelWithFamily(model);
				
				if (!m_reverseDirection.saveToModel(reverseDirectionModel))
				{
					DrUtLogger.error(4, null);
					DrAcModel.removePropertyForName(MODEL_PROPERTY_REVERSE_DIRECTION, model);
					DrAcModel.destroy(reverseDirectionModel);
					return false;
				}
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_REVERSE_DIRECTION, reverseDirectionModel, model);
			}
		}
		else
		{
			// 保存できる逆方向がない場合は不要に残らないように削除.
			DrAcModel.removePropertyForName(MODEL_PROPERTY_REVERSE_DIRECTION, model);
		}				
		
		// 共同作業情報を記録.
		switch (this.collaborationType())
		{
		// Only AD_HOC and PERMANENT are written; NONE or any other value removes the property, so
		// a later restore yields NONE.
		case AD_HOC:
		case PERMANENT:
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_COLLABORATION_TYPE, this.collaborationType(), model);
			break;
		default:
			DrAcModel.removePropertyForName(MODEL_PROPERTY_COLLABORATION_TYPE, model);
			break;
		}
		// Only OTHERS and EVERYONE are written; every other target removes the property and so
		// reads back as NONE.
		switch (this.collaborationTarget())
		{
		case OTHERS:
		case EVERYONE:
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_COLLABORATION_TARGET, this.collaborationTarget(), model);
			break;
		default:
			DrAcModel.removePropertyForName(MODEL_PROPERTY_COLLABORATION_TARGET, model);
			break;
		}

		// "逆方向である" フラグを記録.
		if (m_isReversal)
		{
			// Only true is stored, keeping models without reversed commands free of this property.
			DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_REVERSAL, true, model);
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_REVERSAL, model);
		}
		
		// 付加データを書き込み.
		saveExtraDataToModel(model, m_extraData);
		// Extra data is written last, and a null field removes its property, so the model ends up
		// matching this object.
		saveReverseExtraDataToModel(model, m_reverseExtraData);

		// 変換後のモデルを保持.
		m_model = model;
		
		// 変換成功.
		return true;
	}

	//! 付加データ（コマンドのプロパティ）を返します.
	public IModel extraData()
	{
		return m_extraData;
	}
	
	//! 付加データ（コマンドのプロパティ）を設定します.
	/*
		設定されたデータは，このコマンドにプロパティとして属することになります.
		@param extraData	[option] 付加データとして設定するモデル.付加データ形式でないモデルはエラーになります.
	*/
	public void setExtraData(IModel extraData)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}
		if(extraData != null && !DrCommand.checkExtraData(extraData)) {
			DrUtLogger.error(1, null);
			return;
		}
		
		// With a model attached the new extra data replaces its property at once, and null removes
		// it.
		m_extraData = extraData;
		if (m_model != null)
		{
			saveExtraDataToModel(m_model, extraData);
		}
	}

	//! 逆方向用の付加データ（コマンドのプロパティ）を返します.
	public IModel reverseExtraData()
	{
		return m_reverseExtraData;
	}
	
	//! 逆方向用の付加データ（コマンドのプロパティ）を設定します.
	/*!
		設定されたデータは，このコマンドの逆方向用のプロパティとして属することになります.
		@param extraData	[option] 付加データとして設定するモデル.付加データ形式でないモデルはエラーになります.
	*/
	public void setReverseExtraData(IModel extraData)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}
		if(extraData != null && !DrCommand.checkExtraData(extraData)) {
			DrUtLogger.error(1, null);
			return;
		}
		
		m_reverseExtraData = extraData;
		if (m_model != null)
		{
			saveReverseExtraDataToModel(m_model, extraData);
		}
	}

	//! 付加データ（コマンドのプロパティ）を追加します.
	/*!
		@param name		新しく追加するプロパティの名前.
		@param value	追加するプロパティの値．null の場合はプロパティを削除します.
		@param reverse	逆順であればtrue
	*/
	public void setExtraDataPropertyForName(String name, Object value, boolean reverse)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		if (name == null)
		{
			DrUtLogger.error(1, null);
			return;
		}
		
		// reverse picks the reverse-direction extra data instead of the forward one.
		IModel extraData = (reverse ? m_reverseExtraData : m_extraData);

		if (extraData == null)
		{
			// No extra-data model is created on demand, so the call silently does nothing until
			// setExtraData or setReverseExtraData supplied one, e.g. from
			// newEmptyExtraDataWithFamily.
			return;
		}
		
		if (value != null)
		{
			DrAcModel.setPropertyForName(name, value, extraData);
		}
		else
		{
			// A null value removes the property instead of storing null.
			DrAcModel.removePropertyForName(name, extraData);
		}
	}
	//! 付加データ（コマンドのプロパティ）から，指定の名前に当てはまるプロパティの値を取得します.
	/*!
		@param	name		取得するプロパティの名前.
		@param	reverse		trueは逆データをさす
		@return	プロパティの値.
	*/
	public Object getExtraDataPropertyForName(String name, boolean reverse)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}
		
		if (name == null)
		{
			DrUtLogger.error(1, null);
			return null;
		}
		
		IModel extraData = (reverse ? m_reverseExtraData : m_extraData);
		
		// Returns null both when no extra data exists and when the name is not present.
		return (extraData != null ? DrAcModel.propertyForName(name, extraData) : null);
	}
	
	//! 付加データ（コマンドのプロパティ）から，指定の名前に当てはまる値を削除します.
	public void removeExtraDataPropertyForName(String name, boolean reverse)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}
		
		if (name == null)
		{
			DrUtLogger.error(1, null);
			return;
		}
		
		IModel extraData = (reverse ? m_reverseExtraData : m_extraData);

		if (extraData != null)
		{
			DrAcModel.removePropertyForName(name, extraData);
		}
	}
	
	//! 全ての付加データ（コマンドのプロパティ）を削除します.
	public void removeAllExtraDataPropertiesForReverse(boolean reverse)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}
		
		IModel extraData = (reverse ? m_reverseExtraData : m_extraData);
		
		if (extraData != null)
		{
			DrAcModel.removeAllProperties(extraData);
		}
	}
	
	//! 付加データのプロパティが健全かどうかチェックします.
	public boolean checkExtraDataPropertiesForReverse(boolean reverse)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return false;
		}
		IModel extraData = (reverse ? m_reverseExtraData : m_extraData);
		
		// With no extra data the check reports false rather than true.
		return (extraData != null ? DrAcModel.checkPropertiesOfModel(extraData, true) : false);
	}

	//! 付加データ（コマンドのプロパティ）の数を返します.
	public int getExtraDataPropertyCountForReverse(boolean reverse)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return 0;
		}
		IModel extraData = (reverse ? m_reverseExtraData : m_extraData);
		
		// Counts through the same allPropertyNames call as allExtraDataPropertyNamesForReverse, so
		// the count always equals that list's size.
		return (extraData != null ? DrAcModel.allPropertyNames(extraData, true).size() : 0);
	}
	
	//! 付加データ（コマンドのプロパティ）の名前のリストを返します.
	public List<String> allExtraDataPropertyNamesForReverse(boolean reverse)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			// A fresh empty list is returned on error or when there is no extra data, never null.
			return new ArrayList<String>();
		}
		
		IModel extraData = (reverse ? m_reverseExtraData : m_extraData);
		
		return (extraData != null ? DrAcModel.allPropertyNames(extraData, true) : new ArrayList<String>());
	}
	
	//! 付加データを破棄します.
	public void destroyExtraDataForReverse(boolean reverse)
	{
		// クローズ済みでないかチェック.
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}
		
		if (reverse)
		{
			// The property is removed from the attached model before the sub-model is destroyed,
			// so the model does not keep a destroyed extra-data model.
			if (m_model != null)
			{
				saveReverseExtraDataToModel(m_model, null);
			}
			if (m_reverseExtraData != null)
			{
				DrAcModel.destroy(m_reverseExtraData);
				m_reverseExtraData = null;
			}
		}
		else
		{
			if (m_model != null)
			{
				saveExtraDataToModel(m_model, null);
			}
			if (m_extraData != null)
			{
				DrAcModel.destroy(m_extraData);
				m_extraData = null;
			}
		}
	}
	
	//! このオブジェクトを破棄します.
	public void destroy()
	{
		// 二重破棄ガード.
		if (m_closed) return;
		
		// クローズフラグを立てる.
		m_closed = true;

		// 実行方向および逆方向を破棄.
		if (m_direction != null)
		{
			// The closed flag is already set, so a call that comes back into destroy during this
			// step returns at the guard.
			m_direction.destroy();
			m_direction = null;
		}
		if (m_reverseDirection != null)
		{
			m_reverseDirection.destroy();
			m_reverseDirection = null;
		}

		// 各種ポインタをクリア
		m_context = null;
		// The model and extra data are only dropped here, not passed to DrAcModel.destroy;
		// destroyExtraDataForReverse is the call that destroys extra data.
		m_model = null;
		m_extraData = null;
		m_reverseExtraData = null;
	}
	
	//! 内部の実行方向の実行タイプを返します.
	public DrCommandExecutionType executionType()
	{
		return m_executionType;
	}

	//! このオブジェクトの内部の実行方向の実行タイプを設定します.
	/*!
		コマンド内の実行方向の実行タイプはこのメソッドで一括して設定されます.
		保持されている正順／逆順の実行方向オブジェクトに，このメソッドの引数の実行タイプが設定されることになります.
	*/
	public void setExecutionType(DrCommandExecutionType executionType)
	{
		// There is no closed check; after destroy both directions are null, so only this field
		// changes.
		m_executionType = executionType;

		if (m_direction != null)
		{
			m_direction.setExecutionType(m_executionType);
		}
		if (m_reverseDirection != null)
		{
			m_reverseDirection.setExecutionType(m_executionType);
		}
	}
	
	// ==============================================
	// Class Methods
	// ==============================================

	//! コマンドモデルのタイプの文字列.
	private static final String MODEL_TYPE = "C";
	
	//! 実行方向のコマンドモデルのプロパティ名.
	private static final String MODEL_PROPERTY_DIRECTION = "D";

	//! 逆方向のコマンドモデルのプロパティ名.
	private static final String MODEL_PROPERTY_REVERSE_DIRECTION = "R";
	
	//! 付加データを表すモデルのプロパティ名.
	private static final String MODEL_PROPERTY_EXTRA_DATA = "E";
	/**
	 * Key under which the reverse-direction extra-data sub-model is stored, next to the forward
	 * one under MODEL_PROPERTY_EXTRA_DATA.
	 */
	private static final String MODEL_PROPERTY_REVERSE_EXTRA_DATA = "X";

	//! 共同作業タイプを表すモデルのプロパティ名.
	private static final String MODEL_PROPERTY_COLLABORATION_TYPE = "Y";

	//! 共同作業ターゲットを表すモデルのプロパティ名.
	private static final String MODEL_PROPERTY_COLLABORATION_TARGET = "A";

	//! "逆方向である" フラグを表すモデルのプロパティ名.
	private static final String MODEL_PROPERTY_IS_REVERSAL = "V";
	
	//! 付加データを表すモデルのタイプの文字列.
	private static final String MODEL_TYPE_EXTRA_DATA = "E";

	//! 指定のモデルが正しい形式のコマンドモデルかチェックします.
	static public boolean checkCommandModel(IModel model)
	{
		// Only the type string is compared; no properties of the model are inspected.
		return (MODEL_TYPE.equals(DrAcModel.type(model)));
	}
	
	//! 指定のモデルが正しい形式のコマンド付加データかチェックします.
	static public boolean checkExtraData(IModel model)
	{
		return (MODEL_TYPE_EXTRA_DATA.equals(DrAcModel.type(model)));
	}

	//! 実行方向を表すモデルを取得します.
	static public IModel getDirectionModelFromModel(IModel model)
	{
		// Each static getter returns null for a null model, and returns the property's sub-model,
		// or null when the property is missing.
		if (model == null) return null;
		return DrAcModel.modelPropertyForName(MODEL_PROPERTY_DIRECTION, model);
	}

	//! 逆方向を表すモデルを取得します.
	static public IModel getReverseDirectionModelFromModel(IModel model)
	{
		if (model == null) return null;
		return DrAcModel.modelPropertyForName(MODEL_PROPERTY_REVERSE_DIRECTION, model);
	}
	
	//! 付加データを表すモデルを取得します.
	static public IModel getExtraDataFromModel(IModel model)
	{
		if (model == null) return null;
		return DrAcModel.modelPropertyForName(MODEL_PROPERTY_EXTRA_DATA, model);
	}

	//! 逆方向用付加データを表すモデルを取得します.
	static public IModel getReverseExtraDataFromModel(IModel model)
	{
		if (model == null) return null;
		return DrAcModel.modelPropertyForName(MODEL_PROPERTY_REVERSE_EXTRA_DATA, model);
	}

	//! 共同作業タイプをモデルから取得します.
	static public DrCollaborationType getCollaborationTypeFromModel(IModel model)
	{
		if (model == null) return DrCollaborationType.NONE;
		
		DrCollaborationType collaborationType = DrCollaborationType.NONE;
		// Values other than AD_HOC and PERMANENT are mapped to NONE, matching what saveToModel
		// would write.
		collaborationType = DrAcModel.intPropertyForName(MODEL_PROPERTY_COLLABORATION_TYPE, DrCollaborationType.NONE, model);
		switch (collaborationType)
		{
		case AD_HOC:
		case PERMANENT:
			break;
		default:
			collaborationType = DrCollaborationType.NONE;
		}
		return collaborationType;
	}

	//! 共同作業ターゲットをモデルから取得します.
	static public DrCollaborationTarget getCollaborationTargetFromModel(IModel model)
	{
		if (model == null) return DrCollaborationTarget.NONE;
		
		DrCollaborationTarget collaborationTarget = DrCollaborationTarget.NONE;
		// Values other than OTHERS and EVERYONE are mapped to NONE, matching what saveToModel
		// would write.
		collaborationTarget = DrAcModel.intPropertyForName(MODEL_PROPERTY_COLLABORATION_TARGET, DrCollaborationTarget.NONE, model);
		switch (collaborationTarget)
		{
		case OTHERS:
		case EVERYONE:
			break;
		default:
			collaborationTarget = DrCollaborationTarget.NONE;
		}
		return collaborationTarget;
	}

	//! "逆方向である" フラグを取得します.
	static public boolean getIsReversalFromModel(IModel model)
	{
		if (model == null) return false;
		
		return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_REVERSAL, false, model);
	}

	//! モデルに "逆方向である" フラグを保存します.
	static public void saveIsReversalToModel(IModel model, boolean isReversal)
	{
		// Follows the rule used by saveToModel: true is stored, and false removes the property.
		if (model == null) return;
		
		if (isReversal)
		{
			DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_REVERSAL, true, model);
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_REVERSAL, model);
		}
	}
	
	//! モデルに付加データを保存します.
	static public void saveExtraDataToModel(IModel model, IModel extraData)
	{
		if (model == null) return;
		
		// A null extraData removes the property, which is how setModel and
		// destroyExtraDataForReverse clear it.
		if (extraData != null)
		{
			DrAcModel.setModelPropertyForName(MODEL_PROPERTY_EXTRA_DATA, extraData, model);
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_EXTRA_DATA, model);
		}
	}

	//! モデルに逆方向用付加データを保存します.
	static public void saveReverseExtraDataToModel(IModel model, IModel extraData)
	{
		if (model == null) return;
		
		if (extraData != null)
		{
			DrAcModel.setModelPropertyForName(MODEL_PROPERTY_REVERSE_EXTRA_DATA, extraData, model);
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_REVERSE_EXTRA_DATA, model);
		}
	}

	//! 空のコマンドモデルを生成します.
	static public IModel newEmptyCommandModelWithFamily(IModel family)
	{
		// On failure an error is logged and null is returned, so callers must check the result
		// before using it.
		IModel model = DrAcModel.newModelWithType(MODEL_TYPE, family);
		if (model == null)
		{
			DrUtLogger.error(0, null);
		}
		return model;
	}
	
	//! 空のコマンド付加データを表すモデルを生成します.
	static public IModel newEmptyExtraDataWithFamily(IModel family)
	{
		// On failure an error is logged and null is returned. The result is typed so that
		// checkExtraData accepts it.
		IModel model = DrAcModel.newModelWithType(MODEL_TYPE_EXTRA_DATA, family);
		if (model == null)
		{
			DrUtLogger.error(0, null);
		}
		return model;
	}
	
	// ==============================================
	// Private Variables
	// ==============================================

	//! コマンドが属する処理の実行方向.
	private DrDirection m_direction;
	//! 逆方向.
	private DrDirection m_reverseDirection;

	//! 付加データ（コマンドのプロパティ）.
	private IModel m_extraData;

	//! 逆方向用付加データ（逆方向コマンドのプロパティ）.
	private IModel m_reverseExtraData;
	
	//! コンテキスト.
	private DrModuleContext m_context;
	
	//! 共同作業タイプ.
	private DrCollaborationType m_collaborationType;
	
	//! 共同作業ターゲット.
	private DrCollaborationTarget m_collaborationTarget;

	//! "逆方向である" フラグ.
	private boolean m_isReversal;
	
	//! このコマンドのモデルへの変換/このコマンドのモデルからの復元に使われています.
	private IModel m_model;

	//! 実行タイプ.
	private DrCommandExecutionType m_executionType;

	//! クローズ済みフラグ.
	private boolean m_closed;
}
