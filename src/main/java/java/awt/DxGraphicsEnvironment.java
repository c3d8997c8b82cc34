/*
 * Sets up the Dx graphics environment. The constructor loads the native library, turns java.awt.*
 * system properties into settings for the native layer and loads a font.properties file, or a
 * built-in font table if none can be read. It then starts an event thread, which creates the
 * default screen device and a flush thread, and waits until that device exists. The static
 * defaultProperties map serves all font name lookups. The volatile shutdown flag links the event,
 * flush and shutdown-hook threads: whichever of the event thread or the hook reaches cleanup first
 * tears down, and cleanup waits for the flush thread to end before native state is destroyed.
 */
package java.awt;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.dvb.ui.DVBColor;

import sun.awt.image.ImageDecoder;
import sun.io.CharacterEncoding;
import sun.io.FileIO;
import sun.io.FileIOFactory;
import sun.misc.FileFind;
import sun.misc.ThreadRegistry;
import sun.security.action.LoadLibraryAction;

/**
 * DxGraphicsEnvironment is the GraphicsEnvironment subclass for
 * Dx.
 *
 */
class DxGraphicsEnvironment extends GraphicsEnvironment
{
        /**
         * Default graphics device fr Dx.
         * Use getDefaultScreenDevice to get this object.
         */
        DxGraphicsDevice	defaultScreenDevice;

	// timing constants
	private static final int DEVICE_RESET_TIMEOUT_MILLI_DEFAULT = 1000;
	/**
	 * Bounds that the constructor clamps java.awt.flushThread into, for example 5 becomes 16 and
	 * 5000 becomes 1000; a value of zero or below becomes DEFAULT_FLUSHING_TIME instead.
	 */
	private static final int MAX_FLUSHING_TIME = 1000;
	private static final int MIN_FLUSHING_TIME = 16;
        private static final int DEFAULT_FLUSHING_TIME = 0;

        /**
         * Both threads are created on the event-thread path; flushThread is assigned inside the
         * event thread's run, so it stays null until that thread has started.
         */
        private static Thread        eventThread;
        private static Thread        flushThread;
        /**
         * Written by cleanup and the shutdown hook, and read in the loops of the event and flush
         * threads, so volatile makes each write visible to the other threads.
         */
        private volatile boolean     shutdown = false;
	/**
	 * Set by the flush thread, under this object's monitor, just before it exits; cleanup waits
	 * for it before calling dxDestroy.
	 */
	private        boolean       flushThExt = false;
        /**
         * Public and static, replaced by the constructor when java.awt.DefaultBackgroundColor
         * parses.
         */
        public  static Color         offScrBkColor = Color.black;
        /**
         * Filled once by the constructor; the static font lookups below dereference it, so they
         * need an environment to have been built first.
         */
        private static Properties    defaultProperties;
        /**
         * Family names are reported only when a property key's prefix matches one of these,
         * ignoring case, and they are reported with this spelling.
         */
        private static final String  hardwiredFontList [] = { "dialog", "SansSerif", "Serif", "Monospaced", "dialoginput" };
        private static String availableFontFamilyNames[];

	/**
	 * Passed to dxInitfb by the event thread once the constructor has clamped it.
	 */
	private	int	flushThreadWaitTimeMilli = DEFAULT_FLUSHING_TIME;

	// native calls
        private static native void      dxInit(boolean fontPropEnabled, boolean singleThreaded, int DeviceResetTimeout);
        /**
         * The returned int becomes the device's psd handle.
         */
        private static native int       dxInitfb(int waitTime);
        private static native void      dxDestroy();
        /**
         * Blocks until the native side returns; null keeps the event loop going, while any
         * non-null string ends it.
         */
        private static native String    dxWaitForEvents();
	private static native void	dxFlush();
        private static native void      dxPostQuitMsg();

        public  native void		backgroundRepaint();

