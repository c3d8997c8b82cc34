/*
 * Stand-in for the device VM's sun.misc.Resource (not available on JDK 17): a resource found
 * by sun.misc.URLClassPath, handed to JDK 17's jdk.internal.loader.Resource.
 */
package sun.misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

/**
 * Unlike the JDK's abstract sun.misc.Resource, this concrete class only wraps another resource.
 */
public class Resource {

    private jdk.internal.loader.Resource res;

    Resource(jdk.internal.loader.Resource res) {
        this.res = res;
    }

    public String getName() {
        return res.getName();
    }

    public URL getURL() {
        return res.getURL();
    }

    public URL getCodeSourceURL() {
        return res.getCodeSourceURL();
    }

    public InputStream getInputStream() throws IOException {
        return res.getInputStream();
    }

    public int getContentLength() throws IOException {
        return res.getContentLength();
    }

    public byte[] getBytes() throws IOException {
        return res.getBytes();
    }

    public Manifest getManifest() throws IOException {
        return res.getManifest();
    }

    /**
     * The signers' certificates of a jar entry; only known once its bytes have been read.
     */
    public Certificate[] getCertificates() {
        return res.getCertificates();
    }
}
