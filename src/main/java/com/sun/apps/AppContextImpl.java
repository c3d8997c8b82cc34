package com.sun.apps;

import javax.tv.xlet.XletContext;

/**
 * The application's side of its manager: its properties and its state notifications.
 */
public class AppContextImpl {

    private String[] args;
    private ApplicationsManager manager;

    public AppContextImpl(String className, String[] args, ApplicationsManager manager) {
        this.args = args;
        this.manager = manager;
    }

    public ApplicationsManager getManager() {
        return manager;
    }

    /**
     * The application has destroyed itself: the manager cleans up after it.
     */
    public void notifyDestroyed() {
        // No wait: the Xlet may call this from the state queue's own thread, and clean-up runs
        // later on the queue.
        manager.request(ApplicationsManager.NOTIFY_DESTROYED, false);
    }

    public void notifyPaused() {
        // The state changes at once, without the queue, and only from ACTIVE.
        manager.postPause();
    }

    /**
     * The arguments under XletContext.ARGS, else what the manager was given under the key.
     */
    public Object getXletProperty(String key) {
        if (XletContext.ARGS.equals(key)) {
            return args;
        }
        return manager.getXletProperty(key);
    }

    /**
     * A paused application asks to be started again; the manager starts it.
     */
    public void resumeRequest() {
        // Queued without waiting; the start has an effect only if the application is still paused
        // then.
        manager.request(ApplicationsManager.START, false);
    }
}
