/*
 * Pulls hotspots out of a character sequence one per call: http or https URLs, mailto: links and
 * bare mail addresses. Each getNext call scans forward from currentPointer, hands URLs to get_url
 * and mailto: links to get_mailto, and otherwise runs a small address state machine. Each call
 * leaves currentPointer where the next call resumes. When the character just before a URL opens a
 * bracket or quote, get_url runs in quote mode up to the closer that get_counter_quote supplies.
 */
package com.zenvitec.un.text.hotspot;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.StringUtils;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cm.mutable.MutableBoolean;

/* descripton
 *
 * ホットスポット抽出
 * 
 * 対象文字列から順番に Hotspot(URL/E-Mail)抽出してゆく。
 */

public class HotSpotChecker {
	static {
		// isMailAddr reads this shared set, so it is installed when the class loads, before any
		// checker can scan.
		CodeTypeUtil.setMailCharSet(
			new CharacterSet("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!#'*-=^_`{|}~.@"));
			// 半角英数 + 記号 + @
	}

	/* Must Enable International Domain Name *
	 *
	 * 日本語・多バイトコード文字をURL [E-Mail] として受け入れる
	 */
	private boolean bEnableIDN;	

	// keyword
	private static final String SCHEMA_HTTP   = "http://";
	/**
	 * Each length equals the character count of the keyword above it: 7, 8 and 7.
	 */
	private static final int   SCHEMA_HTTP_LENGTH   = 7;
	private static final String SCHEMA_HTTPS  = "https://";
	private static final int   SCHEMA_HTTPS_LENGTH  = 8;
	private static final String SCHEMA_MAILTO = "mailto:";
	private static final int   SCHEMA_MAILTO_LENGTH = 7;


	private CharSequence target;
	private int currentPointer;		// target上での現在のポインタ
	/**
	 * getNext stops once currentPointer reaches pLast, but get_url and get_mailto may read up to
	 * the end of target.
	 */
	private int pLast;			// target上の最終ポインタ
	
	// constructor
	public HotSpotChecker(boolean bEnableIDN, CharSequence target, int pLast) {
		this.bEnableIDN = bEnableIDN;
		this.target = target;
		this.currentPointer = 0;
		this.pLast = pLast;
	}

	/* @fn is_url_schema
	 * @param str 対象文字列
	 * @param bAllowIDN 国際ドメイン名を許可するか(出力)
	 * @return スキーマ長 (該当しない場合は 0)
	 */
	private static int is_url_schema(
		CharSequence str, MutableBoolean bAllowIDN)
	{

	    
	    // Only a leading H or h turns on IDN permission; the flag stays set even when 0 is
	    // returned, but callers ignore it in that case.
	    bAllowIDN.setValue(false);	
	    
	    switch (str.charAt(0))
	    {
		case 'H': case 'h':
		    bAllowIDN.setValue(true);

		    if (StringUtils.regionMatches(
			str, true, 0, SCHEMA_HTTP, 0, SCHEMA_HTTP_LENGTH))
		    {
			return SCHEMA_HTTP_LENGTH;
		    }
		    if (StringUtils.regionMatches(
			str, true, 0, SCHEMA_HTTPS, 0, SCHEMA_HTTPS_LENGTH))
		    {
			return SCHEMA_HTTPS_LENGTH;
		    }
		    break;

		default:
		    break;
	    }
	    return 0;		// 該当せず
	}

