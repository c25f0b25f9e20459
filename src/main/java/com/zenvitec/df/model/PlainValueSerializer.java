package com.zenvitec.df.model;

import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.BytesUtils;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.mutable.MutableInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * モデルで使用するプレーンデータをバイナリ形式でエンコード／デコードするクラスです。
 * @hide
 */
public class PlainValueSerializer {
	private IModelManager manager;
	
	//********************************************************************************
	// コンストラクタ
	//********************************************************************************
	/**
	 * コンストラクタ。
	 * @param manager モデルを扱う上で必要となるモデルマネージャーです。
	 */
	public PlainValueSerializer(IModelManager manager) {
		super();
		this.manager = manager;
	}
	
	//********************************************************************************
	//＜エンコード＞プレーンデータをバイナリ形式に変換します。
	//********************************************************************************
	/**
	 * プレーンデータをバイナリ形式に変換します。
	 * @param value プレーンデータです。ブール値、数値、文字列、配列、辞書が使えます。
	 * @return バイナリデータ
	 */
	public ByteData writeValue(Object value) {
		ByteData ret = new ByteData();
		writeValue(value, ret);
		return ret;
	}
	
	//********************************************************************************
	// ＜デコード＞バイナリ形式をプレーンデータに変換します。
	//********************************************************************************
	/**
	 * バイナリ形式をプレーンデータに変換します。
	 * @param value バイナリデータです。
	 * @return プレーンデータ
	 */
	public Object readValue(byte[] value) {
		return this.readValue(value, new MutableInt(0));
	}
	
	//********************************************************************************
	// Constants
	//********************************************************************************
	public static final String MMJMD_MAP_KEY_META = "\u001B\u0007";
	private static final byte MMJMD_VALUETYPE_NULL         = (byte)'N';
	private static final byte MMJMD_VALUETYPE_BOOLEAN      = (byte)'B';
	private static final byte MMJMD_VALUETYPE_BYTE      = (byte)'Y';
	private static final byte MMJMD_VALUETYPE_WORD      = (byte)'W';
	private static final byte MMJMD_VALUETYPE_DWORD       = (byte)'D';
	private static final byte MMJMD_VALUETYPE_FLOAT       = (byte)'F';
	private static final byte MMJMD_VALUETYPE_STRING       = (byte)'S';
	private static final byte MMJMD_VALUETYPE_ARRAY        = (byte)'A';
	private static final byte MMJMD_VALUETYPE_SET        = (byte)'T';
	private static final byte MMJMD_VALUETYPE_OBJECT       = (byte)'O';
	private static final byte MMJMD_VALUETYPE_MODEL        = (byte)'M';
	private static final byte MMJMD_VALUETYPE_BLOB        = (byte)'L';
	private static final byte MMJMD_VALUETYPE_POINTARRAY = (byte)'p';	// mmj.geom.CPointArrayは新方式だけをサポートする
	private static final byte MMJMD_VALUETYPE_POINTARRAY_OLD = (byte)'P';  // 過去アプリとの互換用

	private static final int NUMBER_FLOAT   = 0;
	private static final int NUMBER_BYTE = 1;
	private static final int NUMBER_WORD = 2;
	private static final int NUMBER_DWORD  = 3;
	
	//********************************************************************************
	// プライベートメソッド
	//********************************************************************************
	/**
	 * 整数として表せる値は格納に必要な最小の整数型を、それ以外はNUMBER_FLOATを返す。
	 */
	private int detectNumberType(Number value) {
		double d = value.doubleValue();
		int structType = classifyNumber(d);
		if(NUMBER_FLOAT == structType) return structType;
		
		// intかどうかチェック
		int i = value.intValue();
		if(d == (double)i) return structType;
		
		return NUMBER_FLOAT;
	}
	
