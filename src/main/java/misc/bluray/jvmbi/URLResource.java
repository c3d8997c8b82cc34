/*
 * Lets callers read a found resource's name, URLs, content, manifest and signing certificates
 * without depending on sun.misc.Resource; the implementations come from URLClassPath.
 */
package misc.bluray.jvmbi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

public interface URLResource
{
    public String getName();
    public URL getURL();
    public URL getCodeSourceURL();
    public InputStream getInputStream()
    throws IOException;
    public int getContentLength()
    throws IOException;
    public byte[] getBytes() throws IOException;
    public Manifest getManifest()
    throws IOException;
    public Certificate[] getCertificates();
}
