/*
 * Gives callers static entry points to the platform font support. Creating a font from bytes or
 * from a URL, and setting or reading the default font, are passed to BDFont, and the default-font
 * pair is synchronized on this class. The character-range and character-availability queries find
 * same-named public methods on the runtime class of the local GraphicsEnvironment by reflection,
 * and return null or false after printing the stack trace when the lookup or call fails.
 */
package misc.bluray.jvmbi;

import java.awt.BDFont;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

public class FontHandler
{
    public static Font createFont( byte data[], URL url,
                                     String fontName, int format, int mode )
            throws IOException
    {
        return new BDFont( data, url, fontName, format, mode );
    }

    public static Font createFont( URL url,
                                     String fontName, int format, int mode )
            throws IOException
    {
        return new BDFont( url, fontName, format, mode );
    }

    public static void destroyFont( Font font )
    {
        System.err.println( "FontHandler: No Font Handler destroy implemented yet" );
    }

    public static int[] getSupportedCharacterRanges( Font font )
    {
        int[] retval = null;
        try
        {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // getMethod sees only public methods of the concrete environment class, so a class
            // without this method ends in the catch below.
            Method method = ge.getClass().getMethod( "getSupportedCharacterRanges", new Class[]
            { Font.class });
            Object o = method.invoke( ge, new Object[]
            { font } );
            retval = ( int[] ) o;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return retval;
    }

    public static boolean isCharAvailable( Font font, char c )
    {
        boolean retval = false;
        try
        {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Method method = ge.getClass().getMethod( "isCharAvailable", new Class[]
            { Font.class, char.class });
            Object o = method.invoke( ge, new Object[]
            { font, new Character( c ) } );
            // Reflection returns the result as a boxed Boolean, which is unwrapped here; any
            // failure leaves the result false.
            retval = ( ( Boolean ) o ).booleanValue();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return retval;
    }

    public static synchronized void setDefaultFont( Font font )
    {
        BDFont.setDefaultFont( font );
    }

    public static synchronized Font getDefaultFont()
    {
        return BDFont.getDefaultFont();
    }
}
