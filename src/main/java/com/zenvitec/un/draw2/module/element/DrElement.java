/*
 * Defines an abstract drawing element that pairs a persisted model with a sprite, holds its angle,
 * content scale and capability flags in memory, and writes each change back into the model under
 * short property keys. restoreElementFromModel reads the type properties stored in a model, builds
 * the matching concrete subclass and calls initWithModel. initWithModel reads the stored state,
 * folds in any pending pre-edit angle and scale plus an optional edit context, and then calls the
 * subclass hook initWithEditContext_. Public methods first check whether the element was
 * destroyed; if so they log an error and return a neutral value, and otherwise they delegate to
 * protected hooks ending in an underscore that subclasses override. activate and deactivate
 * register or drop the element's covers as blocks in the context's mesh manager under the
 * element's id, and an edit refreshes those blocks only while the element is active.
 */
package com.zenvitec.un.draw2.module.element;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.mesh.DrMsMeshManager;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.information.DrUtInformation;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowType;
import com.zenvitec.un.draw2.module.element.arrow.DrLineArrowElement;
import com.zenvitec.un.draw2.module.element.arrow.DrUnknownArrowElement;
import com.zenvitec.un.draw2.module.element.shape.DrArrowShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrBalloonShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrDiskShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrRectangleBalloonShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrRectangleElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeType;
import com.zenvitec.un.draw2.module.element.shape.DrSimpleShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrTriangleElement;
import com.zenvitec.un.draw2.module.element.shape.DrUnknownShapeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrCalligraphicStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrFountainStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrReducedStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrSimpleStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;

import java.util.HashMap;

/**
 * Subclasses supply behaviour by overriding the underscore hooks near the end of the class. The
 * base defaults describe an element with no covers, a null bounds rectangle, and every capability
 * switched off.
 */
abstract public class DrElement {

    // constants
    public static final String MODEL_TYPE = "E";

    /**
     * The type and base type are read back as integer-backed enums by getTypeFromModel and
     * getBaseTypeFromModel, which then drive the subclass choice in restoreElementFromModel.
     */
    protected static final String MODEL_PROPERTY_TYPE = "T";
    protected static final String MODEL_PROPERTY_BASE_TYPE = "B";
    protected static final String MODEL_PROPERTY_ID = "I";

    /**
     * The angle is stored in degrees. An absent key means 0 degrees and an absent scale key means
     * 1, because the save helpers remove these keys at those neutral values.
     */
    protected static final String MODEL_PROPERTY_ANGLE = "A";
    protected static final String MODEL_PROPERTY_CONTENT_SCALE = "C";

    /**
     * The capability keys are only ever written with false. True is stored by removing the key,
     * and the readers default to true when the key is missing.
     */
    protected static final String MODEL_PROPERTY_IS_SELECTABLE = "S?";
    protected static final String MODEL_PROPERTY_IS_MOVABLE = "M?";
    protected static final String MODEL_PROPERTY_IS_RESIZABLE = "R?";
    protected static final String MODEL_PROPERTY_IS_REVERSIBLE = "V?";
    protected static final String MODEL_PROPERTY_IS_ROTATABLE = "O?";
    protected static final String MODEL_PROPERTY_IS_ERASABLE = "E?";

    /**
     * These keys hold an angle and scale that were applied to a model before any element existed
     * for it. initWithModel consumes them, then resets them in the model to their neutral values.
     */
    protected static final String MODEL_PROPERTY_WAS_PRE_EDITED = "PE";
    protected static final String MODEL_PROPERTY_PRE_EDIT_ANGLE = "PR";
    protected static final String MODEL_PROPERTY_PRE_EDIT_CONTENT_SCALE = "PS";

    /**
     * updateBounds writes all four of these keys together or removes all four together, so
     * getBoundsFromModel can treat any one missing key as no bounds.
     */
    protected static final String MODEL_PROPERTY_BOUNDS_X = "BX";
    protected static final String MODEL_PROPERTY_BOUNDS_Y = "BY";
    protected static final String MODEL_PROPERTY_BOUNDS_WIDTH = "BW";
    protected static final String MODEL_PROPERTY_BOUNDS_HEIGHT = "BH";

    // private properties
    private DrModuleContext m_context;

    /**
     * m_model may be null. Every static save helper returns early on a null model, so an element
     * without a model keeps its state in memory only.
     */
    private IModel m_model;
    private Sprite m_sprite;

    private boolean m_isActive;
    private boolean m_isInitializing;
    private boolean m_isEditing;
    /**
     * Set only at the very end of destroy. From then on nearly every public method logs an error
     * and returns a neutral value instead of touching the cleared fields.
     */
    private boolean m_isDestroyed;
    /**
     * True only while finalize is running destroy, so that subclass cleanup can tell a
     * garbage-collection teardown apart from an explicit destroy by calling isDeallocating.
     */
    private boolean m_isDeallocating;

    /**
     * Hold the values read from the model's pre-edit keys during initWithModel. They are reset to
     * false, 0 and 1 before initWithModel returns.
     */
    private boolean m_wasPreEdited;
    private float m_preEditAngleInDegrees;
    private float m_preEditContentScale;
    /**
     * The degree and radian fields are kept in step: every write to one of them recomputes the
     * other from the degree value.
     */
    private float m_angleInDegrees;
    private float m_angleInRadians;
    private float m_contentScale;

    /**
     * Each effective flag is the subclass default from its is…_ hook combined with the model's
     * stored flag, so a capability is true only when both allow it.
     */
    private boolean m_isSelectable;
    private boolean m_isMovable;
    private boolean m_isResizable;
    private boolean m_isReversible;
    private boolean m_isRotatable;
    private boolean m_isErasable;

    private DrUtId m_uid;
    private DrUtInformation m_information;

    /**
     * Stays null until the first ADD highlight fetches a color from the context. After that it is
     * cached, except for UNIT elements, which fetch it again on every ADD.
     */
    private Integer m_highlightBaseColor;

    /**
     * Created lazily on the first put and reset to null once it becomes empty. It is never written
     * to the model, so it lives only as long as this object.
     */
    private HashMap<String, Object> m_externalProperties;

    protected DrElement(){
    }

