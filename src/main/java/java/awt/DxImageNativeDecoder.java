/*
 * Decodes JPEG and PNG data for a DxImage through native functions on a small, shared pool of
 * threads, and falls back to the image's producer/consumer decoding when native decoding is off,
 * not permitted or fails. CreateImageDecoder builds a decoder that reads either a cached native
 * entry or the image source. decode() waits for any earlier run of the same decoder, probes the
 * source, claims a slot in a shared thread set and starts a thread that executes run(). run()
 * decodes from a cache name, a file name or fully buffered bytes, then notifies the image's
 * observers and, when caching is on, stores the result. The thread set, the per-decoder active
 * flag and the thread counter are changed only while holding NIDGlobalLock, and finishing threads
 * call notifyAll on it so waiting decode() calls can go on.
 */
package java.awt;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import sun.awt.image.ByteArrayImageSource;
import sun.awt.image.FileImageSource;
import sun.awt.image.InputStreamImageSource;
import sun.awt.image.URLImageSource;
import sun.io.FileIOFactory;

/**
 * Class to handle decoding of DxImage sources.
 * Where permitted, images are decoded natively on dedicated decoding threads;
 * otherwise decoding falls back to the producer/consumer image decoders.
 *
 * Native decoding is controlled by the system properties java.awt.NativeImageDecoding,
 * java.awt.NativeImageDecoding.PNG, java.awt.NativeImageDecoding.JPEG,
 * java.awt.NativeImageDecoding.FilenameDecoding and java.awt.UseNativelyDecodableFirst
 * (all enabled unless set to "false"), and java.awt.NativeImageDecoding.MaxThreads.
 * Decoded images are cached when dvb.middleware is "true".
 */

class DxImageNativeDecoder extends Thread
{
    /**
     * The image being decoded; its started, producer, psd, width, height, status and observers
     * fields are read and written by both the calling thread and the decoding thread.
     */
    private DxImage image;

    // configured from system properties in the static initializer
    private static boolean NIDUseNativelyDecodableFirst = true;
    /**
     * When false, CreateImageDecoder returns null unless a cache entry exists, and decode() sends
     * every image not loaded from cache to the producer/consumer fallback.
     */
    private static boolean NIDEnabled = true;
    private static boolean NIDJPEGEnabled = true;
    private static boolean NIDPNGEnabled = true;
    /**
     * When true, file sources are decoded by handing their file name to the native decoder instead
     * of buffering their bytes in Java.
     */
    private static boolean NIDFilenameEnabled = true;

    //can use lock obj with sync for synchronization
    private static Object NIDGlobalLock = new Object();

    /**
     * Compared with maxImagesBeforeGC before each native thread start; once it exceeds 200,
     * System.gc() runs and it is reset to zero.
     */
    private static int iImageTracerCounter = 0;
    private final static int maxImagesBeforeGC = 200;
    /**
     * Threads currently holding a native decoding slot, capped at maxNIDThreads. decode() adds a
     * thread before starting it; the thread removes itself at the end of run(), and decode() also
     * removes threads it finds dead.
     */
    private static HashSet ImageThreadSet = new HashSet();  // no sync, use global lock
    /**
     * Resolved once in the static initializer; any value of zero or less, including the -1
     * default, becomes 1, so by default only one native decode runs at a time.
     */
    private static int maxNIDThreads = -1;
    /**
     * Shared counter that gives each started thread a distinct name suffix; it is incremented
     * under the global lock.
     */
    private static int NIDThreadID = 0;
    /**
     * True from the moment decode() starts a thread for this decoder until run() finishes with it;
     * decode() waits while it is set, so one decoder never runs two decodes at once.
     */
    private boolean NIDThreadActive = false;
    /**
     * Set true when decode() takes a slot and false when run() releases it.
     */
    private boolean NIDThreadAllocated = false;

    /**
     * True only when dvb.middleware is "true" in any case; CreateImageDecoder then looks for a
     * cached entry, and a completed fresh native decode stores one.
     */
    private static boolean imageCachingEnabled = false;

    /**
     * Set by CreateImageDecoder on a cache hit. It bypasses the NIDEnabled and format checks in
     * decode() and makes decodeImageNatively pass cacheFilename to the native decoder as a file
     * name.
     */
    private boolean loadFromCache = false;
    /**
     * Name returned by pGetImageCache; used only when loadFromCache is true.
     */
    private String cacheFilename;

