/*
 * Replays one recorded text edit, described by a name and a parameter map, against a TextModel,
 * and records the inverse step with the model's undo manager so the replay can itself be reversed.
 * processUndoData picks a handler by the "name" entry. Each handler decodes its parameters, which
 * come either as Blob archives or as plain maps. It then reads the affected state from the model,
 * builds the opposite record through TextUndoDataCreator, and applies the change. The resize and
 * unit-style handlers also replay nested "relatedResizeModel" and "fontSizeUndoModel" records and
 * attach those records' inverses to the step they register. The isUndo flag given at construction
 * is handed to the unit controller delegate and decides when related resizes run.
 */
package com.zenvitec.un.text.model.undo;

import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.IAttributesAccess;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Textの実際のデータ操作に対し、Undo、Redoデータの生成・登録・取得・再生などを行う。
 *
 */
public class TextUndoDataExecutor {
	/**
	 * Model that every handler reads from and writes to: its string-with-strokes array, its unit
	 * styles, its selection and its undo manager.
	 */
	private TextModel textModel;
	/**
	 * Direction of the replay. It goes to setGeometricUndoOrRedo and
	 * delayShareSendTextUnitDataAfterUndoOrRedo. In processResizeUnitTask it also decides whether
	 * related resizes are replayed before the main resize (true) or after it (false).
	 */
	private boolean isUndo;
	
	public TextUndoDataExecutor(TextModel tm, boolean isUndo) {
		this.textModel = tm;	
		this.isUndo = isUndo;
	}
	
	/**
	 * Dispatches on an exact match of the "name" string and passes the "param" map on unchanged.
	 * An unrecognised name does nothing and registers no inverse. A missing name throws a
	 * NullPointerException, because equals is called on it.
	 */
	public void processUndoData(Map<String, Object> undoParams) {
		String methodName = (String) undoParams.get("name");
		Map<String, Object> params = (Map<String, Object>)undoParams.get("param");
		
		if (methodName.equals("insertString")) {
			processInsertString(params);
		}
		else if (methodName.equals("removeString")) {
			processRemoveString(params);
		}
		else if (methodName.equals("insertStrokes")) {
			processInsertStrokes(params);
		}
		else if (methodName.equals("removeStrokes")) {
			processRemoveStrokes(params);
		}
		else if (methodName.equals("insertStringWithStrokes")) {
			processInsertStringWithStrokes(params);
		}
		else if (methodName.equals("removeStringWithStrokes")) {
			processRemoveStringWithStrokes(params);
		}
		else if (methodName.equals("overwriteStringAttributes")) {
			processOverwriteStringAttributes(params);
		}
		else if (methodName.equals("overwriteStrokesAttributes")) {
			processOverwriteStrokesAttributes(params);
		}
		else if (methodName.equals("overwriteStrokesStyles")) {
			processOverwriteStrokeStyles(params);
		}
		else if (methodName.equals("replaceStrokesStyles")) {
			processReplaceStrokesStyles(params);
		}
		else if (methodName.equals("overwriteParagraphStyles")) {
			processOverwriteParagraphStyles(params);
		}
		else if (methodName.equals("setParagraphStyleToStringWithStrokes")) {
			processSetParagraphStyle(params);
		}
		else if (methodName.equals("switchRenderingStringWithStrokes")) {
			processForSwitchRenderingStringWs(params);
		}
		else if (methodName.equals("resizeUnit")) {
			processResizeUnitTask(params);
		}
		else if (methodName.equals("unitStyle")) {
			processUnitStyleTask(params);
		}
		else if (methodName.equals("setSelectedTextRange")) {
			processSetSelectedTextRange(params);
		}
	}
	
	/**
	 * Every inverse record built at the top level goes through here to the edit-text undo manager.
	 * Which stack it joins is up to that manager.
	 */
	private void addUndoRedoData(Map<String, Object> undoParams) {
		textModel.getEditTextUndoManager().addUndoData(undoParams);
	}
		
	/**
	 * Inserts a run of characters into the paragraph at "arrayIndex". The per-character attributes
	 * are decoded from a Blob archive. The inverse is a removeString over the inserted span.
	 */
	private void processInsertString(Map<String, Object> params) {
		int arrayIndex = (Integer) params.get("arrayIndex");
		int location = (Integer) params.get("index");
		String aString = (String) params.get("aString");
		
		Blob stringAttrsBlob = (Blob) params.get("StringAttrs");
		byte[] data = stringAttrsBlob.getData();
		// The archive reads the whole byte array from offset 0.
		DataArchiver arch = new DataArchiver(data, 0, data.length);
		
		List<StringAttributes> stringAttrsList = new ArrayList<StringAttributes>();
		// With an empty list and an archive built over existing bytes, ListUtils.serialize fills
		// the list from the archive.
		ListUtils.serialize(stringAttrsList, arch, StringAttributes.class);
		
		StringWithStrokes swsa = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		swsa.insertString(aString, stringAttrsList, location, null, 0);
		
		// The removal range is inclusive, so the end is the last inserted character. Example:
		// location 3 and "abc" give endIndex 5, and the inverse removes characters 3..5. An empty
		// string gives location-1.
		int endIndex = location + aString.length() - 1;
		Map<String, Object> removeUndoParams = TextUndoDataCreator.createRemoveString(arrayIndex, location, endIndex);
		addUndoRedoData(removeUndoParams);
	}
	
	/**
	 * Removes an inclusive character span. Before removing, it captures the text and its
	 * attributes so that the inverse insertString can restore both.
	 */
	private void processRemoveString(Map<String, Object> params) {
		int arrayIndex = (Integer) params.get("arrayIndex");
		int location = (Integer) params.get("rangeStart");
		int endIndex = (Integer) params.get("rangeEnd");
		// Converts the inclusive bounds into a length. Example: rangeStart 3 and rangeEnd 5 give
		// Range(3, 3).
		int length = endIndex - location + 1;
		
		Range range = new Range(location, length);
		StringWithStrokes swsa = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		// The capture must happen before the removal below; afterwards these characters are gone
		// from the paragraph.
		String aString = swsa.substringWithRange(range);
		List<StringAttributes>stringAttrsList = swsa.getStringAttributesWithRange(range);
		Map<String, Object> insertUndoParams = TextUndoDataCreator.createInsertString(arrayIndex, location, aString, stringAttrsList);
		addUndoRedoData(insertUndoParams);
		
		swsa.removeStringAndAttributesInRange(new Range(location, length));			
	}
	