    /**
     * Called on a freshly constructed element, as restoreElementFromModel does, and returns this.
     * The unchecked cast is erased at runtime, so a mismatched target type fails with
     * ClassCastException at the caller's assignment rather than here.
     */
    @SuppressWarnings("unchecked")
    public <T extends DrElement> T initWithModel(IModel model, DrModuleContext context, DrEditContext editContext) {

        m_context = context;
        m_model = model;

        // A new sprite is created on every call, and the sprite accessors and setIsVisible work on
        // it.
        m_sprite = DrAcSprite.newSprite();
        m_isActive = false;
        m_isInitializing = true;
        m_isEditing = false;
        m_isDestroyed = false;
        m_isDeallocating = false;
        m_wasPreEdited = false;
        m_preEditAngleInDegrees = 0f;
        m_preEditContentScale = 1f;
        m_angleInDegrees = 0f;
        m_angleInRadians = 0f;
        m_contentScale = 1f;
        // The capability defaults come from the subclass hooks first; the model block below can
        // only narrow them to false.
        m_isSelectable = isSelectable_();
        m_isMovable = isMovable_();
        m_isResizable = isResizable_();
        m_isReversible = isReversible_();
        m_isRotatable = isRotatable_();
        m_isErasable = isErasable_();

        if (m_model != null) {

            // When the keys are missing, the defaults passed in leave the angle at 0 and the scale
            // at 1, and the radian value is always derived from the degree value.
            m_angleInDegrees = checkAngleInDegreesFromModel(m_model, m_angleInDegrees);
            m_angleInRadians = DrUtMathUtility.radianFromDegree(m_angleInDegrees);
            m_contentScale = checkContentScaleFromModel(m_model, m_contentScale);

            // The id can be null when the model lacks the id key; updateCovers then does nothing
            // for this element.
            m_uid = getIdFromModel(m_model);
            // Each flag follows the same rule. A stored false turns the element's flag off. If the
            // model allows the capability but the subclass does not, false is written to the model
            // so stored and in-memory state agree. For example, if isRotatable_ returns false and
            // the model has no rotatable key, the model gains rotatable false.
            if (!getIsSelectableFromModel(m_model)) {
                m_isSelectable = false;
            } else if (!m_isSelectable) {
                saveIsSelectableToModel(m_model, false);
            }
            if (!getIsMovableFromModel(m_model)) {
                m_isMovable = false;
            } else if (!m_isMovable) {
                saveIsMovableToModel(m_model, false);
            }
            if (!getIsResizableFromModel(m_model)) {
                m_isResizable = false;
            } else if (!m_isResizable) {
                saveIsResizableToModel(m_model, false);
            }
            if (!getIsReversibleFromModel(m_model)) {
                m_isReversible = false;
            } else if (!m_isReversible) {
                saveIsReversibleToModel(m_model, false);
            }
            if (!getIsRotatableFromModel(m_model)) {
                m_isRotatable = false;
            } else if (!m_isRotatable) {
                saveIsRotatableToModel(m_model, false);
            }
            if (!getIsErasableFromModel(m_model)) {
                m_isErasable = false;
            } else if (!m_isErasable) {
                saveIsErasableToModel(m_model, false);
            }

            // Restored from the model's own properties; setInformation later writes changes back
            // or removes them.
            m_information = DrUtInformation.restoreFromModel(m_model);

            // A pre-edited model carries a pending angle and scale. They are copied into the
            // fields and then cleared in the model, so a second load of the same model does not
            // apply them twice.
            m_wasPreEdited = getWasPreEditedFromModel(m_model);
            if (m_wasPreEdited) {

                // A null result means the key is absent, and the field keeps its initial 0.
                Number angle = checkPreEditAngleInDegreesFromModel(m_model);
                if (angle != null) m_preEditAngleInDegrees = angle.floatValue();
                if (m_preEditAngleInDegrees != 0) {
                    savePreEditAngleToModel(m_model, 0f);
                }

                Number contentScale = checkPreEditContentScaleFromModel(m_model);
                // A null result leaves the field at its initial 1; a stored value other than 1 is
                // then reset to 1 in the model.
                if (contentScale != null) m_preEditContentScale = contentScale.floatValue();
                if (m_preEditContentScale != 1) {
                    savePreEditContentScaleToModel(m_model, 1f);
                }

                // Only the model flag is cleared here; m_wasPreEdited stays true in memory until
                // after initWithEditContext_, so the hook can still ask wasPreEdited().
                saveWasPreEditedToModel(m_model, false);
            }
        }

        // the edit context is combined here so the fields keep the model's pre-edit values during initWithEditContext_
        float preEditAngleInDegrees = m_preEditAngleInDegrees;
        float preEditContentScale = m_preEditContentScale;

        // An edit context that the element's capabilities forbid is dropped by setting it to null
        // rather than rejected, so initialization still runs without that edit. For SCALE the
        // context's factor multiplies the pre-edit scale: a stored pre-edit scale of 2 and a
        // context scale of 1.5 give 3. For ROTATE the angles add: a pre-edit 30 plus a context 15
        // give 45.
        if (editContext != null) {
            switch (editContext.editType()) {

            case TRANSLATE:
                if (!m_isMovable) editContext = null;
                break;

            case RESIZE:
                if (!m_isResizable) editContext = null;
                // A reverse resize passes only when the element is reversible; otherwise the
                // context is dropped.
                if (!m_isReversible && editContext != null && editContext.isReverse()) editContext = null;
                break;

            case SCALE:
                if (!m_isResizable) editContext = null;
                if (!m_isReversible && editContext != null && editContext.isReverse()) editContext = null;
                if (editContext != null) preEditContentScale *= editContext.contentScale();
                break;

            case ROTATE:
                if (!m_isRotatable) editContext = null;
                if (editContext != null) preEditAngleInDegrees += editContext.angleInDegrees();
                break;

            default:
                break;
            }
        }

        // applyAngleInDegrees adds the combined value to the model's stored angle. For example, a
        // stored 350 plus 30 gives 380, which adjustDegree then normalizes. Applying the angle and
        // scale here, before the hook runs, means initWithEditContext_ already sees the final
        // angle and scale.
        if (preEditAngleInDegrees != 0) applyAngleInDegrees(preEditAngleInDegrees);
        // The scale multiplies the stored scale: a stored 2 and a combined 1.5 give 3, which is
        // saved to the model.
        if (preEditContentScale != 1) applyContentScale(preEditContentScale);

        // A false return from the hook is only logged; the element is still returned to the
        // caller.
        if (!initWithEditContext_(editContext)) {
            DrUtLogger.error(0, null);
        }

        // These resets come after the hook, so wasPreEdited, preEditAngleInDegrees and
        // preEditContentScale report model values only while initWithEditContext_ runs.
        m_isInitializing = false;
        m_wasPreEdited = false;
        m_preEditAngleInDegrees = 0f;
        m_preEditContentScale = 1f;

        return (T)this;
    }

