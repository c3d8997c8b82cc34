package org.dvb.io.ixc;

import com.sun.dvb.io.Constants;
import com.sun.dvb.security.DVBSecurityManager;
import com.sun.xlet.ixc.IxcRegistryImpl;

import java.io.File;
import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.microedition.xlet.ixc.StubException;
import javax.tv.xlet.XletContext;

/**
 * Static facade over IxcRegistryImpl; bound names are given the binder's org and app ids as a
 * prefix.
 */
public class IxcRegistry
{

    /**
     * Set by validatePath from the latest lookup path, stored statically and shared by all
     * callers; lookup is synchronized, so each lookup reads the ids of its own path.
     */
    private static int appID = -1;

    private static int orgID = -1;

    private IxcRegistry()
    {
    }

    /**
     *
     * Returns a reference to a remote interface object for the sake of allowing 
     * communication from one Xlet to another. The return type will be the
     * Remote interface type initially bound with an object implementing that
     * interface on the server.
     *
     * @param xc the XletContext of the calling Xlet.
     * @param xletUrl the name of the xlet from which the object should be obtained.
     *
     * @return a reference to the remote interface object for communicating to a
     * server.
     */

    public static synchronized Remote lookup( XletContext xc, String xletUrl )
    throws NotBoundException, RemoteException
    {
        IxcRegistryImpl ixcR = null;

        Object obj = null;
        String path = null;

        if ( xc == null )
        {
            throw new NullPointerException( "XletContext is null" );
        }

        if ( xletUrl == null )
        {
            throw new NullPointerException( "Path is null" );
        }
        else
        {
            // Also stores the org and app ids parsed from the path into the static fields used in
            // the signing check below.
            path = validatePath( xletUrl );
        }

        DVBSecurityManager secMgr = DVBSecurityManager.getInstance();

        // A signed binder is never returned to an unsigned caller; this is reported as
        // NotBoundException so it looks the same as a missing name.
        boolean bound = secMgr.isAppSigned( orgID, appID );
        boolean calling = secMgr.isCurrAppSigned();
        if ( !calling && bound )
        {
            throw new NotBoundException( "Bound application is signed but caller application is unsigned" );
        }

        ixcR = IxcRegistryImpl.getIxcRegistryImpl( xc );
        try
        {
            obj = ixcR.lookup( path );
        }
        catch ( NotBoundException ex )
        {
            throw ex;
        }
        catch ( StubException sex )
        {
            // Only the message of the stub failure is kept.
            throw new RemoteException( sex.getMessage() );
        }

        return ( Remote )obj;
    }

    /**
     * Associates a Java object with an xlet's name for sharing with other
     * xlets whose context are managed by the same manager. If the java obj was
     * previously bound, this methods throws an AlreadyBoundException.
     *
     * @param xc the XletContext of the calling xlet.
     * @param xletUrl the URL the sharing object is bound to.
     * @param remoteObject the serializable java object to share with other xlets
     * in the same context as this xlet.
     *
     * @exception AlreadyBoundException thrown when an object is already bound to
     * the name defined by xc.
     */
    public static void bind( XletContext xc, String xletUrl, Remote remoteObject )
    throws AlreadyBoundException, StubException
    {
        if ( xc == null )
        {
            throw new NullPointerException( "XletContext cannot be null" );
        }
        if ( xletUrl == null )
        {
            throw new NullPointerException( "Name cannot be null" );
        }
        if ( remoteObject == null )
        {
            throw new NullPointerException( "Remote Object cannot be null" );
        }

        String name = null;
        IxcRegistryImpl ixcR = null;

        try
        {
            // If the context has no org or app id, bind returns silently without binding anything.
            name = createFullKeyName( xc, xletUrl, "bind" );
        }
        catch ( IllegalArgumentException e )
        {
            e.printStackTrace();
            return ;
        }

        ixcR = IxcRegistryImpl.getIxcRegistryImpl( xc );
        // A StubException, for an object that nothing was bound for, reaches the caller.
        ixcR.bind( name, remoteObject );
    }

    /**
     * Removes the Java obj association with the name defined by xc.
     *
     * @param xc the XletContext value.
     * @param xletUrl the url of the xlet, to which the object defined by xc is
     * bound.
     */
    public static void unbind( XletContext xc, String xletUrl )
    throws NotBoundException
    {
        if ( xc == null )
        {
            throw new NullPointerException( "XletContext cannot be null" );
        }
        if ( xletUrl == null )
        {
            throw new NullPointerException( "Name cannot be null" );
        }
        IxcRegistryImpl ixcR = null;
        String name = null;
        try
        {
            // As in bind, a missing id makes unbind a silent no-op.
            name = createFullKeyName( xc, xletUrl, "unbind" );
        }
        catch ( IllegalArgumentException e )
        {
            e.printStackTrace();
            return ;
        }

        ixcR = IxcRegistryImpl.getIxcRegistryImpl( xc );
        try
        {
            ixcR.unbind( name );
        }
        catch ( NotBoundException nbex )
        {
            throw nbex;
        }
        catch ( AccessException aex )
        {
            aex.printStackTrace();
        }
    }

