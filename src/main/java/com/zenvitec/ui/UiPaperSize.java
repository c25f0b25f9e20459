/*
 * Builds two fixed tables of eight paper presets, one portrait and one landscape, each entry
 * holding a display size and a print size in points, a full name, a display name and an id equal
 * to its index. The names are read from string resources through the application context when an
 * instance is created. GetPaperSize looks an entry up by index and orientation, and GetIndex finds
 * the entry whose size matches a given size within half a point. Each landscape entry is the
 * portrait entry with every width and height swapped.
 */
package com.zenvitec.ui;

import android.content.res.Resources;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;

public class UiPaperSize {

	/**
	 * Both tables are sized from this value and GetPaperSize checks against it, while the builders
	 * fill indexes 0 to 7 by hand, so it must stay in step with them.
	 */
	public static int PAPER_KIND_MAX = 8; // 用紙の種類数

	/**
	 * PaperSize is an inner, non-static class, so its instances are created through an enclosing
	 * UiPaperSize, as the builders do.
	 */
	public class PaperSize {
		public boolean portrait; // 縦か横か
		public String name; // 用紙名(サイズも含む)
		public String dispname; // 表示用用紙名
		public float width; // 用紙サイズ-幅(pt) = 1/72inch
		public float height; // 用紙サイズ-高さ(pt)
		public float printWidth; // 印刷サイズ-幅(pt)
		public float printHeight; // 印刷サイズ-高さ(pt)
		public int id; // 用紙のID
	}

	private PaperSize _paperSizesPortrait[];
	private PaperSize _paperSizesLandscape[];

	public PaperSize GetPaperSize(int index, boolean isPortrait) {
		PaperSize item = null;
		// An index of 8 or more returns null, while a negative index passes this test and the
		// array access throws ArrayIndexOutOfBoundsException.
		if (index < PAPER_KIND_MAX) {
			if (isPortrait) {
				item = _paperSizesPortrait[index];
			} else {
				item = _paperSizesLandscape[index];
			}
		}
		return item;
	}

	public UiPaperSize() {
		super();
		// 用紙一覧
		_paperSizesPortrait = GetPaperListPortrait();
		_paperSizesLandscape = GetPaperListLandscape();
	}

