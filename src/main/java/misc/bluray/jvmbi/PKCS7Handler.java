/*
 * Wraps a PKCS#7 structure that is parsed once in the constructor and held for every later call.
 * It reports the content type, the version and the certificates carried in the structure, along
 * with details of the signer. Each signer query goes through getSignerInfo, which looks only at
 * the first SignerInfo, and returns -1 or null when there is none.
 */
package misc.bluray.jvmbi;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.ParsingException;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.X500Name;

public class PKCS7Handler
{
    private PKCS7 pkcs = null;

    public PKCS7Handler( InputStream is )
            throws PKCS7Exception, IOException
    {
        try
        {
            pkcs = new PKCS7( is );

        }
        catch ( ParsingException pe )
        {
            // Parse failures are rethrown as PKCS7Exception with only the message, and other
            // IOExceptions pass through unchanged.
            throw new PKCS7Exception( pe.getMessage() );
        }
    }

    //Data Object Content Methods.
    public String getContentType()
    {
        return ( pkcs.getContentInfo().getContentType().toString() );
    }

    //Header information
    public int getVersion()
    {
        return ( pkcs.getVersion().intValue() );
    }

    public int getSignerInfoCount()
    {
        SignerInfo[] infos = pkcs.getSignerInfos();
        int count = 0;

        // A null signer array is counted as zero signers.
        if ( infos != null )
        {
            count = infos.length;
        }

        return ( count );
    }

    public int getSignerInfoVersion()
    {
        SignerInfo info = getSignerInfo();
        int version = -1;

        if ( info != null )
        {
            version = info.getVersion().intValue();
        }

        return version;
    }

    public X509Certificate getSignerCertificate()
    {
        SignerInfo info = getSignerInfo();
        X509Certificate cert = null;

        if ( info != null )
        {
            // The signer's certificate is looked up among the structure's own certificates by
            // issuer name and serial number, and it stays null if either value is missing.
            X500Name name = info.getIssuerName();
            BigInteger serialNumber = info.getCertificateSerialNumber();
            if ( name != null && serialNumber != null )
            {
                cert = pkcs.getCertificate( serialNumber, name );
            }
        }

        return cert;
    }

    public String getSignerAlgorithm()
    {
        SignerInfo info = getSignerInfo();
        String algorithm = null;

        if ( info != null )
        {
            // This is the name of the digest algorithm, not of the signature algorithm.
            algorithm = info.getDigestAlgorithmId().getName();
        }

        return algorithm;
    }

    public X509Certificate getCertificate( BigInteger pSerialNumber,
                                           Principal pName )
    {
        // The cast requires pName to be an X500Name, and any other Principal throws
        // ClassCastException.
        return pkcs.getCertificate( pSerialNumber, ( X500Name ) pName );
    }

    public X509Certificate[] getCertificates()
    {
        return pkcs.getCertificates();
    }

    // Private Helper functions
    private SignerInfo getSignerInfo()
    {
        SignerInfo[] infos = pkcs.getSignerInfos();
        SignerInfo info = null;

        if ( infos != null && infos.length > 0 )
        {
            // Only the first signer is used, so any further signers are invisible to every signer
            // query.
            info = infos[0];
        }
        return info;
    }
}
