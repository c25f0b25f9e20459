/*
 * Bundles a list of Strokes with de-duplicated sets of the styles, pen infos and inks those
 * strokes reference, and flattens it all into an Android Parcel. setStrokesList or setStrokes
 * clears the sets and rescans every stroke to fill them. writeToParcel then writes pen infos, inks
 * and styles as tables with sequential ids, so each stroke stores small ids instead of repeating
 * whole attribute objects. The Parcel constructor reads in the same order, rebuilding id lookups
 * before the strokes that use them. The data version is written first because it decides which
 * per-stroke fields follow.
 */
package com.zenvitec.mazecapi;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ストロークとスタイルをパッケージした構造体.
 *
 * ストローク用にメモリ最適化されたデータ構造を処理するため、
 *特定のデータ構造に関わらず処理できるようにスタイルを扱う構造体.
 *
 */
public class StrokesAndStyles implements Parcelable {

    /**
     * parcel用データの形式バージョン 0.
     */
    private static final int DATA_VER_1ST = 0;
    /**
     * parcel用データの形式バージョン 1.
     */
    private static final int DATA_VER_2ND = 1;
    /**
     * オブジェクト内部のデータバージョン.
     */
    private static final int DATA_VER_CUR = DATA_VER_2ND;

    /**
     * parcel用データの最初のID.
     */
    private static final int ID_FIRST = 1;
    /**
     * 無指定(null)に対応するparcel用ID.
     */
    private static final int ID_NULL = 0;

    /**
     * 内部のデータバージョン.
     */
    private int _dataVer = DATA_VER_CUR;

    /**
     * ストロークの集合.
     */
    private List<Strokes> _strokesList = new ArrayList<Strokes>();
    /**
     * スタイルの集合.
     */
    private Set<StrokeStyle> _styles = new HashSet<StrokeStyle>();
    /**
     * ペン情報の集合.
     */
    private Set<StrokePenInfo> _penInfos = new HashSet<StrokePenInfo>();
    /**
     * インク属性の集合.
     */
    private Set<StrokeInk> _inks = new HashSet<StrokeInk>();

    /**
     * コンストラクタ.
     */
    public StrokesAndStyles() {}

    /**
     * コンストラクタ.
     *
     * @param protcolVer データプロトコルバージョン
     *                      2未満の場合は1st版のデータ形式を使用
     */
    public StrokesAndStyles(int protcolVer) {
        // Protocol versions below 2 select format 0, which leaves out the per-stroke delta and pen
        // attributes; version 2 and above keep the current format 1.
        if (protcolVer < 2) {
            _dataVer = DATA_VER_1ST;
        }
    }

    /**
     * parcelから復元するコンストラクタ.
     * @param source    Parcelデータ
     */
    private StrokesAndStyles(Parcel source) {
        // dataVer
        _dataVer = source.readInt();
        // Versions newer than this class knows are refused, because their layout cannot be parsed;
        // a known version decides which optional stroke fields readStroke expects.
        if (_dataVer > DATA_VER_CUR) {
            throw new RuntimeException("Invalid data");
        }
        // penMap
        SparseArray<StrokePenInfo> penInfoMap = readPenInfos(source);
        // inkMap
        SparseArray<StrokeInk> inkArray = readInks(source);
        // styleMap
        SparseArray<StrokeStyle> styleMap = readStyles(source, inkArray);
        // StrokesList
        int num = source.readInt();
        // The pen info, ink and style tables above must be read first, since each stroke holds
        // only ids into them.
        for (int i = 0; i < num; i++) {
            _strokesList.add(readStrokes(source, styleMap, penInfoMap));
        }
    }

    /**
     * 内部のデータを解放.
     */
    public void clear() {
        // Only the collections are emptied; the data version chosen at construction is kept.
        _strokesList.clear();
        _styles.clear();
        _penInfos.clear();
        _inks.clear();
    }

    /**
     * protcolVerでStrokesAndStylesを作成.
     * @param protcolVer    データプロトコルバージョン
     * @param strokes       ストローク
     */
    public StrokesAndStyles(int protcolVer, Strokes strokes) {
        this(protcolVer);
        setStrokes(strokes);
    }

