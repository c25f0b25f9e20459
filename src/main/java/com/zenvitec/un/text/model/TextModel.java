/*
 * Holds the content of one text unit as a list of elements, each rendered as text or as
 * handwritten strokes, together with unit-wide style. It lays that content out into a line table
 * of lines and columns. The public editing methods (insert, delete, paste, attribute and paragraph
 * style changes) mostly run under the model manager lock, are bracketed as one undo task, mark the
 * model modified and request a rebuild. Rebuild requests keep the earliest start position and run
 * after a short delay. remakeLineTable then wraps the content horizontally or vertically with
 * indents, alignment, kinsoku and list prefixes, and reports the minimum size and redraw start to
 * the unit controller delegate.
 */
package com.zenvitec.un.text.model;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.KeyCharacterMap;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.IAction3;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.StringUtils;
import com.zenvitec.cm.TypeUtils;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.df.model.Model;
import com.zenvitec.df.model.ModelManager;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleIndexDecodeContext;
import com.zenvitec.mazecclient.stroke.StrokeStyleIndexEncodeContext;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.mazecclient.stroke.StrokeStylePropertyFlag;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.nt.NtSystemInkSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.un.text.FontUtils;
import com.zenvitec.un.text.IUnTextUnitDelegate;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.VertCharInfo;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.hotspot.HotSpotUtil;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.linetable.ColumnInfo;
import com.zenvitec.un.text.model.linetable.ILineTableDelegate;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.paragtable.ParagraphInfo;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphTableCreator;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import com.zenvitec.un.text.model.undo.TextUndoDataExecutor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Pattern;

/**
 * Serves ITextInput queries (ranges, positions, offsets) straight from the element array. As
 * ILineTableDelegate it lets the line table ask for a rebuild through reconstructLineTable. The
 * fields below split into unit-wide style, which is serialized, and working state that lives only
 * for one layout pass.
 */
public class TextModel extends Model implements ITextInput, ILineTableDelegate {

    static public final boolean NOT_USE_FONTMETRICS = true;

    /**
     * テキストのパディング計算に用いるアセンダ／ディセンダの比率
     */
    public static final float RENDER_DEFAULT_ASCENDER_RATIO = 0.88f;
    public static final float RENDER_DEFAULT_DESCENDER_RATIO = 0.12f;
    /**
     * Percent forms of the two ratios above, which add up to 1. The ascender percent scales
     * handwritten strokes in getRenderingStrokesZoomRatioPercent, and the fractional ascender
     * share puts shorter columns on the line baseline in postProcessOneLineProcessed.
     */
    public static final int RENDER_DEFAULT_ASCENDER_RATIO_PERCENT = 88;
    public static final int RENDER_DEFAULT_DESCENDER_RATIO_PERCENT = 12;

    static public String UNICODE_LINE_SEPARATOR_STRING = "\u2028";    // Line Separator

    static public char      UNICODE_NEW_LINE_CHAR                         = '\n';
    static public String    UNICODE_NEW_LINE_STRING                       = new String(new char[]{UNICODE_NEW_LINE_CHAR});
    /**
     * During layout, a line that ends in a member of this set is flagged endIsNewLineChar but not
     * endOfParagraph, so the next line continues the same paragraph style instead of starting a
     * new paragraph.
     */
    static public CharacterSet lineSeparatorCharSet = new CharacterSet(UNICODE_LINE_SEPARATOR_STRING);  // Line Separator

    /**
     * Thickness of the caret across the writing direction: caretRectInWholeViewForPosition uses it
     * as the width for horizontal text and as the height for vertical text.
     */
    static public final float CARET_WIDTH = 2;

    // キャッシュ情報
    private TextPaint defaultTextPaint;
    /**
     * Kept in step with the font size by makeFontSetting and applyModel; getDefaultFontHeight
     * itself reads the size from defaultStringAttributes instead of this field.
     */
    private float defaultFontHeight;

    /**
     * Attributes for characters that carry no value of their own. Its font size is also the unit
     * for padding and paragraph indents: those are stored as multiples of it and multiplied by it
     * wherever a pixel length is needed.
     */
    private MutableStringAttributes defaultStringAttributes;
    /**
     * Extra spacing as a fraction of each line's height. The unit style exposes it as lineHeight =
     * lineSpacing + 1, so a line height of 1.5 stores 0.5. During layout, half of lineSpacing ×
     * maxLineHeight goes before a line and half after it.
     */
    private float lineSpacing;
    /**
     * Padding in font-size units: with left 0.5 and a font size of 60, the text starts 30 pixels
     * in.
     */
    private EdgeInsets paddingRect;
    private RuledLineStyle ruledLineStyle;

    private UnitBorderStyle unitBorderStyle;
    /**
     * When true, a rebuild requested through
     * needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition may lengthen the unit along the
     * writing direction to fit its longest logical line before wrapping.
     */
    public boolean unitWidthSelfAdjustment;

    /**
     * Changed through setModified, which also reports the new value to the delegate.
     */
    private boolean modified;

    /**
     * Working value of the layout pass: the largest cross-axis extent (height for horizontal,
     * width for vertical) of the line being built. procedureForNextLine resets it to 0 when a new
     * line starts.
     */
    private float maxLineHeight;

    /**
     * Link to the unit controller. Several edit paths call it without checking for null, so it
     * must be set before text is inserted or deleted. While it is null, the delayed rebuild
     * runnable returns without doing anything.
     */
    public IUnTextUnitDelegate unitControllerDelegate;

    /**
     * Ordered elements of the content; each renders either as text or as strokes
     * (isRenderStrokes). A TextPosition addresses one element by swsaOffset and a unit inside it
     * by textOffset.
     */
    private StringWithStrokesArray stringWsArray;
    /**
     * Current selection; an empty range is the caret. Edits replace it or move its ends in place,
     * and validateSelectedRange normalizes it after each layout pass.
     */
    private TextRange selectedRange;
    /**
     * Layout result: one LineInfo per visual line, each with its column table. remakeEachLineTable
     * rebuilds it as a whole.
     */
    private LineTable lineTable;
    /**
     * Paragraph grouping of the lines, built by makeParagraphTable. While it is null,
     * createParagraphMarkRenderingData produces no list prefixes or paragraph marks.
     */
    private ParagraphTable _paragraphTable;

    static public final boolean MATCH_LINE_TABLE_CREATION_PROCESS_TO_IOS = true;
    /**
     * One-shot flag set by needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition and cleared
     * by the next remakeLineTable that gets past its early return.
     */
    private boolean executeUnitWidthSelfAdjustmentBeforeReamkeLineTable;

    // make line table
    private TextPosition deleyedLineTableMakingFromPosition;
    
    /**
     * Vertical-writing flag, snapshotted at the start of remakeEachLineTable so every helper of
     * one layout pass sees the same direction even if the property changes meanwhile.
     */
    private boolean verticalWritingOnRLT;
    /**
     * Text area of the current layout pass, already inset by padding; wrap limits and indents are
     * measured from its edges.
     */
    private RectF viewRectForLineTableMaking = new RectF();
    /**
     * Pen position of the layout pass. It advances along the line as columns are placed, and
     * procedureForNextLine moves it to the next line.
     */
    private PointF ltMakingCurrentPoint = new PointF();

    static public final int MMJNT_MODELPROPVALUE_TEXT_VERSION_2 = 2;
    static public final int MMJNT_MODELPROPVALUE_TEXT_VERSION_3 = 3;
    static public final int MMJNT_MODELPROPVALUE_TEXT_VERSION_4 = 4;
    /**
     * loadAdditionalContent reads content only for versions 2 and 3, and for 4 when vertical
     * writing is enabled; setVerticalWriting(true) raises the model to version 4.
     */
    static public final int MMJNT_MODELPROPVALUE_TEXT_VERSION_LATEST = MMJNT_MODELPROPVALUE_TEXT_VERSION_3;

    /**
     * One counter per numbered-list nesting level, deepest last. createExpressionOfParagraph
     * pushes, pops and increments entries as paragraphs are visited in order, and
     * remakeEachLineTable empties the stack at the start of each pass.
     */
    private List<NumberedListData> _numberedListDataStack = new ArrayList<NumberedListData>();

    /**
     * Ranges of the latest search, kept for readers through the accessors below.
     */
    private List<TextRange> _searchResults;

    public ColorComponent getUnitBackgroundColor() {
        return unitBackgroundColor;}
    /**
     * Created with all components 0; commonInitialize then sets all of them to 1. The value is
     * serialized with the style block and copied by import and applyModel.
     */
    private ColorComponent unitBackgroundColor = new ColorComponent(0, .0f, .0f, .0f);


    /**
     * The color comes from the delegate; the result is null when no delegate is attached.
     */
    public ColorComponent getUnitFilterColor() {
        ColorComponent color = null;
        if (null != unitControllerDelegate) {
            color = unitControllerDelegate.getUnitFilterColor();
        }
        return color;
    }

    /**
     * Last element and unit placed by the layout pass: the last index of a text element, or the
     * last stroke index of a strokes element. Line-head kinsoku uses it to pull the previous
     * line's last item onto the new line.
     */
    private TextPosition previousPosition;

    public UnitBorderStyle getUnitBorderStyle() { return unitBorderStyle; }

    public List<TextRange> getSearchResults()
    {
        return _searchResults;
    }
    public void setSearchResults(List<TextRange> value)
    {
        _searchResults = value;
    }
    public LineTable getLineTable() { return lineTable; }
    public EdgeInsets getPaddingRect() { return paddingRect; }

    public ParagraphTable getParagraphTable() {
        return _paragraphTable;
    }
    public void clearParagraphTable()
    {
    	_paragraphTable = null;
    }

    public TextPaint getDefaultTextPaint(){ return defaultTextPaint; }
    public Paint.FontMetrics getDefaultFontMetrics(){ return defaultTextPaint.getFontMetrics(); }
    /**
     * Returns the default font size. This value also serves as the initial cross-axis size of a
     * new line and as the fallback for characters without a size.
     */
    public float getDefaultFontHeight(){
        return defaultStringAttributes.getFontSize();
    }

    /**
     * Android reports ascent as a negative offset above the baseline, so negating it gives the
     * positive distance from the line top to the baseline.
     */
    public float getDefaultFontBaseline(){
        return -getDefaultFontMetrics().ascent;
    }
    public float getLineSpacing() { return lineSpacing; }


    public StringAttributes getDefaultStringAttributes() { return defaultStringAttributes; }

    /**
     * Holds off freeUpMemory while above 0. Retain and release calls must be paired; release never
     * takes the count below 0.
     */
    private int _referenceCount = 0;

    /**
     * Starts from the defaults set by commonInitialize: font size 60 with an empty font name, no
     * padding, no ruled lines, empty content and a caret at the start. It also creates the
     * paragraph mark map, which commonInitialize does not touch.
     */
    public TextModel(ModelManager modelManager, int modelId) {
        super(modelManager, modelId);

        // initialize
        commonInitialize();
        _paragraphMarkDic = new HashMap<Integer, MMJEdTrdParagraphMark>();

        return;
    }

    /**
     * Each holder that must keep the content in memory calls this once and releaseRefernceCount
     * once later.
     */
    public void retainRefernceCount()
    {
    	_referenceCount++;
    }

    public void releaseRefernceCount()
    {
    	if (_referenceCount > 0)
    	{
    		_referenceCount--;
    	}
    }

    /**
     * Resets style and content to defaults. The line table is created before the element array
     * because the array is constructed with it, and the table's delegate is this model so it can
     * request rebuilds. Returns true in every case.
     */
    private boolean commonInitialize() {
        unitControllerDelegate = null;

        defaultStringAttributes = new MutableStringAttributes();
        makeFontSetting("", 60);
        lineSpacing = 0;
        paddingRect = new EdgeInsets(0, 0, 0, 0);

        deleyedLineTableMakingFromPosition = null;

        lineTable = new LineTable();
        lineTable.delegate = this;

        stringWsArray = new StringWithStrokesArray(lineTable);

        selectedRange = new TextRange(new TextPosition());

        modified = false;

        // line
        ruledLineStyle = RuledLineStyle.None;

        // background color
        unitBackgroundColor.set(1.f, 1.f, 1.f, 1.f);

        // border
        unitBorderStyle = UnitBorderStyle.None;

		// size auto adjustment
        unitWidthSelfAdjustment = false;

        _referenceCount = 0;

        return true;
    }

    /**
     * Rebuilds the cached paint from the default attributes. It must run again whenever the
     * default font name, size or color changes, since layout measures text with this paint.
     */
    private void updateDefaultTextPaint() {
        defaultTextPaint = createTextPaint(
                defaultStringAttributes.getFontName(),
                defaultStringAttributes.getFontSize());
        defaultTextPaint.setColor(defaultStringAttributes.getColor().getUIColor());
    }

    /**
     * Changes only the name and size of the default attributes, then refreshes the paint; the
     * stored color is kept. An empty name is passed on to FontUtils unchanged.
     */
    public void makeFontSetting(String fontFamilyName, float fontSize) {
        defaultStringAttributes.setFontName( fontFamilyName );
        defaultStringAttributes.setFontSize( fontSize );
        updateDefaultTextPaint();
        defaultFontHeight = fontSize;
    }

