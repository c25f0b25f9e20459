/*
 * Keeps the nineteen numeric settings of a fountain pen stroke and moves them to and from a
 * DataArchiver. There is one trans value; the begin, end and tail parts each have a stay and a run
 * value, and each of those has a rate and a delta. Values come from explicit arguments, from the
 * matching fields of an NtPenStyle, or from an archive through the DataArchiver constructor, which
 * just runs serialize in reading mode. serialize writes or reads depending on ar.isStoring(), and
 * both paths use one fixed field order that must stay in step. Equality compares all nineteen
 * values exactly, and isValid treats a zero trans as unset.
 */
package com.zenvitec.mazecclient.stroke;

import com.zenvitec.cm.DataArchiver;
import com.zenvitec.nt.share.NtPenStyle;

import java.io.ByteArrayOutputStream;

public class FountainProperties implements IFountainProperties {
	/**
	 * Only this field decides isValid; a zero here, as left by an empty archived record, marks the
	 * properties as unset.
	 */
	protected double _trans;
	protected double _beginStay;
	protected double _beginStayRate;
	protected double _beginStayDelta;
	protected double _beginRun;
	protected double _beginRunRate;
	protected double _beginRunDelta;
	protected double _endStay;
	protected double _endStayRate;
	protected double _endStayDelta;
	protected double _endRun;
	protected double _endRunRate;
	protected double _endRunDelta;
	protected double _tailStay;
	protected double _tailStayRate;
	protected double _tailStayDelta;
	protected double _tailRun;
	protected double _tailRunRate;
	protected double _tailRunDelta;
	
	/**
	 * Parameter order is the same order serialize writes and reads the values in, with trans first
	 * and the tail run delta last.
	 */
	public FountainProperties(double trans, double beginStay, double beginStayRate, double beginStayDelta, double beginRun, double beginRunRate, double beginRunDelta, double endStay, double endStayRate, double endStayDelta, double endRun, double endRunRate, double endRunDelta, double tailStay, double tailStayRate, double tailStayDelta, double tailRun, double tailRunRate, double tailRunDelta) {
		_trans = trans;
		_beginStay = beginStay;
		_beginStayRate = beginStayRate;
		_beginStayDelta = beginStayDelta;
		_beginRun = beginRun;
		_beginRunRate = beginRunRate;
		_beginRunDelta = beginRunDelta;
		_endStay = endStay;
		_endStayRate = endStayRate;
		_endStayDelta = endStayDelta;
		_endRun = endRun;
		_endRunRate = endRunRate;
		_endRunDelta = endRunDelta;
		_tailStay = tailStay;
		_tailStayRate = tailStayRate;
		_tailStayDelta = tailStayDelta;
		_tailRun = tailRun;
		_tailRunRate = tailRunRate;
		_tailRunDelta = tailRunDelta;
	}

    /**
     * Copies the same nineteen values field by field from penStyle, which must be non-null; later
     * changes to penStyle do not reach this object.
     */
    public FountainProperties(NtPenStyle penStyle) {
        _trans = penStyle.trans;
        _beginStay = penStyle.beginStay;
        _beginStayRate = penStyle.beginStayRate;
        _beginStayDelta = penStyle.beginStayDelta;
        _beginRun = penStyle.beginRun;
        _beginRunRate = penStyle.beginRunRate;
        _beginRunDelta = penStyle.beginRunDelta;
        _endStay = penStyle.endStay;
        _endStayRate = penStyle.endStayRate;
        _endStayDelta = penStyle.endStayDelta;
        _endRun = penStyle.endRun;
        _endRunRate = penStyle.endRunRate;
        _endRunDelta = penStyle.endRunDelta;
        _tailStay = penStyle.tailStay;
        _tailStayRate = penStyle.tailStayRate;
        _tailStayDelta = penStyle.tailStayDelta;
        _tailRun = penStyle.tailRun;
        _tailRunRate = penStyle.tailRunRate;
        _tailRunDelta = penStyle.tailRunDelta;
    }

    @Override
	public double getTrans() {
		return _trans;
	}

    @Override
	public double getBeginStay() {
		return _beginStay;
	}

    @Override
	public double getBeginStayRate() {
		return _beginStayRate;
	}

