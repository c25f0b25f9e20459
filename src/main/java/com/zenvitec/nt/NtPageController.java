/*
 * Controls one page of a note: it keeps the page model's paper and print size, background image,
 * text-unit settings and thumbnail, and owns the ordered layer controllers whose current, visible
 * and faded state it switches for normal editing, private work and classroom collaboration. Layer
 * ids are the page id plus fixed suffixes, and the static helpers here both build and parse them,
 * so creating, finding and showing common, personal, teacher-personal, template and offline layers
 * all rest on that scheme. Size, background and template changes record undo models keyed by
 * ModelDef and replayed through a performer registered with the model manager. Snapshots
 * temporarily restore a purged page, flip layer visibility and fading for the requested audience,
 * rasterize, then set the changed layers back. Many visibility changes are queued onto the UI
 * thread and so take effect after the calling method returns.
 */
package com.zenvitec.nt;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ctold.CtCompositeObjectListener;
import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.ctold.CtEventTagChanged;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.controller.StageFrozenDisposer;
import com.zenvitec.df.controller.StageQueueingDisposer;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.model.ModelUtils;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.ui.ScMonitorList;
import com.zenvitec.media.MediaUploadManager;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.dialog.PDFLocation;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.bgimage.UnBGImageUnit;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.form.UnFormPositionData;
import com.zenvitec.un.pdf.UnPDFUnit;
import com.zenvitec.un.sound.UnSoundUnitManager;
import com.zenvitec.un.text.IUnTextSettings;
import com.zenvitec.un.text.UnTextEditUserInfoView;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.video.UnVideoUnitManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * <p>
 * ページ・コントローラです。
 * ノートを構成する <tt>$page</tt> モデルに対応するコントローラです。
 * 用紙サイズ、背景画像、レイヤーなどを管理します。
 * 子コントローラとして {@link NtLayerController} を持ちます。
 * </p>
 *
 */
public class NtPageController extends DfPageController implements IUnTextSettings, ICommandProcessor, CtTaggableObject, INtController {

	/**
	 * Layer ids are the page id followed by one of these suffixes; the user, group and teacher
	 * suffixes end in an underscore and are followed by that user or group id, e.g. page P1 and
	 * user u7 give P1_[layer-forUser]_u7, while common, class and template ids end at the suffix
	 * itself.
	 */
	public static final String LAYERID_SUFFIX_FOR_COMMON = "_[layer-common]";
	public static final String LAYERID_SUFFIX_FOR_PERSONAL_CLASS = "_[layer-forClass]";
	public static final String LAYERID_SUFFIX_FOR_PERSONAL_GROUP = "_[layer-forGroup]_";
	public static final String LAYERID_SUFFIX_FOR_PERSONAL_TEMPLATE = "_[layer-forPersonalTemplate]";
	public static final String LAYERID_SUFFIX_FOR_PERSONAL_USER = "_[layer-forUser]_";
	public static final String LAYERID_SUFFIX_FOR_TEACHER_PERSONAL = "_[layer-forTeacherPersonal]_";
	public static final String MIMETYPE_IMAGE_PNG = "image/png";
	/**
	 * Page model versions: adding a private, common, personal, offline or template layer raises
	 * version 1 to 2, while adding a teacher-personal layer raises any lower version to 4.
	 */
	public static final int MMJNT_MODELPROPVALUE_PAGE_VERSION_1 = 1;
	public static final int MMJNT_MODELPROPVALUE_PAGE_VERSION_2 = 2;
	public static final int MMJNT_MODELPROPVALUE_PAGE_VERSION_4 = 4;
	public static final int MMJNT_MODELPROPVALUE_PAGE_VERSION_LATEST = 4;
	public static final int MMJNT_MODELPROPVALUE_PAGE_VERSION_OLDEST_IN_SUPPORTED = 1;
	public static final String MODELTYPE = "$page";
	public static final String MODELTYPE_PAGETHUMBNAIL = "pagethumbnail";
	public static final String SUBID_TYPE = "page";
	/**
	 * Same value as the literal scale that updateThumbnail passes when rendering page-list
	 * thumbnails.
	 */
	public static final float THUMBNAIL_SCALE = 0.5f;
	public static final String UNITID_SUFFIX_FOR_PERSONAL_USER = "_[unit-forUser]_";
	/**
	 * Appended to a layer id to form the unitId of that layer's root drawing canvas, e.g.
	 * P1_[layer-common] gives P1_[layer-common]_[unit]_draw.
	 */
	public static final String UNITID_SUFFIX_FOR_ROOT_DRAW = "_[unit]_draw";

	/**
	 * Values copied into a new page model by createNewPageModel; AutoPaper is written there only
	 * when it is non-zero.
	 */
	public static class CreateModelParams {
		public int AutoPaper = 0;
		public double PaperWidth = 0;
		public double PaperHeight = 0;
		public double PrintWidth = 0;
		public double PrintHeight = 0;
		/**
		 * Two margin-line values, both 0.0 by default, filled by an instance initializer of an
		 * anonymous ArrayList subclass; the list is stored as the page's dw_lines property.
		 */
		public List<Double> MarginLines = new ArrayList<Double>(2) {
			{
				add(0.0);
				add(0.0);
			}
		};
		public IModel TextSetting = null;
		public NtPageController.BGImageParams BgImageParams = null;
		/**
		 * Passed to setVersion on the new page model; 1 is the oldest supported page version.
		 */
		public int Version = 1;
		public int SchoolPageType;

