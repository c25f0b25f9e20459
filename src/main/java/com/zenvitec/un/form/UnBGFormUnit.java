/*
 * Manages a background form unit whose model holds a tree of frames, where "rows" and "cols"
 * frames split their area among child frames and units with model types starting with "$".
 * layoutFrames walks that tree from the full paper size, and layoutForModel turns each frame's
 * parallel types/values lists into offsets and sizes. Each reached unit controller then gets its
 * absolute position and size. Layout runs from initAfter, unless the context says to ignore
 * frames, and again whenever the paper size changes. collectFormDescription walks the same tree
 * statically and gathers one description map per recognised unit, plus the page's text unit
 * settings.
 */
package com.zenvitec.un.form;

import android.graphics.PointF;
import android.os.Build;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 背景帳票機能
 * UnBGFormUnit define background form unit
 */
public class UnBGFormUnit extends NtUnitController
{
	/**
	 * Unit model types start with "$", which is the test the traversal methods use to tell units
	 * apart from "rows"/"cols" frames.
	 */
	public final static String MODELTYPE = "$bgform";

	/**
	 * FRAME is the property holding the root frame model. ROWS and COLS are frame model types, and
	 * FRAMES is a frame's child list. TYPES and VALUES are lists parallel to FRAMES that give each
	 * child's sizing rule and amount.
	 */
	public class ModelDef extends NtUnitController.ModelDef
    {
		public static final int VERSION_LATEST = 1;
		public static final int FORM_REVISION_LATEST = 1;

        public static final String FRAME = "frame";
        public static final String ROWS = "rows";
        public static final String COLS = "cols";
        public static final String FRAMES = "frames";
        public static final String TYPES = "types";
        public static final String VALUES = "values";
        public static final String BLANK = "blank";
    }
    
    /**
     * Sizing rule for one child of a rows/cols frame. LENGTH is an absolute amount, PERCENT is a
     * share of the parent's extent, and AUTO takes a share of whatever remains.
     */
    public enum MMJUNFORM_LENGTH_TYPE
    {
        MMJUNFORM_TYPE_AUTO(0),
        MMJUNFORM_TYPE_LENGTH(1),
        MMJUNFORM_TYPE_PERCENT(2),
        ;
        
        private int m_value;

        MMJUNFORM_LENGTH_TYPE(int value)
        {
            m_value = value;
        }
        
        private int getIntValue()
        {
            return m_value;
        }
        
        /**
         * Linear search over the constants by stored int, so 1 maps to MMJUNFORM_TYPE_LENGTH, and
         * an int matching no constant returns null.
         */
        public static MMJUNFORM_LENGTH_TYPE valueOf(int value)
        {
            for (MMJUNFORM_LENGTH_TYPE enum_value : MMJUNFORM_LENGTH_TYPE.values())
            {
                if (enum_value.getIntValue() == value)
                {
                    return enum_value;
                }
            }
            
            return null;
        }
    }

    /***************************************************************************
     * 帳票情報（テキストニットのパラメータ等の付加情報）のキー
     **************************************************************************/
    public static final String FORM_REVISION = "formRev";
    /**
     * Keys of the description maps returned by collectFormDescription; FORMDESC_KEY_TYPE holds a
     * FORMDESC_VAL_TYPE constant.
     */
    public static final String FORMDESC_KEY_TYPE           = "type";
    public static final String FORMDESC_KEY_SPACING        = "lsp";

    public static final String FORMDESC_KEY_MONTH          = "cm";

    public static final String FORMDESC_KEY_YEAR                   = "cy";
    public static final String FORMDESC_KEY_CALENDER_TITLE         = "ct";
    public static final String FORMDESC_KEY_STARTMONTHOFTHEYEAR    = "csm";

    public static final String FORMDESC_KEY_STARTDAYOFTHEWEEK      = "csd";

    public static final String FORMDESC_KEY_FONTSIZE       = "tfs";
    public static final String FORMDESC_KEY_LINEHEIGHT     = "tlh";

    public enum FORMDESC_VAL_TYPE
    {
        FORMDESC_VAL_TYPE_RULEDLINE,
        FORMDESC_VAL_TYPE_SQUARED_GRID,
        FORMDESC_VAL_TYPE_SQUARED_DOT,
        FORMDESC_VAL_TYPE_SQUARED_CROSS,
        FORMDESC_VAL_TYPE_CALENDER_MONTHLY,
        FORMDESC_VAL_TYPE_CALENDER_YEARLY,
        FORMDESC_VAL_TYPE_TEXTSETTINGS
    }

