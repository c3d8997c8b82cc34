/*
 * Creates probe Xlets through XletHeadLessManager.createXlet and drives their handlers. It checks
 * the state getState reports after each request, the order of the Xlet calls read back under the
 * Xlet's name, how refusals are treated, and that only Xlet classes are created. A handler request
 * returns once it is carried out, so most states are checked at once; when the Xlet changes its
 * own state, waitFor polls instead.
 */
package com.sun.dvb.xlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.apps.AppLifecycleHandler;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.TextField;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.tv.xlet.XletContext;

import org.junit.Test;

import xlets.Probe;

public class XletHeadLessManagerTest {

    /**
     * The Xlet is given two arguments. The name prefixes the keys read back through Probe.get,
     * such as life.calls, and the mode picks a refusal such as refuse-init, or none when empty.
     */
    private static XletLifecycleHandler create(String name, String mode) throws IOException {
        return XletHeadLessManager.createXlet("ProbeXlet", new String[] { Probe.xlets() },
                                              new String[] { name, mode });
    }

    @Test
    public void handlerMovesTheXletThroughItsLifecycle() throws Exception {
        XletLifecycleHandler handler = create("life", "");
        assertEquals(AppLifecycleHandler.LOADED, handler.getState());
        handler.initXlet();
        assertEquals(AppLifecycleHandler.PAUSED, handler.getState());
        handler.startXlet();
        assertEquals(AppLifecycleHandler.ACTIVE, handler.getState());
        handler.pauseXlet();
        assertEquals(AppLifecycleHandler.PAUSED, handler.getState());
        handler.startXlet();
        handler.destroyXlet(false);
        assertEquals(AppLifecycleHandler.DESTROYED, handler.getState());
        // The second start has no state check of its own; the recorded calls show it ran, and that
        // the conditional destroy reached the Xlet exactly once.
        assertEquals(Arrays.asList(new String[] { "init", "start", "pause", "start", "destroy" }),
                     Probe.get("life.calls"));
        // After the destroy, the context the Xlet kept is expected to return a null container.
        assertNull(((XletContext) Probe.get("life.ctx")).getContainer());
    }

    @Test
    public void xletMovesItsOwnState() throws Exception {
        XletLifecycleHandler handler = create("self", "");
        handler.initXlet();
        handler.startXlet();
        XletContext ctx = (XletContext) Probe.get("self.ctx");
        // The test expects notifyPaused to have changed the state by the time it returns. After
        // resumeRequest and notifyDestroyed it polls, because those are expected to finish later.
        ctx.notifyPaused();
        assertEquals(AppLifecycleHandler.PAUSED, handler.getState());
        ctx.resumeRequest();
        waitFor(handler, AppLifecycleHandler.ACTIVE);
        ctx.notifyDestroyed();
        waitFor(handler, AppLifecycleHandler.DESTROYED);
        // The manager does not call destroyXlet on an Xlet that destroyed itself.
        assertEquals(Arrays.asList(new String[] { "init", "start", "start" }),
                     Probe.get("self.calls"));
    }

    @Test
    public void refusalsFollowTheLifecycleRules() throws Exception {
        // A refused init is expected to end the Xlet at once, with no destroy request from the
        // test.
        XletLifecycleHandler init = create("noinit", "refuse-init");
        init.initXlet();
        assertEquals(AppLifecycleHandler.DESTROYED, init.getState());

        XletLifecycleHandler start = create("nostart", "refuse-start");
        start.initXlet();
        start.startXlet();
        assertEquals(AppLifecycleHandler.PAUSED, start.getState());

        XletLifecycleHandler destroy = create("nodestroy", "refuse-destroy");
        destroy.initXlet();
        // The Xlet was never started, so the refused conditional destroy is expected to leave it
        // PAUSED; the forced destroy that follows ends it all the same.
        destroy.destroyXlet(false);
        assertEquals(AppLifecycleHandler.PAUSED, destroy.getState());
        destroy.destroyXlet(true);
        assertEquals(AppLifecycleHandler.DESTROYED, destroy.getState());
    }

    /**
     * A destroy that hangs fails the test after 20 seconds instead of blocking the run.
     */
    @Test(timeout = 20000)
    public void destroyEndsWhileAnotherWindowKeepsTheFocus() throws Exception {
        Frame frame = new Frame();
        final TextField field = new TextField(20);
        // A field that takes the focus back whenever it loses it.
        field.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                field.requestFocus();
            }
        });
        frame.add(field);
        frame.pack();
        frame.setVisible(true);
        KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Waits at most 100 x 50 ms, about 5 seconds, for the field to own the focus before the
        // Xlet is created.
        for (int i = 0; i < 100 && focus.getFocusOwner() != field; i++) {
            field.requestFocus();
            Thread.sleep(50);
        }
        assertEquals(field, focus.getFocusOwner());
        XletLifecycleHandler handler = create("focus", "");
        handler.initXlet();
        handler.destroyXlet(true);
        assertEquals(AppLifecycleHandler.DESTROYED, handler.getState());
        frame.dispose();
    }

    @Test
    public void onlyTvXletsAreCreated() throws Exception {
        String[] path = { Probe.xlets() };
        // Both classes are expected to load but fail the cast to an Xlet, while a class that
        // cannot be found is expected to raise IOException.
        String[] names = { "PbpXlet", "secret.Thing" };
        for (int i = 0; i < names.length; i++) {
            try {
                XletHeadLessManager.createXlet(names[i], path, new String[0]);
                fail(names[i]);
            } catch (ClassCastException e) {
            }
        }
        try {
            XletHeadLessManager.createXlet("NoSuchXlet", path, new String[0]);
            fail();
        } catch (IOException e) {
        }
    }

    /**
     * Polls up to 100 times at 50 ms intervals; the final assert then fails with the last state
     * seen if the wanted one never came.
     */
    private static void waitFor(XletLifecycleHandler handler, int state) throws Exception {
        for (int i = 0; i < 100 && handler.getState() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, handler.getState());
    }
}
