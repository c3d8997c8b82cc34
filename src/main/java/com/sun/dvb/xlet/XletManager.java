package com.sun.dvb.xlet;

import com.sun.apps.ApplicationsManager;
import com.sun.dvb.io.Constants;

import java.awt.Container;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Vector;

/**
 * Runs Xlets in one shared window: each Xlet gets its own XletClassLoader, thread group and
 * AppContext, and a container in the window's ToplevelFrame.
 */
public class XletManager extends XletHeadLessManager {

    private static final String USAGE =
        "Usage: XletManager -name CLASS [-path PATH] [-orgid HEX] [-appid HEX] [-args ARG ...]"
        + " [-name ...]";

    /**
     * The one window of all Xlets, made in the AppContext of the first Xlet's creator.
     */
    static ToplevelFrame toplevelFrame = null;

    /**
     * Taken from the frame on the first getContainer call; null until then.
     */
    private Container container = null;

    protected XletManager(XletClassLoader loader, String className, String[] args)
        throws ClassNotFoundException {
        super(loader, className, args);
        // The class lock makes sure concurrent managers create exactly one frame, in the thread of
        // the first manager's creator.
        synchronized (XletManager.class) {
            if (toplevelFrame == null) {
                toplevelFrame = new ToplevelFrame("Xlet Manager", this);
            }
        }
    }

    /**
     * The Xlet's container, added to the window on the first call; hidden until the Xlet shows
     * it.
     */
    public synchronized Container getContainer() {
        if (container == null) {
            // Privileged, so the frame call runs with this class's permissions and not those of
            // the Xlet calling through its context.
            container = (Container) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return toplevelFrame.getXletContainer();
                }
            });
        }
        return container;
    }

    protected void cleanUp() {
        // The container is null if the Xlet never asked for it.
        cleanUp(container, toplevelFrame);
    }

    /**
     * Destroys every Xlet and ends the VM. It runs on a thread of its own, as the clean-up of an
     * Xlet may need the event dispatch thread that closes the window.
     */
    public static void exit() {
        new Thread(new Runnable() {
            public void run() {
                ApplicationsManager[] apps = getApplications();
                for (int i = 0; i < apps.length; i++) {
                    // Each forced destroy waits until that Xlet's clean-up has run.
                    apps[i].destroyXlet(true);
                }
                // Reached only after every destroy call has returned.
                System.exit(0);
            }
        }, "XletManager exit").start();
    }

    /**
     * Creates, initializes and starts an Xlet in the window. Its context returns the ids, as
     * given, and its arguments as the caller parameters.
     */
    static void runXlet(String className, String[] classPath, String orgId, String appId,
                        String[] args) throws Exception {
        final URL[] urls = createArray(classPath);
        // Privileged, as creating a class loader is permission-checked.
        XletClassLoader loader =
            (XletClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return new XletClassLoader(urls);
                }
            });
        XletManager manager = new XletManager(loader, className, args);
        // The ids are stored as the text given; DVBSecurityManagerImpl parses them as hexadecimal.
        if (orgId != null) {
            manager.properties.put(Constants.DVB_ORG_ID, orgId);
        }
        if (appId != null) {
            manager.properties.put(Constants.DVB_APP_ID, appId);
        }
        // The same array that the context returns under ARGS.
        manager.properties.put(Constants.DVB_CALLER_PARAMS, args);
        // Both calls wait. A refused init leaves the Xlet destroyed, and the start then does
        // nothing.
        manager.initXlet();
        manager.startXlet();
    }

    /**
     * -name CLASS [-path PATH] [-orgid HEX] [-appid HEX] [-args ARG ...], repeated for each
     * Xlet. -args takes what follows up to the next -name; PATH entries are separated by ':'
     * and default to ".".
     */
    public static void main(String[] argv) {
        if (argv.length == 0) {
            usage();
        }
        int i = 0;
        while (i < argv.length) {
            // Every Xlet's options must start with -name CLASS.
            if (!argv[i].equals("-name") || i + 1 >= argv.length) {
                usage();
            }
            String className = argv[i + 1];
            String path = ".";
            String orgId = null;
            String appId = null;
            Vector args = new Vector();
            i += 2;
            while (i < argv.length && !argv[i].equals("-name")) {
                if (argv[i].equals("-args")) {
                    // Everything up to the next -name is an argument: "-args x -path p" gives x,
                    // -path and p.
                    for (i++; i < argv.length && !argv[i].equals("-name"); i++) {
                        args.add(argv[i]);
                    }
                } else if (i + 1 < argv.length && argv[i].equals("-path")) {
                    path = argv[i + 1];
                    i += 2;
                } else if (i + 1 < argv.length && argv[i].equals("-orgid")) {
                    orgId = argv[i + 1];
                    i += 2;
                } else if (i + 1 < argv.length && argv[i].equals("-appid")) {
                    appId = argv[i + 1];
                    i += 2;
                } else {
                    usage();
                }
            }
            try {
                // For example, "a:lib/b.jar" gives the entries a and lib/b.jar.
                runXlet(className, path.split(":"), orgId, appId,
                        (String[]) args.toArray(new String[args.size()]));
            } catch (Exception e) {
                // One Xlet that cannot run does not stop the others.
                System.err.println("Cannot run Xlet " + className + ": " + e);
            }
        }
        // Exit status 1 only when no Xlet is running.
        if (getApplications().length == 0) {
            System.exit(1);
        }
    }

    private static void usage() {
        System.err.println(USAGE);
        System.exit(1);
    }
}
