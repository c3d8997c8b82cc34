/*
 * Stand-in for the device VM's sun.misc.URLClassPath (not available on JDK 17): the members
 * misc.bluray.jvmbi.URLClassPath calls, handed to JDK 17's jdk.internal.loader.URLClassPath.
 */
package sun.misc;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.WeakHashMap;

public class URLClassPath {

    /** Every open class path, for closeZipFiles. */
    private static WeakHashMap open = new WeakHashMap();

    private jdk.internal.loader.URLClassPath ucp;

    public URLClassPath(URL[] urls) {
        ucp = new jdk.internal.loader.URLClassPath(urls, null);
        synchronized (open) {
            open.put(this, null);
        }
    }

    public Resource getResource(String name, boolean check) {
        jdk.internal.loader.Resource res = ucp.getResource(name, check);
        return (res == null) ? null : new Resource(res);
    }

    public URL findResource(String name, boolean check) {
        return ucp.findResource(name, check);
    }

    public Enumeration findResources(String name, boolean check) {
        return ucp.findResources(name, check);
    }

    public Enumeration getResources(String name, boolean check) {
        // Reads every hit up front, unlike the JDK's sun.misc.URLClassPath, which enumerates them
        // lazily.
        Vector hits = new Vector();
        Enumeration e = ucp.getResources(name, check);
        while (e.hasMoreElements()) {
            hits.add(new Resource((jdk.internal.loader.Resource) e.nextElement()));
        }
        return hits.elements();
    }

    /**
     * Returns the URL if the caller may reach it, else null.
     */
    public URL checkURL(URL url) {
        return jdk.internal.loader.URLClassPath.checkURL(url);
    }

    public URL[] getURLs() {
        return ucp.getURLs();
    }

    /**
     * Closes the jar files this class path opened; it finds no resource afterwards.
     */
    public void closeJars() {
        ucp.closeLoaders();
    }

    /**
     * Closes every open class path that reads the given jar or zip file.
     */
    public static void closeZipFiles(String fileName) {
        File file = new File(fileName).getAbsoluteFile();
        Vector paths;
        synchronized (open) {
            paths = new Vector(open.keySet());
        }
        for (Iterator i = paths.iterator(); i.hasNext(); ) {
            URLClassPath path = (URLClassPath) i.next();
            URL[] urls = path.getURLs();
            for (int j = 0; j < urls.length; j++) {
                if ("file".equals(urls[j].getProtocol())
                    && file.equals(new File(urls[j].getPath()).getAbsoluteFile())) {
                    path.closeJars();
                }
            }
        }
    }
}
