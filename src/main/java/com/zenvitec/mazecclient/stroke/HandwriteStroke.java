/*
 * Represents one handwritten stroke as a list of points with per-segment attribute bytes, optional
 * pen attribute bytes, a cloned style, pen info, a sampling delta and a serial number from a
 * shared counter. Strokes are built from raw lists, from a StrokePointSamplerLR, or through
 * createStroke, which feeds the points through a new sampler for the supported pen types.
 * getBounds gives the point extent, and getBoundsForBaseHeight widens it by half the style's line
 * width. serialize writes or reads one size-prefixed, versioned record; reading appends into the
 * existing lists and may resolve the style through an index context instead of reading it inline.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.RectUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 手書きストローク
 */
public class HandwriteStroke implements IHandwriteStroke {
	/** serialize の相互互換性を保証するためのバージョン */
	private static final int		kCodingMajorVer = 6;
	/**
	 * The version word is MAKE_VER(6, 1) = 6 << 16 | 1 = 393217; readers take major 6 or above to
	 * mean the delta and pen attributes follow at the end.
	 */
	private static final int		kCodingMinorVer = 1;
	

	// serialize 時に書き込む粒度
	public static final int		GRANULARITY_CI	 	= 64;
	
	// 筆跡シリアル番号採番用の定数、変数
	// シリアル番号は SERIAL_NUMBER_SPAN 刻みで採番する。
	private static final long	SERIAL_NUMBER_SPAN 	= 1000;
	/**
	 * Guards __nextSerialNumber, which starts at 0, so successive strokes get 0, 1000, 2000 and so
	 * on.
	 */
	private static Object __serialNumberLock			= new Object();
	private static long __nextSerialNumber;

	private double	_lrDelta;			// LineReducer のサンプリング精度

	private long				_serialNumber;		/**< 筆跡シリアル番号 */	
	private List<PointF> 		_points;			/**< 筆跡ポイント */
	private List<Byte> 			_attrs;				/**< セグメント属性 */
	private List<Byte> 			_penAttrs;			/**< ペン属性 */
	private IStrokePenInfo 		_penInfo;			/**< ペン情報 */
	private List<PointF> 		_orgPoints = null;
	private IStrokeStyle 		_style;				/**< ペンスタイル */

	/// 筆跡シリアル番号を採番する。
	private static long generateSerialNumber() {
		synchronized (__serialNumberLock) {
			long value = __nextSerialNumber;
			__nextSerialNumber += SERIAL_NUMBER_SPAN;
			return value;
		}
	}

	////////////////////////
	/// Constructor

	private HandwriteStroke(long serialNumber, double lrDelta, List<PointF> points, List<Byte> segmentAttrs, List<Byte> penAttrs, IStrokeStyle style, IStrokePenInfo penInfo) {
		// Lists are copied only when both points and segment attributes are given, with pen
		// attributes left null when absent; otherwise all start empty. A missing style leaves
		// _style null.
		_serialNumber = serialNumber;
		_lrDelta = lrDelta;
		if((null != points) && (null != segmentAttrs)) {
			_points = new ArrayList<PointF>(points);
			_attrs = new ArrayList<Byte>(segmentAttrs);
			if(null != penAttrs)
				_penAttrs = new ArrayList<Byte>(penAttrs);
		}
		else {
			_points = new ArrayList<PointF>();
			_attrs = new ArrayList<Byte>();
			_penAttrs=null;
		}
		// スタイルは明示的にコピーする。
		if( null != style ){
			_style = style.cloneImmutable();
		}
		_penInfo = penInfo;
	}
	
	public HandwriteStroke() {
		// Goes through the five-argument constructor, so even an empty stroke draws a serial
		// number and gets delta 0.75; its empty lists let serialize's read path append into them.
		this(null, null, null, null, null );
	}

	public HandwriteStroke( List<PointF> points, List<Byte> segmentAttrs, List<Byte> penAttrs, IStrokeStyle style, IStrokePenInfo penInfo, double lrDelta) {
		this(generateSerialNumber(), lrDelta, points, segmentAttrs, penAttrs, style, penInfo );
	}

	public HandwriteStroke( List<PointF> points, List<Byte> segmentAttrs, List<Byte> penAttrs, IStrokeStyle style, IStrokePenInfo penInfo) {
		this(generateSerialNumber(), LINEREDUCER_DELTA_INPUT, points, segmentAttrs, penAttrs, style, penInfo );
	}

	/// サンプラーのポイント・属性から生成する。
	public HandwriteStroke(StrokePointSamplerLR sampler, IStrokeStyle style, IStrokePenInfo penInfo) {
		this(generateSerialNumber(), sampler.getDelta(), sampler.getSamplingPoints(), sampler.getSegmentAttrs(), sampler.getPenAttrs(), style, penInfo);
	}

	////////////////////////
	/// Getter Method

	/** 筆跡シリアル番号を取得する。 */
	public long getSerialNumber() { return _serialNumber;}

