package java.awt;

import sun.awt.AppContext;

/**
 * DxGraphicsDevice is called from Toolkit and returns a list
 * of graphics configurations.
 *
 * Field psd is a handle to the native graphics device.
 */
class DxGraphicsDevice extends GraphicsDevice
{
        /**
         * Fullscreen window
         */
        private Window fullScreenWindow = null;

        /**
         * AppContext from which setFullScreenWindow was called
         */
        private AppContext fullScreenAppContext = null;

        private DxGraphicsConfiguration  configuration;
        private DxGraphicsEnvironment environment;

        /**
         * Constructor
         *
         */
        DxGraphicsDevice(DxGraphicsEnvironment environment) {
                this.environment = environment;
                // This constructor leaves psd at 0, so native calls that take psd receive 0 until
                // it is assigned.
                configuration = new DxDefaultGraphicsConfiguration(this);
        }

    /**
     * Flag which indicated the type of the GraphicsDevice
     */
    public int getType(){
        return TYPE_RASTER_SCREEN;
    }

        /**
         * Constructor
         *
         */
        DxGraphicsDevice(DxGraphicsEnvironment environment, int psd) {
                this.environment = environment;
                this.psd = psd;
                configuration = new DxDefaultGraphicsConfiguration(this);
        }

        /**
         * Returns the identifier string associated with the GraphicsDevice.
         *
         */
        public String getIDstring() {
		return "Dx Screen";
        }


        /*
         * Always returns the single configuration of this device.
         */
        public GraphicsConfiguration getDefaultConfiguration() {
                return configuration;
        }

        /**
         * Refer to java.awt.GraphicsDevice for comments
         * @see java.awt.GraphicsDevice#getConfigurations()
         */
        public GraphicsConfiguration[] getConfigurations() {
                // A new array is returned on each call, so callers may modify it without affecting
                // this device.
                return new GraphicsConfiguration[] { configuration };
                                                              }

	Rectangle getBounds() {
		// The bounds always start at 0,0 and take their size from the native device handle psd.
		return new Rectangle(getScreenWidth(psd), getScreenHeight(psd));
	}

        /**
         * @see java.awt.GraphicsDevice
         *
         */
        void setWindow(Window w)
        {
                // The superclass is updated before the environment, so the native side is told
                // only after getWindow already reports w.
                super.setWindow(w);

                environment.setWindow(this, w);
        }

        // Fullscreen mode
        public boolean isFullScreenSupported() {
                return isFullScreenSupp();
        }

        public void setFullScreenWindow(Window w) {
                // The lock keeps the saved AppContext and window paired, so getFullScreenWindow
                // never sees one updated without the other.
                synchronized(this) {
                        if (w == null) {
                                /* restore default fullscreen AppContext */
                                fullScreenAppContext = null;
                        } else {
                                /* save fullscreen AppContext */
                                fullScreenAppContext = AppContext.getAppContext();
                        }

                        // Save the fullscreen window
                        fullScreenWindow = w;

                        // The window and AppContext are recorded even when fullscreen is
                        // unsupported, so getFullScreenWindow still returns w to the same
                        // AppContext.
                        if (isFullScreenSupported()) {
                                setFullScreen(w != null);
                                // Clear the area of the device window
                                Window oldW = getWindow();
                                if (oldW != null) {
                                        Graphics g = Toolkit.getDefaultToolkit().getGraphics(oldW);
                                        int width, height;

                                        // Entering fullscreen clears the whole screen area, while
                                        // leaving it clears only the old window's own size.
                                        if (w != null) {
                                                // Clear fullscreen window
                                                width = getScreenWidth(psd);
                                                height = getScreenHeight(psd);
                                        } else {
                                                // Clear old window
                                                Dimension size = oldW.getSize();
                                                width = size.width;
                                                height = size.height;
                                        }

                                        // The clip is set to the cleared area first, so clearRect
                                        // is not limited by a clip left on the graphics object.
                                        g.setClip(0, 0, width, height);
                                        g.setColor(oldW.getBackground());
                                        g.clearRect(0, 0, width, height);
                                        g.dispose();
                                }
                        }
                }
        }

        public Window getFullScreenWindow() {
                Window w = null;

                synchronized(this) {
                        // only return the fullscreen window if the request comes
                        // from the same AppContext from which it was set
                        if (fullScreenAppContext == AppContext.getAppContext()) {
                                w = fullScreenWindow;
                        }
                }

                return w;
        }

        // Accelerated memory not supported
        public int getAvailableAcceleratedMemory() {
                // The value -1 is returned here to report that the amount of accelerated memory is
                // unknown.
                return -1;
        }

        int psd;

        // Dx-Kram
        native void setResolution(int width, int height);
        private native int getScreenWidth(int psd);
        private native int getScreenHeight(int psd);
        private native void setFullScreen(boolean bfullscreen);
        private native boolean isFullScreenSupp();

}
