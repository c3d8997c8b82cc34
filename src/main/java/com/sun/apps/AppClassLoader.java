package com.sun.apps;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of one application: it loads the application's classes from its class
 * path and knows the manager that runs it.
 */
public class AppClassLoader extends URLClassLoader {

    /**
     * Null until setAppManager; the manager sets itself here before it loads the application's
     * class.
     */
    protected ApplicationsManager appsManager = null;

    public AppClassLoader(URL[] urls) {
        super(urls);
    }

    public void setAppManager(ApplicationsManager manager) {
        this.appsManager = manager;
    }

    /**
     * The application's thread group, or null before a manager is set.
     */
    public ThreadGroup getThreadGroup() {
        // Before the manager has made its group, this is null too.
        return (appsManager == null) ? null : appsManager.getThreadGroup();
    }
}