    /**
     * protcolVerでStrokesAndStylesを作成.
     *
     * @param protcolVer    データプロトコルバージョン
     * @param strokes       ストロークの集合
     */
    public StrokesAndStyles(int protcolVer, List<Strokes> strokes) {
        this(protcolVer);
        setStrokesList(strokes);
    }

    /**
     * コンストラクタ.
     */
    public StrokesAndStyles(Strokes strokes) {
        setStrokes(strokes);
    }

    /**
     * コンストラクタ.
     */
    public StrokesAndStyles(List<Strokes> strokes) {
        setStrokesList(strokes);
    }

    /**
     * ストロークの集合を取得.
     * 逆参照用の集合用途なので外部で書き換えないこと
     * @return ストロークの集合
     */
    public List<Strokes> getStrokesList() {
        // This is the live internal list; writeToParcel looks up each stroke's style in a map
        // built from the style set, so strokes must arrive through setStrokesList or setStrokes
        // for their styles to be registered.
        return _strokesList;
    }

    /**
     * ストロークを設定.
     * @param strokesList   ストロークの集合
     */
    public void setStrokesList(List<Strokes> strokesList) {
        // Clearing first keeps attributes from earlier strokes out of the sets; addAll puts the
        // given elements in this object's own list, so later changes to the caller's list do not
        // reach it.
        clear();
        _strokesList.addAll(strokesList);

        for (Strokes strokes : _strokesList) {
            scanStrokes(strokes);
        }
    }

    /**
     * Wraps a single Strokes in a one-element list so it goes through the same clear-and-scan
     * path.
     */
    public void setStrokes(Strokes strokes) {
        List<Strokes> strokesList = new ArrayList<Strokes>();
        strokesList.add(strokes);
        setStrokesList(strokesList);
    }

    /**
     * スタイルの集合を取得.
     * @return スタイルの集合
     */
    public Set<StrokeStyle> getStyles() {
        return _styles;
    }

    /**
     * ペン情報の集合を取得.
     * @return ペン情報の集合
     */
    public Set<StrokePenInfo> getPenInfos() {
        return _penInfos;
    }

    /**
     * インク属性の集合を取得.
     * @return インク属性の集合
     */
    public Set<StrokeInk> getInks() {
        return _inks;
    }

    /**
     * ストローク集中のスタイルを集合に登録.
     * @param strokes   ストローク
     */
    private void scanStrokes(Strokes strokes) {
        // Each stroke's style and pen info are registered; shared attributes collapse to one set
        // entry under their equals and hashCode.
        for (Stroke stroke : strokes) {
            scanStroke(stroke);
        }
    }

    /**
     * ストロークの各種属性を集合に登録.
     * @param stroke    ストローク
     */
    private void scanStroke(Stroke stroke) {
        scanStyle(stroke.getStyle());
        scanPenInfo(stroke.getPenInfo());
    }

    /**
     * スタイルを集合に登録.
     * @param style     スタイル
     */
    private void scanStyle(StrokeStyle style) {
        // The ink is registered through the style, so inks are collected only from styles, not
        // from pen infos.
        _styles.add(style);
        scanInk(style.getInk());
    }

    /**
     * ペン情報を集合に登録.
     * @param penInfo   ペン情報
     */
    private void scanPenInfo(StrokePenInfo penInfo) {
        // A stroke without pen info adds nothing here and is later written with ID_NULL.
        if (penInfo != null) _penInfos.add(penInfo);
    }

    /**
     * インクを集合に登録.
     * @param ink       インク属性
     */
    private void scanInk(StrokeInk ink) {
        if (ink != null) _inks.add(ink);
    }

    // --------------------------------------------------------------------------------
    // Parcelable creator
    // --------------------------------------------------------------------------------