		/**
		 * The school page type comes from the user default forSchoolDefaultSchoolPageType, falling
		 * back to 1 (FOR_USER), the same fallback used by init and getSchoolPageType.
		 */
		public CreateModelParams() {
			this.SchoolPageType = NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1);
		}
	}

	/**
	 * Background settings consumed by setBackgroundImageParams; a null ImageBlob together with a
	 * null Color means the background unit is removed instead of set.
	 */
	public static class BGImageParams {

		public Blob ImageBlob;
		public UnBGImageUnit.Style Style_2;
		public String Color;
		public float Opacity;
		public float ColorOpacity;
	}

	/**
	 * A single instance is shared by all five page undo types registered in registerPerformer;
	 * beyond the base class it only adds the version check below.
	 */
	private static class NtPageUndoPerformer extends NtControllerUndoPerformer {

		public NtPageUndoPerformer() {
		}

		/**
		 * Accepts an undo model only when its type is one of the five page undo types and its
		 * version is exactly 1, matching each *_VERSION_LATEST; any other type or version returns
		 * false.
		 */
		@Override
		public boolean checkUndoModelVersion(IModel model) {
			String modelType = model.getModelType();
			int modelVersion = model.getVersion();
			if (NtPageController.ModelDef.PAGEBGIMAGEUNDO.equals(modelType))
				return 1 == modelVersion;
			if (NtPageController.ModelDef.PAGESTYLEUNDO.equals(modelType))
				return 1 == modelVersion;
			if (NtPageController.ModelDef.PAGE_TEXTUNIT_COMBINEUNDO.equals(modelType))
				return 1 == modelVersion;
			if (NtPageController.ModelDef.PAGE_TEXTUNIT_SEPARATEUNDO.equals(modelType))
				return 1 == modelVersion;
			if (NtPageController.ModelDef.PAGE_TEXTUNIT_CONVERTTEXTUNDO.equals(modelType))
				return 1 == modelVersion;
			return false;
		}
	}

	public NtPageController(ControllerContext controllerContext, IModel model, String subId) {
		super(controllerContext, model, subId);
	}

	/**
	 * True while onPurging or onRestoring is running; both flags are set and cleared in
	 * try/finally there, so they cannot stay set after an exception.
	 */
	public boolean isOnRestoringPurging() {
		return this._isOnPurging || this._isOnRestoring;
	}

	/**
	 * Walks the page model's direct children in order and returns the first whose layerType
	 * property equals layerType, or null; it reads models only, so it also works on pages without
	 * controllers, such as a template source page.
	 */
	public static IModel layerModelForType(String layerType, IModel pageModel) {
		for (IModel child = pageModel.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (layerType.equals(child.getPropertyAsString("layerType")))
				return child;
		}

		return null;
	}

	/**
	 * Children of a page controller are cast to NtLayerController; a child of any other class
	 * makes this cast fail.
	 */
	@Override
	public NtLayerController getLayer(int index) {
		return (NtLayerController) this.getChild(index);
	}

	/**
	 * A purged page returns null at once instead of asking the superclass for a current layer.
	 */
	@Override
	public NtLayerController getCurrentLayer() {
		if (this.isPurged())
			return null;
		return (NtLayerController) super.getCurrentLayer();
	}

	/**
	 * NtCurrentLayerChanged is broadcast to descendants only when the index read after the
	 * superclass call differs from the old one; the event carries the requested index.
	 */
	@Override
	public void setCurrentLayerIndex(int layerIndex) {
		int oldLayerIndex = this.getCurrentLayerIndex();
		super.setCurrentLayerIndex(layerIndex);
		if (oldLayerIndex != this.getCurrentLayerIndex())
			this.broadcastEventToDescendent(new NtCurrentLayerChanged(layerIndex), true);
	}

	public int layerIndexForType(String layerType) {
		return layerIndexForType(layerType, null);
	}

	/**
	 * Returns the index of the first layer of the given type whose id also equals layerId, or any
	 * id when layerId is null; -1 if none. Callers insert new layers at a found index plus one, so
	 * a missing reference layer puts the new layer at index 0.
	 */
	public int layerIndexForType(String layerType, String layerId) {
		for (int i = 0; i < this.getNumberOfLayers(); i++) {
			NtLayerController layer = this.getLayer(i);

			if (layerType.equals(layer.getLayerType())) {
				if (layerId == null || layerId.equals(layer.getLayerId())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Found by layer type, so it may differ from layer 0; null when the page has no form layer.
	 */
	public NtLayerController getBgFormLayer() {
		int i = this.layerIndexForType("system:form");
		if (0 <= i) {
			return this.getLayer(i);
		} else {
			return null;
		}
	}

	/**
	 * Found by type system:background, unlike getBackgroundLayer, which always takes layer 0 by
	 * position.
	 */
	public NtLayerController getBgImageLayer() {
		int i = this.layerIndexForType("system:background");
		if (0 <= i) {
			return this.getLayer(i);
		} else {
			return null;
		}
	}

	/**
	 * A request to fade can be vetoed by the user default CollaboDispPrivateModeType (default
	 * true); false there resets every layer to full alpha. The private layer is always passed as
	 * the excepted type.
	 */
	public void setLayersColorFaint(boolean bValue) {
		if (bValue) {
			NtUserDefaults ud = NtUserDefaults.getInstance();
			bValue = ud.getBoolValue("CollaboDispPrivateModeType", true);
		}
		this.setLayersColorFaint(bValue, "system:private");
	}

	/**
	 * Sets each layer's base sprite alpha to 0.6 when fading or 1 otherwise; layers of
	 * exceptLayer's type always get 1, and while fading, common layers keep whatever alpha they
	 * already have.
	 */
	public void setLayersColorFaint(boolean bValue, String exceptLayer) {
		float f = 1;
		if (bValue) {
			f = 0.6f;
		}
		int num = this.getNumberOfLayers();
		for (int i = 0; i < num; i++) {
			NtLayerController layer = this.getLayer(i);
			if (!exceptLayer.equals(layer.getLayerType())) {
				// Common layers are skipped while fading, so they keep their current alpha.
				if (bValue && "system:common".equals(layer.getLayerType())) {

				} else {
					layer.getBaseSprite().setAlpha(f);
				}
			} else {
				layer.getBaseSprite().setAlpha(1);
			}
		}
	}

	/**
	 * Touches only layers of layerType: they get alpha when bValue is true and 1 otherwise, e.g.
	 * setColorFaintEditLayer(true) sets edit layers to 0.3.
	 */
	public void setLayersColorFaint(boolean bValue, String layerType, float alpha) {
		if (!bValue) {
			alpha = 1;
		}
		for (int i = 0; i < this.getNumberOfLayers(); i++) {
			NtLayerController layer = this.getLayer(i);
			if (layerType.equals(layer.getLayerType())) {
				layer.getBaseSprite().setAlpha(alpha);
			}
		}
	}

	/**
	 * Fading and hiding the template run even when the private layer is already current; only the
	 * creation and switch below are skipped then.
	 */
	public void makeCurrentLayerToPrivate() {
		// 全レイヤーの色を薄くする
		this.setLayersColorFaint(true);
		// 教師個人テンプレートレイヤーを非表示にする
		this.hidePersonalTemplateLayer();

		NtLayerController privateLayer = this.getCurrentLayer();
		if (privateLayer != null && "system:private".equals(privateLayer.getLayerType())) {
			return;
		}

		int i = this.layerIndexForType("system:private");
		if (0 > i) {
			IModel newModel = NtLayerController.createNewLayerModel(this.getModelManager(), "system:private");
			IModel drawModel = NtDocumentTemplate.newDrawCanvas(this.getModelManager());
			if (null != drawModel) {
				newModel.add(drawModel);
			}
			// The private layer goes just above the edit layer, e.g. with the edit layer at index
			// 2 it is inserted at 3; without an edit layer the lookup gives -1 and it goes to
			// index 0.
			i = this.layerIndexForType("system:edit") + 1;
			this.insertLayer(i, newModel);

			// A version 1 page becomes version 2 once it holds a private layer; higher versions
			// are left alone.
			if (NtPageController.MMJNT_MODELPROPVALUE_PAGE_VERSION_1 == this._model.getVersion()) {
				this._model.setVersion(NtPageController.MMJNT_MODELPROPVALUE_PAGE_VERSION_2);
			}
		}
		// Both a newly created and an existing private layer are made visible before becoming
		// current.
		this.getLayer(i).setVisible(true);
		this.setCurrentLayerIndex(i);
	}

	public void makeCurrentLayerToEdit() {
		// 全レイヤーの色を濃くする
		this.setLayersColorFaint(false);
		// 共有レイヤーを非表示にする
		this.hideCommonLayer();
		// 個人レイヤーを非表示にする
		this.hidePersonalLayer();
		// 教師個人レイヤーを非表示にする
		this.hideTeacherPersonalLayer();
		// 編集レイヤーの色を濃くする
		this.setColorFaintEditLayer(false);

		// If the edit layer is not current it becomes current; the hide calls above only queue
		// their work on the UI thread, so those changes apply later.
		NtLayerController editLayer = this.getCurrentLayer();
		if (editLayer == null || !"system:edit".equals(editLayer.getLayerType())) {
			int i = this.layerIndexForType("system:edit");
			this.setCurrentLayerIndex(i);
		}
		// A private layer that was current is hidden when leaving it, so it shows only while
		// selected.
		if (editLayer != null && "system:private".equals(editLayer.getLayerType())) {
			editLayer.setVisible(false);
		}
		// Both branches apply one rule: the teacher template layer is shown and faded to 0.3 only
		// when isAllowVisiblePersonalTemplate(false) allows it, and hidden otherwise.
		if (this.getDocument().isCollabo()) {
			// 協働の教師の場合、教師個人テンプレートが表示可能な場合は表示する
			if (this.isAllowVisiblePersonalTemplate(false)) {
				this.showPersonalTemplateLayer();
				this.setColorFaintPersonalTemplateLayer(true);
			} else {
				this.hidePersonalTemplateLayer();
			}
		} else {
			// 協働モードじゃない場合も教師なら教師個人テンプレートを表示する
			if (this.isAllowVisiblePersonalTemplate(false)) {
				this.showPersonalTemplateLayer();
				this.setColorFaintPersonalTemplateLayer(true);
			} else {
				this.hidePersonalTemplateLayer();
			}
		}
	}

	/**
	 * Dispatches by undo model type; unknown types are ignored. The three text-unit types delegate
	 * to static handlers that read the undo model themselves.
	 */
	@Override
	public void performUndoOrRedo(boolean isUndo, IModel undoModel) {
		String modelType = undoModel.getModelType();
		if (modelType.equals(NtPageController.ModelDef.PAGEBGIMAGEUNDO)) {
			this.performPageBGImageUndoOrRedo(isUndo, undoModel);
		} else if (modelType.equals(NtPageController.ModelDef.PAGESTYLEUNDO)) {
			this.performPageStyleUndoOrRedo(isUndo, undoModel);
		} else if (modelType.equals(NtPageController.ModelDef.PAGE_TEXTUNIT_COMBINEUNDO)) {
			this.performPageTextUnitCombineUndoOrRedo(isUndo, undoModel);
		} else if (modelType.equals(NtPageController.ModelDef.PAGE_TEXTUNIT_SEPARATEUNDO)) {
			this.performPageTextUnitSeparateUndoOrRedo(isUndo, undoModel);
		} else if (modelType.equals(NtPageController.ModelDef.PAGE_TEXTUNIT_CONVERTTEXTUNDO)) {
			this.performPageTextUnitConvertTextUndoOrRedo(isUndo, undoModel);
		}
	}

	/**
	 * Must run on a model manager before it can replay page undo models; one performer instance
	 * serves all five types.
	 */
	public static void registerPerformer(IModelManager modelManager) {
		NtPageController.NtPageUndoPerformer pageUndoPerformer = new NtPageController.NtPageUndoPerformer();
		modelManager.registerUndoPerformer(NtPageController.ModelDef.PAGEBGIMAGEUNDO, pageUndoPerformer);
		modelManager.registerUndoPerformer(NtPageController.ModelDef.PAGESTYLEUNDO, pageUndoPerformer);
		modelManager.registerUndoPerformer(NtPageController.ModelDef.PAGE_TEXTUNIT_COMBINEUNDO, pageUndoPerformer);
		modelManager.registerUndoPerformer(NtPageController.ModelDef.PAGE_TEXTUNIT_SEPARATEUNDO, pageUndoPerformer);
		modelManager.registerUndoPerformer(NtPageController.ModelDef.PAGE_TEXTUNIT_CONVERTTEXTUNDO, pageUndoPerformer);
	}

	/**
	 * Clears the same five registrations by registering null for each type.
	 */
	public static void unregisterPerformer(IModelManager modelManager) {
		modelManager.registerUndoPerformer(NtPageController.ModelDef.PAGEBGIMAGEUNDO, null);
		modelManager.registerUndoPerformer(NtPageController.ModelDef.PAGESTYLEUNDO, null);
		modelManager.registerUndoPerformer(NtPageController.ModelDef.PAGE_TEXTUNIT_COMBINEUNDO, null);
		modelManager.registerUndoPerformer(NtPageController.ModelDef.PAGE_TEXTUNIT_SEPARATEUNDO, null);
		modelManager.registerUndoPerformer(NtPageController.ModelDef.PAGE_TEXTUNIT_CONVERTTEXTUNDO, null);
	}

	/**
	 * Adds the model stored under a and removes the one under r, then swaps the two properties so
	 * the same undo model does the opposite next time. Example: a removal stored the old unit
	 * under a; undo re-adds it and moves it to r, so redo removes it again.
	 */
	void performPageBGImageUndoOrRedo(boolean isUndo, IModel undoModel) {
		// Uses layer 0 through getBackgroundLayer; when the cast helper yields null, nothing is
		// changed and the properties are not swapped.
		NtLayerController layerController = (NtLayerController) CmUtils.as(this.getBackgroundLayer(), NtLayerController.class);
		if (layerController == null)
			return;

		IModel addModel = undoModel.getPropertyAsModel(NtPageController.ModelDef.PAGEBGIMAGEUNDO_ADD);
		IModel removeModel = undoModel.getPropertyAsModel(NtPageController.ModelDef.PAGEBGIMAGEUNDO_REMOVE);

		if (addModel != null) {
			layerController.getModel().add(addModel);
			DfUtility.attachChildControllerFromModel(addModel, layerController, -1);
		}
		if (removeModel != null) {
			NtUnitController bgimageUnitController = (NtUnitController) CmUtils.as(this.getControllerOf(removeModel), NtUnitController.class);
			// The removed unit's controller is detached before its model leaves the layer.
			DfUtility.detachChildController(bgimageUnitController);
			layerController.getModel().remove(removeModel);
		}

		undoModel.setProperty(NtPageController.ModelDef.PAGEBGIMAGEUNDO_REMOVE, addModel);
		undoModel.setProperty(NtPageController.ModelDef.PAGEBGIMAGEUNDO_ADD, removeModel);
	}

	public void setPageStyleSpecialWithSizeChanging(boolean doUsePaperSize, SizeF sizePaper, SizeF sizePrint,
			NtPageController.BGImageParams imageParams, EditContext editContext) {
		// Temporarily restores a possibly purged page with the thumbnail media type so its layers
		// can be edited; turnInTemporary in finally pairs with it even when an edit throws.
		ControllerContext pageControllerContext = this.createControllerContext(this);
		pageControllerContext.mediaType = ControllerContext.MediaType.MEDIATYPE_THUMBNAIL;
		this.restoreTemporary(pageControllerContext);
		try {
			// Nothing is recorded unless the paper size is to change or imageParams is given and
			// the background can take an image.
			boolean doUseBgImageParams = imageParams != null && this.canSetBackgroundImage();
			if (doUsePaperSize || doUseBgImageParams) {
				// Old and new sizes are both stored so performPageStyleUndoOrRedo can apply either
				// direction from the same model.
				IModel undoModel = NtPageController.NtPageUndoPerformer.makeNewUndoModelForController(this, NtPageController.ModelDef.PAGESTYLEUNDO, NtPageController.ModelDef.PAGESTYLEUNDO_VERSION_LATEST);
				if (doUsePaperSize) {
					undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_OLD_PAPER_WIDTH, this.getPaperWidth());
					undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_OLD_PAPER_HEIGHT, this.getPaperHeight());
					undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_OLD_PRINT_WIDTH, this.getPrintWidth());
					undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_OLD_PRINT_HEIGHT, this.getPrintHeight());

					undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_NEW_PAPER_WIDTH, sizePaper.width);
					undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_NEW_PAPER_HEIGHT, sizePaper.height);
					undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_NEW_PRINT_WIDTH, sizePrint.width);
					undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_NEW_PRINT_HEIGHT, sizePrint.height);

					this.setPaperSize(sizePaper.width, sizePaper.height);
					this.setPrintWidth(sizePrint.width);
					this.setPrintHeight(sizePrint.height);
				}

				// The background change records into its own EditContext, whose undo is detached
				// and nested under the bg key, so replaying the style undo also replays the
				// background change.
				if (doUseBgImageParams) {

					IModel bgImageUndo;
					{
						EditContext bgImageEditContext = new EditContext();
						this.setBackgroundImageParams(imageParams, bgImageEditContext);
						bgImageUndo = bgImageEditContext.detachUndo();
						bgImageEditContext.destroy();
					}

					// A null detached undo means the background step recorded nothing, e.g.
					// because setBackgroundImageParams returned early.
					if (bgImageUndo != null)
						undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_BGIMAGEUNDO, bgImageUndo);
				}
				// The thumbnail is refreshed by force before the combined undo is handed to the
				// caller's context.
				this.updateThumbnail(true);
				editContext.addUndo(undoModel, true);
			}
		} finally {
			this.turnInTemporary(pageControllerContext);
		}
	}

	/**
	 * Reads the old values on undo and the new ones on redo, falling back to the current size for
	 * a missing key, so an undo that only changed the background leaves the page size as it is.
	 */
	void performPageStyleUndoOrRedo(boolean isUndo, IModel undoModel) {
		ControllerContext pageControllerContext = this.createControllerContext(this);
		pageControllerContext.mediaType = ControllerContext.MediaType.MEDIATYPE_THUMBNAIL;
		this.restoreTemporary(pageControllerContext);
		try {
			float paperWidth = (float) undoModel.getPropertyAsDouble(isUndo ? NtPageController.ModelDef.PAGESTYLEUNDO_OLD_PAPER_WIDTH : NtPageController.ModelDef.PAGESTYLEUNDO_NEW_PAPER_WIDTH, this.getPaperWidth());
			float paperHeight = (float) undoModel.getPropertyAsDouble(isUndo ? NtPageController.ModelDef.PAGESTYLEUNDO_OLD_PAPER_HEIGHT : NtPageController.ModelDef.PAGESTYLEUNDO_NEW_PAPER_HEIGHT, this.getPaperHeight());
			float printWidth = (float) undoModel.getPropertyAsDouble(isUndo ? NtPageController.ModelDef.PAGESTYLEUNDO_OLD_PRINT_WIDTH : NtPageController.ModelDef.PAGESTYLEUNDO_NEW_PRINT_WIDTH, this.getPrintWidth());
			float printHeight = (float) undoModel.getPropertyAsDouble(isUndo ? NtPageController.ModelDef.PAGESTYLEUNDO_OLD_PRINT_HEIGHT : NtPageController.ModelDef.PAGESTYLEUNDO_NEW_PRINT_HEIGHT, this.getPrintHeight());

			this.setPaperSize(paperWidth, paperHeight);
			this.setPrintWidth(printWidth);
			this.setPrintHeight(printHeight);

			// The nested background undo is replayed through the model manager, which dispatches
			// it to performPageBGImageUndoOrRedo; that swaps its own a and r properties, so the
			// next replay reverses it.
			IModel bgImageUndo = undoModel.getPropertyAsModel(NtPageController.ModelDef.PAGESTYLEUNDO_BGIMAGEUNDO);
			if (bgImageUndo != null) {
				bgImageUndo.getModelManager().callUndoPerformer(bgImageUndo, isUndo);
			}

			// サムネールを更新
			this.updateThumbnail(true);
		} finally {
			this.turnInTemporary(pageControllerContext);
		}
	}

	/**
	 * Page-level text-unit undo holds no page logic; the static handler locates its targets from
	 * the undo model.
	 */
	void performPageTextUnitCombineUndoOrRedo(boolean isUndo, IModel undoModel) {
		UnTextUnit.performPageTextUnitCombineUndoOrRedo(isUndo, undoModel);
	}

	void performPageTextUnitSeparateUndoOrRedo(boolean isUndo, IModel undoModel) {
		UnTextUnit.performPageTextUnitSeparateUndoOrRedo(isUndo, undoModel);
	}

	void performPageTextUnitConvertTextUndoOrRedo(boolean isUndo, IModel undoModel) {
		TextLineExtractorManager.performPageTextUnitConvertTextUndoOrRedo(isUndo, undoModel);
	}

	/**
	 * Unlike setPageStyleSpecialWithSizeChanging, this always records an undo model, even when the
	 * new sizes equal the old ones.
	 */
	public void setPageStyleSizeChanging(SizeF sizePaper, SizeF sizePrint, EditContext editContext) {
		ControllerContext pageControllerContext = this.createControllerContext(this);
		pageControllerContext.mediaType = ControllerContext.MediaType.MEDIATYPE_THUMBNAIL;
		this.restoreTemporary(pageControllerContext);
		try {
			IModel undoModel = NtPageController.NtPageUndoPerformer.makeNewUndoModelForController(this, NtPageController.ModelDef.PAGESTYLEUNDO, NtPageController.ModelDef.PAGESTYLEUNDO_VERSION_LATEST);
			undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_OLD_PAPER_WIDTH, this.getPaperWidth());
			undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_OLD_PAPER_HEIGHT, this.getPaperHeight());
			undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_OLD_PRINT_WIDTH, this.getPrintWidth());
			undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_OLD_PRINT_HEIGHT, this.getPrintHeight());
			undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_NEW_PAPER_WIDTH, sizePaper.width);
			undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_NEW_PAPER_HEIGHT, sizePaper.height);
			undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_NEW_PRINT_WIDTH, sizePrint.width);
			undoModel.setProperty(NtPageController.ModelDef.PAGESTYLEUNDO_NEW_PRINT_HEIGHT, sizePrint.height);

			this.setPaperSize(sizePaper.width, sizePaper.height);
			this.setPrintWidth(sizePrint.width);
			this.setPrintHeight(sizePrint.height);

			// サムネールを更新
			this.updateThumbnail(true);
			editContext.addUndo(undoModel, true);
		} finally {
			this.turnInTemporary(pageControllerContext);
		}
	}

	@Override
	public NtDocument getDocument() {
		return (NtDocument) super.getDocument();
	}

	/**
	 * Records background undos into editContext; setPageStyleSpecialWithSizeChanging also calls it
	 * with a private context to build its nested undo.
	 */
	void setBackgroundImageParams(BGImageParams param, EditContext editContext) {
		// Returns without recording anything when the page has no system:background layer.
		NtLayerController layer = this.getBgImageLayer();
		if (null == layer) {
			return;
		}

		DfController content = layer.getChild(0);
		// A first child that is not an image unit, such as a PDF, blocks the change and only logs
		// a warning.
		if (null != content && !(content instanceof UnBGImageUnit)) {
			CmLog.warn("Cannot change background image because this page has non-image background. (%s)", content.getModel().getModelType());
			return;
		}

		UnBGImageUnit child = (UnBGImageUnit) content;

		// No params, or neither image nor color, means remove: the controller is detached before
		// the model is removed, and the model goes under a so undo adds it back. With no existing
		// unit nothing is recorded.
		if (null == param || (null == param.ImageBlob && null == param.Color)) {
			if (null != child) {
				IModel childModel = child.getModel();
				DfUtility.detachChildController(content);
				layer.getModel().remove(childModel);

				IModel undoModel = NtPageController.NtPageUndoPerformer.makeNewUndoModelForController(this, NtPageController.ModelDef.PAGEBGIMAGEUNDO, NtPageController.ModelDef.PAGEBGIMAGEUNDO_VERSION_LATEST);
				undoModel.setProperty(NtPageController.ModelDef.PAGEBGIMAGEUNDO_ADD, childModel);
				editContext.addUndo(undoModel, true);
			}
		} else {
			String blobId = null;
			// The blob is registered with the document's attachment manager and the unit refers to
			// it by the returned id; a color-only background keeps blobId null.
			if (null != param.ImageBlob) {
				AttachmentsManager manager = this.getDocument().getAttachmentManager();
				String mimeType = param.ImageBlob.getMimeType();

				blobId = manager.registerAttachment(param.ImageBlob, mimeType, null);
			}

			// A new unit is added model first, then controller, and stored under r so undo removes
			// it again.
			if (null == child) {
				IModel model = UnBGImageUnit.createBGImageModel(this.getModelManager(), blobId, param.Style_2, param.Color, param.Opacity, param.ColorOpacity);

				// モデルを登録
				layer.getModel().add(model);

				// コントローラーを登録
				DfUtility.attachChildControllerFromModel(model, layer, -1);

				IModel undoModel = NtPageController.NtPageUndoPerformer.makeNewUndoModelForController(this, NtPageController.ModelDef.PAGEBGIMAGEUNDO, NtPageController.ModelDef.PAGEBGIMAGEUNDO_VERSION_LATEST);
				undoModel.setProperty(NtPageController.ModelDef.PAGEBGIMAGEUNDO_REMOVE, model);
				editContext.addUndo(undoModel, true);
			} else {
				// An existing unit updates itself and records its own undo in editContext, so no
				// page-level undo model is made here.
				child.setParameters(blobId, param.Style_2, param.Color, param.Opacity, param.ColorOpacity, editContext);
			}
		}
	}

	/**
	 * Copies the current background unit's settings into a new params object, or returns null when
	 * there is no background layer or its first child is not an image unit.
	 */
	public BGImageParams getBackgroundImageParams() {

		final NtLayerController layerController = this.getBgImageLayer();
		if (layerController != null) {

			DfController content = layerController.getChild(0);
			if (content != null && content instanceof UnBGImageUnit) {

				final UnBGImageUnit unit = (UnBGImageUnit) content;

				BGImageParams impl = new BGImageParams() {
					{
						this.ImageBlob = unit.getImageData();
						this.Style_2 = unit.getBGStyle();
						this.Color = unit.getBgColor();
						this.Opacity = unit.getOpacity();
						this.ColorOpacity = unit.getColorOpacity();
					}
				};
				return impl;
			}
		}
		return null;
	}

	/**
	 * Builds a bare page model with a fresh page id, sizes, margin lines, current layer 0,
	 * optional text settings and the school page type; no layer models are added here.
	 */
	public static IModel createNewPageModel(IModelManager modelManager, NtPageController.CreateModelParams createParams) {
		IModel pageModel = modelManager.newModel(NtPageController.MODELTYPE);
		pageModel.setVersion(createParams.Version);

		pageModel.setProperty(ModelDef.PAGEID, CmLocalIdManager.getInstance().generateSubIdWithType(SUBID_TYPE));
		// autoPaper is written only when non-zero; init treats a non-zero value as a page whose
		// stored thumbnail must be deleted and regenerated.
		if (createParams.AutoPaper != 0) {
			pageModel.setProperty("autoPaper", createParams.AutoPaper);
		}
		pageModel.setProperty("paperWidth", createParams.PaperWidth);
		pageModel.setProperty("paperHeight", createParams.PaperHeight);
		pageModel.setProperty("printWidth", createParams.PrintWidth);
		pageModel.setProperty("printHeight", createParams.PrintHeight);
		pageModel.setProperty(ModelDef.DW_LINES, createParams.MarginLines);
		pageModel.setProperty(ModelDef.CURRENTLAYER, 0);
		if (createParams.TextSetting != null) {
			pageModel.setProperty("textUnitSettings", createParams.TextSetting);
		}
		pageModel.setProperty(ModelDef.FORSCHOOL_PAGE_TYPE, createParams.SchoolPageType);

		return pageModel;
	}

	/**
	 * Visitor hook for page models. RenewID gives a page that has an id a new one and records old
	 * to new in the context table so references can be remapped; CollectModel records page id to
	 * model; SearchModel does nothing.
	 */
	public static void visitModelForPageID(IModel model, ModelVisitContext context) {
		NtIdentifiersModelVisitContext pContext = (NtIdentifiersModelVisitContext) context;

		if (NtIdentifiersModelVisitContext.Command.RenewID == pContext.getCommand()) {
			String oldId = model.getPropertyAsString(NtPageController.ModelDef.PAGEID);
			// A page model without an id keeps none and adds no table entry.
			if (null != oldId) {
				String newId = CmLocalIdManager.getInstance().generateSubIdWithType(NtPageController.SUBID_TYPE);
				model.setProperty(NtPageController.ModelDef.PAGEID, newId);

				// IDの変更マップに登録
				Map<String, String> idTable = pContext.getIdTable();
				idTable.put(oldId, newId);
			}
		} else if (NtIdentifiersModelVisitContext.Command.CollectModel == pContext.getCommand()) {
			String pageID = model.getPropertyAsString(NtPageController.ModelDef.PAGEID);
			Map<String, IModel> idModelTable = pContext.getIdTable();
			idModelTable.put(pageID, model);
		} else if (NtIdentifiersModelVisitContext.Command.SearchModel == pContext.getCommand()) {
		}
	}

	// Controllerのライフサイクル（継承オーバーライド）

	@Override
	protected void init(ControllerContext controllerContext) {
		// The superclass sets the controller up first; afterwards the thumbnail may be marked for
		// regeneration, the school page type is migrated, and the tag sprite, tag listener and
		// object listener are created.
		super.init(controllerContext);
		try {
			// Pages of a document created from a template, or without a thumbnail model,
			// regenerate the thumbnail; auto-paper pages delete the stored one and regenerate it
			// too.
			if (controllerContext.document.isFromTemplate() || null == this._model.getPropertyAsModel(NtPageController.ModelDef.PAGE_THUMBNAIL)) {
				// サムネイルなし or テンプレートからの作成時はサムネイルを生成
				this._thumbnail_dirtyflag = true;
			} else if (0 != this._autoPaper) {
				// 自動調整用紙モードのページは既存のサムネイルを削除して再生成する
				this._model.deleteProperty(NtPageController.ModelDef.PAGE_THUMBNAIL);
				this._thumbnail_dirtyflag = true;
			}
		} catch (Exception e) {
			CmLog.debug("maybe old type thumbnail was detected.");
		}

		// 「forSchoolPageType」プロパティが存在しない場合は、デフォルト値で作成する。
		if (!this._model.hasProperty(NtPageController.ModelDef.FORSCHOOL_PAGE_TYPE)) {
			int schoolPageType = NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1);
			this._model.setProperty(NtPageController.ModelDef.FORSCHOOL_PAGE_TYPE, schoolPageType);

			NtDocument doument = (NtDocument) controllerContext.document;
			doument.setSaveOnEnd(true);
		}

		// The tag sprite is a non-clipping child of the base sprite; updateSprite later sizes it
		// to the paper sprite.
		this._tagSprite = new Sprite();
		this._tagSprite.setClipping(false);
		this._tagSprite.setName("CTAG");
		this.getBaseSprite().addChild(this._tagSprite);
		this._mediaType = controllerContext.mediaType;
		// Handles batches of tag changes; only events for a page object whose id equals this
		// page's id trigger a redraw. listenBroadcast registers it only while the tool mode is
		// view mode, and preDestroyController removes it.
		this._tagSpriteUpdateListener = new ICmEventHandler<List<CtEventTagChanged>>() {
            @Override
            public void invoke(List<CtEventTagChanged> tags) {
                if (tags != null) {
                    for( CtEventTagChanged tag : tags ) {
                        if( tag.getObjectType() == CtObjectType.CT_OBJTYPE_PAGE && NtPageController.this.getPageId().equals(tag.getObjectId()) ) {
                            NtPageController.this.updateTagSprite(NtPageController.this._mediaType);
                        }
                    }
                }
            }
		};
		// The composite listener binds this page to the document's tag manager and is what
		// getObjectListener returns.
		CtDocTagManager docTagManager = this.getDocument().getDocTagManager();
        this.objectListener = new CtCompositeObjectListener(this, docTagManager);
	}

    /**
     * A live page first switches back to the common layer in collaboration or the edit layer
     * otherwise, so no private or personal layer is left current at teardown.
     */
    @Override
	public void preDestroyController(ControllerContext controllerContext) {
		if (!this.isPurged()) {
			if (getDocument().isCollabo()) {
				this.makeCurrentLayerToCommon();
			} else {
				this.makeCurrentLayerToEdit();
			}
		}
		// The tag handler is removed only if the document has a tag manager.
		CtDocTagManager docTagManager = this.getDocTagManager();
		if( docTagManager != null ) {
			docTagManager.removeTagChangedEventHandler(this._tagSpriteUpdateListener);
		}
		super.preDestroyController(controllerContext);
	}

	/**
	 * Drops the thumbnail sprite and unregisters viewport handlers before the superclass destroys
	 * the controller.
	 */
	@Override
	public void destroyController(ControllerContext controllerContext) {
		this._altSprite = null;
		this.removeEventHandlersForCollabo();
		super.destroyController(controllerContext);
	}

	// ページの代わりにサムネイル画像を描画するスプライトの表示/非表示を切り替える
	protected void showHideAltSprite(boolean doShow) {
		// Showing reuses the existing sprite: it is removed and re-added so it ends up last among
		// the sprite's children. The thumbnail is scaled to the paper, e.g. a 300-pixel-wide
		// thumbnail on 600-wide paper is drawn with x-scale 2.0.
		if (doShow) {
			Blob blob = this.getThumbnail();
			// The disposer is released in finally even if decoding or drawing throws.
			StageQueueingDisposer disposer = new StageQueueingDisposer(this.getStage());
			try {
				if (this._altSprite != null) {
					this._sprite.removeChild(this._altSprite);
				} else {
					this._altSprite = new Sprite();
				}
				this._altSprite.setX(0);
				this._altSprite.setY(0);
				this._altSprite.setWidth(this.getPaperWidth());
				this._altSprite.setHeight(this.getPaperHeight());
				this._altSprite.setClipping(true);
				this._altSprite.setVisible(true);
				this._altSprite.name = "altPage";

				Graphics altGraphics = this._altSprite.getGraphics();

				altGraphics.clear();

				// With no thumbnail or an undecodable blob the sprite stays empty but is still
				// added and shown.
				if (blob != null) {
					Bitmap bitmap = ImageUtils.createBitmapFromBlob(blob, 0, 0, null);
					if (bitmap != null) {
						altGraphics.drawImage(0, 0, bitmap, this.getPaperWidth() / bitmap.getWidth(), this.getPaperHeight() / bitmap.getHeight());
					}
				}

				this._sprite.addChild(this._altSprite);
			} finally {
				disposer.dispose();
			}
		} else {
			// Hiding clears the graphics and drops the sprite, so the next show builds a new one.
			if (this._altSprite != null) {
				this._sprite.removeChild(this._altSprite);
				this._altSprite.getGraphics().clear();
				this._altSprite = null;
			}
		}
	}

	// ノートページ用アクセサ

	public NtUnitController getCurrentRootUnitController() {
		// The root unit is the first child of the current layer; null when no layer is current, as
		// on a purged page.
		NtLayerController editLayer = this.getCurrentLayer();
		if (editLayer == null) {
			// カレントレイヤーが無い場合はnullを返す
			return null;
		}
		return (NtUnitController) editLayer.getChild(0);
	}

	/**
	 * Null when the controller has no model; otherwise the pageId property, which is itself null
	 * on a model that never got one.
	 */
	public String getPageId() {
		if (this._model == null) {
			return null;
		}
		return this._model.getPropertyAsString(NtPageController.ModelDef.PAGEID);
	}

	/**
	 * Restores the page temporarily so text can be read from a purged page; returns an empty
	 * string when there is no root unit.
	 */
	public String extractText() {
		ControllerContext controllerContext = this.createControllerContext(this);
		this.restoreTemporary(controllerContext);
		try {
			NtUnitController unit = this.getCurrentRootUnitController();
			return unit != null ? unit.extractText() : "";
		} finally {
			this.turnInTemporary(controllerContext);
		}
	}

	@Override
	public NtNoteController getNoteController() {
		return (NtNoteController) this.getParent();
	}

	/**
	 * Media type last applied to the tag sprite; listenBroadcast compares against it to skip
	 * repeated updates.
	 */
	private ControllerContext.MediaType _mediaType;
	/**
	 * Built by updatePersonalLayerInfoList: one map per personal layer with layerName and layerId
	 * plus classNumber or memberList; null for normal pages or when the note has no group list.
	 */
	private List<Map<String, Object>> _personalLayerInfoList;
	/**
	 * Returned by getObjectListener; created in init.
	 */
	private CtObjectListener objectListener;

	/**
	 * Re-entrancy guard for updateThumbnail, set only around the render.
	 */
	private boolean _isOnGettingThumbnail = false;
	/**
	 * Set only during onPurging; takeSnapshot skips its own temporary restore while it is true.
	 */
	private boolean _isOnPurging = false;
	private boolean _isOnRestoring = false;
	/**
	 * True while the stored thumbnail is out of date; cleared only after a successful update, and
	 * reported by isModified.
	 */
	private boolean _thumbnail_dirtyflag = false;
	/**
	 * Sprite that draws the stored thumbnail in place of the content while a purged page is
	 * active; null when not shown.
	 */
	private Sprite _altSprite = null;
	private Sprite _tagSprite;
	private ICmEventHandler<List<CtEventTagChanged>> _tagSpriteUpdateListener;
	/**
	 * True while the tool mode is view mode, false after any other mode change.
	 */
	private boolean _displayTag;

	/**
	 * ブロードキャストイベントを受信した場合に呼び出される。
	 *
	 * @param context
	 *            イベントが持つコンテキスト
	 * @return スーパークラスの処理結果
	 */
	@Override
	public boolean listenBroadcast(BroadcastContext context) {

		// The superclass result is returned unchanged; this override only reacts to tool-mode and
		// media-type broadcasts.
		boolean result = super.listenBroadcast(context);
		if(context instanceof NtToolModeChangedContext) {
			NtDocument.EditMode mode = ((NtToolModeChangedContext) context).getEditMode();
			// Entering view mode subscribes to tag changes and any other mode unsubscribes, so tag
			// redraws happen only while viewing.
			if(mode == NtDocument.EditMode.VIEWMODE) {
				this._displayTag = true;
				CtDocTagManager docTagManager = this.getDocTagManager();
		        docTagManager.addTagChangedEventHandler(this._tagSpriteUpdateListener);
			} else {
				this._displayTag = false;
				CtDocTagManager docTagManager = this.getDocTagManager();
		        docTagManager.removeTagChangedEventHandler(this._tagSpriteUpdateListener);
			}
			this.updateTagSprite(_mediaType);
		} else if( context instanceof MediaChangedBroadcastContext ) {
			ControllerContext.MediaType mediaType = ((MediaChangedBroadcastContext)context).getMediaType();
			if( mediaType != this._mediaType ) {
				this._mediaType = mediaType;
				this.updateTagSprite(mediaType);
			}
		}

		return result;
	}

	/**
	 * Keeps the tag sprite the same size as the paper sprite after the superclass refresh; before
	 * init the tag sprite is null and this step is skipped.
	 */
	@Override
	public void updateSprite(ControllerContext.MediaType mediatype) {
		super.updateSprite(mediatype);
		if( this._tagSprite != null ) {
			Sprite paperSprite = this.getPaperSprite();
			this._tagSprite.setWidth(paperSprite.getWidth());
			this._tagSprite.setHeight(paperSprite.getHeight());
			this.updateTagSprite(mediatype);
		}
	}

    /**
     * Traverses the whole page model in CollectModel mode, in which visitors store each id with
     * its model in the context table, and returns that table.
     */
    Map<String, IModel> getUnitIdModelMap() {
        ModelTraverser lReferenceIdTraverser = NtFactoryMaps.createIdentifierModelTraverser();
        IModelVisitor lReferenceIdVisitor = NtFactoryMaps.createIdentifierModelVisitor();
        NtIdentifiersModelVisitContext lIdentifiersModelVisitContext = new NtIdentifiersModelVisitContext(lReferenceIdVisitor, null, NtIdentifiersModelVisitContext.Command.CollectModel);
        lReferenceIdTraverser.traverse(this.getModel(), lIdentifiersModelVisitContext);
        return lIdentifiersModelVisitContext.getIdTable();
    }

    /**
     * As a taggable object a page is identified by its page id and covers the whole paper from the
     * origin.
     */
    @Override
    public CtObjectType getObjectType() {
        return CtObjectType.CT_OBJTYPE_PAGE;
    }

    @Override
    public String getObjectId() {
        return this.getPageId();
    }

    @Override
    public Sprite getObjectSprite() {
        return this.getPaperSprite();
    }

    @Override
    public RectEx getObjectBounds() {
        return new RectEx(0, 0, this.getPaperWidth(), this.getPaperHeight());
    }

    public void updateTagSprite(ControllerContext.MediaType mediaType) {
    }

    /**
     * Taken from the owning document on each call, so it needs a document to be attached.
     */
    public CtDocTagManager getDocTagManager() {
        return this.getDocument().getDocTagManager();
    }