	/**
	 * Inserts stroke groups and their attributes at "index". The two lists are decoded from
	 * separate Blob archives, "strokesArray" and "strokesAttrs". The inverse is a removeStrokes
	 * over the inserted groups.
	 */
	public void processInsertStrokes(Map<String, Object> params) {
		int arrayIndex = (Integer) params.get("arrayIndex");
		int index = (Integer) params.get("index");
		Blob strokeBlob = (Blob) params.get("strokesArray");
		byte[] data = strokeBlob.getData();
		DataArchiver arch = new DataArchiver(data, 0, data.length);
		
		List<IHandwriteStrokes> strokes = new ArrayList<IHandwriteStrokes>();
		ListUtils.serialize(strokes, arch, IHandwriteStrokes.class);
		
		Blob strokeAttrsBlob = (Blob) params.get("strokesAttrs");
		data = strokeAttrsBlob.getData();
		arch = new DataArchiver(data, 0, data.length);
		
		List<StrokeAttributes> strokeAtrrList = new ArrayList<StrokeAttributes>();
		ListUtils.serialize(strokeAtrrList, arch, StrokeAttributes.class);
		
		StringWithStrokes swsa = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		swsa.insertStrokes(strokes, strokeAtrrList, index);

		// Inclusive end of the inserted groups. Example: index 2 with 4 groups gives 2..5.
		int endIndex = index + strokes.size() - 1;
		Map<String, Object> removeUndoParams = TextUndoDataCreator.createRemoveStrokes(arrayIndex, index, endIndex);
		addUndoRedoData(removeUndoParams);
	}
	
	/**
	 * Removes an inclusive span of stroke groups. It first captures the groups and their
	 * attributes for the inverse insertStrokes.
	 */
	private void processRemoveStrokes(Map<String, Object> params) {
		int arrayIndex = (Integer) params.get("arrayIndex");
		int location = (Integer) params.get("rangeStart");
		int endIndex = (Integer) params.get("rangeEnd");
		int length = endIndex - location + 1;
		
		Range range = new Range(location, length);
		StringWithStrokes swsa = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		List<IHandwriteStrokes> strokes = swsa.getStrokesWithRange(range);
		List<StrokeAttributes> strokeAttributesList = swsa.getStrokeAttributesWithRange(range);
		Map<String, Object> insertUndoParams = TextUndoDataCreator.createInsertStrokes(arrayIndex, location, strokes, strokeAttributesList);
		addUndoRedoData(insertUndoParams);
		
		// The removal follows the capture so that the inverse holds the groups as they were.
		swsa.removeStrokesAndAttributesInRange(new Range(location, length));			
	}
	
	/**
	 * Inserts a whole paragraph object. The object is rebuilt from the "strWs" archive into a
	 * fresh StringWithStrokes and placed at "index". The inverse removes the paragraph at that
	 * same index.
	 */
	private void processInsertStringWithStrokes(Map<String, Object> params) {
		int index = (Integer) params.get("index");
		Blob swsaBlob = (Blob) params.get("strWs");
		
		byte[] data = swsaBlob.getData();
		DataArchiver arch = new DataArchiver(data, 0, data.length);
		
		StringWithStrokes dummy = new StringWithStrokes();
		dummy.serialize(arch);
		textModel.getStringWsArrayObject().insertStringWs(dummy, index, false);
		
		Map<String, Object> removeUndoParams = TextUndoDataCreator.createRemoveStringWithStrokes(index);
		addUndoRedoData(removeUndoParams);
	}
	
	/**
	 * Removes the paragraph at "index". The inverse insert is built from the live paragraph before
	 * it leaves the array.
	 */
	private void processRemoveStringWithStrokes(Map<String, Object> params) {
		int index = (Integer) params.get("index");
		StringWithStrokes swsa = textModel.getStringWsArrayObject().textsAtIndex(index);
		
		Map<String, Object> insertUndoParams = TextUndoDataCreator.createInsertStringWithStrokes(index, swsa);
		addUndoRedoData(insertUndoParams);
		
		textModel.getStringWsArrayObject().removeStringWsAtIndex(index, false);
	}

	/**
	 * Top-level form: passing null makes the inverse go straight to the undo manager.
	 */
	private void processOverwriteStringAttributes(Map<String, Object> params) {
		processOverwriteStringAttributes(params, null);
	}
	
