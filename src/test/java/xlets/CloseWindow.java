/*
 * Runs as a program of its own after the runner has started the Xlets named on its command line.
 * For each Xlet it prints identity hashes of the class loader, thread group and AppContext, and
 * its container's state, so that output reader can compare Xlets. It then posts a window-closing
 * event to the first frame.
 */
package xlets;

import com.sun.apps.ApplicationsManager;
import com.sun.dvb.xlet.XletManager;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.tv.xlet.XletContext;

import sun.awt.SunToolkit;

/**
 * Runs the runner's main, prints what each Xlet got, then closes the window as a user would.
 */
public class CloseWindow {

    public static void main(String[] args) throws Exception {
        XletManager.main(args);
        ApplicationsManager[] apps = ApplicationsManager.getApplications();
        for (int i = 0; i < apps.length; i++) {
            String name = ((String[]) apps[i].getXletProperty(
                com.sun.dvb.io.Constants.DVB_CALLER_PARAMS))[0];
            Container c = ((XletContext) Probe.get(name + ".ctx")).getContainer();
            System.out.println("xlet " + name + " " + System.identityHashCode(apps[i].getClassLoader())
                + " " + System.identityHashCode(apps[i].getThreadGroup())
                + " " + System.identityHashCode(SunToolkit.targetToAppContext(c))
                + " " + c.isShowing() + " " + c.getWidth() + "x" + c.getHeight());
        }
        Frame frame = Frame.getFrames()[0];
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        // If the VM is still running 30 seconds after the close event, it exits with status 3,
        // which a caller can tell apart from a normal end.
        Thread.sleep(30000);
        System.exit(3);
    }
}
