/*
 * Holds the two choices a PDF import takes, page rotation and placement, and starts them at no
 * rotation and as-is placement. Each choice can be read and set either as its enum or as a small
 * int index. The index methods map both ways in the enum's declaration order, so an index read
 * from one getter can be passed unchanged to the matching setter.
 */
package com.zenvitec.nt;

/**
 * PDF 取り込みオプション
 *
 */
public class NtPDFImportOptions {
	// PDF 取り込みのオプション設定
	// 画面位置
	public enum NtPDFImportOptionLocation {
		/**
		 * Declaration order is the numbering used by getLocationIndex and setLocationIndex: as-is
		 * is 0 and the four shrink corners run from 1 to 4.
		 */
		NtPDFImportOptionLocationAsIs,				// 読み込んだままの状態
		NtPDFImportOptionLocationShrinkTopLeft,		// 縮小して配置する、左上基点
		NtPDFImportOptionLocationShrinkTopRight,		// 縮小して配置する、右上基点
		NtPDFImportOptionLocationShrinkBottomRight,	// 縮小して配置する、右下基点
		NtPDFImportOptionLocationShrinkBottomLeft		// 縮小して配置する、左下基点
	}

	// 画面の回転
	public enum NtPDFImportOptionRotation {
		/**
		 * Declaration order matches the 0-3 index used by getRotationIndex and setRotationIndex.
		 */
		NtPDFImportOptionRotation0,						// 回転なし
		NtPDFImportOptionRotation90,					// 90度回転
		NtPDFImportOptionRotation180,					// 180度回転
		NtPDFImportOptionRotation270,					// 270度回転
	}

    // 画面の回転
	private NtPDFImportOptionRotation rotation;

	// 画面の出力位置
	private NtPDFImportOptionLocation location;

	/**
	 * Both fields are set here, so the index getters, which switch on them, never see null on a
	 * new instance.
	 */
	public NtPDFImportOptions() {
		super();
		// 初期値で初期化
		this.setRotation(NtPDFImportOptionRotation.NtPDFImportOptionRotation0);
		this.setLocation(NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs);
	}

	// 画面の回転向き 0,90,180,270
	public NtPDFImportOptionRotation getRotation() {
		return rotation;
	}
	public void setRotation(NtPDFImportOptionRotation rotation) {
		this.rotation = rotation;
	}

	public NtPDFImportOptionLocation getLocation() {
		return location;
	}
	public void setLocation(NtPDFImportOptionLocation location) {
		this.location = location;
	}

	// 回転タイプの列挙型インデックス(0-3)
	public int getRotationIndex() {
		// Maps the rotation to 0-3, with the default branch covering Rotation0. Switching on a
		// null rotation, which is possible after setRotation(null), throws NullPointerException.
		int ret = 0;
		switch (this.rotation) {
			case NtPDFImportOptionRotation90:
				ret = 1;
				break;
			case NtPDFImportOptionRotation180:
				ret = 2;
				break;
			case NtPDFImportOptionRotation270:
				ret = 3;
				break;
			default:
				ret = 0;
				break;
		}
		return ret;
	}
	// 出力タイプの列挙型インデックス(0-4)
	public int getLocationIndex() {
		int ret = 0;
		switch (this.location) {
			case NtPDFImportOptionLocationShrinkTopLeft:
				ret = 1;
				break;
			case NtPDFImportOptionLocationShrinkTopRight:
				ret = 2;
				break;
			case NtPDFImportOptionLocationShrinkBottomRight:
				ret = 3;
				break;
			case NtPDFImportOptionLocationShrinkBottomLeft:
				ret = 4;
				break;
			default:
				ret = 0;
				break;
		}
		return ret;
	}

	/**
	 * An index outside 0-3 falls to the default branch and leaves the rotation unchanged. For
	 * example, setRotationIndex(2) gives Rotation180, and getRotationIndex() then returns 2.
	 */
	public void setRotationIndex(int index) {
		switch (index) {
		case 0:
			this.setRotation(NtPDFImportOptionRotation.NtPDFImportOptionRotation0);
			break;
		case 1:
			this.setRotation(NtPDFImportOptionRotation.NtPDFImportOptionRotation90);
			break;
		case 2:
			this.setRotation(NtPDFImportOptionRotation.NtPDFImportOptionRotation180);
			break;
		case 3:
			this.setRotation(NtPDFImportOptionRotation.NtPDFImportOptionRotation270);
			break;
		default:
			break;
		}
	}

	/**
	 * 出力タイプをインデックス(int型)で指定する
	 */
	public void setLocationIndex(int index) {
		// Index 0-4 selects a location in declaration order; any other index, such as 5 or -1,
		// keeps the current location.
		switch (index) {
		case 0:
			this.setLocation(NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs);
			break;
		case 1:
			this.setLocation(NtPDFImportOptionLocation.NtPDFImportOptionLocationShrinkTopLeft);
			break;
		case 2:
			this.setLocation(NtPDFImportOptionLocation.NtPDFImportOptionLocationShrinkTopRight);
			break;
		case 3:
			this.setLocation(NtPDFImportOptionLocation.NtPDFImportOptionLocationShrinkBottomRight);
			break;
		case 4:
			this.setLocation(NtPDFImportOptionLocation.NtPDFImportOptionLocationShrinkBottomLeft);
			break;
		default:
			break;
		}
	}
}
