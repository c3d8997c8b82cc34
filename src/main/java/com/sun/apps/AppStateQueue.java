package com.sun.apps;

import java.util.Vector;

/**
 * The queue of an application's lifecycle requests. Its thread belongs to the application's
 * thread group, so the application is called in its own AppContext.
 */
public class AppStateQueue implements Runnable {

    private ApplicationsManager manager;
    private Vector requests = new Vector();
    private Thread thread;

    public AppStateQueue(ApplicationsManager manager) {
        this.manager = manager;
        // The thread is in the application's group and uses its loader, so the Xlet's code runs in
        // its own AppContext and class loader.
        thread = new Thread(manager.getThreadGroup(), this,
                            "AppStateQueue " + manager.getActualClass().getName());
        thread.setContextClassLoader(manager.getClassLoader());
        // Daemon, so a queue blocked on an empty list never keeps the VM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void post(int request) {
        requests.addElement(new Integer(request));
        notifyAll();
    }

    /**
     * True on the queue's own thread, which must not wait for the requests it carries out.
     */
    public boolean isQueueThread() {
        return Thread.currentThread() == thread;
    }

    public void run() {
        // The loop ends after the request that destroys the application; request() posts nothing
        // after that.
        while (manager.getState() != AppLifecycleHandler.DESTROYED) {
            int request;
            synchronized (this) {
                while (requests.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the queue; requests still queued are dropped.
                        return;
                    }
                }
                // First in, first out: requests run in the order they were posted.
                request = ((Integer) requests.remove(0)).intValue();
            }
            manager.dispatch(request);
        }
    }
}