    /**
     * Parcelable用.
     */
    public static final Parcelable.Creator<StrokesAndStyles> CREATOR = new Parcelable.Creator<StrokesAndStyles>() 
    {
        // Android calls this with a Parcel filled by writeToParcel; all parsing is done by the
        // private constructor.
        @Override
        public StrokesAndStyles createFromParcel(Parcel source) {
            return new StrokesAndStyles(source);
        }

        @Override
        public StrokesAndStyles[] newArray(int size) {
            return new StrokesAndStyles[size];
        }
    };

    // --------------------------------------------------------------------------------
    // Parcelable implements
    // --------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() { return 0; }

    /**
     * メモリ最適化してparcelに書き込み.
     * @param dest  Parcelデータ
     * @param flags フラグ
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // dataVer
        dest.writeInt(_dataVer);
        // penMap
        Map<StrokePenInfo, Integer> penInfoMap = writePenInfos(dest);
        // inkMap
        Map<StrokeInk, Integer> inkMap = writeInks(dest);
        // styleMap
        Map<StrokeStyle, Integer> styleMap = writeStyles(dest, inkMap);
        // StrokesList
        dest.writeInt(_strokesList.size());
        // Strokes come last so every id they write already has an entry in the three maps built
        // above.
        for (Strokes strokes : _strokesList) {
            writeStrokes(dest, flags, strokes, styleMap, penInfoMap);
        }
    }

    /**
     * ペン情報書き込み
     * @param dest  Parcelデータ
     */
    private Map<StrokePenInfo, Integer> writePenInfos(Parcel dest) {
        Map<StrokePenInfo, Integer> penInfoMap = new HashMap<StrokePenInfo, Integer>();

        // The count goes first so the reader knows how many id and entry pairs to consume.
        dest.writeInt(_penInfos.size());

        // Ids start at 1 so 0 stays free for ID_NULL; three pen infos get ids 1, 2 and 3.
        int id = ID_FIRST;
        for (StrokePenInfo penInfo : _penInfos) {
            // id
            dest.writeInt(id);
            // penInfo
            writePenInfo(dest, penInfo);
            
            // HashSet order is arbitrary, but each entry is written next to its id, so the reader
            // never depends on the order; the returned map lets writeStroke turn an object into
            // its id.
            penInfoMap.put(penInfo, id);
            id++;
        }

        return penInfoMap;
    }

    private SparseArray<StrokePenInfo> readPenInfos(Parcel source) {
        SparseArray<StrokePenInfo> penInfoMap = new SparseArray<StrokePenInfo>();

        int num = source.readInt();
        for (int i = 0; i < num; i++) {
            // id
            int id = source.readInt();
            // penInfo
            StrokePenInfo penInfo = readPenInfo(source);
            // Reading also refills the attribute set, so getPenInfos matches what was written.
            _penInfos.add(penInfo);
            
            // The SparseArray maps each written id back to its object for readStroke.
            penInfoMap.put(id, penInfo);
        }

        return penInfoMap;
    }

    /**
     * Pen id then ink id, the exact order readPenInfo reads them back.
     */
    private void writePenInfo(Parcel dest, StrokePenInfo penInfo) {
        // penId
        dest.writeString(penInfo.getPenID());
        // inkId
        dest.writeString(penInfo.getInkID());
    }

    private StrokePenInfo readPenInfo(Parcel source) {
        // penId
        String penID = source.readString();
        // inkId
        String inkID = source.readString();

        return new StrokePenInfo(penID, inkID);
    }

    /**
     * インク書き込み
     * @param dest  Parcelデータ
     */
    private Map<StrokeInk, Integer> writeInks(Parcel dest) {
        Map<StrokeInk, Integer> inkMap = new HashMap<StrokeInk, Integer>();

        // Same scheme as pen infos: count, then id and ink pairs, with ids from 1.
        dest.writeInt(_inks.size());
        int id = ID_FIRST;
        for (StrokeInk ink : _inks) {
            // id
            dest.writeInt(id);
            // ink
            writeInk(dest, ink);

            inkMap.put(ink, id);
            id++;
        }

        return inkMap;
    }

