/*
 * Static wrappers that pass stop, suspend and resume requests for a given thread to
 * sun.misc.ThreadControl, with a private constructor so that no instance can be made.
 */
package misc.bluray.jvmbi;

public class ThreadControl
{
    private ThreadControl()
    {
    }
    public static void stop(Thread t) throws java.lang.RuntimeException
    {
        sun.misc.ThreadControl.stop( t );
    }
    public static void stop(Thread t, Throwable e) throws java.lang.RuntimeException
    {
        sun.misc.ThreadControl.stop( t, e);
    }
    public static void suspend(Thread t) 
    {
        sun.misc.ThreadControl.suspend( t );
    }
    public static void resume(Thread t) 
    {
        sun.misc.ThreadControl.resume( t );
    }
}
