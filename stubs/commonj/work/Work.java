/*
 * Stand-in for the commonj Work Manager API that the application server provides; written from
 * the callers in this project. A unit of work that a WorkManager runs.
 */
package commonj.work;

public interface Work extends Runnable {

	boolean isDaemon();

	void release();
}