	/**
	 * Overwrites character attributes starting at "index", one map per character from
	 * "StringAttrs". When addUndoList is non-null, the inverse is appended to that list instead of
	 * being registered; the resize font-size replay relies on this to collect nested inverses.
	 */
	private void processOverwriteStringAttributes(Map<String, Object> params, List<Map<String, Object>> addUndoList) {	
		int arrayIndex = (Integer)params.get("arrayIndex");
		int index = (Integer)params.get("index");		
		List<Map<String, Object>> stringAttrsRedo = (List<Map<String, Object>>) params.get("StringAttrs");
		// The flag set limits which properties are overwritten. It is also stored in the inverse
		// so that only the same properties are restored.
		EnumSet<Attributes.PropertyFlag> overwriteFlag = Attributes.PropertyFlag.enumSetFromInt((Integer) params.get("overwriteFlag"));
		
		List<Map<String, Object>> stringAttrsUndo = (List<Map<String, Object>>) params.get("StringAttrs.New");
		List<StringAttributes> currAttrs = null;		
		StringWithStrokes swsa = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		// The span length is the number of maps. Example: index 4 with 3 maps covers characters
		// 4..6.
		Range range = new Range(index, stringAttrsRedo.size());
		// Without "StringAttrs.New", the inverse records the current attributes. These must be
		// read here, before the loop below overwrites them.
		if (stringAttrsUndo == null) {
			currAttrs = swsa.getStringAttributesWithRange(range);
		}
		else {
			currAttrs = new ArrayList<StringAttributes>(stringAttrsUndo.size());
			for (int i=0; i<stringAttrsUndo.size(); i++) {
				StringAttributes stringAttrs = createMMJEdMutableStringAttributes(stringAttrsUndo.get(i));
				currAttrs.add(stringAttrs);
			}
		}
		
		// reverse data
		List<StringAttributes> stringAttributes = new ArrayList<StringAttributes>(stringAttrsRedo.size());
		for (int i=0; i<stringAttrsRedo.size(); i++) {
			StringAttributes stringAttrs = createMMJEdMutableStringAttributes(stringAttrsRedo.get(i));
			stringAttributes.add(stringAttrs);
		}
		// Builds the inverse before the model changes: first the state to restore, then the
		// attributes now being applied.
		Map<String, Object> nextUndoParams = TextUndoDataCreator.createOverwriteStringAttributes(arrayIndex, index, currAttrs, stringAttributes, overwriteFlag);
		
		// Applies each character separately, because each one has its own attribute map.
		for (int i=0; i<range.length; i++) {
			StringAttributes stringAttrs = createMMJEdMutableStringAttributes(stringAttrsRedo.get(i));		
			swsa.putStringAttributes(stringAttrs, new Range(range.location+i, 1), overwriteFlag, null, arrayIndex);
		}
		
		// テーブルセルに含まれるテーブルのカウンター無し処理
		List<Map<String, Object>> relatedResizeModel = (List<Map<String, Object>>)params.get("relatedResizeModel");
		List<Map<String, Object>> relatedResizeModelUndo = null;
		// Walks the related resizes from last to first and replays only entries named "resizeUnit"
		// that have a "param" map, with the queue flag false. Their inverses are collected in this
		// reversed order.
		if (relatedResizeModel != null) {
			for (int i=relatedResizeModel.size()-1; i>=0; i--) {
				Map<String, Object> targetParams = relatedResizeModel.get(i);
				String targetMethodName = (String)targetParams.get("name");
				if (targetMethodName != null && "resizeUnit".equals(targetMethodName)) {
					Map<String, Object> taskParams =  (Map<String, Object>)targetParams.get("param");
					if (taskParams != null) {
						Map<String, Object> undoParams = processRelatedResizeUnit(taskParams, false);
						if (undoParams != null) {
							if (relatedResizeModelUndo == null) {
								relatedResizeModelUndo = new ArrayList<Map<String,Object>>();
							}
							relatedResizeModelUndo.add(undoParams);
						}
					}
				}
			}
		}
		// Attaches the collected inverses under the same key, so that the inverse step replays
		// them too. This happens only if the creator's record has a "param" map.
		Map<String, Object> undoParams = (Map<String, Object>)nextUndoParams.get("param");
		if (undoParams != null && relatedResizeModelUndo != null) {
			undoParams.put("relatedResizeModel", relatedResizeModelUndo);
		}// テーブルセルに含まれるテーブルのカウンター無し処理終わり
		
		// Routes the inverse either to the undo manager or to the caller's list, as described
		// above.
		if (addUndoList == null) {
			addUndoRedoData(nextUndoParams);
		}
		else {
			addUndoList.add(nextUndoParams);
		}		
	}
	
	private void processOverwriteStrokesAttributes(Map<String, Object> params) {
		processOverwriteStrokesAttributes(params, null);
	}
	
	/**
	 * Stroke counterpart of the string-attribute overwrite. It takes one map per stroke group from
	 * "strokesAttrs", and the optional recorded state comes from the key "strokesAttrsNew".
	 * Capture, application, related-resize handling and routing follow the same order.
	 */
	private void processOverwriteStrokesAttributes(Map<String, Object> params, List<Map<String, Object>> addUndoList) {	
		int arrayIndex = (Integer)params.get("arrayIndex");
		int index = (Integer)params.get("index");		
		List<Map<String, Object>> strokesAttrsRedo = (List<Map<String, Object>>) params.get("strokesAttrs");
		EnumSet<Attributes.PropertyFlag> overwriteFlag = Attributes.PropertyFlag.enumSetFromInt((Integer) params.get("overwriteFlag"));
		
		List<Map<String, Object>> strokesAttrsUndo = (List<Map<String, Object>>) params.get("strokesAttrsNew");
		List<StrokeAttributes> currAttrs = null;		
		StringWithStrokes swsa = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		// The span length is the number of maps, so a mismatch with the live group count is
		// decided by the paragraph's own range handling.
		Range range = new Range(index, strokesAttrsRedo.size());
		if (strokesAttrsUndo == null) {
			currAttrs = swsa.getStrokeAttributesWithRange(range);
		}
		else {
			currAttrs = new ArrayList<StrokeAttributes>(strokesAttrsUndo.size());
			for (int i=0; i<strokesAttrsUndo.size(); i++) {
				StrokeAttributes strokeAttrs = createMMJEdMutableStrokeAttributes(strokesAttrsUndo.get(i));
				currAttrs.add(strokeAttrs);
			}
		}
		
		// reverse data
		List<StrokeAttributes> strokeAttributes = new ArrayList<StrokeAttributes>(strokesAttrsRedo.size());
		for (int i=0; i<strokesAttrsRedo.size(); i++) {
			StrokeAttributes strokeAttrs = createMMJEdMutableStrokeAttributes(strokesAttrsRedo.get(i));
			strokeAttributes.add(strokeAttrs);
		}
		Map<String, Object> nextUndoParams = TextUndoDataCreator.createOverwriteStrokesAttributes(arrayIndex, index, currAttrs, strokeAttributes, overwriteFlag);
		
		// Puts each group's attributes one at a time, like the per-character loop for strings.
		for (int i=0; i<range.length; i++) {
			StrokeAttributes strokeAttrs = createMMJEdMutableStrokeAttributes(strokesAttrsRedo.get(i));		
			swsa.putStrokeAttributes(strokeAttrs, new Range(range.location+i, 1), overwriteFlag, null, arrayIndex);
		}
		
		// テーブルセルに含まれるテーブルのカウンター無し処理
		List<Map<String, Object>> relatedResizeModel = (List<Map<String, Object>>)params.get("relatedResizeModel");
		List<Map<String, Object>> relatedResizeModelUndo = null;
		if (relatedResizeModel != null) {
			// Related resizes are replayed last to first with the queue flag false, and their
			// inverses are attached to this step's record.
			for (int i=relatedResizeModel.size()-1; i>=0; i--) {
				Map<String, Object> targetParams = relatedResizeModel.get(i);
				String targetMethodName = (String)targetParams.get("name");
				if (targetMethodName != null && "resizeUnit".equals(targetMethodName)) {
					Map<String, Object> taskParams =  (Map<String, Object>)targetParams.get("param");
					if (taskParams != null) {
						Map<String, Object> undoParams = processRelatedResizeUnit(taskParams, false);
						if (undoParams != null) {
							if (relatedResizeModelUndo == null) {
								relatedResizeModelUndo = new ArrayList<Map<String,Object>>();
							}
							relatedResizeModelUndo.add(undoParams);
						}
					}
				}
			}
		}
		Map<String, Object> undoParams = (Map<String, Object>)nextUndoParams.get("param");
		if (undoParams != null && relatedResizeModelUndo != null) {
			undoParams.put("relatedResizeModel", relatedResizeModelUndo);
		}// テーブルセルに含まれるテーブルのカウンター無し処理終わり
		
		if (addUndoList == null) {
			addUndoRedoData(nextUndoParams);
		}
		else {
			addUndoList.add(nextUndoParams);
		}
	}
	
