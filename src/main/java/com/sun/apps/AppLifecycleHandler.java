package com.sun.apps;

/**
 * The lifecycle requests that the creator of an application makes of it. Each request is
 * carried out on the application's own thread group, and returns once it has been.
 */
public interface AppLifecycleHandler {

    /** Created, not yet initialized. */
    public static final int LOADED = 0;

    /**
     * Initialized, or paused after running; it can be started.
     */
    public static final int PAUSED = 1;

    /**
     * Started and not paused.
     */
    public static final int ACTIVE = 2;

    /**
     * Final. No request is posted or carried out once this is reached.
     */
    public static final int DESTROYED = 3;

    /**
     * Initializes the application: it is paused afterwards, or destroyed when it failed.
     */
    public void initXlet();

    /**
     * Starts a paused application; one that refuses stays paused.
     */
    public void startXlet();

    /**
     * Pauses an active application.
     */
    public void pauseXlet();

    /**
     * Destroys the application and cleans up after it; unless unconditional, it may refuse.
     */
    public void destroyXlet(boolean unconditional);

    /**
     * @return LOADED, PAUSED, ACTIVE or DESTROYED.
     */
    public int getState();
}
