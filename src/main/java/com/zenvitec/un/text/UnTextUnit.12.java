package com.zenvitec.un.text;
import android.graphics.PointF;
import android.view.View;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.CalligraphyPaintType;
import com.zenvitec.mazecclient.stroke.FountainProperties;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInk;
import com.zenvitec.mazecclient.stroke.StrokePenInfo;
import com.zenvitec.mazecclient.stroke.StrokePenType;
import com.zenvitec.mazecclient.stroke.StrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.paragtable.ParagraphInfoFactory;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfoFactory;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnTextUnit extends NtUnitController
implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager,
IUndoOrRedoEventHandler, LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener,
NtMazecImsManager.ToggleListener, INsDirectionHandler,
IStringWithStrokesArrayDelegate
{
	private boolean _collaboModified = false;

    /**
     * 他のユーザが編集中
     */
    private boolean _collaboOtherEditting = false;

	private boolean editing;
	private ControllerContext.MediaType mediaType;
	private NtDocument.EditMode editMode;
	private NtDocument.ToolMode toolMode;
	private InsertionPointCursorController insPtCurCtrl;
	private SelectionModifierCursorController selModCurCtrl;

	private static class PenStyleSet
	{
		public NtPenStyle penStyle;
		public IStrokeStyle strokeStyle;
	}

	private Map<String,RectEx> _taggedParagraphDic;

//UnitController
	/**
	 * 初期化時サイズチェック
	 */
	@Override
	public void checkUnitMinSizeOnInit(SizeF unitMinSize) {
		SizeF vsize = new SizeF(getWidth(), getHeight());
		// Growth only ever happens here: each dimension becomes the larger of current and minimum,
		// and a unit already large enough in both is left untouched.
		if (vsize.height >= unitMinSize.height && vsize.width >= unitMinSize.width) {	//縦横とも満たしていれば何もしない
			return;
		}
		SizeF newSize = new SizeF(Math.max(vsize.width, unitMinSize.width), Math.max(vsize.height, unitMinSize.height));
		TextModel textModel = this.getTextModel();
		boolean vwriting = textModel.getVerticalWriting();
		double angle = this.getRotation();
		if (vwriting) { //縦書きの場合は右上の位置を保つ
			//現在の左上座標を得る
			PointF pt = new PointF(this.getX(), this.getY());
			//右上の位置のずれを得る
			PointF vptn1;
			PointF vptn2;
			if (0.0 == angle) {
				vptn1 = new PointF(pt.x+vsize.width, pt.y);
				vptn2 = new PointF(pt.x+newSize.width, pt.y);
			} else {
				double s = Math.cos(angle);
				double t = Math.sin(angle);
				// The top-right corner relative to the rotation centre is (w/2, -h/2); rotating it
				// by the unit angle and adding the centre gives its position on the page.
				PointF pt2 = new PointF(vsize.width/2.0f, -vsize.height/2.0f);	//回転中心からの右上点
				vptn1 = new PointF((float)(pt2.x*s - pt2.y*t), (float)(pt2.x*t + pt2.y*s));
				vptn1.x += pt.x + vsize.width/2.0f;
				vptn1.y += pt.y + vsize.height/2.0f;
				PointF pt3 = new PointF(newSize.width/2.0f, -newSize.height/2.0f);
				vptn2 = new PointF((float)(pt3.x*s - pt3.y*t), (float)(pt3.x*t + pt3.y*s));
				vptn2.x += pt.x + newSize.width/2.0f;
				vptn2.y += pt.y + newSize.height/2.0f;
			}
			// If the grown unit's top-right corner would land elsewhere, the origin is moved by
			// that difference so vertical text keeps its right edge anchored. Example: unrotated,
			// width 100 to 150 moves x left by 50.
			if (vptn2.x != vptn1.x || vptn2.y != vptn1.y) {	//ずれ分を補正
				textModel.setProperty("x", pt.x - (vptn2.x - vptn1.x));
				textModel.setProperty("y", pt.y - (vptn2.y - vptn1.y));
			}
		} else { //横書きの場合は回転していた場合に変化後の座標を取得し直す
			if (0.0 != angle) {
				double s = Math.cos(angle);
				double t = Math.sin(angle);
				// Rotation is about the unit's centre, so growing the unit shifts its top-left
				// corner on screen; this offsets x/y by half the rotated size change so the
				// visible top-left stays put. Example: angle 0 makes the correction collapse to
				// zero, which is why this branch is skipped then.
				double x = this.getX() + ((-this.getWidth()+newSize.width)*s + (this.getHeight()-newSize.height)*t
						+ this.getWidth()-newSize.width) / 2.0;
				double y = this.getY() + ((-this.getWidth()+newSize.width)*t + (-this.getHeight()+newSize.height)*s
						+ this.getHeight()-newSize.height) / 2.0;
				textModel.setProperty("x", x);
				textModel.setProperty("y", y);
			}
		}
		textModel.setProperty("width", newSize.width);
		textModel.setProperty("height", newSize.height);
		if (vwriting) { //縦書きなら
			// Vertical lines are laid out from the right edge, so the line table is shifted by the
			// width increase to keep existing lines at the same distance from that edge.
			textModel.getLineTable().translateX(newSize.width-vsize.width);
		}
		// Geometry is re-applied only after x, y, width and height are all set in the model, so
		// the sprite picks up the final values in one go.
		this.setSpriteGeometry(new GeometricProps());
		this.updateMaxMaxWidthHeight();
	}

	/**
	 * 枠類の変換
	 */
	@Override
	public UnitBorderStyle transcribeUnitBorderStyle(UnitBorderStyle style) {
		// A fresh value is taken from the int code so the _plusBonyari flag set below is applied
		// to the returned style.
		UnitBorderStyle retStyle = UnitBorderStyle.valueOf(style.getIntValue());

        if(retStyle == UnitBorderStyle.None) {
            if (NtDocument.EditMode.EDITMODE == editMode
                    && ControllerContext.MediaType.MEDIATYPE_NONE == mediaType
                    && NtDocument.ToolMode.PEN != toolMode
                    && !editing
                    && getDispTextUnitDropShadow()
                    && this.isOwnerAndEditability())
            {
                //表示（スケッチ編集の時のみ）
                NtPageController pageController = this.getPageController();
                if (pageController != null)
                {
                    if (layerController() == pageController.getCurrentLayer()) //表示するのはカレントなら
                    {
                        retStyle = UnitBorderStyle.StyleBonyari;
                    }
                }
            }
        }

        // The extra halo is recomputed on every call, so it clears as soon as another user stops
        // editing or the media type changes.
        if (_collaboOtherEditting && getDirectionManager() != null && ControllerContext.MediaType.MEDIATYPE_NONE == mediaType) {
            retStyle._plusBonyari = true;
        } else {
            retStyle._plusBonyari = false;
        }

		return retStyle;
	}

	/**
	 * このタイミングでテキスト段落のタグを記録する。
	 * またParagraphInfoFactoryのセットもここで行う。
	 */
	@Override
	public void remakeLineTableBefore() {
		// The factory is set before the line table is rebuilt so paragraphs created by the rebuild
		// are TaggedParagraphInfo, which the casts here and in remakeLineTableAfter rely on.
		ParagraphInfoFactory.setFactory(new TaggedParagraphInfoFactory(this));
		_taggedParagraphDic = null;
		//ParagraphTableがあれば、それに対して対象を得る
		ParagraphTable paragTable = getTextModel().getParagraphTable();
		if (paragTable != null) {
			//タグドパラグラフに対して保持する
			_taggedParagraphDic = new HashMap<String,RectEx>();
			int count = paragTable.count();
			for (int i = 0; i < count; i++) {
				TaggedParagraphInfo taggedParaf = (TaggedParagraphInfo)paragTable.paragraphInfoAt(i);
				String tagId = null;
				if (taggedParaf.getParagraphStyle() != null) {
					tagId = taggedParaf.getParagraphStyle().getTagId();
				}
				if (tagId != null) {//タグドパラグラフなら
					RectEx bounds = null;
					// A paragraph whose bounds cannot be read is recorded with an empty rectangle,
					// so after the rebuild it is reported as moved unless it also ends up empty.
					try {
						bounds = taggedParaf.getObjectBounds();
					} catch (Throwable e) {
						bounds = new RectEx();
					}
					if (_taggedParagraphDic != null) {
						_taggedParagraphDic.put(tagId, bounds);
					}
				}
			}
		}
	}

	/**
	 * 記録しておいたタグ付き段落と比べ、移動・消失したものを通知する。
	 */
	@Override
	public void remakeLineTableAfter() {
		// The paragraph table is rebuilt first so the comparison below uses bounds from the new
		// layout.
		this.getTextModel().makeParagraphTable(null);
		if (_taggedParagraphDic != null && _taggedParagraphDic.size() > 0) {
			List<TaggedParagraphInfo> movedParagArray = new ArrayList<TaggedParagraphInfo>();
			ParagraphTable paragTable = this.getTextModel().getParagraphTable();
			int count = paragTable.count();
			for (int i = 0; i < count; i++) {
				TaggedParagraphInfo taggedParaf = (TaggedParagraphInfo)paragTable.paragraphInfoAt(i);
				String tagId = null;
				if (taggedParaf.getParagraphStyle() != null) {
					tagId = taggedParaf.getParagraphStyle().getTagId();
				}
				// Each tag found again is removed from the map; whatever is left after the loop
				// had its tag disappear. A null tagId matches only if a null key was stored, which
				// remakeLineTableBefore never does.
				RectEx rect = _taggedParagraphDic.get(tagId);
				if (rect != null) {
					if (!rect.equals(taggedParaf.getObjectBounds())) {
						movedParagArray.add(taggedParaf);
					}
					_taggedParagraphDic.remove(tagId);
				}
			}
			if (movedParagArray.size() > 0) {
				// Geometry changes are announced right away, while content changes and removals
				// are deferred to the UI thread.
				this.notifyObjectsGeometricChanged(movedParagArray);
				//その後、GUIスレッドで内容の変更を通知する
				CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						UnTextUnit.this.notifyObjectsContentChanged(movedParagArray);
					}
				});
			}
			if (_taggedParagraphDic.size() > 0) {
				//消失しているということ。
				final List<TaggedParagraphInfo> removedParagArray = new ArrayList<TaggedParagraphInfo>(_taggedParagraphDic.size());
				for (String key : _taggedParagraphDic.keySet()) {
					removedParagArray.add(new TaggedParagraphInfo(this, key));
				}
				//GUIスレッドで削除を通知する
				CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						UnTextUnit.this.notifyObjectsRemoving(removedParagArray);
					}
				});
			}
		}
		// Cleared so a later call without a matching remakeLineTableBefore does not compare
		// against stale bounds.
		_taggedParagraphDic = null;
	}

