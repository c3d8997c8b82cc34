package com.sun.dvb.xlet;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import sun.awt.AWTSecurityManager;
import sun.awt.AppContext;
import sun.security.util.SecurityConstants;

/**
 * XLet application SecurityManager. This class checks appropriate access for
 * MHP applications. The MHP applications are allowed to do the following:
 * <p>
 *
 * <UL> <LI> Access AWTEventQueue if application is authenticated and not
 * authenticated otherwise. <LI> Modify threads or threadgroups created by the
 * application. </UL>
 */

public class XletSecurity extends AWTSecurityManager {
    /**
     * The AppContext whose event queue is guarded; the no-argument constructor uses the
     * constructing thread's context.
     */
    private AppContext mainAppContext = null;
    /**
     * Stays empty until reset() is called, so no extra package restriction applies before then.
     */
    private HashSet restrictedPackages = new HashSet();

    public XletSecurity() {
        this(AppContext.getAppContext());
    }

    public XletSecurity(AppContext mainAppContext) {
        this.mainAppContext = mainAppContext;
    }

    /**
     * Resets the restricted packages security policies. Application should
     * call this method if any of the security properties file entries has
     * changed (which are properties having a name beginning with
     * "package.restrict.access.").
     * 
     */
    public void reset() {
        // Clear the packages restricted in this app
        restrictedPackages.clear();

        // Look for the packages that are restricted to global access
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Enumeration appsProperties = System.getProperties()
                        .propertyNames();
                while (appsProperties.hasMoreElements()) {
                    String name = (String) appsProperties.nextElement();
                    if (name != null) {
                        // A property package.restrict.access.<pkg>=true (case-insensitive)
                        // restricts <pkg>. The 24-character prefix is stripped, e.g.
                        // package.restrict.access.com.foo gives com.foo.
                        if (name.startsWith("package.restrict.access.")) {
                            String value = System.getProperty(name);
                            if (value != null) {
                                if (value.equalsIgnoreCase("true")) {
                                    name = name.substring(24);
                                    restrictedPackages.add(name);
                                }
                            }
                        }
                    }
                }
                return null;
            }
        });

    }

    /**
     * Returns the first XletClassLoader on the call stack, innermost frame first. It falls back to
     * the thread's context loader, and returns null when neither is an XletClassLoader.
     */
    private XletClassLoader currentXletClassLoader() {
        Class classes[] = getClassContext();
        for (int i = 0; i < classes.length; i++) {
            ClassLoader loader = classes[i].getClassLoader();

            if (loader instanceof XletClassLoader) {
                return (XletClassLoader) loader;
            }
        }

        // Fall back to the thread's context class loader.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context instanceof XletClassLoader) {
            return (XletClassLoader) context;
        }

        return null;
    }

    protected boolean inThreadGroup(ThreadGroup tg) {
        // Check if the current thread is a part of the xlet
        // app's thread group.

        XletClassLoader loader = currentXletClassLoader();
        if (loader != null) {
            // parentOf is true for the xlet's own group itself and for all of its descendants.
            return getThreadGroup().parentOf(tg);
        } else {
            return false;
        }
    }

    protected boolean inThreadGroup(Thread t) {
        return inThreadGroup(t.getThreadGroup());
    }

    public synchronized void checkAccess(Thread t) {
        if (!inThreadGroup(t)) {
            checkPermission(SecurityConstants.MODIFY_THREAD_PERMISSION);
        }
    }

    /**
     * Guards against recursion: ThreadGroup.getParent, reached through parentOf, calls checkAccess
     * again. The nested call requires the permission outright.
     */
    private boolean inThreadGroupCheck = false;

    public synchronized void checkAccess(ThreadGroup g) {
        if (inThreadGroupCheck) {
            checkPermission(SecurityConstants.MODIFY_THREADGROUP_PERMISSION);
        } else {
            try {
                inThreadGroupCheck = true;
                if (!inThreadGroup(g)) {
                    checkPermission(
                            SecurityConstants.MODIFY_THREADGROUP_PERMISSION);
                }
            } finally {
                inThreadGroupCheck = false;
            }
        }
    }

    /**
     * Checks to see if the package access is permitted.
     * 
     */
    public void checkPackageAccess(String pkg) {
        // Check to see if we want to access a restricted package
        super.checkPackageAccess(pkg);

        // Block access to all restricted packages.
        Iterator iterator = restrictedPackages.iterator();
        while (iterator.hasNext()) {
            String restricted = (String) iterator.next();
            // Matches the package itself or a subpackage, not a bare name prefix: com.foo covers
            // com.foo.bar but not com.foobar.
            if (pkg.equals(restricted) || pkg.startsWith(restricted + ".")) {
                checkPermission(new RuntimePermission("accessClassInPackage."
                        + pkg));
            }
        }
    }

    public void checkAwtEventQueueAccess() {
        AppContext ac = AppContext.getAppContext();

        // Check if we are accessing the main EventQueue from Xlet code

        XletClassLoader loader = currentXletClassLoader();
        // Only xlet code running in the main AppContext needs the AWT permission. Xlet code in its
        // own context, and code with no XletClassLoader, pass unchecked.
        if (ac == mainAppContext && loader != null) {
            // Call super to check for permissions
            super.checkAwtEventQueueAccess();
        }

        // Otherwise the request is allowed.

    }

    /**
     * Get the ThreadGroup associated with the Current Security Manager
     * instance.
     * 
     * @return ThreadGroup associated with the Current Security Manager
     *         instance.
     * 
     */
    public ThreadGroup getThreadGroup() {
        XletClassLoader loader = currentXletClassLoader();
        // Callers without an XletClassLoader, or whose loader has no group, get the superclass's
        // group.
        ThreadGroup group = (loader == null) ? null : loader.getThreadGroup();

        if (group != null) {
            return group;
        }

        return super.getThreadGroup();
    }

    public AppContext getAppContext() {
        XletClassLoader loader = currentXletClassLoader();
        // Null when no XletClassLoader is on the stack or set as the context loader.
        return (loader == null) ? null : loader.getAppContext();
    }
}