    // レイアウト時に
    protected class LOCATION
    {
        /**
         * Start of the child along the split axis, relative to the parent's origin; size is its
         * extent along that same axis.
         */
        public float offset;
        public float size;
        
        LOCATION(float _offset, float _size)
        {
            offset = _offset;
            size = _size;
        }
    };

    /**
     * The result holds the descriptions from the frame tree first, followed by at most one text
     * settings entry. If either model is null, an empty list is returned.
     */
    public static List<Map<String, Object>> collectFormDescription(IModel unitModel, IModel pageModel)
    {
        ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (unitModel != null && pageModel != null)
        {
            IModel frameModel = unitModel.getPropertyAsModel(ModelDef.FRAME);
            if (frameModel != null)
            {
                collectFrameDescription(frameModel, result);
            }

            // テキストユニットの設定
            IModel textSettingsModel = NtPageController.textUnitSettingsModelFromPageModel(pageModel);
            if (textSettingsModel != null)
            {
                Object lineHeight = textSettingsModel.getPropertyAsObject("textUnitLineHeight");
                Object fontSize = textSettingsModel.getPropertyAsObject("textUnitFontSize");
                // The text settings entry is added only when both line height and font size are
                // present in the settings model.
                if (lineHeight != null && fontSize != null)
                {
                    Map<String, Object> description = new HashMap<String, Object>();
                    description.put(FORMDESC_KEY_TYPE, FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_TEXTSETTINGS);
                    description.put(FORMDESC_KEY_FONTSIZE, fontSize);
                    description.put(FORMDESC_KEY_LINEHEIGHT, lineHeight);
                    result.add(description);
                }
            }
        }
        return result;
    }

    /**
     * Only unit models and "rows"/"cols" frames contribute; a frame of any other type is skipped
     * silently, along with its children.
     */
    static void collectFrameDescription(IModel frameModel, ArrayList<Map<String, Object>> result)
    {
        if (frameModel.getModelType().startsWith("$")) // ユニット
        {
            collectUnitDescription(frameModel, result);
        }
        else if (frameModel.getModelType().equals(ModelDef.ROWS) || frameModel.getModelType().equals(ModelDef.COLS))
        {
            List frames = frameModel.getPropertyAsList(ModelDef.FRAMES);
            if (frames != null)
            {
                int frameCount = frames.size();
                for (int i = 0; i < frameCount; i++)
                {
                    IModel frame = (IModel) frames.get(i);
                    if (frame.getModelType().startsWith("$")) // ユニット
                    {
                        collectUnitDescription(frame, result);
                    } else { // フレーム
                        collectFrameDescription(frame, result);
                    }
                }
            }
        }
    }

    /**
     * Only the five unit types tested here produce a description. Any other type, or a null from a
     * unit's collectDescription, adds nothing to the list.
     */
    static void collectUnitDescription(IModel unitModel, ArrayList<Map<String, Object>> result)
    {
        if (unitModel == null)
        {
            return;
        }

        Map<String, Object> description = null;
        if (unitModel.getModelType().equals("$ruledline"))
        {
            description = UnRuledlineUnit.collectDescription(unitModel);
        }
        else if (unitModel.getModelType().equals("$squared"))
        {
            description = UnSquaredUnit.collectDescription(unitModel);
        }
        else if (unitModel.getModelType().equals("$schedule"))
        {
            description = UnScheduleUnit.collectDescription(unitModel);
        }
        else if (unitModel.getModelType().equals("$table"))
        {
            description = UnTableUnit.collectDescription(unitModel);
        }
        else if (unitModel.getModelType().equals("$labeledlist"))
        {
            description = UnLabeledlistUnit.collectDescription(unitModel);
        }

        if (description != null)
        {
            result.add(description);
        }
    }
    
    public UnBGFormUnit(ControllerContext cc, IModel model, String controllerType)
    {
        super(cc, model, controllerType);
    }
    
    @Override
    protected void init(ControllerContext cc)
    {
        super.init(cc);
    }
    
    @Override
    protected void initAfter(ControllerContext cc, int phase)
    {
        super.initAfter(cc, phase);
        
        // The context can suppress the initial layout; paperSizeChanged still triggers a layout
        // later.
        if (! cc.isIgnoreLayoutFrames())
        {
            layoutFrames();
        }
    }

