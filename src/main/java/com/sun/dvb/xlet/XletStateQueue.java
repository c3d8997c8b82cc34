package com.sun.dvb.xlet;

import com.sun.apps.AppStateQueue;

/**
 * A queue state to handle Xlet Lifecycle events.
 *
**/
public class XletStateQueue extends AppStateQueue {

    /**
     * Only adds a constructor typed to XletHeadLessManager; all queue behaviour is inherited.
     */
    public XletStateQueue(XletHeadLessManager manager) {
	super(manager);
    }

}
