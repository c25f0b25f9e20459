/*
 * Listens for device-id-initialized events from the direction manager and turns a positive numeric
 * device id into a new id prefix on the unit context. enable() and disable() register and
 * unregister the handler through the context's controller and app frame, and m_enabled tracks
 * whether it is registered. destroy() unregisters if needed and then closes the handler for good.
 * The id is parsed on the calling thread, and the prefix reset runs later on the main thread.
 */
package com.zenvitec.un.draw2.unit.collaboration;

import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.ns.direction.NsDeviceIdInitializedEvent;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.unit.DrUnUnitContext;

public class DrUnCollaborationEventHandler implements ICmEventHandler<NsDeviceIdInitializedEvent> {

	private DrUnUnitContext m_context;
	private boolean m_enabled;
	private boolean m_closed;

	//
	// constructor
	//
	public DrUnCollaborationEventHandler(DrUnUnitContext context) {
		m_context = context;
		m_enabled = false;
		m_closed = false;
	}
	
	//
	// NsDeviceIdInitializedEventの受信を開始する
	//
	public void enable() {

		// Once destroy() has run, m_context is null, so this check must come before the context is
		// used.
		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}

		if (m_enabled) {
			DrUtLogger.error(1, null);
			return;
		}

		final NsDirectionManager directionManager = m_context.controller().getAppFrame().getDirectionManager();
		if (directionManager != null) {
			directionManager.addDeviceIdInitializedEventListener(this);
			// m_enabled turns true only after registration succeeds, so with no direction manager
			// the handler stays disabled and enable() can be called again.
			m_enabled = true;
		} else {
			DrUtLogger.error(2, null);
		}
	}
	
	//
	// NsDeviceIdInitializedEventの受信を停止する
	//
	public void disable() {

		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}

		if (!m_enabled) {
			DrUtLogger.error(1, null);
			return;
		}

		final NsDirectionManager directionManager = m_context.controller().getAppFrame().getDirectionManager();
		if (directionManager != null) {
			directionManager.removeDeviceIdInitializedEventListener(this);
			m_enabled = false;
		} else {
			DrUtLogger.error(2, null);
		}
	}
	
	//
	// 終了処理を行う
	//
	public void destroy() {

		if (m_closed) {
			return;
		}

		// disable() is called while m_closed is still false, because disable() does nothing once
		// closed.
		if (m_enabled) disable();
		m_closed = true;
		m_context = null;
	}

	// NsDeviceIdInitializedEvent
	@Override
	public void invoke(NsDeviceIdInitializedEvent event) {

		if (m_closed) {
			return;
		}

		if (event == null) {
			DrUtLogger.error(0, null);
			return;
		}

		String deviceId = event.getDeviceId();
		if (deviceId != null) {
			try {
				// Example: "42" posts a reset with prefix 42, "0" or "-5" logs an error, and "abc"
				// or a value past Long.MAX_VALUE throws NumberFormatException, which is logged
				// below.
				final long prefix = Long.parseLong(deviceId);
				if (0 < prefix) {
					// The reset is posted to the main thread; the closed state is checked again
					// when the runnable executes.
					DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
						@Override
						public void run() {
							if (m_closed) {
								return;
							}
							m_context.resetIdPrefix(prefix);
						}});
				}
				else {
					DrUtLogger.error(1, null);
				}
			} catch (NumberFormatException e) {
				DrUtLogger.error(100, null, e);
			}
		} else {
			DrUtLogger.error(2, null);
		}
	}

}
