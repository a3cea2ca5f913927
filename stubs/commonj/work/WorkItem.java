/*
 * Stand-in for the commonj Work Manager API that the application server provides; written from
 * the callers in this project. A scheduled Work: its status and, once done, the Work itself.
 */
package commonj.work;

@SuppressWarnings("rawtypes")
public interface WorkItem extends Comparable {

	Work getResult() throws WorkException;

	int getStatus();
}
