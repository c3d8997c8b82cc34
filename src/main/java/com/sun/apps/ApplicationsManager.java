package com.sun.apps;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

/**
 * Runs one application: loads its class with its own class loader, gives it a thread group,
 * and carries out the lifecycle requests on that group through its state queue. Subclasses
 * create the context, the AppContext (startingAction) and the state queue.
 */
public class ApplicationsManager implements AppLifecycleHandler {

    /** The requests of the state queue. */
    static final int INIT = 0;
    static final int START = 1;
    static final int PAUSE = 2;
    static final int DESTROY = 3;
    static final int DESTROY_FORCED = 4;
    static final int NOTIFY_DESTROYED = 5;

    /** The applications created and not yet cleaned up. */
    private static Vector apps = new Vector();

    protected AppClassLoader loader;
    protected XletContext context;
    protected AppStateQueue stateQueue;

    /** What the application's context returns under each key, but for its arguments. */
    protected Hashtable properties = new Hashtable();

    private Class actualClass;
    private ThreadGroup threadGroup;
    private ThreadGroup parentGroup;
    private Xlet xlet;
    /**
     * Guarded by this; it changes only in the post methods.
     */
    private int state = LOADED;

    /** Requests posted and requests carried out, for the callers that wait. */
    private int posted = 0;
    /**
     * Invariant done <= posted. The queue adds one per request it carries out, and clean-up sets
     * done to posted.
     */
    private int done = 0;

    protected ApplicationsManager(AppClassLoader loader, String className, String[] args)
        throws ClassNotFoundException {
        this.loader = loader;
        loader.setAppManager(this);
        actualClass = loader.loadClass(className);
        // The creator's group; the clean-up thread runs here, outside the application's group.
        parentGroup = Thread.currentThread().getThreadGroup();
        // Until this line the loader's getThreadGroup returns null.
        threadGroup = new ThreadGroup(parentGroup, "App " + className);
    }

