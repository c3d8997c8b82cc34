package com.sun.dvb.xlet;

import java.awt.Container;

import sun.awt.AppContext;
import sun.awt.SunToolkit;
import sun.misc.CVM;

/**
 * Container representing the TV scene.
 */
public class XletContainer extends Container {

    public XletContainer() {
    }

    public Container getParent() {
        Container p = super.getParent();
        // Hides the parent from callers in another AppContext, unless the calling class was loaded
        // by the bootstrap loader (null loader).
        if (AppContext.getAppContext() != SunToolkit.targetToAppContext(p)
            && CVM.getCallerClass(1).getClassLoader() != null)
        {
            return null;
        }
        return p;
    }

    public Container getFocusCycleRootAncestor() {
        Container fcra = super.getFocusCycleRootAncestor();
        // Unlike getParent, this hides the ancestor from every other AppContext, system callers
        // included.
        if (AppContext.getAppContext() != SunToolkit.targetToAppContext(fcra)) {
            return null;
        }
        return fcra;
    }

    public boolean isFocusCycleRoot() {
        //When focus goes outside me we want new context's focus owner to be
        //requested. We don't want to move focus outside me autmatically.
        //Though there's no clean way to get the 'desired' origin container,
        //but it's better to interact with users than look like they switch focus
        //to another context magically.
        return true;
    }
}
