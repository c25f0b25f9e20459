/*
 * Growable byte buffer in which data is the backing array and length counts the valid bytes at its
 * start. Every append first calls setLength, which grows the array if needed, and then writes into
 * the new tail. Growth doubles the requested length for small needs and switches to fixed 1 MB
 * steps or exact sizing for large ones. getByteArray exposes the backing array itself, which a
 * later growth may replace. A static reader decodes the zero-terminated strings that
 * appendZeroTerminatedUTF8String writes.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.mutable.MutableInt;

import java.io.UnsupportedEncodingException;

/**
 * 可変長データを効率的にアペンドするためのヘルパークラス。
 */
public class ByteData {

    /**
     * Capacity may exceed length; bytes at index length and above are undefined.
     */
    private byte[] data;
    private int length;

    /**
     * デフォルトコンストラクタ。
     */
    public ByteData(){
        data = new byte[32];
        length = 0;
    }

    /**
     * 指定内容によるコンストラクタ。
     *
     * @param _data 設定するバイト列。
     */
    public ByteData(byte[] _data){
        // The argument is copied, so later changes to it do not affect this buffer; capacity
        // equals length exactly, so the first append grows the array.
        data = new byte[_data.length];
        System.arraycopy(_data, 0, data, 0, _data.length);
        length = _data.length;
    }

    /**
     * 全体長を得る。
     */
    public int getLength(){
        return length;
    }

    /**
     * 全体長を設定する。
     *
     * 拡張された場合は未設定領域は不定。
     */
    public void setLength(int newLength){
        // 指定長が現在内部保持長を超える場合に、必要な拡張を行う。
        if(data.length < newLength){
            // 必要な拡張量が大きい場合は線形的拡張にしておく。
            // 指数拡張だと大きなバイナリを読み込む場合にメモリ浪費が大きくなりすぎる。
            int addSize = newLength - data.length;
            // Example: capacity 32 and newLength 33 give addSize 1, which is below the threshold,
            // so addSize becomes 66 - 32 = 34 and the new capacity is 66.
            final int HEAP_BYTE_SIZE_FOR_MEDIUM_OBJECT = 1 * 1024 * 1024; // 1MB
            // In the linear case addSize stays the exact shortfall, so the new capacity equals
            // newLength with no slack.
            if (addSize >= HEAP_BYTE_SIZE_FOR_MEDIUM_OBJECT) {
                // 線形拡張
            } else {
                // 指数拡張
                addSize = newLength * 2 - data.length;
                if (addSize > HEAP_BYTE_SIZE_FOR_MEDIUM_OBJECT) {
                    // Example: capacity 1 MB and newLength 1 MB + 1 would give 1 MB + 2, which is
                    // capped here, so the new capacity is 2 MB.
                    addSize = HEAP_BYTE_SIZE_FOR_MEDIUM_OBJECT; // ある程度の大きさになったら、指数拡張しない。
                }
            }

            byte[] newData = new byte[data.length + addSize];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        // Shrinking only lowers length; the array is never reduced.
        length = newLength;
    }

    /**
     * バイト列を取得。
     */
    public byte[] getByteArray(){
        // The returned array is usually longer than getLength(), so callers must read only the
        // first getLength() bytes.
        return data;
    }

    /**
     * １バイトアペンドする。
     */
    public void appendByte(byte value){
        // The position is taken before setLength because growth may replace data, and the write
        // must go into the new array.
        int pos = getLength();
        setLength(getLength() + 1);
        data[pos] = value;
    }

    /**
     * バイト列をアペンドする。
     */
    public void appendBytes(byte[] value){
        int pos = getLength();
        setLength(getLength() + value.length);
        System.arraycopy(value, 0, data, pos, value.length);

    }

    /**
     * バイト列をアペンドする。
     */
    public void appendBytes(byte[] value, int offset, int len) {
        int pos = getLength();
        setLength(getLength() + len);
        System.arraycopy(value, offset, data, pos, len);
    }


    /**
     * 指定範囲のバイトを削除する。範囲は全体長に収まるよう切り詰められる。
     */
    public void removeBytes(int _position, int _length) {
        int position = _position;
        int length = _length;
        // Example: with length 10, position 8 and _length 5, the count is clamped to 2, no tail
        // bytes move, and length becomes 8; position 12 clamps to 10 and removes nothing.
        if ( position > this.length ) {
            position = this.length;
        }
        if ( position + length > this.length ) {
            length = this.length - position;
        }
        if ( length > 0 ) {
            System.arraycopy(data, position + length, data, position, this.length - position - length);
            setLength(this.length - length);
        }
    }
    /**
     * UTF-8 文字列をアペンドする。
     */
    public void appendZeroTerminatedUTF8String(String value){
        byte[] bytes;
        try{
            bytes = value.getBytes("UTF-8");
        }catch(UnsupportedEncodingException e){
            throw new CmException("MD0012","UTF-8 is unsupported", e);
        }
        appendBytes(bytes);
        // The trailing zero is the terminator that readZeroTerminatedUTF8String looks for, so a
        // value containing U+0000 would be read back only up to that character.
        appendByte((byte)0);
    }

    /**
     * ゼロ終端 UTF-8 文字列を読む。
     *
     * @param bytes バイト配列。
     * @param ref 読み出し位置のポインタ。
     * @return 文字列値。読み出し位置は引数経由で更新される。
     */
    public static String readZeroTerminatedUTF8String(byte[] bytes, MutableInt ref){
        int offset = ref.getValue();
        int end = -1;
        // Scans from the current offset to the first zero byte; the terminator itself is not part
        // of the string.
        for(int i = offset; i < bytes.length; i ++){
            if(bytes[i] == 0){
                end = i;
                break;
            }
        }
        if(end == -1){
            throw new CmException("MD0014","not zero-terminated");
        }
        // The position moves past the terminator so that consecutive strings can be read in
        // sequence; for example, "ab" at offset 3 ends at 5 and sets the position to 6.
        ref.setValue(end+1);
        try{
            return new String(bytes, offset, end - offset, "UTF-8");
        }catch(UnsupportedEncodingException e){
            throw new CmException("MD0013","UTF-8 is unsupported", e);
        }
    }

}