    @Override
	public double getBeginStayDelta() {
		return _beginStayDelta;
	}

    @Override
	public double getBeginRun() {
		return _beginRun;
	}

    @Override
	public double getBeginRunRate() {
		return _beginRunRate;
	}

    @Override
	public double getBeginRunDelta() {
		return _beginRunDelta;
	}

    @Override
	public double getEndStay() {
		return _endStay;
	}

    @Override
	public double getEndStayRate() {
		return _endStayRate;
	}

    @Override
	public double getEndStayDelta() {
		return _endStayDelta;
	}

    @Override
	public double getEndRun() {
		return _endRun;
	}

    @Override
	public double getEndRunRate() {
		return _endRunRate;
	}

    @Override
	public double getEndRunDelta() {
		return _endRunDelta;
	}

    @Override
	public double getTailStay() {
		return _tailStay;
	}

    @Override
	public double getTailStayRate() {
		return _tailStayRate;
	}

    @Override
	public double getTailStayDelta() {
		return _tailStayDelta;
	}

    @Override
	public double getTailRun() {
		return _tailRun;
	}

    @Override
	public double getTailRunRate() {
		return _tailRunRate;
	}

    @Override
	public double getTailRunDelta() {
		return _tailRunDelta;
	}
	
	@Override
	public boolean equals(Object other) {
		// A null argument fails the instanceof test and gives false, so the private overload is
		// only reached with a FountainProperties.
		if(!(other instanceof FountainProperties)) {
			return false;
		}
		return equals((FountainProperties)other);
	}
	
	/**
	 * Compares with !=, so values must match exactly; a copy read back through serialize, which
	 * narrows each value to float, equals its source only when every value is exactly a float,
	 * e.g. 0.5 survives but 0.1 does not.
	 */
	private boolean equals(FountainProperties other) {
		if (this == other) return true;
		if (other == null) return false;
		if (this._trans != other._trans) return false;
		if (this._beginStay != other._beginStay) return false;
		if (this._beginStayRate != other._beginStayRate) return false;
		if (this._beginStayDelta != other._beginStayDelta) return false;
		if (this._beginRun != other._beginRun) return false;
		if (this._beginRunRate != other._beginRunRate) return false;
		if (this._beginRunDelta != other._beginRunDelta) return false;
		if (this._endStay != other._endStay) return false;
		if (this._endStayRate != other._endStayRate) return false;
		if (this._endStayDelta != other._endStayDelta) return false;
		if (this._endRun != other._endRun) return false;
		if (this._endRunRate != other._endRunRate) return false;
		if (this._endRunDelta != other._endRunDelta) return false;
		if (this._tailStay != other._tailStay) return false;
		if (this._tailStayRate != other._tailStayRate) return false;
		if (this._tailStayDelta != other._tailStayDelta) return false;
		if (this._tailRun != other._tailRun) return false;
		if (this._tailRunRate != other._tailRunRate) return false;
		if (this._tailRunDelta != other._tailRunDelta) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Combines the fields by OR: each value is scaled by 256, except the six delta fields
		// which are truncated unscaled, then cast to int and taken mod 256. For trans 0.5 and
		// beginStayDelta 3.0 with the rest zero this gives 128 | 3 = 131. A negative value such as
		// -0.25 gives -64, which sets the high bits. Objects equal by equals get equal codes.
		return (int)(this._trans * 256) % 256 | (int)(this._beginStay * 256) % 256 | (int)(this._beginStayRate * 256) % 256 | (int)(this._beginStayDelta) % 256 | (int)(this._beginRun * 256) % 256 | (int)(this._beginRunRate * 256) % 256 | (int)(this._beginRunDelta) % 256 | (int)(this._endStay * 256) % 256 | (int)(this._endStayRate * 256) % 256 | (int)(this._endStayDelta) % 256 | (int)(this._endRun * 256) % 256 | (int)(this._endRunRate * 256) % 256 | (int)(this._endRunDelta) % 256 | (int)(this._tailStay * 256) % 256 | (int)(this._tailStayRate * 256) % 256 | (int)(this._tailStayDelta) % 256 | (int)(this._tailRun * 256) % 256 | (int)(this._tailRunRate * 256) % 256 | (int)(this._tailRunDelta) % 256;
	}

