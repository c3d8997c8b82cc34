/*
 * Remote interface that ProbeXlet binds over IXC; greet declares RemoteException.
 */
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Service extends Remote {

    public String greet(String who) throws RemoteException;
}
