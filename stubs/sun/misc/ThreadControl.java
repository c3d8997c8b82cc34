/*
 * Stand-in for the device VM's sun.misc.ThreadControl (not available on JDK 17): stop,
 * suspend and resume of a thread, handed to java.lang.Thread. JDK 17 refuses
 * Thread.stop(Throwable), so stop(Thread, Throwable) does the nearest it allows: it stops the
 * thread with ThreadDeath, and the given throwable is not raised in it.
 */
package sun.misc;

public final class ThreadControl {

    private ThreadControl() {
    }

    public static void stop(Thread t) {
        t.stop();
    }

    public static void stop(Thread t, Throwable e) {
        t.stop();
    }

    public static void suspend(Thread t) {
        t.suspend();
    }

    public static void resume(Thread t) {
        t.resume();
    }
}
