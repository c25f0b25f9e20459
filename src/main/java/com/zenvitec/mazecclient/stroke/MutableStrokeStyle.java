/*
 * Adds setters to StrokeStyle so a style can be edited in place, writing straight into the
 * protected fields the base class reads. applyProperties copies a subset of another style's
 * properties, picked by a set of flags, through those same setters. cloneImmutable passes the
 * edited state to StrokeStyle.searchStyle to get an IStrokeStyle, and createPlaceholderInstance
 * builds a starting style with fixed defaults.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.Color;

import com.zenvitec.cm.ColorUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class MutableStrokeStyle extends StrokeStyle implements IMutableStrokeStyle {

    /**
     * Leaves every field as the StrokeStyle no-argument constructor sets it;
     * createPlaceholderInstance then fills in its defaults.
     */
    protected MutableStrokeStyle() {
        super();
    }

    public MutableStrokeStyle( IStrokeStyle ss ) {
        super( ss );
    }

    @Override
    public IStrokeStyle cloneImmutable() {
        return StrokeStyle.searchStyle( this );
    }

    @Override
    public void setPenType( StrokePenType penType ) {
        _penType = penType;
    }

    @Override
    public void setInk( IStrokeInk ink ) {
        _ink = ink;
    }

    @Override
    public void setLineColor( int color ) {
        _lineColor = color;
    }

    @Override
    public void setLineWidthRatio( float lineWidthRatio ) {
        _lineWidthRatio = lineWidthRatio;
    }

    @Override
    public void setLineDash( List<Float> lineDash ) {
        // The list is copied, so later changes to the caller's list do not reach this style; null
        // clears the dash.
        if ( lineDash != null ) {
            _lineDash = new ArrayList<Float>( lineDash );
        } else {
            _lineDash = null;
        }
    }

    @Override
    public void setCalliAngle( float calliAngle ) {
        _calliAngle = calliAngle;
    }

    @Override
    public void setCalliRate( float calliRate ) {
        _calliRate = calliRate;
    }

    @Override
    public void setCalliPaintType( CalligraphyPaintType calliPaintType ) {
        _calliPaintType = calliPaintType;
    }

    @Override
    public void setFountainProperties( IFountainProperties fp ) {
        _fountainProps = fp;
    }

    @Override
    public void applyProperties( IStrokeStyle styleHost, EnumSet<StrokeStyleOverwriteFlag> flags ) {
        // PEN_TYPE also brings over the calligraphy paint type, even when CALLI_PAINT_TYPE is not
        // in the flags.
        if ( flags.contains( StrokeStyleOverwriteFlag.PEN_TYPE ) ) {
            setPenType( styleHost.getPenType() );
            setCalliPaintType( styleHost.getCalliPaintType() );
        }
        if ( flags.contains( StrokeStyleOverwriteFlag.LINE_COLOR_RGB ) ) {
            if ( flags.contains( StrokeStyleOverwriteFlag.LINE_COLOR_A ) ) {
                setLineColor( styleHost.getLineColor() );
            } else {
                // With LINE_COLOR_RGB alone, the host's color goes to ColorUtils.colorWithAlpha
                // together with this style's current alpha, which is read before the color is
                // replaced.
                int ca = Color.alpha( getLineColor() );
                setLineColor( ColorUtils.colorWithAlpha( styleHost.getLineColor(), ca ) );
            }
        }
        // With LINE_COLOR_A alone, this style's current color is combined with the host's alpha.
        // When both flags are set, the color was already taken whole from the host above, so this
        // step pairs the host color with the host's own alpha.
        if ( flags.contains( StrokeStyleOverwriteFlag.LINE_COLOR_A ) ) {
            int ca = Color.alpha( styleHost.getLineColor() );
            setLineColor( ColorUtils.colorWithAlpha( getLineColor(), ca ) );
        }
        if ( flags.contains( StrokeStyleOverwriteFlag.LINE_WIDTH_RATIO ) ) {
            setLineWidthRatio( styleHost.getLineWidthRatio() );
        }
        if ( flags.contains( StrokeStyleOverwriteFlag.CALLI_ANGLE ) ) {
            setCalliAngle( styleHost.getCalliAngle() );
        }
        if ( flags.contains( StrokeStyleOverwriteFlag.CALLI_RATE ) ) {
            setCalliRate( styleHost.getCalliRate() );
        }
        if ( flags.contains( StrokeStyleOverwriteFlag.CALLI_PAINT_TYPE ) ) {
            setCalliPaintType( styleHost.getCalliPaintType() );
        }
        if ( flags.contains( StrokeStyleOverwriteFlag.LINE_DASH ) ) {
            setLineDash( styleHost.getLineDash() );
        }
        if ( flags.contains( StrokeStyleOverwriteFlag.INK ) ) {
            setInk( styleHost.getInk() );
        }
        if ( flags.contains( StrokeStyleOverwriteFlag.FOUNTAIN_PROPS ) ) {
            setFountainProperties( styleHost.getFountainProperties() );
        }
    }

    public static MutableStrokeStyle createPlaceholderInstance() {
        // Pen type, ink, dash and fountain properties are not set here and keep what the
        // no-argument constructor leaves.
        MutableStrokeStyle mss = new MutableStrokeStyle();
        mss._lineColor = Color.BLACK;
        mss._lineWidthRatio = 3.0f;
        mss._calliAngle = 45.0f;
        mss._calliRate = 0.2f;
        mss._calliPaintType = CalligraphyPaintType.DEFAULT;

        return mss;
    }

}