        /**
         * Creates the Dx graphics environment and its default graphics device
         *
         */
        DxGraphicsEnvironment() {
                // Defaults; each property block below changes its own local only when parsing
                // succeeds.
                boolean configEnabled = false;
		// Stays true unless java.awt.XorModeEnabled is exactly "false", ignoring case; any other
		// value keeps it true.
		boolean singleThreadedXor = true;
		int deviceResetTimeoutMilli = DEVICE_RESET_TIMEOUT_MILLI_DEFAULT;

                // Runs in a privileged block, before any native method of this class is called.
                AccessController.doPrivileged(
                new LoadLibraryAction("directx9awt"));

                // Add the shutdown hook
                Runtime.getRuntime().addShutdownHook(createShutdownHook());

                /**
                 * Config file switch
                 */
                try {
                        // Only "true", ignoring case, enables the config file; a SecurityException
                        // from getProperty is caught and leaves it disabled.
                        String config = System.getProperty("java.awt.ConfigFileEnabled");
                        if (config != null && config.compareToIgnoreCase("true") == 0) {
                                configEnabled = true;
                        }
                }
                catch (Exception e) {
                        System.out.println(e + ", parsing java.awt.ConfigFileEnabled. Use default setting (disabled)");
                }

		/**
                 * thread switch for XOR modes
		 */
                try {
                        String xorModeEnabled = System.getProperty("java.awt.XorModeEnabled");
                        if (xorModeEnabled != null && xorModeEnabled.compareToIgnoreCase("false") == 0) {
                                singleThreadedXor = false;
                        }
		}
                catch (Exception e) {
			System.out.println(e + ", parsing java.awt.XorModeEnabled. Use default setting (disabled)");
		}

		/**
		 * default background color for java.awt.images
		 */
                try {
			// The value is decimal unless it contains "0x" or "0X", in which case the digits are
			// taken from the third character on; parsing as long then casting keeps all 32 bits,
			// e.g. "0xFF000000" would overflow Integer.parseInt in radix 16 but here becomes the
			// int with those same bits. A parse failure leaves Color.black.
			String bk = System.getProperty("java.awt.DefaultBackgroundColor");
			if (bk != null) {
				/**
				 * String compare and handling of hex/dec
				 */
				int len   = bk.length();
				int index    = -1;
				long  extInt = 0L;

				// hex ?
				index = bk.indexOf("0x");
				if (index == -1) {
					index = bk.indexOf("0X");
				}
				if (index == -1) {
					// dec
					extInt = Long.parseLong(bk);
				} else {
					// hex
					String hex = bk.substring(2, len);
					extInt = Long.parseLong(hex, 16);
				}

				// The colour is built with its alpha flag set, so the top byte of the value is
				// used as alpha.
				offScrBkColor = new DVBColor((int)extInt, true);
			}
                }
                catch (Exception e) {
			System.out.println(e + ", parsing java.awt.DefaultBackgroundColor for images. Use default setting (Color.black)");
		}

		/**
		 * Timeout between two DisplayDeviceResets in milliseconds
		 */
                try {
			// Zero maps back to the default, and a parse failure keeps the default because the
			// assignment never runs; negative values are passed on unchanged.
			String timeoutStr = System.getProperty("java.awt.DeviceResetTimeoutMilli");
			if (timeoutStr != null) {
				deviceResetTimeoutMilli = Integer.parseInt(timeoutStr);
			}
			if (deviceResetTimeoutMilli == 0) {
				deviceResetTimeoutMilli = DEVICE_RESET_TIMEOUT_MILLI_DEFAULT;
			}
                }
                catch (Exception e) {
			System.out.println(e + ", parsing java.awt.DeviceResetTimeoutMilli. Use default setting (" + DEVICE_RESET_TIMEOUT_MILLI_DEFAULT + " millis) ");
		}

		/**
		 * Waittime of flushing thread
		 */
                try {
			String ftWaittime = System.getProperty("java.awt.flushThread");
			if (ftWaittime != null) {
				flushThreadWaitTimeMilli = Integer.parseInt(ftWaittime);
			}
			// Clamping examples: "0" or "-3" give 0, "10" gives 16, "40" stays 40, "2000" gives
			// 1000.
			if (flushThreadWaitTimeMilli <= 0) {
				flushThreadWaitTimeMilli = DEFAULT_FLUSHING_TIME;
			} else if (flushThreadWaitTimeMilli < MIN_FLUSHING_TIME) {
				flushThreadWaitTimeMilli = MIN_FLUSHING_TIME;
			} else if (flushThreadWaitTimeMilli > MAX_FLUSHING_TIME) {
				flushThreadWaitTimeMilli = MAX_FLUSHING_TIME;
			}
                }
                catch (Exception e) {
			// Resets the wait time on any parse failure, so the printed value is the one really
			// used.
			flushThreadWaitTimeMilli = DEFAULT_FLUSHING_TIME;
			System.out.println(e + ", parsing java.awt.flushThread. Use default setting (" + flushThreadWaitTimeMilli + ")");
		}

                // Called once every setting has been parsed, and before the event thread calls
                // dxInitfb.
                dxInit(configEnabled, singleThreadedXor, deviceResetTimeoutMilli);

                defaultProperties = new Properties();

                // The home directory is the prefix for the lib/font.properties candidates.
                String propName = System.getProperty("user.home");
                String lang     = System.getProperty("user.language", "en");
                String region   = System.getProperty("user.region");
                String fileEnc  = System.getProperty("file.encoding");        // default values
                // Uses the encoding's alias when CharacterEncoding knows one, otherwise the raw
                // file.encoding value.
                fileEnc         = CharacterEncoding.aliasName(fileEnc);
                if (fileEnc == null)
                    fileEnc = System.getProperty("file.encoding");

                try {
                        FileIO file = null;

                        // Candidates run from most to least specific, each first under the home
                        // lib directory and then by bare name; tryOpeningFontProp returns a
                        // non-null file unchanged, so the first readable one wins. With home "/h",
                        // lang "de", region "DE", encoding "Cp1252" and "/" as separator, the
                        // first candidate is /h/lib/font.properties.de_DE_Cp1252.
                        if (region != null) {
                            file = tryOpeningFontProp(file, propName, lang, region + "_" + fileEnc);
                            file = tryOpeningFontProp(file, null, lang, region + "_" + fileEnc);
                            file = tryOpeningFontProp(file, propName, lang, region);
                            file = tryOpeningFontProp(file, null, lang, region);
                        }
                        file = tryOpeningFontProp(file, propName, lang, fileEnc);
                        file = tryOpeningFontProp(file, null, lang, fileEnc);
                        file = tryOpeningFontProp(file, propName, lang, null);
                        file = tryOpeningFontProp(file, null, lang, null);
                        file = tryOpeningFontProp(file, propName, fileEnc, null);
                        file = tryOpeningFontProp(file, null, fileEnc, null);
                        file = tryOpeningFontProp(file, propName, null, null);
                        file = tryOpeningFontProp(file, null, null, null);
                        // If no candidate was readable, file is still null here and the call
                        // throws, which sends control into the catch and its built-in table.
                        InputStream is = new BufferedInputStream(file.getInputStream());
                        try {
                                defaultProperties.load(is);
                        } finally {
                                // Closed in finally so the stream is released even when load
                                // fails.
                                is.close();
                        }

                } catch (Exception ex)
                {
                    // deviate font names as good as possible
                    defaultProperties.put("dialog.plain",      "Times New Roman");
                    defaultProperties.put("dialog.bold",       "Times New Roman Bold");
                    defaultProperties.put("dialog.italic",     "Times New Roman Italic");
                    defaultProperties.put("dialog.bolditalic", "Times New Roman Bold Italic");
		    
                    // Built-in keys use the lowercase family.style form that getNativeFontName
                    // looks up, e.g. "serif.bold" maps to "Arial Bold".
                    defaultProperties.put("dialoginput.plain",      "Arial");
                    defaultProperties.put("dialoginput.bold",       "Arial Bold");
                    defaultProperties.put("dialoginput.italic",     "Arial Italic");
                    defaultProperties.put("dialoginput.bolditalic", "Arial Bold Italic");

                    defaultProperties.put("serif.plain",      "Arial");
                    defaultProperties.put("serif.bold",       "Arial Bold");
                    defaultProperties.put("serif.italic",     "Arial Italic");
                    defaultProperties.put("serif.bolditalic", "Arial Bold Italic");

                    defaultProperties.put("sansserif.plain",      "Times New Roman");
                    defaultProperties.put("sansserif.bold",       "Times New Roman Bold");
                    defaultProperties.put("sansserif.italic",     "Times New Roman Italic");
                    defaultProperties.put("sansserif.bolditalic", "Times New Roman Bold Italic");

                    defaultProperties.put("monospaced.plain",      "Courier New");
                    defaultProperties.put("monospaced.bold",       "Courier New Bold");
                    defaultProperties.put("monospaced.italic",     "Courier New Italic");
                    defaultProperties.put("monospaced.bolditalic", "Courier New Bold Italic");
		    
                    defaultProperties.put("default.plain",      "Times New Roman");
                    defaultProperties.put("default.bold",       "Times New Roman Bold");
                    defaultProperties.put("default.italic",     "Times New Roman Italic");
                    defaultProperties.put("default.bolditalic", "Times New Roman Bold Italic");

                    // font file names of the default fonts
                    defaultProperties.put("filename.Arial",                  "ARIAL.TTF");
                    // Keys are the native name with spaces replaced by underscores, matching
                    // getFontFileName: "Arial Bold" becomes filename.Arial_Bold and gives
                    // ARIALBD.TTF.
                    defaultProperties.put("filename.Arial_Bold",             "ARIALBD.TTF");
                    defaultProperties.put("filename.Arial_Italic",           "ARIALI.TTF");
                    defaultProperties.put("filename.Arial_Bold_Italic",      "ARIALBI.TTF");
                    defaultProperties.put("filename.Courier_New",            "COUR.TTF");
                    defaultProperties.put("filename.Courier_New_Bold",       "COURBD.TTF");
                    defaultProperties.put("filename.Courier_New_Italic",     "COURI.TTF");
                    defaultProperties.put("filename.Courier_New_Bold_Italic","COURBI.TTF");
                    defaultProperties.put("filename.Times_New_Roman",        "TIMES.TTF");
                    defaultProperties.put("filename.Times_New_Roman_Bold",   "TIMESBD.TTF");
                    defaultProperties.put("filename.Times_New_Roman_Italic", "TIMESI.TTF");
                    defaultProperties.put("filename.Times_New_Roman_Bold_Italic", "TIMESBI.TTF");
                }

                // Computed once, after defaultProperties is final, and shared by both getters
                // below.
                availableFontFamilyNames = getAvailableFontFamilyNamesInit();

                // Start the event thread
                eventThread = createEventThread();
                // One step above normal priority, higher than the flush thread.
                eventThread.setPriority(Thread.NORM_PRIORITY + 1);
                eventThread.start();

                // Wait for initialization to complete
                synchronized(this) {
                        // Woken by the event thread's notifyAll once the device exists; the timed
                        // wait re-checks, so if the event thread dies first the loop ends with
                        // defaultScreenDevice still null. Interrupts are ignored.
                        while (defaultScreenDevice == null && eventThread.isAlive()) {
                                try {
                                        wait(DEVICE_RESET_TIMEOUT_MILLI_DEFAULT);
                                } catch (Exception e) {}
                        }
                }
        }

