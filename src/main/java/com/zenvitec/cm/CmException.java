/*
 * Unchecked exception with an optional string cause code and an integer code. Every constructor
 * delegates to the four-argument one, which logs the exception's toString at info level when it is
 * created.
 */
package com.zenvitec.cm;

@SuppressWarnings("serial")
public class CmException extends RuntimeException
{
	private String	causeCode = null;
	private int	code = 0;

	public CmException(String causeCode, String message, int code, Throwable ex)
	{
		super(message, ex);

		this.causeCode	= causeCode;
		this.code		= code;
		
		// Logged on every construction, even if the exception is never thrown.
		CmLog.info(this.toString());
	}
	
	public CmException()
	{
		this(null, null, 0, null);
	}

	public CmException(String message)
	{
		this(null, message, 0, null);
	}

	public CmException(String causeCode, String message)
	{
		this(causeCode, message, 0, null);
	}

	public CmException(String causeCode, String message, int code)
	{
		this(causeCode, message, code, null);
	}

	public CmException(String message, Throwable ex)
	{
		this(null, message, 0, ex);
	}

	public CmException(String causeCode, String message, Throwable ex)
	{
		this(causeCode, message, 0, ex);
	}

	public String getCauseCode()
	{
		return causeCode;
	}
	
	public int getCode()
	{
		return code;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());

		if(causeCode != null) {
			sb.append(" CauseCode=" + causeCode);
		}
		// Zero means no code and is left out. Example: new CmException("E1", "bad", 5) prints
		// "com.zenvitec.cm.CmException: bad CauseCode=E1 Code=5".
		if(code != 0) {
			sb.append(" Code=" + Integer.toString(code));
		}
		if(getCause() != null) {
			sb.append(" Cause= " + getCause().toString());
		}

		return sb.toString();
	}
}