	/**
	 * Copies only drawing styles onto existing stroke groups; geometry is left alone. The groups
	 * are decoded from "strokeStyleArray", and the span length is their count. If the blob is
	 * missing, the length is 0, so nothing is applied, but an inverse for the empty span is still
	 * registered.
	 */
	private void processOverwriteStrokeStyles(Map<String, Object> params) {
		int arrayIndex = (Integer)params.get("arrayIndex");
		int index = (Integer)params.get("index");
		Blob strokeStyleArray = (Blob)params.get("strokeStyleArray");
		EnumSet<StrokeStyleOverwriteFlag> overwriteFlag = StrokeStyleOverwriteFlag.enumSetFromInt((Integer) params.get("overwriteFlag"));
		
		StringWithStrokes swsa = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		
		List<IHandwriteStrokes> currStrokes;
		List<IHandwriteStrokes> strokes = null;
		int strokesLen = 0;
		if (strokeStyleArray != null) {
			// ストロークスのArrayをblobから生成
			byte[] data = strokeStyleArray.getData();
			DataArchiver arch = new DataArchiver(data, 0, data.length);		
			strokes = new ArrayList<IHandwriteStrokes>();
			ListUtils.serialize(strokes, arch, IHandwriteStrokes.class);
			strokesLen = strokes.size();
		}
		
		// The current groups in the span become the inverse, together with the position of the
		// span's start.
		Range range = new Range(index, strokesLen);
		currStrokes = swsa.getStrokesWithRange(range);
		Map<String, Object> nextUndoParams = TextUndoDataCreator.createOverwriteStrokesStyle(overwriteFlag, currStrokes, new TextPosition(arrayIndex, range.location));
		addUndoRedoData(nextUndoParams);
		
		// Apply
		List<IHandwriteStrokes> swsaStrokes = swsa.getStrokes();
		// Pairs source and live groups by position. Within each pair, the stroke count is taken
		// from the source, so each live group needs at least that many strokes.
		for (int i=0; i<range.length; i++) {
			IHandwriteStrokes dstStrokes = swsaStrokes.get((range.location + i));
			IHandwriteStrokes srcStrokes = strokes.get(i);
			int strokeCount =  srcStrokes.getCountOfStroke();
			for (int j = 0; j < strokeCount; j++) {
				dstStrokes.getStrokeAt(j).setStyle(srcStrokes.getStrokeAt(j).getStyle());
			}
		}
	}
	
	/**
	 * Replaces whole stroke groups over the span instead of copying styles. The inverse holds the
	 * groups currently in the span. A missing or empty blob still registers that inverse but
	 * replaces nothing.
	 */
	private void processReplaceStrokesStyles(Map<String, Object> params) {
		int arrayIndex = (Integer)params.get("arrayIndex");
		int index = (Integer)params.get("index");
		Blob strokeStyleArray = (Blob)params.get("strokeStyleArray");
		StringWithStrokes swsa = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		
		List<IHandwriteStrokes> strokes = null;
		int strokesLen = 0;
		if (strokeStyleArray != null) {
			byte[] data = strokeStyleArray.getData();
			DataArchiver arch = new DataArchiver(data, 0, data.length);		
			strokes = new ArrayList<IHandwriteStrokes>();
			ListUtils.serialize(strokes, arch, IHandwriteStrokes.class);
			strokesLen = strokes.size();
		}
		
		Range range = new Range(index, strokesLen);
		List<IHandwriteStrokes> currStrokes = swsa.getStrokesWithRange(range);
		Map<String, Object> nextUndoParams = TextUndoDataCreator.createReplaceStrokesStyle(currStrokes, new TextPosition(arrayIndex, range.location));
		addUndoRedoData(nextUndoParams);
		
		if (strokesLen > 0) {
			swsa.replaceStrokes(strokes, range);
		}
	}
	
	/**
	 * Overwrites paragraph styles on several paragraphs. "swsaIndexs" and "paragStyles" are
	 * parallel lists, so entry i of each belongs to the same paragraph. The inverse is built from
	 * the current styles before any change.
	 */
	private void processOverwriteParagraphStyles(Map<String, Object> params) {
		List<Number> swsaIndexs = (List<Number>)params.get("swsaIndexs");
		List<Map<String, Object>> paragStyles = (List<Map<String, Object>>)params.get("paragStyles");
		EnumSet<ParagraphStyle.OverwriteFlag> paragOwFlag = ParagraphStyle.OverwriteFlag.enumSetFromInt((Integer) params.get("paragOwFlag"));
		
		Map<String, Object> nextUndoParams = TextUndoDataCreator.createOverwriteParagraphStyles(textModel.getStringWsArrayObject(), swsaIndexs, paragOwFlag);
		addUndoRedoData(nextUndoParams);
		
		for (int i=0; i<swsaIndexs.size(); i++) {
			// Each index must actually be an Integer object, because the Number element is cast
			// directly.
			int swsaIndex = (Integer) swsaIndexs.get(i);
			Map<String, Object> paragStyleDict =paragStyles.get(i);
			ParagraphStyle paragStyle = new ParagraphStyle(paragStyleDict);
			StringWithStrokes swsa = textModel.getStringWsArrayObject().textsAtIndex(swsaIndex);
			// Starts from a mutable copy of the current style and overwrites only the flagged
			// fields. Unflagged fields keep their present values.
			MutableParagraphStyle currParagStyle = new MutableParagraphStyle(swsa.getParagraphStyle());
			currParagStyle.overwriteOtherStyles(paragStyle, paragOwFlag);
			swsa.setParagraphStyle(currParagStyle);
		}
	}
	
