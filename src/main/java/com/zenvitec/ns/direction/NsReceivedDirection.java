/*
 * Immutable record of one received direction: the payload, its receive info and the ID of the
 * handler it is addressed to. Its toString shows only the target and the receive info, never the
 * payload.
 */
package com.zenvitec.ns.direction;

/**
 * コラボ 受信した指示一つ分．指示データ本体、受信情報、宛先ハンドラ ID を持つ。
 ******************************************************************/
public class NsReceivedDirection {
	/**
	 * Typed as Object so that any payload kind can be carried. Callers must check the type before
	 * casting.
	 */
	private final Object m_direction;
	private final NsDirectionReceiveInfo m_receiveInfo;
	private final String m_targetHandlerID;

	public NsReceivedDirection(Object direction, NsDirectionReceiveInfo receiveInfo, String targetHandlerID) {
		m_direction = direction;
		m_receiveInfo = receiveInfo;
		m_targetHandlerID = targetHandlerID;
	}

	/** 指示データ本体（IModel か Map など） */
	public Object direction() {
		return m_direction;
	}

	public NsDirectionReceiveInfo receiveInfo() {
		return m_receiveInfo;
	}

	public String targetHandlerID() {
		return m_targetHandlerID;
	}

	@Override
	public String toString() {
		return String.format("[NsReceivedDirection] target=%s, %s", m_targetHandlerID, m_receiveInfo);
	}
}