//CursorController


	/**
	 * Retrieves the text unit sprites local coordinates from a viewport's pixel coordinates.
	 * @param pt pixel coordinates
	 * @return text unit sprites local coordinates
	 */
	private PointF viewportToTextSprite(PointF pt) {
		// Viewport pixels are mapped to the stage, then to sprite space, then to this unit's local
		// space; textSpriteToViewport performs the reverse chain.
		PointF pt2 = this.getViewport().viewportToStage(pt);
		PointF pt3 = this.getStage().stageToSprite(pt2);
		PointF pt4 = _sprite.globalToLocal(pt3);
		return pt4;
	}

    /**
     * Retrieves the viewport's pixel coordinates from a text unit sprites local coordinates.
     * @param pt text unit sprites local coordinates
     * @return pixel coordinates
     */
    private PointF textSpriteToViewport(PointF pt) {
		PointF pt2 = _sprite.localToGlobal(pt);
		PointF pt3 = this.getStage().spriteToStage(pt2);
		PointF pt4 = this.getViewport().stageToViewport(pt3);
		return pt4;
	}

	@Override
	public PointF localToViewPoint(PointF point, View toView) {
		PointF pt0 = this.getBaseSprite().localToGlobal(point);
		PointF pt1 = getStage().spriteToStage(pt0);
		Viewport vport = this.getViewport();
		PointF pt2 = vport.stageToViewport(pt1);
		pt2 = CmUtils.transformPoint(pt2, vport, toView);
		return pt2;
	}

	/**
	 * ViewportListener
	 * ViewportからTextUnit座標系への変換式が変わったことを通知する。
	 * 内部的にCursorControllerの再描画に繋がる
	 */
	@Override
	public void updateCursorControlerPositions() {
		// Only visible controllers are repositioned, so hidden ones are not moved after a viewport
		// change.
		if (insPtCurCtrl.isShowing()) {
			insPtCurCtrl.updatePosition();
		}
		if (selModCurCtrl.isShowing()) {
			selModCurCtrl.updatePosition();
		}
	}

	@Override
	public void changedTextModelModified(boolean modifed) {
		// The flag is only ever raised here; a false argument leaves both the local and the shared
		// modified state unchanged.
		if (modifed) {
			_collaboModified = modifed;
			UnTextUnitStateManager.sharedInstance().setCollaboModifiedFlagOnIdle(modifed);
		}
	}

	public void hideControllers() {
		hideInsertionPointCursorController();
		hideSelectionModifierCursorController();
	}

	/**
	 * UIスレッド上で
	 */
	public void hideInsertionPointCursorController() {
		// The check runs on the caller's thread while hiding is posted to the UI thread, so the
		// controller may already be hidden when the task runs.
		if (insPtCurCtrl.isShowing()) {
			CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
				public void run() {
					insPtCurCtrl.hideImmediately();
				}
			});
		}
	}

	/**
	 * UIスレッド上で
	 */
	@Override
	public void hideSelectionModifierCursorController() {
		if (selModCurCtrl.isShowing()) {
			CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
				public void run() {
					selModCurCtrl.hideImmediately();
				}
			});
		}
	}

	/**
     * 変換中は一部のコマンドを禁止する。
     */
	@Override
	public boolean processInhibitCommand(NtCommand command)
	{
		if (command == NtCommand.CMD_UNDO || command == NtCommand.CMD_REDO ||
			 command == NtCommand.CMD_FONTSIZE_BIGGER || command == NtCommand.CMD_FONTSIZE_SMALLER ||
			 command == NtCommand.CMD_SEARCH_TEXT_PREV || command == NtCommand.CMD_SEARCH_TEXT_NEXT)
		{
			//変換中は禁止
			if (this.isInComposition()) {
				return false;
			}
		}
		return super.processInhibitCommand(command);
	}

	@Override
	public NtPenStyle penStyleFromSelection(Object selectInfo) {
		// selectInfo must be the PenStyleSet built for this unit's selection; any other type
		// throws ClassCastException.
		return ((PenStyleSet)selectInfo).penStyle;
	}
	//NtDocumentController
	@Override
	public void applyPenStyle(NtPenStyle penStyle, Object selectInfo) {
		PenStyleSet penStyleSet = (PenStyleSet)selectInfo;
		NtPenStyle penStyle0 = penStyleSet.penStyle;
		IStrokeStyle strokeStyle0 = penStyleSet.strokeStyle;
		IStrokeStyle effectiveStrokeStyle = null;
		EnumSet<Attributes.PropertyFlag> forAttrs = EnumSet.noneOf(Attributes.PropertyFlag.class);
		EnumSet<StrokeStyleOverwriteFlag> forStrokeStyle = EnumSet.noneOf(StrokeStyleOverwriteFlag.class);
		CalligraphyPaintType calliPaintType = CalligraphyPaintType.DEFAULT;	//変更はできない

		//変化分を得る
		StrokePenType penType0 = strokeStyle0.getPenType();		//現在ペンの種別
		StrokePenType penType = penType0;		//次のペン種別
		// Types other than these three keep the current pen type.
		if ("calligraphy".equals(penStyle.type)) {
			penType = StrokePenType.CALLIGRAPHY;
		}
		else if ("fountainpen".equals(penStyle.type)) {
			penType = StrokePenType.FOUNTAIN;
		}
		else if ("standard".equals(penStyle.type) || "markerpen".equals(penStyle.type)) {
			penType = StrokePenType.STANDARD;
		}
		// Pen type is compared by type string, so a null type never forces a pen type overwrite.
		if (penStyle.type != null && !penStyle.type.equals(penStyle0.type)) {
			forStrokeStyle.add(StrokeStyleOverwriteFlag.PEN_TYPE);
		}

		//線色＋アルファ
		int color0 = penStyle0.getLineColor();
		int color = color0;
		// RGB is only overwritten when the new style carries ink colours and its line colour
		// differs; alpha is then reset to full until lineAlpha says otherwise.
		if (penStyle.getInkColors() != null && color0 != penStyle.getLineColor()) {
			//RGBが違う
			forStrokeStyle.add(StrokeStyleOverwriteFlag.LINE_COLOR_RGB);
			color = ColorUtils.colorWithAlphaByFloat(penStyle.getLineColor(), 1.0f);	//とりあえず100%にする
		}
		// -1 means no alpha given. Example: lineAlpha 0.5 gives alpha (int)127.5 = 127.
		if (-1.0f != penStyle.lineAlpha) {
			//alphaが違う
			forStrokeStyle.add(StrokeStyleOverwriteFlag.LINE_COLOR_A);
			color = ColorUtils.colorWithAlpha(color, (int)(penStyle.lineAlpha*255.0f));	//指定のアルファを適用する
		}
		MutableStringAttributes attrs = null;
		if (forStrokeStyle.contains(StrokeStyleOverwriteFlag.LINE_COLOR_RGB)) {
			attrs = new MutableStringAttributes();
			// The text colour attribute always uses alpha 255, while the stroke colour may keep
			// the chosen alpha.
			attrs.setColor(new ColorComponent(ColorUtils.colorWithAlpha(color, 255)));
			forAttrs.add(Attributes.PropertyFlag.Color);		//色はTextModelの浮動属性としても更新する
		}

		//ink
		IStrokeInk ink = null;	//next ink
		if (penStyle.inkType != null) {
			if ("gradation".equals(penStyle.inkType)) {
				List<Integer> inkColors = penStyle.getInkColors();
				// Gradation and two-colour inks need at least two colours; with fewer, no ink is
				// set and INK is not flagged.
				if (inkColors.size() >= 2) {
					ink = StrokeInk.strokeInkGradation(inkColors.get(0), inkColors.get(1));
					if (strokeStyle0.getInk() == null || !strokeStyle0.getInk().equals(ink)) {
						forStrokeStyle.add(StrokeStyleOverwriteFlag.INK);
					}
					else {
						// An ink equal to the current one is dropped so INK is not flagged
						// needlessly.
						ink = null;
					}
				}
			}
			else if ("2colors".equals(penStyle.inkType)) {
				List<Integer> inkColors = penStyle.getInkColors();
				if (inkColors.size() >= 2) {
					ink = StrokeInk.strokeInkCubic2Surface(inkColors.get(0), inkColors.get(1));
					if (strokeStyle0.getInk() == null || !strokeStyle0.getInk().equals(ink)) {
						forStrokeStyle.add(StrokeStyleOverwriteFlag.INK);
					}
					else {
						ink = null;
					}
				}
			}
			else {
				//色が変わった場合はインクも上書き対象にする
				if (forStrokeStyle.contains(StrokeStyleOverwriteFlag.LINE_COLOR_RGB)
						|| forStrokeStyle.contains(StrokeStyleOverwriteFlag.LINE_COLOR_A)) {
					forStrokeStyle.add(StrokeStyleOverwriteFlag.INK);
				}
			}
		}

		//pen種類
		IStrokePenInfo pen = null;
		if (penStyle.inkId != null) {
			pen = StrokePenInfo.strokePenInfoFromPenStyle(penStyle);
		}

		//線太さ
		float width0 = penStyle0.lineWidth;	//現在の線太さ
		float width = width0;
		// -1 means unchanged, as with the angle and rate checks below.
		if (-1.0f != penStyle.lineWidth && width0 != penStyle.lineWidth) {
			//線太さが違う
			forStrokeStyle.add(StrokeStyleOverwriteFlag.LINE_WIDTH_RATIO);
			width = penStyle.lineWidth;
		}

		//penTypeごとの固有情報
		if (StrokePenType.CALLIGRAPHY == penType) {
			//calli angle
			float angle0 = penStyle0.penAngle;
			float angle = angle0;
			if (-1.0f != penStyle.penAngle && angle0 != penStyle.penAngle) {
				//calli angleが違う
				forStrokeStyle.add(StrokeStyleOverwriteFlag.CALLI_ANGLE);
				angle = penStyle.penAngle;
			}
			//calli rate
			float rate0 = strokeStyle0.getCalliRate();
			float rate = rate0;
			if (-1.0f != penStyle.penRate && rate0 != penStyle.penRate) {
				//calli rateが違う
				forStrokeStyle.add(StrokeStyleOverwriteFlag.CALLI_RATE);
				rate = penStyle.penRate;
			}
			// On a switch to calligraphy, all calligraphy fields are written, since the old style
			// had no valid values for them.
			if (forStrokeStyle.contains(StrokeStyleOverwriteFlag.PEN_TYPE)) {
				forStrokeStyle.add(StrokeStyleOverwriteFlag.CALLI_PAINT_TYPE);
				forStrokeStyle.add(StrokeStyleOverwriteFlag.CALLI_ANGLE);
				forStrokeStyle.add(StrokeStyleOverwriteFlag.CALLI_RATE);
			}
			effectiveStrokeStyle = StrokeStyle.calligraphyStyle(calliPaintType, angle, rate, color, width, ink);
		}
		else if (StrokePenType.FOUNTAIN == penType) {
			FountainProperties fprop0 = new FountainProperties(penStyle0);
			FountainProperties fprop = new FountainProperties(penStyle);
			if (forStrokeStyle.contains(StrokeStyleOverwriteFlag.PEN_TYPE) || !fprop0.equals(fprop)) {
				forStrokeStyle.add(StrokeStyleOverwriteFlag.FOUNTAIN_PROPS);
			}
			effectiveStrokeStyle = StrokeStyle.fountainStyle(color, width, ink, fprop);
		}
		else if (StrokePenType.STANDARD == penType) {
			effectiveStrokeStyle = StrokeStyle.standartStyle(color, width, ink);
		}

		// Text is only updated when something actually differs; an unrecognised pen type leaves
		// effectiveStrokeStyle null and skips the update.
		if (effectiveStrokeStyle != null && (!forAttrs.isEmpty() || !forStrokeStyle.isEmpty())) {
			TextModel text = this.getTextModel();
			text.putTextAttributes(attrs, forAttrs, effectiveStrokeStyle, pen, forStrokeStyle, null);
			setNeedsDisplay();
			this.notifySelectedRangeChanged();
		}

		// Edit data is sent and the context menu shown even when nothing changed.
		if (this.enableSendTextUnitEdittingData()) {
			this.sendTextUnitEdittingData();
		}

        this.appearContextMenu();
	}

}
