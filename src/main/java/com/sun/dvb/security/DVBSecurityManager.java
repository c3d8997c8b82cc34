package com.sun.dvb.security;

public abstract class DVBSecurityManager {

    /**
     * Single process-wide instance; it stays null until setInstance runs, so getInstance callers
     * must handle null.
     */
    private static DVBSecurityManager instance = null;

    public static void setInstance(DVBSecurityManager securityManager) {
        instance = securityManager;
    }

    public static DVBSecurityManager getInstance() {
        return instance;
    }

    /**
     * Returns true, if the application is Signed
     *
     * @param orgId Organization ID
     * @param appId Applciation ID
     */
    public abstract boolean isAppSigned(int orgId, int appId);

    /**
     * Returns true, if the currently running app is Signed
     *
     */
    public abstract boolean isCurrAppSigned();
}
