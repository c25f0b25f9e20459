/*
 * Holds attributes for handwritten stroke elements using only the shared properties of the base
 * set. serialize wraps the base fields and the background block in one length-prefixed block, in
 * the same way as the string attributes but without the name and italic fields. When reading, it
 * skips the background block if it is absent and jumps over any trailing data. compare hands the
 * comparison to a StringAttributes when other is one.
 */
package com.zenvitec.un.text.model.attr;

import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ISerializable;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;

/**
 * 手書き要素属性を保持するクラス。
 * Attributesを継承します。
 */
public class StrokeAttributes extends Attributes implements ISerializable {

	//******************************************************************************************
	// Constractor
	//******************************************************************************************

	/**
	 * コンストラクタ
	 */
	public StrokeAttributes() {
		super();
	}

	/**
	 * コピーコンストラクタ
	 * @param src Attributesのインスタンス
	 */
	public StrokeAttributes(Attributes src) {
		super(src);
	}

	//******************************************************************************************
	// Public Methods（Override）
	//******************************************************************************************

	/** @inheritDoc */
	public int serialize(DataArchiver ar){
		int retBytes = 0;
		if(ar.isStoring()){
			//switch to temporary data
			ar.switchDataToTemporary();
			{
				retBytes += super.serialize(ar);

				// 新規追加部分の書き込み
				retBytes += super.serializeNewVerData(ar);
			}
			//switch back to main data
			ByteArrayOutputStream bos = ar.switchDataBackToMain();
			//append temporary data size and data
			retBytes += ar.writeInt32(retBytes);
			// The int32 size is written before the buffered block, so a reader can find the end of
			// the block before parsing it.
			ar.appendData(bos);
		}else{
			int dataSize = ar.readInt32();
			int rptr = ar.getReadPointer();
			{
				super.serialize(ar);
				// 新規追加部分の読み取り
				int currentReadBytes = ar.getReadPointer() - rptr;
				// Older data may end right after the base fields. In that case no background block
				// is read, and the background keeps its current value.
				if (dataSize - currentReadBytes > 0) {
					super.serializeNewVerData(ar);
				}
			}
			ar.setReadPointer(rptr + dataSize);
		}
		return retBytes;
	}

    /**
	 * 自分自身とotherのEnumSet<PropertyFlag>に関する比較を行う
	 * @param  other  比較対象のAttributes
	 * @param  mask  参照対象のフラグ
	 * @return  等しくなるプロパティを列挙したEnumSet<PropertyFlag>
	 */
	@Override
	public EnumSet<PropertyFlag> compare(Attributes other, EnumSet<PropertyFlag> mask) {
		if (other instanceof StringAttributes) {
			// Runs the comparison from the other side. Because this is not a StringAttributes, the
			// string-only flags are not added there, so only the shared properties can match.
			return ((StringAttributes)other).compare(this, mask);
		} else {
			return super.compare(other, mask);
		}
	}
}
