/*
 * Keeps a model's content in an SQL database file and moves it between three forms: a live
 * database, the byte data the model saves and loads, and an XML file. Tables are registered with
 * their create statements in an ordered list and a map, and createDatabase replays those
 * statements. Loading either reopens an existing file or rebuilds the database from saved bytes,
 * then runs a registered converter when the version is below the required one. Once its delegate
 * is set, the database calls back through databaseDidChange, which marks both the model and the
 * database as modified. writeTo and readFrom walk the same element tree in matching order: tables,
 * then table, then creates, columnInfos and rows.
 */
package com.zenvitec.sqldb;

import android.util.Base64;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.Model;
import com.zenvitec.df.model.ModelManager;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerImportContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts both as the model and as its database's delegate, so the same object receives change
 * callbacks from the database it owns.
 */
public class SqlModelImpl extends Model
	implements SqlModel, SqlDatabaseDelegate{
	
	
	/**
	 * Every generated element uses this namespace, and parsing passes over children in any other
	 * namespace.
	 */
	private static final String SQL_CV_NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/sqldb/1.0";
	
	/**
	 * Element names of the XML form. tables holds table elements. Each table has creates of
	 * statement texts, columnInfos of columnInfo entries and rows of row elements. Each row holds
	 * one column element per column info, in order.
	 */
	private static final String SQL_CV_ELEMENT_TABLES = "tables";
	private static final String SQL_CV_ELEMENT_TABLE = "table";
	private static final String SQL_CV_ELEMENT_CREATES = "creates";
	private static final String SQL_CV_ELEMENT_STATEMENT = "statement";
	private static final String SQL_CV_ELEMENT_COLUMN_INFOS = "columnInfos";
	private static final String SQL_CV_ELEMENT_COLUMN_INFO = "columnInfo";
	private static final String SQL_CV_ELEMENT_ROWS = "rows";
	private static final String SQL_CV_ELEMENT_ROW = "row";
	private static final String SQL_CV_ELEMENT_COLUMN = "column";
	
	/**
	 * Attributes are set without a namespace. count is set on rows, and type on columnInfo and on
	 * the values of ANY-typed columns. null marks a null value.
	 */
	private static final String SQL_CV_ATTRIBUTE_NAME = "name";
	private static final String SQL_CV_ATTRIBUTE_COUNT = "count";
	private static final String SQL_CV_ATTRIBUTE_TYPE = "type";
	private static final String SQL_CV_ATTRIBUTE_NULL = "null";
	
	
	/**
	 * Null until it is set or until prepareDatabase generates one from a random UUID. It is also
	 * the file that gets deleted when the database is closed on unload or destruct.
	 */
	private String databaseFilePath = null;
	/**
	 * Null whenever the database is closed; getDatabase, saveAdditionalContent and writeTo create
	 * it on demand.
	 */
	private SqlDatabaseImpl databaseInstance = null;
	/**
	 * Registration order here decides the order in which tables are created and written to XML;
	 * each name maps to its create statements in the next field.
	 */
	private List<String> tableNames = new ArrayList<String>();
	private Map<String, List<String>> tableNameToCreateSqls = new HashMap<String, List<String>>();
	/**
	 * Run on load when getVersion() is below requiredVersion, with this model and the open
	 * database as arguments.
	 */
	private SqlConsumer2<SqlModel, SqlDatabase> converterBlock = null;
	private int requiredVersion = 0;
	/**
	 * Set by databaseDidChange, and cleared after a save or after loading from an existing file.
	 */
	private boolean databaseModified = false;
	/**
	 * Created lazily by addDelegate and guarded by synchronizing on this instance.
	 */
	private List<SqlModelDelegate> delegates = null;
	
	
	SqlModelImpl(ModelManager manager, int index) {
		super(manager, index);
	}

	@Override
	public void destruct() {
		if (this.databaseInstance != null) {
			this.fireDatabaseWillClose();
			try {
				this.databaseInstance.close();
			} catch (SqlDatabaseException e) {
			}
			this.fireDatabaseDidClosse();
			this.removeDatabaseFileAtPath(this.databaseFilePath);
		}
		this.databaseFilePath = null;
		this.databaseInstance = null;
		this.tableNames = null;
		this.tableNameToCreateSqls = null;
		this.converterBlock = null;
		this.delegates = null;
		super.destruct();
	}

	@Override
	public String getDatabaseFilePath() {
		return this.databaseFilePath;
	}

	@Override
	public void setDatabaseFilePath(String databaseFilePath) {
		this.databaseFilePath = databaseFilePath;
	}

	/**
	 * Read-only views that still follow later registrations, because they wrap the live
	 * collections.
	 */
	public List<String> tableNames() {
		return Collections.unmodifiableList(this.tableNames);
	}

	public Map<String, List<String>> tableNameToCreateSqls() {
		return Collections.unmodifiableMap(this.tableNameToCreateSqls);
	}

	@Override
	public void registTableName(String tableName, List<String> createSqls) {
		if (!this.tableNames.contains(tableName)) {
			this.tableNames.add(tableName);
		}
		this.tableNameToCreateSqls.put(tableName, new ArrayList<String>(createSqls));
	}

	@Override
	public void removeTableName(String tableName) {
		this.tableNames.remove(tableName);
		this.tableNameToCreateSqls.remove(tableName);
	}

	@Override
	public void registDataConverterBlock(SqlConsumer2<SqlModel, SqlDatabase> converterBlock, int requiredVersion) {
		this.converterBlock = converterBlock;
		this.requiredVersion = requiredVersion;
	}

	@Override
	public void addDelegate(SqlModelDelegate delegate) {
		synchronized(this) {
			if (this.delegates == null) {
				this.delegates = new ArrayList<SqlModelDelegate>();
			}
			if (delegate != null) {
				this.delegates.add(delegate);
			}
		}
	}

	@Override
	public void removeDelegate(SqlModelDelegate delegate) {
		synchronized(this) {
			if (delegate != null && this.delegates != null) {
				// Walks backwards so that removing an entry does not skip the next one. Every
				// entry identical to the given delegate is dropped, not one that merely equals it.
				for (int i = this.delegates.size()-1; i >= 0; i--) {
					if (this.delegates.get(i) == delegate) {
						this.delegates.remove(i);
					}
				}
				this.delegates.remove(delegate);
			}
		}
	}
	
	@Override
	public void rememberContentModified() {
		super.rememberContentModified();
	}

	@Override
	public SqlDatabase getDatabase() throws SqlDatabaseException {
		if (this.databaseFilePath == null) {
			throw new IllegalStateException("databaseFilePath is null");
		}
		
		super.readyContent();
		
		if (this.databaseInstance == null) {
			this.createDatabase();
		}
		
		return this.databaseInstance;
	}
	
	
	@Override
	protected void saveAdditionalContent(ByteData byteData) {
		try {
			// Creates the database first if it was never opened. Failures are only logged and
			// leave databaseModified unchanged.
			if (this.databaseInstance == null) {
				this.createDatabase();
			}
			SqlUtil.serializeDatabase(this.databaseInstance, byteData, this.tableNames, this.tableNameToCreateSqls);
			this.databaseModified = false;
		}
		catch (SqlDatabaseException e) {
			CmLog.error(String.format("saveAdditionalContent failed: %s", e));
		}
	}
	
	@Override
	protected void loadAdditionalContent(byte[] byteData, int offset) {
		try {
			File file = new File(this.databaseFilePath);
			if (file.exists() && file.isFile() && file.canRead()) {
				this.prepareDatabase();
				if (this.getVersion() < this.requiredVersion) {
					this.converterBlock.accept(this, this.databaseInstance);
				}
				this.databaseModified = false;
			}
			else {
				this.prepareDatabase();
				SqlUtil.deserializeDatabase(this.databaseInstance, byteData, offset, this.tableNames, this.tableNameToCreateSqls);
				if (this.getVersion() < this.requiredVersion) {
					this.converterBlock.accept(this, this.databaseInstance);
					// Marks the model modified so the converted data is saved again. The open-file
					// branch above instead clears the flag, even after a conversion.
					this.databaseDidChange(this.databaseInstance);
				}
			}
			
			// Attached last, because prepareDatabase leaves the delegate null. Inserts done while
			// deserializing or converting therefore reach databaseDidChange only through the
			// explicit call above.
			this.databaseInstance.setDelegate(this);
		}
		catch (SqlDatabaseException e) {
			CmLog.error(String.format("loadAdditionalContent failed: %s", e));
		}
	}
	
    @Override
    protected void unloadAdditionalContent() {
    	// The delegate is detached before closing so the close cannot report changes. Delegates
    	// receive databaseDidClosse even if close throws. Afterwards the file is deleted and the
    	// instance is dropped, so the next access creates a new one.
    	if (this.databaseInstance != null) {
			this.databaseInstance.setDelegate(null);
			try {
				this.fireDatabaseWillClose();
				this.databaseInstance.close();
			} catch (SqlDatabaseException e) {
			} finally {
				this.fireDatabaseDidClosse();
			}
			
			this.removeDatabaseFileAtPath(this.databaseFilePath);
        }
    	this.databaseInstance = null;
    }
	
	
	@Override
	protected void importAdditionalContent(Model srcModel, ModelManagerImportContext importContext) {
		// do nothing
	}

	@Override
	protected void cleanupAdditionalContent(ModelManagerCleanupContext cleanupContext) {
		// do nothing
	}
	
	
	@Override
	public void databaseDidChange(SqlDatabase db) {
		// Called by the database after a change once this model is its delegate; it flags both the
		// base model's content and the database as modified.
		this.rememberContentModified();
		this.databaseModified = true;
	}

	@Override
	public boolean isDatabaseModified() {
		return this.databaseModified;
	}
	
	void removeDatabaseFileAtPath(String path) {
		// An empty path is skipped and directories are never deleted; the result of delete is
		// ignored.
		if (0 < path.length()) {
			File file = new File(path);
			if (file.exists() && !file.isDirectory()){
				file.delete();
			}
		}
	}
	
	void createTables() throws SqlDatabaseException {
		// Runs every registered create statement in registration order, each in its own prepared
		// statement. The caller owns the surrounding transaction.
		for (String tableName : this.tableNames) {
			for (String createSql : this.tableNameToCreateSqls.get(tableName)) {
				SqlPreparedStatement stmt = SqlFactory.instance().createPreparedStatement(this.databaseInstance, createSql);
				stmt.executeUpdate();
				stmt.close();
			}
		}
	}
	
	void createDatabase() throws SqlDatabaseException {
		// Does nothing if an instance is already open.
		if (this.databaseInstance == null) {
			this.prepareDatabase();
			// All tables are created in one transaction, so a failure in any statement rolls them
			// all back. The delegate is attached only after the commit, so creating tables does
			// not mark the model modified.
			this.databaseInstance.setAutoCommit(false);
			try {
				this.createTables();
				this.databaseInstance.commit();
				this.databaseInstance.setDelegate(this);
			} catch (Throwable e) {
				this.databaseInstance.rollback();
				throw new SqlDatabaseException(e);
			}
		}
	}
	
	static public String randomUUID() {
		// The uppercase form of a random UUID, used as the base for a new database file path.
		return UUID.randomUUID().toString().toUpperCase();
	}
	
	void prepareDatabase() throws SqlDatabaseException {
		if (this.databaseFilePath == null) {
			this.databaseFilePath = SqlFactory.instance().createDatabaseFilePath(SqlModelImpl.randomUUID());
        }
        
        // Opens a new instance with no delegate attached; callers decide when change callbacks
        // should start.
        this.databaseInstance = new SqlDatabaseImpl(this.databaseFilePath);
        this.databaseInstance.setDelegate(null);
        this.databaseInstance.open();
	}
	
	void fireDatabaseWillClose() {
		// Locks this instance so notification cannot overlap addDelegate or removeDelegate; null
		// entries are skipped.
		synchronized(this) {
			if (this.delegates != null) {
				for (SqlModelDelegate delegate : this.delegates) {
					if (delegate != null){
						delegate.databaseWillClose(this.databaseInstance);
					}
				}
			}
		}
	}
	/**
	 * Same locking and null skipping as fireDatabaseWillClose, but sent after the close, with no
	 * database argument.
	 */
	void fireDatabaseDidClosse() {
		synchronized(this) {
			if (this.delegates != null) {
				for (SqlModelDelegate delegate : this.delegates) {
					if (delegate != null){
						delegate.databaseDidClose();
					}
				}
			}
		}
	}

	@Override
	public void writeTo(File file, CvDirectoryConvertContext context,
			SqlConsumer2<IModel, SqlDatabase> preProcessBlock) throws SqlDatabaseException {

		// Makes the content ready and opens the database if needed, exactly as getDatabase does,
		// before exporting.
		super.readyContent();
		
		if (this.databaseInstance == null) {
			this.createDatabase();
		}
		
		// An immediate transaction holds the write lock for the whole export. The final rollback
		// discards anything preProcessBlock changed, so the export sees the pre-processed data
		// while the stored database stays unchanged.
		this.databaseInstance.setAutoCommit(false);
		
		try {
			this.databaseInstance.beginImmediate();
		} catch (Throwable e) {
			throw new CmException("SQLDB0034", "failed to begin immediate transaction", e);
		}

		try {

			if (preProcessBlock != null) {
				preProcessBlock.accept(this, this.databaseInstance);
			}
			
			Document doc = XmlUtils.newDocument();
			doc.appendChild(this.generateTablesElement(doc, context));
			
			XmlUtils.saveXMLFile(doc, file);
			
		} finally {
			this.databaseInstance.rollback();
		}
	}

	@Override
	public void readFrom(File file, CvDirectoryConvertContext context) throws SqlDatabaseException {

		// Loads the XML before opening a database, so an unreadable file fails before any state
		// changes.
		Document doc = XmlUtils.loadXMLFile(file);
		
		this.prepareDatabase();
		
		// Registrations are rebuilt from the XML as tables are parsed, so the old list must not
		// remain.
		this.tableNames.clear();
		this.tableNameToCreateSqls.clear();
		
		this.databaseInstance.setAutoCommit(false);
		boolean committed = false;
		try {

			Element elem = doc.getDocumentElement();
			// The root must be tables in the namespace above; anything else fails before any table
			// is created.
			if (!SQL_CV_ELEMENT_TABLES.equals(elem.getLocalName()) || !SQL_CV_NAMESPACE_URI.equals(elem.getNamespaceURI())) {
				throw new CmException("SQLDB0007", String.format(Locale.US, 
						"failed to read xml: {%s}%s (expected {%s}%s)", 
						elem.getNamespaceURI(), elem.getLocalName(), SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_TABLES));
			}
			
			this.parseTablesElement(elem, context);
			
			this.databaseInstance.commit();
			committed = true;
			
		} catch (Throwable e) {
			throw new CmException("SQLDB0008", e.getMessage(), e);
		} finally {
			if (!committed) {
				this.databaseInstance.rollback();
			}
		}
	}
	
	Element generateTablesElement(Document doc, CvDirectoryConvertContext context)
			throws SqlDatabaseException {
		
		// Produces one table element per registered name, in registration order; tables that are
		// not registered are not exported.
		Element elem = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_TABLES);
		
		for (String tableName : this.tableNames) {
			elem.appendChild(this.generateTableElement(doc, context, tableName));
		}
		
		return elem;
	}

	void parseTablesElement(Element element, CvDirectoryConvertContext context) 
			throws SqlDatabaseException {
		
		// Only direct children that match table and the namespace are parsed; text nodes and other
		// elements are passed over.
		NodeList tableElements = element.getChildNodes();
		int length = tableElements.getLength();
		for (int i = 0; i < length; i++) {
			Node node = tableElements.item(i);
			if (SQL_CV_ELEMENT_TABLE.equals(node.getLocalName()) &&
					SQL_CV_NAMESPACE_URI.equals(node.getNamespaceURI())) {
				this.parseTableElement((Element)node, context);
			}
		}
	} 

	Element generateTableElement(Document doc, CvDirectoryConvertContext context,
			String tableName) throws SqlDatabaseException {
		
		// Column infos are read from the live database once and shared by the columnInfos element
		// and the row values, so both describe the columns in the same order.
		List<SqlColumnInfo> columnInfos = this.databaseInstance.getColumnInfos(tableName);
		
		Element elem = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_TABLE);
		elem.setAttributeNS(null, SQL_CV_ATTRIBUTE_NAME, tableName);
		
		elem.appendChild(this.generateCreatesElement(doc, context, tableName));
		elem.appendChild(this.generateColumnInfosElement(doc, context, columnInfos));
		elem.appendChild(this.generateRowsElement(doc, context, tableName, columnInfos));
		
		return elem;
	}

	void parseTableElement(Element element, CvDirectoryConvertContext context)
			throws SqlDatabaseException {
		
		// Uses only the first creates, columnInfos and rows child, always in that order, whatever
		// their order in the XML. Running creates first both registers the table and executes its
		// statements, so the table exists before rows are inserted. A missing creates element
		// leaves the table unregistered, and missing or empty columnInfos fails the whole read.
		String tableName = element.getAttributeNS(null, SQL_CV_ATTRIBUTE_NAME);
		if (tableName == null || tableName.length() <= 0) {
			throw new CmException("SQLDB0009", "failed to read table name");
		}
		
		NodeList createsElements = element.getChildNodes();
		int createsLength = createsElements.getLength();
		for (int i = 0; i < createsLength; i++) {
			Node node = createsElements.item(i);
			if (SQL_CV_ELEMENT_CREATES.equals(node.getLocalName()) &&
					SQL_CV_NAMESPACE_URI.equals(node.getNamespaceURI())) {
				List<String> sqls = this.parseCreatesElement((Element)node, context, tableName);
				this.registTableName(tableName, sqls);
				break;
			}
		}
		
		List<SqlColumnInfo> columnInfos = null;
		NodeList columnInfosElement = element.getChildNodes();
		int columnInfosLength = columnInfosElement.getLength();
		for (int i = 0; i < columnInfosLength; i++) {
			Node node = columnInfosElement.item(i);
			if (SQL_CV_ELEMENT_COLUMN_INFOS.equals(node.getLocalName()) &&
					SQL_CV_NAMESPACE_URI.equals(node.getNamespaceURI())) {
				columnInfos = this.parseColumnInfosElement((Element)node, context);
				break;
			}
		}
		if (columnInfos == null || columnInfos.size() <= 0) {
			throw new CmException("SQLDB0010", "failed to read xml: empty column informations");
		}
		
		NodeList rowsElements = element.getChildNodes();
		int rowsLength = rowsElements.getLength();
		for (int i = 0; i < rowsLength; i++) {
			Node node = rowsElements.item(i);
			if (SQL_CV_ELEMENT_ROWS.equals(node.getLocalName()) &&
					SQL_CV_NAMESPACE_URI.equals(node.getNamespaceURI())) {
				this.parseRowsElement((Element)node, context, tableName, columnInfos);
				break;
			}
		}
	}
	
	Element generateCreatesElement(Document doc, CvDirectoryConvertContext context,
			String tableName) {
		
		// A table with no registered statements yields an empty creates element.
		Element elem = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_CREATES);
		
		List<String> sqls = this.tableNameToCreateSqls.get(tableName);
		if (sqls != null) {
			for (String sql : sqls) {
				elem.appendChild(this.generateStatementElement(doc, context, sql));
			}
		}
		
		return elem;
	}

	List<String> parseCreatesElement(Element element, CvDirectoryConvertContext context, 
			String tableName) throws SqlDatabaseException {
		
		// Each statement is executed as it is read, in document order, and the returned list feeds
		// registTableName.
		List<String> sqls = new ArrayList<String>();
		NodeList statementElements = element.getChildNodes();
		int length = statementElements.getLength();
		for (int i = 0; i < length; i++) {
			Node node = statementElements.item(i);
			if (SQL_CV_ELEMENT_STATEMENT.equals(node.getLocalName()) &&
					SQL_CV_NAMESPACE_URI.equals(node.getNamespaceURI())) {
				String sql = this.parseStatementElement((Element)node, context);
				this.databaseInstance.executeUpdate(sql);
				sqls.add(sql);
			}
		}
		
		return sqls;
	}

	Element generateStatementElement(Document doc, CvDirectoryConvertContext context,
			String statement) {
		
		Element elem = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_STATEMENT);
		
		elem.appendChild(doc.createTextNode(statement));
		
		return elem;
	}
	
	String parseStatementElement(Element element, CvDirectoryConvertContext context) {
		
		// getTextContent joins all descendant text, so whitespace around the SQL is kept, and an
		// element holding only whitespace passes the emptiness check.
		String sql = element.getTextContent();
		if (sql == null || sql.length() <= 0) {
			throw new CmException("SQLDB0011", "failed to read xml: empty statement value");
		}
		
		return sql;
	}

	Element generateColumnInfosElement(Document doc, CvDirectoryConvertContext context,
			List<SqlColumnInfo> columnInfos) {
		
		// The index is passed through but never written; columns are identified by their position
		// among the columnInfo elements.
		Element elem = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_COLUMN_INFOS);
		
		if (columnInfos != null) {
			int size = columnInfos.size();
			for (int i = 0; i < size; i++) {
				elem.appendChild(this.generateColumnInfoElement(doc, context, columnInfos.get(i), i));
			}
		}
		
		return elem;
	}

	List<SqlColumnInfo> parseColumnInfosElement(Element element, CvDirectoryConvertContext context) {
		
		List<SqlColumnInfo> columnInfos = new ArrayList<SqlColumnInfo>();
		
		NodeList columnInfoElements = element.getChildNodes();
		int length = columnInfoElements.getLength();
		for (int i = 0; i < length; i++) {
			Node node = columnInfoElements.item(i);
			if (SQL_CV_ELEMENT_COLUMN_INFO.equals(node.getLocalName()) &&
					SQL_CV_NAMESPACE_URI.equals(node.getNamespaceURI())) {
				columnInfos.add(this.parseColumnInfoElement((Element)node, context));
			}
		}
		
		return columnInfos;
	}
	
	Element generateColumnInfoElement(Document doc, CvDirectoryConvertContext context,
			SqlColumnInfo columnInfo, int columnIndex) {
		
		Element elem = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_COLUMN_INFO);
		
		elem.setAttributeNS(null, SQL_CV_ATTRIBUTE_NAME, columnInfo.name());
		// The type is stored as the column type's numeric value, which parseColumnInfoElement
		// turns back into a type with SqlColumnType.enumOf.
		elem.setAttributeNS(null, SQL_CV_ATTRIBUTE_TYPE, String.format(Locale.US, "%d", columnInfo.type().getValue()));
		
		return elem;
	}
	
	SqlColumnInfo parseColumnInfoElement(Element element, CvDirectoryConvertContext context) {
		
		// Name and type are both required; a non-numeric type throws NumberFormatException from
		// Integer.parseInt.
		String name = element.getAttributeNS(null, SQL_CV_ATTRIBUTE_NAME);
		if (name == null || name.length() <= 0) {
			throw new CmException("SQLDB0012", "failed to read xml: empty name value");
		}
		
		String typeString = element.getAttributeNS(null, SQL_CV_ATTRIBUTE_TYPE);
		if (typeString == null || typeString.length() <= 0) {
			throw new CmException("SQLDB0013", "failed to read xml: empty type value");
		}
		
		SqlColumnType type = SqlColumnType.enumOf(Integer.parseInt(typeString));
		return new SqlColumnInfoImpl(name, type);
	}
	
	Element generateRowsElement(final Document doc, CvDirectoryConvertContext context,
			String tableName, final List<SqlColumnInfo> columnInfos)
			throws SqlDatabaseException {
		
		final Element elem = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_ROWS);
		
		// Selects every column listed in columnInfos. Each row becomes a row element whose column
		// children follow that list's order, and the total is recorded in count.
		String selectSql = SqlUtil.generateSelectAllSqlForTableName(tableName, columnInfos);
		
		final AtomicInteger rowsCounter = new AtomicInteger(0);
		
		SqlUtil.selectWithAction(new SqlConsumer<SqlResultSet>() {
			@Override
			public void accept(SqlResultSet resultSet) throws SqlDatabaseException {
				Element rowElement = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_ROW);
				
				if (columnInfos != null) {
					int length = columnInfos.size();
					for (int i = 0; i < length; i++) {
						
						SqlColumnInfo columnInfo = columnInfos.get(i);
						Element valueElement = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_COLUMN);
						
						SqlColumnType columnType = columnInfo.type();
						SqlColumnType valueType = resultSet.type(i+1);
						// A column declared ANY takes the stored value's type and records it on
						// the column element, so reading back knows how to parse the text. For
						// example, a REAL value in an ANY column gets a type attribute and its
						// text from getDouble.
						if (columnType == SqlColumnType.SQL_COLUMN_TYPE_ANY) {
							columnType = valueType;
							valueElement.setAttributeNS(null, SQL_CV_ATTRIBUTE_TYPE, 
									String.format(Locale.US, "%d", valueType.getValue()));
						}
						
						// A null value overrides any type. The null attribute is set to yes, and
						// because the switch falls to its default case, the column element gets no
						// text.
						if (valueType == SqlColumnType.SQL_COLUMN_TYPE_NULL) {
							columnType = SqlColumnType.SQL_COLUMN_TYPE_NULL;
							valueElement.setAttributeNS(null, SQL_CV_ATTRIBUTE_NULL, "yes");
						}
						
						switch(columnType) {
						case SQL_COLUMN_TYPE_INTEGER:
							valueElement.appendChild(doc.createTextNode(String.valueOf(resultSet.getLong(i+1))));
							break;
						case SQL_COLUMN_TYPE_REAL:
							valueElement.appendChild(doc.createTextNode(String.valueOf(resultSet.getDouble(i+1))));
							break;
						case SQL_COLUMN_TYPE_TEXT:
							valueElement.appendChild(doc.createTextNode(String.valueOf(resultSet.getString(i+1))));
							break;
						case SQL_COLUMN_TYPE_BLOB:
							byte[] data = resultSet.getBlob(i+1);
							valueElement.appendChild(doc.createTextNode(Base64.encodeToString(data, Base64.NO_WRAP)));
							break;
						default:
							break;
						}
						
						rowElement.appendChild(valueElement);
					}
				}
				
				elem.appendChild(rowElement);
				// A final holder lets the anonymous callback update the total, which becomes the
				// count attribute that parseRowsElement checks.
				rowsCounter.addAndGet(1);
			}
		}, this.databaseInstance, selectSql, null);
		
		elem.setAttributeNS(null, SQL_CV_ATTRIBUTE_COUNT, String.valueOf(rowsCounter.get()));
		
		return elem;
	}

	void parseRowsElement(Element element, CvDirectoryConvertContext context, 
			String tableName, final List<SqlColumnInfo> columnInfos)
			throws SqlDatabaseException {
		
		// Requires a numeric count; a non-numeric value throws NumberFormatException.
		String countString = element.getAttributeNS(null, SQL_CV_ATTRIBUTE_COUNT);
		if (countString == null || countString.length() <= 0) {
			throw new CmException("SQLDB0014", "failed to read xml: empty count value");
		}
		final int rowCount = Integer.parseInt(countString);
		
		final List<Node> rowNodes = new ArrayList<Node>();
		NodeList rowElements = element.getChildNodes();
		int length = rowElements.getLength();
		for (int i = 0; i < length; i++){
			Node node = rowElements.item(i);
			if (SQL_CV_ELEMENT_ROW.equals(node.getLocalName()) &&
					SQL_CV_NAMESPACE_URI.equals(node.getNamespaceURI())) {
				rowNodes.add(node);
			}
		}
		// For example, a count of 3 with two row elements fails before anything is inserted.
		if (rowCount != rowNodes.size()) {
			throw new CmException("SQLDB0015", String.format(Locale.US,
					"failed to read xml: invalid count value: rowCount=%d, rowElements.count=%d",
					rowCount, rowNodes.size()));
		}

		String sql = SqlUtil.generateInsertSqlForTableName(tableName, columnInfos);
		
		// The callback receives a row index and returns that row's values in column order for the
		// insert statement. The index selects from rowNodes, so it must lie between 0 and
		// rowCount-1.
		SqlUtil.insertWithAction(new SqlFunction<Integer, Object[]>() {
			@Override
			public Object[] apply(Integer index) throws SqlDatabaseException {
				List<Object> values = new ArrayList<Object>();
				
				Node rowNode = rowNodes.get(index);
				NodeList columnElements = rowNode.getChildNodes();
				int length = columnElements.getLength();
				// counts only column elements, so text nodes between them do not shift the column index
				int columnIndex = 0;
				for (int i = 0; i < length; i++) {
					Node node = columnElements.item(i);
					if (SQL_CV_ELEMENT_COLUMN.equals(node.getLocalName()) &&
							SQL_CV_NAMESPACE_URI.equals(node.getNamespaceURI())) {
						Element valueElement = (Element)node;
						
						// More column elements than column infos throws IndexOutOfBoundsException;
						// fewer elements leave the missing values out of the array.
						SqlColumnInfo columnInfo = columnInfos.get(columnIndex++);
						SqlColumnType type = columnInfo.type();
						// An ANY column needs the type attribute written by generateRowsElement;
						// without it, Integer.parseInt throws NumberFormatException.
						if (type == SqlColumnType.SQL_COLUMN_TYPE_ANY) {
							String typeString = valueElement.getAttributeNS(null, SQL_CV_ATTRIBUTE_TYPE);
							type = SqlColumnType.enumOf(Integer.parseInt(typeString));
						}
						
						// The null marker overrides the declared type and sends the value to the
						// default case as a Java null.
						if (valueElement.hasAttributeNS("", SQL_CV_ATTRIBUTE_NULL)) {
							type = SqlColumnType.SQL_COLUMN_TYPE_NULL;
						}
						
						switch (type) {
						case SQL_COLUMN_TYPE_INTEGER:
							values.add(Long.valueOf(valueElement.getTextContent()));
							break;
						case SQL_COLUMN_TYPE_REAL:
							values.add(Double.valueOf(valueElement.getTextContent()));
							break;
						case SQL_COLUMN_TYPE_TEXT:
							values.add(valueElement.getTextContent());
							break;
						case SQL_COLUMN_TYPE_BLOB:
							// Decoding with Base64.DEFAULT accepts the unwrapped text written with
							// NO_WRAP.
							values.add(Base64.decode(valueElement.getTextContent(), Base64.DEFAULT));
							break;
						default:
							values.add(null);
							break;
						}
					}
				}
				
				return values.toArray();
			}
		}, this.databaseInstance, sql, rowCount);

	}
}
