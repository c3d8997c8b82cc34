package com.sun.dvb.xlet;

import com.sun.apps.AppLifecycleHandler;

/**
 * A lifecycle "state machine" for an Application.
 * This class uses a simple state machine to control the identifiable
 * states of an application.   The actual "lifecycle" is defined in
 * by the implementor.  A lifecycle must conform to a set of rules,
 * but individual factors can be changed.  A lifecycle can be
 * implemented by over-riding the lifecycle transitional methods
 * to perform various actions. A basic lifecycle can be supplied
 * by using any of the included
 * factories.<p>
 *
 *
**/
public interface XletLifecycleHandler extends AppLifecycleHandler {


    /**
     * Method indicating that initXlet has be called on the Xlet.
     * This method is for internal XletLifecycleHandler handling.
     * It is separated from the call of startXlet,
     * so connections with external agents can be set up.
     */
    public void postInitXlet();

    /**
     * Method indicating that startXlet has be called on the Xlet
     * This method is for internal XletLifecycleHandler handling.
     */
    public void postStartXlet();

    /**
     * Method indicating that the application has been paused.
     * This is for internal state manipulation of the
     * XletLifecycleHandler.
     */
    public void postPauseXlet();

    /**
     * Actions that must be performed when destroying the Application.
     * This is for internal XletLifecycleHandler handling.
     *
     * @param force indicates if the Xlet was forcefully shutdown.
     */
    public void postDestroyXlet(boolean force);
}
