/*
 * Builds or rebuilds a ParagraphTable from line tables, one table at a time. Before a table is
 * walked, any existing paragraph at its starting line is cut back, and every later paragraph is
 * removed, so the rest is recreated. Walking the lines opens a paragraph when none is open and
 * closes it at an end-of-paragraph line or at the table's last line. So no paragraph spans two
 * line tables. Subclasses customize it through newInstance and setDataToParagraphInfo.
 */
package com.zenvitec.un.text.model.paragtable;

import com.zenvitec.cm.Range;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;

import java.util.List;

/**
 * ParagraphTableを生成する<br>
 * 独自のParagraphInfoを生成する場合はサブクラス化、オーバーライドする
 */
public class ParagraphTableCreator {

	/**
	 * 新しいParagraphTableを生成して段落情報を構築する
	 * @param lineTables
	 * @param fromPosition
	 * @return 構築したParagraphTable
	 */
	public ParagraphTable createParagraphTable( List<LineTable> lineTables, TextPosition fromPosition ){
		// Creates the target through the overridable newInstance, so subclasses can supply their
		// own table type.
		return createParagraphTable( lineTables, fromPosition, newInstance(null));
	}

	/**
	 * @see #createParagraphTable(List, TextPosition)
	 * @param paraTable 既存のparaTable
	 */
	public ParagraphTable createParagraphTable( List<LineTable> lineTables, TextPosition fromPosition, ParagraphTable paraTable )
	{
		int lineIndex; 
		int lineCount;
		ParagraphInfo.LineLocation lineLocation;
		LineTable lineTable;
		int cnLineTables = lineTables.size();
		
		// The table keeps this list, and its later lookups use it.
		paraTable.lineTableArray   = lineTables;
		
		// 現在処理中の Paragraph の情報
		ParagraphInfo currentParagraphInfo = null;
		
		int startlineIndex = 0;
		fromPosition = null;

		for( int i = startlineIndex; i < cnLineTables; i++ ){
			lineTable = lineTables.get(i);
			lineCount = lineTable.getLineCount();
			lineIndex = 0;
			
			//	1行だけのLineTableの場合は、次のLineTableの行から処理する
			if( lineCount - 1 == lineIndex){
				if( (i + 1) < lineTables.size() ){
					int nextLineTablesIndex = i + 1;
					lineIndex = lineTables.get(nextLineTablesIndex).getLineIndex( fromPosition );
					if( lineIndex >= 0 ){
						lineTable = lineTables.get(nextLineTablesIndex);
						lineCount = lineTable.getLineCount();
						
						i = nextLineTablesIndex;
					}else{
						lineIndex = 0;
					}
				}
				
			}
			
			lineLocation = new ParagraphInfo.LineLocation( i, lineIndex );
			int paraInfoIndex = paraTable.GetParagraphIndexFromLineLocation( lineLocation );
			// The count check rejects the not-found result, which equals the paragraph count.
			if( -1 != paraInfoIndex && paraInfoIndex < paraTable.count() ){
				int cnParaInfos = paraTable.count();

				currentParagraphInfo = paraTable.paragraphInfoAt(paraInfoIndex);
				//	整合性合わせ
				if( currentParagraphInfo.startLine.lineNo < lineIndex ){
					currentParagraphInfo.endLine = currentParagraphInfo.startLine;
					//	その次のParagraphを削除する
					paraTable.removeParagraphInfo(new Range(paraInfoIndex+1, cnParaInfos-paraInfoIndex-1));
				}else{
					//	この段落以降をすべて削除
					paraTable.removeParagraphInfo(new Range(paraInfoIndex, cnParaInfos-paraInfoIndex));

					//	この行に対するParaIndexから作成する
					currentParagraphInfo = null;
					
				}
			}
			
			// paragpraphInfo生成/更新
			do {
				LineInfo oLineInfo = lineTable.getLineInfoAtIndex(lineIndex);

				if( currentParagraphInfo == null ){
					currentParagraphInfo = paraTable.AddParagraphInfoToLast();
					currentParagraphInfo.startLine = new ParagraphInfo.LineLocation(i,lineIndex);
					// The paragraph shares its first line's StringWithStrokes, which is where its
					// style is read from.
					currentParagraphInfo.stringWsReferingParagraphStyle = oLineInfo.stringWsReferingParagraphStyle;
					
					this.setDataToParagraphInfo( currentParagraphInfo, oLineInfo.getParagraphStyle() );
				}
				
				// A table's last line closes the paragraph even without an end-of-paragraph mark.
				// The break then moves to the next table.
				if(  oLineInfo.endOfParagraph || (lineIndex + 1) >= lineCount){
					currentParagraphInfo.endLine = new ParagraphInfo.LineLocation(i,lineIndex);

					if( (lineIndex + 1) >= lineCount){
						currentParagraphInfo = null;
						break;	//	ParaInfoはこのLineTableで終わる
					}else{
						currentParagraphInfo = null;
					}
				}
			} while( ++lineIndex < lineCount );
		}
		// Returns the same table it was given, now filled.
		return paraTable;
	}
	
	/**
	 * The data argument is ignored by this default.
	 */
	protected ParagraphTable newInstance(Object data){
		return new ParagraphTable();
	}

	/**
	 * Hook called once per new paragraph with its first line's style; it does nothing by default.
	 */
	protected void setDataToParagraphInfo(ParagraphInfo paraInfo, ParagraphStyle oParagStyle) {
	}
}
