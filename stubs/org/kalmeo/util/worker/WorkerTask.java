/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.util.worker.WorkerTask), written from the app's
 * callers only.
 */
package org.kalmeo.util.worker;

public interface WorkerTask {

    /** @return true when the task is finished, false to have it run again later */
    boolean run();
}
