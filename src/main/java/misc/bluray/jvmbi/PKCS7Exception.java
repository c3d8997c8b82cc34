package misc.bluray.jvmbi;

import java.io.IOException;

/**
 * An IOException subtype, so callers that catch IOException also catch PKCS7 parse failures.
 */
public class PKCS7Exception extends IOException
{

    /**
     * Construct a PKCS7Exception with no detail message.
    */
    public PKCS7Exception()
    {
        super();
    }

    /**
     * Construct a PKCS7Exception with a detail message.
     * @param msg detail message of the exception.
     */
    public PKCS7Exception( String msg )
    {
        super( msg );
    }
}