	private PaperSize[] GetPaperListPortrait() {
		// 用紙一覧を取得
		String kPaperSize_Presentation_4_3 = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_Presentation_4_3);
		String kPaperSize_Presentation_4_3_Portrait = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_Presentation_4_3_Portrait);
		String kPaperSize_Presentation_16_9 = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_Presentation_16_9);
		String kPaperSize_Presentation_16_9_Portrait = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_Presentation_16_9_Portrait);
		String kPaperSize_A4 = CmUtils.getApplicationContext().getResources()
				.getString(R.string.PaperSize_A4);
		String kPaperSize_A4_Portrait = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_A4_Portrait);
		String kPaperSize_A3 = CmUtils.getApplicationContext().getResources()
				.getString(R.string.PaperSize_A3);
		String kPaperSize_A3_Portrait = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.Papersize_A3_Portrait);
		String kPaperSize_B5 = CmUtils.getApplicationContext().getResources()
				.getString(R.string.PaperSize_B5);
		String kPaperSize_B4 = CmUtils.getApplicationContext().getResources()
				.getString(R.string.PaperSize_B4);
		String kPaperSize_Letter = CmUtils.getApplicationContext()
				.getResources().getString(R.string.PaperSize_Letter);
		String kPaperSize_Letter_Portrait = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_Letter_Portrait);
		String kPaperSize_Post = CmUtils.getApplicationContext().getResources()
				.getString(R.string.PaperSize_Post);
		String kPaperSize_Post_Portrait = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_Post_Portrait);

		PaperSize[] pl = new PaperSize[PAPER_KIND_MAX];
		// The presentation sizes keep their ratios: 417 / 556 = 0.75 (3:4 upright) and 342 / 608 =
		// 0.5625 (9:16 upright), while their print size is the A4 size, 595 x 842.
		float _portrateScale4by3Width = 417;
		float _portrateScale4by3Height = 556;
		float _portrateScale16by9Width = 342;
		float _portrateScale16by9Height = 608;

		for (int i = 0; i < PAPER_KIND_MAX; i++) {
			pl[i] = new PaperSize();
		}

		pl[0].id = 0; // プレゼンテーション 4:3
		pl[0].width = _portrateScale4by3Width;
		pl[0].height = _portrateScale4by3Height;
		pl[0].printWidth = 595; // A4サイズ
		pl[0].printHeight = 842; // A4サイズ
		pl[0].name = kPaperSize_Presentation_4_3_Portrait;
		pl[0].dispname = kPaperSize_Presentation_4_3;
		pl[0].portrait = true;

		pl[1].id = 1; // プレゼンテーション 16:9
		pl[1].width = _portrateScale16by9Width;
		pl[1].height = _portrateScale16by9Height;
		pl[1].printWidth = 595; // A4サイズ
		pl[1].printHeight = 842; // A4サイズ
		pl[1].name = kPaperSize_Presentation_16_9_Portrait;
		pl[1].dispname = kPaperSize_Presentation_16_9;
		pl[1].portrait = true;

		pl[2].id = 2; // A4サイズ
		pl[2].width = 595;
		pl[2].height = 842;
		pl[2].printWidth = 595;
		pl[2].printHeight = 842;
		pl[2].name = kPaperSize_A4_Portrait;
		pl[2].dispname = kPaperSize_A4;
		pl[2].portrait = true;

		pl[3].id = 3; // A３サイズ
		// Millimetres turn into points as mm / 25.4 * 72: 297 mm gives 841.9, rounded to 842, and
		// 420 mm gives 1190.6, rounded to 1191.
		pl[3].width = 842; // A3 297 x 420mm
		pl[3].height = 1191;
		pl[3].printWidth = 842;
		pl[3].printHeight = 1191;
		pl[3].name = kPaperSize_A3_Portrait;
		pl[3].dispname = kPaperSize_A3;
		pl[3].portrait = true;

		pl[4].id = 4; // B5:182x257mm
		// 182 mm gives 515.9, rounded to 516, and 257 mm gives 728.5, rounded to 729; the B4 entry
		// uses 729 and 1032 (364 mm gives 1031.8).
		pl[4].width = 516;
		pl[4].height = 729;
		pl[4].printWidth = 516;
		pl[4].printHeight = 729;
		// The B5 full name is the A4 portrait name with its A4 label swapped for the B5 label; if
		// that name does not contain the A4 label, it is kept unchanged.
		pl[4].name = kPaperSize_A4_Portrait.replace(kPaperSize_A4, kPaperSize_B5);
		pl[4].dispname = kPaperSize_B5;
		pl[4].portrait = true;
		
		pl[5].id = 5; // B4:257x364mm
		pl[5].width = 729;
		pl[5].height = 1032;
		pl[5].printWidth = 729;
		pl[5].printHeight = 1032;
		pl[5].name = kPaperSize_A4_Portrait.replace(kPaperSize_A4, kPaperSize_B4);
		pl[5].dispname = kPaperSize_B4;
		pl[5].portrait = true;
		
		pl[6].id = 6; // US Letter:216x279mm
		// Letter is 8.5 x 11 inches, so 8.5 * 72 = 612 and 11 * 72 = 792.
		pl[6].width = 612;
		pl[6].height = 792;
		pl[6].printWidth = 612;
		pl[6].printHeight = 792;
		pl[6].name = kPaperSize_Letter_Portrait;
		pl[6].dispname = kPaperSize_Letter;
		pl[6].portrait = true;
		
		pl[7].id = 7; // ハガキ
		// 283 x 420 pt is about 99.8 x 148.2 mm.
		pl[7].width = 283;
		pl[7].height = 420;
		pl[7].printWidth = 283;
		pl[7].printHeight = 420;
		pl[7].name = kPaperSize_Post_Portrait;
		pl[7].dispname = kPaperSize_Post;
		pl[7].portrait = true;

		return pl;
	}

	private PaperSize[] GetPaperListLandscape() {
		// 用紙一覧を取得
		String kPaperSize_Presentation_4_3 = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_Presentation_4_3);
		String kPaperSize_Presentation_4_3_Landscape = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_Presentation_4_3_Landscape);
		String kPaperSize_Presentation_16_9 = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_Presentation_16_9);
		String kPaperSize_Presentation_16_9_Landscape = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_Presentation_16_9_Landscape);
		String kPaperSize_A4 = CmUtils.getApplicationContext().getResources()
				.getString(R.string.PaperSize_A4);
		String kPaperSize_A4_Landscape = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_A4_Landscape);
		String kPaperSize_A3 = CmUtils.getApplicationContext().getResources()
				.getString(R.string.PaperSize_A3);
		String kPaperSize_A3_Landscape = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.Papersize_A3_Landscape);
		String kPaperSize_B5 = CmUtils.getApplicationContext().getResources()
				.getString(R.string.PaperSize_B5);
		String kPaperSize_B4 = CmUtils.getApplicationContext().getResources()
				.getString(R.string.PaperSize_B4);
		String kPaperSize_Letter = CmUtils.getApplicationContext()
				.getResources().getString(R.string.PaperSize_Letter);
		String kPaperSize_Letter_Landscape = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_Letter_Landscape);
		String kPaperSize_Post = CmUtils.getApplicationContext().getResources()
				.getString(R.string.PaperSize_Post);
		String kPaperSize_Post_Landscape = CmUtils
				.getApplicationContext()
				.getResources()
				.getString(R.string.PaperSize_Post_Landscape);

		PaperSize[] pl = new PaperSize[PAPER_KIND_MAX];
		float _portrateScale4by3Width = 417;
		float _portrateScale4by3Height = 556;
		float _portrateScale16by9Width = 342;
		float _portrateScale16by9Height = 608;

		for (int i = 0; i < PAPER_KIND_MAX; i++) {
			pl[i] = new PaperSize();
		}

		pl[0].id = 0; // プレゼンテーション 4:3
		// Height and width constants are swapped here to turn the upright presentation ratios into
		// wide ones, 556 x 417 and 608 x 342.
		pl[0].width = _portrateScale4by3Height;
		pl[0].height = _portrateScale4by3Width;
		pl[0].printWidth = 842;
		pl[0].printHeight = 595;
		pl[0].name = kPaperSize_Presentation_4_3_Landscape;
		pl[0].dispname = kPaperSize_Presentation_4_3;
		pl[0].portrait = false;

		pl[1].id = 1; // プレゼンテーション 16:9
		pl[1].width = _portrateScale16by9Height;
		pl[1].height = _portrateScale16by9Width;
		pl[1].printWidth = 842;
		pl[1].printHeight = 595;
		pl[1].name = kPaperSize_Presentation_16_9_Landscape;
		pl[1].dispname = kPaperSize_Presentation_16_9;
		pl[1].portrait = false;

		pl[2].id = 2; // A4サイズ
		pl[2].width = 842;
		pl[2].height = 595;
		pl[2].printWidth = 842;
		pl[2].printHeight = 595;
		pl[2].name = kPaperSize_A4_Landscape;
		pl[2].dispname = kPaperSize_A4;
		pl[2].portrait = false;

		pl[3].id = 3; // A3サイズ
		pl[3].width = 1191; // A3 297 x 420mm
		pl[3].height = 842;
		pl[3].printWidth = 1191;
		pl[3].printHeight = 842;
		pl[3].name = kPaperSize_A3_Landscape;
		pl[3].dispname = kPaperSize_A3;
		pl[3].portrait = false;

		pl[4].id = 4; // B5 182x257mm
		pl[4].width = 729;
		pl[4].height = 516;
		pl[4].printWidth = 729;
		pl[4].printHeight = 516;
		// Same label swap as in the portrait table, applied to the A4 landscape name.
		pl[4].name = kPaperSize_A4_Landscape.replace(kPaperSize_A4, kPaperSize_B5);
		pl[4].dispname = kPaperSize_B5;
		pl[4].portrait = false;

		pl[5].id = 5; // B4:257x364mm
		pl[5].width = 1032;
		pl[5].height = 729;
		pl[5].printWidth = 1032;
		pl[5].printHeight = 729;
		pl[5].name = kPaperSize_A4_Landscape.replace(kPaperSize_A4, kPaperSize_B4);
		pl[5].dispname = kPaperSize_B4;
		pl[5].portrait = false;
		
		pl[6].id = 6; // US Letter:216x279mm
		pl[6].width = 792;
		pl[6].height = 612;
		pl[6].printWidth = 792;
		pl[6].printHeight = 612;
		pl[6].name = kPaperSize_Letter_Landscape;
		pl[6].dispname = kPaperSize_Letter;
		pl[6].portrait = false;
		
		pl[7].id = 7; // ハガキ
		pl[7].width = 420;
		pl[7].height = 283;
		pl[7].printWidth = 420;
		pl[7].printHeight = 283;
		pl[7].name = kPaperSize_Post_Landscape;
		pl[7].dispname = kPaperSize_Post;
		pl[7].portrait = false;

		return pl;
	}

	// 十分近い用紙サイズを返す（画面表示と印刷サイズが微妙に違う場合があるため）
	public int GetIndex(SizeF _paperSize, boolean _isPortrait) {
		// Returns -1 when nothing matches. Only the table for the given orientation is searched,
		// so a landscape size passed with isPortrait true usually finds nothing; a null size
		// throws NullPointerException.
		int rval = -1;

		if (_isPortrait) {
			for (int i = 0; i < _paperSizesPortrait.length; i++) {
				// Each dimension must lie in the half-open range [preset - 0.5, preset + 0.5). For
				// example, 595.3 x 841.8 matches A4 portrait at index 2, but a width of 595.5 does
				// not. The preset dimensions differ by more than one point, so at most one entry
				// can match.
				if ((_paperSizesPortrait[i].width - 0.5 <= _paperSize.width && _paperSize.width < _paperSizesPortrait[i].width + 0.5)
						&& (_paperSizesPortrait[i].height - 0.5 <= _paperSize.height && _paperSize.height < _paperSizesPortrait[i].height + 0.5)) {
					rval = i;
					break;
				}
			}
		} else {
			// Same test against the landscape table, where the first entry that fits wins.
			for (int i = 0; i < _paperSizesLandscape.length; i++) {
				if ((_paperSizesLandscape[i].width - 0.5 <= _paperSize.width && _paperSize.width < _paperSizesLandscape[i].width + 0.5)
						&& (_paperSizesLandscape[i].height - 0.5 <= _paperSize.height && _paperSize.height < _paperSizesLandscape[i].height + 0.5)) {
					rval = i;
					break;
				}
			}
		}
		return rval;

	}
};