        /**
         * Returns file unchanged when an earlier candidate already succeeded; otherwise builds
         * path[.lang[_fileEnc]] and returns it only if it can be read, else null so the next call
         * tries again. fileEnc is ignored when lang is null.
         */
        private static FileIO tryOpeningFontProp(FileIO file, String propPath,
                                                 String lang, String fileEnc) {
                if (file != null)
                    return file;

                String path;
                if (propPath != null) {
                    path = propPath + FileIO.separator + "lib" + FileIO.separator +
                        "font.properties";
                } else {
                    path = "font.properties";
                }
                if (lang != null) {
                    path = path + "." + lang;
                    if (fileEnc != null)
                        path = path + "_" + fileEnc;
                }

                // A bare name is resolved through the user search paths; a home-based path is
                // opened directly.
                if (propPath == null) {
                    path = FileFind.findFilenameInUsrPaths(path);
                    if (path == null) return null;
                }
                file = FileIOFactory.newInstance(path);
                if (file == null || !file.canRead()) return null;
                return file;
        }

        /**
         * Any value other than bold, italic or both, including unknown bits, maps to "plain".
         */
        private static String styleStr(int style) {
                switch (style) {
                case Font.BOLD:
                        return "bold";
                case Font.ITALIC:
                        return "italic";
                case (Font.BOLD | Font.ITALIC):
                        return "bolditalic";
                case Font.PLAIN:
                default:
                        return "plain";
                }
        }