	/* @fn get_url
	 * @param nSchemaLen この文字分はチェックせず読み飛ばす
	 * @param chQuote クオテーションモード(その文字で終わる)　または ((char)0)
	 * @param bAllowIDN 国際ドメイン名を許可する
	 * @return 常に true
	 */
	private boolean get_url(
	    int nSchemaLen, char chQuote, boolean bAllowIDN, 
	    Mutable<Range> lvHotspotR, Mutable<Range> lvQuoteR)
	{
		// 0 serves as the unset marker for these positions; every real position here lies past the
		// scheme, so it is never 0.
		int pLastValid = 0;
		int pFirstInvalid = 0;
		int pStartOfLastSpace = 0;
		lvHotspotR.getValue().location = this.currentPointer;	// qqq: 有効範囲の設定は終了判定の後でもいいんだけど、どっちがバグが少ないか？
		final int end = this.target.length();
		int p = this.currentPointer + nSchemaLen;	// スキーマ分を読み飛ばす
		this.currentPointer = p;

		while (true) {
			// 文字列の終端
			if (end <= p) {
				pLastValid = pFirstInvalid;
				break;
			}
			final char ch = target.charAt(p);

			// quote 記号が見つかればQuoteモードの終了(検索の終了)
			if (ch == chQuote) {
				// The quote range runs from the opener that getNext recorded through this closer
				// inclusive; the URL itself ends just before the closer, because pLastValid stays
				// 0 and then takes p.
				lvQuoteR.getValue().length = p + 1 - lvQuoteR.getValue().location;
				break;
			}
			// 文字コード 0x00 - 0x7f (半角英数字、半角記号等)
			if (ch <= 0x007f)
			{
				if ((CodeTypeUtil.isMailAddr(ch)) ||
					(CodeTypeUtil.isURL(ch)))
				{
					pStartOfLastSpace = 0;		// reset
					++p;
					continue;
				}
				// チェック文字コード類
				if ((CodeTypeUtil.isDelimiterOrURL(ch)))
				{
					pStartOfLastSpace = p;
					++p;
					continue;
				}
				// Quoteモードでは TAB 以外の文字も取り込む
				if (chQuote != 0 && ch != 0x09)
				{
					// Quote mode keeps spaces and similar characters but remembers where the first
					// one, or the delimiter just before it, was; that position becomes the end if
					// the text runs out before a closer.
					if (pFirstInvalid == 0) {
						pFirstInvalid = pStartOfLastSpace != 0 ? pStartOfLastSpace : p;
					}
					++p;
					continue;
				}
			} else {
				// 文字コード 0x80以上
				if (bAllowIDN && bEnableIDN && 
					!(CodeTypeUtil.isSpaceZ(ch)))
				{
					pStartOfLastSpace = 0;		// reset
					++p;
					continue;
				}
				// Quote掃射モード
				if (chQuote != 0 && (bEnableIDN))
				{
					if (pFirstInvalid == 0) {
						pFirstInvalid = pStartOfLastSpace != 0 ? pStartOfLastSpace : p;
					}
					pStartOfLastSpace = 0;		// reset
					++p;
					continue;
				}
			}
			// 通常のURL掃射モードの終了
			// 直前の区切り文字以降は除外
			if (pStartOfLastSpace != 0) {
				p = pStartOfLastSpace;
			}
			pLastValid = pFirstInvalid;
			break;

		}
		if (pLastValid == 0) {
			pLastValid = p;
		}
		// The resume point is set before trimming, so the trimmed spaces are skipped rather than
		// scanned again.
		this.currentPointer = pLastValid;

		// Quoteモード御文字のトリミング(終端の空白削除)
		if (chQuote != 0)
		{
			// Trailing half-width and full-width spaces are dropped in quote mode, keeping at
			// least one character after the start.
			while (pLastValid - 1 > lvHotspotR.getValue().location && 
			       (CodeTypeUtil.isSpace(this.target.charAt(pLastValid - 1)) ||
				CodeTypeUtil.isSpaceZ(this.target.charAt(pLastValid - 1))))
			{
				pLastValid--;
			}
		}

		// Result
		lvHotspotR.getValue().length = pLastValid - lvHotspotR.getValue().location;
		return true;
	}

	/* @fn get_mailto
	 * @param lvHotspotR 抽出範囲(出力)
	 * @return 常に true
	 */
	private boolean get_mailto(Mutable<Range> lvHotspotR)
	{
		lvHotspotR.getValue().location = this.currentPointer;		// qqq: 有効範囲の設定は終了判定の後でもいいんだけど、どっちがバグが少ないか？
		int p = this.currentPointer + SCHEMA_MAILTO_LENGTH;	// mailto: を読み飛ばす
		final int end = this.target.length();
		this.currentPointer = p;

		while (end > p) {
			final char ch = this.target.charAt(p);
			// メールの文字チェック
			if (CodeTypeUtil.isMailAddr(ch))
			{
				// メール形式の文字列 Local Part で@以外OK
				if (this.target.charAt(p) == '@') {
					for (;;) {
						++p;
						if (end <= p) {
							break;
						}
						if (this.target.charAt(p) == '@') {
							break;
						}
						if (!(CodeTypeUtil.isMailAddr(this.target.charAt(p)))) {
							break;
						}

						// ドメイン部の文字
					}
					break;
				}
				++p;
				continue;
			}
			break;
		}

		this.currentPointer = p;

		// Result
		lvHotspotR.getValue().length = p - lvHotspotR.getValue().location;
		return true;
	}

	private enum AddrState {NONE, LOCAL, ATMARK, DOMAIN}

