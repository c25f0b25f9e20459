/*
 * Records what the collaboration tests check. SocketRecorder queues every packet that a second
 * member's NsCollaboSocket delivers, tagged with its booth id. HandlerRecorder keeps the booths
 * and direction bytes that the manager hands its owner. All three waits are bounded 15 s loops
 * that idle the main looper on every round, because the socket threads that fill these collections
 * can be blocked on main-thread work that only runs when the test pumps it. Callbacks the tests
 * never check are left empty.
 */
package com.zenvitec.ns;

import com.zenvitec.ns.direction.NsDirectionReceiveInfo;
import com.zenvitec.ns.socket.INsCollaboSocketHandler;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** What the collaboration tests watch: the packets one member's socket gets, and what the manager hands its owner. */
public final class NsCollaboRecorders {
	private NsCollaboRecorders() { }

	/** A second member's socket handler: keeps every packet it receives. */
	public static final class SocketRecorder implements INsCollaboSocketHandler {
		/**
		 * Filled on the socket's thread and drained by await on the test thread; the blocking
		 * queue passes packets between the two.
		 */
		public final BlockingQueue<Map<String, Object>> packets = new LinkedBlockingQueue<>();
		@Override public void collaboSocketConnectServerFailed(boolean isFatal, String errorDesc) { }
		@Override public void collaboSocketReceivedData(Map<String, Object> rec, String boothId, String seq) {
			// Writes the booth id into the packet map itself under the key @booth, so a test can
			// check which booth a packet came on.
			rec.put("@booth", boothId);
			packets.add(rec);
		}
		@Override public void collaboSocketReceivingData(boolean progress) { }
		@Override public void collaboSocketSendingData(boolean progress) { }
		@Override public void collaboSocketClose() { }

		/** The first packet (bounded wait) that matches. */
		public Map<String, Object> await(Predicate<Map<String, Object>> match) throws InterruptedException {
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper(); // the manager's socket thread waits on the main thread at times
				// Packets that do not match are removed and dropped, so a later await can no
				// longer see them.
				Map<String, Object> p = packets.poll(20, TimeUnit.MILLISECONDS);
				if (p != null && match.test(p)) return p;
			}
			// Null after 15 s without a match.
			return null;
		}
	}

	/** The manager's owner (the editor's direction manager in the app): keeps attached booths and received directions. */
	public static final class HandlerRecorder implements INsCollaboHandler {
		/**
		 * Read and written only through the synchronized attached and collaboBoothAttached,
		 * because the manager may add to it from another thread.
		 */
		public final List<String> attachedBooths = new ArrayList<>();
		/**
		 * The bytes of each received direction, taken in arrival order by awaitDirection.
		 */
		public final BlockingQueue<byte[]> directions = new LinkedBlockingQueue<>();
		@Override public void collaboModeChanged(NsCollaboManager.CollaboMode mode) { }
		@Override public void boothUpdated(String boothId) { }
		@Override public synchronized void collaboBoothAttached(String boothId, String pageId) { attachedBooths.add(boothId); }
		@Override public void connectStatusChanged(NsCollaboManager.ConnectStatus status) { }
		@Override public void userPropertyChanged(NsCollaboUserInfo userInfo, String nickName, String userId) { }
		@Override public void userPropertyInitialized(NsCollaboUserInfo userInfo) { }
		@Override public void deviceIdInitialized(String deviceId) { }
		@Override public void collaboPostDirectionResult(boolean success, String deviceID, String strMessageFromSV) { }
		@Override public void collaboDirectionReceived(byte[] resultPost, NsDirectionReceiveInfo info) { directions.add(resultPost); }
		@Override public void postDirectionAnalysis(int eNsDirectionAnalysisType, Date fromDate, Date endDate) { }
		@Override public void logModeChanged(String deviceId, INsCollaboHandler.CollaboLogModeStatus logMode) { }
		@Override public void userModeChanged(int userType, boolean isClassMode) { }
		@Override public void schoolUserModeChanged(int userType, boolean isGalleryMode) { }
		public synchronized boolean attached(String boothId) { return attachedBooths.contains(boothId); }

		/** The next direction handed over (bounded wait, running the main thread's posted work meanwhile). */
		public byte[] awaitDirection() throws InterruptedException {
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				byte[] d = directions.poll(20, TimeUnit.MILLISECONDS);
				if (d != null) return d;
			}
			return null;
		}

		/**
		 * Checks every 20 ms for up to 15 s. The final attached call gives the answer even when
		 * the time has run out.
		 */
		public boolean awaitAttached(String boothId) throws InterruptedException {
			long end = System.currentTimeMillis() + 15000;
			while (!attached(boothId) && System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
			return attached(boothId);
		}
	}
}
