/*
 * Wraps sun.misc.URLClassPath so that callers can search a list of URLs for resources without
 * handling sun.misc types. Resource lookups return URLResource objects built by createURLResource,
 * each an adapter that passes every call to the underlying sun.misc.Resource. URL-only lookups,
 * URL checks, closing of jars and the URL list go straight to the wrapped path, which is created
 * once in the constructor and shared by all instance methods.
 */
package misc.bluray.jvmbi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.Manifest;

import sun.misc.Resource;

public class URLClassPath
{
    private sun.misc.URLClassPath ucp = null;

    public URLClassPath( URL[] urls )
    {
        ucp = new sun.misc.URLClassPath( urls );
    }

    public URLResource getResource( String name, boolean check )
    {
        URLResource ur = null;
        // A null Resource means no match and is returned as null instead of being wrapped.
        Resource resource = ucp.getResource( name, check );

        if ( resource != null )
        {
            ur = createURLResource( resource );
        }
        return ur;
    }

    public URL findResource( String name, boolean check )
    {
        return ucp.findResource( name, check );
    }
    public URL checkURL( URL url )
    {
        return ucp.checkURL( url );
    }

    public void closeJars()
    {
        ucp.closeJars();
    }

    public static void closeZipFiles( String fileName )
    {
        sun.misc.URLClassPath.closeZipFiles( fileName );
    }

    public URL[] getURLs()
    {
        return ucp.getURLs();
    }

    public Enumeration findResources( String name, boolean check )
    {
        // Unlike getResources, this returns the underlying enumeration as it is, without wrapping
        // its elements.
        return ucp.findResources( name, check );
    }

    public Enumeration getResources( String name, boolean check )
    {
        // Convert the hit list to URLResource.
        Vector hits = new Vector();
        // Every match is wrapped at once into a Vector, so the returned enumeration is a snapshot
        // taken at call time, not a lazy walk.
        Enumeration resources = ucp.getResources( name, check );
        while ( resources.hasMoreElements() )
        {
            Resource res = ( Resource ) resources.nextElement();
            hits.add( createURLResource( res ) );
        }
        return hits.elements();
    }

    private URLResource createURLResource( final Resource res )
    {
        // The adapter holds res and reads from it on each call, so the stream, length, bytes,
        // manifest and certificates come from that Resource when asked for.
        return new URLResource()
        {
            public String getName()
            {
                return res.getName();
            }
            public URL getURL()
            {
                return res.getURL();
            }
            public URL getCodeSourceURL()
            {
                return res.getCodeSourceURL();
            }
            public InputStream getInputStream() throws IOException
            {
                return res.getInputStream();
            }
            public int getContentLength() throws IOException
            {
                return res.getContentLength();
            }
            public byte[] getBytes() throws IOException
            {
                return res.getBytes();
            }
            public Manifest getManifest() throws IOException
            {
                return res.getManifest();
            }
            public Certificate[] getCertificates()
            {
                return res.getCertificates();
            }
        };
    }
}