	//********************************************************************************
	// ＜エンコード＞プレーンデータをバイナリ形式に変換します。
	//********************************************************************************
	/**
	 * プレーンデータをバイナリ形式に変換します。
	 * @param value プレーンデータです。ブール値、数値、文字列、配列、辞書が使えます。
	 * @param data 書き込み先です。
	 */
	public void writeValue(Object value, ByteData data) {
		if(value == null) {
			// null
			data.appendByte(MMJMD_VALUETYPE_NULL);
		}
		else if(value instanceof Boolean) {
			// ブール値
			boolean b = ((Boolean)value).booleanValue();
			byte d[] = { MMJMD_VALUETYPE_BOOLEAN , (byte)(b? 1 : 0) };
			data.appendBytes(d);
		}
		else if(value instanceof Number) {
			// 数値
			Number n = (Number)value;
			int structType = this.detectNumberType(n);
			byte[] d = null;
			if(NUMBER_BYTE == structType) {
				d = new byte[2];
				d[0] = MMJMD_VALUETYPE_BYTE;
				d[1] = n.byteValue();
			} 
			else if(NUMBER_WORD == structType) {
				d  = new byte[1 + 2];
				d[0] = MMJMD_VALUETYPE_WORD;
				BytesUtils.writeSInt16LE(d, 1, n.shortValue());
			}
			else if(NUMBER_DWORD == structType) {
				d  = new byte[1 + 4];
				d[0] = MMJMD_VALUETYPE_DWORD;
				BytesUtils.writeSInt32LE(d, 1, n.intValue());
			}
			else if(NUMBER_FLOAT == structType) {
				d = new byte[1 + 8];
				d[0] = MMJMD_VALUETYPE_FLOAT;
				BytesUtils.writeFloat64LE(d, 1, n.doubleValue());
			}
			else {
				throw new RuntimeException();
			}
			data.appendBytes(d);
		}
		else if(value instanceof String) {
			// 文字列
			String str = (String)value;
			data.appendByte(MMJMD_VALUETYPE_STRING);
			data.appendZeroTerminatedUTF8String(str);
		}
		else if(value instanceof List) {
			// 配列
			List<?> list = (List<?>)value;
			int len = list.size();
			{
				byte[] d = new byte[1 + 4];
				d[0] = MMJMD_VALUETYPE_ARRAY;
				BytesUtils.writeUInt32LE(d, 1, len);
				data.appendBytes(d);
			}
			for(int i=0; i<len; i++) {
				Object elem = list.get(i);
				writeValue(elem, data);
			}
		}
		else if(value instanceof Set) {
			Set<?> set = (Set<?>)value;
			int len = set.size();
			{
				byte[] d = new byte[1 + 4];
				d[0] = MMJMD_VALUETYPE_SET;
				BytesUtils.writeUInt32LE(d, 1, len);
				data.appendBytes(d);
			}
			for (Object elem : set) {
				writeValue(elem, data);
			}
		}
		else if(value instanceof Map) {
			// 辞書
			Map<?,?> map = (Map<?,?>)value;
			data.appendByte(MMJMD_VALUETYPE_OBJECT);
			for(Object keyobj : map.keySet()) {
				String key = (String)keyobj;
				/*
				 * 空のキーは終端の0と区別するため MMJMD_MAP_KEY_META に置き換え、
				 * MMJMD_MAP_KEY_META で始まるキーは読み込み時に復元できるよう先頭に MMJMD_MAP_KEY_META を付加する。
				 */
				if (key.isEmpty()) {
					key = MMJMD_MAP_KEY_META;
				}
				else if (key.startsWith(MMJMD_MAP_KEY_META)) {
					key = MMJMD_MAP_KEY_META + key;
				}
				data.appendZeroTerminatedUTF8String(key);
				writeValue(map.get(keyobj), data);
			}
			data.appendByte((byte)0);
		}
		else if(value instanceof Blob) {
			Blob blob = (Blob)value;
			data.appendByte(MMJMD_VALUETYPE_BLOB);
			
			String mimeType = blob.getMimeType();
			data.appendZeroTerminatedUTF8String( mimeType != null? mimeType : "");

			byte[] b = blob.getData();
			int blobLen = b.length;
			{
				byte[] n = new byte[4];
				BytesUtils.writeUInt32LE(n, 0, blobLen);
				data.appendBytes(n);
			}
			data.appendBytes(b);
		}
		else if(value instanceof IModel) {
			// モデルのオブジェクト(または参照)
			IModel child = (IModel)value;
			{
				byte[] d = new byte[1 + 4];
				d[0] = MMJMD_VALUETYPE_MODEL;
				BytesUtils.writeUInt32LE(d, 1, child.getModelID());
				data.appendBytes(d);
			}
		}
		else if(value instanceof PointArray) {
			// mmj.geom.CPointArrayの新方式
			PointArray pointArray = (PointArray) value;
			data.appendByte(MMJMD_VALUETYPE_POINTARRAY);
			int size = pointArray.size();
			int byteLen = size * 4 * 2;
			{
				byte[] d = new byte[4 + byteLen];
				BytesUtils.writeUInt32LE(d, 0, byteLen);
				for (int i = 0; i < size; i ++) {
					PointF p = pointArray.get(i);
					int idx = 4 + i * (4 + 4);
					BytesUtils.writeFloat32LE(d, idx, p.x);
					BytesUtils.writeFloat32LE(d, idx + 4, p.y);
				}
				data.appendBytes(d);
			}
		}
		else {
			CmLog.warn("\n================= WARNING ================\n"
					+ "//////////////////////////////////////////\n"
					+ "//////////////////////////////////////////\n"
					+ "\nvalue %s cannot be written.\n"
					+ "\n   PLEASE MAIL TO KESTREL GROUP NOW !!\n"
					+ "\n//////////////////////////////////////////\n"
					+ "//////////////////////////////////////////\n"
					+ "==========================================", String.valueOf(value));
			data.appendByte(MMJMD_VALUETYPE_NULL);
		}
	}