	public boolean isValid() {
		// Only trans is checked, so the other fields may be nonzero while this still reports
		// false.
		return (_trans != 0);
	}


    /// Deserialize。
    public FountainProperties(DataArchiver ar) {
        // ar must be in reading mode; serialize reads a 16-bit size and, if it is 0, returns at
        // once and leaves every field 0, so isValid is false.
        this.serialize(ar);
    }
    
    /// (De)serialize。
    @Override
    public int serialize(DataArchiver ar) {
        int result = 0;
        
        // Writing goes to a temporary buffer first so the payload length is known before the
        // length prefix is written in front of it.
        if(ar.isStoring()){
            // 一時データに switch。
            ar.switchDataToTemporary();
            
            // データ本体を溜め込む。
            ar.writeFloat32((float)this._trans);
            // Nineteen float32 values, 76 bytes in all, in the constructor's parameter order; each
            // double is narrowed to float, so precision beyond float is lost.
            ar.writeFloat32((float)this._beginStay);
            ar.writeFloat32((float)this._beginStayRate);
            ar.writeFloat32((float)this._beginStayDelta);
            ar.writeFloat32((float)this._beginRun);
            ar.writeFloat32((float)this._beginRunRate);
            ar.writeFloat32((float)this._beginRunDelta);
            ar.writeFloat32((float)this._endStay);
            ar.writeFloat32((float)this._endStayRate);
            ar.writeFloat32((float)this._endStayDelta);
            ar.writeFloat32((float)this._endRun);
            ar.writeFloat32((float)this._endRunRate);
            ar.writeFloat32((float)this._endRunDelta);
            ar.writeFloat32((float)this._tailStay);
            ar.writeFloat32((float)this._tailStayRate);
            ar.writeFloat32((float)this._tailStayDelta);
            ar.writeFloat32((float)this._tailRun);
            ar.writeFloat32((float)this._tailRunRate);
            ar.writeFloat32((float)this._tailRunDelta);
            
            // 溜め込んだ temporary からデータを抜き出す。
            ByteArrayOutputStream data = ar.switchDataBackToMain();
            
            // データサイズとデータを書き込む。
            int dataSize = data.size();
            // The result is the payload size, 76 for these fields, plus the value writeInt16
            // returns for the signed 16-bit prefix.
            result = dataSize + ar.writeInt16((short)dataSize);
            // The payload follows its prefix so a reader can take the length first and then skip
            // to the end of the record.
            ar.appendData(data);
            
        } else {
            // データサイズを読み込む。
            short size = ar.readInt16();
            // A zero length marks an empty record: nothing follows, no field changes, and the read
            // pointer stays right after the prefix.
            if( size == 0 ){
                // 空データだった。
                return 0;
            }
            
            // データの読み込みポインタを保持
            int resetReadPointer = ar.getReadPointer();
            
            // データを読み込む。
            this._trans = ar.readFloat32();
            this._beginStay = ar.readFloat32();
            this._beginStayRate = ar.readFloat32();
            this._beginStayDelta = ar.readFloat32();
            this._beginRun = ar.readFloat32();
            this._beginRunRate = ar.readFloat32();
            this._beginRunDelta = ar.readFloat32();
            this._endStay = ar.readFloat32();
            this._endStayRate = ar.readFloat32();
            this._endStayDelta = ar.readFloat32();
            this._endRun = ar.readFloat32();
            this._endRunRate = ar.readFloat32();
            this._endRunDelta = ar.readFloat32();
            this._tailStay = ar.readFloat32();
            this._tailStayRate = ar.readFloat32();
            this._tailStayDelta = ar.readFloat32();
            this._tailRun = ar.readFloat32();
            this._tailRunRate = ar.readFloat32();
            this._tailRunDelta = ar.readFloat32();
            
            // データの読み込みポインタを進める。
            ar.setReadPointer(resetReadPointer + size);
        }
        // Stays 0 on the read path, where the pointer was moved to the payload start plus the
        // declared size, so bytes a record holds beyond the nineteen floats are skipped.
        return result;
    }
}