	/* @fn getNext
	 * @return チェックを続けるならTRUE, チェックを終了すべきならFALSE
	 */
	public boolean getNext(Mutable<Range> lvHotspotR, Mutable<Range> lvQuotedR)
	{
		lvHotspotR.setValue(new Range(0,0));
		lvQuotedR.setValue(new Range(0,0));


		// false ends iteration: there is no text, the pointer is past the end or at pLast, or the
		// character at the pointer is NUL.
		if (    this.target == null
		     || this.target.length() <= this.currentPointer
		     || this.target.charAt(this.currentPointer) == 0 
		     || this.currentPointer >= this.pLast) {
			return false;
		}

		
		AddrState addrState = AddrState.NONE;
		
		/* 文字列の最初から順に追っかけてゆく。
		 * 現在位置の後ろに、URLスキーマやアドレス文字列が存在するかをチェックする。
		 * その検索し続けた範囲(TextRange)を Iteratorとしてcallerに返す
		 */
		int pAddrLocal = 0;
		for (MutableBoolean bAllowIDN = new MutableBoolean();;bAllowIDN = new MutableBoolean()) {

			// URLスキーマストリングの照合
			if (this.target.length() <= this.currentPointer) {
				return false;
			}
			int nSchemaLen = is_url_schema(this.target.subSequence(this.currentPointer, this.target.length()), bAllowIDN);


			// URLスキーマに該当する場合
			if (nSchemaLen != 0) {
				// クオテーションがテキストのすぐ前にあるかをチェック　直前の1文字でちぇっくする
				char chQuote = 0;
				if (this.currentPointer > 0) {
					chQuote = get_counter_quote(target.charAt(this.currentPointer - 1));
					if (chQuote != 0) {
						lvQuotedR.getValue().location = this.currentPointer - 1;
					}
				}

				if (get_url(nSchemaLen, chQuote, bAllowIDN.getValue(), lvHotspotR, lvQuotedR)) {
					return true;
				}
			} else if (StringUtils.regionMatches(this.target, true, this.currentPointer, SCHEMA_MAILTO, 0, SCHEMA_MAILTO_LENGTH)) {
				if (get_mailto(lvHotspotR)) {
					return true;
				}
			} else if (CodeTypeUtil.isMailAddr(this.target.charAt(this.currentPointer))) {	// 文字コードが半角文字の時のみ
				// For bare addresses, NONE moves to LOCAL on a mail character other than '@' and
				// records its start. LOCAL moves to ATMARK on '@'. ATMARK moves to DOMAIN on the
				// next mail character, or back to NONE on a second '@'.
				switch (addrState) {
					case NONE:
						if (this.target.charAt(this.currentPointer) == '@') {
							break;	 // Local Partが空の場合には、無視
						}
						addrState = AddrState.LOCAL;
						pAddrLocal = this.currentPointer;
						break;
					case LOCAL:
						if (this.target.charAt(this.currentPointer) == '@') {
							addrState = AddrState.ATMARK;
							break;
						}
						break;
					case ATMARK:
						// "a..@" などのケースは 手抜き。。
						if (this.target.charAt(this.currentPointer) == '@') {	// @@, @.
							addrState = AddrState.NONE;
							pAddrLocal = 0;
							break;
						}
						addrState = AddrState.DOMAIN;
						break;
					case DOMAIN:
						// @発見時 または 終端に達した時はそこまでreturn
						if (this.target.charAt(this.currentPointer) == '@' || this.currentPointer >= this.pLast || (this.target.length() - 1) == this.currentPointer) {
							lvHotspotR.getValue().location = pAddrLocal;
							lvHotspotR.getValue().length = this.currentPointer - pAddrLocal + 1;	// 1文字のケース対応
							return true;
						}
						break;
				}
			}else {
				// メール＆ＵＲＬ文字以外の場合 リセット
				if (addrState == AddrState.DOMAIN) {
					// The non-mail character ends the address without being included, and
					// currentPointer is left on it so that the next call resumes there. Example:
					// in "a@b c" the state becomes LOCAL at 0, ATMARK at 1 and DOMAIN at 2, and
					// the space at 3 returns location 0, length 3.
					lvHotspotR.getValue().location = pAddrLocal;
					lvHotspotR.getValue().length = this.currentPointer - pAddrLocal;
					return true;
				}
				// Any state other than DOMAIN is dropped here, so a partial address such as "a@"
				// is discarded.
				addrState = AddrState.NONE;

				if (this.currentPointer >= this.pLast) {
					return false;
				}
				pAddrLocal = 0;		// Init
			}
			this.currentPointer++;	// 次の文字へ

			// [end] ループ制御はここだけ
		}
	}

	/* @fn get_counter_quote
	 * @param chBegin クオート文字(開始文字)
	 * @return クオート文字(終端文字)
	 */
	private static char get_counter_quote(char chBegin)
	{
		// A 0 result means the preceding character opens no quote, so get_url runs without quote
		// mode.
		switch (chBegin) {
			case '(':  return ')';
			case '[':  return ']';
			case '"':  return '"';
			case '<':  return '>';
			case 0x0000FF08:  return 0x0000FF09;	// 丸カッコ(全角)
			case 0x0000FF1C:  return 0x0000FF1E;	// 山カッコ(全角)
			default:   return 0;
		}
	}
}