    private SparseArray<StrokeInk> readInks(Parcel source) {
        SparseArray<StrokeInk> inkArray = new SparseArray<StrokeInk>();

        int num = source.readInt();
        for (int i = 0; i < num; i++) {
            // id
            int id = source.readInt();
            // ink
            StrokeInk ink = readInk(source);
            // Rebuilds the ink set so getInks reflects the parcel contents.
            _inks.add(ink);

            inkArray.put(id, ink);
        }

        return inkArray;
    }

    /**
     * writeIntArray stores the array length before its values, which createIntArray in readInk
     * consumes.
     */
    private void writeInk(Parcel dest, StrokeInk ink) {
        // type
        dest.writeInt(ink.getType());
        // colors
        dest.writeIntArray(ink.getColors());
    }

    private StrokeInk readInk(Parcel source) {
        // type
        int type = source.readInt();
        // colors
        int[] colors = source.createIntArray();

        return new StrokeInk(type, colors);
    }

    /**
     * スタイル書き込み
     * @param dest  Parcelデータ
     */
    private Map<StrokeStyle, Integer> writeStyles(Parcel dest, Map<StrokeInk, Integer> inkMap) {
        // Styles refer to inks by id, so writeInks must already have run to supply inkMap.
        Map<StrokeStyle, Integer> styleMap = new HashMap<StrokeStyle, Integer>();

        dest.writeInt(_styles.size());
        int id = ID_FIRST;
        for (StrokeStyle style : _styles) {
            // id
            dest.writeInt(id);
            // style
            writeStyle(dest, inkMap, style);

            styleMap.put(style, id);
            id++;
        }

        return styleMap;
    }

    /**
     * Needs the ink table built by readInks to resolve each style's ink id.
     */
    private SparseArray<StrokeStyle> readStyles(Parcel source, SparseArray<StrokeInk> inkArray) {
        SparseArray<StrokeStyle> styleMap = new SparseArray<StrokeStyle>();

        int num = source.readInt();
        for (int i = 0; i < num; i++) {
            // id
            int id = source.readInt();
            // style
            StrokeStyle style = readStyle(source, inkArray);
            _styles.add(style);

            styleMap.put(id, style);
        }

        return styleMap;
    }

    private void writeStyle(Parcel dest, Map<StrokeInk, Integer> inkMap, StrokeStyle style) {
        int penType = style.getPenType();
        // penType
        dest.writeInt(penType);

        // inkId
        StrokeInk ink = style.getInk();
        // An absent ink, or one missing from inkMap, is written as 0 and leaves the ink unset on
        // reading.
        int inkID = ID_NULL;
        if (ink != null && inkMap.containsKey(ink)) {
            inkID = inkMap.get(ink);
        }
        dest.writeInt(inkID);

        // others
        dest.writeInt(style.getLineColor());
        dest.writeFloat(style.getLineWidthRatio());
        float[] lineDash = style.getLineDash();
        // A null and an empty dash array are both written as a bare count of 0, so both come back
        // as no dash being set.
        if (lineDash == null || lineDash.length == 0) {
            dest.writeInt(0);
        }
        else {
            // The length written here acts as a presence flag for readStyle; writeFloatArray then
            // writes its own length and values, which createFloatArray reads.
            dest.writeInt(lineDash.length);
            dest.writeFloatArray(lineDash);
        }

        // pentype specific
        switch (penType) {
        // Pen type 4 adds 19 doubles of fountain properties and type 3 adds two floats and an int;
        // any other type adds nothing, and readStyle must switch on the same values.
        case 4: // fountainPen
            writeFountainProps(dest, style.getFountainProperties());
            break;
        case 3: // calliPen
            dest.writeFloat(style.getCalliAngle());
            dest.writeFloat(style.getCalliRate());
            dest.writeInt(style.getCalliPaintType());
            break;
        default:
            break;
        }
    }