    @Override
    public boolean canFocus()
    {
        // Also reports itself as a container, so other units are laid out inside it rather than
        // this unit being focused.
        return false;   // フォーカスフレームを描画しない
    }

    @Override
    public boolean isContainer()
    {
        return true;
    }

    @Override
    public void paperSizeChanged(DfPageController dfPageController)
    {
        // Unit sizes are derived from the paper size, so any change to the paper requires
        // re-running the whole layout.
        layoutFrames();
    }

	public void layoutFrames()
    {
        // One EditContext is shared by every setGeometricProps call in this pass and destroyed
        // once the tree has been walked.
        EditContext ec = new EditContext();
        
        IModel frameModel = this._model.getPropertyAsModel(ModelDef.FRAME);
        if (null != frameModel)
        {
            // 親階層絶対座標から、キャンバス内座標に変更
            NtPageController pc = this.getPageController();
            layoutFrame(frameModel, 0, 0, pc.getPaperWidth(), pc.getPaperHeight(), ec);
        }
        
        ec.destroy();
    }
    
    /**
     * Rows divide the height, giving each child the full width; cols divide the width, giving each
     * child the full height. Each child's origin is moved along the split axis by its location
     * offset.
     */
    protected void layoutFrame(IModel frameModel, float originX, float originY, float width, float height, EditContext ec)
    {
        String modelType = frameModel.getModelType();
        if (ModelDef.ROWS.equals(modelType)) // 行
        {
            List<LOCATION> locations = layoutForModel(frameModel, height);
            
            List frames = frameModel.getPropertyAsList(ModelDef.FRAMES);
            
            int frameCount = frames.size();
            for (int i = 0; i < frameCount; i++)
            {
                // Indexing locations by the child index requires the frame's types and values
                // lists to have at least as many entries as its frames list.
                LOCATION location = locations.get(i);
                IModel frame = (IModel) frames.get(i);
                if (frame.getModelType().startsWith("$")) // ユニット
                {
                    layoutUnit(frame, originX, originY + location.offset, width, location.size, ec);
                } else { // フレーム
                    layoutFrame(frame, originX, originY + location.offset, width, location.size, ec);
                }
            }
        }
        else if (ModelDef.COLS.equals(modelType)) // 列
        {
            List<LOCATION> locations = layoutForModel(frameModel, width);
            
            List frames = frameModel.getPropertyAsList(ModelDef.FRAMES);
            
            int frameCount = frames.size();
            for (int i = 0; i < frameCount; i++)
            {
                LOCATION location = locations.get(i);
                IModel frame = (IModel) frames.get(i);
                if (frame.getModelType().startsWith("$")) // ユニット
                {
                    layoutUnit(frame, originX + location.offset, originY, location.size, height, ec);
                } else { // フレーム
                    layoutFrame(frame, originX + location.offset, originY, location.size, height, ec);
                }
            }
        }
        else if (modelType.startsWith("$")) // ユニット
        {
            layoutUnit(frameModel, originX, originY, width, height, ec);
        }
    }
    
    /**
     * A unit with no controller is skipped. Otherwise the controller receives a rectangle built
     * from the origin and size, with the two remaining GeometricProps arguments passed as null.
     */
    protected void layoutUnit(IModel unitModel, float origin_x, float origin_y, float width, float height, EditContext ec)
    {
        /*
         * origin_x 親階層絶対座標
         * origin_y 親階層絶対座標
         * width 親階層絶対座標
         * height 親階層絶対座標
         */
        
        NtUnitController unitController = (NtUnitController) getControllerOf(unitModel);
        if (unitController != null)
        {
            GeometricProps gp = new GeometricProps(new PointF(origin_x, origin_y), new SizeF(width, height), null, null);
            unitController.setGeometricProps(gp, ec, NtUnitController.GeometricPropsOption.None);
        }
    }
    
