/*
 * A note unit that shows a captured image of a web page and remembers that page's request URL,
 * building on the image unit for drawing, masking and image directions. The URL is held both in
 * the _requestURL field and in the model's requestURL property: restoreRequestURLItem copies model
 * to field with a default fallback, and storeRequestURLItem writes the field and then the model.
 * replaceURL records one undo model with the old and new URLs and, on directable units, old and
 * new direction snapshots, then swaps the image and sends a URL direction; performUrlUndoOrRedo
 * replays them. Incoming URL directions go to handleURLDirection and all others to the image unit.
 */
package com.zenvitec.un.web;

import android.graphics.PointF;

import com.zenvitec.cm.BitmapEx;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.SharedReference;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.image.UnImageUnit;
import com.zenvitec.un.web.direction.UnWebURLDirectionData;

import java.util.ArrayList;
import java.util.Map;

/**
 *  Web Unit
 */
public class UnWebUnit extends UnImageUnit
{
	/**
	 * Undo performer registered for URL undo models; it accepts a model only when its type is the
	 * URL undo type and its version equals the latest URL undo version, so any other version is
	 * refused.
	 */
	private static class WebUnitUndoPerformer extends NtControllerUndoPerformer
	{
		@Override
		public boolean checkUndoModelVersion(final IModel model)
		{
			final String type = model.getModelType();
			final int version = model.getVersion();

			return ((UndoModelDef.MMJUN_MODELTYPE_WEB_URL_UNDO.equals(type)) &&
					(UndoModelDef.MMJUN_MODELPROPVALUE_WEB_URL_UNDO_VERSION_LATEST == version));
		}
	}

	/**
	 * Property keys of the URL undo model: old and new request URL, and old and new direction
	 * snapshots that exist only when the unit was directable at the time of the change.
	 */
	private class UndoModelDef
	{
		public static final String MMJUN_MODELTYPE_WEB_URL_UNDO						= "weburlundo";
		public static final String MMJUN_MODELPROP_WEB_URL_UNDO_OLD_REQUEST_URL		= "oru";
		public static final String MMJUN_MODELPROP_WEB_URL_UNDO_NEW_REQUEST_URL		= "nru";
		public static final String MMJUN_MODELPROP_WEB_URL_UNDO_OLD_DIRECTION		= "odi";
		public static final String MMJUN_MODELPROP_WEB_URL_UNDO_NEW_DIRECTION		= "ndi";
		public static final int MMJUN_MODELPROPVALUE_WEB_URL_UNDO_VERSION_LATEST	= 1;
	}

	public static class ModelDef extends UnImageUnit.ModelDef
	{
		public static final String		REQUEST_URL						= "requestURL";
		public static final String		DEFAULT_URL						= "https://www.google.com";
		public static final int			VERSION_1						= 1;
		public static final int			VERSION_2						= 2;
	}

	public static class ContextDef extends UnImageUnit.ContextDef
	{
		public static final String		UNITID						= "unitId";			// Optional
		public static final String		URL							= "url";			// Optional
	}

	// Model Type
	public static final String			MODELTYPE						= "$web";

	/**
	 * Property member
	 */
	private String				_requestURL;

	public String getRequestURL() {
		return _requestURL;
	}

	public void setRequestURL(final String url) {
		storeRequestURLItem(url);
	}

	@Override
	protected void updateModelVersion()
	{
		updateModelVersion(_model);
	}

	/**
	 * Chooses the model version from its content: a model with a maskQCurvePath property becomes
	 * version 2, any other becomes version 1.
	 */
	public static void updateModelVersion(IModel model)
	{
		if(model.hasProperty("maskQCurvePath")){
			model.setVersion(UnWebUnit.ModelDef.VERSION_2);
		}
		else{
			model.setVersion(UnWebUnit.ModelDef.VERSION_1);
		}
	}

	public UnWebUnit(final ControllerContext parent, final IModel model, final String childUnitIdKey)
	{
		super(parent, model, childUnitIdKey);
	}

	/**
	 * The new model gets version 1, a generated unit id, the given image ticket and a shadow, but
	 * no requestURL, so a unit built on it falls back to DEFAULT_URL unless the caller sets that
	 * property.
	 */
	public static IModel createWebModel(final IModelManager modelManager, final String mmjUnImageTicketId)
	{
		final IModel			model;
		final String			unitId;

		model = modelManager.newModel(MODELTYPE);
		model.setVersion(UnWebUnit.ModelDef.VERSION_1);
		unitId = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
		model.setProperty("unitId", unitId);
		model.setProperty("imageTicket", mmjUnImageTicketId);
		model.setProperty("hasShadow", true);
		return model;
	}

	@Override
	protected void init(final ControllerContext parent)
	{
		super.init(parent);
		_sprite.name = "webUnit";
		// Runs after super.init so the model is in place before the URL is read from it.
		restoreRequestURLItem();
	}

