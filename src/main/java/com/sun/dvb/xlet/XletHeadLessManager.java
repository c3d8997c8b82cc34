package com.sun.dvb.xlet;

import com.sun.apps.AppClassLoader;
import com.sun.apps.ApplicationsManager;
import com.sun.awt.LightweightDispatcherPrivilage;
import com.sun.dvb.io.ixc.IxcRegistryExtension;
import com.sun.dvb.security.DVBSecurityManager;
import com.sun.dvb.security.DVBSecurityManagerImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.awt.AppContext;
import sun.awt.SunToolkit;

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
 */
public class XletHeadLessManager extends ApplicationsManager
				 implements XletLifecycleHandler {
    /**
     * Assigned in startingAction: the AppContext of the Xlet's thread group; set to null at the
     * end of cleanUp.
     */
    AppContext appContext;

    /**
     * Creates a manager for an Xlet loaded by the given Xlet class loader.
     */
    protected XletHeadLessManager(XletClassLoader loader,
                            String              className,
                            String[]            args)
                                       throws ClassNotFoundException {
	    this((AppClassLoader)loader, className, args);
    }

    /**
     * Creates a manager for an Xlet loaded by the given class loader.
     */
    protected XletHeadLessManager(AppClassLoader loader,
                            String              className,
                            String[]            args)
                                       throws ClassNotFoundException {
	    super(loader, className, args);

	    // The PBP check runs first, so a class implementing both Xlet interfaces is rejected.
	    if (javax.microedition.xlet.Xlet.class.isAssignableFrom(getActualClass())) {
		throw new ClassCastException(
			  "Attempt to run a PBP Xlet class(" +
			    "javax.microedition.xlet.Xlet ): " + className +
			  "\nUse only TV Xlet javax.tv.xlet.Xlet.");
	    }

	    if (javax.tv.xlet.Xlet.class.isAssignableFrom(getActualClass())) {
		// Create an app context for the Application. The main AppContext is made on first
		// use, which must come before, and on a thread outside the application's group.
		AppContext.getAppContext();
		createAppContext(getThreadGroup());
		context = new XletContextImpl(className, args, this);
		stateQueue = new XletStateQueue(this);

		// Runs after the app context is created, because it passes the appContext field to
		// XletSecurity as its main context.
		installSecurityManager();
	    } else {
		throw new ClassCastException("Attempt to run a non-Xlet class: "
					 + className);
	    }
    }


    /**
     * A convenience routine for creating an Application from a String.
     * This routine creates creates a URLClassLoader from the current
     * directory (".");
     *
     * @see XletHeadLessManager#createXlet(java.lang.String, java.lang.String[], java.lang.String[])
     *
     * @param   className  the class name of the application  ("MyXlet").
     * @returns an XletLifecycleHandler for controlling the application
     * application's lifecycle.
     * @throws IOException if the classLoader cannot be created.
     */
    public static XletLifecycleHandler createXlet(String className) throws IOException {
	// The current directory is the only class path entry, and no arguments are passed.
	return createXlet(className, new String[] { "." } , new String[] {});
    }

    /**
     * A convenience routine for creating an Application from a String.
     * This routine creates creates a class loader for the classPath
     * supplied.  A basic security manager is also installed if none
     * is present.  This routine does NOT automatically add
     * java.class.path.<p>
     *
     * @param   className  the class name of the application  ("MyXlet").
     * @param   classPath a list of classPaths.  More than one path may be
     *          supplied, which would be used in order until the class is
     *          found.
     * @param   args  the arguments for the xlet.
     * @returns an XletLifecycleHandler for controlling the application
     * application's lifecycle.
     * @throws IOException if the Xlet class cannot be found.
     */
    public static XletLifecycleHandler
                    createXlet(final String className,
                               final String[] classPath,
                               String[] args)  throws IOException {
	// The class loader is created in a privileged block, so creation does not depend on the
	// caller's permissions.
	final URL[] array = createArray(classPath);
	AppClassLoader loader =
	    (AppClassLoader)AccessController.doPrivileged(new PrivilegedAction()
							   {
							       public Object run() {
								   return new AppClassLoader(array);
							       }
							   });

	try {
	    // A class that is not a TV Xlet surfaces as ClassCastException from the constructor, not
	    // as IOException.
	    return new XletHeadLessManager(loader, className, args);
	} catch (ClassNotFoundException e) {
	    // A missing class is reported as IOException, the only checked exception this method
	    // declares.
	    e.printStackTrace();
	    throw new IOException("Cannot find class " + className);
	}
    }

   /**
     * Actions that must be performed when starting the Application.
     * This method handle actions that must be performed before the
     * Application is started. Namely, this creates the
     * event queue for the application.<p>
     *
     * Subclasses should override this method if some actions need to be
     * performed before the application is started and this class is not
     * able to handle it.
     *
     */
    protected void startingAction() {
	// The AppContext of this thread's group, which cleanUp later disposes of. It must exist
	// before the queue is made, as an EventQueue belongs to the AppContext it is made in.
	appContext = SunToolkit.createNewAppContext();

	// The AWT.EventQueueClass toolkit property may name a custom EventQueue subclass. Any failure
	// to load or instantiate it falls back to a plain EventQueue.
	String clsName =
	    Toolkit.getProperty("AWT.EventQueueClass",
					 "java.awt.EventQueue");
	EventQueue queue = null;

	try {
	    queue = (EventQueue)Class.forName(clsName).newInstance();
	} catch (Exception e) {
	    System.err.println("Failed loading " + clsName + ": " + e);
	    queue = new EventQueue();
	}

	Toolkit.getDefaultToolkit().getSystemEventQueue().push(queue);
    }

    private void installSecurityManager() {
        SecurityManager sm = System.getSecurityManager();
        // An existing security manager is kept. XletSecurity is installed only when none is
        // present, with this app's context as its main context.
        if (sm == null)
            System.setSecurityManager( new XletSecurity(appContext) );
        if (DVBSecurityManager.getInstance() == null)
            DVBSecurityManager.setInstance( new DVBSecurityManagerImpl() );
    }

    public void postInitXlet() {
	postInit();
    }

    public void postStartXlet() {
	postStart();
    }

    public void postPauseXlet() {
	postPause();
    }

    /**
     * Actions that must be performed when destroying the Application.
     *
     * @param force if the Xlet should be force killed
     */
    public void postDestroyXlet(boolean force) {
	postDestroy(force);
    }

    protected void cleanUp() {
	cleanUp(null, null);
    }

    /**
     * Removes the application's components, unbinds its remote objects,
     * waits for the focus owner to clear and cleans up its AppContext.
     *
     * @param container the container associated with the application.
     * @param toplevelFrame a frame that stores the objects not yet added
     * to the container for the xlet.
     */
    protected void cleanUp(Container container, Frame toplevelFrame) {
	// Components are removed before the container is detached from the frame.
	if (container != null) {
	    container.removeAll();
	    if (toplevelFrame != null) {
		toplevelFrame.remove(container);

                // Drops the lightweight dispatcher's references into the frame, so removed
                // components are not still targeted.
                LightweightDispatcherPrivilage.accessor.
                    removeComponentRefs(toplevelFrame);

		toplevelFrame.repaint();
	    }
	}

	// Unbinds the IXC objects exported under this xlet's context; a null context throws
	// NullPointerException.
	IxcRegistryExtension.unbindAll(context);

        // Focus must leave the xlet's components before its AppContext is cleaned up. The loop
        // polls once a second while the focus owner is one of the xlet's, until interrupted.
        if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
            Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            // Wait until the focus owner has been cleared or has moved out of the xlet's context.
            while(focused != null && SunToolkit.targetToAppContext(focused) == appContext) {
                try { Thread.sleep(1000); } catch(InterruptedException e) { break; }
                focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            }
        }


	// cleanUp must run only once per manager: a second call finds appContext null and throws
	// NullPointerException.
	appContext.dispose();
	appContext = null;

	super.cleanUp();
    }
}
