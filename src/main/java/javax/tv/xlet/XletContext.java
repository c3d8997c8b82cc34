package javax.tv.xlet;

import java.awt.Container;

/**
 * What an Xlet is given to learn about its environment and to tell the manager of its state.
 */
public interface XletContext {

    /**
     * The property key of the Xlet's arguments, a String[].
     */
    public static final String ARGS = "javax.tv.xlet.args";

    /**
     * The Xlet has destroyed itself; its destroyXlet is not called.
     */
    public void notifyDestroyed();

    /**
     * The Xlet has paused itself; the state changes at once.
     */
    public void notifyPaused();

    public Object getXletProperty(String key);

    /**
     * Has an effect only while the Xlet is paused.
     */
    public void resumeRequest();

    public Container getContainer();

    public ClassLoader getClassLoader();
}