        /**
         * Lowercases the family because the keys are lowercase, then tries family.style, family.0,
         * default.style, default.0 in turn. With the built-in table, ("Serif", Font.BOLD) finds
         * "serif.bold" and returns "Arial Bold"; null comes back when all four are missing.
         */
        public static String getNativeFontName(String fontName, int style) {
                fontName = fontName.toLowerCase();
                String sname = styleStr(style);
                // Look for "fontname.stylename" prop; if not found,
                // "fontname.0", then "default.stylename" and "default.0"
                String nativeName = defaultProperties.getProperty(fontName + "." + sname);
                if (nativeName == null) {
                        nativeName = defaultProperties.getProperty(fontName + ".0");
                }
                if (nativeName == null) {
                        nativeName = defaultProperties.getProperty("default." + sname);
                }
                if (nativeName == null) {
                        nativeName = defaultProperties.getProperty("default.0");
                }
                return nativeName;
        }

        public static String getFontFileName(String nativeName)
        {
                // Spaces become underscores to match the filename.* keys; the result is null when
                // no such key exists.
                nativeName = nativeName.replace(' ', '_');
                return defaultProperties.getProperty("filename." + nativeName);
        }

        public String[] getAvailableFontFamilyNames() {
                return availableFontFamilyNames;
        }

