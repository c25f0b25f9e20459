/*
 * Static accessors read a unit controller's position, size, rotation, scale, minimum size, flags,
 * text and link lookups. Each one first calls checkUnitWithLog, which logs error code 0 and makes
 * the accessor return a fallback when the controller is null: 0, 1, false, null, an empty string
 * or a zero size, depending on the accessor. Float reads go through
 * DrUtMathUtility.checkValidFloat, and any value it rejects is logged and replaced, so callers
 * never get such a value back. No state is kept, so the calls can be made in any order.
 */
package com.zenvitec.un.draw2.library.accessor;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

import java.util.Map;

/** 
 * 座標は画像座標。
 */
public class DrAcUnit
{
	/**
	 * Returns getX unchanged when it passes the check. A null controller or a rejected value both
	 * give 0, logged as code 0 and code 1 respectively. y, width and height below follow the same
	 * pattern with their own getters.
	 */
	public static float x( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return 0;
		float value_ = unitController_.getX();
		if( !DrUtMathUtility.checkValidFloat( value_ ) ) {
			DrUtLogger.error( 1, null );
			value_ = 0;
		}
		return value_;
	}

	public static float y( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return 0;
		float value_ = unitController_.getY();
		if( !DrUtMathUtility.checkValidFloat( value_ ) ) {
			DrUtLogger.error( 1, null );
			value_ = 0;
		}
		return value_;
	}

	public static float width( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return 0;
		float value_ = unitController_.getWidth();
		if( !DrUtMathUtility.checkValidFloat( value_ ) ) {
			DrUtLogger.error( 1, null );
			value_ = 0;
		}
		return value_;
	}

	public static float height( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return 0;
		float value_ = unitController_.getHeight();
		if( !DrUtMathUtility.checkValidFloat( value_ ) ) {
			DrUtLogger.error( 1, null );
			value_ = 0;
		}
		return value_;
	}

	/**
	 * Reads the four components separately and checks each on its own, so one bad component
	 * becomes 0 while the other three are kept. Error codes 1 to 4 show which of x, y, width or
	 * height was replaced. A null controller gives null here, not an empty rect, so callers must
	 * check for it.
	 */
	public static RectEx rect( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return null;
		float x_ = unitController_.getX();
		if( !DrUtMathUtility.checkValidFloat( x_ ) ) {
			DrUtLogger.error( 1, null );
			x_ = 0;
		}
		float y_ = unitController_.getY();
		if( !DrUtMathUtility.checkValidFloat( y_ ) ) {
			DrUtLogger.error( 2, null );
			y_ = 0;
		}
		float width_ = unitController_.getWidth();
		if( !DrUtMathUtility.checkValidFloat( width_ ) ) {
			DrUtLogger.error( 3, null );
			width_ = 0;
		}
		float height_ = unitController_.getHeight();
		if( !DrUtMathUtility.checkValidFloat( height_ ) ) {
			DrUtLogger.error( 4, null );
			height_ = 0;
		}
		return new RectEx( x_, y_, width_, height_ );
	}

	/**
	 * A rejected rotation returns 0 straight away. Otherwise the rotation, taken as radians, goes
	 * through degreeFromRadian; for example 1.5708 becomes about 90.
	 */
	public static float angleInDegrees( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return 0;
		// The double from getRotation is cast to float first, so the check sees the narrowed
		// value.
		float value_ = (float)unitController_.getRotation();
		if( !DrUtMathUtility.checkValidFloat( value_ ) ) {
			DrUtLogger.error( 1, null );
			return 0;
		}
		return DrUtMathUtility.degreeFromRadian( value_ );
	}

	/**
	 * Reads the same source as angleInDegrees and applies the same check, but returns the value
	 * without converting it.
	 */
	public static float angleInRadians( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return 0;
		float value_ = (float)unitController_.getRotation();
		if( !DrUtMathUtility.checkValidFloat( value_ ) ) {
			DrUtLogger.error( 1, null );
			return 0;
		}
		return value_;
	}

