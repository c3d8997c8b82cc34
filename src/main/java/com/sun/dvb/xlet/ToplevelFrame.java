package com.sun.dvb.xlet;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.AccessController;

import sun.security.action.GetPropertyAction;

/**
 * A frame that contains the XletContainer object.
 */
public class ToplevelFrame extends Frame {

    /**
     * Defaults only: the constructor always replaces both with the default screen's bounds.
     */
    int width = 400;
    int height = 400;

    /**
     * Utility for creating a toplevel frame for the XletContainer.
     * Determine the width and height via the default screen's bounds.
     *
     * @param title the title for the frame.
     * @param manager the XletManager used for the Xlet.
     */
    public ToplevelFrame(String title, XletManager manager) {
        super(title);
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        width = bounds.width;
        height = bounds.height;

        String reductionStr =
             (String) AccessController.doPrivileged(
				new GetPropertyAction("java.awt.WindowReduction"));

	// java.awt.WindowReduction shrinks each side by a percentage, applied only from 1 to 99; e.g.
	// 1280x720 with 25 gives 960x540. A non-numeric value throws NumberFormatException.
	if (reductionStr != null) {
	    // Reduce the window size as specified by the reduction property
	    int reduction = Integer.parseInt(reductionStr);
	    if (reduction > 0 && reduction < 100) {
		width -= (width * reduction)/100;
		height -= (height * reduction)/100;
	    }
	}

	setSize(width, height);

        addWindowListener(new WindowClosingListener());

        // Creates the native peer now, before the frame is ever shown.
        addNotify();
    }

    /**
     * Method for retrieving the XletContainer.
     *
     * @return the XletContainer associated with the frame.
     */
    public Container getXletContainer() {
        XletContainer xletContainer = new XletContainer();
        // Betting that the default layout is null.
        // I need to set the layout to something non-null
        // to allow different x,y's for different components.
        if (getComponentCount() > 0) {
            setLayout(new FlowLayout());
        }
        add(xletContainer);
        validate();
        setVisible(true);
        // The frame becomes visible, but the returned container starts hidden.
        xletContainer.setVisible(false);
 	return xletContainer;
    }


    class WindowClosingListener extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            XletManager.exit();
        }
    }
}
