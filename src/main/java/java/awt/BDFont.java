package java.awt;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * BD conformance font class which provides a custom font used by
 * original content.
 */

public class BDFont extends Font {

    /** 
     * Specifies a URL of font data
     */
    protected URL url = null;

    /**
     * Specifies the source data for the font
     */
    protected byte[] data = null;

    /** relative path of font index */
    private static final String fontIndexPath =
    File.separator + "BDMV" + File.separator + "AUXDATA" + File.separator;

    /**
     * The default font of graphics object
     */
    private static final Font DEFAULT_FONT =
        new Font("Dialog", Font.PLAIN, 12);
    private static Font defaultFont = DEFAULT_FONT;

    /*
     * constructor
     * @param data specifies the data that indicates a font
     * @param url specifies the font data
     * @param name the font name
     * @param style the style constant for the Font
     * @param size the point size of the Font
     */
    public BDFont(byte[] data, URL url, String name, int style, int size)
                 throws IOException {
        super(name, style, size);
        // The supplied bytes are stored as given, and no file is read for this constructor.
        this.data = data;
        this.url = url;

        Toolkit.getDefaultToolkit().getFontMetrics(this);
    }

    /*
     * constructor
     * @param url specifies the font data
     * @param name the font name
     * @param style the style constant for the Font
     * @param size the point size of the Font
     */
    public BDFont(URL url, String name, int style, int size)
        throws IOException {
        super(name, style, size);
        this.url = url;
        // Fills data from url and fails with IOException for URLs outside the allowed font
        // directory.
        loadFont(url);

        Toolkit.getDefaultToolkit().getFontMetrics(this);
    }

    /*
     * gets URL of the font
     */
    public URL getURL() {
        return this.url;
    }

    /*
     * gets data of the font
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Reads the font bytes into data. Only file URLs inside the disc's BDMV/AUXDATA directory are
     * accepted; anything else throws IOException before the stream is opened.
     */
    void loadFont(URL _url) throws IOException {
        // if protocol is not "file", throws IOException
        if (!_url.getProtocol().equals("file")) {
            throw new IOException("URL protocol is "
                      + _url.getProtocol()
                      + " but file protocol is expected");
        }

        final URL url = _url;

        // The vfs root property is read with privileges so that callers without property
        // permission can still load fonts.
        String root = (String)AccessController.
                              doPrivileged(new PrivilegedAction() {
                                               public Object run() {
                                                  return 
                                                    System.getProperty("bluray.vfs.root");
                                               }
                                           });

        String file = url.getFile();

        // convert to a backslash-separated path without the leading slash
        if (file.charAt(0) == '/') {
            // For example, /C:/disc/BDMV/AUXDATA/f.otf becomes C:\disc\BDMV\AUXDATA\f.otf, so it
            // can be compared with root + fontIndexPath.
            file = file.substring(1).replace('/', '\\');
        }

        // The path must start with root plus the AUXDATA path and must not contain a ".." segment.
        // Without the second test, a path that starts under AUXDATA could climb back out of it.
        if (!file.startsWith(root + fontIndexPath) || hasParentSegment(file)) {
            throw new IOException("URL does not show to a bluray vfs path. url: "
                                  + file);
        }

        InputStream is;
        // The stream is opened with privileges. An IOException that is wrapped in
        // PrivilegedActionException is unwrapped and rethrown as it is.
        try {
            is = (InputStream)AccessController.
                          doPrivileged(new PrivilegedExceptionAction() {
                   public Object run() throws IOException {return url.openStream();}});
        } catch (PrivilegedActionException pae) {
            Exception e = pae.getException();
            if (e instanceof IOException) {
                throw ((IOException)e);
            } else {
                throw ((RuntimeException)e);
            }
        }

        if (is != null) {

            // read data from input stream
            DataInputStream dis = new DataInputStream(is);
            // The whole stream is buffered. data is copied to exactly size() bytes, because the
            // buffer is usually longer than its content. An empty stream leaves data unchanged.
            ByteVector bv = new ByteVector();
            try {
                bv.addElements(dis);
            } finally {
                dis.close();
                is.close();
            }
            if (!bv.isEmpty()) {
                byte[] array = bv.elementArray();
            
                if (array != null) {
                    int dataSize = bv.size();
                    // create bytes array
                    this.data = new byte[dataSize];
                    // copy array of ByteVector to array of local data field
                    System.arraycopy(array, 0, this.data, 0, dataSize);
                    // remove all bytes in vector.
                    bv.removeAllElements();
                }
            }
        }
    }

