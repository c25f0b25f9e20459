/*
 * Wraps a settings model whose child models are ink templates, and tracks how much of each ink is
 * left. The remainder is derived rather than stored: currentQuantity plus serverQuantity minus
 * usedQuantity, floored at 0. A negative maxQuantity marks an ink as not purchased, and such inks
 * are skipped by the setters and by reduceQuantity. Writes aimed at an id in relatedInkIds are
 * repeated for every id in that list, so those inks share one quantity. The warningDone flag
 * limits the empty-ink alert to one showing until a refill or setter clears it.
 */
package com.zenvitec.nt;

import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Class: NtSystemInkSettings
 * @class NtSystemInkSettings
 * <p>
 * NTのシステムのインク設定を表します。
 * 各種設定値の保持、設定
 *
 */
public class NtSystemInkSettings extends Settings {
	/** MODELTYPE : String */
	public static final String MODELTYPE = "MMJNtSystemInkSettings";
	/** SUBTYPE : String */
	public static final String SUBTYPE = "MMJNtInkTemplate";
	
	// つながっているインクのId
	static List<String> relatedInkIds = Arrays.asList(
		"com.zenvitec.ink.builtin.standard2",
		"com.zenvitec.ink.builtin.standard3",
		"com.zenvitec.ink.builtin.standard4");

	
	/**
	 * Gives the double that TimeUtils.date2unixtime returns for the current instant; it is written
	 * to createdDate, usedDate and updatedDate.
	 */
	private static double getCurrentTimeFromEPOCH()
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Date date = cal.getTime();
		return TimeUtils.date2unixtime(date);
	}

	/**
	 * コンストラクタ。
	 *
	 * @param	manager			マネージャー
	 * @param	identifier		タイプ名
	 * @param	model			モデルオブジェクト
	 */
	public NtSystemInkSettings(SettingsManager manager, String identifier, IModel model) {
		super(manager, identifier, model);
	}

	/**
	 * インク数を取得します。
	 * 
	 * @return	インク数。
	 */
	public int getCount() {
		// Counts every child, purchased or not, so it is the valid index bound for
		// getInkTemplateAt.
		return getModel().getChildModels().size();
	}

	/**
	 * Returns the derived remainder, or -1 only when no child has the id, so 0 means a known ink
	 * that is empty. An unpurchased ink still gets a computed value here.
	 */
	public int getCurrentQuantityById(String id) {
		IModel model = getInkTemplateModelById(id);
		if (model != null) {
			return getCurrentInkQuantityInner(model);
		}
		return -1;
	}
	
	/**
	 * Gives -1 both for an unknown id and for an unpurchased ink such as standard1, whose
	 * maxQuantity is built as -1.
	 */
	public int getMaxQuantityById(String id) {
		IModel model = getInkTemplateModelById(id);
		if (model != null) {
			return model.getPropertyAsInt("maxQuantity", -1);
		}
		
		return -1;
	}
	
	
	/**
	 * インクが0かどうか
	 */
	public boolean isNoQuantityById(String id) {
		// Starts at true, so an unknown id reports as empty, while an unpurchased ink reports
		// false.
		boolean result = true;
		IModel model = getInkTemplateModelById(id);
		if (model != null) {
			int maxQuantity = model.getPropertyAsInt("maxQuantity", -1);
			if (maxQuantity < 0) {
				// 購入していないインク
				return false;
			}
			int currentQuantity = getCurrentInkQuantityInner(model);
			// For example, current 250000, server 0 and used 250000 derive to 0, which returns
			// true.
			result = (currentQuantity > 0) ? false : true;
		}
		return result;
	}
	
	/**
	 * @brief	指定インデックスのインクテンプレートを取得します。
	 *
	 * @param	index	0から始まるインデックス
	 *
	 * @return	インクテンプレート
	 */
	public NtInkTemplate getInkTemplateAt(int index) {
		// An out-of-range index returns null instead of throwing, and each call wraps the same
		// child model in a new NtInkTemplate.
		if (index >= 0 && index < getModel().getChildModels().size()) {
			IModel model = getModel().getChildModels().get(index);
			NtInkTemplate inkTemplate = new NtInkTemplate(model);
			return inkTemplate;
		}

		return null;
	}

	public NtInkTemplate getInkTemplateById(String id)
	{
		IModel model = this.getInkTemplateModelById(id);
		if (model != null) {
			return new NtInkTemplate(model);
		}
		return null;
	}

	/**
	 * For a related id, each of the three inks is reduced by the full quantity, and the returned
	 * ratio is the last one computed, from standard4. Any other id reduces only itself.
	 */
	public float reduceQuantity(int quantity, String id)
	{
		float leftRatio = 1.0f;
		if (relatedInkIds.contains(id)) {
			for (String inkId : relatedInkIds) {
				leftRatio = this.reduceQuantityInner(quantity, inkId);
			}
		} else {
			leftRatio = this.reduceQuantityInner(quantity, id);
		}
		return leftRatio;	// 1のときには使える(量が設定されていない。量の計算自体がない)
	}
		
	private float reduceQuantityInner(int quantity, String id)
	{
		// In trial mode only non-negative amounts are skipped, so a negative quantity, which adds
		// ink, is still applied.
		if (NtTrialManager.getInstance().isTrialMode()) {
			if (quantity >= 0) {
				return 1.0f;
			}
		}
	
		IModel inkModel = this.getInkTemplateModelById(id);
		if (inkModel != null)
		{
			int modelMaxQuantity = inkModel.getPropertyAsInt("maxQuantity", -1);
			if (modelMaxQuantity < 0) {
				// 購入していないインクはカウントしない
				return 1.0f;
			}
			
			int modelLeftQuantity = this.getCurrentInkQuantityInner(inkModel);
			
			// Worked case: current 250000, server 0 and used 0 give 250000 left. Asking for 300000
			// gives -50000, so quantity is cut to 250000 and the remainder to 0. Asking for 100000
			// leaves 150000.
			int modelLeftQuantityAfter = modelLeftQuantity - quantity;
			if (modelLeftQuantityAfter <= 0) {
				// インクが無くなった
				quantity += modelLeftQuantityAfter;		// 0にしたり、マイナスだったものは0にする
				modelLeftQuantityAfter = 0;
			}
			
			// 引かれて0になっても、負の値になっても、どちらでも使用量を足す(クライアントのインク量＋所有サーバー量-使用量+新規サーバー量が「0未満」にならないように)
			int modelUsedQuantity = inkModel.getPropertyAsInt("usedQuantity", 0);
			// Usage grows only by the clamped amount, so current plus server minus used lands
			// exactly on 0 and not below.
			inkModel.setProperty("usedQuantity", modelUsedQuantity + quantity);

			// 計算したので、使用した時間を更新しておく
			this.updateUsedTime(inkModel);
			// Both usedDate and updatedDate are refreshed here, while the setters refresh only
			// updatedDate.
			this.updateUpdatedTime(inkModel);
			
			// A negative quantity means ink was added, so the one-time warning is re-armed.
			if (quantity < 0) {
				// 増やした場合、警告消す
				inkModel.setProperty("warningDone", false);
			}
			
			// Worked case: 150000 left of a maxQuantity of 2500000 gives 0.06.
			float leftRatio = ((float)modelLeftQuantityAfter) / ((float)modelMaxQuantity);
			return leftRatio;
		}
		return 1.0f;
	}
	
	/**
	 * Trial mode never warns. The loop stops at the first id that needs a warning, and that check
	 * also sets warningDone for it. Later ids in the list are neither checked nor flagged in this
	 * call.
	 */
	public void showQuantityWarningMessage(List<String> inkIds) {
		if (NtTrialManager.getInstance().isTrialMode()) {
			return;
		}
		
		boolean alert = false;
		for(String id : inkIds) {
			if (checkWarningMessageById(id)) {
				alert = true;
				break;
			}
		}
		if (alert) {
			// A single OK button with no listener and a cancelable dialog, so dismissing only
			// closes it.
			AlertDialog.Builder builder = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
			builder.setMessage(R.string.Ink_Msg_Warning_Message);
			builder.setTitle(R.string.Ink_Msg_Warning_Title);
			builder.setPositiveButton(R.string.Msg_OK, null);
			builder.setCancelable(true);
			UiAlertDialog dialog = new UiAlertDialog(builder);
			// The tag names the dialog fragment in the current activity's fragment manager.
			dialog.show(NtEditorWindowController.getCurrentActivity().getSupportFragmentManager(), "showQuantityWarningMessage");
		}
	}
	
	/**
	 * クライアントがアプリ内課金で購入したインクの数
	 */
	public int getClientInkProperty(String id) {
		// Reads the raw stored currentQuantity, not the derived remainder.
		IModel model = this.getInkTemplateModelById(id);
		if (model != null) {
			return model.getPropertyAsInt("currentQuantity", 0);
		}
		return 0;		// 存在していなければ0
	}
	/**
	 * クライアントがアプリ内課金で購入したインクの数
	 * @param quantity
	 */
	public void setClientInkProperty(int quantity, String id) {
		// The same value is written to all three related inks, which keeps their shared balance
		// equal.
		if (relatedInkIds.contains(id)) {
			for (String inkId : relatedInkIds) {
				this.setClientInkPropertyInner(quantity, inkId);
			}
		} else {
			this.setClientInkPropertyInner(quantity, id);
		}
	}
	
	protected void setClientInkPropertyInner(int quantity, String id) {
		IModel model = this.getInkTemplateModelById(id);
		if (model != null) {
			int maxQuantity = model.getPropertyAsInt("maxQuantity", -1);
			if (maxQuantity < 0) {
				// 購入していないインクは設定しない
				return;
			}
			// Only currentQuantity is replaced, and serverQuantity and usedQuantity keep their
			// values.
			model.setProperty("currentQuantity", quantity);
			
			// 再度アラートを出す
			int currentQuantity = this.getCurrentInkQuantityInner(model);
			// The warning is re-armed only when the new derived remainder is positive. If the ink
			// is still empty, an already shown warning stays suppressed.
			if (currentQuantity > 0) {
				model.setProperty("warningDone", false);
			}
			
			this.updateUpdatedTime(model);
		}
	}
	
	/**
	 * Raw serverQuantity, defaulting to 0.
	 */
	public int getServerInkProperty(String id) {
		IModel model = this.getInkTemplateModelById(id);
		if (model != null) {
			return model.getPropertyAsInt("serverQuantity", 0);
		}
		return 0;		// 存在していなければ0
	}
	/**
	 * サーバー保存されたインクの数
	 * @param quantity
	 */
	public void setServerInkProperty(int quantity, String id) {
		// The same fan-out over relatedInkIds as setClientInkProperty.
		if (relatedInkIds.contains(id)) {
			for (String inkId : relatedInkIds) {
				this.setServerInkPropertyInner(quantity, inkId);
			}
		} else {
			this.setServerInkPropertyInner(quantity, id);
		}
	}
	protected void setServerInkPropertyInner(int quantity, String id) {
		IModel model = this.getInkTemplateModelById(id);
		if (model != null) {
			int maxQuantity = model.getPropertyAsInt("maxQuantity", -1);
			if (maxQuantity < 0) {
				// 購入していないインクは設定しない
				return;
			}
			// Follows the same pattern as the client setter, applied to serverQuantity.
			model.setProperty("serverQuantity", quantity);
			
			// 再度アラートを出す
			int currentQuantity = this.getCurrentInkQuantityInner(model);
			if (currentQuantity > 0) {
				model.setProperty("warningDone", false);
			}
			
			this.updateUpdatedTime(model);
		}
	}
	
	/**
	 * Raw usedQuantity, defaulting to 0.
	 */
	public int getUsedInkProperty(String id) {
		IModel model = this.getInkTemplateModelById(id);
		if (model != null) {
			return model.getPropertyAsInt("usedQuantity", 0);
		}
		return 0;		// 存在していなければ0
	}
	/**
	 * 保持しているインクカウントのうち、使用したインクカウント
	 * @param quantity
	 */
	public void setUsedInkProperty(int quantity, String id) {
		// The same fan-out over relatedInkIds as the other setters.
		if (relatedInkIds.contains(id)) {
			for (String inkId : relatedInkIds) {
				this.setUsedInkPropertyInner(quantity, inkId);
			}
		} else {
			this.setUsedInkPropertyInner(quantity, id);
		}
	}
	protected void setUsedInkPropertyInner(int quantity, String id) {
		IModel model = this.getInkTemplateModelById(id);
		if (model != null) {
			int maxQuantity = model.getPropertyAsInt("maxQuantity", -1);
			if (maxQuantity < 0) {
				// 購入していないインクは設定しない
				return;
			}
			// Overwrites usage outright instead of adding to it as reduceQuantityInner does.
			model.setProperty("usedQuantity", quantity);
			
			// 再度アラートを出す
			int currentQuantity = this.getCurrentInkQuantityInner(model);
			if (currentQuantity > 0) {
				model.setProperty("warningDone", false);
			}
			
			this.updateUpdatedTime(model);
		}
	}
	
	// 内部で算出するインクの数
	private int getCurrentInkQuantityInner(IModel model) {
		// Worked case: current 250000 plus server 100000 minus used 400000 gives -50000, which
		// returns 0.
		int quantity = model.getPropertyAsInt("currentQuantity", 0);
		quantity += model.getPropertyAsInt("serverQuantity", 0);
		quantity -= model.getPropertyAsInt("usedQuantity", 0);
		return (quantity >= 0) ? quantity : 0;
	}

	private IModel getInkTemplateModelById(String id)
	{
		IModel modelFound = null;
		// Walks the sibling chain in order, so with duplicate ids the earliest child wins. With a
		// null id no child matches and null is returned.
		for (IModel model = getModel().getFirstChild(); model != null; model = model.getNextSibling()) {
			String modelId = model.getPropertyAsString("id");
			if (modelId.equals(id)) {
				modelFound = model;		// equals ids -> get it
				break;
			}
		}
		return modelFound;
	}
	
	// アラートが出しかどうかをチェック
	private boolean checkWarningMessageById(String id) {
		// When this returns true it also stores warningDone as true, so each empty ink alerts once
		// until a refill or setter clears the flag.
		boolean alert = false;
		IModel model = this.getInkTemplateModelById(id);
		if (model != null) {
			int maxQuantity = model.getPropertyAsInt("maxQuantity", -1);			
			if (maxQuantity < 0) {
				// 購入していないインク
				return false;
			}
			int currentQuantity = this.getCurrentInkQuantityInner(model);
			if (0 < currentQuantity) {
				// インクは0じゃない
				return false;
			}
			boolean wasWarningDone = model.getPropertyAsBool("warningDone", false);
			if (wasWarningDone) {
				// 既にアラートを出したのでOK
				return false;
			}
			// アラートは出してもう出さない！
			alert = true;
			model.setProperty("warningDone", alert);
		}
		return alert;
	}
	
	
	private void updateUpdatedTime(IModel model) {
		double currentTimeFromEpoch = getCurrentTimeFromEPOCH();
		// updatedDate is written only through this method, and the templates built here do not set
		// it.
		model.setProperty("updatedDate", currentTimeFromEpoch);
	}
	
	private void updateUsedTime(IModel model) {
		double currentTimeFromEpoch = getCurrentTimeFromEPOCH();
		model.setProperty("usedDate", currentTimeFromEpoch);
	}


	/**
	 * 初期構造作成。
	 *
	 * @param	root	センタールート要素。
	 */
	public static void buildInitModel(IModel root) {
		// The add order fixes the indices used by getInkTemplateAt: 0 is standard1, and 4 is the
		// gradation ink.
		root.add(NtSystemInkSettings.defaultInkTemplate1(root.getModelManager()));
		root.add(NtSystemInkSettings.defaultInkTemplate2(root.getModelManager()));
		root.add(NtSystemInkSettings.defaultInkTemplate3(root.getModelManager()));
		root.add(NtSystemInkSettings.defaultInkTemplate4(root.getModelManager()));
		root.add(NtSystemInkSettings.defaultInkTemplate5(root.getModelManager()));
	}
	
	
	/**
	 * The cast on the first element makes Arrays.asList infer List<Object> for the boxed channel
	 * values, and the list has a fixed size.
	 */
	static List<Object> NUMARRAY(final int r, final int g, final int b)
	{
		return Arrays.asList((Object)r, g, b);
	}

	/**
	 * Used only by the gradation template, where each entry holds two RGB triples.
	 */
	static List<Object> NUMARRAY2(final int r1, final int g1, final int b1, final int r2, final int g2, final int b2)
	{
		return Arrays.asList((Object)r1, g1, b1, r2, g2, b2);

	}


	/**
	 * With maxQuantity -1 this ink counts as unpurchased, so it is never reduced, set or warned
	 * about, and reduceQuantity returns 1.0 for it. It is not in relatedInkIds.
	 */
	static IModel defaultInkTemplate1(IModelManager manager)
	{
		IModel result = manager.newModel(SUBTYPE);

		result.setProperty("id",   "com.zenvitec.ink.builtin.standard1");
		result.setProperty("group", "");

		Resources res = CmUtils.getApplicationContext().getResources();
		result.setProperty("name",  res.getString(R.string.Ink_Default_Name1));
		result.setProperty("type",  "standard");
		result.setProperty("version",  1);

		// 24 entries of three channels each, in the 0 to 255 range.
		result.setProperty("colors", Arrays.asList(
			NUMARRAY(255, 212, 221),
			NUMARRAY(255, 153, 153),
			NUMARRAY(255, 0, 0),
			NUMARRAY(136, 0, 0),
			NUMARRAY(187, 255, 187),
			NUMARRAY(0, 255, 0),
			NUMARRAY(0, 170, 0),
			NUMARRAY(0, 85, 0),
			NUMARRAY(221, 221, 255),
			NUMARRAY(170, 170, 255),
			NUMARRAY(0, 0, 255),
			NUMARRAY(0, 0, 153),
			NUMARRAY(255, 255, 51),
			NUMARRAY(255, 204, 0),
			NUMARRAY(187, 136, 0),
			NUMARRAY(85, 68, 0),
			NUMARRAY(255, 136, 0),
			NUMARRAY(255, 102, 255),
			NUMARRAY(0, 170, 255),
			NUMARRAY(0, 153, 153),
			NUMARRAY(255, 255, 255),
			NUMARRAY(204, 204, 204),
			NUMARRAY(153, 153, 153),
			NUMARRAY(0, 0, 0)
		));

		result.setProperty("maxQuantity", -1);
		result.setProperty("currentQuantity", 0);
		
		// One timestamp is taken so createdDate and usedDate start equal.
		double currentTime = getCurrentTimeFromEPOCH();
		result.setProperty("createdDate", currentTime);
		result.setProperty("usedDate", currentTime);
		
		return result;
	}

	/**
	 * A purchased ink in the related group. It starts with 250000 of a 2500000 maximum, and its
	 * group name comes from a resource.
	 */
	static IModel defaultInkTemplate2(IModelManager manager)
	{
		IModel result = manager.newModel(SUBTYPE);

		result.setProperty("id",   "com.zenvitec.ink.builtin.standard2");

		Resources res = CmUtils.getApplicationContext().getResources();
		result.setProperty("group", res.getString(R.string.Inapppurchase_Ink_Optionset_Short));
		result.setProperty("name",  res.getString(R.string.Ink_Default_Name2));
		result.setProperty("type",  "standard");
		result.setProperty("version",  1);

		result.setProperty("colors", Arrays.asList(
			NUMARRAY(255,230,230),
			NUMARRAY(255,204,204),
			NUMARRAY(255,230,255),
			NUMARRAY(255,204,255),
			NUMARRAY(204,255,153),
			NUMARRAY(153,255,51),
			NUMARRAY(187,255,230),
			NUMARRAY(0,255,221),
			NUMARRAY(204,238,255),
			NUMARRAY(153,221,255),
			NUMARRAY(230,230,255),
			NUMARRAY(204,204,255),
			NUMARRAY(255,255,153),
			NUMARRAY(255,230,51),
			NUMARRAY(238,230,196),
			NUMARRAY(213,204,170)
		));

		result.setProperty("maxQuantity", 2500000);
		result.setProperty("currentQuantity", 250000);

		double currentTime = getCurrentTimeFromEPOCH();
		result.setProperty("createdDate", currentTime);
		result.setProperty("usedDate", currentTime);
		return result;
	}

	/**
	 * Same quantities and group as standard2. It is also related, so it shares balance changes
	 * with standard2 and standard4.
	 */
	static IModel defaultInkTemplate3(IModelManager manager)
	{
		IModel result = manager.newModel(SUBTYPE);

		result.setProperty("id",   "com.zenvitec.ink.builtin.standard3");

		Resources res = CmUtils.getApplicationContext().getResources();
		result.setProperty("group", res.getString(R.string.Inapppurchase_Ink_Optionset_Short));
		result.setProperty("name",  res.getString(R.string.Ink_Default_Name3));
		result.setProperty("type",  "standard");
		result.setProperty("version",  1);

		result.setProperty("colors", Arrays.asList(
			NUMARRAY(238,170,68),
			NUMARRAY(221,119,0),
			NUMARRAY(187,68,0),
			NUMARRAY(136,51,0),
			NUMARRAY(170,204,0),
			NUMARRAY(102,153,0),
			NUMARRAY(85,119,0),
			NUMARRAY(51,85,0),
			NUMARRAY(153,187,238),
			NUMARRAY(102,153,221),
			NUMARRAY(51,102,187),
			NUMARRAY(0,51,102),
			NUMARRAY(221,204,102),
			NUMARRAY(196,162,0),
			NUMARRAY(153,102,0),
			NUMARRAY(102,68,0)
		));

		result.setProperty("maxQuantity", 2500000);
		result.setProperty("currentQuantity", 250000);

		double currentTime = getCurrentTimeFromEPOCH();
		result.setProperty("createdDate", currentTime);
		result.setProperty("usedDate", currentTime);
		return result;
	}

	/**
	 * The last id in relatedInkIds, so its ratio is the one reduceQuantity returns for the related
	 * group.
	 */
	static IModel defaultInkTemplate4(IModelManager manager)
	{
		IModel result = manager.newModel(SUBTYPE);

		result.setProperty("id",   "com.zenvitec.ink.builtin.standard4");

		Resources res = CmUtils.getApplicationContext().getResources();
		result.setProperty("group", res.getString(R.string.Inapppurchase_Ink_Optionset_Short));
		result.setProperty("name",  res.getString(R.string.Ink_Default_Name4));
		result.setProperty("type",  "standard");
		result.setProperty("version",  1);

		result.setProperty("colors", Arrays.asList(
			NUMARRAY(238,221,221),
			NUMARRAY(221,187,179),
			NUMARRAY(187,136,119),
			NUMARRAY(136,85,68),
			NUMARRAY(204,238,221),
			NUMARRAY(170,204,187),
			NUMARRAY(119,170,153),
			NUMARRAY(77,102,85),
			NUMARRAY(213,221,238),
			NUMARRAY(187,204,221),
			NUMARRAY(136,162,187),
			NUMARRAY(77,102,128),
			NUMARRAY(221,221,204),
			NUMARRAY(204,204,187),
			NUMARRAY(170,170,153),
			NUMARRAY(119,102,85)
		));

		result.setProperty("maxQuantity", 2500000);
		result.setProperty("currentQuantity", 250000);

		double currentTime = getCurrentTimeFromEPOCH();
		result.setProperty("createdDate", currentTime);
		result.setProperty("usedDate", currentTime);
		return result;
	}

	/**
	 * This ink is not in relatedInkIds, so its quantity is tracked alone, and each of its colors
	 * entries holds a start and an end triple.
	 */
	static IModel defaultInkTemplate5(IModelManager manager)
	{
		// ink.gradation
		IModel result = manager.newModel(SUBTYPE);
		result.setProperty("id",   "com.zenvitec.ink.gradation");
		result.setProperty("group", "");

		Resources res = CmUtils.getApplicationContext().getResources();
		result.setProperty("name",  res.getString(R.string.Ink_Default_Name5));
		result.setProperty("type",  "gradation");
		result.setProperty("version",  1);

		result.setProperty("colors", Arrays.asList(
			NUMARRAY2(255, 204,   0, 255,   0,   0),
			NUMARRAY2(128, 230,   0, 255,   0,   0),
			NUMARRAY2(255, 153, 255, 136,   0,  51),
			NUMARRAY2( 51, 221, 238, 255,  51, 187),
			NUMARRAY2(204, 255,   0,   0, 119,   0),
			NUMARRAY2(255, 170,   0,   0, 136,   0),
			NUMARRAY2(  0, 255, 204,   0,  68,  85),
			NUMARRAY2(170, 136, 255,   0, 128, 128),
			NUMARRAY2(  0, 255, 255,  51,  85, 255),
			NUMARRAY2(  0, 238, 145,  85,  85, 255),
			NUMARRAY2(221, 196, 255,  68,  51, 230),
			NUMARRAY2(247, 179,   0,  68,  51, 230),
			NUMARRAY2(255, 221,   0, 119,  77,   0),
			NUMARRAY2( 77, 247, 153, 153, 119,   0),
			NUMARRAY2(221, 221, 119, 102, 102,  94),
			NUMARRAY2(221, 221, 221,  51,  51,  51)
		));

		result.setProperty("maxQuantity", 2500000);
		result.setProperty("currentQuantity", 250000);

		double currentTime = getCurrentTimeFromEPOCH();
		result.setProperty("createdDate", currentTime);
		result.setProperty("usedDate", currentTime);
		return result;
	}
}
