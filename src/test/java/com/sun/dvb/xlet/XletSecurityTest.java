/*
 * Starts two probe Xlets once for the class and checks which actions the installed security
 * manager refuses. The checks go through the Function that each Xlet leaves in the Probe. A
 * refusal comes back as the exception's class name, not as a thrown error.
 */
package com.sun.dvb.xlet;

import static org.junit.Assert.assertEquals;

import java.util.function.Function;

import org.junit.BeforeClass;
import org.junit.Test;

import xlets.Probe;

public class XletSecurityTest {

    private static final String DENIED = "java.security.AccessControlException";

    private static Function first;
    private static Function second;

    @BeforeClass
    public static void runXlets() {
        // Stored so that the "other-thread" and "other-group" actions can reach a thread that no
        // Xlet created.
        Probe.put("testThread", Thread.currentThread());
        // The first Xlet installs XletSecurity, with its AppContext as the main one.
        first = Probe.run("first", Probe.xlets(), "1", "1");
        second = Probe.run("second", Probe.xlets(), "1", "2");
    }

    @Test
    public void xletChangesOnlyItsOwnThreadsAndGroup() {
        assertEquals("ok", second.apply("own-thread"));
        assertEquals(DENIED, second.apply("other-thread"));
        assertEquals(DENIED, second.apply("other-group"));
    }

    @Test
    public void loaderRefusesRestrictedPackagesAfterReset() {
        assertEquals("secret.Thing", second.apply("load secret.Thing"));
        // The property is set before reset() so that the reset can see it; the earlier load of
        // secret.Thing ran without it.
        System.setProperty("package.restrict.access.secret", "true");
        ((XletSecurity) System.getSecurityManager()).reset();
        assertEquals(DENIED, second.apply("load secret.Thing"));
        // ProbeXlet lies outside the restricted package, so it still loads after the reset.
        assertEquals("ProbeXlet", second.apply("load ProbeXlet"));
    }

    @Test
    public void eventQueueOfTheMainAppContextNeedsThePermission() {
        // The own: prefix makes ProbeXlet run the action on a new thread it starts, so the two
        // Xlets are compared on threads of their own.
        assertEquals(DENIED, first.apply("own:eventqueue"));
        assertEquals("ok", second.apply("own:eventqueue"));
    }
}
