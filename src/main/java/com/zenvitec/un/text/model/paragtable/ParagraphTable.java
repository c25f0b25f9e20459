/*
 * Keeps paragraphs in document order alongside the line tables they index into, and resolves a
 * text position to a paragraph index. getParagraphIndexFromTextPosition first finds the line table
 * and line holding the position. It then passes that location to
 * GetParagraphIndexFromLineLocation, which scans for the paragraph whose start-to-end line span
 * covers it. Entries are added only at the end and removed by index, by range or all at once.
 */
package com.zenvitec.un.text.model.paragtable;

import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.linetable.LineTable;

import java.util.ArrayList;
import java.util.List;

/**
 *  ParagraphInfoのコンテナ
 *  <br> これ自身は単なるContainerで構築ロジックはもたない。
 */
public class ParagraphTable {
	/**
	 * Set by the creator before any lookup; the lookups dereference it directly.
	 */
	public List<LineTable> lineTableArray;
	//	ParagraphStyle単位で所有されるParagInfoは一列になっているのが自然
	private List<ParagraphInfo> _paragpraphInfoArray = new ArrayList<>( 1 );
	
	private Object _lockObj = new Object();

	/**
	 * ParaInfoが後に連なるように追加する
	 * @return 新しく作ったoParaInfo ｜ null
	 */
	public ParagraphInfo AddParagraphInfoToLast(){
		// A null from the factory leaves the list unchanged and is returned as null.
		ParagraphInfo oParaInfo = ParagraphInfoFactory.getFactory().newInstance();
		
		synchronized(_lockObj){
			if( oParaInfo != null ){
				_paragpraphInfoArray.add( oParaInfo );
				return oParaInfo;
			}else{
				return null;
			}
		}
	}
	
	
	public int count(){
		return _paragpraphInfoArray.size();
	}
	
	public ParagraphInfo paragraphInfoAt(int i){
		return _paragpraphInfoArray.get(i);
	}
	
	/**
	 * 指定したTextPositionが属するParagraphIndexを返す
	 * @return  見つからない場合は最後のParagraphIndex
	 *          =-1 ParaInfoが一つもない
	 */
	public int getParagraphIndexFromTextPosition(TextPosition atPos){
		// indexl is the line within table i; at a break both identify the matching line.
		int indexi = -1, indexl = 0;
		int i = 0;
		
		boolean  findParagraph = false;
		int numLinetables = this.lineTableArray.size();
		if( atPos != null ){
			for( ; i < numLinetables; i++ ){
				LineTable oLineTable = lineTableArray.get(i);
				
				int numLines = oLineTable.getLineCount();
				if( numLines != 0 ){
					for( indexl = 1; indexl < numLines; indexl++ ){
						int v = atPos.compareTo(oLineTable.getLineInfoAtIndex(indexl).position);
						
						if(  ( -1 == v ) || ( 0 == v && atPos.lineEndPosition ) ){
							//	見つかり
							indexl--;
							findParagraph = true;
							break;
						}
					}
					
					// A match ends the outer loop too, keeping i at this table.
					if(  false != findParagraph ) break;
					
					// Tables with two or more lines and no match take their last line when atPos lies
					// before the next table's first line; otherwise they fall through to the next table.
					if( numLines != 1 ){
						if( i + 1 < numLinetables && lineTableArray.get(i + 1).getLineCount() != 0 ){
							int v = atPos.compareTo(lineTableArray.get(i + 1).getLineInfoAtIndex(0).position);
							if(  ( -1 == v ) || ( 0 == v && atPos.lineEndPosition ) ){
								indexl = numLines - 1;
								findParagraph = true;
								break;
							}
						}
						// A multi-line table without a match moves on, so the shared fallback
						// below is reached only by empty or one-line tables.
						continue;
					}
				}
				
				//	行が無いか1行だけのLineTableは、その先頭行とする
				indexl = 0;
				findParagraph = true;
				break;
			}
		}
		
		// With no match, or a null atPos, this gives the last paragraph, or -1 when there are
		// none.
		if( false != findParagraph ){
			indexi = this.GetParagraphIndexFromLineLocation(new ParagraphInfo.LineLocation(i, indexl));
		}else{
			//	最後のpara
			indexi = this._paragpraphInfoArray.size() - 1;
		}
		
		return indexi;
	}
	
	/**
	 * @param lineLocation
	 * @return ParaInfoIndex (見つからない場合はParaInfo数、ParaInfoが一つもない場合は-1)
	 */
	public int GetParagraphIndexFromLineLocation(ParagraphInfo.LineLocation lineLocation) {
		int indexi = -1;

		int cnParaInfo = this._paragpraphInfoArray.size();
		if( 0 >= cnParaInfo ) return indexi;
		
		// Linear scan over all paragraphs. With no match the loop runs out and returns the
		// paragraph count, which callers must treat as not found.
		for(indexi = 0;indexi < cnParaInfo; indexi++ ){
			ParagraphInfo oParaInfo = this._paragpraphInfoArray.get(indexi);
			int v1 = oParaInfo.startLine.compareTo(lineLocation);
			int v2 = lineLocation.compareTo(oParaInfo.endLine);
			
			if( 0 == v1 || (-1 == v1 && -1 == v2) || (0 == v2) ){
				break;
			}
		}
		return indexi;
	}
	
	/**
	 * ParagraphTable内のParaInfoを削除する
	 * @param indexi このParagraphTableでのParaInfoIndex
	 * @return 削除に成功 ｜ 失敗
	 */
	public boolean removeParagraphInfo(int indexi){
		int cnPara = _paragpraphInfoArray.size();

		// Out-of-range indices, negative ones included, change nothing and return false.
		if(  indexi < cnPara && indexi >= 0 ){
			_paragpraphInfoArray.remove( indexi );
			return true;
		}
		
		return false;
	}

	/**
	 * @param range 削除範囲
	 */
	public void removeParagraphInfo(Range range) {
		ListUtils.removeRange(_paragpraphInfoArray, range);
	}	
	
	public void removeAllParagraphInfo() {
		_paragpraphInfoArray.clear();
	}
}
