package com.zenvitec.un.text;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import com.zenvitec.un.text.sprite.TextSprite;

import java.lang.reflect.Array;
import java.util.Map;

public class UnTextUnit
		extends NtUnitController
		implements
			IUnTextUnitDelegate,
			ITUInputConnectionClient,
			ITextUndoManager,
			IUndoOrRedoEventHandler,
			LongPressListener,
			ViewportListener,
			UiDialog.OnGlobalShowDismissListener,
			NtMazecImsManager.ToggleListener,
			INsDirectionHandler,
			IStringWithStrokesArrayDelegate
    {
	
    private boolean _alive = false;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
	 * UnTextUnit's TextSprite.
	 * @brief
	 */
	private TextSprite textSprite;

    private Map<String, Object> preResizeUndoData = null;
    private boolean inhibitAddSelfResizeUndo = false;
	
    private boolean editing;
    private ControllerContext.MediaType mediaType;
    private NtDocument.EditMode editMode;

    private SelectionModifierCursorController selModCurCtrl;

    /**
     * This enum represents a paper edge.
     */
    private enum PaperEdge {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        NONE
    }
    /**
     * calculate offset value for fix protrude from paper when changing vertical writing setting.
     * @return (x,y) offset to move the unit
     */
    PointF calcOffsetCorrectNotProtrudeFromPaperWhenChanginVerticalWritingSettings(boolean changeValueTo)
    {
        // get model info and editor info
        TextModel textModel = getTextModel();

        float  unitWidth = textModel.getUnitWidth();
        float  unitHeight = textModel.getUnitHeight();
        double radianRotation = getRotation();

        // check and save paper edge info
        PaperEdge paperEdgeA;
        PaperEdge paperEdgeB;
        paperEdgeA = paperEdgeB = PaperEdge.NONE;
        // Normalizes the rotation into (-PI, PI] with atan2 so that each of the four quadrant
        // branches below can be matched. For example, 3*PI/2 becomes -PI/2.
        radianRotation = Math.atan2(Math.sin(radianRotation), Math.cos(radianRotation));
        if (-Math.PI/2 <= radianRotation && radianRotation < 0) {
            // The test is on the unit's shape after the vertical writing change. When
            // changeValueTo is false, height and width swap roles, so the mirrored comparison
            // picks the pair of paper edges that the swapped rectangle can cross.
            if (!changeValueTo && unitHeight > unitWidth || changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.LEFT;
                paperEdgeB = PaperEdge.BOTTOM;
            } else if (changeValueTo && unitHeight > unitWidth || !changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.TOP;
                paperEdgeB = PaperEdge.RIGHT;
           }
        } else if (-Math.PI <= radianRotation && radianRotation < -Math.PI/2) {
            if (!changeValueTo && unitHeight > unitWidth || changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.BOTTOM;
                paperEdgeB = PaperEdge.RIGHT;
            } else if (changeValueTo && unitHeight > unitWidth || !changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.LEFT;
                paperEdgeB = PaperEdge.TOP;
            }
        } else if (Math.PI/2 <= radianRotation && radianRotation < Math.PI) {
            if (!changeValueTo && unitHeight > unitWidth || changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.RIGHT;
                paperEdgeB = PaperEdge.TOP;
            } else if (changeValueTo && unitHeight > unitWidth || !changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.BOTTOM;
                paperEdgeB = PaperEdge.LEFT;
           }
        } else if (0 <= radianRotation && radianRotation < Math.PI/2) {
            if (!changeValueTo && unitHeight > unitWidth || changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.TOP;
                paperEdgeB = PaperEdge.LEFT;
            } else if (changeValueTo && unitHeight > unitWidth || !changeValueTo && unitWidth > unitHeight) {
                paperEdgeA = PaperEdge.RIGHT;
                paperEdgeB = PaperEdge.BOTTOM;
            }
        }
        // Holds two candidate edges. If width equals height, or the rotation is exactly PI, both
        // stay NONE and the method returns a zero offset.
        PaperEdge[] paperEdge = { paperEdgeA, paperEdgeB };

        // get and save sprite rect point(coordinate:paper sprite)
        PointF[][] spriteRectPoint = (PointF[][])Array.newInstance(PointF.class, 2, 2);
        spriteRectPoint[0][0] = spriteToPaperSprite(new PointF( 0.0f  , 0.0f  ));
        spriteRectPoint[0][1] = spriteToPaperSprite(new PointF( unitWidth , 0.0f  ));
        spriteRectPoint[1][0] = spriteToPaperSprite(new PointF( 0.0f  , unitHeight ));
        spriteRectPoint[1][1] = spriteToPaperSprite(new PointF( unitWidth , unitHeight ));

        // get and save sprite rect point with width and height swapped(coordinate:paper sprite)
        PointF[][] rotateSpriteRectPoint = (PointF[][])Array.newInstance(PointF.class, 2, 2);
        rotateSpriteRectPoint[0][0] = spriteToPaperSprite(new PointF( 0.0f  , 0.0f  ));
        rotateSpriteRectPoint[0][1] = spriteToPaperSprite(new PointF( unitHeight, 0.0f  ));
        rotateSpriteRectPoint[1][0] = spriteToPaperSprite(new PointF( 0.0f  , unitWidth ));
        rotateSpriteRectPoint[1][1] = spriteToPaperSprite(new PointF( unitHeight, unitWidth ));
        // When leaving vertical writing, the swapped rectangle is shifted so its top-right corner
        // lands on the current top-right corner (unitWidth, 0). Without this shift, the corners
        // would be measured from a rectangle anchored at the origin.
        if (!changeValueTo) {
            PointF caretBasePointPapaerSprite = spriteToPaperSprite(new PointF(unitWidth, 0.0f));
            PointF distance = new PointF(caretBasePointPapaerSprite.x - rotateSpriteRectPoint[0][1].x, caretBasePointPapaerSprite.y - rotateSpriteRectPoint[0][1].y);
            for (int index1 = 0; index1 < 2; ++index1) {
                for (int index2 = 0; index2 < 2; ++index2) {
                    rotateSpriteRectPoint[index1][index2].x += distance.x;
                    rotateSpriteRectPoint[index1][index2].y += distance.y;
                }
            }
        }

        // create paper rect
        RectF paperRect = new RectF(0.0f, 0.0f, getPageController().getPaperWidth(), getPageController().getPaperHeight());
        // get and save point which is contact with paper edge
        PointF[] containPaperEdgePoint = { new PointF(), new PointF() };
        // The value is -1 when that side's outer corner is not beyond its paper edge. Otherwise it
        // is the index (0 or 1) of the corner that lies outside the paper.
        int[] pointSortNo = new int[2];
        for (int paperEdgeNo = 0; paperEdgeNo < 2; ++paperEdgeNo) {
            // initialize
            pointSortNo[paperEdgeNo] = -1;
            switch (paperEdge[paperEdgeNo]) {
            case LEFT: {
                containPaperEdgePoint[paperEdgeNo].x = 0.0f;
                // Intersects the line through the two corners of this side with x = 0. If the side
                // is vertical, the slope divides by zero, giving infinity or NaN. Infinite results
                // are filtered out below.
                containPaperEdgePoint[paperEdgeNo].y = (rotateSpriteRectPoint[paperEdgeNo][1].y - rotateSpriteRectPoint[paperEdgeNo][0].y) / (rotateSpriteRectPoint[paperEdgeNo][1].x - rotateSpriteRectPoint[paperEdgeNo][0].x) * (containPaperEdgePoint[paperEdgeNo].x - rotateSpriteRectPoint[paperEdgeNo][0].x) + rotateSpriteRectPoint[paperEdgeNo][0].y;
                // Selects the corner that lies further toward the left edge. Only that corner can
                // protrude past x = 0.
                int sortNo = rotateSpriteRectPoint[paperEdgeNo][0].x < rotateSpriteRectPoint[paperEdgeNo][1].x ? 0 : 1;
                if (rotateSpriteRectPoint[paperEdgeNo][sortNo].x < 0.0f) {
                    pointSortNo[paperEdgeNo] = sortNo;
                }
                break;
            }
            case TOP: {
                containPaperEdgePoint[paperEdgeNo].y = 0.0f;
                containPaperEdgePoint[paperEdgeNo].x = (rotateSpriteRectPoint[paperEdgeNo][1].x - rotateSpriteRectPoint[paperEdgeNo][0].x) / (rotateSpriteRectPoint[paperEdgeNo][1].y - rotateSpriteRectPoint[paperEdgeNo][0].y) * (containPaperEdgePoint[paperEdgeNo].y - rotateSpriteRectPoint[paperEdgeNo][0].y) + rotateSpriteRectPoint[paperEdgeNo][0].x;
                int sortNo = rotateSpriteRectPoint[paperEdgeNo][0].y < rotateSpriteRectPoint[paperEdgeNo][1].y ? 0 : 1;
                if (rotateSpriteRectPoint[paperEdgeNo][sortNo].y < 0.0f) {
                    pointSortNo[paperEdgeNo] = sortNo;
                }
                break;
            }
            case RIGHT: {
                containPaperEdgePoint[paperEdgeNo].x = getPageController().getPaperWidth();
                containPaperEdgePoint[paperEdgeNo].y = (rotateSpriteRectPoint[paperEdgeNo][1].y - rotateSpriteRectPoint[paperEdgeNo][0].y) / (rotateSpriteRectPoint[paperEdgeNo][1].x - rotateSpriteRectPoint[paperEdgeNo][0].x) * (containPaperEdgePoint[paperEdgeNo].x - rotateSpriteRectPoint[paperEdgeNo][0].x) + rotateSpriteRectPoint[paperEdgeNo][0].y;
                int sortNo = rotateSpriteRectPoint[paperEdgeNo][0].x > rotateSpriteRectPoint[paperEdgeNo][1].x ? 0 : 1;
                if (rotateSpriteRectPoint[paperEdgeNo][sortNo].x > getPageController().getPaperWidth()) {
                    pointSortNo[paperEdgeNo] = sortNo;
                }
                break;
            }
            case BOTTOM: {
                containPaperEdgePoint[paperEdgeNo].y = getPageController().getPaperHeight();
                containPaperEdgePoint[paperEdgeNo].x = (rotateSpriteRectPoint[paperEdgeNo][1].x - rotateSpriteRectPoint[paperEdgeNo][0].x) / (rotateSpriteRectPoint[paperEdgeNo][1].y - rotateSpriteRectPoint[paperEdgeNo][0].y) * (containPaperEdgePoint[paperEdgeNo].y - rotateSpriteRectPoint[paperEdgeNo][0].y) + rotateSpriteRectPoint[paperEdgeNo][0].x;
                int sortNo = rotateSpriteRectPoint[paperEdgeNo][0].y > rotateSpriteRectPoint[paperEdgeNo][1].y ? 0 : 1;
                if (rotateSpriteRectPoint[paperEdgeNo][sortNo].y > getPageController().getPaperHeight()) {
                    pointSortNo[paperEdgeNo] = sortNo;
                }
                break;
            }
            default:
                break;
            }
        }

        // calculate protrude distance
        double[] protrudeDistance = new double[2];
        for (int paperEdgeNo = 0; paperEdgeNo < 2; ++paperEdgeNo) {
            protrudeDistance[paperEdgeNo] = 0.0;
            if (pointSortNo[paperEdgeNo] >= 0 &&
                    !Float.isInfinite(containPaperEdgePoint[paperEdgeNo].x) && !Float.isInfinite(containPaperEdgePoint[paperEdgeNo].y) ) {
                protrudeDistance[paperEdgeNo] = Math.sqrt(Math.pow(rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]].x - containPaperEdgePoint[paperEdgeNo].x , 2.0)
                                                        + Math.pow(rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]].y - containPaperEdgePoint[paperEdgeNo].y, 2.0));
            }
        }

        // take the edge protruding most and calculate the offset back onto the paper
        PointF adjustPoint1 = new PointF(0.0f, 0.0f);
        PointF adjustPoint2 = new PointF(0.0f, 0.0f);
        for (int paperEdgeNo = 0; paperEdgeNo < 2; ++paperEdgeNo) {
            // Uses the side that protrudes more. On a nonzero tie, the first side wins and the
            // loop breaks. When both distances are 0, no side qualifies and the offset stays zero.
            if (protrudeDistance[paperEdgeNo] > protrudeDistance[(paperEdgeNo ^ 0x01)] || (protrudeDistance[paperEdgeNo] != 0.0 && protrudeDistance[paperEdgeNo] == protrudeDistance[(paperEdgeNo ^ 0x01)])) {
                float offsetX = containPaperEdgePoint[paperEdgeNo].x - rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]].x;
                float offsetY = containPaperEdgePoint[paperEdgeNo].y - rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]].y;
                // The other corner on the same side, meaning the one that should stay on the
                // paper.
                int pieceSortNo = (pointSortNo[paperEdgeNo] ^ 0x01);
                // do not move a corner that is on the paper off the paper
                if (!paperRect.contains(spriteRectPoint[paperEdgeNo][pieceSortNo].x, spriteRectPoint[paperEdgeNo][pieceSortNo].y)
                        || paperRect.contains(rotateSpriteRectPoint[paperEdgeNo][pieceSortNo].x + offsetX, rotateSpriteRectPoint[paperEdgeNo][pieceSortNo].y + offsetY)) {
                    // Both points are converted back into text sprite coordinates. They are then
                    // rotated by the unit's rotation so that their difference can be applied as an
                    // offset in the parent's axes.
                    containPaperEdgePoint[paperEdgeNo] = paperSpriteToTextSprite(containPaperEdgePoint[paperEdgeNo]);
                    adjustPoint1 = containPaperEdgePoint[paperEdgeNo];
                    rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]] = paperSpriteToTextSprite(rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]]);
                    adjustPoint2 = rotateSpriteRectPoint[paperEdgeNo][pointSortNo[paperEdgeNo]];
                    if (radianRotation != 0) {
                        double cosRadianRotation = Math.cos(radianRotation);
                        double sinRadianRotation = Math.sin(radianRotation);
                        adjustPoint1 = new PointF((float)(adjustPoint1.x * cosRadianRotation - adjustPoint1.y * sinRadianRotation), (float)(adjustPoint1.x * sinRadianRotation + adjustPoint1.y * cosRadianRotation));
                        adjustPoint2 = new PointF((float)(adjustPoint2.x * cosRadianRotation - adjustPoint2.y * sinRadianRotation), (float)(adjustPoint2.x * sinRadianRotation + adjustPoint2.y * cosRadianRotation));
                    }
                }
                break;
            }
        }
        // Identical points give an explicit zero offset.
        if (adjustPoint1.x == adjustPoint2.x && adjustPoint1.y == adjustPoint2.y) {
            return new PointF(0.0f, 0.0f);
        }

        // The offset is the paper edge intersection minus the protruding corner. Adding it moves
        // that corner back onto the edge.
        return new PointF(adjustPoint1.x - adjustPoint2.x, adjustPoint1.y - adjustPoint2.y);
    }

    private void handleChangeTextStyleAttributes(UnitStyles unitStyles) {
        // initialize shared member
        preResizeUndoData = null;
        this.inhibitAddSelfResizeUndo = false;
        
        // start edit task
        startEditTextTask("textUnitStyle");

        // create changed/oldUnitStyles
        final UnitStyles changedUnitStyles = new UnitStyles();
        final UnitStyles oldUnitStyles = new UnitStyles();
        // The font is compared by rendered family name, not by the stored font name. The stored
        // name is what gets saved as the old value for undo.
        final FontInfo info = FontUtils.getRenderingFontInfo(getTextModel().getDefaultStringAttributes().getFontName());
        if (unitStyles.fontFamilyName != null) {
            if (!info.familyName.equals( unitStyles.fontFamilyName)) {
                changedUnitStyles.fontFamilyName = unitStyles.fontFamilyName;
                oldUnitStyles.fontFamilyName     = getTextModel().getDefaultStringAttributes().getFontName();
            }
        }
        if (unitStyles.fontSize != null) {
            if (getTextModel().getDefaultStringAttributes().getFontSize() != unitStyles.fontSize){
                changedUnitStyles.fontSize = unitStyles.fontSize;
                oldUnitStyles.fontSize = getTextModel().getDefaultStringAttributes().getFontSize();
            }
        }
        int dwUnitFontColorValue = getTextModel().getDefaultUnitFontColor().getUIColor();
        if (unitStyles.charColor != null) {
            if( dwUnitFontColorValue != unitStyles.charColor ){
                changedUnitStyles.charColor = unitStyles.charColor;
                oldUnitStyles.charColor = dwUnitFontColorValue;
            }
        }
        if (unitStyles.lineHeight != null) {
            // The model keeps line spacing as the value minus 1. For example, a style lineHeight
            // of 1.5 is compared against a stored spacing of 0.5, and the old value is stored back
            // as spacing + 1.
            if (getTextModel().getLineSpacing() != unitStyles.lineHeight - 1){
                changedUnitStyles.lineHeight = unitStyles.lineHeight;
                oldUnitStyles.lineHeight = getTextModel().getLineSpacing() + 1;
            }
        }
        if (unitStyles.ruledLineStyle != null) {
            if (getTextModel().getRuledLineStyle() != unitStyles.ruledLineStyle){
                changedUnitStyles.ruledLineStyle = unitStyles.ruledLineStyle;
                oldUnitStyles.ruledLineStyle = getTextModel().getRuledLineStyle();
            }
        }
        int dwUnitBackgroundColor = getTextModel().getUnitBackgroundColor().getUIColor();
        if (unitStyles.bgColor != null) {
            if( dwUnitBackgroundColor != unitStyles.bgColor ){
                changedUnitStyles.bgColor = unitStyles.bgColor;
                oldUnitStyles.bgColor = dwUnitBackgroundColor;
            }
        }
        if (unitStyles.unitBorderStyle != null) {
            if (getTextModel().getUnitBorderStyle() != unitStyles.unitBorderStyle){
                changedUnitStyles.unitBorderStyle = unitStyles.unitBorderStyle;
                oldUnitStyles.unitBorderStyle = getTextModel().getUnitBorderStyle();
            }
        }
        // Vertical writing changes are ignored unless the feature is enabled for this model.
        if (ModelInfo.isTextVerticalWritingEnabled){
            if (unitStyles.verticalWriting != null) {
                if (getTextModel().getVerticalWriting() != unitStyles.verticalWriting){
                    changedUnitStyles.verticalWriting = unitStyles.verticalWriting;
                    oldUnitStyles.verticalWriting = getTextModel().getVerticalWriting();
                }
            }
        }

        // create undo data
        {
            // Only the old values of the changed attributes go into undo data, so undo restores
            // just what this call changed. The same params are kept in preResizeUndoData so the
            // resize caused below can join this undo step.
            Map<String, Object> params =  TextUndoDataCreator.createUnitStyleParams(oldUnitStyles, changedUnitStyles.fontSize, true);
            addUndoData(params);
            preResizeUndoData = params;    // save undo data for selfResize
        }

        // change UnitStyle
        {
            MutableBoolean mbNeedsNotifyStyleChanged = new MutableBoolean(false);
            // mbNeedsNotifyStyleChanged is an out parameter that tells whether the line table must
            // be rebuilt.
            getTextModel().setUnitStyles( changedUnitStyles, true, false, mbNeedsNotifyStyleChanged );
            // Switching writing direction swaps the unit's width and height. The unit is then
            // moved so its rotated top-left corner stays where it was on screen.
            if (changedUnitStyles.verticalWriting != null) {
                float unitWidth = getTextModel().getUnitWidth();
                float unitHeight = getTextModel().getUnitHeight();
                // The new size has width and height swapped.
                SizeF unitSize = new SizeF(unitHeight, unitWidth);
                //set property
                GeometricProps param = new GeometricProps();
                param.size = unitSize;
                //fix position argument
                double radianRotation = getRotation();
                PointF oldPosition = new PointF(getX(), getY());
                PointF oldCornerPoint;
                PointF newCornerPoint;
                if (0.0 == radianRotation) {
                    oldCornerPoint = new PointF(oldPosition.x, oldPosition.y);
                    newCornerPoint = new PointF(oldPosition.x, oldPosition.y);
                } else {
                    // rotate the top-left corner around the unit center, before and after swapping width and height
                    float halfWidth = -unitWidth / 2.0f;
                    float halfHeight = -unitHeight / 2.0f;
                    PointF oldCorner = new PointF(halfWidth, halfHeight);
                    // The corner offset after the swap.
                    PointF newCorner = new PointF(halfHeight, halfWidth);
                    double cosRadianRotation = Math.cos(getRotation());
                    double sinRadianRotation = Math.sin(getRotation());
                    oldCornerPoint = new PointF((float)(oldCorner.x * cosRadianRotation - oldCorner.y * sinRadianRotation), (float)(oldCorner.x * sinRadianRotation + oldCorner.y * cosRadianRotation));
                    // Rotating around the center converts each corner back to parent coordinates.
                    // The old box has center position + (w/2, h/2), and the new box has center
                    // position + (h/2, w/2).
                    oldCornerPoint.x += oldPosition.x + unitWidth / 2.0f;
                    oldCornerPoint.y += oldPosition.y + unitHeight / 2.0f;
                    newCornerPoint = new PointF((float)(newCorner.x * cosRadianRotation - newCorner.y * sinRadianRotation), (float)(newCorner.x * sinRadianRotation + newCorner.y * cosRadianRotation));
                    newCornerPoint.x += oldPosition.x + unitHeight / 2.0f;
                    newCornerPoint.y += oldPosition.y + unitWidth / 2.0f;
                }
                PointF offsetToSetNewPos = new PointF(0.0f, 0.0f);
                if (newCornerPoint.x != oldCornerPoint.x || newCornerPoint.y != oldCornerPoint.y) {
                    // This is the shift that brings the new corner back onto the old one. For
                    // example, with zero rotation both corners equal the old position, so the
                    // shift is (0, 0).
                    offsetToSetNewPos = new PointF(-(newCornerPoint.x - oldCornerPoint.x), -(newCornerPoint.y - oldCornerPoint.y));
                }
                // set location only when the unit has to move
                if (offsetToSetNewPos.x != 0.0f || offsetToSetNewPos.y != 0.0f) {
                    // When origin is left unset, the position is not changed.
                    param.origin = new PointF(oldPosition.x + offsetToSetNewPos.x, oldPosition.y + offsetToSetNewPos.y);
                }

                setGeometricPropsSelf( param, this, true, true, true, null, false, preResizeUndoData, this.inhibitAddSelfResizeUndo );

                // A direction change always requires the line table to be rebuilt, even when
                // setUnitStyles did not request it.
                mbNeedsNotifyStyleChanged.setValue(true);
            }

            if (mbNeedsNotifyStyleChanged.getValue() == true) {
                // This must run after the resize so the lines are laid out for the new unit size.
                getTextModel().needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null);
            }
        }

        // end edit task
        endEditTextTask();
        
        // if keyboard is showing, then notify new text styles for toolbar
        if (hasFocus()) {
            INtEditor editorDelegate = NtEditorWindowController.getInstance().getEditorDelegate();
            if (editorDelegate.getTextUnitInputStyleBar() != null) {
                if (NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown(editorDelegate.getActivity())) {
                    editorDelegate.getTextUnitInputStyleBar().updateDefaultValue(changedUnitStyles);
                }
            }
        }
        
        // Send TextUnit Data
        if (editing == true) {
            if( enableSendTextUnitEdittingData() == true )
                sendTextUnitEdittingData();
        } else {
            sendTextUnitData();
        }
    }
	
	@Override
	public void changedUnitStyle(UnitStyles changedPartialUnitStyle) {
		if (ModelInfo.isTextVerticalWritingEnabled) {
			if (changedPartialUnitStyle.verticalWriting != null) {
			    // apply the new writing direction and refresh hover and cursor on the UI thread
			    this.textSprite.setVerticalWriting(changedPartialUnitStyle.verticalWriting);
	            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
	                    @Override
	                    public void run() {
	                            NtEditorWindowController.getInstance().hover_refresh();
	                            UnTextUnit.this.selModCurCtrl.verticalWritingChanged();
	                    }
	            });
	        }
		}		
	}
	
	@Override
	public void pageActivated(final DfPageController pageController) {
		super.pageActivated(pageController);
		
		// Registers with the state manager while the page is active. The matching removal happens
		// in pageDeactivating.
		UnTextUnitStateManager.sharedInstance().addTextUnitInPage(this, null);
	}

	@Override
	public void pageDeactivating(final DfPageController pageController) {
		super.pageDeactivating(pageController);

		UnTextUnitStateManager.sharedInstance().removeTextUnitInPage(this);

		// send the text when the page is deactivated while editing
		if( editing == true )
			sendTextUnitData();
	}
	
    /**
     * Callback called when viewport size is changed.
     * @param context
     */
    @Override
    public void onViewportSizeChanged( final CmContext context ) {
        // while editing without media in edit mode, keep the end of the selection visible.
        if (editing == true && ControllerContext.MediaType.MEDIATYPE_NONE == this.mediaType && NtDocument.EditMode.EDITMODE == this.editMode) {
            // Passing true also scrolls the whole unit into view before scrolling to the caret.
            setNeedsCheckCaretHideOrNot(getTextModel().getSelectedTextRange().getEnd(), true);
        }
    }

    /**
     * request to check necessary of display caret position and display it.
     * @param positionToView
     */
    @Override
    public void setNeedsCheckCaretHideOrNot(TextPosition positionToView) {
        setNeedsCheckCaretHideOrNot(positionToView, false);
    }
    private void setNeedsCheckCaretHideOrNot(final TextPosition positionToView, boolean isNeedFrameToView) {
        setNeedsCheckCaretHideOrNot(positionToView, isNeedFrameToView, false);
    }
    /**
     * If the line table needs rebuilding and isNeedNotEnqueueL is false, the check is deferred so
     * that caret rectangles are computed from the rebuilt layout. Otherwise it runs right away on
     * the current thread.
     */
    private void setNeedsCheckCaretHideOrNot(final TextPosition positionToView, final boolean isNeedFrameToView, boolean isNeedNotEnqueueL) {
        Runnable checkCaretHideOrNot = new Runnable() {
            @Override
            public void run() {
                // check alive
                if (UnTextUnit.this._alive == false) {
                    // When run deferred, the unit may no longer be alive, so the check is skipped.
                    return;
                }
                // check and frame to view
                if (isNeedFrameToView == true) {
                    if (UnTextUnit.this.caretNotHide() == false) {
                        RectF rect = new RectF(0.0f, 0.0f, _sprite.getWidth(), _sprite.getHeight());
                        if (UnTextUnit.this.inVisibleViewRect(rect) == false) {
                            UnTextUnit.this.scrollRectToVisible(rect, false);
                        }
                    }
                }
                // check and scroll to new position
                if (UnTextUnit.this.caretNotHide() == false) {
                    // Scrolls to positionToView, which may differ from the selection ends that
                    // caretNotHide checked.
                    RectF rectWholeView = getTextModel().caretRectInWholeViewForPosition(positionToView);
                    UnTextUnit.this.scrollRectToVisible( rectWholeView, false );
                }
            }
        };
        // Decide taskmanager for calling.
        if (getTextModel().getLineTable().needsReconstruct == true && isNeedNotEnqueueL == false) {
            CmTaskManager cmTaskManager = CmTaskManager.getInstance();
            if (cmTaskManager.isBackgroundThread()) {
                // this method is invoked in a background thread.
                cmTaskManager.requestRunOnBackground(checkCaretHideOrNot);
            } else {
                // this method is invoked in main thread, post to run later.
                this.handler.post(checkCaretHideOrNot);
            }
            return;
        }
        checkCaretHideOrNot.run();
    }

    /**
     * Checks whether the caret (or both ends of the selection) is inside the visible view rect. <br>
     * The text model is locked while checking.<br>
     */
    private boolean caretNotHide() {
        // Returns true only if the caret, or both selection ends, lie inside the visible view
        // rect.
        boolean result = true;

        // Suppress rendering (QUEUE drawings).
        getStage().setQueueing(true);

        // Lock.
        getTextModel().getModelManager().lock();
        try {
            TextRange selectedTextRange = getTextModel().getSelectedTextRange();
            if (selectedTextRange.isEmpty()) {
                // check
                RectF rect = getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getEnd());
                if (!inVisibleViewRect(rect)) {
                    result = false;
                }
            } else {
                RectF rect1 = getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getStart());
                RectF rect2 = getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getEnd());
                if (!(inVisibleViewRect(rect1) && inVisibleViewRect(rect2))) {
                    result = false;
                }
            }
        }
        // Unlock concurrent modification.
        finally {
            getTextModel().getModelManager().unlock();
            // Resume rendering.
            getStage().setQueueing(false);
        }
        return result;
    }
    
    /**
     * get whether select area of charactes of string which I have include check point.<br>
     * @param point : check point.
     * @return true : select area of charactes of string has check point.
     */
    public boolean inSelectedTextRect(PointF point) {
        TextRange selection = getSelectedTextRange();

        if (selection == null || selection.isEmpty())
            return false;

        TextPosition selectionStart = selection.getStart();
        TextPosition selectionEnd   = selection.getEnd();
        // compareTo is checked against exactly 1, so start and end are swapped only when that
        // value is returned.
        if (selectionStart.compareTo(selectionEnd) == 1)
        {
            // Need swap
            TextPosition	tmpPos;
            tmpPos 			= selectionStart;
            selectionStart	= selectionEnd;
            selectionEnd	= tmpPos;
        }

        // -- Check selection area

        LineTable		lineTable		= getTextModel().getLineTable();
        int             startLineIndex	= lineTable.getLineIndex(selectionStart);
        int             endLineIndex	= lineTable.getLineIndex(selectionEnd);
        RectF			startRect		= getTextModel().caretRectInWholeViewForPosition(selectionStart);
        RectF			endRect			= getTextModel().caretRectInWholeViewForPosition(selectionEnd);
        LineInfo startLineInfo = lineTable.getLineInfoAtIndex(startLineIndex);
        // For a single-line selection the end line is the same object, which saves a second
        // lookup.
        LineInfo		endLineInfo		= startLineInfo;

        if (startLineIndex != endLineIndex)
            endLineInfo = lineTable.getLineInfoAtIndex(endLineIndex);

        RectF			r1;
        // Only the vertical extent of the line is taken from the union. The caret rectangle is
        // stretched to the full line height while its horizontal position is kept.
        r1 = RectUtils.union(startRect, new RectF(startLineInfo.origin.x,
                                                  startLineInfo.origin.y,
                                                  startLineInfo.origin.x +  startLineInfo.size.width,
                                                  startLineInfo.origin.y + startLineInfo.size.height));
        startRect.top	 = r1.top;
        startRect.bottom = r1.bottom;

        r1 = RectUtils.union(endRect, new RectF(endLineInfo.origin.x,
                                                endLineInfo.origin.y,
                                                endLineInfo.origin.x + endLineInfo.size.width,
                                                endLineInfo.origin.y + endLineInfo.size.height));
        endRect.top	   = r1.top;
        endRect.bottom = r1.bottom;

        // * * *
        // (A). self equal line.
        // * * *
        if (startLineIndex == endLineIndex)
        {
            RectF r = RectUtils.union(startRect, endRect);

            if (r.contains(point.x, point.y))
                return true;

            return false;
        }
        
        // * * *
        // (B). self different line.
        // * * *
        if (startLineIndex != endLineIndex)
        {
            // This is the same line info as endLineInfo, fetched again.
            LineInfo endLineInfo1		= lineTable.getLineInfoAtIndex(endLineIndex);

            // lines between the start line and the end line
            if (startLineInfo.origin.y + startLineInfo.size.height <= point.y &&
                point.y < endLineInfo1.origin.y &&
                0.0f <= point.x && point.x < getWidth())
                return true;

            // * * *
            // Extend the start line rectangle to the right edge of the unit.
            // * * *
            if (startRect.right < getWidth())
                startRect.right = getWidth();

            if (startRect.contains(point.x, point.y))
                return true;

            // * * *
            // Extend the end line rectangle to the left edge of the unit.
            // * * *
            endRect.left = Math.min(endRect.left, 0);

            if (endRect.contains(point.x, point.y))
                return true;
        }

        return false;
    }

}
