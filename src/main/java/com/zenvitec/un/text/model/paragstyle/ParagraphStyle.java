/*
 * Holds one paragraph's formatting (indents, alignment, list kind, list level and bullet or
 * numbering style) plus an optional tag id and author info, and moves it between a length-prefixed
 * binary archive record, a string-keyed map and other styles. The binary form stores its fields in
 * a fixed order, and the reader stops at the stored length, so shorter records still load.
 * encodeToJSONDictionary and the map constructor share the same keys. OverwriteFlag picks which
 * field groups are emitted or copied across styles. getTotalLeftIndent and createListPrefixString
 * derive layout and list markers from the list fields.
 */
package com.zenvitec.un.text.model.paragstyle;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ISerializable;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.un.text.model.NumberedListData;
import com.zenvitec.un.text.util.NtAuthorInfoUtil;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ParagraphStyle implements ISerializable {
	protected float			leftIndent;
	protected float			leftIndentExcept1stLine;
	protected float			rightIndent;
	protected Align			align;
	protected ListKind		_listKind;
	protected NumberedListKind _numberedListKind;
	protected int			_listLevel;
	protected String		_bulletedChar;
	protected String		_tagId;
	protected NtAuthorInfo	_authorInfo;
	
	/**
	 * Extra indent per list level: level n adds (n + 1) units, so a level-0 bulleted paragraph
	 * gains 1 and a level-0 numbered one gains 2.
	 */
	private final static float INDENT_PER_LISTEDLEVEL_BULLETED = 1; 
	private final static float INDENT_PER_LISTEDLEVEL_NUMBERED = 2;
	/**
	 * 4 * 9 = 36 bytes, the size of the nine four-byte values (three floats, six ints) that
	 * serialize writes before the tag id.
	 */
	private final static int SAVEDSIZE_WITH_LIST = 4 * 9;
	
	public float getLeftIndent(){
		return leftIndent;
	}
	public float getLeftIndentExcept1stLine(){
		return leftIndentExcept1stLine;
	}
	public float getRightIndent(){
		return rightIndent;
	}
	public Align getAlign(){
		return align;
	}
	public ListKind getListKind(){
		return _listKind;
	}
	public NumberedListKind getNumberedListKind() {
		return _numberedListKind;
	}
	public String getBulletedChar(){
		return _bulletedChar;
	}
	public int getListLevel(){
		return _listLevel;
	}
	public String getTagId(){
		return _tagId;
	}
	public NtAuthorInfo getAuthorInfo() {
		return _authorInfo;
	}
	
	public ParagraphStyle(){
		leftIndent = 0;
		leftIndentExcept1stLine = 0;
		rightIndent = 0;
		align = Align.None;
		
		_listKind = ListKind.NoList;
		_numberedListKind = NumberedListKind.None;
		_listLevel = 0;
		_bulletedChar = "";
		
		_tagId = null;
		_authorInfo = null;
	}
	/**
	 * Copies the style fields, then the tag id, and gives the copy its own clone of the author
	 * info instead of sharing the source's reference.
	 */
	public ParagraphStyle( ParagraphStyle src ){
		this.initWithParagraphStyleExceptPersonalInfo(src);
		
		this._tagId = src._tagId;
		this._authorInfo = (src._authorInfo != null ? (NtAuthorInfo) src._authorInfo.clone() : null);
	}

	/**
	 * The returned mutable copy takes only the style fields; tag id and author info are not copied
	 * from this style.
	 */
	public MutableParagraphStyle cloneMutableExceptPersonalInfo() {
		MutableParagraphStyle mps = new MutableParagraphStyle();
		mps.initWithParagraphStyleExceptPersonalInfo(this);
		return mps;
	}
	
	/**
	 * Copies every style field except tag id and author info; shared by the copy constructor and
	 * cloneMutableExceptPersonalInfo.
	 */
	protected void initWithParagraphStyleExceptPersonalInfo( ParagraphStyle src ){
		this.leftIndent = src.leftIndent;
		this.leftIndentExcept1stLine = src.leftIndentExcept1stLine;
		this.rightIndent = src.rightIndent;
		this.align = src.align;
		this._listKind = src._listKind;
		this._numberedListKind = src._numberedListKind;
		this._listLevel = src._listLevel;
		this._bulletedChar = src._bulletedChar;
	}
	
	/**
	 * Storing writes a four-byte length followed by the body and returns 4 plus the body length;
	 * loading always returns 0. Loading reads each further group only while bytes remain inside
	 * the stored length, so fields absent from a short record keep their current values.
	 */
	public int serialize(DataArchiver ar){
		int result = 0;
		int im;
		if( ar.isStoring() == true ){
			// The body goes to a temporary buffer first so its byte count is known before the
			// length prefix is written.
			ar.switchDataToTemporary();
			
			im = 0;
			im += ar.writeFloat32( leftIndent );
			im += ar.writeFloat32( leftIndentExcept1stLine );
			im += ar.writeFloat32( rightIndent );
			im += ar.writeInt32( align.getIntValue() );
			
			im += ar.writeInt32( _listKind.toIntValue() );
			im += ar.writeInt32( _numberedListKind.toIntValue() );
			im += ar.writeInt32( _listLevel );
			
			// Only the first two chars of the bullet are stored, each as an int with 0 for absent,
			// so "*" becomes 42, 0 and longer strings are cut to two chars.
			int[] tmp = new int[2];
			tmp[0] = (_bulletedChar.length()>0 ? (int)_bulletedChar.charAt(0) : 0);
			tmp[1] = (_bulletedChar.length()>1 ? (int)_bulletedChar.charAt(1) : 0);
			im += ar.writeInt32( tmp[0] );
			im += ar.writeInt32( tmp[1] );
			
			im += ar.writeString( _tagId );
			// An id of 0 means no author info; it is written when the field is null or its class
			// has no positive id.
			int authorInfoId = 0;
			if( null != _authorInfo ){
				authorInfoId = ListUtils.classIdByName(_authorInfo.getClass().getName() );
			}
			if( 0 < authorInfoId ){
				im += ar.writeInt32( authorInfoId );
				im += NtAuthorInfoUtil.serialize( _authorInfo, ar );
			}
			else{
				im += ar.writeInt32( 0 );
			}
			
			ByteArrayOutputStream outData = ar.switchDataBackToMain();
			// The length prefix goes into the main stream, then the buffered body is appended
			// after it.
			result += ar.writeInt32(im); result += im;
			ar.appendData(outData);
		}
		else{
			// fpSaved marks the first body byte; every size check below measures from here against
			// saveSize.
			int saveSize = ar.readInt32();
			int fpSaved = ar.getReadPointer();
			if( saveSize > 0 ){
				// 16 bytes: three floats and the align int.
				int rSize = 4 * 4;
				this.leftIndent = ar.readFloat32();
				this.leftIndentExcept1stLine = ar.readFloat32();
				this.rightIndent = ar.readFloat32();
				this.align = Align.fromValue(ar.readInt32());
				// The list group is present only when the record is longer than those 16 bytes.
				if( rSize < saveSize ){
					this._listKind = ListKind.fromIntValue(ar.readInt32());
					this._numberedListKind = NumberedListKind.fromIntValue( ar.readInt32() );
					this._listLevel = ar.readInt32();
					char[] tmp = new char[2];
					tmp[0] = (char) ar.readInt32();
					tmp[1] = (char) ar.readInt32();
					// Decodes the two stored chars: first 0 gives an empty bullet, second 0 gives
					// one char, otherwise both are kept.
					if( 0 == tmp[0] ){
						this._bulletedChar = "";
					}
					else if( 0 == tmp[1] ){
						this._bulletedChar = new String( tmp, 0, 1 );
					}
					else{
						this._bulletedChar = new String( tmp );
					}
					// After five more ints rSize is 36, so a tag id exists only if the record is
					// longer.
					rSize += 4 * 5;
					if(rSize < saveSize ){
						this._tagId = ar.readString();
						// The string's stored length varies, so the position is measured from the
						// read pointer instead of added up.
						rSize = ar.getReadPointer() - fpSaved;
						if(rSize < saveSize ){
							int	authoInfoId = ar.readInt32();
							if( 0 < authoInfoId ){
								Class<?> c =null;
								try {
									c = Class.forName(ListUtils.classNameById(authoInfoId));
								} catch (ClassNotFoundException e) {
								}
								// An author info class found to be NtAuthorInfo or a subtype is
								// restored as a plain NtAuthorInfo. Otherwise a stored skip length
								// is read and its bytes are jumped over.
								if (NtAuthorInfo.class.isAssignableFrom(c)){
									this._authorInfo = new NtAuthorInfo();
									NtAuthorInfoUtil.serialize( _authorInfo, ar );
								}
								else{
									// skip data of an unsupported author info type
									int skipSize = ar.readInt32();
									ar.setReadPointer(ar.getReadPointer()+skipSize);
								}
							}
						}
					}
				}
			}
			// Jumps to the record's end however many fields were read, so any trailing fields
			// unknown here are skipped and the next read starts aligned.
			ar.setReadPointer(fpSaved + saveSize);
		}
		
		return result;
	}
	
	/**
	 * Emits only the groups whose own flag is in outputFlag. ListPrefix is not tested directly, so
	 * a set holding only ListPrefix emits no list fields. Null tag id and author info are left
	 * out. The keys, including the "pragraphAlign" spelling, must match those read by the map
	 * constructor.
	 */
	public Map<String,Object> encodeToJSONDictionary(EnumSet<OverwriteFlag> outputFlag){
		Map<String,Object> jd = new HashMap<String,Object>();
		
		if(outputFlag.contains(OverwriteFlag.Indent)){
			jd.put( "leftIndent", new Float(this.leftIndent) );
			jd.put( "leftIndent2nd", new Float(this.leftIndentExcept1stLine) );
			jd.put( "rightIndent", new Float(this.rightIndent) );
		}
		if(outputFlag.contains(OverwriteFlag.Align)){
			jd.put( "pragraphAlign", new Integer(this.align.getIntValue()) );
		}
		if(outputFlag.contains(OverwriteFlag.ListKind)){
			jd.put( "paragraphListKind", new Integer( this._listKind.toIntValue() ) );
		}
		if(outputFlag.contains(OverwriteFlag.NumeralListKind)){
			jd.put( "paragraphNumberedListType", new Integer( this._numberedListKind.toIntValue() ) );
		}
		if(outputFlag.contains(OverwriteFlag.BulletedListChar)){
			jd.put( "paragraphBulletedChar", new String(this._bulletedChar) );
		}
		if(outputFlag.contains(OverwriteFlag.ListLevel)){
			jd.put( "paragraphListLevel", new Integer(this._listLevel ) );
		}
		if(outputFlag.contains(OverwriteFlag.TagId)){
			if( null != this._tagId ){
				jd.put( "tagId", this._tagId );
			}
		}
		if(outputFlag.contains(OverwriteFlag.AuthorInfo)){
			if( null != this._authorInfo ){
				Map<String,Object> authorInfo = NtAuthorInfoUtil.encodeToJSONDictionary(_authorInfo);
				// The "class" entry lets the map constructor check the author info type.
				authorInfo.put( "class", _authorInfo.getClass().getName() );
				jd.put( "authorInfo", authorInfo );
			}
		}
		return jd;
	}
	
	/**
	 * Missing keys fall back to the default-constructor values: zero indents, Align from 0 (None),
	 * NoList, None, empty bullet and level 0. Present values must be exactly Float, Integer or
	 * String, or the casts throw ClassCastException.
	 */
	public ParagraphStyle(Map<String,Object> jd){
		Float leftIndentF = (Float)jd.get("leftIndent");
		Float leftIndentExcept1stLineF = (Float)jd.get("leftIndent2nd");
		Float rightIndentF = (Float)jd.get("rightIndent");
		this.leftIndent = (leftIndentF!=null? leftIndentF.floatValue() : 0);
		this.leftIndentExcept1stLine = (leftIndentExcept1stLineF!=null?leftIndentExcept1stLineF.floatValue():0);
		this.rightIndent = (rightIndentF!=null?rightIndentF.floatValue():0);
		Integer alignInt = (Integer)jd.get("pragraphAlign");
		this.align = Align.fromValue(alignInt!=null? alignInt.intValue() : 0);
		Integer listKindInt = (Integer)jd.get("paragraphListKind");
		this._listKind = (listKindInt != null ? ListKind.fromIntValue( listKindInt.intValue() ) : ListKind.NoList );
		Integer numberedKindInt = (Integer)jd.get("paragraphNumberedListType");
		this._numberedListKind = (numberedKindInt != null ? NumberedListKind.fromIntValue( numberedKindInt.intValue() ) : NumberedListKind.None );
		String bulletedChar = (String)jd.get("paragraphBulletedChar");
		this._bulletedChar = (bulletedChar == null ? "" : bulletedChar );
		Integer listLevelInt = (Integer)jd.get("paragraphListLevel");
		this._listLevel = (listLevelInt != null ? listLevelInt.intValue() : 0 );
		this._tagId = (String) jd.get("tagId");
		Map<?,?> authorInfo = (Map<?,?>) jd.get("authorInfo");
		if( null != authorInfo ){
			String className = (String)authorInfo.get("class");
			Class<?>c =null;
			try {
				c = Class.forName(className);
			} catch (ClassNotFoundException e) {
			}
			if (NtAuthorInfo.class.isAssignableFrom(c)){
				// The restored author info is always a plain NtAuthorInfo, even when "class" names
				// a subtype.
				NtAuthorInfo ai = new NtAuthorInfo();
				NtAuthorInfoUtil.init(ai, authorInfo);
				this._authorInfo = ai;
			}
			else{
				CmLog.error("作成者情報の型がNtAuthorInfo以外に変わっている。");
			}
		}
	}
	
	/**
	 * Indents, align and list kind are always compared. Level is compared only inside a list,
	 * bullet only for bulleted lists and numbering kind only for numbered ones, so two NoList
	 * styles that differ only in those fields are equal.
	 */
	public boolean equals( Object obj ){
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( !(obj instanceof ParagraphStyle)){
			return false;
		}
		ParagraphStyle t = (ParagraphStyle)obj;
		boolean	fRet = true;
		fRet &= ( this.leftIndent == t.leftIndent );
		fRet &= ( this.leftIndentExcept1stLine == t.leftIndentExcept1stLine );
		fRet &= ( this.rightIndent == t.rightIndent );
		fRet &= ( this.align == t.align );
		fRet &= ( this._listKind == t._listKind );
		if( fRet == true &&
			ListKind.NoList != this._listKind ){
			fRet &= ( this._listLevel == t._listLevel );
			if( fRet ){
				switch(this._listKind){
				case BulletedList:
					fRet &= ( this._bulletedChar.equals(t._bulletedChar) );
					break;
				case NumberedList:
					fRet &= ( this._numberedListKind == t._numberedListKind );
					break;
				case NoList:
				default:
					break;
				}
			}
		}
		// Tag id and author info match when both are null or when equals holds.
		fRet &= ( (this._tagId != null) ? this._tagId.equals(t._tagId) : t._tagId == null );
		fRet &= ( (this._authorInfo != null) ? this._authorInfo.equals(t._authorInfo) : t._authorInfo == null );
		return fRet;
	}
	
	/**
	 * Example: leftIndent 3 in a numbered list at level 1 gives 3 + 2 * (1 + 1) = 7.
	 */
	public float getTotalLeftIndent(){
		float ret = leftIndent;
		switch(_listKind){
		case BulletedList:
			ret += (INDENT_PER_LISTEDLEVEL_BULLETED * ( 1 + _listLevel ));
			break;
		case NumberedList:
			ret += (INDENT_PER_LISTEDLEVEL_NUMBERED * ( 1 + _listLevel ));
			break;
		case NoList:
		default:
			break;
		}
		return ret;
	}
	public float getTotalLeftIndentExcept1stLine(){
		float ret = leftIndentExcept1stLine;
		switch(_listKind){
		case BulletedList:
			ret += (INDENT_PER_LISTEDLEVEL_BULLETED * ( 1 + _listLevel ));
			break;
		case NumberedList:
			ret += (INDENT_PER_LISTEDLEVEL_NUMBERED * ( 1 + _listLevel ));
			break;
		case NoList:
		default:
			break;
		}
		return ret;
	}
	/**
	 * True when any of the two total left indents or the right indent reaches 0.0001; zero and
	 * negative values count as unset.
	 */
	public boolean indentIsSet(){
		return !( this.getTotalLeftIndent() < 0.0001f &&
					this.getTotalLeftIndentExcept1stLine() < 0.0001f &&
					this.rightIndent < 0.0001f );
	}
	
	/**
	 * Changes this style in place and returns it, copying only the flagged groups from other. It
	 * returns at once when the styles are equal or no flag is set. If list kind changes to NoList,
	 * the bullet and level are cleared. ListLevel is applied after that, so with both flags set,
	 * other's level wins.
	 */
	public ParagraphStyle overwriteOtherStyles( ParagraphStyle other, EnumSet<OverwriteFlag> owFlag){
		if(this.equals(other) || owFlag.isEmpty()){
			return this;
		}
		if(owFlag.contains(OverwriteFlag.Indent)){
			this.leftIndent = other.leftIndent;
			this.leftIndentExcept1stLine = other.leftIndentExcept1stLine;
			this.rightIndent = other.rightIndent;
		}
		if(owFlag.contains(OverwriteFlag.Align)){
			this.align = other.align;
		}
		if(owFlag.contains(OverwriteFlag.BulletedListChar)){
			this._bulletedChar = other._bulletedChar;
		}
		if(owFlag.contains(OverwriteFlag.NumeralListKind)){
			this._numberedListKind = other._numberedListKind;
		}
		if(owFlag.contains(OverwriteFlag.ListKind)){
			if (this._listKind != other._listKind) {
				this._listKind = other._listKind;
				switch (_listKind) {
				case NoList:
					removeListFormat();
					break;
				default:
					break;
				}
			}
		}
		if(owFlag.contains(OverwriteFlag.ListLevel)){
			this._listLevel = other._listLevel;
		}
		if(owFlag.contains(OverwriteFlag.TagId)){
			this._tagId = other._tagId;
		}
		if(owFlag.contains(OverwriteFlag.AuthorInfo)){
			this._authorInfo = (other._authorInfo != null ? (NtAuthorInfo) other._authorInfo.clone() : null);
		}
		return this;
	}

	/**
	 * Leaves the numbered list kind as it is.
	 */
	private void removeListFormat() {
		_listKind = ListKind.NoList;
		_bulletedChar = "";
		_listLevel = 0;
	}

	/**
	 * Returns null when there is no list, and also for a numbered list whose kind is None.
	 */
	public String createListPrefixString(NumberedListData numData) {
		String ret = null;
		switch(_listKind) {
		case BulletedList:
			ret = _bulletedChar;
			break;
		case NumberedList:
			ret = createNumberedListPrefixString(numData);
			break;
		case NoList:
		default:
			break;
		}
		return ret;
	}


	/**
	 * With order 3 the arabic forms give "3.", "3)" and "(3)"; letter forms add a trailing period.
	 */
	private String createNumberedListPrefixString(NumberedListData numData) {
		String ret = null;
		switch(_numberedListKind) {
		case ArabicNumeralsAndPeriod:
			ret = String.format("%d.", numData.getOrder());
			break;
		case ArabicNumeralsWithRightParenthesis:
			ret = String.format("%d)", numData.getOrder());
			break;
		case ArabicNumeralsWithParenthesis:
			ret = String.format("(%d)", numData.getOrder());
			break;
		case AlphabetCapital:
		case Alphabet:
			ret = createAlphabetListPrefixString(numData) + ".";
			break;
		case None:
		default:
			break;
		}
		return ret;
	}

	/**
	 * Converts the order to letters, lowercase for Alphabet and uppercase otherwise. Traced: 1
	 * gives a, 26 gives z, 27 gives aa, 28 gives ab and 53 gives ba.
	 */
	private String createAlphabetListPrefixString(NumberedListData numData) {
		String ret = "";
		int order = numData.getOrder();
		order -= 1;
		int eng = 1 + order % 26;
		while(true) {
			char c = (char)(((NumberedListKind.Alphabet == _numberedListKind) ? (int)'a' - 1 : (int)'A' - 1) + eng);
			ret = c + ret;
			order /= 26;
			eng = order % 26;
			if (0 >= order) {
				break;
			}
		}
		return ret;
	}


	/**
	 * Bit flags for field groups. ListPrefix combines ListKind, NumeralListKind and
	 * BulletedListChar into 4 | 8 | 16 = 28.
	 */
	public enum OverwriteFlag {
		Indent(1<<0),
		Align(1<<1),
		ListKind(1<<2),
		NumeralListKind(1<<3),
		BulletedListChar(1<<4),
		ListLevel(1<<5),
		TagId(1<<6),
		AuthorInfo(1<<7),
		ListPrefix(ListKind.getIntValue()|NumeralListKind.getIntValue()|BulletedListChar.getIntValue());
		
		private int value; 
		private OverwriteFlag( int value){
			this.value = value;
		}
		public int getIntValue(){ return value; }
		
		/**
		 * Needs an exact match, so 28 returns ListPrefix and any other combined value returns
		 * null.
		 */
		public static OverwriteFlag fromValue( int val ){
			OverwriteFlag[] ary = OverwriteFlag.values();
			for( OverwriteFlag col : ary){
				if( col.getIntValue() == val) return col;
			}
			return null;
		}
		
		/**
		 * ORs every member's bits, so {Indent, ListPrefix} gives 1 | 28 = 29.
		 */
		public static int enumSetToInt( EnumSet<OverwriteFlag> owFlagSet ){
			int ret = 0;
			Iterator<OverwriteFlag> it = owFlagSet.iterator();
			while(it.hasNext()){
				OverwriteFlag eachFlag = it.next();
				ret |= eachFlag.getIntValue();
			}
			return ret;
		}
		/**
		 * Adds each flag that shares any bit with val, so 4 gives {ListKind, ListPrefix}, and 28
		 * gives ListPrefix plus its three parts.
		 */
		public static EnumSet<OverwriteFlag> enumSetFromInt( int val ){
			EnumSet<OverwriteFlag> ret = EnumSet.noneOf(OverwriteFlag.class);
			OverwriteFlag[] ary = OverwriteFlag.values();
			for(OverwriteFlag each : ary){
				if( (each.getIntValue() & val) != 0 ){
					ret.add(each);
				}
			}
			return ret;
		}
	}
	
	public enum Align {
		None(0),
		Left(1),
		Centering(2),
		Right(3);
		
		private int value;
		private Align( int i ){
			value = i;
		}
		public int getIntValue(){
			return value;
		}
		
		/**
		 * An unknown value is logged and mapped to None instead of null.
		 */
		public static Align fromValue( int  val ){
			Align[] ary = Align.values();
			for( Align a : ary ){
				if( a.getIntValue() == val ) return a;
			}
			CmLog.error("ParagraphStyle$Align.fromValue(): invalid value -> "+ String.valueOf(val));
			return Align.None;
		}
	}

	public enum ListKind{
		NoList(0),
		BulletedList(1),
		NumberedList(2);
		
		private int value;
		private ListKind(int i ){ value = i; }
		public int toIntValue(){ return value; }
		/**
		 * Returns null for an unknown value, unlike Align.fromValue.
		 */
		public static ListKind fromIntValue( int  val ){
			ListKind[] ary = ListKind.values();
			for( ListKind col : ary ){
				if( col.toIntValue() == val ) return col;
			}
			return null;
		}
	}
	/**
	 * None is -1, so a stored 0 means ArabicNumeralsAndPeriod.
	 */
	public enum NumberedListKind {
		None(-1),
		ArabicNumeralsAndPeriod(0),
		ArabicNumeralsWithRightParenthesis(1),
		ArabicNumeralsWithParenthesis(2),
		AlphabetCapital(3),
		Alphabet(4);
		
		private int	_value;
		private NumberedListKind( int val ){ _value = val; }
		public int toIntValue(){ return _value; }
		/**
		 * Returns null for an unknown value.
		 */
		public static NumberedListKind fromIntValue( int val ){
			NumberedListKind[] ary = NumberedListKind.values();
			for( NumberedListKind col : ary ){
				if( col.toIntValue() == val ) return col;
			}
			return null;
		}
	}
}