        /**
         * Splits each key at its first dot, or takes the whole key when it has none, and keeps it
         * only if it matches a hardwired family, so "serif.plain" adds "Serif" while
         * "filename.Arial" adds nothing. Duplicates are skipped, order follows the Properties key
         * iteration, and "default" is always added at the end if absent.
         */
        private static String[] getAvailableFontFamilyNamesInit() {
                java.util.List fontNames = new ArrayList();
                // loop through all the properties, pick out the sub-property before
                // the dot that divides it from the type (plain/bold/italic/bolditalic)
                for (Iterator i = defaultProperties.keySet().iterator(); i.hasNext(); ) {
                        String font = (String)i.next();
                        int dot;
                        if ((dot = font.indexOf('.')) == -1) {
                                dot = font.length();
                        }
			font = font.substring(0, dot);
			for (int j = 0; j < hardwiredFontList.length; j++) {
				String hardwiredFont = hardwiredFontList[j];
				if (hardwiredFont.equalsIgnoreCase(font) &&
				    !fontNames.contains(hardwiredFont)) {
					fontNames.add(hardwiredFont);
				}
			}
                }
		if (!fontNames.contains("default")) {
			fontNames.add("default");
		}
                return (String[])fontNames.toArray(new String[fontNames.size()]);
        }

        /**
         * The locale is ignored; the same array comes back.
         */
        public String[] getAvailableFontFamilyNames(Locale locale) {
                return getAvailableFontFamilyNames();
        }

        /**
         * Returns the shared array itself, so changes made by a caller are seen by every later
         * caller.
         */
        public static String[] getFontList() {
                return availableFontFamilyNames;
        }

        /**
         * Returns an array of the screen devices.
         */
        public synchronized GraphicsDevice[] getScreenDevices() {
                // Shares this object's monitor with the constructor's wait and with cleanup's
                // wait.
                return new GraphicsDevice[] { defaultScreenDevice };
        }

        /**
         * Returns the default screen device
         */
        public GraphicsDevice getDefaultScreenDevice() {
                return defaultScreenDevice;
        }

	/**
	 * Passes the device's native psd handle and the window to the native side.
	 */
	void setWindow(DxGraphicsDevice dd, Window window) {
		this.pSetWindow(dd.psd, window);
	}

	private native void pSetWindow(int pointer, Window window);

        public Graphics2D createGraphics(BufferedImage img) {
                return img.createGraphics();
        }