	/**
	 * Replaces a paragraph's whole style with one decoded from the "paragraphStyle" archive. If no
	 * paragraph exists at the index, nothing is applied and no inverse is registered.
	 */
	private void processSetParagraphStyle(Map<String, Object> params) {
		int arrayIndex = (Integer) params.get("arrayIndex");
		Blob paragphStyleBlob = (Blob)params.get("paragraphStyle");
		byte[] data = paragphStyleBlob.getData();
		
		StringWithStrokes swsa = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		if (swsa != null) {
			ParagraphStyle currParagStyle = swsa.getParagraphStyle();
			// Records the style currently in place so the inverse can put it back.
			Map<String, Object> nextUndoParams = TextUndoDataCreator.createSetParagraphStyle(currParagStyle, arrayIndex);
			addUndoRedoData(nextUndoParams);
			
			DataArchiver arch = new DataArchiver(data, 0, data.length);
			MutableParagraphStyle paragStyle = new MutableParagraphStyle();
			paragStyle.serialize(arch);
			
			swsa.setParagraphStyle(paragStyle);
		}
	}
	
	/**
	 * Switches a paragraph between showing its strokes and showing its text. The inverse records
	 * the previous flag. When the paragraph is missing, nothing happens.
	 */
	private void processForSwitchRenderingStringWs(Map<String, Object> params) {
		int arrayIndex = (Integer) params.get("arrayIndex");
		boolean renderStrokes = (Boolean) params.get("renderStrokes");
		
		StringWithStrokes swsa = this.textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		if (swsa != null) {
			Map<String, Object> nextUndoParams = TextUndoDataCreator.createForSwitchRenderingStringWs(swsa.isRenderStrokes(), arrayIndex);
			addUndoRedoData(nextUndoParams);
			swsa.setRenderStrokes(renderStrokes);
			
			// After the switch, the line table is rebuilt from the start of that paragraph.
			this.textModel.needsRemakeLineTable(new TextPosition(arrayIndex, 0));
		}
	}
	