	@Override
	public RectF getBounds() {
		// An empty stroke returns the shared RectUtils.Empty object, not a new one;
		// getBoundsForBaseHeight relies on that identity.
		if(0 == _points.size())
			return RectUtils.Empty;
		
		PointF pt0 = _points.get(0);
		float left = pt0.x;
		float top = pt0.y;
		float right = pt0.x;
		float bottom = pt0.y;
		// For points (1,5) and (3,2) the loop gives left 1, top 2, right 3, bottom 5.
		for( PointF pt : _points ){
			if( pt.x < left ){
				left = pt.x;
			}
			if( pt.y < top ){
				top = pt.y;
			}
			if( right < pt.x ){
				right = pt.x;
			}
			if( bottom < pt.y ){
				bottom = pt.y;
			}
		}
		return new RectF(left, top, right, bottom);	    	
	}
	
	public RectF getBoundsForBaseHeight( float baseHeight ) {
		RectF rect = getBounds();
		// The identity test skips widening for the shared empty rectangle; any other result is a
		// new RectF, so changing it stays local. A line width of 4 grows each side by 2.
		if( RectUtils.Empty != rect ){
			float lineWidth = _style.getLineWidthForHeight(baseHeight);
			float halfLineWidth = lineWidth/2;
			rect.left -= halfLineWidth;
			rect.top -= halfLineWidth;
			rect.right += halfLineWidth;
			rect.bottom += halfLineWidth;
		}
		return rect;
	}

	@Override
	public double	getDelta() { return _lrDelta; }
	@Override
	public int		getCountOfPoints() { return _points.size();}
	@Override
	public List<PointF>	getPoints() { return _points;}
	@Override
	public List<Byte> getSegmentAttr() { return _attrs;}
	@Override
	public List<Byte>  	getPenAttr() { return _penAttrs;}
	@Override
	public IStrokeStyle getStyle() { return _style;}
	@Override
	public void setStyle(IStrokeStyle style){
		// style must be non-null; as in the constructor, a clone is kept rather than the caller's
		// object.
		_style = style.cloneImmutable();
	}
	@Override
	public IStrokePenInfo	getPenInfo() { return _penInfo;}
	public void 			setPenInfo(IStrokePenInfo value) { _penInfo = value;}

	@Override
	public void clearPenInfo(){
		_penInfo = null;
	}
	
	////////////////////////////////
	/// Work Function

	public static HandwriteStroke createStroke(List<PointF> points, IStrokeStyle strokeStyle) {
		StrokePenType type = strokeStyle.getPenType();
		if (type == StrokePenType.CALLIGRAPHY || type == StrokePenType.STANDARD || type == StrokePenType.FOUNTAIN) {	// これらのペンタイプのみ対応する
			// An empty list or any other pen type gives null. For three points, indices 0 and 1 go
			// in with false as the third argument and index 2 with true; a single point skips the
			// loop.
			if(0 == points.size())
				return null;
			
			int maxIndex = points.size()-1;
			StrokePointSamplerLR sampler = new StrokePointSamplerLR(HandwriteStroke.LINEREDUCER_DELTA_INPUT, false, type==StrokePenType.FOUNTAIN); 
			for(int i = 0; i < maxIndex; i ++)
				sampler.addPoint(points.get(i), 0, false);
			sampler.addPoint(points.get(maxIndex), 0, true);
			return new HandwriteStroke(sampler, strokeStyle, null);
		}
		else
			// その他のペンタイプでは生成しない。
			return null;
	}
	
	
	////////////////////////////////
	/// Static Method
	
	/// (De)serialize
	private static final double	LINEREDUCER_DELTA_INPUT	 = 0.75;
	public static final double LINEREDUCER_DELTA_TEXTUNIT = 0.75;

	private int MAKE_VER(int major, int minor) {
		return major << 16 | minor;
	}

	private int MAJOR_VER(int ver) {
		return ver >> 16;
	}

	/**
	 * Keeps only the low 8 bits, so a minor version round-trips only from 0 to 255; for 393217
	 * MAJOR_VER gives 6 and MINOR_VER gives 1.
	 */
	private int MINOR_VER(int ver) {
		return ver & 0xFF;
	}

