/*
 * Holds the fountain-pen variant of a pen style: an ink type, an ordered list of ink colors, a
 * trans value and eighteen float parameters in begin, end and tail groups, each mirrored into a
 * backing IModel. init_ reads these from the model, falls back to defaults (STANDARD, a one-color
 * list holding the line color, and zeros), and installs them through the update methods, which
 * touch only fields. The public setters change a field only when the new value differs, then call
 * the matching save method. That save method writes the value to the model, or removes its key
 * when the value equals the default, so defaults leave no key behind. Cloning and copying push
 * every field through another instance's setters, and equality compares every field exactly; with
 * no model, every save returns early and the style lives only in memory.
 */
package com.zenvitec.un.draw2.library.style.pen;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.color.DrUtColorUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Fountain pen style built on the DrStPenStyle base; the base drives it through the init_,
 * penType_, isEqualToPenStyle_, cloneWithScale_ and copyToPenStyle_ overrides below.
 */
public class DrStFountainPenStyle extends DrStPenStyle
{
	/**
	 * Kept to one of STANDARD, GRADATION or TWO_COLORS by updateInkType during init_; saved to the
	 * model only when it is not STANDARD.
	 */
	private DrStFountainInkType	m_inkType		;
	/**
	 * Ordered list of colors. setInkColors always stores its own ArrayList copy, while init_
	 * stores the list it builds. Order matters to checkEqualityOfInkColors.
	 */
	private List<Integer>		m_inkColors		;
	/**
	 * Defaults to 0.0F; like every float field below, it is written to the model only when nonzero
	 * and its key is removed when it returns to zero.
	 */
	private float				m_trans			;
	/**
	 * Begin group: six floats read from keys b0 to b5, each defaulting to 0.0F.
	 */
	private float				m_beginStay		;
	private float				m_beginStayRate	;
	private float				m_beginStayDelta;
	private float				m_beginRun		;
	private float				m_beginRunRate	;
	private float				m_beginRunDelta	;
	/**
	 * End group: six floats read from keys e0 to e5, each defaulting to 0.0F.
	 */
	private float				m_endStay		;
	private float				m_endStayRate	;
	private float				m_endStayDelta	;
	private float				m_endRun		;
	private float				m_endRunRate	;
	private float				m_endRunDelta	;
	/**
	 * Tail group: six floats read from keys t0 to t5, each defaulting to 0.0F.
	 */
	private float				m_tailStay		;
	private float				m_tailStayRate	;
	private float				m_tailStayDelta	;
	private float				m_tailRun		;
	private float				m_tailRunRate	;
	private float				m_tailRunDelta	;             
	
    /**
     * Model property keys, one per field. The ink type key t is separate from the tail keys t0 to
     * t5, so they do not collide.
     */
    private static final String	MODEL_PROPERTY_INK_TYPE				= "t"	;
    private static final String	MODEL_PROPERTY_INK_COLORS			= "c"	;
    private static final String	MODEL_PROPERTY_TRANS				= "r"	;
    /**
     * Begin keys b0 to b5 pair with the six begin fields in declaration order; the end and tail
     * keys follow the same pattern.
     */
    private static final String	MODEL_PROPERTY_BEGIN_STAY			= "b0"	;
    private static final String	MODEL_PROPERTY_BEGIN_STAY_RATE		= "b1"	;
    private static final String	MODEL_PROPERTY_BEGIN_STAY_DELTA		= "b2"	;
    private static final String	MODEL_PROPERTY_BEGIN_RUN			= "b3"	;
    private static final String	MODEL_PROPERTY_BEGIN_RUN_RATE		= "b4"	;
    private static final String	MODEL_PROPERTY_BEGIN_RUN_DELTA		= "b5"	;
    private static final String	MODEL_PROPERTY_END_STAY				= "e0"	;
    private static final String	MODEL_PROPERTY_END_STAY_RATE		= "e1"	;
    private static final String	MODEL_PROPERTY_END_STAY_DELTA		= "e2"	;
    private static final String	MODEL_PROPERTY_END_RUN				= "e3"	;
    private static final String	MODEL_PROPERTY_END_RUN_RATE			= "e4"	;
    private static final String	MODEL_PROPERTY_END_RUN_DELTA		= "e5"	;
    private static final String	MODEL_PROPERTY_TAIL_STAY			= "t0"	;
    private static final String	MODEL_PROPERTY_TAIL_STAY_RATE		= "t1"	;
    private static final String	MODEL_PROPERTY_TAIL_STAY_DELTA		= "t2"	;
    private static final String	MODEL_PROPERTY_TAIL_RUN				= "t3"	;
    private static final String	MODEL_PROPERTY_TAIL_RUN_RATE		= "t4"	;
    private static final String	MODEL_PROPERTY_TAIL_RUN_DELTA		= "t5"	;
	
