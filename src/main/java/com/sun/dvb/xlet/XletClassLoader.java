package com.sun.dvb.xlet;

import com.sun.apps.AppClassLoader;

import java.net.URL;

import sun.awt.AppContext;

/**
 * Dvb Xlet ClassLoader.
 * This is a subclass of AppClassLoader.
 * Application ClassLoader used for PBP/MHP Xlet Applications. This class
 * prevents the Xlet application from accessing the restricted packages.
 *
 */
public class XletClassLoader extends AppClassLoader {

    /**
     * Cached downcast of appsManager, set by setXletManager or lazily by getAppContext.
     */
    XletManager xletManager = null;

    protected XletClassLoader(URL[] urls) {
        super(urls);
    }

    /**
     * The cast throws ClassCastException when the manager is not an XletManager instance.
     */
    void setXletManager(XletHeadLessManager manager) {
        setAppManager(manager);
        this.xletManager = (XletManager) this.appsManager ;
    }

    AppContext getAppContext() {
        // Lazy initialize
        if (this.xletManager == null) {
            // Type cast the appsManager into xletManager. Since an XletClassLoader
            // is only associated with XletManager, it is ok to do so.
            this.xletManager = (XletManager) this.appsManager ;
        }
        return xletManager.appContext;
    }

    /**
     * Loads the class with the specified name.  If the name has a
     * package and a security manager is installed, access to that
     * package is checked first; loading is then delegated to the
     * superclass.
     *
     * @param name
     *        The name of the class
     *
     * @param resolve
     *        If <tt>true</tt> then resolve the class
     *
     * @return The resulting <tt>Class</tt> object
     *
     * @exception ClassNotFoundException
     *            If the class could not be found
     */
    public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Class names without a package (no dot) skip the package check.
        int lastDotIndex = name.lastIndexOf('.');

        if (lastDotIndex != -1) {
            SecurityManager security =  System.getSecurityManager();
            if (security != null) {
                String pkgname = name.substring(0, lastDotIndex);
                // A SecurityException here stops the load before it is delegated, so this method
                // hands no restricted package to the superclass.
                security.checkPackageAccess(pkgname);
            }
        }
        return super.loadClass(name, resolve);
    }

}