// restoring/purging

	@Override
	protected void onRestoring(ControllerContext controllerContext) {
		// The flag is reset in finally so isOnRestoringPurging does not stay true after an
		// exception.
		this._isOnRestoring = true;
		try {
			super.onRestoring(controllerContext);
		} finally {
			this._isOnRestoring = false;
		}
	}

	@Override
	protected void onRestored(ControllerContext controllerContext) {
		// Once real content is restored, the thumbnail sprite shown for a purged active page is
		// removed.
		super.onRestored(controllerContext);
		this.showHideAltSprite(false);
	}

	@Override
	protected void onPurging(ControllerContext controllerContext) {
		// Besides the superclass purge, the thumbnail model's memory is released; errors there are
		// logged and do not stop purging.
		this._isOnPurging = true;
		try {
			super.onPurging(controllerContext);
			try {
				IModel model = this._model.getPropertyAsModel(NtPageController.ModelDef.PAGE_THUMBNAIL);
				if (model != null) {
					model.purgeMemory(true);
				}
			} catch (Exception e) {
				CmLog.debug("maybe old type thumbnail was detected.");
				CmLog.error(e);
			}
		} finally {
			this._isOnPurging = false;
		}
	}

	@Override
	protected void onPurged(ControllerContext controllerContext) {
		// Cached form position data is cleaned up after a purge, as it is after a paper size
		// change.
		super.onPurged(controllerContext);
		if (this.m_formPosData != null) {
			this.m_formPosData.cleanUp();
		}
	}

// adjust size

	/**
	 * page size changedイベントのコール
	 */
	@Override
	public void paperSizeChanged(DfPageController pageController) {
		if (this.m_formPosData != null) {
			this.m_formPosData.cleanUp();
		}
	}

	/**
	 * このページからカレントページが変更されようとするときにコールされる。
	 */
	@Override
	public void pageDeactivating(DfPageController pageController) {
		// After the superclass, a live page switches to the common layer in collaboration or the
		// edit layer otherwise; in collaboration the document's undo history is cleared, then the
		// direction manager is told the page is being left.
		super.pageDeactivating(pageController);

		if (this.isPurged()) {
			return;
		}
		NtDocument document = (NtDocument) this.getDocument();

		boolean isCollabo = document.isCollabo();
		if (isCollabo) {
			// 協働モードの場合は共有レイヤーをカレントにする
			this.makeCurrentLayerToCommon();
		} else {
			this.makeCurrentLayerToEdit();
		}

		if (isCollabo) {
			document.clearUndo();
		}

		NsDirectionManager direction = document.getDirectionManager();
		if (direction != null) {
			direction.currentPageChangingFrom(this);
		}

		// false means the thumbnail is re-rendered only if it was marked dirty.
		this.updateThumbnail(false);
	}

// thumbnail

	public Blob getThumbnail() {
		// Returns the stored thumbnail blob or null when there is no model or thumbnail model.
		if (null == this._model) {
			return null;
		}

		IModel thumbnailModel = this._model.getPropertyAsModel(NtPageController.ModelDef.PAGE_THUMBNAIL);
		if (null == thumbnailModel) {
			return null;
		}

		Blob blob = thumbnailModel.getPropertyAsBlob(NtPageController.ModelDef.PAGE_THUMBNAIL_VALUE);
		// Reading the blob loads the thumbnail model; on a purged page that is not temporarily
		// restored, that memory is purged again at once.
		if (this.isPurged() && !this._temporaryRestored) {
			thumbnailModel.purgeMemory(true);
		}
		return blob;
	}

	/**
	 * Only sets the flag; the next updateThumbnail(false), e.g. on page deactivation, re-renders.
	 */
	public void setNeedsUpdateThumbnail() {
		this._thumbnail_dirtyflag = true;
	}

	/**
	 * Renders the page-list thumbnail at half scale, stores it in the thumbnail model (creating
	 * that model if needed) and notifies the note controller. Runs only when forced or dirty.
	 */
	public void updateThumbnail(final boolean doForce) {
		if (this._isOnGettingThumbnail) {
			// 再帰的に呼ばれた場合は何もしない
			return;
		}
		if (!this._thumbnail_dirtyflag && !doForce) {
			return;
		}

		this._isOnGettingThumbnail = true;
		try {
			final float scale = 0.5f;
			// Rendering goes through takeSnapshot, which restores the page and changes layers; the
			// guard makes any nested call during that work return at once.
			Bitmap bitmap = this.getPageListThumbnail(scale);
			if (bitmap != null) {

				Blob blob = ImageUtils.createBlobFromBitmap(bitmap);
				// The bitmap is recycled right after encoding; only the blob is kept.
				bitmap.recycle();

				IModel model = this._model.getPropertyAsModel(NtPageController.ModelDef.PAGE_THUMBNAIL);
				if (null == model) {
					model = this.getModelManager().newModel(NtPageController.MODELTYPE_PAGETHUMBNAIL);
					this._model.setProperty(NtPageController.ModelDef.PAGE_THUMBNAIL, model);
				}
				model.setProperty(NtPageController.ModelDef.PAGE_THUMBNAIL_VALUE, blob);

				// The flag is cleared only on success; a null bitmap leaves it set, so a later
				// call retries.
				this._thumbnail_dirtyflag = false;

				// サムネイル更新通知
				NtNoteController noteController = this.getNoteController();
				noteController.fireThumbnailChangeEvent(this);

				// A purged page not temporarily restored releases the thumbnail memory again after
				// storing it.
				if (this.isPurged() && !this._temporaryRestored) {
					model.purgeMemory(true);
				}
			} else {
				CmLog.debug("... bitmap is null : page-%d", this.getPageIndex());
			}
		} finally {
			this._isOnGettingThumbnail = false;
		}
	}

    /**
     * Whole-paper snapshot with a white background and the common layer hidden.
     */
    public Bitmap takeSnapshot(float scale, boolean isPrivate) {
        return this.takeSnapshot(scale, new PointF(0, 0), new SizeF(this.getPaperWidth(), this.getPaperHeight()), null, isPrivate);
    }

	/**
	 * Default layer info only hides the common layer; every other key is absent, so the defaults
	 * of the six-argument overload apply.
	 */
	public Bitmap takeSnapshot(float scale, PointF loc, SizeF size, PaintSolid backgroundFill, boolean isPrivate) {
	    Map<String, Object> outputTargetSchoolLayerInfo = new HashMap<>();
	    outputTargetSchoolLayerInfo.put("visibleCommonLayer", false); // 共有レイヤーを非表示で撮影する
	    return this.takeSnapshot(scale, loc, size, backgroundFill, isPrivate, outputTargetSchoolLayerInfo);
	}

	/**
	 * Renders a region to a bitmap for the given audience: loc and size are in page units and
	 * scale maps them to pixels, e.g. a 600×800 region at scale 0.5 gives a 300×400 bitmap drawn
	 * shifted by -loc×0.5. Returns null without a stage.
	 */
	public Bitmap takeSnapshot(float scale, PointF loc, SizeF size, PaintSolid backgroundFill, boolean isPrivate, Map<String, Object> outputTargetSchoolLayerInfo) {
		Stage fs = this.getStage();
		if (fs == null) {
			return null;
		}
		// The stage stays frozen for the whole operation and is released in the outer finally.
		StageFrozenDisposer fsd = new StageFrozenDisposer(fs);
		try {
			ControllerContext controllerContext = null;
			// During onPurging the page is not restored again; the snapshot draws whatever is
			// loaded.
			if (! this._isOnPurging) {
				controllerContext = this.createControllerContext(this);
				controllerContext.mediaType = ControllerContext.MediaType.MEDIATYPE_THUMBNAIL;
				this.restoreTemporary(controllerContext);
			}
			try {
				// MEDIATYPE_THUMBNAIL
				this.broadcastEventToDescendent(new MediaChangedBroadcastContext(ControllerContext.MediaType.MEDIATYPE_THUMBNAIL), true);

				// Pixel size of the output, e.g. 595 × 0.5 = 297.5, which the rasterizer later
				// truncates to 297.
				float pageW = size.width * scale;
				float pageH = size.height * scale;

				NtLayerController privateLayer = null;

				int privateLayerIndex = this.layerIndexForType("system:private");
				if (privateLayerIndex >= 0) {
					privateLayer = this.getLayer(privateLayerIndex);
				}

				boolean visibleCommonLayer = false;
				boolean visibleTeacherPersonalLayer = true;
				Map<Integer, String> visiblePersonalLayerIdSuffixDic = null;
				Map<Integer, String> visibleTeacherPersonalLayerSuffixDic = null;
                // Missing keys keep the defaults: common layer hidden, teacher-personal layers
                // allowed, no suffix filters.
                if (outputTargetSchoolLayerInfo != null) {
                    if(outputTargetSchoolLayerInfo.containsKey("visibleCommonLayer")) {
                        visibleCommonLayer = (boolean)NsCollaboUtils.GetValue(outputTargetSchoolLayerInfo, "visibleCommonLayer");
                    }
                    if(outputTargetSchoolLayerInfo.containsKey("visibleTeacherPersonalLayer")) {
                        visibleTeacherPersonalLayer = (boolean)NsCollaboUtils.GetValue(outputTargetSchoolLayerInfo, "visibleTeacherPersonalLayer");
                    }
                    visiblePersonalLayerIdSuffixDic = (Map<Integer, String>)NsCollaboUtils.GetValue(outputTargetSchoolLayerInfo, "visiblePersonalLayerIdSuffixDic");
                    visibleTeacherPersonalLayerSuffixDic = (Map<Integer, String>)NsCollaboUtils.GetValue(outputTargetSchoolLayerInfo, "visibleTeacherPersonalLayerIdSuffixDic");
                }

                // 可視状態を切り替えたレイヤーを記録し、撮影後に元に戻す
                List<NtLayerController> setVisibleFalseLayerList = new ArrayList<NtLayerController>();
                List<NtLayerController> setVisibleTrueLayerList = new ArrayList<NtLayerController>();
                // レイヤーの除外チェック用にschoolPageTypeを取得しておく
                int schoolPageType = this.getSchoolPageType();
				NtLayerController commonLayer = null;
				for (int i = 0; i < this.getNumberOfLayers(); i++) {
					NtLayerController layer = this.getLayer(i);
					String layerId = layer.getLayerId();
					// The common layer is remembered only when its visibility actually flips,
					// which is why it is later set to the opposite of the requested value.
					if ("system:common".equals(layer.getLayerType())) {
						if (visibleCommonLayer != layer.getVisible()) {
							layer.setVisible(visibleCommonLayer);
							commonLayer = layer;
						}
					} else if ("system:teacher_personal".equals(layer.getLayerType())) {
					    // A teacher-personal layer shows only if the caller allows them and the
					    // helper accepts its id; each flip goes into the list matching its new
					    // state.
					    boolean outputTarget = ScSchoolUtils.isOutputTargetTeacherPersonalLayerId(layer.getLayerId(), visibleTeacherPersonalLayerSuffixDic);
					    if((visibleTeacherPersonalLayer && outputTarget) != layer.getVisible()) {
					        layer.setVisible(visibleTeacherPersonalLayer && outputTarget);
					        if(visibleTeacherPersonalLayer && outputTarget) {
					            setVisibleTrueLayerList.add(layer);
					        } else {
					            setVisibleFalseLayerList.add(layer);
					        }
					    }
					} else if ("system:personal".equals(layer.getLayerType())) {
					    // Personal layers follow the helper's decision for this page type and
					    // suffix filter; only flips are recorded.
					    boolean outputTarget = ScSchoolUtils.isOutputTargetPersonalLayerId(layerId, schoolPageType, visiblePersonalLayerIdSuffixDic);
					    if(outputTarget != layer.getVisible()) {
					        layer.setVisible(outputTarget);
					        if(outputTarget) {
                                setVisibleTrueLayerList.add(layer);
                            } else {
                                setVisibleFalseLayerList.add(layer);
                            }
					    }
					}
				}

				// The private layer shows only when isPrivate is true; its earlier visibility is
				// kept in back.
				boolean back = false;
				if (privateLayer != null) {
					back = privateLayer.getVisible();
					privateLayer.setVisible(isPrivate);
				}

				// カレントレイヤーがプライベートレイヤーかどうかで色の薄さが変わるため、撮影対象に合わせる
				NtLayerController nowCurrentLayer = this.getCurrentLayer();
				boolean isNowCurrentPrivate = false;
				if (nowCurrentLayer != null && nowCurrentLayer.getLayerType().equals("system:private")) {
					isNowCurrentPrivate = true;
				}
				// Fading depends on whether the private layer is current; when that differs from
				// isPrivate, fading is switched for the shot and switched back afterwards.
				if (isNowCurrentPrivate != isPrivate) {
					this.setLayersColorFaint(isPrivate);
				}

				// 教師個人テンプレート用処理
				this.takeSnapshotBeforeProcessForPersonalTemplateLayer(outputTargetSchoolLayerInfo);

				// A white or caller-given rectangle is painted first, then the bound page sprite,
				// scaled and shifted so loc lands at the origin.
				Sprite sprite = new Sprite();
				sprite.setX(0);
				sprite.setY(0);
				sprite.setWidth(pageW);
				sprite.setHeight(pageH);
				Graphics gr = sprite.getGraphics();
				gr.setLinePaint(null);
				gr.setFillPaint((backgroundFill == null) ? PaintSolid.WHITE : backgroundFill);
				gr.drawRect(0, 0, pageW, pageH);

				Rasterizer rasterizer = new Rasterizer();
				rasterizer.setWidth((int) pageW);
				rasterizer.setHeight((int) pageH);

				rasterizer.paint(sprite, 0, 0, 1, 1);
				rasterizer.paint(this.getBindSprite(), -loc.x * scale, -loc.y * scale, scale, scale);
				Bitmap bitmap = rasterizer.getImage();

				// 撮影の色を戻す
				if (isNowCurrentPrivate != isPrivate) {
					this.setLayersColorFaint(isNowCurrentPrivate);
				}

				if (privateLayer != null) {
					privateLayer.setVisible(back);
				}
				if(commonLayer != null) {
				    commonLayer.setVisible(!visibleCommonLayer);
				}
				// 可視状態を切り替えたレイヤーを元に戻す
				for(NtLayerController layer : setVisibleFalseLayerList) {
				    layer.setVisible(true);
				}
				for(NtLayerController layer : setVisibleTrueLayerList) {
                    layer.setVisible(false);
                }

				// 教師個人テンプレート用処理
				this.takeSnapshotAfterProcessForPersonalTemplateLayer();

				// Descendants are told the thumbnail media type has ended.
				this.broadcastEventToDescendent(new MediaChangedBroadcastContext(ControllerContext.MediaType.MEDIATYPE_NONE), true);

				return bitmap;
			} finally {
				// Only a restore that was actually made above is turned in.
				if (! this._isOnPurging) {
					this.turnInTemporary(controllerContext);
				}
			}
		} finally {
			fsd.dispose();
		}
	}

	/**
	 * Hides the teacher template for a shot when there is no info or it sets
	 * visiblePersonalTemplateLayer to false; otherwise shows it unfaded only when the info's
	 * userId equals the signed-in user's and the template is allowed for snapshots.
	 */
	public void takeSnapshotBeforeProcessForPersonalTemplateLayer(Map<String, Object> outputTargetSchoolLayerInfo) {
	    if (null == outputTargetSchoolLayerInfo) {
	        this.hidePersonalTemplateLayer();
	    } else if (outputTargetSchoolLayerInfo.containsKey("visiblePersonalTemplateLayer") && false == (boolean)NsCollaboUtils.GetValue(outputTargetSchoolLayerInfo, "visiblePersonalTemplateLayer")) {
	        this.hidePersonalTemplateLayer();
	    } else {
	        // 指定されたユーザ以外の教師個人テンプレートは非表示
	        String userId = (String)NsCollaboUtils.GetValue(outputTargetSchoolLayerInfo, "userId");

	        CsDCUserInfoSettings uis = CsDCUserInfoSettings.getInstanceFromSystemSettings();
	        CsDCUserInfo ui = uis.getUserInfo();
	        if (ui.userId.equals(userId) && this.isAllowVisiblePersonalTemplate(true)) {
	            this.showPersonalTemplateLayer();
	            this.setColorFaintPersonalTemplateLayer(false);
	        } else {
	            this.hidePersonalTemplateLayer();
	        }
	    }
	}

	/**
	 * Puts the template layer back as the current layer and role require: hidden with no current
	 * layer or for non-teachers; outside collaboration it follows the template or edit layer
	 * setup, and other current types leave it untouched.
	 */
	public void takeSnapshotAfterProcessForPersonalTemplateLayer() {
	    NtLayerController currentLayer = this.getCurrentLayer();
        if (null == currentLayer) {
            this.hidePersonalTemplateLayer();
            return;
        }
        ScSchoolManager shocolManager =  ScSchoolManager.sharedInstance();
        boolean isTeacher = shocolManager.isTeacher();
        if (isTeacher) {
            NtDocument doc = this.getDocument();
            String currentLayerType = currentLayer.getLayerType();
            if (!doc.isCollabo()) {
                if (currentLayerType.equals("system:personal_template")) {
                    // With the template current, every other layer fades to 0.6.
                    this.setLayersColorFaint(true, "system:personal_template");
                    this.showPersonalTemplateLayer();
                } else if (currentLayerType.equals("system:edit")) {
                    // 全レイヤーの色を濃くする
                    this.setLayersColorFaint(false);
                    // 共有レイヤーを非表示にする
                    this.hideCommonLayer();
                    // 個人レイヤーを非表示にする
                    this.hidePersonalLayer();
                    // 教師個人レイヤーを非表示にする
                    this.hideTeacherPersonalLayer();

                    if (this.isAllowVisiblePersonalTemplate(false)) {
                        this.showPersonalTemplateLayer();
                        this.setColorFaintPersonalTemplateLayer(true);
                    } else {
                        this.hidePersonalTemplateLayer();
                    }

                    this.setColorFaintEditLayer(false);
                }
            } else {
                // In collaboration a teacher sees the template faded only when it is allowed and
                // there is no presenter or this user is the presenter.
                NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                if (this.isAllowVisiblePersonalTemplate(false) && (!collaboManager.existPresenter() || collaboManager.isPresenter())) {
                    this.showPersonalTemplateLayer();
                    this.setColorFaintPersonalTemplateLayer(true);
                } else {
                    this.hidePersonalTemplateLayer();
                }
            }
        } else {
            // 教師以外は教師個人テンプレートを非表示にする
            this.hidePersonalTemplateLayer();
        }
	}

	// activation

	@Override
	public void pageActivated(final DfPageController pageController) {
		// Points the note's video and sound managers at the activated page, shows the thumbnail
		// sprite while the page is purged, queues the media upload notice on the UI thread, then
		// calls the superclass.
		UnVideoUnitManager videoUnitManager = this.getNoteController().getVideoUnitManager();
		if (null != videoUnitManager) {
			videoUnitManager.setCurrentPage((NtPageController) pageController);
		}
		UnSoundUnitManager soundUnitManager = this.getNoteController().getSoundUnitManager();
		if (null != soundUnitManager) {
			soundUnitManager.setCurrentPage((NtPageController) pageController);
		}
		if (this.isPurged()) {
			this.showHideAltSprite(true);
		}

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				MediaUploadManager.SharedInstance().notifyMediaUploadToPage((NtPageController) pageController);
			}
		});

		super.pageActivated(pageController);
	}

