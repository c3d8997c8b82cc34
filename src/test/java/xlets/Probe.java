package xlets;

import com.sun.dvb.xlet.XletManager;

import java.util.Hashtable;
import java.util.function.Function;

/**
 * Where the tests' Xlets leave what the tests read: it is on the test class path, which each
 * Xlet's loader reaches through its parent.
 */
public class Probe {

    /**
     * Where the build puts the tests' Xlets.
     */
    public static String xlets() {
        return System.getProperty("test.xlets");
    }

    /**
     * Hashtable is synchronized, and both Xlet threads and test threads use it.
     */
    private static Hashtable values = new Hashtable();

    public static void put(String key, Object value) {
        values.put(key, value);
    }

    public static Object get(String key) {
        return values.get(key);
    }

    /**
     * Runs a ProbeXlet called name in the window, as the runner does, and returns it.
     */
    public static Function run(String name, String path, String orgId, String appId) {
        // ProbeXlet stores itself under name in initXlet. If init has not run by the time main
        // returns, the result is null.
        XletManager.main(new String[] { "-name", "ProbeXlet", "-path", path, "-orgid", orgId,
                                         "-appid", appId, "-args", name });
        return (Function) get(name);
    }
}
