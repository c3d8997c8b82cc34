package javax.tv.xlet;

/**
 * The interface an application implements so that the Xlet manager can create, start, pause
 * and destroy it.
 */
public interface Xlet {

    /**
     * If this throws, the manager destroys the Xlet.
     */
    public void initXlet(XletContext ctx) throws XletStateChangeException;

    /**
     * If this throws, the Xlet stays paused.
     */
    public void startXlet() throws XletStateChangeException;

    /**
     * Cannot refuse.
     */
    public void pauseXlet();

    /**
     * @param unconditional when false the Xlet may refuse by throwing XletStateChangeException.
     */
    public void destroyXlet(boolean unconditional) throws XletStateChangeException;
}
