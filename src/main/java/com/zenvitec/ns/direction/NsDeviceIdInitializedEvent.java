/*
 * Immutable event holding the device ID that was set; the value is fixed at construction.
 */
package com.zenvitec.ns.direction;

/**
 * コラボ デバイス ID が決まった（変わった）ことを知らせるイベント．
 ******************************************************************/
public class NsDeviceIdInitializedEvent {
	private final String m_deviceId;

	public NsDeviceIdInitializedEvent(String deviceId) {
		m_deviceId = deviceId;
	}

	public String getDeviceId() {
		return m_deviceId;
	}
}
