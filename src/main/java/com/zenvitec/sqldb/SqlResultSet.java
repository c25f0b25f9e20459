package com.zenvitec.sqldb;

import java.util.Date;

/**
 * SELECT文を実行した結果を保持するResultSet。
 *
 */
public interface SqlResultSet {
	
	/**
	 * 内部で保持している各種リソースを開放する。
	 * カーソルがEOFに達している場合やExceptionが発生した場合など
	 * ResultSetの保持する必要が無くなった時点で必ず呼び出さなくてはならない。
	 * 
	 * @throws SqlDatabaseException
	 */
    public void close() throws SqlDatabaseException;
    
    /**
     * カラム数を取得する。
     * 
     * @return カラム数
     * @throws SqlDatabaseException
     */
    public int count() throws SqlDatabaseException;
    
    /**
     * カラム名を取得する。
     * 
     * @param index カラムのインデックスを指定する。
     * @return カラム名
     * @throws SqlDatabaseException
     */
    public String name(int index) throws SqlDatabaseException;
    
    /**
     * カラムのタイプを取得する。
     * 
     * @param index カラムのインデックスを指定する。
     * @return カラムのタイプ
     * @throws SqlDatabaseException
     * @see SqlColumnType
     */
    public SqlColumnType type(int index) throws SqlDatabaseException;
    
    /**
     * BLOB型として値を取得する。
     * 
     * @param index カラムのインデックスを指定する。
     * @return 取得した値
     * @throws SqlDatabaseException
     */
    public byte[] getBlob(int index) throws SqlDatabaseException;
    
    /**
     * Date型（float型）として値を取得する。
     * 
     * @param index カラムのインデックスを指定する。
     * @return 取得した値
     * @throws SqlDatabaseException
     */
    public Date getDate(int index) throws SqlDatabaseException;
    
    /**
     * boolean型（long型）として値を取得する。
     * 
     * @param index カラムのインデックスを指定する。
     * @return 取得した値
     * @throws SqlDatabaseException
     */
    public boolean getBoolean(int index) throws SqlDatabaseException;
    
    /**
     * char型（long型）として値を取得する。
     * 
     * @param index カラムのインデックスを指定する。
     * @return 取得した値
     * @throws SqlDatabaseException
     */
    public char getChar(int index) throws SqlDatabaseException;
    
    /**
     * short型（long型）として値を取得する。
     * 
     * @param index カラムのインデックスを指定する。
     * @return 取得した値
     * @throws SqlDatabaseException
     */
    public short getShort(int index) throws SqlDatabaseException;
    
    /**
     * int型（long型）として値を取得する。
     * 
     * @param index カラムのインデックスを指定する。
     * @return 取得した値
     * @throws SqlDatabaseException
     */
    public int getInt(int index) throws SqlDatabaseException;
    
    /**
     * long型（long型）として値を取得する。
     * 
     * @param index カラムのインデックスを指定する。
     * @return 取得した値
     * @throws SqlDatabaseException
     */
    public long getLong(int index) throws SqlDatabaseException;
    
    /**
     * float型（double型）として値を取得する。
     * 
     * @param index カラムのインデックスを指定する。
     * @return 取得した値
     * @throws SqlDatabaseException
     */
    public float getFloat(int index) throws SqlDatabaseException;
    
    /**
     * double型（double型）として値を取得する。
     * 
     * @param index カラムのインデックスを指定する。
     * @return 取得した値
     * @throws SqlDatabaseException
     */
    public double getDouble(int index) throws SqlDatabaseException;
    
    /**
     * String型（text型）として値を取得する。
     * 
     * @param index カラムのインデックスを指定する。
     * @return 取得した値
     * @throws SqlDatabaseException
     */
    public String getString(int index) throws SqlDatabaseException;
    
    /**
     * カーソルを一段下に動かす。
     * 
     * @return 次のレコードがある場合は[true]が返却される。
     * @throws SqlDatabaseException
     */
    public boolean next() throws SqlDatabaseException;
    
}
