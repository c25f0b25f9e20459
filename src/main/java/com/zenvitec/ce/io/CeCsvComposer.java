/*
 * Builds CSV text piece by piece and passes each piece straight to a handler supplied by the
 * caller, without buffering. For each row, a caller calls startRow, then cell once per column,
 * then endRow. The separators and the set of characters that force quoting are shared state, read
 * again on every cell call. A cell that contains CR, LF, a double quote or the column separator is
 * wrapped in quotes, and any quotes inside it are doubled.
 */
package com.zenvitec.ce.io;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.StringUtils;

public class CeCsvComposer
{
    public interface CeCsvComposerHandler
    {
        public void write( String csvText );
    }

    private CeCsvComposerHandler _handler = null;
    private String _lineSeparator = "\r\n";
    private char _columnSeparator = ',';
    private CharacterSet _charactersShouleBeEnclosed = new CharacterSet( "\r\n\"," );
    private boolean _firstColumn;

    public char getColumnSeparator()
    {
        return _columnSeparator;
    }

    /**
     * Also rebuilds the set of characters that force quoting, so call it before the first cell
     * of a document.
     */
    public void setColumnSeparator( char value )
    {
        _columnSeparator = value;
        _charactersShouleBeEnclosed = new CharacterSet( String.format( "\r\n\"%c", value ) );
    }

    public String getLineSeparator()
    {
        return _lineSeparator;
    }

    public void setLineSeparator( String lineSeparator )
    {
        _lineSeparator = lineSeparator;
    }

    public void setHandler( CeCsvComposerHandler handler )
    {
        _handler = handler;
    }

    public void startRow()
    {
        _firstColumn = true;
    }

    public void cell( String cellText )
    {
        // _firstColumn starts false, so a cell written without a prior startRow is preceded by a
        // separator.
        if( ! _firstColumn )
            _handler.write(  String.valueOf( _columnSeparator ) );

        // 囲い込む文字を含む場合は '"' を '""' にエスケープして '"' で囲む
        if( StringUtils.indexOfCharacterSet( cellText, _charactersShouleBeEnclosed ) >= 0 )
        {
            // Example: the cell a"b,c is written as "a""b,c".
            String s = cellText.replace( "\"", "\"\"" );
            _handler.write( String.format( "\"%s\"", s ) );
        }
        else {
            _handler.write( cellText );
        }

        _firstColumn = false;
    }

    public void endRow()
    {
        // Nothing here resets _firstColumn, so the next row also needs startRow before its first
        // cell.
        _handler.write( _lineSeparator );
    }
}