	private void restoreRequestURLItem()
	{
		final boolean gotValue = ((_requestURL = getModel().getPropertyAsString(ModelDef.REQUEST_URL)) != null);
		if (!gotValue)
		{
			_requestURL = ModelDef.DEFAULT_URL;
		}
	}

	private void storeRequestURLItem(final String url)
	{
		// The field is written before the model property, so getRequestURL and the model agree
		// once this returns.
		_requestURL = url;
		getModel().setProperty(ModelDef.REQUEST_URL, _requestURL);
	}

	/**
	 * Works inside one edit context that the finally block always closes. The old direction
	 * snapshot and the old URL are read before storeRequestURLItem overwrites them. The new
	 * snapshot is built only after setImage, so it carries the new ticket and geometry. That
	 * snapshot is sent to collaborators and then kept in the undo model for redo.
	 */
	public void replaceURL(final String url, final Blob blob) {
		//UNDO対応
		final EditContext editContext = beginEdit(null);
		try{
			final IModel undoModel = WebUnitUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MMJUN_MODELTYPE_WEB_URL_UNDO, UndoModelDef.MMJUN_MODELPROPVALUE_WEB_URL_UNDO_VERSION_LATEST);
			final boolean isDirectable = isDirectable();

			//add old url
			if(isDirectable){
				final IModel currentModel = getModel();

				UnWebURLDirectionData oldDirectionData = UnWebURLDirectionData.newDirectionDataWithModelManager(getModelManager());
				oldDirectionData.setRequestURL(currentModel.getPropertyAsString(ModelDef.REQUEST_URL));
				oldDirectionData.setTicket(currentModel.getPropertyAsString("imageTicket"));
				oldDirectionData.setOffsetX((float)currentModel.getPropertyAsDouble("x",0));
				oldDirectionData.setOffsetY((float)currentModel.getPropertyAsDouble("y",0));
				oldDirectionData.setWidth((float)currentModel.getPropertyAsDouble("width",0));
				oldDirectionData.setHeight((float)currentModel.getPropertyAsDouble("height",0));
				oldDirectionData.setMaskOffsetX((float)currentModel.getPropertyAsDouble("maskOffsetX",0));
				oldDirectionData.setMaskOffsetY((float)currentModel.getPropertyAsDouble("maskOffsetY",0));
				oldDirectionData.setMaskWidth((float)currentModel.getPropertyAsDouble("maskWidth",0));
				oldDirectionData.setMaskHeight((float)currentModel.getPropertyAsDouble("maskHeight",0));
				oldDirectionData.setImageOpacity((float)currentModel.getPropertyAsDouble("opacity",1));
				oldDirectionData.setMaskQCurvePathPoints(currentModel.getPropertyAsPointArray("maskQCurvePath"));

				// The detached direction is stored in the undo model so an undo can resend the
				// pre-change state.
				undoModel.setPropertyWithObject(UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_OLD_DIRECTION, oldDirectionData.detachDirection());
			}
			undoModel.setProperty(UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_OLD_REQUEST_URL, _requestURL);

			//store new url
			storeRequestURLItem(url);
			undoModel.setProperty(UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_NEW_REQUEST_URL, _requestURL);

			editContext.addUndo(undoModel, true);

			// The image is replaced with the same edit context as the URL change, keeping both in
			// one edit.
			super.setImage(blob, editContext);

			if(isDirectable){
				final IModel currentModel = getModel();

				UnWebURLDirectionData newDirectionData = UnWebURLDirectionData.newDirectionDataWithModelManager(getModelManager());
				newDirectionData.setRequestURL(currentModel.getPropertyAsString(ModelDef.REQUEST_URL));
				newDirectionData.setTicket(currentModel.getPropertyAsString("imageTicket"));
				newDirectionData.setOffsetX((float)currentModel.getPropertyAsDouble("x",0));
				newDirectionData.setOffsetY((float)currentModel.getPropertyAsDouble("y",0));
				newDirectionData.setWidth((float)currentModel.getPropertyAsDouble("width",0));
				newDirectionData.setHeight((float)currentModel.getPropertyAsDouble("height",0));
				newDirectionData.setMaskOffsetX((float)currentModel.getPropertyAsDouble("maskOffsetX",0));
				newDirectionData.setMaskOffsetY((float)currentModel.getPropertyAsDouble("maskOffsetY",0));
				newDirectionData.setMaskWidth((float)currentModel.getPropertyAsDouble("maskWidth",0));
				newDirectionData.setMaskHeight((float)currentModel.getPropertyAsDouble("maskHeight",0));
				newDirectionData.setImageOpacity((float)currentModel.getPropertyAsDouble("opacity",1));
				newDirectionData.setMaskQCurvePathPoints(currentModel.getPropertyAsPointArray("maskQCurvePath"));

				//handle URL direction
				sendURLDirection(newDirectionData);

				//keep new direction for redo
				undoModel.setPropertyWithObject(UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_NEW_DIRECTION, newDirectionData.detachDirection());
			}
		}
		finally {
			endEdit(editContext);
		}
	}

	public void updateWebPage()
	{
		// Hands this unit's id and current request URL to the editor delegate to prepare the web
		// page.
		getDocument().getEditorDelegate().prepareWebPage(getUnitId(), _requestURL, true, false);
	}

	@Override
	public void performUndoOrRedo(boolean isUndo, IModel undoModel)
	{
		if(UndoModelDef.MMJUN_MODELTYPE_WEB_URL_UNDO.equals(undoModel.getModelType())){
			performUrlUndoOrRedo(isUndo, undoModel);
		}
		// Every undo model still reaches the image unit, so image-level undo keeps working
		// alongside the URL part handled above.
		super.performUndoOrRedo(isUndo, undoModel);
	}

	public void performUrlUndoOrRedo(boolean isUndo, IModel undoModel)
	{
		// Undo restores the old URL and old direction, redo the new ones.
		final String TargerProperty = isUndo ? UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_OLD_REQUEST_URL : UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_NEW_REQUEST_URL;

		final String url = undoModel.getPropertyAsString(TargerProperty);
		// A null stored URL leaves the model unchanged; restoreRequestURLItem then resyncs the
		// field, falling back to DEFAULT_URL if the model has no URL.
		if(url != null){
			getModel().setProperty(ModelDef.REQUEST_URL, url);
		}
		restoreRequestURLItem();
		updateSprite();

		//handle URL direction
		if(isDirectable()){
			final String directionKey = isUndo ? UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_OLD_DIRECTION : UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_NEW_DIRECTION;
			final Object directionSnapshot = undoModel.getPropertyAsObject(directionKey);
			// No snapshot is present when the unit was not directable during replaceURL, and then
			// nothing is sent.
			if(directionSnapshot != null){
				UnWebURLDirectionData directionData = new UnWebURLDirectionData(directionSnapshot);
				this.sendURLDirection(directionData);
				directionData.detachDirection();
			}
		}
	}

	public static void registerPerformer(IModelManager targetModelManager) {
		targetModelManager.registerUndoPerformer(UnWebUnit.UndoModelDef.MMJUN_MODELTYPE_WEB_URL_UNDO, new WebUnitUndoPerformer());
	}

	public static void unregisterPerformer(IModelManager targetModelManager) {
		// Unregistering is done by registering null for the URL undo type.
		targetModelManager.registerUndoPerformer(UnWebUnit.UndoModelDef.MMJUN_MODELTYPE_WEB_URL_UNDO, null);
	}

	@Override
	public String linkHitTest(final PointF pt)
	{
		// The point is ignored: any hit on this unit resolves to its request URL.
		return _requestURL;
	}

	@Override
	protected void handleOneDirection(final NsReceivedDirection receivedDirection, final INsDirectionObserver observer) {

		if (UnWebURLDirectionData.isTargetDirection(receivedDirection.direction()))
		{
			handleURLDirection(receivedDirection, observer);
		} else {
			//handle image direction and mask position direction
			super.handleOneDirection(receivedDirection, observer);
		}
	}

	/**
	 * Returns early for non-directable units. The image ticket's attachment is shared with the
	 * collaboration before the direction goes out. The send is skipped when there is no direction
	 * manager.
	 */
	void sendURLDirection(final UnWebURLDirectionData directionData) {

		if(!this.isDirectable()){
			return;
		}

		//add ticket to list for merging collabo info
		final ArrayList<String> ticketStrings = new ArrayList<String>(1);
		ticketStrings.add(directionData.getTicket());
		getAppFrame().shareAttachmentsOnCollaboByTickets(ticketStrings);

		//send direction
		final NsDirectionManager dm = getAppFrame().getDirectionManager();

		if (dm != null)
		{
			NtLayerController previousLayerController = layerController();
			dm.sendDirection(directionData.getDirection(), getDirectionHandlerID(), false, true, getPageController(), previousLayerController);
		}
	}

	private void handleURLDirection(final NsReceivedDirection receivedDirection, final INsDirectionObserver observer) {

		final UnWebURLDirectionData oneDirectionData= new UnWebURLDirectionData(receivedDirection.direction());
		final IModel model = this.getModel();
		boolean hasMaskChanged = false;

		//set & change request URL
		final String url = oneDirectionData.getRequestURL();

		// The URL is applied only when it is present and differs from the model's, and a change is
		// reported to the masking handler as a mask change.
		if((url != null) && (!url.equals(model.getPropertyAsString(ModelDef.REQUEST_URL)))){
			model.setProperty(ModelDef.REQUEST_URL, url);
			restoreRequestURLItem();
			hasMaskChanged = true;
		}

		//set & change image ticket
		final String ticket = oneDirectionData.getTicket();

		SharedReference<BitmapEx> bmp = null;

		if((ticket != null) && (!ticket.equals(model.getPropertyAsString("imageTicket")))){
			model.setProperty("imageTicket", ticket);

			if (_image != null)
			{
				// An extra reference keeps the old bitmap alive after releaseImage. If no image
				// was loaded, bmp stays null, and the try block below accepts a null resource
				// without closing anything.
				bmp = _image.newRef();

			}
			releaseImage();
			hasMaskChanged = true;
		}

		//set masking info; the old bitmap reference is held until this is done
		try (SharedReference<BitmapEx> bmpRef = bmp) {
			this.handleMaskingDirectionData(oneDirectionData, observer, hasMaskChanged);
		}
	}

	/**
	 * Students: unless editing others' writings is allowed, they must be the author. Without
	 * collaboration they may then always edit. With collaboration the unit must be on the current
	 * layer, and the page's school type decides the rest. Teachers may edit on the current layer,
	 * never elsewhere in personal modes, and otherwise only on common or edit layer types.
	 * Example: a student on a type 2 collaborative page whose current layer id maps to their
	 * group-id gets true.
	 */
	public static boolean isEditableUnit(UnWebUnit unit, final NtNoteController noteController, final NtPageController pageController) {
		final NtLayerController targetLayerController = unit.layerController();
		final NtLayerController currentLayerController = pageController.getCurrentLayer();
		final ScSchoolManager sSchoolManager = ScSchoolManager.sharedInstance();

		if ( !sSchoolManager.isTeacher() )	// Student
		{
			// 他のユーザの要素の編集が許可されていなければ、自分自身の要素であること
			if (!(NtEditorWindowController.getInstance().allowToEditOthersWritings())) {
				final NtUnitController unitController = (NtUnitController)unit.getParent();
				final NtAuthorInfo autorInfo = unitController.getAuthorInfoOfChild(unit);
				if(!CsDCUserInfoSettings.isAuthorMyself(autorInfo)) return false;
			}
			// ノート共有モードか否かで分ける。
			if ( !noteController.isCollabo() ) return true;	// ノート共有モードが無効なら無条件で編集可能。これより下はノートコラボレーション有効時の編集可否判定
			// カレントレイヤーであることが必要
			if ((targetLayerController.getLayerId().equals(currentLayerController.getLayerId()))){
				// ページのスクール種別で分ける。
				switch ( pageController.getSchoolPageType() )
				{
					// Cases fall through 1 to 2 to 3, so a type 1 page can still grant editing by
					// group membership or by a system:personal layer type.
					case 1:
						{
							// オフライン編集モードなら編集可能
							if ( noteController.isOfflineEditMode() ) return true;
							String targetUserOrGroupId = NtPageController.getUserOrGroupIdFromPersonalLayerId(targetLayerController.getLayerId());
							if ((targetUserOrGroupId != null) && (targetUserOrGroupId.equals(ScSchoolUtils.getUserId()))) return true;	// 自分自身のレイヤであること
							if ((targetUserOrGroupId != null) && (noteController.personalModeType() == 1)) return true;	// システム標準個別モードでは、全てのグループレイヤを触れること
						}
						// fall through
					case 2:
						{
							String targetUserOrGroupId = NtPageController.getUserOrGroupIdFromPersonalLayerId(targetLayerController.getLayerId());
							boolean isBelong = false;
							Map dic = noteController.getBelongGroupDic(ScSchoolUtils.getUserId());
							if ((targetUserOrGroupId != null) && (dic != null)) {
								if (targetUserOrGroupId.equals(NsCollaboUtils.GetValue(dic, "group-id"))) {
									isBelong = true;
								}
							}
							if (isBelong) return true;	// グループレイヤに所属する場合、編集可能
							if ((targetUserOrGroupId != null) && (noteController.personalModeType() == 1)) return true;	// システム標準個別モードでは、全てのグループレイヤを触れること
						}
						// fall through
					case 3:
						{
							if ((targetLayerController.getLayerType().equals("system:personal"))) return true;
						}
						break;
					default:
						break;
				}
			}
		}
		else	// Teacher
		{
			// カレントレイヤーであることが必要
			if ((targetLayerController.getLayerId().equals(currentLayerController.getLayerId()))) return true;
			// A teacher outside the current layer is refused in either personal mode before layer
			// types are checked.
			if (sSchoolManager.isPersonalMode() || sSchoolManager.isFeaturedPersonalMode()) return false;
			String layerType = targetLayerController.getLayerType();
			if ("system:common".equals(layerType) || "system:edit".equals(layerType)) return true;
		}
		return false;
	}
}
