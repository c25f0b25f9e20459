/*
 * Builds stroke style values and shares equal ones: each factory fills in a candidate style and
 * passes it to searchStyleInProol. That method returns an equal style already held in one of three
 * weak-reference pools, or registers the candidate. Each pool has its own read-write lock, so
 * lookups share the read lock and only inserting or sweeping cleared entries takes the write lock.
 * A style also writes and reads itself through a DataArchiver as a size-prefixed record. compare
 * reports which properties two styles have in common.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.Color;

import com.zenvitec.cm.DataArchiver;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StrokeStyle implements IStrokeStyle{

    /**
     * Reference height at which the drawn width equals the width ratio itself:
     * getLineWidthForHeight divides by it.
     */
    static private final float STANDARD_HEIGHT = 12f;
    
    /**
     * Width ratio set by the no-argument constructor; at a height of 120 it gives 120 * 0.20 / 12
     * = 2.
     */
    static final public float DEFAULT_LINE_WIDTH_RATIO = 0.20f;
    
    /*****/
    
    static private ArrayList<WeakReference<StrokeStyle>> __stylePoolStandard = new ArrayList<WeakReference<StrokeStyle>>();
    /**
     * Each pool list pairs with the lock declared after it. The lists hold weak references, so a
     * style used nowhere else can be reclaimed, and its emptied entry is swept out on a later
     * lookup in that pool.
     */
    static private ReentrantReadWriteLock __stylePoolStandardLock = new ReentrantReadWriteLock();
    static private ArrayList<WeakReference<StrokeStyle>> __stylePoolCalligraphy = new ArrayList<WeakReference<StrokeStyle>>();
    static private ReentrantReadWriteLock __stylePoolCalligraphyLock = new ReentrantReadWriteLock();
    static private ArrayList<WeakReference<StrokeStyle>> __stylePoolFountain = new ArrayList<WeakReference<StrokeStyle>>();
    static private ReentrantReadWriteLock __stylePoolFountainLock = new ReentrantReadWriteLock();
    
    /*****/
    
    static public IStrokeStyle standartStyle(int col, float lineWidthRatio, IStrokeInk ink)
    {
        // The candidate is filled in completely before the lookup, because equality reads all of
        // its fields. If an equal style is already pooled, the candidate is dropped and the pooled
        // one is returned.
        StrokeStyle newWrock = new StrokeStyle();
        newWrock._penType = StrokePenType.STANDARD;
        newWrock._lineColor = col;
        newWrock._lineWidthRatio = lineWidthRatio;
        newWrock._ink = ink;
        
        // When no equal style is pooled, newWrock itself is registered and returned, since it is a
        // plain StrokeStyle and needs no copy.
        return StrokeStyle.searchStyleInProol(__stylePoolStandard, __stylePoolStandardLock, newWrock);
    }
    
    static public IStrokeStyle calligraphyStyle(CalligraphyPaintType calliPaintType, float calliAngle, float calliRate, int col, float lineWidthRatio, IStrokeInk ink)
    {
        StrokeStyle newWrock = new StrokeStyle();
        newWrock._penType = StrokePenType.CALLIGRAPHY;
        newWrock._calliPaintType = calliPaintType;
        newWrock._calliAngle = calliAngle;
        newWrock._calliRate = calliRate;
        newWrock._lineColor = col;
        newWrock._lineWidthRatio = lineWidthRatio;
        newWrock._ink = ink;
        
        return StrokeStyle.searchStyleInProol(__stylePoolStandard, __stylePoolStandardLock, newWrock);
    }
    
    static public IStrokeStyle fountainStyle(int col, float lineWidthRatio, IStrokeInk ink, IFountainProperties fontProps)
    {
        StrokeStyle newWrock = new StrokeStyle();
        newWrock._penType = StrokePenType.FOUNTAIN;
        newWrock._lineColor = col;
        newWrock._lineWidthRatio = lineWidthRatio;
        newWrock._ink = ink;
        // The fountain properties are kept by reference. equals compares them with Objects.equals
        // only for fountain pens.
        newWrock._fountainProps = fontProps;
        
    	return StrokeStyle.searchStyleInProol(__stylePoolFountain, __stylePoolFountainLock, newWrock);
    }
    
    /*****/
    
    static protected StrokeStyle searchStyle(StrokeStyle style)
    {
        // Chooses the pool by pen type; any other pen type returns null and nothing is pooled.
        if( style.getPenType() == StrokePenType.STANDARD ){
            return searchStyleInProol(__stylePoolStandard, __stylePoolStandardLock, style);
        }
        else if( style.getPenType() == StrokePenType.CALLIGRAPHY ){
            return searchStyleInProol(__stylePoolCalligraphy, __stylePoolCalligraphyLock, style);
        }
        else if ( style.getPenType() == StrokePenType.FOUNTAIN ) {
        	return searchStyleInProol(__stylePoolFountain, __stylePoolFountainLock, style);
        }
        else {
        	return null;
        }
    }
    
    // Returns the pooled style equal to the given one, registering it (as an immutable copy) if absent.
    static protected StrokeStyle searchStyleInProol(List<WeakReference<StrokeStyle>> stylePool, ReentrantReadWriteLock stylePoolLock, StrokeStyle style)
    {
        // Set when an equal pooled style is found; the caller then gets that instance instead of
        // its argument.
        boolean hasFound = false;
        
        // Records whether any reference in the pool has already been cleared, so the write-locked
        // pass knows it must sweep.
        boolean shouldSweep = false;
        ReentrantReadWriteLock.ReadLock rLock = stylePoolLock.readLock();
        try {
            rLock.lock();
            // The scan goes on to the end even after a match so that it also notices cleared
            // references; if several entries are equal, the last one wins.
            for( int i=0; i<stylePool.size(); i++ ){
                // A weak reference returns null once its style has been collected.
                StrokeStyle sameStyle = stylePool.get(i).get();
                if( sameStyle == null ){
                    shouldSweep = true;
                }
                else if( sameStyle.equals(style) ){
                    hasFound = true;
                    style = sameStyle;
                }
            }
        } finally {
            rLock.unlock();
        }
        
        // The read lock is already released here, because a ReentrantReadWriteLock read lock
        // cannot be upgraded to the write lock. The write lock is taken only when an entry must be
        // added or removed.
        if( !hasFound || shouldSweep ){
            ReentrantReadWriteLock.WriteLock wLock = stylePoolLock.writeLock();
            try {
                wLock.lock();

                if( shouldSweep ){
                    // Removal goes through the iterator so that the list can shrink while it is
                    // being walked.
                    Iterator<WeakReference<StrokeStyle>> iter = stylePool.iterator();
                    
                    while( iter.hasNext() ){
                        WeakReference<StrokeStyle> wr = iter.next();
                        StrokeStyle sameStyle = wr.get();
                        if(sameStyle == null){
                            iter.remove();
                        }
                    }
                }
                
                if( !hasFound ){
                    // A mutable style is copied into a plain StrokeStyle so the pooled entry
                    // cannot change after registration; the caller receives the copy, not its
                    // argument.
                    if( style instanceof MutableStrokeStyle ){
                        style = new StrokeStyle(style);
                    }
                    stylePool.add(new WeakReference<StrokeStyle>(style));
                }
            } finally {
                wLock.unlock(); 
            }
        }
        
        return style;
    }

    /*****/

    protected StrokeStyle()
    {
        // Defaults are black, DEFAULT_LINE_WIDTH_RATIO and no dash. Ink, the calligraphy fields
        // and the fountain properties stay null or zero.
        _penType = StrokePenType.STANDARD;
        _lineColor = Color.BLACK;
        _lineWidthRatio = DEFAULT_LINE_WIDTH_RATIO;
        _lineDash = null;
    }

    /**
     * Copies every property of the operand; ink and fountain properties are shared by reference.
     */
    protected StrokeStyle(IStrokeStyle operand)
    {
        this._penType = operand.getPenType();
        this._ink = operand.getInk();
        this._lineColor = operand.getLineColor();
        this._lineWidthRatio = operand.getLineWidthRatio();
        // The dash list is copied into a new list so later edits to the operand's list cannot
        // reach this style; a null dash stays null.
        if(operand.getLineDash() != null){
            this._lineDash = new ArrayList<Float>(operand.getLineDash());
        }
        this._calliAngle = operand.getCalliAngle();
        this._calliRate = operand.getCalliRate();
        this._calliPaintType = operand.getCalliPaintType();
        this._fountainProps = operand.getFountainProperties();
    }
	
	@Override
	public StrokePenType getPenType() {
		return _penType;
	}

	@Override
	public IStrokeInk getInk() {
		return _ink;
	}

	@Override
	public int getLineColor() {
		return _lineColor;
	}

	@Override
	public float getLineWidthRatio() {
		return _lineWidthRatio;
	}
	
	@Override
	public float getLineWidthForHeight(float heightForStandardLineWidth) {
		// Scales linearly with height: for a height of 24 and a ratio of 0.5, 24 * 0.5 / 12 = 1.0.
		return (heightForStandardLineWidth * _lineWidthRatio / STANDARD_HEIGHT);
	}

	@Override
	public List<Float> getLineDash() {
		// Returns the internal list itself, or null when there is no dash.
		return _lineDash;
	}

	@Override
	public float getCalliAngle() {
		return _calliAngle;
	}

	@Override
	public float getCalliRate() {
		return _calliRate;
	}

	@Override
	public CalligraphyPaintType getCalliPaintType() {
		return _calliPaintType;
	}

	@Override
	public IFountainProperties getFountainProperties() {
		return _fountainProps;
	}

    @Override
	public boolean equals(Object operand) {
		if( this == operand ){
			return true;
		}
		
		if( !(operand instanceof StrokeStyle) ){
			return false;
		}

		StrokeStyle tOperand = (StrokeStyle) operand;
		
		// Pen type is checked first, because it decides below whether the calligraphy and fountain
		// fields take part in the comparison.
		if( this._penType != tOperand._penType ){
			return false;
		}
        
        // Null-safe ink comparison: two null inks are equal, while a null ink and a non-null ink
        // are not.
        if( this._ink == null ){
            if( tOperand._ink != null ){
                return false;
            }
        }
        else if( tOperand._ink == null ){
            return false;
        }
        else if( !(this._ink.equals(tOperand._ink)) ){
            return false;
        }
		
		if( this._lineColor != tOperand._lineColor ){
			return false;
		}
		
		if( this._lineWidthRatio != tOperand._lineWidthRatio ){
			return false;
		}
		
		// A null dash and an empty dash list count as different. Lists match only when they have
		// the same length and equal elements in order.
		if( this._lineDash == null ){
		    if( tOperand._lineDash != null ){
		        return false;
		    }
		}
		else if( tOperand._lineDash == null ){
            return false;
		}
		else{
		    int lineDashSize = _lineDash.size();
		    if( lineDashSize != tOperand._lineDash.size() ){
		        return false;
		    }
		    for( int i=0; i<lineDashSize; i++ ){
		        if( !Objects.equals(this._lineDash.get(i), tOperand._lineDash.get(i)) ){
		            return false;
		        }
		    }
		}
		
		// Calligraphy fields matter only for calligraphy pens, so two standard styles with
		// different leftover angles still compare equal.
		if( _penType == StrokePenType.CALLIGRAPHY ){
	
			if( this._calliAngle != tOperand._calliAngle ){
				return false;
			}

			if( this._calliRate != tOperand._calliRate ){
				return false;
			}

			if( this._calliPaintType != tOperand._calliPaintType ){
				return false;
			}	
		}
		if( _penType == StrokePenType.FOUNTAIN ){
			// Fountain properties must match, with both absent counting as equal.
			if( !Objects.equals(_fountainProps, tOperand._fountainProps) ){
				return false;
			}
		}

		return true;
	}
	
	@Override
	public int hashCode() {
	    // XORs together the pen type, ink, color, paint type and fountain hashes, and adds the
	    // float fields into one double whose hash is mixed in last. Because the floats are summed,
	    // ratio 0.2 with dash [1] and ratio 1 with dash [0.2] give the same sum and so the same
	    // value.
	    int hash = _penType.getInt16Value();
	    if( _ink != null ){
	        hash ^= _ink.hashCode();
	    }
		hash ^= _lineColor;
        double tmpVal = 0;
		tmpVal += _lineWidthRatio;
		if( _lineDash != null ){
		    for( Float fval : _lineDash ){
		        tmpVal += fval.floatValue();
		    }
		}
		
		if( _penType == StrokePenType.CALLIGRAPHY ){
			tmpVal += _calliAngle;
			tmpVal += _calliRate;
			hash ^= _calliPaintType.getInt16Value();
		}
		if ( _fountainProps != null ) {
			hash ^= _fountainProps.hashCode();
		}

		int valHash = (Double.valueOf(tmpVal)).hashCode();
		hash ^= valHash;
        return hash;
	}
	
	/*****/
    public StrokeStyle(DataArchiver ar)
    {
        // Fields the record does not carry keep the defaults set by this().
        this();
        this.serialize(ar);
    }
	@Override
	public int serialize(DataArchiver ar) 
	{
	    // Only the storing branch adds to this; loading returns 0.
	    int length = 0;
	    
	    if( ar.isStoring() ){
	        // The record body is written to a temporary buffer so it can be prefixed with its size.
	        ar.switchDataToTemporary();
	    
    		// The body holds, in order: pen type, then RGBA as four floats, then width ratio.
    		// Angle, rate and paint type follow only for calligraphy. Then come the dash count and
    		// its values, the ink record or a zero int16, and the fountain properties or a zero
    		// int16.
    		ar.writeInt16(_penType.getInt16Value());
    		
    		if( _penType == StrokePenType.STANDARD || _penType == StrokePenType.CALLIGRAPHY || _penType == StrokePenType.FOUNTAIN ){
                // Each channel is scaled to 0..1, so 255 is written as 1.0 and 128 as about 0.502.
                ar.writeFloat32((float)Color.red(_lineColor)/255);
                ar.writeFloat32((float)Color.green(_lineColor)/255);
                ar.writeFloat32((float)Color.blue(_lineColor)/255);
                ar.writeFloat32((float)Color.alpha(_lineColor)/255);
    		}
            
    		if( _penType == StrokePenType.STANDARD || _penType == StrokePenType.CALLIGRAPHY || _penType == StrokePenType.FOUNTAIN ){
                ar.writeFloat32(_lineWidthRatio);
    		}
    		
    		if( _penType == StrokePenType.CALLIGRAPHY ){
    			
    			ar.writeFloat32(_calliAngle);
    			ar.writeFloat32(_calliRate);
    			ar.writeInt16(_calliPaintType.getInt16Value());
    		}

    		int lineDashSize = (_lineDash!=null)?(_lineDash.size()):(0);
    		// The count is an int16, and a null dash writes 0.
    		ar.writeInt16((short) lineDashSize);
    		if( _lineDash != null ){
    		    for( float fval : _lineDash ){
    		        ar.writeFloat32(fval);
    		    }
    		}

    		if( _ink != null ){
    		    _ink.serialize(ar);
    		}
    		else{
                ar.writeInt16((short)0); //dummy version
    		}
    		
    		if( _penType == StrokePenType.FOUNTAIN && _fountainProps!=null ) {
    			_fountainProps.serialize(ar);
    		}
    		else
    		{
    			ar.writeInt16((short) 0); // dummy version
    		}
    		
    		// The buffered body's byte size is written as an int16 ahead of the body, and the
    		// returned length adds what writeInt16 reports to the body size.
    		ByteArrayOutputStream os = ar.switchDataBackToMain();
    		int sz = os.size();
    		length += ar.writeInt16((short) sz);
    		length += sz; 
    		ar.appendData(os);
    		
	    }
	    else{
	    	        
	        // The record size counts the bytes after this size field; readPos marks the start of
	        // the body so that its end can be found.
	        short recordSize = ar.readInt16();
	        
	        int readPos = ar.getReadPointer();
	        _penType = StrokePenType.valueOf(ar.readInt16());
	        
    		if( _penType == StrokePenType.STANDARD || _penType == StrokePenType.CALLIGRAPHY || _penType == StrokePenType.FOUNTAIN ){
                // Each channel is scaled back, truncated and clamped to 0..255. For example, 0.502
                // * 255 = 128.01 gives 128, and 1.2 gives 306, which clamps to 255.
                int red = Math.max(0, Math.min((int)(ar.readFloat32()*255), 255));
    			int green = Math.max(0, Math.min((int)(ar.readFloat32()*255), 255));
    			int blue = Math.max(0, Math.min((int)(ar.readFloat32()*255), 255));
                int alpha = Math.max(0, Math.min((int)(ar.readFloat32()*255), 255));
    			_lineColor = Color.argb(alpha, red, green, blue);
    		}
    		
    		if( _penType == StrokePenType.STANDARD || _penType == StrokePenType.CALLIGRAPHY || _penType == StrokePenType.FOUNTAIN ){
    			_lineWidthRatio = ar.readFloat32();
    		}
    		
    		if( _penType == StrokePenType.CALLIGRAPHY ){
    			
    			_calliAngle = ar.readFloat32();
    			_calliRate = ar.readFloat32();
    			_calliPaintType = CalligraphyPaintType.valueOf(ar.readInt16());
    			
    		}

            // A count of zero or less leaves the dash null, so an empty list that was written
            // reads back as null.
            short lineDashSize = ar.readInt16();
    		if( lineDashSize > 0 ){
    		    ArrayList<Float> lineDash = new ArrayList<Float>(lineDashSize);
        		for( int i=0; i<lineDashSize; i++ ){
        		    lineDash.add(ar.readFloat32());
        		}
        		_lineDash = lineDash;
    		}
    		else{
    		    _lineDash = null;
    		}
    		
    		// An ink record is always read; an ink whose type is NONE is stored as null.
    		StrokeInk newWork = new StrokeInk(ar);
    		if( newWork.getType() != StrokeInkType.NONE ){
    		    _ink = newWork;
    		}
            else{
                _ink = null;
            }

            // Fountain properties are present only if the record has bytes left.
            if ( (ar.getReadPointer() - readPos) < recordSize ) {
            	FountainProperties tProps = new FountainProperties(ar);
            	// Invalid properties are ignored, which leaves the previous value in place, null
            	// after this().
            	if ( tProps.isValid() ) {
            		_fountainProps = tProps;
            	} 
            }

            // Jumping to the recorded end skips any extra trailing bytes and leaves the reader at
            // the next record, whatever the branches above consumed.
            ar.setReadPointer(readPos + recordSize);
	    }
		
		return length;
	}

    @Override
    public EnumSet<StrokeStylePropertyFlag> compare(IStrokeStyle operand) {
        // Flags name properties that are equal, not ones that differ.
        if( !(operand instanceof StrokeStyle) ){
            // The flags name properties that are equal. Any operand that is not a StrokeStyle gets
            // an empty set.
            return EnumSet.noneOf(StrokeStylePropertyFlag.class);
        }
        
        StrokeStyle operandIFStyle = (StrokeStyle) operand;
        
        EnumSet<StrokeStylePropertyFlag> retFlag = EnumSet.noneOf(StrokeStylePropertyFlag.class);
        
        // Calligraphy and fountain fields are compared only when the pen types match.
        if( this._penType == operandIFStyle._penType ){
            retFlag.add(StrokeStylePropertyFlag.PenType);
            
            if( this._penType == StrokePenType.CALLIGRAPHY ){
                
                if( this._calliAngle == operandIFStyle._calliAngle ){
                    retFlag.add(StrokeStylePropertyFlag.LineCalliAngle);
                }

                if( this._calliRate == operandIFStyle._calliRate ){
                	retFlag.add(StrokeStylePropertyFlag.LineCalliRate);
                 }

                if( this._calliPaintType == operandIFStyle._calliPaintType ){
                	retFlag.add(StrokeStylePropertyFlag.LineCalliPaintType);
                }   
            }
            if( this._penType == StrokePenType.FOUNTAIN ) {
            	// When this style has no fountain properties, FountainProps is never flagged, even
            	// if the operand has none either.
            	if( this._fountainProps != null ) {
            		if ( this._fountainProps.equals(operandIFStyle._fountainProps) == true ) {
            			retFlag.add(StrokeStylePropertyFlag.FountainProps);
            		}
            	}
            }
        }
        
        // Color is compared whatever the pen types are.
        if( this._lineColor == operandIFStyle._lineColor ){
            retFlag.add(StrokeStylePropertyFlag.LineColor);
        }

        if( (this._penType==StrokePenType.STANDARD||this._penType==StrokePenType.CALLIGRAPHY||this._penType == StrokePenType.FOUNTAIN) 
                && (operandIFStyle._penType==StrokePenType.STANDARD||operandIFStyle._penType==StrokePenType.CALLIGRAPHY || operandIFStyle._penType == StrokePenType.FOUNTAIN)
                ){
            
            if( this._lineWidthRatio == operandIFStyle._lineWidthRatio ){
                retFlag.add(StrokeStylePropertyFlag.LineWidthRatio);
            }

            // LineDash is flagged only when both lists are non-null, have the same length and
            // match element by element; two null dashes leave it unset.
            if( (_lineDash != null) && (operandIFStyle._lineDash != null) && (_lineDash.size() == operandIFStyle._lineDash.size()) ){
                int lineDashSize = _lineDash.size();
                int i = 0;
                for( ; i<lineDashSize; i++ ){
                    if( !Objects.equals(_lineDash.get(i), operandIFStyle._lineDash.get(i)) ){
                        break;
                    }
                }
                if( i==lineDashSize ){
                    retFlag.add(StrokeStylePropertyFlag.LineDash);
                }
            }
            
            // Ink is flagged only when both inks are non-null and equal.
            if( (this._ink != null) && (operandIFStyle._ink != null) && this._ink.equals(operandIFStyle._ink) ){
                retFlag.add(StrokeStylePropertyFlag.Ink);
            }            
        }

        return retFlag;
    }

    /*****/
    protected StrokePenType _penType;
    /**
     * Null means no ink; serialize writes a zero int16 in its place.
     */
    protected IStrokeInk _ink;
    protected int _lineColor;
    protected float _lineWidthRatio;
    protected float _calliAngle;
    protected float _calliRate;
    protected CalligraphyPaintType _calliPaintType;
    /**
     * Null means no dash list; serialize writes a count of 0 for it.
     */
    protected List<Float> _lineDash = null;
    protected IFountainProperties _fountainProps;

	@Override
	public IStrokeStyle cloneImmutable() {
		// This class declares no setters, so an instance serves as its own immutable form.
		return this;
	}

}