	//********************************************************************************
	// ＜デコード＞バイナリ形式をプレーンデータに変換します。
	//********************************************************************************
	private void checkAvailableSize(int availableSize, int required) {
		if (required < 0 || availableSize < required) {
	         throw new CmException("MD0011", "InvalidDataException: data not found in buffer.");
		}
	}
	
	/**
	 * バイナリ形式をプレーンデータに変換します。
	 * @param data バイナリデータです。
	 * @param pos 読み込み開始位置です。読み込んだ分だけ進められます。
	 * @return プレーンデータ
	 */
	public Object readValue(byte[] data, MutableInt pos) {
		int dataSize = data.length;
		int startPos = pos.getValue();
		checkAvailableSize(dataSize - startPos, 1);
		
		byte valueType = data[startPos];
		pos.setValue(startPos + 1);
		Object plainValue = null;
		if(MMJMD_VALUETYPE_NULL == valueType) {
			// do nothing.(plain value is null)
		}
		else if(MMJMD_VALUETYPE_BOOLEAN == valueType) {
			// ブール値
			checkAvailableSize(dataSize - (startPos+1), 1);
			plainValue = (data[startPos+1] != 0);
			pos.setValue(startPos + 1 +1);
		}
		else if(MMJMD_VALUETYPE_BYTE == valueType) {
			checkAvailableSize(dataSize - (startPos+1), 1);
			plainValue = new Integer((int)data[startPos+1]);
			pos.setValue(startPos + 1 + 1);
		}
		else if(MMJMD_VALUETYPE_WORD == valueType) {
			checkAvailableSize(dataSize - (startPos+1), 2);
			plainValue = new Integer(BytesUtils.readSInt16LE(data, startPos+1));
			pos.setValue(startPos + 1 + 2);
		}
		else if(MMJMD_VALUETYPE_DWORD == valueType) {
			checkAvailableSize(dataSize - (startPos+1), 4);
			plainValue = new Integer(BytesUtils.readSInt32LE(data, startPos+1));
			pos.setValue(startPos + 1 + 4);
		}
		else if(MMJMD_VALUETYPE_FLOAT == valueType) {
			checkAvailableSize(dataSize - (startPos+1), 8);
			plainValue = BytesUtils.readFloat64LE(data, startPos+1);
			pos.setValue(startPos + 1 + 8);
		}
		else if(MMJMD_VALUETYPE_STRING == valueType) {
			// 文字列
			String str = ByteData.readZeroTerminatedUTF8String(data, pos);
			pos.getValue();
			plainValue = str;
		}
		else if(MMJMD_VALUETYPE_ARRAY == valueType) {
			// 配列
			checkAvailableSize(dataSize - (startPos+1), 4);
			int len = (int)BytesUtils.readUInt32LE(data, startPos+1);
			
			int p = startPos+1+4;
			pos.setValue(p);
			checkAvailableSize(dataSize - p, len);
			
			List<Object> list = new ArrayList<Object>(len);
			for(int i=0; i<len; i++) {
				Object value = readValue(data, pos);
				int nextPos = pos.getValue();
				list.add(value);
			}
			plainValue = list;
		}
		else if(MMJMD_VALUETYPE_SET == valueType) {
			// セット（data構造はArrayと同じ）
			checkAvailableSize(dataSize - (startPos+1), 4);
			int len = (int)BytesUtils.readUInt32LE(data, startPos+1);
			
			int p = startPos+1+4;
			pos.setValue(p);
			checkAvailableSize(dataSize - p, len);
			
			Set<Object> set = new HashSet<Object>(len);
			for(int i=0; i<len; i++) {
				Object value = readValue(data, pos);
				int nextPos = pos.getValue();
				set.add(value);
			}
			plainValue = set;
		}
		else if(MMJMD_VALUETYPE_OBJECT == valueType) {
			// 辞書
			Map<String,Object> map = new HashMap<String,Object>();
			plainValue = map;
			
			checkAvailableSize(dataSize - (startPos+1), 1);
			int p = startPos+1;
			while(data[p] != 0) {
				String key = ByteData.readZeroTerminatedUTF8String(data, pos);
				p = pos.getValue();

				if (key.startsWith(MMJMD_MAP_KEY_META)) {
					// MMJMD_MAP_KEY_META が始まるキーを復元する。  
					key = key.substring(2);
				}

				Object value = readValue(data, pos);
				p = pos.getValue();
				
				map.put(key, value);
			}
			pos.setValue(p+1);
		}
		else if(MMJMD_VALUETYPE_BLOB == valueType) {
			String mimeType = ByteData.readZeroTerminatedUTF8String(data, pos);
			int formatVersion = pos.getValue();

			checkAvailableSize(dataSize - formatVersion, 4);
			int blobLen = (int)BytesUtils.readUInt32LE(data, formatVersion);
			int p = formatVersion + 4;
			pos.setValue(p);
			checkAvailableSize(dataSize - p, blobLen);
			
			byte[] b = new byte[blobLen];
			System.arraycopy(data, p, b, 0, blobLen);
			
			pos.setValue(p + blobLen);
			plainValue = new Blob(b, mimeType);
		}
		else if(MMJMD_VALUETYPE_MODEL == valueType) {
			// モデルのオブジェクト(または参照)
			checkAvailableSize(dataSize - (startPos+1), 4);
			int modelID = (int)BytesUtils.readUInt32LE(data, startPos+1);
			pos.setValue(startPos + 1 + 4);
			
			if (this.manager != null)
				plainValue = this.manager.getModelByID(modelID);
			else
				plainValue = null;
		}
		else if(MMJMD_VALUETYPE_POINTARRAY_OLD == valueType) {
			// mmj.geom.CPointArrayの旧方式
			// note. 各点の先頭1byteでx,yそれぞれの格納型(int8, int16, int32, float64)を決めるので、読み込むときはループで判定して読み込み処理する。(圧縮)
			
			checkAvailableSize(dataSize - (startPos+1), 4);
			int count = (int)BytesUtils.readUInt32LE(data, startPos+1);
			
			int p = startPos+1+4;
			pos.setValue(p);
			checkAvailableSize(dataSize - p, count);

			PointArray pointArray = new PointArray(count);
			for(int i=0; i<count; i++) {
				
				// 読み込んだ座標は一律float型にする。
				float x = 0, y = 0;

				checkAvailableSize(dataSize - p, 1);
				int typeBits = (int)data[p];
				p += 1;
				pos.setValue(p);
				
				// x
				int xType = (typeBits >>> 2) & 0x03;
				if(NUMBER_BYTE == xType) {
					checkAvailableSize(dataSize - p, 1);
					x = (float)data[p];
					p += 1;
					pos.setValue(p);
				}
				else if(NUMBER_WORD == xType) {
					checkAvailableSize(dataSize - p, 2);
					x = (float)BytesUtils.readSInt16LE(data, p);
					p += 2;
					pos.setValue(p);
				}
				else if(NUMBER_DWORD == xType) {
					checkAvailableSize(dataSize - p, 4);
					x = (float)BytesUtils.readSInt32LE(data, p);
					p += 4;
					pos.setValue(p);
				}
				else if(NUMBER_FLOAT == xType) {
					checkAvailableSize(dataSize - p, 8);
					x = (float)BytesUtils.readFloat64LE(data, p);
					p += 8;
					pos.setValue(p);
				}
				// y
				int yType = (typeBits >>> 0) & 0x03;
				if(NUMBER_BYTE == yType) {
					checkAvailableSize(dataSize - p, 1);
					y = (float)data[p];
					p += 1;
					pos.setValue(p);
				}
				else if(NUMBER_WORD == yType) {
					checkAvailableSize(dataSize - p, 2);
					y = (float)BytesUtils.readSInt16LE(data, p);
					p += 2;
					pos.setValue(p);
				}
				else if(NUMBER_DWORD == yType) {
					checkAvailableSize(dataSize - p, 4);
					y = (float)BytesUtils.readSInt32LE(data, p);
					p += 4;
					pos.setValue(p);
				}
				else if(NUMBER_FLOAT == yType) {
					checkAvailableSize(dataSize - p, 8);
					y = (float)BytesUtils.readFloat64LE(data, p);
					p += 8;
					pos.setValue(p);
				}
				pointArray.add(new PointF(x,y));
			}
			plainValue = pointArray;
		}
		else if(MMJMD_VALUETYPE_POINTARRAY == valueType) {
			// mmj.geom.CPointArrayの新方式
			checkAvailableSize(dataSize - (startPos+1), 4);
			int byteLen = (int)BytesUtils.readUInt32LE(data, startPos+1);
			
			int p = startPos+1 + 4;
			pos.setValue(p);
			checkAvailableSize(dataSize - p, byteLen);
			if (byteLen%8 != 0) throw new CmException("MD0016", "must be divisible");
			PointArray ret = new PointArray(byteLen/8);
			plainValue = ret;
			for(int i=0; i<byteLen; i+=8, p+=8) {
				checkAvailableSize(dataSize - p, 4);
				float x = BytesUtils.readFloat32LE(data, p);
				checkAvailableSize(dataSize - (p + 4), 4);
				float y = BytesUtils.readFloat32LE(data, p + 4);
				pos.setValue(p + 8);
				ret.add(new PointF(x, y));
			}
		}
		else {
        	throw new CmException("MD0015", "InvalidDataException: unknown type.");
		}
		return plainValue;
	}

	//********************************************************************************
	// private util methods
	//********************************************************************************
	private int classifyNumber(double d) {
		if( -128.0<=d && d<=127.0) {
			return NUMBER_BYTE;
		}
		else if(-32768.0<=d && d<=32767.0) {
			return NUMBER_WORD;
		}
		else if(-2147483648.0<=d && d<=2147483647.0) {
			return NUMBER_DWORD;
		}
		else {
			return NUMBER_FLOAT;
		}
	}
	
}