    private StrokeStyle readStyle(Parcel source, SparseArray<StrokeInk> inkArray) {
        // Fields are set in the order writeStyle wrote them; any drift shifts every later read.
        StrokeStyle style = new StrokeStyle();

        // penType
        int penType = source.readInt();
        style.setPenType(penType);

        // inkId
        int inkID = source.readInt();
        // Id 0 leaves the style's ink at its default; an id not in inkArray would yield null from
        // SparseArray.get.
        if (inkID != ID_NULL) {
            StrokeInk ink = inkArray.get(inkID);
            style.setInk(ink);
        }

        // others
        style.setLineColor(source.readInt());
        style.setLineWidthRatio(source.readFloat());
        int length = source.readInt();
        // Only a positive flag means an array follows; a flag of 0 means nothing more was written
        // for the dash.
        if (length > 0) {
            // createFloatArray reads the array length and contents written by writeFloatArray
            float[] lineDash = source.createFloatArray();
            style.setLineDash(lineDash);
        }

        // pentype specific
        switch (penType) {
        case 4: // fountainPen
            style.setFountainProperties(readFountainProps(source));
            break;
        case 3: // calliPen
            style.setCalliAngle(source.readFloat());
            style.setCalliRate(source.readFloat());
            style.setCalliPaintType(source.readInt());
            break;
        default:
            break;
        }

        return style;
    }

    private void writeFountainProps(Parcel dest, StrokeFountainProperties sfp) {
        // Nineteen doubles in a fixed order that must match the constructor argument order in
        // readFountainProps.
        dest.writeDouble(sfp.getTrans());
        dest.writeDouble(sfp.getBeginStay());
        dest.writeDouble(sfp.getBeginStayRate());
        dest.writeDouble(sfp.getBeginStayDelta());
        dest.writeDouble(sfp.getBeginRun());
        dest.writeDouble(sfp.getBeginRunRate());
        dest.writeDouble(sfp.getBeginRunDelta());
        dest.writeDouble(sfp.getEndStay());
        dest.writeDouble(sfp.getEndStayRate());
        dest.writeDouble(sfp.getEndStayDelta());
        dest.writeDouble(sfp.getEndRun());
        dest.writeDouble(sfp.getEndRunRate());
        dest.writeDouble(sfp.getEndRunDelta());
        dest.writeDouble(sfp.getTailStay());
        dest.writeDouble(sfp.getTailStayRate());
        dest.writeDouble(sfp.getTailStayDelta());
        dest.writeDouble(sfp.getTailRun());
        dest.writeDouble(sfp.getTailRunRate());
        dest.writeDouble(sfp.getTailRunDelta());
    }

    private StrokeFountainProperties readFountainProps(Parcel source) {
        // Java evaluates arguments left to right, so the 19 reads fill the constructor parameters
        // in the order they were written.
        return new StrokeFountainProperties(source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble(),
                source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble(),
                source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble(),
                source.readDouble(), source.readDouble());
    }

    /**
     * ストロークス書き込み
     * @param dest  Parcelデータ
     */
    private void writeStrokes(Parcel dest, int flags,
            Strokes strokes, Map<StrokeStyle, Integer> styleMap, Map<StrokePenInfo, Integer> penInfoMap) {
        // Top line, base line and outer bounds precede the stroke count; readStrokes relies on
        // this order.
        dest.writeFloat(strokes.getTopLine());
        dest.writeFloat(strokes.getBaseLine());
        dest.writeParcelable(strokes.getOuterBounds(), flags);

        // strokes
        dest.writeInt(strokes.getStrokeCount());
        for (Stroke stroke : strokes) {
            writeStroke(dest, stroke, styleMap, penInfoMap);
        }
    }

