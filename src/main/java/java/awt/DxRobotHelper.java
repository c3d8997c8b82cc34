package java.awt;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

import org.dvb.ui.DVBColor;

import sun.awt.RobotHelper;

/**
 * Robot helper for the Dx graphics device, backed by native mouse, key and
 * screen capture actions.
 */
class DxRobotHelper extends RobotHelper {

    DxGraphicsDevice DxDevice;
    Rectangle bounds;

    public static native void init();

    static {
        // Native setup runs once when the class loads, before any native action.
        init();
    }

    public native void doMouseActionNative(int buttonRaw, int buttons,
            int dx, boolean press);

    public void doMouseAction(int buttonRaw, int buttons,
            int dx, boolean press) {
        doMouseActionNative(buttonRaw, buttons, dx, press);
    }

    private static native void pCreateScreenCapture(int dev, int px, int x,
            int y, int width, int height);

    private static native int pGetScreenPixel(int dev, int x, int y);

    public native void doKeyActionNative(int keycode, boolean press);

    public void doKeyAction(int keycode, boolean press) {
        doKeyActionNative(keycode, press);
    }

    public native void doKeyActionOnWidget(int widget, int keycode,
            boolean press);

    public DxRobotHelper(GraphicsDevice gd) throws AWTException {
        // The check is by class name rather than instanceof, so any device whose class name
        // contains that text passes and then meets the cast below.
        if (gd.getClass().getName().indexOf("DxGraphicsDevice") == -1) {
            throw new IllegalArgumentException("screen device is not on Dx");
        }
        DxDevice = (DxGraphicsDevice) gd;
    }

    /**
	 * Creates an image containing pixels read from the screen, limited to the
	 * bounds of the default configuration.
	 * 
	 * @param screenRect Rect to capture in screen coordinates
	 * @return The BufferedImage capturing the screen contents
	 */
    public BufferedImage getScreenImage(Rectangle screenRect) {
        // Bounds are read once and cached, so later changes to the configuration bounds are not
        // seen.
        if (bounds == null)
            bounds = DxDevice.getDefaultConfiguration().getBounds();
        // The capture is clipped to the configuration bounds, so the image can be smaller than the
        // requested rectangle; an empty intersection gives zero width and height.
        Rectangle intScreenRect = screenRect.intersection(bounds);
        DxImage bim = new DxImage(intScreenRect.width, intScreenRect.height,
                (DxGraphicsConfiguration) DxDevice.getDefaultConfiguration());
        pCreateScreenCapture(DxDevice.psd, bim.psd, intScreenRect.x,
                intScreenRect.y, intScreenRect.width, intScreenRect.height);
        return bim.getSubimage(0, 0, intScreenRect.width, intScreenRect.height);
    }

    public Color getPixelColor(int x, int y) {
        ColorModel cm = DxDevice.getDefaultConfiguration().getColorModel();
        // The native pixel value is interpreted through the default color model, and the color
        // keeps its alpha.
        return new DVBColor(cm.getRGB(pGetScreenPixel(
                DxDevice.psd, x, y)), true);
    }
}
