package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.List;

/**
 * 第一層の非表示データリストの一要素
 */
class HiddenPointsRecord {
    /**
     * 1バイト目
     * マジックバイト
     */
    byte magic;

    /**
     * 18-21バイト目
     * 浮動小数点値を 4 バイトのバイナリで格納
     * リトルエンディアン
     */
    float param;

    /**
     * 22-25バイト目（旧形式のレコードには無い）
     * 浮動小数点値を 4 バイトのバイナリで格納
     * リトルエンディアン
     */
    float offset;

    /**
     * 2-9バイト目
     */
    PointF point1;

    /**
     * 10-17バイト目
     */
    PointF point2;

    HiddenPointsRecord() {}

    /**
     * マジックバイトが正しいデータレコードかどうかを調べる
     *
     * @param  magic  マジックバイト
     * @return  正しいデータレコードかどうか
     */
    boolean isRegalMagic(byte magic) {
        return CI.isHiddenHeadRecord(magic) || CI.isHiddenTailRecord(magic);
    }

    /**
     * バイト配列から float を取り出す
     *
     * @param buff  処理対象のバイト配列
     * @param index  最初の添字
     * @return  取り出した float
     */
    float bytesToFloat(List<Byte> buff, int index) {
        // Little-endian: buff[index] is the lowest byte. Each byte is masked with 0xff so sign
        // extension of negative bytes does not corrupt higher bits.
        return Float.intBitsToFloat((buff.get(index + 3) & 0xff) << 24 | (buff.get(index + 2) & 0xff) << 16 | (buff.get(index + 1) & 0xff) << 8 | (buff.get(index + 0) & 0xff));
    }

    /**
     * コンストラクタ
     *
     * @param buff  デコード済みのバイナリ
     * @param index  読み取りレコードの最初の添字
     */
    HiddenPointsRecord(List<Byte> buff, int index) {
        // Fields are read in byte order: magic, point1, point2, param, then offset only for
        // non-old records; reading offset from an old record would run into the next record.
        int p = index;
        magic = buff.get(p++);

        float x = bytesToFloat(buff, p); p += 4;
        float y = bytesToFloat(buff, p); p += 4;
        point1 = new PointF(x, y);

        x = bytesToFloat(buff, p); p += 4;
        y = bytesToFloat(buff, p); p += 4;
        point2 = new PointF(x, y);

        param = bytesToFloat(buff, p); p += 4;   
        if ( ! CI.isHiddenOldRecord(magic)) {
            offset = bytesToFloat(buff, p); p += 4;
        } 
    }

    /**
     * float をバイト配列に変換して指定のリストに追加する
     *
     * @param value  変換対象の float
     * @param buff  変換後のバイトデータを追加するリスト
     */
    void floatToBytes(float value, List<Byte> buff) {
        int bits = Float.floatToIntBits(value);
        // Writes the low byte first to mirror bytesToFloat.
        buff.add((byte)(bits));
        buff.add((byte)(bits >> 8));
        buff.add((byte)(bits >> 16));
        buff.add((byte)(bits >> 24));
    };

    void toBytes(List<Byte> buff) {
        buff.add(magic);

        floatToBytes(point1.x, buff);
        floatToBytes(point1.y, buff);
        // Writing zeros keeps the record length fixed, so a record built with the no-argument
        // constructor still serializes to the same width.
        if (point2 == null) {
            // point2 が無い場合は 0 を書き出す
            floatToBytes(0, buff);
            floatToBytes(0, buff);
        } else {
            floatToBytes(point2.x, buff);
            floatToBytes(point2.y, buff);
        }
        floatToBytes(param, buff);
        // Must use the same magic test as the constructor or the stream will be misaligned on
        // reread.
        if ( ! CI.isHiddenOldRecord(magic)) {
            floatToBytes(offset, buff);
        }
    }
};
