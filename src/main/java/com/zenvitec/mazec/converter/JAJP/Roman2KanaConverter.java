/*
 * Turns romaji typed into LAYER1 of a ComposingText into kana, one call per keystroke. convert
 * collects the run of up to four single ASCII segments ending at the cursor and tries its suffixes
 * against TABLE, longest first. A match is replaced by one kana segment covering the same LAYER0
 * range. With no match, a doubled consonant becomes っ and an n before a consonant becomes ん, and
 * the last letter is left for the next call. replaceStrSegment rebuilds the layer above, so clause
 * grouping there is reset.
 */
package com.zenvitec.mazec.converter.JAJP;

import com.zenvitec.mazec.ComposingText;
import com.zenvitec.mazec.StrSegment;
import com.zenvitec.mazec.converter.LetterConverter;

import java.util.HashMap;
import java.util.Locale;

/**
 * ローマ字→ひらがな変換。ComposingText の LAYER1 でカーソル直前の英字の並びをかなに置き換える
 * (促音 "kk"→"っk"、撥音 "nk"→"んk" も扱う)。
 */
public class Roman2KanaConverter implements LetterConverter {

	/**
	 * Length of the longest key in TABLE ("xtsu"); the backward scan stops after this many
	 * segments.
	 */
	private static final int MAX_KEY_LENGTH = 4;
	/**
	 * Maps romaji keys to kana. The keys are lower case, so the typed run is lower-cased before
	 * lookup.
	 */
	private static final HashMap<String, String> TABLE = new HashMap<String, String>();
	static {
		String[] t = {
		",","、","-","ー",".","。","/","・","[","「","]","」","a","あ","ba","ば","be","べ","bi","び","bo","ぼ",
		"bu","ぶ","bya","びゃ","byo","びょ","byu","びゅ","ca","か","cha","ちゃ","che","ちぇ","chi","ち","cho","ちょ",
		"chu","ちゅ","co","こ","cu","く","cya","ちゃ","cyo","ちょ","cyu","ちゅ","da","だ","de","で","dhi","でぃ",
		"di","ぢ","do","ど","du","づ","dwu","どぅ","dya","ぢゃ","dyo","ぢょ","dyu","ぢゅ","e","え","fa","ふぁ",
		"fe","ふぇ","fi","ふぃ","fo","ふぉ","fu","ふ","ga","が","ge","げ","gi","ぎ","go","ご","gu","ぐ","gya","ぎゃ",
		"gyo","ぎょ","gyu","ぎゅ","ha","は","he","へ","hi","ひ","ho","ほ","hu","ふ","hya","ひゃ","hyo","ひょ",
		"hyu","ひゅ","i","い","ja","じゃ","je","じぇ","ji","じ","jo","じょ","ju","じゅ","jya","じゃ","jyo","じょ",
		"jyu","じゅ","ka","か","ke","け","ki","き","ko","こ","ku","く","kya","きゃ","kyo","きょ","kyu","きゅ",
		"la","ぁ","le","ぇ","li","ぃ","lo","ぉ","ltu","っ","lu","ぅ","lwa","ゎ","lya","ゃ","lyo","ょ","lyu","ゅ",
		"ma","ま","me","め","mi","み","mo","も","mu","む","mya","みゃ","myo","みょ","myu","みゅ","n'","ん","na","な",
		"ne","ね","ni","に","nn","ん","no","の","nu","ぬ","nya","にゃ","nyo","にょ","nyu","にゅ","o","お","pa","ぱ",
		"pe","ぺ","pi","ぴ","po","ぽ","pu","ぷ","pya","ぴゃ","pyo","ぴょ","pyu","ぴゅ","qa","くぁ","qe","くぇ",
		"qi","くぃ","qo","くぉ","ra","ら","re","れ","ri","り","ro","ろ","ru","る","rya","りゃ","ryo","りょ",
		"ryu","りゅ","sa","さ","se","せ","sha","しゃ","she","しぇ","shi","し","sho","しょ","shu","しゅ","si","し",
		"so","そ","su","す","sya","しゃ","syo","しょ","syu","しゅ","ta","た","te","て","thi","てぃ","ti","ち",
		"to","と","tsu","つ","tu","つ","twu","とぅ","tya","ちゃ","tyo","ちょ","tyu","ちゅ","u","う","va","ゔぁ",
		"ve","ゔぇ","vi","ゔぃ","vo","ゔぉ","vu","ゔ","wa","わ","we","うぇ","wi","うぃ","wo","を","wu","う","xa","ぁ",
		"xe","ぇ","xi","ぃ","xn","ん","xo","ぉ","xtsu","っ","xtu","っ","xu","ぅ","xwa","ゎ","xya","ゃ","xyo","ょ",
		"xyu","ゅ","ya","や","ye","いぇ","yo","よ","yu","ゆ","za","ざ","ze","ぜ","zi","じ","zo","ぞ","zu","ず",
		"zya","じゃ","zyo","じょ","zyu","じゅ","~","〜",
		};
		// Reads pairs: an even index is the key and the next index its value, so an unpaired
		// trailing element would be skipped.
		for (int i = 0; i + 1 < t.length; i += 2) {
			TABLE.put(t[i], t[i + 1]);
		}
	}

