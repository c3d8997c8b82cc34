/*
 * Runs one probe Xlet once for the whole class, with org id 1a and app id 2b. The tests then check
 * what its context returns, that its container hides the window from the Xlet's code, and that the
 * window matches the screen less a 25 percent reduction.
 */
package com.sun.dvb.xlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.dvb.io.Constants;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.function.Function;

import javax.tv.xlet.XletContext;

import org.junit.BeforeClass;
import org.junit.Test;

import xlets.Probe;

public class XletContextImplTest {

    private static Function xlet;
    private static XletContext ctx;

    @BeforeClass
    public static void runXlet() {
        // This is set before the Xlet runs, so the window is made with it; the frame test expects
        // each dimension to shrink by 25 percent.
        System.setProperty("java.awt.WindowReduction", "25");
        xlet = Probe.run("ctx", Probe.xlets(), "1a", "2b");
        ctx = (XletContext) Probe.get("ctx.ctx");
    }

    @Test
    public void contextGivesArgsIdsContainerAndLoader() {
        String[] args = { "ctx" };
        assertArrayEquals(args, (String[]) ctx.getXletProperty(XletContext.ARGS));
        assertArrayEquals(args, (String[]) ctx.getXletProperty(Constants.DVB_CALLER_PARAMS));
        assertEquals("1a", ctx.getXletProperty(Constants.DVB_ORG_ID));
        assertEquals("2b", ctx.getXletProperty(Constants.DVB_APP_ID));
        assertTrue(ctx.getContainer() instanceof XletContainer);
        assertTrue(ctx.getClassLoader() instanceof XletClassLoader);
        assertSame(xlet.getClass().getClassLoader(), ctx.getClassLoader());
    }

    @Test
    public void containerHidesItsParentFromXletCodeOfAnotherAppContext() {
        // The Xlet's answer to own:parent is expected to be the text null, while getParent on the
        // same container, called here, returns the ToplevelFrame.
        assertEquals("null", xlet.apply("own:parent"));
        // System classes and code of the frame's own AppContext see the frame.
        assertNotEquals("null", xlet.apply("own:window"));
        assertTrue(ctx.getContainer().getParent() instanceof ToplevelFrame);
    }

    @Test
    public void frameFollowsTheScreenLessTheWindowReduction() {
        Container frame = ctx.getContainer().getParent();
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        // Integer division truncates: a 1366 wide screen loses 1366*25/100 = 341, not 341.5,
        // leaving 1025; a 1920 wide screen leaves 1440.
        assertEquals(screen.width - screen.width * 25 / 100, frame.getWidth());
        assertEquals(screen.height - screen.height * 25 / 100, frame.getHeight());
    }
}
