/*
 * Drives ThreadControl's suspend, resume and both forms of stop on a thread that counts in a busy
 * loop. Each step is judged by whether the shared counter moves. The test also checks
 * RCInterface's data rate.
 */
package misc.bluray.jvmbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThreadControlTest {

    /**
     * volatile so that the test thread reads the counter's latest value. Only one counter thread
     * runs at a time, because the first is stopped and joined before the second starts.
     */
    private volatile long count;

    private Thread counter() {
        Thread t = new Thread() {
            public void run() {
                while (true) {
                    count++;
                }
            }
        };
        t.start();
        return t;
    }

    @Test
    public void suspendResumeAndStopAThread() throws Exception {
        Thread t = counter();
        ThreadControl.suspend(t);
        Thread.sleep(100);
        long suspended = count;
        Thread.sleep(200);
        assertEquals(suspended, count);
        ThreadControl.resume(t);
        Thread.sleep(200);
        assertTrue(count > suspended);
        ThreadControl.stop(t);
        t.join(5000);
        assertFalse(t.isAlive());

        t = counter();
        ThreadControl.stop(t, new IllegalStateException());
        // The loop never ends by itself, so join returns before its 5000 ms limit only if the stop
        // took effect.
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void remoteControlDataRate() {
        assertEquals(10240, RCInterface.getDataRate());
    }
}
