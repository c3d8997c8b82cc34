package com.sun.dvb.xlet;

import com.sun.apps.AppContextImpl;
import com.sun.apps.ApplicationsManager;

import java.awt.Container;

import javax.tv.xlet.XletContext;

/**
 * An implementation of XletContext.  This context is passed to the
 * application.  This context provides the application just enough
 * access to perform it's operations without giving the application
 * an backdoor to get and destroy other runnning applications.
 *
 * @see javax.tv.xlet.XletContext
 */
public class XletContextImpl implements XletContext {
    private AppContextImpl tvContext = null;

    public XletContextImpl(String className, String args[],
                    XletHeadLessManager manager) {
        tvContext = new AppContextImpl(className, args, manager);
    }

    public XletContextImpl(AppContextImpl tvContext) {
        this.tvContext = tvContext;
    }

    /**
     * Cached after the first non-null lookup.
     */
    Container container = null;

    public Container getContainer () {
        // Only an XletManager supplies a container; with any other manager this returns null on
        // every call.
        if (container == null &&
            tvContext.getManager() instanceof XletManager
        ) {
            container =
                ((XletManager)tvContext.getManager()).getContainer();
        }
        return container;
    }

    public void notifyDestroyed() {
        tvContext.notifyDestroyed();
    }

    public void notifyPaused() {
        tvContext.notifyPaused();
    }

    public Object getXletProperty(String key) {
        return tvContext.getXletProperty(key);
    }

    public void resumeRequest() {
        tvContext.resumeRequest();
    }

    public ClassLoader getClassLoader () {
        return ApplicationsManager.getXletClassLoader(this);
    }
}