    /**
     * Runs when the garbage collector reclaims the object. It destroys a still-live element, and
     * super.finalize runs in the finally block even if destroy throws.
     */
    @Override
    protected void finalize()
            throws Throwable
    {
        try {
            m_isDeallocating = true;
            if (!m_isDestroyed) destroy();
            m_isDeallocating = false;
        } finally {
            super.finalize();
        }
    }

    /**
     * Like the other guarded accessors below, after destroy it logs and returns a neutral value
     * instead of the cleared field.
     */
    public DrModuleContext context() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return null;
        }
        return m_context;
    }
    /**
     * Delegates to type_, which the base class answers with NONE; concrete subclasses supply their
     * own type.
     */
    public DrElementType type() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return DrElementType.NONE;
        }
        return type_();
    }

    public DrElementBaseType baseType() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return DrElementBaseType.NONE;
        }
        return baseType_();
    }
    public IModel model() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return null;
        }
        return m_model;
    }
    public Sprite sprite() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return null;
        }
        return m_sprite;
    }

    public boolean isActive() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return false;
        }
        return m_isActive;
    }
    public boolean isInitializing() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return false;
        }
        return m_isInitializing;
    }
    public boolean isEditing() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return false;
        }
        return m_isEditing;
    }

    /**
     * Both bounds and displayBounds return bounds_, so they agree unless a subclass overrides one
     * of these public methods.
     */
    public RectEx bounds() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return null;
        }
        return bounds_();
    }
    public RectEx displayBounds() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return null;
        }
        return bounds_();
    }

    public float angleInDegrees() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return 0f;
        }
        return m_angleInDegrees;
    }
    public float angleInRadians() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return 0f;
        }
        return m_angleInRadians;
    }
    /**
     * After destroy it returns 1, the neutral multiplier, rather than 0.
     */
    public float contentScale() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return 1f;
        }
        return m_contentScale;
    }
    /**
     * The three minimum-scale accessors return 0 after destroy and otherwise pass on the subclass
     * hooks, whose base default is also 0.
     */
    public float minScale() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return 0f;
        }
        return minScale_();
    }
    public float minScaleX() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return 0f;
        }
        return minScaleX_();
    }
    public float minScaleY() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return 0f;
        }
        return minScaleY_();
    }

    /**
     * Returns 0 after destroy, so a loop bounded by this count does not run on a destroyed
     * element.
     */
    public int coverCount() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return 0;
        }
        return coverCount_();
    }
    public int samplePointCount() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return 0;
        }
        return samplePointCount_();
    }

    public boolean repaintHighlightAlways() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return false;
        }
        return repaintHighlightAlways_();
    }
    /**
     * Unlike the accessors around them, these five capability queries skip the destroyed check and
     * call their hooks directly.
     */
    public boolean noResizing() {
        return noResizing_();
    }
    public boolean noResizingX() {
        return noResizingX_();
    }
    public boolean noResizingY() {
        return noResizingY_();
    }
    public boolean noRotating() {
        return noRotating_();
    }
    public boolean noFocusing() {
        return noFocusing_();
    }

    public DrUtId uid() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return null;
        }
        return m_uid;
    }
    /**
     * The in-memory id is always replaced; the model is written only when present, and a null id
     * removes the key. updateCovers looks up mesh blocks by m_uid, so changing the id changes
     * which blocks later calls touch.
     */
    public void setUid(DrUtId uid) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }

        m_uid = uid;
        if (m_model == null) return;

        if (uid != null) {
            DrAcModel.setIdForName(MODEL_PROPERTY_ID, uid, m_model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_ID, m_model);
        }
    }

    /**
     * Visibility is not cached in a field; it is read from the sprite on each call.
     */
    public boolean isVisible() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return false;
        }
        return DrAcSprite.visible(m_sprite);
    }
    /**
     * The change is handed to performActionOnMainThread, and the runnable reads m_sprite when it
     * runs, not when it is posted.
     */
    public void setIsVisible(final boolean isVisible) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            public void run() {
                DrAcSprite.setVisible(isVisible, m_sprite);
            }
        });
    }
    public boolean isSelectable() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return false;
        }
        return m_isSelectable;
    }
    /**
     * If the subclass default is false, the request is ignored without logging, so a capability
     * the subclass forbids cannot be enabled. One the model turned off can be turned back on when
     * the subclass allows it. The other five setters follow the same rule.
     */
    public void setIsSelectable(boolean isSelectable) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!isSelectable_()) return;
        updateIsSelectable(isSelectable);
    }
    public boolean isMovable() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return false;
        }
        return m_isMovable;
    }
    public void setIsMovable(boolean isMovable) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!isMovable_()) return;
        updateIsMovable(isMovable);
    }

    public boolean isResizable() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return false;
        }
        return m_isResizable;
    }
    public void setIsResizable(boolean isResizable) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!isResizable_()) return;
        updateIsResizable(isResizable);
    }
    public boolean isReversible() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return false;
        }
        return m_isReversible;
    }
    public void setIsReversible(boolean isReversible) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!isReversible_()) return;
        updateIsReversible(isReversible);
    }

    public boolean isRotatable() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return false;
        }
        return m_isRotatable;
    }
    public void setIsRotatable(boolean isRotatable) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!isRotatable_()) return;
        updateIsRotatable(isRotatable);
    }
    public boolean isErasable() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return false;
        }
        return m_isErasable;
    }
    public void setIsErasable(boolean isErasable) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!isErasable_()) return;
        updateIsErasable(isErasable);
    }

    /**
     * Has no destroyed check; after destroy it returns null because destroy clears the field.
     */
    public DrUtInformation information() {
        return m_information;
    }
    /**
     * When both the old and new values are null, nothing changes and the model is left untouched.
     * A non-null value saves itself into the model; null removes every information property from
     * the model.
     */
    public void setInformation(DrUtInformation information) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (m_information == null && information == null) return;
        m_information = information;

        if (m_model == null) return;
        if (information != null) {
            information.saveToModel(m_model);
        } else {
            DrUtInformation.removeAllPropertiesFromModel(m_model);
        }
    }
    /**
     * The cached color is not guarded and can be replaced or cleared freely; highlightWithContext
     * refills it on the next ADD when it is null.
     */
    public Integer highlightBaseColor() {
        return m_highlightBaseColor;
    }
    public void setHighlightBaseColor(Integer value) {
        m_highlightBaseColor = value;
    }

    /**
     * The index is checked only against coverCount_, so callers are expected to pass 0 through
     * coverCount() minus 1.
     */
    public RectEx coverAtIndex(int index) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return IOSUtil.CGRectNull();
        }
        if (index >= coverCount_()) {
            DrUtLogger.error(1, null);
            return IOSUtil.CGRectNull();
        }
        return coverAtIndex_(index);
    }

    /**
     * Validation here is stricter than in initWithModel: an edit the capabilities forbid is logged
     * and rejected, not silently dropped. For SCALE and ROTATE the base class applies the scale or
     * angle itself before the hook runs, while TRANSLATE and RESIZE leave all geometry changes to
     * editWithContext_.
     */
    public void editWithContext(DrEditContext editContext) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (editContext == null) {
            DrUtLogger.error(1, null);
            return;
        }

        switch (editContext.editType()) {

        case TRANSLATE:
            if (!m_isMovable) {
                DrUtLogger.error(2, null);
                return;
            }
            break;

        case RESIZE:
            if (!m_isResizable) {
                DrUtLogger.error(3, null);
                return;
            }
            if (!m_isReversible && editContext.isReverse()) {
                DrUtLogger.error(4, null);
                return;
            }
            break;

        case SCALE:
            if (!m_isResizable) {
                DrUtLogger.error(5, null);
                return;
            }
            if (!m_isReversible && editContext.isReverse()) {
                DrUtLogger.error(6, null);
                return;
            }
            // The factor multiplies the current scale. For example, a current scale of 2 and a
            // factor of 0.5 give 1, and the model's scale key is then removed.
            applyContentScale(editContext.contentScale());
            break;

        case ROTATE:
            if (!m_isRotatable) {
                DrUtLogger.error(7, null);
                return;
            }
            // The angle is relative: it is added to the current angle and normalized, not set
            // outright.
            applyAngleInDegrees(editContext.angleInDegrees());
            break;

        default:
            break;
        }

        // isEditing reports true only while editWithContext_ runs.
        m_isEditing = true;

        // Covers and repaint are refreshed only when the hook reports a change and the element is
        // active; an inactive element has no mesh blocks to update.
        if (editWithContext_(editContext) && m_isActive) {
            updateCovers();
            repaint_();
        }

        m_isEditing = false;
    }
    /**
     * The base color is fetched from the context only on an ADD highlight and only when none is
     * cached, except that UNIT elements fetch it on every ADD. Other processes use the cached
     * value unchanged.
     */
    public void highlightWithContext(DrHighlightContext highlightContext) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (highlightContext == null) {
            DrUtLogger.error(1, null);
            return;
        }

        if (highlightContext.process() == DrHighlightProcess.ADD &&
            (m_highlightBaseColor == null ||
             type_() == DrElementType.UNIT)) {
            m_highlightBaseColor = m_context.getHighlightBaseColorForElement(this);
        }

        highlightWithContext_(highlightContext);
    }

    /**
     * Returns the smallest distance over all covers and stops as soon as one distance is 0. For
     * example, covers at distances 5, 2 and 7 give 2. With no covers the result stays
     * Float.MAX_VALUE, which callers can treat as out of reach.
     */
    public float distanceToPoint(PointF point) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return Float.MAX_VALUE;
        }

        float distance = Float.MAX_VALUE;
        int coverCount = coverCount_();

        for (int i = 0; i < coverCount; i++) {

            float d = distanceToPoint_(point, i);
            if (d < distance) distance = d;
            if (distance == 0) return 0f;
        }
        return distance;
    }
    /**
     * Measures one cover only; an index at or above coverCount_ is logged and yields
     * Float.MAX_VALUE.
     */
    public float distanceToPoint(PointF point, int coverIndex) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return Float.MAX_VALUE;
        }
        if (coverIndex >= coverCount_()) {
            DrUtLogger.error(1, null);
            return Float.MAX_VALUE;
        }
        return distanceToPoint_(point, coverIndex);
    }

    /**
     * Uses the same minimum-with-early-exit scan as distanceToPoint, but measures against the
     * segment from point1 to point2.
     */
    public float distanceToSegment(PointF point1, PointF point2) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return Float.MAX_VALUE;
        }

        float distance = Float.MAX_VALUE;
        int coverCount = coverCount_();

        for (int i = 0; i < coverCount; i++) {

            float d = distanceToSegment_(point1, point2, i);
            if (d < distance) distance = d;
            if (distance == 0) return 0f;
        }
        return distance;
    }
    public float distanceToSegment(PointF point1, PointF point2, int coverIndex) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return Float.MAX_VALUE;
        }
        if (coverIndex >= coverCount_()) {
            DrUtLogger.error(1, null);
            return Float.MAX_VALUE;
        }
        return distanceToSegment_(point1, point2, coverIndex);
    }

    /**
     * No index check is made here; the hook decides, and its base default returns the same
     * Float.MAX_VALUE point used after destroy.
     */
    public PointF samplePointAtIndex(int index) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }
        return samplePointAtIndex_(index);
    }

    /**
     * Goes through updateAngleInDegrees, so the model's angle key is removed. Covers are not
     * refreshed and nothing is repainted here.
     */
    public void clearAngle() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        updateAngleInDegrees(0f);
    }
    /**
     * Goes through updateContentScale, so the model's scale key is removed. As with clearAngle,
     * covers and repaint are left to the caller.
     */
    public void clearContentScale() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        updateContentScale(1f);
    }

    /**
     * A null value removes the entry, and the map is dropped once it is empty, so
     * getExternalPropertyForName treats a missing map and a missing key the same way.
     */
    public void setExternalPropertyForName(String name, Object value) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (name == null) {
            DrUtLogger.error(1, null);
            return;
        }

        if (m_externalProperties == null) {
            m_externalProperties = new HashMap<String, Object>();
        }

        if (value != null) {
            m_externalProperties.put(name, value);
        } else {
            m_externalProperties.remove(name);
            if (m_externalProperties.size() == 0) {
                m_externalProperties = null;
            }
        }
    }
    /**
     * Returns null both when the name was never set and when no properties exist at all.
     */
    public Object getExternalPropertyForName(String name) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return null;
        }
        if (name == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        if (m_externalProperties == null) return null;
        return m_externalProperties.get(name);
    }
    public void removeExternalPropertyForName(String name) {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (name == null) {
            DrUtLogger.error(1, null);
            return;
        }

        if (m_externalProperties == null) return;

        m_externalProperties.remove(name);
        if (m_externalProperties.size() == 0) {
            m_externalProperties = null;
        }
    }
    /**
     * Drops the whole map at once; a later put creates a new one.
     */
    public void removeAllExternalProperties() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        m_externalProperties = null;
    }

    /**
     * Safe to call more than once. destroy_ runs before any field is cleared and before
     * m_isDestroyed is set, so subclass cleanup can still use the context, the model and the
     * guarded accessors.
     */
    public void destroy() {
        if (m_isDestroyed) return;
        destroy_();

        m_context = null;

        m_model = null;
        m_sprite = null;

        m_uid = null;
        m_information = null;

        m_highlightBaseColor = null;
        m_externalProperties = null;

        m_isDestroyed = true;
    }

    /**
     * The flag is set before activate_ and updateCovers, because updateCovers removes all blocks
     * when the element is inactive. Activating twice is logged and ignored.
     */
    void activate() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (m_isActive) {
            DrUtLogger.error(1, null);
            return;
        }
        m_isActive = true;
        activate_();
        updateCovers();
        repaint_();
    }
    /**
     * The flag is cleared first, so updateCovers takes its inactive branch and removes this id's
     * blocks from the mesh manager. Nothing is repainted.
     */
    void deactivate() {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!m_isActive) {
            DrUtLogger.error(1, null);
            return;
        }
        m_isActive = false;
        deactivate_();
        updateCovers();
    }

    /**
     * Sets an absolute angle, unlike applyAngleInDegrees, which adds to the current one. The value
     * is normalized first, and an unchanged result skips the model write.
     */
    protected void updateAngleInDegrees(float angleInDegrees) {
        angleInDegrees = DrUtMathUtility.adjustDegree(angleInDegrees);
        if (m_angleInDegrees == angleInDegrees) return;

        m_angleInDegrees = angleInDegrees;
        m_angleInRadians = DrUtMathUtility.radianFromDegree(angleInDegrees);

        if (m_model == null) return;
        saveAngleInDegreesToModel(m_model, m_angleInDegrees);
    }
    /**
     * The parameter is overwritten with its degree value, so the comparison and both stores below
     * work in degrees.
     */
    protected void updateAngleInRadians(float angleInRadians) {
        angleInRadians = DrUtMathUtility.degreeFromRadian(angleInRadians);
        if (m_angleInDegrees == angleInRadians) return;

        m_angleInDegrees = angleInRadians;
        m_angleInRadians = DrUtMathUtility.radianFromDegree(angleInRadians);

        if (m_model == null) return;
        saveAngleInDegreesToModel(m_model, m_angleInDegrees);
    }

    /**
     * Sets an absolute scale, whereas applyContentScale multiplies. Zero and negative values are
     * logged and ignored, which keeps the stored scale positive.
     */
    protected void updateContentScale(float contentScale) {
        if (contentScale <= 0) {
            DrUtLogger.error(0, null);
            return;
        }
        if (m_contentScale == contentScale) return;

        m_contentScale = contentScale;
        if (m_model == null) return;

        saveContentScaleToModel(m_model, contentScale);
    }

    /**
     * These six updaters skip the model when the value is unchanged and do not consult the
     * subclass defaults; the public setters do that check before calling them.
     */
    protected void updateIsSelectable(boolean isSelectable) {
        if (m_isSelectable == isSelectable) return;
        m_isSelectable = isSelectable;

        if (m_model == null) return;
        saveIsSelectableToModel(m_model, isSelectable);
    }
    protected void updateIsMovable(boolean isMovable) {
        if (m_isMovable == isMovable) return;
        m_isMovable = isMovable;

        if (m_model == null) return;
        saveIsMovableToModel(m_model, isMovable);
    }
    protected void updateIsResizable(boolean isResizable) {
        if (m_isResizable == isResizable) return;
        m_isResizable = isResizable;

        if (m_model == null) return;
        saveIsResizableToModel(m_model, isResizable);
    }

    protected void updateIsReversible(boolean isReversible) {
        if (m_isReversible == isReversible) return;
        m_isReversible = isReversible;

        if (m_model == null) return;
        saveIsReversibleToModel(m_model, isReversible);
    }
    protected void updateIsRotatable(boolean isRotatable) {
        if (m_isRotatable == isRotatable) return;
        m_isRotatable = isRotatable;

        if (m_model == null) return;
        saveIsRotatableToModel(m_model, isRotatable);
    }
    protected void updateIsErasable(boolean isErasable) {
        if (m_isErasable == isErasable) return;
        m_isErasable = isErasable;

        if (m_model == null) return;
        saveIsErasableToModel(m_model, isErasable);
    }

    /**
     * Reads m_context directly, so it must run before destroy clears it. Without a mesh manager or
     * an id it returns early. An inactive element only has its blocks removed.
     */
    protected void updateCovers() {
        DrMsMeshManager meshManager = m_context.meshManager();
        if (meshManager == null) return;
        if (m_uid == null) return;

        if (!m_isActive) {
            meshManager.removeBlocksWithId(m_uid);
            return;
        }
        int coverCount = coverCount_();

        boolean shouldRebuildBlocks = false;
        // The blocks are rebuilt only when their count differs from the cover count. For example,
        // 3 stored blocks and 2 covers remove all 3 and add 2 fresh blocks. Equal counts update
        // block i in place from cover i.
        int blockCount = meshManager.blockCountWithId(m_uid);

        if (blockCount != coverCount) shouldRebuildBlocks = true;

        if (blockCount > 0 && shouldRebuildBlocks) {
            meshManager.removeBlocksWithId(m_uid);
        }
        // With zero covers any old blocks have already been removed, so the element leaves no
        // blocks behind.
        if (coverCount == 0) return;

        for (int i = 0; i < coverCount; i++) {
            if (shouldRebuildBlocks) {
                meshManager.addBlock(coverAtIndex_(i), m_uid);
            } else {
                meshManager.updateBlock(coverAtIndex_(i), i, m_uid);
            }
        }
    }

    /**
     * Stores the subclass's current bounds. A null rectangle removes all four bounds keys.
     */
    protected void updateBounds() {
        if (m_model == null) return;
        saveBoundsToModel(m_model, bounds_());
    }

    /**
     * These three are meaningful only during initWithModel, and chiefly inside
     * initWithEditContext_; afterwards they return false, 0 and 1.
     */
    boolean wasPreEdited() {
        return m_wasPreEdited;
    }
    float preEditAngleInDegrees() {
        return m_preEditAngleInDegrees;
    }
    float preEditContentScale() {
        return m_preEditContentScale;
    }

    protected boolean isDestroyed() {
        return m_isDestroyed;
    }
    protected boolean isDeallocating() {
        return m_isDeallocating;
    }

    protected DrElementType type_() {
        return DrElementType.NONE;
    }
    protected DrElementBaseType baseType_() {
        return DrElementBaseType.NONE;
    }

    /**
     * With every default false, a base-class element starts with no capabilities and each public
     * setter ignores requests to enable them.
     */
    protected boolean isSelectable_() {
        return false;
    }
    protected boolean isMovable_() {
        return false;
    }
    protected boolean isResizable_() {
        return false;
    }

    protected boolean isReversible_() {
        return false;
    }
    protected boolean isRotatable_() {
        return false;
    }
    protected boolean isErasable_() {
        return false;
    }

    protected RectEx bounds_() {
        return IOSUtil.CGRectNull();
    }
    protected float minScale_() {
        return 0f;
    }
    protected float minScaleX_() {
        return 0f;
    }
    protected float minScaleY_() {
        return 0f;
    }

    /**
     * With zero covers the distance queries return Float.MAX_VALUE and updateCovers adds no
     * blocks.
     */
    protected int coverCount_() {
        return 0;
    }
    protected int samplePointCount_() {
        return 0;
    }

    protected RectEx coverAtIndex_(int index) {
        return IOSUtil.CGRectNull();
    }
    protected PointF samplePointAtIndex_(int index) {
        return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
    }

    protected boolean repaintHighlightAlways_() {
        return false;
    }

    protected boolean noResizing_() {
        return false;
    }
    protected boolean noResizingX_() {
        return false;
    }
    protected boolean noResizingY_() {
        return false;
    }

    protected boolean noRotating_() {
        return false;
    }
    protected boolean noFocusing_() {
        return false;
    }

    /**
     * The editContext passed in may be null, either from the caller or because initWithModel
     * dropped a forbidden edit. Returning false only produces a log entry.
     */
    protected boolean initWithEditContext_(DrEditContext editContext) {
        return true;
    }

    protected void activate_() {
    }
    protected void deactivate_() {
    }
    protected void destroy_() {
    }

    /**
     * The default returns false, so editWithContext neither refreshes covers nor repaints unless a
     * subclass reports a change.
     */
    protected boolean editWithContext_(DrEditContext editContext) {
        return false;
    }
    protected void highlightWithContext_(DrHighlightContext highlightContext) {
    }

    protected float distanceToPoint_(PointF point, int coverIndex) {
        return Float.MAX_VALUE;
    }
    protected float distanceToSegment_(PointF point1, PointF point2, int coverIndex) {
        return Float.MAX_VALUE;
    }
    protected void repaint_() {
    }

    /**
     * Calling equals on the constant means a null or missing model type yields false rather than
     * an exception.
     */
    public static boolean checkElementModel(IModel model) {
        return MODEL_TYPE.equals(DrAcModel.type(model));
    }

    /**
     * A null model gives NONE while a model without the type key gives UNKNOWN, so the two cases
     * stay distinguishable.
     */
    public static DrElementType getTypeFromModel(IModel model) {
        if (model == null) return DrElementType.NONE;
        return DrAcModel.intPropertyForName(
            MODEL_PROPERTY_TYPE, DrElementType.UNKNOWN, model
        );
    }
    public static DrElementBaseType getBaseTypeFromModel(IModel model) {
        if (model == null) return DrElementBaseType.NONE;
        return DrAcModel.intPropertyForName(
            MODEL_PROPERTY_BASE_TYPE, DrElementBaseType.NONE, model
        );
    }
    public static DrUtId getIdFromModel(IModel model) {
        if (model == null) return null;
        return DrAcModel.idForName(MODEL_PROPERTY_ID, model);
    }

    /**
     * Returns the default unchanged both for a null model and for a missing key.
     */
    public static float checkAngleInDegreesFromModel(IModel model, float defaultValue) {
        if (model == null) return defaultValue;
        return DrAcModel.floatPropertyForName(MODEL_PROPERTY_ANGLE, defaultValue, model);
    }
    /**
     * Only a stored degree value is converted to radians; the default is returned as passed, so it
     * must already be in radians.
     */
    public static float checkAngleInRadiansFromModel(IModel model, float defaultValue) {
        if (model == null) return defaultValue;

        Number angle = DrAcModel.floatPropertyForName(MODEL_PROPERTY_ANGLE, model);
        return (angle != null) ? DrUtMathUtility.radianFromDegree(angle.floatValue()) : defaultValue;
    }
    public static float checkContentScaleFromModel(IModel model, float defaultValue) {
        if (model == null) return defaultValue;
        return DrAcModel.floatPropertyForName(MODEL_PROPERTY_CONTENT_SCALE, defaultValue, model);
    }

    /**
     * A null model or missing key reads as true, matching the save helpers, which store true by
     * removing the key.
     */
    public static boolean getIsSelectableFromModel(IModel model) {
        if (model == null) return true;
        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_SELECTABLE, true, model);
    }
    public static boolean getIsMovableFromModel(IModel model) {
        if (model == null) return true;
        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_MOVABLE, true, model);
    }
    public static boolean getIsResizableFromModel(IModel model) {
        if (model == null) return true;
        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_RESIZABLE, true, model);
    }
    public static boolean getIsReversibleFromModel(IModel model) {
        if (model == null) return true;
        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_REVERSIBLE, true, model);
    }
    public static boolean getIsRotatableFromModel(IModel model) {
        if (model == null) return true;
        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_ROTATABLE, true, model);
    }
    public static boolean getIsErasableFromModel(IModel model) {
        if (model == null) return true;
        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_ERASABLE, true, model);
    }

    /**
     * Unlike the capability readers, this one defaults to false, because the flag is only written
     * when a model was pre-edited.
     */
    public static boolean getWasPreEditedFromModel(IModel model) {
        if (model == null) return false;
        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_WAS_PRE_EDITED, false, model);
    }

    /**
     * Returns null rather than a default so initWithModel can tell an absent key from a stored
     * value.
     */
    public static Number checkPreEditAngleInDegreesFromModel(IModel model) {
        return (model != null) ?
                DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_ANGLE, model) :
                null;
    }
    public static Number checkPreEditAngleInRadiansFromModel(IModel model) {
        if (model == null) return null;

        Number angle = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_ANGLE, model);
        return (angle != null) ? DrUtMathUtility.radianFromDegree(angle.floatValue()) : null;
    }
    public static Number checkPreEditContentScaleFromModel(IModel model) {
        return (model != null) ?
                DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_CONTENT_SCALE, model) :
                null;
    }

    /**
     * All four components are required; if any one is missing the result is a null rectangle, not
     * a partial one.
     */
    public static RectEx getBoundsFromModel(IModel model) {
        if (model == null) return IOSUtil.CGRectNull();

        Number x = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BOUNDS_X, model);
        if (x == null) return IOSUtil.CGRectNull();

        Number y = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BOUNDS_Y, model);
        if (y == null) return IOSUtil.CGRectNull();

        Number width = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BOUNDS_WIDTH, model);
        if (width == null) return IOSUtil.CGRectNull();

        Number height = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BOUNDS_HEIGHT, model);
        if (height == null) return IOSUtil.CGRectNull();

        return IOSUtil.CGRectMake(x.floatValue(),
                                  y.floatValue(),
                                  width.floatValue(),
                                  height.floatValue());
    }

    /**
     * A failed creation is logged and null is still returned, so callers must handle null.
     */
    protected static IModel newEmptyElementModelWithFamily(IModel family) {
        IModel model = DrAcModel.newModelWithType(MODEL_TYPE, family);
        if (model == null) DrUtLogger.error(0, null);
        return model;
    }

    /**
     * Returns null for a non-element model, and also for any stroke or shape subtype not listed
     * below. In those cases the base-type check at the end decides whether to log.
     */
    public static DrElement restoreElementFromModel(IModel model, DrModuleContext context, DrEditContext editContext) {
        if (!checkElementModel(model)) {
            DrUtLogger.error(0, null);
            return null;
        }

        switch (getTypeFromModel(model)) {

        case STROKE:
            switch (DrStrokeElement.getStrokeTypeFromModel(model)) {

            case SIMPLE:
                return new DrSimpleStrokeElement().initWithModel(model, context, editContext);

            case REDUCED:
                return new DrReducedStrokeElement().initWithModel(model, context, editContext);

            case CALLIGRAPHIC:
                return new DrCalligraphicStrokeElement().initWithModel(model, context, editContext);

            case FOUNTAIN:
                return new DrFountainStrokeElement().initWithModel(model, context, editContext);

            default: break;
            }
            break;

        case SHAPE:
            switch (DrShapeElement.getShapeTypeFromModel(model)) {

            case SIMPLE_SHAPE:
                return new DrSimpleShapeElement().initWithModel(model, context, editContext);

            case TRIANGLE:
                return new DrTriangleElement().initWithModel(model, context, editContext);

            case RECTANGLE:
                return new DrRectangleElement().initWithModel(model, context, editContext);

            case DISK_SHAPE:
                return new DrDiskShapeElement().initWithModel(model, context, editContext);

            case ARROW_SHAPE:
                return new DrArrowShapeElement().initWithModel(model, context, editContext);

            case BALLOON_SHAPE:
                return new DrBalloonShapeElement().initWithModel(model, context, editContext);

            case RECTANGLE_BALLOON_SHAPE:
                return new DrRectangleBalloonShapeElement().initWithModel(model, context, editContext);

            // An unlisted shape subtype is still restored as an unknown shape when the model marks
            // it segmental; otherwise nothing is created.
            default:
                if (DrShapeElement.getIsSegmentalFromModel(model)) {
                    return new DrUnknownShapeElement().initWithModel(model, context, editContext);
                }
                break;
            }
            break;

        case ARROW:
            switch (DrArrowElement.getArrowTypeFromModel(model)) {

            case LINE:
                return new DrLineArrowElement().initWithModel(model, context, editContext);

            // Every arrow type other than LINE gets an unknown arrow element, so ARROW models
            // never reach the base-type check.
            default:
                return new DrUnknownArrowElement().initWithModel(model, context, editContext);
            }

        case UNIT:
            return new DrUnitElement().initWithModel(model, context, editContext);

        default: break;
        }

        // Reached only when no subclass matched. POINTS and RECT base types return null without
        // logging, while any other base type is also logged.
        switch (getBaseTypeFromModel(model)) {

        case POINTS:
        case RECT:
            break;

        default:
            DrUtLogger.error(1, null);
        }
        return null;
    }

    /**
     * These static helpers write pending edits into a model without needing an element for it; the
     * next initWithModel on that model consumes them.
     */
    protected static void applyWasPreEditedToModel(IModel model, boolean isPreEdited) {
        if (model == null) return;
        saveWasPreEditedToModel(model, isPreEdited);
    }

    /**
     * Pending angles accumulate. For example, a stored 20 plus 30 gives 50, normalized by
     * adjustDegree. A zero angle changes nothing and leaves the model untouched.
     */
    protected static void applyPreEditAngleInDegreesToModel(IModel model, float angleInDegrees) {
        if (model == null) return;
        if (angleInDegrees == 0) return;

        float preEditAngle = 0f;

        Number angle = checkPreEditAngleInDegreesFromModel(model);
        if (angle != null)  preEditAngle = angle.floatValue();

        preEditAngle = DrUtMathUtility.adjustDegree(preEditAngle + angleInDegrees);
        savePreEditAngleToModel(model, preEditAngle);
    }
    protected static void applyPreEditAngleInRadiansToModel(IModel model, float angleInRadians) {
        applyPreEditAngleInDegreesToModel(model, DrUtMathUtility.degreeFromRadian(angleInRadians));
    }
    /**
     * Pending scales multiply. For example, a stored 2 and a new 0.5 give 1, which the save helper
     * records by removing the key. A factor of exactly 1 is skipped, and zero or negative factors
     * are logged and ignored.
     */
    protected static void applyPreEditContentScaleToModel(IModel model, float contentScale) {
        if (model == null) return;
        if (contentScale <= 0) {
            DrUtLogger.error(0, null);
            return;
        }
        if (contentScale == 1) return;

        float preEditContentScale = 1;

        Number storedContentScale = checkPreEditContentScaleFromModel(model);
        if (storedContentScale != null)  preEditContentScale = storedContentScale.floatValue();
        preEditContentScale *= contentScale;

        savePreEditContentScaleToModel(model, preEditContentScale);
    }

    /**
     * Returns true when a shape's type value exceeds BALLOON_SHAPE or an arrow's exceeds LINE,
     * comparing integer values. The casts rely on type() matching the element's actual subclass.
     */
    protected static boolean checkNecessityOfForwardCompatibilityOfElement(DrElement e) {
        if (e == null) {
            DrUtLogger.error(0, null);
            return false;
        }
        switch (e.type()) {

        case SHAPE:
            DrShapeElement shape = (DrShapeElement)e;
            if (shape.shapeType().intValue() > DrShapeType.BALLOON_SHAPE.intValue()) {
                return true;
            }
            break;
            
        case ARROW:
            DrArrowElement arrow = (DrArrowElement)e;
            if (arrow.arrowType().intValue() > DrArrowType.LINE.intValue()) {
                return true;
            }
            break;

        default: break;
        }
        return false;
    }

    /**
     * Adds to the current angle instead of replacing it, and always writes the result, because it
     * is only reached with a nonzero delta. A null model is handled inside the save helper.
     */
    private void applyAngleInDegrees(float angleInDegrees) {
        if (angleInDegrees == 0) return;

        angleInDegrees += m_angleInDegrees;
        angleInDegrees = DrUtMathUtility.adjustDegree(angleInDegrees);

        m_angleInDegrees = angleInDegrees;
        m_angleInRadians = DrUtMathUtility.radianFromDegree(angleInDegrees);

        saveAngleInDegreesToModel(m_model, m_angleInDegrees);
    }
    private void applyAngleInRadians(float angleInRadians) {
        applyAngleInDegrees(DrUtMathUtility.degreeFromRadian(angleInRadians));
    }
    /**
     * Multiplies the current scale: a current 1.5 and a factor of 2 give 3. A factor of 1 returns
     * early without writing.
     */
    private void applyContentScale(float contentScale) {
        if (contentScale == 1) return;

        m_contentScale *= contentScale;
        saveContentScaleToModel(m_model, m_contentScale);
    }

    /**
     * A zero angle is stored as an absent key, so models for unrotated elements carry no angle
     * property.
     */
    private static void saveAngleInDegreesToModel(IModel model, float angleInDegrees) {
        if (model == null) return;

        if (angleInDegrees != 0) {
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_ANGLE, angleInDegrees, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_ANGLE, model);
        }
    }
    private static void saveAngleInRadiansToModel(IModel model, float angleInRadians) {
        if (model == null) return;
        saveAngleInDegreesToModel(model, DrUtMathUtility.degreeFromRadian(angleInRadians));
    }
    private static void saveContentScaleToModel(IModel model, float contentScale) {
        if (model == null) return;

        if (contentScale != 1) {
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_CONTENT_SCALE, contentScale, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_CONTENT_SCALE, model);
        }
    }

    /**
     * The encoding is inverted compared with the value: true removes the key and false writes it.
     * The other five capability savers follow the same pattern.
     */
    private static void saveIsSelectableToModel(IModel model, boolean isSelectable) {
        if (model == null) return;

        if (isSelectable) {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_SELECTABLE, model);
        } else {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_SELECTABLE, false, model);
        }
    }
    private static void saveIsMovableToModel(IModel model, boolean isMovable) {
        if (model == null) return;

        if (isMovable) {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_MOVABLE, model);
        } else {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_MOVABLE, false, model);
        }
    }
    private static void saveIsResizableToModel(IModel model, boolean isResizable) {
        if (model == null) return;

        if (isResizable) {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_RESIZABLE, model);
        } else {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_RESIZABLE, false, model);
        }
    }

    private static void saveIsReversibleToModel(IModel model, boolean isReversible) {
        if (model == null) return;

        if (isReversible) {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_REVERSIBLE, model);
        } else {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_REVERSIBLE, false, model);
        }
    }
    private static void saveIsRotatableToModel(IModel model, boolean isRotatable) {
        if (model == null) return;

        if (isRotatable) {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_ROTATABLE, model);
        } else {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_ROTATABLE, false, model);
        }
    }
    private static void saveIsErasableToModel(IModel model, boolean isErasable) {
        if (model == null) return;

        if (isErasable) {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_ERASABLE, model);
        } else {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_ERASABLE, false, model);
        }
    }

    /**
     * The flag exists in the model only while true; clearing it removes the key.
     */
    private static void saveWasPreEditedToModel(IModel model, boolean isPreEdited) {
        if (model == null) return;

        if (isPreEdited) {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_WAS_PRE_EDITED, true, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_WAS_PRE_EDITED, model);
        }
    }
    /**
     * A zero pending angle is stored by removing the key, which
     * checkPreEditAngleInDegreesFromModel then reports as null.
     */
    private static void savePreEditAngleToModel(IModel model, float angleInDegrees) {
        if (model == null) return;

        if (angleInDegrees != 0) {
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_ANGLE, angleInDegrees, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_ANGLE, model);
        }
    }
    private static void savePreEditContentScaleToModel(IModel model, float contentScale) {
        if (model == null) return;

        if (contentScale != 1) {
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_CONTENT_SCALE, contentScale, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_CONTENT_SCALE, model);
        }
    }

    /**
     * The four keys are written or removed together, which keeps getBoundsFromModel's
     * all-or-nothing read consistent.
     */
    private static void saveBoundsToModel(IModel model, RectEx bounds) {
        if (model == null) return;

        if (!IOSUtil.CGRectIsNull(bounds)) {
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BOUNDS_X, bounds.x, model);
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BOUNDS_Y, bounds.y, model);
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BOUNDS_WIDTH, bounds.width, model);
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BOUNDS_HEIGHT, bounds.height, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_BOUNDS_X, model);
            DrAcModel.removePropertyForName(MODEL_PROPERTY_BOUNDS_Y, model);
            DrAcModel.removePropertyForName(MODEL_PROPERTY_BOUNDS_WIDTH, model);
            DrAcModel.removePropertyForName(MODEL_PROPERTY_BOUNDS_HEIGHT, model);
        }
    }
}