    /**
     * Runs once, when the class is initialised. The property reads happen inside doPrivileged so
     * they use this class's own permissions even when the calling code has narrower ones.
     */
    static
    {
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // Integer.getInteger returns the -1 default when the property is unset or not a
                // number, which the check below turns into 1.
                maxNIDThreads = Integer.getInteger("java.awt.NativeImageDecoding.MaxThreads", -1);
                if (maxNIDThreads <= 0) {
                    maxNIDThreads = 1;
                }

                // Each switch is turned off only by the text "false" in any case; an absent
                // property or any other value leaves it on.
                String value = System.getProperty("java.awt.UseNativelyDecodableFirst");
                if (value != null && value.equalsIgnoreCase("false")) {
                    NIDUseNativelyDecodableFirst = false;
                }

                value = System.getProperty("java.awt.NativeImageDecoding");
                if (value != null && value.equalsIgnoreCase("false")) {
                    NIDEnabled = false;
                }

                value = System.getProperty("java.awt.NativeImageDecoding.FilenameDecoding");
                if (value != null && value.equalsIgnoreCase("false")) {
                    NIDFilenameEnabled = false;
                }

                value = System.getProperty("java.awt.NativeImageDecoding.PNG");
                if (value != null && value.equalsIgnoreCase("false")) {
                    NIDPNGEnabled = false;
                }

                value = System.getProperty("java.awt.NativeImageDecoding.JPEG");
                if (value != null && value.equalsIgnoreCase("false")) {
                    NIDJPEGEnabled = false;
                }

                // nothing left to decode natively
                if (!NIDPNGEnabled && !NIDJPEGEnabled) {
                    NIDEnabled = false;
                }

                // The "false" default means an unset property leaves caching off.
                imageCachingEnabled = System.getProperty("dvb.middleware", "false").equalsIgnoreCase("true");
                return null;
            }
        });
    }

    // native decoder functions
    private native int pDecodeImage(byte[] data, int offset,
                                    int length, boolean arg_isFilename);

    /**
     * Both read a dimension from the nonzero handle that pDecodeImage returned.
     */
    private static native int pGetImageWidth(int psd);

    private static native int pGetImageHeight(int psd);

    /**
     * Returns a cache name for a key built by createUniqueFilename; CreateImageDecoder treats null
     * as a cache miss.
     */
    private static native String pGetImageCache(String filename);

    /**
     * Stores the decoded image behind the handle under the given key.
     */
    private static native void pStoreImageIntoCache(int psd, String filename);

    // Construct a new decoder for the given image.
    private DxImageNativeDecoder() { }

    private DxImageNativeDecoder(DxImage img) { this.image = img;}

    /**
     * Returns a decoder or null. With caching on, a cache hit gives a cache-loading decoder even
     * when native decoding is disabled; otherwise a decoder exists only if NIDEnabled, and null
     * leaves the caller without native decoding. The decoder object is never started itself:
     * decode() wraps it in a new Thread.
     */
    public static DxImageNativeDecoder CreateImageDecoder(DxImage image)
    {
        DxImageNativeDecoder decoder = null;
        String cacheFilename = null;

        if(imageCachingEnabled)
        {
            cacheFilename = getImageCacheFile(image);
            if(cacheFilename != null)
            {
                dprintln("Creating DxImageNativeDecoder for image cache loader!");
                decoder = new DxImageNativeDecoder(image);
                decoder.loadFromCache = true;
                decoder.cacheFilename = cacheFilename;
            }
        }

        if(decoder == null)
        {
            if(NIDEnabled)
            {
                decoder = new DxImageNativeDecoder(image);
            }
        }

        return decoder;
    }

    /**
     * With this false, dprintln prints nothing.
     */
    private static final boolean verbose = false;

    private static void dprintln(String s)
    {
    if (verbose)
        {
            System.out.println( " ** DxImageNativeDecoder ** : "+s);
        }

    }

    /**
     * Wraps the current thread's name in parentheses for trace messages.
     */
    private static String tid()
    {
        return "(" + Thread.currentThread().getName() + ")";
    }

    /**
     * This method returns whether or not the image data is in our list of allowed
     * formats for natively decoding.
     */
    private boolean NativeDecodingPermitted(String filename)
    {
        // Opens the named file through FileIOFactory and applies the header check to it; an
        // IOException while opening gives false.
        InputStream in = null;
        boolean retType = false;
        try
        {
            in = FileIOFactory.getInputStream(filename);
            retType = NativeDecodingPermitted(in);
            closeIOStream(in);
        }
        catch (IOException e)
        {
        }
        return retType;
    }

    /**
     * This method returns whether or not the image data is in our list of allowed
     * formats for natively decoding.
     */
    private boolean NativeDecodingPermitted(InputStream in)
    {
        // Must have markSupported to reset correctly.
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        // Marking 8 bytes lets the signature be read and rewound. read() returns -1 at end of
        // stream, so input shorter than 3 bytes (JPEG) or 8 bytes (PNG) cannot match. Example: a
        // stream starting FF D8 FF E0 passes the JPEG test on its first three bytes, while PNG
        // needs all eight fixed bytes.
        try {
            in.mark(8);
            int key1 = in.read();
            int key2 = in.read();
            int key3 = in.read();
            int key4 = in.read();
            int key5 = in.read();
            int key6 = in.read();
            int key7 = in.read();
            int key8 = in.read();
            in.reset();
            in.mark(-1);
            // A recognised format answers with its own switch, so a JPEG with
            // java.awt.NativeImageDecoding.JPEG set to "false" is reported as not permitted.
            if ((key1 == 0xFF) && (key2 == 0xD8) && (key3 == 0xFF)) { // JPEG signature
                dprintln("Detected JPEG Format");
                return NIDJPEGEnabled;
            } else if ((key1 == 0x89) && (key2 == 0x50) && (key3 == 0x4E) && (key4 == 0x47) &&
                    (key5 == 0x0D) && (key6 == 0x0A) && (key7 == 0x1A) && (key8 == 0x0A)) {
                dprintln("Detected PNG Format");
                return NIDPNGEnabled;
            }
        } catch (IOException e) {
        }
        // Unrecognised headers and IOExceptions both end here.
        dprintln("Unknown Format");
        return false;
    }  // NativeDecodingPermitted


    /**
     * With NIDUseNativelyDecodableFirst (on by default) this answers true without reading
     * anything, and a format the native decoder cannot handle is caught later by run()'s fallback.
     * Otherwise it opens a fresh stream from one of three known source types, checks the header
     * and closes the stream; unknown producer types and null streams give false. An IOException
     * goes to decode(), which then falls back.
     */
    private boolean isImageNativelyDecodable(ImageProducer producer) throws IOException
    {
        InputStream in = null;

        // this property allows you to skip checking of the contents of
        // the stream to determine if it's ok to decode natively
        if (NIDUseNativelyDecodableFirst)
        {
            dprintln("DxImage.isImageNativelyDecodable"+tid()+": Native decoding permitted (deault selection = true)");
            return true;
        }

        // Only these three InputStreamImageSource kinds can be probed.
        if (producer instanceof URLImageSource)
        {
            dprintln("DxImage.isImageNativelyDecodable"+tid()+": URL Image Source");
            in = ((URLImageSource)producer).getInputStream();
        }
        else if (producer instanceof ByteArrayImageSource)
        {
            dprintln("DxImage.isImageNativelyDecodable"+tid()+": Byte Array Image Source");
            in = ((ByteArrayImageSource)producer).getInputStream();
        }
        else if (producer instanceof FileImageSource)
        {
            dprintln("DxImage.isImageNativelyDecodable"+tid()+": ("+((FileImageSource)producer).getFilename()+")");
            in = ((FileImageSource)producer).getInputStream();
        }
        else
        {
            // Unlike dprintln output, this message is printed whatever verbose is set to.
            System.out.println("DxImage.isImageNativelyDecodable: ERROR: Unrecognized InputStreamImageSource implementation \""+producer.getClass().getName()+"\"");
            return false;
        }

        // if we weren't able to get an input stream then we're outta here..
        if (in == null)
        {
            dprintln("DxImage.isImageNativelyDecodable(): "+tid()+": WARNING: No data available");
            return false;
        }

        dprintln("DxImage.isImageNativelyDecodable"+tid()+": analysing image stream");

        // check the contents of the inputstream, currently just check for PNG or JPEG
        // headers. If matched then this is fine, otherwise defer to the producer consumer
        // image model.
        if (!NativeDecodingPermitted(in))
        {
            dprintln("DxImage.isImageNativelyDecodable"+tid()+": WARNING: Not permitted to natively decode!");
            closeIOStream(in);
            return false;
        }

        dprintln("DxImage.isImageNativelyDecodable"+tid()+": Native decoding permitted");
        closeIOStream(in);
        return true;
    } // isImageNativelyDecodable


    /**
     * Decodes an image, on a native decoding thread where possible, otherwise
     * through the producer/consumer image decoders.
     */
    public int decode()
    {
        // Always returns 0. A native result reaches the image's observers later from run(); on
        // fallback the producer reports through the image's consumer callbacks.
        dprintln("DxImage Decode");

        // wait for a previous native decode by this decoder to complete
        if (NIDThreadActive)
        {
            // Waiting happens under the global lock with a one-second timeout, so a missed notify
            // only delays the loop. run() clears NIDThreadActive and calls notifyAll on this lock;
            // interrupts are swallowed and the loop checks the flag again.
            synchronized (NIDGlobalLock){
                while (NIDThreadActive) {
                    try {
                        dprintln("DxImageNativeDecoder.startProduction"+tid()+" NID thread active, waiting for it to complete");
                        NIDGlobalLock.wait(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        // The check after the slot wait reads this flag again; if it has been cleared in the
        // meantime, no thread is started.
        image.started = true;

        // Images loaded from cache always take the native route; otherwise native decoding needs
        // NIDEnabled and an InputStreamImageSource producer, and anything else drops to the
        // fallback below.
        if (loadFromCache
            || (NIDEnabled && (image.producer instanceof InputStreamImageSource)))
        {
            try
                {
                dprintln("DxImageNativeDecoder.startProduction"+tid()+": Probing image");
                if ( loadFromCache || isImageNativelyDecodable(image.producer))
                {
                      // the image is decodable, so it is decoded on a separate thread
                    dprintln("DxImageNativeDecoder.startProduction"+tid()+": creating native decoding thread, "+ImageThreadSet.size()+" Threads active");

                    // The size check and the add both happen under the global lock, so two
                    // decode() calls cannot both take the last free slot.
                    synchronized (NIDGlobalLock){
                        dprintln("DxImageNativeDecoder.startProduction"+tid()+": GOT LOCK!!!");
                        // While the set is full, dead threads are dropped, and for each live
                        // thread found the caller waits up to 150 ms; the size is tested again on
                        // every pass. Example: with maxNIDThreads 1 and one live thread, each pass
                        // waits up to 150 ms, or less if a finishing run() calls notifyAll, until
                        // run() removes its thread.
                        while ( ImageThreadSet.size() >= maxNIDThreads) {
                            try {
                                dprintln("DxImageNativeDecoder.startProduction"+tid()+": waiting for free NID thread");
                                // drop finished threads, otherwise wait for one to finish
                                Object[] objs = ImageThreadSet.toArray();
                                for (int i=0; i<objs.length;i++ ) {
                                    boolean found =false;
                                    if(!((Thread) objs[i]).isAlive()) {
                                        ImageThreadSet.remove(objs[i]);
                                    found = true;
                                }
                                if(!found){
                                    dprintln("DxImageNativeDecoder.startProduction"+tid()+": wait for thread to finish, total threads: "+ImageThreadSet.size());
                                        NIDGlobalLock.wait(150);
                                }
                                }//end for
                            } catch (InterruptedException ex){}
                        }


         // if a thread is now available (image was not stopped while we were waiting above)
                        if (image.started){
                            // System.gc() is forced only after the counter passes 200, and the
                            // counter then restarts at zero.
                            if (iImageTracerCounter > maxImagesBeforeGC) {
                                System.gc();
                                iImageTracerCounter=0;
                            }
                            // The thread is added to the set and marked active while the lock is
                            // still held, so a waiting decode() sees the slot as taken before
                            // start() runs. Each decode runs this decoder on a new thread, as a
                            // thread can be started only once.
                            NIDThreadAllocated = true;
                            // The decoder's own name is reused for the wrapper thread so trace
                            // output matches; for example, the third start in the process gets
                            // "NtvImgDecodeThread-3".
                            setName("NtvImgDecodeThread-"+(++NIDThreadID));
                            Thread decodeThread = new Thread(this, getName());
                            ImageThreadSet.add(decodeThread);
                            NIDThreadActive = true;
                            dprintln("DxImageNativeDecoder.startProduction"+tid()+" Starting NID thread "+getName()+" ("+ImageThreadSet.size()+" threads active)");
                            decodeThread.start();
                        }
                    }

                    dprintln("DxImageNativeDecoder.startProduction"+tid()+" finished");
                    // Also returns 0 when the image was stopped during the wait and no thread was
                    // started.
                    return 0;
                }  // end if (isImageNativelyDecodable(in))
              } // end try
              catch (IOException ex)
                { }
        }

        // An IOException while probing, a failed probe, disabled native decoding or an unsupported
        // producer all end here. isConsumer keeps the image from being registered twice before
        // production is requested.
        dprintln("DxImageNativeDecoder.decode"+tid()+" **** FALLBACK to Producer/Consumer Image Decoders ****");
        if (!image.producer.isConsumer(image)) {
                image.producer.addConsumer(image);
            }
            image.producer.startProduction(image);
        return 0;
    }

    /**
     * This method attempts to natively decode the image data and returns
     * whether a native image was produced.
     */
    private boolean decodeImageNatively()
    {
        // Sources are tried in a fixed order: cache name, then file name for a FileImageSource
        // when filename decoding is on, then buffered bytes. Success is judged only by a nonzero
        // image.psd, and false makes run() fall back.
        dprintln("DxImageNativeDecoder.decodeImageNatively" +tid()+
            ": Attempting Native Decoding");

        // Remove any old machine state.

        image.dispose();

        // Cache loading takes precedence over the producer type, even for a FileImageSource.
        if (loadFromCache)
        {
            dprintln("DxImageNativeDecoder.decodeImageNatively"+tid()+"**** LOADING IMAGE FROM CACHE "+cacheFilename+" ****");
            produceNativeImage(cacheFilename);
        }
        else if (NIDFilenameEnabled && (image.producer instanceof FileImageSource))
        {
            String filename = ((FileImageSource)image.producer).getFilename();
            dprintln("DxImageNativeDecoder.decodeImageNatively"+tid()+"**** LOADING IMAGE FILENAME "+filename+" ****");
            produceNativeImage(filename);
        }
        else
        {
            dprintln("Decode: "+NIDFilenameEnabled+" obj: "+image.producer.toString()+" :---- "+
                     image.producer);
            dprintln("DxImageNativeDecoder.decodeImageNatively"+tid()+"**** BUFFERING IMAGE STREAM ****");
            try
            {
                // IOExceptions while opening or reading the source are swallowed; the psd check
                // below then decides the outcome.
                produceNativeImage(image.producer);
            }
            catch (IOException e)
            {
            }
        }

        // A zero handle means no native image was produced, so run() hands the image to the
        // producer.
        if (image.psd == 0)
        {
            return false;
        }
        return true;
    } //end decodeImageNatively




    /**
     * Finds the expected byte count for the source type (URL Content-Length, byte array length or
     * file length), reads exactly that many bytes into a new array and decodes them as data. A
     * count of zero or less skips decoding.
     */
    private void produceNativeImage(ImageProducer producer) throws IOException
    {
        int numBytes = 0;
        byte[] data = null;
        boolean complete = false;
        InputStream in = null;
        URLConnection cn = null;

        if (producer instanceof URLImageSource)
        {
            dprintln("DxImageNativeDecoder.produceNativeImage"+tid()+": URL Image Source");
            cn = ((URLImageSource)producer).getConnection();
            // getContentLength returns -1 when the length is unknown, which ends at the no-data
            // check below.
            numBytes = cn.getContentLength();
            in = new BufferedInputStream(cn.getInputStream());
            complete = true;
        }
        else if (producer instanceof ByteArrayImageSource)
        {
            dprintln("DxImageNativeDecoder.produceNativeImage"+tid()+": Byte Array Image Source");
            data = ((ByteArrayImageSource)producer).getByteArray();
            numBytes = data.length;
            in = ((ByteArrayImageSource)producer).getInputStream();
            complete = true;
        }
        else if (producer instanceof FileImageSource)
        {
            File file = new File(((FileImageSource)producer).getFilename());
            // File.length returns 0 for a missing file, which also ends at the no-data check.
            numBytes = (int) file.length();
            in = ((FileImageSource)producer).getInputStream();
            complete = true;
        }
        else
        {
            System.out.println("DxImageNativeDecoder.produceNativeImage: ERROR: Unrecognised InputStreamImageSource implementation \""+producer.getClass().getName()+"\"");
            return;
        }

        // if we weren't able to get an input stream then we're outta here..
        if ((in == null) || (numBytes <= 0))
        {
            dprintln("DxImageNativeDecoder.produceNativeImage"+tid()+": Warning: No data available");
            if (in != null)
            {
                closeIOStream(in);
            }
            return;
        }

        // read the complete image data into a buffer for the native decoder; the stream is
        // closed however reading ends
        try
        {
            if (complete)
            {
                int length = numBytes;
                int offset = 0;
                int nbytes = 0;
                data = new byte[length];
                // A read may return fewer bytes than asked, so offset and the remaining length
                // advance until the buffer is full or read returns -1. Example: numBytes 10000
                // with reads of 4096, 4096 and 1808 ends with length 0.
                while (length > 0 && nbytes >= 0)
                {
                    nbytes = in.read(data, offset, length);
                    if (nbytes > 0)
                    {
                        offset += nbytes;
                        length -= nbytes;
                    }
                }

                // A short read returns without decoding, which leaves image.psd at 0.
                if (length > 0)
                {
                    dprintln("DxImageNativeDecoder.produceNativeImage: ERROR Wanted to read "+numBytes+" bytes, but actually read "+(numBytes-length)+" bytes!!!");
                    return;
                }

                // One extra read looks for data beyond the expected length; extra bytes are only
                // reported, and decoding uses the first numBytes bytes.
                if (in.read() != -1)
                {
                    dprintln("DxImageNativeDecoder.produceNativeImage"+tid()+": WARNING: Finished reading, but image stream not empty!!!");
                }
            }
        }
        finally
        {
            // Runs on every exit from the read, including the short-read return and any
            // IOException.
            closeIOStream(in);
        }

        // The buffered bytes go to the native decoder as data, with isFilename false.
        if ((data != null) && (data.length != 0))
        {
            produceNativeImage(data,false);
        }
        else
        {
            dprintln("DxImageNativeDecoder.produceNativeImage: ERROR: No data obtained from producer");
        }
    } //end produceNativeImage

    /**
     * Passes the name as UTF-8 bytes with isFilename true, so the native side opens the file
     * itself. Every Java platform supports UTF-8, so the catch is not expected to run; an empty
     * name skips decoding.
     */
    private void produceNativeImage(String filename)
    {
        byte[] data = null;

        try
        {
            data = filename.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException err)
        {
        }

        if ((data != null) && (data.length != 0))
        {
            produceNativeImage(data,true);
        }
        else
        {
            dprintln("DxImageNativeDecoder.produceNativeImage: ERROR: No filename obtained from producer");
        }
    } //end produceNativeImage


    /**
     * Decodes with at most one retry: a first OutOfMemoryError triggers System.gc() and another
     * attempt, and a second one is rethrown to run(). Width and height are filled only for a
     * nonzero handle, and a zero handle from the native decoder is not retried.
     */
    private void produceNativeImage(byte[] data, boolean isFilename)
    {
        boolean functionUnsucessful = false;
        long systemtime = 0;

        // Cleared first, so an attempt that throws leaves 0 rather than an earlier handle.
        image.psd = 0;
        do
        {
            try
            {
                systemtime = System.currentTimeMillis ();

                image.psd = pDecodeImage(data, 0, data.length, isFilename);

                if (image.psd != 0)
                {
                    // Elapsed decode time in milliseconds, used only for the trace message.
                    systemtime = System.currentTimeMillis () - systemtime;
                    dprintln("DxImageNativeDecoder.produceNativeImage"+tid()+": XX2 : "+image.psd+", TIME: "+systemtime);

                    image.width = pGetImageWidth(image.psd);
                    image.height = pGetImageHeight(image.psd);

                    functionUnsucessful = false;
                }
                else
                {
                    dprintln("DxImageNativeDecoder.produceNativeImage"+tid()+": Failed to decode the image natively!");
                    functionUnsucessful = false;
                }
            }
            catch (OutOfMemoryError e)
            {
                if (functionUnsucessful)
                {
                    throw e;
                }
                else
                {
                    System.gc();
                    functionUnsucessful = true;
                    dprintln("DxImageNativeDecoder.produceNativeImage"+tid()+": RETRY ONCE!");
                }
            }
        } while (functionUnsucessful);
    } // end produceNativeImage


    /**
     * Close failures of any kind are ignored, so cleanup never changes the decode outcome.
     */
    private void closeIOStream(InputStream in)
    {
        try
        {
            in.close();
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Maps an ImageConsumer completion code to ImageObserver flags, for example STATICIMAGEDONE to
     * ALLBITS and IMAGEERROR to ERROR|ABORT; other codes leave status as it was. It does nothing
     * once the image's started flag is false.
     */
    private void NIDimageComplete(int status) {
        if (image.started == false){
        return;
        }

        switch (status) {
            case ImageConsumer.IMAGEERROR:
                image.status = (ImageObserver.ERROR |
                        ImageObserver.ABORT); //Error
                break;
            case ImageConsumer.SINGLEFRAMEDONE:
                image.status = ImageObserver.FRAMEBITS; //SINGLEFRAMEDONE
                break;
            case ImageConsumer.STATICIMAGEDONE:
                image.status = (ImageObserver.ALLBITS); //STATICIMAGEDONE
                break;
            case ImageConsumer.IMAGEABORTED:
                image.status = (ImageObserver.ABORT); //Abort
                break;
        }

        // Observers are told only about a nonzero status, and they receive the whole image
        // rectangle from 0,0.
        if (image.status != 0) {
            dprintln("DxImageNativeDecoder.imageComplete"+tid()+" Notifying observers of status "+image.status+"");
            NIDnotifyObservers(image, image.status, 0, 0, image.width, image.height);
            dprintln("DxImageNativeDecoder.imageComplete"+tid()+" notified!");
        }
        // Once ALLBITS, ERROR or ABORT is set, the image stops being a consumer of its producer.
        if (isComplete()) {
            image.producer.removeConsumer(image);
        }

        // store the image cache entry
        if (imageCachingEnabled && (!loadFromCache) && (image.status == ImageObserver.ALLBITS))
        {
            // Only a fresh native decode whose status is exactly ALLBITS is cached; images already
            // loaded from the cache are not stored again.
            storeImageIntoCache(image);
        }

    }

    /**
     * Example: status ERROR|ABORT gives a nonzero result, so the image is complete; FRAMEBITS
     * alone does not.
     */
    boolean isComplete() {
        return (image.status & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) != 0;
    }

    /**
     * Holds the image's monitor while calling each observer's imageUpdate, and stops early if the
     * image's started flag is cleared. Observers that return false are collected and removed after
     * the walk, because removing them from the Vector during the enumeration could make it skip
     * elements.
     */
    private void NIDnotifyObservers(final Image image,
            final int infoflags, final int x,
            final int y, final int width, final int height)
    {
        synchronized (image)
        {
            Vector ovector = this.image.observers;
            Vector rmlist = null;
            ImageObserver o = null;

            Enumeration e = ovector.elements();

            while (this.image.started && e.hasMoreElements())
            {

                try
                {
                    o = (ImageObserver)e.nextElement();
                }
                catch (NoSuchElementException ee)
                {
                    // Thrown if the Vector shrinks between hasMoreElements and nextElement; the
                    // walk then ends.
                    break;
                }
                // observers returning false no longer want updates
                if (!o.imageUpdate(image, infoflags, x, y, width, height))
                {
                    if (rmlist == null)
                    {
                        rmlist = new Vector();
                    }
                    rmlist.addElement(o);
                }
            }
            if (rmlist != null)
            {
                e = rmlist.elements();
                while (e.hasMoreElements())
                {
                    ovector.removeElement((ImageObserver)e.nextElement());
                }
            }
        }

    }


    /**
     * Runs on the thread started by decode(), holding the image's monitor while decoding. On
     * success it records the full height and empty properties, then reports ALLBITS. On native
     * failure it hands the image to the producer and ends. A Throwable is swallowed and reported
     * as IMAGEERROR. In every case, the finally block removes this thread from the set under the
     * global lock and wakes threads waiting on both the lock and the image.
     */
    public void run()
    {

        boolean decodingSuccess = false;
        boolean mustReinitThreadStatus = false;

        dprintln("DxImage Run");

        // Holding the image's monitor keeps other code that synchronizes on this image out while
        // its fields are replaced.
        synchronized (image){
            // Always true here, so every failed native decode falls back.
            boolean fallbackAllowed = true;

            try
            {
                // A stopped image ends the thread as a fallback does, clearing the active flag.
                if(!image.started) { mustReinitThreadStatus = true; return; }

                decodingSuccess = decodeImageNatively();

                dprintln("DxImage DECODE result: "+decodingSuccess);

                if (decodingSuccess == true)
                {
                    // The native decode delivers the whole image in one step, so the scanline
                    // count is set to the full height.
                    image.scanlineCount = image.height;
                    image.setProperties(new Hashtable());
                }
                else
                {
                    if (fallbackAllowed == true)
                    {
                        dprintln("DxImageNativeDecoder.run"+tid()+" **** FALLBACK to Producer/Consumer Image Decoders ****");

                        if (!image.producer.isConsumer(image)) {
                            image.producer.addConsumer(image);
                        }
                        image.producer.startProduction(image);

                        // the producer/consumer decoders take over; this thread ends in the 'finally' clause
                        mustReinitThreadStatus = true;
                    }
                }
            }
            catch (Throwable e) {
                // Any error, including a rethrown OutOfMemoryError, is reported below as
                // IMAGEERROR; the active flag is then cleared in the last finally block rather
                // than here.
                decodingSuccess = false;
                mustReinitThreadStatus = false;
            }

            finally 
            {
                //free the allocated decoding thread slot
                synchronized (NIDGlobalLock){

                    // On fallback, or for an image stopped before decoding, the active flag is
                    // cleared here, because the method returns before the final block further down.
                    if(mustReinitThreadStatus)
                        NIDThreadActive = false;
                    // decode() adds this thread to the set before starting it, so an empty set
                    // here means the set no longer matches the running threads, and the exception
                    // leaves run().
                    if(ImageThreadSet.size() == 0)
                        throw new RuntimeException("Native image decoding threads count is invalid");

                    // Thread.currentThread() is the wrapper thread created in decode(), which is
                    // the object held in the set.
                    ImageThreadSet.remove(Thread.currentThread());
                    NIDThreadAllocated = false;
                    dprintln("DxImageNativeDecoder.run"+tid()+" Finishing NID thread, ("+ImageThreadSet.size()+" threads active)");

                    // Wakes decode() calls waiting for a free slot or for this decoder's active
                    // flag, and any thread waiting on the image's monitor.
                    NIDGlobalLock.notifyAll();
                    image.notifyAll();
                }

                // After a fallback or for a stopped image, observers are not notified here,
                // because the producer/consumer path reports on its own.
                if(mustReinitThreadStatus)
                {
                    dprintln("DxImageNativeDecoder.run"+tid()+": Native Image Decoding Thread Finished");
                    return;
                }
            }
        }//end sync


        // Completion is reported after the image's monitor has been released; NIDnotifyObservers
        // takes it again itself.
        if (decodingSuccess == true)
        {
            dprintln("DxImageNativeDecoder.run"+tid()+": SUCCESS! Notifying observers");
            NIDimageComplete(ImageConsumer.STATICIMAGEDONE);
        }
        else
        {
            dprintln("DxImageNativeDecoder.run"+tid()+": ERROR! Notifying observers");
            NIDimageComplete(ImageConsumer.IMAGEERROR);
        }

        try
        {
            dprintln("DxImageNativeDecoder.run"+tid()+": Marking Thread Finished");
        }
        finally {
          // The active flag is cleared only after observers have been notified, so a second
          // decode() on this decoder keeps waiting until the notification has finished.
          synchronized (NIDGlobalLock){
            NIDThreadActive = false;
            NIDGlobalLock.notifyAll();
          }
          dprintln("DxImageNativeDecoder.run"+tid()+": Native Image Decoding Thread Finished");
        }


    } // end run




    /**
     * Builds an image cache key from the image source: the hash code of its
     * absolute path or URL, the data length and the bare file name.
     *
     * @param producer the image source
     * @return the cache key, or null if the source is not a file or URL source
     * or its connection cannot be opened
     */
   public static String createUniqueFilename(ImageProducer producer)
   {
       // Example: a file "/a/img/logo.png" of 2048 bytes whose absolute path hashes to H gives
       // "H_2048_logo.png". Removing everything up to the last "!" keeps only the part after it.
       if (producer instanceof FileImageSource)
       {
           FileImageSource imageSource = (FileImageSource)producer;

           // Used only to time the trace message below.
           long dttime = System.currentTimeMillis();

           StringBuffer sb = new StringBuffer(imageSource.getFilename());

           int ind = sb.lastIndexOf(File.separator);

           if (ind != -1)
           {
               sb.delete(0,ind+1);
           }

           ind = sb.lastIndexOf("!");

           if (ind != -1)
           {
               sb.delete(0,ind+1);
           }

           // get the file length and add to filename
           File imgFile = new File(imageSource.getFilename());
           long fileLen = imgFile.length();
           sb.insert(0,"_");
           sb.insert(0,fileLen);

           dprintln("createUniqueFileName(): getting length: dt="+(System.currentTimeMillis() - dttime));

           // prefix with the hash code of the absolute path
           long hashCode = imgFile.getAbsolutePath().hashCode();
           // The String hash is an int widened to long, so the key shows the same digits.
           sb.insert(0,"_");
           sb.insert(0,hashCode);

           return sb.toString();
       }
       else if (producer instanceof URLImageSource)
       {
           URLImageSource imageSource = (URLImageSource)producer;

           URLConnection cn;
           try {
               cn = imageSource.getConnection();
           } catch (IOException e) {
               return null;
           }

           // The key is the whole URL's hash, the Content-Length (-1 when unknown) and the last
           // path segment; a path ending in "/p/a.jpg" with 500 bytes gives "<hash>_500_a.jpg".
           int fileLen = cn.getContentLength();
           URL url = cn.getURL();

           StringBuffer sb = new StringBuffer(url.getPath());

           int ind = sb.lastIndexOf("/");

           if (ind != -1)
           {
               sb.delete(0,ind+1);
           }

           ind = sb.lastIndexOf("!");

           if (ind != -1)
           {
               sb.delete(0,ind+1);
           }

           String sUrl = url.toString();
           int hashCode = sUrl.hashCode();

           StringBuffer fname = new StringBuffer();
           fname.append(hashCode);

           fname.append("_");
           fname.append(fileLen);

           fname.append("_");
           fname.append(sb.toString());

           dprintln("createUniqueFileName(): "+fname.toString());
           return fname.toString();

       }

       // Other producer types have no key, so they are never cached.
       return null;
   }

    /**
     * Returns null when the source has no key or the native cache has no entry for it.
     */
    public static String getImageCacheFile(DxImage image)
    {
        String filename = createUniqueFilename(image.producer);

        String rvstr = null;

        if (filename != null)
        {
            rvstr = pGetImageCache(filename);
        }

        return rvstr;
    }

    /**
     * Builds the same key that getImageCacheFile looks up, so a later decoder for a source with
     * the same location, length and name finds the entry.
     */
    public static void storeImageIntoCache(DxImage image)
    {
        String filename = createUniqueFilename(image.producer);

            if (filename != null)
            {
                pStoreImageIntoCache(image.psd, filename);
            }
    }

    public static boolean isImageCachingEnabled()
    {
        return imageCachingEnabled;
    }

} //DxImageNativeDecoder
