/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.util.worker.Worker), written from the app's callers
 * only.
 */
package org.kalmeo.util.worker;

import java.util.Vector;

/**
 * The single UI worker thread. Tasks run one at a time in the order they were pushed; a task that
 * returns false is queued again at the end. Key events are run as tasks too, and after every task
 * the after-task hook (the toolkit's repaint) runs, so what a task showed is drawn before the next
 * task starts.
 */
public class Worker implements Runnable {

    public static final Worker instance = new Worker();

    private final Vector tasks = new Vector();
    private Thread thread;
    private Runnable afterTask;

    /** Queues a task; may be called from any thread. The thread is started on first use. */
    public void pushTask(WorkerTask task) {
        if (task == null) {
            return;
        }
        synchronized (tasks) {
            tasks.addElement(task);
            if (thread == null) {
                thread = new Thread(this, "Kuix worker");
                thread.start();
            }
            tasks.notifyAll();
        }
    }

    /** Toolkit internal: what runs after each task (the canvas repaint). */
    public void setAfterTask(Runnable afterTask) {
        this.afterTask = afterTask;
    }

    /**
     * Toolkit internal: ends the thread once the running task is done; queued tasks are dropped. A
     * task pushed later starts a new thread.
     */
    public void stop() {
        synchronized (tasks) {
            tasks.removeAllElements();
            thread = null;
            tasks.notifyAll();
        }
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (true) {
            WorkerTask task;
            synchronized (tasks) {
                while (tasks.isEmpty() && thread == me) {
                    try {
                        tasks.wait();
                    } catch (InterruptedException e) {
                        // keep waiting
                    }
                }
                if (thread != me) {
                    return;
                }
                task = (WorkerTask) tasks.elementAt(0);
                tasks.removeElementAt(0);
            }
            boolean done = true;
            try {
                done = task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (!done) {
                synchronized (tasks) {
                    tasks.addElement(task);
                }
            }
            Runnable hook = afterTask;
            if (hook != null) {
                try {
                    hook.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