	/**
	 * Replays a unit geometry change. Previous values are read from plain keys (x, y, width,
	 * height, rotation, contentScale) and new values from the matching ".New" keys. It also
	 * replays nested font-size and related-resize records and folds their inverses into the single
	 * record it registers.
	 */
	private void processResizeUnitTask(Map<String, Object> params) {
		Map<String, Object> undoParams = null; // Undo用のparamArrayにRedoのparamArrayが入る
		
		// テーブルセルに含まれるテーブルの同期処理、UnitControllerのundo.redo用のparamaArrayに登録する
		List<Map<String, Object>> relatedResizeModel = (List<Map<String, Object>>)params.get("relatedResizeModel");
		List<Map<String, Object>> relatedResizeModelUndo = null;
		// When undoing, related resizes run before the main resize, last to first, with the queue
		// flag true. The same local variable is later overwritten with the main inverse.
		if (this.isUndo && relatedResizeModel != null) {
			for (int i=relatedResizeModel.size()-1; i>=0; i--) {
				Map<String, Object> targetParams = relatedResizeModel.get(i);
				String targetMethodName = (String)targetParams.get("name");
				if (targetMethodName != null && "resizeUnit".equals(targetMethodName)) {
					Map<String, Object> taskParams =  (Map<String, Object>)targetParams.get("param");
					if (taskParams != null) {
						undoParams = processRelatedResizeUnit(taskParams, true);
						if (undoParams != null) {
							if (relatedResizeModelUndo == null) {
								relatedResizeModelUndo = new ArrayList<Map<String,Object>>();
							}
							relatedResizeModelUndo.add(undoParams);
						}
					}
				}
			}
		}
		// テーブルセルに含まれるテーブルの同期処理終わり
		
		GeometricProps geometricProps = new GeometricProps();
		// geometricProps collects the values to apply, and resizeGeometricProps collects the
		// values for the inverse. Properties without data stay at their defaults in both.
		GeometricProps resizeGeometricProps = new GeometricProps();
		Float oval = (Float) params.get("x");
		Float yval = (Float) params.get("y");
		Float oNewval = (Float) params.get("x.New");
		Float yNewVal = (Float) params.get("y.New");
		// An origin is used only when all four coordinates are present; otherwise neither set gets
		// one. Size, rotation and scale below follow the same both-or-neither rule.
		if (oval != null && yval != null && oNewval != null && yNewVal != null) {
			PointF oldOrigin = new PointF(oval.floatValue(), yval.floatValue());
			geometricProps.origin = oldOrigin;
			PointF newOrigin = new PointF(oNewval.floatValue(), yNewVal.floatValue());
			resizeGeometricProps.origin = newOrigin;
		}
		
		Float wval = (Float) params.get("width");
		Float hval = (Float) params.get("height");
		Float weval = (Float) params.get("width.New");
		Float heVal = (Float) params.get("height.New");
		if (wval != null && hval != null && weval != null && heVal != null) {
			SizeF oldSize = new SizeF(wval.floatValue(), hval.floatValue());
			geometricProps.size = oldSize;
			SizeF newSize = new SizeF(weval.floatValue(), heVal.floatValue());
			resizeGeometricProps.size = newSize;
		}
		
		Float rval = (Float) params.get("rotation");
		Float rNval = (Float) params.get("rotation.New");
		if (rval != null && rNval != null) {
			geometricProps.rotation = rval.floatValue();
			resizeGeometricProps.rotation = rNval.floatValue();
		}
		
		 Float csval = (Float) params.get("contentScale");
		 Float csNval = (Float) params.get("contentScale.New");
		 if (csval != null && csNval != null) {
			 geometricProps.contentScale = csval.floatValue();
			 resizeGeometricProps.contentScale = csNval.floatValue();
		 }
		 
		 IModel drUndoModel = (IModel)params.get("drUndoModel");
		 // The creator receives the ".New" set first and the applied set second.
		 undoParams = TextUndoDataCreator.createResizeUnitParams(resizeGeometricProps, geometricProps, drUndoModel);
		 // Applies the plain-key values through the unit controller, with the queue flag true.
		 this.textModel.unitControllerDelegate.setGeometricUndoOrRedo(geometricProps, drUndoModel, this.isUndo, true);
		 
		 // Nested records from font-size changes. The first "unitStyle" entry is taken out of the
		 // list and replayed first. Then the remaining "overwriteStringAttributes" and
		 // "overwriteStrokesAttributes" entries are replayed in list order. All their inverses are
		 // collected in fontSizeUndoEditModel instead of being registered.
		 List<Map<String, Object>> fontSizeUndoModel = (List<Map<String, Object>>)params.get("fontSizeUndoModel");
		 List<Map<String, Object>> fontSizeUndoEditModel = null;
		 if (fontSizeUndoModel != null) {
			 Map<String, Object> unitStyleParams = null;
			 int findIndex = -1;
			 for (int i=0; i<fontSizeUndoModel.size(); i++) {
				 Map<String, Object>  targetParam = fontSizeUndoModel.get(i);
				 Object targetMethoName = targetParam.get("name");
				 if ("unitStyle".equals(targetMethoName)) {
					 unitStyleParams = (Map<String, Object>)targetParam.get("param");
					 findIndex = i;
					 break;
				 }
			 }
			 if (-1 != findIndex) {
				 // This mutates the list held by the incoming parameters, so the unitStyle entry
				 // is not seen again by the loop below.
				 fontSizeUndoModel.remove(findIndex);
			 }
			 
			 if (unitStyleParams != null) {
				 fontSizeUndoEditModel = new ArrayList<Map<String, Object>>();
				 processUnitStyleTask(unitStyleParams, fontSizeUndoEditModel);
			 }
			 
			 // If there was no unitStyle entry, fontSizeUndoEditModel is still null here. The
			 // attribute overwrites then register their inverses directly with the undo manager.
			 if (fontSizeUndoModel != null && fontSizeUndoModel.size() > 0) {
				for (int i=0; i<fontSizeUndoModel.size(); i++) {
					Map<String, Object> targetParams = fontSizeUndoModel.get(i);
					Map<String, Object> taskParams = (Map<String,Object>)targetParams.get("param");
					if ("overwriteStringAttributes".equals(targetParams.get("name"))) {
						processOverwriteStringAttributes(taskParams, fontSizeUndoEditModel);
					}
					else if ("overwriteStrokesAttributes".equals(targetParams.get("name"))) {
						processOverwriteStrokesAttributes(taskParams, fontSizeUndoEditModel);
					}
				}
			}	 
		 }
		 
		 // When redoing, related resizes run after the main resize and font-size work, first to
		 // last, with the queue flag true.
		 if (!this.isUndo && relatedResizeModel != null) {
			 int relatedResizeModelCount = relatedResizeModel.size();
			 for(int i=0; i<relatedResizeModelCount; i++) {
				 Map<String, Object> targetParams = relatedResizeModel.get(i);
				 String targetMethodName = (String)targetParams.get("name");
				 if (targetMethodName != null && "resizeUnit".equals(targetMethodName)) {
					 Map<String, Object> taskParams =  (Map<String, Object>)targetParams.get("param");
					 if (taskParams != null) {
						 Map<String, Object> undoParams2 = processRelatedResizeUnit(taskParams, true);
						 if (undoParams2 != null) {
							if (relatedResizeModelUndo == null) {
								relatedResizeModelUndo = new ArrayList<Map<String,Object>>();
							}
							relatedResizeModelUndo.add(undoParams2);
						}
					 }
				 }
			 }
		 }
		 
		 // Attaches the collected nested inverses to the main inverse, so replaying it repeats the
		 // whole group in the same pattern.
		 Map<String, Object> undoParams2 = (Map<String, Object>)undoParams.get("param");
		 if (undoParams2 != null) {
			 if (fontSizeUndoEditModel != null) {
				 undoParams2.put("fontSizeUndoModel", fontSizeUndoEditModel);
			 }
			 if (relatedResizeModelUndo != null) {
				 undoParams2.put("relatedResizeModel", relatedResizeModelUndo);
			 }
		 }
		 
		 // The record is registered once, after all nested inverses have been attached. The
		 // delayed share-send then follows.
		 addUndoRedoData(undoParams);
		 this.textModel.unitControllerDelegate.delayShareSendTextUnitDataAfterUndoOrRedo(this.isUndo);
	}
	
	/**
	 * Same old/new extraction as the main resize. It applies the plain-key values with the
	 * caller's queue flag and returns the inverse instead of registering it, so the caller can
	 * attach it to its own record.
	 */
	private Map<String, Object> processRelatedResizeUnit(Map<String, Object> params, boolean isQueue) {
		GeometricProps geometricProps = new GeometricProps();
		GeometricProps resizeGeometricProps = new GeometricProps();
		Float oval = (Float) params.get("x");
		Float yval = (Float) params.get("y");
		Float oNewval = (Float) params.get("x.New");
		Float yNewVal = (Float) params.get("y.New");
		if (oval != null && yval != null && oNewval != null && yNewVal != null) {
			PointF oldOrigin = new PointF(oval.floatValue(), yval.floatValue());
			geometricProps.origin = oldOrigin;
			PointF newOrigin = new PointF(oNewval.floatValue(), yNewVal.floatValue());
			resizeGeometricProps.origin = newOrigin;
		}
		
		Float wval = (Float) params.get("width");
		Float hval = (Float) params.get("height");
		Float weval = (Float) params.get("width.New");
		Float heVal = (Float) params.get("height.New");
		if (wval != null && hval != null && weval != null && heVal != null) {
			SizeF oldSize = new SizeF(wval.floatValue(), hval.floatValue());
			geometricProps.size = oldSize;
			SizeF newSize = new SizeF(weval.floatValue(), heVal.floatValue());
			resizeGeometricProps.size = newSize;
		}
		
		Float rval = (Float) params.get("rotation");
		Float rNval = (Float) params.get("rotation.New");
		if (rval != null && rNval != null) {
			geometricProps.rotation = rval.floatValue();
			resizeGeometricProps.rotation = rNval.floatValue();
		}
		
		 Float csval = (Float) params.get("contentScale");
		 Float csNval = (Float) params.get("contentScale.New");
		 if (csval != null && csNval != null) {
			 geometricProps.contentScale = csval.floatValue();
			 resizeGeometricProps.contentScale = csNval.floatValue();
		 }
		 
		 IModel drUndoModel = (IModel)params.get("drUndoModel");
		 Map<String, Object> undoParams2 = TextUndoDataCreator.createResizeUnitParams(resizeGeometricProps, geometricProps, drUndoModel);
		 this.textModel.unitControllerDelegate.setGeometricUndoOrRedo(geometricProps, drUndoModel, this.isUndo, isQueue);
		 
		 return undoParams2;
	}
			