	/**
	 * Sets shutdown first so the flush loop stops, then stops image fetching and the toolkit, and
	 * waits for the flush thread to end before dxDestroy frees native state. quiescent is true
	 * only on the event-thread path, which also disposes the device window.
	 */
	private void cleanup(boolean quiescent) {
		shutdown = true;

                // Stop the image fetcher
                DxToolkit toolkit = (DxToolkit) Toolkit.getDefaultToolkit();
                ImageDecoder.quiesceImageFetcher();
                toolkit.stop();

		// Wait until flushing thread is terminated
		// otherwise dxDestroy may free components which flushing thread still uses
		synchronized(this) {
			// Ends when the flush thread reports its exit or is no longer alive; the timed wait
			// re-checks in case a notify is missed.
			while (!flushThExt && flushThread.isAlive()) {
				try {
					wait(DEVICE_RESET_TIMEOUT_MILLI_DEFAULT);
				} catch (Exception e) {}
			}
		}

		dxDestroy();

		// Skipped from the shutdown hook, so no window is disposed while the JVM exits.
		if (quiescent) {
			Window window = defaultScreenDevice.getWindow();
			if (window != null) {
				window.dispose();
			}
		}
	}

        // events
        Thread createEventThread() {
                // Creates the device from dxInitfb, starts the flush thread, wakes the waiting
                // constructor, then loops on native events.
                return new Thread("AWT-Dx-EventThread") {
                                public void run() {
                                        String msg;

                                        // Initialize device
                                        defaultScreenDevice = new DxGraphicsDevice(DxGraphicsEnvironment.this, dxInitfb(flushThreadWaitTimeMilli));

					// flushing thread
					flushThread = createFlushThread();
					// Normal priority, one below the event thread.
					flushThread.setPriority(Thread.NORM_PRIORITY);
					flushThread.start();

                                        // notify all waiting threads (including constructing one)
                                        synchronized(DxGraphicsEnvironment.this) {
                                                // Wakes the constructor, which is waiting for
                                                // defaultScreenDevice on this same monitor.
                                                DxGraphicsEnvironment.this.notifyAll();
                                        }

                                        // Loop
                                        for (;;) {

                                                // Checked both before and after the blocking call,
                                                // because the hook can set shutdown and post a quit
                                                // message while this thread waits; after the loop,
                                                // cleanup runs here only if shutdown is still false.
                                                if (shutdown) {
                                                        break;
                                                }

                                                msg = dxWaitForEvents();

                                                if (shutdown) {
                                                        break;
                                                }
                                                // A returned message or a user exit request ends the
                                                // loop, so this thread cleans up.
                                                if (msg != null) {
                                                        // a returned message ends the loop
                                                        break;
                                                } else if (ThreadRegistry.exitUserRequested()) {
                                                	break;
                                                }
                                        }
                                        // cleanup
                                        if (!shutdown)
                                                cleanup(true);
                                }

                        };
        }

	// flushing thread
	Thread createFlushThread() {
		return new Thread("AWT-Dx-FlushThread") {
			public void run() {
				/**
                                 * Flush does not care whether the window is managed by the dx object or not.
				 */
				while(!shutdown) {
					// Flushes repeatedly until shutdown becomes true; the pause between calls, if
					// any, lies in native code.
					dxFlush();
				}

				// Tells cleanup, which waits on this monitor, that flushing has stopped.
				synchronized(DxGraphicsEnvironment.this) {
					flushThExt = true;
					DxGraphicsEnvironment.this.notifyAll();
				}
			};
		};
	}

        Thread createShutdownHook() {
                // Registered by the constructor, so it runs at JVM exit and tears down unless the
                // event thread has already done so.
                return new Thread("AWT-Dx-ShutdownThread") {
                                public void run() {

                                        // The quit message wakes the event thread; shutdown is set
                                        // first, so that thread leaves cleanup to this hook, and
                                        // cleanup(false) skips disposing the window during JVM exit.
                                        if (!shutdown) {
                                                shutdown = true;
                                                dxPostQuitMsg();
                                                cleanup(false);
                                        }

                                }
                        };
        }
}
