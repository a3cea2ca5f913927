/*
 * Stand-in for the commonj Work Manager API that the application server provides; written from
 * the callers in this project. Runs Work and waits for it.
 */
package commonj.work;

import java.util.Collection;

/**
 * Unlike the commonj WorkManager, this has no waitForAny and no schedule overload taking a
 * WorkListener.
 */
public interface WorkManager {

	WorkItem schedule(Work work) throws WorkException;

	/**
	 * @return true when every item completed within the timeout, in milliseconds
	 */
	boolean waitForAll(Collection<? extends WorkItem> workItems, long timeout) throws InterruptedException;
}