	/**
	 * Top-level form: the inverse is registered and the delayed share-send runs.
	 */
	private void processUnitStyleTask(Map<String, Object> params) {
		processUnitStyleTask(params, null);
	}
	
	/**
	 * Replays unit-wide style changes. For each style key present, unitStyles receives the value
	 * to apply and undoStyles receives the model's current value, read before setUnitStyles
	 * changes it. When addUndoList is non-null, the inverse is only appended to that list and no
	 * share-send is scheduled here.
	 */
	private void processUnitStyleTask(Map<String, Object> params, List<Map<String, Object>> addUndoList) {
		UnitStyles unitStyles = new UnitStyles();
		UnitStyles undoStyles = new UnitStyles();

		String fontName = (String)(params.get("fontName"));
		if(fontName != null){
			unitStyles.fontFamilyName = fontName;
			undoStyles.fontFamilyName = textModel.getDefaultStringAttributes().getFontName();
		}

		Float fontSize = (Float)(params.get("fontSize"));
		Float fontSizeNew = (Float)(params.get("fontSize.New"));
		// Font size is the exception: both values come from the parameters ("fontSize" is applied,
		// "fontSize.New" goes to the inverse), and the model is not read.
		if(fontSize != null && fontSizeNew != null){
			unitStyles.fontSize = fontSize;
			undoStyles.fontSize = fontSizeNew;
		}

		Float lineSpacing = (Float)(params.get("lineSpacing"));
		if(lineSpacing != null){
			// Spacing is stored as a line height one greater. Example: lineSpacing 0.5 becomes
			// lineHeight 1.5, and the inverse gets the model's current spacing plus 1 in the same
			// way.
			unitStyles.lineHeight = lineSpacing + 1.0f;
			undoStyles.lineHeight = textModel.getLineSpacing() + 1.0f;
		}

		Integer rls = (Integer)(params.get("ruledLineStyle"));
		if(rls != null){
			unitStyles.ruledLineStyle = RuledLineStyle.valueOf(rls);
			undoStyles.ruledLineStyle = textModel.getRuledLineStyle();
		}

		Integer ubs = (Integer)(params.get("borderStyle"));
		if(ubs != null){
			unitStyles.unitBorderStyle = UnitBorderStyle.valueOf(ubs);
			undoStyles.unitBorderStyle = textModel.getUnitBorderStyle();
		}

		String colorCode = (String)(params.get("backgroundColor"));
		if(colorCode != null){		
			// Background and font colours come as eight-hex-digit RGBA strings.
			unitStyles.bgColor = createUIColorFromRGBA(colorCode);
			undoStyles.bgColor = textModel.getUnitBackgroundColor().getUIColor();
		}

		colorCode = (String)(params.get("fontColor"));
		if(colorCode != null){
			unitStyles.charColor = createUIColorFromRGBA(colorCode);
			undoStyles.charColor = textModel.getDefaultStringAttributes().getColor().getUIColor();
		}
		
		//縦書き
		if (ModelInfo.isTextVerticalWritingEnabled ) {
			Boolean verticalWriting = (Boolean)(params.get("verticalWriting"));
			if(verticalWriting != null){
				unitStyles.verticalWriting = verticalWriting;
				undoStyles.verticalWriting = textModel.getVerticalWriting();
			}
		}
		
		// UnitStylesをTextModelへ適用
		Boolean shareSendBoolean = (Boolean)(params.get("shareSend"));
		// A missing "shareSend" entry counts as true.
		boolean shareSend =  shareSendBoolean != null ? shareSendBoolean : true;
		// The inverse is built before setUnitStyles. The applied font size is passed to it
		// separately from undoStyles.
		Map<String, Object> undoParams = TextUndoDataCreator.createUnitStyleParams(undoStyles, unitStyles.fontSize, shareSend);
		this.textModel.setUnitStyles(unitStyles, true, shareSend);
		
		List<Map<String, Object>> relatedResizeModel = (List<Map<String, Object>>)params.get("relatedResizeModel");
		List<Map<String, Object>> relatedResizeModelUndo = null;
		// テーブルセルに含まれるテーブルのカウンター無し処理
		if (relatedResizeModel != null) {
			for (int i=relatedResizeModel.size()-1; i>=0; i--) {
				Map<String, Object> targetParams = relatedResizeModel.get(i);
				String targetMethodName = (String)targetParams.get("name");
				if (targetMethodName != null && "resizeUnit".equals(targetMethodName)) {
					Map<String, Object> taskParams =  (Map<String, Object>)targetParams.get("param");
					if (taskParams != null) {
						Map<String, Object> undoParams2 = processRelatedResizeUnit(taskParams, false);
						if (undoParams2 != null) {
							if (relatedResizeModelUndo == null) {
								relatedResizeModelUndo = new ArrayList<Map<String,Object>>();
							}
							relatedResizeModelUndo.add(undoParams2);
						}
					}
				}
			}
		}
		Map<String, Object> undoParams2 = (Map<String, Object>)undoParams.get("param");
		if (undoParams2 != null && relatedResizeModelUndo != null) {
			undoParams2.put("relatedResizeModel", relatedResizeModelUndo);
		}// テーブルセルに含まれるテーブルのカウンター無し処理終わり

		if (addUndoList == null) {
			addUndoRedoData(undoParams);
			this.textModel.unitControllerDelegate.delayShareSendTextUnitDataAfterUndoOrRedo(this.isUndo);
		}
		else {
			addUndoList.add(undoParams);
		}
	} 
	