    /**
     * Builds a fresh anti-aliased paint with linear and subpixel text so glyph advances scale
     * smoothly. If no typeface is found for the name, the paint's default typeface stays in place.
     */
    private TextPaint createTextPaint(String fontName, float fontSize) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(fontSize);
        Typeface typeface = FontUtils.createTypeface(FontUtils.getRenderingFontInfo(fontName), Typeface.NORMAL);
        if (null != typeface) {
            paint.setTypeface(typeface);
        }
        // ligatures are disabled
        paint.setFontFeatureSettings("\"liga\"=0");
        return paint;
    }

    /**
     * Measures with a copy of the default paint, so applying the given attributes leaves the
     * shared cached paint untouched.
     */
    private Paint.FontMetrics getFontMetrics(StringAttributes strAttr) {
        TextPaint paint = new TextPaint( defaultTextPaint );
        strAttr.updateMeasureState(paint, defaultStringAttributes);
        return paint.getFontMetrics();
    }

    /**
     * Writes or reads the unit style block, depending on the archiver mode. The block is a 32-bit
     * body length followed by the body, in this order: font name, size, use-color flag, color,
     * padding top, left, bottom and right, line spacing, ruled line style, border style,
     * self-adjustment flag and background color. Both branches must keep this order.
     */
    private int serializeTextUnitStyle(DataArchiver disk) {
        int bytesWritten = 0;

        if ( disk.isStoring() ) {
            // The body goes to a temporary buffer first because its length is only known after all
            // fields are written, and that length must precede it in the stream.
            disk.switchDataToTemporary();
            bytesWritten += disk.writeString( defaultStringAttributes.getFontName() );
            bytesWritten += disk.writeFloat32( defaultStringAttributes.getFontSize() );
            bytesWritten += disk.writeInt16( TypeUtils.toInt16(defaultStringAttributes.isUseColor()) );
            bytesWritten += defaultStringAttributes.getColor().serialize( disk );

            bytesWritten += disk.writeFloat32( paddingRect.top );
            bytesWritten += disk.writeFloat32( paddingRect.left );
			bytesWritten += disk.writeFloat32( paddingRect.bottom );
            bytesWritten += disk.writeFloat32( paddingRect.right );
            bytesWritten += disk.writeFloat32( lineSpacing );

            bytesWritten += disk.writeInt32( ruledLineStyle.getIntValue() );
            bytesWritten += disk.writeInt32( unitBorderStyle.getIntValue() );
            bytesWritten += disk.writeInt16(TypeUtils.toInt16(unitWidthSelfAdjustment));
            bytesWritten += unitBackgroundColor.serialize(disk);

            // the body length is written in front of the body
            ByteArrayOutputStream tempBody = disk.switchDataBackToMain();
            // The value written is the body size alone. bytesWritten then also grows by the size
            // of this length field, so the store branch returns the size of the whole block.
            bytesWritten += disk.writeInt32( bytesWritten );
            disk.appendData( tempBody );

        } else {

            int savedReadPointer, bodyLength;

            bodyLength = disk.readInt32();
            // The body start is kept so the final seek to start plus bodyLength lands just past
            // the body, even when the body holds more bytes than the fields read here.
            savedReadPointer = disk.getReadPointer();

            // Java evaluates arguments left to right, so the name is read before the size,
            // matching the store order.
            makeFontSetting( disk.readString(), disk.readFloat32() );
            boolean isUseColor = TypeUtils.toBool( disk.readInt16() );
            // The color is read even when it is not used, so the fields after it are read from the
            // right offset.
            ColorComponent color = new ColorComponent( disk );
            if ( isUseColor ) {
                defaultStringAttributes.setColor(color);
            } else {
                defaultStringAttributes.setUseColor(false);
            }

            paddingRect.top    = disk.readFloat32();
            paddingRect.left   = disk.readFloat32();
            paddingRect.bottom = disk.readFloat32();
            paddingRect.right  = disk.readFloat32();
            lineSpacing        = disk.readFloat32();
            
            RuledLineStyle ruledLineStyle_tmp = RuledLineStyle.valueOf(disk.readInt32());
            if ( ruledLineStyle != ruledLineStyle_tmp ) {
                ruledLineStyle = ruledLineStyle_tmp;
            }
            unitBorderStyle = UnitBorderStyle.valueOf( disk.readInt32() );
            unitWidthSelfAdjustment = TypeUtils.toBool( disk.readInt16() );
            unitBackgroundColor.serialize(disk);

            // skip to the end of the body
            disk.setReadPointer( savedReadPointer + bodyLength );
        }

        return bytesWritten;
    }

    /**
     * Appends the style block and then the element list, under the model manager lock. The encode
     * context is published through a thread-local while the list is written, and its stroke styles
     * are written right after the list. loadAdditionalContent must read in the same order.
     */
    @Override
    protected void saveAdditionalContent(ByteData byteData) {
        DataArchiver disk = new DataArchiver();

        serializeTextUnitStyle(disk);

        getModelManager().lock();
        try {
            StrokeStyleIndexEncodeContext ssiEc = new StrokeStyleIndexEncodeContext();
            try {
                StrokeStyleIndexEncodeContext.tsInstance.set(ssiEc);

                ListUtils.serialize( stringWsArray.getTextArray(), disk, StringWithStrokes.class );
                ssiEc.encodeStrokeStyles(disk);

            } finally {
                // Cleared in finally, so a later serialization on the same thread never sees a
                // stale context, even after an exception.
                StrokeStyleIndexEncodeContext.tsInstance.set(null);
            }
        } finally {
            getModelManager().unlock();
        }

        byteData.appendBytes(disk.getWrittenData().toByteArray());
    }

    /**
     * Reads the style block and the element list written by saveAdditionalContent, in the same
     * order and under the same lock, into the current array. Content of any other version is
     * skipped, and the defaults stay in place.
     */
    @Override
    protected void loadAdditionalContent(byte[] data, int offset) {
        boolean isReadStringWithStrokes =
                (MMJNT_MODELPROPVALUE_TEXT_VERSION_3 == getVersion() ||
                        MMJNT_MODELPROPVALUE_TEXT_VERSION_2 == getVersion());
        // Version 4 content is read only when vertical writing is enabled in ModelInfo.
        if (!isReadStringWithStrokes && ModelInfo.isTextVerticalWritingEnabled) {
            isReadStringWithStrokes = (MMJNT_MODELPROPVALUE_TEXT_VERSION_4 == getVersion());
        }
        if (!isReadStringWithStrokes) {
            // do nothing
            return;
        }

        // Reading starts at offset and may run to the end of data.
        DataArchiver disk = new DataArchiver(data, offset, data.length - offset);
        serializeTextUnitStyle(disk);

        getModelManager().lock();
        try {
            StrokeStyleIndexDecodeContext ssiDc = new StrokeStyleIndexDecodeContext();
            try {
                StrokeStyleIndexDecodeContext.tsInstance.set(ssiDc);

                List<StringWithStrokes> swsArray = stringWsArray.getTextArray();
                ListUtils.serialize(swsArray, disk, StringWithStrokes.class);
                ssiDc.decodeStrokeStyles(disk);

            } finally {
                // Cleared in finally, like the encode context when saving.
                StrokeStyleIndexDecodeContext.tsInstance.set(null);
            }
        } finally {
            getModelManager().unlock();
        }

    }

    /**
     * Copies another text model's content and unit style into this one. Each element is cloned, so
     * the two models share no element, and the line table is not rebuilt here.
     */
    @Override
    protected void importAdditionalContent(Model srcModel, ModelManagerImportContext ctx) {
        TextModel srcTextModel = (TextModel)srcModel;

        List<StringWithStrokes> textArray0 = srcTextModel.stringWsArray.getTextArray();
        List<StringWithStrokes> textArray1 = new ArrayList<StringWithStrokes>(textArray0.size());
        for (StringWithStrokes sws : textArray0) {
            textArray1.add(new StringWithStrokes(sws)); // clone
        }
        // false skips the rebuild request. This call also sets the modified flag to false.
        setStringWsArrayObject(textArray1, false);

        // makeFontSetting builds the paint from the source font; the whole attribute set, color
        // included, is then copied over the defaults.
        makeFontSetting(srcTextModel.defaultStringAttributes.getFontName(), srcTextModel.defaultStringAttributes.getFontSize());
        defaultStringAttributes = new MutableStringAttributes( srcTextModel.defaultStringAttributes );

        paddingRect = new EdgeInsets(srcTextModel.paddingRect);
        lineSpacing = srcTextModel.lineSpacing;
        ruledLineStyle = srcTextModel.ruledLineStyle;
        unitBorderStyle = srcTextModel.unitBorderStyle;
        unitBackgroundColor.set(srcTextModel.unitBackgroundColor);
		unitWidthSelfAdjustment = srcTextModel.unitWidthSelfAdjustment;
        return;
    }

    /**
     * Memory is released only when no holder has retained the model.
     */
    @Override
    public void freeUpMemory() {
        if(_referenceCount == 0) {
            super.freeUpMemory();
        }
    }

    /**
     * @return TextModel styles
     */
    public UnitStyles getUnitStyles() {
        // lineHeight reports lineSpacing + 1, the inverse of setUnitStyles. Padding is copied, so
        // changes to the result do not reach the model. Vertical writing is filled in only when
        // the feature is enabled.
        UnitStyles s = new UnitStyles();
        s.fontFamilyName = defaultStringAttributes.getFontName();
        s.fontSize = defaultStringAttributes.getFontSize();
        s.bgColor = unitBackgroundColor.getUIColor();
        s.paddingRect = new EdgeInsets(paddingRect); // clone
        s.lineHeight = lineSpacing + 1f;
        s.ruledLineStyle = ruledLineStyle;
        s.unitBorderStyle = unitBorderStyle;
        s.charColor = defaultStringAttributes.getColor().getUIColor();

        if (ModelInfo.isTextVerticalWritingEnabled) {
            s.verticalWriting = getVerticalWriting();
        }

        return s;
    }

    /**
     * テキストユニットの属性を更新します。
     *
     * @param styles 更新するstyle
     */
    public void setUnitStyles(UnitStyles styles) {
        // Same as the four-argument form with no share-send and no result flag; a rebuild is
        // requested when layout changes.
        setUnitStyles(styles, false);
    }

    /**
     * テキストユニットの属性を更新します。
     *
     * @param styles 更新するstyle
     * @param noNeedsRemakeLineTable true の時、ライン・テーブルの再構築を要求しない
     */
    public void setUnitStyles(UnitStyles styles, boolean noNeedsRemakeLineTable) {
        setUnitStyles(styles, noNeedsRemakeLineTable, false);
    }

    /**
     * テキストユニットのスタイルを変更します。
     *
     * @param shareSend true の時、変更があればテキストユニットのデータを共有送信する
     */
    public void setUnitStyles(UnitStyles styles, boolean noNeedsRemakeLineTable, boolean shareSend) {
        setUnitStyles( styles, noNeedsRemakeLineTable, shareSend, null );
    }
    /**
     * Applies each non-null field of styles and ignores the null ones. Font, padding, line height
     * and vertical writing change layout and request a rebuild with self-adjustment unless
     * noNeedsRemakeLineTable is set; the other fields only redraw. Any change marks the model
     * modified and notifies the delegate. out_needsRemakeLineTable reports whether layout was
     * affected, even when the rebuild was suppressed.
     */
    public void setUnitStyles( UnitStyles styles, boolean noNeedsRemakeLineTable, boolean shareSend, MutableBoolean out_needsRemakeLineTable ) {
        boolean internalNeedsRemakeLineTable = false;
        
        // TextModelのスタイルが変更されたかどうか
        boolean unitStyleUpdated = false;

        if ( styles.fontFamilyName != null || styles.fontSize != null ) {

            // A missing font name or size keeps the current value, so setting only the size keeps
            // the font family.
            makeFontSetting(
                (styles.fontFamilyName != null ? styles.fontFamilyName : defaultStringAttributes.getFontName()),
                (styles.fontSize       != null ? styles.fontSize.floatValue()       : defaultStringAttributes.getFontSize()) );
            
            internalNeedsRemakeLineTable = true;
            unitStyleUpdated = true;
        }
        if ( styles.bgColor != null ) {
            // The background is given as an int color and converted by ColorComponent.
            unitBackgroundColor.set(styles.bgColor.intValue());
            unitStyleUpdated = true;
        }
        if ( styles.paddingRect != null ) {
            paddingRect = new EdgeInsets(styles.paddingRect);
            internalNeedsRemakeLineTable = true;
            unitStyleUpdated = true;
        }
        if ( styles.lineHeight != null ) {
            // Stored as spacing: a line height of 1.2 becomes 0.2.
            lineSpacing = styles.lineHeight - 1.f;
            internalNeedsRemakeLineTable = true;
            unitStyleUpdated = true;
        }
        if ( styles.ruledLineStyle != null ) {
            ruledLineStyle = styles.ruledLineStyle;
            unitStyleUpdated = true;
        }
        if ( styles.unitBorderStyle != null ) {
            unitBorderStyle = styles.unitBorderStyle;
            unitStyleUpdated = true;
        }
        if ( styles.charColor != null ) {
            // The character color replaces the default attributes' color with a new object.
            defaultStringAttributes.setColor( new ColorComponent(styles.charColor.intValue()) );
            unitStyleUpdated = true;
        }

        if ( ModelInfo.isTextVerticalWritingEnabled ) {
            if ( styles.verticalWriting != null ) {
                setVerticalWriting( styles.verticalWriting );
                internalNeedsRemakeLineTable = true;
                unitStyleUpdated = true;
            }
        }

        // 変更されていたらモデルを修正済みにする
        if ( unitStyleUpdated ) {
            setModified(true);

            if (this.unitControllerDelegate != null) {
                this.unitControllerDelegate.changedUnitStyle(styles);
            }
        }

        // When layout changed but the caller suppressed the rebuild, the else branch still asks
        // for a redraw.
        if ( internalNeedsRemakeLineTable && !noNeedsRemakeLineTable ) {

            // ライン・テーブルの再生成を要求する
            needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null);

        } else {

            if (this.unitControllerDelegate != null) {
                this.unitControllerDelegate.setNeedsDisplay();
            }
        }

        // A background change is also passed on through applyBackgroundColorToMazec.
        if (this.unitControllerDelegate != null && styles.bgColor != null) {
            this.unitControllerDelegate.applyBackgroundColorToMazec();
        }
        
        // Share-sending calls the delegate without a null check, so it requires an attached
        // delegate.
        if ( shareSend && unitStyleUpdated ) {
            this.unitControllerDelegate.shareSendTextUnitData();
        }
        
        if ( out_needsRemakeLineTable != null ) {
            out_needsRemakeLineTable.setValue(internalNeedsRemakeLineTable);
        }
        
    }

    // 内包StringWsのParagraphStyleにAlignを適用する
    public void applyParagraphAlign(ParagraphStyle.Align align) {
        // Only the Align flag is set, so putParagraphStyle overwrites just the alignment of the
        // paragraphs touched by the selection and keeps their other settings.
        MutableParagraphStyle pStyle = new MutableParagraphStyle();
        pStyle.setAlign(align);
        putParagraphStyle(pStyle, EnumSet.of(ParagraphStyle.OverwriteFlag.Align),null);
    }

    // TextModel内のStringAttributesを更新する
    public void applyTextStyle(StringAttributes attr, EnumSet<Attributes.PropertyFlag> owFlag) {
        // A null range makes putStringAttributes work on the current selection; only the
        // properties flagged in owFlag are overwritten.
        putStringAttributes(attr, null, owFlag);
    }

    public boolean getModified() {
        return modified;
    }
    /**
     * Setting true also records the content change on the base model. Both true and false are
     * reported to the delegate when one is attached.
     */
    public void setModified(boolean inModified) {
        modified = inModified;
        if(modified){
            rememberContentModified();
        }

        if (this.unitControllerDelegate != null) {
            this.unitControllerDelegate.changedTextModelModified(modified);
        }
    }

    public ColorComponent getDefaultUnitFontColor() {
        return defaultStringAttributes.getColor();
    }

    public RuledLineStyle getRuledLineStyle() {
        return ruledLineStyle;
    }

    // This will not include style informations within.
    public CharSequence getText() {
        return stringWsArray.getText();
    }
    /**
     * Replaces the whole content with plain text. Each normalized line becomes one element, so a,
     * CR, LF, b gives the elements a+LF and b. The elements get no attributes, a rebuild from the
     * top is scheduled and the model is marked modified.
     */
    public void setText(CharSequence text) {

        getModelManager().lock();
        try {

            // clear StringAndStrokesArray
            stringWsArray.removeAllStringWss();

            processNormalizedLine(text,
                    new IAction1<CharSequence>() {
                        @Override
                        public void perform(CharSequence lineStr) {

                            // insert(append) string to last
                            stringWsArray.addStringWs( new StringWithStrokes(lineStr) );
                        }
                    });

            needsRemakeLineTable(null);

            setModified(true);
        } finally {
            getModelManager().unlock();
        }

        return;
    }

    /**
     * 改行ごとに行に分けて分割文字列を引数にactionを実行する。
     * 改行文字は 'LF'(U+000A)に正規化される。CRLFは1つの改行として扱われる。
     * 制御文字は削除される。
     *
     * @param unnormalized
     * @param action
     */
    private void processNormalizedLine(CharSequence unnormalized, IAction1<CharSequence> action) {
        // Walks the text one line at a time. For each line it finds the next character of the
        // newline set, strips control characters from the part before it and passes that part plus
        // LF to action. The last part, which has no newline, is passed without one. Example: a,
        // CR, LF, b gives a+LF, then b. Text ending in a newline produces no trailing empty call,
        // and empty text produces no call at all.
        for (int location=0; location<unnormalized.length(); ) {
            int nlIndex = StringUtils.indexOfCharacterSet(unnormalized, CharacterSet.newlineCharacterSet(), new Range(location,unnormalized.length()-location));
            CharSequence subRange = (nlIndex >=0) ? unnormalized.subSequence(location, nlIndex) : unnormalized.subSequence(location, unnormalized.length());
            // The class covers the C0 codes U+0000 to U+001F, tab included, and the C1 codes
            // U+0080 to U+009F. The newline itself lies outside subRange.
            Pattern p = Pattern.compile("[\\x00-\\x1f\\x80-\\x9f]");
            CharSequence lineStr = p.matcher(subRange).replaceAll("");
            if (nlIndex < 0) {
                action.perform(lineStr);
                break;
            }

            action.perform(lineStr + "\n");
            // skip for CR LF
            if (nlIndex+1 < unnormalized.length() && unnormalized.charAt(nlIndex)=='\r' && unnormalized.charAt(nlIndex+1)=='\n') {
                // A CR directly followed by LF is consumed as one break, so it yields no extra
                // empty line.
                location = nlIndex + 2; // CRLF
            }
            else {
                location = nlIndex + 1; // CR or LF etc.
            }
        }
    }

    /**
     * The undo manager is stored on the element array; the edit methods below open and close a
     * task on it so each edit undoes as one step.
     */
    public ITextUndoManager getEditTextUndoManager() {
        return stringWsArray.editTextUndoManager;
    }
    public void setEditTextUndoManager(ITextUndoManager textUndoManager) {
        stringWsArray.editTextUndoManager = textUndoManager;
    }

    /**
     * readyContent is called before the array is handed out, as beginningOfDocument and
     * endOfDocument also do.
     */
    public StringWithStrokesArray getStringWsArrayObject() {
        readyContent();
        return stringWsArray;
    }
    public void setStringWsArrayObject(List<StringWithStrokes> stringWsArray) {
        setStringWsArrayObject(stringWsArray, true);
    }

    /**
     * The undo manager is detached while the current array is cleared.
     */
    public void setStringWsArrayObject(List<StringWithStrokes> stringWsArray, boolean needsRemakeLineTable) {

        // Replaces the content with the given elements, added in list order without cloning. It
        // may schedule a rebuild from the top and marks the model unmodified.
        getModelManager().lock();
        try {
            ITextUndoManager bakTextUndoManager = this.stringWsArray.editTextUndoManager;
            this.stringWsArray.editTextUndoManager = null;
            this.stringWsArray.removeAllStringWss();
            // Restored before the additions, so only the clearing runs without an undo manager.
            this.stringWsArray.editTextUndoManager = bakTextUndoManager;
            for (StringWithStrokes sws : stringWsArray) {

                // insert(append) string to last
                this.stringWsArray.addStringWs(sws);
            }

            if (needsRemakeLineTable) {
                needsRemakeLineTable(null);
            }

            setModified(false);
        } finally {
            getModelManager().unlock();
        }

        return;
    }

    /**
     * Inserts plain text at the selection as one undo step. duringInsertStringAndStrokes stays
     * true for the whole insertion, so a rebuild that finishes in between skips the delegate's
     * size check and redraw callbacks.
     */
    public void insertText(String text) {

        if (text == null) {
            return;
        }
        getEditTextUndoManager().startEditTextTask("insertText");

        duringInsertStringAndStrokes = true;
        insertTextInternal(text);
        duringInsertStringAndStrokes = false;

        getEditTextUndoManager().endEditTextTask();
    }

    /**
     * Inserts one combining accent code point and leaves it selected. If the next input is a
     * single character, insertTextInternalCore combines it with the selected accent through
     * KeyCharacterMap.getDeadChar and replaces the accent with the result.
     */
    public void insertCombiningAccent(int combiningAccentUTF32Char) {

        getEditTextUndoManager().startEditTextTask("insertText");

        duringInsertStringAndStrokes = true;

        // %c formats the int as a code point, so a value above U+FFFF becomes a surrogate pair.
        String accenStr = String.format("%c",combiningAccentUTF32Char );
        insertTextInternal( accenStr );

        // select the inserted accent
        TextRange leftUtf16 = textRangeFromPosition(positionFromPosition(selectedRange.getEnd(), -1), selectedRange.getEnd());
        setSelectedTextRange(leftUtf16);

        duringInsertStringAndStrokes = false;

        getEditTextUndoManager().endEditTextTask();
    }

    /**
     * Deletes the selection, or the unit before the caret, as one undo step. With an empty
     * selection at the document start, nothing is recorded.
     */
    public void deleteBackward() {

        if (selectedRange.isEmpty() && selectedRange.getEnd().isFirstPosition()) {
            // nop
            return;
        }

        getEditTextUndoManager().startEditTextTask("deleteBackward");

        getModelManager().lock();
        try {
            deleteBackwardCore();

            // Heightの自動拡大による Widthの自動調整が有効でも、故意に文字を削除してサイズを小さくしたい場合を考慮
            needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(selectedRange.getEnd());
        } finally {
            getModelManager().unlock();
        }

        setModified(true);

        getEditTextUndoManager().endEditTextTask();

        return;
    }

    /**
     * Deletes the selection, or the unit after the caret. With an empty selection, if stepping one
     * unit forward gives back the same position, the caret is at the end and nothing happens.
     */
    public void deleteForward() {

        if (selectedRange.isEmpty()) {
            TextPosition afterRagChar = positionFromPosition(selectedRange.getEnd(), 1);
            if (0 == selectedRange.getEnd().compareTo(afterRagChar)) {
                // nop
                return;
            }
        }

        getEditTextUndoManager().startEditTextTask("deleteForward");

        getModelManager().lock();
        try {
            deleteBackwardCore( false );

            // Heightの自動拡大による Widthの自動調整が有効でも、故意に文字を削除してサイズを小さくしたい場合を考慮
            needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(selectedRange.getEnd());
        } finally {
            getModelManager().unlock();
        }

        setModified(true);

        getEditTextUndoManager().endEditTextTask();

        return;
    }

    /**
     * Deletes beforeLength units before and afterLength units after the caret end, counted with
     * isUnitCP false. Example: caret at (0,5) with lengths 2 and 0 gives the range (0,3)-(0,5).
     * When both ends coincide, nothing is recorded.
     */
    public void deleteSurroundingText( int beforeLength, int afterLength ) {
        TextPosition startPos = positionFromPosition( selectedRange.getEnd(), -beforeLength, false );
        TextPosition endPos = positionFromPosition( selectedRange.getEnd(), afterLength, false );

        if ( startPos.compareTo( endPos ) == 0 ) {
            return;
        }

        getEditTextUndoManager().startEditTextTask("deleteSurrounding");

        // The range is assigned directly rather than through setSelectedTextRange, so the delegate
        // is not involved before the deletion.
        selectedRange = new TextRange(startPos, endPos);

        getModelManager().lock();
        try {
            // The range is non-empty here, so deleteBackwardCore removes exactly this range; false
            // would only matter for an empty one.
            deleteBackwardCore( false );

            // Heightの自動拡大による Widthの自動調整が有効でも、故意に文字を削除してサイズを小さくしたい場合を考慮
            needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(selectedRange.getEnd());
        } finally {
            getModelManager().unlock();
        }

        setModified(true);

        getEditTextUndoManager().endEditTextTask();

        return;
    }

    private void insertTextInternal(String text) {
        insertTextInternal(text, false);
    }

    /**
     * Inserts text at the selection, replacing it. With doNormalize, the text is split into
     * normalized lines first, and each line is inserted at the caret left by the previous one.
     * Afterwards the caret collapses after the insertion, a rebuild is scheduled from the old
     * caret and the model is marked modified.
     */
    private void insertTextInternal(CharSequence text, boolean doNormalize) {
        if (text == null) {
            return;
        }
        // Captured before the insertion moves the selection, so the rebuild starts where the new
        // text begins.
        TextPosition remakeFrom = selectedRange.getEnd();
        TextPosition newInsPos;

        getModelManager().lock();
        try {
            if (!doNormalize) {
                newInsPos = insertTextInternalCore(text);
            } else {
                processNormalizedLine(text, new IAction1<CharSequence>() {
                    @Override
                    public void perform(CharSequence lineStr) {
                        TextPosition pos = insertTextInternalCore(lineStr);
                        // The caret must follow each line, because insertTextInternalCore inserts
                        // at the selection end.
                        selectedRange = textRangeFromPosition(pos, pos);
                    }
                });
                newInsPos = selectedRange.getEnd();
            }
            needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(remakeFrom);
        } finally {
            getModelManager().unlock();
        }

        // Normalizes the returned position; for example, the end of an element that ends in a
        // newline becomes the head of the next element.
        validatePosition(newInsPos);
        setSelectedTextRange(textRangeFromPosition(newInsPos, newInsPos));
        setModified(true);
    }

    public TextPosition insertTextInternalCore(CharSequence text) {
        return insertTextInternalCore(text, null);
    }

    /**
     * Inserts text at the selection end and returns the position after it. A non-empty selection
     * is deleted first, after its attributes are captured, so the new text takes the style of the
     * text it replaces. attrArray gives one attribute per UTF-16 unit; when it is null, every unit
     * shares one copy of the insertion attributes.
     */
    public TextPosition insertTextInternalCore(CharSequence text, List<StringAttributes> attrArray) {
        // combine a dead key with the single selected character
        if (text.length() == 1 && !selectedRange.isEmpty()) {
            // Dead-key combining: the single selected character is taken as the accent and
            // combined with the typed character. When getDeadChar returns 0 there is no
            // combination, and the text is inserted as typed.
            CharSequence selectedStr = stringWsArray.substringWithRange(selectedRange, true);
            if (selectedStr.length() == 1) {
                int deadChar = KeyCharacterMap.getDeadChar(selectedStr.charAt(0), text.charAt(0));
                if (deadChar != 0) {
                    text = String.format("%c", deadChar);
                }
            }
        }

        // Must run before deleteBackwardCore, which collapses the selection and would change which
        // attributes are found.
        Attributes insdayAttr = getAttributeForInsertTextOrStroke();

        if (!selectedRange.isEmpty()) {
            deleteBackwardCore();
        }

        // keep begin range for checking spelling
        TextPosition spellingCheckStartPosition = getSelectedTextRange().getEnd();
        // The delegate receives the insertion point for removeSpellErrorLocations before the text
        // changes.
        unitControllerDelegate.removeSpellErrorLocations(spellingCheckStartPosition);

        // Empty text still deletes the selection and notifies the delegate; the caret after the
        // deletion is returned.
        if (text.length() == 0) {
            return selectedRange.getEnd();
        }

        // The spell check below runs only when the inserted text contains whitespace or a newline.
        int lineSeparRangeStart = StringUtils.indexOfCharacterSet(text, CharacterSet.whitespaceAndNewlineCharacterSet());

        // Every entry references the same StringAttributes object; the list has one entry per
        // UTF-16 unit of text.
        if (attrArray == null && insdayAttr != null) {
            StringAttributes strAttr = insdayAttr instanceof StringAttributes
                    ? new StringAttributes((StringAttributes) insdayAttr)  // clone
                    : new StringAttributes(insdayAttr);
            int numOfC = text.length();
            List<StringAttributes> strAttrsArray = new ArrayList<StringAttributes>(numOfC);
            for (int i = 0; i < numOfC; i++) {
                strAttrsArray.add(strAttr);
            }
            attrArray = strAttrsArray;
        }

        TextPosition newInsPos = stringWsArray.insertString(text, attrArray, selectedRange.getEnd());

        // Checking starts from the position where the insertion began.
        if (UnTextUnit.isCheckSpellingWhenTyping() && lineSeparRangeStart >= 0) {
            unitControllerDelegate.checkSpellingAt(spellingCheckStartPosition, null);
        }

        return newInsPos;
    }

    private void deleteBackwardCore() {
        deleteBackwardCore(true);
    }

    /**
     * Deletes the selection, or one unit before or after the caret, and collapses the selection to
     * where the deletion ended. A selection covering everything clears the array and moves the
     * caret to (0,0). Afterwards the delegate hides the selection handles and is given the new
     * position for removeSpellErrorLocations.
     */
    private void deleteBackwardCore(boolean backward) {
        TextPosition newPos;
        if (selectedRange.isSelectedAll()) {
            stringWsArray.removeAllStringWss();
            newPos = new TextPosition();
        } else {
            TextRange deleteRange;
            if (selectedRange.isEmpty()) {
                if (backward) {
                    // An empty selection deletes one unit: the one before the caret when backward,
                    // the one after it otherwise.
                    deleteRange = textRangeFromPosition(positionFromPosition(selectedRange.getEnd(), -1), selectedRange.getEnd());
                } else {
                    TextPosition nextPos = positionFromPosition(selectedRange.getEnd(), 1);
                    deleteRange = textRangeFromPosition(selectedRange.getEnd(), nextPos);
                }
            } else {
                deleteRange = new TextRange(selectedRange.getStart(), selectedRange.getEnd());
            }
            newPos = stringWsArray.deleteCharactersInRange(deleteRange);
            // When the array returns no position, the start of the deleted range is used.
            if (newPos == null) {
                newPos = deleteRange.getStart();
            }
        }

        selectedRange.setEmpty(true);
        selectedRange.setEnd(newPos);
        selectedRange.setStart(newPos);

        unitControllerDelegate.hideSelectionModifierCursorController();
        unitControllerDelegate.removeSpellErrorLocations(newPos);
    }

    public Attributes getAttributeForInsertTextOrStroke() {
        return getAttributeForInsertTextOrStroke(true);
    }

    /**
     * Finds the attributes that new text or strokes should take. With a selection, attributes are
     * compared position by position from its start and returned only when all are equal; otherwise
     * the result is null. With a caret, the attributes of the unit before it are used. The style
     * bar may then override them, and string attributes are returned as a copy with the spelling
     * error mark cleared.
     */
    public Attributes getAttributeForInsertTextOrStroke(boolean isOverrideStyleBar) {
        Attributes attr;
        if (!selectedRange.isEmpty()) {
            // the attributes are used only if they are the same over the whole selection
            attr = null;
            TextPosition pos = selectedRange.getStart();
            Attributes firstAttr = null;
            boolean isSameAttr = true;
            // Each step compares one unit; the loop ends at the document end or when the position
            // reaches the selection end.
            do {
                Attributes posAttr = getAttributesInRange(textRangeFromPosition(pos, pos));
                if (firstAttr == null) {
                    firstAttr = posAttr;
                } else if (!posAttr.equals(firstAttr)) {
                    isSameAttr = false;
                    break;
                }
                pos = positionFromPosition(pos, 1);
            } while (pos.compareTo(endOfDocument()) != 0 && -1 == pos.compareTo(selectedRange.getEnd()));
            if (isSameAttr) {
                attr = firstAttr;
            }
        } else {
            attr = getAttributesInRange(textRangeFromPosition(positionFromPosition(selectedRange.getEnd(), -1),
                    selectedRange.getEnd()));
        }

        if (isOverrideStyleBar) {
            if (null != unitControllerDelegate) {
                attr = unitControllerDelegate.overrideAttributesByStyleBar(attr);
            }
        }

        if (attr instanceof StringAttributes) {
            MutableStringAttributes strAttr = new MutableStringAttributes((StringAttributes) attr);
            strAttr.setSpellErrorMark(false);
            attr = strAttr;
        }
        return attr;
    }

    @Override
    public CharSequence textInRange(TextRange range) {
        return textInRange(range, false);
    }

    /**
     * An empty range returns null, not an empty string.
     */
    public CharSequence textInRange(TextRange range, boolean replaceToStrokeToSpace) {
        if (range.isEmpty()) {
            return null;
        }
        return stringWsArray.substringWithRange(range, replaceToStrokeToSpace);
    }

    public CharSequence formatSubstring(TextRange range, boolean replaceStrokeToSpace) {
        return stringWsArray.substringWithRange(range, replaceStrokeToSpace, this);
    }

    @Override
    public TextRange getSelectedTextRange() {
        return selectedRange;
    }

    /**
     * Stores a copy, so later changes to value do not move the selection. An empty range hides the
     * selection handles through the delegate, which must then be set.
     */
    public void setSelectedTextRange(TextRange value) {
        selectedRange = new TextRange(value);
        if (selectedRange.isEmpty()) {
            unitControllerDelegate.hideSelectionModifierCursorController();
        }
    }

    @Override
    public TextRange textRangeFromPosition(TextPosition fromPosition, TextPosition toPosition) {
        return new TextRange(fromPosition, toPosition);
    }

    @Override
    public TextPosition positionFromPosition(TextPosition position, int offset) {
        // Movement by unit (isUnitCP true) is the default for ITextInput callers.
        return stringWsArray.positionFromPosition(position, offset, true);
    }

    public TextPosition positionFromPosition(TextPosition position, int offset, boolean isUnitCP) {
        return stringWsArray.positionFromPosition(position, offset, isUnitCP);
    }

    /**
     * Moves a position by offset lines or units in a screen direction. In horizontal writing, Left
     * and Right step through units and Up and Down step through lines. In vertical writing, lines
     * run from right to left, so Right moves to the previous line and Left to the next, while Up
     * and Down step backward and forward through units. An offset of 0 keeps the position.
     */
    public TextPosition positionFromPosition(TextPosition position, TextLayoutDirection direction, int offset) {
        boolean verticalWriting = getVerticalWriting();
        if (offset != 0) {
            TextPosition newPos;
            switch (direction) {
                case Right:
                    if (verticalWriting) {
                        position = positionPreviousLineFromPosition(position, offset);
                        break;
                    }
                    newPos = positionForwardFromPosition(position, offset);
                    position.compareTo(newPos);
                    position = newPos;
                    break;
                case Left:
                    if (verticalWriting) {
                        position = positionNextLineFromPosition(position, offset);
                        break;
                    }
                    newPos = positionBackwardFromPosition(position, offset);
                    position.compareTo(newPos);
                    position = newPos;
                    break;
                case Up:
                    if (verticalWriting) {
                        position = positionBackwardFromPosition(position, offset);
                        break;
                    }
                    position = positionPreviousLineFromPosition(position, offset);
                    break;
                case Down:
                    if (verticalWriting) {
                        position = positionForwardFromPosition(position, offset);
                        break;
                    }
                    position = positionNextLineFromPosition(position, offset);
                    break;
                default:
                    position = null;
                    break;
            }
        }
        // The result is marked as not being at a line end, whatever the movement.
        position.lineEndPosition = false;
        return position;
    }

    private TextPosition positionForwardFromPosition(TextPosition position, int offset) {
        return positionFromPosition(position, offset);
    }

    private TextPosition positionBackwardFromPosition(TextPosition position, int offset) {
        return positionFromPosition(position, -offset);
    }

    /**
     * Keeps the caret's coordinate along the line, moves it to the next line's origin across lines
     * and hit-tests that point. Past the last line, the end of the document is returned.
     */
    private TextPosition positionNextLineFromPosition(TextPosition position, int offset) {
        boolean verticalWriting = getVerticalWriting();
        int nextLineIndex = lineTable.getLineIndex(position) + offset;
        if (nextLineIndex < lineTable.getLineCount()) {
            // The caret rectangle of the current position supplies the coordinate that is kept.
            RectF caretRect = lineTable.getRectOfTextPosition(position, this);
            LineInfo nextLineInfo = lineTable.getLineInfoAtIndex(nextLineIndex);
            if (verticalWriting) {
                // In vertical writing, lines differ in x, so only x is taken from the target line.
                RectUtils.setOrigin(caretRect, nextLineInfo.origin.x, caretRect.top);
            } else {
                RectUtils.setOrigin(caretRect, caretRect.left, nextLineInfo.origin.y);
            }
            return new TextPosition(lineTable.getTextPositionOfPosition(RectUtils.getOrigin(caretRect), this));
        }
        return endOfDocument();
    }

    /**
     * Mirror of positionNextLineFromPosition; before the first line, the beginning of the document
     * is returned.
     */
    private TextPosition positionPreviousLineFromPosition(TextPosition position, int offset) {
        boolean verticalWriting = getVerticalWriting();
        int prevLineIndex = lineTable.getLineIndex(position) - offset;
        if (prevLineIndex >= 0) {
            RectF caretRect = lineTable.getRectOfTextPosition(position, this);
            LineInfo prevLineInfo = lineTable.getLineInfoAtIndex(prevLineIndex);
            if (verticalWriting) {
                RectUtils.setOrigin(caretRect, prevLineInfo.origin.x, caretRect.top);
            } else {
                RectUtils.setOrigin(caretRect, caretRect.left, prevLineInfo.origin.y);
            }
            return new TextPosition(lineTable.getTextPositionOfPosition(RectUtils.getOrigin(caretRect), this));
        }
        return beginningOfDocument();
    }

    @Override
    public TextPosition beginningOfDocument() {
        readyContent();
        return stringWsArray.beginningOfDocument();
    }

    @Override
    public TextPosition endOfDocument() {
        readyContent();
        return stringWsArray.endOfDocument();
    }

    @Override
    public int offsetFromPosition(TextPosition fromPosition, TextPosition toPosition) {
        return stringWsArray.offsetFromPosition(fromPosition, toPosition, true);
    }

    public int offsetFromPosition(TextPosition fromPosition, TextPosition toPosition, boolean isUnitCP) {
        return stringWsArray.offsetFromPosition(fromPosition, toPosition, isUnitCP);
    }

    public TextPosition closestPositionToPoint(PointF point) {
        return lineTable.getTextPositionOfPosition(point, this);
    }

    /**
     * Finds the word-like range around position for selection. An empty or missing element steps
     * back to the previous element's last unit; at element 0, a copy of the selection is returned.
     * For text, the start moves back over one whitespace or newline and to the head of a combined
     * character, the end scans forward to a line-break or newline character, and a zero-length
     * range is widened by one unit. A strokes element is selected whole. position is changed in
     * place and becomes the range start.
     */
    public TextRange characterRangeAtPosition(TextPosition position) {
        int swsaOffset = position.swsaOffset;
        int textOffset = position.textOffset;
        StringWithStrokes sws = stringWsArray.textsAtIndex(swsaOffset);
        if (sws == null || !sws.hasString() && !sws.hasStrokes()) {
            if (swsaOffset == 0) {
                return new TextRange(selectedRange);
            }
            swsaOffset--;
            sws = stringWsArray.textsAtIndex(swsaOffset);
            textOffset = sws.getLength() - 1;
            position.swsaOffset = swsaOffset;
        }

        TextPosition endPos;
        if (!sws.isRenderStrokes()) {
            int startOffset;
            // When the unit at the offset is whitespace or a newline, the word before it is taken,
            // unless the offset is already 0.
            if (!CharacterSet.whitespaceCharacterSet().characterIsMember(sws.characterAtIndex(textOffset))
                    && !CharacterSet.newlineCharacterSet().characterIsMember(sws.characterAtIndex(textOffset))
                    || textOffset == 0) {
                startOffset = textOffset;
            } else {
                startOffset = textOffset - 1;
            }
            // move back to the head of the combined character
            for (; startOffset != 0 && sws.isFollowigCodeAtIndex(startOffset); startOffset--) {}
            position.textOffset = startOffset;

            // search the end of the word
            int length = sws.getLength();
            for (; textOffset < length; textOffset++) {
                // Steps over the following code of a combined character, so the pair counts as
                // one.
                if (sws.isFollowigCodeAtIndex(textOffset)) {
                    textOffset++;
                }
                if (CharacterSet.lineBreakCharacterSet().characterIsMember(sws.characterAtIndex(textOffset))
                        || CharacterSet.newlineCharacterSet().characterIsMember(sws.characterAtIndex(textOffset))) {
                    break;
                }
            }

            // When the scan did not move, one unit and its following code are added forward. At
            // the element end, the start moves back one instead, so a single character is still
            // selected.
            if (position.textOffset == textOffset) {
                if (textOffset < sws.getStringLength()) {
                    textOffset++;
                    if (sws.isFollowigCodeAtIndex(textOffset)) {
                        textOffset++;
                    }
                } else if (position.textOffset > 0) {
                    position.textOffset--;
                    if (sws.isFollowigCodeAtIndex(position.textOffset)) {
                        position.textOffset--;
                    }
                }
            }
            endPos = new TextPosition(swsaOffset, textOffset);
            validatePosition(endPos);
        } else {
            // For strokes, the range runs from the element start to the head of the next element.
            position.textOffset = 0;
            endPos = new TextPosition(++swsaOffset, 0);
        }
        // TextSelectUtil finally widens the range according to the kind of content around it.
        return TextSelectUtil.expandSelectRangeTextKind(stringWsArray, position, endPos, this, getLineTable());
    }

    /**
     * Normalizes a position in place to a valid caret location. Empty content gives (0,0). An
     * element index equal to the count keeps offset 0 when the last element ends in a newline;
     * otherwise it moves to the end of the last element. A larger index is clamped to the last
     * unit of the last element. An offset at the end of an element moves to the head of the next
     * element, and an offset beyond the length is recounted from the element start.
     */
    public void validatePosition(TextPosition position) {
        if (stringWsArray.getCount() == 0) {
            position.swsaOffset = 0;
            position.textOffset = 0;
        } else if (position.swsaOffset == stringWsArray.getCount()) {
            ImmutableStringWithStrokes lastSws = stringWsArray.textsAtIndex(position.swsaOffset - 1);
            if (lastSws.stringEndWithNewLineChar()) {
                position.textOffset = 0;
            } else {
                position.swsaOffset--;
                position.textOffset = lastSws.getLength();
            }
        } else if (position.swsaOffset > stringWsArray.getCount()) {
            position.swsaOffset = stringWsArray.getCount() - 1;
            ImmutableStringWithStrokes lastSws = stringWsArray.textsAtIndex(position.swsaOffset);
            if (lastSws.getLength() > 0) {
                position.textOffset = lastSws.getLength() - 1;
            } else {
                position.textOffset = 0;
            }
        }

        ImmutableStringWithStrokes sws = stringWsArray.textsAtIndex(position.swsaOffset);
        if (sws != null) {
            int length = sws.getLength();
            boolean moveToNextHead;
            // Example: elements a+LF and bc. (0,2) becomes (1,0), because the end of an element
            // that is not last counts as the head of the next.
            if (position.textOffset == length && position.swsaOffset < stringWsArray.getCount() - 1) {
                moveToNextHead = true;
            } else if (position.textOffset == length
                    && CharacterSet.newlineCharacterSet().characterIsMember(sws.characterAtIndex(length - 1))
                    && position.swsaOffset == stringWsArray.getCount() - 1) {
                // When the last element ends in a newline, the caret goes to the empty line after
                // it, one index past the last element.
                moveToNextHead = true;
            } else {
                // Example: element 0 has length 3 and the offset is 5; counting 5 units from (0,0)
                // lands in a later element.
                if (position.textOffset > sws.getLength()) {
                    int textOffset = position.textOffset;
                    position.textOffset = 0;
                    TextPosition newPos = positionFromPosition(position, textOffset);
                    position.swsaOffset = newPos.swsaOffset;
                    position.textOffset = newPos.textOffset;
                }
                moveToNextHead = false;
            }
            if (moveToNextHead) {
                position.swsaOffset++;
                position.textOffset = 0;
            }
        }
    }

    /**
     * Narrows the rectangle from the line table to the caret thickness along the writing
     * direction.
     */
    public RectF caretRectInWholeViewForPosition(TextPosition position) {
        RectF caretRect = lineTable.getRectOfTextPosition(position, this);
        if (getVerticalWriting()) {
            RectUtils.setHeight(caretRect, CARET_WIDTH);
        } else {
            RectUtils.setWidth(caretRect, CARET_WIDTH);
        }
        return caretRect;
    }

    /**
     * Inserts text, strokes or both at the selection. Text alone goes to insertText and strokes
     * alone to insertStrokes; when both are null, nothing happens. With both, a single element
     * holding the text and the strokes is inserted as one undo step.
     */
    public void insertText(String text, List<IHandwriteStrokes> mazecStrokes) {

        if (text != null && mazecStrokes == null) {
            insertText(text);
            return;

        } else if (text == null && mazecStrokes != null) {
            insertStrokes(mazecStrokes);
            return;

        } else if (text == null || mazecStrokes == null) {
            return;
        }
        getEditTextUndoManager().startEditTextTask("insertTextWithStrokes");

        duringInsertStringAndStrokes = true;

        TextPosition newInsPos = null;
        TextPosition spellingCheckStartPosition = null;
        int lineSeparRangeStart;
        List<StringAttributes> strAttrsArray = null;

        getModelManager().lock();
        try {

            // text と strokes を 1つの StringWithStrokes にしてから、 stringWsArray へ挿入
            Attributes insdayAttr = getAttributeForInsertTextOrStroke();

            if (!selectedRange.isEmpty()) {
                deleteBackwardCore();
            }

            // keep begin range for checking spelling
            spellingCheckStartPosition = getSelectedTextRange().getEnd();

            unitControllerDelegate.removeSpellErrorLocations(spellingCheckStartPosition);

            CharSequence normalizedLSeparatedLine = text;

            // The spell check after the insertion runs only when the text contains whitespace or a
            // newline.
            lineSeparRangeStart = StringUtils.indexOfCharacterSet(normalizedLSeparatedLine, CharacterSet.whitespaceAndNewlineCharacterSet());

            int attrsArraySize = normalizedLSeparatedLine.length();

            // Text attributes cover each UTF-16 unit, and stroke attributes below cover each
            // stroke; all entries of one kind share one object.
            if (insdayAttr != null) {
                int numOfC = attrsArraySize;
                strAttrsArray = new ArrayList<StringAttributes>(numOfC);

                StringAttributes strAttr = insdayAttr instanceof StringAttributes
                    ? new StringAttributes((StringAttributes) insdayAttr)  // clone
                    : new StringAttributes(insdayAttr);
                for (int i = 0; i < numOfC; i++) {

                    strAttrsArray.add(strAttr);
                }
            }

            List<StrokeAttributes> strkAttrsArray = null;
            if (insdayAttr != null) {
                StrokeAttributes strkAttr = new StrokeAttributes(insdayAttr);

                int numOfC = mazecStrokes.size();
                strkAttrsArray = new ArrayList<StrokeAttributes>(numOfC);
                for (int i = 0; i < numOfC; i++) {
                    strkAttrsArray.add(strkAttr);
                }
            }

            StringWithStrokes sws = new StringWithStrokes(normalizedLSeparatedLine, strAttrsArray, mazecStrokes, strkAttrsArray);
            // The new element carries no paragraph style of its own.
            sws.setParagraphStyle(null);
            newInsPos = stringWsArray.insertStringWs(sws, selectedRange.getEnd());

            // Heightの自動拡大による Widthの自動調整が有効でも、故意に文字を削除してサイズを小さくしたい場合を考慮
            needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(selectedRange.getEnd());

        } finally {
            getModelManager().unlock();
        }

        // Normalized before the caret is collapsed onto it, so the caret never sits at the end of
        // an element that ends in a newline.
        validatePosition(newInsPos);

        TextRange collapsedRange = textRangeFromPosition(newInsPos, newInsPos);
        setSelectedTextRange(collapsedRange);

        setModified(true);

        duringInsertStringAndStrokes = false;
        getEditTextUndoManager().endEditTextTask();

        if (UnTextUnit.isCheckSpellingWhenTyping()) {
            if (lineSeparRangeStart >= 0) {
                unitControllerDelegate.checkSpellingAt(spellingCheckStartPosition, null);
            }
        }

        return;
    }

    /**
     * 手書きストロークを選択位置に挿入する
     */
    public void insertStrokes(List<IHandwriteStrokes> inkStrokes) {

        // Inserts handwritten strokes at the selection as one undo step. All strokes share one
        // StrokeAttributes built from the insertion attributes, which are read before the
        // selection is deleted.
        if (inkStrokes == null) {
            return;
        }
        getEditTextUndoManager().startEditTextTask("insertStrokes");

        duringInsertStringAndStrokes = true;

        TextPosition newInsPos = null;

        getModelManager().lock();
        try {
            Attributes insdayAttr = getAttributeForInsertTextOrStroke();

            {
                StrokeAttributes strkAttr = null;
                if (insdayAttr != null) {
                    strkAttr = new StrokeAttributes(insdayAttr); // attribute for each stroke
                }

                // The attributes were taken above, before this deletion collapses the selection.
                if (!selectedRange.isEmpty()) {
                    deleteBackwardCore();
                }

                unitControllerDelegate.removeSpellErrorLocations(getSelectedTextRange().getEnd());

                List<StrokeAttributes> strokeAttributesArray = null;
                if (strkAttr != null) {
                    int numOfStrokes = inkStrokes.size();
                    strokeAttributesArray = new ArrayList<StrokeAttributes>(numOfStrokes);
                    for (int i = 0; i < numOfStrokes; i++) {
                        strokeAttributesArray.add(strkAttr);
                    }
                }

                newInsPos = stringWsArray.insertStrokes(inkStrokes, strokeAttributesArray, selectedRange.getEnd());

                // After insertion, each stroke's point count is passed to the ink settings for its
                // ink id, and its pen info is cleared.
                reduceInkInStrokes(inkStrokes);

                // Heightの自動拡大による Widthの自動調整が有効でも、故意に文字を削除してサイズを小さくしたい場合を考慮
                needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(selectedRange.getEnd());
            }
        } finally {
            getModelManager().unlock();
        }

        validatePosition(newInsPos);

        TextRange collapsedRange = textRangeFromPosition(newInsPos, newInsPos);
        setSelectedTextRange(collapsedRange);

        duringInsertStringAndStrokes = false;
        getEditTextUndoManager().endEditTextTask();

        setModified(true);

        return;
    }

    /**
     * Returns one entry per unit of the range: the strokes of stroke elements, and null for each
     * code point of text elements, so indexes line up with the characters. An empty range returns
     * null.
     */
    public List<IHandwriteStrokes> strokesInRange(TextRange textRange) {
        if ( textRange.isEmpty() ) {
            return null;
        }

        List<StringWithStrokes> subSwsArray = stringWsArray.getAsStringWsArrayWithRange(textRange);
        int numOfStrokes = subSwsArray.size();

        List<IHandwriteStrokes> subStrokesArray = new ArrayList<IHandwriteStrokes>(numOfStrokes);
        for (StringWithStrokes subStws : subSwsArray) {
            if (subStws.isRenderStrokes()) {
                subStrokesArray.addAll(subStws.getStrokes());

            } else {
                // text characters are represented by null
                int srkNum = subStws.getStringLengthUCS4();
                for (int i = 0; i < srkNum; i++) {
                    subStrokesArray.add(null);
                }
            }
        }

        return subStrokesArray;
    }

    /**
     * ParagraphTableを作成または更新します。
     * @param from 更新を開始する位置
     */
    public void makeParagraphTable(TextPosition from) {

        // The line table is wrapped in a list because the creator works on a list of tables. An
        // existing paragraph table is updated in place from from; otherwise a new one is created.
        List<LineTable> lts = new ArrayList<LineTable>();
        lts.add(lineTable);
		TaggedParagraphTableCreator creator = new TaggedParagraphTableCreator(unitControllerDelegate);
        if (_paragraphTable == null) {
            _paragraphTable = creator.createParagraphTable(lts, from);
        } else {
            creator.createParagraphTable(lts, from, _paragraphTable);
        }
    }

    public void remakeLineTable(TextPosition from) {
        remakeLineTable(from, false);
    }
    /**
     * Rebuilds the line table if it is marked for reconstruction. It sizes the text area from the
     * unit size, the padding and, when requested, the longest line, lays everything out in
     * remakeEachLineTable and computes the unit's minimum size. It then hands size checks and
     * redraws to the delegate on the UI thread. With isNeedsRemakeLineTableOnInit, the minimum
     * size is reported through checkUnitMinSizeOnInit instead.
     */
    public void remakeLineTable(TextPosition from, boolean isNeedsRemakeLineTableOnInit) {

        boolean verticalWriting = getVerticalWriting();

        // Length along the writing direction: the unit width for horizontal text, the height for
        // vertical text.
        float cycleSize;
        if (verticalWriting) {
            cycleSize = getUnitHeight();
        }
        else {
            cycleSize = getUnitWidth();
        }

        getModelManager().lock();
        SizeF unitMinSize = null;
        TextPosition backBufInkPassRedrawnPos;
        try {
            // Nothing is rebuilt or reported when the table is not marked; the finally block still
            // releases the lock.
            if (!lineTable.needsReconstruct) {
                return;
            }

            // 変更する前に再生成の必要性フラグをクリアする
            lineTable.needsReconstruct = false;
            // Clearing needsReconstruct first means a request made during the pass marks the table
            // again instead of being lost. isRemaking marks the pass as in progress, and the inner
            // finally clears it even if layout throws.
            lineTable.isRemaking = true;
            try {

                // Line index of from in the table before the rebuild; it is passed as the start
                // line to list numbering and to the paragraph mark data.
                int startLine = 0;
                if (null != from) {
                    startLine = lineTable.getLineIndex(from);
                }

                numberedListDataInitialize( startLine );

                List<HotSpotLocation> hotSpotLocations = HotSpotUtil.collectHotSpots( stringWsArray );

                setHotSpotLocations( hotSpotLocations );

                // Hot spots are still collected and reported, but when they are hidden, layout
                // proceeds as if there were none.
                if ( false == isVisibleHotSpots() ) {
                    hotSpotLocations = null;    // HotSpot情報は無いものとして動かす
                }

                if (null != unitControllerDelegate) {
                    unitControllerDelegate.remakeLineTableBefore();
                }
                // The self-adjustment request is consumed here whether or not
                // unitWidthSelfAdjustment is on.
                if (executeUnitWidthSelfAdjustmentBeforeReamkeLineTable) {
                    executeUnitWidthSelfAdjustmentBeforeReamkeLineTable = false;

                    if (unitWidthSelfAdjustment) {
                        float fontSize = defaultStringAttributes.getFontSize();
                        if (verticalWriting) {
                            // Vertical text uses top and bottom padding and no extra unit; the
                            // result may be capped by adjustWidthInsidePaper.
                            float tmpCycleSize = longestLineWidth() + (paddingRect.top + paddingRect.bottom) * fontSize;
                            if (null != unitControllerDelegate) {
                                tmpCycleSize = unitControllerDelegate.adjustWidthInsidePaper(tmpCycleSize);
                            }
                            if (cycleSize < tmpCycleSize) {
                                cycleSize = tmpCycleSize;
                            }
                        }
                        else {
                            float tmpCycleSize = longestLineWidth() + 1 + (paddingRect.left + paddingRect.right) * fontSize;
                            if (null != unitControllerDelegate) {
                                tmpCycleSize = unitControllerDelegate.adjustWidthInsidePaper(tmpCycleSize);
                            }
                            if (cycleSize < tmpCycleSize) {
                                cycleSize = tmpCycleSize;
                            }
                        }
                    }
                }
                // Clamps the length to the padding plus the width of one sample character.
                float unitScrollCycleMinSize = getUnitMinMinWidth();
                if (cycleSize < unitScrollCycleMinSize) {
                    cycleSize = unitScrollCycleMinSize;
                }

                float paddingCycleRect;
                float paddingUpDownRect;
                if (verticalWriting) {
                    paddingUpDownRect   = paddingRect.top;
                    paddingCycleRect = paddingRect.bottom;
                }
                else {
                    paddingUpDownRect   = paddingRect.left;
                    paddingCycleRect = paddingRect.right;
                }

                // Example: length 400, padding 0.5 and 0.5, font size 60 leaves 400 - 60 = 340 for
                // text.
                float unitDrawCycleSize  = cycleSize - (paddingUpDownRect + paddingCycleRect) * defaultStringAttributes.getFontSize();
                // The view rect starts at the padding offset. Its length along the writing
                // direction is clamped at 0, and across lines it spans the unit size minus
                // padding.
                RectF migLineTableViewRect = new RectF(paddingRect.left * defaultStringAttributes.getFontSize(),
                        paddingRect.top * defaultStringAttributes.getFontSize(),
                        0, 0);
                if (verticalWriting) {
                    RectUtils.setSize(migLineTableViewRect, getUnitWidth() - (paddingRect.left + paddingRect.right) * defaultStringAttributes.getFontSize(), Math.max(unitDrawCycleSize, 0));
                }
                else {
                    RectUtils.setSize(migLineTableViewRect, Math.max(unitDrawCycleSize, 0), getUnitHeight() - (paddingRect.top + paddingRect.bottom) * defaultStringAttributes.getFontSize());
                }

                TextPosition ltMakingFromPosition;

                // The returned position is where redrawing may start.
                ltMakingFromPosition = remakeEachLineTable(from, migLineTableViewRect, hotSpotLocations);

                {
                    // The minimum size is widened along the writing direction to the laid-out
                    // length plus padding.
                    unitMinSize = getUnitMinSize();
                    if (verticalWriting) {

                        // Vertical: laid-out height plus top and bottom padding.
                        float unitDrawHeight = migLineTableViewRect.height() + (paddingRect.top + paddingRect.bottom) * defaultStringAttributes.getFontSize();
                        if (unitMinSize.height < unitDrawHeight) {
                            unitMinSize.height = unitDrawHeight;
                        }
                    }
                    else {

                        float unitDrawWidth = migLineTableViewRect.width() + (paddingRect.left + paddingRect.right) * defaultStringAttributes.getFontSize();
                        if (unitMinSize.width < unitDrawWidth) {
                            unitMinSize.width = unitDrawWidth;
                        }
                    }
                }

                backBufInkPassRedrawnPos = ltMakingFromPosition;

                if (null != unitControllerDelegate) {
                    unitControllerDelegate.remakeLineTableAfter();
                }

                if ( null != hotSpotLocations )
                {
                    HotSpotUtil.setViewRectsIn( hotSpotLocations, lineTable, this );
                }

                // publish Paragraph mark
                createParagraphMarkRenderingData(startLine, EnumSet.allOf(MMJEdTrdParagraphMark.class));
            } finally {
                lineTable.isRemaking = false;
            }
        } finally {
            getModelManager().unlock();
        }

        // On init, the size check runs directly, with no redraw callbacks.
        if (isNeedsRemakeLineTableOnInit) {
            unitControllerDelegate.checkUnitMinSizeOnInit(unitMinSize);
        } else {
            // During an insertion the callbacks are skipped; the insertion itself leads to a later
            // rebuild.
            if (null != unitControllerDelegate && !duringInsertStringAndStrokes) {

                if (CmTaskManager.getInstance().isUIThread()) {
                    unitControllerDelegate.checkUnitMinSize( unitMinSize );

                    unitControllerDelegate.didEndMakingLineTable();

                    unitControllerDelegate.setNeedsDisplayFrom(backBufInkPassRedrawnPos);
                }
                else {
                    // From a background thread, the callbacks are posted to the UI thread. By then
                    // another change may have marked the table again, so the size is recomputed
                    // under the lock and the callbacks run only when no rebuild is pending. Errors
                    // are logged, not thrown, on the UI thread.
                    CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            SizeF tmpUnitMinSize = null;
                            getModelManager().lock();
                            try {
                                if (!lineTable.needsReconstruct) {
                                    tmpUnitMinSize = getUnitMinSize();
                                }
                            } finally {
                                getModelManager().unlock();
                            }
                            if (null != tmpUnitMinSize) {
                                try {
                                    unitControllerDelegate.checkUnitMinSize(tmpUnitMinSize);

                                    unitControllerDelegate.didEndMakingLineTable();

                                    unitControllerDelegate.setNeedsDisplayFrom(backBufInkPassRedrawnPos);
                                } catch (Throwable t) {
                                    CmLog.error(t, "RemakeLineTable");
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Lays out the whole content into a fresh line table and returns the position from which to
     * redraw: the start of the line before from. It walks the elements in order, splitting text
     * into lines with getFitColumnWidth and placing strokes with makeLineTableWithStrokes.
     * ltMakingCurrentPoint, maxLineHeight and previousPosition carry state between elements.
     * procedureForNextLine closes and aligns each finished line; the final line is closed here.
     */
    private TextPosition remakeEachLineTable( TextPosition from, RectF viewRect, List<HotSpotLocation> hotSpotLocations )
    {
        this.viewRectForLineTableMaking.set(viewRect);
        this.lineTable.setViewRectForLineTableMaking(viewRectForLineTableMaking);

        {
            this.verticalWritingOnRLT = getVerticalWriting();
            this.lineTable.verticalWriting = this.verticalWritingOnRLT;

            // Vertical lines start at the top right and are stacked leftward; horizontal ones
            // start at the top left and are stacked downward.
            if (verticalWritingOnRLT) {
                ltMakingCurrentPoint.set(viewRectForLineTableMaking.right, viewRectForLineTableMaking.top);
            }
            else {
                ltMakingCurrentPoint.set(RectUtils.getOrigin(viewRectForLineTableMaking));
            }

            previousPosition = null;

            _numberedListDataStack.clear();

            int fromIndex = 0;

            int lineCount = lineTable.getLineCount();
            // fromIndex is 0, so every line is removed and layout restarts from the first element.
            lineTable.removeLineInRange(new Range(fromIndex, lineCount - fromIndex));
            // The first line starts at the pen position, with the default font size as its
            // cross-axis size until content sets it.
            LineInfo info = lineTable.addLineInfoToLast();
            info.origin.set(ltMakingCurrentPoint);
            if (verticalWritingOnRLT) {
                info.size.set(getDefaultFontHeight(), 0);
            }
            else {
                info.size.set(0, getDefaultFontHeight());
            }

            info.position = new TextPosition(0, 0);

            info.paragraphTop = true;

            maxLineHeight = 0;
            StringWithStrokes s = null;

            for (int t = info.position.swsaOffset; t < stringWsArray.getCount(); t++) {

                s = stringWsArray.textsAtIndex(t);

                // Hot spots for this element index are attached and old line references are
                // cleared, since each pass records them anew.
                s.setHotSpotRanges( HotSpotUtil.extractHotSpots( hotSpotLocations, t ) );
                s.clearLineRefArray();

                // A line without a style source takes the previous line's source when that line
                // does not end a paragraph; otherwise this element becomes the source.
                if (info.stringWsReferingParagraphStyle == null) {
                    LineInfo info2nd = get2ndLastLineInfo();
                    if (info2nd != null && !info2nd.endOfParagraph) {
                        // continuation of the previous paragraph
                        info.stringWsReferingParagraphStyle = info2nd.stringWsReferingParagraphStyle;
                        info.swsaIndexReferingParagraphStyle = info2nd.swsaIndexReferingParagraphStyle;
                    } else {
                        info.stringWsReferingParagraphStyle = s;
                        info.swsaIndexReferingParagraphStyle = t;
                    }
                }

                // When the current line starts in this element, the pen moves to the paragraph's
                // indent: the first-line indent at a paragraph top, the continuation indent
                // otherwise.
                if (info.position.swsaOffset == t) {
                    LineInfo info2nd = get2ndLastLineInfo();
                    boolean isTopOfParagraph = (info2nd == null) || info2nd.endOfParagraph;
                    info.paragraphTop = isTopOfParagraph;
                    if (verticalWritingOnRLT) {
                        ltMakingCurrentPoint.y = adjustForLeftIndent(info, ltMakingCurrentPoint, isTopOfParagraph);
                    }
                    else {
                        ltMakingCurrentPoint.x = adjustForLeftIndent(info, ltMakingCurrentPoint, isTopOfParagraph);
                    }
                }

                if (!s.isRenderStrokes()) {

                    CharSequence subString = s.getCharSequence();
                    if (subString != null && subString.length() != 0) {

                        RectF lineRect = new RectF();

                        int columnWidthOffset = 0;
                        // Each pass of this loop places one line segment of the element's
                        // remaining text. The loop ends once the element is used up or its newline
                        // has been placed.
                        while(true){
                            boolean isColumnTopOfColumn = false;
                            if (verticalWritingOnRLT) {
                                isColumnTopOfColumn = (ltMakingCurrentPoint.y == viewRectForLineTableMaking.top);
                            }
                            else {
                                isColumnTopOfColumn = (ltMakingCurrentPoint.x == viewRectForLineTableMaking.left);
                            }

                            // At the start of the text area, the indent is applied again; the line
                            // counts as a paragraph top when the previous line ended in a newline.
                            if (isColumnTopOfColumn) {
                                LineInfo info2nd = get2ndLastLineInfo();
                                boolean lastLineIsNewLineChar = info2nd==null || info2nd.endIsNewLineChar;
                                if (verticalWritingOnRLT) {
                                    ltMakingCurrentPoint.y = adjustForLeftIndent(info, ltMakingCurrentPoint, lastLineIsNewLineChar);
                                }
                                else {
                                    ltMakingCurrentPoint.x = adjustForLeftIndent(info, ltMakingCurrentPoint, lastLineIsNewLineChar);
                                }
                            }
                            // The first newline in the remaining text decides later whether the
                            // paragraph ends; the value is '\0' when there is none.
                            int newLineIndex = StringUtils.indexOfCharacterSet(subString, CharacterSet.newlineCharacterSet());
                            char endCharOfLineString = (-1 != newLineIndex) ? subString.charAt(newLineIndex)
                                    : '\0';

                            // True at the very start of the line, where getFitColumnWidth must
                            // place at least one character.
                            boolean isLineHeadOfColumn = false;
                            if (verticalWritingOnRLT) {
                                isLineHeadOfColumn = (ltMakingCurrentPoint.y == info.origin.y);
                            }
                            else {
                                isLineHeadOfColumn = (ltMakingCurrentPoint.x == info.origin.x);
                            }
                            // Number of UTF-16 units that fit before the right limit, after break
                            // opportunities and kinsoku.
                            int columnCountOfLine = getFitColumnWidth(subString, ltMakingCurrentPoint, getRightLimitXPosition(info.getParagraphStyle()), s, columnWidthOffset, isLineHeadOfColumn);

                            boolean isEndCRLFWarpedOff = false;

                            // Example: the rest is ab+LF and 2 units fit. The LF is added to the
                            // same segment, giving 3, so a newline never starts a line on its own.
                            if (subString.length() > columnCountOfLine &&
                                    CharacterSet.newlineCharacterSet().characterIsMember(subString.charAt(columnCountOfLine))) {
                                // the newline character belongs to this line
                                columnCountOfLine++;
                            }

                            CharSequence lineString = subString.subSequence(0, columnCountOfLine);
                            newLineIndex = StringUtils.indexOfCharacterSet(lineString, CharacterSet.newlineCharacterSet());
                            if (columnCountOfLine > 0) {

                                TextLine lineRefWithoutNewLine = null;
                                // A segment ending in a newline is measured without the newline. A
                                // segment that is only the newline is handled separately below.
                                if (-1 != newLineIndex) {
                                    // the text line without the trailing newline character
                                    int end = columnWidthOffset + columnCountOfLine - 2;

                                    if (columnCountOfLine > 1) {
                                        lineRefWithoutNewLine = createTextLine(s, columnWidthOffset, end);
                                    } else {
                                        // newline character only
                                        isEndCRLFWarpedOff = true;
                                    }
                                }

                                TextLine lineRef;
                                if ( !isEndCRLFWarpedOff ) {

                                    // end is inclusive: offset 4 with 3 units covers units 4 to 6.
                                    int end = columnWidthOffset + columnCountOfLine - 1;
                                    lineRef = createTextLine(s, columnWidthOffset, end);
                                    RectUtils.setOrigin(lineRect, 0,0);
                                    if ( null == lineRefWithoutNewLine ) {
                                        RectUtils.setSize(lineRect, s.getImageSize(lineRef, defaultTextPaint, defaultStringAttributes));
                                        if (verticalWritingOnRLT) {
                                            // 縦書きの時はwidthとheightを入れ替える
                                            RectUtils.setSize(lineRect, lineRect.height(), lineRect.width());
                                        }

                                        // The segment's line reference is recorded on the element
                                        // with its start position, and the cross-axis size becomes
                                        // the largest font size in the segment.
                                        s.appendLineRef(lineRef, new TextPosition(t, columnWidthOffset));
                                        if (verticalWritingOnRLT) {
                                            RectUtils.setWidth(lineRect, getMaxAttributeFontSize(s, columnWidthOffset, end));
                                        }
                                        else {
                                            RectUtils.setHeight(lineRect, getMaxAttributeFontSize(s, columnWidthOffset, end));
                                        }
                                    } else {
                                        RectUtils.setSize( lineRect, s.getImageSize(lineRefWithoutNewLine, defaultTextPaint, defaultStringAttributes));
                                        if (verticalWritingOnRLT) {
                                            RectUtils.setSize(lineRect, lineRect.height(), lineRect.width());
                                        }

                                        s.appendLineRef(lineRefWithoutNewLine, new TextPosition(t, columnWidthOffset));
                                        if (verticalWritingOnRLT) {
                                            RectUtils.setWidth(lineRect, getMaxAttributeFontSize(s, columnWidthOffset, columnWidthOffset + columnCountOfLine - 2));
                                        }
                                        else {
                                            RectUtils.setHeight(lineRect, getMaxAttributeFontSize(s, columnWidthOffset, columnWidthOffset + columnCountOfLine - 2));
                                        }
                                    }
                                }
                                else {
                                    // newline character only: the line height is the font size of the newline
                                    StringAttributes attr = s.getStringAttributesAtIndex(columnWidthOffset);
                                    // A newline-only segment takes the font size of its own
                                    // newline as height, or the default size when it has none.
                                    float fontSize = getDefaultFontHeight();
                                    if ( attr.isUseFontSize() ) {
                                        fontSize = attr.getFontSize();
                                    }

                                    if (verticalWritingOnRLT) {
                                        lineRect.set(0, 0, fontSize, 0);
                                    }
                                    else {
                                        lineRect.set(0, 0, 0, fontSize);
                                    }

                                    if ( maxLineHeight < fontSize ) {
                                        maxLineHeight = fontSize;
                                    }

                                    // An empty TextLine is recorded for the newline segment, and
                                    // lineRef is null, so constructColumnTable builds a single
                                    // empty column.
                                    s.appendLineRef(new TextLine(verticalWritingOnRLT), new TextPosition(t, columnWidthOffset));
                                    lineRef = null;
                                }

                                // columnWidthOffset counts units of the element consumed so far;
                                // subString keeps what is left.
                                columnWidthOffset += columnCountOfLine;
                                constructColumnTable(info, ltMakingCurrentPoint, lineRef, lineString, s);

                                subString = subString.subSequence(columnCountOfLine, subString.length());

                                if (verticalWritingOnRLT) {
                                    ltMakingCurrentPoint.y += lineRect.height();
                                }
                                else {
                                    ltMakingCurrentPoint.x += lineRect.width();
                                }
                                if (maxLineHeight < (verticalWritingOnRLT ? lineRect.width() : lineRect.height())) {
                                    maxLineHeight = verticalWritingOnRLT ? lineRect.width() : lineRect.height();
                                }
                            }

                            // True when the segment's newline is its last unit, which ends the
                            // visual line.
                            boolean isLastColumnInLine = (-1 != newLineIndex) && ((newLineIndex+1) == columnCountOfLine);

                            // The rest of the element fit on this line without a newline. The line
                            // stays open for the next element, and its size is recorded from what
                            // is placed so far.
                            if ( (0 != columnCountOfLine) && (0 == subString.length()) && !isLastColumnInLine ) {

                                if (verticalWritingOnRLT) {
                                    // When nothing taller was measured, the line keeps its current
                                    // cross-axis size.
                                    if ( maxLineHeight < 0.0001 )
                                    {
                                        maxLineHeight = info.size.width;
                                    }

                                    info.size.set( maxLineHeight, lineRect.height() );
                                }
                                else {
                                    if ( maxLineHeight < 0.0001 ) {
                                        maxLineHeight = info.size.height;
                                    }

                                    info.size.set( lineRect.width(), maxLineHeight );
                                }
                            } else {

                                // Otherwise the line must end here, either because nothing more
                                // fits or because a newline was placed.
                                StringWithStrokes prevSws = null;
                                if ( null != previousPosition ) {
                                    prevSws = stringWsArray.textsAtIndex( previousPosition.swsaOffset );
                                }
                                int previoseLineNum = 0;
                                int remainUTF32Char = 0;
                                // remainUTF32Char is the distance from the start of the previous
                                // element's last line reference to its max index; the kinsoku move
                                // below requires it to be above 1.
                                if ((prevSws != null) && ((previoseLineNum = prevSws.getLineRefCount()) != 0)) {
                                    int unicodeChar_tmpInt = prevSws.getLineRefTextPosition(previoseLineNum-1).textOffset;
                                    int prevMaxIndex = prevSws.getMaxIndex();

                                    remainUTF32Char = prevMaxIndex - unicodeChar_tmpInt;
                                }

                                boolean isKinsokuProcessed = false;

                                // Line-head kinsoku: nothing fit, the next character may not begin
                                // a line, the segment is at the start of its element and an
                                // earlier item exists. The previous line's last item is moved down
                                // to go with that character.
                                if ((0 == columnCountOfLine) &&
                                        (0 != subString.length()) &&
                                        CharacterSet.kinsokuAtBeginCharacterSet().characterIsMember(subString.charAt(0)) &&
                                        (0 == columnWidthOffset) &&
                                        (previousPosition != null) &&
                                        (remainUTF32Char > 1)
                                ) {

                                    // 行頭禁則: 前の行の最後の要素を次の行へ送る

                                    if ( prevSws.isRenderStrokes() ) {

                                        // move the last stroke of the previous line to the new line
                                        procedureForNextLine(info, previousPosition.swsaOffset, previousPosition.textOffset, false);

                                        // The previous line's last stroke is placed again at the
                                        // head of the new line, sized as in
                                        // makeLineTableWithStrokes.
                                        IHandwriteStrokes handwriteStroke = prevSws.getStrokes().get(previousPosition.textOffset);
                                        StrokeAttributes strokeAttribute = prevSws.getStrokeAttributes().get(previousPosition.textOffset);

                                        RectF rect = getRenderingStrokesBounds(handwriteStroke, strokeAttribute);
                                        float cutOffHeight = getCutOffHeight(handwriteStroke, strokeAttribute);

                                        // procedureForNextLine appended a line, so the last line
                                        // is now the target.
                                        info = lineTable.getLastLineInfo();

                                        ColumnInfo columnInfoRef = info.getColumnTable().addColumnInfoToLast();
                                        if (verticalWritingOnRLT) {
                                            columnInfoRef.origin.set(ltMakingCurrentPoint.x, ltMakingCurrentPoint.y + rect.left);
                                            columnInfoRef.size.set(cutOffHeight, rect.width());
                                            ltMakingCurrentPoint.y += rect.right;
                                        }
                                        else {
                                            columnInfoRef.origin.set(ltMakingCurrentPoint.x + rect.left, ltMakingCurrentPoint.y);
                                            columnInfoRef.size.set(rect.width(), cutOffHeight);
                                            ltMakingCurrentPoint.x += rect.right;
                                        }

                                        if ( maxLineHeight < cutOffHeight ) {
                                            maxLineHeight = cutOffHeight;
                                        }

                                        isKinsokuProcessed = true;

                                    } else {

                                        // move the last character of the previous line to the new line

                                        TextPosition tailLineRefTextPosition = prevSws.getLineRefTextPosition(prevSws.getLineRefCount()-1);
                                        // The last character's column is moved: it is removed from
                                        // the previous line and appended to the new one with the
                                        // same size, and its unit range is cut off the last run
                                        // into a new line reference.
                                        int maxIndex = prevSws.getMaxIndex();

                                        Range prevSws_lastRange = new Range( tailLineRefTextPosition.textOffset, maxIndex - tailLineRefTextPosition.textOffset);

                                        if ( 0 != prevSws_lastRange.length ) {

                                            procedureForNextLine(info, previousPosition.swsaOffset, previousPosition.textOffset, false);

                                            // After procedureForNextLine, the previous line is the
                                            // second to last.
                                            LineInfo prevLineInfo = lineTable.getLineInfoAtIndex(lineTable.getLineCount()-2);
                                            ColumnInfo _tmpRemovedColumnInfo = prevLineInfo.getColumnTable().removeLastColumnInfo();

                                            info = lineTable.getLastLineInfo();
                                            ColumnInfo addedColumnInfo = info.getColumnTable().addColumnInfoToLast();

                                            addedColumnInfo.origin.set(ltMakingCurrentPoint);
                                            addedColumnInfo.size.set(_tmpRemovedColumnInfo.size);

                                            TextLine lastLineRef = prevSws.getLineRef(prevSws.getLineRefCount() - 1);
                                            Range lastRange = lastLineRef.runs.get(lastLineRef.runs.size() - 1);

                                            TextLine newLineRefForLastLine = new TextLine(verticalWritingOnRLT);
                                            int _tmpRemovedUTF32CharLen = _tmpRemovedColumnInfo.unitNum;
                                            // Example: last run (10,5) and a removed column of 1
                                            // unit. The new reference covers (14,1) and the old
                                            // run shrinks to (10,4); a run left empty is removed.
                                            Range newLastRange = new Range((lastRange.location + lastRange.length - _tmpRemovedUTF32CharLen), _tmpRemovedUTF32CharLen);
                                            newLineRefForLastLine.runs.add(newLastRange);

                                            prevSws.appendLineRef(newLineRefForLastLine, new TextPosition(previousPosition.swsaOffset, (lastRange.location + lastRange.length - _tmpRemovedUTF32CharLen)));

                                            lastRange.length -= _tmpRemovedUTF32CharLen;
                                            if (0 == lastRange.length) {
                                                lastLineRef.runs.remove( lastLineRef.runs.size()-1 );
                                            }

                                            if (verticalWritingOnRLT) {
                                                ltMakingCurrentPoint.y += addedColumnInfo.size.height;
                                            }
                                            else {
                                                ltMakingCurrentPoint.x += addedColumnInfo.size.width;
                                            }

                                            isKinsokuProcessed = true;
                                        }
                                    }
                                }

                                // A normal break closes the line and starts the next one at this
                                // element and offset.
                                if (!isKinsokuProcessed) {
                                    procedureForNextLine(info, t, columnWidthOffset, isLastColumnInLine);
                                }

                                info = lineTable.getLastLineInfo();

                                // Without a newline, the loop goes on with the same element's
                                // remaining text.
                                if ( !isLastColumnInLine ) {
                                    continue;
                                }

                                // the line ends with a newline character
                                LineInfo prevLineInfo = get2ndLastLineInfo();
                                // Any newline character marks the closed line, but only a
                                // character outside the line separator set ends the paragraph.
                                prevLineInfo.endIsNewLineChar = true;
                                if (!lineSeparatorCharSet.characterIsMember(endCharOfLineString)) {

                                    prevLineInfo.endOfParagraph = true;
                                }

                                // After a newline, the next line starts at the head of the next
                                // element, and its style source is set again when that element is
                                // processed.
                                info.position = new TextPosition(t + 1, 0 );
                                // paragraph style will be set at generating text line
                                info.stringWsReferingParagraphStyle = null;
                                info.swsaIndexReferingParagraphStyle = -1;
                            }

                            // Records the last unit of this element for kinsoku on the next
                            // element.
                            previousPosition = new TextPosition(t, s.getLength()-1);
                            break;
                        }
                    }
                } else {

                    // for strokes

                    info = makeLineTableWithStrokes(info, s, t);
                }
            }

            // Closes the last line: its length along the direction is the pen advance, and its
            // cross-axis size is the tallest item, or its initial size when nothing was measured.
            if (verticalWritingOnRLT) {
                if ( maxLineHeight < 0.0001 ) {
                    maxLineHeight = info.size.width;
                }

                info.size.set( maxLineHeight, ltMakingCurrentPoint.y - info.origin.y );
            }
            else {

                if ( maxLineHeight < 0.0001 ) {
                    maxLineHeight = info.size.height;
                }

                info.size.set( ltMakingCurrentPoint.x - info.origin.x, maxLineHeight );
            }

            // As in procedureForNextLine, vertical lines move left by their width plus half the
            // spacing, and horizontal ones move down by half the spacing.
            if (verticalWritingOnRLT) {
                info.origin.x -= maxLineHeight;
                info.origin.x -= ((lineSpacing * maxLineHeight) / 2.f);
                ltMakingCurrentPoint.x = info.origin.x;
            }
            else {
                info.origin.y += ((lineSpacing * maxLineHeight) / 2.f);
                ltMakingCurrentPoint.y = info.origin.y;
            }

            // For last line
            // The last line may have its paragraphStyle.
            if(info.getParagraphStyle() == null && lineTable.getLineCount() > 1) {
                // An empty last line after a newline has no style source, so it borrows the
                // previous line's. It is a paragraph top exactly when that line ended a paragraph.
                LineInfo prevInfo = lineTable.getLineInfoAtIndex(lineTable.getLineCount()-2); //-2 means prevInfo.
                info.stringWsReferingParagraphStyle = prevInfo.stringWsReferingParagraphStyle;
                info.swsaIndexReferingParagraphStyle = prevInfo.swsaIndexReferingParagraphStyle;
                info.paragraphTop = prevInfo.endOfParagraph;
            }

            postProcessOneLineProcessed(info);

            // The selection is normalized against the new content, for example after deletions.
            validateSelectedRange();

            previousPosition = null;

            return positionOneLinePrevFrom(from);
        }
    }

    /**
     * Places each stroke of a strokes element as one column. A stroke whose scaled right edge
     * would pass the right limit first closes the current line. The pen advances by that right
     * edge, and the column's cross-axis size is the cut-off height, which also updates
     * maxLineHeight. Returns the line the last stroke landed on.
     */
    private LineInfo makeLineTableWithStrokes(LineInfo infoForLineWithStrokes, ImmutableStringWithStrokes specifiedSws, int swsaOffset) {

        LineInfo info = infoForLineWithStrokes;
        List<IHandwriteStrokes> strokes = specifiedSws.getStrokes();
        List<StrokeAttributes> strokesAttr = specifiedSws.getStrokeAttributes();

        for (int i = 0; i < strokes.size(); i++) {
            IHandwriteStrokes handwriteStroke = strokes.get(i);
            StrokeAttributes strokeAttribute = strokesAttr.get(i);

            RectF rect = getRenderingStrokesBounds(handwriteStroke, strokeAttribute);
            float cutOffHeight = getCutOffHeight(handwriteStroke, strokeAttribute);

            // jump to fresh new line
            if ((verticalWritingOnRLT ? ltMakingCurrentPoint.y + rect.right : ltMakingCurrentPoint.x + rect.right) > getRightLimitXPosition(info.getParagraphStyle())) {
                // The new line is a paragraph top only if the closed line already ended in a
                // newline.
                boolean isLastStrokeInLine = (info.endIsNewLineChar);
                procedureForNextLine(info, swsaOffset, i, isLastStrokeInLine);

                info = lineTable.getLastLineInfo();
            }

            ColumnInfo columnInfoRef = info.getColumnTable().addColumnInfoToLast();
            if (verticalWritingOnRLT) {
                columnInfoRef.origin.set(ltMakingCurrentPoint.x, ltMakingCurrentPoint.y + rect.left);
                columnInfoRef.size.set(cutOffHeight, rect.width());
                ltMakingCurrentPoint.y += rect.right;
            }
            else {
                columnInfoRef.origin.set(ltMakingCurrentPoint.x + rect.left, ltMakingCurrentPoint.y);
                columnInfoRef.size.set(rect.width(), cutOffHeight);
                ltMakingCurrentPoint.x += rect.right;
            }

            if (maxLineHeight < cutOffHeight) {
                maxLineHeight = cutOffHeight;
            }
        }

        // The last stroke index is recorded for kinsoku on the next element.
        previousPosition = new TextPosition(swsaOffset, strokes.size()-1);

        return info;
    }

    /**
     * Builds the list prefix for a paragraph's first line. For numbered lists, the counter stack
     * follows the paragraph's level: a deeper level pushes a new counter, the same level
     * increments the top one, and a shallower level pops until a counter at or below it remains.
     * Example: levels 0, 0, 1, 0 create level 0, increment it, push level 1, then pop and
     * increment level 0. The prefix gets the paragraph's common attributes and is stored for its
     * start line.
     */
    private void createExpressionOfParagraph(ParagraphInfo paragInfo) {
        ParagraphStyle paraStyle = paragInfo.getParagraphStyle();
        if (paraStyle == null)
        {
            return;
        }

        NumberedListData numberedListData = null;
        if (ParagraphStyle.ListKind.NumberedList == paraStyle.getListKind())
        {
            numberedListData = ListUtils.getLast(_numberedListDataStack);
            // An empty stack starts a counter at this level.
            if (null == numberedListData)
            {
                numberedListData = new NumberedListData();
                numberedListData.levelForThisList = paraStyle.getListLevel();
                _numberedListDataStack.add(numberedListData);

            }
            else if (numberedListData.levelForThisList == paraStyle.getListLevel())
            {
                numberedListData.incrementOrder();
            }
            else if (numberedListData.levelForThisList > paraStyle.getListLevel())
            {
                do
                {
                    _numberedListDataStack.remove(_numberedListDataStack.size() - 1);
                    numberedListData = ListUtils.getLast(_numberedListDataStack);
                }
                while (null != numberedListData && numberedListData.levelForThisList > paraStyle.getListLevel());

                // When popping emptied the stack, counting restarts with a new entry at this
                // level.
                if (null == numberedListData)
                {
                    numberedListData = new NumberedListData();
                    numberedListData.levelForThisList = paraStyle.getListLevel();
                    _numberedListDataStack.add(numberedListData);
                }
                else if (numberedListData.levelForThisList < paraStyle.getListLevel())
                {
                    numberedListData = new NumberedListData();
                    numberedListData.levelForThisList = paraStyle.getListLevel();
                    _numberedListDataStack.add(numberedListData);
                }
                else
                {
                    numberedListData.incrementOrder();
                }
            }
            else if (numberedListData.levelForThisList < paraStyle.getListLevel())
            {
                numberedListData = new NumberedListData();
                numberedListData.levelForThisList = paraStyle.getListLevel();
                _numberedListDataStack.add(numberedListData);

            }
        }

        // Paragraphs that are not numbered pass a null counter; a null prefix means nothing is
        // stored.
        String listPrefix = paraStyle.createListPrefixString(numberedListData);

        if (null != listPrefix)
        {
            TextRange paragraphRange = paragInfo.getParagraphRange(Arrays.asList(lineTable), false, this.stringWsArray);
            // pFlag is passed to getAttributesInRange and then decides which properties
            // overwriteOtherAttributes copies into the prefix attributes.
            EnumSet<Attributes.PropertyFlag> pFlag = EnumSet.noneOf(Attributes.PropertyFlag.class);
            Attributes attr = getAttributesInRange(paragraphRange, pFlag);
            MutableStringAttributes insdayAttr = new MutableStringAttributes();
            if (attr != null)
            {
                StringAttributes paragAtti = new StringAttributes(attr);
                insdayAttr.overwriteOtherAttributes(paragAtti, pFlag);
            }
            // A standalone element with one line reference over the whole prefix is built, so the
            // prefix can be drawn like a line of text.
            StringWithStrokes tempStringWithStrokes = new StringWithStrokes(listPrefix, Arrays.asList(insdayAttr));
            TextLine lineRef = new TextLine(verticalWritingOnRLT);
            lineRef.runs.add(new Range(0, listPrefix.length()));
            tempStringWithStrokes.appendLineRef(lineRef, new TextPosition(0, 0));
            setListPrefixSnapshot(tempStringWithStrokes, paragInfo.startLine.lineNo);

        }

        return;
    }

    /**
     * 段落マークの描画データを生成する
     * @param fromLineNo
     * @param dataToCreate
     */
    private void createParagraphMarkRenderingData(int fromLineNo, EnumSet<MMJEdTrdParagraphMark> dataToCreate)
    {

        if (getParagraphTable() == null)
        {
            return;
        }

        clearRenderingDataAfter(0, dataToCreate);

        int startParagraphIndex = getParagraphTable().GetParagraphIndexFromLineLocation(new ParagraphInfo.LineLocation(0, 0));
        int endParagraphIndex = getParagraphTable().count();
        ParagraphInfo paragInfoPrev = null;
        for (int i = startParagraphIndex; i < endParagraphIndex; i++)
        {

            if (dataToCreate.contains(MMJEdTrdParagraphMark.HeadCharOfListing))
            {
                ParagraphInfo paragInfo = getParagraphTable().paragraphInfoAt(i);
                createExpressionOfParagraph(paragInfo);

            }

            if (dataToCreate.contains(MMJEdTrdParagraphMark.Voice))
            {
                ParagraphInfo paragInfo = getParagraphTable().paragraphInfoAt(i);
                ParagraphStyle prevParagStyle;
                if (paragInfoPrev != null)
                {
                    prevParagStyle = paragInfoPrev.getParagraphStyle();
                }
                else
                {
                    prevParagStyle = null;
                }

                // The last paragraph gets no voice mark when its style object is the same object
                // as the previous paragraph's.
                if (i == endParagraphIndex - 1 && paragInfo.getParagraphStyle() == prevParagStyle)
                {
                }
                else
                {
                    // The delegate decides whether the paragraph carries a voice tag; the mark is
                    // stored under the paragraph's start line.
                    if (unitControllerDelegate.hasTag(MMJEdTrdParagraphMark.Voice, paragInfo))
                    {
                        setParagraphMarkOfLine(MMJEdTrdParagraphMark.Voice, paragInfo.startLine.lineNo);
                    }
                }
                paragInfoPrev = paragInfo;
            }
        }

    }

    private void numberedListDataInitialize(int startLineNo)
    {
    }

    /**
     * List prefix elements keyed by the line number of their paragraph's first line.
     */
    SparseArray<StringWithStrokes> _listPrefixSnapshot = new SparseArray<StringWithStrokes>();
    private void setListPrefixSnapshot(StringWithStrokes value,int lineNo)
    {
        _listPrefixSnapshot.put(lineNo, value);
    }
    public StringWithStrokes getListPrefixSnapshot(int lineNo)
    {
        return _listPrefixSnapshot.get(lineNo);
    }
    /**
     * Removes snapshots for lines from lineNo on; a lineNo of 0 or less clears all of them.
     * Returns true in every case.
     */
    private boolean clearListPrefixSnapshot(int lineNo)
    {
        boolean success = false;
        if (lineNo > 0)
        {
            int count = _listPrefixSnapshot.size();

            // remove from the end so that the remaining indexes stay valid
            for (int i = count - 1; i >= 0; i--)
            {
                // Iterating downward keeps the indexes still to be visited valid after removeAt.
                if (_listPrefixSnapshot.keyAt(i) >= lineNo)
                {
                    _listPrefixSnapshot.removeAt(i);
                }
            }
        }
        else
        {
            _listPrefixSnapshot.clear();
        }
        success = true;
        return success;
    }

    /**
     * Right wrap limit: the right edge of the text area, or its bottom in vertical writing, minus
     * the right indent in font-size units. Example: edge 500, indent 2, font size 60 gives 380.
     * paragStyle must not be null.
     */
    private float getRightLimitXPosition(ParagraphStyle paragStyle) {
        float rightLimitXPosisiton;
        if (verticalWritingOnRLT) {
            rightLimitXPosisiton = viewRectForLineTableMaking.bottom;
        }
        else {
            rightLimitXPosisiton = viewRectForLineTableMaking.right;
        }
        if (paragStyle.indentIsSet()) {
            rightLimitXPosisiton -= (paragStyle.getRightIndent() * defaultStringAttributes.getFontSize());
        }
        return rightLimitXPosisiton;
    }

    /**
     * Returns the pen coordinate along the line after the left indent is applied. Without indents,
     * the coordinate is returned unchanged. With indents, it is the left (or top) of the text area
     * plus the indent in font-size units, using the first-line indent at a paragraph top and the
     * continuation indent otherwise; the line origin is moved there too.
     */
    private float adjustForLeftIndent(LineInfo lineInfo, PointF lineInsdayPoint, boolean isTopOfParagraph) {
        float adjustedX;
        if (verticalWritingOnRLT) {
            adjustedX = lineInsdayPoint.y;
        }
        else {
            adjustedX = lineInsdayPoint.x;
        }
        if (lineInfo.getParagraphStyle().indentIsSet()) {
            float indentRatio = isTopOfParagraph ? lineInfo.getParagraphStyle().getTotalLeftIndent()
                    : lineInfo.getParagraphStyle().getTotalLeftIndentExcept1stLine();
            if (verticalWritingOnRLT) {
                adjustedX = (viewRectForLineTableMaking.top + (indentRatio * defaultStringAttributes.getFontSize()));
            }
            else {
                adjustedX = (viewRectForLineTableMaking.left + (indentRatio * defaultStringAttributes.getFontSize()));
            }
            if (verticalWritingOnRLT) {
                lineInfo.origin.set( lineInsdayPoint.x, adjustedX );
            }
            else {
                lineInfo.origin.set( adjustedX, lineInsdayPoint.y );
            }
        }
        return adjustedX;
    }

    /**
     * Aligns a finished line and its columns. Centered and right-aligned lines move their origin
     * into the free space of the text area, and their columns shift by that amount less the left
     * indent. Example: area width 400, line width 100, no indent: a centered line starts 150 in, a
     * right-aligned one 300 in. Columns are then placed across the line: horizontally on a common
     * baseline, vertically centered in the line's width.
     */
    private void postProcessOneLineProcessed(LineInfo lineInfoJustMade) {
        float alignmentAdjustLineBasePosition = 0;
        float alignmentAdjustLineStartPosition = 0;
        float alignmentAdjustColumnLength = 0;
        float columnFontHeight_divide_delta = 0;
        if (lineInfoJustMade.getParagraphStyle() != null) {
            float textMargin = lineInfoJustMade.getParagraphStyle().getTotalLeftIndent();
            // Lines after the first of a paragraph use the continuation indent.
            if (!lineInfoJustMade.paragraphTop) {
                textMargin = lineInfoJustMade.getParagraphStyle().getTotalLeftIndentExcept1stLine();
            }
            if (verticalWritingOnRLT) {
                alignmentAdjustLineBasePosition = viewRectForLineTableMaking.top ;
                columnFontHeight_divide_delta = viewRectForLineTableMaking.height();
            }
            else {
                alignmentAdjustLineBasePosition = viewRectForLineTableMaking.left ;
                columnFontHeight_divide_delta = viewRectForLineTableMaking.width();
            }

            // Other alignments leave both adjustments at 0 and the line as laid out.
            switch(lineInfoJustMade.getParagraphStyle().getAlign()){
                case Centering:
                    if (verticalWritingOnRLT) {
                        alignmentAdjustLineStartPosition = (columnFontHeight_divide_delta - lineInfoJustMade.size.height) / 2;
                    }
                    else {
                        alignmentAdjustLineStartPosition = (columnFontHeight_divide_delta - lineInfoJustMade.size.width) / 2;
                    }
                    alignmentAdjustColumnLength = alignmentAdjustLineStartPosition - defaultStringAttributes.getFontSize() * textMargin;
                    break;
                case Right:
                    if (verticalWritingOnRLT) {
                        alignmentAdjustLineStartPosition = columnFontHeight_divide_delta  - lineInfoJustMade.size.height ;
                    }
                    else {
                        alignmentAdjustLineStartPosition = columnFontHeight_divide_delta  - lineInfoJustMade.size.width ;
                    }
                    alignmentAdjustColumnLength = alignmentAdjustLineStartPosition - defaultStringAttributes.getFontSize() * textMargin;
                    break;
            }
        }
        if ( 0 != alignmentAdjustLineStartPosition ) {
            if (verticalWritingOnRLT) {
                lineInfoJustMade.origin.y = alignmentAdjustLineBasePosition + alignmentAdjustLineStartPosition;
            }
            else {
                lineInfoJustMade.origin.x = alignmentAdjustLineBasePosition + alignmentAdjustLineStartPosition;
            }
        }

        for ( int i = 0, num = lineInfoJustMade.getColumnTable().getColumnCount(); i < num; i++ ) {
            ColumnInfo columnInfo = lineInfoJustMade.getColumnTable().getColumnInfo(i);

            if (verticalWritingOnRLT) {
                // In vertical writing, a column as wide as the line or wider is aligned to the
                // line's right edge; a narrower one is centered.
                float alignmentAdjustColumnStartPositionVertical = lineInfoJustMade.origin.x + lineInfoJustMade.size.width - columnInfo.size.width;
                if(columnInfo.size.width < lineInfoJustMade.size.width){
                    alignmentAdjustColumnStartPositionVertical = lineInfoJustMade.origin.x + (lineInfoJustMade.size.width - columnInfo.size.width) / 2.0f;
                }
                columnInfo.origin.set( alignmentAdjustColumnStartPositionVertical,
                        columnInfo.origin.y + alignmentAdjustColumnLength );
            }
            else {
                // align the columns to the baseline of the line
                float alignmentAdjustColumnStartPosition = 0;
                if ( columnInfo.size.height < lineInfoJustMade.size.height) {
                    float defaultFontBaseLine_divide_FontHeight = (RENDER_DEFAULT_ASCENDER_RATIO / (RENDER_DEFAULT_ASCENDER_RATIO + RENDER_DEFAULT_DESCENDER_RATIO));
                    alignmentAdjustColumnStartPosition = ((lineInfoJustMade.size.height - columnInfo.size.height) * defaultFontBaseLine_divide_FontHeight) + alignmentAdjustColumnStartPosition;
                }

                // The y coordinate becomes this offset alone, not the column's current y plus the
                // offset.
                columnInfo.origin.set(columnInfo.origin.x + alignmentAdjustColumnLength, alignmentAdjustColumnStartPosition);
            }
        }

    }

    /**
     * Normalizes the selection after a rebuild; an empty selection normalizes only its end.
     */
    private void validateSelectedRange()
    {
        // selectedRangeを調整する。ライン・テーブルの再構築後に呼ばれる。
        this.validatePosition(selectedRange.getEnd());
        if ( !selectedRange.isEmpty() ) {
            this.validatePosition(selectedRange.getStart());
        }
        return;
    }

    /**
     * Largest font size over units start to end inclusive; units without a size count as the
     * default size. Returns 0 when start is past the end.
     */
    private float getMaxAttributeFontSize(ImmutableStringWithStrokes sws, int start, int mutualExclusiveEndOffset) {
        float maxAttributeFontSize = 0;
        for ( int offset = start; offset <= mutualExclusiveEndOffset; offset++ ) {

            StringAttributes attr = sws.getStringAttributesAtIndex(offset);
            float fontSize = 0f;
            if ( attr.isUseFontSize() ) {
                fontSize = attr.getFontSize();
                if ( fontSize > maxAttributeFontSize ) {
                    maxAttributeFontSize = fontSize;
                }
            } else {
                if ( getDefaultFontHeight() > maxAttributeFontSize ) {
                    maxAttributeFontSize = getDefaultFontHeight();
                }
            }
        }

        return maxAttributeFontSize;
    }

    /**
     * 指定位置から描画可能な幅に収まる文字数を返す。
     * 改行可能位置と禁則処理を考慮する。
     */
    private int getFitColumnWidth(CharSequence subStr, PointF startPoint, float width,
            ImmutableStringWithStrokes stringWs, int stringWsFromPos, boolean firstColumnInLine) {
        // Returns how many UTF-16 units of subStr fit between the pen position and width, which is
        // an absolute limit coordinate, not a length. If everything up to a newline fits, the
        // whole string is returned. Otherwise the runs are walked, and text is broken only at
        // line-break characters, except at a line head, where a run without one is fitted glyph by
        // glyph. Kinsoku may then step back to the previous candidate, and at a line head at least
        // one glyph is kept.
        TextLine lineRef = createTextLine(stringWs, stringWsFromPos, subStr.length() + stringWsFromPos - 1);
        int runNum = lineRef.runs.size();
        List<List<Float>> posOfGlyph = new ArrayList<List<Float>>();
        List<List<Float>> advOfGlyph = new ArrayList<List<Float>>();
        List<List<Integer>> indxOfGlyph = new ArrayList<List<Integer>>();
        // Glyph positions are offsets from the pen position, and glyph indexes are unit offsets
        // that are compared with offsets in subStr.
        stringWs.getGlyphPosAdvIdx(lineRef, defaultTextPaint, defaultStringAttributes, posOfGlyph, advOfGlyph, indxOfGlyph);

        int newLineIndex = StringUtils.indexOfCharacterSet(subStr, CharacterSet.newlineCharacterSet());
        TextLine lineRefWithoutNewLine = null;
        if (-1 != newLineIndex) {
            lineRefWithoutNewLine = createTextLine(stringWs, stringWsFromPos,
                    subStr.subSequence(0, newLineIndex).length() + stringWsFromPos - 1);
        }

        float startPos = verticalWritingOnRLT ? startPoint.y : startPoint.x;

        // Measured without the trailing newline, which takes no room.
        if (startPos + stringWs.getImageWidth(lineRefWithoutNewLine == null ? lineRef : lineRefWithoutNewLine,
                defaultTextPaint, defaultStringAttributes) <= width) {
            // the whole string fits
            return subStr.length();
        }

        // fitLength is the current candidate, prevFitLength the one kinsoku falls back to, and
        // stopped marks an overflow.
        int fitLength = 0;
        int prevFitLength = 0;
        boolean stopped = false;
        for (int r = 0; r < runNum; r++) {
            int glyphNum = posOfGlyph.get(r).size();
            Range run = lineRef.runs.get(r);
            int runEnd = run.location + run.length - stringWsFromPos;
            List<Float> positions = posOfGlyph.get(r);
            List<Float> advances = advOfGlyph.get(r);
            List<Integer> indexes = indxOfGlyph.get(r);
            CharSequence rest = subStr.subSequence(fitLength, subStr.length());
            int restStart = fitLength;
            int breakIndex = StringUtils.indexOfCharacterSet(rest, CharacterSet.lineBreakCharacterSet());

            if (-1 == breakIndex) {
                // Away from a line head, a run with no break opportunity is left for the next
                // line.
                if (!firstColumnInLine) {
                    break;
                }
                // no break opportunity: fit glyph by glyph
                for (int g = 0; g < glyphNum; g++) {
                    int glyphIndex = indexes.get(g);
                    float glyphStart = startPos + positions.get(g);
                    prevFitLength = fitLength;
                    // The candidate becomes the index of the glyph being tested, so on overflow it
                    // points at the first glyph that did not fit.
                    fitLength = glyphIndex;
                    if (glyphStart + advances.get(g) > width) {
                        stopped = true;
                        break;
                    }
                }
                if (stopped) {
                    break;
                }
            } else {
                int searchFrom = 0;
                boolean goNextRun = false;
                while (true) {
                    // No further break in this run: the fit ends at the last accepted break.
                    if (-1 == breakIndex) {
                        fitLength = restStart;
                        break;
                    }
                    int breakPos;
                    // A break at whitespace is measured at the unit before it, so trailing spaces
                    // need not fit.
                    if (breakIndex != 0 && CharacterSet.whitespaceCharacterSet().characterIsMember(rest.charAt(breakIndex))) {
                        breakPos = breakIndex - 1;
                    } else {
                        breakPos = breakIndex;
                    }

                    // glyph at the break position
                    int g = searchFrom;
                    // Finds the glyph covering the break unit, starting from searchFrom. Past the
                    // end the last glyph is used, and overshooting steps back one glyph.
                    while (true) {
                        if (g >= glyphNum) {
                            g = glyphNum - 1;
                            break;
                        }
                        int target = restStart + breakPos;
                        if (indexes.get(g) == target) {
                            break;
                        }
                        if (indexes.get(g) > target) {
                            g--;
                            break;
                        }
                        g++;
                    }

                    float glyphStart = startPos + positions.get(g);
                    if (!(glyphStart + advances.get(g) <= width)) {
                        // The break glyph overflows. Away from a line head, or after an earlier
                        // break, the line ends at the last accepted break.
                        if (!firstColumnInLine || restStart != 0) {
                            fitLength = restStart;
                            break;
                        }
                        // At a line head with no earlier break, the line is cut at the first glyph
                        // that overflows.
                        int overflowGlyph = -1;
                        for (int g2 = 0; g2 < glyphNum; g2++) {
                            if (startPos + positions.get(g2) + advances.get(g2) > width) {
                                overflowGlyph = g2;
                                break;
                            }
                        }
                        if (overflowGlyph >= 0) {
                            fitLength = indexes.get(overflowGlyph);
                            prevFitLength = restStart;
                            break;
                        }
                    } else if (restStart + breakIndex < runEnd) {
                        // The break fits. A whitespace break is consumed together with its space,
                        // a break at index 0 skips one character (two units for a surrogate pair),
                        // and the search continues in the rest of the string.
                        if (CharacterSet.whitespaceCharacterSet().characterIsMember(rest.charAt(breakIndex))) {
                            breakIndex++;
                            searchFrom += breakIndex;
                        } else if (breakIndex == 0) {
                            breakIndex += Character.isHighSurrogate(rest.charAt(0)) ? 2 : 1;
                            searchFrom++;
                        }
                        int nextStart = restStart + breakIndex;
                        rest = rest.subSequence(breakIndex, rest.length());
                        breakIndex = StringUtils.indexOfCharacterSet(rest, CharacterSet.lineBreakCharacterSet());
                        prevFitLength = restStart;
                        restStart = nextStart;
                        continue;
                    }
                    // The break is at or past the run's end, so the whole run is accepted and the
                    // next run is tried.
                    fitLength = restStart;
                    goNextRun = true;
                    break;
                }
                if (!goNextRun) {
                    stopped = true;
                    break;
                }
            }

            // After a run is accepted, the candidate moves to the run's end and the old value is
            // kept for kinsoku.
            if (fitLength != runEnd) {
                prevFitLength = fitLength;
                fitLength = runEnd;
            }
        }

        // kinsoku
        if ((!firstColumnInLine || 1 != fitLength || stopped)
                && (fitLength != 0 && CharacterSet.kinsokuAtEndCharacterSet().characterIsMember(subStr.charAt(fitLength - 1))
                || subStr.length() >= fitLength + 1
                && CharacterSet.kinsokuAtBeginCharacterSet().characterIsMember(subStr.charAt(fitLength)))) {
            // Kinsoku step back. Example: if the candidate ends right before a character that may
            // not start a line, the previous candidate is used, so that character moves to the
            // next line together with what precedes it.
            fitLength = prevFitLength;
        }

        // at least one character is placed at the head of a line
        if (firstColumnInLine && fitLength == 0) {
            // A line head must receive something: the unit index of the second glyph of the first
            // run, else the first glyph of the second run, else the whole string.
            if (indxOfGlyph.get(0).size() > 1) {
                return indxOfGlyph.get(0).get(1).intValue();
            }
            if (indxOfGlyph.size() > 1) {
                return indxOfGlyph.get(1).get(0).intValue();
            }
            fitLength = subStr.length();
        }
        return fitLength;
    }

    /**
     * Appends one column per character of a laid-out segment, using glyph positions from the
     * element. A glyph over one unit gives one column; a glyph over a surrogate pair or a base
     * plus combining code gives one column of two units; a glyph over more units has its advance
     * split evenly. Example: a glyph over three single-unit characters with advance 30 gives three
     * columns of 10, the first recording the combined count 3. With no lineRef, one empty column
     * is added.
     */
    private void constructColumnTable( LineInfo lineInfo, PointF ltMakingCurrentPoint, TextLine lineRef, CharSequence lineString, ImmutableStringWithStrokes sws ) {

        if ( null != lineRef ) {

            int runNum = lineRef.getRunCount();

            List<List<Float>> posOfGlyph = new ArrayList<List<Float>>();
            List<List<Float>> advOfGlyph = new ArrayList<List<Float>>();
            List<List<Integer>> indxOfGlyph = new ArrayList<List<Integer>>();
            sws.getGlyphPosAdvIdx(
                    lineRef,
                    defaultTextPaint, defaultStringAttributes,
                    posOfGlyph,
                    advOfGlyph,
                    indxOfGlyph );

            int stringCount = 0;
            for ( int r = 0; r < runNum; r++ ) {

                int idx;

                // Example for the height below: a font size of 22 gives 22 × 1.1363… = 25.
                StringAttributes attr = sws.getStringAttributesAtIndex( lineRef.runs.get(r).location );
                // column height is the font size divided by the ascender ratio
                float fontHeight = (float) ((attr.isUseFontSize() ?
                        attr.getFontSize()
                        : getDefaultFontHeight()) * 1.1363636363636365);

                int glyphNum = 0;

                List<Float> wList = posOfGlyph.get(r);
                List<Float> horiAdvances = advOfGlyph.get(r);
                List<Integer> IndexesArray = indxOfGlyph.get(r);
                Range itemRange = new Range(lineRef.runs.get(r));
                // Run locations are made relative to the first run, so run ends can be compared
                // with glyph indexes.
                itemRange.location -= lineRef.runs.get(0).location;

                for ( glyphNum = posOfGlyph.get(r).size(), idx = 0; idx < glyphNum; idx++ ) {

                    // number of characters covered by the current glyph
                    int xRegionDiff;
                    // Units covered by a glyph: the next glyph's index minus this one's, or, for
                    // the last glyph, the run end minus its index.
                    if ( (idx+1) < glyphNum ) {
                        xRegionDiff = IndexesArray.get(idx+1) - IndexesArray.get(idx);
                    } else {
                        xRegionDiff = (itemRange.location + itemRange.length) - IndexesArray.get(idx);
                    }

                    if ( 1 == xRegionDiff ) {

                        ColumnInfo columnInfo = lineInfo.getColumnTable().addColumnInfoToLast();
                        if (verticalWritingOnRLT) {
                            columnInfo.origin.set(ltMakingCurrentPoint.x, ltMakingCurrentPoint.y + wList.get(idx));
                            columnInfo.size.set(fontHeight, horiAdvances.get(idx));
                        }
                        else {
                            columnInfo.origin.set(ltMakingCurrentPoint.x + wList.get(idx), ltMakingCurrentPoint.y);
                            columnInfo.size.set(horiAdvances.get(idx), fontHeight);
                        }

                        // a newline column takes the height of the previous column and no width
                        if ( (CharacterSet.newlineCharacterSet().characterIsMember(lineString.charAt(stringCount)))
                                && (lineInfo.getColumnTable().getColumnCount() >= 2)
                        ) {
                            // The newline column gets zero length and the previous column's
                            // cross-axis size.
                            ColumnInfo lastColumnInfo = lineInfo.getColumnTable().getColumnInfo(
                                    lineInfo.getColumnTable().getColumnCount() - 2);
                            if (verticalWritingOnRLT) {
                                columnInfo.size.set(lastColumnInfo.size.width, 0);
                            }
                            else {
                                columnInfo.size.set(0, lastColumnInfo.size.height);
                            }
                        }

                    } else {

                        PointF unitCPointerInfo;
                        if (verticalWritingOnRLT) {
                            unitCPointerInfo = new PointF(ltMakingCurrentPoint.x, ltMakingCurrentPoint.y + wList.get(idx));
                        }
                        else {
                            unitCPointerInfo = new PointF(ltMakingCurrentPoint.x + wList.get(idx), ltMakingCurrentPoint.y);
                        }

                        ColumnInfo columnInfo;
                        if ( (2 == xRegionDiff) && ((StringUtils.isSurrogateAtIndex(lineString, stringCount) || (StringUtils.isFollowigCodeAtIndex(lineString, stringCount+1))) ) ) {

                            columnInfo = lineInfo.getColumnTable().addColumnInfoToLast();
                            columnInfo.origin.set(unitCPointerInfo.x, unitCPointerInfo.y);
                            if (verticalWritingOnRLT) {
                                columnInfo.size.set(fontHeight, horiAdvances.get(idx));
                            }
                            else {
                                columnInfo.size.set(horiAdvances.get(idx), fontHeight);
                            }
                            columnInfo.unitNum = xRegionDiff;
                        } else {

                            // one glyph for several characters (ligature etc.): split the advance
                            int unitCharacterStrLen = StringUtils.lengthUCS4(StringUtils.substring(lineString, new Range(stringCount, xRegionDiff)));

                            for ( int p = 0; p < xRegionDiff; p++ ) {

                                columnInfo = lineInfo.getColumnTable().addColumnInfoToLast();

                                columnInfo.origin.set( unitCPointerInfo.x, unitCPointerInfo.y );
                                if (verticalWritingOnRLT) {
                                    columnInfo.size.set(fontHeight, (horiAdvances.get(idx) / unitCharacterStrLen));
                                }
                                else {
                                    columnInfo.size.set((horiAdvances.get(idx) / unitCharacterStrLen), fontHeight);
                                }

                                if ( 0 == p ) {
                                    columnInfo.combineColumnInfoNum = unitCharacterStrLen;
                                }

                                if (verticalWritingOnRLT) {
                                    unitCPointerInfo.y += columnInfo.size.height;
                                }
                                else {
                                    unitCPointerInfo.x += columnInfo.size.width;
                                }

                                // Inside a split cluster, a surrogate pair or a base with a
                                // following combining code shares one column of 2 units.
                                if (p+1 < xRegionDiff &&
                                        (StringUtils.isSurrogateAtIndex(lineString, stringCount+p)
                                                || StringUtils.isFollowigCodeAtIndex(lineString, stringCount+p+1)
                                        )
                                ) {
                                    columnInfo.unitNum = 2; // surrogate pair or base character + combining character
                                    p++;
                                }
                            }
                        }
                    }

                    // stringCount tracks the unit offset in lineString across all runs, for the
                    // newline and surrogate tests.
                    stringCount += xRegionDiff;
                }
            }

        } else {

            // Make empty column for the newline-only text line

            sws.getStringAttributesAtIndex(0);

            // The empty column sits at the pen position with zero length and the line's current
            // cross-axis size.
            ColumnInfo columnInfo = lineInfo.getColumnTable().addColumnInfoToLast();
            columnInfo.origin.set(ltMakingCurrentPoint);
            if (verticalWritingOnRLT) {
                columnInfo.size.set( maxLineHeight, 0 );
            }
            else {
                columnInfo.size.set( 0, maxLineHeight );
            }
        }

        return;
    }

    /**
     * Closes lineInfo and opens the next line. The closed line's size becomes the pen advance by
     * maxLineHeight, its origin shifts by half the line spacing and postProcessOneLineProcessed
     * aligns it. The new line starts at the text area edge plus indent, one line height plus half
     * the spacing further on, with the default size or the size of the newline before it. Example:
     * height 60, spacing 0.5: the closed line moves 15 down and the next starts 75 below it.
     * Returns 0 in every case.
     */
    private int procedureForNextLine(LineInfo lineInfo, int swsIndex, int columnOffset, boolean isLastColumnInLine ) {

        if (verticalWritingOnRLT) {
            lineInfo.size.set( maxLineHeight, ltMakingCurrentPoint.y - lineInfo.origin.y );
        }
        else {

            lineInfo.size.set( ltMakingCurrentPoint.x - lineInfo.origin.x, maxLineHeight );
        }

        if (verticalWritingOnRLT) {
            lineInfo.origin.x -= maxLineHeight;
            lineInfo.origin.x -= ((lineSpacing * maxLineHeight) / 2.f);
            ltMakingCurrentPoint.x = lineInfo.origin.x;
        }
        else {

            lineInfo.origin.y += ((lineSpacing * maxLineHeight) / 2.f);
            ltMakingCurrentPoint.y = lineInfo.origin.y;
        }

        // For next line

        LineInfo nextLineInfo = lineTable.addLineInfoToLast(); // new line.

        nextLineInfo.paragraphTop = isLastColumnInLine;

        StringWithStrokes nextSws = null;
        int nextSwsaIndex = -1;
        // After a newline the next element becomes the style source; otherwise, or past the end of
        // the array, the closed line's source continues.
        if (isLastColumnInLine) {
            nextSws = stringWsArray.textsAtIndex(swsIndex + 1);
        }
        if (nextSws == null) {
            nextSws = lineInfo.stringWsReferingParagraphStyle;
            nextSwsaIndex = lineInfo.swsaIndexReferingParagraphStyle;
        }
        nextLineInfo.stringWsReferingParagraphStyle = nextSws;
        nextLineInfo.swsaIndexReferingParagraphStyle = nextSwsaIndex;


        if (verticalWritingOnRLT) {
            ltMakingCurrentPoint.y = viewRectForLineTableMaking.top;

            ltMakingCurrentPoint.y = adjustForLeftIndent( nextLineInfo, ltMakingCurrentPoint, isLastColumnInLine );
            // In vertical writing the next line moves further left by half the spacing; the closed
            // line's own width was already subtracted above.
            ltMakingCurrentPoint.x -= ((lineSpacing * maxLineHeight) / 2.f);
        }
        else {

            ltMakingCurrentPoint.x = viewRectForLineTableMaking.left;

            ltMakingCurrentPoint.x = adjustForLeftIndent( nextLineInfo, ltMakingCurrentPoint, isLastColumnInLine );
            ltMakingCurrentPoint.y += (maxLineHeight + ((lineSpacing * maxLineHeight) / 2.f));
        }

        nextLineInfo.origin.set(ltMakingCurrentPoint);
        if (verticalWritingOnRLT) {

            nextLineInfo.size.set(getDefaultFontHeight(),0);
        }
        else {

            nextLineInfo.size.set(0,getDefaultFontHeight());
        }

        // The break is normalized, so a break at an element end counts as the head of the next
        // element for the empty-line height check below.
        TextPosition breakPosition = new TextPosition(swsIndex, columnOffset);
        validatePosition(breakPosition);
        StringWithStrokes prevSws = null;
        if ( breakPosition.textOffset == 0 && breakPosition.swsaOffset > 0 ) {
            prevSws = stringWsArray.textsAtIndex( breakPosition.swsaOffset - 1 );
        }

        // the height of an empty line is the font size of the preceding newline character
        if ( prevSws != null && prevSws.stringEndWithNewLineChar() ) {
            StringAttributes prevStrAttr = prevSws.getStringAttributesAtIndex( prevSws.getLength()-1 );
            if ( prevStrAttr.isUseFontSize() ) {
                if (verticalWritingOnRLT) {
                    nextLineInfo.size.set(prevStrAttr.getFontSize(),0);
                }
                else {
                    nextLineInfo.size.set(0,prevStrAttr.getFontSize());
                }
            }
        }

        nextLineInfo.position = new TextPosition(swsIndex, columnOffset);

        // The new line starts with no measured height; its content sets maxLineHeight again.
        maxLineHeight = 0; // initialize new line height

        // finish the previous line
        postProcessOneLineProcessed(lineInfo);

        return 0;
    }

    /**
     * Splits units start to end, inclusive, of an element into runs that share drawing conditions.
     * A run ends where the attributes, the emoji flag or, in vertical writing, the rotation flag
     * changes. URL units are drawn red and underlined, which also separates them from neighbouring
     * text. Example: four units where only the last is bold give runs (start,3) and (start+3,1).
     */
    private TextLine createTextLine(ImmutableStringWithStrokes sws, int start, int mutualExclusiveEndOffset) {

        TextLine lineRef = new TextLine(getVerticalWriting());

        StringAttributes prevAttr = null;
        int runStart = start;
        StringAttributes attr = null;
        boolean emoji = false;
        boolean prevEmoji = false;
        boolean verticalRotate = false;
        boolean prevVerticalRotate = false;
        for ( int i = start; i <= mutualExclusiveEndOffset; i++ ) {

            attr = sws.getStringAttributesAtIndex(i);
            emoji = sws.isEmojiAt(i);

            verticalRotate = false;
            if (verticalWritingOnRLT) {
                // Rotation in vertical writing comes from the per-character vertical table.
                char ch = sws.getCharSequence().charAt(i);
                VertCharInfo vertCharInfo = VertCharInfo.getVertCharInfo(ch);
                if (null != vertCharInfo) {
                    verticalRotate = vertCharInfo.isRotateChar();
                }
            }

            if ( sws.isUrl(i) ) {
                MutableStringAttributes newAttr = new MutableStringAttributes( attr );
                newAttr.setColor( new ColorComponent( 1.f, .0f, .0f, (float)1. ) ); // red
                newAttr.setUnderline(true);

                attr = newAttr;
            }

            // a new run starts when the attributes, emoji or rotation change
            if ( prevAttr != null ) {
                if ( !prevAttr.equals(attr) || prevEmoji != emoji || prevVerticalRotate != verticalRotate ) {

                    lineRef.runs.add(new Range(runStart,
                            (i - 1 - runStart) + 1));
                    runStart = i;

                    prevAttr = attr;
                    prevEmoji = emoji;
                    prevVerticalRotate = verticalRotate;
                }
            } else {
                prevAttr = attr;
                prevEmoji = emoji;
                prevVerticalRotate = verticalRotate;
            }

            // An emoji unit skips the following unit, so the pair is never split across runs.
            if ( emoji ) {
                i++;
            }
        }

        lineRef.runs.add(new Range(runStart,
                ((mutualExclusiveEndOffset - runStart) + 1)));

        return lineRef;
    }

    /**
     * The line before the one under construction, or null while only one line exists.
     */
    private LineInfo get2ndLastLineInfo() {

        int locline = lineTable.getLineCount();
        LineInfo lineInfo2nd = null;
        if(locline >= 2) {
            lineInfo2nd = lineTable.getLineInfoAtIndex(locline-2);
        }
        return lineInfo2nd;
    }

    /**
     * This will return the longest-line-width of TextUnitAdjusted.
     */
    public float longestLineWidth() {

        // Width of the widest logical line, measured without wrapping. Widths of consecutive
        // elements are summed until an element containing a newline ends the line. The first
        // element of each line adds its paragraph's left and right indent in font-size units, and
        // strokes add their scaled right edges.
        getModelManager().lock();
        try {

            float tmpWidthOfUnit = 0;
            float biggestWidthUnitAdjusted = 0;
            boolean isFirstInstringWs = true;

            for ( StringWithStrokes s : stringWsArray.getTextArray() ) {

                if ( isFirstInstringWs ) {
                    isFirstInstringWs = false;

                    ParagraphStyle paraStyle = s.getParagraphStyle();

                    if ( paraStyle != null ) {
                        float margin = paraStyle.getTotalLeftIndent() + paraStyle.getRightIndent();
                        tmpWidthOfUnit += (margin * defaultStringAttributes.getFontSize());
                    }
                }

                if ( !s.isRenderStrokes() ) {

                    CharSequence subString = s.getCharSequence();

                    if ( (subString != null) && (0 != subString.length()) ) {

                        int line = StringUtils.indexOfCharacterSet(subString, CharacterSet.newlineCharacterSet());
                        boolean isNewLineNext = (line != -1);

                        // The element's newline is taken to be its last unit and is dropped before
                        // measuring.
                        if ( isNewLineNext ) {

                            // 語尾の改行を取り除く
                            subString = subString.subSequence(0, subString.length() - 1);
                        }

                        int lengthOfTextLineInString = subString.length();

                        if ( lengthOfTextLineInString > 0 ) {

                            TextLine lineRef = createTextLine(s, 0, lengthOfTextLineInString - 1);

                            tmpWidthOfUnit += s.getImageWidth(lineRef, defaultTextPaint, defaultStringAttributes);
                        }

                        if ( isNewLineNext ) {

                            if ( tmpWidthOfUnit > biggestWidthUnitAdjusted ) {
                                biggestWidthUnitAdjusted = tmpWidthOfUnit;
                            }

                            // for next calculation one-line
                            tmpWidthOfUnit = 0;
                            isFirstInstringWs = true;
                        }

                    }

                } else {

                    List<IHandwriteStrokes> strokes = s.getStrokes();
                    List<StrokeAttributes> strokesAttr = s.getStrokeAttributes();

                    for ( int i=0; i<strokes.size(); i++ ) {
                        IHandwriteStrokes handwriteStroke = strokes.get(i);
                        StrokeAttributes strkAttr = strokesAttr.get(i);
                        RectF renderingStrokesBounds = getRenderingStrokesBounds( handwriteStroke, strkAttr );

                        // Strokes add their scaled right edge, the same advance
                        // makeLineTableWithStrokes uses.
                        tmpWidthOfUnit += renderingStrokesBounds.right;
                    }

                }

            }

            // The running width of the last line counts too, since that line may end without a
            // newline.
            float a = tmpWidthOfUnit > biggestWidthUnitAdjusted
                    ? tmpWidthOfUnit : biggestWidthUnitAdjusted;
            return a;
        } finally {
            getModelManager().unlock();
        }

    }

    public void needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(TextPosition from) {
        needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(from, false);
    }
    /**
     * Schedules a rebuild that first re-fits the unit to its longest line, when self-adjustment is
     * on.
     */
    public void needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(TextPosition from, boolean isNeedsRemakeLineTableOnInit) {
        executeUnitWidthSelfAdjustmentBeforeReamkeLineTable = true;
        needsRemakeLineTable(from, isNeedsRemakeLineTableOnInit);
    }

    /**
     * The delayed rebuild does nothing once the delegate has been detached.
     */
    private boolean isAlive() {
        return !(null == unitControllerDelegate); // unitController exists
    }
    public void needsRemakeLineTable(TextPosition from) {
        needsRemakeLineTable(from, false);
    }
    /**
     * Marks the table for rebuild and schedules the rebuild 10 ms later, starting from the
     * earliest requested position, with null meaning the top. Each request removes the runnable
     * posted before from the handler, so a burst of edits on the main thread ends in one rebuild.
     * On init the rebuild runs immediately on the calling thread; from a background thread it goes
     * through requestRunOnBackground.
     */
    public void needsRemakeLineTable(TextPosition from, final boolean isNeedsRemakeLineTableOnInit) {
        // keep the smallest position to remake from (null means from the top)
        if (deleyedLineTableMakingFromPosition != null) {
            // compareTo ≥ 0 means the stored position is at or after the new one, so the earlier
            // one wins; a null from resets the start to the top.
            if ((from == null) || (0 <= deleyedLineTableMakingFromPosition.compareTo(from))) {
                deleyedLineTableMakingFromPosition = (from != null) ? new TextPosition(from) : null;
            }
        } else {
            deleyedLineTableMakingFromPosition = (from != null) ? new TextPosition(from) : null;
        }

        // Must be set before scheduling, because remakeLineTable returns early without it.
        lineTable.needsReconstruct = true;

        if (null != timerFireMethodForDelayLTMaintainFuture) {
            timerFireMethodForDelayLTMaintainFuture.cancel(false);
            timerFireMethodForDelayLTMaintainFuture = null;
            timerFireMethodForDelayLTMaintainRunnable = null;
        }
        if (null != timerFireMethodForDelayLTMaintainRunnable) {
            handler.removeCallbacks(timerFireMethodForDelayLTMaintainRunnable);
        }
        timerFireMethodForDelayLTMaintainRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAlive()) {
                    return;
                }
                timerFireMethodForDelayLTMaintain(isNeedsRemakeLineTableOnInit);
            }
        };
        if (isNeedsRemakeLineTableOnInit) {
            timerFireMethodForDelayLTMaintainRunnable.run();
        } else {
            if(CmTaskManager.getInstance().isBackgroundThread()) {
                CmTaskManager.getInstance().requestRunOnBackground(timerFireMethodForDelayLTMaintainRunnable, 10L, null);
            } else {
                handler.postDelayed(timerFireMethodForDelayLTMaintainRunnable , 10L); // 0.01 sec
            }
        }

        return;
    }

    private TextPosition positionOneLinePrevFrom(TextPosition from) {

        int currentLine = 0;
        if (null != from) {
            currentLine = lineTable.getLineIndex(from);
        }

        if (currentLine <= 1) {
            return new TextPosition(0, 0);
        }

        LineInfo lineInfo = lineTable.getLineInfoAtIndex(currentLine-1);
        return lineInfo.position;
    }

    /**
     * Delayed rebuilds from non-background threads are posted to the main thread through this
     * handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending runnable, kept so a newer request can remove it before it fires.
     */
    private Runnable timerFireMethodForDelayLTMaintainRunnable;
    private ScheduledFuture<?> timerFireMethodForDelayLTMaintainFuture;
    /**
     * Clears the pending state before rebuilding, so a request made during the rebuild schedules a
     * new one with its own start position.
     */
    private void timerFireMethodForDelayLTMaintain(boolean isNeedsRemakeLineTableOnInit) {

        timerFireMethodForDelayLTMaintainRunnable = null;
        timerFireMethodForDelayLTMaintainFuture = null;

        TextPosition fromPosition = deleyedLineTableMakingFromPosition;
        deleyedLineTableMakingFromPosition = null;

        remakeLineTable(fromPosition, isNeedsRemakeLineTableOnInit);
    }

    /**
     * Bottom of the last line plus top and bottom padding; 0 when the table has no line.
     */
    public float getTotalLineHeight() {

        float maxLineHeight = 0;

        LineInfo lastLineInfo = lineTable.getLastLineInfo();
        if ( null != lastLineInfo )
        {
            maxLineHeight = lastLineInfo.origin.y + lastLineInfo.size.height + (paddingRect.top + paddingRect.bottom) * defaultStringAttributes.getFontSize();
        }

        return maxLineHeight;
    }

    /**
     * Smallest allowed unit length along the writing direction: left and right padding in
     * font-size units plus the measured width of one sample character. Example: padding 0.5 and
     * 0.5 at size 60, with a character measuring 55, gives 115.
     */
    private float getUnitMinMinWidth() {
        final float fontSize = defaultStringAttributes.getFontSize();

        // 左右の余白と全角1文字分の幅
        float minimumAdjustWidth = (paddingRect.left + paddingRect.right) * fontSize + defaultTextPaint.measureText("\uff37");

        return minimumAdjustWidth;
    }

    /**
     * Minimum unit size that shows all laid-out content; vertical writing uses the two helpers
     * below. Horizontally, the height is the lowest column bottom of the last line, or its caret
     * bottom plus line spacing when the line is empty, plus bottom padding. The width is the
     * widest line plus its indents and left and right padding, and at least getUnitMinMinWidth.
     */
    private SizeF getUnitMinSize() {

        LineTable makedLineTable = this.lineTable;

        if (getVerticalWriting()) {
            float userUnitMinWidthOnVerticalWriting = this.getUnitWidthThatFitsOnVerticalWriting();
            float userUnitMinHeightOnVerticalWriting = this.getUnitHeightThatFitsOnVerticalWriting();
            return new SizeF(userUnitMinWidthOnVerticalWriting, userUnitMinHeightOnVerticalWriting);
        }

        final float fontSize = defaultStringAttributes.getFontSize();
        float bottomPadding = paddingRect.bottom * fontSize;

        // 高さ: 最終行の下端
        LineInfo lastLineInfo = makedLineTable.getLastLineInfo();
        int numberOfColumns = lastLineInfo.getColumnCount();
        float lastLineBottom;
        // An empty last line has no columns, so its caret rectangle gives its bottom.
        if (numberOfColumns <= 0) {
            lastLineBottom = caretRectInWholeViewForPosition(lastLineInfo.position).bottom;
            if (lineSpacing > 0) {
                lastLineBottom += lineSpacing * fontSize;
            }
        } else {
            lastLineBottom = 0;
            for (int columnIndex = 0; columnIndex < numberOfColumns; columnIndex++) {
                lastLineBottom = Math.max(lastLineInfo.getRectOfColumnAt(columnIndex).bottom, lastLineBottom);
            }
        }
        float currentUnitMinHeight = lastLineBottom + bottomPadding;

        // 幅: 論理行毎の最大横幅
        float currentUnitMinWidth = 0;
        for ( int l = 0, plen = makedLineTable.getLineCount(); l < plen; l++ ) {

            LineInfo lineinfo= makedLineTable.getLineInfoAtIndex(l);
            float lineWidth = lineinfo.size.width;
            ParagraphStyle paraStyle = lineinfo.getParagraphStyle();
            if ( paraStyle != null ) {
                // Each line adds its right indent and whichever left indent applies to it, in
                // font-size units.
                float margin = paraStyle.getRightIndent() + (lineinfo.paragraphTop ? paraStyle.getTotalLeftIndent() : paraStyle.getTotalLeftIndentExcept1stLine());
                lineWidth += (margin * defaultStringAttributes.getFontSize());
            }
            currentUnitMinWidth = Math.max( currentUnitMinWidth, lineWidth );
        }
        currentUnitMinWidth += ((paddingRect.left + paddingRect.right) * defaultStringAttributes.getFontSize());

		// 最小幅
		float unitScrollCycleMinSize = getUnitMinMinWidth();
		if ( currentUnitMinWidth < unitScrollCycleMinSize ) {
			currentUnitMinWidth = unitScrollCycleMinSize;
		}

        return new SizeF(currentUnitMinWidth, currentUnitMinHeight);
    }

    /**
     * Unit width for vertical writing: from the left edge of the last, leftmost line, less left
     * padding, to the text area's right edge plus right padding. An empty last line uses its caret
     * position moved left by the line spacing.
     */
    private float getUnitWidthThatFitsOnVerticalWriting()
    {
        LineTable lineTable = this.lineTable;

        final float fontSize = defaultStringAttributes.getFontSize();

        float minWidth = (lineTable.getViewRectForLineTableMaking()).right;
        minWidth += (paddingRect.right * fontSize);

        LineInfo lineInfo = lineTable.getLastLineInfo();
        int numberOfColumns = lineInfo.getColumnCount();
        float lastColumnLeft;
        if (0 < numberOfColumns) {
            lastColumnLeft = Float.MAX_VALUE;
            // The smallest left edge among the last line's columns is the left end of the content.
            for (int columnIndex = 0; columnIndex < numberOfColumns; ++columnIndex) {
                lastColumnLeft = Math.min(lineInfo.getRectOfColumnAt(columnIndex).left, lastColumnLeft);
            }
        }
        else {
            RectF caretRect = caretRectInWholeViewForPosition(lineInfo.position);
            lastColumnLeft = caretRect.left;
            if (lineSpacing > 0) {
                lastColumnLeft -= lineSpacing * fontSize;
            }
        }
        lastColumnLeft -= (paddingRect.left * fontSize);

        minWidth -= lastColumnLeft;

        return minWidth;
    }

    /**
     * Unit height for vertical writing: the longest line plus its indents, plus top and bottom
     * padding, and at least getUnitMinMinWidth.
     */
    private float getUnitHeightThatFitsOnVerticalWriting()
    {
        LineTable lineTable = this.lineTable;

        float heightThatFits = 0;
        int numberOfLines = lineTable.getLineCount();
        float lineRight;
        for (int lineIndex = 0; lineIndex < numberOfLines; ++lineIndex) {
            LineInfo lineInfo = lineTable.getLineInfoAtIndex(lineIndex);
            lineRight = lineInfo.size.height;

            ParagraphStyle alignmentAdjustLineIndentStyle = lineInfo.getParagraphStyle();
            if (alignmentAdjustLineIndentStyle != null)
            {
                float textMargin = alignmentAdjustLineIndentStyle.getRightIndent() + 
                    (lineInfo.paragraphTop
                    ? alignmentAdjustLineIndentStyle.getTotalLeftIndent()
                    : alignmentAdjustLineIndentStyle.getTotalLeftIndentExcept1stLine());

                lineRight += (textMargin * this.defaultStringAttributes.getFontSize());
            }

            if (heightThatFits < lineRight)
            {
                heightThatFits = lineRight;
            }
        }
        heightThatFits += ((paddingRect.top + paddingRect.bottom) * defaultStringAttributes.getFontSize());

        // 最小値
        float unitScrollCycleMinSize = getUnitMinMinWidth();
        if (heightThatFits < unitScrollCycleMinSize)
        {
            heightThatFits = unitScrollCycleMinSize;
        }

        return heightThatFits;

    }

    /**
     * True while an insertion or paste runs; remakeLineTable then skips its size check and redraw
     * callbacks.
     */
    private boolean duringInsertStringAndStrokes;

    /**
     * Applies recorded undo data item by item, in reverse order, under the lock, and marks the
     * model modified after each item. For resizeUnit items the lock is released while the item
     * runs and taken again afterwards, even if the item throws.
     */
    public void processUndoTask(List<Object> undoData, boolean isUndo) {

        getModelManager().lock();
        try {

            TextUndoDataExecutor executor = new TextUndoDataExecutor(this, isUndo);

            // the undo data are processed from the last one
            ListIterator<Object> listIte = undoData.listIterator( undoData.size() );
            while ( listIte.hasPrevious() ) {

                // Each item is a map whose name entry identifies the operation.
                Map<String,Object> undoDataItem = (Map<String,Object>) listIte.previous();
                boolean isProcessInResizeUnit = false;
                if ( ((String) undoDataItem.get("name")).equals("resizeUnit") ) {
					// 「resizeUnit」の処理中は二重ロックを避けるため一旦modelのlockを開放する
                    getModelManager().unlock();
                    isProcessInResizeUnit = true;
                }
                try {
                    executor.processUndoData(undoDataItem);
                    setModified(true);
                } finally {
                    if ( isProcessInResizeUnit ) {
                        getModelManager().lock();
                    }
                }

            }
        }
        finally {
            getModelManager().unlock();
        }
    }

    @Override
    public void reconstructLineTable() {

        remakeLineTable(deleyedLineTableMakingFromPosition);

        deleyedLineTableMakingFromPosition = null;
    }



    private float getStrokesFontSize(StrokeAttributes strkAttr) {
        return (strkAttr.isUseFontSize() ?
                strkAttr.getFontSize()
                : defaultStringAttributes.getFontSize());
    }
    /**
     * With a stroke-specific size, a new paint is built for the default font at that size;
     * otherwise the cached default metrics are used.
     */
    public Paint.FontMetrics getStrokesFontMetrics(StrokeAttributes strkAttr) {
        if ( strkAttr.isUseFontSize() ){
            TextPaint paint = createTextPaint(defaultStringAttributes.getFontName(), strkAttr.getFontSize());
            return paint.getFontMetrics();
        } else {
            return getDefaultFontMetrics();
        }
    }

    /**
     * @param strkAttr
     * @return zoom ratio of stroke
     */
    public float getRenderingStrokesZoomRatioPercent( IHandwriteStrokes strokes, StrokeAttributes strkAttr )
    {
        // Scale in percent that makes the stroke's top-to-base gap 88% of the font size. Example:
        // size 60 and a gap of 30 give 60 / 30 × 88 = 176.
        float currentFontSize = getStrokesFontSize( strkAttr );

        return currentFontSize / (strokes.getBaseLine()-strokes.getTopLine()) * RENDER_DEFAULT_ASCENDER_RATIO_PERCENT;
    }

    /**
     * Stroke bounds scaled by the zoom ratio about the origin.
     */
    public RectF getRenderingStrokesBounds( IHandwriteStrokes strokes, StrokeAttributes strkAttr )
    {
        RectF strokesBounds = strokes.getBounds();
        float strokeZoomRatio = getRenderingStrokesZoomRatioPercent( strokes, strkAttr );

        return getZoomedBounds(strokesBounds,strokeZoomRatio);
    }

    public float getCutOffHeight( IHandwriteStrokes strokes, StrokeAttributes strkAttr ) {
        float strokeZoomRatio = getRenderingStrokesZoomRatioPercent( strokes, strkAttr );

        // This equals the stroke font size: a gap of 30 and a ratio of 176 give 30 / 0.88 × 1.76 =
        // 60.
        return (strokes.getBaseLine()-strokes.getTopLine()) / RENDER_DEFAULT_ASCENDER_RATIO * strokeZoomRatio / 100.0f;

    }

    /**
     * Scales about (0,0), not about the rectangle centre: (10,0,20,30) at 200 becomes
     * (20,0,40,60). At exactly 100, an unscaled copy is returned.
     */
    public RectF getZoomedBounds(RectF srcBounds, float zoomRatioPercent ) {
        RectF strokeBounds = new RectF(srcBounds);
        if (zoomRatioPercent != 100) {
            float scale = zoomRatioPercent / 100.f;
            Matrix m = new Matrix();
            m.setScale( scale, scale );
            m.mapRect(strokeBounds);
        }
        return strokeBounds;
    }

    /**
     * Stored as a model property; always false while the feature is disabled.
     */
    public boolean getVerticalWriting() {
        if (!ModelInfo.isTextVerticalWritingEnabled) {
            return false;
        }
        return getPropertyAsBool("verticalWriting", false);
    }
    /**
     * Ignored while the feature is disabled. Turning it on also raises the model version to 4;
     * turning it off leaves the version unchanged.
     */
    public void setVerticalWriting(boolean verticalWriting) {
        if (!ModelInfo.isTextVerticalWritingEnabled) {
            return;
        }
        this.setProperty("verticalWriting", verticalWriting);
        if (verticalWriting) {
            setVersion(MMJNT_MODELPROPVALUE_TEXT_VERSION_4);
        }
    }
    /**
     * Unit size from the model properties; 0 when unset.
     */
    public float getUnitWidth() {
        return (float)getPropertyAsDouble("width", 0.0);
    }
    public float getUnitHeight() {
        return (float)getPropertyAsDouble("height", 0.0);
    }

    /**
     * @return unitBorderStyle for rendering
     */
    public UnitBorderStyle getUnitBorderStyleForRendering() {

        // The delegate may map the stored border style to the one that is drawn.
        UnitBorderStyle borderStyle = unitBorderStyle;
        if (null != unitControllerDelegate) {
            borderStyle = unitControllerDelegate.transcribeUnitBorderStyle(unitBorderStyle);
        }
        return borderStyle;
    }

    /**
     * Top-left corner of the unit after rotation about the unit centre by the rotation property,
     * in radians. Example: origin (0,0), size 100×50, rotation π/2: the centre is (50,25) and the
     * corner lands at (75,-25).
     */
    public PointF getRotatedTL() {

        float originX = (float) getPropertyAsDouble("x", 0.0);
        float originY = (float) getPropertyAsDouble("y", 0.0);
        PointF rotatedP = new PointF(originX, originY);
        double rotation = getPropertyAsDouble("rotation", 0.0);
        if ( 0.0 == rotation ) {
            return rotatedP;
        }

        PointF centerOfRotation = new PointF( (originX + getUnitWidth() / 2.f), (originY + getUnitHeight() / 2.f));
        float cosv = (float) Math.cos( rotation );
        float sinv = (float) Math.sin( rotation );

        return new PointF(
                ((rotatedP.x - centerOfRotation.x) * cosv) - ((rotatedP.y - centerOfRotation.y) * sinv) + centerOfRotation.x,
                ((rotatedP.x - centerOfRotation.x) * sinv) + ((rotatedP.y - centerOfRotation.y) * cosv) + centerOfRotation.y );
    }
    /**
     * Inverse of getRotatedTL: finds the unrotated origin whose rotated top-left is value. With
     * the example of getRotatedTL, value (75,-25) gives back (0,0).
     */
    public void setRotatedTL(PointF value) {

        double rotation = getPropertyAsDouble("rotation", 0.0);
        float originX;        float originY;
        if ( 0.0 != rotation ) {

            float width = getUnitWidth();
            float heigh = getUnitHeight();
            float cosv = (float) Math.cos( rotation );
            float sinv = (float) Math.sin( rotation );

            originY = value.y + ((width / 2.f) * sinv) + (cosv * (heigh / 2.f)) - heigh / 2.f;
            originX = value.x + ((width / 2.f) * cosv) - ((heigh / 2.f) * sinv) - width / 2.f;
        } else {
            originX = value.x;
            originY = value.y;
        }

        setProperty("x", originX);
        setProperty("y", originY);
    }
    /**
     * Like getRotatedTL, for the top-right corner at origin x plus width.
     */
    public PointF getRotatedTR() {

        float originX = (float) getPropertyAsDouble("x", 0.0);
        float originY = (float) getPropertyAsDouble("y", 0.0);
        PointF rotatedP = new PointF(getUnitWidth() + originX, originY);
        double rotation = getPropertyAsDouble("rotation", 0.0);
        if ( 0.0 == rotation ) {
            return rotatedP;
        }

        PointF centerOfRotation = new PointF( (originX + getUnitWidth() / 2.f), (originY + getUnitHeight() / 2.f));
        float cosv = (float) Math.cos( rotation );
        float sinv = (float) Math.sin( rotation );

        return new PointF(
                ((rotatedP.x - centerOfRotation.x) * cosv) - ((rotatedP.y - centerOfRotation.y) * sinv) + centerOfRotation.x,
                ((rotatedP.x - centerOfRotation.x) * sinv) + ((rotatedP.y - centerOfRotation.y) * cosv) + centerOfRotation.y );
    }
    /**
     * Moves the unit so its rotated top-right lands on value. Rotation about the centre moves
     * along with the origin, so shifting the origin by value minus the current rotated corner is
     * enough.
     */
    public void setRotatedTR(PointF value) {

        float originX;
        float originY;

        if (0.0 == getPropertyAsDouble("rotation", 0.0)) {
            originX = value.x - getUnitWidth();
            originY = value.y;
        } else {
            PointF pointTR = getRotatedTR();
            float currentOriginX = (float) getPropertyAsDouble("x", 0.0);
            float currentOriginY = (float) getPropertyAsDouble("y", 0.0);
            originX = value.x - pointTR.x + currentOriginX;
            originY = value.y - pointTR.y + currentOriginY;
        }

        setProperty("x", originX);
        setProperty("y", originY);
    }

    /**
     * Reports whether the range touches string elements, stroke elements or both. A range ending
     * at offset 0 of an element excludes that element: (0,2)-(2,0) checks elements 0 and 1. A null
     * range uses the selection.
     */
    public EnumSet<TextKind> textKindInRange(TextRange textRange) {
        if ( null == textRange ) {
            textRange = getSelectedTextRange();
        }
        EnumSet<TextKind> insday = EnumSet.noneOf(TextKind.class);

        getModelManager().lock();
        try {
            int endTextArrayIndex = textRange.getEnd().swsaOffset;
            if (0 == textRange.getEnd().textOffset) {
                endTextArrayIndex--;
            }
            if (endTextArrayIndex < 0) {
                insday = EnumSet.noneOf(TextKind.class);
            }
            for (int t = textRange.getStart().swsaOffset; t <= endTextArrayIndex; t++) {
                StringWithStrokes sws = stringWsArray.textsAtIndex( t );
                if ( sws.isRenderStrokes() ) {

                    insday.add( TextKind.Stroke );
                } else {

                    insday.add( TextKind.String );
                }
            }
        } finally {
            getModelManager().unlock();
        }
        return insday;
    }

    /**
     * A null range means the current selection.
     */
    public Attributes getAttributesInRange(TextRange textRange) {
        if ( null == textRange ) {
            textRange = selectedRange;
        }

        return this.stringWsArray.getAttributes( textRange );
    }

    /**
     * mask is passed on to the element array together with the range.
     */
    public Attributes getAttributesInRange(TextRange textRange, EnumSet<Attributes.PropertyFlag> mask) {

        if ( null == textRange ) {
            textRange = selectedRange;
        }

        return this.stringWsArray.getAttributes( textRange, mask );
    }

    /**
     * 指定された選択範囲内のストロークスタイルを取得します。
     * @param textRange 範囲
     * @param mask 取得するプロパティ
     * @return
     */
    public IStrokeStyle getStrokeStyleInRange(TextRange textRange, EnumSet<StrokeStylePropertyFlag> mask )
    {
        // A null range means the current selection; mask picks the stroke style properties that
        // are read.
        if ( null == textRange )
        {
            textRange = selectedRange;
        }

        return this.stringWsArray.getStrokeStyle( textRange, mask );
    }

    /**
     * Text attribute change without a stroke style, as one undo step.
     */
    public void putStringAttributes(StringAttributes strAttr, TextRange textRange, EnumSet<Attributes.PropertyFlag> owFlag) {
        putTextAttributes(strAttr, owFlag, null, null, null, textRange);
    }

    /**
     * 
     * @param strAttr
     * @param owFlag
     * @param strokeStyle
     * @param textRange
     */
    public void putTextAttributes(StringAttributes strAttr, EnumSet<Attributes.PropertyFlag> owFlag, IStrokeStyle strokeStyle, IStrokePenInfo strokePenInfo, EnumSet<StrokeStyleOverwriteFlag> owStrkStyleFlag, TextRange textRange) {

        // One undo step that changes text and stroke attributes over textRange, or the selection
        // when it is null, and marks the model modified.
        getEditTextUndoManager().startEditTextTask("putStringAttributes");

        putTextAttributesCore(strAttr, owFlag, strokeStyle, strokePenInfo, owStrkStyleFlag, textRange);

        setModified(true);

        getEditTextUndoManager().endEditTextTask();
    }

    /**
     * Unbracketed core; callers open the undo task.
     */
    public void putTextAttributesCore(StringAttributes strAttr, EnumSet<Attributes.PropertyFlag> owFlag, IStrokeStyle strokeStyle, IStrokePenInfo strokePenInfo, EnumSet<StrokeStyleOverwriteFlag> owStrkStyleFlag, TextRange textRange)
    {
        if ( null == textRange ) {
            textRange = selectedRange;
        }

        getModelManager().lock();
        try {

            stringWsArray.putAttributes(strAttr, owFlag, strokeStyle, strokePenInfo, owStrkStyleFlag, textRange);

            // フォントサイズが変わる可能性があるため常にremakeする
            needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(textRange.getStart());
        } finally {
            getModelManager().unlock();
        }
    }

    /**
     * フォントサイズが指定されている範囲を返します。
     */
    public List<TextRange> rangesFontSizeDesignated() {
        return stringWsArray.rangesFontSizeDesignated();
    }
    public float[] maxFontSize( List<TextRange> ranges ) {
        return stringWsArray.maxFontSize(ranges);
    }

    /**
     * Adds sizeDelta to the font size of every character and stroke in the given ranges and
     * returns undo data, one entry per element part, made from the old attributes before each
     * change. Example: a delta of 2 turns size 20 into 22. Neither the line table nor the modified
     * flag is touched here.
     */
    public List<Map<String,Object>> expandOrReduceFontSizeCore(final float sizeDelta, List<TextRange> rangesFontSizeDesignated ) {
        final List<Map<String,Object>> retUndoData = new ArrayList<Map<String,Object>>();

        getModelManager().lock();
        try {

            for ( final TextRange range : rangesFontSizeDesignated ) {
                // The callback receives each element part in the range with its unit range and
                // element index.
                stringWsArray.forEachStringWsInRange(range,
                        new IAction3<StringWithStrokes, Range, Integer>() {
                            @Override
                            public void perform(StringWithStrokes stringWs, Range subRange, Integer swsaIndex) {

                                Map<String, Object> undoData;

                                if (stringWs.isRenderStrokes()) {

                                    List<StrokeAttributes> oldStrkAttrsArray = stringWs.getStrokeAttributesWithRange(subRange);

                                    List<StrokeAttributes> newStrkAttrsArray = new ArrayList<StrokeAttributes>();
                                    for (StrokeAttributes sAttr : oldStrkAttrsArray) {
                                        MutableStrokeAttributes strkAttr = new MutableStrokeAttributes(sAttr);
                                        strkAttr.setFontSize(strkAttr.getFontSize() + sizeDelta);
                                        newStrkAttrsArray.add(strkAttr);
                                    }

                                    // Undo entries hold the element index, the first unit, and the
                                    // old and new attributes for the font size property only.
                                    undoData = TextUndoDataCreator.createOverwriteStrokesAttributes(
                                            swsaIndex, subRange.location, oldStrkAttrsArray, newStrkAttrsArray, EnumSet.of(Attributes.PropertyFlag.FontSize));
                                } else {

                                    List<StringAttributes> oldStrAttrsArray = stringWs.getStringAttributesWithRange(subRange);

                                    List<StringAttributes> newStrAttrsArray = new ArrayList<StringAttributes>();
                                    for (StringAttributes sAttr : oldStrAttrsArray) {
                                        MutableStringAttributes strAttr = new MutableStringAttributes(sAttr);
                                        strAttr.setFontSize(strAttr.getFontSize() + sizeDelta);
                                        newStrAttrsArray.add(strAttr);
                                    }

                                    undoData = TextUndoDataCreator.createOverwriteStringAttributes(
                                            swsaIndex, subRange.location, oldStrAttrsArray, newStrAttrsArray, EnumSet.of(Attributes.PropertyFlag.FontSize));
                                }

                                retUndoData.add(undoData);

                                // overwrite
                                stringWs.expandOrReduceFontSize(sizeDelta, subRange);
                            }
                        });
            }
        } finally {
            getModelManager().unlock();
        }

        return retUndoData;
    }

    /**
     * @param lineNo
     * @return the paragraph style of the line, or null
     */
    public ParagraphStyle getParagraphStyleAtLine(int lineNo) {
        // null when the table has no line at that index.
        LineInfo lineInfo = lineTable.getLineInfoAtIndex(lineNo);
        return (null != lineInfo) ? lineInfo.getParagraphStyle() : null;
    }

    /**
     *
     * @param prlStyl
     * @param owFlag
     * @param action
     */
    public void putParagraphStyle(ParagraphStyle prlStyl, EnumSet<ParagraphStyle.OverwriteFlag> owFlag, final IAction1<MutableParagraphStyle> action) {

        // Applies a paragraph style to every paragraph touched by the selection as one undo step.
        // When the caret sits past the last element, or the selection ends on the second-to-last
        // line before an empty last line after a trailing newline, an empty element carrying the
        // neighbouring style is appended first.
        getEditTextUndoManager().startEditTextTask("putParagraphStyle");
        getModelManager().lock();
        try {

            // Line count taken before any element is appended.
            int lineNumTmp = lineTable.getLineCount();
            {
                if ((selectedRange.getEnd().swsaOffset >= stringWsArray.getCount())) {

                    makeStringWithStrokesIfLast(selectedRange.getEnd().swsaOffset);
                }
            }

            {
                // Line range from the selection start's line to its end's line, inclusive.
                int fromLineNum = lineTable.getLineIndex(selectedRange.getStart());
                int toLineNum = fromLineNum;
                if ( !selectedRange.isEmpty() ) {
                    toLineNum = lineTable.getLineIndex(selectedRange.getEnd());
                }

                LineInfo lastLineInfo = lineTable.getLastLineInfo();

                // We create new String if position is at newline lastLineInfo.
                if ((selectedRange.getEnd().swsaOffset >= stringWsArray.getCount())) {

                    StringWithStrokes lastSws = new StringWithStrokes();
                    // The appended element copies the style of the selection's last line.
                    ParagraphStyle paragStyle = getParagraphStyleAtLine(toLineNum);
                    if (paragStyle != null) {
                        lastSws.setParagraphStyle(new MutableParagraphStyle(paragStyle));
                    }
                    stringWsArray.addStringWs(lastSws); // insert(append) string to last

                    lastLineInfo.stringWsReferingParagraphStyle = lastSws;
                    lastLineInfo.swsaIndexReferingParagraphStyle = stringWsArray.getCount() - 1; // indicate last string of whole document.
                }

                {
                    lineTable.getLastLineInfo();
                    if ((toLineNum+2 == lineNumTmp) && (lastLineInfo.getColumnTable().getColumnCount()==0) ) {
                        StringWithStrokes swsTmp = stringWsArray.textsAtIndex(stringWsArray.getCount()-1);
                        if ( swsTmp.stringEndWithNewLineChar() ) {
                            StringWithStrokes lastSws = new StringWithStrokes();
                            ParagraphStyle paragStyle = getParagraphStyleAtLine(toLineNum);
                            lastSws.setParagraphStyle(new MutableParagraphStyle(paragStyle));
                            stringWsArray.addStringWs(lastSws); // insert(append) string to last
                        }
                    }

                    putParagraphStyle(prlStyl, new Range(fromLineNum, toLineNum - fromLineNum + 1), owFlag, action);

                }
            }
        }
        finally {
            getModelManager().unlock();
        }
        getEditTextUndoManager().endEditTextTask();
    }

    /**
     * Appends an empty element when textOffset, an element index here, is past the array. The
     * element copies the last paragraph's style without personal information, and the line table
     * is rebuilt at once so line indexes include it. Returns the new element, or null when nothing
     * was appended.
     */
    public StringWithStrokes makeStringWithStrokesIfLast(int textOffset) {
        StringWithStrokes sws = null;
        if (textOffset >= stringWsArray.getCount()) {
            MutableParagraphStyle lastParaStyle = null;
            int i = getParagraphTable().count();
            if (i > 0) {
                i--;
                ParagraphInfo lastParInfo = getParagraphTable().paragraphInfoAt(i);
                if (null != lastParInfo) {
                    ParagraphStyle paragStyle = lastParInfo.getParagraphStyle();
                    if (null != paragStyle) {
                        lastParaStyle = paragStyle.cloneMutableExceptPersonalInfo();
                    }
                }
            }

            sws = new StringWithStrokes();
            if (null != lastParaStyle) {
                sws.setParagraphStyle(lastParaStyle);
            }
            stringWsArray.addStringWs(sws); // insert(append) string to last

            remakeLineTable(new TextPosition(textOffset, 0));
        }
        return sws;
    }

    /**
     *
     * @param prlStyl
     * @param nsrangeFLineNum
     * @param owFlag
     */
    private void putParagraphStyle(ParagraphStyle prlStyl, Range nsrangeFLineNum, EnumSet<ParagraphStyle.OverwriteFlag> owFlag, final IAction1<MutableParagraphStyle> action) {
        // Collects the distinct elements that supply the style of the given lines and records undo
        // data for them. Each element's style is then replaced by a new copy, changed either by
        // prlStyl's flagged fields or, when prlStyl is null, by action. A full rebuild with
        // self-adjustment follows.
        getModelManager().lock();
        try {

            Set<Integer> swsaSet = new HashSet<Integer>();
            for (int i = nsrangeFLineNum.location; i < (nsrangeFLineNum.location + nsrangeFLineNum.length); i++) {
                LineInfo lineInfo = lineTable.getLineInfoAtIndex(i);
                if (lineInfo != null) {
                    // Lines whose style source index is negative are skipped.
                    int idx = lineInfo.swsaIndexReferingParagraphStyle;
                    if(idx>=0) {
                        swsaSet.add(lineInfo.swsaIndexReferingParagraphStyle);
                    }
                }
            }
            List<Integer> swsaList = new ArrayList<Integer>(swsaSet);

            // Undo data is made before the styles change, so it holds the old values.
            Map<String,Object> undoData = TextUndoDataCreator.createOverwriteParagraphStyles(stringWsArray, swsaList, owFlag);

            getEditTextUndoManager().addUndoData(undoData);

            for (int swsaIndex : swsaList) {
                StringWithStrokes sws = stringWsArray.textsAtIndex(swsaIndex);

                // the style is replaced by a new instance
                MutableParagraphStyle ps = new MutableParagraphStyle(sws.getParagraphStyle());
                if (null != prlStyl) {

                    ps.overwriteOtherStyles(prlStyl, owFlag);
                } else if (null != action) {
                    action.perform(ps);
                }
                sws.setParagraphStyle(ps);
            }


            needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null);

            setModified(true);
        } finally {
            getModelManager().unlock();
        }
    }

    /**
     * Changes only the list level of the paragraphs touched by the selection, through the action.
     */
    public void demoteParagraphListLevel() {
        putParagraphStyle(null, EnumSet.of(ParagraphStyle.OverwriteFlag.ListLevel), new IAction1<MutableParagraphStyle>() {
            @Override
            public void perform(MutableParagraphStyle paragStyle) {
                paragStyle.demoteListLevel();
            }
        });
    }

    public void promoteParagraphListLevel() {
        putParagraphStyle(null, EnumSet.of(ParagraphStyle.OverwriteFlag.ListLevel), new IAction1<MutableParagraphStyle>() {
            @Override
            public void perform(MutableParagraphStyle paragStyle) {
                paragStyle.promoteListLevel();
            }
        });
    }

    /**
     * 選択範囲を削除します。
     */
    public void cut() {

        // Deletes the selection, or the unit before the caret when it is empty, as one undo step.
        getEditTextUndoManager().startEditTextTask("cut");

        deleteBackwardCore();

        // Heightの自動拡大による Widthの自動調整が有効でも、故意に文字を削除してサイズを小さくしたい場合を考慮
        needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(selectedRange.getEnd());

        setModified(true);

        getEditTextUndoManager().endEditTextTask();

    }

    /**
     * Inserts the elements in order at the selection, replacing it; each one goes after the
     * position returned for the previous one, and the caret ends after the last. The rebuild
     * starts from the top. An empty list only deletes the selection.
     */
    public void paste(List<StringWithStrokes> pasteStringsWithStrokesArray) {
        getEditTextUndoManager().startEditTextTask("paste");
        duringInsertStringAndStrokes = true;

        getModelManager().lock();
        try {
            // Backspace if necessary
            if ( !selectedRange.isEmpty() ) {
                deleteBackwardCore();
            }
            unitControllerDelegate.removeSpellErrorLocations(getSelectedTextRange().getEnd());

            // Do paste
            TextPosition newInsPos = null;
            for (StringWithStrokes sws : pasteStringsWithStrokesArray) {
                // insert
                newInsPos = stringWsArray.insertStringWs(sws, (newInsPos == null) ? selectedRange.getEnd(): newInsPos);
                // Each returned end is normalized before the next element is inserted there.
                validatePosition(newInsPos);
            }

            if (newInsPos != null) {
                selectedRange.setEnd(newInsPos);
                selectedRange.setStart(newInsPos);
            }

            needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null);
        } finally {
            getModelManager().unlock();
        }

        setModified(true);

        duringInsertStringAndStrokes = false;
        getEditTextUndoManager().endEditTextTask();

    }

    /**
     * 指定されたテキストを貼り付けます。
     * @param pasteStr
     */
    public void paste(CharSequence pasteStr) {

        // Pastes plain text through the normalizing insert, so control characters are dropped and
        // lines are split at newlines.
        getEditTextUndoManager().startEditTextTask("paste");
        duringInsertStringAndStrokes = true;

        insertTextInternal(pasteStr, true);

        duringInsertStringAndStrokes = false;
        getEditTextUndoManager().endEditTextTask();

        return;
    }

    //////////////////////////////////////////////
    // Cursor Controller
    //////////////////////////////////////////////

    /**
     * modifierの表示位置を更新します。
     */
    public void updateCursorControlerPositions()
    {
        if (null != this.unitControllerDelegate) {
            unitControllerDelegate.updateCursorControlerPositions();
        }
    }

    /**
     * For each stroke with pen info, the point count is passed to the ink settings for its ink id,
     * if it has one, and the pen info is cleared.
     */
    private void reduceInkInStrokes(List<IHandwriteStrokes> strokesArray) {
        NtSystemInkSettings ss = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");

        for (IHandwriteStrokes strks : strokesArray) {
            for (IHandwriteStroke strk : strks) {
                int countOfPoints = strk.getCountOfPoints();
                IStrokePenInfo penInfo = strk.getPenInfo();
                if ( null != penInfo ) {
                    String inkId = penInfo.getInkID();
                    if (null != inkId && inkId.length() > 0) {
                        ss.reduceQuantity(countOfPoints, inkId);
                    }
                    strk.clearPenInfo();
                }
            }
        }
    }

    private void setHotSpotLocations(List<HotSpotLocation> value) {
        if (null != unitControllerDelegate) {
            unitControllerDelegate.setHotSpotLocations(value);
        }
    }

    /**
     * false while no delegate is attached.
     */
    private boolean isVisibleHotSpots() {
        boolean result = false;
        if (null != unitControllerDelegate) {
            result = unitControllerDelegate.isVisibleHotSpots();
        }
        return result;
    }

    /**
     * 指定されたmodelのインスタンス内容を適用します。
     * @param textModel
     */
    public void applyModel( TextModel textModel ) {
        // Copies style and content from textModel into this model. The undo manager is detached
        // during the copy and restored afterwards, elements are cloned, the model is marked
        // unmodified and a rebuild from the top is scheduled. A null textModel does nothing.
        if (null== textModel) {
            return;
        }
        getModelManager().lock();
        try {

            ITextUndoManager bakTextUndoManager = stringWsArray.editTextUndoManager;
            stringWsArray.editTextUndoManager = null; // UndoData may become inconsistent.

            this.selectedRange = textModel.selectedRange;

            this.defaultFontHeight = textModel.defaultFontHeight;
            this.defaultStringAttributes = new MutableStringAttributes( textModel.getDefaultStringAttributes() );
            // The paint is rebuilt because the default attributes were just replaced.
            this.updateDefaultTextPaint();

            {
                this.ruledLineStyle = textModel.ruledLineStyle;
            }

            {
                this.unitBackgroundColor = new ColorComponent( textModel.unitBackgroundColor );
            }

            {
                // The border style is created again from its int value.
                this.unitBorderStyle = UnitBorderStyle.valueOf( textModel.unitBorderStyle.getIntValue() );
            }

            {
                this.unitWidthSelfAdjustment = textModel.unitWidthSelfAdjustment;
            }

            this.lineSpacing = textModel.lineSpacing;
            this.paddingRect = new EdgeInsets(textModel.paddingRect);

            if (ModelInfo.isTextVerticalWritingEnabled) {
                this.setVerticalWriting(textModel.getVerticalWriting());
            }

            // copy the text
            stringWsArray.removeAllStringWss();

            // Only non-null elements are cloned into this model.
            for ( int stringWsArrayIndex = 0, count = textModel.stringWsArray.getCount(); stringWsArrayIndex < count; stringWsArrayIndex++ ) {

                StringWithStrokes stringWs = textModel.stringWsArray.textsAtIndex( stringWsArrayIndex );
                if (stringWs!= null) {
                    stringWsArray.addStringWs(new StringWithStrokes(stringWs));
                }
            }

            stringWsArray.editTextUndoManager = bakTextUndoManager;

            setModified(false);

            needsRemakeLineTable(null);
        } finally {
            getModelManager().unlock();
        }
    }

    /**
     * Returns IHandwriteStrokes of the stroke before caret.
     * @return The IHandwriteStrokes-object of the stroke before caret.
     */
    public IHandwriteStrokes getStrokesBeforeCaret(){
        // Returns the first strokes of the unit before the caret, or before the selection start,
        // when that unit belongs to a strokes element; otherwise null, including at the document
        // start.
        IHandwriteStrokes toReturn = null;

        TextPosition selectedRangePosition = null;

        if (selectedRange.isEmpty()){
            selectedRangePosition = selectedRange.getEnd();
        } else {
            selectedRangePosition = selectedRange.getStart();
        }

        TextPosition prevPosition = positionFromPosition(selectedRangePosition, -1, true);

        // Equal positions mean there is nothing before the caret.
        if(!prevPosition.equals(selectedRangePosition)){
            StringWithStrokesArray swa = getStringWsArrayObject();
            TextRange textRange = textRangeFromPosition(prevPosition, selectedRangePosition);
            List<StringWithStrokes> array = swa.getAsStringWsArrayWithRange(textRange);
            if(array != null && array.size() > 0){

                StringWithStrokes sws = array.get(0);
                if (sws.isRenderStrokes() && sws.getLength() > 0) {
                    toReturn = sws.getStrokes().get(0);
                }
            }
        }

        return toReturn;
    }

    /**
     * 内容が空かどうかを返す
     */
    public boolean isContentEmpty(){
        // True with no elements or with a single empty element.
        StringWithStrokesArray swa = getStringWsArrayObject();
        int count = swa.getCount();
        if (count <= 1){
            return (1 == count && 0 < swa.textsAtIndex(0).getLength()) ? false : true;
        } else {
            return false;
        }
    }

    /**
     * 範囲内に含まれる段落の一覧を返します。
     * @param selectedRange
     */
    public List<CtTaggableObject> selectedParagraphInfos(TextRange selectedRange) {
        // Returns the paragraph infos from the paragraph of the selection start to that of its
        // end, inclusive, or only the caret's paragraph. The list is empty when no paragraph table
        // exists. Entries are cast to TaggedParagraphInfo, which the table must hold.
        if (null== selectedRange) {
            selectedRange = getSelectedTextRange();
        }

        List<CtTaggableObject> dest = new ArrayList<CtTaggableObject>();

        ParagraphTable paragraphTable = getParagraphTable();
        if (null != paragraphTable)    {

            if (selectedRange.isEmpty()) {

                int paragraphIndex = paragraphTable.getParagraphIndexFromTextPosition(selectedRange.getStart());
                dest.add((TaggedParagraphInfo) paragraphTable.paragraphInfoAt(paragraphIndex));
            } else {

                int paragraphIndexFrom = paragraphTable.getParagraphIndexFromTextPosition(selectedRange.getStart());
                int paragraphIndexTo = paragraphTable.getParagraphIndexFromTextPosition(selectedRange.getEnd());

                for (int p = paragraphIndexFrom; p <= paragraphIndexTo; p++) {
                    dest.add((TaggedParagraphInfo) paragraphTable.paragraphInfoAt(p));
                }
            }
        }

        return dest;
    }


    /**
     * 指定されたParagraphが占有する矩形を求めます。
     */
    public RectF getRectIncludingParagraph(ParagraphInfo paragraphInfo) {
        // Union of the first and last lines' rectangles; a missing line contributes
        // RectUtils.Empty.
        LineInfo startLineInfo = lineTable.getLineInfoAtIndex(paragraphInfo.startLine.lineNo);
        LineInfo endLineInfo = lineTable.getLineInfoAtIndex(paragraphInfo.endLine.lineNo);

        RectF rectStart = RectUtils.Empty;
        RectF rectEnd = RectUtils.Empty;
        if (null != startLineInfo) {
            rectStart = startLineInfo.getLineRect();
        }
        if (null != endLineInfo) {
            rectEnd = endLineInfo.getLineRect();
        }

        RectF rect = RectUtils.union(rectStart, rectEnd);

        return rect;
    }

    /**
     * Clears the requested kinds of rendering data from lineNo on and combines the results with
     * &=.
     */
    private boolean clearRenderingDataAfter(int lineNo, EnumSet<MMJEdTrdParagraphMark> dataToClear) {
        boolean success = true;
        if (dataToClear.contains(MMJEdTrdParagraphMark.HeadCharOfListing))
        {
            success &= clearListPrefixSnapshot(lineNo);

        }

        if (dataToClear.contains(MMJEdTrdParagraphMark.Voice))
        {
            success &= clearparagraphMarkOfLineAfter(lineNo);

        }

        return success;
    }

    /**
     * Paragraph mark per line number; a line holds at most one mark.
     */
    private Map<Integer, MMJEdTrdParagraphMark> _paragraphMarkDic;
    public void setParagraphMarkOfLine(MMJEdTrdParagraphMark dataKey, int lineNo)
    {
        _paragraphMarkDic.put(lineNo, dataKey);
    }
    public MMJEdTrdParagraphMark getParagraphMarkOfLine(int lineNo)
    {
        MMJEdTrdParagraphMark data = _paragraphMarkDic.get(lineNo);
        return (data == null) ? null : data;
    }

    /**
     * Returns whether a mark was stored for the line.
     */
    public boolean clearParagraphMarkOfLine(int lineNo)
    {
        boolean success = false;
        if (_paragraphMarkDic.containsKey(lineNo))
        {
            _paragraphMarkDic.remove(lineNo);
            success = true;
        }
        return success;
    }

    /**
     * Removes the marks of lines from lineNoBegin on. Keys are collected first because a HashMap
     * must not be changed while its key set is being iterated.
     */
    private boolean clearparagraphMarkOfLineAfter(int lineNoBegin)
    {
        List<Integer> keysToRemoveLst = new ArrayList<Integer>();

        for (int key : _paragraphMarkDic.keySet())
        {
            if (key >= lineNoBegin)
            {
                keysToRemoveLst.add(key);
            }
        }

        if(keysToRemoveLst.size()>0)
        {
            for(int key:keysToRemoveLst)
            {
                _paragraphMarkDic.remove(key);
            }
        }
        return false;
    }
}
