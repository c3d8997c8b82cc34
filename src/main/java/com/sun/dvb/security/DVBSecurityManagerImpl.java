package com.sun.dvb.security;

import com.sun.apps.AppClassLoader;
import com.sun.apps.ApplicationsManager;
import com.sun.dvb.io.Constants;

import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;

/**
 * The runtime's DVBSecurityManager. An application is signed when the code source of its
 * classes carries certificates (a signed jar). Code with no application's class loader on the
 * stack is the system's, and counts as signed.
 */
public class DVBSecurityManagerImpl extends DVBSecurityManager {

    /**
     * Privileged, because constructing a SecurityManager subclass checks the createSecurityManager
     * permission.
     */
    private static final StackReader stackReader =
        (StackReader) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new StackReader();
            }
        });

    /**
     * True when a running application with these ids is signed.
     */
    public boolean isAppSigned(int orgId, int appId) {
        // The first listed application whose ids both match decides; missing or unparsable ids
        // skip it.
        ApplicationsManager[] apps = ApplicationsManager.getApplications();
        for (int i = 0; i < apps.length; i++) {
            Object org = apps[i].getXletProperty(Constants.DVB_ORG_ID);
            Object app = apps[i].getXletProperty(Constants.DVB_APP_ID);
            try {
                // The ids are hexadecimal text, read as IxcRegistry reads those of a path.
                if (org != null && app != null
                    && (int) Long.parseLong(org.toString(), 16) == orgId
                    && Integer.parseInt(app.toString(), 16) == appId) {
                    return isSigned(apps[i].getActualClass());
                }
            } catch (NumberFormatException e) {
            }
        }
        return false;
    }

    public boolean isCurrAppSigned() {
        Class[] stack = stackReader.getStack();
        for (int i = 0; i < stack.length; i++) {
            // Classes are listed innermost call first, so the nearest application class decides.
            if (stack[i].getClassLoader() instanceof AppClassLoader) {
                return isSigned(stack[i]);
            }
        }
        // No application class is on the stack, so the code is the system's.
        return true;
    }

    private static boolean isSigned(final Class c) {
        // Privileged, as getProtectionDomain is permission-checked.
        CodeSource source = (CodeSource) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return c.getProtectionDomain().getCodeSource();
            }
        });
        // A missing code source, or one without certificates, means unsigned.
        return source != null && source.getCertificates() != null;
    }

    /**
     * Reads the classes on the caller's stack.
     */
    static class StackReader extends SecurityManager {
        Class[] getStack() {
            // Exposes the protected getClassContext.
            return getClassContext();
        }
    }
}