    public Class getActualClass() {
        return actualClass;
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public Object getXletProperty(String key) {
        return properties.get(key);
    }

    /**
     * Runs startingAction on a thread of the group, whose AppContext it makes.
     */
    protected void createAppContext(ThreadGroup group) {
        // A thread of the group, so that startingAction makes that group's AppContext.
        Thread starter = new Thread(group, new Runnable() {
            public void run() {
                startingAction();
            }
        }, "AppStarter " + actualClass.getName());
        starter.setContextClassLoader(loader);
        starter.start();
        try {
            // Wait, so the AppContext exists before the application is listed.
            starter.join();
        } catch (InterruptedException e) {
        }
        // The application is live from here on.
        apps.add(this);
    }

    /**
     * Actions to perform before the application is started, on a thread of its group.
     */
    protected void startingAction() {
    }

    /**
     * Turns class path entries (directories or jar files) into URLs.
     */
    public static URL[] createArray(String[] classPath) throws MalformedURLException {
        URL[] urls = new URL[classPath.length];
        for (int i = 0; i < classPath.length; i++) {
            // A directory that exists gets a trailing '/', which URLClassLoader needs to read it
            // as a directory and not as a jar.
            urls[i] = new File(classPath[i]).toURI().toURL();
        }
        return urls;
    }

    /**
     * Returns the class loader of the application whose context xc is.
     */
    public static ClassLoader getXletClassLoader(XletContext xc) {
        ApplicationsManager[] all = getApplications();
        for (int i = 0; i < all.length; i++) {
            // Contexts are compared by identity.
            if (all[i].context == xc) {
                return all[i].loader;
            }
        }
        // Null also once the application has been cleaned up.
        return null;
    }

    public static ApplicationsManager[] getApplications() {
        // A copy, so callers can iterate while applications are added or removed.
        return (ApplicationsManager[]) apps.toArray(new ApplicationsManager[0]);
    }

    public void initXlet() {
        request(INIT, true);
    }

    public void startXlet() {
        request(START, true);
    }

    public void pauseXlet() {
        request(PAUSE, true);
    }

    public void destroyXlet(boolean unconditional) {
        request(unconditional ? DESTROY_FORCED : DESTROY, true);
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Posts a request to the state queue and, if asked to, waits until it is carried out. The
     * queue's own thread never waits for itself.
     */
    void request(int request, boolean wait) {
        int ticket;
        synchronized (this) {
            // A destroyed application takes no more requests, and callers do not wait.
            if (state == DESTROYED) {
                return;
            }
            // The ticket is taken and the request posted under one lock, so ticket order matches
            // queue order. For example, with posted 2 and done 1, this caller waits until done
            // reaches 3.
            ticket = ++posted;
            stateQueue.post(request);
        }
        // Waiting on the queue thread would deadlock: this request sits behind the one being
        // carried out.
        if (!wait || stateQueue.isQueueThread()) {
            return;
        }
        synchronized (this) {
            while (done < ticket) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Carries out one request on the state queue's thread. A failed init and any exception
     * destroy the application; a refused start leaves it paused, a refused conditional destroy
     * leaves it as it was.
     */
    void dispatch(int request) {
        try {
            switch (request) {
            case INIT:
                // Each request checks the state, so repeated or out-of-order ones do nothing;
                // START while ACTIVE is an example.
                if (state == LOADED) {
                    // A class that is not an Xlet throws ClassCastException here. The Throwable
                    // handler below then destroys the application.
                    xlet = (Xlet) actualClass.newInstance();
                    xlet.initXlet(context);
                    postInit();
                }
                break;
            case START:
                if (state == PAUSED) {
                    xlet.startXlet();
                    postStart();
                }
                break;
            case PAUSE:
                if (state == ACTIVE) {
                    xlet.pauseXlet();
                    postPause();
                }
                break;
            case DESTROY:
            case DESTROY_FORCED:
                // Null when init never ran or failed; clean-up still runs.
                if (xlet != null) {
                    xlet.destroyXlet(request == DESTROY_FORCED);
                }
                postDestroy(request == DESTROY_FORCED);
                break;
            case NOTIFY_DESTROYED:
                postDestroy(false);
                break;
            }
        } catch (XletStateChangeException e) {
            // A refused start skips postStart and stays PAUSED. A refused conditional destroy
            // skips postDestroy and keeps its state.
            if (request == INIT || request == DESTROY_FORCED) {
                postDestroy(true);
            }
        } catch (Throwable t) {
            // Any other failure, Errors included, destroys the application.
            t.printStackTrace();
            postDestroy(true);
        }
        synchronized (this) {
            // A destroy is carried out once its clean-up has run.
            if (state != DESTROYED) {
                // One count per request carried out; together with the ticket, this releases the
                // matching caller.
                done++;
                notifyAll();
            }
        }
    }

    protected synchronized void postInit() {
        // A successful init always leaves the application paused.
        state = PAUSED;
    }

    protected synchronized void postStart() {
        state = ACTIVE;
    }

    protected synchronized void postPause() {
        // The Xlet may report a pause in any state; only ACTIVE becomes PAUSED.
        if (state == ACTIVE) {
            state = PAUSED;
        }
    }

    /**
     * The application is destroyed: cleanUp runs on a thread outside its group, which the
     * clean-up ends.
     */
    protected void postDestroy(boolean force) {
        synchronized (this) {
            // Set first, so new requests return at once and the queue loop ends after this
            // dispatch.
            state = DESTROYED;
        }
        // Privileged: the calling thread is in the application's group, and making a thread in
        // another group may need permission.
        Thread cleaner = (Thread) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new Thread(parentGroup, new Runnable() {
                    public void run() {
                        try {
                            cleanUp();
                        } finally {
                            synchronized (ApplicationsManager.this) {
                                // Releases every waiter, including callers of requests that will
                                // never be carried out.
                                done = posted;
                                ApplicationsManager.this.notifyAll();
                            }
                        }
                    }
                }, "AppCleanUp " + actualClass.getName());
            }
        });
        cleaner.start();
    }

    protected void cleanUp() {
        // From now on getApplications and getXletClassLoader no longer find this application.
        apps.remove(this);
    }
}
