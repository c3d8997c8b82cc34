/*
 * Parses a DER-encoded sequence from a byte array once in the constructor, then serves its first
 * element as an X.500 issuer name and its second as an integer serial number.
 */
package misc.bluray.jvmbi;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Principal;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.x509.X500Name;

public class DerHandler
{

    private DerInputStream dis = null;

    private DerValue[] derValues = null;

    public DerHandler( byte data[])
    throws IOException
    {
        dis = new DerInputStream( data );
        // The parsed elements are kept so that the getters can read positions 0 and 1 on every
        // call without parsing again.
        derValues = dis.getSequence( 2 );
    }

    public Principal getIssuerName()
    throws IOException
    {
        byte temp[] = derValues[0].toByteArray();
        X500Name principal = null;
        if ( temp != null )
        {
            // The stored bytes are rewrapped with the SEQUENCE tag so X500Name can parse them as a
            // name.
            DerValue value = new DerValue(DerValue.tag_Sequence, temp);
            principal = new X500Name(value);
        }
        return principal;
    }

    public BigInteger getSerialNumber()
    throws IOException
    {
        // Throws IOException if the second element is not a DER INTEGER.
        return derValues[1].getBigInteger();
    }
}
