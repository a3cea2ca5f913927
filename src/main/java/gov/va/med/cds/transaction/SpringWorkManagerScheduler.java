/*
 * Adapts a commonj WorkManager to WorkManagerInterface. Scheduling passes straight through, and
 * waiting turns an InterruptedException into a WorkException, so callers handle one exception
 * type. The WorkManager must be set before any call.
 */
package gov.va.med.cds.transaction;

import commonj.work.Work;
import commonj.work.WorkException;
import commonj.work.WorkItem;
import commonj.work.WorkManager;

import java.util.List;

public class SpringWorkManagerScheduler implements WorkManagerInterface {
    private WorkManager workManager;
    @Override
    public WorkItem schedule(Work work) throws WorkException {
        return workManager.schedule(work);
    }

    @Override
    public boolean waitForAll(List<? extends WorkItem> workItems) throws WorkException {
        // Long.MAX_VALUE serves as an unbounded timeout.
        return waitForAll(workItems, Long.MAX_VALUE);
    }
    @Override
    public boolean waitForAll(List<? extends WorkItem> jobs, long timeout) throws WorkException {
        try {
            return workManager.waitForAll(jobs, timeout);
        } catch (InterruptedException e) {
            throw new WorkException("Work interrupted.", e);
        }
    }

    public void setWorkManager(WorkManager workManager) {
        this.workManager = workManager;
    }
}
