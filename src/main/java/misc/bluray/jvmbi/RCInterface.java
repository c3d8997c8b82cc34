package misc.bluray.jvmbi;

/**
 * Holds remote control specific functions.
 *
 */
public class RCInterface
{
    public static final int getDataRate()
    {
        // 10 * 1024 = 10240.
        return 10 * 1024;
    }
}
