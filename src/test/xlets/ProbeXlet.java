/*
 * Lets a test act as Xlet code. initXlet records the Xlet, its context and a list of lifecycle
 * calls in the Probe. apply then runs named actions against the IXC registry, the security
 * manager, threads and the Xlet's class loader, returning a result string in place of any
 * exception. startXlet sizes and shows the container when there is one. A refuse mode makes the
 * chosen lifecycle call throw after it has been recorded.
 */
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Function;

import javax.swing.SwingUtilities;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import org.dvb.io.ixc.IxcRegistry;

import xlets.Probe;

/**
 * The tests' Xlet. args: NAME [refuse-init | refuse-start | refuse-destroy]. It leaves itself
 * (a Function that runs an action as Xlet code), its context and its lifecycle calls in the
 * Probe under NAME, NAME.ctx and NAME.calls.
 */
public class ProbeXlet implements Xlet, Service, Function {

    private XletContext ctx;
    private String name;
    private String mode = "";
    /**
     * Vector's methods are synchronized, so the test thread can read this list while lifecycle
     * calls add to it.
     */
    private Vector calls = new Vector();

    public void initXlet(XletContext ctx) throws XletStateChangeException {
        this.ctx = ctx;
        String[] args = (String[]) ctx.getXletProperty(XletContext.ARGS);
        name = args[0];
        if (args.length > 1) {
            mode = args[1];
        }
        // Recorded before refuse("init"), so an Xlet whose init is refused can still be found and
        // used.
        Probe.put(name, this);
        Probe.put(name + ".ctx", ctx);
        Probe.put(name + ".calls", calls);
        refuse("init");
    }

    public void startXlet() throws XletStateChangeException {
        // Checked first, so a refused start leaves the container untouched.
        refuse("start");
        Container container = ctx.getContainer();
        if (container != null) {
            // Both the preferred size and the size are set, so the container is 200 by 100 whether
            // or not its parent lays it out.
            container.setPreferredSize(new Dimension(200, 100));
            container.setSize(200, 100);
            container.setVisible(true);
        }
    }

    public void pauseXlet() {
        calls.add("pause");
    }

    public void destroyXlet(boolean unconditional) throws XletStateChangeException {
        // An unconditional destroy is only recorded. A conditional one goes through refuse and may
        // throw before the message prints.
        if (unconditional) {
            calls.add("destroy");
        } else {
            refuse("destroy");
        }
        System.out.println(name + " destroyed");
    }

    /**
     * Records the call, then throws only if mode is exactly "refuse-" plus the call. With the
     * default empty mode, "refuse-start" never equals "", so start is just recorded.
     */
    private void refuse(String call) throws XletStateChangeException {
        calls.add(call);
        if (mode.equals("refuse-" + call)) {
            throw new XletStateChangeException(call + " refused");
        }
    }

    /**
     * The only Service method; other Xlets reach it through an IXC lookup.
     */
    public String greet(String who) {
        return name + " greets " + who;
    }

    /**
     * Runs "VERB [ARG]" on the calling thread, or "own:VERB [ARG]" on a new thread of this
     * Xlet; returns the result, or the name of what it threw.
     */
    public Object apply(Object action) {
        final String text = (String) action;
        if (text.startsWith("own:")) {
            // A one-slot array carries the result out of the new thread, and join makes the value
            // written there visible to this thread.
            final Object[] result = new Object[1];
            Thread t = new Thread(new Runnable() {
                public void run() {
                    result[0] = apply(text.substring(4));
                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
            }
            return result[0];
        }
        String[] words = text.split(" ", 2);
        // Splitting at the first space only keeps an argument that contains spaces whole. With no
        // argument, arg stays null and the registry calls below receive null.
        String arg = (words.length > 1) ? words[1] : null;
        try {
            if (words[0].equals("bind")) {
                IxcRegistry.bind(ctx, arg, this);
            } else if (words[0].equals("rebind")) {
                IxcRegistry.rebind(ctx, arg, this);
            } else if (words[0].equals("unbind")) {
                IxcRegistry.unbind(ctx, arg);
            } else if (words[0].equals("lookup")) {
                // The looked-up object is cast to Service and greeted with this Xlet's name, so
                // the answer names both sides.
                return ((Service) IxcRegistry.lookup(ctx, arg)).greet(name);
            } else if (words[0].equals("list")) {
                return Arrays.asList(IxcRegistry.list(ctx)).toString();
            } else if (words[0].equals("eventqueue")) {
                // Only asks for the queue; a refusal comes back as the exception's name.
                Toolkit.getDefaultToolkit().getSystemEventQueue();
            } else if (words[0].equals("own-thread")) {
                // A new Thread joins the group of the thread that runs apply, so setMaxPriority
                // acts on that group.
                Thread t = new Thread("mine");
                t.setName("renamed");
                t.getThreadGroup().setMaxPriority(Thread.NORM_PRIORITY);
            } else if (words[0].equals("other-thread")) {
                ((Thread) Probe.get("testThread")).setName("renamed");
            } else if (words[0].equals("other-group")) {
                ((Thread) Probe.get("testThread")).getThreadGroup().setMaxPriority(4);
            } else if (words[0].equals("load")) {
                // Loads through this Xlet's own class loader and returns the class name on
                // success.
                return getClass().getClassLoader().loadClass(arg).getName();
            } else if (words[0].equals("parent")) {
                return String.valueOf(ctx.getContainer().getParent());
            } else if (words[0].equals("window")) {
                return String.valueOf(SwingUtilities.getWindowAncestor(ctx.getContainer()));
            }
            return "ok";
        } catch (Exception e) {
            // Only the class name is returned, such as java.security.AccessControlException, which
            // the tests compare as a string; an Error is not caught.
            return e.getClass().getName();
        }
    }
}
