package com.zenvitec.un.text.hotspot;

import com.zenvitec.cm.CharacterSet;

public class CodeTypeUtil {
	/**
	 * Set by the static initialiser of HotSpotChecker; isMailAddr throws if it is called before
	 * that class has been loaded.
	 */
	private static CharacterSet mailCharSet;

	public static void setMailCharSet(CharacterSet mailCharSet) {
		CodeTypeUtil.mailCharSet = mailCharSet;
	}

	/* メールアドレスで使用可能な文字か */
	public static boolean isMailAddr(char ch) {
		/* 文字セットに @ 含んでるんだね。。。 */
		return mailCharSet.characterIsMember(ch);
	}

	/**
	 * Delimiter characters that a URL may contain but that are dropped when they come last; see
	 * get_url.
	 */
	public static boolean isDelimiterOrURL(char ch) {

		switch (ch) {
		case '!':		// 041 0x21
		case '\'':		// 047 0x27
		case '(':		// 050 0x28
		case ')':		// 051 0x29
		case '*':		// 052 0x2A
		case ';':		// 073 0x3B
		case '<':		// 074 0x3C
		case '>':		// 076 0x3E
		case ',':		// 054 0x2C
		case '[':		// 133 0x5B
		case '\\':		// 134 0x5C
		case ']':		// 135 0x5D
		case '^':		// 136 0x5E
		case '`':		// 140 0x60
		case '{':		// 173 0x7B
		case '|':		// 174 0x7C
		case '}':		// 175 0x7D
			return true;
		}
		return false;
	}
	
	/* 半角空白判定 */
	public static boolean isSpace(char ch) {

		return (ch == ' ');
	}
    
	/* 全角空白判定 */
	public static boolean isSpaceZ(char ch) {

		return (ch == ((char)0x3000));
	}

	/* URL で使用可能な文字か *
	 *
	 * "日本語ドメイン名" では URL部分に利用できる文字
	 *  Unreserved Characters と Reserved Characters
	 *  unreserved  = alphanum | mark      印字できるやつ全部
	 *  reserved    = ";" | / | ? | : | @ | & | =
	 */
	public static boolean isURL(char ch) {

		switch (ch) {
		case '$': case '%': case '&':		//  044  0x24  045  0x25  046  0x26
		case '+': case '/':			//  053  0x2B  057  0x2F
		case '?': case ':':			//  077  0x3F  072  0x3A
			return true;
		}
		return false;
	}
}
