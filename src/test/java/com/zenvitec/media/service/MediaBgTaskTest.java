/*
 * Checks that reading MediaBgTask's busy flag has no side effects. Two isBusy calls and two
 * threads blocked in MediaUtil.waitOperationQueue must all find an idle queue. One incJobCount and
 * decJobCount pair must then turn the queue busy and back.
 */
package com.zenvitec.media.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvitec.media.MediaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The media queue's idle flag, which every upload waits on (MediaUtil.waitOperationQueue): asking
 * or waiting must not use it up, or the second upload of a session waits for ever.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaBgTaskTest {

	@Test
	public void anIdleQueueStaysIdleForEveryWaiter() throws Exception {
		assertFalse(MediaBgTask.isBusy());
		assertFalse(MediaBgTask.isBusy());
		Thread[] waiters = {new Thread(MediaUtil::waitOperationQueue), new Thread(MediaUtil::waitOperationQueue)};
		for (Thread t : waiters) t.start();
		// join with 2000 ms bounds the wait, so a blocked waiter fails the assertion below instead
		// of hanging the run.
		for (Thread t : waiters) t.join(2000);
		for (Thread t : waiters) assertFalse("a waiter is still blocked on an idle queue", t.isAlive());
		// The job count goes from 0 to 1 and back to 0, and isBusy must follow it both ways.
		MediaBgTask.incJobCount();
		assertTrue(MediaBgTask.isBusy());
		MediaBgTask.decJobCount();
		assertFalse(MediaBgTask.isBusy());
	}
}