	/**
	 * Restores a selection from a serialized range. No inverse is registered for it.
	 */
	private void processSetSelectedTextRange(Map<String, Object> params) {
		Map<String, Object> textRange = (Map<String, Object>) params.get("textRange");
		// テキスト範囲
		TextRange inRange = createTextRange(textRange);		
		this.textModel.setSelectedTextRange(inRange);
	}
	
	/**
	 * Fills the properties shared by string and stroke attributes from a map. A missing fontSize,
	 * fontWeight, color or backgroundColor turns that property's "use" flag off instead of setting
	 * a value.
	 */
	private void setMMJEdAttributesProperty(IAttributesAccess attr, Map<String, Object> dict) {
		// FontSize（独自実装）
		Float fontSize = (Float)(dict.get("fontSize"));
		if (fontSize != null) {
			attr.setFontSize(fontSize);
		}
		else {
			attr.setUseFontSize(false);
		}	
		
		// FontWeight（独自実装）
		Integer fontWeight = (Integer)(dict.get("fontWeight"));
		if (fontWeight != null) {
			attr.setFontWeight(fontWeight);
		}
		else {
			attr.setUseFontWeight(false);
		}
		
		// Underline（独自実装）
		Integer underline = (Integer)(dict.get("underline"));
		// Underline is on whenever the key is present, whatever its value; an entry of 0 still
		// turns it on. Strikeout below follows the same rule.
		attr.setUnderline(underline != null);
		
		// 取り消し線（独自実装）
		Integer strikeout = (Integer)(dict.get("strikeout"));
		attr.setStrikeout(strikeout != null);
		
		// Color（独自実装）
		String colorCode = (String)(dict.get("color"));
		if (colorCode != null) {
			// Text colour is a six-hex-digit RGB string with no alpha, while the background colour
			// uses eight digits with alpha.
			attr.setColor(createMMJEdColorComponentFromRGB(colorCode));
		}
		else {
			attr.setUseColor(false);
		}
		
		// BackgroundColor（独自実装）
		colorCode = (String)(dict.get("backgroundColor"));
		if (colorCode != null) {
			ColorComponent mmjEdBackgroundColor = new ColorComponent(createUIColorFromRGBA(colorCode));
			attr.setBackgroundColor(mmjEdBackgroundColor);
		}
		else {
			attr.setUseBackgroundColor(false);
		}
	}

	/**
	 * Adds font name and italic to the shared properties. A missing fontName is passed on as null,
	 * and italic is on whenever its key is present.
	 */
	private MutableStringAttributes createMMJEdMutableStringAttributes(Map<String, Object> dict) {
		MutableStringAttributes mmjEdMutableStringAttributes = new MutableStringAttributes();
		setMMJEdAttributesProperty(mmjEdMutableStringAttributes, dict);
		
		// FontName
		String fontName = (String)(dict.get("fontName"));
		mmjEdMutableStringAttributes.setFontName(fontName);
		
		// Italic（独自実装）
		Integer italic = (Integer)(dict.get("italic"));
		mmjEdMutableStringAttributes.setItalic(italic != null);
			
		return mmjEdMutableStringAttributes;
	}
	
	/**
	 * Stroke attributes carry only the shared properties.
	 */
	private MutableStrokeAttributes createMMJEdMutableStrokeAttributes(Map<String, Object> dict) {
		MutableStrokeAttributes mmjEdMutableStrokeAttributes = new MutableStrokeAttributes();
		setMMJEdAttributesProperty(mmjEdMutableStrokeAttributes, dict);		
		return mmjEdMutableStrokeAttributes;
	}

	/**
	 * Parses an RRGGBB string into fully opaque components scaled to 0..1. Example: "FF8000" gives
	 * red 1.0, green 128/255 ≈ 0.502 and blue 0. Strings shorter than six characters throw.
	 */
	private ColorComponent createMMJEdColorComponentFromRGB(String colorCode) {
		int g;
		int r = Integer.parseInt(colorCode.substring(0, 2), 16);
		float red = (float)r / (float)0xff;
		
		g = Integer.parseInt(colorCode.substring(2, 4), 16);
		float green = (float)g / (float)0xff;
		
		int b = Integer.parseInt(colorCode.substring(4, 6), 16);
		float blue = (float)b / (float)0xff;
		
		ColorComponent retColor = new ColorComponent(1.0f, red, green, blue);
		
		return retColor;
	}
	
	/**
	 * Parses RRGGBBAA and repacks it in the alpha-first order that Color.argb expects. Example:
	 * "FF000080" gives a=128, r=255, g=0, b=0.
	 */
	private int createUIColorFromRGBA(String colorCode) {
		int r = Integer.parseInt(colorCode.substring(0, 2), 16);
		int g = Integer.parseInt(colorCode.substring(2, 4), 16);
		int b = Integer.parseInt(colorCode.substring(4, 6), 16);
		int a = Integer.parseInt(colorCode.substring(6, 8), 16);
		return Color.argb(a ,r ,g, b);
	}
	
	/**
	 * Builds a range from "startPos" and "endPos" maps. "selectedAll" must be present, because
	 * unboxing a missing value throws a NullPointerException.
	 */
	public static TextRange createTextRange(Map<String, Object> param) {
		// TextRangeのTextPosition生成
		Map<String, Object> startPos = (Map<String, Object>) param.get("startPos");
		TextPosition startPoint = createTextPosition(startPos);
		Map<String, Object> endPos = (Map<String, Object>) param.get("endPos");
		TextPosition endPoint = createTextPosition(endPos);
		
		// selectedAll
		boolean selectedAll = (Boolean) param.get("selectedAll");
		
		// TextRange生成
		TextRange textRange = new TextRange(startPoint, endPoint);
		textRange.setSelectedAll(selectedAll);
		
		return textRange;
	}
	
	/**
	 * The first value is the paragraph index in the string-with-strokes array, and the second is
	 * the offset within that paragraph. Both keys must be present.
	 */
	private static TextPosition createTextPosition(Map<String, Object> param) {
		int swsaOffset = (Integer) param.get("swsaOffset");
		int textOffset = (Integer) param.get("textOffset");
		return new TextPosition(swsaOffset, textOffset);
	}
}
