package com.zenvitec.mazecclient.stroke;

import com.zenvitec.nt.share.NtPenStyle;

import java.util.Objects;

/**
 * Pen and ink IDs, either of which may be null; two nulls count as equal.
 */
public class StrokePenInfo implements IStrokePenInfo {

	private String _penId;
	private String _inkId;

	public static IStrokePenInfo createStrokePenInfo( String penId, String inkId ) {
		return new StrokePenInfo( penId, inkId );
	}

	public static IStrokePenInfo strokePenInfoFromPenStyle( NtPenStyle penStyle ) {
		return new StrokePenInfo( penStyle.penId, penStyle.inkId );
	}

	public StrokePenInfo( String penId, String inkId ) {
		_penId = penId;
		_inkId = inkId;
	}

	@Override
	public String getPenID() {
		return _penId;
	}

	@Override
	public String getInkID() {
		return _inkId;
	}

	@Override
	public boolean equals( Object o ) {
		if ( this == o ) {
			return true;
		}
		if ( !( o instanceof StrokePenInfo ) ) {
			return false;
		}
		StrokePenInfo other = (StrokePenInfo)o;
		return Objects.equals( _penId, other._penId ) && Objects.equals( _inkId, other._inkId );
	}

	@Override
	public int hashCode() {
		int hash = 0;
		if ( _penId != null ) {
			hash ^= _penId.hashCode();
		}
		if ( _inkId != null ) {
			hash ^= _inkId.hashCode();
		}
		return hash;
	}
}
