/*
 * Once for the class, builds a plain directory and a signed jar, each with a file of its own and a
 * both.txt. The tests check how URLClassPath finds resources across the two in the given order,
 * and that closing its jars stops lookups in them.
 */
package misc.bluray.jvmbi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

import xlets.SignedJar;

public class URLClassPathTest {

    private static URL dir;
    private static URL jar;

    @BeforeClass
    public static void makePath() throws Exception {
        File d = new File("target/ucp/dir");
        File j = new File("target/ucp/jar");
        d.mkdirs();
        j.mkdirs();
        Files.write(new File(d, "dir.txt").toPath(), "in dir".getBytes());
        // both.txt exists in both places with different text, so the order of duplicates can be
        // told apart.
        Files.write(new File(d, "both.txt").toPath(), "dir".getBytes());
        Files.write(new File(j, "jar.txt").toPath(), "in jar".getBytes());
        Files.write(new File(j, "both.txt").toPath(), "jar".getBytes());
        dir = d.toURI().toURL();
        jar = SignedJar.make(j, new File("target/ucp/signed.jar")).toURI().toURL();
    }

    @Test
    public void resourcesComeFromDirectoriesAndJars() throws Exception {
        URLClassPath path = new URLClassPath(new URL[] { dir, jar });
        URLResource res = path.getResource("dir.txt", false);
        assertEquals("dir.txt", res.getName());
        assertEquals(new URL(dir, "dir.txt"), res.getURL());
        assertEquals(dir, res.getCodeSourceURL());
        // 6 is the byte length of "in dir".
        assertEquals(6, res.getContentLength());
        assertArrayEquals("in dir".getBytes(), res.getBytes());
        // A directory resource has no manifest. The jar resource below has one because jarsigner
        // adds a manifest when it signs.
        assertNull(res.getManifest());

        res = path.getResource("jar.txt", true);
        assertEquals(jar, res.getCodeSourceURL());
        assertArrayEquals("in jar".getBytes(), res.getBytes());
        assertNotNull(res.getManifest());
        // One certificate, from the single key that SignedJar signs with.
        assertEquals(1, res.getCertificates().length);

        // A jar resource's URL takes the jar:URL!/entry form.
        assertEquals("jar:" + jar + "!/jar.txt", path.findResource("jar.txt", false).toString());
        assertNull(path.getResource("none.txt", false));
        assertEquals(2, Collections.list(path.getResources("both.txt", false)).size());
        Enumeration urls = path.findResources("both.txt", false);
        // The order follows the URL array: first the directory's copy, then the jar's.
        assertEquals(new URL(dir, "both.txt"), urls.nextElement());
        assertTrue(urls.nextElement().toString().startsWith("jar:"));
        assertArrayEquals(new URL[] { dir, jar }, path.getURLs());
        assertEquals(jar, path.checkURL(jar));
    }

    @Test
    public void closedJarsGiveNoResources() throws Exception {
        URLClassPath path = new URLClassPath(new URL[] { jar });
        assertNotNull(path.getResource("jar.txt", false));
        path.closeJars();
        // After closeJars the same path finds nothing in the jar, not even an entry it found
        // before.
        assertNull(path.getResource("jar.txt", false));

        // A fresh path over the same jar opens it again.
        path = new URLClassPath(new URL[] { jar });
        assertNotNull(path.getResource("jar.txt", false));
        // closeZipFiles is static and takes a file path, yet it also stops this instance's lookups
        // in that jar.
        URLClassPath.closeZipFiles("target/ucp/signed.jar");
        assertNull(path.getResource("jar.txt", false));
    }
}
