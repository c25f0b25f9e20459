package com.zenvitec.un.text;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class UnTextUnit extends NtUnitController
	implements IUnTextUnitDelegate,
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
  //region フィールド(private)
  /** 紙の上下左右端 */
  private enum PaperEdge {
  /** 左端 */
    LEFT,
  /** 上端 */
    TOP,
  /** 右端 */
    RIGHT,
  /** 下端 */
    BOTTOM,
    NONE,
  }

  private float maxMaxWidthHeight;

  /** リサイズをアンドゥするためにremakeLineTable実行前に保持しておくアンドゥ情報 */
  private Map<String, Object> preResizeUndoData = null;
  /** setGeometricPropsSelfでのリサイズのアンドゥ情報登録を抑止する */
  private boolean inhibitAddSelfResizeUndo = false;
  private boolean duringSetGeometricProps = false;
  private boolean callCheckMinSizeAtSetGeometricProps = false;
  private static ThreadLocal<Boolean> duringChangeUnitSizeByRemakeLineTable;

  /** アンドゥ・リドゥ後に共有送信を遅延する場合true */
  private boolean _delayShareSendAfterUndoOrRedo = false;

  private List<Object> undoDatasBindToDrawEditContext;
	/** 編集中フラグ */
  private boolean editing;

	/** 再編集モード */
  ReeditMode _reeditMode;
	/** 次の再編集範囲を検索する開始位置 */
  TextPosition _fromPosOnSearchNextReeditRange;

  private SelectionModifierCursorController selModCurCtrl;
  //endregion

  //region メソッド(private)
  private enum SetRenderStrokesSwitch {
    /** Renderステータスを反転させる */
    TOGGLE,
    /** Renderステータスを表示OFFにする */
    OFF,
    /** Renderステータスを表示ONにする */
    ON,
  }

  /** 再編集モードの種類（保存用の整数値を持つ） */
  enum ReeditMode {
    ReNone(0),
    Reedit(1),
    Reconvert(2),
    RePendingReedit(-1),
    RePendingReconvert(-2);

    private int _value;

    ReeditMode(int value) {
      _value = value;
    }

    public int toIntValue() {
      return _value;
    }

    public static ReeditMode fromIntValue(int value) {
      for (ReeditMode mode : values()) {
        if (mode.toIntValue() == value) {
          return mode;
        }
      }
      return null;
    }
  }

  /**
   * Returns the first continuous run of stroke-bearing text inside range, or null when range is
   * empty or nothing in it matches the current re-edit mode.
   */
  private TextRange searchFirstContinualStrokesInRange(TextRange range) {
    if (range.isEmpty()) {
      return null;
    }
    StringWithStrokesArray stringWsArrayObject = getTextModel().getStringWsArrayObject();
    TextPosition start = range.getStart();
    TextPosition end = range.getEnd();
    int startSwsaOffset = start.swsaOffset;
    int endSwsaOffset = end.swsaOffset;
    int startTextOffset = start.textOffset;
    int endTextOffset = end.textOffset;
    // An end offset of 0 means the range stops at the start of that element, so the last element
    // actually covered is the previous one, taken to its full length.
    if (endTextOffset == 0) {
      --endSwsaOffset;
      endTextOffset = stringWsArrayObject.textsAtIndex(endSwsaOffset).getLength();
    }
    int resultStartSwsaOffset = -1;
    int resultEndSwsaOffset = -1;
    int resultStartTextOffset = -1;
    int resultEndTextOffset = -1;
    // Collects only the first unbroken run of matching elements. In Reedit mode an element matches
    // when it renders strokes, in Reconvert mode when it has strokes, and the loop stops at the
    // first non-match after the run has begun.
    for (int i = startSwsaOffset; i <= endSwsaOffset; ++i) {
      ImmutableStringWithStrokes strings = stringWsArrayObject.textsAtIndex(i);

      if ((ReeditMode.Reedit == _reeditMode && strings.isRenderStrokes())
       || (ReeditMode.Reconvert == _reeditMode && strings.hasStrokes())) {
        if (-1 == resultStartSwsaOffset) {
          resultStartSwsaOffset = i;//StringWithStrokesの範囲
          resultStartTextOffset = (i == startSwsaOffset ? startTextOffset : 0);//範囲開始位置のStringWithStrokes内のオフセット
        }
        if (i == endSwsaOffset) {
          resultEndSwsaOffset = i;
          resultEndTextOffset = endTextOffset;
          break;
        } else {
          resultEndSwsaOffset = i;
          resultEndTextOffset = strings.getLength();
        }
      } else if (-1 != resultStartSwsaOffset) {
        break;
      }
    }

    // When the run ends exactly at an element's length, the end is moved to offset 0 of the next
    // element so the range is in the same canonical form that callers pass in.
    if ((0 <= resultEndSwsaOffset) && (resultEndSwsaOffset < stringWsArrayObject.getCount())) {
      if (resultEndTextOffset >= stringWsArrayObject.textsAtIndex(resultEndSwsaOffset).getLength()) {
        ++resultEndSwsaOffset;
        resultEndTextOffset = 0;
      }
    }

    TextRange result;
    if (-1 != resultStartSwsaOffset) {
      // If the first matching element is not rendering strokes (the Reconvert case), the result is
      // widened to that whole single element, from offset 0 to the start of the next one.
      if (!stringWsArrayObject.textsAtIndex(resultStartSwsaOffset).isRenderStrokes()) {
        resultEndSwsaOffset = resultStartSwsaOffset + 1;
        resultStartTextOffset = 0;
        resultEndTextOffset = 0;
      }

      TextPosition fromPos = new TextPosition(resultStartSwsaOffset, resultStartTextOffset);
      TextPosition toPos = new TextPosition(resultEndSwsaOffset, resultEndTextOffset);
      result = getTextModel().textRangeFromPosition(fromPos, toPos);
    } else {
      result = null;
    }

    return result;
	}

	/**
	 * Returns the whole StringWithStrokes element holding the next matching strokes, searching
	 * forward from fromPos and wrapping around to the start, or null if none match or the array is
	 * empty.
	 */
	private TextRange searchNextStrokesFromPosition(TextPosition fromPos, boolean sameTextOffsetInvalid) {
    StringWithStrokesArray stringWsArrayObject = getTextModel().getStringWsArrayObject();
    int stringWsCount = stringWsArrayObject.getCount();
    if (stringWsCount == 0) {
      return null;
    }

    int startSwsaOffset = fromPos.swsaOffset;
    int startTextOffset = fromPos.textOffset;
    // A start position at or past the end of the last element restarts the search from the
    // beginning.
    if ((startSwsaOffset >= stringWsCount) ||
        ((startSwsaOffset == (stringWsCount - 1)) &&
         (stringWsArrayObject.textsAtIndex(startSwsaOffset).getLength() <= startTextOffset) )) {
      startSwsaOffset = 0;
      startTextOffset = 0;
    }

    TextRange nextRange = null;

    // The loop ends once it comes back to the first offset it visited, so each element is checked
    // at most once per wrap-around search.
    int searchStartSwsaOffset = -1;
    for (int swsaOffset = startSwsaOffset;
         swsaOffset != searchStartSwsaOffset;
         swsaOffset = (swsaOffset+1) % stringWsCount) {
      if (-1 == searchStartSwsaOffset) {
        searchStartSwsaOffset = swsaOffset;
      }

      ImmutableStringWithStrokes strings = stringWsArrayObject.textsAtIndex(swsaOffset);
      if ((ReeditMode.Reedit == _reeditMode && strings.isRenderStrokes())
       || (ReeditMode.Reconvert == _reeditMode && strings.hasStrokes())) {
        TextPosition streamStart;
        TextPosition streamEnd;
        // When sameTextOffsetInvalid is true, the range starts at the given text offset rather
        // than at the start of the element. Only the first element keeps that offset, because
        // startTextOffset is reset to 0 after each element that does not match.
        if (!sameTextOffsetInvalid) {
          streamStart = new TextPosition(swsaOffset, 0);
          streamEnd = new TextPosition(swsaOffset+1, 0);
        } else {
          streamStart = new TextPosition(swsaOffset, startTextOffset);
          streamEnd = new TextPosition(swsaOffset+1, 0);
        }
        nextRange = getTextModel().textRangeFromPosition(streamStart, streamEnd);
        break;
      }
      //次のStringWithStrokesは先頭から検索する
      startTextOffset = 0;
    }
    return nextRange;
  }

	/** 範囲内のストロークを選択してmazecへ送る */
	private void sendStrokesInRange(TextRange range) {
    StringWithStrokesArray stringWsArrayObject = getTextModel().getStringWsArrayObject();
    TextPosition start = range.getStart();
    TextPosition end = range.getEnd();
    int startSwsaOffset = start.swsaOffset;
    int startTextOffset = start.textOffset;
    int endSwsaOffset = end.swsaOffset;
    int endTextOffset = end.textOffset;
    // The same end-offset-0 normalisation as in searchFirstContinualStrokesInRange, so the end
    // element is never one that contributes no characters.
    if (0 == endTextOffset) {
      --endSwsaOffset;
      endTextOffset = stringWsArrayObject.textsAtIndex(endSwsaOffset).getLength();
    }
    List<IHandwriteStrokes> strokes = new ArrayList<IHandwriteStrokes>();
    for (int i = startSwsaOffset; i <= endSwsaOffset; ++i) {
      ImmutableStringWithStrokes stringWs = stringWsArrayObject.textsAtIndex(i);
      Range strokeSetRange;
      // Each element adds only the strokes of its own slice of the range. For example, with start
      // (2,3) and end (4,1), element 2 gives Range(3, len-3), element 3 gives its full length, and
      // element 4 gives Range(0,1).
      if (i == startSwsaOffset) {
        if (i == endSwsaOffset) {
          strokeSetRange = new Range(startTextOffset, endTextOffset - startTextOffset);
        } else {
          strokeSetRange = new Range(startTextOffset, stringWs.getLength() - startTextOffset);
        }
      } else if (i == endSwsaOffset) {
        strokeSetRange = new Range(0, endTextOffset);
      } else {
        strokeSetRange = new Range(0, stringWs.getLength());
      }
      strokes.addAll(stringWs.getStrokesWithRange(strokeSetRange));
    }
    getTextModel().setSelectedTextRange(new TextRange(range));
    getMazecAction().setStrokes(strokes);
  }

	/** ストローク送信後の再編集範囲の選択処理。
	 *  送信したストローク数が0の場合は再編集モードを終了する。 */
  @Override
  public void selectRangeAfterSendStrokes(int count) {
    if (!isStrokeReeditMode()) {
      return;
    }

    // A count of 0 means nothing was sent, so re-edit mode ends instead of selecting an empty
    // range.
    if (count > 0) {
      TextPosition ss = getSelectedTextRange().getStart();
      TextPosition es = getTextModel().positionFromPosition(ss, count);
      TextRange newRange = getTextModel().textRangeFromPosition(ss, es);
      //範囲選択位置は行末位置にする
      newRange.getEnd().lineEndPosition = true;
      getTextModel().setSelectedTextRange(newRange);
      // The next re-edit search resumes from the end of this selection.
      _fromPosOnSearchNextReeditRange = newRange.getEnd();

      notifySelectedRangeChanged();//NotifySelectedRangeChangedManually
      setNeedsCheckCaretHideOrNot(getTextModel().getSelectedTextRange().getEnd());

      //テキストユニットの再描画と選択範囲の表示
      setNeedsDisplay();
      selModCurCtrl.show();//showSelectionMenuAndGeometryIfSelected
    } else {
      leaveStrokeReeditMode();//再変換モードの終了
    }
  }

	/** 再編集モード中であれば入力スタイルバーを更新して次のストロークを再編集する */
	private void reeditNextStrokesLaterIfNeeded() {
    if (isStrokeReeditMode()) {
      updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class));
      reeditNextStrokes();
    }
  }

	/** 再編集モード中であれば入力スタイルバーを更新して再編集モードを終了する */
	private void leaveStrokeReeditModeLaterIfNeeded() {
    if (isStrokeReeditMode()) {
      updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class));
      leaveStrokeReeditMode();
    }
  }

	/** ストロークの表示・非表示を設定し、アンドゥ情報を登録する。
	 * @param option TOGGLE・ON・OFFのいずれか
	 * @param range 取り扱うテキストの範囲 */
	private void setRenderStrokes(SetRenderStrokesSwitch option, TextRange range) {
    StringWithStrokesArray stringWsArrayObject = getTextModel().getStringWsArrayObject();
    // This holds the last valid index, not the count. It is clamped to the range's end element so
    // the loop never reads past the array.
    int stringWsCount = stringWsArrayObject.getCount() - 1;

    int startSwsaOffset = range.getStart().swsaOffset;
    int endSwsaOffset = range.getEnd().swsaOffset;

    if (stringWsCount > endSwsaOffset)
      stringWsCount = endSwsaOffset;

    Map<String, Object> undoData;
    undoData = null;

    for (int i = startSwsaOffset; i <= stringWsCount; ++i) {
      StringWithStrokes stringsObject = stringWsArrayObject.textsAtIndex(i);
      undoData = null;

      // Only elements that have both text and strokes can switch between showing strokes and
      // showing text.
      if ( (stringsObject.hasString() && stringsObject.hasStrokes())) {
        boolean preBool = stringsObject.isRenderStrokes();

        switch (option) {
          case ON:
            // ON and OFF record undo data only when the state actually changes, so an element that
            // is already in the requested state adds no undo step. TOGGLE always changes the state
            // and always records it.
            if (!stringsObject.isRenderStrokes()) {
              stringsObject.setRenderStrokes(true);
              undoData = TextUndoDataCreator.createForSwitchRenderingStringWs(preBool, i);
            }
            break;

          case OFF:
            if (stringsObject.isRenderStrokes()) {
              stringsObject.setRenderStrokes(false);
              undoData = TextUndoDataCreator.createForSwitchRenderingStringWs(preBool, i);
            }
            break;

          default:
            stringsObject.setRenderStrokes(!preBool);
            undoData = TextUndoDataCreator.createForSwitchRenderingStringWs(preBool, i);
            break;
        }

        if (undoData != null) {
          this.addUndoData(undoData);
          // The line table is rebuilt from the start of the range, because switching the display
          // changes how the text is laid out.
          getTextModel().needsRemakeLineTable(range.getStart());
        }
      }
    }
  }
  //endregion

  //region 変更情報の送信
  public void sendModifiedInfomation() {
    sendModifiedInfomation(false);
  }

  public void sendModifiedInfomation(boolean regardDirection) {
    // While editing, editing data is sent only when enableSendTextUnitEdittingData allows it.
    // Otherwise the whole unit data is sent, and regardDirection is passed along.
    if (editing) {
      if (enableSendTextUnitEdittingData()) {
        sendTextUnitEdittingData();
      }
    } else {
      sendTextUnitDataWithRegardDirectionFlag(regardDirection);
    }
  }
  //endregion

  //region 背景色・サイズ調整
  @Override
  public void applyBackgroundColorToMazec() {
    MazecAction mazecAction = getMazecAction();
    if (null == mazecAction) {
      return;
    }

    ColorComponent bgColorRgb = getTextModel().getUnitBackgroundColor();
    float red = bgColorRgb.red;
    float green = bgColorRgb.green;
    float blue = bgColorRgb.blue;
    float alpha = bgColorRgb.alpha;
    // The handwriting pad gets an opaque colour. A colour with alpha 0 becomes white, and a
    // translucent colour is blended over white. For example, red 0.0 at alpha 0.5 gives 0.5*1 +
    // 0.5*0 = 0.5.
    if (0.0 == alpha) {
      //背景色が透明の場合は白背景とする
      red = 1.0f;
      green = 1.0f;
      blue = 1.0f;
    } else if (alpha < 1.0) {
      //半透明の場合は白とブレンドした色とする
      float invalpha = 1.0f - alpha;
      red   = invalpha * 1.0f + alpha * red;
      green = invalpha * 1.0f + alpha * green;
      blue  = invalpha * 1.0f + alpha * blue;
    }

    mazecAction.notifyHandwritingBackgroundColorChanged(Color.argb(255,(int)(255 * red), (int)(255 * green), (int)(255 * blue)));
  }

  @Override
  public void shareSendTextUnitData() {
    if (editing) {
      if (enableSendTextUnitEdittingData()) {
        sendTextUnitEdittingData();
      }
    } else {
      sendTextUnitData();
    }
  }

  @Override
  public void delayShareSendTextUnitDataAfterUndoOrRedo(boolean beginEvent) {
    // beginEvent is ignored, and the flag is only ever set to true here.
    _delayShareSendAfterUndoOrRedo = true;
  }

  private void clearBackgroundColorToMazec() {
    getMazecAction().notifyHandwritingBackgroundColorChanged(Color.argb(255,(int)(255 * 1), (int)(255 * 1), (int)(255 * 1)));
  }

  //回転を考慮して、紙面内に収まる最大幅（縦書きは最大高さ）を求める
  private void updateMaxMaxWidthHeight() {
    final PointF[] edgePoints;
    maxMaxWidthHeight = Float.MAX_VALUE;

    boolean verticalWriting = getTextModel().getVerticalWriting();

    Matrix m = _sprite.getGlobalMatrix();
    float[] mt = new float[9];
    m.getValues(mt);
    double rad;
    if (m != null) {
      // The page rotation angle is taken from the global matrix, within the range -π to π, and
      // picks which two paper edges the text's reading direction runs into.
      rad = Math.atan2(mt[Matrix.MSKEW_Y], mt[Matrix.MSCALE_Y]);
    } else {
      rad = 0.0;
    }
    PaperEdge[] edge = new PaperEdge[2];
    if (-Math.PI/2 <= rad && rad < 0) {
      if (verticalWriting) {
        edge[0] = PaperEdge.BOTTOM;
        edge[1] = PaperEdge.RIGHT;
      } else {
        edge[0] = PaperEdge.TOP;
        edge[1] = PaperEdge.RIGHT;
      }
    } else if (-Math.PI <= rad && rad < -Math.PI/2) {
      if (verticalWriting) {
        edge[0] = PaperEdge.RIGHT;
        edge[1] = PaperEdge.TOP;
      } else {
        edge[0] = PaperEdge.LEFT;
        edge[1] = PaperEdge.TOP;
      }
    } else if (Math.PI/2 <= rad && rad < Math.PI) {
      if (verticalWriting) {
        edge[0] = PaperEdge.TOP;
        edge[1] = PaperEdge.LEFT;
      } else {
        edge[0] = PaperEdge.BOTTOM;
        edge[1] = PaperEdge.LEFT;
      }
    } else if (0 <= rad && rad < Math.PI/2) {
      if (verticalWriting) {
        edge[0] = PaperEdge.LEFT;
        edge[1] = PaperEdge.BOTTOM;
      } else {
        edge[0] = PaperEdge.RIGHT;
        edge[1] = PaperEdge.BOTTOM;
      }
    }

    // Each Line is a text edge in paper coordinates: the top and bottom edges for horizontal text,
    // the left and right edges for vertical text. Each one is extended until it meets its chosen
    // paper edge.
    class Line{
      PointF sp;
      PointF ep;
    }
    Line[] line = new Line[]{new Line(),new Line()};
    if (verticalWriting) {
      line[0].sp = spriteToPaperSprite(new PointF(0, 0));
      line[0].ep = spriteToPaperSprite(new PointF(0, _sprite.getHeight()));
      line[1].sp = spriteToPaperSprite(new PointF(_sprite.getWidth(), 0));
      line[1].ep = spriteToPaperSprite(new PointF(_sprite.getWidth(), _sprite.getHeight()));
    } else {
      line[0].sp = spriteToPaperSprite(new PointF(0, 0));
      line[0].ep = spriteToPaperSprite(new PointF(_sprite.getWidth(), 0));
      line[1].sp = spriteToPaperSprite(new PointF(0, _sprite.getHeight()));
      line[1].ep = spriteToPaperSprite(new PointF(_sprite.getWidth(), _sprite.getHeight()));
    }

    edgePoints = new PointF[]{new PointF(), new PointF()};
    for (int i=0 ; i<edgePoints.length ; ++i){
      edgePoints[i] = new PointF();
      switch (edge[i]) {
        case LEFT:
          edgePoints[i].x = 0;
          // This is the line through sp and ep evaluated at the paper edge. A vertical or
          // horizontal line gives a zero denominator, and that NaN or infinity is replaced by
          // Float.MAX_VALUE below, which means no limit.
          edgePoints[i].y = (line[i].ep.y - line[i].sp.y)
              /(line[i].ep.x - line[i].sp.x)*(edgePoints[i].x- line[i].sp.x)
              + line[i].sp.y;
          break;
        case TOP:
          edgePoints[i].y = 0;
          edgePoints[i].x = (line[i].ep.x - line[i].sp.x)
              /(line[i].ep.y - line[i].sp.y)*(edgePoints[i].y- line[i].sp.y)
              + line[i].sp.x;
          break;
        case RIGHT:
          edgePoints[i].x = getPageController().getPaperWidth();
          edgePoints[i].y = (line[i].ep.y - line[i].sp.y)
              /(line[i].ep.x - line[i].sp.x)*(edgePoints[i].x- line[i].sp.x)
              + line[i].sp.y;
          break;
        case BOTTOM:
          edgePoints[i].y = getPageController().getPaperHeight();
          edgePoints[i].x = (line[i].ep.x - line[i].sp.x)
              /(line[i].ep.y - line[i].sp.y)*(edgePoints[i].y- line[i].sp.y)
              + line[i].sp.x;
          break;
        case NONE:
          break;
      }
      if (Float.isNaN(edgePoints[i].x) || Float.isInfinite(edgePoints[i].x))
        edgePoints[i].x = Float.MAX_VALUE;
      if (Float.isNaN(edgePoints[i].y) || Float.isInfinite(edgePoints[i].y))
        edgePoints[i].y = Float.MAX_VALUE;
    }

    // The limit is the nearer of the two crossing points, measured in the text sprite's own
    // coordinates along the writing direction.
    if (verticalWriting) {
      maxMaxWidthHeight = Math.min(paperSpriteToTextSprite(edgePoints[0]).y,
          paperSpriteToTextSprite(edgePoints[1]).y);
    } else {
      maxMaxWidthHeight = Math.min(paperSpriteToTextSprite(edgePoints[0]).x,
                                   paperSpriteToTextSprite(edgePoints[1]).x);
    }
  }

  @Override
  public float adjustWidthInsidePaper(float width) {
    // The limit is applied only when the size is growing past its current width (height for
    // vertical writing), so a unit that is already oversized is not cut down when it stays the
    // same or shrinks.
    if (width > (getTextModel().getVerticalWriting()
                  ? _sprite.getHeight() : _sprite.getWidth())){
      if (width > maxMaxWidthHeight) {
        width = maxMaxWidthHeight;//紙面内に収まる最大値に制限する
      }
    }
    return width;
  }

  @Override
	public void checkUnitMinSize(SizeF minSize) {
    // Called during setGeometricProps, the check is put off. The flag asks for it to be run again
    // once that call has finished, so the size is not changed in the middle of another geometry
    // update.
    if (duringSetGeometricProps) {
      callCheckMinSizeAtSetGeometricProps = true;//setGeometricProps終了時に改めて呼ぶ
      return;
    }

    undoDatasBindToDrawEditContext = null;
    SizeF curSize = new SizeF(getWidth(),getHeight());
    //現在のサイズが最小サイズより小さい場合は最小サイズまで広げる
    boolean verticalWriting =getTextModel().getVerticalWriting();
    if((curSize.height < minSize.height) || (!verticalWriting && curSize.width < minSize.width)
                                          || (verticalWriting && minSize.width - curSize.width > 0.0001)){
      float width = Math.max(curSize.width,minSize.width);
      float height = Math.max(curSize.height,minSize.height);

      GeometricProps props = new GeometricProps();
      props.size = new SizeF(width,height);

      // This thread-local flag marks the resize as coming from a line-table rebuild. It is cleared
      // in finally, so an exception cannot leave it set.
      duringChangeUnitSizeByRemakeLineTable.set(true);
      try {
        TextModel textModel = getTextModel();
        double rotation = getRotation();

        // Vertical text grows to the left, so the origin is moved back by however far the
        // top-right corner moved. When the unit is rotated, the corner is found by rotating the
        // half-size vector (w/2, -h/2) about the centre.
        if (verticalWriting) {
          //縦書きリサイズ時は右上の位置を保つ
          PointF topRightOrg = new PointF(getX(), getY());
          PointF topRightSize;
          PointF resizedTopRightOrg;
          if (0.0 == rotation) {
            topRightSize = new PointF(topRightOrg.x + curSize.width, topRightOrg.y);
            resizedTopRightOrg = new PointF(topRightOrg.x + width, topRightOrg.y);
          } else {
            // 右上座標の取得
            double cosValue = Math.cos(rotation);
            double sinValue = Math.sin(rotation);
            PointF p = new PointF((curSize.width / 2), -(curSize.height / 2));//ベクトルp0
            topRightSize = new PointF((float)(p.x * cosValue - p.y * sinValue),
                                                   (float)(p.x * sinValue + p.y * cosValue));//ベクトルp0回転後
            topRightSize.x += topRightOrg.x + curSize.width / 2;
            topRightSize.y += topRightOrg.y + curSize.height / 2;
            p = new PointF((width / 2), -(height / 2));//ベクトルp0
            resizedTopRightOrg = new PointF((float)(p.x * cosValue - p.y * sinValue),
                                                             (float)(p.x * sinValue + p.y * cosValue));//ベクトルp0回転後
            resizedTopRightOrg.x += topRightOrg.x + width / 2;
            resizedTopRightOrg.y += topRightOrg.y + height / 2;
          }
          //リサイズによる右上座標の移動分だけ原点を逆に移動する
          if (resizedTopRightOrg.x != topRightSize.x || resizedTopRightOrg.y != topRightSize.y) {
            props.origin = new PointF(topRightOrg.x - (resizedTopRightOrg.x - topRightSize.x),
                                                   topRightOrg.y - (resizedTopRightOrg.y - topRightSize.y));
          }

        } else {
          // Horizontal text keeps its top-left corner in the rotated frame. The centre shift
          // caused by the size change is rotated, and the unrotated part is taken away, to give
          // the new unrotated origin.
          if (0.0 != rotation) {
          // 回転していた場合は回転したぶん補正
          double cosValue = Math.cos(rotation);
          double sinValue = Math.sin(rotation);
          double newX = getX() + ((-getWidth() + width) * cosValue + (getHeight() - height) * sinValue
                        + getWidth() - width) / 2;
          double newY = getY() + ((-getWidth() + width) * sinValue + (-getHeight() + height) * cosValue
                        + getHeight() - height) / 2;
            props.origin = new PointF((float)newX, (float)newY);
          }
        }

        // For vertical text the lines are shifted right by the growth in width so the first line
        // stays at the right edge. This happens only if its right edge plus padding (padding is
        // scaled by font size) still fits inside the new width.
        if(verticalWriting){
          //先頭行の右端に余白と幅の増分を加えても新しい幅に収まる場合は、行を幅の増分だけ右へ移動する
          LineTable lineTb = textModel.getLineTable();
          LineInfo lineInfo = lineTb.getLineInfoAtIndex(0);
          float baseLineUseSiteX = lineInfo.origin.x + lineInfo.size.width;
          EdgeInsets insides = textModel.getPaddingRect();
          float font = textModel.getDefaultStringAttributes().getFontSize();
          baseLineUseSiteX = baseLineUseSiteX + insides.right * font + (width - curSize.width);
          if (baseLineUseSiteX <= width) {
            lineTb.translateX(width - curSize.width);
          }
        }

        //サイズ変更
        setGeometricPropsSelf(props, this,
                              true,
                              true,
                              true,
                              null,
                              false,
                              preResizeUndoData,
                              inhibitAddSelfResizeUndo);

        // The pending resize undo data and the inhibit flag are used once for this resize and then
        // reset, so a later resize does not reuse them.
        preResizeUndoData = null;//clear
        inhibitAddSelfResizeUndo = false;//clear
      } finally{
        duringChangeUnitSizeByRemakeLineTable.set(false);
      }
    }
	}
  //endregion
}