    /**
     * Creates/Updates the Java obj association with the name defined by xc.
     *
     * @param xc the XletContext value.
     * @param xletUrl the url of the xlet, to which the object defined by xc is
     * bound.
     * @param remoteObject the serializable java object to share with other
     * xlets in the same context as this xlet.
     */
    public static void rebind( XletContext xc, String xletUrl, Remote remoteObject )
    throws AccessException, StubException
    {
        if ( xc == null )
        {
            throw new NullPointerException( "XletContext is null" );
        }
        if ( xletUrl == null )
        {
            throw new NullPointerException( "Name is null" );
        }
        if ( remoteObject == null )
        {
            throw new NullPointerException( "Remote obj is null" );
        }

        IxcRegistryImpl ixcR = null;
        String name = null;
        try
        {
            // An id failure is printed and the call simply returns; access and stub failures
            // reach the caller.
            name = createFullKeyName( xc, xletUrl, "rebind" );
        }
        catch ( IllegalArgumentException e )
        {
            e.printStackTrace();
            return ;
        }

        ixcR = IxcRegistryImpl.getIxcRegistryImpl( xc );
        ixcR.rebind( name, remoteObject );
    }

    /**
     * Returns a list of bound objects in the xlet's context.
     *
     * @param xc the XletContext value.
     *
     * @return the String Array value
     */
    public static String[] list( XletContext xc )
    {
        IxcRegistryImpl ixcR = IxcRegistryImpl.getIxcRegistryImpl( xc );

        return ixcR.list();
    }

    /**
     * Forms the full key name by prepending the orgID and appID. This has to be
     * done to make sure that multilple xlets do not bind using the same name /
     * path.
     *
     * @param xc the XletContext of the xlet.
     * @param xletUrl the name of the xlet that was specified during bind()
     *
     * @return String the full key name for the string
     *
     */
    private static String createFullKeyName( XletContext xc, String xletUrl, final String msg )
    throws IllegalArgumentException
    {
        String key = null;

        // Both ids must be present; either one missing gives IllegalArgumentException.
        Object orgid = xc.getXletProperty( Constants.DVB_ORG_ID );

        Object appid = xc.getXletProperty( Constants.DVB_APP_ID );

        if ( orgid == null || appid == null )
        {
            throw new IllegalArgumentException( "XletRegistry " + msg + " failure. XletContext cannot provide " + Constants.DVB_ORG_ID
            + " or " + Constants.DVB_APP_ID + " properties" );
        }
        // Example: org 1, app 2 and name "svc" on a '/' platform give "/1/2/svc", the same form
        // that lookup paths have.
        key = File.separator + orgid.toString() + File.separator + appid.toString() + File.separator + xletUrl;
        return key;
    }

    // Following function is used for validating the xletURL
    // path passed to ixcRegistry lookup
    private static String validatePath( String origPath )
    {
        String orgIdHex = null;
        String appIdHex = null;
        String path = null;

        if ( origPath == null )
        {
            throw new NullPointerException( "Path is null" );
        }

        // Accepts '/' in the caller's path whatever the platform separator is.
        path = origPath.replace( '/', File.separatorChar );

        // Ignoring the separator from the begining
        int ix_1 = path.indexOf( File.separator, 0 );

        if ( ix_1 < 0 )
        {
            throw new IllegalArgumentException( "Argument path is improper" );
        }

        int ix_2 = path.indexOf( File.separator, ix_1 + 1 );

        if ( ix_2 < 0 )
        {
            throw new IllegalArgumentException( "Argument path is improper" );
        }

        int ix_3 = path.indexOf( File.separator, ix_2 + 1 );

        if ( ix_3 < 0 )
        {
            throw new IllegalArgumentException( "Argument path is improper" );
        }

        // The segments between the first, second and third separators are the org and app ids.
        orgIdHex = path.substring( ix_1 + 1, ix_2 );
        appIdHex = path.substring( ix_2 + 1, ix_3 );

        // Organisation and application ids are given in hexadecimal
        try
        {
            // Parsed as long and then cast, so org ids up to ffffffff fit; for example "ffffffff"
            // gives -1.
            IxcRegistry.orgID = ( int ) Long.parseLong( orgIdHex, 16 );
            IxcRegistry.appID = Integer.parseInt( appIdHex, 16 );
        }
        catch ( NumberFormatException e )
        {
            // A non-hex id is reported as IllegalArgumentException, which lookup does not catch
            // and does not declare.
            throw new IllegalArgumentException( "Argument path is improper" );
        }
        return path;
    }
}