	/**
	 * Falls back to 1 rather than 0, so a caller that multiplies by this scale leaves sizes
	 * unchanged instead of shrinking them to nothing.
	 */
	public static float contentScale( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return 1;
		float value_ = (float)unitController_.getContentScale();
		if( !DrUtMathUtility.checkValidFloat( value_ ) ) {
			DrUtLogger.error( 1, null );
			return 1;
		}
		return value_;
	}

	/**
	 * A null controller gives a new zero SizeF. Otherwise the object that getMinSize returned is
	 * corrected field by field (code 1 for width, 2 for height) and that same object is returned.
	 */
	public static SizeF minSize( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return new SizeF( 0,0 );
		SizeF value_ = unitController_.getMinSize();
		if( !DrUtMathUtility.checkValidFloat( value_.width ) ) {
			DrUtLogger.error( 1, null );
			value_.width = 0;
		}
		if( !DrUtMathUtility.checkValidFloat( value_.height ) ) {
			DrUtLogger.error( 2, null );
			value_.height = 0;
		}
		return value_;
	}

	/**
	 * From here on, accessors pass the controller's answer straight through without validation. A
	 * null controller gives null for objects and false for flags.
	 */
	public static String unitId( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return null;
		return unitController_.getUnitId();
	}

	public static IModel model( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return null;
		return unitController_.getModel();
	}

	public static Sprite sprite( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return null;
		return unitController_.getBaseSprite();
	}

	public static boolean focusable( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return false;
		return unitController_.canFocus();
	}

	public static boolean noResizing( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return false;
		return unitController_.noResizing();
	}

	public static boolean noResizingX( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return false;
		return unitController_.noResizingX();
	}

	public static boolean noResizingY( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return false;
		return unitController_.noResizingY();
	}

	public static boolean noRotating( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return false;
		return unitController_.noRotating();
	}

	public static boolean noFocusing( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return false;
		return unitController_.noFocusing();
	}

	public static boolean ignoreSelectRestrictionsByOthers( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return false;
		return unitController_.ignoreSelectRestrictionsByOthers();
	}

	public static boolean ignoreRemoveRestrictionsByOthers( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return false;
		return unitController_.ignoreRemoveRestrictionsByOthers();
	}

	public static boolean ignoreFocusRestrictionsByOthers( NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return false;
		return unitController_.ignoreFocusRestrictionsByOthers();
	}

	/**
	 * 配下の CHAR をつなげた文字列を返す
	 */
	public static String extractText( NtUnitController unitController_ ) {
		// Uses an empty string, not null, for a null controller, unlike unitId and
		// linkStringAtPoint.
		if( !checkUnitWithLog( unitController_ ) ) return "";
		return unitController_.extractText();
	}
	/**
	 * 配下の CHAR にリンクがあった場合、リンク文字列を返す
	 */
	public static String linkStringAtPoint( PointF point_, NtUnitController unitController_ ) {
		if( !checkUnitWithLog( unitController_ ) ) return null;
		// point_ reaches linkHitTest unchanged, with no coordinate conversion in this method.
		return unitController_.linkHitTest( point_ );
	}
	/**
	 * 常に null を返す
	 */
	public static Map<?,?> makePasteboardData( Map<?,?> scrapUnit, NtUnitController unitController_ ) {
		// The null check still runs, so a null controller is logged the same way as in the other
		// accessors.
		if( !checkUnitWithLog( unitController_ ) ) return null;
		return null;
	}

	/**
	 * Makes the same test as checkUnitWithLog but logs nothing, for callers that expect null as a
	 * normal case.
	 */
	public static boolean checkUnit( NtUnitController unitController_ ) {
		return unitController_ != null;
	}
//--------------------------------------------------------------------------------------------------
//					Local
//--------------------------------------------------------------------------------------------------
	/**
	 * null の場合はエラーを記録して false を返す
	 */
	private static boolean checkUnitWithLog( NtUnitController unitController_ ) {
		if( unitController_ == null ) {
			DrUtLogger.error( 0, null );
			return false;
		}
		return true;
	}
}
