/*
 * Builds undo records for text editing as nested maps. Each public factory fills a parameter map
 * for one edit and wraps it in an outer map whose NAME entry holds the operation name and whose
 * PARAM entry holds that parameter map. Text attributes, stroke lists, StringWithStrokes values
 * and paragraph styles are written through a DataArchiver and stored as Blob bytes. Attribute,
 * colour, position and range data is turned into nested maps, lists and hex strings by the private
 * createJSON helpers. All keys come from UndoDataKey, and the class keeps no state, so the
 * factories can be called in any order.
 */
package com.zenvitec.un.text.model.undo;

import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextUndoDataCreator {

    // 文字列の挿入
    public static Map<String, Object> createInsertString(final int arrayIndex, final int index, final CharSequence aString, final List<StringAttributes> stringAttrs) {

        Map<String, Object> param = new HashMap<String, Object>();
        param.put(UndoDataKey.ARRAY_INDEX, arrayIndex);
        param.put(UndoDataKey.INDEX, Integer.valueOf(index));
        // toString() copies the current characters into a String, so later edits to a mutable
        // CharSequence such as a builder do not change the recorded text; a null aString throws
        // NullPointerException here.
        param.put(UndoDataKey.A_STRING, aString.toString());
        final DataArchiver archiver = new DataArchiver();
        // The attribute list is written into the archiver and the resulting bytes are stored as a
        // Blob, so the record keeps the attributes' serialized form as of this call rather than
        // the attribute objects themselves.
        ListUtils.serialize(stringAttrs, archiver, StringAttributes.class);
        param.put(UndoDataKey.STRING_ATTRS, new Blob(archiver.getWrittenData().toByteArray(), null));

        // The outer map is an anonymous HashMap subclass filled in its instance initializer. It
        // reads the local param, which is why param has to stay effectively final, and because it
        // is created in a static method it holds no outer instance. Every factory below repeats
        // this pattern.
        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "insertString");   // 文字列挿入処理を呼び出す
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // 文字列の削除
    public static Map<String, Object> createRemoveString(final int arrayIndex, final int rangeStart, final int rangeEnd) {

        // Only positions are recorded, no content: the record says where to delete, not what was
        // deleted.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(UndoDataKey.ARRAY_INDEX, arrayIndex);
        param.put(UndoDataKey.RANGE_START, Integer.valueOf(rangeStart));
        param.put(UndoDataKey.RANGE_END, Integer.valueOf(rangeEnd));

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "removeString");   // 文字列削除処理を呼び出す
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // ストロークの挿入
    public static Map<String, Object> createInsertStrokes(final int arrayIndex, final int index, final List<IHandwriteStrokes> strokesArray, final List<StrokeAttributes> strokesAttrs){

        Map<String, Object> param = new HashMap<String, Object>();
        param.put(UndoDataKey.ARRAY_INDEX, arrayIndex);
        param.put(UndoDataKey.INDEX, Integer.valueOf(index));
        DataArchiver archiver = new DataArchiver();
        ListUtils.serialize(strokesArray, archiver, IHandwriteStrokes.class);
        param.put(UndoDataKey.STROKES_ARRAY, new Blob(archiver.getWrittenData().toByteArray(), null));
        // A fresh archiver is used for the attributes, so the two lists are written to separate
        // archivers and stored under separate keys.
        archiver = new DataArchiver();
        ListUtils.serialize(strokesAttrs, archiver, StrokeAttributes.class);
        param.put(UndoDataKey.STROKES_ATTRS, new Blob(archiver.getWrittenData().toByteArray(), null));

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "insertStrokes");       // ストローク挿入処理を呼び出す
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // ストロークの削除
    public static Map<String, Object> createRemoveStrokes(final int arrayIndex, final int rangeStart, final int rangeEnd) {

        Map<String, Object> param = new HashMap<String, Object>();
        param.put(UndoDataKey.ARRAY_INDEX, arrayIndex);
        param.put(UndoDataKey.RANGE_START, Integer.valueOf(rangeStart));
        param.put(UndoDataKey.RANGE_END, Integer.valueOf(rangeEnd));

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "removeStrokes");      // ストローク削除処理を呼び出す
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // 文字列の挿入(StringWithStrokesをシリアライズして渡す)
    public static Map<String, Object> createInsertStringWithStrokes(final int index, final StringWithStrokes stringWs) {

        Map<String, Object> param = new HashMap<String, Object>();
        // Unlike the list-based records there is no ARRAY_INDEX entry; INDEX alone gives the
        // position, and the whole StringWithStrokes, not just its text, is serialized into the
        // blob.
        param.put(UndoDataKey.INDEX, Integer.valueOf(index));
        DataArchiver archiver = new DataArchiver();
        stringWs.serialize(archiver);
        param.put(UndoDataKey.STRING_WITH_STROKES, new Blob(archiver.getWrittenData().toByteArray(), null));

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "insertStringWithStrokes");     // StringWithStrokes挿入処理を呼び出す
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // 文字列の削除 (StringWithStrokesArray内の指定位置の文字列部を削除する)
    public static Map<String, Object> createRemoveStringWithStrokes(final int index) {

        Map<String, Object> param = new HashMap<String, Object>();
        param.put(UndoDataKey.INDEX, Integer.valueOf(index));

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "removeStringWithStrokes");     // StringWithStrokes削除処理を呼び出す
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // 文字オーバーライト
    public static Map<String, Object> createOverwriteStringAttributes(final int arrayIndex, final int index,
            final List<StringAttributes> stringAttrs, final List<StringAttributes> stringAttrsNew, final EnumSet<Attributes.PropertyFlag> owFlag) {

        Map<String, Object> param = new HashMap<String, Object>();
        param.put(UndoDataKey.ARRAY_INDEX, arrayIndex);
        param.put(UndoDataKey.INDEX, Integer.valueOf(index));
        // One map per attribute, in the order of stringAttrs; each map holds only the properties
        // named in owFlag that the attribute actually sets, so a map can be empty.
        List<Map<String, Object>> list = new ArrayList<Map<String,Object>>(stringAttrs.size());
        for (StringAttributes stringAttr: stringAttrs) {
            list.add(createJSONStringAttr(stringAttr, owFlag));
        }
        param.put(UndoDataKey.STRING_ATTRS, list);
        // The flag set is stored as an int via enumSetToInt, so the record says which properties
        // the attribute maps cover; an empty map then means none of those properties were set.
        param.put(UndoDataKey.ATTR_OVERWRITE_FLAG, Integer.valueOf(Attributes.PropertyFlag.enumSetToInt(owFlag)));

        // 文字サイズ変更時は変更後の属性も保持する
        if ((stringAttrsNew != null) && owFlag.contains(Attributes.PropertyFlag.FontSize)) {
            // The capacity comes from stringAttrs, not stringAttrsNew; it is only an initial size,
            // so a longer new list still fits.
            list = new ArrayList<Map<String,Object>>(stringAttrs.size());    // 生成し直し
            for (StringAttributes stringAttr: stringAttrsNew) {
                list.add(createJSONStringAttr(stringAttr, owFlag));
            }
            param.put(UndoDataKey.STRING_ATTRS_NEW, list);
        }

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "overwriteStringAttributes");       // 文字属性オーバーライト処理を呼び出す
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // ストロークオーバーライト
    public static Map<String, Object> createOverwriteStrokesAttributes(final int arrayIndex, final int index,
            final List<StrokeAttributes> strokesAttrs, final List<StrokeAttributes> strokesAttrsNew, final EnumSet<Attributes.PropertyFlag> owFlag) {

        Map<String, Object> param = new HashMap<String, Object>();
        param.put(UndoDataKey.ARRAY_INDEX, arrayIndex);
        param.put(UndoDataKey.INDEX, Integer.valueOf(index));
        // Same layout as the string version, but each map comes from createJSONStrokesAttr, so
        // font name and italic are never included.
        List<Map<String, Object>> list = new ArrayList<Map<String,Object>>(strokesAttrs.size());
        for (StrokeAttributes strokesAttr: strokesAttrs) {
            list.add(createJSONStrokesAttr(strokesAttr, owFlag));
        }
        param.put(UndoDataKey.STROKES_ATTRS, list);
        param.put(UndoDataKey.ATTR_OVERWRITE_FLAG, Integer.valueOf(Attributes.PropertyFlag.enumSetToInt(owFlag)));

        // 文字サイズ変更時は変更後の属性も保持する
        if ((strokesAttrsNew != null) && owFlag.contains(Attributes.PropertyFlag.FontSize)) {
            list = new ArrayList<Map<String,Object>>(strokesAttrs.size());    // 生成し直し
            for (StrokeAttributes strokesAttr: strokesAttrsNew) {
                list.add(createJSONStrokesAttr(strokesAttr, owFlag));
            }
            param.put(UndoDataKey.STROKES_ATTRS_NEW, list);
        }

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "overwriteStrokesAttributes");      // ストローク属性オーバーライト処理を呼び出す
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // ストロークスタイルのオーバーライト
    public static Map<String, Object> createOverwriteStrokesStyle(final EnumSet<StrokeStyleOverwriteFlag> owFlag, final List<IHandwriteStrokes> strokesArray, final TextPosition position)
    {
        Map<String, Object> param = new HashMap<String, Object>();
        // The TextPosition is split into ARRAY_INDEX (its swsaOffset) and INDEX (its textOffset),
        // the same keys the other factories use for a position.
        param.put(UndoDataKey.ARRAY_INDEX, position.swsaOffset);
        param.put(UndoDataKey.INDEX, Integer.valueOf(position.textOffset));
        if(strokesArray != null){
            DataArchiver archiver = new DataArchiver();
            ListUtils.serialize(strokesArray, archiver, IHandwriteStrokes.class);
            param.put(UndoDataKey.STROKE_STYLE_ARRAY, new Blob(archiver.getWrittenData().toByteArray(), null));
        }else{
            // A null stroke list still puts the key, with a null value, so
            // containsKey(STROKE_STYLE_ARRAY) is true either way and a reader has to check the
            // value, not the key.
            param.put(UndoDataKey.STROKE_STYLE_ARRAY, null);
        }
        // Converted with StrokeStyleOverwriteFlag.enumSetToInt, not the Attributes flag conversion
        // used by the attribute overwrite records.
        param.put(UndoDataKey.ATTR_OVERWRITE_FLAG, Integer.valueOf(StrokeStyleOverwriteFlag.enumSetToInt(owFlag)));

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "overwriteStrokesStyles");
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // ストロークスタイルのリプレイス
    public static Map<String, Object> createReplaceStrokesStyle(final List<IHandwriteStrokes> strokesArray, final TextPosition position)
    {
        // Built like createOverwriteStrokesStyle, including the null-valued key for a null list,
        // but with no ATTR_OVERWRITE_FLAG entry.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(UndoDataKey.ARRAY_INDEX, position.swsaOffset);
        param.put(UndoDataKey.INDEX, Integer.valueOf(position.textOffset));
        if(strokesArray != null){
            DataArchiver archiver = new DataArchiver();
            ListUtils.serialize(strokesArray, archiver, IHandwriteStrokes.class);
            param.put(UndoDataKey.STROKE_STYLE_ARRAY, new Blob(archiver.getWrittenData().toByteArray(), null));
        }else{
            param.put(UndoDataKey.STROKE_STYLE_ARRAY, null);
        }

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "replaceStrokesStyles");
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // 段落スタイルのオーバーライト
    @SuppressWarnings("unchecked")
    public static Map<String, Object> createOverwriteParagraphStyles(final StringWithStrokesArray swsa, final List<?> swsaIndexs, final EnumSet<ParagraphStyle.OverwriteFlag> owFlag) {

        Map<String, Object> param = new HashMap<String, Object>();
        // The caller's list object itself is stored, not a copy, so changing that list after this
        // call also changes the record.
        param.put(UndoDataKey.SWSA_INDEXS, swsaIndexs);
        List<Map<String, Object>> list = new ArrayList<Map<String,Object>>(swsaIndexs.size());
        // The unchecked cast lets each element unbox to int: a null element throws
        // NullPointerException and a non-Integer element throws ClassCastException.
        for (int swsaIndex: (List<Integer>) swsaIndexs) {
            // Each entry of PARAG_STYLES is the style of the paragraph at the matching position in
            // swsaIndexs, encoded only for the properties selected by owFlag; e.g. indexes [2, 5]
            // give two maps, for paragraphs 2 and 5 in that order.
            list.add(swsa.textsAtIndex(swsaIndex).getParagraphStyle().encodeToJSONDictionary(owFlag));
        }
        param.put(UndoDataKey.PARAG_STYLES, list);
        param.put(UndoDataKey.PARAG_OW_FLAG, Integer.valueOf(ParagraphStyle.OverwriteFlag.enumSetToInt(owFlag)));

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "overwriteParagraphStyles");       // パラグラフスタイルオーバーライト処理を呼び出す
                put(UndoDataKey.PARAM, param);
            }
        };
    }


    // 段落スタイルのセット
    public static Map<String, Object> createSetParagraphStyle(final ParagraphStyle paragStyle, final int swsaIndex){

        Map<String, Object> param = new HashMap<String, Object>();
        param.put(UndoDataKey.ARRAY_INDEX, swsaIndex);
        DataArchiver archiver = new DataArchiver();
        // The whole ParagraphStyle is serialized, unlike the overwrite record, which keeps only
        // the flagged properties.
        paragStyle.serialize(archiver);
        param.put(UndoDataKey.PARAGRAPH_STYLE, new Blob(archiver.getWrittenData().toByteArray(), null));

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "setParagraphStyleToStringWithStrokes");
                put(UndoDataKey.PARAM, param);
            }
        };
    }


    // 文字列種別切換：表示(インク表示ON/OFF）
    public static Map<String, Object> createForSwitchRenderingStringWs(final boolean renderStrokesFlag, final int swsaIndex) {

        Map<String, Object> param = new HashMap<String, Object>();
        param.put(UndoDataKey.ARRAY_INDEX, swsaIndex);
        param.put(UndoDataKey.RENDER_STROKES, renderStrokesFlag);

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "switchRenderingStringWithStrokes");  // レンダリング切換処理を呼び出す
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // ユニットリサイズ
    public static Map<String, Object> createResizeUnitParams(GeometricProps props, GeometricProps propsNew, IModel drUndoModel)
    {
        Map<String, Object> param = new HashMap<String, Object>();
        // Each old/new pair is written only when both sides are non-null. A record can therefore
        // carry, say, only the size pair, and the keys of a skipped pair are absent rather than
        // null.
        if (props.origin != null && propsNew.origin != null) {
            param.put(UndoDataKey.X, Float.valueOf(props.origin.x));
            param.put(UndoDataKey.Y, Float.valueOf(props.origin.y));
            param.put(UndoDataKey.X_NEW, Float.valueOf(propsNew.origin.x));
            param.put(UndoDataKey.Y_NEW, Float.valueOf(propsNew.origin.y));
        }
        if (props.size != null && propsNew.size != null) {
            param.put(UndoDataKey.WIDTH, Float.valueOf(props.size.width));
            param.put(UndoDataKey.HEIGHT, Float.valueOf(props.size.height));
            param.put(UndoDataKey.WIDTH_NEW, Float.valueOf(propsNew.size.width));
            param.put(UndoDataKey.HEIGHT_NEW, Float.valueOf(propsNew.size.height));
        }
        if (props.rotation != null && propsNew.rotation != null) {
            // Rotation and content scale are stored as boxed Float through autoboxing of
            // floatValue().
            param.put(UndoDataKey.ROTATION, props.rotation.floatValue());
            param.put(UndoDataKey.ROTATION_NEW, propsNew.rotation.floatValue());
        }
        if (props.contentScale != null && propsNew.contentScale != null) {
            param.put(UndoDataKey.CONTENTSCALE, props.contentScale.floatValue());
            param.put(UndoDataKey.CONTENTSCALE_NEW, propsNew.contentScale.floatValue());
        }
        // The model object is stored as is, not serialized, so the record holds a live reference
        // to it.
        if (drUndoModel != null) {
            param.put(UndoDataKey.DRUNDOMODEL, drUndoModel);
        }

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "resizeUnit");
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // ユニットスタイル
    public static Map<String, Object> createUnitStyleParams(UnitStyles unitStyles, Float fontSizeNew)
    {
        // Defaults shareSend to true.
        return TextUndoDataCreator.createUnitStyleParams(unitStyles, fontSizeNew, true);
    }
    public static Map<String, Object> createUnitStyleParams(UnitStyles unitStyles, Float fontSizeNew, boolean shareSend)
    {
        Map<String, Object> param = new HashMap<String, Object>();
        if (unitStyles.fontFamilyName != null) {
            param.put(UndoDataKey.FONT_NAME, unitStyles.fontFamilyName);
        }
        // Font size goes in as an old/new pair and only when both are known; a missing new size
        // drops the old one too.
        if (unitStyles.fontSize != null && fontSizeNew != null) {
            param.put(UndoDataKey.FONT_SIZE, unitStyles.fontSize);
            param.put(UndoDataKey.FONT_SIZE_NEW,fontSizeNew);
        }
        if (unitStyles.lineHeight != null) {
            // Line height is stored as the spacing above 1.0: a lineHeight of 1.5 is written as
            // 0.5, and a lineHeight of 1.0 as 0.0.
            param.put(UndoDataKey.LINE_SPACING, Float.valueOf(unitStyles.lineHeight.floatValue() - 1.0f));
        }
        if (unitStyles.ruledLineStyle != null) {
            // The ruled-line and border styles are stored as their int values, so the map holds
            // only plain types.
            param.put(UndoDataKey.RULEDLINE_STYLE, Integer.valueOf(unitStyles.ruledLineStyle.getIntValue()));
        }
        if (unitStyles.unitBorderStyle != null) {
            param.put(UndoDataKey.BORDER_STYLE, Integer.valueOf(unitStyles.unitBorderStyle.getIntValue()));
        }
        if (unitStyles.bgColor != null) {
            // Colours are stored as RGBA hex strings; see createJSONColorRGBA.
            param.put(UndoDataKey.BACKGROUND_COLOR, createJSONColorRGBA(unitStyles.bgColor.intValue()));
        }
        if (unitStyles.charColor != null) {
            param.put(UndoDataKey.FONT_COLOR, createJSONColorRGBA(unitStyles.charColor.intValue()));
        }
        // The vertical-writing entry is written only while ModelInfo.isTextVerticalWritingEnabled
        // is true; otherwise it is left out even if unitStyles has a value.
        if (ModelInfo.isTextVerticalWritingEnabled == true && unitStyles.verticalWriting != null) {
            param.put(UndoDataKey.VERTICAL_WRITING, unitStyles.verticalWriting);
        }
        // SHARE_SEND is present in every unit-style record, unlike the style keys above.
        param.put(UndoDataKey.SHARE_SEND, shareSend);

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "unitStyle");
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // 選択範囲(TextRange)設定
    public static Map<String, Object> createSetSelectedTextRange(TextRange range)
    {
        Map<String, Object> param = new HashMap<String, Object>();

        // The range becomes nested maps: TEXT_RANGE holds the start and end position maps plus the
        // selected-all flag.
        param.put(UndoDataKey.TEXT_RANGE, createJSONTextRange(range));

        return new HashMap<String, Object>() {
            {
                put(UndoDataKey.NAME, "setSelectedTextRange");
                put(UndoDataKey.PARAM, param);
            }
        };
    }

    // 共通属性をUndoデータ(JSON形式)へ変換
    private static Map<String, Object> createJSONAttr(final Attributes attr, final EnumSet<Attributes.PropertyFlag> outputFlag)
    {
        Map<String, Object> map = new HashMap<String, Object>();

        // A property is written only when it is both requested in outputFlag and in use on attr.
        // E.g. outputFlag {Color, Underline} on an attribute with a colour but no underline gives
        // just a color entry.
        if (outputFlag.contains(Attributes.PropertyFlag.FontSize) && attr.isUseFontSize()) {
            map.put(UndoDataKey.FONT_SIZE, attr.getFontSize());
        }
        if (outputFlag.contains(Attributes.PropertyFlag.FontWeight) && attr.isUseFontWeight()) {
            map.put(UndoDataKey.FONT_WEIGHT, attr.getFontWeight());
        }
        if (outputFlag.contains(Attributes.PropertyFlag.Underline) && attr.isUnderline()) {
            // Underline is written as Integer 1 when set and left out when not, so a missing key
            // means off.
            map.put(UndoDataKey.UNDERLINE, Integer.valueOf(1));
        }
        if (outputFlag.contains(Attributes.PropertyFlag.Strikeout) && attr.isStrikeout()) {
            map.put(UndoDataKey.STRIKEOUT, Integer.valueOf(1));
        }
        if (outputFlag.contains(Attributes.PropertyFlag.Color) && attr.isUseColor()) {
            // Text colour comes from a float ColorComponent and is written as six-digit RGB
            // without alpha, while the background colour below comes from an Android int colour
            // and keeps alpha.
            map.put(UndoDataKey.COLOR, createJSONColorRGB(attr.getColor()));
        }
        if (outputFlag.contains(Attributes.PropertyFlag.BackgroundColor) && attr.isUseBackgroundColor()) {
            int color = attr.getBackgroundColor().getUIColor();
            map.put(UndoDataKey.BACKGROUND_COLOR, createJSONColorRGBA(color));
        }

        return map;
    }

    // 文字属性をUndoデータ(JSON形式)へ変換
    private static Map<String, Object> createJSONStringAttr(final StringAttributes stringAttr, final EnumSet<Attributes.PropertyFlag> outputFlag)
    {
        Map<String, Object> map = createJSONAttr(stringAttr, outputFlag);
        // String attributes add font name, only when non-null, and italic, marked with Integer 1,
        // to the common entries.
        if (outputFlag.contains(Attributes.PropertyFlag.FontName) && stringAttr.getFontName() != null) {
            map.put(UndoDataKey.FONT_NAME, stringAttr.getFontName());
        }
        if (outputFlag.contains(Attributes.PropertyFlag.Italic) && stringAttr.isItalic()) {
            map.put(UndoDataKey.ITALIC, Integer.valueOf(1));
        }

        return map;
    }

    // ストローク属性をUndoデータ(JSON形式)へ変換
    private static Map<String, Object> createJSONStrokesAttr(final StrokeAttributes strokesAttr, final EnumSet<Attributes.PropertyFlag> outputFlag)
    {
        // Stroke attributes carry only the common entries.
        Map<String, Object> map = createJSONAttr(strokesAttr, outputFlag);

        return map;
    }

    // ColorComponent(float: 0-1)から16進文字列(RGB)への変換
    private static String createJSONColorRGB(final ColorComponent inColor)
    {
        // Each channel is clamped to 0..1, scaled to 0..255 and rounded. Red 0.5 gives 127.5,
        // rounded to 128 (80 in hex), and 1.2 is clamped to 1.0, giving 255 (ff).
        int red = Math.round(Math.min(Math.max(inColor.red, 0.0F), 1.0F) * 255.0F);
        int green = Math.round(Math.min(Math.max(inColor.green, 0.0F), 1.0F) * 255.0F);
        int blue = Math.round(Math.min(Math.max(inColor.blue, 0.0F), 1.0F) * 255.0F);

        // Two lower-case hex digits per channel: e.g. red 1.0, green 0.5 and blue 0 give ff8000.
        return String.format("%02x%02x%02x", red, green, blue);
    }

    // int型カラーから16進文字列(RGBA)への変換
    private static String createJSONColorRGBA(final int inColor)
    {
        int red = Color.red(inColor);
        int green = Color.green(inColor);
        int blue = Color.blue(inColor);
        int alpha = Color.alpha(inColor);

        // Channels are written in RGBA order, although Android int colours are ARGB. The RGB
        // digits are lower case and the alpha digits upper case, e.g. Color.argb(0xAB, 0xFF, 0x00,
        // 0x10) gives ff0010AB.
        return String.format("%02x%02x%02x%02X", red, green, blue, alpha);
    }

    // TextRangeをUndoデータ(JSON形式)へ変換
    public static Map<String, Object> createJSONTextRange(TextRange range)
    {
        Map<String, Object> map = new HashMap<String, Object>();

        // Start and end are each encoded by createJSONTextPosition as nested maps.
        map.put(UndoDataKey.START_POS,createJSONTextPosition(range.getStart()));
        map.put(UndoDataKey.END_POS,createJSONTextPosition(range.getEnd()));
        map.put(UndoDataKey.SELECTED_ALL,range.isSelectedAll());
        return map;
    }

    // TextPositionをUndoデータ(JSON形式)へ変換
    private static Map<String, Object> createJSONTextPosition(TextPosition pos)
    {
        Map<String, Object> map = new HashMap<String, Object>();

        // The keys mirror the TextPosition fields, swsaOffset and textOffset.
        map.put(UndoDataKey.SWSA_OFFSET, pos.swsaOffset);
        map.put(UndoDataKey.TEXT_OFFSET, pos.textOffset);

        return map;
    }
}