	/**
	 * Loads every field from the model in three stages: it sets defaults, overrides them from the
	 * model when one exists, then stores the results with the update methods. It returns false,
	 * having set no field of this class, only when the base initialization fails.
	 */
	protected boolean init_()
	{
		// The base initialization must succeed before any fountain state is read. On failure it
		// logs error code 0 and stops.
		if(super.init_()==false)
		{
			DrUtLogger.error(0,null);
			return false			;
		}
		
		DrStFountainInkType							inkType				;
		List<Integer>								inkColors			;
		float										trans				;
		float										beginStay			;
		float										beginStayRate		;
		float										beginStayDelta		;
		float										beginRun			;
		float										beginRunRate		;
		float										beginRunDelta		;
		float										endStay				;
		float										endStayRate			;
		float										endStayDelta		;
		float										endRun				;
		float										endRunRate			;
		float										endRunDelta			;
		float										tailStay			;
		float										tailStayRate		;
		float										tailStayDelta		;
		float										tailRun				;
		float										tailRunRate			;
		float										tailRunDelta		;
		
		// These defaults match what the save methods treat as "no key", so a style whose fields
		// all equal the defaults reloads identically whether or not it has a model.
		inkType			= DrStFountainInkType.STANDARD												;
		// The default ink is a single color equal to the base line color. saveInkColors relies on
		// this same rule to decide when the key can be dropped.
		inkColors		= IOSUtil.listWithObjects(new Integer[]{this.lineColor()})	;
		trans			= 0.0F																		;
		beginStay		= 0.0F																		;
		beginStayRate	= 0.0F																		;
		beginStayDelta	= 0.0F																		;
		beginRun		= 0.0F																		;
		beginRunRate	= 0.0F																		;
		beginRunDelta	= 0.0F																		;
		endStay			= 0.0F																		;
		endStayRate		= 0.0F																		;
		endStayDelta	= 0.0F																		;
		endRun			= 0.0F																		;
		endRunRate		= 0.0F																		;
		endRunDelta		= 0.0F																		;
		tailStay		= 0.0F																		;
		tailStayRate	= 0.0F																		;
		tailStayDelta	= 0.0F																		;
		tailRun			= 0.0F																		;
		tailRunRate		= 0.0F																		;
		tailRunDelta	= 0.0F																		;
		
		// With no model, the defaults above are used unchanged, for example for a style made by
		// newFountainPenStyleWithFamily(null).
		IModel model=this.model();
		if(model!=null)
		{
			// Passes the current STANDARD value as the fallback for a missing ink type entry.
			inkType			= DrAcModel.intPropertyForName(MODEL_PROPERTY_INK_TYPE			,inkType	,this.model())							;
			
			// Colors are stored as a string array of hex color strings. When this lookup yields
			// null, the one-color default from above stays in place.
			List<String> colorStrings=DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_INK_COLORS,this.model())									;
			if(colorStrings!=null)
			{
				// If the strings convert to nothing usable (a null or empty list), it logs error
				// code 1 and falls back to the line color. This keeps the list non-empty along
				// this path.
				inkColors=DrUtColorUtility.colorsFromHexColorStrings(colorStrings)														;
				if((inkColors==null) || (inkColors.size()==0))
				{
					DrUtLogger.error(1,null)																								;
					inkColors=IOSUtil.listWithObjects(new Integer[]{this.lineColor()})									;
				}
			}
			
			// Each float uses 0.0F as its fallback, the same value the save methods treat as
			// absent. Example: a model with only b3 = 2.5 gives m_beginRun = 2.5 and zero for all
			// the others.
			trans			= DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANS			,0.0F	,this.model())							;
			beginStay		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_BEGIN_STAY		,0.0F	,this.model())							;
			beginStayRate	= DrAcModel.floatPropertyForName(MODEL_PROPERTY_BEGIN_STAY_RATE	,0.0F	,this.model())							;
			beginStayDelta	= DrAcModel.floatPropertyForName(MODEL_PROPERTY_BEGIN_STAY_DELTA,0.0F	,this.model())							;
			beginRun		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_BEGIN_RUN		,0.0F	,this.model())							;
			beginRunRate	= DrAcModel.floatPropertyForName(MODEL_PROPERTY_BEGIN_RUN_RATE	,0.0F	,this.model())							;
			beginRunDelta	= DrAcModel.floatPropertyForName(MODEL_PROPERTY_BEGIN_RUN_DELTA,0.0F	,this.model())							;
			endStay			= DrAcModel.floatPropertyForName(MODEL_PROPERTY_END_STAY		,0.0F	,this.model())							;
			endStayRate		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_END_STAY_RATE	,0.0F	,this.model())							;
			endStayDelta	= DrAcModel.floatPropertyForName(MODEL_PROPERTY_END_STAY_DELTA	,0.0F	,this.model())							;
			endRun			= DrAcModel.floatPropertyForName(MODEL_PROPERTY_END_RUN			,0.0F	,this.model())							;
			endRunRate		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_END_RUN_RATE	,0.0F	,this.model())							;
			endRunDelta		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_END_RUN_DELTA	,0.0F	,this.model())							;
			tailStay		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_STAY		,0.0F	,this.model())							;
			tailStayRate	= DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_STAY_RATE,0.0F	,this.model())							;
			tailStayDelta	= DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_STAY_DELTA,0.0F	,this.model())							;
			tailRun			= DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_RUN		,0.0F	,this.model())							;
			tailRunRate		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_RUN_RATE	,0.0F	,this.model())							;
			tailRunDelta	= DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_RUN_DELTA	,0.0F	,this.model())							;
		}
		
		// Values go in through the update methods, not the setters. On a fresh instance the
		// setters would compare against unset fields: checkEqualityOfInkColors reads
		// m_inkColors.size() while m_inkColors is still null. The setters would also write every
		// value straight back into the model it was just read from.
		this.updateInkType(inkType)					;
		this.updateInkColors(inkColors)				;
		this.updateTrans(trans)						;
		this.updateBeginStay(beginStay)				;
		this.updateBeginStayRate(beginStayRate)		;
		this.updateBeginStayDelta(beginStayDelta)	;
		this.updateBeginRun(beginRun)				;
		this.updateBeginRunRate(beginRunRate)		;
		this.updateBeginRunDelta(beginRunDelta)		;
		this.updateEndStay(endStay)					;
		this.updateEndStayRate(endStayRate)			;
		this.updateEndStayDelta(endStayDelta)		;
		this.updateEndRun(endRun)					;
		this.updateEndRunRate(endRunRate)			;
		this.updateEndRunDelta(endRunDelta)			;
		this.updateTailStay(tailStay)				;
		this.updateTailStayRate(tailStayRate)		;
		this.updateTailStayDelta(tailStayDelta)		;
		this.updateTailRun(tailRun)					;
		this.updateTailRunRate(tailRunRate)			;
		this.updateTailRunDelta(tailRunDelta)		;
		
		return true					;
	}
	
	/**
	 * Identifies this style as FOUNTAIN. isEqualToPenStyle_ and checkFountainPenStyleModel test
	 * for this same tag.
	 */
	protected DrStPenType penType_()
	{
		return DrStPenType.FOUNTAIN	;
	}
	
	/**
	 * Compares field by field and returns false at the first difference. Ink colors are compared
	 * in order, and floats with exact !=, so 0.0F equals -0.0F but NaN never equals anything, not
	 * even itself.
	 */
	protected boolean isEqualToPenStyle_(DrStPenStyle penStyle)
	{
		// The type check runs before the cast so that a style of another pen type returns false
		// instead of failing the cast. The cast then relies on any FOUNTAIN style being a
		// DrStFountainPenStyle.
		if(penStyle.penType()!=DrStPenType.FOUNTAIN)
		{
			return false											;
		}
		DrStFountainPenStyle fountainPenStyle=(DrStFountainPenStyle)penStyle;
		if(fountainPenStyle.inkType()				!=this.m_inkType)
		{
			return false												;
		}
		// Uses the same element-wise, order-sensitive comparison as setInkColors. For example, [A,
		// B] against [B, A] is unequal.
		if(this.checkEqualityOfInkColors(fountainPenStyle.inkColors())==false)
		{
			return false												;
		}
		if(fountainPenStyle.trans()					!=this.m_trans)
		{
			return false												;
		}
		if(fountainPenStyle.beginStay()				!=this.m_beginStay)
		{
			return false												;
		}
		if(fountainPenStyle.beginStayRate()			!=this.m_beginStayRate)
		{
			return false												;
		}
		if(fountainPenStyle.beginStayDelta()		!=this.m_beginStayDelta)
		{
			return false												;
		}
		if(fountainPenStyle.beginRun()				!=this.m_beginRun)
		{
			return false												;
		}
		if(fountainPenStyle.beginRunRate()			!=this.m_beginRunRate)
		{
			return false												;
		}
		if(fountainPenStyle.beginRunDelta()			!=this.m_beginRunDelta)
		{
			return false												;
		}
		if(fountainPenStyle.endStay()				!=this.m_endStay)
		{
			return false												;
		}
		if(fountainPenStyle.endStayRate()			!=this.m_endStayRate)
		{
			return false												;
		}
		if(fountainPenStyle.endStayDelta()			!=this.m_endStayDelta)
		{
			return false												;
		}
		if(fountainPenStyle.endRun()				!=this.m_endRun)
		{
			return false												;
		}
		if(fountainPenStyle.endRunRate()			!=this.m_endRunRate)
		{
			return false												;
		}
		if(fountainPenStyle.endRunDelta()			!=this.m_endRunDelta)
		{
			return false												;
		}
		if(fountainPenStyle.tailStay()				!=this.m_tailStay)
		{
			return false												;
		}
		if(fountainPenStyle.tailStayRate()			!=this.m_tailStayRate)
		{
			return false												;
		}
		if(fountainPenStyle.tailStayDelta()			!=this.m_tailStayDelta)
		{
			return false												;
		}
		if(fountainPenStyle.tailRun()				!=this.m_tailRun)
		{
			return false												;
		}
		if(fountainPenStyle.tailRunRate()			!=this.m_tailRunRate)
		{
			return false												;
		}
		if(fountainPenStyle.tailRunDelta()			!=this.m_tailRunDelta)
		{
			return false												;
		}
		
		return true							;
	}
	
	/**
	 * Builds a new style attached to a fresh fountain model under the given family, then copies
	 * each field through its setter. Because the new instance starts at the defaults, only fields
	 * that differ are changed and saved. With family null, the copy has no model and keeps values
	 * only in memory.
	 */
	protected DrStPenStyle cloneWithScale_(float scale,IModel family)
	{
		DrStFountainPenStyle newPenStyle=DrStFountainPenStyle.newFountainPenStyleWithFamily(family)	;
		
		newPenStyle.setInkType(this.m_inkType)						;
		// setInkColors copies the list into a new ArrayList whenever it differs from the clone's
		// own default. When it equals the default, the clone keeps its own list, so in neither
		// case does the clone share this style's list.
		newPenStyle.setInkColors(this.m_inkColors)					;
		newPenStyle.setTrans(this.m_trans)							;
		newPenStyle.setBeginStay(this.m_beginStay)					;
		newPenStyle.setBeginStayRate(this.m_beginStayRate)			;
		newPenStyle.setBeginStayDelta(this.m_beginStayDelta)		;
		newPenStyle.setBeginRun(this.m_beginRun)					;
		newPenStyle.setBeginRunRate(this.m_beginRunRate)			;
		newPenStyle.setBeginRunDelta(this.m_beginRunDelta)			;
		newPenStyle.setEndStay(this.m_endStay)						;
		newPenStyle.setEndStayRate(this.m_endStayRate)				;
		newPenStyle.setEndStayDelta(this.m_endStayDelta)			;
		newPenStyle.setEndRun(this.m_endRun)						;
		newPenStyle.setEndRunRate(this.m_endRunRate)				;
		newPenStyle.setEndRunDelta(this.m_endRunDelta)				;
		newPenStyle.setTailStay(this.m_tailStay)					;
		newPenStyle.setTailStayRate(this.m_tailStayRate)			;
		newPenStyle.setTailStayDelta(this.m_tailStayDelta)			;
		newPenStyle.setTailRun(this.m_tailRun)						;
		newPenStyle.setTailRunRate(this.m_tailRunRate)				;
		newPenStyle.setTailRunDelta(this.m_tailRunDelta)			;
		
		return newPenStyle											;
		
	}
	
	/**
	 * Copies every field into the target through its setters, so the target's model is updated
	 * only for values that actually change.
	 */
	protected boolean copyToPenStyle_(DrStPenStyle penStyle,float scale)
	{
		// Only a fountain style receives the values. Any other target is left untouched, and the
		// method still returns true.
		if(penStyle instanceof DrStFountainPenStyle)
		{
			DrStFountainPenStyle fountainPenStyle=(DrStFountainPenStyle)penStyle						;
			
			fountainPenStyle.setInkType(this.m_inkType)										;
			fountainPenStyle.setInkColors(this.m_inkColors)									;
			fountainPenStyle.setTrans(this.m_trans)											;
			fountainPenStyle.setBeginStay(this.m_beginStay)									;
			fountainPenStyle.setBeginStayRate(this.m_beginStayRate)							;
			fountainPenStyle.setBeginStayDelta(this.m_beginStayDelta)						;
			fountainPenStyle.setBeginRun(this.m_beginRun)									;
			fountainPenStyle.setBeginRunRate(this.m_beginRunRate)							;
			fountainPenStyle.setBeginRunDelta(this.m_beginRunDelta)							;
			fountainPenStyle.setEndStay(this.m_endStay)										;
			fountainPenStyle.setEndStayRate(this.m_endStayRate)								;
			fountainPenStyle.setEndStayDelta(this.m_endStayDelta)							;
			fountainPenStyle.setEndRun(this.m_endRun)										;
			fountainPenStyle.setEndRunRate(this.m_endRunRate)								;
			fountainPenStyle.setEndRunDelta(this.m_endRunDelta)								;
			fountainPenStyle.setTailStay(this.m_tailStay)									;
			fountainPenStyle.setTailStayRate(this.m_tailStayRate)							;
			fountainPenStyle.setTailStayDelta(this.m_tailStayDelta)							;
			fountainPenStyle.setTailRun(this.m_tailRun)										;
			fountainPenStyle.setTailRunRate(this.m_tailRunRate)								;
			fountainPenStyle.setTailRunDelta(this.m_tailRunDelta)							;
			
			return true																		;
		}
		
		return true																			;
	}
	
	/**
	 * Leaves every field at its Java default (null ink type and colors, zero floats).
	 * newFountainPenStyleWithFamily passes the instance to initWithModel before returning it.
	 */
	public DrStFountainPenStyle()
	{
	}
	
	public DrStFountainInkType inkType()
	{
		return this.m_inkType			;
	}
	/**
	 * Compares by reference, which is exact for enum constants. It assigns directly, without going
	 * through updateInkType, and saves only on a change.
	 */
	public void setInkType(DrStFountainInkType inkType)
	{
		if(this.m_inkType!=inkType)
		{
			this.m_inkType=inkType			;
			this.saveInkType()				;
		}
	}
	/**
	 * Returns the field itself, not a copy. Changes made to the returned list skip saveInkColors
	 * and so never reach the model; use setInkColors instead.
	 */
	public List<Integer> inkColors()
	{
		return this.m_inkColors			;
	}
	/**
	 * A null argument is ignored. An equal list (same size, same colors in order) causes no write.
	 * Otherwise the caller's list is copied, so later edits to it do not affect this style.
	 */
	public void setInkColors(List<Integer> inkColors)
	{
		if(inkColors==null)
		{
			return						;
		}
		// checkEqualityOfInkColors reads m_inkColors, so this setter assumes init_ has already run
		// and filled the list.
		if(this.checkEqualityOfInkColors(inkColors)==false)
		{
			this.m_inkColors=new ArrayList<Integer>(inkColors)			;
			this.saveInkColors()										;
		}
	}
	public float trans()
	{
		return this.m_trans							;
	}
	/**
	 * Like every float setter below, it skips the update and save when the value equals the
	 * current one under !=. Example: setTrans(0.5F) twice writes the r key once. A NaN argument,
	 * which never compares equal, writes every time.
	 */
	public void setTrans(float trans)
	{
		if(this.m_trans!=trans)
		{
			this.updateTrans(trans)				;
			this.saveTrans()					;
		}
	}
	
	public float beginStay()
	{
		return this.m_beginStay						;
	}
	/**
	 * Sets through updateBeginStay, then saveBeginStay writes b0 or removes it when the value is
	 * 0.0F. The other begin, end and tail setters follow this same update-then-save order.
	 */
	public void setBeginStay(float beginStay)
	{
		if(this.m_beginStay!=beginStay)
		{
			this.updateBeginStay(beginStay)		;
			this.saveBeginStay()				;
		}
	}
	public float beginStayRate()
	{
		return this.m_beginStayRate					;
	}
	public void setBeginStayRate(float beginStayRate)
	{
		if(this.m_beginStayRate!=beginStayRate)
		{
			this.updateBeginStayRate(beginStayRate)	;
			this.saveBeginStayRate()				;
		}
	}
	public float beginStayDelta()
	{
		return this.m_beginStayDelta				;
	}
	public void setBeginStayDelta(float beginStayDelta)
	{
		if(this.m_beginStayDelta!=beginStayDelta)
		{
			this.updateBeginStayDelta(beginStayDelta)	;
			this.saveBeginStayDelta()					;
		}
	}
	public float beginRun()
	{
		return this.m_beginRun						;
	}
	public void setBeginRun(float beginRun)
	{
		if(this.m_beginRun!=beginRun)
		{
			this.updateBeginRun(beginRun)			;
			this.saveBeginRun()						;
		}
	}
	public float beginRunRate()
	{
		return this.m_beginRunRate					;
	}
	public void setBeginRunRate(float beginRunRate)
	{
		if(this.m_beginRunRate!=beginRunRate)
		{
			this.updateBeginRunRate(beginRunRate)	;
			this.saveBeginRunRate()					;
		}
	}
	
	public float beginRunDelta()
	{
		return this.m_beginRunDelta				;
	}
	public void setBeginRunDelta(float beginRunDelta)
	{
		if(this.m_beginRunDelta!=beginRunDelta)
		{
			this.updateBeginRunDelta(beginRunDelta)	;
			this.saveBeginRunDelta()				;
		}
	}
	public float endStay()
	{
		return this.m_endStay						;
	}
	public void setEndStay(float endStay)
	{
		if(this.m_endStay!=endStay)
		{
			this.updateEndStay(endStay)					;
			this.saveEndStay()							;
		}
	}
	public float endStayRate()
	{
		return this.m_endStayRate					;
	}
	public void setEndStayRate(float endStayRate)
	{
		if(this.m_endStayRate!=endStayRate)
		{
			this.updateEndStayRate(endStayRate)				;
			this.saveEndStayRate()							;
		}
	}
	
	public float endStayDelta()
	{
		return this.m_endStayDelta					;
	}
	public void setEndStayDelta(float endStayDelta)
	{
		if(this.m_endStayDelta!=endStayDelta)
		{
			this.updateEndStayDelta(endStayDelta)	;
			this.saveEndStayDelta()					;
		}
	}
	
	public float endRun()
	{
		return this.m_endRun						;
	}
	public void setEndRun(float endRun)
	{
		if(this.m_endRun!=endRun)
		{
			this.updateEndRun(endRun)				;
			this.saveEndRun()						;
		}
	}
	public float endRunRate()
	{
		return this.m_endRunRate					;
	}
	public void setEndRunRate(float endRunRate)
	{
		if(this.m_endRunRate!=endRunRate)
		{
			this.updateEndRunRate(endRunRate)		;
			this.saveEndRunRate()					;
		}
	}
	public float endRunDelta()
	{
		return this.m_endRunDelta					;
	}
	public void setEndRunDelta(float endRunDelta)
	{
		if(this.m_endRunDelta!=endRunDelta)
		{
			this.updateEndRunDelta(endRunDelta)		;
			this.saveEndRunDelta()					;
		}
	}
	public float tailStay()
	{
		return this.m_tailStay						;
	}
	public void setTailStay(float tailStay)
	{
		if(this.m_tailStay!=tailStay)
		{
			this.updateTailStay(tailStay)			;
			this.saveTailStay()						;
		}
	}
	public float tailStayRate()
	{
		return this.m_tailStayRate					;
	}
	public void setTailStayRate(float tailStayRate)
	{
		if(this.m_tailStayRate!=tailStayRate)
		{
			this.updateTailStayRate(tailStayRate)	;
			this.saveTailStayRate()					;
		}
	}
	
	public float tailStayDelta()
	{
		return this.m_tailStayDelta					;
	}
	public void setTailStayDelta(float tailStayDelta)
	{
		if(this.m_tailStayDelta!=tailStayDelta)
		{
			this.updateTailStayDelta(tailStayDelta)	;
			this.saveTailStayDelta()				;
		}
	}
	public float tailRun()
	{
		return this.m_tailRun						;
	}
	public void setTailRun(float tailRun)
	{
		if(this.m_tailRun!=tailRun)
		{
			this.updateTailRun(tailRun)				;
			this.saveTailRun()						;
		}
	}
	public float tailRunRate()
	{
		return this.m_tailRunRate					;
	}
	public void setTailRunRate(float tailRunRate)
	{
		if(this.m_tailRunRate!=tailRunRate)
		{
			this.updateTailRunRate(tailRunRate)		;
			this.saveTailRunRate()					;
		}
	}
	public float tailRunDelta()
	{
		return this.m_tailRunDelta					;
	}
	public void setTailRunDelta(float tailRunDelta)
	{
		if(this.m_tailRunDelta!=tailRunDelta)
		{
			this.updateTailRunDelta(tailRunDelta)	;
			this.saveTailRunDelta()					;
		}
	}
	
	/**
	 * Builds an empty pen style model under the family and tags it with the FOUNTAIN pen type
	 * under the P key. If the base builder returns null, it logs error code 0 and returns null.
	 */
	public static IModel newEmptyFountainPenStyleModelWithFamily(IModel family)
	{
		IModel style					;
		
		style=DrStPenStyle.newEmptyPenStyleModelWithFamily(family)						;
		if(style!=null)
		{
			// This tag makes the model recognizable to checkFountainPenStyleModel, which requires
			// the FOUNTAIN pen type.
			DrAcModel.setIntPropertyForName("P"	,DrStPenType.FOUNTAIN	,style)				;
		}
		else
		{
			DrUtLogger.error(0,null)															;
		}
		return style																	;
	}
	
	/**
	 * The model must pass the general pen style check and also report the FOUNTAIN pen type.
	 * Because of the short-circuit, the pen type is read only for a model that passes the first
	 * check.
	 */
	public static boolean checkFountainPenStyleModel(IModel model)
	{
		return DrStPenStyle.checkPenStyleModel(model) && (DrStPenStyle.getPenTypeFromModel(model)==DrStPenType.FOUNTAIN)	;
	}
	
	/**
	 * Creates a style attached to a new fountain model when family is non-null, or to no model
	 * when family is null; in the latter case every save method returns early.
	 */
	public static DrStFountainPenStyle newFountainPenStyleWithFamily(IModel family)
	{
		IModel                  model							;
		DrStFountainPenStyle	style							;
		
		if(family!=null)
		{
			model=DrStFountainPenStyle.newEmptyFountainPenStyleModelWithFamily(family)					;
		}
		else
		{
			model=null																					;
		}
		
		// The cast assumes initWithModel returns this same instance.
		style=(DrStFountainPenStyle)(new DrStFountainPenStyle()).initWithModel(model)					;
		
		return style				;
	}
	
	/**
	 * Maps the three known constants to themselves. The default branch stores STANDARD for any
	 * other constant. Switching on a null enum throws NullPointerException, so the argument must
	 * be non-null.
	 */
	private void updateInkType(DrStFountainInkType inkType)
	{
		switch(inkType)
		{
		case STANDARD:										{this.m_inkType=DrStFountainInkType.STANDARD		;}	break	;
		case GRADATION:										{this.m_inkType=DrStFountainInkType.GRADATION		;}	break	;
		case TWO_COLORS:									{this.m_inkType=DrStFountainInkType.TWO_COLORS		;}	break	;
		default:											{this.m_inkType=DrStFountainInkType.STANDARD		;}	break	;
		}
	}
	/**
	 * These update methods only assign fields, with no comparison and no model write. init_ uses
	 * them to load values, and the setters use them before saving.
	 */
	private void updateInkColors(List<Integer> inkColors)				{this.m_inkColors		=inkColors			;}
	private void updateTrans(float trans)								{this.m_trans			=trans				;}
	private void updateBeginStay(float beginStay)						{this.m_beginStay		=beginStay			;}
	private void updateBeginStayRate(float beginStayRate)				{this.m_beginStayRate	=beginStayRate		;}
	private void updateBeginStayDelta(float beginStayDelta)				{this.m_beginStayDelta	=beginStayDelta		;}
	private void updateBeginRun(float beginRun)							{this.m_beginRun		=beginRun			;}
	private void updateBeginRunRate(float beginRunRate)					{this.m_beginRunRate	=beginRunRate		;}
	private void updateBeginRunDelta(float beginRunDelta)				{this.m_beginRunDelta	=beginRunDelta		;}
	private void updateEndStay(float endStay)							{this.m_endStay			=endStay			;}
	private void updateEndStayRate(float endStayRate)					{this.m_endStayRate		=endStayRate		;}
	private void updateEndStayDelta(float endStayDelta)					{this.m_endStayDelta	=endStayDelta		;}
	private void updateEndRun(float endRun)								{this.m_endRun			=endRun				;}
	private void updateEndRunRate(float endRunRate)						{this.m_endRunRate		=endRunRate			;}
	private void updateEndRunDelta(float endRunDelta)					{this.m_endRunDelta		=endRunDelta		;}
	private void updateTailStay(float tailStay)							{this.m_tailStay		=tailStay			;}
	private void updateTailStayRate(float tailStayRate)					{this.m_tailStayRate	=tailStayRate		;}
	private void updateTailStayDelta(float tailStayDelta)				{this.m_tailStayDelta	=tailStayDelta		;}
	private void updateTailRun(float tailRun)							{this.m_tailRun			=tailRun			;}
	private void updateTailRunRate(float tailRunRate)					{this.m_tailRunRate		=tailRunRate		;}
	private void updateTailRunDelta(float tailRunDelta)					{this.m_tailRunDelta	=tailRunDelta		;}

	/**
	 * Like every save method, it returns at once when there is no model. STANDARD is stored by
	 * removing the t key, which init_ reads back as STANDARD.
	 */
	private void saveInkType()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_inkType!=DrStFountainInkType.STANDARD)
		{
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_INK_TYPE			,this.m_inkType	,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_INK_TYPE			,this.model())							;
		}
	}

	/**
	 * Stores the colors only when the list cannot be rebuilt from the line color. For example,
	 * with line color X, the list [X] removes the c key, while [X, Y] or [Y] are written as hex
	 * strings.
	 */
	private void saveInkColors()
	{
		if(this.model()==null)
		{
			return;
		}
		// The size check comes first, so get(0) is reached only when the list has at most one
		// entry.
		if((this.m_inkColors.size()>1) || (DrUtColorUtility.checkEquality(this.lineColor(),this.m_inkColors.get(0))==false))
		{
			List<String> colorStrings=DrUtColorUtility.hexColorStringsFromColors(this.m_inkColors)									;
			DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_INK_COLORS,colorStrings,this.model())									;
		}
		else
		{
			// Removing the key lets init_ restore the one-color line color default on the next
			// load.
			DrAcModel.removePropertyForName(MODEL_PROPERTY_INK_COLORS,this.model())													;
		}
	}

	/**
	 * Nonzero values are written as floats under r. Zero removes the key, which init_ reads back
	 * through its 0.0F fallback. Example: 0.25 is stored, and a later 0.0 deletes the entry.
	 */
	private void saveTrans()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_trans!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANS			,this.m_trans	,this.model())								;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANS			,this.model())								;
		}
	}

	/**
	 * Writes b0 when nonzero and removes it at zero. The remaining begin save methods do the same
	 * for b1 to b5.
	 */
	private void saveBeginStay()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_beginStay!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BEGIN_STAY		,this.m_beginStay	,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_BEGIN_STAY		,this.model())							;
		}
	}
	private void saveBeginStayRate()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_beginStayRate!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BEGIN_STAY_RATE	,this.m_beginStayRate	,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_BEGIN_STAY_RATE	,this.model())							;
		}
	}
	private void saveBeginStayDelta()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_beginStayDelta!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BEGIN_STAY_DELTA	,this.m_beginStayDelta	,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_BEGIN_STAY_DELTA	,this.model())							;
		}
	}
	private void saveBeginRun()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_beginRun!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BEGIN_RUN		,this.m_beginRun	,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_BEGIN_RUN		,this.model())							;
		}
	}
	private void saveBeginRunRate()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_beginRunRate!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BEGIN_RUN_RATE	,this.m_beginRunRate	,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_BEGIN_RUN_RATE	,this.model())							;
		}
	}
	private void saveBeginRunDelta()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_beginRunDelta!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BEGIN_RUN_DELTA	,this.m_beginRunDelta	,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_BEGIN_RUN_DELTA	,this.model())							;
		}
	}
	/**
	 * Writes e0 when nonzero and removes it at zero. The remaining end save methods do the same
	 * for e1 to e5.
	 */
	private void saveEndStay()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_endStay!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_END_STAY		,this.m_endStay	,this.model())								;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_END_STAY			,this.model())								;
		}
	}
	
	private void saveEndStayRate()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_endStayRate!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_END_STAY_RATE	,this.m_endStayRate	,this.model())								;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_END_STAY_RATE	,this.model())								;
		}
	}
	
	private void saveEndStayDelta()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_endStayDelta!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_END_STAY_DELTA	,this.m_endStayDelta	,this.model())								;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_END_STAY_DELTA	,this.model())								;
		}
	}
	
	private void saveEndRun()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_endRun!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_END_RUN			,this.m_endRun	,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_END_RUN			,this.model())							;
		}
	}
	
	private void saveEndRunRate()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_endRunRate!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_END_RUN_RATE	,this.m_endRunRate	,this.model())								;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_END_RUN_RATE	,this.model())								;
		}
	}
	
	private void saveEndRunDelta()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_endRunDelta!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_END_RUN_DELTA	,this.m_endRunDelta	,this.model())								;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_END_RUN_DELTA	,this.model())								;
		}
	}
	
	/**
	 * Writes t0 when nonzero and removes it at zero. The remaining tail save methods do the same
	 * for t1 to t5.
	 */
	private void saveTailStay()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_tailStay!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_STAY		,this.m_tailStay	,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_STAY		,this.model())							;
		}
	}
	
	private void saveTailStayRate()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_tailStayRate!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_STAY_RATE,this.m_tailStayRate,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_STAY_RATE	,this.model())							;
		}
	}
	
	private void saveTailStayDelta()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_tailStayDelta!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_STAY_DELTA,this.m_tailStayDelta,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_STAY_DELTA	,this.model())							;
		}
	}
	
	private void saveTailRun()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_tailRun!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_RUN		,this.m_tailRun	,this.model())								;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_RUN		,this.model())								;
		}
	}
	
	private void saveTailRunRate()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_tailRunRate!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_RUN_RATE	,this.m_tailRunRate	,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_RUN_RATE	,this.model())							;
		}
	}
	
	/**
	 * The last float save method: t5 is written for a nonzero m_tailRunDelta and removed at zero,
	 * matching the 0.0F fallback in init_.
	 */
	private void saveTailRunDelta()
	{
		if(this.model()==null)
		{
			return;
		}
		if(this.m_tailRunDelta!=0.0F)
		{
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_RUN_DELTA,this.m_tailRunDelta,this.model())							;
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_RUN_DELTA	,this.model())							;
		}
	}
	
	/**
	 * Returns true only for a list with the same length as m_inkColors and equal colors at every
	 * index, judged by DrUtColorUtility.checkEquality. m_inkColors must be non-null when this is
	 * called.
	 */
	private boolean checkEqualityOfInkColors(List<Integer> inkColors)
	{
		// A null argument is simply unequal. Checking the size first keeps the loop within the
		// bounds of both lists.
		if((inkColors==null) || (inkColors.size()!=this.m_inkColors.size()))
		{
			return false					;
		}
		// Walks both lists in step and returns at the first mismatch. For example, [A, B, C]
		// against [A, B, D] stops at index 2.
		for(int i=0;i<inkColors.size();i++)
		{
			if(DrUtColorUtility.checkEquality(inkColors.get(i),this.m_inkColors.get(i))==false)
			{
				return false				;
			}
		}
		
		return true							;
	}
}
