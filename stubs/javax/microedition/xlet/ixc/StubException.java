/*
 * Stand-in for the device profile's javax.microedition.xlet.ixc.StubException: no stub can be
 * made for a remote object.
 */
package javax.microedition.xlet.ixc;

import java.rmi.RemoteException;

public class StubException extends RemoteException {

    public StubException(String msg) {
        super(msg);
    }
}
