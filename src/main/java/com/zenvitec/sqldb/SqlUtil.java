/*
 * Stores a SQLite database as one byte stream and rebuilds it, plus helpers that build SQL and run
 * prepared statements. serializeDatabase writes, for each table, its name, the SQL that recreates
 * it, its columns, its row count and every cell. deserializeDatabase reads those values back in
 * exactly the same order, running the stored SQL and inserting the rows. Both go through one
 * shared PlainValueSerializer and the helpers below, which open and close a statement per call.
 * Reads advance a shared offset, so any change to the write order must be mirrored in the read
 * order.
 */
package com.zenvitec.sqldb;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.mutable.MutableInt;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.df.model.PlainValueSerializer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SqlUtil
{
	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private SqlUtil()
	{

	}

	/// SQLiteファイルのパスを生成する
	public static String generateDatabaseFilePathWithDocumentId(String documentId)
	{
		final File privateDir = CmUtils.getPrivateDataDirectory();
		//カスタムDataField用DB作成ディレクトリ
		final File sqlDir = new File(privateDir, "sqldb");
		// mkdirs returns false when the directory already exists, so isDirectory tells that case
		// apart from a real failure.
		if (!sqlDir.mkdirs() && !sqlDir.isDirectory())
		{
			throw new CmException("SQLDB0003", String.format(Locale.US, "cannot create cache directory: %s", sqlDir));
		}
		String filePath;
		try
		{
			// For documentId "abc" this gives the canonical form of privateDir/sqldb/abc.ctagdb.
			filePath = (new File(sqlDir, String.format(Locale.US, "%s.%s", documentId, "ctagdb"))).getCanonicalPath();
		}
		catch (IOException e)
		{
			throw new CmException("SQLDB0003", e.getMessage(), e);
		}
		return filePath;
	}

	/// SqlDatabaseをByteDataに変換します。
	public static void serializeDatabase(final SqlDatabase database,
		final ByteData data,
		List<String> tableNameList,
		Map<String, List<String>> createSqlByTableDictionary) throws SqlDatabaseException
	{
		final Date startTime = new Date();

		// Turning off auto-commit opens a transaction, so the count and the row reads below see
		// one consistent state.
		database.setAutoCommit(false);

		try
		{
			database.lock();

			final PlainValueSerializer serializer = new PlainValueSerializer(null);

			// トランザクション内の処理
			// データをByteDataに変換する

			serializer.writeValue(tableNameList.size(), data);

			for (final String tableName : tableNameList)
			{
				// テーブル名。
				serializer.writeValue(tableName, data);


				// テーブルを復元するSQL文リスト。
				final List<String> sqlList = createSqlByTableDictionary.get(tableName);
				serializer.writeValue(sqlList.size(), data);

				for (final String sql : sqlList)
				{
					serializer.writeValue(sql, data);
				}


				// 列情報。
				final List<SqlColumnInfo> columnInfoList = database.getColumnInfos(tableName);

				serializer.writeValue(columnInfoList.size(), data);

				for (final SqlColumnInfo columnInfo : columnInfoList)
				{
					// 列名。
					serializer.writeValue(columnInfo.name(), data);

					// 列の型。
					serializer.writeValue(columnInfo.type().getValue(), data);
				}


				// データ件数。
				final String selectAllRowCountSql = generateSelectCountSqlForTableName(tableName);

				// The count(*) result is written before the rows, so the reader knows how many
				// rows to read back.
				selectAggregateWithAction(new SqlConsumer<Integer>()
				{
					@Override
					public void accept(Integer rowCount) throws SqlDatabaseException
					{
						serializer.writeValue(rowCount, data);
					}
				}, database, selectAllRowCountSql, null);


				// データ。
				final String selectAllSql = generateSelectAllSqlForTableName(tableName, columnInfoList);

				selectWithAction(new SqlConsumer<SqlResultSet>()
				{
					@Override
					public void accept(SqlResultSet resultSet) throws SqlDatabaseException
					{
						// Result-set columns are 1-based, so column i of columnInfoList is read at
						// i + 1.
						for (int i = 0, l = columnInfoList.size(); i < l; i += 1)
						{
							// 列情報の型。
							SqlColumnType columnType = columnInfoList.get(i).type();

							// 列情報の型が未指定であるならば、カラムの実際の型を書き込む。
							if (columnType == SqlColumnType.SQL_COLUMN_TYPE_ANY)
							{
								// For an ANY column a type tag is written before every cell, taken
								// from that cell's actual type, and the switch below uses it.
								columnType = resultSet.type(i + 1);

								serializer.writeValue(columnType.getValue(), data);
							}

							// NULLは特別扱い。
							if (resultSet.type(i + 1) == SqlColumnType.SQL_COLUMN_TYPE_NULL)
							{
								serializer.writeValue(null, data);
							}
							else
							{
								switch (columnType)
								{
								case SQL_COLUMN_TYPE_INTEGER:
									serializer.writeValue(resultSet.getLong(i + 1), data);
									break;
								case SQL_COLUMN_TYPE_REAL:
									serializer.writeValue(resultSet.getDouble(i + 1), data);
									break;
								case SQL_COLUMN_TYPE_TEXT:
									serializer.writeValue(resultSet.getString(i + 1), data);
									break;
								case SQL_COLUMN_TYPE_BLOB:
									serializer.writeValue(new Blob(resultSet.getBlob(i + 1), "application/octet-stream"), data);
									break;
								// Any type without a case here, such as a still-unresolved type,
								// is written as null.
								default:
									serializer.writeValue(null, data);
									break;
								}
							}
						}
					}
				}, database, selectAllSql, null);
			}
		}
		finally
		{
			// The transaction was only used for reading, so it is rolled back on both success and
			// failure to end it.
			database.rollback();
		}

		final Date endTime = new Date();

		CmLog.debug("SQLデータベースモデルの保存時間=%d[ms]", endTime.getTime() - startTime.getTime());
	}

	/// ByteDataをSqlDatabaseに変換します。
	public static void deserializeDatabase(final SqlDatabase database,
		final byte[] data,
		int offset,
		List<String> refTableNameList,
		Map<String, List<String>> refCreateSqlByTableDictionary) throws SqlDatabaseException
	{
		final Date startTime = new Date();

		database.setAutoCommit(false);

		try
		{
			final PlainValueSerializer serializer = new PlainValueSerializer(null);

			// トランザクション内の処理
			// ByteDataをデータに変換する
			final MutableInt off = new MutableInt(offset);

			// Each cast needs the value read to be of the matching boxed type; otherwise the
			// ClassCastException is caught below and wrapped.
			final int tableCount = (int)serializer.readValue(data, off);

			for (int i = 0; i < tableCount; i += 1)
			{
				// テーブル名。
				final String tableName = (String)serializer.readValue(data, off);


				// テーブルを復元するSQL文リスト。
				final int sqlCount = (int)serializer.readValue(data, off);
				final List<String> sqlList= new ArrayList<>();


				// テーブルを復元するSQL文リストをSQLDBに適用。

				for (int j = 0; j < sqlCount; j += 1)
				{
					final String sql = (String)serializer.readValue(data, off);
					sqlList.add(sql);

					// Each stored statement runs as soon as it is read, so the table exists before
					// its rows are inserted.
					database.executeUpdate(sql);
				}


				// テーブル復元要求を受け取っている場合。

				if (refTableNameList != null && !refTableNameList.contains(tableName))
				{
					refTableNameList.add(tableName);

					if (refCreateSqlByTableDictionary != null)
					{
						refCreateSqlByTableDictionary.put(tableName, sqlList);
					}
				}


				// 列情報。
				final List<SqlColumnInfo> columnInfoList = new ArrayList<>();
				final int columnCount = (int)serializer.readValue(data, off);

				for (int index = 0; index < columnCount; index += 1)
				{
					// 列名。
					final String columnName = (String)serializer.readValue(data, off);

					// 列の型。
					final SqlColumnType columnType = SqlColumnType.enumOf((int)serializer.readValue(data, off));

					columnInfoList.add(new SqlColumnInfoImpl(columnName, columnType));
				}


				// データ件数。
				final int rowCount = (int)serializer.readValue(data, off);


				// データ。
				final String insertSql = generateInsertSqlForTableName(tableName, columnInfoList);

				// The function ignores its index and reads from the shared off, so its calls must
				// happen in row order. They match the row-major order the writer used.
				insertWithAction(new SqlFunction<Integer, Object[]>()
				{
					@Override
					public Object[] apply(Integer index) throws SqlDatabaseException
					{
						final List<Object> rowObjectList = new ArrayList<>();

						for (SqlColumnInfo columnInfo : columnInfoList)
						{
							// 列情報の型が未指定であるならば、カラムの実際の型を読み込む。
							if (columnInfo.type() == SqlColumnType.SQL_COLUMN_TYPE_ANY)
							{
								// Reading this tag moves off past the per-cell type tag written
								// for ANY columns, so the next read lands on the cell value.
								final SqlColumnType columnType = SqlColumnType.enumOf((int)serializer.readValue(data, off));
							}

							final Object columnObject = serializer.readValue(data, off);

							rowObjectList.add(columnObject);
						}

						return rowObjectList.toArray();
					}
				}, database, insertSql, rowCount);
			}

			// The commit comes only after every table is restored. Any failure rolls back all the
			// tables together and is rethrown as SqlDatabaseException.
			database.commit();
		}
		catch (Exception e)
		{
			database.rollback();

			throw new SqlDatabaseException(e);
		}
		finally
		{
			// Running this in finally means the elapsed time is logged whether the load succeeds
			// or fails.
			final Date endTime = new Date();

			CmLog.debug("SQLデータベースモデルの読込時間=%d[ms]", endTime.getTime() - startTime.getTime());
		}
	}

	/// 該当テーブルに対して、COUNTするSQLを生成して返す。
	public static String generateSelectCountSqlForTableName(String tableName)
	{
		// The table name goes in unquoted, unlike the quoted column names in the builders below.
		return String.format("SELECT count(*) FROM %s", tableName);
	}

	/// 該当テーブルすべてを選択するSQLを生成して返す。
	public static String generateSelectAllSqlForTableName(String tableName, List<SqlColumnInfo> columnInfoList)
	{
		final StringBuilder sqlBuilder = new StringBuilder();

		for (SqlColumnInfo columnInfo : columnInfoList)
		{
			if (sqlBuilder.length() > 0)
			{
				sqlBuilder.append(",");
			}

			// For columns a and b on table t, the final result is SELECT "a","b" FROM t.
			sqlBuilder.append(String.format("\"%s\"", columnInfo.name()));
		}

		// An empty column list gives null, not an SQL string.
		if (sqlBuilder.length() <= 0)
		{
			return null;
		}

		sqlBuilder.insert(0, "SELECT ");
		sqlBuilder.append(String.format(" FROM %s", tableName));

		return sqlBuilder.toString();
	}

	/// 該当テーブルにcolumnInfoListの順で値を挿入するSQLを生成して返す。
	public static String generateInsertSqlForTableName(String tableName, List<SqlColumnInfo> columnInfoList)
	{
		final StringBuilder sqlBuilder = new StringBuilder();

		for (int i = 0, l = columnInfoList.size(); i < l; i += 1)
		{
			final SqlColumnInfo columnInfo = columnInfoList.get(i);

			if (i > 0)
			{
				sqlBuilder.append(",");
			}

			sqlBuilder.append(String.format("\"%s\"", columnInfo.name()));
		}

		// For columns a and b on table t this builds INSERT INTO t ("a","b") VALUES (?,?). An
		// empty list gives INSERT INTO t () VALUES ().
		sqlBuilder.insert(0, String.format("INSERT INTO %s (", tableName));
		sqlBuilder.append(") VALUES (");

		for (int i = 0, l = columnInfoList.size(); i < l; i += 1)
		{
			if (i > 0)
			{
				sqlBuilder.append(",");
			}

			sqlBuilder.append("?");
		}

		sqlBuilder.append(")");

		return sqlBuilder.toString();
	}

	/// 結果セットの先頭行から集計値を取得し、consumerに渡す。
	public static void selectAggregateWithAction(SqlConsumer<Integer> consumer,
		SqlDatabase database,
		String sql,
		Object[] arguments) throws SqlDatabaseException
	{
		SqlResultSet resultSet = null;
		SqlPreparedStatement statement = null;

		try
		{
			statement = database.prepareStatement(sql);

			resultSet = statement.executeQuery(arguments);

			// If the query returns no rows, the consumer gets 0.
			int value = 0;

			if (resultSet.next())
			{
				value = resultSet.getInt(1);
			}

			// The query runs even when consumer is null; only the callback is skipped.
			if (consumer != null)
			{
				consumer.accept(value);
			}
		}
		finally
		{
			// The result set is closed before the statement that produced it, and each close runs
			// only if that object was created.
			if (resultSet != null)
			{
				resultSet.close();
			}

			if (statement != null)
			{
				statement.close();
			}
		}
	}

	/// SQLコマンドを持つすべての結果セットから、1データごと、順次処理を行う。
	public static void selectWithAction(SqlConsumer<SqlResultSet> consumer, SqlDatabase database, String sql, Object[] arguments) throws SqlDatabaseException
	{
		SqlResultSet resultSet = null;
		SqlPreparedStatement statement = null;

		try
		{
			statement = database.prepareStatement(sql);

			resultSet = statement.executeQuery(arguments);

			// The same result set is passed on each row, so the consumer must read the current row
			// before returning.
			while (resultSet.next())
			{
				if (consumer != null)
				{
					consumer.accept(resultSet);
				}
			}
		}
		finally
		{
			if (resultSet != null)
			{
				resultSet.close();
			}

			if (statement != null)
			{
				statement.close();
			}
		}
	}

	/// count行分、functionが返す値でINSERT文を実行する。
	public static void insertWithAction(SqlFunction<Integer, Object[]> function,
		SqlDatabase database,
		String sql,
		int count) throws SqlDatabaseException
	{
		SqlPreparedStatement statement = null;

		try
		{
			statement = database.prepareStatement(sql);

			// If count is zero or negative, the statement is prepared but nothing is inserted.
			// Each row's values come from one function call, bound in the order of the
			// placeholders.
			for (int i = 0; i < count; i += 1)
			{
				if (function != null)
				{
					final Object[] arguments = function.apply(i);

					statement.executeUpdate(arguments);
				}
			}
		}
		finally
		{
			if (statement != null)
			{
				statement.close();
			}
		}
	}
}
