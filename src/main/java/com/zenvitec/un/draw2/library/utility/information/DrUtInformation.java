/*
 * Holds six optional authorship attributes of a drawing object and moves them to and from an
 * IModel, each under its own short property key. The save methods write a non-null field and
 * delete the key for a null one, so the model ends up matching the object field for field.
 * restoreFromModel reads those keys back and yields null when none of the six is present, while
 * removeAllPropertiesFromModel clears them all. Every model operation first validates the model
 * through DrAcModel.checkModel and, on failure, logs and returns without touching it. clone and
 * isEqualToInformation copy or compare all six fields as a unit.
 */
package com.zenvitec.un.draw2.library.utility.information;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

/**
 * Every field may be null, meaning the attribute is absent; on save a null field deletes its key
 * rather than being stored.
 */
public class DrUtInformation implements Cloneable {
	private String m_creator;
	private String m_creatorId;
	private String m_creatorName;
	private String m_creatorGroup;
	/**
	 * Stored as a number property. restoreFromModel converts whatever Number the model returns to
	 * double, so an integral stored value 5 comes back as 5.0.
	 */
	private Double m_creationTime;
	private String m_collaborationRoom;

	// ==============================================================================
	// MARK: - Property
	public String creator() {
		return m_creator;
	}

	public void setCreator(String value) {
		m_creator = value;
	}

	public String creatorId() {
		return m_creatorId;
	}

	public void setCreatorId(String value) {
		m_creatorId = value;
	}

	public String creatorName() {
		return m_creatorName;
	}

	public void setCreatorName(String value) {
		m_creatorName = value;
	}

	public String creatorGroup() {
		return m_creatorGroup;
	}

	public void setCreatorGroup(String value) {
		m_creatorGroup = value;
	}

	public Double creationTime() {
		return m_creationTime;
	}

	public void setCreationTime(Double value) {
		m_creationTime = value;
	}

	public String collaborationRoom() {
		return m_collaborationRoom;
	}

	public void setCollaborationRoom(String value) {
		m_collaborationRoom = value;
	}
	// ==============================================================================
	// MARK: - 定数
	// ------------------------------------------------------------------------------
	// MARK: - Model 項目名
	public final static String MODEL_PROPERTY_CREATOR = "uIC";
	/**
	 * These keys are the only link between saved models and restoreFromModel. Renaming one makes
	 * values saved under the old key invisible to restore and untouched by removal.
	 */
	public final static String MODEL_PROPERTY_CREATOR_ID = "uII";
	public final static String MODEL_PROPERTY_CREATOR_NAME = "uIN";
	public final static String MODEL_PROPERTY_CREATOR_GROUP = "uIG";
	public final static String MODEL_PROPERTY_CREATION_TIME = "uIT";
	public final static String MODEL_PROPERTY_COLLABORATION_ROOM = "uIR";

	// ==============================================================================
	// MARK:- Model 操作

	// ------------------------------------------------------------------------------
	// MARK: -  モデルへ保存
	/**
	 * すべての属性をモデルに保存します
	 * 個々プロパティが nil な場合には、当該プロパティを削除します
	 * @param model 保存する対象のモデル
	 */
	public void saveToModel(IModel model) {
		// For an invalid model the error is logged and no property is written or removed, so the
		// call has no effect.
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
			return;
		}