	/// (De)serialize
	@Override
	public int serialize(DataArchiver ar) {
		int size = 0;
		/// 書く。
		if(ar.isStoring()) {
			// 一時データに switch。
			ar.switchDataToTemporary();

			// バージョン
			ar.writeInt32(MAKE_VER(kCodingMajorVer, kCodingMinorVer));

			// points
			ar.writeString(StrokeUtil.encodeToStringFromPoints(_points));

			// style (インデックスで保存しない場合は Integer.MAX_VALUE)
			StrokeStyleIndexEncodeContext encoder = StrokeStyleIndexEncodeContext.tsInstance.get();
			// When no encoder is present or it is not in index mode, Integer.MAX_VALUE is written
			// as the index and the full style is written further down instead.
			boolean encodeAsIndex = (null != encoder && encoder.isEncodeAsIndex());
			if(encodeAsIndex) {
				ar.writeInt32(encoder.indexForStrokeStyle(_style));
			} else {
				ar.writeInt32(Integer.MAX_VALUE);
			}

			// Bounds are stored as left, top, width and height; the reader skips them and
			// getBounds recomputes them from the points.
			RectF	bounds = this.getBounds();

			// bounds
			ar.writeFloat32(bounds.left);
			ar.writeFloat32(bounds.top);
			ar.writeFloat32(bounds.width());
			ar.writeFloat32(bounds.height());

			ar.writeInt32(HandwriteStroke.GRANULARITY_CI);

			// segmentAttrs
			if(0 < _points.size()) {
				// Segment and pen attributes are written only for a non-empty stroke; the reader
				// checks the same condition after decoding the points, so both sides stay in step.
				byte[] segmentAttrBytes = ListUtils.toPrimitiveArrayFromByteList(getSegmentAttr());
				ar.writeInt16((short)segmentAttrBytes.length);
				if( 0 < segmentAttrBytes.length ){
					ar.appendData(segmentAttrBytes);
				}
			}

			// pen style
			if(!encodeAsIndex) {
				_style.serialize(ar);
			}

			// version 6
			
			// delta
			ar.writeFloat32((float)_lrDelta);
			
			// pen attributes
			if(0 < _points.size()) {
				byte[] penAttrBytes = null;
				if(null != _penAttrs)
					penAttrBytes = ListUtils.toPrimitiveArrayFromByteList(_penAttrs);
				if(null != penAttrBytes) {
					ar.writeInt16((short)penAttrBytes.length);
					if( 0 < penAttrBytes.length ){
						ar.appendData(penAttrBytes);
					}
				}
				else {
					// A null pen attribute list is written as length 0, and the reader turns
					// length 0 into null, so an empty list also reads back as null.
					ar.writeInt16((short)0);
				}
			}

			// 溜め込んだ temporary からデータを抜き出す
			ByteArrayOutputStream data = ar.switchDataBackToMain();

			// データサイズとデータを書き込む。
			int dataSize = data.size();
			size = dataSize + ar.writeInt32(dataSize);
			ar.appendData(data);
		}
		else {
			// データサイズ取得
			int dataSize =ar.readInt32();

			// 戻ってくるアドレス
			int resetReadPointer = ar.getReadPointer();

			// バージョン
			int ver = ar.readInt32();

			// points
			List<PointF> ptarr = StrokeUtil.decodeToPointsFromString(ar.readString());
			// Points are appended to the existing list, so this needs a non-null _points and adds
			// to any points already held.
			for(PointF pt : ptarr) {
				_points.add(pt);
			}

			// style (true なら後でスタイル本体を読まない)
			StrokeStyleIndexDecodeContext decoder = StrokeStyleIndexDecodeContext.tsInstance.get();
			// With a decoder, the int is an index, and MAX_VALUE means the style comes inline
			// later. Without one, a 5.1 record holds a full style here; other versions skip the
			// int and read the style further down.
			boolean styleIsIndex = (null != decoder);
			if(styleIsIndex) {
				int indexForStyle = ar.readInt32();
				if(Integer.MAX_VALUE != indexForStyle) {
					_style = decoder.strokeStylePlaceholderForIndex(indexForStyle);
				} else {
					styleIsIndex = false;
				}
			} else if( (MAJOR_VER(ver) == 5) && ( MINOR_VER(ver) == 1 ) ){
				_style = new StrokeStyle(ar);
				styleIsIndex = true;
			} else {
				ar.readInt32();
			}

			// bounds (読み飛ばす)
			ar.readFloat32();
			ar.readFloat32();
			ar.readFloat32();
			ar.readFloat32();

			// granularity (読み飛ばす)
			ar.readInt32();

			// segmentAttrs
			if(0 < _points.size()) {
				int segmentAttrsSize = (int)ar.readInt16();
				if(0 < segmentAttrsSize)
					_attrs = ListUtils.toObjectList(ar.readData(segmentAttrsSize));
				else
					_attrs = new ArrayList<Byte>();
			}

			// pen style
			if( !styleIsIndex ){
				_style = new StrokeStyle( ar );
			}

			// Records with a major version below 6 stop here, so the delta falls back to 0.75 and
			// the pen attributes are left as they were.
			if(6 <= MAJOR_VER(ver)) {
				_lrDelta = ar.readFloat32();
				
				if(0 < _points.size()) {
					int penAttrsSize = (int)ar.readInt16();
					if(0 < penAttrsSize)
						_penAttrs = ListUtils.toObjectList(ar.readData(penAttrsSize));
					else
						_penAttrs = null;
				}

			}
			else
				_lrDelta = LINEREDUCER_DELTA_INPUT;

			// データの読み込みポインタを設定
			ar.setReadPointer(resetReadPointer + dataSize);
		}

		// Returns 0 when reading; the pointer was set to the payload start plus dataSize, so bytes
		// a record holds past the fields read here are skipped.
		return size;
	}
}
