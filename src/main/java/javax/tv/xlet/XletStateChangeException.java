package javax.tv.xlet;

/**
 * Thrown by an Xlet that cannot make the state change it is asked for.
 */
public class XletStateChangeException extends Exception {

    /**
     * The Xlet refuses a state change; what follows depends on the request.
     */
    public XletStateChangeException() {
        super();
    }

    public XletStateChangeException(String msg) {
        super(msg);
    }
}
