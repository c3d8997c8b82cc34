/*
 * Stand-in for the device AWT's accessor into its lightweight dispatcher. The device's
 * dispatcher kept strong references to the components it sent mouse events to, which the
 * runtime dropped when an Xlet's container left the frame. JDK 17's dispatcher holds those
 * targets through weak references only, so it keeps no removed component alive and there is
 * nothing to drop.
 */
package com.sun.awt;

import java.awt.Container;

public class LightweightDispatcherPrivilage {

    public static final LightweightDispatcherPrivilage accessor =
        new LightweightDispatcherPrivilage();

    public void removeComponentRefs(Container heavyweight) {
    }
}