	@Override
	public boolean convert(ComposingText text) {
		int cursor = text.getCursor(ComposingText.LAYER1);
		if (cursor <= 0) {
			return false;
		}
		// The run of not yet converted one-letter segments that ends at the cursor.
		int start = cursor;
		// The scan stops at a segment that isn't a single convertible ASCII character, such as
		// kana from an earlier conversion.
		while (start > 0 && cursor - start < MAX_KEY_LENGTH && isRoman(text.getStrSegment(ComposingText.LAYER1, start - 1))) {
			start--;
		}
		if (start == cursor) {
			return false;
		}
		// Tries the longest suffix first. After 'k','y','a' the keys tried are "kya", then "ya",
		// then "a", so "kya" wins.
		for (int i = start; i < cursor; i++) {
			String key = text.toString(ComposingText.LAYER1, i, cursor - 1).toLowerCase(Locale.ENGLISH);
			String kana = TABLE.get(key);
			if (kana != null) {
				StrSegment first = text.getStrSegment(ComposingText.LAYER1, i);
				StrSegment last = text.getStrSegment(ComposingText.LAYER1, cursor - 1);
				// The new segment spans from the first matched segment's from to the last one's
				// to, covering all their keystrokes. Letters before i stay as they are; for
				// example "tka" leaves 't' and converts "ka".
				text.replaceStrSegment(ComposingText.LAYER1,
						new StrSegment[] { new StrSegment(kana, first.from, last.to) }, cursor - i);
				return true;
			}
		}
		// Reached only when no suffix matched. Example: 'k','k' becomes っ plus the second 'k',
		// which a following 'a' then turns into か.
		if (cursor - start >= 2) {
			StrSegment prev = text.getStrSegment(ComposingText.LAYER1, cursor - 2);
			StrSegment last = text.getStrSegment(ComposingText.LAYER1, cursor - 1);
			// charAt(0) is safe here because isRoman already required length 1.
			char p = Character.toLowerCase(prev.string.charAt(0));
			char c = Character.toLowerCase(last.string.charAt(0));
			String head = null;
			if (p == c && isConsonant(p) && p != 'n') {
				head = "っ";
			} else if (p == 'n' && isConsonant(c) && c != 'y' && c != 'n') {
				head = "ん";
			}
			if (head != null) {
				text.replaceStrSegment(ComposingText.LAYER1, new StrSegment[] {
						new StrSegment(head, prev.from, prev.to),
						new StrSegment(last.string, last.from, last.to) }, 2);
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts exactly one ASCII character that is a letter, a one-character key of TABLE, or an
	 * apostrophe, the last so that "n'" can match.
	 */
	private static boolean isRoman(StrSegment seg) {
		if (seg == null || seg.string == null || seg.string.length() != 1) {
			return false;
		}
		char c = seg.string.charAt(0);
		return (c < 0x80) && (Character.isLetter(c) || TABLE.containsKey(String.valueOf(c)) || c == '\'');
	}

	/**
	 * Any lower-case ASCII letter other than a vowel, y and w included; callers lower-case the
	 * letter first.
	 */
	private static boolean isConsonant(char c) {
		return c >= 'a' && c <= 'z' && "aiueo".indexOf(c) < 0;
	}
}