    /**
     * Decodes the path first, so an encoded %2e%2e is caught as well. A path that cannot be
     * decoded counts as having a parent segment, so the caller rejects it.
     */
    private static boolean hasParentSegment(String path) {
        String decoded;
        try {
            decoded = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return true;
        } catch (IllegalArgumentException e) {
            return true;
        }
        // Splits on both '/' and '\', since the path has been converted to backslashes and
        // decoding may bring back either separator.
        String[] segments = decoded.split("[/\\\\]");
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so that a font set on one thread is seen by getDefaultFont on another.
     */
    public static synchronized void setDefaultFont(final Font font) {
        defaultFont = font;
    }

    public static synchronized Font getDefaultFont() {
        return defaultFont;
    }

    // growable byte buffer
    private class ByteVector {
        private static final int INITIALSIZE = 8;
        private static final int MAXCHUNKALLOC = 10240;
        private byte array[];
        private int count;
        private int allocs;

        ByteVector() {
            this.array = null;
            this.count = 0;
            this.allocs = 0;
        }

        ByteVector(int size) {
            this.array = new byte[size];
            this.count = 0;
            this.allocs = 1;
        }

        public int size() {
            return this.count;
        }

        public boolean isEmpty() {
            return (this.count == 0);
        }

        public void addElements(byte bytes[]) {
            if (bytes == null) { return; }

            int byteLength = bytes.length;

            if (this.array != null
                && this.count + byteLength < this.array.length) {
                ;// do nothing
            } else {
                ensureCapacity(this.count + byteLength);
            }

            System.arraycopy(bytes, 0, this.array, this.count, byteLength);

            this.count += byteLength;
        }

        public void addElements(InputStream is) throws IOException {
            int byteLength = 0;

            do {
                // Makes room for a full 2048-byte read before each call. The loop stops when read
                // returns 0 or -1.
                if (this.array == null
                    || this.array.length < this.count + 2048) {
                    ensureCapacity(this.count + 2048);
                }
                byteLength = is.read(this.array, this.count, 2048);

                if (byteLength > 0) {
                    this.count += byteLength;
                }
            } while (byteLength > 0);
        }

        public byte[] elementArray() {
             return this.array;
        }

        /**
         * Growth starts at no less than 8 bytes, doubles until size fits, and never exceeds size
         * by more than 10240. Example: length 8, size 2048 gives 2048. Example: length 16384, size
         * 16385 doubles to 32768, which is then capped to 26625.
         */
        private synchronized void ensureCapacity(int size) {
            if (this.array == null) {
                this.array = new byte[INITIALSIZE];
                allocs++;
            }
            if (size > this.array.length) {
                int newCapacity = 0;

                if (this.array.length < INITIALSIZE) {
                    newCapacity = INITIALSIZE;
                } else {
                    newCapacity = this.array.length;
                }
                // allocate array with exponential grow
                while (newCapacity < size) {
                    newCapacity = newCapacity * 2;
                }

                // limit allocation size
                if ((newCapacity - size) > MAXCHUNKALLOC) {
                    newCapacity = size + MAXCHUNKALLOC;
                }
                byte[] newArray = new byte[newCapacity];

                // Only the first count bytes are meaningful, so only they are carried over.
                System.arraycopy(this.array, 0, newArray, 0, this.count);
                this.array = newArray;
                allocs++;
            }
        }

        public void removeAllElements() {
            this.count = 0;
            // Drops the array so the buffer can be collected. The next add reallocates from
            // INITIALSIZE.
            this.array = null;
        }

        public int numOfAllocs() {
            return allocs;
        }
    }
}