// Detail

	/**
	 * ページがアクティブになった時に呼び出されます。
	 */
	@Override
	public void notifyPageActivated() {
		// Viewport handlers are attached for collaboration, and edit-user labels are laid out
		// again on the UI thread.
		super.notifyPageActivated();

		this.addEventHandlersForCollabo();

		// 文字編集ユーザー情報再ロード
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

			@Override
			public void run() {
				UnTextEditUserInfoView textEditUserInfoView = UnTextEditUserInfoView.getUnTextEditUserInfoView();
				if (textEditUserInfoView != null) {
					textEditUserInfoView.layoutLabels();
				}
				NtUnitEditUserInfoView unitEditUserInfoView = NtUnitEditUserInfoView.getUnitEditUserInfoView();
				if (unitEditUserInfoView != null) {
					unitEditUserInfoView.layoutLabels();
				}
			}
		});
	}

	/**
	 * このページからカレントページが変更されようとするときにコールされます。
	 */
	@Override
	public void notifyPageDeactivating() {
		// Viewport handlers are removed so a page that is no longer current sends no
		// viewing-position updates.
		super.notifyPageDeactivating();

		this.removeEventHandlersForCollabo();
	}

    /**
     * Viewport handlers; each is null until addEventHandlersForCollabo creates it and is set back
     * to null on removal, which makes adding idempotent.
     */
    private NtPageController.OnViewportPositionChangedHandler mOnViewportPositionChangedHandler = null;
    private NtPageController.OnViewportSizeChangedHandler mOnViewportSizeChangedHandler = null;
    private NtPageController.OnViewportPositionChangingHandler mOnViewportPositionChangingHandler = null;
    private NtPageController.OnViewportSizeChangingHandler mOnViewportSizeChangingHandler = null;

    /**
     * Completed scroll or zoom steps report a settled viewing position (false).
     */
    private class OnViewportPositionChangedHandler implements ICmEventHandler<CmContext> {

        @Override
        public void invoke(CmContext arg) {
            NtPageController.this.notifyViewingPositionChangedOnCollabo(false);
        }
    }

    /**
     * Size changes also ask the direction manager to follow the presenter on its next update.
     */
    private class OnViewportSizeChangedHandler implements ICmEventHandler<CmContext> {

        @Override
        public void invoke(CmContext arg) {
            NtPageController.this.notifyViewingPositionChangedOnCollabo(false);

            NsDirectionManager direction = ((NtDocument) NtPageController.this._document).getDirectionManager();
            if (direction != null) {
                direction.followPresenterNextTime();
            }
        }
    }

    /**
     * Scrolling in progress reports a changing viewing position (true).
     */
    private class OnViewportPositionChangingHandler implements ICmEventHandler<Void> {

        @Override
        public void invoke(Void arg) {
            NtPageController.this.notifyViewingPositionChangedOnCollabo(true);
        }
    }

    /**
     * Registered for zoom in progress; like the size handler it also asks to follow the presenter
     * next time.
     */
    private class OnViewportSizeChangingHandler implements ICmEventHandler<Void> {

        @Override
        public void invoke(Void arg) {
            NtPageController.this.notifyViewingPositionChangedOnCollabo(true);

            NsDirectionManager direction = ((NtDocument) NtPageController.this._document).getDirectionManager();
            if (direction != null) {
                direction.followPresenterNextTime();
            }
        }
    }

	/**
	 * Does nothing outside collaboration. The changed handler is shared by scroll, scroll-end,
	 * zoom and zoom-end events.
	 */
	private void addEventHandlersForCollabo() {
		if (!this.getDocument().isCollabo()) {
			return;
		}
		NtNoteController noteController = this.getNoteController();
		if (this.mOnViewportPositionChangedHandler == null) {
	        this.mOnViewportPositionChangedHandler = new NtPageController.OnViewportPositionChangedHandler();
	        noteController.onViewportScrollChangedEventListener.add(this.mOnViewportPositionChangedHandler);
	        noteController.onViewportScrollEndEventListener.add(this.mOnViewportPositionChangedHandler);
	        noteController.onViewportZoomChangedEventListener.add(this.mOnViewportPositionChangedHandler);
	        noteController.onViewportZoomEndEventListener.add(this.mOnViewportPositionChangedHandler);
		}
        if (this.mOnViewportSizeChangedHandler == null) {
            this.mOnViewportSizeChangedHandler = new NtPageController.OnViewportSizeChangedHandler();
            noteController.onViewportSizeChangedEventListener.add(this.mOnViewportSizeChangedHandler);
        }
        // Both in-progress handlers are created under this one null check, so they are always
        // registered together here.
        if (this.mOnViewportPositionChangingHandler == null) {
            this.mOnViewportPositionChangingHandler = new NtPageController.OnViewportPositionChangingHandler();
            this.mOnViewportSizeChangingHandler = new NtPageController.OnViewportSizeChangingHandler();
            noteController.onViewportScrollChangingEventListener.add(this.mOnViewportPositionChangingHandler);
            noteController.onViewportZoomChangingEventListener.add(this.mOnViewportSizeChangingHandler);
        }
	}

	/**
	 * Unregisters each handler from the events it was added to and clears its field so a later add
	 * registers again.
	 */
	private void removeEventHandlersForCollabo() {
        NtNoteController noteController = this.getNoteController();
        if( this.mOnViewportPositionChangedHandler != null ) {
            noteController.onViewportScrollChangedEventListener.remove(this.mOnViewportPositionChangedHandler);
            noteController.onViewportScrollEndEventListener.remove(this.mOnViewportPositionChangedHandler);
            noteController.onViewportZoomChangedEventListener.remove(this.mOnViewportPositionChangedHandler);
            noteController.onViewportZoomEndEventListener.remove(this.mOnViewportPositionChangedHandler);
            this.mOnViewportPositionChangedHandler = null;
        }
        if( this.mOnViewportSizeChangedHandler != null ) {
            noteController.onViewportSizeChangedEventListener.remove(this.mOnViewportSizeChangedHandler);
            this.mOnViewportSizeChangedHandler = null;
        }
        if( this.mOnViewportPositionChangingHandler != null ) {
            noteController.onViewportScrollChangingEventListener.remove(this.mOnViewportPositionChangingHandler);
            this.mOnViewportPositionChangingHandler = null;
        }
        if( this.mOnViewportSizeChangingHandler != null ) {
            noteController.onViewportZoomChangingEventListener.remove(this.mOnViewportSizeChangingHandler);
            this.mOnViewportSizeChangingHandler = null;
        }
	}

    /**
     * Forwards the viewing position to the direction manager if there is one; JSON and encoding
     * errors are logged, not thrown.
     */
    public void notifyViewingPositionChangedOnCollabo(boolean strokeIsChanging) {

        NsDirectionManager direction = ((NtDocument) this._document).getDirectionManager();
        if (direction != null) {
            try {
                direction.viewingPositonChanged(this, strokeIsChanging);
            } catch (JSONException e) {
                CmLog.error(e);

            } catch (UnsupportedEncodingException e) {
                CmLog.error(e);
            }
        }
    }

    @Override
    public void workareaChanged(DfPageController pageController) {

    }

    /**
     * A page is the top of the tag hierarchy, so it has no owner unit and no parent object.
     */
    @Override
    public CtTaggableObject getOwnerUnit() {
        return null;
    }

    @Override
    public CtTaggableObject getParentObject() {
        return null;
    }

    @Override
    public CtObjectListener getObjectListener() {
        return this.objectListener;
    }

    /**
     * 個人レイヤー情報リストを返します。
     * @return 個人レイヤー情報リスト
     */
    public List<Map<String, Object>> getPersonalLayerInfoList() {
        return this._personalLayerInfoList;
    }

    /**
     * Students get only the common layer through this overload.
     */
    public void makeLayersForSchool() {
        this.makeLayersForSchool(false);
    }

    /**
     * 協働時に共有レイヤーを作成します。
     * 教師の場合は個人レイヤーと教師個人レイヤーを、生徒の場合は指定があれば自分の個人レイヤーを作成します。
     */
    public void makeLayersForSchool(boolean makePersonalLayerIfStudent) {
        // The info list is refreshed first even for purged or non-collaboration pages, so
        // getPersonalLayerInfoList stays current; layers are created only for live collaboration
        // pages.
        this.updatePersonalLayerInfoList();

        NtDocument document = this.getDocument();

        if (this.isPurged() || !document.isCollabo()) {
            return;
        }

        this.makeCommonLayer();

        // Teachers get the common layer plus one personal layer per list entry and their own
        // teacher-personal layer; students get only the common layer unless
        // makePersonalLayerIfStudent is set.
        if (ScSchoolManager.sharedInstance().isTeacher()) {
            if (this._personalLayerInfoList != null) {
                for (Map<String, Object> dic : this._personalLayerInfoList) {
                    if (dic != null) {
                        String layerId = (String) NsCollaboUtils.GetValue(dic, "layerId");

                        this.makePersonalLayer(layerId);
                    }
                }
            }

            Map<String, Object> teacherPersonalLayerInfo = this.getTeacherPersonalLayerInfo();
            if (null != teacherPersonalLayerInfo) {
                String layerId = (String) NsCollaboUtils.GetValue(teacherPersonalLayerInfo, "layerId");

                this.makeTeacherPersonalLayer(layerId);
            }
        } else if (makePersonalLayerIfStudent) {
            Map<String, Object> personalLayerInfo = this.getPersonalLayerInfo();
            if (null != personalLayerInfo) {
                String layerId = (String) NsCollaboUtils.GetValue(personalLayerInfo, "layerId");

                this.makePersonalLayer(layerId);
            }
        }
    }

    /**
     * 個人レイヤー情報リストを更新します。
     */
    public void updatePersonalLayerInfoList() {
        // Starts as null and stays null for normal pages or when the note has no group list.
        this._personalLayerInfoList = null;

        NtNoteController noteController = this.getNoteController();

        // Per-user pages: one entry per user with both name and id, skipping the TEACHER group.
        // Users with a null or empty group id go after grouped ones, e.g. groups A[u1], ""[u2],
        // B[u3] give u1, u3, u2.
        if (this.getSchoolPageType() == SchoolPageTypeValue.FOR_USER) {

            List<Map<String, Object>> groupList = noteController.getGroupList();
            if (groupList != null) {
                this._personalLayerInfoList = new ArrayList<Map<String, Object>>();

                List<Map<String, Object>> tmpPlList = new ArrayList<Map<String, Object>>();

                for (Map<String, Object> groupDic : noteController.getGroupList()) {
                    String groupId = (String) NsCollaboUtils.GetValue(groupDic, "group-id");
                    if ("TEACHER".equals(groupId)) {
                        continue;
                    }

                    List<Map<String, Object>> userArray = (List<Map<String, Object>>) NsCollaboUtils.GetValue(groupDic, "user-list");
                    if (userArray == null) {
                        continue;
                    }

                    // The user list's monitor is held while iterating, keeping out other code that
                    // also synchronizes on it.
                    synchronized (userArray) {
                        for (Map<String, Object> userDic : userArray) {
                            if (userDic != null) {
                                String userName = (String) NsCollaboUtils.GetValue(userDic, "user-name");
                                String userId = (String) NsCollaboUtils.GetValue(userDic, "user-id");
                                String classNumber = (String) NsCollaboUtils.GetValue(userDic, "class-number");

                                if (userName != null && userId != null) {
                                    Map<String, Object> plDic = new HashMap<String, Object>();
                                    plDic.put("layerName", userName);
                                    plDic.put("layerId", NtPageController.getPersonalLayerIdByUserId(this.getPageId(), userId));
                                    plDic.put("classNumber", classNumber);
                                    if (groupId == null || groupId.equals("")) {
                                        tmpPlList.add(plDic); //グループなしユーザーは後ろに登録
                                    } else {
                                        this._personalLayerInfoList.add(plDic); //グループありユーザーを先に登録
                                    }
                                }
                            }
                        }
                    }
                }

                this._personalLayerInfoList.addAll(tmpPlList); //グループなしユーザーを追加
            }
        } else if (this.getSchoolPageType() == SchoolPageTypeValue.FOR_GROUP) {
            // Per-group pages: one entry per group that has a name, a non-empty id other than
            // TEACHER and a user list, which becomes its memberList.
            List<Map<String, Object>> groupArray = noteController.getGroupList();
            if (groupArray != null) {
                this._personalLayerInfoList = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> groupDic : groupArray) {
                    String groupName = (String) NsCollaboUtils.GetValue(groupDic, "group-name");
                    String groupId = (String) NsCollaboUtils.GetValue(groupDic, "group-id");
                    List<Map<String, Object>> userArray = (List<Map<String, Object>>) NsCollaboUtils.GetValue(groupDic, "user-list");

                    if (groupName == null || groupId == null || groupId.equals("") || groupId.equals("TEACHER") || userArray == null) {
                        continue;
                    }

                    Map<String, Object> plDic = new HashMap<String, Object>();
                    plDic.put("layerName", groupName);
                    plDic.put("layerId", NtPageController.getPersonalLayerIdByGroupId(this.getPageId(), groupId));
                    plDic.put("memberList", userArray);

                    this._personalLayerInfoList.add(plDic);
                }
            }
        } else if (this.getSchoolPageType() == SchoolPageTypeValue.FOR_CLASS) {
            // Per-class pages: one class layer whose memberList merges every group's users, the
            // TEACHER group included.
            List<Map<String, Object>> groupArray = noteController.getGroupList();
            if (groupArray != null) {
                this._personalLayerInfoList = new ArrayList<Map<String, Object>>();

                List<Map<String, Object>> memberList = new ArrayList<>();
                for (Map<String, Object> groupDic : groupArray) {
                    List<Map<String, Object>> userArray = (List<Map<String, Object>>) NsCollaboUtils.GetValue(groupDic, "user-list");
                    if (userArray != null) {
                        memberList.addAll(userArray);
                    }
                }

                Map<String, Object> plDic = new HashMap<String, Object>();
                plDic.put("layerName", CmUtils.loadString(R.string.School_Class));
                plDic.put("layerId", NtPageController.getPersonalLayerIdForClass(this.getPageId()));
                plDic.put("memberList", memberList);

                this._personalLayerInfoList.add(plDic);
            }
        }

        // The monitor list refresh is queued, so it runs after this method returns.
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

            @Override
            public void run() {
                ScMonitorList.targetPageChanged(false);
            }
        });
    }

    /**
     * カレントレイヤーを共有用レイヤーにします。
     */
    public void makeCurrentLayerToCommon() {
        // 全レイヤーの色を濃くする
        this.setLayersColorFaint(false);
        // 個人レイヤーを非表示にする
        this.hidePersonalLayer();
        // 教師個人レイヤーを非表示にする
        this.hideTeacherPersonalLayer();

        // Makes the common layer current, creating it when needed, even if another layer was
        // current.
        NtLayerController commonLayer = this.getCurrentLayer();
        if (commonLayer == null || !"system:common".equals(commonLayer.getLayerType())) {
            int i = this.makeCommonLayer();
            this.getLayer(i).setVisible(true);
            this.setCurrentLayerIndex(i);
        }
        // A private layer that was current is hidden on leaving it.
        if (commonLayer != null && "system:private".equals(commonLayer.getLayerType())) {
            commonLayer.setVisible(false);
        }

        // The template then shows faded to 0.3 or stays hidden according to
        // isAllowVisiblePersonalTemplate(false).
        if (this.isAllowVisiblePersonalTemplate(false)) {
            this.showPersonalTemplateLayer();
            this.setColorFaintPersonalTemplateLayer(true);
        } else {
            this.hidePersonalTemplateLayer();
        }
    }

    /**
     * カレントレイヤーを教師個人テンプレートレイヤーにします。
     *
     */
    public void makeCurrentLayerToPersonalTemplate() {
        // 全レイヤーの色を濃くする
        this.setLayersColorFaint(false);
        // All layers but the template fade to 0.6 below; this happens even when the template layer
        // is already current and the method returns early.
        this.hidePersonalLayer();
        this.hideTeacherPersonalLayer();
        // 教師個人テンプレートレイヤー以外を色薄くする
        this.setLayersColorFaint(true, "system:personal_template");

        NtLayerController personalTemplateLayer = this.getCurrentLayer();
        if (null != personalTemplateLayer && personalTemplateLayer.getLayerType().equals("system:personal_template")) {
            return;
        }

        int index = makePersonalTemplateLayer();
        NtLayerController layer = this.getLayer(index);
        layer.setVisible(true);
        this.setCurrentLayerIndex(index);

        // A private layer that was current gets full alpha back and is hidden.
        if (null != personalTemplateLayer && personalTemplateLayer.getLayerType().equals("system:private")) {
            personalTemplateLayer.getBaseSprite().setAlpha(1);
            personalTemplateLayer.setVisible(false);
        }
    }

    /**
     * Returns the template layer index, inserting it just above the edit layer when absent; its
     * root canvas unitId is the layer id plus the root-draw suffix.
     */
    int makePersonalTemplateLayer() {
        int personalTemplateLayerIndex = layerIndexForType("system:personal_template");
        // 教師個人テンプレートレイヤが無い場合は自動生成する
        if (0 > personalTemplateLayerIndex) {
            String layerId = this.getPersonalTemplateId();
            IModel newModel = NtLayerController.createNewLayerModel(this.getModelManager(), "system:personal_template", layerId, false);
            IModel drawModel = NtDocumentTemplate.newDrawCanvas(this.getModelManager());
            if (null != drawModel) {
                String unitId = String.format("%s%s", layerId, NtPageController.UNITID_SUFFIX_FOR_ROOT_DRAW);
                DrAcModel.setStringPropertyForName("unitId", unitId, drawModel);
                newModel.add(drawModel);
            }
            personalTemplateLayerIndex = this.layerIndexForType("system:edit") + 1;
            this.insertLayer(personalTemplateLayerIndex, newModel);

            if (NtPageController.MMJNT_MODELPROPVALUE_PAGE_VERSION_1 == this._model.getVersion()) {
                this._model.setVersion(NtPageController.MMJNT_MODELPROPVALUE_PAGE_VERSION_2);
            }
        }
        return personalTemplateLayerIndex;
    }

    String getPersonalTemplateId() {
        String pageId = this.getPageId();
        return NtPageController.getPersonalTemplateLayerId(pageId);
    }

    /**
     * e.g. page P1 gives P1_[layer-forPersonalTemplate]; the suffix has no % characters, so the
     * format only substitutes the page id.
     */
    static String getPersonalTemplateLayerId(String pageId) {
        return String.format("%s" + NtPageController.LAYERID_SUFFIX_FOR_PERSONAL_TEMPLATE, pageId);
    }

    /**
     * Queued on the UI thread; only the first template layer found is touched.
     */
    void showPersonalTemplateLayer() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

            @Override
            public void run() {
                for (int i = 0, count = NtPageController.this.getNumberOfLayers(); i < count; i++) {
                    NtLayerController layerController = NtPageController.this.getLayer(i);

                    if (!layerController.getLayerType().equals("system:personal_template")) {
                        continue;
                    }
                    if (!layerController.getVisible()) {
                        layerController.setVisible(true);
                    }
                    break;
                }
            }
        });
    }

    /**
     * Template visibility rules: teachers only; never on normal pages or on class pages during
     * collaboration; never in personal or featured personal mode; outside snapshots, never while a
     * teacher-personal layer is selected.
     */
    boolean isAllowVisiblePersonalTemplate(boolean forSnapshot) {
        ScSchoolManager shocolManager =  ScSchoolManager.sharedInstance();
        if (!shocolManager.isTeacher()) {
            return false;
        }

        if (this.getSchoolPageType() == NtPageController.SchoolPageTypeValue.NORMAL
                || (this.getSchoolPageType() == NtPageController.SchoolPageTypeValue.FOR_CLASS && NsCollaboManager.getInstance().isCollabo())) {
            return false;
        }

        if (shocolManager.isPersonalMode()) {
            return false;
        }

        if (shocolManager.isFeaturedPersonalMode()) {
            return false;
        }

        // スナップショット以外では、教師個人レイヤー選択中は表示しない
        if (!forSnapshot && ScSchoolUtils.isTeacherPersonalLayer()) {
            return false;
        }

        return true;
    }

    /**
     * 教師個人テンプレートレイヤーを非表示にします。
     */
    void hidePersonalTemplateLayer() {
        // Also resets the template's alpha to 1, so a later show starts unfaded unless faded
        // again.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

            @Override
            public void run() {
                for (int i = 0, count = NtPageController.this.getNumberOfLayers(); i < count; i++) {
                    NtLayerController layerController = NtPageController.this.getLayer(i);

                    if (!layerController.getLayerType().equals("system:personal_template")) {
                        continue;
                    }
                    if (layerController.getBaseSprite().getAlpha() != 1) {
                        layerController.getBaseSprite().setAlpha(1);
                    }
                    if (layerController.getVisible()) {
                        layerController.setVisible(false);
                    }
                    break;
                }
            }
        });
    }

    /**
     * 教師個人テンプレートレイヤーの色を薄くするかどうかを設定します。
     */
    void setColorFaintPersonalTemplateLayer(boolean b) {
        // 0.3 is fainter than the 0.6 that general fading uses.
        this.setLayersColorFaint(b, "system:personal_template", 0.3f);
    }

    void setColorFaintEditLayer(boolean b) {
        this.setLayersColorFaint(b, "system:edit", 0.3f);
    }

    /**
     * Returns early when the teacher-personal layer with this id is already current; otherwise
     * creates it if needed, shows it alone among teacher-personal layers and makes it current.
     */
    void makeCurrentLayerToTeacherPersonal(String layerId) {

        // 全レイヤーの色を濃くする
        this.setLayersColorFaint(false);
        // 個人レイヤーを非表示にする
        this.hidePersonalLayer();
        // 教師個人テンプレートを非表示にする
        this.hidePersonalTemplateLayer();

        NtLayerController teacherPersonalLayer = this.getCurrentLayer();
        if (null != teacherPersonalLayer && teacherPersonalLayer.getLayerType().equals("system:teacher_personal")) {
            if (teacherPersonalLayer.getLayerId().equals(layerId)) {
                return;
            }
        }

        int index = this.makeTeacherPersonalLayer(layerId);
        NtLayerController layer = this.getLayer(index);
        this.showTeacherPersonalLayer(layer);
        this.setCurrentLayerIndex(index);

        // A private layer that was current gets full alpha back and is hidden.
        if (null != teacherPersonalLayer && teacherPersonalLayer.getLayerType().equals("system:private")) {
            teacherPersonalLayer.getBaseSprite().setAlpha(1);
            teacherPersonalLayer.setVisible(false);
        }
    }

    /**
     * 指定IDの教師個人レイヤが無ければ自動生成して、そのレイヤのインデックスを返します。
     *
     * @return 教師個人レイヤインデックス
     */
    int makeTeacherPersonalLayer(String layerId) {
        // New teacher-personal layers start from a clone of the template's first canvas with
        // identifiers renewed for the owner; without a template a blank canvas is used.
        int layerIdx = layerIndexForType("system:teacher_personal", layerId);
        // 教師個人レイヤが無い場合は自動生成する
        if (0 > layerIdx) {
            IModel newModel = NtLayerController.createNewLayerModel(this.getModelManager(), "system:teacher_personal", layerId, false);
            IModel drawModel = null;
            {

                // 教師個人テンプレートから取得
                int templateIdx = layerIndexForType("system:personal_template");
                if (templateIdx != -1) {
                    NtLayerController templateLayer = this.getLayer(templateIdx);
                    drawModel = ModelUtils.cloneModel(templateLayer.getModel().getFirstChild());

                    // The owner is taken from the layer id, or the signed-in user when the id has
                    // no teacher suffix.
                    String userId = NtPageController.getUserIdFromTeacherPersonalLayerId(layerId);
                    if (null == userId) {
                        CsDCUserInfoSettings uis = CsDCUserInfoSettings.getInstanceFromSystemSettings();
                        CsDCUserInfo ui = uis.getUserInfo();
                        userId = ui.userId;
                    }
                    ModelTraverser traverser = NtFactoryMaps.createIdentifierModelTraverser();
                    IModelVisitor visitor = NtFactoryMaps.createIdentifierModelVisitor();
                    this.renewIdentifiers(drawModel, traverser, visitor, userId);
                    // Non-teachers hide the template once it has been copied, and the thumbnail is
                    // marked dirty because the page content changed.
                    if (!ScSchoolManager.sharedInstance().isTeacher()) {
                        templateLayer.setVisible(false);
                    }
                    this.setNeedsUpdateThumbnail();
                }
            }
            // 教師個人テンプレートが無い場合はテンプレートから生成
            if (null == drawModel) {
                drawModel = NtDocumentTemplate.newDrawCanvas(this.getModelManager());
            }

            if (null != drawModel) {
                String lPersonalLayerUnitId = layerId + UNITID_SUFFIX_FOR_ROOT_DRAW;
                DrAcModel.setStringPropertyForName("unitId", lPersonalLayerUnitId, drawModel);
                newModel.add(drawModel);
            }
            // The layer goes right above the common layer, or above the edit layer when there is
            // none.
            int i = this.layerIndexForType("system:common");
            if (i == -1) {
                i = layerIndexForType("system:edit");
            }
            layerIdx = i + 1;
            this.insertLayer(layerIdx, newModel);

            // The version rises to 4 from any lower value, unlike the 1-to-2 step for other
            // layers.
            if (NtPageController.MMJNT_MODELPROPVALUE_PAGE_VERSION_4 > this._model.getVersion()) {
                this._model.setVersion(NtPageController.MMJNT_MODELPROPVALUE_PAGE_VERSION_4);
            }
        }
        return layerIdx;
    }

    public static String getTeacherPersonalLayerId(String pageId, String userId) {
        return pageId + LAYERID_SUFFIX_FOR_TEACHER_PERSONAL + userId;
    }

    /**
     * True only when the suffix appears after at least one character, so an id starting with the
     * suffix does not count.
     */
    public static boolean isTeacherPlersonalLayer(String layerId) {
        return (layerId.indexOf(LAYERID_SUFFIX_FOR_TEACHER_PERSONAL) > 0);
    }

    /**
     * Show and hide are both queued on the UI thread; the hide skips this layer's id, so their
     * order does not matter.
     */
    public void showTeacherPersonalLayer(final NtLayerController layerController) {
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

            @Override
            public void run() {
                layerController.setVisible(true);
            }
        });

        // 指定層以外は全て非表示
        this.hideTeacherPersonalLayer(layerController.getLayerId());
    }

    /**
     * A null layerId hides every teacher-personal layer; alpha is left unchanged.
     */
    public void hideTeacherPersonalLayer(final String layerId) {
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

            @Override
            public void run() {
                for (int i = 0, count = NtPageController.this.getNumberOfLayers(); i < count; i++) {
                    NtLayerController layerController = NtPageController.this.getLayer(i);
                    if ("system:teacher_personal".equals(layerController.getLayerType())) {
                        if (null != layerId) {
                            if (layerId.equals(layerController.getLayerId())) {
                                continue;
                            }
                        }
                        layerController.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Unlike the one-argument form, this also resets alpha to 1 on every teacher-personal layer.
     */
    void hideTeacherPersonalLayer() {
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                for (int i = 0, count = NtPageController.this.getNumberOfLayers(); i < count; i++) {
                    NtLayerController layerController = NtPageController.this.getLayer(i);
                    if ("system:teacher_personal".equals(layerController.getLayerType())) {
                        if (layerController.getBaseSprite().getAlpha() != 1) {
                            layerController.getBaseSprite().setAlpha(1);
                        }
                        if (layerController.getVisible()) {
                            layerController.setVisible(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * e.g. P1_[layer-forTeacherPersonal]_t9 gives t9; null when the suffix is absent or at index
     * 0.
     */
    public static String getUserIdFromTeacherPersonalLayerId(String layerId) {

        int split = layerId.indexOf(LAYERID_SUFFIX_FOR_TEACHER_PERSONAL);
        if (split > 0) {
            int len = LAYERID_SUFFIX_FOR_TEACHER_PERSONAL.length();
            return layerId.substring(split + len);
        }
        return null;
    }

    /**
     * e.g. P1_[layer-forTeacherPersonal]_t9 gives P1; null when the suffix is absent or at index
     * 0.
     */
    String getPageIdFromTeacherPersonalLayerId(String layerId) {

        int split = layerId.indexOf(LAYERID_SUFFIX_FOR_TEACHER_PERSONAL);
        if (split > 0) {
            return layerId.substring(0, split);
        }
        return null;
    }

    /**
     * Only for a signed-in user whose userType is 4; null otherwise.
     */
    Map<String, Object> getTeacherPersonalLayerInfo() {

        {
            CsDCUserInfoSettings uis = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo ui = uis.getUserInfo();
            if (ui == null || !(ui.userType == 4)) {
                return null;
            }
            return this.getTeacherPersonalLayerInfo(ui.userId, ui.nickname);
        }
    }

    public Map<String, Object> getTeacherPersonalLayerInfo(String userId, String nickname) {
        Map<String, Object> plDic = new HashMap<String, Object>();
        plDic.put("layerName", nickname);
        plDic.put("layerId", getTeacherPersonalLayerId(this.getPageId(), userId));
        return plDic;
    }

    /**
     * カレントレイヤーとは関係なく共有用レイヤの作成を行います。
     */
    public int makeCommonLayer() {
        // Independent of the current layer: returns the common layer index, creating it just above
        // the edit layer when absent.
        int commonLayerIndex = this.layerIndexForType("system:common");
        if (0 > commonLayerIndex) {
            String layerId = this.getCommonLayerId();
            // true is passed here, while personal, teacher-personal, template and offline layers
            // pass false.
            IModel newModel = NtLayerController.createNewLayerModel(this.getModelManager(), "system:common", layerId, true);
            IModel drawModel = NtDocumentTemplate.newDrawCanvas(this.getModelManager());
            if (null != drawModel) {
                String unitId = String.format("%s" + NtPageController.UNITID_SUFFIX_FOR_ROOT_DRAW, layerId);
                DrAcModel.setStringPropertyForName("unitId", unitId, drawModel);
                newModel.add(drawModel);
            }
            commonLayerIndex = this.layerIndexForType("system:edit") + 1;
            this.insertLayer(commonLayerIndex, newModel);

            if (NtPageController.MMJNT_MODELPROPVALUE_PAGE_VERSION_1 == this._model.getVersion()) {
                this._model.setVersion(NtPageController.MMJNT_MODELPROPVALUE_PAGE_VERSION_2);
            }
        }

        return commonLayerIndex;
    }

    /**
     * Offline personal layers are collected first and then removed by looking each index up again,
     * because removing one shifts the indices of the others.
     */
    public void removeOfflinePersonalLayer() {
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

            @Override
            public void run() {
                List<NtLayerController> layers = new ArrayList<NtLayerController>();
                for (int i = 0, count = NtPageController.this.getNumberOfLayers(); i < count; i++) {
                    NtLayerController layer = NtPageController.this.getLayer(i);
                    if ("system:offline_personal".equals(layer.getLayerType())) {
                        layers.add(layer);
                    }
                }
                for (NtLayerController layer : layers) {
                    int index = NtPageController.this.getLayerIndex(layer);
                    NtPageController.this.removeLayerAt(index);
                }
            }
        });
    }

    /**
     * First offline personal layer, whatever its id; null if none.
     */
    public NtLayerController offlinePersonalLayer() {
        int offlineLayerIndex = layerIndexForType("system:offline_personal");
        if (0 <= offlineLayerIndex) {
            return this.getLayer(offlineLayerIndex);
        }

        return null;
    }

    /**
     * A null id does nothing; otherwise layers are unfaded, teacher layers and the template
     * hidden, and it returns early when that offline layer is already current.
     */
    public void makeCurrentLayerToOfflinePersonal(String offlineLayerId, String offlinePersonalSyncLayerId) {

        if (offlineLayerId == null) {
            return;
        }
        // 全レイヤーの色を濃くする
        this.setLayersColorFaint(false);
        // 教師個人レイヤーを非表示にする
        this.hideTeacherPersonalLayer();
        // 教師個人テンプレートを非表示にする
        this.hidePersonalTemplateLayer();

        NtLayerController offlinePersonalLayer = this.getCurrentLayer();

        if (null != offlinePersonalLayer) {
            if ("system:offline_personal".equals(offlinePersonalLayer.getLayerType())) {
                if (offlinePersonalLayer.getLayerId().equals(offlineLayerId)) {
                    return;
                }
            }
        }

        // The new layer is shown later on the UI thread but made current immediately.
        final int layerIndex = this.makeOfflinePersonalLayer(offlineLayerId, offlinePersonalSyncLayerId);
        final NtLayerController newOfflineLayerController = this.getLayer(layerIndex);
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

            @Override
            public void run() {
                newOfflineLayerController.setVisible(true);
            }
        });
        this.setCurrentLayerIndex(layerIndex);
    }

    /**
     * Placed right above the personal layer whose id is offlinePersonalSyncLayerId, else above the
     * common layer, else at index 0; e.g. common at 3 and no sync layer gives 4.
     */
    int makeOfflinePersonalLayer(String offlineLayerId, String offlinePersonalSyncLayerId) {
        int offlineLayerIndex = layerIndexForType("system:offline_personal", offlineLayerId);
        if (0 > offlineLayerIndex) {

            IModel newModel = NtLayerController.createNewLayerModel(this.getModelManager(), "system:offline_personal", offlineLayerId, false);
            IModel newDrawModel = NtDocumentTemplate.newDrawCanvas(this.getModelManager());
            if (newDrawModel != null) {
                String unitId = String.format("%s" + NtPageController.UNITID_SUFFIX_FOR_ROOT_DRAW, offlineLayerId);
                DrAcModel.setStringPropertyForName("unitId", unitId, newDrawModel);
                newModel.add(newDrawModel);
            }

            int personalSyncIdx = layerIndexForType("system:personal", offlinePersonalSyncLayerId);
            if (personalSyncIdx == -1) {
                offlineLayerIndex = this.layerIndexForType("system:common");
            } else {
                offlineLayerIndex = personalSyncIdx;
            }
            offlineLayerIndex += 1;
            this.insertLayer(offlineLayerIndex, newModel);

            if (NtPageController.MMJNT_MODELPROPVALUE_PAGE_VERSION_1 == this._model.getVersion()) {
                this._model.setVersion(NtPageController.MMJNT_MODELPROPVALUE_PAGE_VERSION_2);
            }
        }
        return offlineLayerIndex;
    }

    /**
     * A null id does nothing; a current personal layer with the same id returns early after the
     * unfading and hiding.
     */
    public void makeCurrentLayerToPersonal(String layerId) {

        if (layerId == null)
            return;

        // 全レイヤーの色を濃くする
        this.setLayersColorFaint(false);
        // 教師個人レイヤーを非表示にする
        this.hideTeacherPersonalLayer();
        // 教師個人テンプレートを非表示にする
        this.hidePersonalTemplateLayer();

        NtLayerController personalLayer = this.getCurrentLayer();

        if (null != personalLayer) {
            if ("system:personal".equals(personalLayer.getLayerType())) {
                if (personalLayer.getLayerId().equals(layerId)) {
                    return;
                }
            }
        }

        // 個人レイヤーを作成
        int index = this.makePersonalLayer(layerId);
        // 個人レイヤー表示
        NtLayerController layer = this.getLayer(index);
        this.showPersonalLayer(layer);
        // カレントレイヤーに
        this.setCurrentLayerIndex(index);

        if (null != personalLayer) {
            if ("system:private".equals(personalLayer.getLayerType()))
                personalLayer.setVisible(false);
        }
    }

    /**
     * クラス/グループ/個人ID用個人レイヤが無ければ自動生成して、そのレイヤのインデックスを返します。
     *
     * @return 個人レイヤインデックス
     */
    public int makePersonalLayer(String layerId) {
        // Like makeTeacherPersonalLayer, new personal layers clone the template canvas with
        // renewed identifiers, or fall back to a blank canvas, and go above the common or edit
        // layer.
        int layerIdx = layerIndexForType("system:personal", layerId);
        // クラス/グループ/個人ID用個人レイヤが無い場合は自動生成する
        if (0 > layerIdx) {
            IModel newModel = NtLayerController.createNewLayerModel(this.getModelManager(), "system:personal", layerId, false);
            IModel drawModel = null;
            {

                // 教師個人テンプレートから取得
                int templateIdx = layerIndexForType("system:personal_template");
                if (templateIdx != -1) {
                    NtLayerController templateLayer = this.getLayer(templateIdx);
                    drawModel = ModelUtils.cloneModel(templateLayer.getModel().getFirstChild());

                    // Class layer ids carry no user or group id, so identifiers are renewed with
                    // the fixed value class.
                    String userId = NtPageController.getUserOrGroupIdFromPersonalLayerId(layerId);
                    if (null == userId) {
                        userId = "class";
                    }
                    ModelTraverser traverser = NtFactoryMaps.createIdentifierModelTraverser();
                    IModelVisitor visitor = NtFactoryMaps.createIdentifierModelVisitor();
                    this.renewIdentifiers(drawModel, traverser, visitor, userId);
                    if (!ScSchoolManager.sharedInstance().isTeacher()) {
                        templateLayer.setVisible(false);
                    }
                    this.setNeedsUpdateThumbnail();
                }
            }
            // 教師個人テンプレートが無い場合はテンプレートから生成
            if (null == drawModel) {
                drawModel = NtDocumentTemplate.newDrawCanvas(this.getModelManager());
            }

            if (null != drawModel) {
                String lPersonalLayerUnitId = layerId + UNITID_SUFFIX_FOR_ROOT_DRAW;
                DrAcModel.setStringPropertyForName("unitId", lPersonalLayerUnitId, drawModel);
                newModel.add(drawModel);
            }
            int i = this.layerIndexForType("system:common");
            if (i == -1) {
                i = this.layerIndexForType("system:edit");
            }
            layerIdx = i + 1;
            this.insertLayer(layerIdx, newModel);

            if (NtPageController.MMJNT_MODELPROPVALUE_PAGE_VERSION_1 == this._model.getVersion()) {
                this._model.setVersion(NtPageController.MMJNT_MODELPROPVALUE_PAGE_VERSION_2);
            }
        }
        return layerIdx;

    }
    /**
     * このページの共有レイヤーのレイヤーIDを取得
     *
     * @return レイヤーID
     */
    public String getCommonLayerId() {
        return getCommonLayerId(this.getPageId());
    }

    /**
     * 共有レイヤーのレイヤーIDをページIDから取得
     *
     * @param pageId
     *            ページID
     * @return レイヤーID
     */
    public static String getCommonLayerId(String pageId) {
        // e.g. page P1 gives P1_[layer-common].
        return pageId + LAYERID_SUFFIX_FOR_COMMON;
    }

    /**
     * Reverse of getCommonLayerId: P1_[layer-common] gives P1; ids without that ending give null.
     */
    public static String getPageIdFromCommonLayerId(String layerId) {
        if (!layerId.endsWith(LAYERID_SUFFIX_FOR_COMMON)) {
            return null;
        }
        int len = layerId.length() - LAYERID_SUFFIX_FOR_COMMON.length();
        return layerId.substring(0, len);
    }

    /**
     * Tries the user, group and class suffixes in that order and returns what precedes the first
     * found, e.g. P1_[layer-forGroup]_g2 gives P1; a missing suffix or one at index 0 gives null.
     */
    public static String getPageIdFromPersonalLayerId(String layerId) {

        int split = layerId.indexOf(LAYERID_SUFFIX_FOR_PERSONAL_USER);
        if (split < 0) {
            split = layerId.indexOf(LAYERID_SUFFIX_FOR_PERSONAL_GROUP);
        }
        if (split < 0) {
            split = layerId.indexOf(LAYERID_SUFFIX_FOR_PERSONAL_CLASS);
        }
        if (split > 0) {
            return layerId.substring(0, split);
        }
        return null;
    }

    /**
     * Returns the text after the user or group suffix; class ids have neither and give null, as
     * does a null id.
     */
    public static String getUserOrGroupIdFromPersonalLayerId(String layerId) {

        if (layerId != null) {
            int split = layerId.indexOf(LAYERID_SUFFIX_FOR_PERSONAL_USER);
            if (split > 0) {
                int len = LAYERID_SUFFIX_FOR_PERSONAL_USER.length();
                return layerId.substring(split + len);
            }
            split = layerId.indexOf(LAYERID_SUFFIX_FOR_PERSONAL_GROUP);
            if (split > 0) {
                int len = LAYERID_SUFFIX_FOR_PERSONAL_GROUP.length();
                return layerId.substring(split + len);
            }
        }
        return null;
    }

    /**
     * School page types stored in forSchoolPageType; 1 is the fallback default used throughout
     * this class.
     */
    public class SchoolPageTypeValue {

        public static final int NORMAL = 0;
        public static final int FOR_USER = 1;
        public static final int FOR_GROUP = 2;
        public static final int FOR_CLASS = 3;
    }

    /**
     * Property keys of page models and undo models; single letters repeat across keys because each
     * belongs to a different undo model type.
     */
    public class ModelDef extends DfPageController.ModelDef {
        public static final String APPLYTEMPLATEUNDO = "applytemplateundo";
        public static final String CURRENTLAYER = "currentLayer";
        public static final String DW_LINES = "dw_lines";
        public static final String FORSCHOOL_PAGE_TYPE = "forSchoolPageType";
        public static final String PAGEBGIMAGEUNDO = "pagebgimageundo";
        public static final String PAGEBGIMAGEUNDO_ADD = "a";
        public static final String PAGEBGIMAGEUNDO_REMOVE = "r";
        public static final int PAGEBGIMAGEUNDO_VERSION_LATEST = 1;
        public static final String PAGEID = "pageId";
        public static final String PAGESTYLEUNDO = "pagestyleundo";
        public static final String PAGESTYLEUNDO_BGIMAGEUNDO = "bg";
        public static final String PAGESTYLEUNDO_NEW_PAPER_HEIGHT = "nh";
        public static final String PAGESTYLEUNDO_NEW_PAPER_WIDTH = "nw";
        public static final String PAGESTYLEUNDO_NEW_PRINT_HEIGHT = "nph";
        public static final String PAGESTYLEUNDO_NEW_PRINT_WIDTH = "npw";
        public static final String PAGESTYLEUNDO_OLD_PAPER_HEIGHT = "oh";
        public static final String PAGESTYLEUNDO_OLD_PAPER_WIDTH = "ow";
        public static final String PAGESTYLEUNDO_OLD_PRINT_HEIGHT = "oph";
        public static final String PAGESTYLEUNDO_OLD_PRINT_WIDTH = "opw";
        public static final int PAGESTYLEUNDO_VERSION_LATEST = 1;
        public static final String PAGE_TEXTUNIT_COMBINEUNDO = "page.textunit.combine.undo";
        public static final String PAGE_TEXTUNIT_COMBINEUNDO_FROM = "f";
        public static final String PAGE_TEXTUNIT_COMBINEUNDO_MODEL = "m";
        public static final String PAGE_TEXTUNIT_COMBINEUNDO_TO = "t";
        public static final int PAGE_TEXTUNIT_COMBINEUNDO_VERSION_LATEST = 1;
        public static final String PAGE_TEXTUNIT_CONVERTTEXTUNDO = "page.textunit.converttext.undo";
        public static final String PAGE_TEXTUNIT_CONVERTTEXTUNDO_MODEL = "m";
        public static final String PAGE_TEXTUNIT_CONVERTTEXTUNDO_TO = "t";
        public static final int PAGE_TEXTUNIT_CONVERTTEXTUNDO_VERSION_LATEST = 1;
        public static final String PAGE_TEXTUNIT_SEPARATEUNDO = "page.textunit.separate.undo";
        public static final String PAGE_TEXTUNIT_SEPARATEUNDO_FROM = "f";
        public static final String PAGE_TEXTUNIT_SEPARATEUNDO_INDEX = "i";
        public static final String PAGE_TEXTUNIT_SEPARATEUNDO_MODEL = "m";
        public static final String PAGE_TEXTUNIT_SEPARATEUNDO_TO = "t";
        public static final int PAGE_TEXTUNIT_SEPARATEUNDO_VERSION_LATEST = 1;
        public static final String PAGE_THUMBNAIL = "thumbModel";
        public static final String PAGE_THUMBNAIL_VALUE = "v";

        public ModelDef() {
            super();
        }
    }

    /**
     * Builds the current user's layer id for this page's school page type.
     */
    public String getPersonalLayerId(String userId) {
        NtNoteController noteController = this.getNoteController();
        String pageId = this.getPageId();
        int pageType = this.getSchoolPageType();
        return NtPageController.getPersonalLayerId(noteController, pageId, pageType, userId);
    }

    /**
     * NORMAL pages and unknown types have no personal layer; for group pages the given user id is
     * mapped to that user's group.
     */
    public static String getPersonalLayerId(NtNoteController noteController, String pageId, int pageType, String userId) {

        switch (pageType) {
        case SchoolPageTypeValue.NORMAL:
            return null;
        case SchoolPageTypeValue.FOR_USER:
            return NtPageController.getPersonalLayerIdForUser(noteController, pageId, userId);
        case SchoolPageTypeValue.FOR_GROUP:
            return NtPageController.getPersonalLayerIdForGroup(noteController, pageId, userId);
        case SchoolPageTypeValue.FOR_CLASS:
            return NtPageController.getPersonalLayerIdForClass(pageId);
        }
        return null;
    }

    /**
     * Null when the user belongs to no group, even though the resulting id only contains the user
     * id.
     */
    public static String getPersonalLayerIdForUser(NtNoteController noteController, String pageId, String userId) {

        Map<String, Object> groupDic = noteController.getBelongGroupDic(userId);
        if (groupDic == null) {
            return null;
        }

        return NtPageController.getPersonalLayerIdByUserId(pageId, userId);
    }

    public static String getPersonalLayerIdByUserId(String pageId, String userId) {
        return pageId + LAYERID_SUFFIX_FOR_PERSONAL_USER + userId;
    }

    /**
     * ユーザーの所属グループからpersonalLayerIdを生成します。
     *
     * @param noteController
     * @param pageId
     * @param userId
     * @return グループが取得できない場合はnull
     */
    public static String getPersonalLayerIdForGroup(NtNoteController noteController, String pageId, String userId) {

        String groupId = null;
        Map<String, Object> groupDic = noteController.getBelongGroupDic(userId);
        if (groupDic != null) {
            groupId = (String) NsCollaboUtils.GetValue(groupDic, "group-id");
        }

        // A group without an id, or with an empty one, has no personal layer.
        if (groupId == null || groupId.equals("")) {
            return null;
        }

        return NtPageController.getPersonalLayerIdByGroupId(pageId, groupId);
    }

    public static String getPersonalLayerIdByGroupId(String pageId, String groupId) {
        return pageId + LAYERID_SUFFIX_FOR_PERSONAL_GROUP + groupId;
    }

    public static String getPersonalLayerIdForClass(String pageId) {
        return pageId + LAYERID_SUFFIX_FOR_PERSONAL_CLASS;
    }

    /**
     * Queued on the UI thread; every common layer is hidden.
     */
    public void hideCommonLayer() {
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

            @Override
            public void run() {
                for (int i = 0, count = NtPageController.this.getNumberOfLayers(); i < count; i++) {
                    NtLayerController layerController = NtPageController.this.getLayer(i);
                    if ("system:common".equals(layerController.getLayerType())) {
                        layerController.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * 個人レイヤーの{@link NtLayerController}のvisibleをtrueにし、その他個人レイヤーのvisibleをfalseにします。
     *
     * @param layerController
     */
    public void showPersonalLayer(final NtLayerController layerController) {
        // Showing and hiding the others are both queued; the hide skips this layer's id.
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

            @Override
            public void run() {
                layerController.setVisible(true);
            }
        });

        this.hidePersonalLayer(layerController.getLayerId());
    }

    public void hidePersonalLayer() {
        this.hidePersonalLayer(null);
    }

    /**
     * A null layerId hides every personal layer.
     */
    public void hidePersonalLayer(final String layerId) {
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

            @Override
            public void run() {
                for (int i = 0, count = NtPageController.this.getNumberOfLayers(); i < count; i++) {
                    NtLayerController layerController = NtPageController.this.getLayer(i);
                    if ("system:personal".equals(layerController.getLayerType())) {
                        if (null != layerId) {
                            if (layerId.equals(layerController.getLayerId())) {
                                continue;
                            }
                        }
                        layerController.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * 指定IDのレイヤーがvisibleかどうかを調べます。
     *
     * @param layerId
     * @return
     */
    public boolean isVisibleForLayerId(final String layerId) {
        // Runs the lookup on the UI thread and returns its Boolean result; false for a null or
        // unknown id.
        if (layerId != null) {

            return CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    for (int i = 0, count = NtPageController.this.getNumberOfLayers(); i < count; i++) {
                        NtLayerController layerController = NtPageController.this.getLayer(i);
                        String lLayerId = layerController.getLayerId();
                        if (layerId.equals(lLayerId)) {
                            return layerController.getVisible();
                        }
                    }
                    return false;
                }
            }).booleanValue();
        }
        return false;
    }

    /**
     * 現在のユーザーの個人レイヤー情報
     *
     * @return 個人レイヤー情報（サポートしない場合null）
     */
    public Map<String, Object> getPersonalLayerInfo() {

        {
            // Only for a signed-in user whose userType is 4; null otherwise.
            CsDCUserInfoSettings uis = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo ui = uis.getUserInfo();
            if (ui == null || ui.userType != 4) {
                return null;
            }
            return this.getPersonalLayerInfo(ui.userId);
        }
    }

    /**
     * DCユーザーIDから個人レイヤー情報を取得します。<br>
     * 指定されたDCユーザーIDが現在のアカウント情報でない場合は取得できない場合があります。
     * @param dcUserId DCユーザーID
     * @return 個人レイヤー情報（サポートしない場合null）
     */
    public Map<String, Object> getPersonalLayerInfo(String dcUserId) {
        // Per-user pages look the user up in their group's user list and need both name and id; a
        // user not found gives null.
        if (this.getSchoolPageType() == SchoolPageTypeValue.FOR_USER) {
            NtNoteController noteController = this.getNoteController();
            Map<String, Object> groupDic = noteController.getBelongGroupDic(dcUserId);
            if (groupDic != null) {
                List<Map<String, Object>> userArray = (List<Map<String, Object>>) NsCollaboUtils.GetValue(groupDic, "user-list");
                if (userArray != null) {

                    for (Map<String, Object> userDic : userArray) {
                        if (userDic != null) {
                            String userName = (String) NsCollaboUtils.GetValue(userDic, "user-name");
                            String userId = (String) NsCollaboUtils.GetValue(userDic, "user-id");
                            String classNumber = (String) NsCollaboUtils.GetValue(userDic, "class-number");

                            if (userName != null && userId != null && userId.equals(dcUserId)) {
                                Map<String, Object> plDic = new HashMap<String, Object>();
                                plDic.put("layerName", userName);
                                plDic.put("layerId", NtPageController.getPersonalLayerIdByUserId(this.getPageId(), userId));
                                plDic.put("classNumber", classNumber);
                                return plDic;
                            }
                        }
                    }
                }
            }
        } else if (this.getSchoolPageType() == SchoolPageTypeValue.FOR_GROUP) {
            // Per-group pages build the entry from the user's group name and id.
            NtNoteController noteController = this.getNoteController();
            Map<String, Object> groupDic = noteController.getBelongGroupDic(dcUserId);
            if (groupDic != null) {
                String groupName = (String) NsCollaboUtils.GetValue(groupDic, "group-name");
                String groupId = (String) NsCollaboUtils.GetValue(groupDic, "group-id");
                return this.getPersonalGroupLayerInfo(groupId, groupName);
            }
        } else if (this.getSchoolPageType() == SchoolPageTypeValue.FOR_CLASS) {
            // Per-class pages return the class entry for any user.
            Map<String, Object> plDic = new HashMap<String, Object>();
            plDic.put("layerName", CmUtils.loadString(R.string.MMJNT_LSTR_CLASS));
            plDic.put("layerId", NtPageController.getPersonalLayerIdForClass(this.getPageId()));
            return plDic;
        }
        return null;
    }

    /**
     * グループID・グループ名から個人レイヤー情報を取得します。<br>
     * グループID・グループ名が無い場合は取得できません。
     *
     * @return 個人レイヤー情報（サポートしない場合null）
     */
    public Map<String, Object> getPersonalGroupLayerInfo(String groupId, String groupName) {
        // Requires a name and a non-empty group id; the id is placed after the group suffix.
        if (groupName != null && groupId != null && !groupId.equals("")) {

            Map<String, Object> plDic = new HashMap<String, Object>();
            plDic.put("layerName", groupName);
            plDic.put("layerId", NtPageController.getPersonalLayerIdByGroupId(this.getPageId(), groupId));
            return plDic;
        }
        return null;
    }

    public int getSchoolPageType() {
        // Falls back to the user default, or 1 when unset. A page model lacking the property gets
        // that default written and the document marked to save, so this getter can change the
        // model.
        int schoolPageType = NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1);
        if (null == this._model) {
            return schoolPageType;
        }

        if (!this._model.hasProperty(NtPageController.ModelDef.FORSCHOOL_PAGE_TYPE)) {
            this._model.setProperty(NtPageController.ModelDef.FORSCHOOL_PAGE_TYPE, schoolPageType);

            NtDocument doument = this.getDocument();
            doument.setSaveOnEnd(true);
        }

        return this._model.getPropertyAsInt(NtPageController.ModelDef.FORSCHOOL_PAGE_TYPE, schoolPageType);
    }

    /**
     * Stores the type and marks the document for saving; in collaboration it also clears the
     * page's updated booth ids and refreshes icons and booth notifications on the UI thread.
     */
    public void setSchoolPageType(int newPageType) {
        this._model.setProperty(NtPageController.ModelDef.FORSCHOOL_PAGE_TYPE, newPageType);

        // 保存データを変更
        final NtDocument document = this.getDocument();
        document.setSaveOnEnd(true);

        final boolean isCollabo = document.isCollabo();
        if (isCollabo) {
            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

                @Override
                public void run() {
                    ScSchoolManager.sharedInstance().clearUpdatedPersonalBoothIdSet(NtPageController.this.getPageId());
                    NsCollaboCommand.updatePageInfoIcon();
                }
            });
        }

        final NtNoteController noteController = this.getNoteController();
        // Only the current page updates the note's school page status; the thumbnail is marked
        // dirty in every case.
        if (this.isCurrentPage()) {
            noteController.updatePageStatusForSchool();
        }
        if (isCollabo) {
            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

                @Override
                public void run() {
                    // 共有情報を更新
                    final NsDirectionManager directionManager = document.getDirectionManager();
                    if (directionManager != null) {
                        directionManager.addNotifyBoothUpdated(noteController, NtPageController.this.getPageId(), null, true);
                    }
                }
            });
        }
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

            @Override
            public void run() {
                NsCollaboCommand.updateSchoolPageTypeIcon(NtPageController.this.getPageId());
            }
        });

        // サムネイルを更新
        this.setNeedsUpdateThumbnail();
    }

    /**
     * 現在のユーザーに合わせた表示内容で撮影を行います。
     *
     * @param scale
     *            倍率（0.0-1.0）
     * @param drawPrivateLayer
     *            false の場合はプライベートレイヤーを非表示で撮影する
     * @return 撮影画像
     */
    public Bitmap takeMySnapshotForSchool(float scale, boolean drawPrivateLayer) {

        // 個人ID
        String userId = ScSchoolUtils.getUserId();

        // Teachers in personal or featured personal mode pass a null user id (the forPreview
        // case); students in collaboration use the no-argument layer info.
        ScSchoolManager manager = ScSchoolManager.sharedInstance();

        Map<String, Object> lOutputTargetSchoolLayerInfo;
        if (manager.isTeacher()) {
            // 表示ページ確認用
            boolean forPreview = false;
            if (manager.isPersonalMode() || manager.isFeaturedPersonalMode()) {
                forPreview = true;
            }
            userId = forPreview ? null : userId;
            lOutputTargetSchoolLayerInfo = ScSchoolUtils.outputTargetSchoolLayerInfo(userId, this);
        } else {
            NtDocument document = this.getDocument();
            if (document.isCollabo()) {
                lOutputTargetSchoolLayerInfo = ScSchoolUtils.outputTargetSchoolLayerInfo();
            } else {
                lOutputTargetSchoolLayerInfo = ScSchoolUtils.outputTargetSchoolLayerInfo(userId, this);
            }
        }

        return this.takeSnapshotForSchool(scale, drawPrivateLayer, lOutputTargetSchoolLayerInfo);
    }

    /**
     * Page-list thumbnails never draw the private layer; teachers always see the template, and in
     * collaboration their teacher-personal layers are hidden.
     */
    Bitmap getPageListThumbnail(float scale) {
        String userId = ScSchoolUtils.getUserId();
        Map<String, Object> lOutputTargetSchoolLayerInfo = ScSchoolUtils.outputTargetSchoolLayerInfo(userId, this);

        // ページリストサムネイルでは教師個人テンプレートを常に表示
        ScSchoolManager manager = ScSchoolManager.sharedInstance();
        if (manager.isTeacher()) {
            NtDocument document = this.getDocument();
            if (null != document) {
                if (!document.isCollabo()) {
                    lOutputTargetSchoolLayerInfo.put("visiblePersonalTemplateLayer", true);
                } else {
                    lOutputTargetSchoolLayerInfo.put("visiblePersonalTemplateLayer", true);
                    lOutputTargetSchoolLayerInfo.put("visibleTeacherPersonalLayer", false);
                }
            }
        }
        return this.takeSnapshotForSchool(scale, false, lOutputTargetSchoolLayerInfo);
    }

    /**
     * Whole-paper shot using the current user's output-target layer info.
     */
    public Bitmap takeSnapshotForSchool(float scale, boolean drawPrivateLayer) {
        return this.takeSnapshotForSchool(scale, new PointF(0, 0), new SizeF(this.getPaperWidth(), this.getPaperHeight()), null, drawPrivateLayer);
    }

    public Bitmap takeSnapshotForSchool(float scale, boolean drawPrivateLayer, Map<String, Object> lOutputTargetSchoolLayerInfo) {
        return this.takeSnapshot(scale, new PointF(0, 0), new SizeF(this.getPaperWidth(), this.getPaperHeight()), null, drawPrivateLayer, lOutputTargetSchoolLayerInfo);
    }

    /**
     * 現在のユーザーの出力対象レイヤー情報で撮影を行います。
     *
     * @param scale
     * @param loc
     * @param size
     * @param backgroundFill
     * @param drawPrivateLayer
     *            false の場合はプライベートレイヤーを非表示で撮影する
     * @return
     */
    public Bitmap takeSnapshotForSchool(float scale, PointF loc, SizeF size, PaintSolid backgroundFill, boolean drawPrivateLayer) {
        return this.takeSnapshot(scale, loc, size, backgroundFill, drawPrivateLayer, ScSchoolUtils.outputTargetSchoolLayerInfo());
    }

    /**
     * 共有レイヤーと特定IDの個人レイヤーのみ表示し、教師個人レイヤーは全て非表示として撮影を行います。
     *
     * @param scale
     * @param loc
     * @param size
     * @param backgroundFill
     * @param drawPrivateLayer
     * @param personalLayerIdSuffix
     *            表示する個人レイヤーの個人ID。null の場合は無効になります。
     * @return
     */
    public Bitmap takeSnapshotForSchool(float scale, PointF loc, SizeF size, PaintSolid backgroundFill, boolean drawPrivateLayer, String personalLayerIdSuffix) {
        // Common layer shown, teacher-personal layers hidden.
        Map<String, Object> lOutputTargetSchoolLayerInfo = new HashMap<String, Object>();
        lOutputTargetSchoolLayerInfo.put("visibleCommonLayer", true);
        lOutputTargetSchoolLayerInfo.put("visibleTeacherPersonalLayer", false);
        if (personalLayerIdSuffix != null) {
            // The suffix is stored under 1, 2 and 3, the FOR_USER, FOR_GROUP and FOR_CLASS values,
            // so it applies whatever the page type.
            Map<Integer, String> personalLayerSuffixes = new HashMap<Integer, String>();
            personalLayerSuffixes.put(1, personalLayerIdSuffix);
            personalLayerSuffixes.put(2, personalLayerIdSuffix);
            personalLayerSuffixes.put(3, personalLayerIdSuffix);
            lOutputTargetSchoolLayerInfo.put("visiblePersonalLayerIdSuffixDic", personalLayerSuffixes);
        }

        return this.takeSnapshot(scale, loc, size, backgroundFill, drawPrivateLayer, lOutputTargetSchoolLayerInfo);
    }

// copy/paste

	Map<String, String> renewIdentifiers(IModel model, ModelTraverser traverser, IModelVisitor visitor, String userId) {
		// Traverses the model in RenewIDForSchool mode with the given user id and returns the
		// old-to-new id table the visitors fill.
		Map<String, String> idTable = new HashMap<String, String>();
		NtIdentifiersModelVisitContext visitContext = new NtIdentifiersModelVisitContext(visitor, idTable, NtIdentifiersModelVisitContext.Command.RenewIDForSchool);
		visitContext.userId = userId;
		traverser.traverse(model, visitContext);
		return idTable;
	}

	public Map<String, Object> makePasteboardExtras() {
		return this.makePasteboardExtrasWithContext(new NtPasteboardExtrasMakeHandlerContext(this.getDocument()));
	}

	/**
	 * The page itself is the only object passed to the extras manager.
	 */
	Map<String, Object> makePasteboardExtrasWithContext(NtPasteboardExtrasMakeHandlerContext context) {
		return NtFactoryMaps.createPasteboardExtrasMakeManager().makePasteboardExtras(Arrays.asList(new CtTaggableObject[] { this }), context);
	}

	/**
	 * Restores the page temporarily so extras can be applied to a purged page.
	 */
	void applyPasteboardExtras(Map<String, Object> extras) {
		ControllerContext controllerContext = this.createControllerContext(this);
		this.restoreTemporary(controllerContext);
		try {
			NtDocument document = this.getDocument();
			NtFactoryMaps.createPasteboardExtrasApplyManager().applyPasteboardExtras(extras, document, this);
		} finally {
			this.turnInTemporary(controllerContext);
		}
	}

	@Override
	public boolean demandChild(int index) {
		return true;
	}

	@Override
	protected float getMizuhikimakuHeight() {
		return 0;
	}

	/**
	 * Handles zoom and PDF placement itself; anything else goes to the flip unit manager, then to
	 * a unit. Returns whether any handler took the command.
	 */
	@Override
	public boolean performCommand(NtCommand command, CmContext options) {
		CmLog.info("MMJNtPageController : " + command);
		boolean handled = false;

		switch (command) {
		case CMD_ZOOM_ENTIRE_PAPER:
			this.fitToPaper();
			handled = true;
			break;
		case CMD_ZOOM_FIT_PAPER_WIDTH:
			this.fitToPaperWidth();
			handled = true;
			break;
		case CMD_PDF_LOCATION: {
			this.handlePDFLocation(options);
			handled = true;
			break;
		}
		default:
			break;
		}

		if (!handled) {
			if (this.getNoteController().getFlipUnitManager().performCommand(command, options)) {
				handled = true;
			}
		}

		// The target unit is the current root unit in detail-window mode and the focused unit
		// otherwise.
		if (!handled) {
			NtUnitController unit;
			if (this.getNoteController().isDetailWindowMode()) {
				unit = this.getCurrentRootUnitController();
			} else {
				unit = this.getNoteController().getAppFrame().getFocusUnit();
			}
			if (unit != null && unit.performCommand(command, options)) {
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Works only when the background layer's first child is a PDF unit; a missing activity or
	 * fragment manager also ends it quietly.
	 */
	private void handlePDFLocation(CmContext options) {
		INtEditor editor = this.getDocument().getEditorDelegate();
		FragmentActivity activity = editor.getActivity();
		if (activity == null)
			return;

		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		if (fragmentManager == null)
			return;

		UnPDFUnit pdfUnitAsVar = null;
		NtLayerController bgImgLayerC = this.getBgImageLayer();
		if (bgImgLayerC != null) {
			DfController child = bgImgLayerC.getChild(0);
			if (child != null) {
				if (CmUtils.as(child, UnPDFUnit.class) != null) {
					pdfUnitAsVar = (UnPDFUnit) child;
				}
			}
		}
		if (pdfUnitAsVar == null) {
			return;
		}
		final UnPDFUnit l_pdfUnit = pdfUnitAsVar;

		// The detail window is closed and pen mode ensured before the dialog opens.
		editor.closeDetailWindowAndEnsurePenMode();

		final PDFLocation dlg = new PDFLocation();
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

			@Override
			public void onDialogClosed(String tag, Bundle args, boolean doneAction) {
				// On confirm, the dialog's offset, scale and orientation are applied to the PDF
				// unit inside one edit.
				if (doneAction) {
					float offsetX = dlg.offsetX;
					float offsetY = dlg.offsetY;
					float scale = dlg.scale;
					float orientation = dlg.orientation;

					EditContext editContext = NtPageController.this.beginEdit(null);
					try {
						l_pdfUnit.setPDFLocationWithOffsetX(offsetX, offsetY, scale, orientation, editContext);
					} catch (Exception e) {
					} finally {
						NtPageController.this.endEdit(editContext);
					}
				}
			}
		});

		// dialog
		SizeF pdfSize = l_pdfUnit.pdfSize();
		Bitmap pdfImage = l_pdfUnit.pdfImageWithScale(1);

		dlg.setPaperSize(this.getPaperWidth(), this.getPaperHeight());
		dlg.setPdfSize(pdfSize);
		dlg.setPdfImage(pdfImage);
		dlg.setOffset(l_pdfUnit.offsetX(), l_pdfUnit.offsetY());
		dlg.setScale(l_pdfUnit.scale());
		dlg.setOrientation(l_pdfUnit.orientation());

		dlg.show(fragmentManager, "PdfLocation");
	}

	/**
	 * The zoom cases set nothing, so every command falls through to the focused unit; false when
	 * no unit is focused.
	 */
	@Override
	public boolean processEnableCommand(NtCommand command, boolean enabled) {
		boolean handled = false;

		switch (command) {
		case CMD_ZOOM_ENTIRE_PAPER:
		case CMD_ZOOM_FIT_PAPER_WIDTH: {
			break;
		}
		default:
			break;
		}

		if (!handled) {
			NtUnitController unit = this.getNoteController().getAppFrame().getFocusUnit();
			handled = unit != null && unit.processEnableCommand(command, enabled);
		}

		return handled;
	}

	/**
	 * As in processEnableCommand, every command reaches the focused unit; false when none is
	 * focused.
	 */
	@Override
	public boolean processSelectCommand(NtCommand command, int newValue) {
		boolean handled = false;

		switch (command) {
		case CMD_ZOOM_ENTIRE_PAPER:
		case CMD_ZOOM_FIT_PAPER_WIDTH: {
			break;
		}
		default:
			break;
		}

		if (!handled) {
			NtUnitController unit = this.getNoteController().getAppFrame().getFocusUnit();
			handled = unit != null && unit.processSelectCommand(command, newValue);
		}

		return handled;
	}

	/**
	 * As in processEnableCommand, every command reaches the focused unit; false when none is
	 * focused.
	 */
	@Override
	public boolean processInhibitCommand(NtCommand command) {
		boolean handled = false;

		switch (command) {
		case CMD_ZOOM_ENTIRE_PAPER:
		case CMD_ZOOM_FIT_PAPER_WIDTH: {
			break;
		}
		default:
			break;
		}

		if (!handled) {
			NtUnitController unit = this.getNoteController().getAppFrame().getFocusUnit();
			handled = unit != null && unit.processInhibitCommand(command);
		}

		return handled;
	}

	/**
	 * Copies background and form layer contents, text-unit settings, margin lines and paper and
	 * print sizes from srcPage, storing old and new values in undo for
	 * performPageApplyTemplateUndoOrRedo.
	 */
	public void applyFormTemplateFrom(IModel srcPage, EditContext undoRegister, IModel undo) {

		IModel targetPage = this._model;

		IModelManager sourceManager = srcPage.getModelManager();
		IModelManager targetManager = targetPage.getModelManager();

		// One import context is shared by every import from the source manager in this call.
		ModelManagerImportContext importContext = new ModelManagerImportContext(sourceManager, targetManager);

		IModel srcLayer = NtPageController.layerModelForType("system:background", srcPage);
		IModel targetLayer = NtPageController.layerModelForType("system:background", targetPage);

		// PDFが背景の場合は何もしない
		IModel targetContent = targetLayer.getFirstChild();
		// A page whose background is a PDF is left untouched, and nothing is written to undo.
		if (targetContent != null && "$pdf".equals(targetContent.getModelType())) {
			return;
		}

		// 背景を 入れ替え
		IModel bgl = this.getModelManager().newModel("bgl");
		// Layer replacement details go into the bgl and fml submodels, which
		// performLayerFromUndoOrRedo reads.
		this.replaceLayerFrom(srcLayer, targetLayer, importContext, bgl);
		undo.setProperty("bgl", bgl);

		// Form 入れ替え
		srcLayer = NtPageController.layerModelForType("system:form", srcPage);
		targetLayer = NtPageController.layerModelForType("system:form", targetPage);
		IModel fml = this.getModelManager().newModel("fml");
		this.replaceLayerFrom(srcLayer, targetLayer, importContext, fml);
		undo.setProperty("fml", fml);

		// TextUnitSettings
		IModel srcTSM = (IModel) srcPage.getPropertyAsModel("textUnitSettings");
		IModel targetTSM = (IModel) targetPage.getPropertyAsModel("textUnitSettings");
		// undoのためにまず現在の設定値を登録
		if (targetTSM != null) {
			undo.setProperty("TSO", targetTSM);
		}
		// The cached settings model is dropped so later reads pick up the new property.
		this.m_textUnitSettingsModel = null;
		if (srcTSM != null) {
			IModel targetTSMCopy = (IModel) targetManager.importModel(srcTSM, true, importContext);
			targetPage.setProperty("textUnitSettings", targetTSMCopy);
			undo.setProperty("TSN", targetTSMCopy);
		} else {
			targetPage.deleteProperty("textUnitSettings");
		}

		// dw_lines
		// undoのためにまず現在の設定値を登録
		undo.setProperty("DLO", targetPage.getPropertyAsList(ModelDef.DW_LINES));
		// DLO is stored before the source lines are copied; a source without lines leaves the
		// page's lines unchanged.
		List<Object> lines = (List<Object>) srcPage.getPropertyAsList(ModelDef.DW_LINES);
		if (lines != null) {
			targetPage.setProperty(ModelDef.DW_LINES, lines);
			undo.setProperty("DLN", lines);
		}

		// papersize
		SizeF paperSize = DfPageController.getPaperSizeFromModel(srcPage, false, true);
		int autoPaper = srcPage.getPropertyAsInt("autoPaper", 0);
		double printwidth = srcPage.getPropertyAsDouble("printWidth", Math.round(DfUtility.mm2px(210, 72)));
		double printheight = srcPage.getPropertyAsDouble("printHeight", Math.round(DfUtility.mm2px(297, 72)));
		// Auto-paper sources or a zero print size fall back to defaults chosen by orientation,
		// e.g. paper 500 wide and 700 high takes the 210 value for width and the 297 value for
		// height.
		if (autoPaper != 0 || Math.abs(printwidth) < 0.00001 || Math.abs(printheight) < 0.00001) {
			double a4h = Math.round(DfUtility.mm2px(210, 72));
			double a4v = Math.round(DfUtility.mm2px(297, 72));
			printwidth = paperSize.width < paperSize.height ? a4h : a4v;
			printheight = paperSize.width < paperSize.height ? a4v : a4h;
		}

		// undoのための登録
		undo.setProperty("PPWO", this.getPaperWidth());
		undo.setProperty("PPHO", this.getPaperHeight());
		undo.setProperty("PRWO", this.getPrintWidth());
		undo.setProperty("PRHO", this.getPrintHeight());
		undo.setProperty("PPWN", paperSize.width);
		undo.setProperty("PPHN", paperSize.height);
		undo.setProperty("PRWN", printwidth);
		undo.setProperty("PRHN", printheight);
		// Print size is set before paper size; the thumbnail is then refreshed by force.
		this.setPrintWidth((float) printwidth);
		this.setPrintHeight((float) printheight);
		this.setPaperSize(paperSize.width, paperSize.height);

		this.updateThumbnail(true);
	}

	/**
	 * Replaces targetLayer's first child with an imported copy of srcLayer's first child,
	 * recording the removed model under removedModel and the copy under importedModel; an empty
	 * source only removes the target content.
	 */
	private void replaceLayerFrom(IModel srcLayer, IModel targetLayer, ModelManagerImportContext importContext, IModel registUndo) {
		IModelManager targetManager = this._model.getModelManager();

		IModel srcC = srcLayer.getFirstChild();
		if (srcC != null) {
			// The copy is imported into this page's model manager, and the source's attachments
			// are imported, with the resulting id table passed to replaceTicket.
			IModel srcCopy = (IModel) targetManager.importModel(srcC, true, importContext);
			{
				ModelTraverser traverser = NtFactoryMaps.createAttachmentsModelTraverser();
				IModelVisitor visitor = NtFactoryMaps.createAttachmentsModelVisitor();
				List<IModel> models = new ArrayList<IModel>();
				models.add(srcC);
				Map<String, String> idTable = NtPasteDataUtil.importAttachments(targetManager.getRootModel(), models, importContext, traverser, visitor);
				AttachmentsManager.replaceTicket((List) null, traverser, visitor, idTable);
			}
			NtFactoryMaps.createIdentifierModelTraverser();
			NtFactoryMaps.createIdentifierModelVisitor();

			// Controllers are detached and attached only while the page is not purged.
			if (!this.isPurged()) {
				NtLayerController lc = (NtLayerController) (this.getControllerOf(targetLayer));
				DfUtility.detachChildController(lc.getChild(0));
			}

			IModel oldChild = (IModel) targetLayer.getFirstChild();
			registUndo.setProperty("removedModel", oldChild);
			if (oldChild != null) {
				targetLayer.remove(oldChild);
			}

			registUndo.setProperty("importedModel", srcCopy);
			targetLayer.add(srcCopy);
			if (!this.isPurged()) {
				NtLayerController lc = (NtLayerController) (this.getControllerOf(targetLayer));
				ControllerContext context = lc.createControllerContext(lc);
				// Layout frames are ignored while attaching the new controller.
				context.setIgnoreLayoutFrames(true);
				DfUtility.attachChildControllerFromModel(srcCopy, lc, -1, context);

			}
		} else {
			// An empty source removes the target content and records it under removedModel only.
			IModel targetC = targetLayer.getFirstChild();
			if (targetC != null) {
				if (!this.isPurged()) {
					NtLayerController lc = (NtLayerController) (this.getControllerOf(targetLayer));
					DfUtility.detachChildController(lc.getChild(0));
				}
				registUndo.setProperty("removedModel", targetC);
				targetLayer.remove(targetC);
			}
		}
	}

	/**
	 * Replays applyFormTemplateFrom: undo restores removed layer content and old values, redo
	 * re-inserts imported content and new values. Missing paper keys fall back to 417 by 556.
	 */
	public void performPageApplyTemplateUndoOrRedo(boolean isUndo, IModel undoModel) {
		CmLog.info("%s", undoModel);
		IModel srcLayer;
		IModel targetLayer;
		srcLayer = undoModel.getPropertyAsModel("bgl");
		{ // 背景の復帰
			targetLayer = NtPageController.layerModelForType("system:background", this._model);
			this.performLayerFromUndoOrRedo(isUndo, srcLayer, targetLayer);
		}
		srcLayer = undoModel.getPropertyAsModel("fml");
		{ // FORMの復帰
			targetLayer = NtPageController.layerModelForType("system:form", this._model);
			this.performLayerFromUndoOrRedo(isUndo, srcLayer, targetLayer);
		}

		// TextUnitSettings
		this.m_textUnitSettingsModel = null;
		// The settings cache is cleared above so the restored property is read next time.
		if (isUndo) {
			IModel old_tso = (IModel) undoModel.getPropertyAsModel("TSO");
			if (old_tso != null) {
				this._model.setProperty("textUnitSettings", old_tso);
			} else {
				this._model.deleteProperty("textUnitSettings");
			}
		} else {
			IModel new_tsn = (IModel) undoModel.getPropertyAsModel("TSN");
			if (new_tsn != null) {
				this._model.setProperty("textUnitSettings", new_tsn);
			} else {
				this._model.deleteProperty("textUnitSettings");
			}
		}

		// dw_lines
		if (isUndo) {
			// Undo writes DLO even when null; redo writes DLN only when present.
			this._model.setProperty(ModelDef.DW_LINES, undoModel.getPropertyAsList("DLO"));
		} else {
			List<Object> lines = (List<Object>) undoModel.getPropertyAsList("DLN");
			if (lines != null) {
				this._model.setProperty(ModelDef.DW_LINES, lines);
			}
		}

		float pageWidth = (float) undoModel.getPropertyAsDouble(isUndo ? "PPWO" : "PPWN", 417);
		float pageHeight = (float) undoModel.getPropertyAsDouble(isUndo ? "PPHO" : "PPHN", 556);
		float printWidth = (float) undoModel.getPropertyAsDouble(isUndo ? "PRWO" : "PRWN", Math.round(DfUtility.mm2px(210, 72)));
		float printHeight = (float) undoModel.getPropertyAsDouble(isUndo ? "PRHO" : "PRHN", Math.round(DfUtility.mm2px(297, 72)));
		this.setPrintWidth(printWidth);
		this.setPrintHeight(printHeight);
		this.setPaperSize(pageWidth, pageHeight);

		this.updateThumbnail(true);
	}

	/**
	 * Removes the layer's current content and controller, then inserts removedModel on undo or
	 * importedModel on redo, attaching a controller while the page is live.
	 */
	private void performLayerFromUndoOrRedo(boolean isUndo, IModel undoModel, IModel targetLayer) {
		// undo時は削除したモデル、redo時はインポートしたモデルをレイヤーに戻す
		IModel removedBGImageUnitModel = undoModel.getPropertyAsModel("removedModel");
		IModel importedBGImageUnitModel = undoModel.getPropertyAsModel("importedModel");
		if (!isUndo) {
			removedBGImageUnitModel = importedBGImageUnitModel;
		}

		// コントローラーを削除
		{
			if (!this.isPurged()) {
				DfController bgImageUnitController = ((NtLayerController) this.getControllerOf(targetLayer)).getChild(0);
				if (null != bgImageUnitController) {
					DfUtility.detachChildController(bgImageUnitController);
				}
			}
		}

		{ // モデルを削除
			IModel bgImageUnitModel = targetLayer.getFirstChild();
			if (null != bgImageUnitModel) {
				targetLayer.remove(bgImageUnitModel);
			}
		}

		// Each replay leaves both models stored in the undo model, so undo and redo can alternate.
		if (removedBGImageUnitModel != null) {
			targetLayer.add(removedBGImageUnitModel);

			// コントローラーを登録
			if (!this.isPurged()) {
				NtLayerController lc = (NtLayerController) this.getControllerOf(targetLayer);
				ControllerContext context = lc.createControllerContext(lc);
				context.setIgnoreLayoutFrames(true);
				DfUtility.attachChildControllerFromModel(removedBGImageUnitModel, lc, -1, context);
			}
		}
	}

	// settings helper

	private IModel m_textUnitSettingsModel = null;

	/**
	 * 行の設定を取得(読み取り)
	 */
	public float getTextUnitLineHeight() { // IUnTextSettings
		// Numeric settings are converted with CmUtils.toFloat, falling back to 0.
		return CmUtils.toFloat(this.textUnitSettingsValueOrDefault("textUnitLineHeight"), 0);
	}

	public void setTextUnitLineHeight(float lineHeight) { // IUnTextSettings
		this.getTextUnitSettingsModel().setProperty("textUnitLineHeight", lineHeight);
	}

	/**
	 * フォント名取得(読み取り)
	 */
	public String getTextUnitFontFamily() { // IUnTextSettings
		return (String) this.textUnitSettingsValueOrDefault("textUnitFontFamily");
	}

	public void setTextUnitFontFamily(String name) { // IUnTextSettings
		this.getTextUnitSettingsModel().setProperty("textUnitFontFamily", name);
	}

	/**
	 * フォントサイズ取得(読み取り)
	 */
	public float getTextUnitFontSize() { // IUnTextSettings
		return CmUtils.toFloat(this.textUnitSettingsValueOrDefault("textUnitFontSize"), 0);
	}

	public void setTextUnitFontSize(float fontsize) { // IUnTextSettings
		this.getTextUnitSettingsModel().setProperty("textUnitFontSize", fontsize);
	}

	/**
	 * 文字枠の罫線の設定を取得
	 */
	public String getTextUnitRuledLineStyle() { // IUnTextSettings
		return (String) this.textUnitSettingsValueOrDefault("textUnitRuledLineStyle");
	}

	public void setTextUnitRuledLineStyle(String lineStyle) { // IUnTextSettings
		this.getTextUnitSettingsModel().setProperty("textUnitRuledLineStyle", lineStyle);
	}

	/**
	 * 文字枠の枠線の設定を取得
	 */
	public String getTextUnitBorderStyle() { // IUnTextSettings
		return (String) this.textUnitSettingsValueOrDefault("textUnitBorderStyle");
	}

	public void setTextUnitBorderStyle(String borderStyle) { // IUnTextSettings
		this.getTextUnitSettingsModel().setProperty("textUnitBorderStyle", borderStyle);
	}

	/**
	 * 背景色の設定を取得
	 */
	public String getTextUnitBackgroundColor() { // IUnTextSettings
		return (String) this.textUnitSettingsValueOrDefault("textUnitBackgroundColor");
	}

	public void setTextUnitBackgroundColor(String colorCode) { // IUnTextSettings
		this.getTextUnitSettingsModel().setProperty("textUnitBackgroundColor", colorCode);
	}

	/**
	 * 背景色の透明度の設定を取得
	 */
	public float getTextUnitBackgroundColorAlpha() { // IUnTextSettings
		return CmUtils.toFloat(this.textUnitSettingsValueOrDefault("textUnitBackgroundColorAlpha"), 0);
	}

	public void setTextUnitBackgroundColorAlpha(float alpha) { // IUnTextSettings
		this.getTextUnitSettingsModel().setProperty("textUnitBackgroundColorAlpha", alpha);
	}

	/**
	 * 文字の色の設定を取得
	 */
	public String getTextUnitFontColor() { // IUnTextSettings
		return (String) this.textUnitSettingsValueOrDefault("textUnitFontColor");
	}

	public void setTextUnitFontColor(String colorCode) { // IUnTextSettings
		this.getTextUnitSettingsModel().setProperty("textUnitFontColor", colorCode);
	}

	/**
	 * 縦書きするかどうか
	 */
	public boolean getTextUnitVerticalWriting() {
		// Always false while vertical writing is disabled in ModelInfo, whatever value is stored.
		if (!ModelInfo.isTextVerticalWritingEnabled) {
			return false;
		}
		return CmUtils.toBool(this.textUnitSettingsValueOrDefault("textUnitVerticalWriting"), false);
	}

	public void setTextUnitVerticalWriting(boolean isVertical) {
		// Writes nothing while vertical writing is disabled.
		if (!ModelInfo.isTextVerticalWritingEnabled) {
			return;
		}
		this.getTextUnitSettingsModel().setProperty("textUnitVerticalWriting", isVertical);
	}

	private Object valueOrDefault(String key) {
		Object value = null;
		if (this.hasTextUnitSettings()) {
			value = this.m_textUnitSettingsModel.getPropertyAsObject(key);
		}

		if (value == null) {
			NtDocumentSettings settings = (NtDocumentSettings) this.getDocumentSettings("MMJNtDocumentSettings");

			return settings.valueOrDefault(key);
		} else {
			return value;
		}
	}

	/**
	 * Lookup order: the page's settings model, then system text settings when the document uses
	 * them, else document settings; font family is read through the IUnTextSettings getter instead
	 * of valueOrDefault.
	 */
	private Object textUnitSettingsValueOrDefault(String key) {
		Object value = null;
		if (this.hasTextUnitSettings()) {
			value = this.m_textUnitSettingsModel.getPropertyAsObject(key);
		}
		if (value == null) {
			if (key.equals("textUnitFontFamily")) {
				NtDocumentSettings DocSettings = (NtDocumentSettings) this.getDocumentSettings("MMJNtDocumentSettings");
				IUnTextSettings settings;
				if (DocSettings.getUseSystemTextSettings()) {
					settings = (IUnTextSettings) NtSystemSettings.getInstance().getSettings("MMJNtTextSettings");
				} else {
					settings = DocSettings;
				}
				return settings.getTextUnitFontFamily();
			} else {
				NtDocumentSettings DocSettings = (NtDocumentSettings) this.getDocumentSettings("MMJNtDocumentSettings");

				if (DocSettings.getUseSystemTextSettings()) {
					NtTextUnitSettings systemSettings = (NtTextUnitSettings) NtSystemSettings.getInstance().getSettings("MMJNtTextSettings");
					return systemSettings.valueOrDefault(key);
				} else {
					return DocSettings.valueOrDefault(key);
				}
			}
		} else {
			return value;
		}
	}

	/**
	 * Setters create a new settings model when the page has none; it is held in the cache field
	 * and set on the page model here.
	 */
	private IModel getTextUnitSettingsModel() {
		// Created at version 1 and stored as textUnitSettings; applyFormTemplateFrom and its undo
		// reset the cache so the next call re-reads the property.
		if (!this.hasTextUnitSettings()) {
			this.m_textUnitSettingsModel = this.getModelManager().newModel("Settings");
			this.m_textUnitSettingsModel.setVersion(1);
			this._model.setProperty("textUnitSettings", this.m_textUnitSettingsModel);
		}
		return this.m_textUnitSettingsModel;
	}

	/**
	 * Caches the model once found; when the page has none the cache stays null and each call reads
	 * the property again.
	 */
	public boolean hasTextUnitSettings() {
		if (null != this.m_textUnitSettingsModel) {
			return true;
		}
		this.m_textUnitSettingsModel = this._model.getPropertyAsModel("textUnitSettings");
		return !(null == this.m_textUnitSettingsModel);
	}

	/**
	 * Reads the settings model from any page model without a controller.
	 */
	public static IModel textUnitSettingsModelFromPageModel(IModel model) {
		return model.getPropertyAsModel("textUnitSettings");
	}

	@SuppressWarnings("unchecked")
	public List<Object> getDwLines() {
		return this._model.getPropertyAsList(ModelDef.DW_LINES);
	}

	/**
	 * Also flags the document to save on end.
	 */
	public void setDwLines(List<Object> dwLines) {
		this._model.setProperty(ModelDef.DW_LINES, dwLines);
		NtDocument.setSaveOnEnd(this.getModelManager(), true);
	}

// form

	private UnFormPositionData m_formPosData;

	/**
	 * Created on first use and kept; it is cleaned up on purge and on paper size change.
	 */
	public UnFormPositionData formPosData() {
		if (null == this.m_formPosData) {
			this.m_formPosData = new UnFormPositionData();
		}
		return this.m_formPosData;
	}

// getting bg off layers

	private NtLayerController getBackgroundLayer() {
		// Layer 0 by position, whatever its type.
		return this.getLayer(0);
	}

	@SuppressWarnings("unused")
	private NtLayerController getGridLayer() {
		return this.getLayer(1);
	}

// query thumbnail details

	public boolean isModified() {
		// Reports only whether the thumbnail is dirty.
		return this._thumbnail_dirtyflag;
	}

	public boolean canSetBackgroundImage() {
		// True when layer 0 is empty or holds a $bgimage unit; false for PDF or other content, or
		// when there is no layer 0.
		NtLayerController layer = this.getBackgroundLayer();
		if (layer != null) {
			DfController child = layer.getChild(0);
			if (child == null) {
				return true;
			} else if (child.getType().equals("$bgimage")) {
				return true;
			}
		}
		return false;
	}

	public boolean isBackgroundPDF() {
		// True only when layer 0's first child is a $pdf unit.
		NtLayerController layer = this.getBackgroundLayer();
		if (layer != null) {
			DfController child = layer.getChild(0);
			if (child == null) {
				return false;
			} else if (child.getType().equals("$pdf")) {
				return true;
			}
		}
		return false;
	}

// getting bg image

	@SuppressWarnings("unused")
	private UnBGImageUnit getBgImageUnit() {
		NtLayerController layer = this.getBackgroundLayer();
		if (layer == null)
			return null;

		UnBGImageUnit content = CmUtils.as(this.getChild(0), UnBGImageUnit.class);
		if (content != null) {
			String modelType = content.getModel().getModelType();
			if (!modelType.equals("$bgimage")) {
				CmLog.warn("Cannot change background image because this page has non-image background. (" + modelType + ")");
				return null;
			}
		}
		return content;
	}

}
