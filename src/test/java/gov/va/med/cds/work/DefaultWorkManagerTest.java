/*
 * Schedules a work that blocks on a latch and one that throws at once. waitForAll with a timeout
 * is expected to return false after the whole timeout while an item still runs, and true once
 * every item is done, including the failed one.
 */
package gov.va.med.cds.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import commonj.work.Work;
import commonj.work.WorkItem;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

public class DefaultWorkManagerTest {

	/**
	 * A new manager for each test instance, shut down after each test.
	 */
	private final DefaultWorkManager workManager = new DefaultWorkManager();

	@After
	public void shutdown() {
		workManager.shutdown();
	}

	@Test
	public void waitEndsAtTheTimeoutWhileWorkRunsAndWhenAllWorkCompleted() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		Work blocked = work(release, false);
		Work failing = work(new CountDownLatch(0), true);
		WorkItem blockedItem = workManager.schedule(blocked);
		WorkItem failingItem = workManager.schedule(failing);

		long start = System.currentTimeMillis();
		// The failing item ends at once, yet the wait still lasts at least 200 because the blocked
		// item is still running.
		assertFalse(workManager.waitForAll(Arrays.asList(failingItem, blockedItem), 200));
		assertTrue(System.currentTimeMillis() - start >= 200);
		// A work that throws still reaches WORK_COMPLETED.
		assertEquals(DefaultWorkManager.WORK_COMPLETED, failingItem.getStatus());

		release.countDown();
		// With Long.MAX_VALUE as the timeout, the wait lasts until the released work ends.
		assertTrue(workManager.waitForAll(Arrays.asList(failingItem, blockedItem), Long.MAX_VALUE));
		assertEquals(DefaultWorkManager.WORK_COMPLETED, blockedItem.getStatus());
		// The item's result is the very Work object that was scheduled.
		assertSame(blocked, blockedItem.getResult());
	}

	/**
	 * Builds a non-daemon work that waits on the latch, restores the interrupt flag if
	 * interrupted, then throws if fail is set.
	 */
	private static Work work(final CountDownLatch release, final boolean fail) {
		return new Work() {
			@Override
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				if (fail) {
					throw new IllegalStateException("work failed");
				}
			}

			@Override
			public boolean isDaemon() {
				return false;
			}

			@Override
			public void release() {
			}
		};
	}
}
