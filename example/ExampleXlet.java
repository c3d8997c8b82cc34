/*
 * Shows a red box with a line of text under it in the container its context gives: initXlet builds
 * the component, startXlet shows it, pauseXlet hides it and destroyXlet empties the container.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

/**
 * The README's example: a coloured box and a line of text (its first argument, if any) in its
 * container, shown once it is started.
 */
public class ExampleXlet implements Xlet {

    private Container container;

    public void initXlet(XletContext ctx) {
        String[] args = (String[]) ctx.getXletProperty(XletContext.ARGS);
        // The first argument, if there is one, replaces the default text, and the anonymous
        // component captures it as a final local.
        final String text = (args.length > 0) ? args[0] : "Hello from ExampleXlet";
        container = ctx.getContainer();
        container.setPreferredSize(new Dimension(320, 180));
        container.setSize(320, 180);
        container.add(new Component() {
            public void paint(Graphics g) {
                g.setColor(Color.red);
                g.fillRect(10, 10, 300, 120);
                g.setColor(Color.black);
                g.drawString(text, 10, 160);
            }
        });
        // A bare Component starts at 0x0 and paints nothing, so it is sized to cover the
        // container; the 300x120 box at 10,10 and the text baseline at y 160 then fit inside
        // 320x180.
        container.getComponent(0).setSize(320, 180);
    }

    public void startXlet() {
        container.setVisible(true);
        container.repaint();
    }

    public void pauseXlet() {
        container.setVisible(false);
    }

    public void destroyXlet(boolean unconditional) {
        container.removeAll();
    }
}
