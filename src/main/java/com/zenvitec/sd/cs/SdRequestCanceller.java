/*
 * Pairs a one-way cancel flag with the HTTP client to stop. A cancel made before setHttpClient
 * still stops the client once it is attached, and calls to cancel after the first do nothing.
 */
package com.zenvitec.sd.cs;

public class SdRequestCanceller {
	private SdHttpClient m_client;
	private boolean m_cancel;

	public SdHttpClient getHttpClient() {
		return m_client;
	}

	public void setHttpClient(SdHttpClient value) {
		this.m_client = value;
		if (m_cancel) if (value != null) value.cancel();
	}

	public boolean isCancel() {
		return m_cancel;
	}

	public void cancel() {
		if (!m_cancel) {
			m_cancel = true;
			if (m_client != null) m_client.cancel();
		}
	}
}