    private Strokes readStrokes(Parcel source, SparseArray<StrokeStyle> styleMap, SparseArray<StrokePenInfo> penInfoMap) {
        // Left-to-right argument evaluation makes the first float the top line and the second the
        // base line, matching writeStrokes.
        Strokes strokes = new Strokes(source.readFloat(), source.readFloat());
        // The bounds were written with writeParcelable, so readParcelable needs a class loader
        // that can find the class, here RectF.
        strokes.setOuterBounds((RectF)source.readParcelable(getClass().getClassLoader()));

        final int nCount = source.readInt();
        for (int i = 0; i < nCount; i++) {
            strokes.addStroke(readStroke(source, styleMap, penInfoMap));
        }

        return strokes;
    }
    /**
     * ストローク書き込み
     * @param dest      Parcelデータ
     * @param stroke    ストローク
     */
    private void writeStroke(Parcel dest, Stroke stroke,
            Map<StrokeStyle, Integer> styleMap, Map<StrokePenInfo, Integer> penInfoMap) {
        // Delta exists only in format 1; format 0 streams go straight to the points.
        if (_dataVer >= DATA_VER_2ND) {
            // Delta
            dest.writeDouble(stroke.getDelta());
        }
        // PointF
        writePoints(dest, stroke.getPoints());
        // SegmentAttr
        writeAttrs(dest, stroke.getSegmentAttr());
        // Pen attributes are also format 1 only, written with the same count-then-bytes layout as
        // the segment attributes.
        if (_dataVer >= DATA_VER_2ND) {
            // StrokePenAttr
            writeAttrs(dest, stroke.getPenAttr());
        }

        // styleID
        dest.writeInt(styleMap.get(stroke.getStyle()));

        // penInfoId
        StrokePenInfo penInfo = stroke.getPenInfo();
        // A null pen info or one missing from the map is written as ID_NULL, which readStroke
        // skips.
        int penInfoID = ID_NULL;
        if (penInfo != null && penInfoMap.containsKey(penInfo)) {
            penInfoID = penInfoMap.get(penInfo);
        }
        dest.writeInt(penInfoID);
    }

    private Stroke readStroke(Parcel source, SparseArray<StrokeStyle> styleMap, SparseArray<StrokePenInfo> penInfoMap) {
        // For format 0 no delta was written, so the fixed value 0.75 is used and pen attributes
        // are null; argument evaluation order makes the reads follow delta, points, segment attrs,
        // pen attrs.
        Stroke stroke = new Stroke();

        // Delta
        stroke.setPoints(_dataVer >= DATA_VER_2ND ? source.readDouble() : 0.75,
                // PointF
                readPoints(source),
                // SegmentAttr
                readAttrs(source),
                // StrokePenAttr
                _dataVer >= DATA_VER_2ND ? readAttrs(source) : null
                );

        // styleID
        int styleID = source.readInt();
        // The style id is looked up in the table from readStyles; an id with no entry would give
        // null.
        stroke.setStyle(styleMap.get(styleID));

        // penInfoId
        int penInfoID = source.readInt();
        // Id 0 means no pen info was recorded, so the stroke's pen info stays unset.
        if (penInfoID != ID_NULL) {
            StrokePenInfo penInfo = penInfoMap.get(penInfoID);
            stroke.setPenInfo(penInfo);
        }

        return stroke;
    }

    private void writePoints(Parcel dest, List<PointF> points) {
        // Layout is a count and then x and y floats per point; two points give one int followed by
        // four floats.
        dest.writeInt(points.size());
        
        for (PointF p : points) {
            dest.writeFloat(p.x);
            dest.writeFloat(p.y);
        }
    }

    private List<PointF> readPoints(Parcel source) {
        final int pcount = source.readInt();

        // Reads exactly the count written before the coordinate pairs, creating a new PointF per
        // point.
        List<PointF> points = new ArrayList<PointF>();
        for (int i = 0; i < pcount; i++) {
            points.add(new PointF(source.readFloat(), source.readFloat()));
        }

        return points;
    }

    private void writeAttrs(Parcel dest, List<Byte> attrs) {
        // Null and empty lists are both written as count 0 with no bytes after it.
        int count = (attrs == null ? 0 : attrs.size());

        // SegmentAttrの数
        dest.writeInt(count);
        if (count > 0) {
            // SegmentAttr
            for (byte segAttr : attrs) {
                dest.writeByte(segAttr);
            }
        }
    }

    private List<Byte> readAttrs(Parcel source) {
        List<Byte> attrs = null;
        final int count = source.readInt();
        // A count of 0 returns null rather than an empty list, so an empty attribute list comes
        // back as null.
        if (count != 0) {
            attrs = new ArrayList<Byte>();
            for (int i = 0; i < count; i++) {
                // SegmentAttr
                attrs.add(source.readByte());
            }
        }

        return attrs;
    }
}
