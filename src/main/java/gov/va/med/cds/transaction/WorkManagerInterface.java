/*
 * Schedules Work items and waits for a list of them, either without a limit or up to a timeout;
 * failures surface as WorkException.
 */
package gov.va.med.cds.transaction;

import commonj.work.Work;
import commonj.work.WorkException;
import commonj.work.WorkItem;

import java.util.List;

public interface WorkManagerInterface {

    public WorkItem schedule(Work work) throws WorkException;

    public boolean waitForAll(List<? extends WorkItem> workItems) throws WorkException;

    public boolean waitForAll(List<? extends WorkItem> workItems, long timeout) throws WorkException;
}
