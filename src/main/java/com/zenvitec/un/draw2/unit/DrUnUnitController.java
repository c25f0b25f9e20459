/*
 * Runs a drawing layer as a note unit: it loads or creates the module model and builds one
 * DrUnUnitContext, which the module, overlay, gesture recognizer, mode and interactions all share;
 * destroyController takes them apart again, with the context last. Viewport touches pass through
 * TouchRelay to the recognizer and come back as canvas-point callbacks that drive the mode with a
 * single DrOvTouch, whose interactions are chosen by the tool mode when the touch starts. Edits
 * such as paste, group, restyle, unit insertion or stroke conversion are built as directions and
 * run as commands, and the commands registered between beginRegistration and endRegistration are
 * collected into one undo model that is added to the note's edit context. Commands marked for
 * collaboration are sent through the direction manager, and directions received from others are
 * executed back through the same command manager.
 */
package com.zenvitec.un.draw2.unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.CtTaggedObjectFilter;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelUtils;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.controller.StageQueueingDisposer;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtStrokeInfo;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtToolModeChangedContext;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureRecognizer;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.effect.DrOvEffectLayer;
import com.zenvitec.un.draw2.library.overlay.graphics.DrOvGraphicsLayer;
import com.zenvitec.un.draw2.library.overlay.mask.DrOvMaskLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandLayer;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.DrModule;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.command.direction.DrChangeOrderDirection;
import com.zenvitec.un.draw2.module.command.direction.DrChangeStyleDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDeselectDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;
import com.zenvitec.un.draw2.module.command.direction.DrGroupDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSelectDirection;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.mode.DrMode;
import com.zenvitec.un.draw2.module.mode.interaction.DrCalligraphicDrawInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrDirectMoveInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrEditInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrEraseInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrFountainDrawInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrLassoInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrLongPressInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrReducibleDrawInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrShapeDrawInteraction;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import com.zenvitec.un.draw2.unit.collaboration.DrUnCollaborationEventHandler;
import com.zenvitec.un.draw2.unit.proxy.DrUnExternalInteractionProxy;
import com.zenvitec.un.draw2.unit.tag.DrUnTagProxy;
import com.zenvitec.un.draw2.unit.undo.DrUnSharedUndoPerformer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Root unit of a layer ("$draw"): hosts the drawing module (strokes, shapes, arrows and the child
 * units placed on the layer), turns the note's touches into pen, eraser, lasso and edit
 * interactions drawn on an overlay stage, records every drawing command as one undo step of the
 * note and shares it with collaborators.
 */
