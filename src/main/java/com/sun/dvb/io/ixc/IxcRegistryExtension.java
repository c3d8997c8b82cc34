package com.sun.dvb.io.ixc;

import com.sun.xlet.ixc.IxcRegistryImpl;

import javax.tv.xlet.XletContext;

/**
 * Extension functionality available in Java TV to help InterXlet 
 * Communication (IXC).   Please see @link{IxcRegistry} for IXC basics.
 * The extension allows an Xlet to unbind all remote objects owned by the Xlet.
 * 
 */
public class IxcRegistryExtension {

    /**
     * Unbind all the remote objects exported by this Xlet.
     * 
     * @param context the context for the xlet that is unbinding the remote 
     *        objects.
     */
    public static void unbindAll(XletContext context) {
    	// A null context is rejected before any registry lookup, with a message naming the
    	// argument.
    	if (context == null) { 
    		throw new NullPointerException("XletContext cannot be null");
    	}
        IxcRegistryImpl.getIxcRegistryImpl(context).unbindAll();
    }
}
