/*
 * Starts three probe Xlets once, all of organisation 1. Application ids 1 and 2 are unsigned and
 * come from the test Xlet folder; id 3 comes from a signed jar of the same classes. The tests
 * drive the IXC registry through their actions. bind takes a bare name, while lookup and list give
 * it as /organisation/application/name, so svc bound by ids 1 and 1 is /1/1/svc. Bindings last
 * across tests within the class, so each test binds names or ids the others do not use.
 */
package org.dvb.io.ixc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.apps.ApplicationsManager;

import java.awt.Container;
import java.io.File;
import java.util.function.Function;

import javax.tv.xlet.XletContext;

import org.junit.BeforeClass;
import org.junit.Test;

import xlets.Probe;
import xlets.SignedJar;

public class IxcRegistryTest {

    private static Function binder;
    private static Function caller;
    private static Function signed;

    @BeforeClass
    public static void runXlets() throws Exception {
        // The signed jar is written beside the Xlet folder and holds the same classes, signed.
        File jar = new File(Probe.xlets() + "/../signed/xlets.jar");
        jar.getParentFile().mkdirs();
        SignedJar.make(new File(Probe.xlets()), jar);
        binder = Probe.run("binder", Probe.xlets(), "1", "1");
        caller = Probe.run("caller", Probe.xlets(), "1", "2");
        signed = Probe.run("signed", jar.getPath(), "1", "3");
    }

    @Test
    public void xletsShareObjectsByName() {
        assertEquals("ok", binder.apply("bind svc"));
        // The greeting joins the binder's name with the caller's, which shows that the call
        // reached the binder's object.
        assertEquals("binder greets caller", caller.apply("lookup /1/1/svc"));
        assertTrue(((String) caller.apply("list")).contains("/1/1/svc"));
        // A second bind of the same name is refused, while rebind by the Xlet that bound it
        // replaces the binding.
        assertEquals("java.rmi.AlreadyBoundException", binder.apply("bind svc"));
        assertEquals("ok", binder.apply("rebind svc"));
        assertEquals("binder greets caller", caller.apply("lookup /1/1/svc"));
        assertEquals("ok", binder.apply("unbind svc"));
        assertEquals("java.rmi.NotBoundException", caller.apply("lookup /1/1/svc"));
        // Unbinding a name that is no longer bound fails the same way a lookup of it does.
        assertEquals("java.rmi.NotBoundException", binder.apply("unbind svc"));
    }

    @Test
    public void destroyedXletIsUnboundAndLeavesTheWindow() {
        // A fourth Xlet with id 4, started only for this test so that destroying it disturbs no
        // other test.
        Function gone = Probe.run("gone", Probe.xlets(), "1", "4");
        assertEquals("ok", gone.apply("bind svc"));
        assertTrue(((String) caller.apply("list")).contains("/1/4/svc"));
        Container container = ((XletContext) Probe.get("gone.ctx")).getContainer();
        assertNotNull(container.getParent());
        ApplicationsManager[] apps = ApplicationsManager.getApplications();
        for (int i = 0; i < apps.length; i++) {
            if (apps[i].getXletProperty("dvb.app.id").equals("4")) {
                // An unconditional destroy must both drop the Xlet's bindings and take its
                // container out of its parent.
                apps[i].destroyXlet(true);
            }
        }
        assertFalse(((String) caller.apply("list")).contains("/1/4/svc"));
        assertNull(container.getParent());
    }

    @Test
    public void signedBinderIsHiddenFromUnsignedCallers() {
        assertEquals("ok", signed.apply("bind svc"));
        // The unsigned caller sees no binding under the signed Xlet's path, while the signed Xlet
        // can still reach an unsigned one.
        assertEquals("java.rmi.NotBoundException", caller.apply("lookup /1/3/svc"));
        assertEquals("ok", binder.apply("bind open"));
        assertEquals("binder greets signed", signed.apply("lookup /1/1/open"));
    }

    @Test
    public void concurrentLookupsEachCheckTheirOwnPath() throws Exception {
        // The same name is bound by a signed and an unsigned Xlet. A check that mixed up the two
        // concurrent lookups would then let the hidden binding through.
        assertEquals("ok", signed.apply("bind race"));
        assertEquals("ok", binder.apply("bind race"));
        final Object[] hidden = new Object[1];
        Thread other = new Thread() {
            public void run() {
                // Stops early once anything other than NotBoundException comes back, and keeps
                // that value for the assertion below.
                for (int i = 0; i < 100000 && hidden[0] == null; i++) {
                    Object got = caller.apply("lookup /1/3/race");
                    if (!got.equals("java.rmi.NotBoundException")) {
                        hidden[0] = got;
                    }
                }
            }
        };
        other.start();
        // Meanwhile the test thread looks up the visible binding until the other thread ends or
        // 100000 calls pass.
        for (int i = 0; i < 100000 && other.isAlive(); i++) {
            assertEquals("binder greets caller", caller.apply("lookup /1/1/race"));
        }
        other.join();
        assertNull(hidden[0]);
    }

    @Test
    public void badArgumentsAreRefused() {
        // With no name the action passes null, which bind and lookup refuse with
        // NullPointerException. A path with too few parts, or an id that is not a number, gives
        // IllegalArgumentException.
        assertEquals("java.lang.NullPointerException", binder.apply("bind"));
        assertEquals("java.lang.NullPointerException", caller.apply("lookup"));
        assertEquals("java.lang.IllegalArgumentException", caller.apply("lookup /1/svc"));
        assertEquals("java.lang.IllegalArgumentException", caller.apply("lookup /x/1/svc"));
    }
}