    /**
     * First pass: LENGTH and PERCENT amounts are subtracted from depth to leave restDepth, while
     * AUTO entries are counted and their values summed. Second pass: sizes are assigned and
     * offsets accumulated. Example with depth 300 and entries LENGTH 100, AUTO 1, AUTO 2:
     * restDepth is 200 and the AUTO total is 3. The sizes become 100, 66.67 and 133.33 at offsets
     * 0, 100 and 166.67.
     */
    protected List<LOCATION> layoutForModel(IModel model, float depth)
    {
        @SuppressWarnings({ "unchecked" })
		List<Integer> types = intListFromObjectList((List<Object>) model.getPropertyAsList(ModelDef.TYPES));

        @SuppressWarnings("unchecked")
        List<Float> values = doubleListFromObjectList((List<Object>) model.getPropertyAsList(ModelDef.VALUES));

        int itemCount = types.size();

        float restDepth = depth;
        float autoAreaCount = 0;
        float autoAreaTotalSize = 0;

        for (int i = 0; i < itemCount; i++)
        {
            MMJUNFORM_LENGTH_TYPE type = MMJUNFORM_LENGTH_TYPE.valueOf(types.get(i));
            float value = values.get(i);
            
            switch (type)
            {
            case MMJUNFORM_TYPE_AUTO:
            {
                autoAreaCount++;
                autoAreaTotalSize += value;
                break;
            }
            case MMJUNFORM_TYPE_LENGTH:
            {
                restDepth -= value;
                break;
            }
            case MMJUNFORM_TYPE_PERCENT:
            {
                // PERCENT is relative to the full depth, not the remainder, so PERCENT 25 of depth
                // 400 removes 100.
                restDepth -= (value * depth / 100.0f);
                break;
            }
            default:
            {
                break;
            }
            }
        }

        // 定義値 0 のautoもある場合、個数でさらに分割する。
        if (autoAreaCount > 1 && autoAreaTotalSize == 0)
        {
            restDepth /= autoAreaCount;
        }
        
        List<LOCATION> locations = new ArrayList<LOCATION>(itemCount);

        float autoPos = 0;
        for (int i = 0; i < itemCount; i++)
        {
            MMJUNFORM_LENGTH_TYPE type = MMJUNFORM_LENGTH_TYPE.valueOf(types.get(i));
            float value = values.get(i);
            
            float size = 0;
            switch (type)
            {
            case MMJUNFORM_TYPE_LENGTH:
            {
                size = value;
                break;
            }
            case MMJUNFORM_TYPE_PERCENT:
            {
                size = (value * depth / 100.0f);
                break;
            }
            case MMJUNFORM_TYPE_AUTO:
            {
            	if (autoAreaTotalSize == 0)		// 0値自動のとき
                {
                	size = restDepth;
                }
                else
                {
                    // A weighted share of the remainder. When the AUTO values are mixed and some
                    // are non-zero, an AUTO child with value 0 gets size 0.
                    size = value * restDepth / autoAreaTotalSize;
                }

                break;
            }
            default:
            {
                break;
            }
            }
     
            LOCATION location = new LOCATION(autoPos, size);
            locations.add(location);
            // Offsets accumulate in list order, so each child starts where the previous one ended,
            // regardless of its type.
            autoPos += size;
        }
        
        return locations;
    }
            
    /**
     * A null input list yields null. Each element is converted by CmUtils.toFloat with 0.0f as the
     * fallback value, keeping the order.
     */
    private List<Float> doubleListFromObjectList(List<Object> objList)
    {
        if (objList == null) return null;
        List<Float> retList = new ArrayList<Float>(objList.size());
        for (Object oneValue : objList)
        {
            Float toFloatValue = CmUtils.toFloat(oneValue, 0.0f);
            retList.add(toFloatValue);
        }
        return retList;
    }

    /**
     * Same conversion as doubleListFromObjectList, using CmUtils.toInt with 0 as the fallback.
     */
    private List<Integer> intListFromObjectList(List<Object> objList)
    {
        if (objList == null) return null;
        List<Integer> retList = new ArrayList<Integer>(objList.size());
        for (Object oneValue : objList)
        {
            Integer toIntegerValue = CmUtils.toInt(oneValue, 0);
            retList.add(toIntegerValue);
        }
        return retList;
    }

	/**
	 * Writes the device manufacturer plus model and the display's pixel width and height into this
	 * unit's model, then shows them in a dialog on the current activity.
	 */
	public void sampling()
    {
        IModel model = getModel();
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        
        int width = CmUtils.getDisplayMetrics().widthPixels;
        int height = CmUtils.getDisplayMetrics().heightPixels;
        
        model.setProperty("DEBUG_deviceInfo", deviceName);
        model.setProperty("DEBUG_width", width);
        model.setProperty("DEBUG_height", height);

        String message = "機種と画面情報を記録しました。（device:" + deviceName + ", width:" + width + ", height:" + height + "）";
        
        CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), message, "画面情報", null);
    }
}
