/*
 * Defines the callbacks a text unit uses to reach its host: redraw requests, hooks around line
 * table rebuilding, spell check hotspots, sizing limits, cursor controllers, sharing and undo or
 * redo of geometry, and notices of style or attribute changes. remakeLineTableBefore and
 * remakeLineTableAfter bracket a recalculation, and didEndMakingLineTable signals its end. Spell
 * check results arrive through the IAction1 callback of checkSpellingAt rather than as a return
 * value. overrideAttributesByStyleBar, transcribeUnitBorderStyle and adjustWidthInsidePaper each
 * take a value and return the host's version of it.
 */
package com.zenvitec.un.text;

import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.paragtable.ParagraphInfo;

import java.util.List;

/**
 * UnUnitText について delegate が実装するインターフェース
 */
public interface IUnTextUnitDelegate {
	/** テキスト変形処理を終了する場合に、実行される。 */
	public void didEndMakingLineTable();
	
	/** テキストの再描画を行う。 */
	public void setNeedsDisplay();
	
	/** 指定位置からテキストの再描画を行う。 */
	public void setNeedsDisplayFrom(TextPosition selectedTextposS);
	
	/**
	 * テキスト変更による行テーブル計算直前呼び出し
	 */
	public void remakeLineTableBefore();
	
	/**
	 * テキスト変形処理後に呼び出し。
	 */
	public void remakeLineTableAfter();
	
	/** HotSpot(スペルチェック)を取得 */
	public List<HotSpotLocation> getHotSpotLocations();
	/** HotSpot(スペルチェック)を設定 */
	public void setHotSpotLocations(List<HotSpotLocation> hotSpotLocations);

	/** スペルチェックエラー領域を削除 */
	public void removeSpellErrorLocations(TextPosition textpos);
	
	/** スペルチェックエラー領域（赤い波線）の表示状態を取得 */
	public boolean isVisibleHotSpots();

	/** スペルチェック実行 */
	public void checkSpellingAt(TextPosition textpos, IAction1<List<HotSpotLocation>> callback);

    /**
     * スタイルバー表示状態に応じたスタイル値の上書き設定
     */
    public Attributes overrideAttributesByStyleBar(Attributes attribs);

	// ---------------------------------------------------------------------------
	// サイズ変更に伴うメソッド群
	// ---------------------------------------------------------------------------
	/** unitMinSizeの算出 */
	public void checkUnitMinSize(SizeF adjustSize);
	/** unitMinSizeの算出 初期化時**/
	public void checkUnitMinSizeOnInit(SizeF adjustSize);
	/** 用紙内に収まるよう width を調整する */
	public float adjustWidthInsidePaper(float width);

	/**
	 * Hides the selection modifier cursor controller; updateCursorControlerPositions just below
	 * refreshes where the controllers sit.
	 */
	public void  hideSelectionModifierCursorController();
	/** カーソルコントローラ表示更新指示 */
	public void updateCursorControlerPositions();

	// ---------------------------------------------------------------------------
	// シェア処理
	// ---------------------------------------------------------------------------
	/** UnitData送信 */
	public void shareSendTextUnitData();
	/** tag用メソッド群 */
	public boolean hasTag(MMJEdTrdParagraphMark paragraphMark, ParagraphInfo info);

	/** シェア用メソッド群 */
	public void setGeometricUndoOrRedo(GeometricProps geometric, IModel unitGeometryModel, boolean setSelectedObject, boolean updateControler);
	/**
	 * This is the read side of setGeometricUndoOrRedo: given geometric props, it returns the props
	 * to use for undo or redo.
	 */
	public GeometricProps getGeometricUndoOrRedo(GeometricProps geometric);

	/** undo/redoによるデータ更新時のシェア連携遅延 */
	public void delayShareSendTextUnitDataAfterUndoOrRedo(boolean delay);

	/** UnitStyleからUnit変更指示 */
	public void changedUnitStyle(UnitStyles attribs);

	/** Attributes変更通知 */
	public void changedTextModelModified(boolean upadateTextUnitData);

	/** UnitBorderStyle変換 */
	public UnitBorderStyle transcribeUnitBorderStyle(UnitBorderStyle src);

	/** マゼックスに背景色を適用 */
	public void applyBackgroundColorToMazec();

    /**
     * Returns the color the host supplies as a filter for the unit, as a ColorComponent.
     */
    public ColorComponent getUnitFilterColor();
}