public class DrUnUnitController extends NtUnitController implements DrUnUnitDefinitions,
		DrGsGestureEventListener, DrUndoManager, DrCollaborationManager, INsDirectionHandler {

	//==============================================================================================
	// Model
	//==============================================================================================

	private static final String MODEL_TYPE = "$draw";

	/** Module model (style, element and group managers). */
	static final String MODEL_PROPERTY_MODULE = "M";
	/** Revision of the data. */
	static final String MODEL_PROPERTY_REVISION = "R";
	/** Version and revision of the program that loaded / last modified the data. */
	static final String MODEL_PROPERTY_LOADED_VERSION = "LV";
	static final String MODEL_PROPERTY_LOADED_REVISION = "LR";
	static final String MODEL_PROPERTY_MODIFIED_VERSION = "MV";
	static final String MODEL_PROPERTY_MODIFIED_REVISION = "MR";
	/** Start count of command ids (string form of a DrUtIdGenerator number). */
	static final String MODEL_PROPERTY_START_COUNT = "SC";

	/** Undo model holding the command models of one registration. */
	static final String UNDO_MODEL_TYPE = "drawundo";
	/**
	 * Written into each undo model by beginRegistration and named to the performer in
	 * registerPerformer, so the performer can read the revision the undo data was made with.
	 */
	static final String UNDO_MODEL_PROPERTY_REVISION = "R";

	/** Finger number used for the touches of this controller's own gesture recognizer. */
	private static final int TOUCH_UID = 1;
	/** Uid of the gesture recognizer (reported back with each touch). */
	private static final int RECOGNIZER_UID = 1;

	/** Elements cut or copied in any drawing unit, as clones of their models. */
	private static final List<IModel> s_clipboard = new ArrayList<IModel>();
	/**
	 * Number of pastes since the clipboard was last filled. copySelection resets it to 0 and each
	 * paste multiplies the duplication shift by it, so repeated pastes of one copy land at growing
	 * offsets; like the list, it is only changed under the lock of s_clipboard.
	 */
	private static int s_pasteCount = 0;

	/**
	 * Returns "$draw", the type that createEmptyModel gives to new models.
	 */
	public static String MODEL_TYPE() {
		return MODEL_TYPE;
	}

	/** A new, empty drawing canvas model. */
	public static IModel createEmptyModel(IModelManager modelManager) {
		// A missing manager is logged and answered with null, so callers must check the result.
		if (modelManager == null) {
			DrUtLogger.error(0, null);
			return null;
		}
		// The new model carries the running version and revision, a start count of 0 in the id
		// generator's string form and a freshly generated unit id; the module model is attached
		// only when one could be made, and init creates it later when it is missing.
		IModel model = modelManager.newModel(MODEL_TYPE);
		model.setVersion(VERSION);
		model.setProperty(MODEL_PROPERTY_REVISION, REVISION);
		model.setProperty(MODEL_PROPERTY_START_COUNT, DrUtIdGenerator.stringFromNumber(0));
		model.setProperty(ModelDef.UNITID, CmLocalIdManager.getInstance().generateSubIdWithType("unit"));
		IModel moduleModel = DrModule.newEmptyModuleModelWithFamily(model);
		if (moduleModel != null) {
			model.setProperty(MODEL_PROPERTY_MODULE, moduleModel);
		}
		return model;
	}

	/**
	 * Model types inside drawing data that refer to no other models, so a model cleanup need not
	 * look into them: styles and segments ("S") and groups ("G"). Their managers ("SM", "GM") hold
	 * them as model properties and are not skippable.
	 */
	public static List<String> getSkippableModelTypesForCleanup() {
		return Arrays.asList("S", "G");
	}

	/** Registers the performer that undoes and redoes drawing commands. */
	public static void registerPerformer(IModelManager modelManager) {
		// One performer serves every drawing unit of the manager; it gets the undo model type and
		// the revision property, so it can read the revision that beginRegistration writes into
		// each undo model.
		DrUnSharedUndoPerformer performer = new DrUnSharedUndoPerformer();
		performer.setModelType(UNDO_MODEL_TYPE);
		performer.setUnitVersion(VERSION);
		performer.setUnitRevision(REVISION);
		performer.setUnitRevisionProperty(UNDO_MODEL_PROPERTY_REVISION);
		modelManager.registerUndoPerformer(UNDO_MODEL_TYPE, performer);
	}

	public static void unregisterPerformer(IModelManager modelManager) {
		// Registering null for the type takes the performer away again.
		modelManager.registerUndoPerformer(UNDO_MODEL_TYPE, null);
	}

	//==============================================================================================
	// Members
	//==============================================================================================

	private DrUnUnitContext m_context;
	/**
	 * Created in initAfter, once the child units exist, and destroyed in destroyController before
	 * the context it was built on.
	 */
	private DrModule m_module;
	/**
	 * Child of the base sprite that holds the drawing and the bound child units; its transform,
	 * together with its ancestors' transforms, gives the scale used in
	 * checkLocalValueOfGlobalBounds.
	 */
	private Sprite m_canvas;

	/**
	 * Stage placed on the viewport's over-layer while input is attached. It is null until
	 * createInteractionObjects runs, and while it is null attachInput does nothing.
	 */
	private DrOvOverlay m_overlay;
	/**
	 * Turns the relayed touches into this class's finger callbacks; updateCoordinates keeps its
	 * coordinates in line with the overlay's.
	 */
	private DrGsGestureRecognizer m_recognizer;
	/**
	 * Routes each touch state to the interactions that prepareModeForTouch set for it.
	 */
	private DrMode m_mode;
	/**
	 * The single touch record reused for every gesture; its type goes BEGAN, MOVED or
	 * LONG_PRESSED, then ENDED or CANCELED, and endTouch sets it back to NONE.
	 */
	private DrOvTouch m_touch;

	/**
	 * Each interaction is created once and reused: prepareModeForTouch picks and configures them
	 * for every touch, and destroyController destroys each one once.
	 */
	private DrReducibleDrawInteraction m_reducibleDrawInteraction;
	private DrCalligraphicDrawInteraction m_calligraphicDrawInteraction;
	private DrFountainDrawInteraction m_fountainDrawInteraction;
	private DrShapeDrawInteraction m_shapeDrawInteraction;
	private DrEraseInteraction m_eraseInteraction;
	private DrLassoInteraction m_lassoInteraction;
	private DrEditInteraction m_editInteraction;
	private DrLongPressInteraction m_longPressInteraction;
	private DrDirectMoveInteraction m_directMoveInteraction;

	/**
	 * Exists only for a directable layer that has a direction manager.
	 */
	private DrUnCollaborationEventHandler m_collaborationEventHandler;
	/**
	 * One instance, so that detachInput removes exactly the listener that attachInput added.
	 */
	private final TouchRelay m_touchRelay = new TouchRelay();
	/**
	 * One handler serves both scroll and zoom-end events; detachInput removes it by using this
	 * controller as the key.
	 */
	private ICmEventHandler<CmContext> m_viewportChangedHandler;

	/**
	 * Makes attachInput and detachInput run once per attach; acceptsTouches also requires it.
	 */
	private boolean m_inputAttached;
	/**
	 * True from a began callback until that touch ends or is cancelled. A second began callback
	 * while it is true is ignored, so only one touch is handled at a time.
	 */
	private boolean m_touching;
	/**
	 * Set when prepareModeForTouch rejects the touch. Moves and long presses are then dropped, and
	 * the end or cancel callback only resets the state.
	 */
	private boolean m_ignoreTouch;
	/**
	 * Makes each userDrawingStart sent to the editor window get exactly one userDrawingEnd, in
	 * endTouch.
	 */
	private boolean m_notifyingTouch;
	/**
	 * Tool mode captured when the touch starts, so a tool change during the touch does not switch
	 * interactions partway through.
	 */
	private NtDocument.ToolMode m_touchToolMode = NtDocument.ToolMode.NONE;

	/**
	 * Nesting depth of beginRegistration calls; only the outermost begin/end pair opens and closes
	 * the edit and the undo model.
	 */
	private int m_undoRegistrationDepth;
	/**
	 * Read through isHandlingDirections while handleDirections runs, including while its commands
	 * execute.
	 */
	private boolean m_handlingDirections;

	//==============================================================================================
	// Construction
	//==============================================================================================

	public DrUnUnitController(ControllerContext context, IModel model, String type) {
		super(context, model, type);
	}

	@Override
	protected Sprite createBaseSprite() {
		// With clipping off, content outside the base sprite's bounds is not cut away.
		Sprite sprite = new Sprite();
		sprite.setName("DrUnUnit");
		sprite.setClipping(false);
		return sprite;
	}

	/** Child units bind to the canvas; their unit elements then move them under their own sprite. */
	@Override
	public Sprite getBindSprite() {
		// Before init creates the canvas, children bind to the base sprite.
		return (m_canvas != null) ? m_canvas : getBaseSprite();
	}

	@Override
	public void bindToSpriteTree(DfController child, int index) {
		// A child without a sprite is left unbound.
		Sprite childSprite = child.getBaseSprite();
		if (childSprite == null) {
			return;
		}
		// When the module already holds a unit element with a sprite for this child, the child's
		// sprite goes under that sprite; it is not added again when it is already there.
		DrUnitElement element = unitElementOf(child);
		if (element != null && element.sprite() != null) {
			if (childSprite.getParent() != element.sprite()) {
				DrAcSprite.addChild(childSprite, element.sprite());
			}
			return;
		}
		// Otherwise the sprite goes to the canvas only when it has no parent yet, so a sprite that
		// an element has already taken is not pulled back.
		if (childSprite.getParent() == null) {
			getBindSprite().addChild(childSprite);
		}
	}

	/** The unit element holding the child unit, or null (also before the module exists). */
	private DrUnitElement unitElementOf(DfController child) {
		// Each guard returns null instead of calling into a context that is not fully built.
		if (m_context == null || m_context.elementManager() == null || child == null) {
			return null;
		}
		return m_context.getUnitElementByChildUnitController(child);
	}

	@Override
	public void unbindFromSpriteTree(DfController child) {
		// Detaches the sprite from whichever parent holds it, whether the canvas or an element's
		// sprite.
		Sprite childSprite = child.getBaseSprite();
		if (childSprite != null && childSprite.getParent() != null) {
			childSprite.getParent().removeChild(childSprite);
		}
	}

	@Override
	protected void init(ControllerContext context) {
		// The base controller is set up before the model is read below.
		super.init(context);

		// The canvas is created before the context so that setCanvas below can pass it to the
		// module.
		m_canvas = new Sprite();
		m_canvas.setName("DrUnCanvas");
		m_canvas.setClipping(false);
		getBaseSprite().addChild(m_canvas);

		// Module model
		IModel model = getModel();
		IModel moduleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MODULE, model);
		// Data saved without a module model gets an empty one, which is stored back into the model
		// so that later saves include it.
		if (moduleModel == null) {
			moduleModel = DrModule.newEmptyModuleModelWithFamily(model);
			DrAcModel.setModelPropertyForName(MODEL_PROPERTY_MODULE, moduleModel, model);
		}
		// Every load stamps the running program's version and revision; the modified pair is
		// written only by markModified.
		model.setProperty(MODEL_PROPERTY_LOADED_VERSION, VERSION);
		model.setProperty(MODEL_PROPERTY_LOADED_REVISION, REVISION);

		// Context
		m_context = new DrUnUnitContext();
		m_context.setController(this);
		m_context.setControllerContext(context);
		m_context.setVersion(VERSION);
		// The data's own revision is used, with REVISION as the fallback when the model has none.
		m_context.setRevision(DrAcModel.intPropertyForName(MODEL_PROPERTY_REVISION, REVISION, model));
		m_context.setDirectionVersion(DIRECTION_VERSION);
		String startCount = DrAcModel.stringPropertyForName(MODEL_PROPERTY_START_COUNT, model);
		// The start count is kept in DrUtIdGenerator string form; when it is missing, counting
		// starts at 0.
		m_context.setStartCount(startCount != null ? DrUtIdGenerator.numberFromString(startCount) : 0);
		m_context.setModel(moduleModel);
		m_context.setCanvas(m_canvas);
		// handleImage reads images through the context, so the settings are built only after the
		// context exists.
		m_context.setSettings(createSettings());
		m_context.setReadOnly(isReadonly());
		m_context.setIdPrefix(0);
		m_context.setNotifyUnit(true);

		// These constants are also the uids of the overlay layers built in
		// createInteractionObjects.
		m_context.setStrokeLayerId(LAYER_ID_STROKE);
		m_context.setLassoLayerId(LAYER_ID_LASSO);
		m_context.setEraserLayerId(LAYER_ID_ERASER);
		m_context.setRubberBandLayerId(LAYER_ID_RUBBER_BAND);
		m_context.setHighlightLayerId(LAYER_ID_HIGHLIGHT);
		m_context.setHighlightImageLayerId(LAYER_ID_HIGHLIGHT_IMAGE);
		m_context.setEffectLayerId(LAYER_ID_EFFECT);
		m_context.setMaskLayerId(LAYER_ID_MASK);
		m_context.setInformationLayerId(LAYER_ID_INFORMATION);

		// The current frame, effect and mask styles are captured once here as the defaults.
		m_context.setDefaultRubberBandFrameStyle(m_context.currentRubberBandFrameStyle());
		m_context.setDefaultGroupFrameStyle(m_context.currentGroupFrameStyle());
		m_context.setDefaultUnitFrameStyle(m_context.currentUnitFrameStyle());
		m_context.setDefaultShapeFrameStyle(m_context.currentShapeFrameStyle());
		m_context.setDefaultLongPressEffectStyle(m_context.currentLongPressEffectStyle());
		m_context.setDefaultMaskStyle(m_context.currentMaskStyle());

		// The module reaches beginRegistration, undoModel and registerUndoModel of this class
		// through the context.
		m_context.setUndoManager(this);
		m_context.setTagProxy(new DrUnTagProxy(m_context));

		// Bounds, angle and scale are read last, once a context exists to hold them.
		updateContentPropertiesFromModel();
	}

	@Override
	protected void initAfter(ControllerContext context, int index) {
		super.initAfter(context, index);

		// The module restores the elements now that the child units exist, and moves each unit's
		// sprite under its element.
		m_module = new DrModule(m_context);
		// When the context reports cancelled initialization, no collaboration, tag handling or
		// interaction objects are set up. m_overlay then stays null, so input is never attached.
		if (m_context.cancelInitialization()) {
			return;
		}
		// The mesh needs both the content bounds set in init and the module's mesh manager, so it
		// can only be sized now.
		updateMeshBounds();

		// Collaboration: commands are sent only while this layer is shared.
		NsDirectionManager directionManager = getDirectionManager();
		if (directionManager != null && isDirectable()) {
			// The context's collaboration manager is set only here; preDestroyController tests it
			// to know whether this controller registered itself as a handler.
			m_context.setCollaborationManager(this);
			directionManager.registerHandler(this);
			m_collaborationEventHandler = new DrUnCollaborationEventHandler(m_context);
			m_collaborationEventHandler.enable();
		}

		// Tag notification and tag handling are switched on only after the module has restored the
		// elements.
		m_context.tagProxy().setNotifierEnablement(true);
		m_context.tagProxy().setHandlerEnablement(true);

		// Overlay, gesture recognizer, modes and interactions
		createInteractionObjects();
	}

	private DrModuleSettings createSettings() {
		// Copies the unit's constants into the module settings. Points and sizes are copied into
		// new objects, so later changes to the settings leave the constants as they are.
		DrModuleSettings s = new DrModuleSettings();
		s.permittedFingerCount = PERMITTED_FINGER_COUNT;
		s.longPressDuration = LONG_PRESS_DURATION;
		s.longPressMovement = LONG_PRESS_MOVEMENT;
		s.longPressEffectCircleRadius = LONG_PRESS_EFFECT_CIRCLE_RADIUS;
		s.longPressEffectDuration = LONG_PRESS_EFFECT_DURATION;
		s.tapThreshold = TAP_THRESHOLD;
		s.uncancelThreshold = UNCANCEL_THRESHOLD;
		s.rotationStep = ROTATION_STEP;
		s.hitTestMargin = HIT_TEST_MARGIN;
		s.rubberBandFramePadding = RUBBER_BAND_FRAME_PADDING;
		s.groupFramePadding = GROUP_FRAME_PADDING;
		s.unitFramePadding = UNIT_FRAME_PADDING;
		s.shapeFramePadding = SHAPE_FRAME_PADDING;
		s.middlePointSmootherInferenceRatio1 = MIDDLE_POINT_SMOOTHER_INFERENCE_RATIO_1;
		s.middlePointSmootherInferenceRatio2 = MIDDLE_POINT_SMOOTHER_INFERENCE_RATIO_2;
		s.calligrapherInferenceRatio = CALLIGRAPHER_INFERENCE_RATIO;
		s.fountainerWCDistance = FOUNTAINER_WC_DISTANCE;
		s.fountainerSCDistance = FOUNTAINER_SC_DISTANCE;
		s.focusMargin = FOCUS_MARGIN;
		s.minPenSize = MIN_PEN_SIZE;
		s.maxPenSize = MAX_PEN_SIZE;
		s.eraserMovementThreshold = ERASER_MOVEMENT_THRESHOLD;
		s.eraserSmoothness = ERASER_SMOOTHNESS;
		s.lassoMovementThreshold = LASSO_MOVEMENT_THRESHOLD;
		s.lassoSmoothness = LASSO_SMOOTHNESS;
		s.minExtraHandleableSize = new SizeF(MIN_EXTRA_HANDLEABLE_SIZE.width, MIN_EXTRA_HANDLEABLE_SIZE.height);
		s.minRubberBandSize = new SizeF(MIN_RUBBER_BAND_SIZE.width, MIN_RUBBER_BAND_SIZE.height);
		s.duplicationShift = new PointF(DUPLICATION_SHIFT.x, DUPLICATION_SHIFT.y);
		s.calligraphicStrokeSmoothness = CALLIGRAPHIC_STROKE_SMOOTHNESS;
		s.fountainStrokeSmoothness = FOUNTAIN_STROKE_SMOOTHNESS;
		s.simpleStrokeSmoothness = SIMPLE_STROKE_SMOOTHNESS;
		s.recognizeMouse = RECOGNIZE_MOUSE;
		s.reducerDelta = REDUCER_DELTA;
		s.reducerRealtimeDelta = REDUCER_REALTIME_DELTA;
		s.restrictPenToRegisteredId = RESTRICT_PEN_TO_REGISTERED_ID;
		s.rubberBandAdsorptionMargin = RUBBER_BAND_ADSORPTION_MARGIN;
		s.rubberBandMovementThreshold = RUBBER_BAND_MOVEMENT_THRESHOLD;
		s.lineDashBaseInterval1 = SYSTEM_PEN_LINE_DASH_BASE_INTERVAL_1;
		s.lineDashBaseInterval2 = SYSTEM_PEN_LINE_DASH_BASE_INTERVAL_2;
		s.highlightBaseMargin = HIGHLIGHT_BASE_MARGIN;
		// Each highlight colour is built from separate red, green and blue constants, with full
		// alpha.
		s.highlightBaseColor = Color.rgb(HIGHLIGHT_BASE_COLOR_RED, HIGHLIGHT_BASE_COLOR_GREEN, HIGHLIGHT_BASE_COLOR_BLUE);
		s.highlightBaseColor2 = Color.rgb(HIGHLIGHT_BASE_COLOR_2_RED, HIGHLIGHT_BASE_COLOR_2_GREEN, HIGHLIGHT_BASE_COLOR_2_BLUE);
		s.highlightBaseColor3 = Color.rgb(HIGHLIGHT_BASE_COLOR_3_RED, HIGHLIGHT_BASE_COLOR_3_GREEN, HIGHLIGHT_BASE_COLOR_3_BLUE);
		s.highlightMinLineWidth = HIGHLIGHT_MIN_LINE_WIDTH;
		s.highlightBaseAlpha = HIGHLIGHT_BASE_ALPHA;
		s.highlightEditAlpha = HIGHLIGHT_EDIT_ALPHA;
		s.highlightImageSurplusRatio = HIGHLIGHT_IMAGE_SURPLUS_RATIO;
		s.highlightImageUpdateThreshold = HIGHLIGHT_IMAGE_UPDATE_THRESHOLD;
		s.highlightDropShadowOffset = new PointF(HIGHLIGHT_DROP_SHADOW_OFFSET.x, HIGHLIGHT_DROP_SHADOW_OFFSET.y);
		s.highlightDropShadowBlur = HIGHLIGHT_DROP_SHADOW_BLUR;
		s.displayableCanvasBoundaryLimit = DISPLAYABLE_CANVAS_BOUNDARY_LIMIT;

		// Rubber band handles
		Bitmap midpoint = handleImage(RUBBER_BAND_X_RESIZE_HANDLE_IMAGE_NAME, false);
		// Midpoint handles take the x-resize image and corners the xy-resize image; each image is
		// loaded once and shared by its four positions.
		Bitmap corner = handleImage(RUBBER_BAND_XY_RESIZE_HANDLE_IMAGE_NAME, false);
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_X_RESIZE_HANDLE_POSITION_0, RUBBER_BAND_X_RESIZE_HANDLE_FUNCTION_TYPE, midpoint);
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_X_RESIZE_HANDLE_POSITION_1, RUBBER_BAND_X_RESIZE_HANDLE_FUNCTION_TYPE, midpoint);
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_Y_RESIZE_HANDLE_POSITION_0, RUBBER_BAND_Y_RESIZE_HANDLE_FUNCTION_TYPE, midpoint);
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_Y_RESIZE_HANDLE_POSITION_1, RUBBER_BAND_Y_RESIZE_HANDLE_FUNCTION_TYPE, midpoint);
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_0, RUBBER_BAND_XY_RESIZE_HANDLE_FUNCTION_TYPE, corner);
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_1, RUBBER_BAND_XY_RESIZE_HANDLE_FUNCTION_TYPE, corner);
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_2, RUBBER_BAND_XY_RESIZE_HANDLE_FUNCTION_TYPE, corner);
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_3, RUBBER_BAND_XY_RESIZE_HANDLE_FUNCTION_TYPE, corner);
		// Scale handles use the filled fallback drawing; the rotate handles below pass true and so
		// fall back to a ring.
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_UPPER_SCALE_HANDLE_POSITION, RUBBER_BAND_UPPER_SCALE_HANDLE_FUNCTION_TYPE,
				handleImage(RUBBER_BAND_UPPER_SCALE_HANDLE_IMAGE_NAME, false));
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_LOWER_SCALE_HANDLE_POSITION, RUBBER_BAND_LOWER_SCALE_HANDLE_FUNCTION_TYPE,
				handleImage(RUBBER_BAND_LOWER_SCALE_HANDLE_IMAGE_NAME, false));
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_LEFT_ROTATE_HANDLE_POSITION, RUBBER_BAND_LEFT_ROTATE_HANDLE_FUNCTION_TYPE,
				handleImage(RUBBER_BAND_LEFT_ROTATE_HANDLE_IMAGE_NAME, true));
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_RIGHT_ROTATE_HANDLE_POSITION, RUBBER_BAND_RIGHT_ROTATE_HANDLE_FUNCTION_TYPE,
				handleImage(RUBBER_BAND_RIGHT_ROTATE_HANDLE_IMAGE_NAME, true));
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_LEFT_STEP_ROTATE_HANDLE_POSITION, RUBBER_BAND_LEFT_STEP_ROTATE_HANDLE_FUNCTION_TYPE,
				handleImage(RUBBER_BAND_LEFT_STEP_ROTATE_HANDLE_IMAGE_NAME, true));
		s.setRubberBandHandleSettingsForPosition(RUBBER_BAND_RIGHT_STEP_ROTATE_HANDLE_POSITION, RUBBER_BAND_RIGHT_STEP_ROTATE_HANDLE_FUNCTION_TYPE,
				handleImage(RUBBER_BAND_RIGHT_STEP_ROTATE_HANDLE_IMAGE_NAME, true));
		s.rubberBandExtraHandleImage = handleImage(RUBBER_BAND_EXTRA_HANDLE_IMAGE_NAME, false);
		return s;
	}

	/**
	 * The handle image of the given drawable name; when the drawable is not there, a plain round
	 * handle (a ring for rotation handles) is drawn instead.
	 */
	private Bitmap handleImage(String name, boolean ring) {
		// The context is asked for the image only when it exists.
		Bitmap image = null;
		if (m_context != null) {
			image = m_context.getImageWithResourceName(name, false, null);
		}
		if (image != null) {
			return image;
		}
		// Fallback drawing: a 30-pixel square bitmap with a circle of radius 12 (15 minus 3) at
		// its centre, first filled, then outlined with a 3-pixel stroke. A ring is white with a
		// frame-coloured outline; a plain handle is frame-coloured with a white outline.
		final int size = 30;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int frame = Color.rgb(RUBBER_BAND_FRAME_LINE_COLOR_RED, RUBBER_BAND_FRAME_LINE_COLOR_GREEN, RUBBER_BAND_FRAME_LINE_COLOR_BLUE);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(ring ? Color.WHITE : frame);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(ring ? frame : Color.WHITE);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3, paint);
		return bitmap;
	}

	private void createInteractionObjects() {
		// Layers are added in this fixed order, from the stroke drawer to the effect layer; each
		// uid matches a layer id given to the context in init.
		m_overlay = new DrOvOverlay();
		m_overlay.setUid(OVERLAY_ID_DEFAULT);
		{
			DrOvDrawerLayer layer = new DrOvDrawerLayer();
			layer.setUid(LAYER_ID_STROKE);
			m_overlay.addLayer(layer);
		}
		{
			DrOvDrawerLayer layer = new DrOvDrawerLayer();
			layer.setUid(LAYER_ID_LASSO);
			m_overlay.addLayer(layer);
		}
		{
			DrOvDrawerLayer layer = new DrOvDrawerLayer();
			layer.setUid(LAYER_ID_ERASER);
			m_overlay.addLayer(layer);
		}
		{
			DrOvGraphicsLayer layer = new DrOvGraphicsLayer();
			layer.setUid(LAYER_ID_HIGHLIGHT_IMAGE);
			layer.setAutoVisible(true);
			m_overlay.addLayer(layer);
		}
		{
			DrOvGraphicsLayer layer = new DrOvGraphicsLayer();
			layer.setUid(LAYER_ID_HIGHLIGHT);
			layer.setAutoVisible(true);
			layer.setOptimizeStyleAndMarginForZoom(true);
			m_overlay.addLayer(layer);
		}
		{
			DrOvMaskLayer layer = new DrOvMaskLayer();
			layer.setUid(LAYER_ID_MASK);
			layer.setAutoVisible(true);
			m_overlay.addLayer(layer);
		}
		{
			DrOvRubberBandLayer layer = new DrOvRubberBandLayer();
			layer.setUid(LAYER_ID_RUBBER_BAND);
			layer.setAutoVisible(true);
			m_overlay.addLayer(layer);
		}
		{
			DrOvGraphicsLayer layer = new DrOvGraphicsLayer();
			layer.setUid(LAYER_ID_INFORMATION);
			layer.setAutoVisible(true);
			layer.setIgnoreCoordinates(true);
			m_overlay.addLayer(layer);
		}
		{
			DrOvEffectLayer layer = new DrOvEffectLayer();
			layer.setUid(LAYER_ID_EFFECT);
			m_overlay.addLayer(layer);
		}

		// The recognizer reports back to this class through the DrGsGestureEventListener
		// callbacks.
		m_recognizer = new DrGsGestureRecognizer();
		m_recognizer.setUid(RECOGNIZER_UID);
		m_recognizer.setPermittedFingerCount(PERMITTED_FINGER_COUNT);
		m_recognizer.setRecognizeMouse(RECOGNIZE_MOUSE);
		m_recognizer.setUncancelThreshold(UNCANCEL_THRESHOLD);
		// A long-press duration of 0 is passed when long press is disabled in the context.
		m_recognizer.setLongPressDuration(m_context.longPressEnabled() ? m_context.longPressDuration() : 0);
		m_recognizer.setLongPressMovement(LONG_PRESS_MOVEMENT);
		m_recognizer.addEventListener(this);

		// The touch starts as a finger touch of type NONE, tied to the overlay the interactions
		// draw on.
		m_touch = new DrOvTouch();
		m_touch.setUid(TOUCH_UID);
		m_touch.setDevice(DrOvTouch.Device.FINGER);
		m_touch.setType(DrOvTouch.Type.NONE);
		m_touch.setOverlay(m_overlay);

		// The mode and every interaction are built on the same context.
		m_mode = new DrMode(m_context);

		m_reducibleDrawInteraction = new DrReducibleDrawInteraction(m_context);
		m_calligraphicDrawInteraction = new DrCalligraphicDrawInteraction(m_context);
		m_fountainDrawInteraction = new DrFountainDrawInteraction(m_context);
		m_shapeDrawInteraction = new DrShapeDrawInteraction(m_context);
		m_eraseInteraction = new DrEraseInteraction(m_context);
		m_lassoInteraction = new DrLassoInteraction(m_context);
		m_editInteraction = new DrEditInteraction(m_context);
		m_longPressInteraction = new DrLongPressInteraction(m_context);
		m_directMoveInteraction = new DrDirectMoveInteraction(m_context);
	}

	@Override
	public void preDestroyController(ControllerContext context) {
		// The closing flag is set before anything is torn down here, and it is set again in
		// destroyController.
		m_context.setControllerIsClosing(true);
		detachInput();

		NsDirectionManager directionManager = getDirectionManager();
		// Unregisters only when initAfter registered this controller, which is exactly the case in
		// which it became the context's collaboration manager.
		if (directionManager != null && m_context.collaborationManager() == this) {
			directionManager.unregisterHandler(this);
		}
		if (m_collaborationEventHandler != null) {
			m_collaborationEventHandler.destroy();
			m_collaborationEventHandler = null;
		}
		// Tag handling is switched off, but the proxy itself is kept; destroyController destroys
		// it.
		if (m_context.tagProxy() != null && m_context.tagProxy().handlerEnablement()) {
			m_context.tagProxy().setHandlerEnablement(false);
		}
		super.preDestroyController(context);
	}

	@Override
	public void destroyController(ControllerContext context) {
		// The touch is cancelled before anything is destroyed, so the mode receives the cancel
		// while the interactions still exist.
		m_context.setControllerIsClosing(true);
		cancelTouch();
		detachInput();

		if (m_mode != null) {
			// The interactions are taken out of the mode first, so that each is destroyed once,
			// below.
			for (DrMode.Process process : new DrMode.Process[] { DrMode.Process.NORMAL_TOUCH,
					DrMode.Process.NORMAL_SELECT, DrMode.Process.LONG_PRESS }) {
				m_mode.setInteractionForTouch(m_touch, null, process);
			}
			m_mode.destroy();
			m_mode = null;
		}
		// allInteractions can hold nulls, for example when initAfter returned before
		// createInteractionObjects ran, so each entry is checked.
		for (DrInteraction interaction : allInteractions()) {
			if (interaction != null) {
				interaction.destroy();
			}
		}
		m_reducibleDrawInteraction = null;
		m_calligraphicDrawInteraction = null;
		m_fountainDrawInteraction = null;
		m_shapeDrawInteraction = null;
		m_eraseInteraction = null;
		m_lassoInteraction = null;
		m_editInteraction = null;
		m_longPressInteraction = null;
		m_directMoveInteraction = null;

		// Removing the listeners leaves the recognizer with no reference back to this controller.
		if (m_recognizer != null) {
			m_recognizer.removeAllEventListeners();
			m_recognizer = null;
		}
		if (m_overlay != null) {
			m_overlay.destroy();
			m_overlay = null;
		}
		// The tag proxy and the module are destroyed before the context they were built on, which
		// goes last, just before the base class.
		if (m_context.tagProxy() != null) {
			m_context.tagProxy().destroy();
		}
		if (m_module != null) {
			m_module.destroy();
			m_module = null;
		}
		m_context.destroy();

		super.destroyController(context);
	}

	private List<DrInteraction> allInteractions() {
		// A fixed-size list over the current fields; its entries are null before
		// createInteractionObjects and after destroyController.
		return Arrays.<DrInteraction>asList(m_reducibleDrawInteraction, m_calligraphicDrawInteraction,
				m_fountainDrawInteraction, m_shapeDrawInteraction, m_eraseInteraction, m_lassoInteraction,
				m_editInteraction, m_longPressInteraction, m_directMoveInteraction);
	}

	//==============================================================================================
	// Content properties
	//==============================================================================================

	/** Takes the content bounds, angle and scale from the model (the page size when unset). */
	private void updateContentPropertiesFromModel() {
		// A width or height of 0 or less falls back to the paper size when the page is an
		// NtPageController; on other pages the model's values stay and are clamped to at least 0
		// below.
		float width = getWidth();
		float height = getHeight();
		if (width <= 0 || height <= 0) {
			DfPageController page = pageController();
			if (page instanceof NtPageController) {
				width = ((NtPageController) page).getPaperWidth();
				height = ((NtPageController) page).getPaperHeight();
			}
		}
		m_context.setContentBounds(new RectEx(getX(), getY(), Math.max(width, 0), Math.max(height, 0)));
		m_context.setContentAngleInRadians((float) getRotation());
		// A scale of 0 or less is stored as 1.
		double scale = getContentScale();
		m_context.setContentScale(scale > 0 ? (float) scale : 1.0f);
	}

	/**
	 * Gives the element mesh its area: the content bounds (the page when they are empty), enlarged
	 * MESH_SIZE_MAGNIFICATION_RATE times about their centre so that elements dragged off the
	 * page stay searchable.
	 */
	private void updateMeshBounds() {
		// Does nothing until the module has made the mesh manager.
		if (m_context == null || m_context.meshManager() == null) {
			return;
		}
		RectEx base = m_context.contentBounds();
		if (base == null || base.width <= 0 || base.height <= 0) {
			base = m_context.areaBounds();
		}
		// When neither the content bounds nor the area bounds have any area, a 1000 by 1000 square
		// at the origin is used.
		if (base == null || IOSUtil.CGRectIsNull(base) || base.width <= 0 || base.height <= 0) {
			base = new RectEx(0, 0, 1000, 1000);
		}
		// Example with a rate of 3: bounds (0, 0, 1000, 1000) have their centre at (500, 500), so
		// the mesh is 3000 by 3000 with its origin at (-1000, -1000).
		float width = base.width * MESH_SIZE_MAGNIFICATION_RATE;
		float height = base.height * MESH_SIZE_MAGNIFICATION_RATE;
		float centerX = base.x + base.width / 2;
		float centerY = base.y + base.height / 2;
		m_context.meshManager().updateBounds(new RectEx(centerX - width / 2, centerY - height / 2, width, height));
	}

	/** Writes the context's content bounds, angle and scale to the model and the sprite. */
	public void applyContentProperties() {
		// Without a context the call is logged and nothing is written.
		if (m_context == null) {
			DrUtLogger.error(0, null);
			return;
		}
		RectEx bounds = m_context.contentBounds();
		GeometricProps props = new GeometricProps();
		props.origin = new PointF(bounds.x, bounds.y);
		props.size = new SizeF(bounds.width, bounds.height);
		props.rotation = m_context.contentAngleInRadians();
		props.contentScale = m_context.contentScale();

		// The model geometry and the sprite geometry get the same values; the mesh is then resized
		// to the new bounds and the data is marked modified.
		setX(bounds.x);
		setY(bounds.y);
		setWidth(bounds.width);
		setHeight(bounds.height);
		setRotation(m_context.contentAngleInRadians());
		setContentScale(m_context.contentScale());
		setSpriteGeometry(props);
		updateMeshBounds();
		markModified();
	}

	/**
	 * Converts bounds given in global (stage) coordinates at globalZoom into this canvas:
	 * origin and size of the bounds, the canvas's rotation and the zoom the canvas is shown at.
	 * @return false when there is no canvas yet
	 */
	public boolean checkLocalValueOfGlobalBounds(RectF globalBounds, float globalZoom, GeometricProps outProps) {
		// Missing canvas or arguments are logged, and outProps is left untouched.
		if (m_canvas == null || globalBounds == null || outProps == null) {
			DrUtLogger.error(0, null);
			return false;
		}
		// Only the centre is converted into canvas coordinates; width and height are divided by
		// the accumulated scale instead, so rotation does not enlarge them.
		PointF center = DrAcSprite.localPointFromGlobalPoint(new PointF(globalBounds.centerX(), globalBounds.centerY()), m_canvas);
		float scale = 1.0f;
		Sprite sprite = m_canvas;
		// Multiplies together the scale of the canvas and of every ancestor. A sprite with unequal
		// x and y scale contributes their geometric mean: sx 2 and sy 8 give 4.
		while (sprite != null) {
			float sx = DrAcSprite.scaleX(sprite), sy = DrAcSprite.scaleY(sprite);
			scale *= (sx == sy) ? sx : (float) Math.sqrt(Math.abs(sx * sy));
			sprite = DrAcSprite.parent(sprite);
		}
		// A zero scale anywhere in the chain makes the conversion impossible, so it is logged and
		// false is returned.
		if (scale == 0) {
			DrUtLogger.error(1, null);
			return false;
		}
		// Example: a global box 400 wide under a total scale of 4 is 100 wide on the canvas, and
		// contentScale becomes globalZoom times 4.
		float width = globalBounds.width() / scale;
		float height = globalBounds.height() / scale;
		outProps.origin = new PointF(center.x - width / 2, center.y - height / 2);
		outProps.size = new SizeF(width, height);
		outProps.rotation = m_context.displayAngleInRadians();
		outProps.contentScale = globalZoom * scale;
		return true;
	}

	/**
	 * Stamps the running version and revision as the last to modify the data; it is called after
	 * content changes, after each registration and after undo or redo.
	 */
	private void markModified() {
		IModel model = getModel();
		if (model != null) {
			model.setProperty(MODEL_PROPERTY_MODIFIED_VERSION, VERSION);
			model.setProperty(MODEL_PROPERTY_MODIFIED_REVISION, REVISION);
		}
	}

	//==============================================================================================
	// Input: focus, page activation and tool mode
	//==============================================================================================

	@Override
	public void setFocus(NtFocusOption option) {
		// Input is attached after the base class has taken the focus.
		super.setFocus(option);
		attachInput();
	}

	@Override
	public void killFocus(boolean force) {
		// The touch is cancelled and the selection dropped before input is detached, so the mode
		// receives the cancel while the overlay is still attached.
		cancelTouch();
		deselect();
		detachInput();
		super.killFocus(force);
	}

	@Override
	public void pageActivated(DfPageController pageController) {
		super.pageActivated(pageController);
		// Input is attached on page activation only when this unit holds the focus.
		if (hasFocusSafely()) {
			attachInput();
		}
	}

	@Override
	public void pageDeactivating(DfPageController pageController) {
		// A touch in progress is cancelled before the page goes away.
		cancelTouch();
		detachInput();
		super.pageDeactivating(pageController);
	}

	@Override
	public boolean listenBroadcast(BroadcastContext eventContext) {
		// A tool change ends any touch. The selection survives only a change to SELECT, ARRANGE or
		// PEN, lassoes are always cleared, and the broadcast still goes on to the base class.
		if (eventContext instanceof NtToolModeChangedContext) {
			NtDocument.ToolMode toolMode = ((NtToolModeChangedContext) eventContext).getToolMode();
			cancelTouch();
			if (toolMode != NtDocument.ToolMode.SELECT && toolMode != NtDocument.ToolMode.ARRANGE
					&& toolMode != NtDocument.ToolMode.PEN) {
				deselect();
			}
			if (m_context != null) {
				m_context.clearAllLassoes();
			}
		}
		return super.listenBroadcast(eventContext);
	}

	private boolean hasFocusSafely() {
		// Any runtime exception while reading the frame or the focus counts as not focused.
		try {
			return getAppFrame() != null && hasFocus();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Starts taking the viewport's touches and shows the overlay over the page. */
	private void attachInput() {
		// A second call while attached, or any call before the overlay exists, returns at once.
		if (m_inputAttached || m_overlay == null) {
			return;
		}
		Viewport viewport = getViewport();
		NtNoteController note = getNoteController();
		// Without a viewport, note or event manager the flag stays false, so a later focus or page
		// activation can try again.
		if (viewport == null || note == null) {
			return;
		}
		NtInteractiveEventManager events = getInteractiveEventManager();
		if (events == null) {
			return;
		}
		// The overlay becomes the viewport's over-layer stage and the recognizer's base view
		// before any listener is added.
		viewport.getOverLayer().setStage(m_overlay);
		m_recognizer.setBaseView(m_overlay);
		m_recognizer.updateLongPressSettings();
		events.addTouchListener(m_touchRelay);
		events.addLongPressListener(m_touchRelay);

		// One handler updates the coordinates after scrolling and after zooming ends; it is
		// registered with this controller as the key, which detachInput uses to remove it.
		m_viewportChangedHandler = new ICmEventHandler<CmContext>() {
			@Override
			public void invoke(CmContext param) {
				updateCoordinates();
			}
		};
		note.onViewportScrollChangedEventListener.add(this, m_viewportChangedHandler);
		note.onViewportZoomEndEventListener.add(this, m_viewportChangedHandler);

		// The flag is set before the first coordinate update.
		m_inputAttached = true;
		updateCoordinates();
	}

	/** Stops taking touches and takes the overlay off the viewport. */
	private void detachInput() {
		// Returns at once when not attached; the flag is cleared first, so the steps below run
		// only once per attach.
		if (!m_inputAttached) {
			return;
		}
		m_inputAttached = false;
		NtInteractiveEventManager events = getInteractiveEventManager();
		if (events != null) {
			events.removeTouchListener(m_touchRelay);
			events.removeLongPressListener(m_touchRelay);
		}
		NtNoteController note = getNoteController();
		if (note != null) {
			note.onViewportScrollChangedEventListener.remove(this);
			note.onViewportZoomEndEventListener.remove(this);
		}
		m_viewportChangedHandler = null;
		Viewport viewport = getViewport();
		// The over-layer is reset only while it still shows this overlay, so a stage placed there
		// by another unit stays.
		if (viewport != null && viewport.getOverLayer().getStage() == m_overlay) {
			viewport.resetOverLayer();
		}
		// The layers are emptied, so no stroke, lasso or highlight remains for the next attach.
		if (m_overlay != null) {
			m_overlay.clearAllLayers();
		}
	}

	/** Brings the overlay and the gesture recognizer in line with the page's scroll and zoom. */
	private void updateCoordinates() {
		// Does nothing until the overlay, context and canvas exist, while the display bounds are
		// null, or when the zoom is 0 or less.
		if (m_overlay == null || m_context == null || m_canvas == null) {
			return;
		}
		RectEx displayBounds = m_context.displayBounds();
		if (IOSUtil.CGRectIsNull(displayBounds)) {
			return;
		}
		float angle = m_context.displayAngleInRadians();
		float zoom = m_context.canvasZoom();
		if (zoom <= 0) {
			return;
		}
		// Overlay and recognizer get the same bounds, angle and zoom, so the canvas points
		// reported by the recognizer match what the overlay draws.
		m_overlay.updateCoordinates(displayBounds, angle, zoom);
		m_recognizer.updateCoordinates(displayBounds, angle, zoom);
	}

	/** Passes the viewport's touches to the gesture recognizer while the tool mode needs them. */
	private class TouchRelay implements TouchListener, LongPressListener {
		@Override
		public void touchStart(TouchEvent ev) {
			if (!acceptsTouches()) {
				return;
			}
			// Coordinates are refreshed at every start, because the page may have moved since the
			// last update.
			updateCoordinates();
			m_recognizer.touchStart(ev);
		}

		@Override
		public void touchMove(TouchEvent ev) {
			if (m_recognizer != null) m_recognizer.touchMove(ev);
		}

		@Override
		public void touchEnd(TouchEvent ev) {
			if (m_recognizer != null) m_recognizer.touchEnd(ev);
		}

		@Override
		public void touchCancel(TouchEvent ev) {
			if (m_recognizer != null) m_recognizer.touchCancel(ev);
		}

		@Override
		public void longPressStart(TouchEvent ev) {
			if (m_recognizer == null) {
				return;
			}
			if (m_recognizer.touchCount() > 0) {
				// The touch already began: report the long press on it.
				long offset = (m_touch != null && m_touch.startDateTime() != null)
						? Calendar.getInstance().getTimeInMillis() - m_touch.startDateTime().getTimeInMillis() : 0;
				// Example: for a touch that started 600 ms ago the offset is 600. The report goes
				// to this class's own long-press callback, which ignores it unless a touch is
				// being handled.
				fingerTouchLongPressedAtPoint(m_touch.point(), 1, offset, RECOGNIZER_UID);
				return;
			}
			// A long press that starts a gesture is filtered the same way as a touch start.
			if (!acceptsTouches()) {
				return;
			}
			updateCoordinates();
			m_recognizer.longPressStart(ev);
		}

		@Override
		public void longPressMove(TouchEvent ev) {
			if (m_recognizer != null) m_recognizer.longPressMove(ev);
		}

		@Override
		public void longPressEnd(TouchEvent ev) {
			if (m_recognizer != null) m_recognizer.longPressEnd(ev);
		}

		@Override
		public void longPressCancel(TouchEvent ev) {
			if (m_recognizer != null) m_recognizer.longPressCancel(ev);
		}
	}

	/**
	 * Touches are taken only while input is attached, the unit is editable, the edit type is
	 * EDITMODE and the tool is pen, eraser, select or arrange.
	 */
	private boolean acceptsTouches() {
		if (!m_inputAttached || m_recognizer == null || m_context == null) {
			return false;
		}
		if (isReadonly() || m_context.readOnly()) {
			return false;
		}
		if (m_context.currentEditType() != NtDocument.EditMode.EDITMODE) {
			return false;
		}
		switch (m_context.currentToolMode()) {
			case PEN:
			case ERASER:
			case SELECT:
			case ARRANGE:
				return true;
			default:
				return false;
		}
	}

	//==============================================================================================
	// DrGsGestureEventListener: touches in canvas coordinates
	//==============================================================================================

	@Override
	public void fingerTouchBeganAtPoint(PointF point, int fingerIndex, Calendar timestamp, int recognizerId) {
		// A begin while another touch is active, or before the mode exists, is ignored.
		if (m_touching || m_mode == null) {
			return;
		}
		// The flags are set before the mode is prepared, so a rejected touch is still ended
		// properly by its end or cancel callback.
		m_touching = true;
		m_ignoreTouch = false;
		m_touchToolMode = m_context.currentToolMode();

		// The touch record is reset for the new gesture: start point and start time, a zero
		// offset, no long press and no target selection.
		m_touch.setType(DrOvTouch.Type.BEGAN);
		m_touch.setPoint(point);
		m_touch.setStartPoint(point);
		m_touch.setTimeOffset(0);
		m_touch.setStartDateTime(timestamp);
		m_touch.setLongPressed(false);
		m_touch.setTargetSelectionId(null);

		// A touch this unit does not take keeps m_touching set together with m_ignoreTouch, so its
		// later callbacks are swallowed until it ends.
		if (!prepareModeForTouch(point)) {
			m_ignoreTouch = true;
			return;
		}

		// Only pen and eraser touches tell the editor window that drawing started, and only when
		// such a window exists; endTouch sends the matching end.
		if (m_touchToolMode == NtDocument.ToolMode.PEN || m_touchToolMode == NtDocument.ToolMode.ERASER) {
			if (m_context.editorWindowController() != null) {
				m_context.editorWindowController().userDrawingStart();
				m_notifyingTouch = true;
			}
		}
		m_mode.handleTouch(m_touch);
	}

	@Override
	public void fingerTouchMovedAtPoint(PointF point, int fingerIndex, long timeOffset, int recognizerId) {
		// Moves of an ignored touch, or when no touch is active, are dropped.
		if (!m_touching || m_ignoreTouch) {
			return;
		}
		m_touch.setType(DrOvTouch.Type.MOVED);
		m_touch.setPoint(point);
		m_touch.setTimeOffset(timeOffset);
		m_mode.handleTouch(m_touch);
	}

	@Override
	public void fingerTouchLongPressedAtPoint(PointF point, int fingerIndex, long timeOffset, int recognizerId) {
		// A touch reports at most one long press: the longPressed flag set here blocks a second
		// report, such as the one TouchRelay sends for a touch already in progress.
		if (!m_touching || m_ignoreTouch || m_touch.longPressed()) {
			return;
		}
		m_touch.setType(DrOvTouch.Type.LONG_PRESSED);
		m_touch.setLongPressed(true);
		m_touch.setPoint(point);
		m_touch.setTimeOffset(timeOffset);
		m_mode.handleTouch(m_touch);
	}

	@Override
	public void fingerTouchEndedAtPoint(PointF point, int fingerIndex, long timeOffset, int recognizerId) {
		if (!m_touching) {
			return;
		}
		// An ignored touch skips the mode but still goes through endTouch.
		if (!m_ignoreTouch) {
			m_touch.setType(DrOvTouch.Type.ENDED);
			m_touch.setPoint(point);
			m_touch.setTimeOffset(timeOffset);
			m_mode.handleTouch(m_touch);
		}
		endTouch();
	}

	@Override
	public void fingerTouchCanceled(int fingerIndex, long timeOffset, int recognizerId) {
		if (!m_touching) {
			return;
		}
		// A cancel has no point, so the touch keeps its last one.
		if (!m_ignoreTouch) {
			m_touch.setType(DrOvTouch.Type.CANCELED);
			m_touch.setTimeOffset(timeOffset);
			m_mode.handleTouch(m_touch);
		}
		endTouch();
	}

	/**
	 * Clears the touch state for the next begin and closes any pending editor-window notification.
	 */
	private void endTouch() {
		m_touching = false;
		m_ignoreTouch = false;
		m_touch.setType(DrOvTouch.Type.NONE);
		if (m_notifyingTouch) {
			if (m_context.editorWindowController() != null) {
				m_context.editorWindowController().userDrawingEnd();
			}
			m_notifyingTouch = false;
		}
	}

	/** Cancels a touch in progress (tool change, focus loss, page change). */
	private void cancelTouch() {
		// The recognizer's touches are cancelled first. If a touch is still active afterwards, a
		// cancel for finger 1 with offset 0 is sent directly, so the mode and the editor window
		// are closed out without a second cancel.
		if (m_recognizer != null) {
			m_recognizer.cancelAll();
		}
		if (m_touching) {
			fingerTouchCanceled(1, 0, RECOGNIZER_UID);
		}
	}

	/**
	 * Sets the interactions and styles for the touch starting at point, by tool mode.
	 * @return false when the touch is not for this unit
	 */
	private boolean prepareModeForTouch(PointF point) {
		// Interactions left null here are cleared from the mode for this touch.
		DrInteraction normalTouch = null;
		DrInteraction normalSelect = null;
		DrInteraction longPress = null;

		switch (m_touchToolMode) {
			case PEN: {
				// A pen touch at a point the context refuses to draw on is not taken.
				if (!m_context.checkDrawabilityAtPoint(point)) {
					return false;
				}
				DrStPenStyle penStyle = m_context.currentPenStyle();
				normalTouch = drawInteractionForPenStyle(penStyle);
				// A pen type that has no draw interaction rejects the touch.
				if (normalTouch == null) {
					return false;
				}
				m_context.setStrokeStyleForTouch(m_touch, penStyle);
				// During a pen touch, edits of the selection go to the edit interaction, and a
				// long press goes to the long-press interaction when long press is enabled.
				normalSelect = m_editInteraction;
				if (m_context.longPressEnabled()) {
					longPress = m_longPressInteraction;
				}
				break;
			}
			case ERASER: {
				DrStSimplePenStyle eraserStyle = m_context.currentEraserStyle();
				// The eraser width is divided by the display zoom, so 20 at zoom 2 becomes 10; the
				// division runs only while the overlay's zoom is positive.
				if (m_overlay != null && m_overlay.zoom() > 0) {
					eraserStyle.setLineWidth(eraserStyle.lineWidth() / m_context.displayZoom());
				}
				m_context.setEraserStyleForTouch(m_touch, eraserStyle);
				normalTouch = m_eraseInteraction;
				break;
			}
			case SELECT: {
				// Whether the lasso includes only enclosed elements follows the context's
				// inclusive-lasso setting.
				m_lassoInteraction.setInclusionOnly(m_context.inclusiveLassoEnabled());
				m_context.setLassoStyleForTouch(m_touch, m_context.currentLassoStyle());
				normalTouch = m_lassoInteraction;
				normalSelect = m_editInteraction;
				if (m_context.longPressEnabled()) {
					longPress = m_longPressInteraction;
				}
				break;
			}
			case ARRANGE: {
				// Arrange sets no long-press interaction.
				normalTouch = m_directMoveInteraction;
				normalSelect = m_editInteraction;
				break;
			}
			default:
				return false;
		}

		// The rubber-band frame style is set for every tool. All three processes are then
		// assigned, nulls included, so interactions left over from a previous tool do not stay.
		m_context.setRubberBandFrameStyleForTouch(m_touch, m_context.currentRubberBandFrameStyle());
		m_mode.setInteractionForTouch(m_touch, normalTouch, DrMode.Process.NORMAL_TOUCH);
		m_mode.setInteractionForTouch(m_touch, normalSelect, DrMode.Process.NORMAL_SELECT);
		m_mode.setInteractionForTouch(m_touch, longPress, DrMode.Process.LONG_PRESS);
		return true;
	}

	/** The draw interaction for the pen, set up for marker mode as the detail view does. */
	private DrInteraction drawInteractionForPenStyle(DrStPenStyle penStyle) {
		boolean markerModeEnabled = m_context.markerModeEnabled();
		switch (penStyle.penType()) {
			case SIMPLE:
				if (penStyle instanceof DrStSimplePenStyle) {
					DrStSimplePenStyle simple = (DrStSimplePenStyle) penStyle;
					// A dashed simple pen has its dash rescaled by density over zoom; density 2 at
					// zoom 4 gives 0.5.
					if (simple.lineDash() != null && m_overlay != null && m_overlay.zoom() > 0) {
						simple.updateLineDashWithScale(m_overlay.density() / m_overlay.zoom(), true);
					}
				}
				// In shape mode a simple pen uses the shape interaction, which completes at once
				// and clears the overlay.
				if (m_context.shapeModeEnabled()) {
					m_shapeDrawInteraction.setDelayCompletion(false);
					m_shapeDrawInteraction.setDoNotClearOverlay(false);
					m_shapeDrawInteraction.setMarkerModeEnabled(markerModeEnabled);
					return m_shapeDrawInteraction;
				}
				// Without marker mode the reducible stroke delays completion and keeps the
				// overlay; with marker mode it completes at once and clears the overlay.
				m_reducibleDrawInteraction.setDelayCompletion(!markerModeEnabled);
				m_reducibleDrawInteraction.setDoNotClearOverlay(!markerModeEnabled);
				m_reducibleDrawInteraction.setMarkerModeEnabled(markerModeEnabled);
				return m_reducibleDrawInteraction;

			// Arrow pens always use the shape interaction.
			case ARROW:
				m_shapeDrawInteraction.setDelayCompletion(false);
				m_shapeDrawInteraction.setDoNotClearOverlay(false);
				m_shapeDrawInteraction.setMarkerModeEnabled(markerModeEnabled);
				return m_shapeDrawInteraction;

			case CALLIGRAPHIC: {
				DrStCalligraphicPenStyle calligraphic = (DrStCalligraphicPenStyle) penStyle;
				switch (calligraphic.inkType()) {
					// Gradation and two-colour ink complete at once whatever the marker mode;
					// other inks follow the same marker rule as the reducible stroke.
					case GRADATION:
					case TWO_COLORS:
						m_calligraphicDrawInteraction.setDelayCompletion(false);
						m_calligraphicDrawInteraction.setDoNotClearOverlay(false);
						break;
					default:
						m_calligraphicDrawInteraction.setDelayCompletion(!markerModeEnabled);
						m_calligraphicDrawInteraction.setDoNotClearOverlay(!markerModeEnabled);
						break;
				}
				m_calligraphicDrawInteraction.setMarkerModeEnabled(markerModeEnabled);
				return m_calligraphicDrawInteraction;
			}

			case FOUNTAIN:
				m_fountainDrawInteraction.setDelayCompletion(false);
				m_fountainDrawInteraction.setDoNotClearOverlay(false);
				m_fountainDrawInteraction.setMarkerModeEnabled(markerModeEnabled);
				return m_fountainDrawInteraction;

			// An unknown pen type gives null, which rejects the touch.
			default:
				return null;
		}
	}

	/** A proxy that feeds touches from outside (the detail view) into this unit's drawing. */
	public DrUnExternalInteractionProxy getExternalInteractionProxy() {
		// Each call returns a new proxy, and all of them share this unit's context.
		return new DrUnExternalInteractionProxy(m_context);
	}

	//==============================================================================================
	// DrUndoManager
	//==============================================================================================

	@Override
	public void beginRegistration() {
		// The depth is read before it is incremented, so only the call that finds 0 opens an edit
		// and an undo model. For example, going from 0 to 1 opens them; going from 1 to 2 only
		// counts.
		if (m_undoRegistrationDepth++ > 0) {
			return;
		}
		EditContext editContext = beginEdit(null);
		// The undo model is made for this controller with the drawing undo type and stamped with
		// the revision that the registered performer is told to read.
		IModel undoModel = NtControllerUndoPerformer.makeNewUndoModelForController(this, UNDO_MODEL_TYPE, VERSION);
		undoModel.setProperty(UNDO_MODEL_PROPERTY_REVISION, REVISION);
		// The edit context and the undo model stay in the shared context until endRegistration;
		// undoModel() and registerUndoModel read them from there.
		m_context.setUndoEditContext(editContext);
		m_context.setUndoModel(undoModel);
		m_context.setUndoRegistering(true);
	}

	@Override
	public void endRegistration() {
		// An end without a matching begin is logged and changes nothing.
		if (m_undoRegistrationDepth <= 0) {
			DrUtLogger.error(0, null);
			return;
		}
		// Only the end that brings the depth back to 0 closes the step; after two begins, the
		// first end returns with the depth at 1.
		if (--m_undoRegistrationDepth > 0) {
			return;
		}
		EditContext editContext = m_context.undoEditContext();
		IModel undoModel = m_context.undoModel();
		// The context is cleared before the undo model is passed on, so nothing registered from
		// now on lands in the closed model.
		m_context.setUndoRegistering(false);
		m_context.setUndoModel(null);
		m_context.setUndoEditContext(null);
		if (undoModel != null) {
			// An undo model holding at least one command becomes an undo step of the edit. An
			// empty one, or one with no edit to add it to, is destroyed.
			if (undoModel.getFirstChild() != null && editContext != null) {
				editContext.addUndo(undoModel, true);
			} else {
				undoModel.destroy();
			}
		}
		// The edit is ended after its undo was added, and the data is marked modified even when
		// nothing was recorded.
		if (editContext != null) {
			endEdit(editContext);
		}
		markModified();
	}

	@Override
	public IModel undoModel() {
		// Outside a registration the module model is returned, so command models are still created
		// in the drawing data's family.
		IModel undoModel = m_context.undoModel();
		return (undoModel != null) ? undoModel : m_context.model();
	}

	@Override
	public void registerUndoModel(IModel commandModel) {
		// Works only between beginRegistration and endRegistration; at other times the call is
		// logged and the command model is left unattached.
		IModel undoModel = m_context.undoModel();
		if (undoModel == null || commandModel == null) {
			DrUtLogger.error(0, null);
			return;
		}
		DrAcModel.addChild(commandModel, undoModel);
	}

	/** Undoes (in reverse order) or redoes the commands recorded in the undo model. */
	@Override
	public void performUndoOrRedo(boolean isUndo, IModel undoModel) {
		// Commands are rebuilt from the undo model's children in sibling order. Children that fail
		// checkCommandModel are skipped, and commands that cannot be restored are destroyed.
		if (m_context == null || undoModel == null || m_context.commandManager() == null) {
			return;
		}
		List<DrCommand> commands = new ArrayList<DrCommand>();
		for (IModel commandModel = undoModel.getFirstChild(); commandModel != null; commandModel = commandModel.getNextSibling()) {
			if (!DrCommand.checkCommandModel(commandModel)) {
				continue;
			}
			DrCommand command = new DrCommand(m_context);
			if (command.restoreFromModel(commandModel)) {
				commands.add(command);
			} else {
				command.destroy();
			}
		}
		// An undo model with no usable command does nothing and is not marked modified.
		if (commands.isEmpty()) {
			return;
		}
		// The disable-undo-registration flag is saved and set for the replay. The finally block
		// restores its old value and clears the undo, redo and by-self flags even when execution
		// throws.
		boolean disableUndo = m_context.disableUndoRegistrationForUnit();
		m_context.setDisableUndoRegistrationForUnit(true);
		if (isUndo) m_context.setIsUndoing(true); else m_context.setIsRedoing(true);
		m_context.setUndoBySelf(true);
		try {
			m_context.commandManager().executeCommands(commands,
					isUndo ? DrCommandExecutionType.UNDO : DrCommandExecutionType.REDO);
		} finally {
			m_context.setUndoBySelf(false);
			m_context.setIsUndoing(false);
			m_context.setIsRedoing(false);
			m_context.setDisableUndoRegistrationForUnit(disableUndo);
		}
		markModified();
	}

	//==============================================================================================
	// DrCollaborationManager / INsDirectionHandler
	//==============================================================================================

	@Override
	public void sendModel(IModel model, DrCollaborationType type, DrCollaborationTarget target) {
		// Nothing is sent for a null model, a NONE type or a NONE target, or when there is no
		// direction manager.
		if (model == null || type == DrCollaborationType.NONE || target == DrCollaborationTarget.NONE) {
			return;
		}
		NsDirectionManager directionManager = getDirectionManager();
		if (directionManager == null) {
			return;
		}
		// The direction model is a temporary of the command; a copy is sent.
		IModel direction = ModelUtils.cloneModel(model);
		// It is sent under this unit's handler id; each of the two flags is true only for its own
		// type, AD_HOC or PERMANENT.
		directionManager.sendDirection(direction, getDirectionHandlerID(),
				type == DrCollaborationType.AD_HOC, type == DrCollaborationType.PERMANENT,
				getPageController(), layerController());
	}

	@Override
	public String getDirectionHandlerID() {
		// The unit id is the handler id that sendModel passes along with every direction.
		return getUnitId();
	}

	/** Executes the directions received from other members; they are not recorded for undo. */
	@Override
	public void handleDirections(List<NsReceivedDirection> receivedDirections, INsDirectionObserver observer, Runnable onCompleted) {
		// The disposer is disposed and onCompleted is run in the finally block, so both happen
		// even when a command throws; m_handlingDirections is true for the whole loop.
		StageQueueingDisposer disposer = new StageQueueingDisposer(getStage());
		m_handlingDirections = true;
		try {
			for (NsReceivedDirection received : receivedDirections) {
				Object object = received.direction();
				// Entries that are not models, or from which no direction can be restored, are
				// reported to the observer as unknown and skipped.
				if (!(object instanceof IModel)) {
					if (observer != null) observer.unknownDataFound(received);
					continue;
				}
				DrDirection direction = DrDirection.restoreDirectionFromModel((IModel) object, m_context);
				if (direction == null) {
					if (observer != null) observer.unknownDataFound(received);
					continue;
				}
				DrCommand command = new DrCommand(m_context);
				command.setDirection(direction);
				// Each direction runs at once as its own command with NORMAL execution, not
				// through registerDirection.
				m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
			}
			// The observer is told of a modification once after the loop, even when every entry
			// was unknown.
			if (observer != null) {
				observer.documentModified();
				observer.pageContentsChanged(getPageController());
			}
		} finally {
			m_handlingDirections = false;
			disposer.dispose();
			if (onCompleted != null) {
				onCompleted.run();
			}
		}
	}

	//==============================================================================================
	// Commands
	//==============================================================================================

	/** Executes one direction as a command recorded for undo and shared with everyone. */
	private void registerDirection(DrDirection direction) {
		// Every local edit built in this class goes through here with REGISTER execution; received
		// directions, selection and deselection use NORMAL instead.
		DrCommand command = new DrCommand(m_context);
		command.setDirection(direction);
		command.setCollaborationType(DrCollaborationType.PERMANENT);
		command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
	}

	@Override
	public boolean isContainer() {
		// Reports the drawing layer as a container of child units.
		return true;
	}

	@Override
	public boolean performCommand(NtCommand command, CmContext context) {
		// Until the module's command manager exists, every command goes to the base class.
		if (m_context == null || m_context.commandManager() == null) {
			return super.performCommand(command, context);
		}
		switch (command) {
			case CMD_COPY:
				// A case that finds nothing to act on breaks out, and the command then goes to the
				// base class instead of returning true.
				if (!hasElementSelection()) break;
				copySelection();
				return true;
			case CMD_CUT:
				if (!hasElementSelection()) break;
				// Cut copies before removing, because the removal clears the selection that the
				// copy reads.
				copySelection();
				removeSelection();
				return true;
			case CMD_REMOVE:
				if (!hasElementSelection()) break;
				removeSelection();
				return true;
			// Paste needs a non-empty clipboard, which may have been filled in any drawing unit.
			case CMD_PASTE:
				if (s_clipboard.isEmpty()) break;
				paste();
				return true;
			case CMD_INSERT_PARTS:
				// Insert needs a java.io.File under "storageFile" and a unit that is not
				// read-only.
				if (context == null || !(context.getExtData("storageFile") instanceof java.io.File) || isReadonly()) break;
				insertParts((java.io.File) context.getExtData("storageFile"));
				return true;
			case CMD_INSERT_SHAPE:
				if (context == null || !(context.getExtData("storageFile") instanceof java.io.File) || isReadonly()) break;
				insertParts((java.io.File) context.getExtData("storageFile"));
				// The style in "style" is applied as a shape style to the selection, which holds
				// the inserted elements whenever insertParts added any.
				applyStyleToSelection((NtPenStyle) context.getExtData("style"), true);
				return true;
			case CMD_REGIST_PARTS:
			case CMD_REGISTERMYITEM:
				if (!hasElementSelection()) break;
				registerSelectionAsPart();
				return true;
			case CMD_DUPLICATE:
				if (!hasElementSelection()) break;
				// Duplicate goes through the shared clipboard: it replaces the clipboard's
				// contents and resets the paste count, so the copy lands one duplication shift
				// away.
				copySelection();
				paste();
				return true;
			case CMD_GROUP:
				if (!hasElementSelection()) break;
				groupSelection();
				return true;
			case CMD_UNGROUP:
				if (!hasElementSelection()) break;
				ungroupSelection();
				return true;
			case CMD_BRING_TO_FRONT:
				if (!hasElementSelection()) break;
				changeOrderOfSelection(DrChangeOrderDirection.DrChangeType.BRING_TO_FRONT);
				return true;
			case CMD_SEND_TO_BACK:
				if (!hasElementSelection()) break;
				changeOrderOfSelection(DrChangeOrderDirection.DrChangeType.SEND_TO_BACK);
				return true;
			case CMD_DRAW_SELECT_ALL:
			case CMD_SELECT_ALL:
				// Select all needs no selection and always returns true.
				selectAll();
				return true;
			case CMD_DRAW_CLEAR:
				// Clear is handled here and returns true even when nothing is removed.
				clearDrawing();
				return true;
			case CMD_CHANGE_STYLE:
			case CMD_CHANGE_SHAPE_STYLE:
				// the selection goes with the command to NtUnitController's style dialogs
				if (!hasElementSelection()) break;
				// A missing context is created so the selected elements have somewhere to go; this
				// case always ends in the base class.
				if (context == null) context = new CmContext();
				context.setExtData(ContextDef.SELECT_INFO, selectedElements());
				break;
			default:
				break;
		}
		return super.performCommand(command, context);
	}

	private boolean hasElementSelection() {
		return !selectedElements().isEmpty();
	}

	/** Elements of all current selections, in drawing order. */
	private List<DrElement> selectedElements() {
		// Element ids from every selection are gathered in a set, so an element that is in two
		// selections appears once; the element manager then supplies the elements for those ids,
		// in ascending order.
		List<DrElement> result = new ArrayList<DrElement>();
		if (m_context == null || m_context.selectionManager() == null) {
			return result;
		}
		HashSet<DrUtId> ids = new HashSet<DrUtId>();
		for (DrSelection selection : m_context.selectionManager().getAllSelections()) {
			for (DrElement element : selection.getElements()) {
				if (element != null && element.uid() != null) {
					ids.add(element.uid());
				}
			}
		}
		if (!ids.isEmpty()) {
			result.addAll(m_context.elementManager().getSortedElementsByAscending(true, ids));
		}
		return result;
	}

	private void copySelection() {
		List<DrElement> elements = selectedElements();
		// The clipboard is static and shared by every drawing unit. Under its lock the old clones
		// are destroyed before the new ones are added, and the paste count restarts at 0.
		synchronized (s_clipboard) {
			for (IModel model : s_clipboard) {
				model.destroy();
			}
			s_clipboard.clear();
			s_pasteCount = 0;
			for (DrElement element : elements) {
				// Clones are taken now, so later edits of the originals do not change what is
				// pasted; an element whose model cannot be cloned is left out.
				IModel clone = ModelUtils.cloneModel(element.model());
				if (clone != null) {
					s_clipboard.add(clone);
				}
			}
		}
	}

	private void removeSelection() {
		List<DrElement> elements = selectedElements();
		if (elements.isEmpty()) {
			return;
		}
		// The selection is read first, then cleared, and its elements are removed in one
		// registered direction.
		deselect();
		DrAddRemoveDirection direction = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
		for (DrElement element : elements) {
			direction.removeElement(element);
		}
		registerDirection(direction);
	}

	/** Adds the clipboard's elements, shifted a little more for each paste, and selects them. */
	private void paste() {
		List<DrElement> added = new ArrayList<DrElement>();
		synchronized (s_clipboard) {
			// Example: with a duplication shift of (10, 10), the first paste after a copy moves
			// the elements by (10, 10) and the second by (20, 20).
			s_pasteCount++;
			PointF shift = m_context.settings().duplicationShift;
			DrEditContext editContext = new DrEditContext();
			editContext.setTranslateContext(shift.x * s_pasteCount, shift.y * s_pasteCount);
			for (IModel source : s_clipboard) {
				DrElement element = restoreCopiedElement(source, editContext);
				if (element != null) {
					added.add(element);
				}
			}
		}
		// Elements are added outside the lock; when none were restored, nothing is added or
		// selected.
		addElements(added, true);
	}

	/** Places the elements of a library part file (LbPartsUtils' archive) on the drawing, selected. */
	private void insertParts(java.io.File partFile) {
		// The part file's models are imported into this drawing's model manager; the pre-check
		// does nothing.
		List<IModel> models = com.zenvitec.lb.LbPartsUtils.importModelsFromPartFile(partFile, m_context.model().getModelManager(),
				new com.zenvitec.nt.NtPasteDataUtil.IPreChecker() {
					@Override
					public void preCheck(IModel rootModel) {
					}
				}, null);
		// A null result means nothing was imported, and the drawing stays as it was.
		if (models == null) {
			return;
		}
		List<DrElement> added = new ArrayList<DrElement>();
		DrEditContext editContext = new DrEditContext();
		// placed where the part was drawn
		editContext.setTranslateContext(0, 0);
		for (IModel model : models) {
			// Only models of type "E" become elements; the part file's other models are not
			// placed.
			if ("E".equals(model.getModelType())) {
				DrElement element = restoreCopiedElement(model, editContext);
				if (element != null) {
					added.add(element);
				}
			}
		}
		addElements(added, true);
	}

	/** Registers the selected elements as the user's own parts item in the library (read back by insertParts). */
	private void registerSelectionAsPart() {
		// The part's model list starts with the module's "SM" and "GM" models, followed by the
		// selected element models in drawing order.
		IModel module = getModel().getPropertyAsModel(MODEL_PROPERTY_MODULE);
		List<IModel> models = new ArrayList<IModel>();
		// drawelements: style manager, group manager, then the elements
		models.add(module.getPropertyAsModel("SM"));
		models.add(module.getPropertyAsModel("GM"));
		for (DrElement element : selectedElements()) {
			models.add(element.model());
		}
		// When a PNG of the selection at scale 1, without background, can be made, it becomes the
		// thumbnail.
		byte[] image = rasterizeSelection(1.0f, false);
		java.util.Map<String, Object> postData = new java.util.HashMap<String, Object>();
		if (image != null) {
			postData.put("thumbnail", new com.zenvitec.cm.Blob(image, "image/png"));
		}
		final java.io.File partFile = com.zenvitec.lb.LbPartsUtils.exportPartFileFormModelsAsync(postData, models,
				new com.zenvitec.nt.NtPasteDataUtil.IRootModelCreator() {
					@Override
					public IModel create(IModelManager manager) {
						// The part's root model is a "drawelements" model carrying the two version
						// properties shown.
						IModel model = manager.newModel("drawelements");
						model.setProperty("version", 3);
						model.setProperty("modelVersion", 5);
						return model;
					}
				});
		// Without a part file, nothing is registered.
		if (partFile == null) {
			return;
		}
		// The file is registered on a background task, not on the calling thread.
		com.zenvitec.cm.CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
				com.zenvitec.lb.LbPartsUtils.registPart(partFile, null);
			}
		}, null, null);
	}

	/**
	 * A new element from a copy of source (in any document): a fresh id, and a fresh unit id for
	 * a unit element's unit.
	 */
	private DrElement restoreCopiedElement(IModel source, DrEditContext editContext) {
		IModel model;
		// A source from this drawing's model manager is cloned; one from another manager is
		// imported, so models from another document can be copied in.
		IModelManager manager = m_context.model().getModelManager();
		if (source.getModelManager() == manager) {
			model = ModelUtils.cloneModel(source);
		} else {
			model = manager.importModel(source, true, new com.zenvitec.df.model.ModelManagerImportContext(source.getModelManager(), manager));
		}
		if (model == null) {
			return null;
		}
		// The copy loses its "I" property, and a unit element's unit gets a newly generated unit
		// id, so the copy's unit does not share the source's unit id.
		DrAcModel.removePropertyForName("I", model);
		IModel unitModel = DrUnitElement.getUnitModelFromModel(model);
		if (unitModel != null) {
			unitModel.setProperty(ModelDef.UNITID, CmLocalIdManager.getInstance().generateSubIdWithType("unit"));
		}
		// restoreElementFromModel receives the given edit context, such as the paste shift;
		// transferAllElementsToUnitController passes null.
		return DrElement.restoreElementFromModel(model, m_context, editContext);
	}

	/** Adds elements on top as one undoable command, optionally selecting them. */
	private void addElements(List<DrElement> elements, boolean select) {
		// An empty list does nothing, not even a deselect.
		if (elements.isEmpty()) {
			return;
		}
		deselect();
		DrAddRemoveDirection direction = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
		for (DrElement element : elements) {
			// Each element gets fresh information from the context before it is added with order
			// -1, the order this class uses everywhere for on top.
			element.setInformation(m_context.generateInformation());
			direction.addElement(element, -1, null);
		}
		registerDirection(direction);
		// Selection happens after the direction has run, when the elements are in the drawing.
		if (select) {
			selectElements(elements);
		}
	}

	private void groupSelection() {
		List<DrElement> elements = selectedElements();
		// Fewer than two elements make no group.
		if (elements.size() < 2) {
			return;
		}
		deselect();
		DrGroupDirection direction = (DrGroupDirection) new DrGroupDirection().initWithContext(m_context);
		direction.addGroupWithElements(elements);
		registerDirection(direction);
		// The grouped elements are selected again once the group exists.
		selectElements(elements);
	}

	private void ungroupSelection() {
		List<DrElement> elements = selectedElements();
		// Group ids come from the selections themselves, not from the elements; when there are
		// none, nothing changes.
		Set<DrUtId> groupIds = new HashSet<DrUtId>();
		for (DrSelection selection : m_context.selectionManager().getAllSelections()) {
			if (selection.groupIds() != null) {
				groupIds.addAll(selection.groupIds());
			}
		}
		if (groupIds.isEmpty()) {
			return;
		}
		deselect();
		DrGroupDirection direction = (DrGroupDirection) new DrGroupDirection().initWithContext(m_context);
		for (DrUtId groupId : groupIds) {
			direction.removeGroup(groupId);
		}
		registerDirection(direction);
		// The former members are selected again after their groups are removed.
		selectElements(elements);
	}

	private void changeOrderOfSelection(DrChangeOrderDirection.DrChangeType changeType) {
		// All selected elements go into one direction with the same change type.
		List<DrElement> elements = selectedElements();
		DrChangeOrderDirection direction = (DrChangeOrderDirection) new DrChangeOrderDirection().initWithContext(m_context);
		direction.setChangeType(changeType);
		for (DrElement element : elements) {
			direction.changeOrderOfElement(element);
		}
		registerDirection(direction);
	}

	/** Removes every stroke, shape and arrow the user may erase ("clear all"). */
	private void clearDrawing() {
		// Units are never removed; when only own elements may be edited, other members' elements
		// stay as well.
		deselect();
		DrElementManager manager = m_context.elementManager();
		boolean ownOnly = m_context.ignoreOthersElementsInSelectionsAndEditsAndFocuses();
		DrAddRemoveDirection direction = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
		int count = 0;
		// Elements are only collected here and leave the manager when the direction is registered
		// after the loop, so the order indices stay valid while it runs.
		for (int order = 0; order < manager.elementCount(); order++) {
			DrElement element = manager.getElementByOrder(order);
			if (element == null || element.type() == DrElementType.UNIT) {
				continue;
			}
			if (ownOnly && !m_context.checkOwnElement(element)) {
				continue;
			}
			direction.removeElement(element);
			count++;
		}
		// When nothing is removable, the unused direction is destroyed and no command is
		// registered.
		if (count > 0) {
			registerDirection(direction);
		} else {
			direction.destroy();
		}
	}

	/**
	 * Unlike clear, select all includes unit elements; the own-elements filter still applies.
	 */
	private void selectAll() {
		DrElementManager manager = m_context.elementManager();
		List<DrElement> elements = new ArrayList<DrElement>();
		boolean ownOnly = m_context.ignoreOthersElementsInSelectionsAndEditsAndFocuses();
		for (int order = 0; order < manager.elementCount(); order++) {
			DrElement element = manager.getElementByOrder(order);
			if (element == null || (ownOnly && !m_context.checkOwnElement(element))) {
				continue;
			}
			elements.add(element);
		}
		deselect();
		selectElements(elements);
	}

	/** Shows the elements as one selection with its rubber band. */
	private void selectElements(List<DrElement> elements) {
		// Without an overlay no rubber band can be shown, so nothing is selected.
		if (elements.isEmpty() || m_overlay == null) {
			return;
		}
		// Coordinates are refreshed first, so the selection is laid out for the current scroll and
		// zoom.
		updateCoordinates();
		DrSelectDirection direction = (DrSelectDirection) new DrSelectDirection().initWithContext(m_context);
		direction.setOverlay(m_overlay);
		direction.setTouch(m_touch);
		for (DrElement element : elements) {
			// Inactive elements are skipped.
			if (element != null && element.isActive()) {
				direction.selectElement(element);
			}
		}
		DrCommand command = new DrCommand(m_context);
		command.setDirection(direction);
		// Selection runs as a NORMAL command, unlike the REGISTER commands of registerDirection.
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
	}

	//==============================================================================================
	// Selection (NtUnitController)
	//==============================================================================================

	@Override
	public boolean hasSelect() {
		return m_context != null && m_context.selectionManager() != null && m_context.selectionManager().hasSelection();
	}

	@Override
	public int getSelectedCount() {
		// Counts distinct elements across all selections, not the selections themselves.
		return selectedElements().size();
	}

	@Override
	public void deselect() {
		// Does nothing without a selection, which lets the edit methods call it unconditionally.
		if (!hasSelect()) {
			return;
		}
		DrDeselectDirection direction = (DrDeselectDirection) new DrDeselectDirection().initWithContext(m_context);
		// All selections are removed in one NORMAL command.
		direction.removeAllSelections();
		DrCommand command = new DrCommand(m_context);
		command.setDirection(direction);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
	}

	@Override
	public void selectUnit(NtUnitController unitController) {
		// A controller that no unit element here holds is ignored.
		DrUnitElement element = unitElementOf(unitController);
		if (element == null) {
			return;
		}
		deselect();
		selectElements(IOSUtil.<DrElement>listWithObjects(element));
	}

	@Override
	public List<NtUnitController> getSelectedUnitControllers() {
		List<NtUnitController> result = new ArrayList<NtUnitController>();
		for (DrElement element : selectedElements()) {
			if (element instanceof DrUnitElement) {
				// Unit elements whose unit is missing are left out.
				NtUnitController unit = ((DrUnitElement) element).unit();
				if (unit != null) {
					result.add(unit);
				}
			}
		}
		return result;
	}

	public boolean isSelectingStroke() {
		for (DrElement element : selectedElements()) {
			if (element.type() == DrElementType.STROKE) {
				return true;
			}
		}
		return false;
	}

	public boolean isSelectingShape() {
		for (DrElement element : selectedElements()) {
			// Arrows count as shapes here, as they do in shapeStyleFromSelection.
			if (element.type() == DrElementType.SHAPE || element.type() == DrElementType.ARROW) {
				return true;
			}
		}
		return false;
	}

	/** Id, points (page coordinates), pen and author of each selected stroke, for line extraction. */
	public List<NtStrokeInfo> getSelectedStrokeInformations() {
		List<NtStrokeInfo> result = new ArrayList<NtStrokeInfo>();
		// Without a page, paper stays null and the points are returned in canvas coordinates.
		Sprite paper = null;
		DfPageController page = pageController();
		if (page != null) {
			paper = page.getPaperSprite();
		}
		for (DrElement element : selectedElements()) {
			if (element.type() != DrElementType.STROKE) {
				continue;
			}
			PointArray strokePoints = ((DrStrokeElement) element).points();
			int count = strokePoints.size();
			List<PointF> points = new ArrayList<PointF>(count);
			for (int i = 0; i < count; i++) {
				PointF point = strokePoints.get(i);
				if (paper != null && m_canvas != null) {
					// Each point is converted from canvas coordinates to global ones, then into
					// the paper sprite's coordinates.
					point = DrAcSprite.localPointFromGlobalPoint(DrAcSprite.globalPointFromLocalPoint(point, m_canvas), paper);
				}
				points.add(point);
			}
			DrStPenStyle drStyle = (element instanceof DrStrokeElement) ? ((DrStrokeElement) element).penStyle() : null;
			// The author is built from the element's information when it has some, and is null
			// otherwise.
			NtAuthorInfo author = (element.information() != null) ? m_context.createAuthorInfoFromInformation(element.information()) : null;
			// The id string is in DrUtIdGenerator form, which convertStrokeToTextWithModels reads
			// back.
			result.add(new NtStrokeInfo(DrUtIdGenerator.stringFromId(element.uid()), new PointArray(points),
					(drStyle != null) ? ntPenStyleFromDrPenStyle(drStyle, DrElementType.STROKE) : null, author));
		}
		return result;
	}

	@Override
	public int getSelectedTaggableObjectCount(CtTaggedObjectFilter filter) {
		// Zero when there is no tag proxy.
		return (m_context != null && m_context.tagProxy() != null) ? m_context.tagProxy().getSelectedTaggableObjectCountByFilter(filter) : 0;
	}

	@Override
	public List<CtTaggableObject> getSelectedTaggableObjects(CtTaggedObjectFilter filter) {
		if (m_context == null || m_context.tagProxy() == null) {
			return null;
		}
		// The result is copied into a new ArrayList, so callers may change it.
		return new ArrayList<CtTaggableObject>(m_context.tagProxy().getSelectedTaggableObjectsByFilter(filter));
	}

	@Override
	public void collectSelectedAuthorInfos(List<NtAuthorInfo> result) {
		// Adds one entry per selected element that has information; entries for the same author
		// are not merged.
		for (DrElement element : selectedElements()) {
			if (element.information() != null) {
				NtAuthorInfo author = m_context.createAuthorInfoFromInformation(element.information());
				if (author != null) {
					result.add(author);
				}
			}
		}
	}

	@Override
	public NtAuthorInfo getAuthorInfoOfChild(NtUnitController unit) {
		DrUnitElement element = unitElementOf(unit);
		if (element == null || element.information() == null) {
			return null;
		}
		return m_context.createAuthorInfoFromInformation(element.information());
	}

	/**
	 * The child unit under loc (this unit's local coordinates), frontmost first, or null; units that take no focus
	 * (flip cards, sound and video units) are found too, as their managers' taps look for them here.
	 */
	@Override
	public NtUnitController unitHitTest(PointF loc) {
		if (m_context == null || m_context.meshManager() == null) {
			return null;
		}
		// The focus margin is divided by the zoom, floored at 0.0001; a margin of 10 at zoom 2
		// searches 5 canvas units around loc. Without a viewport the zoom is taken as 1.
		float zoom = (getViewport() != null) ? m_context.displayZoom() : 1.0f;
		float threshold = m_context.settings().focusMargin / Math.max(zoom, 0.0001f);
		return m_context.focusableUnitHitTestAtPoint(loc, threshold, null, true,
				m_context.ignoreOthersElementsInSelectionsAndEditsAndFocuses());
	}

	//==============================================================================================
	// Pen style of the selection
	//==============================================================================================

	@Override
	public void applyPenStyle(NtPenStyle penStyle, Object selectInfo) {
		// Only strokes are restyled; selectInfo is not read.
		applyStyleToSelection(penStyle, false);
	}

	@Override
	public void applyShapeStyle(NtPenStyle penStyle, Object selectInfo) {
		// Only shapes and arrows are restyled; selectInfo is not read.
		applyStyleToSelection(penStyle, true);
	}

	@Override
	public NtPenStyle penStyleFromSelection(Object selectInfo) {
		// selectInfo is not read; the style comes from the current selection.
		return ntPenStyleOfSelection(DrElementType.STROKE);
	}

	@Override
	public NtPenStyle shapeStyleFromSelection(Object selectInfo) {
		NtPenStyle style = ntPenStyleOfSelection(DrElementType.SHAPE);
		// Shapes are looked up before arrows.
		return (style != null) ? style : ntPenStyleOfSelection(DrElementType.ARROW);
	}

	/**
	 * shapes chooses which elements change: false restyles strokes, true restyles shapes and
	 * arrows, and units are never touched.
	 */
	private void applyStyleToSelection(NtPenStyle penStyle, boolean shapes) {
		if (penStyle == null || m_context == null) {
			return;
		}
		List<DrElement> elements = selectedElements();
		DrChangeStyleDirection direction = (DrChangeStyleDirection) new DrChangeStyleDirection().initWithContext(m_context);
		int count = 0;
		for (DrElement element : elements) {
			switch (element.type()) {
				case STROKE:
					if (!shapes) {
						// Each stroke gets its own style converted from penStyle, with the module
						// model as the family.
						direction.changeStyleOfStrokeElement((DrStrokeElement) element, drPenStyleFromNtPenStyle(penStyle, m_context.model()));
						count++;
					}
					break;
				case SHAPE:
					if (shapes) {
						direction.changeStyleOfShapeElement((DrShapeElement) element,
								DrUnUnitContext.simplePenStyleFromNtPenStyle(penStyle, m_context.model()));
						count++;
					}
					break;
				case ARROW:
					if (shapes) {
						direction.changeStyleOfArrowElement((DrArrowElement) element,
								DrUnUnitContext.arrowPenStyleFromNtPenStyle(penStyle, m_context.model()));
						count++;
					}
					break;
				default:
					break;
			}
		}
		// When no element matched, the direction is destroyed and no command is registered.
		if (count > 0) {
			registerDirection(direction);
		} else {
			direction.destroy();
		}
	}

	/**
	 * The type string takes precedence over the arrow flag, so a calligraphy pen with the arrow
	 * flag set still becomes calligraphic; any other pen without an arrow becomes a simple pen.
	 */
	private static DrStPenStyle drPenStyleFromNtPenStyle(NtPenStyle penStyle, IModel family) {
		String type = penStyle.getType();
		if ("calligraphy".equals(type)) {
			return DrUnUnitContext.calligraphicPenStyleFromNtPenStyle(penStyle, family);
		} else if ("fountainpen".equals(type)) {
			return DrUnUnitContext.fountainPenStyleFromNtPenStyle(penStyle, family);
		} else if (penStyle.getHasArrow()) {
			return DrUnUnitContext.arrowPenStyleFromNtPenStyle(penStyle, family);
		}
		return DrUnUnitContext.simplePenStyleFromNtPenStyle(penStyle, family);
	}

	/** The current pen, with type, width, colour and alpha of the first selected element of type. */
	private NtPenStyle ntPenStyleOfSelection(DrElementType type) {
		// The first element of the given type whose style is not null decides; the result is null
		// when there is none.
		DrStPenStyle drStyle = null;
		for (DrElement element : selectedElements()) {
			if (element.type() != type) {
				continue;
			}
			if (element instanceof DrStrokeElement) {
				drStyle = ((DrStrokeElement) element).penStyle();
			} else if (element instanceof DrShapeElement) {
				drStyle = ((DrShapeElement) element).penStyle();
			} else if (element instanceof DrArrowElement) {
				drStyle = ((DrArrowElement) element).penStyle();
			}
			if (drStyle != null) {
				break;
			}
		}
		return (drStyle != null) ? ntPenStyleFromDrPenStyle(drStyle, type) : null;
	}

	/** The current pen with the type, width, colour, alpha and fill of drStyle. */
	private static NtPenStyle ntPenStyleFromDrPenStyle(DrStPenStyle drStyle, DrElementType type) {
		NtPenStyle base = null;
		// The system's current pen is the base, so fields not set below keep its values; a default
		// style is used when there are no pen settings.
		NtPenSettings penSettings = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		if (penSettings != null) {
			base = penSettings.getPenAt(penSettings.getCurrentIndex());
		}
		NtPenStyle style = (base != null) ? new NtPenStyle(base) : new NtPenStyle();
		// Calligraphic and fountain pens map to their type names, and arrows become "shapepen"
		// with an arrow; any other pen is "standard" for strokes and "shapepen" for shapes.
		switch (drStyle.penType()) {
			case CALLIGRAPHIC:
				style.setType("calligraphy");
				break;
			case FOUNTAIN:
				style.setType("fountainpen");
				break;
			case ARROW:
				style.setType("shapepen");
				style.setHasArrow(true);
				break;
			default:
				style.setType(type == DrElementType.STROKE ? "standard" : "shapepen");
				style.setHasArrow(false);
				break;
		}
		style.setLineWidth(drStyle.lineWidth());
		// A null line colour keeps the base pen's colour.
		if (drStyle.lineColor() != null) {
			style.setLineColor(drStyle.lineColor());
		}
		style.setLineAlpha(drStyle.lineAlpha());
		if (drStyle instanceof DrStSimplePenStyle) {
			DrStSimplePenStyle simple = (DrStSimplePenStyle) drStyle;
			// Only simple pens carry fill. A fill type of NONE clears hasFill and leaves the other
			// fill fields as the base had them; STANDARD maps to "standard" and any other fill
			// type to "gradation".
			boolean filled = simple.fillType() != DrStSimplePenStyle.FillType.NONE;
			style.setHasFill(filled);
			if (filled) {
				style.setFillType(simple.fillType() == DrStSimplePenStyle.FillType.STANDARD ? "standard" : "gradation");
				// The fill colours are copied into a new list.
				style.setFillColors(simple.fillColors() != null ? new ArrayList<Integer>(simple.fillColors()) : null);
				style.setFillAlpha(simple.fillAlpha());
			}
		}
		return style;
	}

	//==============================================================================================
	// Units
	//==============================================================================================

	/**
	 * Adds a unit on this layer. Options (ext data): "location" (PointF, local coordinates),
	 * "tapPos" (which corner of the unit goes there, AddUnitPosition), "toFocus", "toSelect".
	 */
	@Override
	public void addUnit(IModel unitModel, CmContext options) {
		// A missing model, context or command manager is logged, and nothing is added.
		if (unitModel == null || m_context == null || m_context.commandManager() == null) {
			DrUtLogger.error(0, null);
			return;
		}
		placeUnitModel(unitModel, options);

		// Each failure after placement is logged with its own code and leaves the drawing
		// unchanged, although the unit model's position may already have been moved.
		IModel elementModel = DrUnitElement.newUnitElementModelWithUnitModel(unitModel);
		if (elementModel == null) {
			DrUtLogger.error(1, null);
			return;
		}
		DrElement element = DrElement.restoreElementFromModel(elementModel, m_context, null);
		if (!(element instanceof DrUnitElement) || ((DrUnitElement) element).unit() == null) {
			DrUtLogger.error(2, null);
			return;
		}
		element.setInformation(m_context.generateInformation());

		// toSelect and toFocus count only when their ext data is Boolean true; absent or other
		// values mean false.
		boolean toSelect = options != null && Boolean.TRUE.equals(options.getExtData("toSelect", Boolean.FALSE));
		boolean toFocus = options != null && Boolean.TRUE.equals(options.getExtData("toFocus", Boolean.FALSE));

		// The old selection is cleared, then the unit is added on top as one registered direction.
		deselect();
		DrAddRemoveDirection direction = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
		direction.addElement(element, -1, null);
		registerDirection(direction);

		NtUnitController unit = ((DrUnitElement) element).unit();
		if (toSelect) {
			selectElements(IOSUtil.<DrElement>listWithObjects(element));
		}
		// Focus is requested through the app frame, and only when one exists.
		if (toFocus && unit != null && getAppFrame() != null) {
			getAppFrame().requestSetFocus(unit);
		}
	}

	/** Moves the new unit so that its "tapPos" corner lands on "location". */
	private void placeUnitModel(IModel unitModel, CmContext options) {
		// Without options the unit keeps the position already in its model.
		if (options == null) {
			return;
		}
		Object locationObject = options.getExtData("location", null);
		Object tapPosObject = options.getExtData("tapPos", null);
		// A missing width or height counts as 0, and the corner offsets below then shrink to
		// nothing.
		float width = (float) unitModel.getPropertyAsDouble(ModelDef.WIDTH, 0);
		float height = (float) unitModel.getPropertyAsDouble(ModelDef.HEIGHT, 0);
		PointF location;
		if (locationObject instanceof PointF) {
			location = (PointF) locationObject;
		} else if (tapPosObject != null) {
			// No location: the position is taken relative to the visible area.
			RectEx display = m_context.displayBounds();
			if (IOSUtil.CGRectIsNull(display)) {
				return;
			}
			// Centred placement puts the unit's centre at the centre of the display; any other
			// tapPos puts its left-top corner 20 units inside the display's left-top corner.
			location = new PointF(display.x + display.width / 2, display.y + display.height / 2);
			if (tapPosObject != AddUnitPosition.CENTERCENTER) {
				location = new PointF(display.x + 20, display.y + 20);
				tapPosObject = AddUnitPosition.LEFTTOP;
			}
		} else {
			// With neither a location nor a tapPos, the model's position is kept.
			return;
		}
		// A tapPos that is not an AddUnitPosition counts as LEFTTOP.
		AddUnitPosition tapPos = (tapPosObject instanceof AddUnitPosition) ? (AddUnitPosition) tapPosObject : AddUnitPosition.LEFTTOP;
		float x = location.x, y = location.y;
		// Example: a 100 by 50 unit with location (200, 300) and RIGHTBOTTOM gets x 100 and y 250;
		// with LEFTTOP it stays at (200, 300).
		switch (tapPos) {
			case LEFTBOTTOM:
				y -= height;
				break;
			case RIGHTTOP:
				x -= width;
				break;
			case RIGHTBOTTOM:
				x -= width;
				y -= height;
				break;
			case CENTERCENTER:
				x -= width / 2;
				y -= height / 2;
				break;
			default:
				break;
		}
		unitModel.setProperty(ModelDef.X, x);
		unitModel.setProperty(ModelDef.Y, y);
	}

	@Override
	public void removeUnit(NtUnitController unitController, CmContext options) {
		// A unit that no element here holds is logged and left alone; options is not read.
		DrUnitElement element = unitElementOf(unitController);
		if (element == null) {
			DrUtLogger.error(0, null);
			return;
		}
		deselect();
		DrAddRemoveDirection direction = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
		direction.removeElement(element);
		registerDirection(direction);
	}

	/** Number of elements (strokes, shapes, arrows, units) on this layer. */
	public int elementCount() {
		return (m_context != null && m_context.elementManager() != null) ? m_context.elementManager().elementCount() : 0;
	}

	/**
	 * Moves every element of this unit onto destination, as one undoable command there, and
	 * removes them here.
	 * @return true when all elements were moved
	 */
	public boolean transferAllElementsToUnitController(DrUnUnitController destination, CmContext options) {
		// Transferring to null, to itself, or without a context on either side fails with false.
		if (destination == null || destination == this || destination.m_context == null || m_context == null) {
			return false;
		}
		DrElementManager manager = m_context.elementManager();
		List<DrElement> sources = new ArrayList<DrElement>();
		// The source elements are collected in drawing order before anything changes.
		for (int order = 0; order < manager.elementCount(); order++) {
			DrElement element = manager.getElementByOrder(order);
			if (element != null) {
				sources.add(element);
			}
		}
		// With nothing to move, the call succeeds and registers no commands.
		if (sources.isEmpty()) {
			return true;
		}
		List<DrElement> copies = new ArrayList<DrElement>();
		List<DrElement> moved = new ArrayList<DrElement>();
		boolean complete = true;
		for (DrElement element : sources) {
			// Copies are made in the destination's model manager through its own
			// restoreCopiedElement, with no translation, and each keeps the source element's
			// information.
			DrElement copy = destination.restoreCopiedElement(element.model(), null);
			if (copy != null) {
				copy.setInformation(element.information());
				copies.add(copy);
				moved.add(element);
			} else {
				// An element that cannot be copied stays here, and the result becomes false.
				complete = false;
			}
		}
		// The destination adds all copies on top in one registered direction; this unit then
		// removes exactly the moved elements in a registered direction of its own.
		DrAddRemoveDirection add = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(destination.m_context);
		for (DrElement copy : copies) {
			add.addElement(copy, -1, null);
		}
		destination.registerDirection(add);

		deselect();
		DrAddRemoveDirection remove = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
		for (DrElement element : moved) {
			remove.removeElement(element);
		}
		registerDirection(remove);
		return complete;
	}

	/**
	 * Replaces strokes by text units: adds the text unit models as units (at insertIndex in the
	 * drawing order, or on top when negative) and removes the strokes, in one undoable step.
	 * @param strokes NtStrokeInfo of the strokes, or their id strings
	 */
	public void convertStrokeToTextWithModels(List<? extends IModel> textModels, List<?> strokes, int insertIndex, List<Integer> referenceZOrders) {
		// Without a context or text models, nothing changes.
		if (m_context == null || textModels == null) {
			return;
		}
		DrElementManager manager = m_context.elementManager();
		List<DrElement> removed = new ArrayList<DrElement>();
		if (strokes != null) {
			for (Object stroke : strokes) {
				// Strokes may be given as NtStrokeInfo or as id strings; anything else is skipped,
				// as are unknown ids and duplicates.
				String id = (stroke instanceof NtStrokeInfo) ? ((NtStrokeInfo) stroke).strokeId
						: (stroke instanceof String) ? (String) stroke : null;
				if (id == null) {
					continue;
				}
				DrElement element = manager.getElementById(DrUtIdGenerator.idFromString(id));
				if (element != null && !removed.contains(element)) {
					removed.add(element);
				}
			}
		}
		// Target order: insertIndex when it is 0 or more, otherwise the first reference z-order,
		// otherwise the frontmost removed stroke's order; if it is still negative, the text units
		// go on top.
		int order = insertIndex;
		if (order < 0 && referenceZOrders != null && !referenceZOrders.isEmpty() && referenceZOrders.get(0) != null) {
			order = referenceZOrders.get(0);
		}
		if (order < 0 && !removed.isEmpty()) {
			// In place of the frontmost stroke replaced.
			for (DrElement element : removed) {
				// Example: with insertIndex -1, no reference orders and strokes at orders 3 and 7,
				// the order becomes 7.
				order = Math.max(order, manager.getOrderOfElement(element));
			}
		}

		deselect();
		DrAddRemoveDirection direction = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
		for (DrElement element : removed) {
			direction.removeElement(element);
		}
		// next rises by one per added text unit only for a real order, so in the example the units
		// land at 7, 8 and so on; at -1 each one goes on top.
		int next = order;
		for (IModel textModel : textModels) {
			IModel elementModel = DrUnitElement.newUnitElementModelWithUnitModel(textModel);
			DrElement element = (elementModel != null) ? DrElement.restoreElementFromModel(elementModel, m_context, null) : null;
			if (element == null) {
				// A text model that yields no element is logged and skipped, and the others still
				// go in.
				DrUtLogger.error(0, null);
				continue;
			}
			element.setInformation(m_context.generateInformation());
			direction.addElement(element, next, null);
			if (next >= 0) {
				next++;
			}
		}
		// Removals and additions are registered together as one direction.
		registerDirection(direction);
	}

	//==============================================================================================
	// Rasterizing the selection
	//==============================================================================================

	public boolean canRasterizeSelection() {
		// True when at least one selected element has a sprite, which rasterizeSelection needs.
		for (DrElement element : selectedElements()) {
			if (element.sprite() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The selected elements drawn at scale (with a small margin): a JPEG on white, or a PNG without a background.
	 * @return JPEG or PNG bytes, or null when nothing is selected
	 */
	public byte[] rasterizeSelection(float imageScale, boolean jpeg) {
		// Sprites of elements whose bounds are null are still drawn but add nothing to the area.
		List<Sprite> sprites = new ArrayList<Sprite>();
		RectEx bounds = null;
		for (DrElement element : selectedElements()) {
			if (element.sprite() == null) {
				continue;
			}
			sprites.add(element.sprite());
			RectEx elementBounds = element.bounds();
			if (elementBounds == null || IOSUtil.CGRectIsNull(elementBounds)) {
				continue;
			}
			bounds = (bounds == null) ? new RectEx(elementBounds) : IOSUtil.CGRectUnion(bounds, elementBounds);
		}
		// Returns null when no sprite or no bounds were found.
		if (sprites.isEmpty() || bounds == null) {
			return null;
		}
		float margin = RASTERIZED_IMAGE_MARGIN;
		// Example: bounds (10, 20, 100, 50) with a margin of 5 give the area (5, 15, 110, 60).
		RectEx area = new RectEx(bounds.x - margin, bounds.y - margin, bounds.width + margin * 2, bounds.height + margin * 2);
		// A scale of 0 or less is treated as 1, and the same scale is used on both axes.
		float scale = (imageScale > 0) ? imageScale : 1.0f;
		Bitmap image = DrAcSprite.rasterizeWithBounds(area, scale, scale, jpeg, sprites);
		if (image == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Compressed at quality 100; PNG ignores the quality value.
		image.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	//==============================================================================================
	// Accessors
	//==============================================================================================

	/** The drawing module's context (null before init). */
	public DrUnUnitContext unitContext() {
		return m_context;
	}

	/** True while received collaboration directions are being executed. */
	public boolean isHandlingDirections() {
		return m_handlingDirections;
	}

	@Override
	public String extractText() {
		// Texts of child units are joined in drawing order, with a newline between non-empty ones;
		// strokes and shapes add nothing, and the result is an empty string when no unit has text.
		StringBuilder text = new StringBuilder();
		if (m_context != null && m_context.elementManager() != null) {
			DrElementManager manager = m_context.elementManager();
			for (int order = 0; order < manager.elementCount(); order++) {
				DrElement element = manager.getElementByOrder(order);
				if (element instanceof DrUnitElement && ((DrUnitElement) element).unit() != null) {
					String unitText = DrAcUnit.extractText(((DrUnitElement) element).unit());
					if (unitText != null && unitText.length() > 0) {
						if (text.length() > 0) text.append('\n');
						text.append(unitText);
					}
				}
			}
		}
		return text.toString();
	}
}
