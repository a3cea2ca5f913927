package gov.va.med.cds.work;

import commonj.work.Work;
import commonj.work.WorkException;
import commonj.work.WorkItem;
import commonj.work.WorkManager;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Work manager that runs each scheduled Work on a thread of its own pool and hands out a
 * DefaultWorkItem for it. The item's status goes from accepted to started to completed; a Work
 * that throws still completes, its failure is only logged.
 */
public class DefaultWorkManager implements WorkManager {

	private static final Log LOGGER = LogFactory.getLog(DefaultWorkManager.class);

	/** Status values, as numbered by the commonj WorkEvent. */
	public static final int WORK_ACCEPTED = 1;
	public static final int WORK_STARTED = 3;
	public static final int WORK_COMPLETED = 4;

	private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

	/** Daemon threads, so an idle pool never keeps the program running. */
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "work-" + THREAD_COUNT.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	});

	@Override
	public WorkItem schedule(final Work work) throws WorkException {
		final DefaultWorkItem workItem = new DefaultWorkItem(work);
		// Accepted is set before the Runnable is handed over, so it can never overwrite a started
		// or completed status that the worker thread sets.
		setStatus(workItem, WORK_ACCEPTED);
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					setStatus(workItem, WORK_STARTED);
					try {
						work.run();
					} catch (RuntimeException e) {
						LOGGER.error("Work failed: " + work, e);
					} finally {
						// This is in finally so a Work that throws still reaches completed and
						// wakes waitForAll; otherwise waiters would sleep until their timeout.
						setStatus(workItem, WORK_COMPLETED);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			throw new WorkException("Work could not be scheduled.", e);
		}
		return workItem;
	}

	/**
	 * Waits until every item has completed or the timeout, in milliseconds, has passed.
	 * 
	 * @return true when every item completed in time
	 */
	@Override
	public boolean waitForAll(Collection<? extends WorkItem> workItems, long timeout) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeout;
		// A large timeout overflows the sum into a negative value (Long.MAX_VALUE plus the current
		// time wraps around), so it is treated as no deadline.
		if (deadline < 0) {
			deadline = Long.MAX_VALUE;
		}
		for (WorkItem workItem : workItems) {
			// This locks the same monitor that setStatus notifies under, so a completion cannot
			// slip in between the status check and the wait.
			synchronized (workItem) {
				while (workItem.getStatus() != WORK_COMPLETED) {
					long remaining = deadline - System.currentTimeMillis();
					// This check keeps wait from getting 0, which would mean waiting with no
					// limit.
					if (remaining <= 0) {
						return false;
					}
					workItem.wait(remaining);
				}
			}
		}
		return true;
	}

	/**
	 * Stops taking work; called when the context closes.
	 */
	public void shutdown() {
		// Running Work is interrupted, and later schedule calls are rejected and surface as
		// WorkException.
		executor.shutdownNow();
	}

	private static void setStatus(DefaultWorkItem workItem, int status) {
		synchronized (workItem) {
			workItem.setStatus(status);
			workItem.notifyAll();
		}
	}
}
