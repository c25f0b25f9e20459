/*
 * Carries a page's paper and background-image settings and lets them travel through an Android
 * Parcel. writeToParcel and the Parcel constructor must keep the same order: image length and
 * bytes, paper width and height, print width and height, layout as an int, a three-element boolean
 * array, preset number, URI string and opacity. The bitmap travels as PNG bytes and is decoded
 * again when read.
 */
package com.zenvitec.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvitec.cm.SizeF;
import com.zenvitec.un.bgimage.UnBGImageUnit;

import java.io.ByteArrayOutputStream;

public class UiPaperSettingsParam implements Parcelable {
	
	public Bitmap bgImage;		// 背景イメージ
	public SizeF paperSize;			// 用紙サイズ(pt)
	public SizeF printSize;			// 印刷サイズ(pt)
	public boolean bgImageJpeg;	// 背景画像の保存形式
	public UnBGImageUnit.Style bgImageLayout;	// 背景画像の配置スタイル
	public boolean bgImageUsed;	// 背景画像の有効/無効
	public boolean bgImageResHigh;	// 背景画像を最高解像度で保持
	public int		bgImagePresetNo;		// 背景イメージのプリセット番号
	public String bgImageUri;	// 背景イメージのUri
	public float bgImageOpacity;
	
	/**
	 * Defaults: no image, JPEG flag on, centered layout, image unused, preset -1 and full opacity.
	 */
	public UiPaperSettingsParam() {
		super();
		paperSize = new SizeF();
		printSize = new SizeF();
		bgImageJpeg = true;
		bgImageLayout = UnBGImageUnit.Style.CENTER;
		bgImageUsed = false;
		bgImageResHigh = false;
		bgImagePresetNo = -1;
		bgImageOpacity = 1.0f;
	}

	public UiPaperSettingsParam(Parcel in) {
		super();
		// This early value is replaced by the final readFloat, so it only matters while the read
		// is unfinished.
		bgImageOpacity = 1.0f;
		int length;
		length = in.readInt();
		// A length of 0 marks "no image"; the writer still sends a one-byte array, and
		// readByteArray needs an array of the written length, so a one-byte dummy is read to keep
		// the following fields in step.
		if( length > 0 ){
			byte[] image = new byte[length];
			in.readByteArray(image);
			// BitmapFactory returns null when the bytes do not decode, which leaves bgImage null.
			bgImage = BitmapFactory.decodeByteArray(image, 0, length);
		}
		else{
			// read dummy
			byte[] image = new byte[1];
			in.readByteArray(image);
		}
		paperSize = new SizeF();
		paperSize.width = in.readFloat();
		paperSize.height = in.readFloat();
		printSize = new SizeF();
		printSize.width = in.readFloat();
		printSize.height = in.readFloat();
		// The int written by bgImageLayout.intValue() must map back to the same style through
		// Style.valueOf.
		bgImageLayout = UnBGImageUnit.Style.valueOf( in.readInt() );
		boolean[] bools = new boolean[3];
		// The array must be three long as on the writing side, in the order used, JPEG, high
		// resolution.
		in.readBooleanArray(bools);
		bgImageUsed = bools[0];
		bgImageJpeg = bools[1];
		bgImageResHigh = bools[2];
		bgImagePresetNo = in.readInt();
		bgImageUri = in.readString();
		bgImageOpacity = in.readFloat();
	}

	public static final Parcelable.Creator<UiPaperSettingsParam> CREATOR = new Parcelable.Creator<UiPaperSettingsParam>(){
		public UiPaperSettingsParam createFromParcel(Parcel in) {
			return new UiPaperSettingsParam(in);
		}
		public UiPaperSettingsParam[] newArray(int size) {
			return new UiPaperSettingsParam[size];
		}
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		if( bgImage != null ){
			// get bytes of background image
			// use format png because compress quality not affected.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect on the stored pixels.
			bgImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] image = stream.toByteArray();
			// write length and bytes of image
			out.writeInt(image.length);
			out.writeByteArray(image);
		}
		else{
			byte[] image = new byte[1];
			out.writeInt(0);		// length
			out.writeByteArray(image);
		}
		out.writeFloat(paperSize.width);
		out.writeFloat(paperSize.height);
		out.writeFloat(printSize.width);
		out.writeFloat(printSize.height);
		out.writeInt( bgImageLayout.intValue() );
		boolean[] bools = new boolean[3];
		bools[0] = bgImageUsed;
		bools[1] = bgImageJpeg;
		bools[2] = bgImageResHigh;
		out.writeBooleanArray(bools);
		out.writeInt(bgImagePresetNo);
		// writeString accepts null, so an unset URI comes back as null.
		out.writeString(bgImageUri);
		out.writeFloat(bgImageOpacity);
	}
}
