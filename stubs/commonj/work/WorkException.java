/*
 * Stand-in for the commonj Work Manager API that the application server provides; written from
 * the callers in this project. A Work could not be scheduled or did not complete.
 */
package commonj.work;

/**
 * Unlike the commonj WorkException, only the message-and-cause constructor is declared.
 */
public class WorkException extends Exception {

	private static final long serialVersionUID = 1L;

	public WorkException(String message, Throwable cause) {
		super(message, cause);
	}
}
