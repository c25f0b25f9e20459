/*
 * Checked error for the database layer that carries a source file name, line number and error
 * code. The four general constructors take the file and line from the top stack frame and leave
 * the code at 0. The four-argument constructor stores all three as given and reads no stack.
 */
package com.zenvitec.sqldb;

@SuppressWarnings("unused")
public class SqlDatabaseException extends Exception {
	private String fileName;
	private long lineNumber;
	private int errorCode;

	public SqlDatabaseException(String message, Throwable throwable) {
		super(message,throwable);
		fillInFileNameAndLineNumber();
	}

	public SqlDatabaseException(String message) {
		super(message);
		fillInFileNameAndLineNumber();
	}

	public SqlDatabaseException(Throwable t) {
		super(t);
		fillInFileNameAndLineNumber();
	}

	public SqlDatabaseException() {
		super();
		fillInFileNameAndLineNumber();
	}


	public SqlDatabaseException(String fileName,long lineNumber,int errorCode,String message) {
		super(message);
		this.fileName = fileName;
		this.lineNumber = lineNumber;
		this.errorCode = errorCode;
	}

	public String getFileName() {return fileName;}
	public long getLineNumber() {return lineNumber;}
	public int getErrorCode() {return errorCode;}


	//====== package method ===============================//
	void fillInFileNameAndLineNumber() {
		// A VM may return an empty stack trace, in which case the file stays null and the line
		// stays 0.
		StackTraceElement[] arr = this.getStackTrace();
		if ((arr != null) && (arr.length > 0)) {
			this.fileName = arr[0].getFileName();
			this.lineNumber = arr[0].getLineNumber();
		}
	}

	//====== serial version ===============================//
	private static final long serialVersionUID = 3800626058407414079L;
}