		// A null field removes the key instead of writing it. Without this, a value from an
		// earlier save would survive in the model and reappear on restore after the field was
		// cleared.
		if (this.creator() != null) {
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_CREATOR,this.creator(), model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATOR, model);
		}

		if (this.creatorId() != null) {
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_CREATOR_ID,this.creatorId(), model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATOR_ID, model);
		}

		if (this.creatorName() != null) {
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_CREATOR_NAME,this.creatorName(), model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATOR_NAME, model);
		}

		if (this.creatorGroup() != null) {
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_CREATOR_GROUP,this.creatorGroup(), model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATOR_GROUP, model);
		}

		if (this.creationTime() != null) {
			// creationTime is the only property written through the number setter; the other five
			// use the string setter.
			DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_CREATION_TIME,this.creationTime(), model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATION_TIME, model);
		}

		if (this.collaborationRoom() != null) {
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_COLLABORATION_ROOM,this.collaborationRoom(), model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_COLLABORATION_ROOM, model);
		}
	}

	/**
	 * creator を保存します
	 * creator が nil な場合には当該プロパティを削除します
	 * @param model 保存する対象のモデル
	 */
	public void saveCreatorToModel(IModel model) {
		// Touches only the creator key and leaves the other five keys as they are, which allows
		// one attribute to be updated without rewriting the rest; the sibling savers below follow
		// the same pattern for their own key.
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
			return;
		}

		if (m_creator != null) {
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_CREATOR,m_creator, model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATOR, model);
		}
	}

	/**
	 * creatorId を保存します
	 * creatorId が nil な場合には当該プロパティを削除します
	 * @param model 保存する対象のモデル
	 */
	public void saveCreatorIdToModel(IModel model) {
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
			return;
		}

		if (this.creatorId() != null) {
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_CREATOR_ID,this.creatorId(), model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATOR_ID, model);
		}
	}

	/**
	 * creatorName を保存します
	 * creatorName が nil な場合には当該プロパティを削除します
	 * @param model 保存する対象のモデル
	 */
	public void saveCreatorNameToModel(IModel model) {
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
			return;
		}

		if (this.creatorName() != null) {
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_CREATOR_NAME,this.creatorName(), model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATOR_NAME, model);
		}
	}

	/**
	 * creatorGroup を保存します
	 * creatorGroup が nil な場合には当該プロパティを削除します
	 * @param model 保存する対象のモデル
	 */
	public void saveCreatorGroupToModel(IModel model) {
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
			return;
		}

		if (this.creatorGroup() != null) {
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_CREATOR_GROUP,this.creatorGroup(), model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATOR_GROUP, model);
		}
	}

	/**
	 * creationTime を保存します
	 * creationTime が nil な場合には当該プロパティを削除します
	 * @param model 保存する対象のモデル
	 */
	public void saveCreationTimeToModel(IModel model) {
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
			return;
		}

		if (m_creationTime != null) {
			DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_CREATION_TIME,m_creationTime, model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATION_TIME, model);
		}

	}

	/**
	 * collaborationRoom を保存します
	 * collaborationRoom が nil な場合には当該プロパティを削除します
	 * @param model 保存する対象のモデル
	 */
	public void saveCollaborationRoomToModel(IModel model) {
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
			return;
		}

		if (m_collaborationRoom != null) {
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_COLLABORATION_ROOM,m_collaborationRoom, model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_COLLABORATION_ROOM, model);
		}
	}

	// ==============================================================================
	// MARK: テスト支援
	/**
	 * このオブジェクトの複製を返します。<br>
	 */
	@Override
	public DrUtInformation clone() {
		// super.clone copies the six field references, so the copy shares the same String and
		// Double instances. Because those are immutable, calling a setter on the copy never
		// changes the original.
		try {
			// 全フィールドがコピーされてる
			return (DrUtInformation) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cloneable を実装しているのでここに来ることはない
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Null-safe comparison of all six fields: two nulls match, a null and a value never match, and
	 * two values are compared with equals. For creationTime this means Double.equals semantics,
	 * where NaN matches NaN but 0.0 and -0.0 differ. Object.equals is not overridden, so
	 * hash-based collections still compare by identity.
	 */
	public boolean isEqualToInformation(DrUtInformation information) {
		if (information == null) {
			return false;
		}
		// The same instance short-circuits the six field comparisons.
		if (this == information) {
			return true;
		}

		if (this.creator() != null) {
			if (information.creator() == null
					|| !information.creator().equals(this.creator())) {
				return false;
			}
		} else {
			if (information.creator() != null) {
				return false;
			}
		}
		if (this.creatorId() != null) {
			if (information.creatorId() == null
					|| !information.creatorId().equals(this.creatorId())) {
				return false;
			}
		} else {
			if (information.creatorId() != null) {
				return false;
			}
		}

		if (this.creatorName() != null) {
			if (information.creatorName() == null
					|| !information.creatorName().equals(this.creatorName())) {
				return false;
			}
		} else {
			if (information.creatorName() != null) {
				return false;
			}
		}
		if (this.creatorGroup() != null) {
			if (information.creatorGroup() == null
					|| !information.creatorGroup().equals(this.creatorGroup())) {
				return false;
			}
		} else {
			if (information.creatorGroup() != null) {
				return false;
			}
		}
		if (this.creationTime() != null) {
			if (information.creationTime() == null
					|| !information.creationTime().equals(this.creationTime())) {
				return false;
			}
		} else {
			if (information.creationTime() != null) {
				return false;
			}
		}
		if (this.collaborationRoom() != null) {
			if (information.collaborationRoom() == null
					|| !information.collaborationRoom().equals(this.collaborationRoom())) {
				return false;
			}
		} else {
			if (information.collaborationRoom() != null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * モデルから属性値を復旧します<br>
	 * 
	 * @param model モデル
	 * @return 復旧できた場合は インフォメーション、いずれの項目もないときには null
	 */
	public static DrUtInformation restoreFromModel(IModel model) {
		// An invalid model returns null, the same result as a model holding none of the keys.
		// Callers therefore cannot tell those two cases apart by the return value alone.
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
			return null;
		}
		String creator;
		String creatorId;
		String creatorName;
		String creatorGroup;
		Number creationTime;
		String collaborationRoom;
		// Becomes true as soon as any one key yields a value. For example, a model holding only a
		// collaboration room still produces an object, with the other five fields null.
		boolean exist = false;

		creator = DrAcModel.stringPropertyForName(MODEL_PROPERTY_CREATOR, model);
		if (creator != null) {
			exist = true;
		}
		creatorId = DrAcModel.stringPropertyForName(MODEL_PROPERTY_CREATOR_ID, model);
		if (creatorId != null) {
			exist = true;
		}
		creatorName = DrAcModel.stringPropertyForName(MODEL_PROPERTY_CREATOR_NAME, model);
		if (creatorName != null) {
			exist = true;
		}
		creatorGroup = DrAcModel.stringPropertyForName(MODEL_PROPERTY_CREATOR_GROUP, model);
		if (creatorGroup != null) {
			exist = true;
		}
		creationTime = DrAcModel.numberPropertyForName(MODEL_PROPERTY_CREATION_TIME, model);
		if (creationTime != null) {
			exist = true;
		}
		collaborationRoom = DrAcModel.stringPropertyForName(MODEL_PROPERTY_COLLABORATION_ROOM, model);
		if (collaborationRoom != null) {
			exist = true;
		}

		// Returning null instead of an all-null object lets callers detect that the model carries
		// no information at all.
		if (!exist) {
			return null;
		}

		DrUtInformation information = new DrUtInformation();
		information.setCreator(creator);
		information.setCreatorId(creatorId);
		information.setCreatorName(creatorName);
		information.setCreatorGroup(creatorGroup);
		// A missing time stays null instead of becoming 0.0.
		information.setCreationTime(creationTime != null ? creationTime.doubleValue() : null);
		information.setCollaborationRoom(collaborationRoom);

		return information;
	}

	/**
	 * 全ての属性値をモデルから削除します<br>
	 * 
	 * @param model 削除対象のモデル
	 */
	public static void removeAllPropertiesFromModel(IModel model) {
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
			return;
		}

		// Removes all six keys unconditionally, so a following restoreFromModel on the same model
		// returns null.
		DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATOR, model);
		DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATOR_ID, model);
		DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATOR_NAME, model);
		DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATOR_GROUP, model);
		DrAcModel.removePropertyForName(MODEL_PROPERTY_CREATION_TIME, model);
		DrAcModel.removePropertyForName(MODEL_PROPERTY_COLLABORATION_ROOM, model);
	}
}
