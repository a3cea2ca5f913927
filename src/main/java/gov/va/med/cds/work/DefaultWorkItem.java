/*
 * Wraps a commonj Work as a WorkItem whose result is that same Work and whose status stays 0 until
 * setStatus changes it.
 */
package gov.va.med.cds.work;

import commonj.work.Work;
import commonj.work.WorkException;
import commonj.work.WorkItem;

public class DefaultWorkItem implements WorkItem {

	private Work work;
	private int workStatus;
	
	public DefaultWorkItem(Work work)
	{
		this.work = work;
	}
	
	public Work getResult() throws WorkException 
	{
		return work;
	}

	public int getStatus() 
	{
		return workStatus;
	}

	/**
	 * Returns 1 for every argument, so no two items ever compare equal.
	 */
	public int compareTo(Object o) 
	{
		return 1;
	}

	public void setStatus(int workStatus) 
	{
		this.workStatus = workStatus;
	}
}
